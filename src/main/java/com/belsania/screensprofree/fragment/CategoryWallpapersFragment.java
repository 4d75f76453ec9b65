/*
 * Shows one category's wallpapers in a grid and loads them page by page from the API, or rebuilds
 * a saved list when asked. onCreateView either calls restoreList or requests page 0. After that,
 * onScroll asks for the next page once the last cell is visible. APIWrapper reports back through
 * onApiOpen, onApiError and onApiDone, which share currentPage, hasNext and isLoading with
 * onScroll. Page 0 shows a progress dialog guarded by a 20 s timeout, while later pages show
 * loadingView. saveCurrentList writes to default SharedPreferences the state that restoreList
 * reads back.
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
import com.belsania.screensprofree.model.Category;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryWallpapersFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, APIWrapperDelegate {
    GridView gridView;
    WallpaperAdapter adapter;
    LinearLayout loadingView;

    TextView textTitle;
    TextView textNumber;

    /**
     * Backing list handed to the adapter. onApiDone and restoreList change it in place and then
     * call notifyDataSetChanged, so replacing the reference would cut it off from the grid.
     */
    ArrayList<Wallpaper> wallpapers;

    Category category;

    /**
     * Zero-based index of the last page requested. onScroll raises it before asking, and
     * onApiError lowers it again after a failure, so only a page-0 request takes the dialog path.
     */
    int currentPage;
    /**
     * Page size sent to the API and used to judge whether more pages exist. onCreateView raises it
     * to 30 in landscape before any request or restore uses it.
     */
    int NUM_VIDEOS_PER_PAGE = 12;
    /**
     * True only after a page came back full; onScroll asks for nothing more while it is false.
     */
    boolean hasNext;
    /**
     * Blocks onScroll from starting a second request while one is in flight.
     */
    boolean isLoading;

    /**
     * Created only for page-0 requests; the timeout runnable and both callbacks dismiss it.
     */
    ProgressDialog dialog;
    private Handler handler = new Handler();

    MainActivity activity;

    Dialog dropdown;
    ListView listDropdown;
    PackDropdownAdapter packAdapter;

    AdView adView;

    @SuppressLint("RtlHardcoded")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallpapers, container, false);

        boolean shouldLoadFromStorage = false;

        // Arguments are optional; with none, the category comes from
        // SharedVariables.selectedCategory.
        Bundle args = getArguments();
        if (args != null) {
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
        gridView = (GridView) view.findViewById(R.id.gridView);

        wallpapers = new ArrayList<>();

        // Portrait uses 2 columns and 12 per page. Landscape uses 6 columns, 40 dp padding, the
        // spacer views and 30 per page.
        if (activity.isPortrait) {
            gridView.setNumColumns(2);
        } else {
            // Grid view
            gridView.setNumColumns(6);

            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            view.findViewById(R.id.layoutContent).setPadding(padding, padding, padding, 0);

            view.findViewById(R.id.layoutSpace).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutParentView).setBackgroundColor(0xffdddddd);

            view.findViewById(R.id.layoutNavSpace1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutNavSpace2).setVisibility(View.VISIBLE);

            NUM_VIDEOS_PER_PAGE = 30;
        }

        adapter = new WallpaperAdapter(this, wallpapers);

        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(this);

        dropdown = new Dialog(activity);
        dropdown.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dropdown.setContentView(R.layout.dialog_left_dropdown);

        listDropdown = (ListView) dropdown.findViewById(R.id.listView);

        packAdapter = new PackDropdownAdapter(activity, true);
        listDropdown.setAdapter(packAdapter);

        listDropdown.setOnItemClickListener(this);

        Window window = dropdown.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        wlp.x = 0;

        int actionBarHeight = 0;

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics());
        // measure(0, 0) passes unspecified specs, so both bars report their natural heights before
        // layout. wlp.y then places the dropdown below the current-pack bar and the menu bar, plus
        // a 20 dp margin.
        view.findViewById(R.id.layoutCurrentPack).measure(0, 0);
        view.findViewById(R.id.layoutMenuBar).measure(0, 0);
        wlp.y = view.findViewById(R.id.layoutCurrentPack).getMeasuredHeight() + actionBarHeight + view.findViewById(R.id.layoutMenuBar).getMeasuredHeight() + margin;

        // Landscape moves the dropdown down by two margins and right by 16.5 margins. With a 20 dp
        // margin at density 2 (40 px), that is 80 px down and 660 px right; the compound
        // assignment truncates the double back to int.
        if (!activity.isPortrait) {
            wlp.y += margin * 2;
            wlp.x += margin * 16.5;
        }

        // Clearing FLAG_DIM_BEHIND leaves the grid behind the dropdown undimmed.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        // Hide search bar
        activity.hideSearchBar();

        // The restore path rebuilds category and the paging state from what saveCurrentList
        // stored.
        if (shouldLoadFromStorage) {
            // restoreList needs textTitle, textNumber, gridView, adapter and NUM_VIDEOS_PER_PAGE,
            // which are all set above.
            restoreList();
        } else {
            // getTitle is called right away, so a caller must set selectedCategory before this
            // fragment is created without arguments.
            category = SharedVariables.selectedCategory;

            // Analytics
            Tracker tracker = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
            tracker.setScreenName("CategoryWallpaperPage");
            tracker.set("Category", category.getTitle());
            tracker.send(new HitBuilders.AppViewBuilder().build());

            textTitle.setText(category.getTitle());
            textNumber.setText(String.valueOf(category.getNumWallpapers()) + " " + getResources().getString(R.string.live_wallpapers));

            currentPage = 0;
            APIWrapper api = new APIWrapper(getActivity(), this);
            // The last argument is 1 in portrait and 0 in landscape; onScroll repeats the same
            // choice for later pages.
            if (activity.isPortrait) {
                api.getSingleCategory(category.getId(), currentPage, NUM_VIDEOS_PER_PAGE, 1);
            } else {
                api.getSingleCategory(category.getId(), currentPage, NUM_VIDEOS_PER_PAGE, 0);
            }
        }

        adView = (AdView) view.findViewById(R.id.adView);
        // The banner is hidden for users with purchases, and otherwise an ad request is loaded
        // into it.
        if (activity.hasPurchases) {
            adView.setVisibility(View.GONE);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release memory
        clearMemoryCache();
    }

    /**
     * Clears the memory cache of the ImageLoader singleton, which drops cached images for every
     * screen and not just this grid.
     */
    public void clearMemoryCache() {
        Log.v("TAG", "Release Memory");
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public void onClick(View view) {
        // Acts only when the fragment currently in main_frame carries this fragment's tag, so taps
        // are ignored while another fragment has taken its place.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.main_frame).getTag().equals(getTag())) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            switch (view.getId()) {
                case R.id.layoutCollections: {

                    // Release memory
                    clearMemoryCache();

                    // Pops the whole back stack before the replace, so the new screen starts from
                    // an empty stack.
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    CollectionsFragment collectionsFragment = new CollectionsFragment();
                    ft.replace(R.id.main_frame, collectionsFragment, "CollectionsFragment");
                    ft.commit();

                    break;
                }
                case R.id.layoutWallpapers: {

                    // Unlike the other tabs, this one skips the cache clear and puts the new
                    // screen on the back stack under "AllWallpapersFragment".
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    AllWallpapersFragment wallpapersFragment = new AllWallpapersFragment();
                    wallpapersFragment.shouldLoadFirstWallpapers = true;
                    ft.replace(R.id.main_frame, wallpapersFragment, "WallpapersFragment").addToBackStack("AllWallpapersFragment");
                    ft.commit();

                    break;
                }
                case R.id.layoutPurchases: {

                    // Release memory
                    clearMemoryCache();

                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    PurchasesFragment purchasesFragment = new PurchasesFragment();
                    ft.replace(R.id.main_frame, purchasesFragment, "PurchasesFragment");
                    ft.commit();

                    break;
                }
                case R.id.layoutCurrentPack: {
                    // Shows the pack dialog at the position computed in onCreateView.
                    dropdown.show();
                    break;
                }
                default:
                    break;
            }
        }
    }

    // Delegate
    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        // Page 0 gets a blocking dialog and a 20 s timeout. Later pages only reveal the loading
        // row under the grid.
        isLoading = true;
        if (currentPage == 0) {
            dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading_dialog), true);
            handler.postDelayed(runnable, 20000);
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {
        isLoading = false;
        Log.v("TAG", error);

        if (currentPage == 0) {
            // Page 0 removes the pending timeout along with the dialog, so it cannot fire after
            // the call has finished.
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
            Log.v("TAG", response);

            // The loading UI is cleared before parsing, so a response that fails to parse still
            // ends the spinner; the exception is caught below.
            if (currentPage == 0) {
                dialog.dismiss();
                handler.removeCallbacks(runnable);
            } else {
                loadingView.setVisibility(View.GONE);
            }

            if (endPoint == APIEndpoint.API_GET_SINGLE_CATEGORY) {
                JSONObject jResponse = new JSONObject(response);
                int errorCode = jResponse.getInt("error_code");
                if (errorCode == 0) {

                    // A page-0 response replaces the list, and any later page is appended.
                    if (currentPage == 0 && wallpapers.size() > 0) wallpapers.clear();

                    JSONArray jWallpapers = jResponse.getJSONArray("wallpapers");
                    for (int i = 0; i < jWallpapers.length(); i++) {
                        JSONObject jWallpaper = jWallpapers.getJSONObject(i);
                        long wallpaperId = jWallpaper.getLong("id");
                        String thumbnail = jWallpaper.getString("thumbnail");
                        String thumbnailUrl = Utils.getThumbnailUrl(thumbnail);

                        // The thumbnail name is turned into a full URL by Utils.getThumbnailUrl,
                        // and the last two constructor arguments are empty strings.
                        Wallpaper wallpaper = new Wallpaper(wallpaperId, jWallpaper.getString("name"), jWallpaper.getInt("is_promote"), thumbnailUrl, "", "");

                        // Add pack id
                        wallpaper.setPackId(jWallpaper.getLong("pack_id"));

                        wallpapers.add(wallpaper);
                    }

                    // Portrait asks for 12: a reply of 12 items sets hasNext and a reply of 7
                    // clears it. If the total is an exact multiple of the page size, one more
                    // request returns empty and then clears it.
                    hasNext = (jWallpapers.length() == NUM_VIDEOS_PER_PAGE);
                    adapter.notifyDataSetChanged();
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs 20 s after a first-page request unless its response or error removes it first.
     */
    private Runnable runnable = new Runnable() {
        // The toast shows only if the dialog was still open; a dialog already dismissed by a
        // callback is left alone.
        public void run() {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    Toast.makeText(activity, getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

    // Scroll view
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        try {
            // With firstVisibleItem 10, visibleItemCount 14 and totalItemCount 24, lastInScreen is
            // 24, so the grid counts as scrolled to the end.
            int lastInScreen = firstVisibleItem + visibleItemCount;
            if ((lastInScreen == totalItemCount) && !isLoading) {
                if (hasNext) {
                    APIWrapper api = new APIWrapper(getActivity(), this);
                    // currentPage rises before the request so that onApiOpen sees a nonzero page
                    // and shows only the loading row.
                    currentPage++;

                    if (activity.isPortrait) {
                        api.getSingleCategory(category.getId(), currentPage, NUM_VIDEOS_PER_PAGE, 1);
                    } else {
                        api.getSingleCategory(category.getId(), currentPage, NUM_VIDEOS_PER_PAGE, 0);
                    }
                }

                // This is set even when hasNext is false, so once the last page has arrived,
                // further scrolls to the end do nothing; restoreList is the only place that resets
                // it without a response.
                isLoading = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Dropdown
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 opens all wallpapers, and positions from 1 on map to packs. When the category
        // id is 0, picking position 0 does nothing.
        if (category.getId() != 0 || position != 0) {
            if (position == 0) {
                // Release memory
                clearMemoryCache();

                dropdown.dismiss();

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                AllWallpapersFragment wallpapersFragment = new AllWallpapersFragment();
                wallpapersFragment.shouldLoadFirstWallpapers = true;
                ft.replace(R.id.main_frame, wallpapersFragment, "AllWallpapersFragment");
                ft.commit();
            }
            else {
                // Release memory
                clearMemoryCache();

                dropdown.dismiss();

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                PackWallpapersFragment wallpapersFragment = new PackWallpapersFragment();
                // The list's first row is the all-wallpapers entry, so position 3 selects
                // packs.get(2).
                SharedVariables.selectedPack = ((SVApplication) activity.getApplication()).packs.get(position - 1);
                ft.replace(R.id.main_frame, wallpapersFragment, "PackWallpapersFragment");
                ft.commit();
            }
        }
    }

    /**
     * Only hides the ad and never shows it again; the adapter refresh lets the cells redraw for
     * the new purchase state.
     */
    public void updateUI() {
        if (activity.hasPurchases) {
            adView.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    // Memory
    public void saveCurrentList() {
        try {
            Log.v("TAG", "Saving list");

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = settings.edit();

            Gson gson = new Gson();
            String jList = gson.toJson(wallpapers);
            Log.v("TAG", jList);

            editor.putString("PREF_LAST_LIST", jList);
            // restoreList scrolls back to this first visible index.
            editor.putInt("PREF_LAST_SCROLL_POSITION", gridView.getFirstVisiblePosition());
            editor.putString("PREF_LAST_FRAGMENT", "CategoryWallpapersFragment");

            editor.putLong("PREF_LAST_CATEGORY_ID", category.getId());
            editor.putString("PREF_LAST_TITLE", category.getTitle());
            editor.putLong("PREF_LAST_NUM_WALLPAPERS", category.getNumWallpapers());
            editor.putInt("PREF_LAST_CURRENT_PAGE", currentPage);

            editor.apply();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void restoreList() {
        try {
            Log.v("TAG", "Loading list");

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

            String jList = settings.getString("PREF_LAST_LIST", "");
            // With nothing stored, no state changes: category stays unset and no request is made.
            if (!jList.isEmpty()) {
                currentPage = settings.getInt("PREF_LAST_CURRENT_PAGE", 0);
                category = new Category(settings.getLong("PREF_LAST_CATEGORY_ID", 0), settings.getString("PREF_LAST_TITLE", ""), settings.getLong("PREF_LAST_NUM_WALLPAPERS", 0));
                textTitle.setText(settings.getString("PREF_LAST_TITLE", ""));
                textNumber.setText(String.valueOf(settings.getLong("PREF_LAST_NUM_WALLPAPERS", 0)) + " " + getResources().getString(R.string.live_wallpapers));

                wallpapers.clear();

                JSONArray jWallpapers = new JSONArray(jList);
                for (int i = 0; i < jWallpapers.length(); i++) {
                    JSONObject jWallpaper = jWallpapers.getJSONObject(i);
                    long wallpaperId = jWallpaper.getLong("id");
                    // These keys must match the field names that gson.toJson wrote in
                    // saveCurrentList, or getString throws and the restore stops.
                    String thumbnailUrl = jWallpaper.getString("thumbnailUrl");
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
                // post defers setSelection until the queued view work from notifyDataSetChanged
                // has run.
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(scrollPosition);
                    }
                });
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
