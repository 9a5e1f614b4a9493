/*
 * Handles the cached menu answer for one store. It fills the image base URLs once. It takes mRoot
 * from SessionManager.curCatalog when the answer came from cache and a catalog is already held.
 * Otherwise it maps the "menu" object into a MenuNode tree and puts two local nodes at the front:
 * promos (id -2) and favorites (id -1). It replaces SessionManager.categories from "categories",
 * adding entries "-1" and "-2" to match those nodes. It then fills mentions once and stops the
 * progress bar. onError turns two menu status codes into a popup that returns to the store list.
 */
package com.dorvitor.g20.network;

import android.app.Activity;
import android.content.DialogInterface;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.platform.JacksonAnswer;
import com.dorvitor.android.platform.JacksonCachedRequestCallback;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.data.Categories;
import com.dorvitor.g20.data.CategoryInfo;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.tools.ImgUrls;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMenuCbk extends JacksonCachedRequestCallback
{

	public GetMenuCbk(Activity ctx, int idstore, GetMenu req)
	{
		// Builds the same key string GetMenu passes to its cache, for example StoreMenu_7 for
		// store 7.
		super(ctx, String.format("StoreMenu_%d", idstore), req);
	}

	/**
	 * When the answer comes from cache, this is the same object as SessionManager.curCatalog, not
	 * a copy.
	 */
	protected MenuNode mRoot;

	@Override
	protected void onSuccess(AnswerObject<JacksonAnswer> answer)
	{
		JacksonAnswer data = answer.mData;

		ALog.d(this, "data menu is " + data.toString());
		// create object mapper
		ObjectMapper mapper = new ObjectMapper();

		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Filled only while unset, as in the favorites callback. A parse failure leaves it null so
		// a later answer can retry.
		if (SessionManager.imgBaseUrls == null)
		{
			String imgUrlsJson;

			try
			{
				imgUrlsJson = data.rawData.get("imgurl");
				if (imgUrlsJson != null)
				{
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
		// If the data comes from the cache and there is data
		// stored in session manager, we take it.
		// Otherwise the menu is parsed from the answer.
		if (dataFromCache == true && SessionManager.curCatalog != null)
		{
			// This branch adds no local nodes. Changes made through mRoot also show in curCatalog,
			// because both refer to one object.
			mRoot = SessionManager.curCatalog;
		}
		else
		{
			try
			{
				String tree = data.rawData.get("menu");
				long t0 = System.nanoTime();
				// Here "menu" is a single root object, mapped in one call.
				mRoot = mapper.readValue(tree, MenuNode.class);
				float felapsed = (System.nanoTime() - t0) / 1000000L;
				ALog.d(this, "create mRoot took : " + felapsed + "ms");
				MenuNode favorite = new MenuNode();
				
				favorite.setName(mCtx.getResources().getString(R.string.favorite_title));
				favorite.setId(-1);
				// Favorites goes in at position 0 first.
				mRoot.addSubNode(0, favorite);

				MenuNode promos = new MenuNode();
				
				promos.setName(mCtx.getResources().getString(R.string.promos_title));
				promos.setId(-2);
				// Promos is then inserted at position 0 ahead of favorites. The front of the list
				// becomes promos (-2), favorites (-1), then the server's nodes. These ids match
				// the category keys "-2" and "-1" added in createCategoriesfromJSON.
				mRoot.addSubNode(0, promos);
			}
			catch (Exception e)
			{
				// If readValue throws, mRoot keeps its earlier value. This popup has no click
				// action.
				Popup.popError(mCtx, mCtx.getString(R.string.err_corrupted_data), null);
			}
		}
		if (data.rawData.get("categories") != null)
		{
			// Categories are replaced whenever the key is present. If parsing fails, the helper
			// returns null and the session categories become null.
			SessionManager.categories = createCategoriesfromJSON(data.rawData.get("categories"));
		}

		// Unlike the favorites callback, a missing "mentions" key is skipped here.
		if (SessionManager.mentions.equals("") && data.rawData.get("mentions") != null)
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
		if (mCtx instanceof ProgressBarManager)
			((ProgressBarManager) mCtx).stopProgressBar();
	}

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
			// The click handler casts mCtx to BaseFragmentActivity, so this callback must be
			// created with such an activity for the return to the store list to work.
			Popup.popError(mCtx, errmsg, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Return back to store lists
					StoresListActivity.callMe((BaseFragmentActivity) mCtx, true, false);
					mCtx.overridePendingTransition(R.drawable.slide_enter_from_left, R.drawable.slide_exit_to_right);
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Walks every top-level key of the categories object. The key "imgurl" is mapped to ImgUrls
	 * and stored as the response's URLs. Every other key is mapped to a CategoryInfo stored under
	 * that key. For example, {"3":{...},"imgurl":{...}} gives category "3" plus the URLs. Any JSON
	 * or mapping error returns null and discards the entries already parsed.
	 */
	protected Categories createCategoriesfromJSON(String cat)
	{

		try
		{
			Categories response = new Categories();

			response.setCategories(new HashMap<String, CategoryInfo>());
			JSONObject categoriesJson = new JSONObject(cat);
			JSONArray array = categoriesJson.names();
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			// JSONObject.names() returns null for an empty object. The null check skips the loop
			// in that case, so "{}" still yields the two local categories.
			for (int i = 0; array != null && i < array.length(); i++)
			{

				if (((String) array.get(i)).equals("imgurl"))
				{
					ALog.d(this, "imgurl found for creating categories!!!");
					response.setUrls(mapper.readValue(categoriesJson.get((String) array.get(i)).toString(), ImgUrls.class));
				}
				else
				{
					ALog.d(this, "categories found for creating categories!!!");
					ALog.d(this, "value of toString " + categoriesJson.get((String) array.get(i)).toString());
					response.getCategories().put(
							(String) array.get(i),
							mapper.readValue(categoriesJson.get((String) array.get(i)).toString(), CategoryInfo.class));
				}
			}
			// Added after the loop, so these fixed entries replace any server entries with keys
			// "-1" or "-2". The keys match the ids of the favorites and promos nodes.
			response.getCategories().put("-1", new CategoryInfo(mCtx.getResources().getString(R.string.favorite_title), "4979E0", "none", "favoris2.png"));
			response.getCategories().put("-2", new CategoryInfo(mCtx.getResources().getString(R.string.promos_title), "F04540", "none", "promotions.png"));
			return response;
		}
		catch (JSONException e)
		{
			ALog.d(this, "JSONException" + e);
			e.printStackTrace();
		}
		catch (JsonParseException e)
		{
			ALog.d(this, "JsonParseException" + e);
			e.printStackTrace();
		}
		catch (JsonMappingException e)
		{
			ALog.d(this, "JsonMappingException" + e);
			e.printStackTrace();
		}
		catch (IOException e)
		{
			ALog.d(this, "IOException" + e);
			e.printStackTrace();
		}
		return null;
	}
}
