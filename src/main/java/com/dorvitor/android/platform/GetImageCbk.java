/*
 * Shows a downloaded bitmap in a TransitioningImage, first shrinking it, with its aspect ratio
 * kept, to fit optional pixel bounds; on any error other than lost connectivity, it shows a
 * placeholder resource instead.
 */
package com.dorvitor.android.platform;

import android.app.Activity;
import android.graphics.Bitmap;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.HttpRequestCallback;
import com.dorvitor.android.widgets.TransitioningImage;

public class GetImageCbk extends HttpRequestCallback<Bitmap> {

    private TransitioningImage mImg;

    private int mPlaceHolderId;

    /**
     * -2, or any value not above 0, means that side has no bound.
     */
    private int constraintWidth = -2;
    private int constraintHeight = -2;

    public GetImageCbk(Activity ctx, TransitioningImage img) {
        super(ctx);
        mImg = img;
        mPlaceHolderId = 0;
    }

    public GetImageCbk(Activity ctx, TransitioningImage img, int placeHolderId) {
        super(ctx);
        mImg = img;
        mPlaceHolderId = placeHolderId;
    }

    public GetImageCbk(Activity ctx, TransitioningImage img, int placeHolderId, int constraintHeightInPixel, int constraintWidthInPixel) {
        this(ctx, img, placeHolderId);
        constraintHeight = constraintHeightInPixel;
        constraintWidth = constraintWidthInPixel;
    }

    @Override
    protected void onSuccess(AnswerObject<Bitmap> answer) {
        Bitmap result = answer.mData;
        // Bounds only shrink. For example, a 400x200 bitmap with a height bound of 100 becomes
        // 200x100; a width bound of 150 then makes it 150x75.
        if(constraintHeight > 0 || constraintWidth > 0) {
            boolean changed = false;
            int newHeight = result.getHeight();
            int newWidth = result.getWidth();
            if(constraintHeight > 0 && constraintHeight < newHeight) {
                changed=true;
                newHeight = constraintHeight;
                newWidth = (int) (((float) result.getWidth() / result.getHeight() ) *  newHeight);
            }
            if(constraintWidth > 0 && constraintWidth < newWidth) {
                changed=true;
                newWidth = constraintWidth;
                newHeight = (int) (((float) result.getHeight() / result.getWidth() ) *  newWidth);
            }
            // When neither bound applies, the original bitmap is shown without rescaling.
            if(changed)
                result = Bitmap.createScaledBitmap(result,newWidth,newHeight,true);
        }
        mImg.changeImageWith(result);
    }

    @Override
    protected boolean onError(AnswerObject<Bitmap> answer)
    {
        if (answer.mStatus != Errno.ERR_NO_CONNECTIVITY)
        {
        	mImg.changeImageIdWith(mPlaceHolderId);
        }
        // Always returns true, claiming every error as handled; without connectivity, the current
        // image is left as it is.
        return true;
    }
}
