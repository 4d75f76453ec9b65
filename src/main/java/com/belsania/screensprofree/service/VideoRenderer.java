/*
 * Handles the engine's GL callbacks. When the surface is created it loads the video through
 * InitializeVideo and, if info is on, builds the text drawer. On resize it sets a pixel projection
 * and lays the video out. On each frame it pulls and draws the next native frame and overlays the
 * info text.
 */
package com.belsania.screensprofree.service;

import android.content.Context;

import com.belsania.screensprofree.utility.GLText;
import com.belsania.screensprolibrary.NativeLibrary;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class VideoRenderer implements GLWallpaperService.Renderer {
	ScreensProService.CubeEngine _engine;
	Context _context;
	private boolean _isShowInfo;

	
	private GLText glText;
	

	public VideoRenderer(ScreensProService.CubeEngine e, Context c,
			boolean isShowInfo) {
		_engine = e;
		_context = c;
		_isShowInfo = isShowInfo;
		

	}
	public VideoRenderer(ScreensProService.CubeEngine e, Context c,
			boolean isShowInfo, boolean isDropFrame) {
		_engine = e;
		_context = c;
		_isShowInfo = isShowInfo;
		

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		_engine.InitializeVideo();
		
		// Checked after InitializeVideo, whose updateSettings call may have changed _isShowInfo.
		if (_isShowInfo)
			glText = new GLText(gl, _context.getAssets());
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {

		try {
			gl.glViewport(0, 0, w, h);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();

			// Maps one unit to one pixel with the origin at the bottom left, so the text rows at y
			// 300, 250 and 200 run downward.
			gl.glOrthof(0, w, 0, h, 1.0f, -1.0f);

			_engine.UpdateDisplaying(w, h);
			
			if (_isShowInfo)
				if (glText != null) {
					glText.load("Roboto-Regular.ttf", 60, 2, 2);

				}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDrawFrame(GL10 gl) {

		try {

			// Nothing is fetched or drawn while the wallpaper is hidden or before a video loads,
			// and getFrame always comes before drawFrame.
			if (_engine.isVisible) {

				if (_engine.isInitialized) {

					NativeLibrary.getFrame();
					NativeLibrary.drawFrame();

					if (_isShowInfo) {

						try {
							if (glText != null) {
								double fps = 24;
								glText.begin(1.0f, 1.0f, 1.0f, 1.0f);
								glText.draw("FPS: "
										+ String.valueOf(Math.round(fps)),
										10, 300);

								glText.draw(
										"Texture Width: "
												+ String.valueOf(_engine.tWidth),
										10, 250);

								glText.draw(
										"Texture Height: "
												+ String.valueOf(_engine.tHeight),
										10, 200);

								glText.end();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	
	public void updateSettings(boolean isShowInfo) {
		_isShowInfo = isShowInfo;
	}
	

}
