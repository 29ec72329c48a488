/*
 * Plays a video file with SubRip captions, taking the File "videoPath" and the "captionPath"
 * string from the intent extras. The player is built once the surface exists and is prepared
 * asynchronously. onPrepared then selects the first timed-text track, sizes the surface to the
 * video's aspect ratio and starts playback. Caption callbacks are posted through a Handler that
 * sets the caption text view. The player is released when the surface is destroyed, on back and on
 * completion.
 */
package com.cyvotro.skyrail;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

public class CaptionVideoPlayerActivity extends Activity implements MediaPlayer.OnTimedTextListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, SurfaceHolder.Callback {

    File videoPath = null;
    String captionPath = null;
    private TextView textCaption;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * A single static Handler, shared by all instances, that carries caption updates to the view.
     */
    private static Handler handler = new Handler();
    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caption_video_player);

        if(getIntent().getExtras() != null) {
            videoPath = (File) getIntent().getExtras().getSerializable("videoPath");
            // A missing caption key gives "" rather than null.
            captionPath = getIntent().getExtras().getString("captionPath", "");
        }

        surfaceView = findViewById(R.id.videoView);

        surfaceHolder = surfaceView.getHolder();
        // Nothing plays until surfaceCreated fires for this holder.
        surfaceHolder.addCallback(this);
    }

    //region Surface Implementations

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The caption view is looked up before any timed text can arrive.
            textCaption = findViewById(R.id.textCaption);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setDataSource(String.valueOf(videoPath));
            mediaPlayer.setOnPreparedListener(this);
            // The caption source is added before getTrackInfo so that its track is listed and can
            // be selected in onPrepared, once the player lists its tracks.
            mediaPlayer.addTimedTextSource(captionPath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);

            mediaPlayer.setOnTimedTextListener(this);

            // prepareAsync returns at once, and playback continues in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Nothing can play after a failed setup, so the player closes.
            Log.d("Catch", "catch");
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player goes with its surface; surfaceCreated makes a new one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    //endregion

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("Catch", "catch");
        // The check skips setup if the player was released before preparation finished.
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(this);
            //Get and set text tracks...
            MediaPlayer.TrackInfo[] trackInfos = mediaPlayer.getTrackInfo();
            // Index of the first timed-text track, or -1 if there is none.
            int textTrackIndex = findTrackIndexFor(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, trackInfos);
            if (textTrackIndex >= 0) {
                mediaPlayer.selectTrack(textTrackIndex);
            } else {
                Log.w("test", "Cannot find text track!");
            }
            mediaPlayer.seekTo(1);
            // The surface is sized before playback starts.
            handleAspectRatio();
            mediaPlayer.start();
        }
    }

    //region Caption Listeners

    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        // A linear scan that returns the first match.
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() == mediaTrackType) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onTimedText(final MediaPlayer mp, final TimedText text) {

        if (text != null) {
            // Using a handler to update the UI from the non-UI thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Line breaks are removed with no space added, so a two-line cue shows on one
                    // line. Timed text without text clears the caption.
                    textCaption.setText(text.getText() == null ? "" : text.getText().replace("\n", ""));
                }
            });
        }
    }

    //endregion

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops and releases the player, then finishes.
        onBackPressed();
    }

    private void handleAspectRatio() {
        // Width over height, e.g. 1920x1080 gives about 1.78.
        float videoProportion = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        int screenWidth = 0;
        int screenHeight = 0;

        // Below HONEYCOMB_MR2 the display's width and height are read directly. Newer versions use
        // getSize.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }

        float screenProportion = (float) screenWidth / screenHeight;

        // Set dimensions
        if (videoProportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) (screenWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * screenHeight);
            lp.height = screenHeight;
        }

        surfaceView.setLayoutParams(lp);
    }

    public void itemSelected(View view) {
        // Only the back button is handled here.
        if(view.getId() == R.id.imageBackButton) {
            onBackPressed();
            overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        // Stops, then releases the player. Nulling it makes surfaceDestroyed and onPrepared skip
        // it afterwards.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The surface view should retain its aspect ratio.
        handleAspectRatio();
    }
}
