/*
 * Shows the children of a menu node as one product list. Children whose own children are products
 * are flattened into the list; children that lead to further categories stay as single rows. Each
 * flattened group also gets its own adapter, stored under the group id, so the filter dialog can
 * switch the ListView to one group, and a second press of the button brings back the full adapter.
 * Tapping a row pushes either a nested NodeProductListFragment (for a category) or a product
 * detail fragment onto mNavigator. The header colour and icon are read from
 * SessionManager.currentId, which this fragment sets to its own node id in only one case.
 */
package com.dorvitor.g20.activities.order;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.widgets.CrossFadeImageView;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.android.widgets.FragmentNavigatored;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.tools.SessionManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class NodeProductListFragment extends NodeFragment {
	private ListView list;
	/**
	 * Starts true so taps are ignored until onCreateView has finished wiring the list.
	 * onProductClicked sets it true again on the first accepted tap, and only the end of
	 * onCreateView sets it back to false.
	 */
	private boolean mTapDisabled = true;
	private CrossFadeImageView imgCat;
	private FontTextView mFilterBt;
	private String color;
	private LinearLayout mLayout;
	/**
	 * True while the ListView shows a per-group adapter instead of mAdapter; onFilterClicked reads
	 * it to choose between restoring the full list and opening the dialog.
	 */
	private boolean isFiltred = false;
	private ProductListAdapter mAdapter;
	public MenuNode mNode;
	/**
	 * Maps String.valueOf(group id) to an adapter holding only that group's children; only
	 * createChildrenAdapter fills it.
	 */
	private Hashtable<String, ProductListAdapter> mListAdapter;

	public NodeProductListFragment(MenuNode node, BaseFragmentActivity ctx) {
		super(ctx);
		mNode = node;
		// Built once in the constructor and kept when the view is recreated, which is why
		// onCreateView checks its count before adding rows.
		mAdapter = new ProductListAdapter(mCtx);
		mListAdapter = new Hashtable<String, ProductListAdapter>();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	// called on creation of the view, it is called to let the fragment instantiate its user interface view
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = (LinearLayout) inflater.inflate(
				R.layout.node_products_list_fragment, container, false);
		list = (ListView) mLayout.findViewById(R.id.product_list);
		imgCat = (CrossFadeImageView) mLayout.findViewById(R.id.catImg);
		MenuNode node = mNode;
		// if the adapter is empty we add the children
		if (mAdapter.getCount() == 0) {
			int nbChildren = node.getNbChildren();
			for (int i = 0; i < nbChildren; i++) {
				MenuNode n = node.getMenuNode(i);
				// Only the first one or two grandchildren decide how a child with children is
				// shown. Example: child A with [product, category] is added as one row, which
				// later opens a nested list. Child B with [product, product] has both products
				// added as rows, and an adapter for them is stored under B's id.
				if (n.getNbChildren() > 0) {

					for (int j = 0; j < n.getNbChildren(); j++) {
						ALog.i(this,
								"name of child : "
										+ n.getChildren().get(j)
												.getName());
					}
					// A category at index 2 or later is not looked at, so such a child is
					// flattened.
					if (n.getChildren().get(0).getType() == MenuNode.NODE_TYPE_CATEGORY
							|| (n.getNbChildren() > 1 && n
									.getChildren().get(1).getType() == MenuNode.NODE_TYPE_CATEGORY)) {
						mAdapter.add(n);
					} else {
						// creating or even updating the dictionnary
						createChildrenAdapter(n);
					}

				} else if (n.getType() == MenuNode.NODE_TYPE_PRODUCT) {
					ALog.i(this, "adding node product for " + n.getName());
					mAdapter.add(n);
				}
			}

		}
		TextView header = (TextView) mLayout.findViewById(R.id.header);
		header.setText(node.getName());
		RelativeLayout headerLayout = (RelativeLayout) mLayout
				.findViewById(R.id.header_layout);
		// setting visibility of filter button
		mFilterBt = (FontTextView) mLayout.findViewById(R.id.filter_bt);
		// Assumes the node has at least one child, because get(0) is read without a check. Only
		// the first child and its first child decide whether the filter button is shown.
		if (node.getChildren().get(0).getNbChildren() > 0) {
			// if node and children have children
			if (node.getChildren().get(0).getChildren()
					.get(0).getType() == MenuNode.NODE_TYPE_CATEGORY) {
				ALog.i(this, "in first else mFilterBt.setVisibility(View.GONE);");
				// currentId is changed only in this branch. In the other branches the colour and
				// icon below use whatever id SessionManager already holds.
				SessionManager.currentId = node.getId();				
				mFilterBt.setVisibility(View.GONE);
				
			} else {
				ALog.i(this, "in first if else mFilterBt.setVisibility(View.VISIBLE);");
				mFilterBt.setVisibility(View.VISIBLE);
				mFilterBt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onFilterClicked();
					}
				});
			}
		} else if (node.getChildren().get(0).getType() == MenuNode.NODE_TYPE_PRODUCT) {
			// if node has children, but they don't
			mFilterBt.setVisibility(View.VISIBLE);
			// The first child is a leaf product, so the list holds plain products with no group
			// adapters; filterAdapter then falls back to a one-row adapter.
			mFilterBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFilterClicked();
				}
			});
		} else {
			ALog.i(this, "in second else mFilterBt.setVisibility(View.GONE);");
			mFilterBt.setVisibility(View.GONE);
		}

		// Assumes the categories map has an entry for currentId. The stored colour gets a "#"
		// prefix, so "FF8800" becomes "#FF8800", which Color.parseColor needs; it throws
		// IllegalArgumentException on a format it does not know.
		color = "#"
				+ SessionManager.categories.getCategories()
						.get(String.valueOf(SessionManager.currentId))
						.getRgbcolor();
		headerLayout.setBackgroundColor(Color.parseColor(color));
		getCategoryIcon(SessionManager.currentId, imgCat);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new OnItemClicked());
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
		// Taps are re-enabled last, once the adapter and listeners are in place.
		mTapDisabled = false;
		return mLayout;
	}

	// add children to the dictionary and to the main adapter
	private void createChildrenAdapter(MenuNode node) {
		int nbChildren = node.getNbChildren();
		ProductListAdapter mChildAdapter = new ProductListAdapter(mCtx);
		for (int i = 0; i < nbChildren; i++) {
			MenuNode n = node.getMenuNode(i);
			mChildAdapter.add(n);
			mAdapter.add(n);
		}
		mListAdapter.put(String.valueOf(node.getId()), mChildAdapter);
	}

	private class OnItemClicked implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			onProductClicked(pos);
		}
	}

	/**
	 * pos indexes whichever adapter the ListView holds now, so after filtering it picks from the
	 * filtered rows. Category rows open a nested list; every other type opens the detail screen.
	 */
	public void onProductClicked(int pos) {
		if (false == mTapDisabled) {
			// Set before pushing, so a second tap on the same screen is ignored until onCreateView
			// runs again.
			mTapDisabled = true;

			MenuNode mNode = this.mNode;
			MenuNode product = (MenuNode) list.getAdapter().getItem(pos);
			Fragment dst = null;

			if (product.getType() == MenuNode.NODE_TYPE_CATEGORY) {
				dst = new NodeProductListFragment(product, mCtx);
				((NodeProductListFragment) dst).setNavigator(mNavigator);
				mNavigator.pushFragment(dst);

			} else {
				dst = new ProductPortraitDetailsFragment(product, mCtx);
				if (dst instanceof FragmentNavigatored) {
					((FragmentNavigatored) dst)
							.setNavigator(mNavigator);
				}
				mNavigator.pushFragment(dst);		
			}
		}
	}

	public void onFilterClicked() {
		if (isFiltred) {
			mFilterBt.setText(mCtx.getResources().getString(R.string.filter_lbl));
			list.setAdapter(mAdapter);
			list.invalidate();
			isFiltred = false;
		} else {
			// The dialog lists mNode's direct children by name.
			FilterDialog diag = new FilterDialog(mCtx, mNode.getId());
			diag.show(mCtx.getSupportFragmentManager(), "filter fragment");
		}

	}

	/*
	 * Method to execute when a node id is given
	 */
	public void filterAdapter(int nodeId) {
		ALog.d(this, "filter adapter called");
		// Only children that went through createChildrenAdapter have an entry here; a child listed
		// as one row (a product, or a group of lists) is shown alone.
		ProductListAdapter adapter = mListAdapter.get(String.valueOf(nodeId));
		// Fallback: collects the direct children whose id matches, normally one row.
		if (adapter == null) {
			adapter = new ProductListAdapter(mCtx);
			for (int i = 0; i < mNode.getNbChildren(); i++)
				if (mNode.getMenuNode(i).getId() == nodeId)
					adapter.add(mNode.getMenuNode(i));
		}
		mFilterBt.setText(mCtx.getResources().getString(R.string.cancel_lbl));
		isFiltred = true;
		list.setAdapter(adapter);
		list.invalidate();
	}
	
	@Override
	public void onPop() {
		super.onPop();
	}

	/**
	 * Lists the direct children by name and passes the chosen child's id to filterAdapter.
	 * Children with the same name collapse into one entry that keeps the last id, and Hashtable
	 * key order does not follow the child order.
	 */
	private class FilterDialog extends DialogFragment {
		private int mId;
		private Hashtable<String, Integer> itemsMap;
		
		protected FilterDialog(Context context, int id) {
			mId = id;
			itemsMap = new Hashtable<String, Integer>();
		}
		
		public void createMap() {
			int nbChildren = mNode.getNbChildren();
			for (int i = 0; i < nbChildren; i++) {
				MenuNode n = mNode.getMenuNode(i);
				itemsMap.put(n.getName(), n.getId());
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// put overwrites existing keys, so building the map again when the dialog is recreated
			// does not add duplicates.
			createMap();
			builder.setTitle("Filtrer");
			
			ArrayList<String> list = new ArrayList<String>(itemsMap.keySet());
			// The same array is both shown and captured by the listener, so which indexes the item
			// the user saw.
			final String[] finalArray = list.toArray(new String[list.size()]);
			builder.setItems(finalArray, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					ALog.d(this, "open " + itemsMap.get(finalArray[which]) + "with" + finalArray[which]);
					// setItems dismisses the dialog after the click, then the name is mapped back
					// to its id.
					filterAdapter(itemsMap.get(finalArray[which]));
					

				}
			});

			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
}
