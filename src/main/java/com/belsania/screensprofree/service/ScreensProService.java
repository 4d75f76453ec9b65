/*
 * Runs a live wallpaper that plays a video file through the native library and draws it with
 * OpenGL. Texture size and quality preferences are read in onCreate and again in InitializeVideo.
 * The engine's VideoRenderer calls InitializeVideo when the GL surface is created and
 * UpdateDisplaying when the surface changes size. While the wallpaper is visible, drawFrame
 * re-posts itself every frameDelayMs and requests a render only once a video has loaded.
 */
package com.belsania.screensprofree.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.belsania.screensprolibrary.NativeLibrary;

import java.io.File;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class ScreensProService extends GLWallpaperService {

	public static final int SCALING_MODE_CROP = 0;
	public static final int SCALING_MODE_FIT = 1;
	public static final int SCALING_MODE_ORIGINAL = 2;
	public static final int SCALING_MODE_STRETCH = 3;

	CubeEngine mEngine = null;

	boolean isVideoLoaded = false;
	SharedPreferences sharedPrefs;
	public boolean isPortrait, isShowInfo;
	/**
	 * No method here assigns scalingMode, so it starts as crop.
	 */
	public int tWidth, tHeight, tQuality, scalingMode = SCALING_MODE_CROP;
	/**
	 * 41 ms between frames gives about 1000 / 41 ≈ 24 frames per second.
	 */
	long frameDelayMs = 41;
	

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			isPortrait = sharedPrefs.getBoolean("prefIsPortrait", true);
			tWidth = Integer.parseInt(sharedPrefs.getString("prefTextureWidth",
					"1024"));
			tHeight = Integer.parseInt(sharedPrefs.getString(
					"prefTextureHeight", "1024"));
			tQuality = Integer.parseInt(sharedPrefs.getString(
					"prefWallpaperQuality", "2"));
			// Quality 2 keeps the preferred size. In portrait, quality 1 doubles the height and 3
			// halves the width, so 1024x1024 becomes 1024x2048 or 512x1024. The nested else binds
			// to the inner if.
			if (isPortrait)
				if (tQuality == 1)
					tHeight = tHeight * 2;
				else if (tQuality == 3)
					tWidth = tWidth / 2;
			// Landscape at exactly 1024x1024: quality 1 gives 2048x1024 and 3 gives 1024x512. Any
			// other size only has its height doubled or halved.
			if (!isPortrait) {
				if ((tWidth == 1024) && (tHeight == 1024)) {
					if (tQuality == 1)
						tWidth = tWidth * 2;
					else if (tQuality == 3)
						tHeight = tHeight / 2;
				} else {
					if (tQuality == 1)
						tHeight = tHeight * 2;
					else if (tQuality == 3)
						tHeight = tHeight / 2;
				}
			}

			isShowInfo = sharedPrefs.getBoolean("prefShowInfo", false);

			NativeLibrary.closeVideo();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NativeLibrary.closeVideo();
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		mEngine = new CubeEngine(this, tWidth, tHeight);
		return mEngine;
	}

	public class CubeEngine extends GLWallpaperService.GLEngine {

		VideoRenderer renderer = null;
		Handler mHandler = new Handler();
		public boolean isInitialized = false, isVisible;
		boolean isOpened = false;
		public int tWidth, tHeight;

	

		public CubeEngine(Context c, int tWidth, int tHeight) {
			super();
			renderer = new VideoRenderer(this, c, isShowInfo);
			// Eight bits each for red, green and blue, and none for alpha, depth or stencil,
			// matching the RGB_888 surface format set after a video loads.
			setEGLConfigChooser(8, 8, 8, 0, 0, 0);
			setRenderer(renderer);
			// Frames are drawn only on requestRender, which drawFrame issues.
			setRenderMode(RENDERMODE_WHEN_DIRTY);

			this.tWidth = tWidth;
			this.tHeight = tHeight;
		}

		public void InitializeVideo() {

			try {

				// Cleared first so the draw loop stops rendering while the video reloads. It
				// becomes true again only if the file exists and loading throws nothing.
				isInitialized = false;

				NativeLibrary.closeVideo();

				sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(ScreensProService.this);

				isPortrait = sharedPrefs.getBoolean("prefIsPortrait", true);

				// These assign the engine's own tWidth and tHeight, which shadow the service
				// fields, so these are the values sent to setTextureDimensions and shown by the
				// renderer.
				tWidth = Integer.parseInt(sharedPrefs.getString(
						"prefTextureWidth", "1024"));
				tHeight = Integer.parseInt(sharedPrefs.getString(
						"prefTextureHeight", "1024"));
				tQuality = Integer.parseInt(sharedPrefs.getString(
						"prefWallpaperQuality", "2"));

				if (isPortrait)
					if (tQuality == 1)
						tHeight = tHeight * 2;
					else if (tQuality == 3)
						tWidth = tWidth / 2;

				if (!isPortrait) {
					if ((tWidth == 1024) && (tHeight == 1024)) {
						if (tQuality == 1)
							tWidth = tWidth * 2;
						else if (tQuality == 3)
							tHeight = tHeight / 2;
					} else {
						if (tQuality == 1)
							tHeight = tHeight * 2;
						else if (tQuality == 3)
							tHeight = tHeight / 2;
					}
				}

				isShowInfo = sharedPrefs.getBoolean("prefShowInfo", false);

				// Updating the renderer here, before it checks the flag in onSurfaceCreated, lets
				// the current preference decide whether the text drawer is built.
				renderer.updateSettings(isShowInfo);

				NativeLibrary.initVideo();

				final String filename = Environment
						.getExternalStorageDirectory()
						+ "/Screenspro/playing_video";

				final File videoFile = new File(filename);
				// With no file, isInitialized stays false, so the renderer draws nothing and
				// UpdateDisplaying only calls initOpenGL.
				if (videoFile.exists()) {

					NativeLibrary.loadVideo("file:/" + filename);

					int width = NativeLibrary.getVideoWidth();
					int height = NativeLibrary.getVideoHeight();

					int minValue = width > height ? height : width;

					int textureSide;

					for (textureSide = 256; textureSide < minValue; textureSide = textureSide * 2)
						;

					textureSide = textureSide / 2;

					NativeLibrary.setTextureDimensions(tWidth, tHeight);
					SurfaceHolder holder = getSurfaceHolder();
					holder.setFormat(PixelFormat.RGB_888);

					isInitialized = true;

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Works out the drawn size and offset of the video for a screen size in pixels and passes
		 * them to the native library before initOpenGL. Without a loaded video it only calls
		 * initOpenGL.
		 */
		public void UpdateDisplaying(int screenWidth, int screenHeight) {

			try {
				if (!isInitialized)
					NativeLibrary.initOpenGL();
				else {

					int bufferWidth = NativeLibrary.getVideoWidth();
					int bufferHeight = NativeLibrary.getVideoHeight();
					int destWidth = 0;
					int destHeight = 0;
					int screenPaddingX = 0;
					int screenPaddingY = 0;

					// A zero height skips the layout, since the crop and fit branches divide by
					// it.
					if (bufferHeight == 0)
						NativeLibrary.initOpenGL();
					else {

						// Starts at full screen width with the video's aspect ratio. For example,
						// a 640x360 video on a 1080x1920 screen gives 1080x607 after integer
						// division.
						destWidth = screenWidth;
						destHeight = bufferHeight * destWidth / bufferWidth;

						// Crop fills the screen. In the example 607 < 1920, so the size becomes
						// 3413x1920 and paddingX is -(3413-1080)/2 = -1166, centring the overflow.
						if (scalingMode == SCALING_MODE_CROP) {
							if (destHeight < screenHeight) {
								destHeight = screenHeight;
								destWidth = bufferWidth * destHeight
										/ bufferHeight;
								screenPaddingX = -(destWidth - screenWidth) / 2;
							} else if (destHeight > screenHeight) {
								screenPaddingY = -(destHeight - screenHeight) / 2;
							}
						} else if (scalingMode == SCALING_MODE_FIT) {
							if (destHeight > screenHeight) {
								destHeight = screenHeight;
								destWidth = bufferWidth * destHeight
										/ bufferHeight;
								screenPaddingX = (screenWidth - destWidth) / 2;
							} else if (destHeight < screenHeight) {
								screenPaddingY = (screenHeight - destHeight) / 2;
							}
						} else if (scalingMode == SCALING_MODE_ORIGINAL) {
							// In the example this centres a 640x360 image with padding 440 and
							// 780.
							destWidth = bufferWidth;
							destHeight = bufferHeight;
							screenPaddingX = (screenWidth - destWidth) / 2;
							screenPaddingY = (screenHeight - destHeight) / 2;
						}
						else {
							// Any other mode, including stretch, fills the screen exactly,
							// ignoring the aspect ratio.
							destWidth = screenWidth;
							destHeight = screenHeight;
							screenPaddingX = 0;
							screenPaddingY = 0;
						}

						NativeLibrary.setDrawDimensions(destWidth, destHeight);
						NativeLibrary.setScreenPadding(screenPaddingX,
								screenPaddingY);

						NativeLibrary.prepareStorageFrame();
						NativeLibrary.initOpenGL();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		


		@Override
		public void onDestroy() {
			// Clearing isVisible means a still-pending mDrawFrame runs once, sees the flag and
			// stops re-posting.
			renderer = null;
			isVisible = false;
			super.onDestroy();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			super.onSurfaceChanged(holder, format, w, h);
			Log.v("TAG", "onSurfaceChanged " + w + "x" + h);
			// Restarts the frame loop for the new size.
			drawFrame();

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {

			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {

			super.onSurfaceDestroyed(holder);
		}

		

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			try {

				isVisible = visible;
				if (isVisible) {
					drawFrame();

				} else
					mHandler.removeCallbacks(mDrawFrame);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void drawFrame() {
			try {
				// Removing the callback first keeps at most one mDrawFrame queued, however often
				// drawFrame is called.
				mHandler.removeCallbacks(mDrawFrame);

				if (isVisible) {

					// The loop keeps posting even before a video is ready, so rendering starts on
					// the first tick after isInitialized becomes true.
					if (isInitialized)
						requestRender();
					mHandler.postDelayed(mDrawFrame, frameDelayMs);

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		Runnable mDrawFrame = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};

	}

}
