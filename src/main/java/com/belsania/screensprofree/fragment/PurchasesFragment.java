/*
 * Lists the packs the user has bought in a grid and offers bottom navigation to collections and
 * all wallpapers. onCreateView copies the purchased packs out of the application-wide pack list
 * into the adapter, and shows either the grid or a browse button with a no-purchases text.
 * updateUI repeats that choice for code that changes the purchase state while this page is shown,
 * and clearMemoryCache frees decoded images held by the image loader.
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.adapter.PackAdapter;
import com.belsania.screensprofree.model.Pack;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PurchasesFragment extends Fragment implements View.OnClickListener {

    MainActivity activity;
    // Model Variables
    ArrayList<Pack> packs;

    // UI Variables
    GridView gridView;
    Button buttonBrowse;
    TextView textNoPurchases;

    // Adapter
    PackAdapter adapter;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

        // Google Analytics
        Tracker t = ((SVApplication)getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("PurchasePage");
        t.send(new HitBuilders.AppViewBuilder().build());

        View view = inflater.inflate(R.layout.fragment_purchases, container, false);

        activity = (MainActivity)getActivity();

        view.findViewById(R.id.layoutCollections).setOnClickListener(this);
        view.findViewById(R.id.layoutWallpapers).setOnClickListener(this);
        view.findViewById(R.id.layoutPurchases).setOnClickListener(this);

        buttonBrowse = (Button)view.findViewById(R.id.buttonBrowse);
        buttonBrowse.setOnClickListener(this);
        textNoPurchases = (TextView)view.findViewById(R.id.textNoPurchases);

        gridView = (GridView)view.findViewById(R.id.gridView);

        // Landscape shows the extra navigation spacers and widens the grid to three columns.
        if(!activity.isPortrait) {
            view.findViewById(R.id.layoutNavSpace1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutNavSpace2).setVisibility(View.VISIBLE);
            gridView.setNumColumns(3);
        }

        // Holds only the packs whose isPurchased is true, in the order of the application list.
        packs = new ArrayList<Pack>();
        for(int i = 0; i < ((SVApplication) activity.getApplication()).packs.size(); i++) {
            if(((SVApplication) activity.getApplication()).packs.get(i).isPurchased()) {
                packs.add(((SVApplication) activity.getApplication()).packs.get(i));
            }
        }

        adapter = new PackAdapter(this, packs);
        gridView.setAdapter(adapter);

        // Which view shows is decided by the activity's hasPurchasedPack flag, not by whether the
        // filtered list is empty.
        if(activity.hasPurchasedPack) {
            gridView.setVisibility(View.VISIBLE);
            view.findViewById(R.id.buttonBrowse).setVisibility(View.GONE);
            view.findViewById(R.id.textNoPurchases).setVisibility(View.GONE);
        }else {
            gridView.setVisibility(View.GONE);
            view.findViewById(R.id.buttonBrowse).setVisibility(View.VISIBLE);
            view.findViewById(R.id.textNoPurchases).setVisibility(View.VISIBLE);
        }

        activity.hideSearchBar();

	    return view;
	}

    /**
     * Uses the view references kept from onCreateView, so it must run only after the view has been
     * created.
     */
    public void updateUI() {
        if(activity.hasPurchasedPack) {
            gridView.setVisibility(View.VISIBLE);
            buttonBrowse.setVisibility(View.GONE);
            textNoPurchases.setVisibility(View.GONE);
        }else {
            gridView.setVisibility(View.GONE);
            buttonBrowse.setVisibility(View.VISIBLE);
            textNoPurchases.setVisibility(View.VISIBLE);
        }
    }

    public void clearMemoryCache() {
        Log.v("TAG", "Release Memory");
        // Only the in-memory cache of the shared image loader is cleared, for every screen that
        // uses it.
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public void onClick(View v) {

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        switch(v.getId()) {
            // The collections tab and the browse button lead to the same place.
            case R.id.layoutCollections:
            case R.id.buttonBrowse:
                // Clearing the back stack makes the new tab the root, so Back does not return to
                // purchases.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                CollectionsFragment collectionsFragment = new CollectionsFragment();
                ft.replace(R.id.main_frame, collectionsFragment, "CollectionsFragment");
                ft.commit();
                break;
            case R.id.layoutWallpapers:
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                AllWallpapersFragment wallpapersFragment = new AllWallpapersFragment();
                wallpapersFragment.shouldLoadFirstWallpapers = true;
                ft.replace(R.id.main_frame, wallpapersFragment, "AllWallpapersFragment");
                ft.commit();
                break;
            case R.id.layoutPurchases:
                // Pops back through the entry named RemoveAdsFragment, inclusive; when no entry
                // has that name nothing is popped.
                getActivity().getSupportFragmentManager().popBackStack("RemoveAdsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
        }
    }
}
