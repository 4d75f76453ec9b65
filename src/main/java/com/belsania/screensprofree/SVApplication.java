package com.belsania.screensprofree;

import android.app.Application;

import com.belsania.screensprofree.model.Category;
import com.belsania.screensprofree.model.Pack;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the catalogue the start call returns (packs, categories, total count) and the analytics
 * trackers. Adapters keep references to these lists, so they are filled in place, never replaced.
 */
public class SVApplication extends Application {

    public ArrayList<Pack> packs = new ArrayList<Pack>();
    public ArrayList<Category> categories = new ArrayList<Category>();
    public long totalWallpapers;

    public enum TrackerName {
        APP_TRACKER
    }

    private static final String TRACKING_ID = "UA-00000000-1";

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();

        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
    }

    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID));
        }
        return trackers.get(trackerName);
    }
}
