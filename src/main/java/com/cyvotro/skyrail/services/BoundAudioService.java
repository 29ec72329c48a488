package com.cyvotro.skyrail.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;

/**
 * Holds at most one MediaPlayer. Bound clients reach it through AudioBinder and poll the public flags
 * and the current caption.
 */
public class BoundAudioService extends Service
        implements MediaPlayer.OnTimedTextListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    public final AudioBinder binder = new AudioBinder();

    private MediaPlayer mediaPlayer = null;

    public String audioUrl = "";
    public String captionPath = "";
    public String currentCaption = "";
    public boolean audioLoaded = false;
    public boolean audioFinished = false;

    private String TAG = "BoundAudioService";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class AudioBinder extends Binder {
        public BoundAudioService getService() {
            return BoundAudioService.this;
        }
    }

    public void loadAudio(String url, String captionPath) {

        audioUrl = url;
        this.captionPath = captionPath;

        // While a player exists, a new call only updates audioUrl and captionPath. resetService
        // must run first for new audio to load.
        if (mediaPlayer == null) {
            try {
                Log.e(TAG, "Loading audio file -> " + url);

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setDataSource(url);

                // captionPath must not be null. An empty path means no subtitles.
                if (!captionPath.isEmpty()) {

                    // The SubRip track is selected in onPrepared: the player lists and selects
                    // tracks only once it is prepared.
                    mediaPlayer.addTimedTextSource(captionPath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                    mediaPlayer.setOnTimedTextListener(this);
                }
                mediaPlayer.prepareAsync();
            } catch (IOException ex) {
                Log.e(TAG, "Could not open file " + url + " for playback.", ex);
                // The broken player goes, so that the next loadAudio tries again.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Returns the index of the first track of the given type, or -1 if there is none.
     */
    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() == mediaTrackType) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onTimedText(MediaPlayer mediaPlayer, TimedText timedText) {

        if (timedText != null && timedText.getText() != null) {

            String text = timedText.getText();

            Log.d(TAG, "Caption text = " + text);

            // Line breaks become spaces so a multi-line caption reads as one line. Null timed text,
            // or timed text without text, clears the caption.
            currentCaption = text.replace("\n", " ");
        }
        else {
            currentCaption = "";
        }
    }

    /**
     * start, getCurrentPosition and getDuration need the player from loadAudio. After resetService
     * they throw NullPointerException.
     */
    public void start() {
        mediaPlayer.start();
        audioFinished = false;
    }

    public void resetService() {

        Log.e(TAG, "running resetService");

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        audioLoaded = false;
        audioFinished = false;
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(int time) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(time);
        }
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public String getCurrentCaption() {
        return currentCaption;
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        if (mediaPlayer != null) {

            mediaPlayer.setOnCompletionListener(this);
            if (!captionPath.isEmpty()) {
                // The SubRip source was added before the search so its track is in the list.
                // The first timed-text track found is selected.
                int textTrackIndex = findTrackIndexFor(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, mediaPlayer.getTrackInfo());

                if (textTrackIndex >= 0) {
                    mediaPlayer.selectTrack(textTrackIndex);
                }
                else {
                    Log.w("test", "Cannot find text track!");
                }
            }
            // Playback starts on its own once preparation finishes, from 1 ms. audioLoaded becomes
            // true only here.
            mediaPlayer.seekTo(1);
            mediaPlayer.start();
            audioFinished = false;
            audioLoaded = true;

        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        audioFinished = true;
    }

    @Override
    public void onDestroy() {
        resetService();
        super.onDestroy();
    }
}
