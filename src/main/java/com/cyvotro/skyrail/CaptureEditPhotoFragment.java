/*
 * Edits one captured photo held by the hosting activity, writing the changes back through its
 * CapturePhotoObject. onCreateView inflates the form and sends save and delete to onClick,
 * onActivityCreated fills it from capturePhotoObjectHolder, and onClick applies the user's choice.
 */
package com.cyvotro.skyrail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cyvotro.skyrail.item_models.CapturePhotoObject;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

/**
 * Lets the user edit the title and description of a captured photo, save it or delete it, as the
 * video editor does. The item being edited is taken from NavDrawerBaseActivity.
 */
public class CaptureEditPhotoFragment extends Fragment implements View.OnClickListener {

    private CapturePhotoObject capturePhotoObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the video editor's layout; the thumbnail and timestamp filled below are its
        // imageVideoThumbnail and textVideoIconTimestamp views.
        View root = inflater.inflate(R.layout.capture_video_edit_layout, container, false);
        EditText description = root.findViewById(R.id.textCaptureEditDescription);
        // The description wraps instead of scrolling sideways, with up to five lines visible.
        description.setHorizontallyScrolling(false);
        description.setMaxLines(5);
        root.findViewById(R.id.textCaptureSave).setOnClickListener(this);
        root.findViewById(R.id.textCaptureDelete).setOnClickListener(this);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity must set capturePhotoObjectHolder before showing this fragment, because
        // every field below reads from it.
        capturePhotoObject = ((NavDrawerBaseActivity) getActivity()).capturePhotoObjectHolder;

        // Glide loads the photo file into the thumbnail in the background; the views are found
        // through the activity because the fragment's view is attached by now.
        Glide.with(getActivity()).load(capturePhotoObject.getPhotoPath()).into((ImageView) getActivity().findViewById(R.id.imageVideoThumbnail));
        ((TextView) getActivity().findViewById(R.id.textVideoIconTimestamp)).setText(capturePhotoObject.getTimestamp());
        ((TextView) getActivity().findViewById(R.id.textCaptureEditTitle)).setText(capturePhotoObject.getTitle());
        ((TextView) getActivity().findViewById(R.id.textCaptureEditDescription)).setText(capturePhotoObject.getDescription());
    }

    /**
     * Both buttons close the editor, refresh the collection's list and clear the activity's holder.
     */
    @Override
    public void onClick(View view) {
        NavDrawerBaseActivity activity = (NavDrawerBaseActivity) getActivity();
        // Any view other than save is handled as delete, since only these two views have this
        // listener.
        if (view.getId() == R.id.textCaptureSave) {
            capturePhotoObject.setTitle(((TextView) activity.findViewById(R.id.textCaptureEditTitle)).getText().toString());
            capturePhotoObject.setDescription(((TextView) activity.findViewById(R.id.textCaptureEditDescription)).getText().toString());
            // Writes the new title and description to the item's side file; the toast reports
            // whether that worked.
            boolean saved = capturePhotoObject.saveExtraFields(activity);
            Toast.makeText(activity, getString(saved ? R.string.save_succcess : R.string.save_failed), Toast.LENGTH_LONG).show();
        } else {
            capturePhotoObject.deleteFiles(activity);
        }
        activity.closeToolFragment();
        // Only the collection screen has a file list to refresh.
        if (activity instanceof CollectionActivity) {
            ((CollectionActivity) activity).updateFileList();
        }
        // Cleared so the holder does not keep the edited item after the editor closes.
        activity.capturePhotoObjectHolder = null;
    }
}
