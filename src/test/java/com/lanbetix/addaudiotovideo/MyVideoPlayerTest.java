/*
 * Tests MyVideoPlayer under Robolectric on two empty mix files in the app folder, registered as
 * TestMedia video rows 1 and 2. open starts the player on the second file with a given state and
 * position 1. The tests cover play and pause, seeking, the error toast and sharing by media-store
 * URI. They also cover confirmed deletes with and without an open list, and where back leads for
 * states "0" and "1".
 */
package com.lanbetix.addaudiotovideo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyVideoPlayerTest {
    private File first;
    private File second;

    @Before
    public void setUp() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Add Audio To Video");
        folder.mkdirs();
        first = new File(folder, "Mix_1.mkv");
        second = new File(folder, "Mix_2.mkv");
        // Empty files are enough, since nothing decodes them and the VideoView's callbacks are
        // fired by hand.
        first.createNewFile();
        second.createNewFile();
        TestMedia.install();
        // Added in this order, so the second file gets id 2, which the share URI ends with.
        TestMedia.add("video", first.getPath());
        TestMedia.add("video", second.getPath());
    }

    private Activity open(String state) {
        return Robolectric.buildActivity(MyVideoPlayer.class,
                new Intent(RuntimeEnvironment.getApplication(), MyVideoPlayer.class)
                        .putExtra("song", second.getPath()).putExtra("state", state)
                        .putExtra("position", 1)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playPausesAndTheBarSeeks() {
        Activity player = open("0");
        VideoView video = player.findViewById(R.id.videoView);
        View play = player.findViewById(R.id.btnPlayVideo);
        // Sets the length the player reads once prepared, which shows as 00:06.
        shadowOf(video).setDuration(6000);
        // onPrepared gets null, so whatever the player reads must come from the VideoView, not
        // from a MediaPlayer.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // The name label drops the extension.
        assertEquals("Mix_2", text(player, R.id.txt_filename));
        assertEquals("00:06", text(player, R.id.tvEndVideo));

        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.pause, shadowOf(play.getBackground()).getCreatedFromResId());
        SeekBar bar = player.findViewById(R.id.sbVideo);
        // Calls the listener as a user drag would (fromUser true); 3000 seeks the video to 3 s and
        // updates the start label.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        assertEquals(3000, video.getCurrentPosition());
        assertEquals("00:03", text(player, R.id.tvStartVideo));

        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.play, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    @Test
    public void unplayableFileShowsTheErrorToast() {
        VideoView video = open("0").findViewById(R.id.videoView);
        // Fires the error callback without a player, as a failed load would.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals("Video Player Not Supproting", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheMixAsAVideoByItsMediaStoreUri() {
        Activity player = open("0");
        player.findViewById(R.id.btn_share).performClick();
        // Share wraps an ACTION_SEND in a chooser; the inner intent sits in EXTRA_INTENT.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The stream is the media store's URI for id 2, which the player looks up by path, rather
        // than a file URI.
        assertEquals(Uri.parse("content://media/external/video/media/2"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAfterConfirmingRemovesTheFileItsRowAndItsListEntry() {
        // Goes through the list, so videoList and videoAdapter hold both files and the player's
        // intent comes from a real tap on position 1.
        MyVideoActivity list = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        ListView view = list.getListView();
        view.performItemClick(view.getChildAt(1), 1, 1);
        Activity player = Robolectric.buildActivity(MyVideoPlayer.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        confirmDelete(player);
        assertFalse(second.exists());
        // TestMedia records each delete as its URI and first selection argument, and the file's
        // path is what identifies the row.
        assertEquals(List.of("content://media/external/video/media " + second.getPath()),
                TestMedia.deleted);
        // Only the first file's path stays in the shared list.
        assertEquals(List.of(first.getPath()), MyVideoActivity.videoList);
        assertTrue(player.isFinishing());
    }

    @Test
    public void deleteRightAfterTheMixLeavesBeforeTheFileIsIndexedOrListed() {
        // A fresh install empties the rows, so the file is not yet in the media store.
        TestMedia.install();
        MyVideoActivity.videoList.clear();
        // No list exists, as when the player opens straight after a mix with state "1".
        MyVideoActivity.videoAdapter = null;
        Activity player = open("1");
        confirmDelete(player);
        assertFalse(second.exists());
        // The delete request still goes out by path, even though no row matches.
        assertEquals(List.of("content://media/external/video/media " + second.getPath()),
                TestMedia.deleted);
        assertTrue(player.isFinishing());
    }

    private static void confirmDelete(Activity player) {
        player.findViewById(R.id.btn_delete).performClick();
        // Presses OK in the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // Lets work that the delete posted to the main looper run before the checks.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void backClosesOrBringsHomeToTheTop() {
        Activity closing = open("0");
        closing.findViewById(R.id.btn_back).performClick();
        assertTrue(closing.isFinishing());
        // State "0" only finishes; nothing new is started.
        assertNull(shadowOf(closing).getNextStartedActivity());

        Activity afterMix = open("1");
        afterMix.findViewById(R.id.btn_back).performClick();
        // State "1" starts MainActivity with CLEAR_TOP, so the screens above home are dropped, and
        // then finishes.
        Intent home = shadowOf(afterMix).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(afterMix.isFinishing());
    }
}
