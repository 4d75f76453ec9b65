/*
 * At creation the activity loads favourites from preferences, asks for storage permission on
 * Android 6 and later, reads owned SKUs, builds the menu layout, prepares ads and fires the start
 * call. onApiDone then fills the shared SVApplication lists, marks owned packs using the SKUs read
 * earlier, opens either the restored screens or the all-wallpapers grid, and refreshes what is
 * shown. Fragments reach back through public fields and methods (purchase flags, favourites,
 * performPurchase, showAd) and through SharedVariables, which a grid or restoreLastScreen sets
 * before opening a SingleWallpaperFragment. Purchase and reward callbacks change flags or
 * preferences and then refresh the screen in main_frame.
 */
package com.belsania.screensprofree.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.BillingStore;
import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.adapter.PackAdAdapter;
import com.belsania.screensprofree.api.APIEndpoint;
import com.belsania.screensprofree.api.APIWrapper;
import com.belsania.screensprofree.api.APIWrapperDelegate;
import com.belsania.screensprofree.fragment.AllWallpapersFragment;
import com.belsania.screensprofree.fragment.CategoriesFragment;
import com.belsania.screensprofree.fragment.CategoryWallpapersFragment;
import com.belsania.screensprofree.fragment.CollectionsFragment;
import com.belsania.screensprofree.fragment.FavoriteFragment;
import com.belsania.screensprofree.fragment.PackWallpapersFragment;
import com.belsania.screensprofree.fragment.PurchasesFragment;
import com.belsania.screensprofree.fragment.SearchWallpapersFragment;
import com.belsania.screensprofree.fragment.SingleWallpaperFragment;
import com.belsania.screensprofree.model.Category;
import com.belsania.screensprofree.model.Pack;
import com.belsania.screensprofree.model.Wallpaper;
import com.belsania.screensprofree.service.MovieLiveWallpaperService;
import com.belsania.screensprofree.utility.SharedVariables;
import com.belsania.screensprofree.utility.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The only activity: makes the start call, holds the categories menu (sliding in portrait, a fixed
 * left panel in landscape), the search bar, the favourites, purchases and ads, and shows every
 * screen as a fragment in main_frame.
 */
public class MainActivity extends SherlockFragmentActivity implements APIWrapperDelegate, RewardedVideoAdListener, View.OnClickListener {

    /**
     * Log tag for the verbose messages written when the start call fails and when a rewarded video
     * fails to load.
     */
    static final String TAG = "TAG";

    /**
     * Ids of the action bar items added in onCreateOptionsMenu; onOptionsItemSelected switches on
     * them alongside android.R.id.home.
     */
    public static final int MENU_SEARCH = 1;
    public static final int MENU_FAVORITES = 2;
    public static final int MENU_SETTINGS = 3;

    /**
     * Preference key holding the favourites as one Gson JSON array of Wallpaper; loadFavorites
     * reads it and saveFavorites rewrites it whole.
     */
    static final String PREF_FAVORITES = "PREF_FAVORITES";
    // An install within this time before the start reopens the last list and preview.
    static final long RESTORE_WINDOW = 30 * 60 * 1000L;
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code leave
     * isStorageGranted as it was.
     */
    static final int REQUEST_STORAGE = 1;

    /**
     * Ad unit ids passed to the interstitial in onCreate and to every rewarded-video load.
     */
    static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    static final String REWARDED_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";

    /**
     * Set once in onCreate from the current orientation; WallpaperAdapter reads it to choose
     * between 2 and 6 columns.
     */
    public boolean isPortrait;
    /**
     * True once any SKU is owned at start or bought here, including remove-ads; it blocks
     * interstitials and the first ad loads.
     */
    public boolean hasPurchases;
    /**
     * Set only when an owned or newly bought SKU belongs to a pack; buying remove-ads leaves it
     * false.
     */
    public boolean hasPurchasedPack;
    /**
     * Below Android 6 it is simply true, since the permission is granted at install there.
     */
    public boolean isStorageGranted;
    /**
     * Never null after onCreate, because loadFavorites falls back to an empty list; edits persist
     * only once saveFavorites runs.
     */
    public ArrayList<Wallpaper> favoriteWallpapers;
    /**
     * Filled from the start response, so it stays null until a start call succeeds.
     */
    public String removeAdsPriceString;

