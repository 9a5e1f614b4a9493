/*
 * Shows the favorite products for the current order's store, with a header tinted for category id
 * -1 and a button that filters the list by category. onCreateView wires the views and starts the
 * GetFavorite request. OnGetFavoriteCbk fills mAdapter with the products of every child category
 * of the returned root, and also builds one ProductListAdapter per category in mListAdapter. The
 * filter dialog lists mFavNode's children by name and calls filterAdapter, which swaps in that
 * category's adapter; tapping the button again restores mAdapter. Tapping a product pushes its
 * detail fragment through mNavigator.
 */
package com.dorvitor.g20.activities.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.platform.JacksonAnswer;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.widgets.CrossFadeImageView;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.android.widgets.FragmentNavigatored;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.network.GetFavorite;
import com.dorvitor.g20.network.GetFavoriteCbk;
import com.dorvitor.g20.tools.SessionManager;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Display a list of favorite articles.
 * On the header a small filter button with filter articles by categories
 * @see NodeFragment
 * 
 * 
 */

public class NodeFavoriteFragment extends NodeFragment {

	/**
	 * Set on the first product tap and cleared in onResume, so repeated taps push only one detail
	 * fragment until the fragment resumes again.
	 */
	private boolean				mTapDisabled;
	private RelativeLayout 		mLayout;
	private RelativeLayout 		headerLayout;
	private CrossFadeImageView	imgCat;
	private MenuNode 			mFavNode; 
	private ListView 			list;
	/**
	 * True while the list shows a single category's adapter; onFilterClicked uses it to either
	 * cancel the filter or open the dialog.
	 */
	private boolean 			isFiltred;
	private FontTextView		mEmptyTxt;
	private BaseFragmentActivity	mCtx;
	/**
	 * Holds the favorites of all categories together. It is created in the constructor rather than
	 * in onCreateView, and onSuccess only fills it while it is empty.
	 */
	private ProductListAdapter 	mAdapter;
	/**
	 * Per-category adapters keyed by String.valueOf(category id), e.g. "12" for category 12, so
	 * filterAdapter can find them from the id the dialog returns.
	 */
	private Hashtable<String, ProductListAdapter> mListAdapter;
	private FontTextView			mFilterBt;

	public NodeFavoriteFragment(BaseFragmentActivity ctx)
	{
		super(ctx);
		mCtx = ctx;
		
		mAdapter = new ProductListAdapter(mCtx);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		mListAdapter = new Hashtable<String, ProductListAdapter>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = (RelativeLayout) inflater.inflate(R.layout.activity_favorite, container, false); 


		mEmptyTxt = (FontTextView) mLayout.findViewById(R.id.empty);
		headerLayout = (RelativeLayout) mLayout.findViewById(R.id.header_layout);
		imgCat = (CrossFadeImageView) mLayout.findViewById(R.id.catImg);
		list =  (ListView) mLayout.findViewById(R.id.product_list);
		
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new OnItemClicked());

		// The favorites id -1 is stored as the current category, and the header color is read from
		// the categories map under the key "-1", which must exist there.
		SessionManager.currentId = -1;
		String color = "#"+ SessionManager.categories.getCategories().get(String.valueOf(SessionManager.currentId)).getRgbcolor();
		headerLayout.setBackgroundColor(Color.parseColor(color));
		
