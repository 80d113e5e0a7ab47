/*
 * Shows the titles from a media-store audio cursor and hands the tapped row's file path over
 * through AudioSelection's static fields, not through an activity result.
 */
package com.lanbetix.addaudiotovideo;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import unnamed.AudioSelection;

/**
 * Lists the device's audio files. A tap stores the file in AudioSelection for AddAudioInVideo and
 * returns; leaving with back picks nothing.
 */
public class RingdroidSelectActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // managedQuery ties the cursor to this activity's lifecycle, so it is never closed here;
        // _ID is included because the cursor adapter needs an _id column.
        @SuppressWarnings("deprecation")
        Cursor audios = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]
                {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA}, null, null,
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        // Flags 0 means the adapter does not watch the store for changes, so the list stays as it
        // was when the screen opened.
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, audios,
                new String[]{MediaStore.Audio.Media.TITLE}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's item is its cursor moved to the tapped row, so the DATA read below is that
        // row's path.
        Cursor audio = (Cursor) l.getItemAtPosition(position);
        AudioSelection.path = audio.getString(
                audio.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        // state 1 marks a fresh pick; leaving with back changes neither field.
        AudioSelection.state = 1;
        finish();
    }
}
