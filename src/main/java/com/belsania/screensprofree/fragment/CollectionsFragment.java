/*
 * Shows the packs held in SVApplication as a grid and offers tab buttons that replace it with the
 * all-wallpapers or purchases screen. Each onCreateView logs a screen view, and the shared
 * ImageLoader memory cache is cleared on destroy and before leaving through a tab.
 */
package com.belsania.screensprofree.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.adapter.PackAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CollectionsFragment extends Fragment implements View.OnClickListener {
    GridView gridView;
    PackAdapter adapter;

    static final String TAG = "TAG";
    MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tracker tracker = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName("CollectionPage");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        View view = inflater.inflate(R.layout.fragment_collections, container, false);

        activity = (MainActivity) getActivity();

        view.findViewById(R.id.layoutCollections).setOnClickListener(this);
        view.findViewById(R.id.layoutWallpapers).setOnClickListener(this);
        view.findViewById(R.id.layoutPurchases).setOnClickListener(this);

        gridView = (GridView) view.findViewById(R.id.gridView);

        // Landscape shows the spacer views and 3 columns; portrait keeps the layout's column
        // count.
        if (!activity.isPortrait) {
            // Grid view
            view.findViewById(R.id.layoutNavSpace1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutNavSpace2).setVisibility(View.VISIBLE);

            gridView.setNumColumns(3);
        }

        // The adapter is given the application's packs list itself, so updateUI shows later
        // changes made to that list.
        adapter = new PackAdapter(this, ((SVApplication) activity.getApplication()).packs);
        gridView.setAdapter(adapter);

        // Hide search bar
        activity.hideSearchBar();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release memory
        clearMemoryCache();
    }

    /**
     * Clears the ImageLoader singleton's memory cache, which affects images cached for every
     * screen.
     */
    public void clearMemoryCache() {
        Log.v(TAG, "Release Memory");
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public void onClick(View view) {
        // A transaction is begun for every tap, but only the wallpapers and purchases cases commit
        // it.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        switch(view.getId()) {
            case R.id.layoutCollections: {
                // Pops back to and including the entry named "RemoveAdsFragment"; if no such entry
                // exists, nothing is popped.
                getActivity().getSupportFragmentManager().popBackStack("RemoveAdsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            }
            case R.id.layoutWallpapers: {

                // Release memory
                clearMemoryCache();

                // The stack is emptied first, and the new screen is not added to it, so back does
                // not return here.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                AllWallpapersFragment wallpapersFragment = new AllWallpapersFragment();
                wallpapersFragment.shouldLoadFirstWallpapers = true;
                ft.replace(R.id.main_frame, wallpapersFragment, "WallpapersFragment");
                ft.commit();

                break;
            }
            case R.id.layoutPurchases: {

                // Release memory
                clearMemoryCache();

                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                PurchasesFragment purchasesFragment = new PurchasesFragment();
                ft.replace(R.id.main_frame, purchasesFragment, "PurchasesFragment");
                ft.commit();

                break;
            }
            default:
                break;
        }
    }

    /**
     * Only refreshes the pack cells from the adapter's list.
     */
    public void updateUI() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Does the same refresh as updateUI, so ad-related changes are picked up by redrawing the
     * cells.
     */
    public void updateAdUi() {
        adapter.notifyDataSetChanged();
    }
}
