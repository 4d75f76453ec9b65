/*
 * Static helpers with no shared state: density bucket names, media URL building, hashed names for
 * downloaded files, file copying and a mobile-data check.
 */
package com.belsania.screensprofree.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class Utils {
    private static final String MEDIA_URL = "http://media.example/";

    public static String getThumbDensity(Context context) {
        // Thumbnails and videos use the same density bucket.
        return getDensityName(context);
    }

    public static String getVideoDensity(Context context) {
        return getDensityName(context);
    }

    // The screen's density bucket, e.g. "xhdpi" for 320 dpi.
    private static String getDensityName(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Each check is against the bucket's upper dpi, so 240 gives hdpi, 400 gives xxhdpi and
        // anything above 480 gives xxxhdpi.
        if (dpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
        return "xxxhdpi";
    }

    public static String getThumbnailUrl(String thumbnail) {
        return MEDIA_URL + "thumbnails/" + thumbnail;
    }

    public static String getPackThumbnailUrl(long packId, String density) {
        // For example, pack 7 at xhdpi gives packs/xhdpi/7.png under the media root.
        return MEDIA_URL + "packs/" + density + "/" + packId + ".png";
    }

    // Lowercase hex SHA-1 of the string's UTF-8 bytes.
    public static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masked to 0..255 so each byte prints as two hex digits; the 20 digest bytes make
                // 40 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception ex) {
            // Checked exceptions are rethrown unchecked, so callers need no try block.
            throw new RuntimeException(ex);
        }
    }

    // The name a downloaded video is kept under; FreeDownloadFragment's download thread writes
    // the same name with sha1 directly.
    public static String encryptFilename(String videoUrl) {
        // A fixed suffix is appended before hashing, so the name differs from the URL's plain
        // SHA-1, while the same URL always maps to the same name.
        return sha1(videoUrl + "4a0735c5bc98841101832c1a4754a31a");
    }

    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int len;
            // read() returns -1 at the end; each pass writes only the len bytes just read.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    // True when the active network is mobile data.
    public static boolean isDataConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the result is false, and the same goes for Wi-Fi.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected();
    }
}
