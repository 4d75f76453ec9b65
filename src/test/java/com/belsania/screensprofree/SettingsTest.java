/*
 * Checks that picking a resolution in the settings list writes that resolution, plus a texture
 * width and height derived from it, into default shared preferences, and that the portrait
 * checkbox changes the derived size.
 */
package com.belsania.screensprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.belsania.screensprofree.activity.SettingsActivity;
import com.belsania.screensprofree.fragment.PrefsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, where the resolution chosen sets the wallpaper's texture size. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Defaults are 1280p in portrait. In portrait, 800p gives 512x512 and 480p gives 256x512. In
     * landscape, 800p gives 1024x512 and 480p gives 512x256, so 480p swaps its sides and 800p
     * doubles its width. 1920p in portrait and 1280p in landscape both give 1024x1024.
     */
    @Test
    public void choosingAResolutionWritesTheTextureSize() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        PrefsFragment fragment = (PrefsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference dpi = (ListPreference) fragment.findPreference("prefSelectDPI");
        CheckBoxPreference portrait = (CheckBoxPreference) fragment.findPreference("prefIsPortrait");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        assertEquals("1280p", dpi.getValue());
        assertTrue(portrait.isChecked());
        assertTexture(prefs, dpi, "800p", "512x512");
        assertTexture(prefs, dpi, "480p", "256x512");
        assertTexture(prefs, dpi, "1920p", "1024x1024");

        // Orientation is changed before the next resolutions are set, and each of them then yields
        // a landscape size.
        portrait.setChecked(false);
        assertTexture(prefs, dpi, "800p", "1024x512");
        assertTexture(prefs, dpi, "480p", "512x256");
        assertTexture(prefs, dpi, "1280p", "1024x1024");
    }

    /**
     * Sets the value through the preference so it is stored as a user's choice would be. It then
     * reads back the stored resolution and the two size strings joined as WxH, with the resolution
     * as the failure message.
     */
    private static void assertTexture(SharedPreferences prefs, ListPreference dpi, String value, String size) {
        dpi.setValue(value);
        assertEquals(value, prefs.getString("prefSelectDPI", null));
        assertEquals(value, size, prefs.getString("prefTextureWidth", null) + "x" + prefs.getString("prefTextureHeight", null));
    }
}
