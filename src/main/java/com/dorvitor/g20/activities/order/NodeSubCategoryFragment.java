/*
 * Lists the direct children of a node as sub-category rows. Tapping a row opens a
 * NodeProductListFragment for that child and pushes it onto mNavigator. The fragments are cached
 * by child id, so tapping the same row again reuses the instance and its state. When the host is
 * OrderingActivity, the row's image view is handed over first.
 */
package com.dorvitor.g20.activities.order;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.widgets.FragmentNavigatored;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.data.MenuNode;

public class NodeSubCategoryFragment extends NodeFragment {
	private LinearLayout mLayout;
	private MenuNode mNode;
	private ProductSubCategoryAdapter mAdapter;
	/**
	 * Keyed by the child's int id; entries stay for the life of this fragment.
	 */
	public SparseArray<Fragment> mFragmentsCache;

	public NodeSubCategoryFragment(MenuNode node, BaseFragmentActivity ctx) {
		super(ctx);
		mNode = node;
		mAdapter = new ProductSubCategoryAdapter(mCtx, node);
		mFragmentsCache = new SparseArray<Fragment>();
	}

	@Override
	// called on creation of the view, it is called to let the fragment instantiate its user interface view
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLayout = (LinearLayout) inflater.inflate(
				R.layout.node_products_list_fragment, container, false);
		ListView list = (ListView) mLayout.findViewById(R.id.product_list);
		MenuNode node = mNode;
		//if the adapter is empty we add the children 
		if (mAdapter.getCount() == 0) {
			int nbChildren = node.getNbChildren();
			for (int i = 0; i < nbChildren; i++) {
				MenuNode n = node.getMenuNode(i);
				mAdapter.add(n);
			}
		}
		TextView header = (TextView) mLayout.findViewById(R.id.header);
		header.setText(node.getName());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new OnItemClicked());
		return mLayout;
	}

	private class OnItemClicked implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			ALog.i(this, "product clicked yeah!");
			// Maps pos straight to mNode's children, which relies on the adapter having been
			// filled from them in the same order.
			MenuNode node = mNode.getChildren().get(pos);

			Fragment fragment = mFragmentsCache.get(node.getId());
			if (null == fragment) {
				fragment = new NodeProductListFragment(node, mCtx);
				if (fragment instanceof FragmentNavigatored) {
					((FragmentNavigatored) fragment).setNavigator(mNavigator);
				}
				mFragmentsCache.put(node.getId(), fragment);
			}

			Activity act = NodeSubCategoryFragment.this.getActivity();
			// mImageToAnimate is set only when the host activity is an OrderingActivity.
			if (act instanceof OrderingActivity) {		
				((OrderingActivity) act).mImageToAnimate = node.mImgView;
			}
			mNavigator.pushFragment(fragment);
			
		}
	}

}
