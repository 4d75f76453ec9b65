/*
 * Drives the app's purchase paths through BillingStore. BillingStore answers each purchase by
 * posting onPurchaseFinished on the main looper, so every check after a click first waits with
 * waitFor. A sku that is not owned comes back unbought: a toast appears, and neither the pack nor
 * hasPurchases changes. A sku marked with setOwnedForTest before the click comes back bought, and
 * the pack then shows as purchased on the collections, pack and purchases screens while the banner
 * stops. A rewarded ad from the ads dialog unlocks a pack without making it purchased.
 */
package com.belsania.screensprofree;

import static com.belsania.screensprofree.AppShellTest.go;
import static com.belsania.screensprofree.AppShellTest.grid;
import static com.belsania.screensprofree.AppShellTest.item;
import static com.belsania.screensprofree.AppShellTest.openPack;
import static com.belsania.screensprofree.AppShellTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.android.vending.billing.BillingStore;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.fragment.AllWallpapersFragment;
import com.belsania.screensprofree.fragment.CollectionsFragment;
import com.belsania.screensprofree.fragment.PackWallpapersFragment;
import com.belsania.screensprofree.fragment.PurchasesFragment;
import com.belsania.screensprofree.fragment.RemoveAdsFragment;
import com.belsania.screensprofree.model.Pack;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PurchasesTest extends AppTestBase {

    /**
     * Toast text expected whenever the store reports a purchase as not bought.
     */
    static final String NOT_COMPLETED = "The purchase was not completed.";

    /**
     * Reads the pack at this position of the application's pack list. The tests pair
     * pack(activity, 2) with item 2 of the collections grid.
     */
    static Pack pack(MainActivity activity, int index) {
        return ((SVApplication) activity.getApplication()).packs.get(index);
    }

    @Test
    public void buyAndUpgradeReachTheStoreAndLeaveEverythingUnpaid() {
        MainActivity activity = startApp();
        CollectionsFragment collections = go(activity, R.id.layoutCollections, CollectionsFragment.class);
        GridView grid = grid(collections);
        // The grid fills after the screen opens, so the test waits for all four packs before
        // reading an item.
        waitFor(() -> grid.getCount() == 4);
        assertEquals("Buy 0.99", text(item(grid, 2), R.id.buttonBuy));

        // Nothing is owned in this application's store, so purchase posts purchased == false.
        // Waiting for the first toast lets that posted callback run.
        item(grid, 2).findViewById(R.id.buttonBuy).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(NOT_COMPLETED, ShadowToast.getTextOfLatestToast());
        assertFalse(pack(activity, 2).isPurchased());
        assertEquals("Buy 0.99", text(item(grid, 2), R.id.buttonBuy));

        // The remove-ads screen, opened as the free download's Remove Ads button opens it.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_frame, new RemoveAdsFragment(), "RemoveAdsFragment").addToBackStack("RemoveAdsFragment").commit();
        // The transaction commits later, so the test waits until the top fragment is the
        // remove-ads screen and has its view.
        waitFor(() -> shown(activity) instanceof RemoveAdsFragment && shown(activity).getView() != null);
        View removeAds = shown(activity).getView();
        assertEquals("Remove all ads for $1.99", text(removeAds, R.id.textRemoveAds));
        removeAds.findViewById(R.id.buttonUpgrade).performClick();
        // The count reaches 2 because the toast from the earlier Buy click is still counted.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(NOT_COMPLETED, ShadowToast.getTextOfLatestToast());
        // The upgrade path also ends unbought, so the activity still records no purchases.
        assertFalse(activity.hasPurchases);
    }

    @Test
    public void anOwnedPackBoughtShowsAsPurchasedOnEveryScreenAndStopsTheBanner() {
        MainActivity activity = startApp();
        // Before any purchase, the first screen's banner has asked for an ad.
        assertTrue(((AdView) shown(activity).getView().findViewById(R.id.adView)).isLoadRequested());

        View purchases = go(activity, R.id.layoutPurchases, PurchasesFragment.class).getView();
        // With nothing owned, the purchases screen shows its empty text instead of the grid.
        assertTrue(visible(purchases, R.id.textNoPurchases));
        assertFalse(visible(purchases, R.id.gridView));
        CollectionsFragment collections = go(activity, R.id.buttonBrowse, CollectionsFragment.class);
        GridView grid = grid(collections);
        waitFor(() -> grid.getCount() == 4);

        // purchase reads ownership when it is called and posts that answer, so the sku must be
        // owned before the click. Marking it afterwards would not change this callback.
        BillingStore.getInstance(activity.getApplication()).setOwnedForTest("pack_space");
        item(grid, 2).findViewById(R.id.buttonBuy).performClick();
        waitFor(() -> pack(activity, 2).isPurchased());
        // The row is redrawn after the pack flag changes, so its status text needs its own wait.
        waitFor(() -> "Purchased".equals(text(item(grid, 2), R.id.textStatus)));
        assertFalse(visible(item(grid, 2), R.id.buttonBuy));
        // A bought answer shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // The pack screen of a bought pack shows no Buy Now button and no not-free mark on its
        // wallpapers.
        PackWallpapersFragment packScreen = openPack(activity, 2, 10);
        assertFalse(visible(packScreen.getView(), R.id.buttonBuyNow));
        assertFalse(visible(item(grid(packScreen), 1), R.id.imageNotFree));

        purchases = go(activity, R.id.layoutPurchases, PurchasesFragment.class).getView();
        assertFalse(visible(purchases, R.id.textNoPurchases));
        assertFalse(visible(purchases, R.id.buttonBrowse));
        GridView owned = (GridView) purchases.findViewById(R.id.gridView);
        assertEquals(1, owned.getCount());
        assertEquals("Deep Space", text(item(owned, 0), R.id.textTitle));
        assertEquals("Purchased", text(item(owned, 0), R.id.textStatus));

        // With a pack bought, the all-wallpapers banner is hidden and has not requested an ad.
        View all = go(activity, R.id.layoutWallpapers, AllWallpapersFragment.class).getView();
        AdView banner = (AdView) all.findViewById(R.id.adView);
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(banner.isLoadRequested());
    }

    @Test
    public void theAdsDialogListsPaidPacksAndARewardUnlocksThePack() {
        MainActivity activity = startApp();
        PackWallpapersFragment packScreen = openPack(activity, 2, 10);
        View how = packScreen.getView().findViewById(R.id.buttonHow);
        // The How button may be hidden on this screen; in that case the dialog is opened directly,
        // so the test still reaches it.
        if (how.isShown()) {
            how.performClick();
        } else {
            activity.showAdsDialog();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        assertEquals("Deep Space", text(item(list, 0), R.id.textPackTitle));
        assertEquals("Fire and Ice", text(item(list, 1), R.id.textPackTitle));

        // The stand-in never loads an ad: the test rewards the pack the button asked for.
        item(list, 0).findViewById(R.id.buttonViewAd).performClick();
        // The reward names no pack, only type "pack" and amount 1, so the app must credit the pack
        // whose View Ad button was clicked just before.
        activity.onRewarded(new RewardItem() {
            public String getType() {
                return "pack";
            }

            public int getAmount() {
                return 1;
            }
        });
        // The unlock is written within onRewarded itself, so this check needs no wait, unlike the
        // row update below.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("AD_PACK_3", false));
        waitFor(() -> visible(item(list, 0), R.id.imageRewarded));
        assertFalse(visible(item(list, 0), R.id.buttonViewAd));
        // Only the rewarded row changes; the other pack can still be unlocked by an ad.
        assertTrue(visible(item(list, 1), R.id.buttonViewAd));
        dialog.dismiss();

        CollectionsFragment collections = go(activity, R.id.layoutCollections, CollectionsFragment.class);
        waitFor(() -> grid(collections).getCount() == 4);
        // A rewarded pack reads "Unlocked", not "Purchased", and loses its Buy button, while the
        // next pack keeps its own.
        assertEquals("Unlocked", text(item(grid(collections), 2), R.id.textStatus));
        assertFalse(visible(item(grid(collections), 2), R.id.buttonBuy));
        assertTrue(visible(item(grid(collections), 3), R.id.buttonBuy));
        // Unlocking by reward leaves isPurchased false, so a reward is kept apart from a purchase.
        assertFalse(pack(activity, 2).isPurchased());

        // The pack screen treats an unlocked pack like a bought one.
        packScreen = openPack(activity, 2, 10);
        assertFalse(visible(packScreen.getView(), R.id.buttonBuyNow));
        assertFalse(visible(item(grid(packScreen), 1), R.id.imageNotFree));
    }
}
