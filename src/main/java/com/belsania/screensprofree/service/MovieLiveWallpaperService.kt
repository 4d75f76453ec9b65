/*
 * Plays one video file from external storage as a muted, looping live wallpaper. The service
 * returns a new engine for each wallpaper instance. Each engine builds a MediaPlayer when its
 * surface appears and routes the player's output through a wrapping holder. Visibility changes
 * call setPlay, which starts a prepared player, starts async preparation, or stops and resets the
 * player. The prepared listener then sets READY and calls setPlay(true) again to begin playback.
 * Destroying the surface or the engine releases the player and returns the state to NONE.
 */
package com.belsania.screensprofree.service

import android.app.WallpaperManager
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaPlayer
import android.os.Environment
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder

import com.belsania.screensprofree.utility.Config

import java.io.File
import java.io.IOException

class MovieLiveWallpaperService : WallpaperService() {

    /**
     * Every call returns a fresh engine, so a preview and the active wallpaper each hold their own
     * player and state.
     */
    override fun onCreateEngine(): Engine {
        return VideoLiveWallpaperEngine()
    }

    /**
     * Moves NONE -> PREPARING -> READY -> PLAYING, and back to NONE when playback is stopped, the
     * surface is destroyed or the engine is destroyed.
     */
    enum class PlayerState {
        NONE, PREPARING, READY, PLAYING
    }

    inner class VideoLiveWallpaperEngine : Engine() {
        private var mp: MediaPlayer? = null
        private var mySurfaceHolder: MySurfaceHolder? = null
        /**
         * Shared between setPlay and the prepared listener, which runs later on completion of
         * prepareAsync; both read and write it to decide whether to prepare, start or ignore a
         * request.
         */
        var playerState =
            PlayerState.NONE
        private var width = 0
        private var height = 0
        /**
         * Set only after a successful clear, so an IOException leaves it false and the next call
         * tries again.
         */
        private var wasCleared = false

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            super.onCreate(surfaceHolder)
        }

