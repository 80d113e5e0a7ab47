/*
 * Builds the list once per onCreate from the files in the external-storage folder named after the
 * app, and opens a tapped entry in MyVideoPlayer. The list and its adapter live in static fields,
 * so another screen can change them while this one is open.
 */
package com.lanbetix.addaudiotovideo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The mixes made before: the files in the folder that AddAudioInVideo writes to. MyVideoPlayer
 * removes a deleted file from videoList and notifies videoAdapter.
 */
public class MyVideoActivity extends ListActivity {
    /**
     * Shared and static; onCreate clears and refills it, so a newer instance replaces the entries
     * of an older one.
     */
    static ArrayList<String> videoList = new ArrayList<String>();
    static ArrayAdapter<String> videoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoList.clear();
        File[] files = new File(Environment.getExternalStorageDirectory().getAbsoluteFile()
                + "/" + getResources().getString(R.string.app_name)).listFiles();
        // listFiles gives null when the folder does not exist, which leaves the list empty.
        if (files != null) {
            // Files sort by path name, so Mix_1.mkv comes before Mix_2.mkv, and Mix_10 would sort
            // before Mix_2.
            Arrays.sort(files);
            for (File file : files) {
                videoList.add(file.getAbsolutePath());
            }
        }
        videoAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                videoList);
        setListAdapter(videoAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent i = new Intent(this, MyVideoPlayer.class);
        i.putExtra("song", videoList.get(position));
        // "0" marks an opening from this list, and position is the row's index in videoList.
        i.putExtra("state", "0");
        i.putExtra("position", position);
        startActivity(i);
    }
}
