package com.dorvitor.g20.activities.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.CrossFadeImageView;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.android.widgets.FragmentNavigatored;
import com.dorvitor.android.widgets.ImageButtonOnTouchTinter;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.tools.ActivitiesId;
import com.dorvitor.g20.tools.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Using a linear layout, we display category image from a MenuNode.
 * In this fragment we display a list of categories.
 * We use MenuNode.getCategoryImage to get the right image for category buttons.
 * @see NodeFragment
 * 
 */
public class NodeCategoryFragment extends NodeFragment {
	/**
	 * Pointer towards Menu node to be represented.
	 */
	private MenuNode		mNode = null;
	/**
	 * Container for category buttons. Will be populated called to #fillLine when creating views.
	 */
	private LinearLayout	mLayout;

	/**
	 * Used to know whether navigation should be done (or, if a transaction is in process, discarded)
	 */
	private boolean					mTapDisabled = true;
	private SparseArray<Fragment> 	mFragmentsCache;
	private ArrayList<CrossFadeImageView> mAllPageImg = new ArrayList<CrossFadeImageView>();

	/** 
	 *	we define an ImageButtonOnTouchTinter to tint each image of the fragment
	 *	@see ImageButtonOnTouchTinter
	 */ 
	private ImageButtonOnTouchTinter tinter = new ImageButtonOnTouchTinter();

