/*
 * MainActivity must show the app name in its action bar and list nine entries titled in order.
 * Each tap must request the activity named at the same position in MainActivity.SCREENS.
 * resolveActivity must find each target, so every one must be declared in the manifest.
 */
package com.lordator.fullkicaumuraibatu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheNineScreensAndOpensTheOneTapped() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.app_name), main.getActionBar().getTitle().toString());
        ListView list = main.getListView();
        assertEquals(9, list.getCount());
        for (int i = 0; i < 9; i++) {
            assertEquals("Murai Batu " + (i + 1), list.getItemAtPosition(i));
        }
        for (int i = 0; i < 9; i++) {
            shadowOf(list).performItemClick(i);
            // The started intent is taken right after each click, so the queue holds the single
            // request made by that tap.
            Intent started = shadowOf(main).getNextStartedActivity();
            String screen = "com.lordator.fullkicaumuraibatu." + MainActivity.SCREENS[i];
            assertEquals(screen, started.getComponent().getClassName());
            assertNotNull(main.getPackageManager().resolveActivity(started, 0));
        }
    }
}
