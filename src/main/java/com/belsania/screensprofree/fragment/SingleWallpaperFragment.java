/*
 * Previews one wallpaper of a pack as a looping video and lets the user cycle through the pack,
 * mark favorites, buy the pack or install the wallpaper. onCreateView takes the selected
 * wallpaper, list and index from SharedVariables, may restore wallpaper and pack from default
 * shared preferences, resolves the pack and calls playVideo. playVideo refreshes the title,
 * favorite and install buttons, then DownloadTask fetches a preview file off the UI thread and
 * swaps in a new PreviewSurfaceView. When no list is shared, or another pack is picked in the
 * dropdown, APIWrapper fetches the list and onApiDone rebuilds it. The fields wallpaper,
 * wallpapers, videoIndex, pack and isLoading are shared by all these paths.
 */
package com.belsania.screensprofree.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.adapter.PackDropdownAdapter;
import com.belsania.screensprofree.api.APIEndpoint;
import com.belsania.screensprofree.api.APIWrapper;
import com.belsania.screensprofree.api.APIWrapperDelegate;
import com.belsania.screensprofree.model.Pack;
import com.belsania.screensprofree.model.Wallpaper;
import com.belsania.screensprofree.surfaceview.PreviewSurfaceView;
import com.belsania.screensprofree.utility.SharedVariables;
import com.belsania.screensprofree.utility.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as click listener for its own views and both dialogs, item listener for the pack dropdown,
 * and delegate for every APIWrapper request it starts.
 */
public class SingleWallpaperFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, APIWrapperDelegate {

	MainActivity activity;
	private Wallpaper wallpaper;
	private ArrayList<Wallpaper> wallpapers;
	private RelativeLayout surfaceContainer;
	private PreviewSurfaceView surfaceView;
	ProgressBar mProgressBar;
	TextView textWallpaperTitle;
	ImageButton buttonLeft;
	ImageButton buttonRight;
	Button buttonInstall;
	Button buttonFavorite;
	LinearLayout mLoadingView;
	
	/**
	 * True from DownloadTask.onPreExecute until onPostExecute runs on an attached fragment; while
	 * true, the left and right arrows do nothing.
	 */
	boolean isLoading;
	/**
	 * Position of the shown wallpaper in wallpapers; the arrows wrap it, and onApiDone resets it
	 * to the position whose id matches wallpaper.
	 */
	private int videoIndex;
	/**
	 * Set in onDetach so a download that finishes later does not touch views or start playback.
	 */
	private boolean shouldStopPlaying;
	Dialog dropdown;
	ListView listDropdown;
	PackDropdownAdapter packAdapter;
	private Pack pack;
	TextView textTitle;
	TextView textNumber;
	Button buttonBuyNow;
	
	private Dialog downloadMobileDataDialog;
	private TextView checkDownloadMobileData;
	private Button buttonSet;
	/**
	 * State of the checkbox in the mobile-data dialog; updateSettings stores its inverse as
	 * prefDownloadWifi.
	 */
	private boolean isDownloadMobileData;
	/**
	 * Mirrors whether the shown wallpaper's id is in activity.favoriteWallpapers; set by
	 * checkFavoriteStatus and flipped by the favorite button.
	 */
	private boolean isFavorite;

	static final String TAG = "TAG";
	
	@SuppressLint("RtlHardcoded")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A screen-view hit is sent each time the view is created, including after recreation.
		Tracker tracker = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        tracker.setScreenName("PreviewPage");
        tracker.send(new HitBuilders.AppViewBuilder().build());
        
		View view = inflater.inflate(R.layout.fragment_single_wallpaper, container, false);
		
		activity = (MainActivity) getActivity();
		// These statics must be set by whoever opens this fragment; wallpapers may be null, which
		// triggers the pack fetch further down.
		wallpaper = SharedVariables.selectedWallpaper;
		wallpapers = SharedVariables.wallpapers;
		videoIndex = SharedVariables.videoIndex;
		
