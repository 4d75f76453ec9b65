/*
 * Drives the two wallpaper engines directly with the calls a wallpaper host makes, in the host's
 * order: surface created, surface changed, visibility on and off, destroyed. install copies a
 * sample video to the file both engines play. NativeLibrary's static fields record what the GL
 * engine computes, so texture and layout checks reset the fields they read, and frame checks
 * compare counts taken before and after. Frames and media preparation run as posts on the main
 * looper, which the tests advance with idle or idleFor. Preferences written with prefs() and
 * committed change what the GL engine sets up on its next surface creation.
 */
package com.belsania.screensprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.internal.os.HandlerCaller;
import com.android.internal.view.BaseSurfaceHolder;
import com.belsania.screensprofree.service.MovieLiveWallpaperService;
import com.belsania.screensprofree.service.ScreensProService;
import com.belsania.screensprolibrary.NativeLibrary;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The two live wallpapers playing the installed video. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperServicesTest {

    /** Each frame posts the next one 41 ms later. */
    private static final Duration FIVE_FRAMES = Duration.ofMillis(5 * 41);

    /**
     * Kept from glEngine so that assertDisplay can change scalingMode on the same service that
     * created the engine; glEngine must run first.
     */
    private ScreensProService service;

    @Test
    public void glWallpaperDrawsThePlayingVideoWhileVisible() throws IOException {
        install("video_blue_landscape.mp4");
        ScreensProService.CubeEngine engine = glEngine();
        // A 1080x1920 surface with default preferences opens the video and sets a 1024x1024
        // texture.
        surface(engine, 1080, 1920);
        assertTrue(engine.isInitialized);
        assertEquals(1024, NativeLibrary.getTextureWidth());
        assertEquals(1024, NativeLibrary.getTextureHeight());

        long before = NativeLibrary.getFramesDrawn();
        engine.onVisibilityChanged(true);
        // Within the idled 205 ms, frames run at 0, 41, 82, 123, 164 and 205 ms. That makes 6,
        // counting the one drawn as soon as the wallpaper becomes visible.
        shadowOf(Looper.getMainLooper()).idleFor(FIVE_FRAMES);
        assertEquals(6, NativeLibrary.getFramesDrawn() - before);

        engine.onVisibilityChanged(false);
        long hidden = NativeLibrary.getFramesDrawn();
        // Once hidden, no further frame is drawn even as the looper runs on.
        shadowOf(Looper.getMainLooper()).idleFor(FIVE_FRAMES);
        assertEquals(hidden, NativeLibrary.getFramesDrawn());
    }

    @Test
    public void glWallpaperWithoutAnInstalledVideoDrawsNothing() {
        // With no video file the engine stays uninitialised, yet GL is set up. NativeLibrary
        // counts a frame only while a video is loaded, so the count stays put.
        new File(Environment.getExternalStorageDirectory(), "Screenspro/playing_video").delete();
        ScreensProService.CubeEngine engine = glEngine();
        surface(engine, 1080, 1920);
        assertFalse(engine.isInitialized);
        assertTrue(NativeLibrary.isOpenGLInitialized());

        long before = NativeLibrary.getFramesDrawn();
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(FIVE_FRAMES);
        assertEquals(before, NativeLibrary.getFramesDrawn());
        engine.onVisibilityChanged(false);
    }

    @Test
    public void textureSizeFollowsTheSettingsAndQuality() throws IOException {
        install("video_red_portrait.mp4");
        ScreensProService.CubeEngine engine = glEngine();
        // Each check recreates the surface with all preferences written so far, and they carry
        // over. The landscape step keeps quality 1, and the last step is still landscape at
        // quality 1 when the explicit 512 by 256 size is written, which gives 512x512.
        assertTexture(engine, "1024x1024");
        // From the default 1024x1024, quality 1 gives 1024x2048 and quality 3 gives 512x1024.
        prefs().putString("prefWallpaperQuality", "1").commit();
        assertTexture(engine, "1024x2048");
        prefs().putString("prefWallpaperQuality", "3").commit();
        assertTexture(engine, "512x1024");
        prefs().putBoolean("prefIsPortrait", false).putString("prefWallpaperQuality", "1").commit();
        assertTexture(engine, "2048x1024");
        prefs().putString("prefTextureWidth", "512").putString("prefTextureHeight", "256").commit();
        assertTexture(engine, "512x512");
    }

    @Test
    public void scalingModesPlaceTheVideoByItsRealSize() throws IOException {
        install("video_red_portrait.mp4");
        ScreensProService.CubeEngine engine = glEngine();
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // The size comes from the MP4 track header, and every expected layout below follows from
        // 64x112. For mode 0 on 1080x1920, the height fills 1920: the scale 1920 / 112 widens 64
        // to 1097, and (1080 - 1097) / 2 gives a padding of -8.
        assertEquals(64, NativeLibrary.getVideoWidth());
        assertEquals(112, NativeLibrary.getVideoHeight());

        // On 1080x1920 the video scaled to the screen's width is 1890 high.
        assertDisplay(engine, 0, 1080, 1920, "1097x1920 -8,0");
        // Mode 1 fits the width: scaling 64 to 1080 turns 112 into 1890, and (1920 - 1890) / 2
        // leaves 15 rows of padding above.
        assertDisplay(engine, 1, 1080, 1920, "1080x1890 0,15");
        // Mode 2 keeps the video's own size and centres it: (1080 - 64) / 2 = 508 and (1920 - 112)
        // / 2 = 904.
        assertDisplay(engine, 2, 1080, 1920, "64x112 508,904");
        // Mode 3 stretches the video to the full screen with no padding.
        assertDisplay(engine, 3, 1080, 1920, "1080x1920 0,0");
        // On 1920x1080 it is 3360 high: mode 0 crops above and below, mode 1 fits the height.
        assertDisplay(engine, 0, 1920, 1080, "1920x3360 0,-1140");
        // Mode 0 on 1920x1080 is offset by (1080 - 3360) / 2 = -1140. Mode 1 scales by 1080 / 112
        // to 617 wide, centred at (1920 - 617) / 2 = 651.
        assertDisplay(engine, 1, 1920, 1080, "617x1080 651,0");
    }

    @Test
    public void infoTextShowsTheTextureSize() throws Exception {
        install("video_red_portrait.mp4");
        prefs().putBoolean("prefShowInfo", true).commit();
        ScreensProService.CubeEngine engine = glEngine();
        final List<Integer> drawn = new ArrayList<>();
        // Replaces the GL engine's private gl field with a GL10 proxy. The proxy records the
        // vertex count, the third argument of each glDrawArrays, so the text drawing can be
        // counted without a GL context.
        Field gl = GLWallpaperService.GLEngine.class.getDeclaredField("gl");
        gl.setAccessible(true);
        gl.set(engine, Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("glDrawArrays"))
                        drawn.add((Integer) args[2]);
                    // Methods returning int or boolean get 0 or false, since a null result for a
                    // primitive return type would make the proxy call throw.
                    return method.getReturnType() == int.class ? (Object) 0
                            : method.getReturnType() == boolean.class ? (Object) false : null;
                }));
        // The list must hold exactly three counts, one per info line, so any other glDrawArrays
        // call in these steps would fail the check.
        surface(engine, 1080, 1920);
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false);

        // Six vertices a character: "FPS: 24", "Texture Width: 1024", "Texture Height: 1024".
        assertEquals(Arrays.asList(7 * 6, 19 * 6, 20 * 6), drawn);
    }

    @Test
    public void mediaWallpaperPlaysLoopingAndSilentWhileVisible() throws Exception {
        File video = install("video_red_portrait.mp4");
        // Registers media info for the installed file's path, with a duration of 1000 ms and no
        // preparation delay, so the shadow player accepts the path as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MovieLiveWallpaperService service = Robolectric.setupService(MovieLiveWallpaperService.class);
        MovieLiveWallpaperService.VideoLiveWallpaperEngine engine =
                (MovieLiveWallpaperService.VideoLiveWallpaperEngine) service.onCreateEngine();
        // The host attaches the engine (isPreview reads this) and lays out a real surface.
        Object unsafe = ReflectionHelpers.getStaticField(Class.forName("sun.misc.Unsafe"), "theUnsafe");
        // allocateInstance makes the wrapper without running any of its constructors.
        Object host = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe,
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine", host);
        SurfaceHolder holder = engine.getSurfaceHolder();
        ((BaseSurfaceHolder) holder).mSurface = new Surface(new SurfaceTexture(0));

        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
        // The player is read from the engine's mp field. After the surface calls it has its data
        // source but has not started.
        MediaPlayer mp = ReflectionHelpers.getField(engine, "mp");
        assertEquals(ShadowMediaPlayer.State.INITIALIZED, shadowOf(mp).getState());
        assertEquals(DataSource.toDataSource(video.getPath()), shadowOf(mp).getDataSource());

        // Two rounds show that the same player can be shown, hidden and shown again. Each show
        // starts it looping and muted once the looper runs its preparation, and each hide returns
        // it to IDLE with the engine at NONE.
        for (int shown = 0; shown < 2; shown++) {
            engine.onVisibilityChanged(true);
            // Preparation completes through a posted callback, so the looper must run before the
            // player reaches STARTED.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
            assertEquals(MovieLiveWallpaperService.PlayerState.PLAYING, engine.getPlayerState());
            assertTrue(mp.isPlaying());
            assertTrue(mp.isLooping());
            assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
            assertEquals(0f, shadowOf(mp).getRightVolume(), 0f);

            engine.onVisibilityChanged(false);
            assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mp).getState());
            assertEquals(MovieLiveWallpaperService.PlayerState.NONE, engine.getPlayerState());
        }

        // Hidden while still preparing: it stays stopped.
        engine.onVisibilityChanged(true);
        engine.onVisibilityChanged(false);
        // Running the looper after the hide lets the pending preparation finish, and that must not
        // start playback.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mp.isPlaying());
        assertEquals(MovieLiveWallpaperService.PlayerState.NONE, engine.getPlayerState());

        // The player goes with its surface, and a new surface plays with a new one.
        engine.onSurfaceDestroyed(holder);
        // Destroying the surface releases the player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        engine.onSurfaceCreated(holder);
        // A new surface brings a new player, so the field is read again; the old player cannot be
        // used after its release.
        MediaPlayer next = ReflectionHelpers.getField(engine, "mp");
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next.isPlaying());

        // Destroying the engine releases its current player too.
        engine.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(next).getState());
        holder.getSurface().release();
    }

    /** Installs a video as the app does: saved as playing_video under Screenspro. */
    private static File install(String video) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Screenspro/playing_video");
        // Creates the Screenspro directory on first use.
        file.getParentFile().mkdirs();
        // Copies from stubs/server/data, relative to the working directory, replacing any earlier
        // video so one test can install after another.
        Files.copy(new File("stubs/server/data", video).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /**
     * Returns a new editor on each call; nothing is written until the caller commits.
     */
    private static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** The GL service and its engine, with a stand-in for the host's message caller (setFormat posts to it). */
    private ScreensProService.CubeEngine glEngine() {
        service = Robolectric.setupService(ScreensProService.class);
        ScreensProService.CubeEngine engine = (ScreensProService.CubeEngine) service.onCreateEngine();
        // The caller runs on the main looper with an empty callback, so any message posted to it
        // is dropped.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mCaller",
                new HandlerCaller(service, Looper.getMainLooper(), msg -> {}, true));
        return engine;
    }

    /**
     * Creates and then sizes the surface, in the order a host uses.
     */
    private static void surface(ScreensProService.CubeEngine engine, int width, int height) {
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGB_888, width, height);
    }

    private static void assertTexture(ScreensProService.CubeEngine engine, String size) {
        // Zeroing the stored size first means the values read must have been set by this
        // onSurfaceCreated call.
        NativeLibrary.setTextureDimensions(0, 0);
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        assertTrue(engine.isInitialized);
        assertEquals(size, NativeLibrary.getTextureWidth() + "x" + NativeLibrary.getTextureHeight());
    }

    private void assertDisplay(ScreensProService.CubeEngine engine, int mode, int width, int height, String expected) {
        // Zeroing the draw size and padding first makes any value not written by this
        // onSurfaceChanged fail the check. The result is compared as "WxH x,y", with the mode as
        // the failure message.
        NativeLibrary.setDrawDimensions(0, 0);
        NativeLibrary.setScreenPadding(0, 0);
        service.scalingMode = mode;
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGB_888, width, height);
        assertEquals("mode " + mode, expected, NativeLibrary.getDrawWidth() + "x" + NativeLibrary.getDrawHeight()
                + " " + NativeLibrary.getScreenPaddingX() + "," + NativeLibrary.getScreenPaddingY());
    }
}
