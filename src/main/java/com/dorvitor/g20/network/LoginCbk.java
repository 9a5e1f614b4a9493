/*
 * Extends the platform login callback. It maps the "user" object of the login data to a
 * UserProfile with UserProfile's own ObjectMapper, stores it in SessionManager.curUser and
 * initializes it.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.Context;

import com.dorvitor.android.tools.ALog;
import com.dorvitor.g20.data.UserProfile;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCbk extends com.dorvitor.android.platform.LoginCbk
{
    public LoginCbk(Activity ctx, boolean silentLogin)
    {
        super(ctx, silentLogin);
    }

    @Override
    protected void customProcessLoginData(Context ctx, JSONObject data)
    {
    	
    		try{
	            ObjectMapper mapper = UserProfile.getJsonManager();
	            ALog.d(this, "USER : "+data.getJSONObject("user").toString());
	             // The org.json object is turned back into text for Jackson; if "user" is missing,
	             // the JSONException is swallowed and curUser keeps its earlier value.
	             SessionManager.curUser = mapper.readValue(data.getJSONObject("user").toString(), UserProfile.class);
	            // init runs only when mapping succeeded, on the object that was just stored.
	            SessionManager.curUser.init();
    		}catch(JSONException e){
    			
    		}catch (JsonParseException e){
    			e.printStackTrace();
    		}catch (JsonMappingException e){
    			e.printStackTrace();
    		}catch (IOException e) {
				e.printStackTrace();
			}
    	
    	
    }
}
