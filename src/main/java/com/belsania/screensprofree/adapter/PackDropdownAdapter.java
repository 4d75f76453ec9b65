/*
 * Feeds pack titles to a dropdown, with an optional synthetic All entry first. When shouldShowAll
 * is set, positions shift by one and position 0 is a new Pack built from the application's total
 * wallpaper count. Each label shows the title, with Purchased or the price added for paid packs.
 */
package com.belsania.screensprofree.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.model.Pack;

import java.util.ArrayList;

public class PackDropdownAdapter extends BaseAdapter {
    ArrayList<Pack> packs;
    MainActivity activity;
    boolean shouldShowAll;

    public PackDropdownAdapter(MainActivity activity, boolean shouldShowAll) {
        this.activity = activity;
        SVApplication application = (SVApplication) activity.getApplication();
        // This holds the application's own list reference, so changes made there later appear in
        // the dropdown.
        packs = application.packs;
        this.shouldShowAll = shouldShowAll;
    }

    @Override
    public int getCount() {
        // The count includes one extra for the All entry: three packs give four rows.
        return shouldShowAll ? packs.size() + 1 : packs.size();
    }

    @Override
    public Object getItem(int position) {
        // With shouldShowAll set, position 0 creates a fresh All pack on every call and position 3
        // maps to packs.get(2); without it, positions map directly.
        return shouldShowAll ? ((position == 0) ? new Pack(0L, "All", "", true, "", ((SVApplication) activity.getApplication()).totalWallpapers, true) : packs.get(position - 1)) : packs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.item_dropdown_pack, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.textCategory = (TextView) convertView.findViewById(R.id.textCategory);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            Pack pack = (Pack) getItem(position);

            // A free pack shows its bare title, a purchased pack gets a fixed English suffix, and
            // an unpurchased pack gets its price in parentheses.
            if (pack.isFree()) {
                viewHolder.textCategory.setText(pack.getTitle());
            } else if (pack.isPurchased()) {
                viewHolder.textCategory.setText(pack.getTitle() + " (Purchased)");
            } else {
                viewHolder.textCategory.setText(pack.getTitle() + " (" + pack.getPrice() + ")");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView textCategory;
    }
}
