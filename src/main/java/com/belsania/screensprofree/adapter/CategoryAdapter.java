/*
 * Feeds the categories menu one row per category, taking its inflater from the owning fragment's
 * activity, so the fragment must be attached while rows are built.
 */
package com.belsania.screensprofree.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.model.Category;

import java.util.ArrayList;

/**
 * One row per category, showing its title. Reads the caller's list, so notifyDataSetChanged
 * shows later changes to it.
 */
public class CategoryAdapter extends BaseAdapter {
    ArrayList<Category> categories;
    /**
     * Used only to reach an inflater through its activity.
     */
    Fragment fragment;

    public CategoryAdapter(Fragment fragment, ArrayList<Category> categories) {
        this.fragment = fragment;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is passed in; a reused row just gets its text reset.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.item_category, parent, false);
        }

        TextView textCategory = (TextView) convertView.findViewById(R.id.textCategory);
        textCategory.setText(categories.get(position).getTitle());

        return convertView;
    }
}
