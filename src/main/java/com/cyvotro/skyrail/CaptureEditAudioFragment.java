/*
 * Edits one audio capture held by the hosting activity. onCreateView builds the form and sends all
 * three buttons to onClick, and onActivityCreated reads the item from captureAudioObjectHolder and
 * fills the timestamp, title and description. The record button toggles a MediaRecorder kept in
 * the recorder field; onClick tests whether that field is null to decide between starting and
 * stopping. Save, delete and tearing down the view all stop any recording first, so the file is
 * finished and the microphone released before the item is written or removed.
 */
package com.cyvotro.skyrail;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.skyrail.item_models.CaptureAudioObject;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.io.IOException;

/**
 * Records an audio clip into the item's file with the microphone, and lets the user edit its title
 * and description, save it or delete it, as the video editor does. The item being edited is taken
 * from NavDrawerBaseActivity.
 */
public class CaptureEditAudioFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "CaptureEditAudioFrag";

    private CaptureAudioObject captureAudioObject;
    private MediaRecorder recorder;
    private TextView textRecord;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.capture_audio_edit_layout, container, false);
        EditText description = root.findViewById(R.id.textCaptureEditDescription);
        // The description wraps onto new lines instead of scrolling sideways, with up to five
        // lines visible.
        description.setHorizontallyScrolling(false);
        description.setMaxLines(5);
        textRecord = root.findViewById(R.id.textRecord);
        textRecord.setOnClickListener(this);
        root.findViewById(R.id.textCaptureSave).setOnClickListener(this);
        root.findViewById(R.id.textCaptureDelete).setOnClickListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The holder must be set before this editor is shown, since every field below reads from
        // it; the views are found through the activity because the fragment's view is attached by
        // this point.
        captureAudioObject = ((NavDrawerBaseActivity) getActivity()).captureAudioObjectHolder;

        ((TextView) getActivity().findViewById(R.id.textIconTimestamp)).setText(captureAudioObject.getTimestamp());
        ((TextView) getActivity().findViewById(R.id.textCaptureEditTitle)).setText(captureAudioObject.getTitle());
        ((TextView) getActivity().findViewById(R.id.textCaptureEditDescription)).setText(captureAudioObject.getDescription());
    }

    private void startRecording() {
        // A new recorder is made for each take. Source, format, encoder and output file are set in
        // this order before prepare, as MediaRecorder requires, and the sound goes into the item's
        // audio path.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(captureAudioObject.getAudioPath());
        try {
            recorder.prepare();
            recorder.start();
            // The button reads Stop only once recording has really started.
            textRecord.setText(R.string.stop);
        } catch (IOException e) {
            Log.e(TAG, "Could not record into " + captureAudioObject.getAudioPath(), e);
            // After a failed prepare the recorder is released and set to null, so the next tap
            // tries a fresh start instead of a stop.
            recorder.release();
            recorder = null;
        }
    }

    private void stopRecording() {
        // Does nothing when no recording is running, so onClick and onDestroyView can call it
        // without checking first.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            textRecord.setText(R.string.record);
        }
    }

    /**
     * Record starts and stops the microphone. Save and delete stop it, close the editor, refresh
     * the collection's list and clear the activity's holder.
     */
    @Override
    public void onClick(View view) {
        // Record only toggles the microphone and returns early, leaving the editor open.
        if (view.getId() == R.id.textRecord) {
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
            return;
        }
        NavDrawerBaseActivity activity = (NavDrawerBaseActivity) getActivity();
        // A running recording is stopped before the item is saved or its files deleted.
        stopRecording();
        if (view.getId() == R.id.textCaptureSave) {
            // Title and description come from the on-screen fields; the timestamp keeps the value
            // loaded with the item.
            captureAudioObject.setTitle(((TextView) activity.findViewById(R.id.textCaptureEditTitle)).getText().toString());
            captureAudioObject.setDescription(((TextView) activity.findViewById(R.id.textCaptureEditDescription)).getText().toString());
            boolean saved = captureAudioObject.saveExtraFields(activity);
            Toast.makeText(activity, getString(saved ? R.string.save_succcess : R.string.save_failed), Toast.LENGTH_LONG).show();
        } else {
            captureAudioObject.deleteFiles(activity);
        }
        // Closing, refreshing and clearing happen after both save and delete; only the collection
        // screen has a list to refresh.
        activity.closeToolFragment();
        if (activity instanceof CollectionActivity) {
            ((CollectionActivity) activity).updateFileList();
        }
        // Cleared last, so the holder does not keep this item once the editor is gone.
        activity.captureAudioObjectHolder = null;
    }

    @Override
    public void onDestroyView() {
        // Stops recording when the view goes away, for example when another modal replaces this
        // one, so the microphone is not left in use.
        stopRecording();
        super.onDestroyView();
    }
}