    String removeAdsSku;
    /**
     * Read once in onCreate; onApiDone checks each pack's SKU against it, so it has to exist
     * before the response arrives.
     */
    List<String> ownedSkus;

    SlidingMenu slidingMenu;
    View layoutSearchBar;
    EditText editSearch;
    /**
     * Shown by onApiOpen and dismissed in both onApiDone and onApiError.
     */
    ProgressDialog dialog;

    /**
     * Created only when nothing is owned; showInterstitialAd tests hasPurchases before touching
     * it.
     */
    InterstitialAd interstitialAd;
    RewardedVideoAd rewardedVideoAd;
    Dialog adsDialog;
    PackAdAdapter adsAdapter;
    /**
     * Pack that the next reward unlocks; showAd sets it before the video plays and onRewarded
     * reads it.
     */
    long adPackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Decided from the current configuration at creation; the menu layout and the start-call
        // arguments below depend on it.
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        loadFavorites();

        // Runtime permission is needed from Android 6 (API 23); the answer arrives later in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isStorageGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!isStorageGranted) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            }
        } else {
            isStorageGranted = true;
        }

        // Owned packs are marked once the start call has listed them; any owned item (a pack or
        // remove-ads) counts as a purchase.
        ownedSkus = BillingStore.getInstance(this).getOwnedSkus();
        // Any owned SKU counts, so someone who owns only one pack also sees no interstitials.
        hasPurchases = !ownedSkus.isEmpty();

        layoutSearchBar = findViewById(R.id.layoutSearchBar);
        editSearch = (EditText) findViewById(R.id.editSearch);
        findViewById(R.id.buttonSearch).setOnClickListener(this);

        // Portrait moves the categories frame into the sliding menu; landscape shows it as the
        // fixed 300dp left panel.
        View menuFrame = findViewById(R.id.menu_frame);
        // Made visible here whatever the layout says, so it shows both inside the sliding menu and
        // as the fixed panel.
        menuFrame.setVisibility(View.VISIBLE);
        if (isPortrait) {
            ((ViewGroup) menuFrame.getParent()).removeView(menuFrame);
            slidingMenu = new SlidingMenu(this);
            slidingMenu.setMenu(menuFrame);
            slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            // The home button then toggles the sliding menu, handled in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // A restored instance already holds its CategoriesFragment, so one is put in menu_frame
        // only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.menu_frame, new CategoriesFragment(), "CategoriesFragment")
                    .commit();
        }

        if (!hasPurchases) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT_ID);
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        // The instance and listener are set up even for buyers, so showAd and
        // onRewardedVideoAdClosed always have an object; only the first load is skipped.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        if (!hasPurchases) {
            loadRewardedVideoAd();
        }

        // Start call: packs, categories, the total and the first page of all wallpapers.
        APIWrapper api = new APIWrapper(this, this);
        // The start call is made with (12, 1) in portrait and (30, 0) in landscape; the answer
        // comes back through onApiOpen, onApiDone or onApiError.
        if (isPortrait) {
            api.getHome(12, 1);
        } else {
            api.getHome(30, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE) {
            // An empty result array, as when the request is interrupted, counts as denied.
            isStorageGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Null in landscape, where the menu is a fixed panel, so callers have to check before using
     * it.
     */
    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    // Action bar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search and favourites show in the bar when there is room; settings always stays in the
        // overflow.
        menu.add(Menu.NONE, MENU_SEARCH, 1, R.string.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_FAVORITES, 2, R.string.favorites).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_SETTINGS, 3, R.string.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Landscape has no sliding menu; the home press is still consumed and does
                // nothing.
                if (slidingMenu != null) {
                    slidingMenu.toggle();
                }
                return true;
            case MENU_SEARCH:
                layoutSearchBar.setVisibility(View.VISIBLE);
                editSearch.requestFocus();
                return true;
            case MENU_FAVORITES: {
                // The whole back stack is popped first, so favourites becomes the base screen and
                // Back does not return into earlier screens.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.main_frame, new FavoriteFragment(), "FavoriteFragment");
                ft.commit();
                return true;
            }
            case MENU_SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonSearch) {
            // The text is taken as it is, so an empty keyword is searched as well.
            search(editSearch.getText().toString());
        }
    }

    /** Runs a search: a new keyword on the search screen calls performSearch, elsewhere it opens it. */
    void search(String keyword) {
        // The keyword goes into SharedVariables before any screen change, because a new
        // SearchWallpapersFragment is created with no arguments.
        SharedVariables.currentKeyword = keyword;
        hideSearchBar();

        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // An open search screen is reused and given the new keyword instead of being replaced.
        if (current instanceof SearchWallpapersFragment) {
            ((SearchWallpapersFragment) current).performSearch(keyword);
        } else {
            // From any other screen the back stack is cleared and search becomes the base screen,
            // as favourites does.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, new SearchWallpapersFragment(), "SearchWallpapersFragment");
            ft.commit();
        }
    }

    public void hideSearchBar() {
        layoutSearchBar.setVisibility(View.GONE);
    }

    // Favourites

    void loadFavorites() {
        // An empty string means nothing was saved; Gson returns null for a stored JSON null, which
        // the second check catches.
        String json = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_FAVORITES, "");
        favoriteWallpapers = null;
        if (!json.isEmpty()) {
            favoriteWallpapers = new Gson().fromJson(json, new TypeToken<ArrayList<Wallpaper>>() {}.getType());
        }
        if (favoriteWallpapers == null) {
            favoriteWallpapers = new ArrayList<Wallpaper>();
        }
    }

    public void saveFavorites() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The whole list is serialised on every call; apply updates the preferences in memory at
        // once and writes to disk in the background.
        editor.putString(PREF_FAVORITES, new Gson().toJson(favoriteWallpapers));
        editor.apply();
    }

    public void openLiveWallpaperChooser() {
        // Asks for this app's live wallpaper service directly; if no activity can take that
        // intent, it falls back to the generic live wallpaper chooser.
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, MovieLiveWallpaperService.class));
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }
        startActivity(intent);
    }

    // Start call

    @Override
    public void onApiOpen(APIEndpoint endPoint) {
        // Blocks the screen with an indeterminate progress dialog until the start call ends.
        dialog = ProgressDialog.show(this, "", getString(R.string.loading_dialog), true);
    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {
        // The error text is only logged; the user gets a generic toast and the lists keep their
        // earlier contents.
        Log.v(TAG, error);
        if (dialog != null) dialog.dismiss();
        Toast.makeText(this, getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onApiDone(APIEndpoint endPoint, String response) {
        // The dialog is closed first so that it goes away on every outcome, including a parse
        // exception below.
        if (dialog != null) dialog.dismiss();
        try {
            if (endPoint == APIEndpoint.API_GET_HOME) {
                JSONObject jResponse = new JSONObject(response);
                // A non-zero error_code leaves all lists and screens as they were.
                if (jResponse.getInt("error_code") != 0) {
                    Toast.makeText(this, getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
                    return;
                }
                SVApplication application = (SVApplication) getApplication();

                // Lists are filled in place: adapters already hold them.
                application.packs.clear();
                // Each pack starts unpurchased and is marked when its SKU is in ownedSkus;
                // hasPurchasedPack is only ever set, never cleared here.
                JSONArray jPacks = jResponse.getJSONArray("packs");
                for (int i = 0; i < jPacks.length(); i++) {
                    JSONObject jPack = jPacks.getJSONObject(i);
                    Pack pack = new Pack(jPack.getLong("id"), jPack.getString("title"), jPack.getString("sku"), jPack.getBoolean("is_free"),
                            jPack.getString("price"), jPack.getLong("num_wallpapers"), false);
                    if (ownedSkus.contains(pack.getSku())) {
                        pack.setPurchased(true);
                        hasPurchasedPack = true;
                    }
                    application.packs.add(pack);
                }

                application.categories.clear();
                JSONArray jCategories = jResponse.getJSONArray("categories");
                for (int i = 0; i < jCategories.length(); i++) {
                    JSONObject jCategory = jCategories.getJSONObject(i);
                    application.categories.add(new Category(jCategory.getLong("id"), jCategory.getString("title"), jCategory.getLong("num_wallpapers")));
                }

                // Total count across all wallpapers; the first grid gets it with its first page.
                application.totalWallpapers = jResponse.getLong("num_wallpapers");
                removeAdsSku = jResponse.getString("remove_ads_sku");
                removeAdsPriceString = jResponse.getString("remove_ads_price");

                // Only the first grid page uses these; the two trailing Wallpaper fields are left
                // as empty strings and the thumbnail path goes through Utils.getThumbnailUrl.
                ArrayList<Wallpaper> firstWallpapers = new ArrayList<Wallpaper>();
                JSONArray jWallpapers = jResponse.getJSONArray("wallpapers");
                for (int i = 0; i < jWallpapers.length(); i++) {
                    JSONObject jWallpaper = jWallpapers.getJSONObject(i);
                    long wallpaperId = jWallpaper.getLong("id");
                    String thumbnailUrl = Utils.getThumbnailUrl(jWallpaper.getString("thumbnail"));
                    Wallpaper wallpaper = new Wallpaper(wallpaperId, jWallpaper.getString("name"), jWallpaper.getInt("is_promote"), thumbnailUrl, "", "");
                    wallpaper.setPackId(jWallpaper.getLong("pack_id"));
                    firstWallpapers.add(wallpaper);
                }

                // A recreated activity keeps the screen it had.
                if (getSupportFragmentManager().findFragmentById(R.id.main_frame) == null) {
                    // A recent install time reopens the saved screens; otherwise the
                    // all-wallpapers grid is shown with the page just parsed.
                    if (shouldRestore()) {
                        restoreLastScreen();
                    } else {
                        AllWallpapersFragment allWallpapersFragment = new AllWallpapersFragment();
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_frame, allWallpapersFragment, "AllWallpapersFragment")
                                .commit();
                        // commit is asynchronous; executing now attaches the fragment before
                        // updateFirstUI gives it the first page.
                        getSupportFragmentManager().executePendingTransactions();
                        allWallpapersFragment.updateFirstUI(firstWallpapers, application.totalWallpapers);
                    }
                }

                // The categories menu is refreshed after the lists are filled, since its adapter
                // reads the shared categories list.
                Fragment categoriesFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
                if (categoriesFragment instanceof CategoriesFragment) {
                    ((CategoriesFragment) categoriesFragment).updateUI();
                }
                // Screens that were already shown, as after recreation, pick up the new packs and
                // purchase flags here.
                updateShownFragment();
            }
        } catch (Exception ex) {
            // A missing key or bad JSON is only printed; lists cleared before the failing step
            // stay partly filled and no screen is opened.
            ex.printStackTrace();
        }
    }

    // Restore after an install

    boolean shouldRestore() {
        // Example: saved 10 minutes ago gives elapsed 600000 ms, under 1800000, so it restores; a
        // clock set back gives a negative elapsed and no restore.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.contains("PREF_LAST_TIME")) return false;
        long elapsed = System.currentTimeMillis() - prefs.getLong("PREF_LAST_TIME", 0);
        return elapsed >= 0 && elapsed < RESTORE_WINDOW;
    }

    /** Reopens the list saved before the last install, then that wallpaper's preview, without an interstitial. */
    void restoreLastScreen() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The timestamp is removed first, so restoring happens at most once even if a later step
        // throws.
        prefs.edit().remove("PREF_LAST_TIME").apply();

        // A missing or unknown name falls back to the all-wallpapers grid under its usual tag.
        String lastFragment = prefs.getString("PREF_LAST_FRAGMENT", "AllWallpapersFragment");
        Fragment listFragment;
        if (lastFragment.equals("PackWallpapersFragment")) {
            listFragment = new PackWallpapersFragment();
        } else if (lastFragment.equals("CategoryWallpapersFragment")) {
            listFragment = new CategoryWallpapersFragment();
        } else if (lastFragment.equals("SearchWallpapersFragment")) {
            listFragment = new SearchWallpapersFragment();
        } else if (lastFragment.equals("FavoriteFragment")) {
            listFragment = new FavoriteFragment();
        } else {
            lastFragment = "AllWallpapersFragment";
            listFragment = new AllWallpapersFragment();
        }
        // The other lists are told through arguments to read their stored list; the all-wallpapers
        // grid instead gets restoreList once it is attached.
        if (!(listFragment instanceof AllWallpapersFragment)) {
            Bundle args = new Bundle();
            args.putBoolean("shouldLoadFromStorage", true);
            listFragment.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, listFragment, lastFragment).commit();
        // Runs the commit now so the fragment is attached before restoreList is called on it.
        getSupportFragmentManager().executePendingTransactions();
        if (listFragment instanceof AllWallpapersFragment) {
            ((AllWallpapersFragment) listFragment).restoreList();
        }

        String jLastWallpaper = prefs.getString("PREF_LAST_WALLPAPER", "");
        // With no saved wallpaper only the list is reopened.
        if (jLastWallpaper.isEmpty()) return;
        Wallpaper wallpaper = readWallpaper(new JSONObject(jLastWallpaper));

        // Favourites save no list; like FavoriteAdapter, the preview then loads the pack's list.
        ArrayList<Wallpaper> wallpapers = null;
        // Stays 0 if the saved wallpaper is not in the list; with duplicate ids the last match
        // wins. Example: saved ids 7, 9, 12 and wallpaper 9 give index 1.
        int videoIndex = 0;
        if (!(listFragment instanceof FavoriteFragment)) {
            wallpapers = new ArrayList<Wallpaper>();
            JSONArray jWallpapers = new JSONArray(prefs.getString("PREF_LAST_LIST", "[]"));
            for (int i = 0; i < jWallpapers.length(); i++) {
                Wallpaper item = readWallpaper(jWallpapers.getJSONObject(i));
                if (item.getId() == wallpaper.getId()) {
                    videoIndex = i;
                }
                wallpapers.add(item);
            }
        }
        // Set before the preview is added, just as a grid click does, since
        // SingleWallpaperFragment gets only shouldShowAd as an argument.
        SharedVariables.selectedWallpaper = wallpaper;
        SharedVariables.wallpapers = wallpapers;
        SharedVariables.videoIndex = videoIndex;

        SingleWallpaperFragment wallpaperFragment = new SingleWallpaperFragment();
        Bundle args = new Bundle();
        // A restored preview is opened without an interstitial.
        args.putBoolean("shouldShowAd", false);
        wallpaperFragment.setArguments(args);
        // Added on top rather than replacing, so the list stays beneath and Back returns to it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_frame, wallpaperFragment, "SingleWallpaperFragment")
                .addToBackStack("SingleWallpaperFragment")
                .commit();
    }

    /** Reads a wallpaper saved by Gson (field names id, title, isPromote, thumbnailUrl, packId). */
    Wallpaper readWallpaper(JSONObject jWallpaper) throws Exception {
        // Any missing field throws, which stops the restore after the list has already been
        // opened.
        Wallpaper wallpaper = new Wallpaper(jWallpaper.getLong("id"), jWallpaper.getString("title"), jWallpaper.getInt("isPromote"), jWallpaper.getString("thumbnailUrl"), "", "");
        wallpaper.setPackId(jWallpaper.getLong("packId"));
        return wallpaper;
    }

    /** Calls updateUI on the fragment shown in main_frame, for the screens that have one. */
    void updateShownFragment() {
        // Search and favourite screens have no branch here, so they are not refreshed.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        if (fragment instanceof AllWallpapersFragment) {
            ((AllWallpapersFragment) fragment).updateUI();
        } else if (fragment instanceof PackWallpapersFragment) {
            ((PackWallpapersFragment) fragment).updateUI();
        } else if (fragment instanceof CategoryWallpapersFragment) {
            ((CategoryWallpapersFragment) fragment).updateUI();
        } else if (fragment instanceof CollectionsFragment) {
            ((CollectionsFragment) fragment).updateUI();
        } else if (fragment instanceof PurchasesFragment) {
            ((PurchasesFragment) fragment).updateUI();
        } else if (fragment instanceof SingleWallpaperFragment) {
            ((SingleWallpaperFragment) fragment).updateUI();
        }
    }

    // Purchases

    public void performPurchase(long packId) {
        // Linear search of the shared packs by id.
        Pack pack = null;
        for (Pack p : ((SVApplication) getApplication()).packs) {
            if (p.getId() == packId) {
                pack = p;
                break;
            }
        }
        final Pack purchasedPack = pack;
        // On success the same Pack object the adapters read is marked, so a refresh hides its paid
        // badges.
        BillingStore.getInstance(this).purchase(this, pack.getSku(), new BillingStore.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String sku, boolean purchased) {
                if (purchased) {
                    purchasedPack.setPurchased(true);
                    hasPurchases = true;
                    hasPurchasedPack = true;
                    updateShownFragment();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.purchase_not_completed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void removeAds() {
        // Uses the SKU from the start response; success sets only hasPurchases, which stops
        // interstitials.
        BillingStore.getInstance(this).purchase(this, removeAdsSku, new BillingStore.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String sku, boolean purchased) {
                if (purchased) {
                    hasPurchases = true;
                    updateShownFragment();
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.purchase_not_completed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Ads

    public void showAdsDialog() {
        // A new dialog and adapter are made on each call; adsAdapter is kept so onRewarded can
        // redraw its rows.
        adsDialog = new Dialog(this);
        adsDialog.setTitle(R.string.unlock_with_ad);
        ListView listView = new ListView(this);
        adsAdapter = new PackAdAdapter(this);
        listView.setAdapter(adsAdapter);
        adsDialog.setContentView(listView);
        adsDialog.show();
    }

    public void showAd(long packId) {
        // Stored even when no video is ready, and replaced by the next call.
        adPackId = packId;
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        } else {
            Toast.makeText(this, getString(R.string.no_ad_available), Toast.LENGTH_SHORT).show();
        }
    }

    public void showInterstitialAd() {
        // hasPurchases is tested first, so after any purchase no interstitial shows, even a loaded
        // one.
        if (!hasPurchases && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    void loadRewardedVideoAd() {
        // A new AdRequest is built for each load; results come back through the listener methods
        // below.
        rewardedVideoAd.loadAd(REWARDED_AD_UNIT_ID, new AdRequest.Builder().build());
    }

    @Override
    public void onRewarded(RewardItem reward) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The flag is stored under a per-pack key, for example AD_PACK_5 for pack 5;
        // WallpaperAdapter only checks that the key exists.
        editor.putBoolean(String.format(Locale.getDefault(), "AD_PACK_%d", adPackId), true);
        editor.apply();

        // Null when the ads dialog was never opened.
        if (adsAdapter != null) {
            adsAdapter.notifyDataSetChanged();
        }
        // Pack and collection screens redraw only their ad state; any other screen gets its full
        // updateUI.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        if (fragment instanceof PackWallpapersFragment) {
            ((PackWallpapersFragment) fragment).updateAdUi();
        } else if (fragment instanceof CollectionsFragment) {
            ((CollectionsFragment) fragment).updateAdUi();
        } else {
            updateShownFragment();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A shown ad is used up; load the next one.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Only logged; the next load is started after a rewarded video closes.
        Log.v(TAG, "Rewarded video ad failed to load: " + errorCode);
    }
}
