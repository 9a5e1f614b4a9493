package com.dorvitor.android.platform;

import android.app.Activity;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Storage;
import com.dorvitor.android.tools.Tools;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one JSON file per cache tag, versioned by the server's "cid". The file is replayed when
 * the cid is unchanged or the network is down.
 */
public abstract class CachedRequestCallback extends RequestCallback
{
	protected String mCacheTag;
	protected String mFilePath;
	protected DBSharedPreferences mPrefs;

	private CachedRequest mReq;
	private boolean mRetriedOnce;

	public CachedRequestCallback(Activity ctx, String cacheTag, CachedRequest req)
	{
		super(ctx);
		mCacheTag = cacheTag;
		mFilePath = Storage.getCacheSubFolder(ctx, "requests").getPath();
		mPrefs = DBSharedPreferences.getInstance(ctx);
		mReq = req;
	}

	@Override
	public void onAnswer(AnswerObject<JSONObject> answer)
	{
		log.d("onAnsnwer: " + answer.mStatus);

		int status = answer.mStatus;
		JSONObject data = answer.mData;
		int cid;
		boolean success;

		if (status == Errno.OK)
		{
			// get the cid field and compare it with current one
			try
			{
				// A successful answer without an integer "cid" is reported as corrupted data.
				cid = data.getInt("cid");
			}
			catch (JSONException e)
			{
				answer.mStatus = Errno.ERR_CORRUPTED_DATA;
				if (!onError(answer))
					this.processGeneralError(answer.mStatus, answer.mData);
				return;
			}

			// if cid is different => replace current cache and update db
			// else get the data from the existing cache
			// TODO: do this updates in another thread so UI thread is not blocked
			int currentCid = mPrefs.getInt(mCacheTag, -1);
			if (currentCid != cid)
			{
				log.d("new cid " + cid + " for cache tag: " + mCacheTag);
				try
				{
					// A failed write is only logged and 0 (no cache) is stored, so the next request
					// asks for the whole answer again.
					Tools.writeToFile(mCtx, mFilePath, mCacheTag + ".json", data.toString());
				}
				catch (IOException e)
				{
					e.printStackTrace();
					cid = 0;
				}
				mPrefs.putInt(mCacheTag, cid);
				success = true;
			}
			else
			{
				log.d("no new data, restore cache");
				// On success this replaces answer.mData with the cached object.
				success = restoreCache(data, answer);
			}
			if (success)
			{
				onSuccess(answer);
			}
			else
			{
				onCacheCorruption(answer);
			}
		}
		else if (!onError(answer))
		{
			// User did not process the error
			// Do something more generic if it wants
			if (answer.mStatus == Errno.ERR_NO_CONNECTIVITY)
			{
				// When offline, the last cached copy is delivered as a success if it can be read.
				if (restoreCache(answer.mData, answer))
					this.onSuccess(answer);
				else
					this.processGeneralError(status, answer.mData);
			}
			else
				this.processGeneralError(status, answer.mData);
		}
	}

	private boolean restoreCache(JSONObject data, AnswerObject<JSONObject> answer)
	{
		try
		{
			long start = System.nanoTime();
			String dataStr = Tools.readFromFile(mCtx, mFilePath, mCacheTag + ".json");
			// The division is done in long, so fractions of a millisecond are dropped, e.g. 2.7 ms
			// logs as 2.0.
			float felapsed = (System.nanoTime() - start) / 1000000L;
			ALog.d(this, "read json cache took : " + felapsed + "ms");

			start = System.nanoTime();
			JSONObject cachedData = new JSONObject(dataStr);
			felapsed = (System.nanoTime() - start) / 1000000L;
			ALog.d(this, "create jsonObject from cache took : " + felapsed + "ms");

			answer.mData = cachedData;
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	protected void onCacheCorruption(AnswerObject<JSONObject> answer)
	{
		// Only one retry per callback instance. It clears the package-named directory and the
		// stored cid, and resubmits the same request for the whole answer; a second corruption
		// goes to the error path as ERR_CORRUPTED_CACHE.
		answer.mStatus = Errno.ERR_CORRUPTED_CACHE;
		if (!mRetriedOnce)
		{
			mRetriedOnce = true;
			Tools.deleteDir(mCtx, mCtx.getPackageName());
			mPrefs.putInt(mCacheTag, 0);
			NetworkManager.submitRequest(mReq, this, mCtx);
		}
		else if (!onError(answer))
			this.processGeneralError(answer.mStatus, answer.mData);
	}
}
