/*
 * Lets the user trim a video to a time range, pick an audio file, preview both together, then
 * combine the video slice with the chosen audio into an .mkv file and open it in MyVideoPlayer.
 * The picker activity hands its result back through the static AudioSelection state and path,
 * which onResume reads to build the MediaPlayer `mp` and show the audio range bar. Playback state
 * is kept in static fields because the static PlaybackUpdater handler reads them on every tick.
 * Mixing runs an ffmpeg argument list on an AsyncTask, and a delayed runnable then opens the
 * player.
 */
package com.lanbetix.addaudiotovideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import seton.add.audio.tovideo.AddAudioToVideoCmd;

import unnamed.AudioSelection;
import unnamed.Fonts;
import unnamed.VideoTrimInfo;

public class AddAudioInVideo extends Activity {
    /**
     * These fields are static so that the static PlaybackUpdater can reach them without an
     * activity reference.
     */
    private static TextView fileNameText, toolbarTitle;
    private static TextView audionameText, endAudioText;
    /**
     * Tracks only which icon the play button shows; togglePlayback decides what to do from
     * videoView.isPlaying().
     */
    static Boolean videoPlaying = false;
    private static PlaybackUpdater playbackUpdater = new PlaybackUpdater();
    static AudioSliceSeekBar audioSeekBar;
    static VideoSliceSeekBarH videoSeekBar;
    static VideoView videoView;
    static MediaPlayer mp;
    private TextView startAudioText;
    /**
     * Holds the video path and the selected start and end in milliseconds; it survives
     * configuration changes through onRetainNonConfigurationInstance.
     */
    private VideoTrimInfo trimInfo = new VideoTrimInfo();
    static View playButton;
    ImageView mixBtn, imgbtnadd, btnBack;
    Typeface tf;
    Context ctx;
    String outPath;
    ImageView screenshot;
    private TextView leftPointerText;
    private TextView rightPointerText;

    Handler mHandler = new Handler();
    ProgressDialog mProgressDialog = null;
    // Opens the mixed video in the player once mixing has finished
    Runnable finishMix = new Runnable() {
        public void run() {
            // The task's dialog is dismissed here, one second after mixing ends, rather than in
            // onPostExecute.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mHandler.removeCallbacks(finishMix);
            Intent i = new Intent(AddAudioInVideo.this,
                    MyVideoPlayer.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("song", outPath);
            i.putExtra("state", "1");
            startActivity(i);
            System.exit(0);
        }

    };
    static LinearLayout addAudioLayout, audioLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_vid_cropper);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mixBtn = (ImageView) findViewById(R.id.toolbar_create);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        btnBack = (ImageView) findViewById(R.id.btn_back);
        tf = Typeface.createFromAsset(getApplicationContext().getAssets(),
                Fonts.MAIN_FONT);
        toolbarTitle.setTypeface(tf);
        // Clears any earlier audio pick, so the onResume that follows shows the add-audio layout
        // until a new file is picked.
        AudioSelection.state = 0;
        AudioSelection.path = "";
        videoPlaying = false;

