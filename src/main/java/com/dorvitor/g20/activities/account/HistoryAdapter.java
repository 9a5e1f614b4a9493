/*
 * List adapter for order history. Row 0 is the new-order button. The following rows are the
 * orders, running (recallable) ones first and past ones after; when there are no orders, a single
 * empty-message row follows instead. addOrder sorts each order into one of two lists, and getOrder
 * maps one data index across both lists. fillCell uses the row's place within its section to
 * choose a section header and the first, last, alone or middle background. List position is data
 * index plus one throughout.
 */
package com.dorvitor.g20.activities.account;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.tools.BaseArrayAdapter;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.BaseFragmentActivity;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.data.Order;

import java.util.ArrayList;

public class HistoryAdapter extends BaseArrayAdapter<Order>
{
    /**
     * ListView recycling needs type ids in 0..getViewTypeCount()-1; these three match the count of
     * 3.
     */
    private final int TYPE_BTN = 0;
    private final int TYPE_CELL_HIST = 1;
    private final int TYPE_CELL_EMPTY = 2;
    
    /**
     * The most recently inflated button view, null until row 0 is first built;
     * configAccordingToConnectivity toggles it.
     */
    private FontTextView mNewOrderBtn;
    private ArrayList<Order>    mRunningOrder;
    private ArrayList<Order>    mPastOrder;
    
    public HistoryAdapter(Activity context)
    {
        super(context);
        mRunningOrder = new ArrayList<Order>();
        mPastOrder = new ArrayList<Order>();
    }



    /**
     * Appends in call order within each section and does not call notifyDataSetChanged itself.
     */
    public void addOrder(Order o)
    {
        if (o.getIsRecallable())
        {
            mRunningOrder.add(o);
        }
        else
        {
            mPastOrder.add(o);
        }
    }

    @Override
    public void setContext(Activity ctx)
    {
        super.setContext(ctx);
    }


    /**
     * Counts orders only, without the button row.
     */
    public int getDataCount()
    {
        return mPastOrder.size() + mRunningOrder.size();
    }
    
    @Override
    public int getCount ()
    {
        int count = getDataCount();

        // Example: no orders gives 2 rows (button plus empty message); 3 orders give 4 rows.
        if (count == 0)
        {
            return 2; // 1 button + 1 empty list message
        }
        else 
        {
            return count + 1; // 1 button + cells
        }
    }


    
    @Override
    public int getViewTypeCount()
    {
        return 3;
    }


    @Override
    public int getItemViewType(int position)
    {
        int type = TYPE_BTN;
        if (position > 0)
        {
            // The type of any non-zero row depends only on whether there is data, so all rows
            // after the button switch type together when data arrives or is cleared.
            if (getDataCount() > 0) {
                type = TYPE_CELL_HIST;
            }
            else {
                type = TYPE_CELL_EMPTY;
            }
        }
        return type;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Taps on the button row are handled by the button's own listener, not as list item
        // clicks.
        if (position == 0 || getItemViewType(position) == TYPE_CELL_EMPTY)
        {
            return false;
        }
        else
        {
            return super.isEnabled(position);
        }
    }

    @Override
    public View getView(final int position, View convertView,
            ViewGroup parent)
    {
        ViewHolder holder = null;
        final int type = getItemViewType(position);
        // A recycled view always has the same type as the row, because getItemViewType drives
        // recycling.
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(mCtx);
            if (type == TYPE_BTN)
            {
                convertView = inflater.inflate(R.layout.button_cell, parent, false);
                mNewOrderBtn = (FontTextView)convertView.findViewById(R.id.the_button);
                // The enabled state is set only when the button is inflated; later changes come
                // through configAccordingToConnectivity.
                mNewOrderBtn.setEnabled(NetworkManager.isOnline(mCtx));
                mNewOrderBtn.setOnClickListener(new View.OnClickListener()
                {

                    public void onClick(View v)
                    {
                        onNewOrderClicked();
                    }
                });
            }
            else if (type == TYPE_CELL_HIST)
            {
                convertView = inflater.inflate(R.layout.order_cell, parent, false);
                   holder = new ViewHolder();
                holder.topLeft = (TextView)convertView.findViewById(R.id.top_left_lbl);
                holder.topRight = (TextView)convertView.findViewById(R.id.top_right_lbl);
                holder.bottomLeft = (TextView)convertView.findViewById(R.id.bottom_left_lbl);
                holder.bottomRight = (TextView)convertView.findViewById(R.id.bottom_right_lbl);
                holder.separator = (TextView)convertView.findViewById(R.id.separator);
                holder.cell_content = (RelativeLayout)convertView.findViewById(R.id.cell_content);
            }
            else if (type == TYPE_CELL_EMPTY)
            {
                convertView = inflater.inflate(R.layout.empty_history_cell, parent, false);
            }
            // The holder is null for the button and empty rows; only history rows carry one.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        if (type == TYPE_CELL_HIST)
        {
            // Converts the list position to a data index by removing the button row.
            fillCell(holder, position-1);
        }
        return convertView;
    }


