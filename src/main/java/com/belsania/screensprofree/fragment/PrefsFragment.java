/*
 * Shows the settings screen loaded from the settings XML and, whenever the selected resolution
 * changes while it is visible, stores matching texture width and height strings next to it. The
 * listener is registered in onResume and removed in onPause, so changes are tracked only while the
 * screen is in the foreground.
 */
package com.belsania.screensprofree.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.belsania.screensprofree.R;

public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        onSharedPreferenceChanged(null, "");
    }

    @Override
    public void onResume() {
        super.onResume();

        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if(key.equals("prefSelectDPI")) {

            String dpi = sharedPreferences.getString("prefSelectDPI", "1280p");
            // Portrait is assumed when the orientation setting has never been stored.
            boolean isPortrait = sharedPreferences.getBoolean("prefIsPortrait", true);

            if(dpi.equals("1920p")) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("prefTextureWidth", "1024");
                editor.putString("prefTextureHeight", "1024");
                // commit writes synchronously, so the sizes are stored before this callback
                // returns.
                editor.commit();

            }else if(dpi.equals("1280p")) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("prefTextureWidth", "1024");
                editor.putString("prefTextureHeight", "1024");
                editor.commit();

            }else if(dpi.equals("800p")) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(isPortrait) {
                    editor.putString("prefTextureWidth", "512");
                    editor.putString("prefTextureHeight", "512");
                }else {
                    editor.putString("prefTextureWidth", "1024");
                    editor.putString("prefTextureHeight", "512");
                }
                editor.commit();

            }else if(dpi.equals("480p")) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(isPortrait) {
                    editor.putString("prefTextureWidth", "256");
                    editor.putString("prefTextureHeight", "512");
                }else {
                    editor.putString("prefTextureWidth", "512");
                    editor.putString("prefTextureHeight", "256");
                }
                editor.commit();

            }

        }

    }
}
