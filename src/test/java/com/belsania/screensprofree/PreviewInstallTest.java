/*
 * Drives the single-wallpaper preview opened from the all-wallpapers grid: playback, cycling
 * through wallpapers, the pack dropdown, favourites, and the free and paid installs. Tests tap a
 * thumbnail through openPreview, act on the preview view, and use waitFor on the loader, the shown
 * fragment or files under external storage. An install ends with playing_video under Screenspro
 * and a started wallpaper intent, checked by assertChooserOpened, while server calls are counted
 * with CatalogueServer.count before and after. The network type is set on the shadow
 * ConnectivityManager, since an install on mobile data asks before downloading.
 */
package com.belsania.screensprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.fragment.FreeDownloadFragment;
import com.belsania.screensprofree.fragment.PackWallpapersFragment;
import com.belsania.screensprofree.fragment.PaidDownloadFragment;
import com.belsania.screensprofree.fragment.SingleWallpaperFragment;
import com.belsania.screensprofree.service.MovieLiveWallpaperService;
import com.belsania.screensprofree.surfaceview.PreviewSurfaceView;
import com.belsania.screensprofree.utility.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.server.CatalogueServer;

/** The preview, favourites from it and installs from it. */
public class PreviewInstallTest extends AppTestBase {

    // The size of the stand-in's portrait videos.
    static final long VIDEO_SIZE = 2932;

