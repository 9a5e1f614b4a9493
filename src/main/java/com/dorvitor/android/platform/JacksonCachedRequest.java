/*
 * The Jackson version of the cached request adds a cid parameter with the id stored for its cache
 * tag; it falls back to 0, and clears that id, when the cache file is missing or unreadable.
 */
package com.dorvitor.android.platform;

import android.content.Context;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.android.tools.Storage;
import com.dorvitor.android.tools.Tools;

import java.io.IOException;

public abstract class JacksonCachedRequest extends JacksonRequest
{

	protected String mCacheTag;

	public JacksonCachedRequest(Context ctx, String ws, String cache_tag) throws Exception
	{
		super(ctx, ws);
		mCacheTag = cache_tag;
	}

	@Override
	protected void buildDefaultParams()
	{
		super.buildDefaultParams();
		String filePath = Storage.getCacheSubFolder(mCtx, "requests").getPath();
		int cid = DBSharedPreferences.getInstance(mCtx).getInt(mCacheTag, 0);
		if (cid != 0)
		{	
			try
			{
				String cachedData = Tools.readFromFile(mCtx, filePath, mCacheTag + ".json");
				// A null read counts as a failed one, so cid 0 is sent and the full answer is
				// requested.
				if(cachedData==null)
				{
					DBSharedPreferences.getInstance(mCtx).putInt(mCacheTag, 0);
					cid = 0;
				}
			}
			catch (IOException e)
			{
				DBSharedPreferences.getInstance(mCtx).putInt(mCacheTag, 0);
				cid = 0;
			}
		}
		mParams.put("cid", String.valueOf(cid));
	}

}