    protected void onNewOrderClicked()
    {
        StoresListActivity.callMe((BaseFragmentActivity)mCtx, true, false);
    }



    @Override
    public Order getItem(int position)
    {
        // getItem(0), the button row, becomes getOrder(-1) and returns null.
        return getOrder(position-1);
    }

    public void clear ()
    {
        mRunningOrder.clear();
        mPastOrder.clear();
    }
    

    
    /**
     * Example with 2 running and 3 past orders: pos 1 gives running[1], pos 2 gives past[0], pos 4
     * gives past[2]. pos 5 or more reaches past beyond its size, and ArrayList.get throws. A
     * negative pos returns null.
     */
    public Order getOrder(int pos)
    {
        Order o = null;
        if (pos >= 0)
        {
            int runningLen = mRunningOrder.size();
            if (runningLen > 0  && pos < runningLen) {
                o = mRunningOrder.get(pos);
            }
            else {
                o = mPastOrder.get(pos - runningLen);
            }
        }
        return o;
    }


    /**
     * position is a data index and len is the running count, so position - len is the index within
     * the past section. The last data index is getCount() - 2, because getCount adds one button
     * row. Example: 2 running and 3 past give getCount 6, and the last past order is data index 4.
     */
    private void fillPastCell(ViewHolder holder, int position, int len,
            Order o)
    {
        holder.topLeft.setText(mCtx.getString(R.string.order));
        holder.topRight.setText(String.valueOf(o.getIdorder())); 
        holder.bottomRight.setText(o.getDateStr(mCtx));
        holder.bottomRight.setVisibility(View.VISIBLE);
        if (position-len == 0) {
            holder.separator.setVisibility(View.VISIBLE);
            holder.separator.setText(R.string.past_orders);
            if (position == getCount() -2) {
                // The first past order that is also the last row is drawn alone.
                holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist_alone_selector));
            }
            else {
                holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist_first_selector));
            }
        }
        else {
            holder.separator.setVisibility(View.GONE);
            if (position == getCount() -2) {
                holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist_last_selector));
            }
            else {
                holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist_selector));
            }
        }
        holder.bottomLeft.setText(o.store.name);
    }


    /**
     * Routes by the order's own recallable flag, the same test addOrder used to place it. This
     * keeps the section chosen here consistent with the list getOrder read from.
     */
    private void fillCell(ViewHolder holder, int position)
    {
        Order o = getOrder(position);
        int runningLen = mRunningOrder.size();
        if (o.getIsRecallable())
        {
            holder.topLeft.setText(String.format(mCtx.getString(R.string.order_num), o.getIdorder()));
            holder.topRight.setText(o.getPriceStr());
            holder.bottomRight.setVisibility(View.GONE);
            holder.bottomLeft.setText(o.store.name);
            if (position == 0) {
                holder.separator.setVisibility(View.VISIBLE);
                holder.separator.setText(R.string.running_orders);
                // A single running order gets the alone background; with more, index 0 is first
                // and runningLen - 1 is last.
                if (runningLen == 1) {
                    holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist_alone_selector));
                }
                else {
                    holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist_first_selector));
                }
            }
            else {
                holder.separator.setVisibility(View.GONE);
                if (position == runningLen -1) {
                    holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist_last_selector));
                }
                else {
                    holder.cell_content.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.cell_storelist_selector));
                }
            }
        }
        else 
        {
            fillPastCell(holder, position, runningLen, o);
        }
    }



    /**
     * Cached views of an order_cell row, kept in the view's tag so recycled rows skip
     * findViewById.
     */
    private class ViewHolder
    {
        public TextView  bottomLeft;
        public TextView  bottomRight;
        public TextView  topLeft;
        public TextView  topRight;
        public TextView  separator;
        public RelativeLayout  cell_content;
    }


    /**
     * A true argument disables the button; before row 0 is inflated this does nothing.
     */
    public void configAccordingToConnectivity(boolean noConnectivity)
    {
        if (mNewOrderBtn != null)
            mNewOrderBtn.setEnabled(!noConnectivity);
        
    }



    public int getRunningOrdersCount()
    {
        return mRunningOrder.size();
    }

}
