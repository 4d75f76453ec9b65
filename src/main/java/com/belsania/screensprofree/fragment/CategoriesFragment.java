/*
 * Shows the category list kept on SVApplication in a list with a header row, and on a tap replaces
 * the main frame with the matching wallpapers screen. Before switching, it closes the sliding menu
 * in portrait, clears the fragment back stack and flags any running download fragment to cancel.
 * The adapter reads the same list object, so updateUI must be called after that list changes.
 */
package com.belsania.screensprofree.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.adapter.CategoryAdapter;
import com.belsania.screensprofree.utility.SharedVariables;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class CategoriesFragment extends SherlockFragment implements AdapterView.OnItemClickListener{
	
	ListView listView;
	CategoryAdapter adapter;
	MainActivity activity;
	int currentPage;
	boolean hasNext;

	public CategoriesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_categories,
				container, false);
		activity = (MainActivity) getActivity();
		listView = (ListView) view.findViewById(R.id.listView);
		// The header reuses the category row layout and shifts every list position by one, which
		// onItemClick undoes with position-1.
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_category, listView, false);
		TextView textCategories = (TextView)headerView.findViewById(R.id.textCategory);
		textCategories.setText(getResources().getString(R.string.categories));
		textCategories.setTextColor(0xFFAEAEAE);
		listView.addHeaderView(headerView);
		
		adapter = new CategoryAdapter(this, ((SVApplication)this.activity.getApplication()).categories);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		MainActivity activity = (MainActivity)getActivity();
		if(activity.isPortrait){
			SlidingMenu sm = activity.getSlidingMenu();
			sm.toggle();	
		}
		
		// Popping with a null name and the inclusive flag removes every back stack entry, so the
		// new screen starts on an empty stack.
		getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		// The cast follows hasPurchases: the fragment tagged "DownloadFragment" is taken as
		// FreeDownloadFragment without purchases and as PaidDownloadFragment with them, and only
		// the free one has its thread interrupted.
		if(!activity.hasPurchases)
		{
			Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("DownloadFragment");
			if(fragment!=null)
			{
				((FreeDownloadFragment)fragment).threadDownload.interrupt();
				((FreeDownloadFragment)fragment).isCanceling = true;
				((FreeDownloadFragment)fragment).isDownloading = false;
			}
		}
		else
		{
			Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("DownloadFragment");
			if(fragment!=null)
			{
				((PaidDownloadFragment)fragment).isCanceling = true;
			}
		}
		
		// Because of the header, tapping position 3 stores categories.get(2), while position 0
		// (the header) and position 1 both fall to the else branch and open all wallpapers.
		if(position-1>0)
		{
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			CategoryWallpapersFragment wallpapersFragment = new CategoryWallpapersFragment();
			SharedVariables.selectedCategory = ((SVApplication)activity.getApplication()).categories.get(position-1);
			ft.replace(R.id.main_frame, wallpapersFragment, "CategoryWallpapersFragment");
			ft.commit();
		}
		else
		{
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			AllWallpapersFragment wallpapersFragment = new AllWallpapersFragment();
			// The flag is set before the transaction commits, while the new fragment is not yet
			// attached.
			wallpapersFragment.shouldLoadFirstWallpapers = true;
			ft.replace(R.id.main_frame, wallpapersFragment, "AllWallpapersFragment");
			ft.commit();
		}
		
	}
	
	public void updateUI() {
		adapter.notifyDataSetChanged();
	}

}