		// On recreation the state comes from the "pack" and "wallpaper" JSON strings that
		// onSaveInstanceState wrote to default preferences, not from the Bundle; the keys read
		// here must match the field names Gson produced. Any parse error is printed and the values
		// from SharedVariables stay.
		if (savedInstanceState != null) {
			try {
				SharedPreferences sharedPrefStates = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String jPackString = sharedPrefStates.getString("pack", "");
				if (!jPackString.isEmpty()) {
					JSONObject jPack = new JSONObject(jPackString);
					long id = jPack.getLong("id");
					String title = jPack.getString("title");
					String sku = jPack.getString("sku");
					boolean isFree = jPack.getBoolean("isFree");
					String price = jPack.getString("price");
					boolean isPurchased = jPack.getBoolean("isPurchased");
					long numWallpapers = jPack.getInt("numWallpapers");
					this.pack = new Pack(id, title, sku, isFree, price, numWallpapers, isPurchased);
				}
				
				String jWallpaperString = sharedPrefStates.getString("wallpaper", "");
				if (!jWallpaperString.isEmpty()) {
					JSONObject jWallpaper = new JSONObject(jWallpaperString);
					long wallpaperId = jWallpaper.getLong("id");
					String thumbnailUrl = jWallpaper.getString("thumbnailUrl");
					// The restored wallpaper only carries id, title, promote flag, thumbnail and
					// pack id; the last two constructor arguments are left empty.
					this.wallpaper = new Wallpaper(wallpaperId, jWallpaper.getString("title"), jWallpaper.getInt("isPromote"), thumbnailUrl, "", "");
					long packId = jWallpaper.getLong("packId");
					wallpaper.setPackId(packId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Landscape gets 40dp margins around the content and shows the two navigation spacers.
		if (!activity.isPortrait) {
			int spacing40 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.findViewById(R.id.layoutContainer).getLayoutParams();
			params.setMargins(spacing40, spacing40, spacing40, spacing40);
			view.findViewById(R.id.layoutContainer).setLayoutParams(params);
			
			view.findViewById(R.id.layoutNavSpace1).setVisibility(View.VISIBLE);
			view.findViewById(R.id.layoutNavSpace2).setVisibility(View.VISIBLE);
		}
		
		view.findViewById(R.id.layoutCollections).setOnClickListener(this);
		view.findViewById(R.id.layoutWallpapers).setOnClickListener(this);
		view.findViewById(R.id.layoutPurchases).setOnClickListener(this);
		
		view.findViewById(R.id.layoutCurrentPack).setOnClickListener(this);
		view.findViewById(R.id.buttonAction).setOnClickListener(this);
		
		// The pack dropdown is a title-less dialog whose rows are the application's packs;
		// onItemClick handles a choice.
		dropdown = new Dialog(activity);
		dropdown.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dropdown.setContentView(R.layout.dialog_left_dropdown);
		
		listDropdown = (ListView) dropdown.findViewById(R.id.listView);
		packAdapter = new PackDropdownAdapter(activity, false);
		listDropdown.setAdapter(packAdapter);
		listDropdown.setOnItemClickListener(this);
		
		Window wnd = dropdown.getWindow(); 
		WindowManager.LayoutParams wlp = wnd.getAttributes();
		wlp.gravity = Gravity.TOP | Gravity.LEFT;
		wlp.x = 0;
		
		int offset = 0;
		int spacing20 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivity().getResources().getDisplayMetrics()); 
		
		// measure(0, 0) uses unspecified specs, so natural heights are known before layout.
		// Example at density 2: pack header 60px, menu bar 50px, spacing20 40px gives y = 150;
		// landscape adds 80 for y = 230 and x = 0 + 40 * 16.5 = 660.
		view.findViewById(R.id.layoutCurrentPack).measure(0, 0);
		view.findViewById(R.id.layoutMenuBar).measure(0, 0);
		wlp.y = offset + view.findViewById(R.id.layoutCurrentPack).getMeasuredHeight() + view.findViewById(R.id.layoutMenuBar).getMeasuredHeight() + spacing20;
		
		if (!activity.isPortrait) {
			wlp.y += spacing20 * 2;
			wlp.x += spacing20 * 16.5;
		}
		
		// Clearing the dim flag keeps the screen behind the dropdown undimmed.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		
		wnd.setAttributes(wlp);
		
		mLoadingView = (LinearLayout) view.findViewById(R.id.loadingView);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		buttonLeft = (ImageButton) view.findViewById(R.id.buttonLeft);
		buttonRight = (ImageButton) view.findViewById(R.id.buttonRight);
		buttonRight.setOnClickListener(this);
		buttonLeft.setOnClickListener(this);
		surfaceContainer = (RelativeLayout) view.findViewById(R.id.surfaceView);
		
		int i = 0;
		// Linear search for the application pack whose id equals the wallpaper's pack id; with no
		// match, pack keeps whatever was restored above, and the lines below read it.
		while (i < ((SVApplication) activity.getApplication()).packs.size() && wallpaper.getPackId() != ((SVApplication) activity.getApplication()).packs.get(i).getId()) {
			i++;
		}
		
		if (i < ((SVApplication) activity.getApplication()).packs.size()) {
			pack = ((SVApplication) activity.getApplication()).packs.get(i);
		}
		
		textWallpaperTitle = (TextView) view.findViewById(R.id.textWallpaperTitle);
		textWallpaperTitle.setText(wallpaper.getTitle());
		
		textTitle = (TextView) view.findViewById(R.id.textTitle);
		textTitle.setText(pack.getTitle());

		textNumber = (TextView) view.findViewById(R.id.textNumber);
		textNumber.setText(String.valueOf(pack.getNumWallpapers())+" "+getResources().getString(R.string.live_wallpapers));
		
		buttonFavorite = (Button) view.findViewById(R.id.buttonFavorite);
		buttonInstall = (Button) view.findViewById(R.id.buttonInstall);
		buttonBuyNow = (Button) view.findViewById(R.id.buttonBuyNow);
		
		buttonFavorite.setOnClickListener(this);
		buttonInstall.setOnClickListener(this);
		buttonBuyNow.setOnClickListener(this);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Buy Now is hidden for free packs, purchased packs and packs unlocked through a
		// preference key AD_PACK_<id> (pack 7 gives "AD_PACK_7"); otherwise it shows "<price> -
		// <buy now text>".
		if (pack.isFree()) {
			buttonBuyNow.setVisibility(View.GONE);
		}
        else if(pack.isPurchased()) {
        	buttonBuyNow.setVisibility(View.GONE);
        }
        else if (sharedPrefs.contains(String.format(Locale.getDefault(), "AD_PACK_%d", pack.getId()))) {
        	buttonBuyNow.setVisibility(View.GONE);
        }
        else {
        	buttonBuyNow.setText(pack.getPrice()+" - "+getResources().getString(R.string.buy_now));
        	buttonBuyNow.setVisibility(View.VISIBLE);
        }
		
		// Without a shared list the arrows stay hidden until onApiDone builds one; the orientation
		// argument is 1 in portrait and 0 in landscape. Because wallpaper is usually set here,
		// onApiDone only locates its index and does not replay it.
		if (wallpapers == null) {
			buttonLeft.setVisibility(View.GONE);
			buttonRight.setVisibility(View.GONE);

			APIWrapper api = new APIWrapper(getActivity(), this);
			if (activity.isPortrait) {
				api.getSinglePackAll(pack.getId(), 1);
			}
			else {
				api.getSinglePackAll(pack.getId(), 0);	
			}
			
			new APIWrapper(getActivity(), this).previewPack(pack.getId());
		}
		
		activity.hideSearchBar();
		
		// The mobile-data dialog is built only while prefDownloadWifi is true (the default), with
		// its checkbox shown selected; onInstallClicked shows it only under the same preference.
		if (sharedPrefs.getBoolean("prefDownloadWifi", true)) {
			downloadMobileDataDialog = new Dialog(activity);
			downloadMobileDataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			downloadMobileDataDialog.setContentView(R.layout.dialog_download_mobile_data);
			downloadMobileDataDialog.setCanceledOnTouchOutside(false);
			
			checkDownloadMobileData = (TextView) downloadMobileDataDialog.findViewById(R.id.checkDownloadMobileData);
			buttonSet = (Button) downloadMobileDataDialog.findViewById(R.id.buttonSet);
			
			checkDownloadMobileData.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_selected, 0, 0, 0);
			checkDownloadMobileData.setOnClickListener(this);
			buttonSet.setOnClickListener(this);
		}
		
		// Show an interstitial ad to non-paying users unless the caller turned it off
		boolean shouldShowAd = true;
		// With arguments present but no "shouldShowAd" key, getBoolean returns false and no ad is
		// shown; with no arguments at all the ad is shown.
		Bundle args = getArguments();
		if (args != null) {
			shouldShowAd = args.getBoolean("shouldShowAd");
		}
		
		// Every branch starts playback; the only difference is that users without purchases may
		// first get the interstitial.
		if (!activity.hasPurchases) {
			if (shouldShowAd) {
				activity.showInterstitialAd();
				playVideo();
			}
			else {
				playVideo();
			}
		}
		else {
			playVideo();
		}
		
		return view;
	}
	
	/**
	 * Acts only when the fragment in main_frame has this fragment's tag, so clicks are ignored
	 * while a download fragment sits on top. Any exception, such as a null tag or an arrow press
	 * before the list exists, is caught and printed.
	 */
	public void onClick(final View v) {
		try {
			if (getActivity().getSupportFragmentManager().findFragmentById(R.id.main_frame).getTag().equals(this.getTag())) {
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		
				switch (v.getId()) {
				case R.id.buttonFavorite:
					// While a pack's list loads there is no wallpaper to add or remove.
					if (wallpapers == null) break;
					if (isFavorite) {
						isFavorite = false;
						buttonFavorite.setBackgroundResource(R.drawable.add_favorite_button);
						
						int i = 0;
						// Finds the favorite with the same id as the wallpaper at videoIndex and
						// removes it only if found; adding inserts at the front, and both paths
						// persist through saveFavorites.
						while (i < activity.favoriteWallpapers.size() && activity.favoriteWallpapers.get(i).getId() != wallpapers.get(videoIndex).getId()) {
							i++;
						}
						
						if (i < activity.favoriteWallpapers.size()) {
							activity.favoriteWallpapers.remove(i);
							activity.saveFavorites();
						}
					}
					else {
						isFavorite = true;
						buttonFavorite.setBackgroundResource(R.drawable.remove_favorite_button);
						activity.favoriteWallpapers.add(0, wallpapers.get(videoIndex));
						activity.saveFavorites();
					}
					
					break;
					
				// Flips only the checkbox state and icon; nothing is stored until buttonSet is
				// pressed.
				case R.id.checkDownloadMobileData:
					if (isDownloadMobileData) {
						isDownloadMobileData = false;
						checkDownloadMobileData.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_unselected, 0, 0, 0);
					}
					else {
						isDownloadMobileData = true;
						checkDownloadMobileData.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_selected, 0, 0, 0);
					}
					break;
					
				case R.id.buttonSet:
					updateSettings();
					break;
					
				case R.id.layoutCollections:
					activity.hideSearchBar();
					
					// Each navigation case clears the whole back stack before replacing
					// main_frame, so back does not return here.
					getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

					CollectionsFragment homeFragment = new CollectionsFragment();
					ft.replace(R.id.main_frame, homeFragment, "CollectionsFragment");
					ft.commit();
					break;
					
				case R.id.layoutWallpapers:
					getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

					AllWallpapersFragment allWallpapersFragment = new AllWallpapersFragment();
					// Set before commit so the new fragment loads its first page when it starts.
					allWallpapersFragment.shouldLoadFirstWallpapers = true;
					ft.replace(R.id.main_frame, allWallpapersFragment, "AllWallpapersFragment");
					ft.commit();
					break;
					
				case R.id.layoutPurchases:
					activity.hideSearchBar();
					
					getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	
					PurchasesFragment purchasesFragment = new PurchasesFragment();
					ft.replace(R.id.main_frame, purchasesFragment, "PurchasesFragment");
					ft.commit();
					break;
					
				case R.id.layoutCurrentPack:
					dropdown.show();
					break;
					
				case R.id.buttonAction:
					activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					
					PackWallpapersFragment wallpapersFragment = new PackWallpapersFragment();
					
					// PackWallpapersFragment reads the pack from this static, so it is set before
					// the transaction commits.
					SharedVariables.selectedPack = pack;
					ft.replace(R.id.main_frame, wallpapersFragment, "PackWallpapersFragment");
					ft.commit();
					break;
					
				case R.id.buttonBuyNow:
					activity.performPurchase(pack.getId());
					break;
					
				case R.id.buttonLeft:
					if (!isLoading) {
						// The arrows wrap around: with 5 wallpapers, left from index 0 goes to 4
						// and right from 4 goes to 0.
						if (videoIndex > 0) {
							videoIndex--;
						}
						else {
							videoIndex = wallpapers.size() - 1;
						}
						
						wallpaper = wallpapers.get(videoIndex);
						playVideo();
					}
					break;
					
				case R.id.buttonRight:
					if (!isLoading) {
						if (videoIndex < wallpapers.size() - 1) {
							videoIndex++;
						}
						else {
							videoIndex = 0;
						}
						
						wallpaper = wallpapers.get(videoIndex);
						playVideo();
					}
					break;
					
				case R.id.buttonInstall:
					// The label comes from checkPurchasedStatus; a label equal to this literal
					// blocks the install.
					if (!buttonInstall.getText().toString().equals("NOT PURCHASED"))
						onInstallClicked();
					break;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * With prefDownloadWifi on and Utils.isDataConnected true, the dialog asks first, with its
	 * checkbox reset to selected each time; otherwise the install starts at once.
	 */
	public void onInstallClicked() {
		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefDownloadWifi", true) && Utils.isDataConnected(activity)) {
			isDownloadMobileData = true;
			checkDownloadMobileData.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_selected, 0, 0, 0);
			downloadMobileDataDialog.show();
		}
		else {
			performInstall();
		}
	}
	
	/**
	 * Ticking "download on mobile data" stores prefDownloadWifi = false, so the dialog is skipped
	 * next time, and installs now; unticking keeps the preference true and only dismisses the
	 * dialog.
	 */
	private void updateSettings() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Editor editor = sharedPrefs.edit();
        editor.putBoolean("prefDownloadWifi", !isDownloadMobileData);
        editor.apply();
        downloadMobileDataDialog.dismiss();
        
        if (isDownloadMobileData) performInstall();
    }
	
