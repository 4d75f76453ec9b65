/*
 * Robolectric checks of the app's main navigation: each test starts MainActivity with startApp,
 * clicks real views and waits with waitFor until screens and their grids have settled in
 * main_frame. The static helpers chain together. go() switches screens, openPack() goes through
 * Collections to one pack, openPreview() taps a grid thumbnail, and item() scrolls so a row's view
 * exists before it is read. Several tests start the activity two or three times in a row to check
 * what survives a restart, so each later start depends on what the one before it saved.
 */
package com.belsania.screensprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.fragment.AllWallpapersFragment;
import com.belsania.screensprofree.fragment.CategoriesFragment;
import com.belsania.screensprofree.fragment.CollectionsFragment;
import com.belsania.screensprofree.fragment.FavoriteFragment;
import com.belsania.screensprofree.fragment.PackWallpapersFragment;
import com.belsania.screensprofree.fragment.SingleWallpaperFragment;
import com.belsania.screensprofree.model.Wallpaper;
import com.belsania.screensprofree.service.MovieLiveWallpaperService;
import com.belsania.screensprofree.utility.SharedVariables;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppShellTest extends AppTestBase {

    // Small steps shared with PurchasesTest.

    /** The laid-out view of a grid's or list's item, scrolled into sight. */
    static View item(final AbsListView list, final int position) {
        // setSelection only requests the scroll; the wait lets layout place the row before it is
        // read.
        list.setSelection(position);
        waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        // Children hold only the visible rows, so the index is offset: with row 4 first on screen,
        // position 5 is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static GridView grid(Fragment fragment) {
        // Valid only once the fragment's view exists; before that getView() is null.
        return (GridView) fragment.getView().findViewById(R.id.gridView);
    }

    /** Clicks a view of the shown screen and waits for main_frame to show the given screen. */
    static <T extends Fragment> T go(MainActivity activity, int id, final Class<T> screen) {
        shown(activity).getView().findViewById(id).performClick();
        // Waits for both the type and a created view, since callers read views of the result
        // straight away.
        waitFor(() -> screen.isInstance(shown(activity)) && shown(activity).getView() != null);
        return screen.cast(shown(activity));
    }

    /** Collections tab, then the cover of the pack at that position; waits for its wallpapers. */
    static PackWallpapersFragment openPack(MainActivity activity, int position, int wallpapers) {
        CollectionsFragment collections = go(activity, R.id.layoutCollections, CollectionsFragment.class);
        // Four packs must be in the grid before a position is picked.
        waitFor(() -> grid(collections).getCount() == 4);
        item(grid(collections), position).findViewById(R.id.imageCover).performClick();
        // The wallpaper count is checked as well, so a grid that is still loading doesn't pass.
        waitFor(() -> shown(activity) instanceof PackWallpapersFragment && gridCount(activity) == wallpapers);
        return (PackWallpapersFragment) shown(activity);
    }

    /** Taps a thumbnail of the grid, as WallpaperAdapter's tap opens the preview. */
    static SingleWallpaperFragment openPreview(MainActivity activity, int position) {
        // The grid is taken from whatever screen is shown at that moment.
        item(grid(shown(activity)), position).findViewById(R.id.imageThumbnail).performClick();
        waitFor(() -> shown(activity) instanceof SingleWallpaperFragment && shown(activity).getView() != null);
        return (SingleWallpaperFragment) shown(activity);
    }

    @Test
    public void categoriesFillTheSlidingMenuWithAllFirstAndHomeTogglesIt() {
        MainActivity activity = startApp();

        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        // The category list lives in menu_frame, not main_frame.
        assertTrue(menu instanceof CategoriesFragment);
        // menu_frame must sit directly inside the sliding menu.
        assertSame(activity.getSlidingMenu(), activity.findViewById(R.id.menu_frame).getParent());
        assertFalse(activity.getSlidingMenu().isMenuShowing());

        // clickMenuItem returns true only when the activity handled home.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        ListView list = (ListView) menu.getView().findViewById(R.id.listView);
        // One header row and five categories: the heading is row 0, All is row 1 and the last
        // category is row 5.
        assertEquals(1 + 5, list.getCount());
        assertEquals("Categories", text(item(list, 0), R.id.textCategory));
        assertEquals("All", text(item(list, 1), R.id.textCategory));
        assertEquals("Urban", text(item(list, 5), R.id.textCategory));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void collectionsShowEachPackStateAndCoverAndViewOpenThePack() {
        MainActivity activity = startApp();
        CollectionsFragment collections = go(activity, R.id.layoutCollections, CollectionsFragment.class);
        GridView grid = grid(collections);
        waitFor(() -> grid.getCount() == 4);

        // Position 1 is a free pack, so it shows a Free label and no buy button.
        View free = item(grid, 1);
        assertEquals("City Nights", text(free, R.id.textTitle));
        assertEquals("6 Live Wallpapers", text(free, R.id.textNumber));
        assertEquals("Free", text(free, R.id.textStatus));
        assertFalse(visible(free, R.id.buttonBuy));
        // Position 3 is paid, so it shows no status text and the button carries the price.
        View paid = item(grid, 3);
        assertFalse(visible(paid, R.id.textStatus));
        assertEquals("Buy 1.99", text(paid, R.id.buttonBuy));

        // The cover keeps Collections on the back stack; View does not.
        paid.findViewById(R.id.imageCover).performClick();
        waitFor(() -> shown(activity) instanceof PackWallpapersFragment && gridCount(activity) == 8);
        assertEquals("Fire and Ice", text(shown(activity).getView(), R.id.textTitle));
        assertTrue(visible(shown(activity).getView(), R.id.buttonBuyNow));
        // Back returns to Collections only because the cover pushed a back entry.
        activity.onBackPressed();
        waitFor(() -> shown(activity) instanceof CollectionsFragment && shown(activity).getView() != null);

        // The View button on the free pack replaces the screen without adding a back entry.
        item(grid(shown(activity)), 1).findViewById(R.id.buttonView).performClick();
        waitFor(() -> shown(activity) instanceof PackWallpapersFragment && gridCount(activity) == 6);
        assertEquals("City Nights", text(shown(activity).getView(), R.id.textTitle));
        assertFalse(visible(shown(activity).getView(), R.id.buttonBuyNow));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void favouritesAreKeptAcrossRestartsAndRemovedOnlyAfterYes() {
        MainActivity first = startApp();
        SingleWallpaperFragment preview = openPreview(first, 0);
        // The heart on the preview of the wallpaper at position 0 adds the first favourite.
        preview.getView().findViewById(R.id.buttonFavorite).performClick();
        // A second one added as the preview adds it.
        Fragment all = first.getSupportFragmentManager().findFragmentByTag("AllWallpapersFragment");
        first.favoriteWallpapers.add(0, (Wallpaper) grid(all).getItemAtPosition(1));
        first.saveFavorites();

        MainActivity second = startApp();
        assertEquals(2, second.favoriteWallpapers.size());
        // Newest first: id 2, inserted at index 0, comes ahead of id 1.
        assertEquals(2, second.favoriteWallpapers.get(0).getId());
        assertEquals(1, second.favoriteWallpapers.get(1).getId());
        assertEquals("Ocean Waves", second.favoriteWallpapers.get(1).getTitle());

        assertTrue(shadowOf(second).clickMenuItem(MainActivity.MENU_FAVORITES));
        waitFor(() -> shown(second) instanceof FavoriteFragment && gridCount(second) == 2);
        GridView grid = grid(shown(second));
        // The heart in Favourites only opens the Yes/No controls; nothing is removed yet.
        item(grid, 0).findViewById(R.id.buttonFavorite).performClick();
        waitFor(() -> visible(item(grid, 0), R.id.layoutControl));
        // No closes the controls and keeps both favourites.
        item(grid, 0).findViewById(R.id.buttonNo).performClick();
        waitFor(() -> !visible(item(grid, 0), R.id.layoutControl));
        assertEquals(2, grid.getCount());

        item(grid, 0).findViewById(R.id.buttonFavorite).performClick();
        waitFor(() -> visible(item(grid, 0), R.id.layoutControl));
        // Yes removes the first entry (id 2), leaving id 1 with its controls closed.
        item(grid, 0).findViewById(R.id.buttonYes).performClick();
        waitFor(() -> grid.getCount() == 1);
        assertEquals(1, ((Wallpaper) grid.getItemAtPosition(0)).getId());
        assertFalse(visible(item(grid, 0), R.id.layoutControl));

        // The removal is kept too.
        MainActivity third = startApp();
        assertEquals(1, third.favoriteWallpapers.size());
        assertEquals(1, third.favoriteWallpapers.get(0).getId());
    }

    @Test
    public void theChooserNamesTheMovieWallpaperService() {
        MainActivity activity = startApp();
        // A device with the live wallpaper picker.
        ResolveInfo picker = new ResolveInfo();
        // Registers a picker activity so the live-wallpaper action resolves on the test device.
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.wallpaper.livepicker";
        picker.activityInfo.name = "com.android.wallpaper.livepicker.LiveWallpaperChange";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER), picker);

        activity.openLiveWallpaperChooser();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        ComponentName service = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        // The extra must name this app's MovieLiveWallpaperService.
        assertEquals(new ComponentName(activity, MovieLiveWallpaperService.class), service);
    }

    @Test
    public void anInstallReopensItsListAndPreviewOnceWithoutAnInterstitial() {
        MainActivity first = startApp();
        openPack(first, 2, 10);
        // The tap saves the list; the install saves the wallpaper and the time.
        openPreview(first, 1).saveLastWallpaper();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> second.getSupportFragmentManager().findFragmentByTag("SingleWallpaperFragment") != null
                && shown(second).getView() != null);
        Fragment preview = shown(second);
        assertTrue(preview instanceof SingleWallpaperFragment);
        // The default of true makes a missing flag fail, so the restored preview must carry false.
        assertFalse(preview.getArguments().getBoolean("shouldShowAd", true));
        assertEquals("Nebula Drift", text(preview.getView(), R.id.textWallpaperTitle));
        // The preview index and the shared list come back as saved: item 1 of 10.
        assertEquals(1, SharedVariables.videoIndex);
        assertEquals(10, SharedVariables.wallpapers.size());

        Fragment list = second.getSupportFragmentManager().findFragmentByTag("PackWallpapersFragment");
        // The pack screen under the preview takes its 10 wallpapers from storage.
        assertTrue(list.getArguments().getBoolean("shouldLoadFromStorage"));
        assertEquals(10, grid(list).getCount());
        assertEquals("Deep Space", text(list.getView(), R.id.textTitle));
        // One back entry, so Back from the preview lands on the pack list.
        assertEquals(1, second.getSupportFragmentManager().getBackStackEntryCount());

        MainActivity third = startApp();
        // The third start shows All wallpapers with an empty back stack, so the restore happened
        // only once.
        assertTrue(shown(third) instanceof AllWallpapersFragment);
        assertEquals(0, third.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void thePaidBadgeFollowsThePackAndAHiddenGridIgnoresTaps() {
        MainActivity activity = startApp();
        // All wallpapers' first page is the free pack.
        assertFalse(visible(item(grid(shown(activity)), 0), R.id.imageNotFree));

        PackWallpapersFragment pack = openPack(activity, 2, 10);
        GridView grid = grid(pack);
        assertFalse(visible(item(grid, 0), R.id.imageNotFree)); // 21 is promoted
        // Position 1 carries the paid badge.
        assertTrue(visible(item(grid, 1), R.id.imageNotFree));

        // Opening the preview covers the pack grid, but its views can still be reached.
        openPreview(activity, 1);
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        item(grid, 3).findViewById(R.id.imageThumbnail).performClick();
        waitFor(() -> true);
        // The tap on position 3 changed nothing: the selection is still 22, the wallpaper opened
        // at position 1, and no back entry was added.
        assertEquals(22, SharedVariables.selectedWallpaper.getId());
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
