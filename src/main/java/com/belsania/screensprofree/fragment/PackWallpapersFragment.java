/*
 * Shows the live wallpapers of one pack in a paged grid, along with a pack dropdown, a buy button
 * and an ad banner. onCreateView either rebuilds the last list from default shared preferences, as
 * written by saveCurrentList, or takes the selected pack and asks APIWrapper for page zero. The
 * API callbacks and onScroll share currentPage, hasNext and isLoading. A response appends its page
 * and sets hasNext, and reaching the end of the grid asks for the next page while no request is
 * running. Choosing another pack in the dropdown clears the list and starts again from page zero.
 */
package com.belsania.screensprofree.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.adapter.PackDropdownAdapter;
import com.belsania.screensprofree.adapter.WallpaperAdapter;
import com.belsania.screensprofree.api.APIEndpoint;
import com.belsania.screensprofree.api.APIWrapper;
import com.belsania.screensprofree.api.APIWrapperDelegate;
import com.belsania.screensprofree.model.Pack;
import com.belsania.screensprofree.model.Wallpaper;
import com.belsania.screensprofree.utility.SharedVariables;
import com.belsania.screensprofree.utility.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for taps, grid scrolling, dropdown picks and APIWrapper callbacks, so
 * the requests made here report back to the methods below.
 */
public class PackWallpapersFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, APIWrapperDelegate {

    /**
     * Set in onCreateView by casting the host, so the host must be a MainActivity or the cast
     * throws.
     */
    MainActivity activity;

    TextView textTitle, textNumber;
    Button buttonBuyNow, buttonHow;

    ProgressDialog dialog;
    LinearLayout loadingView;
    GridView gridView;
    ArrayList<Wallpaper> wallpapers;
    WallpaperAdapter adapter;
    ListView listDropdown;
    Dialog dropdown;
    PackDropdownAdapter packAdapter;
    AdView adView;
    Pack pack;
    /**
     * Items asked for per request: 12 in portrait, raised to 30 in landscape by onCreateView. With
     * 2 and 6 columns, both fill whole rows (6 rows and 5 rows).
     */
    int NUM_VIDEOS_PER_PAGE = 12;
    /**
     * Zero-based index of the last page requested. Page zero uses the blocking dialog; later pages
     * use the footer loadingView.
     */
    int currentPage;
    /**
     * True when the last page came back full, so another may exist.
     */
    boolean hasNext;
    /**
     * Keeps onScroll from starting a second request while one is running.
     */
    boolean isLoading;

    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * fragment.
     */
    private Handler handler = new Handler();
    /**
     * Timeout for the first-page loading dialog, posted 20 seconds after that request opens. It
     * only acts if the dialog is still showing. A request that finishes first removes it, so it
     * cannot close the dialog of a later pack's request.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            try {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        if (activity != null) {
                            Toast.makeText(activity, getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Both views are hidden in onCreateView and again by updateAdUi.
     */
    View layoutLine, layoutShowAds;

    @SuppressLint("RtlHardcoded")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false keeps the inflater from attaching the view to container; the fragment
        // attaches it once it is returned.
        View view = inflater.inflate(R.layout.fragment_wallpapers, container, false);

        boolean shouldLoadFromStorage = false;
        Bundle args = getArguments();
        if (args != null) {
            // If the arguments or the key are absent, the value is false and the fragment fetches
            // from the server.
            shouldLoadFromStorage = args.getBoolean("shouldLoadFromStorage");
        }

        activity = (MainActivity) getActivity();

        view.findViewById(R.id.layoutLine).setVisibility(View.GONE);
        view.findViewById(R.id.layoutShowAds).setVisibility(View.GONE);
        view.findViewById(R.id.layoutCollections).setOnClickListener(this);
        view.findViewById(R.id.layoutWallpapers).setOnClickListener(this);
        view.findViewById(R.id.layoutPurchases).setOnClickListener(this);
        view.findViewById(R.id.layoutCurrentPack).setOnClickListener(this);

        loadingView = (LinearLayout) view.findViewById(R.id.loadingView);
        textTitle = (TextView) view.findViewById(R.id.textTitle);
        textNumber = (TextView) view.findViewById(R.id.textNumber);

        buttonBuyNow = (Button) view.findViewById(R.id.buttonBuyNow);
        buttonBuyNow.setOnClickListener(this);

        buttonHow = (Button) view.findViewById(R.id.buttonHow);
        buttonHow.setOnClickListener(this);

