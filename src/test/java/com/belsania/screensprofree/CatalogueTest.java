/*
 * Drives the app under Robolectric to check the paged grids for all wallpapers, a category, a pack
 * and a search, along with the pack dropdown and the Buy Now button. Each test starts through
 * startApp, then taps, scrolls and clicks menu items, and uses waitFor until the shown fragment or
 * the grid count matches. Paging is observed through the "TAG" log: a list response logged there
 * contains "num_results", so counting those messages tells whether a scroll sent a request.
 * Failures are injected with CatalogueServer.failNext and seen as logged "HTTP status 503"
 * messages. The counts 12, 24, 36 and 38 show pages of 12.
 */
package com.belsania.screensprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.fragment.AllWallpapersFragment;
import com.belsania.screensprofree.fragment.CategoryWallpapersFragment;
import com.belsania.screensprofree.fragment.CollectionsFragment;
import com.belsania.screensprofree.fragment.PackWallpapersFragment;
import com.belsania.screensprofree.fragment.SearchWallpapersFragment;
import com.belsania.screensprofree.model.Pack;
import com.belsania.screensprofree.model.Wallpaper;
import com.belsania.screensprofree.utility.SharedVariables;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.server.CatalogueServer;

/** The paged grids (all, pack, category, search), their dropdowns and paging rules. */
public class CatalogueTest extends AppTestBase {

    @Test
    public void allWallpapersPageToAll38AndTheDropdownOpensThePackItShows() {
        MainActivity activity = startApp();

        // Each scroll to the end adds one page of 12, and the last page holds the remaining 2 of
        // 38; pageTo waits for the exact count, so a wrong page size times out.
        pageTo(activity, 24);
        pageTo(activity, 36);
        pageTo(activity, 38);
        // The last page was short, so one more scroll to the end must send no request.
        assertNoRequestOnScroll(activity);
        assertEquals("38 Live Wallpapers", text(activity, R.id.textNumber));

        // Dropdown row 2 is City Nights, which is packs index 1, so row 0 is All and row i is pack
        // index i - 1; rows 4 and 1 below follow the same rule.
        assertEquals("City Nights", clickRow(openDropdown(activity), 2));
        // City Nights has only 6 wallpapers, fewer than a page, so a single response fills its
        // grid.
        waitFor(() -> shown(activity) instanceof PackWallpapersFragment && gridCount(activity) == 6);
        // assertSame checks that the selected pack is the application's own Pack object, not a
        // copy.
        assertSame(packs(activity).get(1), SharedVariables.selectedPack);
        assertEquals("City Nights", text(activity, R.id.textTitle));
    }

    @Test
    public void packGridFromCollectionsPagesAndItsDropdownSwitchesPacks() {
        MainActivity activity = startApp();

        // Ocean Dreams is pack index 0; its grid first shows 12 of its 14 wallpapers, then a
        // second page of 2.
        openPack(activity, 0, R.id.buttonView);
        assertEquals("Ocean Dreams", text(activity, R.id.textTitle));
        assertEquals(12, gridCount(activity));
        pageTo(activity, 14);
        assertNoRequestOnScroll(activity);

        assertEquals("Fire and Ice (1.99)", clickRow(openDropdown(activity), 4));
        // The grid empties at once while the new pack loads.
        assertEquals(0, grid(activity).getCount());
        waitFor(() -> gridCount(activity) == 8);
        assertEquals("Fire and Ice", text(activity, R.id.textTitle));
        // Item 3 having id 34 shows that the grid holds the new pack's wallpapers and not
        // leftovers from Ocean Dreams.
        assertEquals(34, ((Wallpaper) grid(activity).getAdapter().getItem(3)).getId());
        // Pack index 3 is priced, so the button shows with its price in this label format.
        assertEquals(View.VISIBLE, buyNow(activity).getVisibility());
        assertEquals("$1.99-BUY NOW", buyNow(activity).getText().toString());

        // Row 0 leaves the pack for the all-wallpapers grid, which starts again at the first page
        // of 12 out of 38.
        assertEquals("All", clickRow(openDropdown(activity), 0));
        waitFor(() -> shown(activity) instanceof AllWallpapersFragment && gridCount(activity) == 12);
        assertEquals("38 Live Wallpapers", text(activity, R.id.textNumber));
    }