        ctx = AddAudioInVideo.this;
        addAudioLayout = (LinearLayout) findViewById(R.id.lnr_imgbtnadd);
        audioLayout = (LinearLayout) findViewById(R.id.lnr_audio_select);
        imgbtnadd = (ImageView) findViewById(R.id.imgbtn_add);
        fileNameText = (TextView) findViewById(R.id.textfilename);
        initUI();
        // A retained trimInfo keeps the path and range across a rotation; otherwise the launching
        // intent must carry a "song" extra, or getExtras() or the split fails.
        Object data = getLastNonConfigurationInstance();
        if (data != null) {
            trimInfo = (VideoTrimInfo) data;
        } else {
            Bundle b = getIntent().getExtras();
            trimInfo.setVideoPath(b.getString("song"));
            // The shown name is the last path segment; for example "/sdcard/Movies/clip.mp4" shows
            // "clip.mp4".
            String[] title = b.getString("song").split(
                    "/");
            fileNameText.setText(title[title.length - 1]);
            fileNameText.setTypeface(tf);
        }
        setupVideo();
        imgbtnadd.setOnClickListener(new PickAudioClickListener());
        closeButton = (ImageView) findViewById(R.id.imgbtn_close);
        closeButton.setOnClickListener(new CloseClickListener());
        // The mix button stays hidden until onResume finds a picked audio file.
        mixBtn.setVisibility(View.GONE);
        mixBtn.setOnClickListener(new MixClickListener());
        btnBack.setOnClickListener(new BackClickListener());
    }

    ImageView closeButton;

    @Override
    public Object onRetainNonConfigurationInstance() {
        return trimInfo;
    }

    private void initUI() {
        leftPointerText = (TextView) findViewById(R.id.left_pointer);
        rightPointerText = (TextView) findViewById(R.id.right_pointer);

        audioSeekBar = (AudioSliceSeekBar) findViewById(R.id.audioSeekBar);
        videoSeekBar = (VideoSliceSeekBarH) findViewById(R.id.seekBar1);
        videoView = (VideoView) findViewById(R.id.videoView1);
        screenshot = (ImageView) findViewById(R.id.ivScreen);
        playButton = findViewById(R.id.btnPlayVideo);
        startAudioText = (TextView) findViewById(R.id.tvStartAudio);
        endAudioText = (TextView) findViewById(R.id.tvEndAudio);
        audionameText = (TextView) findViewById(R.id.audio_name);
    }

    /**
     * Called from onCreate and again from onResume after an audio pick, so the video is prepared
     * again and VideoPreparedListener re-applies the range stored in trimInfo.
     */
    private void setupVideo() {

        videoView.setOnPreparedListener(new VideoPreparedListener());
        videoView.setVideoPath(trimInfo.getVideoPath());
        playButton.setOnClickListener(new PlayClickListener());
        videoView.setOnCompletionListener(new VideoCompletionListener());
    }

    class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            videoView.seekTo(0);
            playButton.setBackgroundResource(R.drawable.play);
        }

    }

    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Starting the audio before togglePlayback lets togglePlayback's mp.isPlaying() checks
            // pass in both branches: audio is paused when the video pauses, and it is moved to its
            // slice start when the video starts.
            if (mp != null) {
                mp.start();
            }
            if (videoPlaying) {
                playButton.setBackgroundResource(R.drawable.play);
                videoPlaying = false;
            } else {
                playButton.setBackgroundResource(R.drawable.pause);
                videoPlaying = true;
            }
            togglePlayback();

        }
    }

    /**
     * When playing, pauses both players and hides the playhead; the updater's pending tick then
     * sees the video stopped and unblocks the slice. Otherwise it starts the video at the left
     * edge of its slice, in milliseconds, and starts the 50 ms update loop.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            videoSeekBar.setSliceBlocked(true);
            videoSeekBar.hidePlayhead();
            if (mp != null)
                if (mp.isPlaying()) {
                    mp.pause();
                }
        } else {
            videoView.seekTo(videoSeekBar.getLeftProgress());
            videoView.start();
            videoSeekBar.showPlayhead(videoSeekBar.getLeftProgress());
            playbackUpdater.scheduleUpdate();
            if (mp != null)
                if (mp.isPlaying()) {
                    mp.seekTo(audioSeekBar.getLeftProgress());
                    audioSeekBar.showPlayhead(audioSeekBar.getLeftProgress());
                    mp.start();
                }
        }
    }

    // Moves the playheads while the video plays and stops playback at the end of the slice
    static class PlaybackUpdater extends Handler {


        /**
         * True while an update message is queued; it keeps scheduleUpdate from queueing a second
         * one before handleMessage runs.
         */
        private boolean scheduled;

        private PlaybackUpdater() {
            scheduled = false;
        }

        private Runnable r = new UpdateTickRunnable();

        /**
         * Posted with a 50 ms delay, so the loop runs through scheduleUpdate and the scheduled
         * flag each time.
         */
        class UpdateTickRunnable implements Runnable {

            @Override
            public void run() {
                scheduleUpdate();
            }
        }

        private void scheduleUpdate() {
            if (!scheduled) {
                scheduled = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Cleared first so the next scheduleUpdate can queue again.
            scheduled = false;
            videoSeekBar.showPlayhead(videoView.getCurrentPosition());

            if (mp != null) {
                if (mp.isPlaying()) {
                    audioSeekBar.showPlayhead(mp.getCurrentPosition());
                }
            }
            // The stop test compares milliseconds; for example, with the slice ending at 20,000
            // ms, a tick at 19,960 ms reposts and the next tick at or past 20,000 ms stops
            // playback.
            if (videoView.isPlaying()
                    && videoView.getCurrentPosition() < videoSeekBar
                    .getRightProgress()) {
                postDelayed(r, 50);
            } else {
                // The video may already have been paused by the play button, so only a video that
                // is still playing is paused and its button reset here.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setBackgroundResource(R.drawable.play);
                    playButton.setVisibility(View.VISIBLE);
                    videoPlaying = false;
                }
                videoSeekBar.setSliceBlocked(false);
                videoSeekBar.hidePlayhead();

                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.pause();
                        audioSeekBar.setSliceBlocked(false);
                        audioSeekBar.hidePlayhead();
                    }
                }
            }

        }
    }

    class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(final MediaPlayer videoPlayer) {

            videoSeekBar.setSeekBarChangeListener(new VideoSliceSeekBarH.RangeChangeListener() {

                @Override
                public void onRangeChanged(int leftProgress, int rightProgress) {

                    // Only while the left thumb is dragged does the video frame follow the left
                    // edge.
                    if (videoSeekBar.getSelectedThumb() == 1) {
                        videoView.seekTo(videoSeekBar.getLeftProgress());

                    }
                    leftPointerText.setText(formatTimeFlagged(leftProgress, true));
                    rightPointerText.setText(formatTimeFlagged(rightProgress, true));
                    leftPointerText.setTypeface(tf);
                    rightPointerText.setTypeface(tf);
                    // Both edges are stored in trimInfo, which mixAudio later reads for the ffmpeg
                    // start and length.
                    trimInfo.setStartTime(leftProgress);
                    trimInfo.setEndTime(rightProgress);
                    // If audio is playing, it restarts from the start of the audio slice so that
                    // both previews stay in step.
                    if (mp != null) {
                        if (mp.isPlaying()) {
                            mp.seekTo(audioSeekBar.getLeftProgress());
                            audioSeekBar.showPlayhead(audioSeekBar.getLeftProgress());
                            mp.start();
                        }

                    }
                    // Mutes the video's own soundtrack whenever the range changes, so the preview
                    // plays only the picked audio.
                    videoPlayer.setVolume(0, 0);

                }
            });

            // Range values are in milliseconds of the video. Start and end come from trimInfo, so
            // a retained selection is restored. Each call notifies the listener, which writes the
            // bar's current range back to trimInfo, so the start is read before the right edge is
            // set, and the right edge is set first so that the left one fits below it.
            int startTime = trimInfo.getStartTime();
            videoSeekBar.setMaxValue(videoPlayer.getDuration());
            videoSeekBar.setRightProgress(trimInfo.getEndTime());
            videoSeekBar.setLeftProgress(startTime);
            videoSeekBar.setProgressMinDiff(0);

            // Leaves the prepared video paused 100 ms into the clip.
            videoView.seekTo(100);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // an audio file has been picked
            if (AudioSelection.state == 1) {
                mixBtn.setVisibility(View.VISIBLE);
                // The old player is released before a new one replaces it in the static field.
                if (mp != null) {
                    mp.release();
                }
                mp = new MediaPlayer();
                playButton.setBackgroundResource(R.drawable.play);
                videoPlaying = false;
                // Preparing the video again resets its slice from trimInfo and clears any preview
                // position.
                setupVideo();

                addAudioLayout.setVisibility(View.GONE);
                audioLayout.setVisibility(View.VISIBLE);

                // A failure here is only logged; the audio layout is still shown and mp stays
                // unprepared.
                try {
                    String[] title = AudioSelection.path.split("/");
                    audionameText.setText(title[title.length - 1]);
                    audionameText.setTypeface(tf);
                    Log.v("audiopath", AudioSelection.path);
                    mp.setDataSource(AudioSelection.path);
                    mp.prepare();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The audio range bar is configured only from this listener, when it fires.
                mp.setOnPreparedListener(new AudioPreparedListener());

                mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call an OnCompletionListener.
                        return true;
                    }
                });
            } else {
                // With no pick, the screen returns to the add-audio state and mixing stays
                // unavailable.
                playButton.setBackgroundResource(R.drawable.play);
                videoPlaying = false;
                AudioSelection.state = 0;
                AudioSelection.path = "";
                mixBtn.setVisibility(View.GONE);
                addAudioLayout.setVisibility(View.VISIBLE);
                audioLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {

            // The maximum is set first because the bar converts between pixels and progress using
            // it.
            audioSeekBar.setSeekBarChangeListener(new AudioRangeListener());
            audioSeekBar.setMaxValue(mp.getDuration());
            // Left is set before right. On the first pick, rightProgress is still 0, so the left
            // call only notifies. The right call then moves the right edge when the duration
            // exceeds leftProgress plus the default gap of 15.
            audioSeekBar.setLeftProgress(0);
            audioSeekBar.setRightProgress(mp.getDuration());

            audioSeekBar.setProgressMinDiff(0);
            startAudioText.setText("00:00");
            try {

                // For example, 185,000 ms gives "03:05".
                endAudioText.setText(formatTime(mp.getDuration()));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        class AudioRangeListener implements AudioSliceSeekBar.RangeChangeListener {
            @Override
            public void onRangeChanged(int leftProgress, int rightProgress) {
                // Dragging the left thumb seeks the audio to the new slice start, so playback
                // resumes from there.
                if (audioSeekBar.getSelectedThumb() == 1) {
                    mp.seekTo(audioSeekBar.getLeftProgress());
                }
                startAudioText.setText(formatTimeFlagged(leftProgress, true));
                endAudioText.setText(formatTimeFlagged(rightProgress, true));
                startAudioText.setTypeface(tf);
                endAudioText.setTypeface(tf);

                // While the video plays, it restarts at its own slice start and the update loop is
                // rescheduled, so both previews restart together.
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        videoView.seekTo(videoSeekBar.getLeftProgress());
                        videoView.start();
                        videoSeekBar.showPlayhead(videoSeekBar.getLeftProgress());
                        playbackUpdater.scheduleUpdate();
                    }
                }

            }
        }
    }


    @SuppressLint("NewApi")
    public static String formatTime(long millis) {
        return String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                        .toMinutes(millis)));
    }

    @SuppressLint("NewApi")
    public static String formatTimeFlagged(long millis, boolean b) {
        return String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                        .toMinutes(millis)));
    }


    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clears the pick so that a later screen does not see a stale AudioSelection.
            AudioSelection.state = 0;
            AudioSelection.path = "";
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                    Log.e("", "back  button working...");
                }
                // Setting the field to null after release makes the other `mp != null` checks skip
                // the released player.
                mp.release();
                mp = null;
            }

            finish();
        }
    }

    class MixClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Both previews are paused before the dialog covers the screen.
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            }
            if (mp != null) {
                mp.pause();
            }
            new MixAudioTask().execute();
        }
    }

    class MixAudioTask
            extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the non-cancelable dialog is up
            // while ffmpeg runs.
            mProgressDialog = new ProgressDialog(ctx,
                    R.style.AppDialogTheme);
            mProgressDialog.setMessage("Adding Audio...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; outPath is written here and read later by finishMix and
            // the media scan.
            return mixAudio(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onMixFinished(result);
        }

        protected Boolean mixAudio(Void... params) {
            // Output goes to a folder named after the app at the root of external storage, created
            // if missing, and the file is named Mix_ plus the current time in milliseconds with an
            // .mkv extension.
            outPath = Environment.getExternalStorageDirectory()
                    .getAbsoluteFile()
                    + "/"
                    + getResources().getString(R.string.app_name);
            File outFolder = new File(outPath);
            if (!outFolder.exists()) {
                outFolder.mkdirs();
            }
            outPath = outFolder.getAbsolutePath() + "/Mix_"
                    + System.currentTimeMillis() + ".mkv";
            int videoStart = trimInfo.getStartTime();
            int videoLength = trimInfo.getDuration();
            int audioStart = (audioSeekBar != null ? audioSeekBar.getLeftProgress()
                    : 0);
            String video = trimInfo.getVideoPath();
            // The array has exactly 27 slots, filled in order from index 0 to 26; adding an
            // argument requires growing it.
            String t[] = new String[27];
            t[0] = "ffmpeg";
            // Integer division turns milliseconds into whole seconds and drops fractions; for
            // example, a start of 12,500 ms becomes "12" and a length of 7,900 ms becomes "7".
            videoStart = videoStart / 1000;
            t[1] = "-y";
            t[2] = "-ss";

            t[3] = "" + videoStart;
            t[4] = "-t";
            videoLength = videoLength / 1000;
            t[5] = "" + videoLength;
            t[6] = "-i";
            t[7] = "" + video;
            audioStart = audioStart / 1000;
            t[8] = "-ss";
            t[9] = "" + audioStart;
            t[10] = "-i";
            t[11] = AudioSelection.path;
            // Input 0 is the video cut by -ss and -t, and input 1 is the audio starting at the
            // audio slice's left edge. The maps take stream 0 of each input, and both streams are
            // copied without re-encoding.
            t[12] = "-map";
            t[13] = "0:0";
            t[14] = "-map";
            t[15] = "1:0";
            t[16] = "-acodec";
            t[17] = "copy";
            t[18] = "-vcodec";
            t[19] = "copy";
            t[20] = "-preset";
            t[21] = "ultrafast";
            t[22] = "-ss";
            t[23] = "0";
            // The same length limits the output, so a longer audio track is cut to the video
            // slice.
            t[24] = "-t";

            t[25] = "" + videoLength;
            t[26] = outPath;
            AddAudioToVideoCmd.addAudio(t);
            // Returns true whenever addAudio returns without throwing.
            return true;
        }

        protected void onMixFinished(Boolean result) {
            // finishMix runs one second later. The scan registers the new file with the media
            // store.
            mHandler.postDelayed(finishMix, 1000);
            MediaScannerConnection.scanFile(ctx, new String[]{outPath},
                    new String[]{"mkv"}, null);

        }
    }

    class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Returns the screen to the add-audio state and drops the picked file, releasing its
            // player.
            addAudioLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
            AudioSelection.state = 0;
            mixBtn.setVisibility(View.GONE);
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setBackgroundResource(R.drawable.play);
                    playButton.setVisibility(View.VISIBLE);
                    videoPlaying = false;
                }
            }
            AudioSelection.path = "";
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.release();
                mp = null;
            }
        }
    }

    class PickAudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // No result is read back from the picker; onResume, which runs when this screen
            // returns, reads AudioSelection to see whether a file was picked.
            Intent intent = new Intent(AddAudioInVideo.this,
                    RingdroidSelectActivity.class);
            startActivity(intent);
        }
    }


    @Override
    public void onBackPressed() {
        // Does the same cleanup as the back button after the default back handling.
        super.onBackPressed();
        AudioSelection.state = 0;
        AudioSelection.path = "";

        if (mp != null) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
        }

    }
}
