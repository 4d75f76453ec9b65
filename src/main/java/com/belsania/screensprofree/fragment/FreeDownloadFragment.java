/*
 * Fetches the selected wallpaper's video for the current orientation and density, or reuses a copy
 * kept in the Saved folder, and then opens the live wallpaper chooser. A fresh download runs on
 * threadDownload while CountDownTask shows a twelve-second countdown. Four flags shared between
 * these threads and the UI thread (isDownloading, isCountDownFinished, downloadResult and
 * isCanceling) decide which of the two ends second. That side moves the file to playing_video,
 * opens the chooser and reports the wallpaper through APIWrapper, or it shows the error.
 * Navigation and button taps set isCanceling, which both workers poll so they stop early.
 */
package com.belsania.screensprofree.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belsania.screensprofree.R;
import com.belsania.screensprofree.SVApplication;
import com.belsania.screensprofree.activity.MainActivity;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FreeDownloadFragment extends Fragment implements View.OnClickListener, APIWrapperDelegate {

    static final String TAG = "TAG";
    MainActivity activity;
    /**
     * videoUrl is built by downloadVideo and read later by the thread and the countdown's finish
     * step, so it must be set before threadDownload starts. message holds the error text that
     * whichever finish step sees a failed result will show.
     */
    String videoUrl, message;
    ProgressBar progressBar;
    TextView textTimeRemaining;
    Button buttonCancel, buttonRemoveAds;
    /**
     * Set by the download thread when it starts. It is cleared by that thread's UI step, by a tap
     * that cancels, or by the failure handler. downloadVideo does nothing while it is true.
     */
    public boolean isDownloading;
    /**
     * downloadResult is the outcome of the current download; the countdown also forces it to false
     * when it sees a cancel. isCountDownFinished turns true once the countdown's post step runs.
     */
    boolean downloadResult, isCountDownFinished;
    /**
     * Volatile because the UI thread writes it while the download thread and the countdown's
     * background thread poll it. The download thread resets it to false when it starts.
     */
    public volatile boolean isCanceling;
    /**
     * Taken from SharedVariables.selectedWallpaper when the view is built. Its id goes into the
     * URL and the setWallpaper call.
     */
    Wallpaper wallpaper;

    @SuppressLint("RtlHardcoded")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SVApplication application = (SVApplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker(SVApplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("FreeDownloadPage");
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        View view = inflater.inflate(R.layout.fragment_download_free, container, false);
        activity = (MainActivity) getActivity();

        wallpaper = SharedVariables.selectedWallpaper;
        view.findViewById(R.id.layoutCollections).setOnClickListener(this);
        view.findViewById(R.id.layoutWallpapers).setOnClickListener(this);
        view.findViewById(R.id.layoutPurchases).setOnClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        textTimeRemaining = (TextView) view.findViewById(R.id.textTimeRemaining);

        buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        buttonRemoveAds = (Button) view.findViewById(R.id.buttonRemoveAds);
        buttonCancel.setOnClickListener(this);
        buttonRemoveAds.setOnClickListener(this);

        textTimeRemaining.setText("");

        // Loads a banner ad into the layout's AdView with a default request.
        AdView adView = (AdView) view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        activity.hideSearchBar();

        // Without storage permission, this method starts neither a download nor a countdown.
        if (activity.isStorageGranted) {
            downloadVideo();
        }

        return view;
    }

    @Override
    public void onClick(View view) {

        // Taps are handled only while the fragment shown in main_frame has this fragment's tag.
        // When another fragment has been added on top, such as RemoveAdsFragment, taps on this one
        // are ignored.
        String tag = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_frame).getTag();
        if (tag.equals(FreeDownloadFragment.this.getTag())) {

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            switch (view.getId()) {

                case R.id.layoutCollections:

                    // isCanceling stops the download loop after its current chunk and the
                    // countdown within about a second. Clearing isDownloading lets the countdown's
                    // post step treat the download as over.
                    isCanceling = true;
                    isDownloading = false;
                    // The inclusive pop clears every back-stack entry before the new screen
                    // replaces the frame.
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    CollectionsFragment collectionsFragment = new CollectionsFragment();
                    ft.replace(R.id.main_frame, collectionsFragment, CollectionsFragment.class.getSimpleName());
                    ft.commit();

                    break;

                case R.id.layoutWallpapers:

                    isCanceling = true;
                    isDownloading = false;

                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    AllWallpapersFragment allWallpapersFragment = new AllWallpapersFragment();
                    allWallpapersFragment.shouldLoadFirstWallpapers = true;
                    ft.replace(R.id.main_frame, allWallpapersFragment, AllWallpapersFragment.class.getSimpleName());
                    ft.commit();

                    break;

                case R.id.layoutPurchases:

                    isCanceling = true;
                    isDownloading = false;
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    PurchasesFragment purchasesFragment = new PurchasesFragment();
                    ft.replace(R.id.main_frame, purchasesFragment, PurchasesFragment.class.getSimpleName());
                    ft.commit();

                    break;

                // Pops only this screen. The countdown still runs its post step, which sees a
                // failed result and shows message only if this fragment still has an activity.
                case R.id.buttonCancel:

                    isCanceling = true;
                    isDownloading = false;

                    getActivity().getSupportFragmentManager().popBackStack();
                    break;

                case R.id.buttonRemoveAds:

                    isCanceling = true;
                    isDownloading = false;
                    // Pops this screen, then adds RemoveAdsFragment on top in main_frame with its
                    // own back-stack entry, so Back leaves it.
                    getActivity().getSupportFragmentManager().popBackStack();

                    RemoveAdsFragment fragment = new RemoveAdsFragment();
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.main_frame, fragment, RemoveAdsFragment.class.getSimpleName()).addToBackStack(RemoveAdsFragment.class.getSimpleName()).commit();

                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Either reuses a saved video or starts a fresh download plus countdown. isDownloading is set
     * by threadDownload when it starts, so the guard skips calls made while an earlier download is
     * still in progress.
     */
    public void downloadVideo() {
        try {

            if (!isDownloading) {

                boolean isStoredSD = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefSaveSD", false); // get the value of "prefSaveSD" from SharedPreferences, default is false
                String sDensity = Utils.getVideoDensity(getActivity());
                // The query carries the density from Utils.getVideoDensity, the orientation (0 for
                // portrait, 1 for landscape) and the wallpaper id.
                if (activity.isPortrait) {
                    videoUrl = "http://media.example/getvideo.php?density=" + sDensity + "&orientation=0&id=" + wallpaper.getId();
                } else {
                    videoUrl = "http://media.example/getvideo.php?density=" + sDensity + "&orientation=1&id=" + wallpaper.getId();
                }

                // The saved copy is looked up under Utils.encryptFilename of the full URL, the
                // same name the finish steps use when copying into Saved.
                String encryptedFilename = Utils.encryptFilename(videoUrl);
                boolean isFileStored = false;
                // Each folder level is checked in turn. isFileStored stays false if any of them is
                // missing.
                File dir = new File(Environment.getExternalStorageDirectory() + "/Screenspro");
                if (dir.exists()) {
                    File saveDir = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved");
                    if (saveDir.exists()) {
                        File mfile = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved/" + encryptedFilename);
                        if (mfile.exists()) {
                            isFileStored = true;
                        }
                    }
                }

                // A saved copy is used only when the prefSaveSD setting is on. It is copied rather
                // than moved, so it stays in Saved, and no network request or countdown takes
                // place.
                if (isStoredSD && isFileStored) {

                    File fileSrc = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved/" + encryptedFilename);
                    File fileDst = new File(Environment.getExternalStorageDirectory() + "/Screenspro/" + "playing_video");
                    fileDst.createNewFile();
                    Utils.copy(fileSrc, fileDst);

                    activity.openLiveWallpaperChooser();

                } else {

                    // A thread runs once, so a later download runs the same work on a new one.
                    if (threadDownload.getState() != Thread.State.NEW) threadDownload = new Thread(threadDownload);
                    // The download and the countdown run side by side, and a successful download
                    // is applied only after the countdown has ended as well.
                    threadDownload.start();

                    // let's start the countdown with AsyncTask
                    new CountDownTask().execute();
                }

            }
        } catch (Exception ex) {
            // Any failure here, such as an IO error while copying the saved file, is shown as a
            // toast and pops this screen.
            ex.printStackTrace();
            showErrorMessage(ex.getMessage());
        }
    }

    /**
     * The download worker. Its run method reads videoUrl, writes the shared flags and touches the
     * UI only through activity.runOnUiThread.
     */
    public Thread threadDownload = new Thread() {
        public void run() {
            try {
                // Clearing isCanceling at the start keeps a cancel from an earlier run from
                // stopping this one.
                isCanceling = false;
                isDownloading = true;

                Log.v(TAG, videoUrl);

                // Uses a new client for each run with a plain GET. Only status 200 is treated as
                // success.
                HttpClient client = new DefaultHttpClient();
                HttpGet getMethod = new HttpGet(videoUrl);
                HttpResponse response = client.execute(getMethod);
                int status = response.getStatusLine().getStatusCode();
                if (status == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();

                    File exportDir = new File(Environment.getExternalStorageDirectory() + "/Screenspro");

                    // mkdirs also creates any missing parent folder.
                    if (!exportDir.exists()) {
                        exportDir.mkdirs();
                    }

                    // The download is written into Screenspro under a name from Utils.sha1 of the
                    // URL joined with a fixed string.
                    String fileName = Utils.sha1(videoUrl + "4a0735c5bc98841101832c1a4754a31a");
                    String strFile = Environment.getExternalStorageDirectory() + "/Screenspro/" + fileName;
                    FileOutputStream f = new FileOutputStream(new File(strFile));

                    // Copies chunks of up to 8096 bytes until read returns -1 at the end of the
                    // stream. isCanceling is checked after each write, so a cancel stops the copy
                    // within one chunk.
                    byte[] buffer = new byte[8096];
                    int len = 0;
                    while ((len = is.read(buffer)) > 0) {
                        f.write(buffer, 0, len);
                        if (isCanceling) {
                            break;
                        }
                    }
                    // The file is flushed and closed before the cancel check, so the partial file
                    // can be deleted below.
                    f.flush();
                    f.close();

                    // On cancel, the partial file is removed and run returns at once, skipping the
                    // failure handler at the end. The tap that cancelled has already cleared
                    // isDownloading, and the countdown's end handles the rest.
                    if (isCanceling) {

                        message = "Download Cancelled";

                        // remove unfinished file
                        File file = new File(strFile);
                        if (file.exists()) {
                            file.delete();
                        }

                        downloadResult = false;

                        return;
                    }

                    // Set before the UI step is posted. A countdown that ends in between sees
                    // isDownloading still true with a good result, so it shows the initializing
                    // text instead of finishing.
                    downloadResult = true;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On the UI thread the download is marked done. If the countdown
                                // has already ended, this step finishes the job; otherwise the
                                // countdown's post step will, because it then sees isDownloading
                                // false.
                                isDownloading = false;
                                if (isCountDownFinished) {
                                    if (downloadResult) {
                                        // These finish steps are repeated in
                                        // CountDownTask.onPostExecute, and the two copies must
                                        // stay alike. They copy into Saved when prefSaveSD is on,
                                        // move the file to playing_video, open the chooser, then
                                        // report the wallpaper id.
                                        String encryptedFilename = Utils.encryptFilename(videoUrl);

                                        boolean isStoredSD = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefSaveSD", false); // get the value of "prefSaveSD" from SharedPreferences, default is false
                                        if (isStoredSD) {

                                            File saveDir = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved");
                                            if (!saveDir.exists()) {
                                                saveDir.mkdirs();
                                            }

                                            File fileSrc = new File(Environment.getExternalStorageDirectory() + "/Screenspro/" + encryptedFilename);
                                            File fileDst = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved/" + encryptedFilename);
                                            Utils.copy(fileSrc, fileDst);

                                        }

                                        File fileSrc = new File(Environment.getExternalStorageDirectory() + "/Screenspro/" + encryptedFilename);
                                        File fileDst = new File(Environment.getExternalStorageDirectory() + "/Screenspro/" + "playing_video");
                                        // renameTo moves the file, so after this only the Saved
                                        // copy, if one was made, keeps this name.
                                        fileSrc.renameTo(fileDst);
                                        openWallpaperChooser();

                                        new APIWrapper(getActivity(), FreeDownloadFragment.this).setWallpaper(wallpaper.getId());

                                    } else {
                                        showErrorMessage(message);
                                    }
                                } else {
                                    // The countdown is still running, so the result stays true and
                                    // its post step will finish the job.
                                    downloadResult = true;
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                } else {
                    // For a status other than 200, the error text comes from a string resource and
                    // the handler below reports it.
                    message = activity.getString(R.string.loading_failed);
                    downloadResult = false;
                }
            } catch (Exception e) {
                // Any exception, including network errors, stores its message as the error text.
                message = e.getMessage();
                downloadResult = false;
                e.printStackTrace();
            }
            if (!downloadResult) {
                // The download has ended: the countdown's end shows the error, or this does if the
                // countdown has already ended. A cancelled download is no longer downloading.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If isDownloading is already false, a tap has cancelled and nothing is
                        // shown. Otherwise the flag is cleared, and the error appears now if the
                        // countdown has ended, or later from its post step.
                        if (isDownloading) {
                            isDownloading = false;
                            if (isCountDownFinished) {
                                showErrorMessage(message);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Runs 13 one-second steps on a background thread, publishing the values 0 to 12. On the UI
     * thread it then finishes the download if the download has already ended.
     */
    private class CountDownTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            // Cleared on the UI thread before the loop starts, so a download that ends during the
            // countdown leaves the finish to the post step.
            isCountDownFinished = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // i runs from 0 to 12 inclusive, so about 13 seconds pass. A cancel seen after a sleep
            // breaks out early and forces downloadResult to false, so the post step reports a
            // failure.
            for (int i = 0; i <= 12; i++) {
                publishProgress(i);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isCanceling) {
                    downloadResult = false;
                    break;
                }
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                int second = values[0];
                // For example, at second 3 the bar is 3*100/12 = 25 and the text reads 9 seconds
                // remaining. At second 12 the bar is 100 and the text reads 0.
                int progressValue = (second * 100) / 12;
                progressBar.setProgress(progressValue);
                textTimeRemaining.setText(String.valueOf(12 - second) + " " + getResources().getString(R.string.seconds_remaining));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Set first, so a download that finishes later carries out the finish itself.
                isCountDownFinished = true;
                if (!isDownloading) {
                    if (downloadResult) {
                        String encryptedFilename = Utils.encryptFilename(videoUrl);

                        boolean isStoredSD = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefSaveSD", false); // get the value of "prefSaveSD" from SharedPreferences, default is false
                        if (isStoredSD) {

                            File saveDir = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved");
                            if (!saveDir.exists()) {
                                saveDir.mkdirs();
                            }

                            File fileSrc = new File(Environment.getExternalStorageDirectory() + "/Screenspro/" + encryptedFilename);
                            File fileDst = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved/" + encryptedFilename);
                            Utils.copy(fileSrc, fileDst);

                        }

                        File fileSrc = new File(Environment.getExternalStorageDirectory() + "/Screenspro/" + encryptedFilename);
                        File fileDst = new File(Environment.getExternalStorageDirectory() + "/Screenspro/" + "playing_video");
                        fileSrc.renameTo(fileDst);
                        openWallpaperChooser();

                        new APIWrapper(getActivity(), FreeDownloadFragment.this).setWallpaper(wallpaper.getId());
                    } else {
                        showErrorMessage(message);
                    }
                } else {
                    // The download is still marked running but already has a good result, so its
                    // UI step has been posted. The initializing text shows until that step opens
                    // the chooser.
                    if (downloadResult) {
                        textTimeRemaining.setText(getResources().getString(R.string.initialzing_live_wallpaper));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openWallpaperChooser() {
        activity.openLiveWallpaperChooser();
    }

    /**
     * Shows a short toast and pops this screen. Nothing happens once the fragment has no activity,
     * as after it has been removed.
     */
    private void showErrorMessage(String text) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * These callbacks receive the APIWrapper results for the setWallpaper call. The bodies are
     * empty, so nothing happens on open, error or done.
     */
    @Override
    public void onApiOpen(APIEndpoint endPoint) {

    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {

    }

    @Override
    public void onApiDone(APIEndpoint endPoint, String response) {

    }
}
