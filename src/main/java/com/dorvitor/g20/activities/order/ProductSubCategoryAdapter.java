/*
 * Lists the direct children of one MenuNode as rows, each showing the child's name and its own
 * child count. A row layout is inflated once and then reused through a ViewHolder kept in its tag.
 */
package com.dorvitor.g20.activities.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.g20.R;
import com.dorvitor.g20.data.MenuNode;

public class ProductSubCategoryAdapter extends ArrayAdapter<MenuNode> {


    MenuNode node;
    Context mCtx;

    public ProductSubCategoryAdapter(Context mCtx, MenuNode noeud) {
        super(mCtx, 0);
        node = noeud;
        this.mCtx = mCtx;
    }

    /**
     * The count comes from the node's children, not from the ArrayAdapter's internal list, so
     * calls to add() do not change what is shown.
     */
    public int getCount() {
        return node.getChildren().size();
    }

    /**
     * Every position returns the parent node's id.
     */
    public long getItemId(int arg0) {

        return node.getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // On a recycled row this fresh holder is discarded and replaced by the one from the tag.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx)
                    .inflate(R.layout.node_subcategory_cell, parent, false);

            holder.name = (FontTextView) convertView.findViewById(R.id.subcategory_lbl);
            holder.quantity = (FontTextView) convertView.findViewById(R.id.subcategory_qty);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        fillData(position, holder);

        return convertView;
    }

    private void fillData(int position, ViewHolder holder) {
        holder.name.setText(node.getChildren().get(position).getName());
        // Shows the child's direct child count; for example, a child with 5 children shows "(5)".
        holder.quantity.setText("(" + node.getChildren().get(position).getChildren().size() + ")");
    }

    private class ViewHolder {
        FontTextView name;
        FontTextView quantity;

    }
}