    @Test
    public void buyNowShowsOnlyForAPackNotFreeNotPurchasedNotRewarded() {
        // The pack is marked owned before the app starts.
        BillingStore.getInstance(RuntimeEnvironment.getApplication()).setOwnedForTest("pack_space");
        MainActivity activity = startApp();

        // Pack indexes 0 and 2 hide the button, while pack index 3 shows it with its price.
        openPack(activity, 0, R.id.imageCover);
        assertEquals(View.GONE, buyNow(activity).getVisibility());
        openPack(activity, 2, R.id.imageCover);
        assertEquals("Deep Space", text(activity, R.id.textTitle));
        assertEquals(View.GONE, buyNow(activity).getVisibility());
        openPack(activity, 3, R.id.imageCover);
        assertEquals(View.VISIBLE, buyNow(activity).getVisibility());
        assertEquals("1.99 - BUY NOW", buyNow(activity).getText().toString());

        // commit writes synchronously, so the flag is stored before the pack is opened again; with
        // AD_PACK_4 set, pack index 3 hides the button.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("AD_PACK_4", true).commit();
        openPack(activity, 3, R.id.imageCover);
        assertEquals("Fire and Ice", text(activity, R.id.textTitle));
        assertEquals(View.GONE, buyNow(activity).getVisibility());
    }

    @Test
    public void categoriesOpenTheirPagedGridAndAllOpensAllWallpapers() {
        MainActivity activity = startApp();
        ListView list = categories(activity);

        // The list has a header row: category index i sits at position i + 1.
        assertEquals("Nature", clickRow(list, 2));
        // Nature has 16 wallpapers: a page of 12, then a page of 4.
        waitFor(() -> shown(activity) instanceof CategoryWallpapersFragment && gridCount(activity) == 12);
        assertEquals("Nature", text(activity, R.id.textTitle));
        assertEquals("16 Live Wallpapers", text(activity, R.id.textNumber));
        pageTo(activity, 16);
        assertNoRequestOnScroll(activity);

        // Position 1, category index 0, opens the all-wallpapers grid; reaching 24 proves it pages
        // the full list and not the 16 of the category.
        assertEquals("All", clickRow(list, 1));
        waitFor(() -> shown(activity) instanceof AllWallpapersFragment && gridCount(activity) == 12);
        pageTo(activity, 24);
    }

    @Test
    public void searchShowsResultsANewKeywordReplacesThemAndTheDropdownOpensItsPack() {
        MainActivity activity = startApp();

        // "ocean" matches 4 wallpapers, fewer than a page, so the grid holds them all.
        search(activity, "ocean");
        waitFor(() -> shown(activity) instanceof SearchWallpapersFragment && gridCount(activity) == 4);
        assertEquals("4 Live Wallpapers", text(activity, R.id.textNumber));
        assertEquals("Search Results", text(activity, R.id.textTitle));
        // Kept so that the next search can be checked to reuse this same fragment.
        Fragment results = shown(activity);

        // A second keyword reloads the results in place: the assertSame below checks that no new
        // fragment replaced them.
        search(activity, "neon");
        waitFor(() -> gridCount(activity) == 2);
        assertSame(results, shown(activity));
        assertEquals("neon", SharedVariables.currentKeyword);
        assertEquals(19, ((Wallpaper) grid(activity).getAdapter().getItem(1)).getId());
        assertEquals("2 Live Wallpapers", text(activity, R.id.textNumber));

        // From the search results, dropdown row 1 opens Ocean Dreams, pack index 0, whose first
        // page is 12 of 14.
        assertEquals("Ocean Dreams", clickRow(openDropdown(activity), 1));
        waitFor(() -> shown(activity) instanceof PackWallpapersFragment && gridCount(activity) == 12);
        assertSame(packs(activity).get(0), SharedVariables.selectedPack);

        search(activity, "ocean");
        waitFor(() -> shown(activity) instanceof SearchWallpapersFragment && gridCount(activity) == 4);
        // A priced pack opens from the search dropdown too: row 4 is pack index 3, with 8
        // wallpapers.
        assertEquals("Fire and Ice (1.99)", clickRow(openDropdown(activity), 4));
        waitFor(() -> shown(activity) instanceof PackWallpapersFragment && gridCount(activity) == 8);
        assertSame(packs(activity).get(3), SharedVariables.selectedPack);
    }

