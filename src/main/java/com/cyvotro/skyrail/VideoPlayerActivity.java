/*
 * Builds a VideoView in code with no layout file and plays the intent's file with standard
 * playback controls.
 */
package com.cyvotro.skyrail;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays the video file passed as the Serializable "videoPath" extra, and finishes when it ends.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        videoView = new VideoView(this);
        setContentView(videoView);

        // The extra must be present as a File, since its path is read straight away.
        File videoPath = (File) getIntent().getSerializableExtra("videoPath");
        videoView.setMediaController(new MediaController(this));
        // Registered before start, so the end of playback reaches onCompletion and closes the
        // screen.
        videoView.setOnCompletionListener(this);
        videoView.setVideoPath(videoPath.getPath());
        videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }
}
