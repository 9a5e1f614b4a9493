package com.dorvitor.g20.activities.order;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.android.widgets.FragmentNavigatored;
import com.dorvitor.android.widgets.ProgressBarManager;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.network.SearchMenu;
import com.dorvitor.g20.network.SearchMenuCbk;
import com.dorvitor.g20.tools.SessionManager;

/**
 * Fragment display when search action bar button is on
 *
 */
public class SearchProductFragment extends NodeFragment {
	private ProductListAdapter adapter;

	private String color;
	/**
	 * Taps stay ignored until onResume clears this flag. The first tap sets it again, so quick
	 * repeated taps push only one details fragment.
	 */
	private boolean mTapDisabled = true;

    /**
     * The actual view of the fragment
     */
    private RelativeLayout mLayout;
    /**
     * Layout containing result list
     */
    private RelativeLayout mListResult;
    /**
     * Hint text visible if no result is here
     */
    private FontTextView hintText;
    /**
     * Listview
     */
	private ListView list;
    /**
     * User search input
     */
	private EditText searchbar;

    /**
     * Constructor
     *
     * @param ctx
     * Activity context
     */
	public SearchProductFragment(BaseFragmentActivity ctx) {
		super(ctx);
	}

    /**
     * Creating the actual view
     *
     * @param pInflater
     * View inflater
     *
     * @param pContainer
     * View container
     *
     * @param pSavedInstanceState
     * Any instance state
     *
     * @return the created view
     */
	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		//Inflate the main view
		mLayout = (RelativeLayout) pInflater.inflate(R.layout.product_search_view, pContainer, false);

        //Multiple finding
        mListResult = (RelativeLayout) mLayout.findViewById(R.id.list_search_layout);
        hintText = (FontTextView) mLayout.findViewById(R.id.search_hint);
		list = (ListView) mLayout.findViewById(R.id.search_results);

        //Creating the adapter if not done yet
		if(adapter == null)
			adapter = new ProductListAdapter(mCtx);
        //Checking if adapter is not empty, if it is, displaying hint
        else {
            // The adapter outlives the view, so a recreated view restores whether the results or
            // the hint are shown from the adapter's current content.
            if(!adapter.isEmpty()) {
                mListResult.setVisibility(View.VISIBLE);
                hintText.setVisibility(View.GONE);
            }
            else {
                mListResult.setVisibility(View.GONE);
                hintText.setVisibility(View.VISIBLE);
            }
        }

		list.setAdapter(adapter);
		// Refreshes the newly attached list so results kept from before the view was recreated
		// show at once.
		adapter.notifyDataSetChanged();

        //Getting the appropriate color
		RelativeLayout headerLayout = (RelativeLayout) mLayout.findViewById(R.id.header_layout);
		// The category colour is looked up by the current id as a string and prefixed with "#" for
		// Color.parseColor; for example "FF8800" becomes "#FF8800".
		color = "#"+SessionManager.categories.getCategories().get(String.valueOf(SessionManager.currentId)).getRgbcolor();
		headerLayout.setBackgroundColor(Color.parseColor(color));

        //When pressing search when inputting search text
		searchbar = (EditText) mLayout.findViewById(R.id.search_input);
		searchbar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					// The progress bar is started only when the hosting activity implements
					// ProgressBarManager.
					if (mCtx instanceof ProgressBarManager) {
						mCtx.startProgressBar(0);
					}
                    //Executing search
					NetworkManager.submitRequest(new SearchMenu(
							getActivity(),
							SessionManager.curStoreID,
							v.getText().toString(),
							0
					), new SearchMenuCbk(
							getActivity(),
							adapter,
                            mListResult,
                            hintText
					), getActivity());

				} catch (Exception e) {}
				// Every editor action counts as handled, including when building or submitting the
				// request throws.
				return true;
			}
		});

        //Clicking the listview
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
				onProductClicked(pos);
			}
		});

		//We return generated view:
		return mLayout;
	}

    /**
     * When we click a product in the list
     *
     * @param pos
     * The product position
     */
	public void onProductClicked(int pos) {
		// Opens a product only while taps are enabled, and disables them before pushing so a
		// second tap cannot push another fragment.
		if (! mTapDisabled) {
			mTapDisabled = true;

            //Getting the clicked node
			MenuNode product = adapter.getItem(pos);

            //Creating the product details fragment
			Fragment dst = new ProductPortraitDetailsFragment(product, mCtx);
			// The details fragment gets this fragment's navigator so it can navigate within the
			// same stack.
			if (dst instanceof FragmentNavigatored)
				((FragmentNavigatored) dst).setNavigator(mNavigator);

            //Hiding search bar
			((OrderingActivity) getActivity()).setSearchVisibility(View.GONE);

            //Displaying the new fragment
			mNavigator.pushFragment(dst);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		((OrderingActivity) getActivity()).setSearchVisibility(View.VISIBLE);
		// Runs again when coming back from the details fragment, which shows the search bar and
		// re-enables taps.
		mTapDisabled = false;
	}
}