    @Test
    public void aFullPageAsksOnceMoreAndAnErrorLeavesTheGridAsItWas() {
        MainActivity activity = startApp();

        // "f" matches exactly 12 names: a full first page, so scrolling asks for a second one.
        search(activity, "f");
        waitFor(() -> shown(activity) instanceof SearchWallpapersFragment && gridCount(activity) == 12);
        // The count is taken before the scroll, so the wait below sees exactly one more response.
        int before = listResponses();
        scrollToEnd(activity);
        waitFor(() -> listResponses() == before + 1);
        // The extra page comes back empty; the grid keeps 12 and stops asking, so an empty page
        // ends paging the same way a short page does.
        assertTrue(lastListResponse().contains("\"wallpapers\":[]"));
        assertEquals(12, gridCount(activity));
        assertNoRequestOnScroll(activity);

        // Pack id 999 is one the server doesn't know; its error response is logged with "Unknown
        // pack 999".
        SharedVariables.selectedPack = new Pack(999, "Missing", "", true, "", 0, false);
        // The fragment is put in by hand after setting selectedPack, under the same tag that
        // restartAfterInstall checks for.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_frame, new PackWallpapersFragment(), "PackWallpapersFragment").commit();
        waitFor(() -> logged("Unknown pack 999") > 0);
        // After the error, the fragment stays, the grid stays empty, the title still comes from
        // the Pack object, no dialog is left showing, and a scroll sends no request.
        assertTrue(shown(activity) instanceof PackWallpapersFragment);
        assertEquals(0, gridCount(activity));
        assertEquals("Missing", text(activity, R.id.textTitle));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNoRequestOnScroll(activity);
    }

    @Test
    public void aLaterPageThatFailsIsAskedForAgainOnTheNextScroll() {
        MainActivity activity = startApp();
        // All wallpapers total 38, with one page failing on the way.
        failThenPageToAll(activity, "/api/wallpapers", 38);

        clickRow(categories(activity), 2);
        waitFor(() -> shown(activity) instanceof CategoryWallpapersFragment && gridCount(activity) == 12);
        // Nature totals 16.
        failThenPageToAll(activity, "/api/category", 16);

        openPack(activity, 0, R.id.buttonView);
        // Ocean Dreams totals 14.
        failThenPageToAll(activity, "/api/pack", 14);

        // "o" matches 28 wallpapers, paged as 12, 12 and 4.
        search(activity, "o");
        waitFor(() -> shown(activity) instanceof SearchWallpapersFragment && gridCount(activity) == 12);
        failThenPageToAll(activity, "/api/search", 28);
    }

    @Test
    public void aRestoredListOfFullPagesPagesOnAndItsDropdownWorks() {
        // The list is restored from each of the four list kinds in turn; each restored list shows
        // only its first page of 12 and must still page on.
        final MainActivity all = restartAfterInstall(startApp(), "AllWallpapersFragment");
        pageTo(all, 24);

        clickRow(categories(all), 2);
        waitFor(() -> shown(all) instanceof CategoryWallpapersFragment && gridCount(all) == 12);
        final MainActivity category = restartAfterInstall(all, "CategoryWallpapersFragment");
        // The restored category grid keeps its title and its total of 16, and its dropdown still
        // switches packs.
        assertEquals("Nature", text(category, R.id.textTitle));
        pageTo(category, 16);
        assertEquals("City Nights", clickRow(openDropdown(category), 2));
        waitFor(() -> shown(category) instanceof PackWallpapersFragment && gridCount(category) == 6);

        openPack(category, 0, R.id.buttonView);
        final MainActivity pack = restartAfterInstall(category, "PackWallpapersFragment");
        pageTo(pack, 14);

        search(pack, "o");
        waitFor(() -> shown(pack) instanceof SearchWallpapersFragment && gridCount(pack) == 12);
        final MainActivity search = restartAfterInstall(pack, "SearchWallpapersFragment");
        // 24 is the second page of the 28 results for "o".
        pageTo(search, 24);
    }

    // Helpers

    private static GridView grid(MainActivity activity) {
        // Expects a fragment with a view in main_frame; callers wait for that first.
        return (GridView) shown(activity).getView().findViewById(R.id.gridView);
    }

    private static String text(MainActivity activity, int id) {
        return text(shown(activity).getView(), id);
    }

    private static TextView buyNow(MainActivity activity) {
        return (TextView) shown(activity).getView().findViewById(R.id.buttonBuyNow);
    }

    private static ArrayList<Pack> packs(MainActivity activity) {
        // The order of this list matches the dropdown rows offset by one and the cards in
        // Collections.
        return ((SVApplication) activity.getApplication()).packs;
    }

    /** Scrolls the shown grid to its last item; the GridView then calls the fragment's onScroll. */
    private static void scrollToEnd(MainActivity activity) {
        GridView grid = grid(activity);
        // Selecting the last index brings the grid's end into view, and idling the main looper
        // lets the layout and the scroll callback run before returning.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView categories(MainActivity activity) {
        // The category list lives in menu_frame, apart from the grid in main_frame.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(R.id.listView);
    }

