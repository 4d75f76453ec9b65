/*
 * Downloads the selected wallpaper's video and hands it to the live wallpaper chooser.
 * onCreateView starts downloadVideo, which first reuses a copy in the Saved folder when the save
 * preference allows it and otherwise runs DownloadTask on a background thread. The task streams
 * the video into the Screenspro folder, reports progress to the bar and status text, and on
 * success optionally keeps a copy in Saved, renames the file to playing_video and notifies the
 * server through APIWrapper. Navigation taps, the cancel button and onDetach share one volatile
 * flag, isCanceling, which stops the copy loop after its current chunk.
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
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PaidDownloadFragment extends Fragment implements View.OnClickListener, APIWrapperDelegate {

    MainActivity activity;
    ProgressBar progressBar;
    TextView textStatus;
    Button buttonCancel;

    /**
     * Built by downloadVideo and then read by DownloadTask, so it must be set before the task
     * runs; its hashed form also names the local file.
     */
    String videoUrl;
    Wallpaper wallpaper;
    /**
     * Filled on the background thread with the reason for a failed or cancelled download, then
     * shown by onPostExecute.
     */
    String message;

    /**
     * Written on the UI thread and read inside the background copy loop; volatile makes each write
     * visible to that loop.
     */
    public volatile boolean isCanceling;

    @SuppressLint("RtlHardcoded")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Google Analytics
        Tracker t = ((SVApplication)getActivity().getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
        t.setScreenName("PaidDownloadPage");
        t.send(new HitBuilders.AppViewBuilder().build());

        View view = inflater.inflate(R.layout.fragment_download_paid, container, false);

        activity = (MainActivity)getActivity();
        wallpaper = SharedVariables.selectedWallpaper;

        view.findViewById(R.id.layoutCollections).setOnClickListener(this);
        view.findViewById(R.id.layoutWallpapers).setOnClickListener(this);
        view.findViewById(R.id.layoutPurchases).setOnClickListener(this);

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        textStatus = (TextView)view.findViewById(R.id.textStatus);
        buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        // The status keeps this text until the first progress update replaces it.
        textStatus.setText(getResources().getString(R.string.connecting_to_server));

        // Without storage permission no download starts, and the page stays on the connecting
        // text.
        if(activity.isStorageGranted) {
            downloadVideo();
        }

        activity.hideSearchBar();

        return view;
    }

    @Override
    public void onClick(View v) {

        // Taps count only while this fragment is the one shown in main_frame, found by matching
        // its tag.
        if(getActivity().getSupportFragmentManager().findFragmentById(R.id.main_frame).getTag().equals(getTag())) {

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            switch(v.getId()) {
                case R.id.layoutCollections:
                    // Raising the flag before leaving lets a running download stop and delete its
                    // partial file.
                    isCanceling = true;
                    // Clearing the whole back stack first makes the new tab the root, so Back does
                    // not return here.
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    CollectionsFragment collectionsFragment = new CollectionsFragment();
                    ft.replace(R.id.main_frame, collectionsFragment, "CollectionsFragment");
                    ft.commit();
                    break;
                case R.id.layoutWallpapers:
                    isCanceling = true;
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    AllWallpapersFragment allWallpapersFragment = new AllWallpapersFragment();
                    allWallpapersFragment.shouldLoadFirstWallpapers = true;
                    ft.replace(R.id.main_frame, allWallpapersFragment, "AllWallpapersFragment");
                    ft.commit();
                    break;
                case R.id.layoutPurchases:
                    isCanceling = true;
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    PurchasesFragment purchasesFragment = new PurchasesFragment();
                    ft.replace(R.id.main_frame, purchasesFragment, "PurchasesFragment");
                    ft.commit();
                    break;
                case R.id.buttonCancel:
                    // Cancel only raises the flag; the task then deletes the partial file and
                    // onPostExecute shows the cancelled message and pops back.
                    isCanceling = true;
                    break;
            }
        }
    }

    private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            // Resets the flag at start, so a cancel raised before the task begins is discarded.
            isCanceling = false;
            progressBar.setProgress(0);
        }

        protected Boolean doInBackground(Void... args) {

            try {

                HttpClient hc = new DefaultHttpClient();
                HttpGet hg = new HttpGet(videoUrl);
                HttpResponse response = hc.execute(hg);

                // Any status other than 200 skips the copy and falls through to the loading_failed
                // message.
                if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                {
                    // Getting length of file
                    InputStream is = response.getEntity().getContent();
                    int fileSize = (int)response.getEntity().getContentLength();
                    int downloadedSize = 0;

                    File exportDir = new File(Environment.getExternalStorageDirectory() + "/Screenspro");
                    if (!exportDir.exists()) {
                        exportDir.mkdirs();
                    }
                    // The file name comes from the URL, so each density and orientation pair gets
                    // its own cache file, and downloadVideo finds it in Saved under the same name.
                    String filename = Utils.encryptFilename(videoUrl);
                    String localFilename = Environment.getExternalStorageDirectory() + "/Screenspro/" + filename;
                    FileOutputStream f=new FileOutputStream(new File(localFilename));

                    byte[] buffer=new byte[8096];
                    int len = 0;

                    while((len = is.read(buffer))>0)
                    {
                        f.write(buffer,0,len);
                        downloadedSize += len;
                        // Passes the running total and the full size; onProgressUpdate turns them
                        // into a percentage.
                        publishProgress(downloadedSize, fileSize);

                        // The flag is checked after each chunk has been written, so at most one
                        // more buffer is saved after a cancel.
                        if(isCanceling) break;
                    }
                    f.flush();
                    f.close();

                    // A cancelled download removes its partial file so it is never mistaken for a
                    // complete one.
                    if(isCanceling) {
                        message = activity.getResources().getString(R.string.download_cancelled);
                        File file = new File(localFilename);
                        if(file.exists()) file.delete();

                        return false;
                    }else {
                        return true;
                    }
                }
                message = activity.getString(R.string.loading_failed);

            } catch (Exception e) {
                // Any exception, including failed connections and file errors, ends up here, and
                // its message is shown to the user.
                message = e.getMessage();
                e.printStackTrace();
            }

            return false;
        }

        protected void onProgressUpdate(Integer... args)
        {
            try {

                int downloaded = args[0];
                int total = args[1];

                // The product is taken as a long because downloaded * 100 would overflow an int
                // once more than about 21 MB has arrived; for 5,242,880 of 10,485,760 bytes the
                // bar reads 50.
                int progress = (int)((long)downloaded * 100 / total);
                progressBar.setProgress(progress);
                // Bytes become megabytes rounded to two places: 5,242,880 of 10,485,760 shows as
                // 5.0 / 10.0MB.
                textStatus.setText((Math.round((double)downloaded / 1024 / 1024 * 100) / 100.0) + " / " + (Math.round((double)total / 1024 / 1024 * 100) / 100.0) + "MB");

            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onPostExecute(Boolean result) {

            try {
                if (result) {

                    String encryptedFilename = Utils.encryptFilename(videoUrl);

                    boolean isStoredSD = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefSaveSD", false);
                    // The copy into Saved must come before the rename below, because the rename
                    // moves the source file away.
                    if(isStoredSD) {

                        // Create Directory
                        File saveDir = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved");
                        if (!saveDir.exists()) {
                            saveDir.mkdirs();
                        }

                        // Copy file
                        File fileSrc = new File(Environment.getExternalStorageDirectory() + "/Screenspro/" + encryptedFilename);
                        File fileDst = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved/" + encryptedFilename);
                        Utils.copy(fileSrc, fileDst);
                    }

                    File fileSrc = new File(Environment.getExternalStorageDirectory() + "/Screenspro/" + encryptedFilename);
                    File fileDst = new File(Environment.getExternalStorageDirectory() + "/Screenspro/playing_video");
                    // Playback always reads the fixed name playing_video, replacing whatever was
                    // played last.
                    fileSrc.renameTo(fileDst);

                    openWallpaperChooser();

                    // Tells the server which wallpaper was applied; this fragment is the delegate,
                    // and its callbacks do nothing.
                    new APIWrapper(getActivity(), PaidDownloadFragment.this).setWallpaper(wallpaper.getId());

                } else {
                    showErrorMessage(message);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Download video of wallpaper
    private void downloadVideo() {

        try {

            // Saved copies are reused only while the save preference is on, even if the file is
            // already on storage.
            boolean isStoredSD = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefSaveSD", false);
            String densityString = Utils.getVideoDensity(getActivity());

            // Orientation 0 is requested in portrait and 1 in landscape.
            if(activity.isPortrait) {
                videoUrl = "http://videos.example/getvideo.php?density=" + densityString + "&orientation=0&id=" + wallpaper.getId();
            }else {
                videoUrl = "http://videos.example/getvideo.php?density=" + densityString + "&orientation=1&id=" + wallpaper.getId();
            }

            String encryptedFilename = Utils.encryptFilename(videoUrl);

            boolean isFileStored = false;
            File dir = new File(Environment.getExternalStorageDirectory() + "/Screenspro");
            if (dir.exists()) {
                File saveDir = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved");
                if (saveDir.exists()) {
                    File file = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved/" + encryptedFilename);
                    if (file.exists()) isFileStored = true;
                }
            }

            // A saved copy is copied straight to playing_video, skipping the network and the
            // progress display.
            if(isStoredSD && isFileStored) {

                File fileSrc = new File(Environment.getExternalStorageDirectory() + "/Screenspro/Saved/" + encryptedFilename);
                File fileDst = new File(Environment.getExternalStorageDirectory() + "/Screenspro/playing_video");
                fileDst.createNewFile();
                Utils.copy(fileSrc, fileDst);

                openWallpaperChooser();

            }else {
                new DownloadTask().execute();
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void openWallpaperChooser() {
        activity.openLiveWallpaperChooser();
    }

    /**
     * Does nothing once the fragment is detached; otherwise shows the toast and leaves this page
     * by popping the back stack.
     */
    private void showErrorMessage(String message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onApiOpen(APIEndpoint endPoint) {

    }

    @Override
    public void onApiError(APIEndpoint endPoint, String error) {

    }

    @Override
    public void onApiDone(APIEndpoint endPoint, String result) {

    }

    @Override
    public void onDetach() {
        // Leaving the activity stops any running download loop.
        isCanceling = true;
        super.onDetach();
    }
}
