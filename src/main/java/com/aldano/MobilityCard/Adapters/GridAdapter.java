/*
 * Backs a grid with GridItem cells and pads the cell count up to a multiple of three so that a
 * short last row gets blank cells. getView fills a cached holder per row, picking one of two
 * layouts through getItemViewType: the small badge layout when an item has badge text, otherwise
 * the plain one. Padding positions fall outside the item list and are drawn empty. measureItems is
 * separate from rendering: it runs each item's text through one offscreen GridViewItemLayout at a
 * given column width.
 */
package com.aldano.MobilityCard.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldano.MobilityCard.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GridAdapter extends ArrayAdapter<GridItem> {

    /**
     * Cached in the row's tag so recycled rows skip findViewById; badgeText can be null, so every
     * use of it is null-checked.
     */
    public static class SimpleListItemHolder {
        public GridItem item;
        ImageView icon;
        TextView text;
        TextView badgeText;
    }

    private Context context;
    /**
     * Built from the constructor array; getView and getItemViewType look items up here by
     * position.
     */
    private ArrayList<GridItem> objects;

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<GridItem> getItems() {
        return objects;
    }

    public GridAdapter( Context context, GridItem[] listItemDataArray) {
        super(context, R.layout.main_list_item_with_icon, listItemDataArray);
        this.context = context;
        this.objects = new ArrayList<GridItem>(Arrays.asList(listItemDataArray));
    }

    @Override
    public int getCount() {
        // Rounds up to whole rows of three, e.g. 7 items give ceil(7/3.0)=3 rows, so 9 cells; 6
        // stay 6 and 0 stay 0.
        return (int)Math.ceil(super.getCount()/3.0) * 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        GridItem item = null;
        // Positions from the real count up to the padded count are filler cells and keep item
        // null.
        if (position < super.getCount()) {
            item = this.objects.get(position);
        }
        SimpleListItemHolder holder;

        // The framework only passes back a convertView of the same view type, so a recycled row
        // already has the layout that getLayout would pick here.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            int mLayoutResourceId = getLayout(position);
            row = inflater.inflate(mLayoutResourceId, parent, false);
            row.findViewById(R.id.grid_view_item_root).setBackgroundResource(R.drawable.main_list_item_selector);

            holder = new SimpleListItemHolder();
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            holder.text = (TextView) row.findViewById(R.id.text);
            holder.badgeText = (TextView) row.findViewById(R.id.badge_text);

            row.setTag(holder);
        } else {
            holder = (SimpleListItemHolder) row.getTag();
        }

        // Recycled rows may still show an earlier item, so filler cells clear text, badge and
        // icon.
        if (item == null) {
            // empty slot
            holder.text.setText("");
            if (holder.badgeText != null) {
                holder.badgeText.setText("");
            }
            holder.icon.setImageDrawable(null);
        } else {
            holder.item = item;
            holder.text.setText(item.getText());
            holder.icon.setImageDrawable(item.getIconResource());
            if (holder.badgeText != null) {
                holder.badgeText.setText(item.getSmallItemBadgeText());
            }
            // SRC_ATOP tints only the icon's drawn pixels, so active items show in the accent
            // colour and inactive ones in gray.
            if (item.isActive()) {
                holder.icon.setColorFilter(context.getResources().getColor(R.color.accent_color), PorterDuff.Mode.SRC_ATOP);
                holder.text.setTextColor(context.getResources().getColor(R.color.accent_color));

            } else {
                holder.icon.setColorFilter(context.getResources().getColor(R.color.inactive_gray_color), PorterDuff.Mode.SRC_ATOP);
                holder.text.setTextColor(context.getResources().getColor(R.color.inactive_gray_color));
            }

        }
        return row;
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is the plain layout and type 1 the small badge layout, matching getLayout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        GridItem item = null;
        if (position < super.getCount()) {
            item = this.objects.get(position);
        }
        // Any non-null badge text selects the badge layout; filler cells and badge-less items get
        // type 0.
        if (item != null && item.getSmallItemBadgeText() != null) {
            return 1;
        }
        return 0;
    }

    private int getLayout(int position) {
        // Stays 0 only for a type other than 0 or 1, which getItemViewType never returns.
        int mLayoutResourceId = 0;
        switch (getItemViewType(position)) {
            case 0:
                mLayoutResourceId = R.layout.main_list_item_with_icon;
                break;

            case 1:
                mLayoutResourceId = R.layout.main_list_small_item_with_icon;
        }
        return mLayoutResourceId;
    }

    /**
     * Measures each item's text at the exact column width with unbounded height, reusing one view
     * inflated with position 0's layout. Does nothing for an empty list.
     */
    public void measureItems(int columnWidth) {
        if (objects.size() > 0) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            GridViewItemLayout itemView = (GridViewItemLayout)inflater.inflate(getLayout(0), null);
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            for (int i=0; i<objects.size(); i++) {
                GridItem item = objects.get(i);
                // Every item is measured in that one reused view; requestLayout forces a new
                // measure even though the measure specs never change between items.
                itemView.setPosition(i);
                ((TextView) itemView.findViewById(R.id.text)).setText(item.getText());
                itemView.requestLayout();
                itemView.measure(widthMeasureSpec,heightMeasureSpec);
            }
        }
    }
}
