/*
 * Plays one video file whose path comes in the launching intent, with a seek bar, elapsed and
 * total time labels, play/pause, share, delete and back controls, plus a banner and an
 * interstitial ad. onCreate reads the "song", "state" and "position" extras, looks up a MediaStore
 * content URI for sharing, and attaches listeners to the VideoView and buttons. Playback is
 * coordinated through the playing flag, the duration field and progressUpdater, which reposts
 * itself on the handler every 200 ms while the video plays. The pause, share, delete and
 * completion paths remove progressUpdater. The "state" extra picks the exit route: "0" only
 * finishes, and "1" reopens MainActivity with the stack above it cleared; both show the
 * interstitial if it has loaded.
 */
package com.lanbetix.addaudiotovideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.concurrent.TimeUnit;

import unnamed.CursorUtils;
import unnamed.Fonts;

public class MyVideoPlayer extends Activity implements SeekBar.OnSeekBarChangeListener
{
  TextView toolbarTitle, startTimeView, endTimeView, fileNameView;
  VideoView videoView;
  Bundle extras;
  String filePath = "";
  /**
   * Length of the video in milliseconds, 0 until onPrepared runs; it is also the seek bar maximum,
   * so progress values are positions in milliseconds.
   */
  int duration = 0;
  /**
   * Chooses what back, the back button and a confirmed delete do: "0" or "1", compared ignoring
   * case; any other value leaves the back button with no action.
   */
  String state;
  Handler handler = new Handler();
  /**
   * Whether playback is running as far as the play button is concerned; PlayPauseClickListener and
   * VideoCompletionListener flip it, while share and delete set it to false.
   */
  boolean playing = false;
  SeekBar seekBar;
  ImageView playButton, deleteButton, shareButton, backButton;
  Uri videoUri, shareUri;
  Typeface typeface;
  View.OnClickListener playClickListener = new PlayPauseClickListener();
  int position = 0;
  Runnable progressUpdater = new ProgressUpdater();
  private InterstitialAd interstitialAd;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_videoplayer);
    // The interstitial starts loading at creation so it has time to be ready by the time the
    // screen is left.
    interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId(getString(R.string.setoninterestial));
    AdRequest adRequest = new AdRequest.Builder().build();
    interstitialAd.loadAd(adRequest);
    AdView mAdView = (AdView) findViewById(R.id.adView);
    AdRequest adRequest1 = new AdRequest.Builder().build();

    mAdView.loadAd(adRequest1);
    typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), Fonts.MAIN_FONT);
    backButton = (ImageView) findViewById(R.id.btn_back);
    toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
    toolbarTitle.setTypeface(typeface);
    extras = getIntent().getExtras();
    if (extras != null)
    {
      filePath = extras.getString("song");
      state = extras.getString("state");
      position = extras.getInt("position", 0);

    }

    try
    {
      // On a failure here, share sends the file's own URI.
      queryVideoUri(getApplicationContext(), filePath);

    } catch (Exception e)
    {
      shareUri = Uri.fromFile(new File(filePath));
    }
    backButton.setOnClickListener(new BackClickListener());

    deleteButton = (ImageView) findViewById(R.id.btn_delete);
    shareButton = (ImageView) findViewById(R.id.btn_share);
    videoView = (VideoView) findViewById(R.id.videoView);
    seekBar = (SeekBar) findViewById(R.id.sbVideo);
    seekBar.setOnSeekBarChangeListener(this);
    startTimeView = (TextView) findViewById(R.id.tvStartVideo);
    endTimeView = (TextView) findViewById(R.id.tvEndVideo);
    playButton = (ImageView) findViewById(R.id.btnPlayVideo);
    fileNameView = (TextView) findViewById(R.id.txt_filename);
    // Strips the directory and then the extension for the title, e.g. "/sdcard/Mix/clip.mp4" gives
    // "clip.mp4" and then "clip".
    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
    fileNameView.setText(fileName.substring(0, fileName.lastIndexOf(".")));
    fileNameView.setTypeface(typeface);
    deleteButton.setOnClickListener(new DeleteClickListener());
    shareButton.setOnClickListener(new ShareClickListener());
    videoView.setVideoPath(filePath);
    videoView.seekTo(100);
    videoView.setOnErrorListener(new VideoErrorListener());
    videoView.setOnPreparedListener(new VideoPreparedListener());
    videoView.setOnCompletionListener(new VideoCompletionListener());
    playButton.setOnClickListener(playClickListener);

  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // ProgressUpdater's own setProgress calls also reach this callback with fromUser false;
    // ignoring them keeps the video from seeking to the position it just reported.
    if (fromUser)
    {
      // Progress is a position in milliseconds because the seek bar max was set to the duration.
      videoView.seekTo(progress);
      try
      {
        startTimeView.setText(formatTime(progress));
      } catch (ParseException e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
  }

  @SuppressLint("NewApi")
  public static String formatTime(long millis)
  {
    // Minutes are not wrapped into hours: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds,
    // "02:05", and 3900000 ms gives "65:00".
    return String.format("%02d:%02d",
        TimeUnit.MILLISECONDS.toMinutes(millis),
        TimeUnit.MILLISECONDS.toSeconds(millis)
            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
  }

  // on completion listener
  class VideoCompletionListener implements MediaPlayer.OnCompletionListener
  {
    @Override
    public void onCompletion(MediaPlayer mp)
    {
      videoView.setVisibility(View.VISIBLE);
      playButton.setBackgroundResource(R.drawable.play);
      playButton.setVisibility(View.VISIBLE);
      // Rewinding the video, bar and label together means the next play tap, which seeks to the
      // bar's progress, starts from 0.
      videoView.seekTo(0);
      seekBar.setProgress(0);
      startTimeView.setText("00:00");
      handler.removeCallbacks(progressUpdater);
      // Playback was running, so the flip leaves playing false and the next tap takes the start
      // branch.
      playing = !playing;
    }
  }

  // on prepared, get the duration of the video
  class VideoPreparedListener implements MediaPlayer.OnPreparedListener
  {
    @Override
    public void onPrepared(MediaPlayer mp)
    {
      duration = videoView.getDuration();
      // Setting the max to the duration makes a seek bar step equal one millisecond of video.
      seekBar.setMax(duration);
      startTimeView.setText("00:00");
      startTimeView.setTypeface(typeface);
      try
      {
        endTimeView.setText(formatTime(duration));
        endTimeView.setTypeface(typeface);
      } catch (ParseException e)
      {
        e.printStackTrace();
      }
    }
  }

  // on error catched
  class VideoErrorListener implements MediaPlayer.OnErrorListener
  {
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
      Toast.makeText(getApplicationContext(), "Video Player Not Supproting", Toast.LENGTH_SHORT).show();
      // Returning true marks the error as handled, so MediaPlayer does not go on to call the
      // completion listener.
      return true;
    }
  }

  // to share file
  class ShareClickListener implements View.OnClickListener
  {

    @Override
    public void onClick(View v)
    {
      // Pausing before the chooser opens repeats the pause steps of PlayPauseClickListener but
      // sets playing to false outright instead of flipping it.
      if (videoView.isPlaying())
      {
        videoView.pause();
        handler.removeCallbacks(progressUpdater);

        playButton.setBackgroundResource(R.drawable.play);
        playing = false;
      }
      try
      {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("video/*");
        // shareUri is the MediaStore content URI when the lookup matched, or the plain file URI
        // when the lookup threw.
        i.putExtra(Intent.EXTRA_STREAM, shareUri);
        startActivity(Intent.createChooser(i, "Share File"));
      } catch (Exception e)
      {

      }
    }
  }

  // on delete click to show dialog
  class DeleteClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      if (videoView.isPlaying())
      {
        videoView.pause();
        handler.removeCallbacks(progressUpdater);
        playButton.setBackgroundResource(R.drawable.play);
        playing = false;
      }
      showDeleteDialog();
    }
  }

  // on back click
  class BackClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      if (state.equalsIgnoreCase("0"))
      {
        finish();
        // The activity is finished first, so the ad appears over the screen that comes up next.
        if (interstitialAd.isLoaded())
        {
          interstitialAd.show();
        }
      } else if (state.equalsIgnoreCase("1"))
      {
        Intent i = new Intent(MyVideoPlayer.this, MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity and drops the activities above it instead
        // of stacking another copy.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
        if (interstitialAd.isLoaded())
        {
          interstitialAd.show();
        }
      }
    }
  }

  // if confirm to delete
  class DeleteConfirmListener implements DialogInterface.OnClickListener
  {

    public void onClick(DialogInterface dialog, int id)
    {
      File file = new File(filePath);
      // Nothing is removed unless the file is on disk and is deleted. The MediaStore row is then
      // deleted by its _data path, and the file's entry, if listed, is dropped from the shared
      // list, so a mix that is not yet indexed or listed still leaves the screen.
      if (file.exists() && file.delete())
      {
        try
        {
          // The row is matched on its _data column, the same stored path used by queryVideoUri.
          getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?",
              new String[]
              { filePath });
          // MyVideoActivity holds the shared list and its adapter in static fields; the adapter is
          // checked for null before it is told to redraw.
          MyVideoActivity.videoList.remove(filePath);
          if (MyVideoActivity.videoAdapter != null)
          {
            MyVideoActivity.videoAdapter.notifyDataSetChanged();
          }
          if (state.equalsIgnoreCase("0"))
          {
            finish();
            if (interstitialAd.isLoaded())
            {
              interstitialAd.show();
            }
          } else if (state.equalsIgnoreCase("1"))
          {
            Intent i = new Intent(MyVideoPlayer.this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            if (interstitialAd.isLoaded())
            {
              interstitialAd.show();
            }
          }
        } catch (Exception e)
        {

        }
      }
    }
  }

