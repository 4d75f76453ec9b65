// Stand-in for the maker's native video library (decodes the wallpaper video and draws its frames
// with GL), which can't be had here. It decodes and draws nothing. It keeps what the wallpaper
// sets (texture and draw dimensions, screen padding, whether GL is initialised), counts the frames
// drawn while a video is open and GL is initialised, and reads the video's frame size for real:
// loadVideo opens the MP4 file and takes width and height from the first track header
// (moov > trak > tkhd) with a non-zero size. The static getters at the end are for tests.
package com.belsania.screensprolibrary;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class NativeLibrary {

    private static final String TAG = "NativeLibrary";

    private static boolean videoLoaded, openGLInitialized;
    private static int videoWidth, videoHeight;
    private static int textureWidth, textureHeight, drawWidth, drawHeight;
    private static int screenPaddingX, screenPaddingY;
    private static long framesDrawn;

    public static void initVideo() {
        closeVideo();
    }

    /** Takes a "file:" URL; only the MP4 track header is read. */
    public static void loadVideo(String url) {
        closeVideo();
        String path = url.startsWith("file:") ? url.substring("file:".length()) : url;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            int[] size = readTrackSize(file, 0, file.length());
            if (size != null) {
                videoWidth = size[0];
                videoHeight = size[1];
                videoLoaded = true;
            }
        } catch (IOException e) {
            Log.e(TAG, "loadVideo " + path, e);
        }
    }

    public static void closeVideo() {
        videoLoaded = false;
        videoWidth = 0;
        videoHeight = 0;
    }

    public static int getVideoWidth() {
        return videoWidth;
    }

    public static int getVideoHeight() {
        return videoHeight;
    }

    public static void setTextureDimensions(int width, int height) {
        textureWidth = width;
        textureHeight = height;
    }

    public static void setDrawDimensions(int width, int height) {
        drawWidth = width;
        drawHeight = height;
    }

    public static void setScreenPadding(int x, int y) {
        screenPaddingX = x;
        screenPaddingY = y;
    }

    /** The native library allocates its frame buffer here; nothing to keep. */
    public static void prepareStorageFrame() {
    }

    public static void initOpenGL() {
        openGLInitialized = true;
    }

    /** The native library decodes the next frame here; nothing is decoded. */
    public static void getFrame() {
    }

    public static void drawFrame() {
        if (videoLoaded && openGLInitialized)
            framesDrawn++;
    }

    // Walks the ISO-BMFF boxes between start and end, descending into moov and trak.
    private static int[] readTrackSize(RandomAccessFile file, long start, long end) throws IOException {
        long pos = start;
        byte[] type = new byte[4];
        while (pos + 8 <= end) {
            file.seek(pos);
            long size = file.readInt() & 0xffffffffL;
            file.readFully(type);
            long header = 8;
            if (size == 1) {
                size = file.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header)
                return null;
            String name = new String(type, StandardCharsets.US_ASCII);
            if (name.equals("moov") || name.equals("trak")) {
                int[] found = readTrackSize(file, pos + header, pos + size);
                if (found != null)
                    return found;
            } else if (name.equals("tkhd")) {
                // Version 1 has 64-bit times; width and height (16.16 fixed point) follow the matrix.
                int version = file.read();
                file.seek(pos + header + (version == 1 ? 88 : 76));
                int width = file.readInt() >>> 16;
                int height = file.readInt() >>> 16;
                if (width > 0 && height > 0)
                    return new int[] { width, height };
            }
            pos += size;
        }
        return null;
    }

    // For tests.

    public static int getTextureWidth() {
        return textureWidth;
    }

    public static int getTextureHeight() {
        return textureHeight;
    }

    public static int getDrawWidth() {
        return drawWidth;
    }

    public static int getDrawHeight() {
        return drawHeight;
    }

    public static int getScreenPaddingX() {
        return screenPaddingX;
    }

    public static int getScreenPaddingY() {
        return screenPaddingY;
    }

    public static boolean isOpenGLInitialized() {
        return openGLInitialized;
    }

    public static long getFramesDrawn() {
        return framesDrawn;
    }
}
