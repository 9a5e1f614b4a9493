/*
 * Builds the create_account request by serializing the user profile with the mapper from
 * getJsonManager and sending the result as a JSON object under user. The mapper's settings leave
 * out empty and null fields, and getPassword adds the password only when one has been set.
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;
import com.dorvitor.g20.data.UserProfile;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccount extends Request {
	private UserProfile mUser;
	
	public CreateAccount(Context ctx, UserProfile usr) throws Exception {
		super(ctx, "create_account");
		mUser = usr;
	}

	@Override
	public void buildParams(Map<String, Object> params) {
		ObjectMapper mapper = UserProfile.getJsonManager();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);

		String jsonInString;
		try
		{
			// If serialization or the JSON parse fails, the exception is swallowed and user is
			// left out, so the request goes out without it.
			jsonInString = mapper.writeValueAsString(mUser);
			params.put("user", new JSONObject(jsonInString) );
		} catch(JsonGenerationException e) {
		} catch (JsonMappingException e)
		{
		}
		catch (IOException e)
		{
		}
		catch (JSONException e)
		{
		}			
	}
}
