/*
 * Loads an image the same way as GetImageCbk, but after a successful display it stores the given
 * cid under the given key in DBSharedPreferences, and it treats lost connectivity as handled
 * without any change.
 */
package com.dorvitor.android.platform;

import android.app.Activity;
import android.graphics.Bitmap;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.widgets.TransitioningImage;

public class GetImageWithCidCbk extends GetImageCbk
{
	private int mNodeCid;
	private String mKey;

	public GetImageWithCidCbk(Activity ctx, TransitioningImage img, int nodeImgV, String key)
	{
		super(ctx, img);
		mNodeCid = nodeImgV;
		mKey = key;
	}

	public GetImageWithCidCbk(Activity ctx, TransitioningImage img, int nodeImgV, String key, int placeHolderId)
	{
		super(ctx, img, placeHolderId);
		mNodeCid = nodeImgV;
		mKey = key;
	}

	public GetImageWithCidCbk(Activity ctx, TransitioningImage img, int nodeImgV, String key, int placeHolderId, int constraintHeightInPixel, int constraintWidthInPixel)
	{
		super(ctx, img, placeHolderId, constraintHeightInPixel, constraintWidthInPixel);
		mNodeCid = nodeImgV;
		mKey = key;
	}

	@Override
	protected void onSuccess(AnswerObject<Bitmap> answer)
	{
		// The cid is written only after the bitmap has been handed to the image, so error paths
		// leave the stored value unchanged.
		super.onSuccess(answer);

		// save in db the cid
		DBSharedPreferences.getInstance(mCtx).putInt(mKey, mNodeCid);
	}

	@Override
	protected boolean onError(AnswerObject<Bitmap> answer)
	{
		// Without connectivity, neither the placeholder nor the cid is touched; other errors fall
		// back to the parent's placeholder handling.
		if (answer.mStatus == Errno.ERR_NO_CONNECTIVITY)
		{
			return true;
		}
		else
		{
			return super.onError(answer);
		}
	}
}
