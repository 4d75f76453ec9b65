/*
 * Builds the wallpaper grid cells: each cell is a square thumbnail sized from the screen width
 * captured at construction, loaded asynchronously with a shared image-options set, plus a paid
 * badge decided from the shared packs and per-pack reward keys in preferences. A tap on a cell,
 * when its fragment is the one in main_frame, saves that grid's list, puts the wallpaper, the list
 * and the position into SharedVariables and adds a SingleWallpaperFragment on top with a back
 * stack entry.
 */
package com.belsania.screensprofree.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.fragment.AllWallpapersFragment;
import com.belsania.screensprofree.fragment.CategoryWallpapersFragment;
import com.belsania.screensprofree.fragment.PackWallpapersFragment;
import com.belsania.screensprofree.fragment.SearchWallpapersFragment;
import com.belsania.screensprofree.fragment.SingleWallpaperFragment;
import com.belsania.screensprofree.model.Pack;
import com.belsania.screensprofree.model.Wallpaper;
import com.belsania.screensprofree.utility.SharedVariables;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Grid adapter over the caller's own list of wallpapers (all, pack, category and search grids).
 * The caller adds to and clears that same list, then calls notifyDataSetChanged.
 */
public class WallpaperAdapter extends BaseAdapter {
    ArrayList<Wallpaper> wallpapers;
    Fragment fragment;
    /**
     * Display size read once at construction, so cell widths follow the screen the adapter was
     * created on.
     */
    Point size;
    /**
     * RGB_565 stores two bytes per pixel, half of ARGB_8888; resetting before loading stops
     * recycled cells from showing their previous thumbnail.
     */
    DisplayImageOptions options;

    public WallpaperAdapter(Fragment fragment, ArrayList<Wallpaper> wallpapers) {
        this.fragment = fragment;
        this.wallpapers = wallpapers;

        Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
        size = new Point();
        // Display.getSize exists from API 13; older versions fall back to the deprecated getWidth
        // and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }

    @Override
    public int getCount() {
        return wallpapers.size();
    }

    @Override
    public Object getItem(int position) {
        return wallpapers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // New cells are inflated and their views cached in a ViewHolder tag; recycled cells reuse
        // that holder.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.item_wallpaper, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.imageThumbnail = (ImageView) convertView.findViewById(R.id.imageThumbnail);
            viewHolder.imageNotFree = (ImageView) convertView.findViewById(R.id.imageNotFree);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            final Wallpaper wallpaper = wallpapers.get(position);
            final MainActivity activity = (MainActivity) fragment.getActivity();

            // Same square size as FavoriteAdapter: 2 columns in portrait, 6 in landscape beside
            // the 300dp categories panel.
            int spacing1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, fragment.getResources().getDisplayMetrics());
            int spacing40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, fragment.getResources().getDisplayMetrics());
            int spacing300 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, fragment.getResources().getDisplayMetrics());

            // Portrait at 1080 px and density 3: (1080 - 3) / 2 = 538. Landscape at 2560 px and
            // density 2: (2560 - 10 - 160 - 600) / 6 = 298.
            int itemWidth;
            if (activity.isPortrait) {
                itemWidth = (size.x - spacing1) / 2;
            } else {
                itemWidth = (size.x - spacing1 * 5 - spacing40 * 2 - spacing300) / 6;
            }
            ViewGroup.LayoutParams params = viewHolder.imageThumbnail.getLayoutParams();
            params.height = itemWidth;
            params.width = itemWidth;
            // Width and height are both set to itemWidth, so every thumbnail is square.
            viewHolder.imageThumbnail.setLayoutParams(params);

            // Loads asynchronously; a recycled cell's earlier request is replaced for the same
            // ImageView.
            ImageLoader.getInstance().displayImage(wallpaper.getThumbnailUrl(), viewHolder.imageThumbnail, options);

            // Paid badge: hidden when the pack is unknown, free, purchased, the wallpaper is
            // promoted, or an AD_PACK_<id> key exists; shown otherwise.
            ArrayList<Pack> packs = ((SVApplication) activity.getApplication()).packs;
            int i;
            // After the loop i equals packs.size() when no pack matches, which the check below
            // treats as unknown.
            for (i = 0; i < packs.size(); i++) {
                if (packs.get(i).getId() == wallpaper.getPackId())
                    break;
            }
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            if (i < packs.size()) {
                Pack pack = packs.get(i);
                if (pack.isFree()) {
                    viewHolder.imageNotFree.setVisibility(View.GONE);
                } else if (pack.isPurchased()) {
                    viewHolder.imageNotFree.setVisibility(View.GONE);
                } else if (wallpaper.isPromote() == 1) {
                    viewHolder.imageNotFree.setVisibility(View.GONE);
                } else if (sharedPrefs.contains(String.format(Locale.getDefault(), "AD_PACK_%d", pack.getId()))) {
                    viewHolder.imageNotFree.setVisibility(View.GONE);
                } else {
                    viewHolder.imageNotFree.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.imageNotFree.setVisibility(View.GONE);
            }

            // A new listener is set on each bind, so it always holds the wallpaper and position
            // this cell now shows.
            viewHolder.imageThumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Only the grid currently in main_frame opens the preview.
                    if (fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.main_frame).getTag().equals(fragment.getTag())) {
                        // Each grid type saves its own list before the preview opens.
                        if (fragment instanceof AllWallpapersFragment) {
                            ((AllWallpapersFragment) fragment).saveCurrentList();
                        } else if (fragment instanceof PackWallpapersFragment) {
                            ((PackWallpapersFragment) fragment).saveCurrentList();
                        } else if (fragment instanceof CategoryWallpapersFragment) {
                            ((CategoryWallpapersFragment) fragment).saveCurrentList();
                        } else if (fragment instanceof SearchWallpapersFragment) {
                            ((SearchWallpapersFragment) fragment).saveCurrentList();
                        }

                        SingleWallpaperFragment wallpaperFragment = new SingleWallpaperFragment();
                        SharedVariables.selectedWallpaper = wallpaper;
                        // The grid's own list object is shared, not copied, so later additions to
                        // it are visible through SharedVariables.
                        SharedVariables.wallpapers = wallpapers;
                        SharedVariables.videoIndex = position;

                        FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                        // Added on top rather than replaced, so the grid keeps its state and Back
                        // returns to it.
                        ft.add(R.id.main_frame, wallpaperFragment, "SingleWallpaperFragment").addToBackStack("SingleWallpaperFragment");
                        ft.commit();
                    }
                }
            });
        } catch (Exception ex) {
            // Any failure while binding is only printed, and the cell is returned with whatever it
            // already showed.
            ex.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds a cell's two image views so they are not looked up again on every bind.
     */
    private class ViewHolder {
        ImageView imageThumbnail;
        ImageView imageNotFree;
    }
}
