/*
 * Adapts a list of Store items to store_cell rows, with an optional favourite row pinned first.
 * Outside search mode and when no login is needed, the user's first favourite store is moved to
 * row 0 if an item matches its id, so the row count stays equal to the item count. getStore and
 * fillData both apply this mapping. getView picks a background by position and fills a cached
 * ViewHolder, placing the drive label and favourite mark beside or below the name by comparing
 * measured text widths with getCellSize.
 */
package com.dorvitor.g20.activities.stores;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.BaseAdapter;
import com.dorvitor.android.tools.LocationTools;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.EmptyPanelDisplayer;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.g20.R;
import com.dorvitor.g20.data.Store;
import com.dorvitor.g20.tools.SessionManager;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

/**
 *
 * Adapter wrapping a list of store.
 * 
 */
public class StoreAdapter extends BaseAdapter<Store> {

    /**
     * Set through setIsSearchMode; while true the favourite row never appears.
     */
    private boolean mIsSearchMode;
    private String baseURL;

    /**
     * When true, stores with web ordering get an open or coming-soon label text, and the
     * favourite-fit width sum leaves the drive label out.
     */
    private boolean mOnlyDrive = false;

    private int numberService;

    /**
     * Constructor
     * 
     * @param ctx
     *            Activity
     */
    public StoreAdapter(Activity ctx) {
        super(ctx);
    }

    public StoreAdapter(Activity ctx, boolean onlyDrive) {
        super(ctx);
        mOnlyDrive = onlyDrive;
    }

    /**
     * Checked on every getStore and fillData call, so a change in search mode or login state shows
     * up on the next bind.
     */
    private boolean needFavSection() {
        return !mIsSearchMode && !SessionManager.needLogin();
    }

    /**
     * Returns the plain item count: the favourite row takes the slot of its matched item instead
     * of adding one.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Maps a row to a store. With a favourite at item index favPos, row 0 is the favourite, rows
     * 1..favPos show items 0..favPos-1, and later rows keep their index. For example, items
     * A,B,F,C with F as favourite give rows F,A,B,C. A favourite that is not in the list gets no
     * row, and the rows keep the items' order.
     */
    public Store getStore(int position) {
        Store store;
        if (needFavSection()) {
            // The favourite lookup is redone on each call and scans the items, so each call takes
            // time linear in the list size.
            int nbFav = SessionManager.curUser.favorites_stores.size();
            int favPos = nbFav > 0 ? findFavPos() : -1;
            if (favPos >= 0) {
                if (position == 0) {
                    // Row 0's store comes from the user's favourites list rather than from the
                    // adapter's items.
                    store = SessionManager.curUser.favorites_stores.get(0);
                } else {
                    //Follow by normal store
                    if (position <= favPos) {
                        //Before the fake store
                        store = (Store) getItem(position-1);
                    }
                    else {
                        //After
                        store = (Store) getItem(position);
                    }

                }
            } else {
                store = (Store)getItem(position);
            }
        } else {
            store = (Store)getItem(position);
        }
        return store;
    }

