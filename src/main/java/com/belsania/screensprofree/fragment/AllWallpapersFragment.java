/*
 * Shows a paged grid of every wallpaper, fetched through APIWrapper, with a tab bar and a dialog
 * for choosing a pack. onCreateView builds the grid and dropdown and, if shouldLoadFirstWallpapers
 * is set, requests page 0. The APIWrapperDelegate callbacks show and hide a loading indicator and
 * append the parsed results. onScroll asks for the next page once the last cell is visible. Three
 * fields gate every request: currentPage, hasNext and isLoading. Page 0 uses a blocking
 * ProgressDialog with a 20s timeout, while later pages use the loadingView footer. The list, page
 * and scroll position can be saved to default SharedPreferences and restored, or replaced
 * wholesale through updateFirstUI.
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

public class AllWallpapersFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, APIWrapperDelegate {
    static final String TAG = "TAG";
    MainActivity activity;
    ProgressDialog dialog;
    GridView gridView;
    LinearLayout loadingView;
    WallpaperAdapter adapter;
    ArrayList<Wallpaper> wallpapers;
    TextView textTitle;
    TextView textNumber;
    Button buttonBuyNow;
    /**
     * Zero-based index of the most recently requested page. A value of 0 makes the API callbacks
     * use the dialog path instead of the footer.
     */
    int currentPage;
    /**
     * Page size sent to the API. It is 12 in portrait and set to 30 in landscape by onCreateView
     * before any request. hasNext compares each received batch against it.
     */
    int NUM_VIDEOS_PER_PAGE = 12;
    /**
     * Posts the dialog timeout runnable. onApiDone and onApiError remove it again.
     */
    private Handler handler = new Handler();
    /**
     * Dismisses the first-page dialog if it is still up after the 20s delay; a response that
     * arrives first removes it. The catch covers the fragment no longer being attached when this
     * runs.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    Toast.makeText(activity, getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * True when the last batch filled a whole page. For example, 12 of 12 items keeps paging on,
     * while 11 of 12 ends it.
     */
    boolean hasNext;
    /**
     * Stops onScroll from firing another request while one is in flight or after paging has ended.
     */
    boolean isLoading;

    AdView adView;
    PackDropdownAdapter packAdapter;
    ListView listDropdown;
    Dialog dropdown;

    /**
     * Must be set before onCreateView runs. Otherwise the grid stays empty until updateFirstUI or
     * restoreList fills it.
     */
    public boolean shouldLoadFirstWallpapers;

    @SuppressLint("RtlHardcoded")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sends an analytics screen hit each time the view is created.
        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("AllWallpaperPage");
        t.send(new HitBuilders.AppViewBuilder().build());

        View view = inflater.inflate(R.layout.fragment_wallpapers, container, false);
        activity = (MainActivity) getActivity();

        //navigation bar
        view.findViewById(R.id.layoutLine).setVisibility(View.GONE);
        view.findViewById(R.id.layoutShowAds).setVisibility(View.GONE);
        view.findViewById(R.id.layoutCollections).setOnClickListener(this);
        view.findViewById(R.id.layoutWallpapers).setOnClickListener(this);
        view.findViewById(R.id.layoutPurchases).setOnClickListener(this);
        view.findViewById(R.id.layoutCurrentPack).setOnClickListener(this);

        loadingView = view.findViewById(R.id.loadingView);
        textTitle = view.findViewById(R.id.textTitle);
        textNumber = view.findViewById(R.id.textNumber);
        buttonBuyNow = view.findViewById(R.id.buttonBuyNow);

        textTitle.setText(getResources().getString(R.string.all));
        buttonBuyNow.setVisibility(View.GONE);

        gridView = view.findViewById(R.id.gridView);
        // Creates a new list on every view creation, dropping earlier contents. The adapter holds
        // this same instance, so later code edits it in place and calls notifyDataSetChanged.
        wallpapers = new ArrayList<>();
        if (activity.isPortrait) {
            gridView.setNumColumns(2);
        } else {
            gridView.setNumColumns(6);
            // Converts 40dp to pixels for landscape padding on the left, top and right.
            final int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            view.findViewById(R.id.layoutContent).setPadding(padding, padding, padding, 0);
            view.findViewById(R.id.layoutSpace).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutParentView).setBackgroundColor(0xFFDDDDDD);
            view.findViewById(R.id.layoutNavSpace1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutNavSpace2).setVisibility(View.VISIBLE);
            // Set before the first request below, so page requests and hasNext both use 30. In
            // landscape that is 5 full rows of 6 columns.
            NUM_VIDEOS_PER_PAGE = 30;
        }
        adapter = new WallpaperAdapter(this, wallpapers);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(this);

        // The pack dropdown is built once per view and shown when the current-pack bar is tapped.
        dropdown = new Dialog(activity);
        dropdown.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dropdown.setContentView(R.layout.dialog_left_dropdown);
        listDropdown = dropdown.findViewById(R.id.listView);
        packAdapter = new PackDropdownAdapter(activity, true);
        listDropdown.setAdapter(packAdapter);
        listDropdown.setOnItemClickListener(this);

        // Place the pack dropdown at the top left, just below the pack selector and menu bar
        int statusBarHeight = 0;
        final Window window = dropdown.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        wlp.x = 0;
        final int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics());
        // The view is not laid out yet, so measure(0, 0) asks for unspecified sizes to get natural
        // heights now.
        view.findViewById(R.id.layoutCurrentPack).measure(0, 0);
        view.findViewById(R.id.layoutMenuBar).measure(0, 0);
        // For example, with a 48px pack bar, a 56px menu bar and 20dp = 40px margin at density 2,
        // y = 0 + 48 + 56 + 40 = 144.
        wlp.y = statusBarHeight + view.findViewById(R.id.layoutCurrentPack).getMeasuredHeight() + view.findViewById(R.id.layoutMenuBar).getMeasuredHeight() + margin;
        if (!activity.isPortrait) {
            wlp.y += margin * 2;
            // Compound assignment casts the double back to int. With a 40px margin, x becomes 660
            // and y gains 80, so 144 becomes 224.
            wlp.x += margin * 16.5;
        }
        // Clears dimming so the grid stays visible behind the dropdown.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        if (shouldLoadFirstWallpapers) {
            currentPage = 0;
            // Passes this fragment as delegate. Since currentPage is 0, onApiOpen shows the
            // blocking dialog.
            final APIWrapper api = new APIWrapper(getActivity(), this);
            if (activity.isPortrait) {
                api.getAllWallpapers(currentPage, NUM_VIDEOS_PER_PAGE, 1);
            } else {
                api.getAllWallpapers(currentPage, NUM_VIDEOS_PER_PAGE, 0);
            }
        }
        // banner
        adView = view.findViewById(R.id.adView);
        // Loads the banner ad only when the activity reports no purchases.
        if (activity.hasPurchases) {
            adView.setVisibility(View.GONE);
        } else {
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        }
        activity.hideSearchBar();
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared ImageLoader memory cache, which affects every screen using it, not
        // just this one.
        clearMemoryCache();
    }
    public void clearMemoryCache() {
        Log.v(TAG, "Release Memory");
        ImageLoader.getInstance().clearMemoryCache();
    }
    @Override
    public void onClick(View v) {
        // A transaction is begun on every click, but only the Collections and Purchases branches
        // commit it.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        switch (v.getId()) {
            case R.id.layoutCollections:
                clearMemoryCache();
                // Pops the whole back stack first so the new fragment becomes the only entry.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                CollectionsFragment collectionsFragment = new CollectionsFragment();
                ft.replace(R.id.main_frame, collectionsFragment, "CollectionsFragment");
                ft.commit();
                break;
            case R.id.layoutWallpapers:
                // Only pops a RemoveAdsFragment entry, and those above it, if present, since this
                // screen already is the wallpapers tab.
                getActivity().getSupportFragmentManager().popBackStack("RemoveAdsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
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
        }
    }
    /**
     * The null check is needed because dialog exists only after a page-0 request has opened.
     */
    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        // Set before any response arrives, so scrolling cannot start a duplicate request.
        isLoading = true;
        if (currentPage == 0) {
            dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading_dialog), true);
            // Arms the timeout. A response or error for page 0 cancels it.
            handler.postDelayed(runnable, 20000); //20s
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onApiError(APIEndpoint endPoint, String error) {
        isLoading = false;
        Log.v(TAG, error);
        if (currentPage == 0) {
            // Relies on onApiOpen having created the dialog for this same page-0 request.
            dialog.dismiss();
            handler.removeCallbacks(runnable);
        } else {
            loadingView.setVisibility(View.GONE);
            // The failed page is asked for again on the next scroll.
            currentPage--;
        }
    }
    @Override
    public void onApiDone(APIEndpoint endPoint, String response) {
        try {
            isLoading = false;
            Log.v(TAG, response);
            // Uses the same currentPage test as onApiOpen, so the indicator that was shown is the
            // one hidden.
            if (currentPage == 0) {
                dialog.dismiss();
                handler.removeCallbacks(runnable);
            } else {
                loadingView.setVisibility(View.GONE);
            }
            // Other endpoints only clear the loading state here.
            if (endPoint == APIEndpoint.API_GET_WALLPAPERS) {
                JSONObject jResponse = new JSONObject(response);
                // A missing key throws JSONException, caught below. If it fails mid-loop, earlier
                // items stay added, but neither notifyDataSetChanged nor hasNext runs.
                int errorCode = jResponse.getInt("error_code");

                if ( errorCode == 0) {
                    long numWallpapers = jResponse.getLong("num_wallpapers");
                    textNumber.setText(String.format(Locale.getDefault(), "%d Live Wallpapers", numWallpapers));
                    // Page 0 replaces the list, while later pages append to it.
                    if (currentPage == 0 && wallpapers.size() > 0) {
                        wallpapers.clear();
                    }
                    JSONArray jWallpapers = jResponse.getJSONArray("wallpapers");
                    for (int i=0; i<jWallpapers.length(); i++) {
                        JSONObject jWallpaper = jWallpapers.getJSONObject(i);
                        long wallpaperId = jWallpaper.getLong("id");
                        String thumbnail = jWallpaper.getString("thumbnail");
                        // The raw thumbnail value is turned into a full URL by Utils before the
                        // Wallpaper is built.
                        String thumbnailUrl = Utils.getThumbnailUrl(thumbnail);

                        Wallpaper wallpaper = new Wallpaper(wallpaperId, jWallpaper.getString("name"), jWallpaper.getInt("is_promote"), thumbnailUrl, "", "");
                        wallpaper.setPackId(jWallpaper.getLong("pack_id"));
                        wallpapers.add(wallpaper);
                    }
                    // For example, in landscape a batch of 30 sets hasNext, while 17 clears it and
                    // stops further page requests.
                    hasNext = (jWallpapers.length() == NUM_VIDEOS_PER_PAGE);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {
            // For example, with firstVisibleItem 10 and 6 visible out of 16 total, 10 + 6 == 16
            // triggers loading. An empty grid also matches, since 0 + 0 == 0.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if( (lastInScreen == totalItemCount) && !(isLoading) ) {
                if (hasNext) {
                    final APIWrapper api = new APIWrapper(getActivity(), this);
                    // Incremented before the request so onApiOpen sees a nonzero page and shows
                    // the footer, not the dialog.
                    currentPage++;
                    if (activity.isPortrait) {
                        api.getAllWallpapers(currentPage, NUM_VIDEOS_PER_PAGE, 1);
                    } else {
                        api.getAllWallpapers(currentPage, NUM_VIDEOS_PER_PAGE, 0);
                    }
                }
                // When there is no next page this still blocks further scroll triggers. Only a
                // later API callback, updateFirstUI or restoreList clears it.
                isLoading = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 of the dropdown is ignored. Position n maps to index n - 1 of the
        // application's packs.
        if (position > 0) {
            clearMemoryCache();
            dropdown.dismiss();
            final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            final PackWallpapersFragment wallpapersFragment = new PackWallpapersFragment();
            // The new fragment reads the chosen pack from this shared static.
            SharedVariables.selectedPack = ((SVApplication)activity.getApplication()).packs.get(position - 1);
            ft.replace(R.id.main_frame, wallpapersFragment, "PackWallpapersFragment");
            ft.commit();
        }
    }
    /**
     * Hides the banner once purchases exist and redraws the cells. The catch covers calls made
     * before the view was created.
     */
    public void updateUI() {
        try {
            if (activity.hasPurchases) {
                if (adView != null) adView.setVisibility(View.GONE);
            }
            if (adapter != null) adapter.notifyDataSetChanged();
        } catch (Exception ex) {ex.printStackTrace();}
    }
    /**
     * Replaces the list with a first page supplied by the caller and resets paging as if page 0
     * had just arrived. It needs onCreateView to have run, since textNumber and adapter are used
     * directly.
     */
    public void updateFirstUI(ArrayList<Wallpaper> firstWallpapers, long numWallpapers) {
        currentPage = 0;
        isLoading = false;
        textNumber.setText(String.format(Locale.getDefault(), "%d Live Wallpapers", numWallpapers));
        wallpapers.clear();
        // Copies into the existing list instead of reassigning, because the adapter keeps the
        // original reference.
        for (int i=0; i<firstWallpapers.size(); i++)
            wallpapers.add(firstWallpapers.get(i));
        hasNext = (firstWallpapers.size() == NUM_VIDEOS_PER_PAGE);
        adapter.notifyDataSetChanged();
    }
    public void saveCurrentList() {
        try {
            Log.v(TAG, "Saving list");
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SharedPreferences.Editor editor = settings.edit();
            final Gson gson = new Gson();
            // Gson writes Wallpaper fields under their Java field names. restoreList reads id,
            // title, isPromote, thumbnailUrl and packId, so those field names must stay in step.
            final String jList = gson.toJson(wallpapers);
            Log.v(TAG, jList);
            editor.putString("PREF_LAST_LIST", jList);
            // Saves the adapter position of the first visible cell, not a pixel offset, so the
            // restore lands on a row boundary.
            editor.putInt("PREF_LAST_SCROLL_POSITION", gridView.getFirstVisiblePosition());
            // Records which screen saved the list, alongside the list itself.
            editor.putString("PREF_LAST_FRAGMENT", "AllWallpapersFragment");
            editor.putInt("PREF_LAST_CURRENT_PAGE", currentPage);
            editor.apply();
        } catch (final Exception ex) {ex.printStackTrace();}
    }
    public void restoreList() {
        try {
            Log.v(TAG, "Loading list");
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String jList = settings.getString("PREF_LAST_LIST", "");
            // With nothing saved, the current list and paging state are left untouched.
            if (!jList.isEmpty()) {
                // Restoring the page makes the next scroll request currentPage + 1. For example,
                // page 2 with 36 items at 12 per page gives 3 × 12 = 36, so hasNext is true.
                // Restoring in the other orientation changes the page size, so the counts no
                // longer match and hasNext becomes false.
                currentPage = settings.getInt("PREF_LAST_CURRENT_PAGE", 0);
                wallpapers.clear();
                JSONArray jWallpapers = new JSONArray(jList);
                for (int i=0; i<jWallpapers.length(); i++) {
                    JSONObject jWallpaper = jWallpapers.getJSONObject(i);
                    long wallpaperId = jWallpaper.getLong("id");
                    String thumbnailUrl= jWallpaper.getString("thumbnailUrl");

                    // Passes the same empty trailing strings as onApiDone.
                    Wallpaper wallpaper = new Wallpaper(wallpaperId, jWallpaper.getString("title"), jWallpaper.getInt("isPromote"), thumbnailUrl, "", "");
                    long packId = jWallpaper.getLong("packId");
                    wallpaper.setPackId(packId);
                    wallpapers.add(wallpaper);
                }
                // As after a response: full pages mean more may follow.
                hasNext = (wallpapers.size() == (currentPage + 1) * NUM_VIDEOS_PER_PAGE);
                isLoading = false;
                adapter.notifyDataSetChanged();
                final int scrollPosition = settings.getInt("PREF_LAST_SCROLL_POSITION", 0);
                gridView.clearFocus();
                // Posting defers setSelection until the grid has laid out the refreshed data.
                // Before then, the position could not be applied.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(scrollPosition);
                    }
                });
            }
        } catch (final Exception ex) {ex.printStackTrace();}
    }
}