        layoutLine = view.findViewById(R.id.layoutLine);
        layoutShowAds = view.findViewById(R.id.layoutShowAds);

        gridView = (GridView) view.findViewById(R.id.gridView);
        wallpapers = new ArrayList<>();

        // Portrait uses 2 columns. Landscape uses 6 columns, 40dp padding, extra spacer views and
        // a larger page.
        if (activity.isPortrait) {
            gridView.setNumColumns(2);
        } else {
            gridView.setNumColumns(6);

            // Converts 40dp to pixels for the current density, e.g. 80px at density 2.0.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            view.findViewById(R.id.layoutContent).setPadding(padding, padding, padding, 0);
            view.findViewById(R.id.layoutSpace).setVisibility(View.VISIBLE);

            view.findViewById(R.id.layoutParentView).setBackgroundColor(0xFFDDDDDD);
            view.findViewById(R.id.layoutNavSpace1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutNavSpace2).setVisibility(View.VISIBLE);

            NUM_VIDEOS_PER_PAGE = 30;
        }

        adapter = new WallpaperAdapter(this, wallpapers);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(this);

        // Built once per view; a tap on layoutCurrentPack shows it, and onItemClick handles the
        // pick.
        dropdown = new Dialog(activity);
        dropdown.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dropdown.setContentView(R.layout.dialog_left_dropdown);
        listDropdown = (ListView) dropdown.findViewById(R.id.listView);
        packAdapter = new PackDropdownAdapter(activity, true);
        listDropdown.setAdapter(packAdapter);
        listDropdown.setOnItemClickListener(this);

