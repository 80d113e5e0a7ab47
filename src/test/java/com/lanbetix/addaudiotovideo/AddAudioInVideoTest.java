/*
 * Drives AddAudioInVideo under Robolectric on real media that ffmpeg writes to a temporary folder,
 * with TestMedia serving the media store. setUp makes a 6 s video and an 8 s tone and lists two
 * audio rows. It then starts the editor on the video and fires the VideoView's prepared callback
 * by hand. Helpers drag the range bars with synthetic touches and walk the audio picker screen.
 * The tests cover trimming, preview playback, picking and releasing audio, and leaving the editor,
 * and they check the finished mix with ffprobe.
 */
package com.lanbetix.addaudiotovideo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AddAudioInVideoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String video;
    private ActivityController<AddAudioInVideo> editor;

    @Before
    public void setUp() throws Exception {
        // mp is static and outlives each editor, so it is cleared before every test.
        AddAudioInVideo.mp = null;
        TestMedia.install();
        // -g 5 at 10 fps puts a keyframe every 0.5 s; make turns 6000 ms into duration=6.
        video = TestMedia.make(folder.getRoot(), "clip.mp4", "testsrc=size=160x120:rate=10",
                6000, "-g", "5");
        // Row 1 names a file that is never created. Only aThreeHourAudioKeepsItsTimesOnTheBar
        // gives it a length; the other tests pick row 2, the real tone at position 1.
        TestMedia.add("audio", "/sdcard/Music/other.wav");
        TestMedia.add("audio", TestMedia.make(folder.getRoot(), "tone.wav", "sine=frequency=440", 8000));
        editor = Robolectric.buildActivity(AddAudioInVideo.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAudioInVideo.class)
                        .putExtra("song", video)).setup().windowFocusChanged(true);
        // The VideoView's prepared callback is fired by hand, since the editor's layout needs the
        // video's length before the bars can be dragged.
        prepareVideo();
    }

    @After
    public void tearDown() {
        // Lets the playback updater see that playback stopped, so no tick stays pending.
        shadowOf(getMainLooper()).idle();
    }

    private void prepareVideo() throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video);
        // prepare succeeds because make registered this path's length with ShadowMediaPlayer.
        player.prepare();
        shadowOf((VideoView) view(R.id.videoView1)).getOnPreparedListener().onPrepared(player);
    }

    private <T extends View> T view(int id) {
        return editor.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Drags on a bar 320 px wide with 16 px padding: 288 px span the whole range. */
    private void drag(int bar, float from, float to) {
        // DOWN lands at from, while MOVE and UP both land at to, so the handle reaches its target
        // in one move; each 48 px is one sixth of the range.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP}) {
            view(bar).dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    action == MotionEvent.ACTION_DOWN ? from : to, 20, 0));
        }
    }

    /** Trims the 6 s video to 1 s .. 5 s. */
    private void trim() {
        // 48 px of 288 over 6000 ms is 1000 ms, so the left handle lands on 1 s.
        drag(R.id.seekBar1, 16, 64);
        // A DOWN at 304, the right end, picks the right handle; moving 48 px back takes 1000 ms
        // off 6000, which gives 5 s.
        drag(R.id.seekBar1, 304, 256);
    }

    /** Opens the audio list from the editor and taps the row at position, or leaves with back. */
    private void pickAudio(int position) {
        // Robolectric does not launch the started activity, so the picker is built separately from
        // the intent the editor sent.
        view(R.id.imgbtn_add).performClick();
        Intent pick = shadowOf(editor.get()).getNextStartedActivity();
        // The editor is paused while the list is in front, so the resume below is where it reads
        // AudioSelection.
        editor.pause();
        ListActivity picker = Robolectric.buildActivity(RingdroidSelectActivity.class, pick)
                .setup().get();
        // Runs queued main-looper work before the picker's rows are touched.
        shadowOf(getMainLooper()).idle();
        if (position < 0) {
            picker.onBackPressed();
        } else {
            ListView list = picker.getListView();
            // performItemClick reaches onListItemClick, which stores the row's path and finishes
            // the picker.
            list.performItemClick(list.getChildAt(position), position,
                    list.getItemIdAtPosition(position));
        }
        // Both a tap and back must finish the picker.
        assertTrue(picker.isFinishing());
        editor.resume();
        shadowOf(getMainLooper()).idle();
        if (position >= 0) {
            // Fires the prepared callback of the player the editor made for the picked file, so
            // the work that waits on it runs before the test goes on.
            shadowOf(AddAudioInVideo.mp).invokePreparedListener();
        }
    }

    @Test
    public void bothHandlesTrimTheVideoAndTheRangeSurvivesRecreation() throws Exception {
        trim();
        assertEquals("00:01", text(R.id.left_pointer));
        assertEquals("00:05", text(R.id.right_pointer));

        // recreate destroys and rebuilds the editor; the new VideoView is prepared again, as in
        // setUp, before the restored range is read.
        editor.recreate();
        prepareVideo();
        assertEquals(1000, AddAudioInVideo.videoSeekBar.getLeftProgress());
        assertEquals(5000, AddAudioInVideo.videoSeekBar.getRightProgress());
    }

    @Test
    public void theLeftHandleStopsAtTheRightOne() {
        trim();
        // x 290 is 274 px, about 5708 ms, past the right handle, so the left handle stops at 5000.
        drag(R.id.seekBar1, 64, 290);
        assertEquals(5000, AddAudioInVideo.videoSeekBar.getLeftProgress());
        assertEquals(5000, AddAudioInVideo.videoSeekBar.getRightProgress());
    }

    @Test
    public void playPreviewsTheSliceFromItsLeftEdgeAndStopsAtItsRightEdge() {
        trim();
        View play = view(R.id.btnPlayVideo);
        VideoView videoView = view(R.id.videoView1);
        // Play starts at the left edge, 1000 ms, and swaps the button to the pause drawable.
        play.performClick();
        assertTrue(videoView.isPlaying());
        assertEquals(1000, videoView.getCurrentPosition());
        assertEquals(R.drawable.pause, shadowOf(play.getBackground()).getCreatedFromResId());

        // Seeking to the right edge and letting 100 ms of looper time pass gives the playback
        // updater a tick to stop the video.
        videoView.seekTo(5000);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(videoView.isPlaying());
    }

    @Test
    public void pickedAudioShowsWithItsBarAndPlaysFromItsStartUntilRemoved() {
        // Position 1 is tone.wav, the 8 s file; position 0 is other.wav, which has no length in
        // this test.
        pickAudio(1);
        assertEquals("tone.wav", text(R.id.audio_name));
        assertEquals(View.VISIBLE, view(R.id.toolbar_create).getVisibility());
        assertEquals(8000, AddAudioInVideo.audioSeekBar.getRightProgress());
        assertEquals("00:08", text(R.id.tvEndAudio));

        // 72 px of 288 over 8000 ms is 2000 ms, shown as 00:02.
        drag(R.id.audioSeekBar, 16, 88);
        assertEquals("00:02", text(R.id.tvStartAudio));
        // Play also starts the audio, from the audio bar's left edge at 2000 ms.
        view(R.id.btnPlayVideo).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(AddAudioInVideo.mp.isPlaying());
        assertEquals(2000, AddAudioInVideo.mp.getCurrentPosition());

        view(R.id.imgbtn_close).performClick();
        assertEquals(View.VISIBLE, view(R.id.lnr_imgbtnadd).getVisibility());
        assertEquals(View.GONE, view(R.id.toolbar_create).getVisibility());
    }

    @Test
    public void aThreeHourAudioKeepsItsTimesOnTheBar() {
        // Gives row 1's file a length of 10,800,000 ms, so the player made for it reports three
        // hours.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/other.wav"),
                new ShadowMediaPlayer.MediaInfo(3 * 3600000, 0));
        pickAudio(0);
        // 234 px of 288 is 0.8125 of 10,800,000, which is 8,775,000 ms or 146 min 15 s, with
        // minutes not folded into hours. The product 234 × 10,800,000 exceeds the int range, so
        // 146:15 shows only if the bar's arithmetic stays in range.
        drag(R.id.audioSeekBar, 16, 250);
        assertEquals("146:15", text(R.id.tvStartAudio));
        assertEquals(3 * 3600000, AddAudioInVideo.audioSeekBar.getRightProgress());
    }

    @Test
    public void theAudioPlayerIsReleasedWhenReplacedRemovedOrLeft() {
        pickAudio(1);
        MediaPlayer first = AddAudioInVideo.mp;
        // A pause and resume leaves a new mp; the earlier player must be in END, which means
        // released.
        editor.pause().resume();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        MediaPlayer second = AddAudioInVideo.mp;
        // Close, then play: by the time play runs, the removed audio's player has been released.
        view(R.id.imgbtn_close).performClick();
        view(R.id.btnPlayVideo).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());

        pickAudio(1);
        MediaPlayer third = AddAudioInVideo.mp;
        // Back releases the current player and clears the static field.
        view(R.id.btn_back).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(third).getState());
        assertNull(AddAudioInVideo.mp);
    }

    @Test
    public void leavingTheListWithoutAPickKeepsAddAudioAndBackLeaves() {
        // -1 leaves the picker with back, so nothing new is picked.
        pickAudio(-1);
        assertEquals(View.VISIBLE, view(R.id.lnr_imgbtnadd).getVisibility());
        assertEquals(View.GONE, view(R.id.toolbar_create).getVisibility());

        view(R.id.btn_back).performClick();
        // With no audio chosen, back simply finishes the editor.
        assertTrue(editor.get().isFinishing());
    }

    @Test
    public void mixWritesTheSliceWithTheAudioAndHandsItToTheScanner() throws Exception {
        trim();
        pickAudio(1);
        drag(R.id.audioSeekBar, 16, 88);
        // Create starts the mix behind a progress dialog, and the scanner hears of the output when
        // it is done.
        view(R.id.toolbar_create).performClick();
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        // Polls for up to 300 × 100 ms, 30 s in all, idling the looper each time so work posted by
        // the mix can run, and stops at the first saved path.
        for (int i = 0; i < 300 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }

        String out = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(out, out.matches(".*/Add Audio To Video/Mix_\\d+\\.mkv"));
        // csv=p=0 prints the stream types one per line, then the duration in seconds.
        String[] probe = TestMedia.run("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type:format=duration", "-of", "csv=p=0", out).split("\n");
        assertEquals("video", probe[0]);
        assertEquals("audio", probe[1]);
        // The 1 s to 5 s slice should last about 4 s, give or take 0.5 s.
        assertEquals(4.0, Double.parseDouble(probe[2]), 0.5);
    }
}
