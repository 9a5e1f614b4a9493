package com.dorvitor.android.platform;

import android.app.Activity;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Storage;
import com.dorvitor.android.tools.Tools;

import java.io.IOException;

/**
 * Caches the raw response text and rebuilds a JacksonAnswer from it instead of a JSONObject.
 */
public abstract class JacksonCachedRequestCallback extends JacksonRequestCallback
{
	protected String mCacheTag;
	protected String mFilePath;
	protected DBSharedPreferences mPrefs;
	/**
	 * Tells onSuccess whether answer.mData came from the file. It is set true on every restore
	 * attempt, including failed ones.
	 */
	protected boolean dataFromCache = false;

	private JacksonCachedRequest mRequest;
	private boolean mRetriedOnce;

	public JacksonCachedRequestCallback(Activity ctx, String cacheTag, JacksonCachedRequest request)
	{
		super(ctx);
		mCacheTag = cacheTag;
		mFilePath = Storage.getCacheSubFolder(ctx, "requests").getPath();
		mPrefs = DBSharedPreferences.getInstance(ctx);
		mRequest = request;
	}

	@Override
	public void onAnswer(AnswerObject<JacksonAnswer> answer)
	{
		log.d("onAnsnwer: " + answer.mStatus);

		int status = answer.mStatus;
        JacksonAnswer data = answer.mData;
		int cid;
		boolean success;

		if (status == Errno.OK)
		{
			// A response without "cid" yields 0, which is compared like any other cid.
			cid = data.cid;
			
			// if cid is different => replace current cache and update db
			// else get the data from the existing cache
			// TODO: do this updates in another thread so UI thread is not blocked
			int currentCid = mPrefs.getInt(mCacheTag, -1);
			if (currentCid != cid)
			{
				log.d("new cid " + cid + " for cache tag: " + mCacheTag);
				dataFromCache = false; // this is a fresh update
				try
				{
					// If this write fails, 0 (no cache) is stored below, so the next request asks for
					// the whole answer again.
					Tools.writeToFile(mCtx, mFilePath, mCacheTag + ".json", data.rawJson);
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
				success = restoreCache(answer);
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
				if (restoreCache(answer))
					this.onSuccess(answer);
				else
					this.processGeneralError(status, answer.mData);
			}
			else
				this.processGeneralError(status, answer.mData);
		}
	}

	private boolean restoreCache(AnswerObject<JacksonAnswer> answer)
	{
		this.dataFromCache = true; // because restore cache has been called
		try
		{
			long start = System.nanoTime();
			String dataStr = Tools.readFromFile(mCtx, mFilePath, mCacheTag + ".json");
			float felapsed = (System.nanoTime() - start) / 1000000L;
			ALog.d(this, "read json cache took : " + felapsed + "ms");

			start = System.nanoTime();
			answer.mData = new JacksonAnswer(dataStr);
			felapsed = (System.nanoTime() - start) / 1000000L;
			ALog.d(this, "create JacksonAnswer from cache took : " + felapsed + "ms");
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	protected void onCacheCorruption(AnswerObject<JacksonAnswer> answer)
	{
		// One retry per instance: it clears the package-named directory and the stored cid, so
		// mRequest is resubmitted for the whole answer; a second corruption goes to onError as
		// ERR_CORRUPTED_CACHE.
		answer.mStatus = Errno.ERR_CORRUPTED_CACHE;
		if (!mRetriedOnce)
		{
			mRetriedOnce = true;
			Tools.deleteDir(mCtx, mCtx.getPackageName());
			mPrefs.putInt(mCacheTag, 0);
			NetworkManager.submitRequest(mRequest, this, mCtx);
		}
		else if (!onError(answer))
			this.processGeneralError(answer.mStatus, answer.mData);
	}
}
