/*
 * Handles a product search reply by parsing the "nodes" JSON string into menu nodes and copying
 * the children of each non-empty category into the list adapter. It then refreshes the list, stops
 * the host activity's progress bar when that activity supports one, and runs the optional
 * follow-up action. The activity, adapter and action are all fixed at construction.
 */
package com.dorvitor.g20.network;

import android.app.Activity;

import com.dorvitor.android.http.AnswerObject;
import com.dorvitor.android.platform.JacksonAnswer;
import com.dorvitor.android.platform.JacksonRequestCallback;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.activities.order.ProductListAdapter;
import com.dorvitor.g20.data.MenuNode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

public class SearchProductCbk extends JacksonRequestCallback {

	private ProductListAdapter mAdapter;
	private Runnable mPostAction;
	
	public SearchProductCbk(Activity ctx, ProductListAdapter adapter, Runnable postAction) {
		super(ctx);
		mAdapter = adapter;
		mPostAction =postAction; //PA can be null
	}
	
	@Override
	protected void onSuccess(AnswerObject<JacksonAnswer> ao) {
		JacksonAnswer jackAnswer = ao.mData;
		ObjectMapper mapper = MenuNode.getJsonManager();
		String nodesStr = jackAnswer.rawData.get("nodes");
		try {
			ArrayList<MenuNode>nodes= mapper.readValue(nodesStr, new TypeReference<ArrayList<MenuNode>>() {});
			for (MenuNode n : nodes) {
				// Only category nodes with at least one child add rows, and only the first child
				// gets the category name. For example, a category "Drinks" with three products
				// adds three rows, and only the first row carries "Drinks".
				if (n.getType() == MenuNode.NODE_TYPE_CATEGORY && n.getChildren().size() > 0) {
					n.getChildren().get(0).mCategoryName=n.getName();
					for (MenuNode p : n.getChildren()) {
						mAdapter.add(p);
					}
				}
			}
			mAdapter.notifyDataSetChanged();
			if (mCtx instanceof ProgressBarManager) {
				((ProgressBarManager)mCtx).stopProgressBar();
			}
			if (mPostAction != null) {
				mPostAction.run();
			}
		}catch (Exception e) {
			// A parse failure ends up here, possibly after some rows were already added. In that
			// case the list is not refreshed, the progress bar keeps running and the post action
			// does not run.
			e.printStackTrace();
		}
	}
	@Override
	protected boolean onError(AnswerObject<JacksonAnswer> ao) {
		// Every error reply gives false, with no handling of its own.
		return false;
	}
}