    /** The next page's request fails once; the grid then pages on to total, missing no page. */
    private static void failThenPageToAll(MainActivity activity, String path, int total) {
        // The error count is read before the scroll, so the wait sees the one failure this call
        // causes.
        CatalogueServer.failNext(path);
        int errors = logged("HTTP status 503");
        scrollToEnd(activity);
        waitFor(() -> logged("HTTP status 503") == errors + 1);
        // The failed page was never added, so the first pass asks for it again; 38 from 12 goes
        // 24, 36, 38, and min keeps the last step at total.
        while (gridCount(activity) < total) {
            pageTo(activity, Math.min(gridCount(activity) + 12, total));
        }
        assertNoRequestOnScroll(activity);
    }

    /** Taps the first thumbnail, saves it as an install does, starts the app again and shows the restored list. */
    private static MainActivity restartAfterInstall(MainActivity activity, String tag) {
        AppShellTest.openPreview(activity, 0).saveLastWallpaper();
        // startApp isn't used again: permissions are already granted, and this wait is for the
        // restored preview, not for a grid.
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("SingleWallpaperFragment") != null);
        // Popping the preview off the back stack at once makes the list fragment beneath it the
        // shown one for the checks below.
        again.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(tag, shown(again).getTag());
        assertEquals(12, gridCount(again));
        return again;
    }

    private static void pageTo(MainActivity activity, int count) {
        scrollToEnd(activity);
        waitFor(() -> gridCount(activity) == count);
    }

    /** Messages logged under "TAG" that contain part: the grids log each response they get there. */
    private static int logged(String part) {
        // Counts matching messages, not distinct responses, so both response and error counts grow
        // by one per logged message.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            if (item.msg.contains(part)) n++;
        }
        return n;
    }

    private static int listResponses() {
        return logged("\"num_results\"");
    }

    private static String lastListResponse() {
        // The last match wins; the result is empty when no list response has been logged.
        String last = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            if (item.msg.contains("\"num_results\"")) last = item.msg;
        }
        return last;
    }

    /** A request keeps the footer loader up until its response is logged: neither means none was sent. */
    private static void assertNoRequestOnScroll(MainActivity activity) {
        int before = listResponses();
        scrollToEnd(activity);
        assertEquals(View.GONE, shown(activity).getView().findViewById(R.id.loadingView).getVisibility());
        assertEquals(before, listResponses());
    }

    private static ListView openDropdown(MainActivity activity) {
        // The tap opens a dialog, which is read as the latest one the shadow has seen.
        shown(activity).getView().findViewById(R.id.layoutCurrentPack).performClick();
        Dialog dropdown = ShadowDialog.getLatestDialog();
        assertTrue(dropdown.isShowing());
        return (ListView) dropdown.findViewById(R.id.listView);
    }

    /** Taps a row as the user would and returns the label it showed. */
    private static String clickRow(ListView list, int position) {
        // The row is built from the adapter rather than taken from the screen, so rows outside the
        // visible area can be tapped; the label is read before the click.
        View row = list.getAdapter().getView(position, null, list);
        String label = ((TextView) row.findViewById(R.id.textCategory)).getText().toString();
        // performItemClick runs the list's item-click listener with the adapter's id for that
        // position.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        return label;
    }

    /** Collections tab, then the pack card's cover or View button, as the app opens a pack. */
    private static void openPack(MainActivity activity, int index, int button) {
        shown(activity).getView().findViewById(R.id.layoutCollections).performClick();
        waitFor(() -> shown(activity) instanceof CollectionsFragment);
        GridView cards = grid(activity);
        // The card is built from the adapter, so the cover or the button carries the click
        // listener the adapter gives it.
        cards.getAdapter().getView(index, null, cards).findViewById(button).performClick();
        // Waiting also for selectedPack to be that exact Pack keeps an earlier pack's grid from
        // ending the wait too soon.
        waitFor(() -> shown(activity) instanceof PackWallpapersFragment && gridCount(activity) > 0
                && SharedVariables.selectedPack == packs(activity).get(index));
    }

    /** The action bar's search item, a keyword typed in the bar, then the search button. */
    private static void search(MainActivity activity, String keyword) {
        // The search menu item must show the search bar before the keyword can be typed.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SEARCH);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSearchBar).getVisibility());
        ((EditText) activity.findViewById(R.id.editSearch)).setText(keyword);
        activity.findViewById(R.id.buttonSearch).performClick();
        // Idling runs the work the search button posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