		getFavorite();
		getCategoryIcon(SessionManager.currentId,imgCat);
		mFilterBt = (FontTextView)mLayout.findViewById(R.id.filter_bt);
		mFilterBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onFilterClicked();
			}
		});
		mAdapter.setOnPromoClicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Fragment toShow = new PromoLegendFragment(mCtx);

				if (toShow instanceof FragmentNavigatored)
					((FragmentNavigatored)toShow).setNavigator(mNavigator);
				mNavigator.pushFragment(toShow);
			}
		});
		return mLayout;	
	}
	
	
	
	/**
	 * The request is made for the store of the current order, and the progress bar is started
	 * before it is sent.
	 */
	private void getFavorite() {
		mCtx.startProgressBar(0);
		
		try 
		{
			int	idstore = SessionManager.curOrder.getIdstore();
			GetFavorite req = new GetFavorite(mCtx, idstore);

			// Any exception while building or submitting the request is only logged and stops the
			// progress bar; no favorites are loaded.
			NetworkManager.submitRequest(req,  new OnGetFavoriteCbk(mCtx, idstore,req),mCtx);
		} 
		catch (Exception e) 
		{
			ALog.d(this, "EXCEPTION received when trying to get favorite");
			e.printStackTrace();
			mCtx.stopProgressBar();
		}
	}

	public class OnGetFavoriteCbk extends GetFavoriteCbk
	{
		public OnGetFavoriteCbk(Activity ctx, int idstore,GetFavorite req) {
			super(ctx, idstore,req);
		}

		@Override
		protected void	onSuccess(final AnswerObject<JacksonAnswer> answer)
		{
			super.onSuccess(answer);
			// A null mRoot means there are no favorites: the empty text is shown and the list and
			// filter button are hidden; otherwise it is the reverse.
			boolean empty = mRoot == null;
			
			mEmptyTxt.setVisibility(empty?View.VISIBLE:View.GONE);
			list.setVisibility(empty?View.GONE:View.VISIBLE);
			mFilterBt.setVisibility(empty?View.GONE:View.VISIBLE);

			if (!empty)
			{
				ALog.i(this, "creating Adapter !! ");
				mFavNode = mRoot;
				// Filling only an empty adapter keeps a repeated success from adding the same
				// products twice. Example: a root with categories A (2 products) and B (3
				// products) gives mAdapter 5 rows, and mListAdapter gets two adapters with 2 and 3
				// rows.
				if (mAdapter.getCount() == 0) {
					int nbChildren = mFavNode.getNbChildren();
					//loop for categories
					for (int childIndex = 0; childIndex < nbChildren; childIndex++)
					{

						ProductListAdapter mChildAdapter = new ProductListAdapter(mCtx);
						MenuNode n = mFavNode.getMenuNode(childIndex); 
						int nbGrandChildren = n.getNbChildren();
						ALog.i(this, "test if received" + n.getName());
						ALog.d(this, "number of children : " + nbGrandChildren);
						//loop for products
						for (int j = 0; j < nbGrandChildren; j++)
						{
							MenuNode grandChild = n.getMenuNode(j);
							mAdapter.add(grandChild);
							mChildAdapter.add(grandChild);
							ALog.i(this, "test if received" + grandChild.getName());
						}
						mListAdapter.put(String.valueOf(n.getId()),mChildAdapter);
					}
				}

				ALog.d(this,"notify data changed");
				mAdapter.notifyDataSetChanged();
			}
		}
	}


	@Override
	public void onPop()
	{
		super.onPop();
	}

	public void onProductClicked(int pos)
	{
		if (!mTapDisabled)
		{
			mTapDisabled = true;

			// The item is taken from the list's current adapter, so while filtered, pos indexes
			// the selected category's products rather than mAdapter.
			MenuNode product = (MenuNode) list.getAdapter().getItem(pos);
			ProductPortraitDetailsFragment frag = new ProductPortraitDetailsFragment(product,mCtx);

			if (frag instanceof FragmentNavigatored)
				((FragmentNavigatored)frag).setNavigator(mNavigator);

			mNavigator.pushFragment(frag);
		}
	}
	
	/**
	 * @see AdapterView.OnItemClickListener
	 */
	private class OnItemClicked implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int pos, long id) { onProductClicked(pos); }
	}
	@Override
	public void onResume()
	{
		super.onResume();
		mTapDisabled = false;
	}
	
	public void onFilterClicked()
	{
		if (isFiltred)
		{
			mFilterBt.setText(mCtx.getResources().getString(R.string.filter_lbl));
			list.setAdapter(mAdapter);
			list.invalidate();
			isFiltred = false;
		}
		else
		{
			// mFavNode is set only by a non-empty onSuccess, which is also the only path here that
			// makes the filter button visible.
			FilterDialog diag = new FilterDialog(mCtx, mFavNode.getId());
			diag.show(mCtx.getSupportFragmentManager(), "filter fragment");
		}
	}
	
	public void filterAdapter(int nodeId)
	{
		ALog.d(this, "filter adapter called");
		// The key is built the same way as in onSuccess, and the ids come from the same mFavNode
		// children, so every id offered by the dialog has an adapter.
		ProductListAdapter adapter = mListAdapter.get(String.valueOf(nodeId));
		mFilterBt.setText(mCtx.getResources().getString(R.string.cancel_lbl));
		isFiltred = true;
		list.setAdapter(adapter);
		list.invalidate();
	}
	
	
	private class FilterDialog extends DialogFragment
	{
		private Hashtable<String, Integer> itemsMap;
		private int mId;
		
		protected FilterDialog(Context context, int id)
		{
			mId = id;
			itemsMap = new Hashtable<String, Integer>();
		}
		
		/**
		 * Category names are the keys, so two categories with the same name leave only the last id
		 * in the map.
		 */
		public void createMap()
		{
			int nbChildren = mFavNode.getNbChildren();
			for (int i = 0 ; i < nbChildren; i++)
			{
				MenuNode n = mFavNode.getMenuNode(i);
				itemsMap.put(n.getName(), n.getId());
			}
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			createMap();

			builder.setTitle("Filtrer");
			// The items appear in the Hashtable's key iteration order, which need not match the
			// order of the nodes in mFavNode.
			final ArrayList<String> list = new ArrayList<String>(itemsMap.keySet());
			final String[] finalArray = list.toArray(new String[list.size()]);
			builder.setItems(finalArray,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ALog.d(this, "open " + itemsMap.get(finalArray[which]) + "with" + finalArray[which]);
					// which is an index into finalArray; its name is mapped back to the category
					// id that selects the adapter.
					filterAdapter(itemsMap.get(finalArray[which]));
				}
			});
			return builder.create();
		}
	}

}
