/*
 * Shows the remove-ads offer with the price the activity holds and hands the purchase to the
 * activity's removeAds when the upgrade button is tapped. An analytics screen view is sent each
 * time the view is created.
 */
package com.belsania.screensprofree.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class RemoveAdsFragment extends Fragment {

    public MainActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){

        // Google Analytics
        Tracker t = ((SVApplication)getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("RemoveAdsPage");
        t.send(new HitBuilders.AppViewBuilder().build());

        View view = inflater.inflate(R.layout.fragment_remove_ads, container, false);
        activity = (MainActivity)getActivity();

        TextView textRemoveAds = (TextView)view.findViewById(R.id.textRemoveAds);
        // The price string is read once when the view is built, so a price the activity loads
        // later shows only after the view is created again.
        textRemoveAds.setText(activity.getString(R.string.remove_ads_string) + " " + activity.removeAdsPriceString);

        Button buttonUpgrade = (Button)view.findViewById(R.id.buttonUpgrade);
        buttonUpgrade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.removeAds();
			}
		});

	    return view;
	}

}
