/*
 * Edits a captured video item that the activity passes in through its captureVideoObjectHolder
 * field, which must be set before onActivityCreated. onCreateView wires the save and delete
 * buttons. onActivityCreated reads the held object, loads a thumbnail from the video path, makes
 * the thumbnail open VideoPlayerActivity, and fills the timestamp, title and description. onClick
 * either writes the edited title and description back through saveExtraFields or deletes the
 * item's files. Both paths then close the tool fragment, refresh the collection list when the host
 * is a CollectionActivity, and clear the holder.
 */
package com.cyvotro.skyrail;

import android.content.Intent;
import android.os.Build;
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
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.CaptureVideoObject;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.io.File;

/**
 * Lets the user edit the title and description of a captured video, play it, save it or delete it
 *
 * The item being edited is taken from NavDrawerBaseActivity
 *
 */


public class CaptureEditVideoFragment extends Fragment implements View.OnClickListener {

    protected TextView textCaptureSave, textCaptureDelete;
    /**
     * The item under edit, taken from the activity holder in onActivityCreated; it is set to null
     * after a delete.
     */
    private CaptureVideoObject captureVideoObject = null;

    ApplicationGlobals appglobals;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appglobals = (ApplicationGlobals) getActivity().getApplication();

        View root = inflater.inflate(R.layout.capture_video_edit_layout,
                container, false);

        // Wrapping stays on and height is capped at five lines, so long descriptions scroll inside
        // the box.
        EditText textcontents = root.findViewById(R.id.textCaptureEditDescription);
        textcontents.setHorizontallyScrolling(false);
        textcontents.setMaxLines(5);

        textCaptureSave = root.findViewById(R.id.textCaptureSave);
        textCaptureSave.setOnClickListener(this);

        textCaptureDelete = root.findViewById(R.id.textCaptureDelete);
        textCaptureDelete.setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The holder must be set by this point; the thumbnail and text setup below dereference it
        // without a null check.
        captureVideoObject = ((NavDrawerBaseActivity) getActivity()).captureVideoObjectHolder;

        ImageView video_image = getActivity().findViewById(R.id.imageVideoThumbnail);
        video_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The player receives the video as a File extra under the key "videoPath", which
                // is allowed because File is Serializable.
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                // The path is read when the thumbnail is tapped, not when the listener is created.
                File videoFile = new File(captureVideoObject.getVideoPath());
                intent.putExtra("videoPath", videoFile);

                getActivity().startActivity(intent);
            }
        });
        // Glide is given the video path and draws an image from it into the thumbnail view.
        Glide.with(getActivity()).load(captureVideoObject.getVideoPath()).into(video_image);
        // Clipping to the view's outline exists only from Lollipop, so older devices show the
        // thumbnail unclipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            video_image.setClipToOutline(true);
        }

        // Views are looked up through the activity, which finds them because the fragment's view
        // is attached by onActivityCreated.
        TextView timestamp = getActivity().findViewById(R.id.textVideoIconTimestamp);
        timestamp.setText(captureVideoObject.getTimestamp());
        TextView title = getActivity().findViewById(R.id.textCaptureEditTitle);
        title.setText(captureVideoObject.getTitle());
        TextView description = getActivity().findViewById(R.id.textCaptureEditDescription);
        description.setText(captureVideoObject.getDescription());

        appglobals = (ApplicationGlobals) getActivity().getApplication();
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            case R.id.textCaptureSave:

                TextView title = getActivity().findViewById(R.id.textCaptureEditTitle);
                TextView description = getActivity().findViewById(R.id.textCaptureEditDescription);

                captureVideoObject.setTitle(title.getText().toString());
                captureVideoObject.setDescription(description.getText().toString());

                // Only the extra fields, title and description, are saved here; the result just
                // chooses which toast is shown.
                boolean saved = captureVideoObject.saveExtraFields(getActivity());

                ((NavDrawerBaseActivity) getActivity()).closeToolFragment();

                Toast.makeText(getActivity(),getString(saved ? R.string.save_succcess : R.string.save_failed), Toast.LENGTH_LONG).show();

                // if in collection screen, update file list
                if(getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity) getActivity()).updateFileList();
                }
                ((NavDrawerBaseActivity) getActivity()).captureVideoObjectHolder = null;
                break;

            case R.id.textCaptureDelete:

                // This removes the item's files before the reference and the activity holder are
                // cleared.
                captureVideoObject.deleteFiles(getActivity());
                captureVideoObject = null;
                ((NavDrawerBaseActivity) getActivity()).closeToolFragment();

                // if in collection screen, update file list
                if(getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity) getActivity()).updateFileList();
                }
                ((NavDrawerBaseActivity) getActivity()).captureVideoObjectHolder = null;
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