    @Test
    public void previewPlaysTheTappedWallpaperCyclesTheListAndSwitchesPacks() {
        MainActivity activity = startApp();
        String preview = storage() + "/Screenspro/Preview/preview";
        // A 2000 ms media entry for the preview path lets ShadowMediaPlayer prepare and play that
        // file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(preview), new ShadowMediaPlayer.MediaInfo(2000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer the app creates, so the test can check that exactly one plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        int previews = CatalogueServer.count("preview_wallpaper", 1);

        View view = openPreview(activity, 0);
        assertEquals("Ocean Waves", text(view, R.id.textWallpaperTitle));
        assertEquals("INSTALL", text(view, R.id.buttonInstall));
        // The preview file on disk is the downloaded video, VIDEO_SIZE bytes long.
        assertEquals(VIDEO_SIZE, new File(preview).length());
        waitFor(() -> CatalogueServer.count("preview_wallpaper", 1) == previews + 1);

        // The system creates the surface; the player then plays the preview file, looping.
        PreviewSurfaceView surface = (PreviewSurfaceView) ((ViewGroup) view.findViewById(R.id.surfaceView)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callbacks are copied first, so the loop still works if a callback adds or removes
        // one.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());

        // The arrows cycle the grid's 12 wallpapers, wrapping at both ends.
        clickAndLoad(view, R.id.buttonLeft);
        assertEquals("Whale Song", text(view, R.id.textWallpaperTitle));
        clickAndLoad(view, R.id.buttonRight);
        assertEquals("Ocean Waves", text(view, R.id.textWallpaperTitle));

        // The dropdown loads Deep Space: its promoted first wallpaper is a free demo, the next is
        // not purchased and its install button does nothing.
        int packPreviews = CatalogueServer.count("preview_pack", 3);
        view.findViewById(R.id.layoutCurrentPack).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // In this dialog, position 2 loads Deep Space; a null view is passed, so the listener uses
        // only the position and id.
        list.performItemClick(null, 2, 2);
        // Both the title and the hidden loader are awaited, so the checks below see the new pack
        // fully loaded.
        waitFor(() -> "Galaxy Spin".equals(text(view, R.id.textWallpaperTitle)) && loaded(view));
        assertEquals("Deep Space", text(view, R.id.textTitle));
        assertEquals("FREE DEMO", text(view, R.id.buttonInstall));
        waitFor(() -> CatalogueServer.count("preview_pack", 3) == packPreviews + 1);
        clickAndLoad(view, R.id.buttonRight);
        assertEquals("Nebula Drift", text(view, R.id.textWallpaperTitle));
        assertEquals("NOT PURCHASED", text(view, R.id.buttonInstall));
        // The latest dialog is saved so the test can show that tapping NOT PURCHASED opens no new
        // dialog and leaves the preview shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        view.findViewById(R.id.buttonInstall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof SingleWallpaperFragment);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // The action button opens the pack's grid.
        view.findViewById(R.id.buttonAction).performClick();
        // Deep Space's grid holds 10 wallpapers.
        waitFor(() -> shown(activity) instanceof PackWallpapersFragment && gridCount(activity) == 10);
    }

    @Test
    public void favouriteButtonAddsThenRemovesTheWallpaper() {
        MainActivity activity = startApp();
        View view = openPreview(activity, 1);

        // Position 1 is wallpaper id 2, Coral Reef; the favourites list is saved as text in
        // PREF_FAVORITES, which is "[]" once it is empty again.
        view.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(1, activity.favoriteWallpapers.size());
        assertEquals(2, activity.favoriteWallpapers.get(0).getId());
        assertTrue(favouritesSaved(activity).contains("Coral Reef"));

        view.findViewById(R.id.buttonFavorite).performClick();
        assertTrue(activity.favoriteWallpapers.isEmpty());
        assertEquals("[]", favouritesSaved(activity));
    }

    @Test
    public void freeInstallWaitsForTheCountdownThenInstallsTheDownload() {
        MainActivity activity = startApp();
        onWifi(activity);
        String url = "http://media.example/getvideo.php?density=mdpi&orientation=0&id=3";
        // The download's file name is Utils.sha1 of the URL joined with this fixed string.
        File download = new File(storage() + "/Screenspro/" + Utils.sha1(url + "4a0735c5bc98841101832c1a4754a31a"));
        File playing = new File(storage() + "/Screenspro/playing_video");
        // The count is taken before the install, so the final wait expects exactly one more call
        // for wallpaper 3.
        int installs = CatalogueServer.count("set_wallpaper", 3);

        View view = openPreview(activity, 2);
        view.findViewById(R.id.buttonInstall).performClick();
        waitFor(() -> shown(activity) instanceof FreeDownloadFragment);
        TextView remaining = (TextView) shown(activity).getView().findViewById(R.id.textTimeRemaining);

        // The download is done long before the countdown ends; nothing is installed until then.
        waitFor(() -> remaining.getText().toString().equals("6 seconds remaining"));
        assertEquals(VIDEO_SIZE, download.length());
        assertFalse(playing.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // When the countdown ends, playing_video holds the full video and the file under its
        // hashed name no longer exists.
        waitFor(() -> playing.exists());
        assertEquals(VIDEO_SIZE, playing.length());
        assertFalse(download.exists());
        assertChooserOpened(activity);
        waitFor(() -> CatalogueServer.count("set_wallpaper", 3) == installs + 1);
    }

    @Test
    public void aFailedFreeDownloadIsReportedWhenTheCountdownEnds() {
        MainActivity activity = startApp();
        onWifi(activity);
        View view = openPreview(activity, 2);

        // The free flow still runs its countdown and then returns to the preview with a toast,
        // without installing.
        CatalogueServer.failNext("/getvideo.php");
        view.findViewById(R.id.buttonInstall).performClick();
        waitFor(() -> shown(activity) instanceof FreeDownloadFragment);
        waitFor(() -> shown(activity) instanceof SingleWallpaperFragment);
        assertEquals("Loading failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(storage() + "/Screenspro/playing_video").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void paidInstallOnMobileDataAsksFirstThenDownloadsWithProgress() {
        MainActivity activity = startApp();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data makes the install ask before downloading.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // hasPurchases is set directly so that this install takes the paid path.
        activity.hasPurchases = true;
        File playing = new File(storage() + "/Screenspro/playing_video");
        int installs = CatalogueServer.count("set_wallpaper", 4);

        View view = openPreview(activity, 3);
        view.findViewById(R.id.buttonInstall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof SingleWallpaperFragment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.checkDownloadMobileData));

        // Set turns prefDownloadWifi off and goes on to the paid download.
        dialog.findViewById(R.id.buttonSet).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefDownloadWifi", true));
        waitFor(() -> shown(activity) instanceof PaidDownloadFragment);
        View paid = shown(activity).getView();
        waitFor(() -> playing.exists() && ((ProgressBar) paid.findViewById(R.id.progressBar)).getProgress() == 100);
        assertEquals(VIDEO_SIZE, playing.length());
        // The status shows sizes in MB to one decimal, so 2932 bytes reads as 0.0.
        assertEquals("0.0 / 0.0MB", text(paid, R.id.textStatus));
        assertChooserOpened(activity);
        waitFor(() -> CatalogueServer.count("set_wallpaper", 4) == installs + 1);
    }

    @Test
    public void cancelStopsThePaidDownload() {
        MainActivity activity = startApp();
        onWifi(activity);
        activity.hasPurchases = true;
        View view = openPreview(activity, 0);

        // The download task waits here until Cancel has been pressed.
        ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        // The queue holds the download task, so it runs only when polled, after Cancel.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        view.findViewById(R.id.buttonInstall).performClick();
        waitFor(() -> shown(activity) instanceof PaidDownloadFragment);
        shown(activity).getView().findViewById(R.id.buttonCancel).performClick();
        // Exactly one task was queued, so the download is the only background work here.
        assertEquals(1, tasks.size());
        tasks.poll().run();
        waitFor(() -> shown(activity) instanceof SingleWallpaperFragment);

        assertEquals("Download cancelled", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(storage() + "/Screenspro/playing_video").exists());
        String url = "http://videos.example/getvideo.php?density=mdpi&orientation=0&id=1";
        // Neither playing_video nor the file named by encryptFilename of the URL exists after the
        // cancel.
        assertFalse(new File(storage() + "/Screenspro/" + Utils.encryptFilename(url)).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedCopyIsReusedWithSaveToSd() throws Exception {
        MainActivity activity = startApp();
        onWifi(activity);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefSaveSD", true).commit();
        String url = "http://media.example/getvideo.php?density=mdpi&orientation=0&id=1";
        // The saved copy is named with encryptFilename of the URL, under Saved.
        File saved = new File(storage() + "/Screenspro/Saved/" + Utils.encryptFilename(url));
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "saved copy".getBytes("UTF-8"));

        View view = openPreview(activity, 0);
        view.findViewById(R.id.buttonInstall).performClick();
        // No download fragment appears: with prefSaveSD on, playing_video is filled from the saved
        // copy's bytes at once.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shown(activity) instanceof SingleWallpaperFragment);
        File playing = new File(storage() + "/Screenspro/playing_video");
        assertEquals("saved copy", new String(Files.readAllBytes(playing.toPath()), "UTF-8"));
        assertChooserOpened(activity);
    }

    static String storage() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** Taps the thumbnail at position in the all-wallpapers grid and waits for its preview. */
    static View openPreview(MainActivity activity, int position) {
        GridView grid = (GridView) shown(activity).getView().findViewById(R.id.gridView);
        // getChildAt only reaches laid-out children, so position must be one of the thumbnails on
        // screen.
        grid.getChildAt(position).findViewById(R.id.imageThumbnail).performClick();
        waitFor(() -> shown(activity) instanceof SingleWallpaperFragment && loaded(shown(activity).getView()));
        return shown(activity).getView();
    }

    static void clickAndLoad(View view, int id) {
        view.findViewById(id).performClick();
        waitFor(() -> loaded(view));
    }

    static boolean loaded(View view) {
        // A null view counts as not loaded, so waits made before the fragment has a view keep
        // polling.
        return view != null && view.findViewById(R.id.loadingView).getVisibility() == View.GONE;
    }

    static String favouritesSaved(MainActivity activity) {
        // Returns "" when nothing has been saved.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("PREF_FAVORITES", "");
    }

    /** Robolectric's default network is mobile data; these installs run on Wi-Fi. */
    static void onWifi(MainActivity activity) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void assertChooserOpened(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        // Either intent is accepted: the direct change intent must name MovieLiveWallpaperService,
        // and otherwise it must be the generic live wallpaper chooser.
        if (WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER.equals(intent.getAction())) {
            ComponentName service = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
            assertEquals(MovieLiveWallpaperService.class.getName(), service.getClassName());
        } else {
            assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, intent.getAction());
        }
    }
}
