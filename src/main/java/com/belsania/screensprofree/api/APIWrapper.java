/*
 * Every catalogue query is turned into a relative path and handed to request(), the only method
 * that does network work. Each call runs on its own new thread, so several requests can be in
 * flight at once and finish in any order. The endpoint passed back with every callback is how a
 * delegate tells the answers apart. Between calls the wrapper keeps no state beyond the delegate
 * and the main-thread handler.
 */
package com.belsania.screensprofree.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.belsania.screensprofree.utility.Config;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Client of the catalogue server. Each call tells the delegate onApiOpen at once (callers are on
 * the main thread), sends a GET to Config.API_URL + path on a background thread, then posts
 * onApiDone with the body, or onApiError on a status other than 200 or an exception, to the main
 * thread. Page numbers start at 0.
 */
public class APIWrapper {
    private final APIWrapperDelegate delegate;
    /**
     * Bound to the main looper, so callbacks reach the delegate on the main thread whichever
     * thread built the wrapper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public APIWrapper(Context context, APIWrapperDelegate delegate) {
        this.delegate = delegate;
    }

    public void getHome(int perPage, int orientation) {
        // The home call sends no page number, only the page size.
        request(APIEndpoint.API_GET_HOME, "home?per_page=" + perPage + "&orientation=" + orientation);
    }

    public void getAllWallpapers(int page, int perPage, int orientation) {
        request(APIEndpoint.API_GET_WALLPAPERS, "wallpapers?page=" + page + "&per_page=" + perPage + "&orientation=" + orientation);
    }

    public void getSingleCategory(long categoryId, int page, int perPage, int orientation) {
        request(APIEndpoint.API_GET_SINGLE_CATEGORY, "category?id=" + categoryId + "&page=" + page + "&per_page=" + perPage + "&orientation=" + orientation);
    }

    public void getSinglePack(long packId, int page, int perPage, int orientation) {
        request(APIEndpoint.API_GET_SINGLE_PACK, "pack?id=" + packId + "&page=" + page + "&per_page=" + perPage + "&orientation=" + orientation);
    }

    // Every wallpaper of the pack in one response.
    public void getSinglePackAll(long packId, int orientation) {
        request(APIEndpoint.API_GET_SINGLE_PACK_ALL, "pack_all?id=" + packId + "&orientation=" + orientation);
    }

    public void searchWallpapers(String keyword, int page, int perPage, int orientation) {
        // The keyword is the only free-text parameter, so it alone is escaped: "red car" goes out
        // as red%20car, and an & inside it can't start a new parameter.
        request(APIEndpoint.API_SEARCH_WALLPAPERS, "search?keyword=" + Uri.encode(keyword) + "&page=" + page + "&per_page=" + perPage + "&orientation=" + orientation);
    }

    public void previewPack(long packId) {
        request(APIEndpoint.API_PREVIEW_PACK, "preview_pack?id=" + packId);
    }

    public void previewWallpaper(long wallpaperId) {
        request(APIEndpoint.API_PREVIEW_WALLPAPER, "preview_wallpaper?id=" + wallpaperId);
    }

    public void setWallpaper(long wallpaperId) {
        request(APIEndpoint.API_SET_WALLPAPER, "set_wallpaper?id=" + wallpaperId);
    }

    private void request(final APIEndpoint endPoint, final String path) {
        // Runs on the caller's thread before the worker starts, so onApiOpen always comes before
        // onApiDone or onApiError for the same call.
        delegate.onApiOpen(endPoint);
        new Thread() {
            public void run() {
                String body = null;
                String error = null;
                try {
                    HttpResponse response = new DefaultHttpClient().execute(new HttpGet(Config.API_URL + path));
                    int status = response.getStatusLine().getStatusCode();
                    if (status == HttpStatus.SC_OK) {
                        // UTF-8 applies only when the response names no charset; an empty body
                        // still yields an empty string, which counts as success.
                        body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    } else {
                        // For example, a 404 reaches the delegate as "HTTP status 404".
                        error = "HTTP status " + status;
                    }
                } catch (Exception ex) {
                    // Any failure, from an unknown host to a read error, becomes the exception's
                    // text.
                    error = ex.toString();
                }
                // Exactly one of body and error is set; both are copied to finals for the
                // Runnable, and a non-null body alone decides which callback runs.
                final String result = body;
                final String message = error;
                handler.post(new Runnable() {
                    public void run() {
                        if (result != null) {
                            delegate.onApiDone(endPoint, result);
                        } else {
                            delegate.onApiError(endPoint, message);
                        }
                    }
                });
            }
        }.start();
    }
}
