/*
 * Ties a MediaPlayer's lifetime to the surface. The player exists only between surfaceCreated and
 * either stopVideo or surfaceDestroyed. stopVideo can be called repeatedly because it clears the
 * field.
 */
package com.belsania.screensprofree.surfaceview;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays the downloaded preview file looping and silent once the surface exists. The player is
 * released by stopVideo() or when the surface goes away.
 */
public class PreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final String path;
    private MediaPlayer mediaPlayer;

    public PreviewSurfaceView(Context context, String path) {
        super(context);
        this.path = path;
        // Registered in the constructor so surfaceCreated fires once the surface is made.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setDisplay(holder);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Prepared asynchronously; playback starts only in onPrepared, so preparing the file
            // doesn't block the calling thread.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed setup still releases the half-built player.
            stopVideo();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopVideo();
    }

    public void stopVideo() {
        if (mediaPlayer == null)
            return;
        try {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mediaPlayer.release();
        // Cleared so a second call returns at once.
        mediaPlayer = null;
    }
}
