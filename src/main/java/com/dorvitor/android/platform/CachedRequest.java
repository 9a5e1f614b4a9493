/*
 * Base for requests whose answers are cached on disk: before sending, it adds a cid parameter that
 * holds the stored cache id for its tag, or 0 when no cache exists or the cache file cannot be
 * read.
 */
package com.dorvitor.android.platform;

import android.content.Context;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.android.tools.Storage;
import com.dorvitor.android.tools.Tools;

import java.io.IOException;

public abstract class CachedRequest extends Request
{

	protected String mCacheTag;

	@Deprecated
	public CachedRequest(Context ctx, String ws, String cache_tag) throws Exception
	{
		super(ctx, ws);
		mCacheTag = cache_tag;
	}

	public CachedRequest(Context ctx, String ws, String cache_tag, boolean useHttps) throws Exception
	{
		super(ctx, ws, useHttps);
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
				// The text that is read is unused, because only a failing read matters: it resets
				// the stored cid to 0, so the request asks for a fresh answer.
				Tools.readFromFile(mCtx, filePath, mCacheTag + ".json");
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
