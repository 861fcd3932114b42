/*
 * Lists the player screens by their localized titles and starts the tapped one by class name.
 * SCREENS and TITLES are parallel arrays: the entry at a position names an activity class and its
 * title resource.
 */
package com.lordator.fullkicaumuraibatu;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the player screens by title and opens the one tapped.
 */
public class MainActivity extends ListActivity {

    static final String[] SCREENS = {"Audio252018", "Audio252020", "Audio252022", "Audio252025",
            "Audio252027", "Audio252028", "Audio252030", "Audio252033", "Audio252034"};
    static final int[] TITLES = {R.string.Audio252018_activity_title, R.string.Audio252020_activity_title,
            R.string.Audio252022_activity_title, R.string.Audio252025_activity_title,
            R.string.Audio252027_activity_title, R.string.Audio252028_activity_title,
            R.string.Audio252030_activity_title, R.string.Audio252033_activity_title,
            R.string.Audio252034_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // TITLES is read at SCREENS' indices, so it needs at least as many entries.
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The class is resolved as the app's package name plus the screen name, so Audio252018
        // becomes <package>.Audio252018. It must be a declared activity, or startActivity throws
        // ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
