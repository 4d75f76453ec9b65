/*
 * Shows the activity's favorite wallpapers in a grid laid out by screen orientation, and offers
 * three navigation tabs that clear the back stack and put another screen in the main frame.
 * saveCurrentList stores the grid's first visible position in default SharedPreferences. When the
 * shouldLoadFromStorage argument is true, restoreList reads that position back during
 * onCreateView. Both methods read gridView, so they only work once the view has been built.
 */
package com.belsania.screensprofree.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.adapter.FavoriteAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FavoriteFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView. It supplies the favorites list and the orientation flag.
     */
    public MainActivity activity;
    FavoriteAdapter adapter;
    GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Obtain the shared Tracker instance.
        SVApplication application = (SVApplication) getActivity().getApplication();
        // Records a screen view for this page on the application's tracker each time the view is
        // created.
        Tracker mTracker = application.getTracker(SVApplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("FavoriteWallpaperPage");
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        // Stays false when the fragment was created without arguments, so no scroll position is
        // restored.
        boolean shouldLoadFromStorage = false;
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            shouldLoadFromStorage = bundle.getBoolean("shouldLoadFromStorage");
        }

        activity = (MainActivity) getActivity();

        view.findViewById(R.id.layoutCollections).setOnClickListener(this);
        view.findViewById(R.id.layoutWallpapers).setOnClickListener(this);
        view.findViewById(R.id.layoutPurchases).setOnClickListener(this);

        gridView = (GridView) view.findViewById(R.id.gridView);
        // The adapter gets the activity's favoriteWallpapers list itself, so this grid shows that
        // list's contents.
        adapter = new FavoriteAdapter(this, activity.favoriteWallpapers);
        gridView.setAdapter(adapter);

        // Portrait uses 2 columns. Landscape uses 6, a grey background and the two nav spacers.
        if (activity.isPortrait) {
            gridView.setNumColumns(2);
        } else {
            gridView.setNumColumns(6);
            // Converts 40 dp to pixels and truncates. For example, at a density of 2.0 the padding
            // is 80 px, applied on every side except the bottom.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            view.findViewById(R.id.gridView).setPadding(padding, padding, padding, 0);
            view.findViewById(R.id.layoutParentView).setBackgroundColor(0xFFDDDDDD);
            view.findViewById(R.id.layoutNavSpace1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutNavSpace2).setVisibility(View.VISIBLE);
        }

        // Must follow the gridView setup above, because restoreList posts work to gridView.
        if (shouldLoadFromStorage) {
            restoreList();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("TAG", "Release Memory");
        // Empties the image loader's in-memory cache when this screen is destroyed.
        ImageLoader.getInstance().clearMemoryCache();
    }

    @Override
    public void onClick(View view) {

        // Begun before the switch, so an unmatched view id leaves the transaction uncommitted.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        switch (view.getId()) {

            case R.id.layoutCollections:

                // The inclusive pop with a null name removes every back-stack entry, so the
                // replacing screen becomes the root.
                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                CollectionsFragment collectionsFragment = new CollectionsFragment();
                ft.replace(R.id.main_frame, collectionsFragment, CollectionsFragment.class.getSimpleName());
                ft.commit();

                break;

            case R.id.layoutWallpapers:

                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                AllWallpapersFragment wallpapersFragment = new AllWallpapersFragment();
                wallpapersFragment.shouldLoadFirstWallpapers = true;
                // This tag is a literal string rather than the class name, so anything that finds
                // this fragment by tag must use this exact text.
                ft.replace(R.id.main_frame, wallpapersFragment, "WallpapersFragment");
                ft.commit();

                break;

            case R.id.layoutPurchases:

                getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                PurchasesFragment purchasesFragment = new PurchasesFragment();
                ft.replace(R.id.main_frame, purchasesFragment, PurchasesFragment.class.getSimpleName());
                ft.commit();

                break;

            default:
                break;
        }

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stores the first visible grid position and this fragment's class name under shared keys.
     * apply writes them to disk in the background. Any exception, such as gridView still being
     * null, is printed and ignored.
     */
    public void saveCurrentList() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("PREF_LAST_SCROLL_POSITION", gridView.getFirstVisiblePosition());
            editor.putString("PREF_LAST_FRAGMENT", FavoriteFragment.class.getSimpleName());
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Reads the stored position, or 0 when none was saved.
     */
    public void restoreList() {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final int scrollPosition = settings.getInt("PREF_LAST_SCROLL_POSITION", 0);
            gridView.clearFocus();
            // Posting defers setSelection to a later turn of the UI thread, after onCreateView has
            // returned the view with its adapter set.
            gridView.post(new Runnable() {

                public void run() {
                    gridView.setSelection(scrollPosition);
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
