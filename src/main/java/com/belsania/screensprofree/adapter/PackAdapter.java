/*
 * Binds wallpaper packs to cards that show a cover image, title, wallpaper count and ownership
 * status. The constructor captures the screen size, image options and a density string once, and
 * getView uses them to size each cover and build its thumbnail URL. Status goes from free, to
 * purchased, to ad-rewarded (a preference key), to buyable with a price. Cover and view taps set
 * SharedVariables.selectedPack and replace main_frame with a PackWallpapersFragment. Buy and
 * how-to taps go to MainActivity.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.fragment.CollectionsFragment;
import com.belsania.screensprofree.fragment.PackWallpapersFragment;
import com.belsania.screensprofree.fragment.PurchasesFragment;
import com.belsania.screensprofree.model.Pack;
import com.belsania.screensprofree.utility.SharedVariables;
import com.belsania.screensprofree.utility.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

public class PackAdapter extends BaseAdapter {
    /**
     * This is the caller's list, not a copy; the click handlers read it again at tap time by
     * position.
     */
    ArrayList<Pack> packs;
    Fragment fragment;
    Point size;
    DisplayImageOptions options;
    /**
     * A density label from Utils that picks which thumbnail size is requested for each pack.
     */
    String densityString;

    public PackAdapter(Fragment fragment, ArrayList<Pack> packs) {
        this.fragment = fragment;
        this.packs = packs;

        Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
        size = new Point();
        // Display.getSize needs HONEYCOMB_MR2 or later; older devices use the deprecated width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }

        // Uses 2-byte RGB_565 bitmaps, caches in memory and on disk, and resets recycled views so
        // an old cover is not shown while a new one loads.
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

        densityString = Utils.getThumbDensity(fragment.getActivity());
    }

    @Override
    public int getCount() {
        return packs.size();
    }

    @Override
    public Object getItem(int position) {
        return packs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Rows are inflated only when no recycled view is offered, and their child views are
        // cached in the ViewHolder tag.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.item_pack, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.layoutCover = (RelativeLayout) convertView.findViewById(R.id.layoutCover);
            viewHolder.imageCover = (ImageView) convertView.findViewById(R.id.imageCover);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

            viewHolder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
            viewHolder.textNumber = (TextView) convertView.findViewById(R.id.textNumber);
            viewHolder.textStatus = (TextView) convertView.findViewById(R.id.textStatus);
            viewHolder.imageStatus = (ImageView) convertView.findViewById(R.id.imageStatus);
            viewHolder.buttonBuy = (Button) convertView.findViewById(R.id.buttonBuy);
            viewHolder.buttonView = (Button) convertView.findViewById(R.id.buttonView);

            viewHolder.layoutLine = convertView.findViewById(R.id.layoutLine);
            viewHolder.layoutShowAds = (LinearLayout) convertView.findViewById(R.id.layoutShowAds);
            viewHolder.buttonHow = (Button) convertView.findViewById(R.id.buttonHow);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        try {
            final Pack pack = packs.get(position);

            int spacing10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, fragment.getResources().getDisplayMetrics());
            int spacing40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, fragment.getResources().getDisplayMetrics());
            int spacing300 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, fragment.getResources().getDisplayMetrics());

            MainActivity activity = (MainActivity) fragment.getActivity();
            int itemWidth;
            // In portrait the card is the screen width minus 40dp: at 1080 px and density 3 that
            // is 960 px wide. In landscape, six 10dp gaps, 40dp and 300dp are subtracted and the
            // rest is split three ways: (1920 - 180 - 120 - 900) / 3 = 240 px.
            if (activity.isPortrait) {
                itemWidth = size.x - spacing40;
            } else {
                itemWidth = (size.x - spacing10 * 6 - spacing40 - spacing300) / 3;
            }
            ViewGroup.LayoutParams params = viewHolder.layoutCover.getLayoutParams();
            // The cover is a third as tall as it is wide, so 960 px gives 320 px and 240 px gives
            // 80 px.
            params.height = itemWidth / 3;
            params.width = itemWidth;
            viewHolder.layoutCover.setLayoutParams(params);

            // The spinner is shown on every bind and hidden by the listener on both success and
            // failure, so a recycled row never keeps a stale spinner state.
            viewHolder.progressBar.setVisibility(View.VISIBLE);

            String url = Utils.getPackThumbnailUrl(pack.getId(), densityString);
            // The holder is copied into a final local so the anonymous listener can capture it.
            final ViewHolder holder = viewHolder;
            ImageLoader.getInstance().displayImage(url, viewHolder.imageCover, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.progressBar.setVisibility(View.GONE);
                }
            });

            viewHolder.textTitle.setText(pack.getTitle());
            viewHolder.textNumber.setText(pack.getNumWallpapers() + " " + fragment.getResources().getString(R.string.live_wallpapers));

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The checks run in a fixed order, so a free pack is labeled free even if a reward key
            // exists. Only a pack that passes none of the three checks gets the buy button,
            // labeled with the buy text and its price.
            if (pack.isFree()) {
                viewHolder.textStatus.setVisibility(View.VISIBLE);
                viewHolder.textStatus.setText(fragment.getActivity().getResources().getString(R.string.free));
                viewHolder.imageStatus.setVisibility(View.VISIBLE);
                viewHolder.buttonBuy.setVisibility(View.GONE);
            } else if (pack.isPurchased()) {
                viewHolder.textStatus.setVisibility(View.VISIBLE);
                viewHolder.textStatus.setText(fragment.getActivity().getResources().getString(R.string.purchased));
                viewHolder.imageStatus.setVisibility(View.VISIBLE);
                viewHolder.buttonBuy.setVisibility(View.GONE);
            } else if (sharedPrefs.contains(String.format(Locale.getDefault(), "AD_PACK_%d", pack.getId()))) {
                viewHolder.textStatus.setVisibility(View.VISIBLE);
                viewHolder.textStatus.setText(fragment.getActivity().getResources().getString(R.string.rewarded));
                viewHolder.imageStatus.setVisibility(View.VISIBLE);
                viewHolder.buttonBuy.setVisibility(View.GONE);
            } else {
                viewHolder.textStatus.setVisibility(View.GONE);
                viewHolder.imageStatus.setVisibility(View.GONE);

                viewHolder.buttonBuy.setVisibility(View.VISIBLE);
                viewHolder.buttonBuy.setText(fragment.getResources().getString(R.string.buy) + " " + pack.getPrice());
            }

            // Both views are hidden on every bind regardless of pack state.
            viewHolder.layoutLine.setVisibility(View.GONE);
            viewHolder.layoutShowAds.setVisibility(View.GONE);

            // Before opening the pack, the hosting fragment drops its image memory cache if it is
            // a CollectionsFragment or PurchasesFragment; any other host skips this.
            viewHolder.imageCover.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (fragment instanceof CollectionsFragment) {
                        ((CollectionsFragment) fragment).clearMemoryCache();
                    } else if (fragment instanceof PurchasesFragment) {
                        ((PurchasesFragment) fragment).clearMemoryCache();
                    }
                    FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                    PackWallpapersFragment wallpapersFragment = new PackWallpapersFragment();
                    // The pack is looked up again by position when tapped, which reflects the list
                    // as it is at tap time.
                    SharedVariables.selectedPack = packs.get(position);
                    // The back-stack entry lets Back return from the pack's wallpapers to this
                    // list.
                    ft.replace(R.id.main_frame, wallpapersFragment, "PackWallpapersFragment").addToBackStack("PackWallpapersFragment");
                    ft.commit();
                }
            });

            // This path does the same as a cover tap but without addToBackStack, so Back cannot
            // undo this replacement.
            viewHolder.buttonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (fragment instanceof CollectionsFragment) {
                        ((CollectionsFragment) fragment).clearMemoryCache();
                    } else if (fragment instanceof PurchasesFragment) {
                        ((PurchasesFragment) fragment).clearMemoryCache();
                    }
                    FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
                    PackWallpapersFragment wallpapersFragment = new PackWallpapersFragment();
                    SharedVariables.selectedPack = packs.get(position);
                    ft.replace(R.id.main_frame, wallpapersFragment, "PackWallpapersFragment");
                    ft.commit();
                }
            });

            // Buying is passed to MainActivity with only the pack's id.
            viewHolder.buttonBuy.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ((MainActivity) fragment.getActivity()).performPurchase(pack.getId());
                }
            });

            viewHolder.buttonHow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ((MainActivity) fragment.getActivity()).showAdsDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Caches every child view of a pack card, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        RelativeLayout layoutCover;
        ImageView imageCover;
        ProgressBar progressBar;

        TextView textTitle;
        TextView textNumber;
        TextView textStatus;
        ImageView imageStatus;
        Button buttonBuy;
        Button buttonView;

        View layoutLine;
        LinearLayout layoutShowAds;
        Button buttonHow;
    }
}
