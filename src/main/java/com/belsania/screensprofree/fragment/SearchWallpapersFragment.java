/*
 * Shows a paged grid of wallpaper search results for a keyword, and lets the user jump to other
 * screens or to a pack chosen from a dropdown. onCreateView builds the grid and dropdown, then
 * either restores a saved list or asks APIWrapper for page 0. APIWrapper reports back through
 * onApiOpen, onApiError and onApiDone, which parse the JSON into the list that also backs the
 * adapter. onScroll asks for the next page when the last item comes into view, guarded by
 * isLoading and hasNext. saveCurrentList and restoreList keep the list, page, keyword and scroll
 * position in the default shared preferences.
 */
package com.belsania.screensprofree.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.adapter.PackDropdownAdapter;
import com.belsania.screensprofree.adapter.WallpaperAdapter;
import com.belsania.screensprofree.api.APIEndpoint;
import com.belsania.screensprofree.api.APIWrapper;
import com.belsania.screensprofree.api.APIWrapperDelegate;
import com.belsania.screensprofree.model.Wallpaper;
import com.belsania.screensprofree.utility.SharedVariables;
import com.belsania.screensprofree.utility.Utils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchWallpapersFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, APIWrapperDelegate{

	static final String TAG = "TAG";
	
	MainActivity activity;
	
	/**
	 * The same list instance is handed to WallpaperAdapter, so it must be changed in place
	 * (clear/add) and followed by notifyDataSetChanged, never replaced.
	 */
	ArrayList<Wallpaper> wallpapers;
	GridView gridView;
	WallpaperAdapter adapter;
	/**
	 * currentPage is zero-based; page 0 gets the blocking progress dialog and later pages get the
	 * footer loadingView. numResults holds the server's total count and is saved with the list.
	 */
	int currentPage, numResults;
	/**
	 * Page size sent with each request: 12 in portrait, raised to 30 in landscape in onCreateView
	 * before any request or restore reads it.
	 */
	int NUM_VIDEOS_PER_PAGE = 12;
	/**
	 * isLoading blocks overlapping page requests from onScroll; hasNext is true only when the last
	 * page came back full.
	 */
	boolean isLoading, hasNext;
	/**
	 * Created only when a page-0 request opens, so it exists whenever the page-0 branches of the
	 * callbacks run.
	 */
	ProgressDialog dialog;
	
	private Handler handler = new Handler();
	/**
	 * Posted only when the first-page dialog opens, so dialog is set by the time this runs, and
	 * removed when that request ends. If the request is still pending after the delay, the dialog
	 * is closed and a failure toast is shown.
	 */
	private Runnable runnable = new Runnable(){
		public void run() {
			try{
				if(dialog.isShowing()){
					dialog.dismiss();
					Toast.makeText(activity, getResources().getString(R.string.loading_failed) , Toast.LENGTH_SHORT).show();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	};
	
	LinearLayout loadingView;
	TextView textTitle, textNumber;
	
	String keyword;
	
	Dialog dropdown;
	ListView listDropdown;
	PackDropdownAdapter packAdapter;
	
	AdView adView;
	
	@SuppressLint("RtlHardcoded")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// GOOGLE ANALYTICS: mark the pageview
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.setScreenName("SearchWallpaperPage");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		View view = inflater.inflate(R.layout.fragment_wallpapers, container, false);
		
		// Without arguments the fragment always runs a fresh search with the shared keyword.
		boolean shouldLoadFromStorage = false;
		Bundle args = getArguments();
		if(args != null){
			shouldLoadFromStorage = args.getBoolean("shouldLoadFromStorage");
		}
		
		activity = (MainActivity)getActivity();
		
		// GUI
		view.findViewById(R.id.layoutLine).setVisibility(View.GONE);
		view.findViewById(R.id.layoutShowAds).setVisibility(View.GONE);
		view.findViewById(R.id.layoutCollections).setOnClickListener(this);
		view.findViewById(R.id.layoutWallpapers).setOnClickListener(this);
		view.findViewById(R.id.layoutPurchases).setOnClickListener(this);
		view.findViewById(R.id.layoutCurrentPack).setOnClickListener(this);
		
		loadingView = (LinearLayout)view.findViewById(R.id.loadingView);
		textTitle = (TextView)view.findViewById(R.id.textTitle);
		textNumber = (TextView)view.findViewById(R.id.textNumber);
		
		textTitle.setText(getResources().getString(R.string.search_result));
		
		gridView = (GridView)view.findViewById(R.id.gridView);
		wallpapers = new ArrayList<Wallpaper>();
		
		// The landscape branch must run before the first request or restoreList, because it
		// changes the page size both of them use.
		if(activity.isPortrait){
			gridView.setNumColumns(2);
		}else{
			gridView.setNumColumns(6);
			// 40dp of padding converted to pixels for this screen; for example, 80 px at density
			// 2.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
			view.findViewById(R.id.layoutContent).setPadding(padding, padding, padding, 0);
			view.findViewById(R.id.layoutSpace).setVisibility(View.VISIBLE);
			view.findViewById(R.id.layoutParentView).setBackgroundColor(0xffdddddd);
			view.findViewById(R.id.layoutNavSpace1).setVisibility(View.VISIBLE);
			view.findViewById(R.id.layoutNavSpace2).setVisibility(View.VISIBLE);
			NUM_VIDEOS_PER_PAGE = 30;
		}
		
		// The adapter gets this fragment, which lets it reach the fragment's members.
		adapter = new WallpaperAdapter(this, wallpapers);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(this); 
		
		// dropdown list
		dropdown = new Dialog(getActivity());
		dropdown.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dropdown.setContentView(R.layout.dialog_left_dropdown);
		listDropdown = (ListView)dropdown.findViewById(R.id.listView);
		// Item clicks on this list go to onItemClick, where row 0 is "all wallpapers" and later
		// rows map to packs.
		packAdapter = new PackDropdownAdapter(activity, true);
		listDropdown.setAdapter(packAdapter);
		listDropdown.setOnItemClickListener(this);
		
		int actionBarHeight = 0;
		
		// place the dropdown below the pack selector and menu bar
		Window window = dropdown.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.LEFT | Gravity.TOP;
		wlp.x = 0;
		int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics());
		// measure(0, 0) measures with an unspecified spec, so getMeasuredHeight gives the wanted
		// height even though the view has not been laid out yet.
		view.findViewById(R.id.layoutCurrentPack).measure(0, 0);
		view.findViewById(R.id.layoutMenuBar).measure(0, 0);
		// The dropdown's top edge goes below the pack selector and menu bar plus a 20dp gap;
		// actionBarHeight adds 0 here.
		wlp.y = actionBarHeight + view.findViewById(R.id.layoutCurrentPack).getMeasuredHeight() + view.findViewById(R.id.layoutMenuBar).getMeasuredHeight() + space;
		if(!activity.isPortrait){
			// In landscape the dialog moves down two more gaps and right by 16.5 gaps, truncated
			// to int; with a 40 px gap that is 80 px down and 660 px right.
			wlp.y += 2*space;
			wlp.x += 16.5*space;
		}
		// Clearing FLAG_DIM_BEHIND leaves the screen behind the dropdown undimmed.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
		
		// Restoring makes no network request; if nothing was saved, the grid simply stays empty.
		if(shouldLoadFromStorage){
			restoreList();
		}else{
			keyword = SharedVariables.currentKeyword;
			currentPage = 0;
			APIWrapper api = new APIWrapper(getActivity(), this);
			// Portrait requests pass 1 as the last argument and landscape requests pass 0; every
			// request in this class follows the same rule.
			if(activity.isPortrait){
				api.searchWallpapers(keyword, currentPage, NUM_VIDEOS_PER_PAGE, 1);
			}else{
				api.searchWallpapers(keyword, currentPage, NUM_VIDEOS_PER_PAGE, 0);
			}
		}
		
		adView = (AdView) view.findViewById(R.id.adView);
		// Ads are loaded only for users without purchases; otherwise the ad view is hidden and no
		// request is made.
		if(activity.hasPurchases){
			adView.setVisibility(View.GONE);
		}else{
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	/**
	 * Starts a new search: the grid is emptied at once, and currentPage is reset to 0, so the
	 * request shows the blocking dialog and onApiDone rebuilds the list from scratch.
	 */
	public void performSearch(String keyword){
		
		this.keyword = keyword;
		wallpapers.clear();
		adapter.notifyDataSetChanged();
		
		currentPage = 0;
		APIWrapper api = new APIWrapper(getActivity(), this);
		
		if(activity.isPortrait){
			api.searchWallpapers(keyword, currentPage, NUM_VIDEOS_PER_PAGE, 1);
		}else{
			api.searchWallpapers(keyword, currentPage, NUM_VIDEOS_PER_PAGE, 0);
		}
		
		// GOOGLE ANALYTICS
		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder()
            .setCategory("SearchWallpaper")
            .setAction("Search")
            .set("Keyword", keyword)
            .build()); 
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// ImageLoader is a process-wide singleton, so this clears cached bitmaps for every screen,
		// not only this grid.
		clearMemoryCache();
	}
	
	public void clearMemoryCache(){
		Log.v(TAG, "Release Memory");
		ImageLoader.getInstance().clearMemoryCache();
	}
	
	@Override
	public void onClick(View v) {
		// The transaction is started before any popBackStack; the pop is queued first, so the
		// replace is applied to an emptied back stack.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		
		switch(v.getId()){
			case R.id.layoutCollections:
				
				clearMemoryCache();
				
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
				CollectionsFragment collectionsFragment = new CollectionsFragment();
				// Collections and Purchases replace the content without adding to the back stack,
				// so Back does not return here.
				ft.replace(R.id.main_frame, collectionsFragment, "CollectionsFragment");
				ft.commit();
				
				break;
				
			case R.id.layoutWallpapers:
								
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
				AllWallpapersFragment wallpapersFragment = new AllWallpapersFragment();
				wallpapersFragment.shouldLoadFirstWallpapers = true;
				// Only this path adds to the back stack. Its fragment tag is "WallpapersFragment",
				// while onItemClick uses "AllWallpapersFragment" for the same class.
				ft.replace(R.id.main_frame, wallpapersFragment, "WallpapersFragment").addToBackStack("AllWallpapersFragment");
				ft.commit();
				
				break;
				
			case R.id.layoutPurchases:
				
				clearMemoryCache();
				
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
				PurchasesFragment purchasesFragment = new PurchasesFragment();
				ft.replace(R.id.main_frame, purchasesFragment, "PurchasesFragment");
				ft.commit();
				
				break;
				
			case R.id.layoutCurrentPack:
				dropdown.show();
				break;
				
			default: break;
		}
	}

	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		
		// Marking the load here stops onScroll from sending another page request until a done or
		// error callback clears the flag.
		isLoading = true;
		if(currentPage == 0){
			dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading_dialog), true);
			// Arms the 20,000 ms (20 s) timeout that closes the dialog if no callback has removed
			// it by then.
			handler.postDelayed(runnable, 20000);
		}else{
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		
		isLoading = false;
		Log.v(TAG, error);
		
		// The branch must match onApiOpen's: page 0 opened the dialog and posted the timeout, and
		// later pages only showed the footer.
		if(currentPage == 0){
			dialog.dismiss();
			handler.removeCallbacks(runnable);
		}else{
			loadingView.setVisibility(View.GONE);
			// The failed page is asked for again on the next scroll.
			currentPage--;
		}
		
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		
		try{
			isLoading = false;
			Log.v(TAG, response);
			
			// The dialog and footer are closed before parsing, so they close even when parsing
			// throws.
			if(currentPage == 0){
				dialog.dismiss();
				handler.removeCallbacks(runnable);
			}else{
				loadingView.setVisibility(View.GONE);
			}
			
			if(endPoint == APIEndpoint.API_SEARCH_WALLPAPERS){
				
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				// A non-zero error_code leaves the list, count and hasNext unchanged.
				if(errorCode == 0){
					
					numResults = jResponse.getInt("num_results");
					textNumber.setText(numResults + " " + getResources().getString(R.string.live_wallpapers));
					
					// Drops any old items when page 0 arrives, so a repeated or restarted first
					// page does not append duplicates.
					if(currentPage == 0 && wallpapers.size() > 0) wallpapers.clear();
					
					JSONArray jWallpapers = jResponse.getJSONArray("wallpapers");
					for(int i = 0; i < jWallpapers.length(); i++){
						JSONObject jWallpaper = jWallpapers.getJSONObject(i);
						long wallpaperId = jWallpaper.getLong("id");
						String thumbnail = jWallpaper.getString("thumbnail");
						// The response's thumbnail is turned into a full URL by Utils before it is
						// stored; the last two Wallpaper fields stay empty strings in search
						// results.
						String thumbnailUrl = Utils.getThumbnailUrl(thumbnail);
						Wallpaper wallpaper = new Wallpaper(wallpaperId, jWallpaper.getString("name"), jWallpaper.getInt("is_promote"), thumbnailUrl, "", "");
						wallpaper.setPackId(jWallpaper.getLong("pack_id"));
						wallpapers.add(wallpaper);
					}
					
					// A full page suggests more may follow: with 12 per page, 12 items gives
					// hasNext true and 7 gives false, which stops paging.
					if(jWallpapers.length() == NUM_VIDEOS_PER_PAGE){
						hasNext = true;
					}else{
						hasNext = false;
					}
					
					adapter.notifyDataSetChanged();
					
				}
				
			}
		}catch(Exception ex){
			// Any JSON or missing-key error is only printed; items parsed before the failure stay
			// in the list, but the adapter is not notified.
			ex.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		try{
			// True when the last item is on screen; an empty grid also matches, since 0 + 0 equals
			// 0.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if(lastInScreen == totalItemCount && !isLoading){
				if(hasNext){
					APIWrapper api = new APIWrapper(getActivity(), this);
					// The page counter moves before the request, so onApiOpen sees a non-zero page
					// and shows the footer instead of the dialog.
					currentPage++;
					if(activity.isPortrait){
						api.searchWallpapers(keyword, currentPage, NUM_VIDEOS_PER_PAGE, 1);
					}else{
						api.searchWallpapers(keyword, currentPage, NUM_VIDEOS_PER_PAGE, 0);
					}
				}
				// isLoading is set even when there is no next page, so later bottom hits do
				// nothing until an API callback clears it.
				isLoading = true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		
		// Row 0 opens all wallpapers. Every other row is offset by one, as in the dropdown: row 3
		// opens the application's pack at index 2.
		if(position == 0){
			
			clearMemoryCache();
			
			dropdown.dismiss();
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			AllWallpapersFragment wallpapersFragment = new AllWallpapersFragment();
			wallpapersFragment.shouldLoadFirstWallpapers = true;
			// This replace does not pop the back stack or add to it, unlike the navigation bar's
			// wallpapers button.
			ft.replace(R.id.main_frame, wallpapersFragment, "AllWallpapersFragment");
			ft.commit();
			
		}else{
			
			clearMemoryCache();
			
			dropdown.dismiss();
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			PackWallpapersFragment wallpapersFragment = new PackWallpapersFragment();
			// The chosen pack is passed through a static shared field, so it must be set before
			// the transaction is committed.
			SharedVariables.selectedPack = ((SVApplication)activity.getApplication()).packs.get(position - 1);
			ft.replace(R.id.main_frame, wallpapersFragment, "PackWallpapersFragment");
			ft.commit();
		}
	}
	
	/* SAVE INSTANCE STATE */
	public void saveCurrentList(){
		// The wallpapers list is written with Gson, and restoreList reads it back by the keys id,
		// title, isPromote, thumbnailUrl and packId, so those names must stay in step.
		try{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = settings.edit();
			
			Gson gson = new Gson();
			String jList = gson.toJson(wallpapers);
			editor.putString("PREF_LAST_LIST", jList);
			// Only the first visible position is kept, so restoring scrolls back to that item
			// rather than to an exact pixel offset.
			editor.putInt("PREF_LAST_SCROLL_POSITION", gridView.getFirstVisiblePosition());
			editor.putString("PREF_LAST_FRAGMENT", "SearchWallpapersFragment");
			editor.putString("PREF_LAST_TITLE", getResources().getString(R.string.search_result));
			editor.putLong("PREF_LAST_NUM_WALLPAPERS", numResults);
			// The page count is saved so that hasNext can be worked out again from the list size
			// on restore.
			editor.putInt("PREF_LAST_CURRENT_PAGE", currentPage);
			editor.putString("PREF_LAST_KEYWORD", keyword);
			editor.apply();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fills the grid from the values saveCurrentList wrote, without a network request. It must run
	 * after the views, adapter and page size are set up in onCreateView.
	 */
	public void restoreList(){
		try{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String jList = settings.getString("PREF_LAST_LIST", "");
			// An empty string is the default for a missing key, so this branch runs only when a
			// list was saved.
			if(!jList.isEmpty()){
				
				keyword = settings.getString("PREF_LAST_KEYWORD", "");
				currentPage = settings.getInt("PREF_LAST_CURRENT_PAGE", 0);
				textTitle.setText(settings.getString("PREF_LAST_TITLE", ""));
				textNumber.setText(String.valueOf(settings.getLong("PREF_LAST_NUM_WALLPAPERS", 0)) + " " + getResources().getString(R.string.live_wallpapers));
				
				wallpapers.clear();
				JSONArray jWallpapers = new JSONArray(jList);
				for(int i = 0; i < jWallpapers.length(); i++){
					JSONObject jWallpaper = jWallpapers.getJSONObject(i);
					long wallpaperId = jWallpaper.getLong("id");
					String thumbnailUrl = jWallpaper.getString("thumbnailUrl");
					Wallpaper wallpaper = new Wallpaper(wallpaperId, jWallpaper.getString("title"), jWallpaper.getInt("isPromote"), thumbnailUrl, "", "");
					long packId = jWallpaper.getLong("packId");
					wallpaper.setPackId(packId);
					wallpapers.add(wallpaper);
				}
				// As after a response: full pages mean more may follow.
				hasNext = (wallpapers.size() == (currentPage + 1) * NUM_VIDEOS_PER_PAGE);
				isLoading = false;
				adapter.notifyDataSetChanged();
				
				final int scrollPosition = settings.getInt("PREF_LAST_SCROLL_POSITION", 0);
				gridView.clearFocus();
				// Posting defers the scroll until after the adapter change has gone through the UI
				// thread's queue, so the target position exists in the grid.
				gridView.post(new Runnable() {
                    @Override
                    public void run() {
						gridView.setSelection(scrollPosition);
                    }
                });
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
