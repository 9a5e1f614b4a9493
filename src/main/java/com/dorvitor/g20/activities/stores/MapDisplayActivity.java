/*
 * Shows stores as markers on a Google map, either every store held by the shared StoreManager
 * adapter or a single one. The caller picks the mode through callMe: the one-argument form adds no
 * extra, while the two-argument form stores a position under only-store-to-show. onCreate reads
 * that extra before building the map, and fillFromList treats -1 as show all.
 */
package com.dorvitor.g20.activities.stores;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.data.Store;
import com.dorvitor.g20.tools.ActivitiesId;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapDisplayActivity extends BaseFragmentActivity {
    private int mOnlyStoreToShowPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // -1 is the default when the extra is absent and means every store gets a marker; any
        // other value is read as one row position.
        mOnlyStoreToShowPos = getIntent().getIntExtra("only-store-to-show", -1);
        createMapView();
    }

    private void createMapView() {
        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // When getMap returns null, fillFromList is skipped and the map fragment shows no markers.
        GoogleMap map = fm.getMap();
        if (map != null) {
            fillFromList(map);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores are fetched through StoreAdapter.getStore, so positions follow its row order, where a
     * favourite store may sit at row 0, rather than the raw item order.
     */
    private void fillFromList(GoogleMap map) {
        StoreAdapter storeList = StoreManager.getInstance(this).getAdapter();
        if (mOnlyStoreToShowPos == -1) {
            int nbStores = storeList.getCount();
            for (int i = 0; i < nbStores; i++) {
                Store s = storeList.getStore(i);
                // Each marker takes the store name as its title and a two-line snippet of address,
                // then zip and city, placed at mGeoPoint.
                map.addMarker(new MarkerOptions()
                        .title(s.name)
                        .snippet(s.address + "\n" + s.zip + " " + s.city)
                        .position(s.mGeoPoint));
            }
        } else {
            Store s = storeList.getStore(mOnlyStoreToShowPos);
            map.addMarker(new MarkerOptions()
                    .title(s.name)
                    .snippet(s.address + "\n" + s.zip + " " + s.city)
                    .position(s.mGeoPoint));
        }
    }

    @Override
    public int getActivityId() {
        return ActivitiesId.MAP;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    public static void callMe(Activity ctx) {
        Intent i = new Intent(ctx, MapDisplayActivity.class);
        ctx.startActivity(i);
        ctx.overridePendingTransition(R.drawable.grow_from_middle,
                R.drawable.shrink_to_middle);

    }

    /**
     * onlyStoreToShow has to be a valid row position in the StoreManager adapter; passing -1 gives
     * the same map as the one-argument form.
     */
    public static void callMe(Activity ctx, int onlyStoreToShow) {
        Intent i = new Intent(ctx, MapDisplayActivity.class);
        i.putExtra("only-store-to-show", onlyStoreToShow);
        ctx.startActivity(i);
        ctx.overridePendingTransition(R.drawable.grow_from_middle,
                R.drawable.shrink_to_middle);

    }
}