	/**
	 * Saves the wallpaper as the last one used and sends an install event first, so both happen
	 * even when the file is copied locally instead of downloaded.
	 */
	private void performInstall() {
		try {
			saveLastWallpaper();
			
			Tracker tracker = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
			tracker.send(new HitBuilders.EventBuilder().setCategory("Wallpaper").setAction("Install").set("Title", wallpaper.getTitle()).build());
			
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean isStoredSD = sharedPrefs.getBoolean("prefSaveSD", false);
            
            // Here the URL uses the device density and orientation 0 for portrait, 1 for
            // landscape; the stored file name is Utils.encryptFilename of this URL, so a change to
            // the URL changes which saved file is found.
            String densityString = Utils.getVideoDensity(getActivity());
        	
        	String videoUrl;
        	if (activity.isPortrait) {
				videoUrl = "http://media.example/getvideo.php?density="+densityString+"&orientation=0&id="+wallpaper.getId();
			}
			else {
				videoUrl = "http://media.example/getvideo.php?density="+densityString+"&orientation=1&id="+wallpaper.getId();	
			}
        	
        	String encryptedFilename = Utils.encryptFilename(videoUrl);
        	boolean isFileStored = false;
        	
        	// The file counts as stored only if Screenspro, Screenspro/Saved and the file itself
        	// all exist.
        	File dir = new File(Environment.getExternalStorageDirectory()+"/Screenspro");
        	if (dir.exists()) {
        		File saveDir = new File(Environment.getExternalStorageDirectory()+"/Screenspro/Saved");
        		if (saveDir.exists()) {
        			File file = new File(Environment.getExternalStorageDirectory()+"/Screenspro/Saved/"+encryptedFilename);
        			if (file.exists()) {
        				isFileStored = true;
        			}
        		}
        	}
        	
        	// A stored copy is used only when prefSaveSD is on; it is copied to
        	// Screenspro/playing_video and the live wallpaper chooser opens without any download.
        	if (isStoredSD && isFileStored) {
				File fileSrc = new File(Environment.getExternalStorageDirectory()+"/Screenspro/Saved/"+encryptedFilename);
        		File fileDst = new File(Environment.getExternalStorageDirectory()+"/Screenspro/playing_video");
        		Utils.copy(fileSrc, fileDst);
        		activity.openLiveWallpaperChooser();
        	}
        	else {
                // Otherwise a download fragment is added on top of this one and put on the back
                // stack, free or paid depending on hasPurchases; the wallpaper is handed over
                // through SharedVariables.selectedWallpaper.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                
                if (!activity.hasPurchases) {
                	// The tag check stops a second download fragment from being added once one
                	// already covers this fragment.
                	if (getActivity().getSupportFragmentManager().findFragmentById(R.id.main_frame).getTag().equals(this.getTag())) {
	                	FreeDownloadFragment downloadFragment = new FreeDownloadFragment();
	                	SharedVariables.selectedWallpaper = wallpaper;
	                	ft.add(R.id.main_frame, downloadFragment, "DownloadFragment").addToBackStack("DownloadFragment");
	                	ft.commit();
                	}
        		}
        		else {
        			if (getActivity().getSupportFragmentManager().findFragmentById(R.id.main_frame).getTag().equals(this.getTag())) {
	        			PaidDownloadFragment downloadFragment = new PaidDownloadFragment();
	        			SharedVariables.selectedWallpaper = wallpaper;
	        			ft.add(R.id.main_frame, downloadFragment, "DownloadFragment").addToBackStack("DownloadFragment");
	        			ft.commit();
        			}
        		}
        	}
        } 
        catch (Exception ex) {
        	ex.printStackTrace();
        }
	}

