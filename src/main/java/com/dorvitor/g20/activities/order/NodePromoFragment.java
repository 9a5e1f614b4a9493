/*
 * Requests the promotions for the current order's store and shows them as one flat product list
 * under the category header stored for id -2. Each top-level group in the answer adds its children
 * to the full adapter and to a group adapter stored under the group id. The filter dialog uses
 * those group adapters to narrow the list. Tapping any row opens product details, and the
 * adapter's promo callback opens the legend.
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
import com.dorvitor.g20.network.GetPromo;
import com.dorvitor.g20.network.GetPromoCbk;
import com.dorvitor.g20.tools.SessionManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class NodePromoFragment extends NodeFragment {
	private RelativeLayout mLayout;
	private ListView list;
	private CrossFadeImageView imgCat;
	private RelativeLayout headerLayout;
	private FontTextView mFilterBt;
	/**
	 * Defaults to false and is reset in onResume; an accepted tap sets it true so repeated taps
	 * push only one screen.
	 */
	private boolean mTapDisabled;
	private boolean isFiltred;
	private Hashtable<String, ProductListAdapter> mListAdapter;
	private ProductListAdapter mAdapter;
	private MenuNode mPromoNode;
	private FontTextView mEmptyTxt;
	private BaseFragmentActivity mCtx;
	
	public NodePromoFragment(BaseFragmentActivity ctx) {
		super(ctx);
		mCtx = ctx;
		// Kept across view recreation; onSuccess fills it only while it is still empty.
		mAdapter = new ProductListAdapter(mCtx);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, which runs before onCreateView, so the map exists before any answer
		// can fill it.
		mListAdapter = new Hashtable<String, ProductListAdapter>();

	}

	@Override
	//called on creation of the view, it is called to let the fragment instantiate its user interface view
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = (RelativeLayout) inflater.inflate(
				R.layout.activity_promo, container, false);
		mEmptyTxt = (FontTextView) mLayout.findViewById(R.id.empty);
		headerLayout = (RelativeLayout) mLayout
				.findViewById(R.id.header_layout);
		imgCat = (CrossFadeImageView) mLayout
				.findViewById(R.id.catImg);
		list = (ListView) mLayout.findViewById(R.id.product_list);
		// The adapter is attached while still empty; onSuccess fills it and calls
		// notifyDataSetChanged.
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new OnItemClicked());
		// The fixed id -2 is written before the colour lookup and icon call, so both use the
		// category entry stored under "-2", and the value stays in SessionManager afterwards.
		SessionManager.currentId = -2;
		String color = "#"
				+ SessionManager.categories
						.getCategories()
						.get(String.valueOf(SessionManager.currentId))
						.getRgbcolor();
		headerLayout.setBackgroundColor(Color.parseColor(color));
		getPromo();
		getCategoryIcon(SessionManager.currentId, imgCat);
		mFilterBt = (FontTextView) mLayout.findViewById(R.id.filter_bt);
		mFilterBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFilterClicked();
			}
		});
		mAdapter.setOnPromoClicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment dst = new PromoLegendFragment(mCtx);
				if (dst instanceof FragmentNavigatored) {
					((FragmentNavigatored) dst)
							.setNavigator(mNavigator);
				}
				mNavigator.pushFragment(dst);
			}
		});
		return mLayout;
	}
	
	private void getPromo(){
		// Any exception while building or submitting the request is only logged and stops the
		// progress bar; the list stays as it was.
		mCtx.startProgressBar(0);
		try {
			// The same store id is passed to both the request and its callback.
			int idStore = SessionManager.curOrder.getIdstore();
			GetPromo req = new GetPromo(mCtx,
					idStore);
			NetworkManager.submitRequest(req, new OnGetPromoCbk(mCtx, idStore, req),
					mCtx);
		} catch (Exception e) {
			ALog.d(this, "EXCEPTION received when trying to get favorite");
			e.printStackTrace();
			mCtx.stopProgressBar();
		}
	}

	/**
	 * Decides the empty state from mRoot after super.onSuccess. A null root shows only the empty
	 * text and hides the list and the filter button.
	 */
	public class OnGetPromoCbk extends GetPromoCbk{

		public OnGetPromoCbk(Activity ctx, int idstore, GetPromo req) {
			super(ctx, idstore, req);
		}
		
		@Override
		protected void onSuccess(AnswerObject<JacksonAnswer> answer){
			super.onSuccess(answer);
			boolean isEmpty = mRoot == null;
			mEmptyTxt.setVisibility(isEmpty?View.VISIBLE:View.GONE);
			list.setVisibility(isEmpty?View.GONE:View.VISIBLE);
			mFilterBt.setVisibility(isEmpty?View.GONE:View.VISIBLE);
			if (!isEmpty) {
				ALog.i(this, "creating Adapter !! ");
				mPromoNode = mRoot;
				// Rows are added only once. A later answer replaces mPromoNode, so the dialog
				// lists its groups, but the full list keeps its first rows.
				if (mAdapter.getCount() == 0) {
					int nbChildren = mPromoNode.getNbChildren();
					for (int i = 0; i < nbChildren; i++) {
						// Example: groups G1 with 2 products and G2 with 3 give 5 rows in the full
						// list, plus adapters of 2 and 3 rows stored under the ids of G1 and G2.
						ProductListAdapter mChildAdapter = new ProductListAdapter(
								mCtx);
						MenuNode n = mPromoNode.getMenuNode(i);
						int nbGrandChildren = n.getNbChildren();
						ALog.i(this, "test if received" + n.getName());
						ALog.d(this, "number of children : " + nbGrandChildren);
						for (int j = 0; j < nbGrandChildren; j++) {
							MenuNode n2 = n.getMenuNode(j);
							mAdapter.add(n2);
							mChildAdapter.add(n2);
							ALog.i(this, "test if received" + n2.getName());
						}

						// A group with an id already seen replaces the earlier group adapter.
						mListAdapter.put(String.valueOf(n.getId()),
								mChildAdapter);
					}

				}
				ALog.d(this, "notify data changed");
				// Tells the ListView, which already holds mAdapter, to redraw with the new rows.
				mAdapter.notifyDataSetChanged();
				
			}
			
		}
	}
	
	private class OnItemClicked implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			onProductClicked(pos);
		}
	}
	
	@Override
	public void onPop()
	{
		super.onPop();
	}

	/**
	 * pos indexes the adapter the ListView holds now, whether filtered or full; every row opens
	 * the detail screen.
	 */
	public void onProductClicked(int pos) {
		if (false == mTapDisabled) {
			mTapDisabled = true;
			MenuNode product = (MenuNode) list.getAdapter().getItem(pos);
			Fragment dst = new ProductPortraitDetailsFragment(product, mCtx);		
			if (dst instanceof FragmentNavigatored) {
				((FragmentNavigatored) dst).setNavigator(mNavigator);
			}
			
			mNavigator.pushFragment(dst);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Taps are re-enabled each time the fragment resumes.
		mTapDisabled = false;
	}


	public void onFilterClicked() {

		if (isFiltred) {
			mFilterBt.setText(mCtx.getResources().getString(R.string.filter_lbl));
			list.setAdapter(mAdapter);
			list.invalidate();
			isFiltred = false;
		} else {
			// mPromoNode is set only by a non-empty answer, and the button is visible only after one
			// arrives.
			FilterDialog diag = new FilterDialog(mCtx, mPromoNode.getId());
			diag.show(mCtx.getSupportFragmentManager(), "filter fragment");
		}

	}

	/*
	 * Method to execute when a node id is given
	 */
	public void filterAdapter(int nodeId) {
		ALog.d(this, "filter adapter called");
		// There is no fallback here; the adapter is looked up directly by the group id the dialog
		// passes.
		ProductListAdapter adapter = mListAdapter.get(String.valueOf(nodeId));
		mFilterBt.setText(mCtx.getResources().getString(R.string.cancel_lbl));
		isFiltred = true;
		list.setAdapter(adapter);
		list.invalidate();
	}

	/**
	 * Lists the promotion groups of mPromoNode by name; equal names collapse into one entry that
	 * keeps the last id.
	 */
	private class FilterDialog extends DialogFragment {
		private int mId;
		private Hashtable<String, Integer> itemsMap;

		protected FilterDialog(Context context, int id) {
			mId = id;
			itemsMap = new Hashtable<String, Integer>();
		}

		public void createMap() {
			int nbChildren = mPromoNode.getNbChildren();
			for (int i = 0; i < nbChildren; i++) {
				MenuNode n = mPromoNode.getMenuNode(i);
				itemsMap.put(n.getName(), n.getId());
			}
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			createMap();
			builder.setTitle("Filtrer");

			ArrayList<String> list = new ArrayList<String>(itemsMap.keySet());
			final String[] finalArray = list.toArray(new String[list.size()]);
			builder.setItems(finalArray, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					ALog.d(this,
							"open " + itemsMap.get(finalArray[which]) + "with"
									+ finalArray[which]);
					// The chosen name is mapped back to its group id, and the list switches to
					// that group's adapter.
					filterAdapter(itemsMap.get(finalArray[which]));

				}
			});

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
}
