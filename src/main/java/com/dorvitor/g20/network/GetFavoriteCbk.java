/*
 * Handles the answer to a menu-style request that carries a "menu" array. On success it fills the
 * session's image base URLs if they are still unset and builds mRoot as a new root node, mapping
 * each array element to a MenuNode child. It then fills the session mentions text if that is still
 * empty and stops the activity's progress bar. A failure while building the tree shows a
 * corrupted-data popup whose button returns to HomeActivity. onError stops the progress bar and
 * turns two menu status codes into the same return-home popup.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.platform.JacksonAnswer;
import com.dorvitor.android.platform.JacksonRequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFavoriteCbk extends JacksonRequestCallback
{

	public GetFavoriteCbk(Activity ctx, int idstore, GetFavorite req)
	{
		super(ctx);
	}

	/**
	 * Holds the result of the last successful answer. It is set to null when the answer has no
	 * "menu" key. If a child fails to map partway through, it keeps the children added before the
	 * failure.
	 */
	protected MenuNode mRoot;

	@Override
	protected void onSuccess(AnswerObject<JacksonAnswer> answer)
	{
		JacksonAnswer data = answer.mData;

		ALog.d(this, "data menu is " + data.toString());
		// create object mapper
		ObjectMapper mapper = new ObjectMapper();
		// Unknown fields are ignored, so extra keys from the server do not make the mapping fail.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// The URLs are filled once: later answers keep the first list. A parse failure below
		// leaves the field null, so the next answer tries again.
		if (SessionManager.imgBaseUrls == null)
		{
			String imgUrlsJson;

			try
			{
				imgUrlsJson = data.rawData.get("imgurl");
				if (imgUrlsJson != null)
				{
					// The value is mapped as a raw ArrayList, so a JSON array of strings becomes a
					// list of String.
					SessionManager.imgBaseUrls = mapper.readValue(imgUrlsJson, java.util.ArrayList.class);
				}
			}
			catch (JsonParseException e)
			{
				ALog.d(this, "JsonParseException " + e);
				e.printStackTrace();
			}
			catch (JsonMappingException e)
			{
				ALog.d(this, "JsonMappingException " + e);
				e.printStackTrace();
			}
			catch (IOException e)
			{
				ALog.d(this, "IOException " + e);
				e.printStackTrace();
			}
		}
		try
		{
			String tree = data.rawData.get("menu");
			ALog.d(this, "value of tree is : " + tree);

			if (tree != null)
			{
				ALog.d(this, "tree isnot null");
				long t0 = System.nanoTime();
				JSONArray menu;

				// "menu" is a JSON array, not a root object, so the root node is created here.
				// Each element is turned back into a string with toString and mapped to a MenuNode
				// on its own.
				menu = new JSONArray(tree);
				mRoot = new MenuNode();
				// The new root gets an empty child list before the loop, so an empty "menu" array
				// gives a root with zero children.
				mRoot.setChildren(new ArrayList<MenuNode>());
				for (int i = 0; i < menu.length(); i++)
				{
					ALog.d(this, "ADD SUB NODE : " + i + "/" + menu.length());
					mRoot.addSubNode(mapper.readValue(menu.getJSONObject(i).toString(), MenuNode.class));
				}

				// Dividing nanoseconds by 1,000,000 gives milliseconds. The long division
				// truncates before the float conversion, so 2,600,000 ns logs as 2.0 ms.
				float felapsed = (System.nanoTime() - t0) / 1000000L;

				ALog.d(this, "create mRoot took : " + felapsed + "ms");
				if (mRoot.getChildren().size() > 0)
					ALog.i(this, "test if received" + mRoot.getChildren().get(0).getName());
			}
			else
			{
				mRoot = null;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();

			// Any exception while building the tree ends up here, including invalid JSON and
			// mapping errors. FLAG_ACTIVITY_CLEAR_TOP closes the activities above HomeActivity
			// when HomeActivity is already on the back stack.
			Popup.popError(mCtx, mCtx.getString(R.string.err_corrupted_data), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(mCtx, HomeActivity.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mCtx.startActivity(intent);
				}
			});
		}

		// Mentions are set only while the session value is still empty. The text kept is the entry
		// under key "1" of the "mentions" object.
		if (SessionManager.mentions.equals(""))
		{
			String mentionsJson = data.rawData.get("mentions");
			JSONObject json;
			try
			{
				json = new JSONObject(mentionsJson);
				SessionManager.mentions = json.getString("1");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// The progress bar stops last, after all parsing. It stops only when the activity
		// implements ProgressBarManager.
		if (mCtx instanceof ProgressBarManager)
			((ProgressBarManager) mCtx).stopProgressBar();
	}

	/**
	 * Returns true only for the two menu codes that get their own popup. Every other status
	 * returns false, leaving it unhandled here.
	 */
	@Override
	protected boolean onError(AnswerObject<JacksonAnswer> answer)
	{
		if (mCtx instanceof ProgressBarManager)
			((ProgressBarManager) mCtx).stopProgressBar();
		String errmsg = null;

		switch (answer.mStatus)
		{
			case Errno.ERR_GETMENU_STORE_NOT_OPEN:
				errmsg = mCtx.getString(R.string.err_store_not_opened);
				break;

			case Errno.ERR_GETMENU_UNKNOWN_STORE:
				errmsg = mCtx.getString(R.string.err_unknown_store);
				break;
		}
		if (errmsg != null)
		{
			Popup.popError(mCtx, errmsg, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(mCtx, HomeActivity.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mCtx.startActivity(intent);
				}
			});
			return true;
		}
		return false;
	}
}