// run the thread of updating video
  class ProgressUpdater implements Runnable
  {
    @Override
    public void run()
    {

      // While playing, each run copies the current position into the bar and label and reposts
      // itself 200 ms later, so the UI refreshes about five times a second.
      if (videoView.isPlaying())
      {
        int position = videoView.getCurrentPosition();
        seekBar.setProgress(position);
        try
        {
          startTimeView.setText(formatTime(position));
        } catch (ParseException e)
        {
          e.printStackTrace();
        }
        // Only an exact match with the duration ends the loop here; otherwise the loop ends
        // through the not-playing branch or through the removeCallbacks calls elsewhere.
        if (position == duration)
        {
          seekBar.setProgress(0);
          startTimeView.setText("00:00");
          handler.removeCallbacks(progressUpdater);
        } else
        {
          handler.postDelayed(progressUpdater, 200);
        }
      } else
      {
        // A run that finds the video stopped pins the bar and label to the full length, e.g.
        // "02:05" for a 125000 ms video, and does not repost.
        seekBar.setProgress(duration);
        try
        {
          startTimeView.setText(formatTime(duration));
        } catch (ParseException e)
        {
          e.printStackTrace();
        }
        handler.removeCallbacks(progressUpdater);
      }
    }
  }

  // to get the status if playing or pause by clicking the button
  class PlayPauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      if (playing)
      {
        videoView.pause();
        handler.removeCallbacks(progressUpdater);
        playButton.setVisibility(View.VISIBLE);
        playButton.setBackgroundResource(R.drawable.play);
      } else
      {
        // Starting from the seek bar's progress makes a drag done while paused take effect, and
        // after completion it starts from 0.
        videoView.seekTo(seekBar.getProgress());
        videoView.start();
        // The first refresh comes 200 ms after start rather than at once.
        handler.postDelayed(progressUpdater, 200);
        videoView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        playButton.setBackgroundResource(R.drawable.pause);
      }
      playing = !playing;
    }
  }

  // to get the uri of file
  public void queryVideoUri(Context context, String fullPath)
  {

    // Selects MediaStore video rows whose DATA column equals the path, newest _ID first; of the
    // projected columns only the id of the first row is used.
    @SuppressWarnings("deprecation")
    Cursor videos = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]
    { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED,
        MediaStore.Video.Media.ALBUM }, MediaStore.Video.Media.DATA + " = ?",
        new String[]
        { fullPath }, " " + MediaStore.Video.Media._ID + " DESC");
    // With no matching row, videoUri and shareUri keep their previous values.
    if (videos.moveToFirst())
    {
      // The content URI is the external video collection URI with the row's id string appended as
      // the last path segment.
      videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CursorUtils.getIdString(videos));
      shareUri = videoUri;
    }

  }

  // to show the dialog of delete
  public void showDeleteDialog()
  {
    // Cancel, a tap outside or back only closes the dialog; only Delete runs
    // DeleteConfirmListener.
    new AlertDialog.Builder(this).setMessage("Are you sure you want to delete this file ?")
        .setPositiveButton("Delete", new DeleteConfirmListener())
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int id)
          {
          }
        }).setCancelable(true).show();
  }

  @Override
  public void onBackPressed()
  {
    // The default back handling already finishes this activity; the state check then adds the ad
    // and, for "1", the return to MainActivity.
    super.onBackPressed();
    if (state.equalsIgnoreCase("0"))
    {
      finish();
      if (interstitialAd.isLoaded())
      {
        interstitialAd.show();
      }
    } else if (state.equalsIgnoreCase("1"))
    {
      Intent i = new Intent(MyVideoPlayer.this, MainActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      finish();
      if (interstitialAd.isLoaded())
      {
        interstitialAd.show();
      }
    }
  }
}