        int actionBarHeight = 0;
        Window window = dropdown.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner of the screen.
        wlp.gravity = Gravity.LEFT | Gravity.TOP;
        wlp.x = 0;

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics());

        // measure(0,0) passes UNSPECIFIED specs, so getMeasuredHeight below returns each bar's
        // natural height before layout.
        view.findViewById(R.id.layoutCurrentPack).measure(0, 0);

        view.findViewById(R.id.layoutMenuBar).measure(0, 0);

        // Places the dropdown just under the two bars plus a 20dp gap; actionBarHeight is 0 and
        // adds nothing. For bars of 100px and 120px at density 2.0, y is 100+0+120+40 = 260.
        wlp.y = view.findViewById(R.id.layoutCurrentPack).getMeasuredHeight() + actionBarHeight + view.findViewById(R.id.layoutMenuBar).getMeasuredHeight() + margin;

        if (!activity.isPortrait) {
            wlp.y += margin * 2;
            // The compound assignment truncates the double back to int. For example, at density
            // 2.0 the margin is 40px, so x moves 660px right. Landscape also adds 40dp more
            // downward.
            wlp.x += margin * 16.5;
        }
        // Clearing FLAG_DIM_BEHIND leaves the screen behind the dropdown undimmed.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        if (shouldLoadFromStorage) {
            // Restoring sets pack, title, list, page and scroll only when a saved list exists.
            restoreList();
        } else {
            pack = SharedVariables.selectedPack;

            // Google Analytics
            Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
            t.setScreenName("PackWallpaperPage");
            t.set("Pack", pack.getTitle());
            t.send(new HitBuilders.AppViewBuilder().build());

            textTitle.setText(pack.getTitle());
            textNumber.setText(String.format(Locale.getDefault(), "%d Live Wallpapers", pack.getNumWallpapers()));

            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The buy button hides for free or purchased packs, or when an AD_PACK_ key for this
            // id exists in preferences, e.g. AD_PACK_7 for id 7. Only the key's presence is
            // checked.
            if (pack.isFree() || pack.isPurchased() || sharedPrefs.contains(String.format(Locale.getDefault(), "AD_PACK_%d", pack.getId()))) {
                buttonBuyNow.setVisibility(View.GONE);
            } else {
                buttonBuyNow.setVisibility(View.VISIBLE);
                buttonBuyNow.setText(String.format(Locale.getDefault(), "%s - BUY NOW", pack.getPrice()));
            }

            currentPage = 0;
            APIWrapper api = new APIWrapper(getActivity(), this);
            // Asks for page zero at the per-page size; the last argument is 1 in portrait and 0 in
            // landscape.
            if (activity.isPortrait)
                api.getSinglePack(pack.getId(), currentPage, NUM_VIDEOS_PER_PAGE, 1);
            else
                api.getSinglePack(pack.getId(), currentPage, NUM_VIDEOS_PER_PAGE, 0);

            // A second request. Any callback it brings back passes through the same methods, where
            // only the single-pack endpoint is parsed, so it only toggles isLoading and is logged.
            new APIWrapper(getActivity(), this).previewPack(pack.getId());
        }

        adView = (AdView) view.findViewById(R.id.adView);
        // The banner shows only for free packs when the activity has no purchases, and a new ad is
        // requested in that case.
        if (activity.hasPurchases) {
            adView.setVisibility(View.GONE);
        } else {
            if (pack.isFree()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            } else
                adView.setVisibility(View.GONE);
        }
        this.updateAdUi();

        activity.hideSearchBar();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The image loader is a process-wide singleton, so this drops cached bitmaps for all its
        // users, not just this grid.
        clearMemoryCache();
    }

    public void clearMemoryCache() {
        Log.v("TAG", "Release Memory");
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public void onClick(View v) {
        // Only react when this fragment is the one shown in the main frame
        String currentTag = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_frame).getTag();
        if (!currentTag.equals(this.getTag()))
            return;

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.layoutCollections:
                clearMemoryCache();
                // Popping with a null name and INCLUSIVE empties the whole back stack before the
                // replace. Collections and purchases are committed without a back stack entry,
                // while all-wallpapers adds one.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                CollectionsFragment collectionsFragment = new CollectionsFragment();
                ft.replace(R.id.main_frame, collectionsFragment, "CollectionsFragment");
                ft.commit();
                break;
            case R.id.layoutWallpapers:
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                AllWallpapersFragment wallpapersFragment = new AllWallpapersFragment();
                wallpapersFragment.shouldLoadFirstWallpapers = true;
                ft.replace(R.id.main_frame, wallpapersFragment, "WallpapersFragment").addToBackStack("AllWallpapersFragment");
                ft.commit();
                break;
            case R.id.layoutPurchases:
                clearMemoryCache();
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                PurchasesFragment purchasesFragment = new PurchasesFragment();
                ft.replace(R.id.main_frame, purchasesFragment, "PurchasesFragment");
                ft.commit();
                break;
            case R.id.layoutCurrentPack:
                dropdown.show();
                break;
            case R.id.buttonBuyNow:
                // Hands the pack id to the activity; the button is only visible for packs that are
                // neither free nor purchased.
                activity.performPurchase(pack.getId());
                break;
            case R.id.buttonHow:
                activity.showAdsDialog();
                break;
        }
    }

    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        // Set for every endpoint, so any running request, not only a page fetch, holds off
        // onScroll.
        isLoading = true;

        if (endPoint == APIEndpoint.API_GET_SINGLE_PACK) {
            if (currentPage == 0) {
                // Indeterminate dialog for the first page. The 20-second timeout is posted with it
                // and removed in onApiDone or onApiError.
                dialog = ProgressDialog.show(getActivity(), "",
                        getResources().getString(R.string.loading_dialog), true);
                handler.postDelayed(runnable, 20 * 1000);
            } else
                loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {
        isLoading = false;
        Log.v("TAG", error);
        // The pending timeout goes with the dialog, so it shows no toast.
        if (endPoint == APIEndpoint.API_GET_SINGLE_PACK) {
            if (currentPage == 0) {
                dialog.dismiss();
                handler.removeCallbacks(runnable);
            } else {
                loadingView.setVisibility(View.GONE);
                // The failed page is asked for again on the next scroll.
                currentPage--;
            }
        }
    }

    @Override
    public void onApiDone(APIEndpoint endPoint, String response) {
        try {
            // Cleared before parsing, so a malformed response caught below still lets onScroll try
            // again.
            isLoading = false;
            Log.v("TAG", response);
            if (endPoint == APIEndpoint.API_GET_SINGLE_PACK) {
                // currentPage still holds this response's page, because onScroll increments it
                // before requesting.
                if (currentPage == 0) {
                    dialog.dismiss();
                    handler.removeCallbacks(runnable);
                } else
                    loadingView.setVisibility(View.GONE);
            }

            if (endPoint == APIEndpoint.API_GET_SINGLE_PACK) {
                JSONObject jResponse = new JSONObject(response);
                // A nonzero error_code leaves the list and hasNext unchanged.
                int errorCode = jResponse.getInt("error_code");
                if (errorCode == 0) {
                    // Page zero replaces the list rather than appending to it.
                    if (currentPage == 0 && wallpapers.size() > 0)
                        wallpapers.clear();

                    JSONArray jWallpapers = jResponse.getJSONArray("wallpapers");
                    for (int i = 0; i < jWallpapers.length(); i++) {
                        JSONObject jWallpaper = jWallpapers.getJSONObject(i);
                        long wallpaperId = jWallpaper.getLong("id");
                        String thumbnail = jWallpaper.getString("thumbnail");
                        String thumbnailUrl;
                        // An empty thumbnail name keeps an empty URL instead of going through
                        // Utils.getThumbnailUrl.
                        if (thumbnail.isEmpty()) {
                            thumbnailUrl = "";
                        } else {
                            thumbnailUrl = Utils.getThumbnailUrl(thumbnail);
                        }

                        // The last two strings are passed empty, and the item's pack id comes from
                        // the current pack, not from the response.
                        Wallpaper wallpaper = new Wallpaper(wallpaperId, jWallpaper.getString("name"), jWallpaper.getInt("is_promote"), thumbnailUrl, "", "");
                        wallpaper.setPackId(pack.getId());
                        wallpapers.add(wallpaper);
                    }

                    // With 12 per page, 12 items sets true and 7 sets false. A last page of
                    // exactly 12 costs one more request, which returns 0 items and sets false.
                    hasNext = jWallpapers.length() == NUM_VIDEOS_PER_PAGE;
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {
            // firstVisibleItem plus visibleItemCount equals totalItemCount when the last cell is
            // on screen, e.g. 4 + 8 = 12 of 12.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if (lastInScreen == totalItemCount && !isLoading) {
                if (hasNext) {
                    APIWrapper api = new APIWrapper(getActivity(), this);
                    // Incremented before the request so onApiOpen and onApiDone see a nonzero page
                    // and use the footer; onApiError undoes it on failure.
                    currentPage++;
                    if (activity.isPortrait)
                        api.getSinglePack(pack.getId(), currentPage, NUM_VIDEOS_PER_PAGE, 1);
                    else
                        api.getSinglePack(pack.getId(), currentPage, NUM_VIDEOS_PER_PAGE, 0);
                }
                // Set even when hasNext is false, so after the last page further end-of-grid
                // scrolls do nothing until an API callback clears it.
                isLoading = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Row 0 is the all-wallpapers entry, so pack rows map one lower into the application's
        // packs list: row 3 gives packs.get(2).
        if (position == 0) {
            clearMemoryCache();
            dropdown.dismiss();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            AllWallpapersFragment wallpapersFragment = new AllWallpapersFragment();
            wallpapersFragment.shouldLoadFirstWallpapers = true;
            // Replaces this fragment without a back stack entry.
            ft.replace(R.id.main_frame, wallpapersFragment, "AllWallpapersFragment");
            ft.commit();
        } else {
            dropdown.dismiss();

            pack = ((SVApplication) activity.getApplication()).packs.get(position - 1);

            textTitle.setText(pack.getTitle());
            textNumber.setText(String.valueOf(pack.getNumWallpapers()) + " " + getResources().getString(R.string.live_wallpapers));
            if (pack.isFree() || pack.isPurchased()) {
                buttonBuyNow.setVisibility(View.GONE);
            } else {
                buttonBuyNow.setVisibility(View.VISIBLE);
                buttonBuyNow.setText("$" + pack.getPrice() + "-" + getResources().getString(R.string.buy_now));
            }

            // Resets paging before asking for page zero. hasNext stays false until that response
            // arrives, so onScroll cannot ask for page one early.
            wallpapers.clear();
            adapter.notifyDataSetChanged();
            currentPage = 0;
            hasNext = false;
            APIWrapper api = new APIWrapper(getActivity(), this);
            if (activity.isPortrait)
                api.getSinglePack(pack.getId(), currentPage, NUM_VIDEOS_PER_PAGE, 1);
            else
                api.getSinglePack(pack.getId(), currentPage, NUM_VIDEOS_PER_PAGE, 0);

            new APIWrapper(getActivity(), this).previewPack(pack.getId());

            // Uses the same rule as onCreateView but only toggles visibility; no new ad request is
            // made here.
            if (pack.isFree() && !activity.hasPurchases)
                adView.setVisibility(View.VISIBLE);
            else
                adView.setVisibility(View.GONE);
        }
    }

    public void updateUI() {
        // Refreshes the views that depend on purchase state. The banner can only be hidden here,
        // never shown.
        if (pack.isFree() || pack.isPurchased()) {
            buttonBuyNow.setVisibility(View.GONE);
        } else {
            buttonBuyNow.setVisibility(View.VISIBLE);
            buttonBuyNow.setText(pack.getPrice() + " - " + getResources().getString(R.string.buy_now));
        }

        if (activity.hasPurchases) {
            adView.setVisibility(View.GONE);
        }
        // Lets the adapter redraw each cell against the new purchase state.
        adapter.notifyDataSetChanged();
    }

    public void saveCurrentList() {
        try {
            Log.v("TAG", "Saving list");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = settings.edit();
            Gson gson = new Gson();

            // Gson writes field names as keys, and restoreList reads those same names back, so
            // renaming a field in Pack or Wallpaper breaks restoring.
            String jList = gson.toJson(wallpapers);
            String jPack = gson.toJson(pack);
            Log.v("TAG", jList);
            editor.putString("PREF_LAST_LIST", jList);
            editor.putString("PREF_LAST_PACK", jPack);
            // Stores the first visible cell, which restoreList scrolls back to.
            editor.putInt("PREF_LAST_SCROLL_POSITION", gridView.getFirstVisiblePosition());
            editor.putString("PREF_LAST_FRAGMENT", "PackWallpapersFragment");
            editor.putString("PREF_LAST_TITLE", pack.getTitle());
            editor.putLong("PREF_LAST_NUM_WALLPAPERS", pack.getNumWallpapers());
            editor.putInt("PREF_LAST_CURRENT_PAGE", currentPage);
            // apply writes in the background, so the values may not be on disk yet when this
            // returns.
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void restoreList() {
        try {
            Log.v("TAG", "Loading list");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

            String jList = settings.getString("PREF_LAST_LIST", "");
            // An empty or missing list skips restoring and leaves everything unset; a parse
            // failure is caught below with the same result.
            if (!jList.isEmpty()) {
                // These keys come from Gson's output of Pack in saveCurrentList.
                JSONObject jPack = new JSONObject(settings.getString("PREF_LAST_PACK", ""));
                final long id = jPack.getLong("id");
                final String title = jPack.getString("title");
                final String sku = jPack.getString("sku");
                final boolean isFree = jPack.getBoolean("isFree");
                final String price = jPack.getString("price");
                final boolean isPurchased = jPack.getBoolean("isPurchased");
                // Read as an int and widened to long, so a count beyond the int range fails to
                // parse.
                final long numWallpapers = jPack.getInt("numWallpapers");
                pack = new Pack(id, title, sku, isFree, price, numWallpapers, isPurchased);

                // Restores the last page requested, so the next scroll continues after it.
                currentPage = settings.getInt("PREF_LAST_CURRENT_PAGE", 0);

                textTitle.setText(settings.getString("PREF_LAST_TITLE", ""));
                textNumber.setText(String.valueOf(settings.getLong("PREF_LAST_NUM_WALLPAPERS", 0)) + " " + getResources().getString(R.string.live_wallpapers));

                wallpapers.clear();
                JSONArray jWallpapers = new JSONArray(jList);
                for (int i = 0; i < jWallpapers.length(); i++) {
                    JSONObject jWallpaper = jWallpapers.getJSONObject(i);
                    long wallpaperId = jWallpaper.getLong("id");
                    String thumbnailUrl = jWallpaper.getString("thumbnailUrl");

                    // Stored keys follow Wallpaper's field names (title, isPromote), not the API's
                    // name and is_promote.
                    Wallpaper wallpaper = new Wallpaper(wallpaperId, jWallpaper.getString("title"), jWallpaper.getInt("isPromote"), thumbnailUrl, "", "");
                    long packId = jWallpaper.getLong("packId");
                    wallpaper.setPackId(packId);
                    wallpapers.add(wallpaper);
                }
                // As after a response: full pages mean more may follow.
                hasNext = (wallpapers.size() == (currentPage + 1) * NUM_VIDEOS_PER_PAGE);
                // No request is running after a restore, so onScroll may ask for the next page.
                isLoading = false;

                adapter.notifyDataSetChanged();

                final int scrollPosition = settings.getInt("PREF_LAST_SCROLL_POSITION", 0);

                gridView.clearFocus();
                // Runs setSelection on a later pass of the UI message queue, after the grid has
                // taken in the new data.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(scrollPosition);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateAdUi() {
        // Keeps both ad prompt areas hidden whenever called.
        layoutLine.setVisibility(View.GONE);
        layoutShowAds.setVisibility(View.GONE);
    }
}
