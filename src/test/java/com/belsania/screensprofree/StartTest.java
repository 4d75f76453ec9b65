/*
 * Checks the first screen after startApp: the all-wallpapers grid holds a first page of 12 of the
 * 38 wallpapers counted in its header, and the application's four packs and its categories are
 * already loaded.
 */
package com.belsania.screensprofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.belsania.screensprofree.activity.MainActivity;
import com.belsania.screensprofree.fragment.AllWallpapersFragment;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheFirstPageOfAllWallpapers() {
        MainActivity activity = startApp();

        assertTrue(shown(activity) instanceof AllWallpapersFragment);
        assertEquals(12, gridCount(activity));
        SVApplication application = (SVApplication) activity.getApplication();
        assertEquals(4, application.packs.size());
        // Categories are loaded by the time the first screen shows, with id 0 first.
        assertEquals(0, application.categories.get(0).getId());
        TextView number = (TextView) shown(activity).getView().findViewById(R.id.textNumber);
        assertEquals("38 Live Wallpapers", number.getText().toString());
    }
}
