/*
 * Edits a captured text item that the activity passes in through its captureTextObjectHolder
 * field, so that field must be set before this fragment reaches onActivityCreated. onCreateView
 * builds the layout and wires the save and delete buttons, and onActivityCreated fills the
 * timestamp, title and description from the held object. onClick either copies the edited fields
 * back and saves them, or deletes the item's file. Both paths then close the tool fragment,
 * refresh the collection list when the host is a CollectionActivity, and clear the holder.
 */
package com.cyvotro.skyrail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.CaptureTextObject;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

/**
 * Lets the user edit the title and description of a captured text item, save it or delete it
 *
 * The item being edited is taken from NavDrawerBaseActivity
 *
 */


public class CaptureEditTextFragment extends Fragment implements View.OnClickListener {

    protected TextView textCaptureSave, textCaptureDelete;
    /**
     * The item under edit, copied from the activity holder in onActivityCreated; it is null before
     * then and after a delete.
     */
    private CaptureTextObject captureTextObject = null;

    ApplicationGlobals appglobals;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appglobals = (ApplicationGlobals) getActivity().getApplication();

        View root = inflater.inflate(R.layout.capture_text_edit_layout,
                container, false);

        EditText textcontents = root.findViewById(R.id.textCaptureEditDescription);
        // Turning off horizontal scrolling lets the description wrap; with the next line the box
        // grows to at most five lines and then scrolls.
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

        appglobals = (ApplicationGlobals) getActivity().getApplication();

        // The holder must already hold an item; if it is null, getTimestamp below throws
        // NullPointerException.
        captureTextObject = ((NavDrawerBaseActivity) getActivity()).captureTextObjectHolder;

        // These views are found through the activity rather than the fragment root, which works
        // because by onActivityCreated the fragment's view is attached to the activity's
        // hierarchy.
        TextView timestamp = getActivity().findViewById(R.id.textIconTimestamp);
        timestamp.setText(captureTextObject.getTimestamp());
        TextView title = getActivity().findViewById(R.id.textCaptureEditTitle);
        title.setText(captureTextObject.getTitle());
        TextView description = getActivity().findViewById(R.id.textCaptureEditDescription);
        description.setText(captureTextObject.getDescription());

    }

    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            case R.id.textCaptureSave:

                // The text is read from the views at click time, so whatever the user typed since
                // onActivityCreated is what gets saved.
                TextView title = getActivity().findViewById(R.id.textCaptureEditTitle);
                TextView description = getActivity().findViewById(R.id.textCaptureEditDescription);

                captureTextObject.setTitle(title.getText().toString());
                captureTextObject.setDescription(description.getText().toString());

                // The result only picks the toast message; the screen closes whether or not the
                // save succeeded.
                boolean saved = captureTextObject.saveTextFields(getActivity());

                ((NavDrawerBaseActivity) getActivity()).closeToolFragment();

                Toast.makeText(getActivity(),getString(saved ? R.string.save_succcess : R.string.save_failed), Toast.LENGTH_LONG).show();

                // if in collection screen, update file list
                if(getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity) getActivity()).updateFileList();
                }
                ((NavDrawerBaseActivity) getActivity()).captureTextObjectHolder = null;
                // The holder was cleared just above, so reopening the editor needs a new item to
                // be placed in it first.
                break;

            case R.id.textCaptureDelete:

                // Only the item's file is removed here; the local reference and the activity
                // holder are both dropped after it.
                captureTextObject.deleteTextFile(getActivity());
                captureTextObject = null;
                ((NavDrawerBaseActivity) getActivity()).closeToolFragment();

                // if in collection screen, update file list
                if(getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity) getActivity()).updateFileList();
                }
                ((NavDrawerBaseActivity) getActivity()).captureTextObjectHolder = null;
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
