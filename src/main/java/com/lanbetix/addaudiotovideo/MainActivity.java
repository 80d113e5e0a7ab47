/*
 * Sends the user to the system video picker and turns the chosen item into a file path for
 * AddAudioInVideo, or opens MyVideoActivity. The pick goes out through startActivityForResult
 * tagged with PICK_VIDEO. The reply comes back in onActivityResult, which queries the returned
 * content URI for its DATA column.
 */
package com.lanbetix.addaudiotovideo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

/**
 * Home screen: picks a device video for the editor, or opens the list of mixes made before.
 */
public class MainActivity extends Activity {
    /**
     * Request code that onActivityResult checks to recognise the picker's reply.
     */
    static final int PICK_VIDEO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        findViewById(R.id.btn_choose_video).setOnClickListener(new ChooseVideoClickListener());
        findViewById(R.id.btn_my_videos).setOnClickListener(new MyVideosClickListener());
    }

    class ChooseVideoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(Intent.ACTION_PICK,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI), PICK_VIDEO);
        }
    }

    class MyVideosClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(MainActivity.this, MyVideoActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a reply to another request or a reply with no intent opens nothing.
        if (requestCode != PICK_VIDEO || resultCode != RESULT_OK || data == null) {
            return;
        }
        // The editor shows the file's name and hands its path to ffmpeg, so it gets the file path
        // of the picked video, not its content URI.
        Cursor video = getContentResolver().query(data.getData(),
                new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        // A query that gives no cursor, or a cursor with no row, leaves the user on the home
        // screen.
        if (video != null) {
            if (video.moveToFirst()) {
                Intent i = new Intent(this, AddAudioInVideo.class);
                // Only DATA was asked for, so column 0 is the path; the editor reads it from the
                // "song" extra.
                i.putExtra("song", video.getString(0));
                startActivity(i);
            }
            // Closed whether or not a row was found.
            video.close();
        }
    }
}
