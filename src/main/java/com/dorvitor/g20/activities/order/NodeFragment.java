package com.dorvitor.g20.activities.order;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.HttpRequestCallback;
import com.dorvitor.android.http.ImageDownloader;
import com.dorvitor.android.platform.Errno;
import com.dorvitor.android.widgets.CrossFadeImageView;
import com.dorvitor.android.widgets.FragmentNavigator;
import com.dorvitor.android.widgets.FragmentNavigatored;
import com.dorvitor.g20.activities.BaseFragment;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.tools.SessionManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Abstract class representing NodeFragment behaviour.
 *
 */
public abstract class NodeFragment extends BaseFragment implements FragmentNavigatored {
	/**
	 * Must be set through setNavigator before any subclass pushes a fragment; a null navigator
	 * throws NullPointerException on push.
	 */
	protected FragmentNavigator		mNavigator;

	public NodeFragment(BaseFragmentActivity ctx) {
		super(ctx);
	}

	@Override
	public void		setNavigator(FragmentNavigator navigator) { mNavigator = navigator; }

	/**
	 * Default implementation of onPop.
	 * Does nothing.
	 */
	@Override
	public void onPop() {}

	/**
	 * When calculating file path of the image, we distinguish two cases of the categories.
	 * One case is for the category fav, which has the category id -1.
	 * Other categories use the image name from their category info.
	 * @see GetImageListCbk
	 */
	public void getCategoryIcon(int id , CrossFadeImageView img){
	
		String url = "";
		// Ids other than -1 need an entry in SessionManager.categories. The URL is the first image
		// base plus "i_" plus that category's image name; -1 uses the fixed file "i_favoris.png".
		if (id != -1){
			url = SessionManager.categories.getUrls().getImgUrl(0) + "i_" + SessionManager.categories.getCategories().get(String.valueOf(id)).getImagename();
		}else {
			url = SessionManager.categories.getUrls().getImgUrl(0) +"i_favoris.png";
		}
			
		try {
			// Checked exceptions are only printed, and the image view is left as it is.
			ImageDownloader.getImage(mCtx, url, "Categorie_img_little",true,new GetImageListCbk(mCtx, img,0));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static class GetImageListCbk extends HttpRequestCallback<Bitmap>
	{
		private ImageView mImgView;
		private int mPlaceHolderId;

		public GetImageListCbk(Activity ctx, ImageView img, int placeHolderId) {
			super(ctx);
			mImgView = img;
			mPlaceHolderId = placeHolderId;
		}

		@Override
		protected void onSuccess(AnswerObject<Bitmap> answer) {
			mImgView.setImageBitmap(answer.mData);
		}

		@Override
		protected boolean onError(AnswerObject<Bitmap> answer) {
			// Only status -2 or 502 returns true; every other error status returns false.
			return answer.mStatus == Errno.ERR_NO_CONNECTIVITY || answer.mStatus == 502;
		}
	}
}
