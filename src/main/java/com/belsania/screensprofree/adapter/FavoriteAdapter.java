/*
 * Binds a list of favorite wallpapers to square thumbnail cells and lets the user open or remove
 * each one. The constructor captures the screen size and image options once, and getView uses them
 * on every bind. Cell size depends on MainActivity.isPortrait. A tap on a thumbnail saves the
 * hosting FavoriteFragment's list, publishes the chosen wallpaper through static SharedVariables
 * fields and opens a SingleWallpaperFragment. The favorite button reveals a confirm panel whose
 * state lives on each Wallpaper. Its yes button removes the item from the shared list and asks
 * MainActivity to persist favorites.
 */
package com.belsania.screensprofree.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.fragment.FavoriteFragment;
import com.belsania.screensprofree.fragment.SingleWallpaperFragment;
import com.belsania.screensprofree.model.Wallpaper;
import com.belsania.screensprofree.utility.SharedVariables;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class FavoriteAdapter extends BaseAdapter {
    /**
     * This is the caller's list itself, not a copy, and the yes button removes entries from it
     * directly.
     */
    ArrayList<Wallpaper> wallpapers;
    Fragment fragment;
    /**
     * The size is read once in the constructor, so cell widths are not recomputed after
     * construction even if the display size changes.
     */
    Point size;
    DisplayImageOptions options;

    public FavoriteAdapter(Fragment fragment, ArrayList<Wallpaper> wallpapers) {
        this.fragment = fragment;
        this.wallpapers = wallpapers;

        Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
        size = new Point();
        // Display.getSize exists only from HONEYCOMB_MR2 on, so older versions fall back to the
        // deprecated getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        // RGB_565 uses 2 bytes per pixel, and resetViewBeforeLoading clears a recycled ImageView,
        // so the stub shows instead of the previous row's thumbnail.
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
        // The id is just the position, so after a removal every later item's id shifts down by
        // one.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row is inflated only when no recycled view is offered, and its children are cached
        // in a ViewHolder stored as the view's tag.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.item_favorite, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.imageThumbnail = (ImageView) convertView.findViewById(R.id.imageThumbnail);
            viewHolder.layoutControl = (LinearLayout) convertView.findViewById(R.id.layoutControl);
            viewHolder.buttonFavorite = (ImageButton) convertView.findViewById(R.id.buttonFavorite);
            viewHolder.buttonYes = (ImageButton) convertView.findViewById(R.id.buttonYes);
            viewHolder.buttonNo = (ImageButton) convertView.findViewById(R.id.buttonNo);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            final Wallpaper wallpaper = wallpapers.get(position);
            final MainActivity activity = (MainActivity) fragment.getActivity();

            // Each spacing is a dp value converted to whole pixels for the current density, and
            // the fraction is truncated by the cast.
            int spacing1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, fragment.getResources().getDisplayMetrics());
            int spacing40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, fragment.getResources().getDisplayMetrics());
            int spacing300 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, fragment.getResources().getDisplayMetrics());

            int itemWidth;
            if (activity.isPortrait) {
                // In portrait there are two columns around a 1dp gap: at width 1080 and density 3,
                // (1080 - 3) / 2 = 538 px. In landscape, five 1dp gaps, two 40dp widths and one
                // 300dp width are subtracted before dividing by six: (1920 - 15 - 240 - 900) / 6 =
                // 127 px.
                itemWidth = (size.x - spacing1) / 2;
            } else {
                itemWidth = (size.x - spacing1 * 5 - spacing40 * 2 - spacing300) / 6;
            }
            ViewGroup.LayoutParams params = viewHolder.imageThumbnail.getLayoutParams();
            params.height = itemWidth;
            params.width = itemWidth;
            viewHolder.imageThumbnail.setLayoutParams(params);

            ImageLoader.getInstance().displayImage(wallpaper.getThumbnailUrl(), viewHolder.imageThumbnail, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });

            // The confirm-panel state is kept on the Wallpaper rather than on the view, so it
            // survives row recycling and is restored on each bind.
            if (wallpaper.isControlShown()) {
                viewHolder.layoutControl.setVisibility(View.VISIBLE);
            } else {
                viewHolder.layoutControl.setVisibility(View.GONE);
            }

            viewHolder.imageThumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Navigation happens only when the fragment now in main_frame has the same tag
                    // as this adapter's fragment, so taps on a list covered by another fragment do
                    // nothing.
                    if (fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.main_frame).getTag().equals(fragment.getTag())) {
                        ((FavoriteFragment) fragment).saveCurrentList();
                        SingleWallpaperFragment wallpaperFragment = new SingleWallpaperFragment();
                        // The tapped wallpaper is handed over through static fields; the list is
                        // cleared and the index set to 0, so no earlier list state carries over.
                        SharedVariables.selectedWallpaper = wallpaper;
                        SharedVariables.wallpapers = null;
                        SharedVariables.videoIndex = 0;

                        FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                        // Using add instead of replace keeps the favorites fragment under the new
                        // one, and the back-stack entry lets Back remove the single view.
                        ft.add(R.id.main_frame, wallpaperFragment, "SingleWallpaperFragment").addToBackStack("SingleWallpaperFragment");
                        ft.commit();
                    }
                }
            });

            viewHolder.buttonFavorite.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The guard skips a redundant refresh when the panel is already open.
                    if (!wallpaper.isControlShown()) {
                        wallpaper.setControlShown(true);
                        notifyDataSetChanged();
                    }
                }
            });

            viewHolder.buttonYes.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is removed by the position captured at bind time;
                    // notifyDataSetChanged afterwards rebinds every row, so the captured positions
                    // stay current. The list is persisted before the flag on the removed wallpaper
                    // is cleared.
                    wallpapers.remove(position);
                    activity.saveFavorites();
                    wallpaper.setControlShown(false);
                    notifyDataSetChanged();
                }
            });

            viewHolder.buttonNo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    wallpaper.setControlShown(false);
                    notifyDataSetChanged();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only once per inflated row.
     */
    private class ViewHolder {
        ImageView imageThumbnail;
        LinearLayout layoutControl;
        ImageButton buttonFavorite;
        ImageButton buttonYes;
        ImageButton buttonNo;
    }
}