    /**
     * Returns the index of the item whose id matches the first favourite, or -1 when none does.
     */
    private int findFavPos() {
        // Only the first entry of favorites_stores is ever compared, so later favourites do not
        // change the row order.
        for(int i = 0; i < getCount(); i++) {
            Store store = (Store) getItem(i);
            if (store.id == SessionManager.curUser.favorites_stores.get(0).id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new rows inflate store_cell and look up children; recycled rows reuse the holder
        // kept in the view tag, so fillData has to set every visibility and layout on each path or
        // values from an earlier row remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(
                    R.layout.store_cell, parent, false);
            holder = new ViewHolder();
            assert convertView != null;
            holder.name = (FontTextView) convertView
                    .findViewById(R.id.store_name);
            holder.city = (FontTextView) convertView
                    .findViewById(R.id.store_city);
            holder.address = (FontTextView) convertView
                    .findViewById(R.id.store_address);
            holder.distance = (FontTextView) convertView
                    .findViewById(R.id.store_distance);
            holder.content = (RelativeLayout)convertView.findViewById(R.id.content);
            holder.drive = (FontTextView)convertView.findViewById(R.id.store_drive);
            holder.tiret = (FontTextView)convertView.findViewById(R.id.store_tiret);
            holder.favorite = (FontTextView)convertView.findViewById(R.id.store_favorite);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // First, last and middle rows get distinct selectors, and a single row gets the alone
        // selector. With two rows, row 0 is first and row 1 is last, so the middle selector is not
        // used.
        if (getCount() > 1) {
            if (position == 0) {
                convertView.setBackgroundDrawable(mCtx.getResources()
                        .getDrawable(R.drawable.cell_storelist_first_selector));
            } else if (position == getCount() - 1) {
                convertView.setBackgroundDrawable(mCtx.getResources()
                        .getDrawable(R.drawable.cell_storelist_last_selector));
            }else {
                convertView.setBackgroundDrawable(mCtx.getResources()
                    .getDrawable(R.drawable.cell_storelist_selector));
            }
        }else {
            convertView.setBackgroundDrawable(mCtx.getResources()
                        .getDrawable(R.drawable.cell_storelist_alone_selector));
        }

        // fillData resolves the row's store itself, with the same favourite mapping as getStore.
        fillData(position, holder);

        return convertView;
    }


    private void fillData(int position, ViewHolder holder) {
        Store store;
        if (needFavSection()) {
            int nbFav = SessionManager.curUser.favorites_stores.size();
            int favPos = nbFav > 0 ? findFavPos() : -1;
            if (favPos >= 0) {
                // The favourite row also recomputes its distance from the last known location in a
                // Runnable posted to a Handler, so it runs after this bind returns and replaces
                // the distance text set at the end of fillData.
                if (position == 0) {
                    store = SessionManager.curUser.favorites_stores.get(0);
                    final Store s = store;
                    final TextView d = holder.distance;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            LocationInfo location = LocationTools
                                    .getLastKnownLocation(mCtx);
                            Tools.setDistanceOf(s, location);
                            //Runs in the main thread
                            d.setText(s.getFormattedDistance(mCtx));
                        }
                    });
                } else {
                    //Follow by normal store
                    if (position <= favPos) {
                        //Before the fake store
                        store = (Store) getItem(position-1);
                    }
                    else {
                        //After
                        store = (Store)getItem(position);
                    }

                }
            } else {
                store = (Store)getItem(position);
            }
        } else {
            store = (Store)getItem(position);
        }



        String name = store.name;

        // Set when the drive label has moved below the name; the favourite mark then goes right of
        // the separator with no width check.
        boolean hasBeenWrapped = false;
        if (store.isWebOrderAvailable()) {
            // Example: with a cell width of 1019.5 px, a suffixed name measuring 800 px and a
            // drive label of 250 px add up to 1050, which is wider, so the label moves below the
            // name.
            float cellWidth = getCellSize();
            // The suffix stays in the text later set on holder.name, so every store with web
            // ordering shows its name followed by a dash.
            name = name + " - ";
            if (cellWidth < holder.name.getPaint().measureText(name)+ holder.drive.getPaint().measureText(holder.drive.getText().toString())) {
                // Not enough room: put the drive label below the name
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW, holder.name.getId());
                params.addRule(RelativeLayout.ALIGN_LEFT, holder.name.getId());

                holder.drive.setLayoutParams(params);
                hasBeenWrapped = true;
            }else {
                // Layout params are set on both branches because a recycled row may still carry
                // the other placement.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.RIGHT_OF, holder.name.getId());
                params.addRule(RelativeLayout.ALIGN_BOTTOM, holder.name.getId());
                holder.drive.setLayoutParams(params);
            }
            holder.drive.setVisibility(View.VISIBLE);
            // Outside drive mode the label text is never set here, so the layout's text stays.
            if (mOnlyDrive) {
                if (store.isWebOrderSoon()) {
                    holder.drive.setText(R.string.weborder_soon);
                    holder.drive.setTextColor(mCtx.getResources().getColor(android.R.color.darker_gray));
                }
                else {
                    holder.drive.setText(R.string.open);
                    // The colour list is read from the lbl_drive_selector XML resource; if reading
                    // fails the exception is dropped and the label keeps its previous text colour.
                    try {
                        XmlResourceParser xml = mCtx.getResources().getXml(R.drawable.lbl_drive_selector);
                        ColorStateList csl = ColorStateList.createFromXml(mCtx.getResources(), xml);
                        holder.drive.setTextColor(csl);
                    }catch(Exception e) {

                    }
                }
            }

            // The separator and favourite mark appear only when the favourite section applies, the
            // user has favourites and this store has the first favourite's id; every other path
            // hides both so recycled rows lose them.
            if (needFavSection()) {

                    ALog.d(this, "Size of Favorite store : "+SessionManager.curUser.favorites_stores.size());
                   //Check the number of Favorite Store first
                    if (SessionManager.curUser.favorites_stores.size() > 0) {
                        ALog.d(this,"layout width : "+cellWidth+ " text size : "+holder.name.getPaint().measureText(name)+ holder.drive.getPaint().measureText(holder.drive.getText().toString())+holder.favorite.getPaint().measureText(holder.favorite.getText().toString()));
                        if (SessionManager.curUser.favorites_stores.get(0).id == store.id) {
                            //draw the favorites
                            //measure if we can put the fav on the same line
                             if (!hasBeenWrapped) {
                                 ALog.d(this,"layout width : "+cellWidth+ " text size : "+holder.name.getPaint().measureText(name)+ holder.drive.getPaint().measureText(holder.drive.getText().toString())+holder.favorite.getPaint().measureText(holder.favorite.getText().toString()));
                                 float text_lenght =0f;
                                 // In drive mode the drive label's width is left out of the sum;
                                 // otherwise the name, drive label and favourite mark widths all
                                 // count.
                                 if (mOnlyDrive)
                                     text_lenght = holder.name.getPaint().measureText(name)+holder.favorite.getPaint().measureText(holder.favorite.getText().toString());
                                 else
                                     text_lenght = holder.name.getPaint().measureText(name)+ holder.drive.getPaint().measureText(holder.drive.getText().toString())+holder.favorite.getPaint().measureText(holder.favorite.getText().toString());

                                   // A sum wider than the cell puts the favourite mark under the
                                   // name; otherwise it sits right of the separator.
                                   if (cellWidth < text_lenght) {
                                       RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                       params.addRule(RelativeLayout.BELOW, holder.name.getId());
                                       params.addRule(RelativeLayout.ALIGN_LEFT, holder.name.getId());
                                       holder.favorite.setLayoutParams(params);
                                   }else {

                                       RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                       params.addRule(RelativeLayout.RIGHT_OF, holder.tiret.getId());
                                       params.addRule(RelativeLayout.ALIGN_BOTTOM, holder.tiret.getId());
                                       holder.favorite.setLayoutParams(params);
                                   }
                               } else {
                                 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                              params.addRule(RelativeLayout.RIGHT_OF, holder.tiret.getId());
                                 params.addRule(RelativeLayout.ALIGN_BOTTOM, holder.tiret.getId());
                                 holder.favorite.setLayoutParams(params);
                             }
                            holder.tiret.setVisibility(View.VISIBLE);
                            holder.favorite.setVisibility(View.VISIBLE);

                        } else {
                            holder.tiret.setVisibility(View.GONE);
                            holder.favorite.setVisibility(View.GONE);
                        }


                    } else {
                        holder.tiret.setVisibility(View.GONE);
                        holder.favorite.setVisibility(View.GONE);
                    }
            } else {
                holder.tiret.setVisibility(View.GONE);
                holder.favorite.setVisibility(View.GONE);
            }



        }else {
            // Stores without web ordering hide the drive label, separator and favourite mark, and
            // their name gets no dash suffix.
            holder.drive.setVisibility(View.GONE);
            holder.tiret.setVisibility(View.GONE);
            holder.favorite.setVisibility(View.GONE);
        }
        holder.name.setText(name);
        // The city line is the zip, a space, then the city, so zip 69001 and city Lyon give 69001
        // Lyon.
        StringBuilder city = new StringBuilder();
        city.append(store.zip).append(' ').append(store.city);


        holder.address.setText(store.address);
        holder.city.setText(city);
        // Uses the distance already stored on the store; only the favourite row recomputes it.
        holder.distance.setText(store.getFormattedDistance(mCtx));
    }

    /**
     * Estimates the width available to a row's text as the display width in pixels minus 30dp
     * converted to pixels, plus 0.5. For density 2.0 on a 1080 px wide display: 30 × 2.0 + 0.5 =
     * 60.5, giving 1019.5. The display is read again on each call.
     */
    public float getCellSize() {


        Display display = mCtx.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = mCtx.getResources().getDisplayMetrics ();

        float density  = outMetrics.density;

        float dpWidth  = 30f;


        return (float) (display.getWidth()-(dpWidth * density + 0.5));
    }

    /**
     * Add a store tuple
     * 
     * @param s
     */
    public void add(Store s) {
        // Appends to the backing list without sending any change notification; the list redraws
        // only after notifyDataSetChanged.
        mItems.add(s);
    }

    /**
     * This call is used to notifyChange data and turn off the View if no data
     * are there.
     */
    @Override
    public void notifyDataSetChanged() {
        // After the normal refresh, a context that implements EmptyPanelDisplayer shows its empty
        // panel when there are no stores and hides it otherwise. The geolocation error text is
        // passed only when the context is a StoresListActivity; any other context gets a null
        // message.
        super.notifyDataSetChanged();
        if (mCtx instanceof EmptyPanelDisplayer) {
            if (getCount() == 0) {
                String msg = null;
                if (mCtx instanceof StoresListActivity)
                    msg = mCtx.getString(R.string.err_cant_geoloc);
                ((EmptyPanelDisplayer) mCtx).displayEmptyPanel(msg);
            } else {
                ((EmptyPanelDisplayer) mCtx).hideEmptyPanel();
            }
        }
    }

    /**
     * Caches one row's child views in the view tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        FontTextView name;
        FontTextView city;
        FontTextView address;
        FontTextView distance;
        RelativeLayout content;
        FontTextView drive;
        FontTextView tiret;
        FontTextView favorite;
    }

    /**
     * Finds a store by its id
     * 
     * @param id
     * @return the store, or null if none has this id
     */
    public Store getStoreById(int id) {
        // Scans the raw items through super, ignoring the favourite row order, and returns the
        // first store with a matching id.
        Store s = null;
        int max = super.getCount();
        for (int i = 0; i < max; i++) {
            Store tmp = (Store) super.getItem(i);
            if (tmp.id == id) {
                s = tmp;
                break;
            }
        }
        return s;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public int getNumberService() {
        return numberService;
    }

    public void setNumberService(int numberService) {
        this.numberService = numberService;
    }

    /**
     * Takes effect on the next bind; rows already on screen keep their favourite layout until the
     * list redraws.
     */
    public void setIsSearchMode(boolean s) {
        mIsSearchMode = s;
    }
}