	/**
	 * Called on first display, after each arrow press and when onApiDone picks the first wallpaper
	 * of a new pack; it hides the surface and shows the loader before any download.
	 */
	public void playVideo() {		
		Tracker tracker = ((SVApplication) getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.EventBuilder().setCategory("Wallpaper").setAction("Preview").set("Title", wallpaper.getTitle()).build());
		
		textWallpaperTitle.setText(wallpaper.getTitle());
		checkFavoriteStatus();
		checkPurchasedStatus();
		
		mLoadingView.setVisibility(View.VISIBLE);
		surfaceContainer.setVisibility(View.INVISIBLE);
		
		// Without storage permission no download starts and the loading view stays visible.
		if (activity.isStorageGranted) {
			new DownloadTask().execute();
		}
	}
	
	private void checkFavoriteStatus() {
		int i = 0;
		// Matches by id against the activity's favorites list, then sets both isFavorite and the
		// button background.
		while (i < activity.favoriteWallpapers.size() && activity.favoriteWallpapers.get(i).getId() != this.wallpaper.getId()) {
			i++;
		}
		
		if (i < activity.favoriteWallpapers.size()) {
			isFavorite = true;
			buttonFavorite.setBackgroundResource(R.drawable.remove_favorite_button);
		}
		else {
			isFavorite = false;
			buttonFavorite.setBackgroundResource(R.drawable.add_favorite_button);
		}
	}
	
