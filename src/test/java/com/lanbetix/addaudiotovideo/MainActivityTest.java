/*
 * Walks both home-screen paths under Robolectric. The video pick gets a reply naming a media-store
 * id, which TestMedia turns into a path; the test follows it through to the editor's name label.
 * My Videos is listed over two empty files in the app folder and followed through to the intent
 * that opens the player.
 */
package com.lanbetix.addaudiotovideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own home screen.
     */
    private final Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void choosingAVideoOpensTheEditorWithItsName() {
        // Registers TestMedia for the media authority; the two rows get ids 1 and 2.
        TestMedia.install();
        TestMedia.add("video", "/sdcard/Movies/other.mp4");
        TestMedia.add("video", "/sdcard/Movies/clip.mp4");
        home.findViewById(R.id.btn_choose_video).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // The reply names id 2, so TestMedia's id match returns clip.mp4's row and not
        // other.mp4's.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2)));
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals("/sdcard/Movies/clip.mp4", edit.getStringExtra("song"));
        // Built from the exact intent the home screen started; its label shows the last segment of
        // the path.
        Activity editor = Robolectric.buildActivity(AddAudioInVideo.class, edit).setup().get();
        assertEquals("clip.mp4",
                ((TextView) editor.findViewById(R.id.textfilename)).getText().toString());
    }

    @Test
    public void myVideosListsTheMixesAndOpensOneInThePlayer() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Add Audio To Video");
        folder.mkdirs();
        // Created out of order; the list sorts them, so Mix_2.mkv ends up at position 1.
        new File(folder, "Mix_2.mkv").createNewFile();
        new File(folder, "Mix_1.mkv").createNewFile();
        home.findViewById(R.id.btn_my_videos).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MyVideoActivity.class.getName(), open.getComponent().getClassName());

        MyVideoActivity list = Robolectric.buildActivity(MyVideoActivity.class, open).setup().get();
        ListView view = list.getListView();
        assertEquals(2, view.getCount());
        // Tapping position 1 must send Mix_2's path, state "0" and position 1.
        view.performItemClick(view.getChildAt(1), 1, 1);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(MyVideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(folder, "Mix_2.mkv").getPath(), play.getStringExtra("song"));
        assertEquals("0", play.getStringExtra("state"));
        assertEquals(1, play.getIntExtra("position", -1));
    }
}