        /**
         * Clears the current system wallpaper at most once per engine, and never from a preview
         * engine.
         */
        fun clearPreviousWallpaper() {
            if (!isPreview && !wasCleared) {
                val wallpaperManager = WallpaperManager.getInstance(applicationContext)
                try {
                    wallpaperManager.clear()
                    wasCleared = true
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)

            mp = MediaPlayer()
            mySurfaceHolder = MySurfaceHolder(holder)
            // The wrapper's getSurface asserts the holder's surface is non-null, so this throws if
            // the surface is missing.
            mp!!.setSurface(mySurfaceHolder!!.surface)
            // Only the data source is set here; nothing plays until a visibility event calls
            // setPlay(true) and prepareAsync runs.
            initializeMediaPlayer()

        }

        fun initializeMediaPlayer() {
            // Playback loops and is silent.
            mp!!.isLooping = true
            mp!!.setVolume(0F, 0F)
            // Setting READY before calling setPlay(true) makes setPlay take its start branch.
            // Example: visible, then setPlay(true) in NONE moves to PREPARING; when prepared, the
            // state becomes READY, then start() runs and the state becomes PLAYING.
            mp!!.setOnPreparedListener { _ ->
                playerState =
                    PlayerState.READY
                setPlay(true)
            }
            loadVideo()
        }

        fun loadVideo() {
            try {
                Log.v("LC: ----", "Load Video - Preview: $isPreview File: ${Config.CURRENT_VIDEO_NAME}")

                // The path is fixed; the configured video name appears only in the log line above.
                val filepath = Environment.getExternalStorageDirectory().toString() + "/Screenspro/playing_video"

                // A missing file returns before any data source is set, so the player has nothing
                // to prepare from.
                if (!File(filepath).exists()) {
                    return
                }

                mp!!.setDataSource(filepath)
            }catch (e: Exception){
                // Failures while setting the data source are ignored
            }
        }

        override fun onSurfaceChanged(
            holder: SurfaceHolder?,
            format: Int,
            width: Int,
            height: Int
        ) {
            super.onSurfaceChanged(holder, format, width, height)
            this.width = width
            this.height = height
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder?) {
            super.onSurfaceDestroyed(holder)
            // The player goes with its surface; onSurfaceCreated makes a new one.
            mp?.release()
            // With mp null, setPlay and onVisibilityChanged return early until a new surface
            // creates a player.
            mp = null
            playerState = PlayerState.NONE
        }


        override fun onDestroy() {
            super.onDestroy()
            // After onSurfaceDestroyed has released the player, mp is already null and nothing
            // remains to do.
            if (mp == null) {
                return
            }
            if (mp!!.isPlaying) {
                mp!!.stop()
            }
            // Release runs whether or not the player was playing; only stop depends on isPlaying.
            mp!!.release()
            playerState =
                PlayerState.NONE
        }

        /**
         * Drives the player from visibility, moving through PlayerState as described on the enum.
         */
        fun setPlay(play: Boolean){

            Log.v("LC: ----", "setPlay $play started - Preview: $isPreview PlayerState: $playerState")
            if (mp==null){
                Log.v("LC: ----", "setPlay $play MP IS NULL !!!!! - Preview: $isPreview")
                return
            }

            // When asked to play while already playing, or to stop while already stopped, nothing
            // changes, so repeated visibility events are harmless. A stop while preparing resets
            // the player, so the prepared listener cannot start it hidden.
            if (play == mp!!.isPlaying && playerState != PlayerState.PREPARING){
                Log.v("LC: ----", "setPlay $play status matching - Preview: $isPreview")
                return
            }

            if (!play) {
                if (mp!!.isPlaying) {
                    mp!!.stop()
                    Log.v("LC: ----", "setPlay $play mp Stopped - Preview: $isPreview")
                }
                // reset returns the player to idle and drops the data source. Setting NONE makes
                // the next play request re-initialize the player before preparing.
                mp!!.reset()
                playerState = PlayerState.NONE
            } else {
                if (mp!!.isPlaying) return
                // In PREPARING neither branch runs; the prepared listener starts playback once
                // preparation finishes.
                if (playerState == PlayerState.READY) {

                    Log.v("LC: ----", "setPlay $play READY - Preview: $isPreview")

                    mp!!.start()
                    playerState =
                        PlayerState.PLAYING
                } else if (playerState == PlayerState.NONE) {
                    Log.v("LC: ----", "setPlay $play NOT READY - Preview: $isPreview")

                    // Re-initializing sets looping, volume, the listener and the data source again
                    // after a reset, before prepareAsync.
                    initializeMediaPlayer()
                    mp!!.prepareAsync()
                    playerState = PlayerState.PREPARING
                }
            }

        }

        /**
         * Same state handling as setPlay, except that its early return does not single out
         * PREPARING, and it reloads only the data source before preparing.
         */
        private fun setPlayOrg(play: Boolean) {
            if (mp==null){
                return
            }
            if (play == mp!!.isPlaying){
                Log.v("PREVIEW MODE:", "----- $isPreview")
                Log.v("6-setPlay ----", "----- isPlaying ")
                return
            }
            if (!play) {
                if (mp!!.isPlaying) {
                    mp!!.stop()
                }
                mp!!.reset()
                playerState = PlayerState.NONE
                Log.v("PREVIEW MODE:", "----- $isPreview")
                Log.v("6-setPlay ----", "----- Pause ")
            } else {
                if (mp!!.isPlaying) return
                if (playerState == PlayerState.READY) {
                    Log.d("AppLog", "ready, so starting to play")
                    Log.v("PREVIEW MODE:", "----- $isPreview")

                    mp!!.start()
                    playerState =
                        PlayerState.PLAYING
                } else if (playerState == PlayerState.NONE) {
                    Log.d("AppLog", "not ready, so preparing")

                    loadVideo()
                    mp!!.prepareAsync()
                    playerState =
                        PlayerState.PREPARING
                }
            }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            Log.v("LC: ----", "VisibilityChanged $visible - Preview: $isPreview")
            // Exceptions thrown by setPlay are caught and dropped, so a bad player state never
            // escapes the visibility callback.
            try{
                if (mp == null)
                    return
                setPlay(visible)
            }catch (e: Exception){}

        }
    }

    /**
     * Forwards every call to the wrapped holder except setKeepScreenOn. getSurface asserts the
     * wrapped surface is non-null.
     */
    class MySurfaceHolder(private val surfaceHolder: SurfaceHolder) : SurfaceHolder {

        override fun addCallback(callback: SurfaceHolder.Callback) {
            surfaceHolder.addCallback(callback)
        }

        override fun getSurface(): Surface {
            return surfaceHolder.surface!!
        }

        override fun getSurfaceFrame(): Rect {
            return surfaceHolder.surfaceFrame
        }

        override fun isCreating(): Boolean {
            return surfaceHolder.isCreating
        }

        override fun lockCanvas(): Canvas {
            return surfaceHolder.lockCanvas()
        }

        override fun lockCanvas(dirty: Rect): Canvas {
            return surfaceHolder.lockCanvas(dirty)
        }

        override fun removeCallback(callback: SurfaceHolder.Callback) {
            surfaceHolder.removeCallback(callback)
        }

        override fun setFixedSize(width: Int, height: Int) {
            surfaceHolder.setFixedSize(width, height)
        }

        override fun setFormat(format: Int) {
            surfaceHolder.setFormat(format)
        }

        // Keep-screen-on requests are ignored for the wallpaper surface
        override fun setKeepScreenOn(screenOn: Boolean) {
        }

        override fun setSizeFromLayout() {
            surfaceHolder.setSizeFromLayout()
        }

        override fun setType(type: Int) {
            surfaceHolder.setType(type)
        }

        override fun unlockCanvasAndPost(canvas: Canvas) {
            surfaceHolder.unlockCanvasAndPost(canvas)
        }

    }
}
