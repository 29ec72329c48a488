/*
 * Plays one audio track, with optional captions, through BoundAudioService and mirrors its state
 * in play and pause buttons, a seek bar and a caption line. onActivityCreated reads the URL and
 * caption path from the arguments, wires the views and binds. Once the connection arrives, the
 * service is reset and the play button is tapped in code, which asks the service to load the
 * audio. Two Runnables on one Handler then poll every 100 ms: the first waits for loading and
 * starts playback, and the second keeps the seek bar and caption in step until the track ends.
 * onDestroy stops both loops and unbinds.
 */
package com.cyvotro.skyrail;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;
import com.cyvotro.skyrail.services.BoundAudioService;

public class AudioPlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    protected ImageView buttonControllerPlay;
    protected ImageView buttonControllerPause;
    protected ImageView buttonCloseAudioModal;
    protected TextView textCaption;
    private ProgressBar audioProgress;
    private SeekBar seekBar;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the play branch checks
     * it for null, while the other paths check isBound.
     */
    private BoundAudioService boundAudioService;
    /**
     * Set true on connection and false only in doUnbindService; it decides whether doBindService
     * compares URLs or binds anew.
     */
    private boolean isBound = false;

    private String audioUrl;
    /**
     * Defaults to empty, and the argument read also falls back to empty, so the isEmpty checks
     * alone decide whether captions are shown and updated.
     */
    private String captionPath = "";

    /**
     * Both polling Runnables are posted here, so removeCallbacks on this handler is what stops
     * them.
     */
    private Handler handler = new Handler();

    private static final String TAG = "AudioPlayerFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audio_player_layout, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Stays null without arguments; doBindService compares it with the service's URL using
            // contentEquals.
            this.audioUrl = bundle.getString("audioUrl");
            this.captionPath = bundle.getString("captionPath", "");
        }

        // Views are looked up through the activity rather than the inflated view, which relies on
        // the fragment's layout being part of the activity's hierarchy by onActivityCreated.
        buttonControllerPlay = getActivity().findViewById(R.id.buttonControllerPlay);
        buttonControllerPlay.setOnClickListener(this);
        buttonControllerPause = getActivity().findViewById(R.id.buttonControllerPause);
        // Pause starts hidden; the play and pause buttons are toggled as a pair everywhere below.
        buttonControllerPause.setVisibility(View.INVISIBLE);
        buttonControllerPause.setOnClickListener(this);
        buttonCloseAudioModal = getActivity().findViewById(R.id.imageAudioModalClose);
        buttonCloseAudioModal.setOnClickListener(this);
        seekBar = getActivity().findViewById(R.id.seekBar);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(this);
        textCaption = getActivity().findViewById(R.id.textCaption);
        if (this.captionPath.isEmpty()) {
            textCaption.setVisibility(View.INVISIBLE);
        }
        audioProgress = getActivity().findViewById(R.id.progressAudio);
        audioProgress.setVisibility(View.GONE);
        // Binding starts here and is requested again in onStart; when already bound, doBindService
        // instead resets a service that holds a different URL.
        doBindService();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonControllerPlay:
                // Before the service connects there is nothing to play; onServiceConnected taps
                // play itself once it does.
                if (boundAudioService == null) {
                    break;
                }
                // The first tap loads the track and starts the UpdateSeekBarValues poll, which
                // starts playback once loading finishes. Later taps resume directly and restart
                // the UpdateAudioTime poll.
                if (!boundAudioService.audioLoaded) {
                    boundAudioService.loadAudio(audioUrl, captionPath);
                    handler.postDelayed(UpdateSeekBarValues, 100);

                } else {
                    boundAudioService.start();
                    buttonControllerPlay.setVisibility(View.INVISIBLE);
                    buttonControllerPause.setVisibility(View.VISIBLE);
                    handler.postDelayed(UpdateAudioTime, 100);
                }
                break;
            case R.id.buttonControllerPause:
                // Pausing removes the update loop so the seek bar stops advancing; the next play
                // tap posts it again.
                if (isBound) {
                    boundAudioService.pause();
                    handler.removeCallbacks(UpdateAudioTime);
                    buttonControllerPlay.setVisibility(View.VISIBLE);
                    buttonControllerPause.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imageAudioModalClose:
                // The simulated pause tap stops playback and the update loop before the activity
                // dismisses the modal.
                if (getActivity() instanceof NavDrawerBaseActivity) {
                    if (buttonControllerPause != null) {
                        buttonControllerPause.callOnClick();
                    }
                }
                ((NavDrawerBaseActivity) getActivity()).dismissAudioModalForGeoLocation();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Waits for the audio to load, then sets up the seek bar and starts playback
    private Runnable UpdateSeekBarValues = new Runnable() {
        @Override
        public void run() {

            // Example: if loading takes 350 ms, the check fails at about 100, 200 and 300 ms and
            // passes at 400 ms. The max is then set to the service's duration, so seek bar
            // progress and service positions share the same units.
            if (boundAudioService.audioLoaded) {
                // Clears other queued copies of this poll, such as one posted by a second play tap
                // during loading.
                handler.removeCallbacks(UpdateSeekBarValues);
                seekBar.setMax(boundAudioService.getDuration());
                seekBar.setProgress(boundAudioService.getCurrentPosition());
                boundAudioService.start();
                handler.postDelayed(UpdateAudioTime, 100);
                buttonControllerPlay.setVisibility(View.INVISIBLE);
                buttonControllerPause.setVisibility(View.VISIBLE);
                // Progress goes back to 0 after playback starts, and UpdateAudioTime sets the real
                // position on its first tick 100 ms later.
                seekBar.setProgress(0);

            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Runs every 100 ms during playback, copying the service position into the seek bar and the
     * current caption into the text. It stops rescheduling when the track finishes or the fragment
     * is unbound, and pause, unbind or onDestroy remove it.
     */
    private Runnable UpdateAudioTime = new Runnable() {
        @Override
        public void run() {
            if (boundAudioService.audioLoaded) {
                if (boundAudioService.audioFinished) {
                    handler.removeCallbacks(UpdateAudioTime);
                    buttonControllerPlay.setVisibility(View.VISIBLE);
                    // Uses GONE rather than INVISIBLE once the track finishes; the next play tap
                    // makes it VISIBLE again.
                    buttonControllerPause.setVisibility(View.GONE);
                    seekBar.setProgress(0);
                } else {
                    // When unbound, the loop ends here because nothing posts it again.
                    if (isBound) {
                        seekBar.setProgress(boundAudioService.getCurrentPosition());
                        if (!captionPath.isEmpty()) {
                            // Update the caption text
                            textCaption.setText(boundAudioService.getCurrentCaption());
                        }
                        handler.postDelayed(this, 100);
                    }
                }
            } else {
                // Still waiting for audio to load
                handler.postDelayed(this, 100);
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. The update loop's own setProgress calls arrive with fromUser false
        // and are ignored, which avoids a feedback loop.
        if (fromUser) {
            if (isBound) {
                // The progress shares units with the max taken from getDuration, so dragging to
                // half the bar seeks to half the track.
                boundAudioService.seekTo(progress);
                seekBar.setProgress(progress);
            } else {
                // Without a bound service, a drag snaps the bar back to the start.
                seekBar.setProgress(0);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStart() {
        super.onStart();
        doBindService();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Receives the binding requested in doBindService; the cast requires the binder to be
     * BoundAudioService's AudioBinder.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            BoundAudioService.AudioBinder binder = (BoundAudioService.AudioBinder) iBinder;
            boundAudioService = binder.getService();
            isBound = true;
            Log.e(TAG, "audioService CONNECTED");

            // Resets the service, then taps play, which loads this fragment's track when the
            // service reports that no audio is loaded.
            boundAudioService.resetService();

            buttonControllerPlay.callOnClick();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "audioService DISCONNECTED");
            boundAudioService = null;
        }
    };

    /**
     * When already bound, a service whose URL differs from this fragment's is reset and the
     * controls go back to the stopped state, while a matching URL leaves playback as it is. When
     * not bound, BIND_AUTO_CREATE creates the service if needed and the connection arrives later
     * in onServiceConnected.
     */
    void doBindService() {
        if (isBound) {
            if (!boundAudioService.audioUrl.contentEquals(audioUrl)) {
                boundAudioService.resetService();
                seekBar.setProgress(0);
                buttonControllerPause.setVisibility(View.INVISIBLE);
                buttonControllerPlay.setVisibility(View.VISIBLE);
            }
        } else {
            getActivity().bindService(new Intent(getActivity(), BoundAudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * Resets the service before unbinding, stops the update loop and clears isBound so that a
     * later doBindService binds again; it does nothing when not bound.
     */
    void doUnbindService() {
        if (isBound) {
            boundAudioService.resetService();
            getActivity().unbindService(audioServiceConnection);
            handler.removeCallbacks(UpdateAudioTime);
            isBound = false;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the 100 ms loading and update loops before the service goes away.
        handler.removeCallbacks(UpdateSeekBarValues);
        handler.removeCallbacks(UpdateAudioTime);
        Log.e(TAG, "onDestroy() so unbinding");
        doUnbindService();
        super.onDestroy();
    }
}