	private void checkPurchasedStatus() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// A wallpaper is locked when its pack is not purchased, not free and has no AD_PACK_<id>
		// key; locked wallpapers with isPromote 1 offer a free demo, the rest show the grey
		// not-purchased label.
		if (!pack.isPurchased() && !pack.isFree() && !sharedPrefs.contains(String.format(Locale.getDefault(), "AD_PACK_%d", pack.getId()))) {
			if (wallpaper.isPromote() == 1) {
				buttonInstall.setText(getResources().getString(R.string.free_demo));
				buttonInstall.setBackgroundResource(R.drawable.green_rounded_corner);
			}
			else {
				buttonInstall.setText(getResources().getString(R.string.not_purchased));
				buttonInstall.setBackgroundResource(R.drawable.grey_rounded_corner);
			}
		}
		else {
			buttonInstall.setText(getResources().getString(R.string.install));
			buttonInstall.setBackgroundResource(R.drawable.green_rounded_corner);
		}
	}
	
	/**
	 * No action is needed when a request opens.
	 */
	public void onApiOpen(APIEndpoint endPoint) {
	}
	
	/**
	 * Errors are only logged; the view stays as it was.
	 */
	public void onApiError(APIEndpoint endPoint, String error) {
		Log.v(TAG, error);
	}

	/**
	 * Only API_GET_SINGLE_PACK_ALL responses with error_code 0 change state; previewPack and
	 * previewWallpaper responses are just logged.
	 */
	public void onApiDone(APIEndpoint endPoint, String response) {
		Log.v(TAG, response);
		
		try {
			if(endPoint == APIEndpoint.API_GET_SINGLE_PACK_ALL) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					// A fresh list replaces any old one; each entry takes id, name, is_promote and
					// a thumbnail URL built by Utils, and the current pack's id.
					wallpapers = new ArrayList<Wallpaper>();
					
					JSONArray jWallpapers = jResponse.getJSONArray("wallpapers");
					for (int i = 0; i < jWallpapers.length(); i++) {
						JSONObject jWallpaper = jWallpapers.getJSONObject(i);
						long wallpaperId = jWallpaper.getLong("id");
						String thumbnail = jWallpaper.getString("thumbnail");
						String thumbnailUrl = Utils.getThumbnailUrl(thumbnail);
						
						Wallpaper wall = new Wallpaper(wallpaperId, jWallpaper.getString("name"), jWallpaper.getInt("is_promote"), thumbnailUrl, "", "");
						wall.setPackId(pack.getId());
						wallpapers.add(wall);
						
						// When the current wallpaper is in the new list, videoIndex moves to its
						// position; if it is not found, videoIndex keeps its old value.
						if (wallpaper != null) {
							if (wallpaper.getId() == wallpaperId) {
								videoIndex = i;
							}
						}
					}
					
					buttonLeft.setVisibility(View.VISIBLE);
					buttonRight.setVisibility(View.VISIBLE);
					
					// A null wallpaper means a pack was just chosen in the dropdown, so the first
					// entry is shown; with an empty array get(0) throws and the catch only prints
					// it.
					if (wallpaper == null) {
						videoIndex = 0;
						wallpaper = wallpapers.get(0);
						
						playVideo();
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		dropdown.dismiss();

		// The row position indexes the application's pack list directly, so the dropdown rows must
		// follow that list's order.
		pack = ((SVApplication) activity.getApplication()).packs.get(position);

		if (pack.isFree()) {
			buttonBuyNow.setVisibility(View.GONE);
		}
		else if (pack.isPurchased()) {
			buttonBuyNow.setVisibility(View.GONE);
		}
		else {
			buttonBuyNow.setText(pack.getPrice()+" - "+getResources().getString(R.string.buy_now));
			buttonBuyNow.setVisibility(View.VISIBLE);
		}

		textTitle.setText(pack.getTitle());
		textNumber.setText(String.valueOf(pack.getNumWallpapers())+" "+getResources().getString(R.string.live_wallpapers));

		// clear() empties the same list object that SharedVariables.wallpapers holds when the list
		// came from there; nulling both fields makes onApiDone select and play the first wallpaper
		// of the new pack.
		if (wallpapers != null)
			wallpapers.clear();
		wallpapers = null;
		wallpaper = null;

		buttonLeft.setVisibility(View.GONE);
		buttonRight.setVisibility(View.GONE);

		APIWrapper api = new APIWrapper(getActivity(), this);
		if (activity.isPortrait) {
			api.getSinglePackAll(pack.getId(), 1);
		}
		else {
			api.getSinglePackAll(pack.getId(), 0);	
		}
		
		new APIWrapper(getActivity(), this).previewPack(pack.getId());
	}
	
	/**
	 * Refreshes the Buy Now button and install label from the current pack state; errors are
	 * caught and printed.
	 */
	public void updateUI() {
		try {
			if (pack.isFree()) {
				buttonBuyNow.setVisibility(View.GONE);
			}
			else if (pack.isPurchased()) {
				buttonBuyNow.setVisibility(View.GONE);
			}
			else {
				buttonBuyNow.setVisibility(View.VISIBLE);
				buttonBuyNow.setText(pack.getPrice()+" - "+getResources().getString(R.string.buy_now));
			}
			
			
			checkPurchasedStatus();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores the wallpaper as Gson JSON together with the current time in milliseconds under
	 * PREF_LAST_WALLPAPER and PREF_LAST_TIME.
	 */
	public void saveLastWallpaper() {
    	try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        SharedPreferences.Editor editor = settings.edit();
	        Gson gson = new Gson();
	        String jWallpaper = gson.toJson(wallpaper);
	        editor.putString("PREF_LAST_WALLPAPER", jWallpaper);
	        editor.putLong("PREF_LAST_TIME", System.currentTimeMillis());
	        editor.apply();
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
	@Override
	public void onDetach() {
		// Set before detaching so onPostExecute of a running download skips all UI work.
		shouldStopPlaying = true;
		super.onDetach();
	}
	
	/**
	 * Pops every back stack entry, including this fragment's.
	 */
	public void closeWindow() {
		getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
	
	/**
	 * Saves to default shared preferences with commit, which writes synchronously, and
	 * onCreateView reads these keys back when a saved state is present.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    Gson gson = new Gson();
	    String jWallpaperString = gson.toJson(wallpaper);
	    String jPackString = gson.toJson(pack);
	    
	    SharedPreferences sharedPrefStates = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    Editor editor = sharedPrefStates.edit();
	    editor.putString("wallpaper", jWallpaperString);
	    editor.putString("pack", jPackString);
	    editor.commit();
	}
	
/**
 * Downloads the preview for the current wallpaper into one fixed file; each new run overwrites the
 * previous preview.
 */
private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
		
		@Override
	    protected void onPreExecute() {
	    	mProgressBar.setProgress(0);
			isLoading = true;
	    }
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String previewFilename;
	        	String previewUrl;
	        	// The preview always asks for a fixed density, with orientation 0 in portrait and
	        	// 1 in landscape.
	        	if (activity.isPortrait) {
					previewUrl = "http://media.example/getvideo.php?density=mdpi"+"&orientation=0&id="+wallpaper.getId();
				}
				else {
					previewUrl = "http://media.example/getvideo.php?density=mdpi"+"&orientation=1&id="+wallpaper.getId();	
				}
	        	Log.v(TAG, previewUrl);
			
				HttpClient client = new DefaultHttpClient();
				HttpGet method = new HttpGet(previewUrl);
				HttpResponse response = client.execute(method);
				
				// Any status other than 200 falls through to return false, which makes
				// onPostExecute show the failure toast.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream inputStream = response.getEntity().getContent();
					int fileSize = (int) response.getEntity().getContentLength();
					int downloadedSize = 0;
		
					/* Determining the proper path for saving files */
					File dir = new File(Environment.getExternalStorageDirectory()+"/Screenspro");
		        	// Creates Screenspro and Screenspro/Preview when missing before opening the
		        	// output file.
		        	if (!dir.exists()) {
		        		dir.mkdirs();	
		        	}
					
		        	File previewDir = new File(Environment.getExternalStorageDirectory()+"/Screenspro/Preview");
		        	if (!previewDir.exists()) {
		        		previewDir.mkdirs();	
		        	}
		        	
		        	previewFilename = "preview";
		        	String localFilename = Environment.getExternalStorageDirectory()+"/Screenspro/Preview/"+previewFilename;
					FileOutputStream fileOutput = new FileOutputStream(new File(localFilename));
					byte[] buffer = new byte[8096];
					
					int len;
					// read returns -1 at end of stream, ending the loop; each chunk publishes the
					// running total and the content length.
					while ((len = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, len);
						downloadedSize += len;
						
						publishProgress(downloadedSize, fileSize);
					}
					
					fileOutput.flush();
					fileOutput.close();
					
					return true;
				}
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return false;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				int downloadedSize = values[0];
				int fileSize = values[1];
		        
				// Converts bytes to a percentage: 409600 of 819200 bytes gives 40960000 / 819200 =
				// 50. Any exception here is caught and printed, leaving the bar unchanged.
				int progress = (downloadedSize*100)/fileSize;			
				mProgressBar.setProgress(progress);
				
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
		
		@Override
	    protected void onPostExecute(Boolean result) {
			try {
				// If the fragment was detached nothing runs, and isLoading stays true.
				if (!shouldStopPlaying) {
					isLoading = false;
					
					if (result) {
						mLoadingView.setVisibility(View.GONE);
						surfaceContainer.setVisibility(View.VISIBLE);
						
						String previewFilename = "preview";
			        	String localFilename = Environment.getExternalStorageDirectory()+"/Screenspro/Preview/"+previewFilename;
			        	
			        	// The old surface view is stopped and removed before a new one plays the
			        	// freshly written file, so only one preview view exists at a time.
			        	if (surfaceView != null) {
			        		surfaceView.stopVideo();
			        		surfaceContainer.removeView(surfaceView);
			        		surfaceView = null;
			        	}
			        	
			        	surfaceView = new PreviewSurfaceView(getActivity(), localFilename);
			        	surfaceContainer.addView(surfaceView);
			        	
			        	// The preview is reported only after a successful download.
			        	new APIWrapper(getActivity(), SingleWallpaperFragment.this).previewWallpaper(wallpaper.getId());
					}
					else {
						// On failure the loader is hidden but the surface container stays
						// invisible from playVideo.
						mLoadingView.setVisibility(View.GONE);
						Toast.makeText(getActivity(), getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
					}
				}
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
	    }
	}
}
