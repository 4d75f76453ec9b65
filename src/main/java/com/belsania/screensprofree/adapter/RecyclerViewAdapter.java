/*
 * Turns a list of wallpapers into a RecyclerView grid in which entries with id -1 become native ad
 * slots and every other entry becomes a wallpaper tile. The constructor reads the app's pack list
 * and the activity's purchase flag, builds shared image-loading options and works out a square
 * tile size from screen width and orientation. Each wallpaper tile decides its lock badge, Install
 * or Buy label and favorite icon from its pack. Ad slots either show one cached NativeAd or
 * collapse. A favorite toggle edits the activity's favorites list, saves it and redraws the whole
 * list.
 */
package com.belsania.screensprofree.adapter;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.fragment.PackWallpapersFragment;
import com.belsania.screensprofree.model.Pack;
import com.belsania.screensprofree.model.Wallpaper;
import com.belsania.screensprofree.nativead.PerformingInstall;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type values returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final static int ITEM_VIEW_TYPE = 0;
    private final static int AD_VIEW_TYPE = 1;
    /**
     * Cast to PerformingInstall when the install button is clicked, and its activity is cast to
     * MainActivity, so it must satisfy both.
     */
    private Fragment mFragment;
    /**
     * Holds wallpapers and ad placeholders together, so a list position indexes this list
     * directly.
     */
    private ArrayList<Wallpaper> mWallpapers;
    private ArrayList<Pack> mPacks;
    /**
     * Tile edge in pixels, applied to every thumbnail's width and height and to the button row's
     * width.
     */
    private int itemSize;
    private DisplayImageOptions options;
    private NativeAdsManager mAds;
    /**
     * Taken from the manager the first time an ad slot is bound, then reused for every later ad
     * slot.
     */
    private NativeAd mAd = null;
    /**
     * Read once here, so a later change to the activity's flag does not reach this adapter.
     */
    private Boolean hasPurchases = false;
    private SharedPreferences sharedPrefs;

    /**
     * Requires the fragment to be attached to a MainActivity whose application is an
     * SVApplication, or the casts below throw.
     */
    public RecyclerViewAdapter(Fragment fragment, ArrayList<Wallpaper> wallpapers,
                               NativeAdsManager ads) {
        mFragment = fragment;
        mWallpapers = wallpapers;
        mAds = ads;
        mPacks = ((SVApplication) fragment.getActivity().getApplication()).packs;
        hasPurchases = ((MainActivity) mFragment.getActivity()).hasPurchases;

        // Screen size in pixels, used only for the tile size.
        Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // RGB_565 halves memory per pixel against ARGB_8888, and resetting the view before loading
        // keeps a recycled tile from showing its previous thumbnail.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        MainActivity mainActivity = (MainActivity) fragment.getActivity();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        // Converts the dp widths to pixels for this screen's density; the int cast truncates any
        // fraction.
        int dividerWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, fragment.getResources().getDisplayMetrics());
        int buttonExpanderWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40, fragment.getResources().getDisplayMetrics());
        int drawerWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 300, fragment.getResources().getDisplayMetrics());

        // Portrait fits two columns around one divider: at 1080 px wide and density 3, (1080 - 3)
        // / 2 = 538. Landscape fits six columns beside five dividers, two 40dp expanders and a
        // 300dp drawer: at 2560 px and density 2, (2560 - 10 - 160 - 600) / 6 = 298.
        if (mainActivity.isPortrait) {
            itemSize = ( size.x - dividerWidth ) / 2;
        } else {
            itemSize = ( size.x - 5 * dividerWidth - 2 * buttonExpanderWidth - drawerWidth ) / 6;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than AD_VIEW_TYPE falls through to a wallpaper tile.
        if (viewType == AD_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_native_ad, parent, false);
            return new AdHolder(view);
        }
        // view type is assumed to be the wallpaper
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wallpaper, parent, false);

        return new WallpaperItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recomputed from the list entry, so it always matches the holder type that was created
        // for this position.
        int viewType = getItemViewType(position);
        if (viewType == AD_VIEW_TYPE) {

            // Once purchases exist, every ad slot is collapsed even if an ad is already cached.
            if (!hasPurchases) {
                if (mAd != null) {
                    ((AdHolder) holder).bindView(mAd);
                }
                else if (mAds != null && mAds.isLoaded()) {
                    // Cached in mAd, so the manager hands out at most one ad to this adapter. If
                    // it is not loaded yet, the slot collapses until a later rebind.
                    mAd = mAds.nextNativeAd();
                    ((AdHolder) holder).bindView(mAd);
                } else {
                    ((AdHolder) holder).bindView(null);
                }
            }
            else {
                ((AdHolder) holder).bindView(null);
            }
        } else {
            // Ad placeholders sit in the same list, so no position offset is needed.
            Wallpaper wallpaper = mWallpapers.get(position);
            ((WallpaperItemViewHolder) holder).bindView(wallpaper);
        }
    }

    @Override
    public int getItemCount() {
        // Includes ad placeholders, since they are list entries too.
        return mWallpapers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An id of -1 marks an entry as an ad slot.
        if (mWallpapers.get(position).getId() == -1)
            return AD_VIEW_TYPE;
        return ITEM_VIEW_TYPE;
    }

    public class WallpaperItemViewHolder extends RecyclerView.ViewHolder {

        private View layoutButton;
        private ImageView imageThumbnail;
        private ImageView imageNotFree;
        private ProgressBar progressBar;
        private Button buttonInstall;
        private ImageButton buttonFavorite;
        /**
         * Read by both click listeners, so a click acts on the wallpaper most recently bound to
         * this recycled holder.
         */
        private Wallpaper mWallpaper;

        WallpaperItemViewHolder(View view) {
            super(view);
            layoutButton = view.findViewById(R.id.layout_button);
            imageThumbnail = (ImageView) view.findViewById(R.id.image_thumbnail);
            imageNotFree = (ImageView) view.findViewById(R.id.image_free);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            buttonInstall = (Button) view.findViewById(R.id.button_install);
            buttonFavorite = (ImageButton) view.findViewById(R.id.button_favorite);
        }

        void bindView(Wallpaper wallpaper) {

            mWallpaper = wallpaper;

            long packId = wallpaper.getPackId();
            int i;
            // Linear search by pack id; if nothing matches, i ends equal to the list size.
            for (i=0; i<mPacks.size(); i++) {
                if (mPacks.get(i).getId() == packId)
                    break;
            }

            // A wallpaper whose pack is not in the list gets no lock badge and is treated as free.
            if (i < mPacks.size()) {
                // The badge is hidden when the pack is free, the pack is purchased, the
                // wallpaper's promote flag is 1, or a preference key exists for the pack; for pack
                // 7 that key is "AD_PACK_7". Only when all four fail is it shown.
                if (mPacks.get(i).isFree()) {
                    imageNotFree.setVisibility(View.GONE);
                } else if (mPacks.get(i).isPurchased()) {
                    imageNotFree.setVisibility(View.GONE);
                }else if (wallpaper.isPromote() == 1) {
                    imageNotFree.setVisibility(View.GONE);
                }
                else if (sharedPrefs.contains(String.format(
                        Locale.getDefault(), "AD_PACK_%d", mPacks.get(i).getId())))
                    imageNotFree.setVisibility(View.GONE);
                else {
                    imageNotFree.setVisibility(View.VISIBLE);
                }
            } else {
                imageNotFree.setVisibility(View.GONE);
            }

            final boolean isFree;
            // The badge's visibility is the one source for isFree, so the label and the click
            // behaviour always agree with it.
            if (imageNotFree.getVisibility() == View.VISIBLE) {
                buttonInstall.setText(R.string.buy);
                isFree = false;
            } else {
                buttonInstall.setText(R.string.install);
                isFree = true;
            }

            // A locked tile is disabled only inside PackWallpapersFragment; elsewhere it stays
            // enabled and offers Buy.
            if (isFree || !(mFragment instanceof PackWallpapersFragment)) {
                buttonInstall.setEnabled(true);
            } else {
                buttonInstall.setEnabled(false);
            }

            // Sets size of the image view and width of the button layout
            ViewGroup.LayoutParams params = imageThumbnail.getLayoutParams();
            // The same size for every tile keeps the grid columns even.
            params.height = itemSize;
            params.width = itemSize;
            imageThumbnail.setLayoutParams(params);

            // Keeps the button row as wide as the thumbnail above it.
            ViewGroup.LayoutParams params1 = layoutButton.getLayoutParams();
            params1.width = itemSize;
            layoutButton.setLayoutParams(params1);

            // Shown on every bind and hidden by the listener once loading completes or fails.
            progressBar.setVisibility(View.VISIBLE);
            String url = wallpaper.getThumbnailUrl();
            // Uses the options built in the constructor, so thumbnails share the memory and disk
            // caches.
            ImageLoader.getInstance().displayImage(url, imageThumbnail, options, new SimpleImageLoadingListener() {
                @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
                @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }
            });

            // Refreshed on every bind, because recycled holders keep the previous wallpaper's
            // icon.
            if (mWallpaper.isFavorite())
                buttonFavorite.setImageResource(R.drawable.favorite_active_icon);
            else
                buttonFavorite.setImageResource(R.drawable.favorite_icon);

            buttonFavorite.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    // Favorites are matched by id rather than by object identity, so a copy of the
                    // same wallpaper is still found and removed.
                    MainActivity mainActivity = (MainActivity) mFragment.getActivity();
                    int index;
                    if (mWallpaper.isFavorite()) {
                        mWallpaper.setFavorite(false);
                        // find position in favorite wallpapers
                        for (index= 0; index< mainActivity.favoriteWallpapers.size(); index++) {
                            if (mainActivity.favoriteWallpapers.get(index).getId() == mWallpaper.getId())
                                break;
                        }
                        // Saves only when an entry was actually removed; if none matched, only the
                        // flag changes.
                        if (index< mainActivity.favoriteWallpapers.size()) {
                            mainActivity.favoriteWallpapers.remove(index);
                            mainActivity.saveFavorites();
                        }
                    }
                    else {
                        // New favorites go first, so the newest appears at the top of the
                        // favorites list.
                        mWallpaper.setFavorite(true);
                        // add to the front of the favorite wallpapers
                        mainActivity.favoriteWallpapers.add(0, mWallpaper);
                        mainActivity.saveFavorites();
                    }
                    // Rebinds every visible tile, which also updates the other tiles that show
                    // this wallpaper.
                    notifyDataSetChanged();
                }
            });

            buttonInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isFree is fixed at bind time. A locked tile inside PackWallpapersFragment
                    // does nothing on click, matching its disabled state.
                    if (isFree)
                        ((PerformingInstall) mFragment).onInstallClicked(mWallpaper);
                    else if (!(mFragment instanceof PackWallpapersFragment))
                        ((PerformingInstall) mFragment).onBuyClicked(mWallpaper);
                }
            });
        }
    }

    /**
     * Static, so it works only from the ad passed to bindView and never touches adapter state.
     */
    public static class AdHolder extends RecyclerView.ViewHolder {
        private MediaView mAdMedia;
        private TextView mAdTitle;
        private TextView mAdBody;
        private TextView mAdSocialContext;
        private Button mAdCallToAction;
        private ImageView mAdIcon;
        private LinearLayout mAdUnit, mAdll, mAdll2, mAdll3;

        AdHolder(View view) {
            super(view);
            mAdMedia = (MediaView) view.findViewById(R.id.native_ad_media);
            mAdTitle = (TextView) view.findViewById(R.id.native_ad_title);
            mAdBody = (TextView) view.findViewById(R.id.native_ad_body);
            mAdSocialContext = (TextView) view.findViewById(R.id.native_ad_social_context);
            mAdCallToAction = (Button) view.findViewById(R.id.native_ad_call_to_action);
            mAdIcon = (ImageView) view.findViewById(R.id.native_ad_icon);
            mAdUnit = (LinearLayout) view.findViewById(R.id.ad_unit);
            mAdll = (LinearLayout) view.findViewById(R.id.native_ad_ll);
            mAdll2 = (LinearLayout) view.findViewById(R.id.native_ad_ll2);
            mAdll3 = (LinearLayout) view.findViewById(R.id.native_ad_ll3);
        }

        void bindView(final NativeAd ad) {
            // Each ad view is hidden separately, so a null ad leaves the slot showing no ad
            // content.
            if (ad == null) {
                //no ad is loaded, then hide the space for the ad
                mAdTitle.setVisibility(View.GONE);
                mAdMedia.setVisibility(View.GONE);
                mAdBody.setVisibility(View.GONE);
                mAdSocialContext.setVisibility(View.GONE);
                mAdCallToAction.setVisibility(View.GONE);
                mAdIcon.setVisibility(View.GONE);
                mAdUnit.setVisibility(View.GONE);
                mAdll.setVisibility(View.GONE);
                mAdll2.setVisibility(View.GONE);
                mAdll3.setVisibility(View.GONE);

            } else {
                // A slot bound before the ad loaded was collapsed, so its views are shown again.
                mAdTitle.setVisibility(View.VISIBLE);
                mAdMedia.setVisibility(View.VISIBLE);
                mAdBody.setVisibility(View.VISIBLE);
                mAdSocialContext.setVisibility(View.VISIBLE);
                mAdCallToAction.setVisibility(View.VISIBLE);
                mAdIcon.setVisibility(View.VISIBLE);
                mAdUnit.setVisibility(View.VISIBLE);
                mAdll.setVisibility(View.VISIBLE);
                mAdll2.setVisibility(View.VISIBLE);
                mAdll3.setVisibility(View.VISIBLE);

                // Set the Text.
                mAdTitle.setText(ad.getAdTitle());
                mAdBody.setText(ad.getAdBody());
                mAdSocialContext.setText(ad.getAdSocialContext());
                mAdCallToAction.setText(ad.getAdCallToAction());

                // Display the ad media.
                mAdMedia.setNativeAd(ad);

                // Download and display the ad icon.
                NativeAd.downloadAndDisplayImage(ad.getAdIcon(), mAdIcon);

                // Clicks on the ad unit and its impressions go to the ad network.
                ad.registerViewForInteraction(mAdUnit);
            }

        }
    }

}