	/**
	 * The node must stay valid for this fragment's lifetime. createCategoryButtons reads its
	 * children every time the view is created.
	 */
	public NodeCategoryFragment(MenuNode node, BaseFragmentActivity ctx)
	{
		super(ctx);
		mNode = node;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ScrollView	scroll = (ScrollView)inflater.inflate(R.layout.node_categories_fragment, container, false);

		mLayout = (LinearLayout) scroll.findViewById(R.id.cat_btn_cont);

		// A touch that ends on the scroll view clears any color filter left on the category
		// images. No event is consumed, so the scroll view still scrolls and flings.
		scroll.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret  = false;

				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					for (ImageView img : mAllPageImg)
					{
						Drawable d = img.getDrawable();
						if(d != null)d.setColorFilter(null);
					}
				}
				else
					ret = false;
				return ret;
			}
		});

		// The cache is rebuilt with each view, so cached fragments are reused only while this view
		// lives. Keys are node ids, including negative ones.
		mFragmentsCache = new SparseArray<Fragment>();
		
		createCategoryButtons();

		// Taps stay ignored until the buttons exist. In this class the flag is cleared only here,
		// so after a tap navigates, later taps do nothing until the view is created again.
		mTapDisabled = false;
		return scroll;
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	/**
	 * Called by a click in a category.
	 * From node located in instance, we create a fragment.
	 * @see NodeFragment
	 * @param node Node to be displayed.
	 */
	private void goToCategory(MenuNode node)
	{
		if (!mTapDisabled)
		{
			mTapDisabled = true;

			HashMap<String, String>		eventParams = new HashMap<String, String>();

			eventParams.put("Category_Name", node.getName());

			/**
			 * Favorites require a logged-in user.
			 */
			if (node.getId() == -1 && SessionManager.needLogin())
			{
				// The current activity is finished after starting login, so this fragment and its
				// cache go away with it.
				Intent intent = new Intent(mCtx, LoginActivity.class);
				intent.putExtra(BaseFragmentActivity.CALLING_ACTIVITY,ActivitiesId.FAVORITE);
				mCtx.startActivity(intent);
				mCtx.overridePendingTransition(R.drawable.slide_enter_from_right, R.drawable.slide_exit_to_left);
				mCtx.finish();
			}
			else
			{
				Fragment	toShow = mFragmentsCache.get(node.getId());

				if (toShow == null)
				{
					// Negative ids pick a fixed fragment: -1 gives NodeFavoriteFragment and -2
					// gives NodePromoFragment. Non-negative ids get a product list for that node.
					if (node.getId() < 0)
					{
						if (node.getId() == -1)
							toShow = new NodeFavoriteFragment(mCtx);
						else if (node.getId() == -2)
							toShow = new NodePromoFragment(mCtx);
					}
					else
						toShow = new NodeProductListFragment(node, mCtx);

					if (toShow instanceof FragmentNavigatored)
						((FragmentNavigatored)toShow).setNavigator(mNavigator);

					mFragmentsCache.put(node.getId(), toShow);
				}

				// The tapped image is handed to OrderingActivity before the push, so the activity
				// already holds it when the new fragment is pushed.
				Activity		act = getActivity();
				if (act instanceof OrderingActivity)
					((OrderingActivity)act).mImageToAnimate = node.mImgView;
				mNavigator.pushFragment(toShow);
			}
		}
	}

	private LinearLayout createLine(LinearLayout.LayoutParams params, Context act)
	{
		LinearLayout		tmpLine = new LinearLayout(act);

		tmpLine.setGravity(Gravity.CENTER_VERTICAL);
		tmpLine.setOrientation(LinearLayout.HORIZONTAL);
		tmpLine.setLayoutParams(params);

		return tmpLine;
	}

	/**
	 * Adds a category button to the current line, or to a new line added to the layout.
	 * @param 	line	Line to which we bind new button. If needed, is used to check size constraints.
	 * @param 	maxPerLine	maximum number of buttons per line
	 * @param 	linesParams	layout parameters for the lines
	 * @param 	btnCont	 view to be added
	 * @param 	leftMargin	left margin of a button that is not the first of its line
	 * @return the line the button was added to
	 */
	private LinearLayout fillLine(LinearLayout line, int maxPerLine, LinearLayout.LayoutParams linesParams, LinearLayout btnCont, int leftMargin)
	{
		Activity		act = getActivity();
		LinearLayout.LayoutParams btnParams  = (LinearLayout.LayoutParams) btnCont.getLayoutParams();

		// The modulo makes a line "full" at every multiple of maxPerLine. For example, 7 buttons
		// with 3 per line give lines of 3, 3 and 1. The first button of a line keeps its inflated
		// margin and gets no leftMargin.
		if (line == null || line.getChildCount() % maxPerLine == 0)
		{
			/**
			 * No line yet or the line is full, create new one before adding the button.
			 */
			line = createLine(linesParams, act);
			line.addView(btnCont);
			mLayout.addView(line);
		}
		else
		{
			/**
			 * The line is not full yet. Use it to place the button.
			 * Set a margin to make it look nice.
			 */
			
			btnParams.leftMargin = leftMargin;
			btnCont.setLayoutParams(btnParams);
			line.addView(btnCont);
		}

		return line;
	}

	/**
	 * Will create and insert into layout buttons corresponding to catgories.
	 * 
	 */
	private void createCategoryButtons()
	{
		FragmentActivity									act = getActivity();
		//dynamically setting category button size
		DisplayMetrics metrics = Tools.getScreenResolution(act);
		// Button size follows screen width. For example, 1080 px wide gives width 308 and height
		// 247 after the int truncations.
		int width = (int)(metrics.widthPixels / 3.5);
		int height = (int)(width / 1.24615385);
		int itemnumber = mNode.getNbChildren();
		mAllPageImg.clear();

		LinearLayout 			line = null;
		// One params object is shared by every line, so the margins set below apply to all lines
		// alike.
		LinearLayout.LayoutParams linesParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		linesParams.gravity = Gravity.CENTER_HORIZONTAL;
		
		//dynamically setting category line size
		//above 900 is for tablet, below 470 is for "small" phones
		
		if(Tools.getScreenResolution(getActivity()).heightPixels < 470){
			linesParams.setMargins(0,0,0,0);
		}else if(Tools.getScreenResolution(getActivity()).heightPixels > 900){
			
			// Four items or fewer only get a bottom margin between lines.
			if(itemnumber <= 4){
				linesParams.bottomMargin = 50;
			}else{
				linesParams.bottomMargin = 30;
				linesParams.topMargin = 30;
				linesParams.rightMargin = 20;
				linesParams.leftMargin = 20;
			}
		}else
		{
			if(itemnumber <= 4){
				linesParams.bottomMargin = 20;
			}else{
				linesParams.bottomMargin = 12;
				linesParams.topMargin = 12;
				linesParams.rightMargin = 6;
				linesParams.leftMargin = 6;
			}
		}
		
		for (int i = 0; i < itemnumber; i++)
		{
			// mNode must have at least itemnumber children. Zero children add no lines.
			final MenuNode node = mNode.getMenuNode(i);

			LayoutInflater 	inflater = LayoutInflater.from(act);
			// inflate our custom layout for each item
			LinearLayout 								btnCont = (LinearLayout) inflater.inflate(R.layout.node_category_button, mLayout, false);
			CrossFadeImageView 								ImgButton = (CrossFadeImageView) btnCont.findViewById(R.id.category_img);
			
			ImgButton.setOnTouchListener(tinter);
			// Kept so the scroll touch listener can clear the filter on every image.
			mAllPageImg.add(ImgButton);
			
			//set the LayoutParams dynamically
			LinearLayout.LayoutParams imgSize = (LinearLayout.LayoutParams) ImgButton.getLayoutParams();
			imgSize.height = height;
			imgSize.width = width;
			ImgButton.setLayoutParams(imgSize);
			
			FontTextView text = (FontTextView) btnCont.findViewById(R.id.category_text);

			text.setText(node.getName().toUpperCase());
			
			if (node.getId() < 0){
				// Negative ids need an entry in SessionManager.categories under the id as a
				// string. A missing entry throws NullPointerException. Color.parseColor throws
				// IllegalArgumentException if the stored value is not a valid hex color.
				String color = "#" + SessionManager.categories.getCategories().get(String.valueOf(node.getId())).getRgbcolor();
				text.setTextColor(Color.parseColor(color));
			}
			else 
				text.setTextColor(Color.parseColor("#000000"));
			
			MenuNode.getCategoryImage(act, node, 2, ImgButton, 0);

			// Stored on the node so goToCategory can pass this image to OrderingActivity.
			node.mImgView = ImgButton;
			
			btnCont.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToCategory(node);
				}
			});
			
			// Four items or fewer go 2 per line with a 50 px gap. More items go 3 per line with a
			// 10 px gap.
			if (itemnumber <= 4)
				line = fillLine(line,2,linesParams,btnCont,50);
			else
				line = fillLine(line,3,linesParams,btnCont,10);
		}
		mLayout.invalidate();

	}
}
