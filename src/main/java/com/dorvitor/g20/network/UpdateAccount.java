/*
 * Builds the "update_account" request for one user profile. The request carries the session id and
 * the profile, which is serialized with the profile's own Jackson mapper and re-parsed into a
 * JSONObject under "user".
 */
package com.dorvitor.g20.network;

import android.content.Context;

import com.dorvitor.android.platform.Request;
import com.dorvitor.g20.data.UserProfile;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAccount extends Request {

	private UserProfile mUser;
	
	public UpdateAccount(Context ctx, UserProfile user) throws Exception {
		super(ctx, "update_account");
			mUser = user;
	}

	@Override
	public void buildParams(Map<String, Object> params) {
		params.put("sid", SessionManager.sessionId);
		
		// If serializing or re-parsing throws, "user" is left out and the request carries only
		// "sid".
		try {
			ObjectMapper mapper = UserProfile.getJsonManager();
			String str = mapper.writeValueAsString(mUser);
			params.put("user", new JSONObject(str));
		} catch (JSONException e) {
		}catch (JsonGenerationException e) {
		} catch (JsonMappingException e) {
		} catch (IOException e) {
		}
	}
	

}
