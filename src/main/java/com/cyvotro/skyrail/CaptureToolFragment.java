/*
 * Shows a menu of four capture modes and starts the chosen one, naming every new file from the
 * "filename" argument. Photo and video first go through a camera permission check. They then
 * create the capture object and file, store the object in the activity's holder field and launch a
 * camera app for a result. onActivityResult then opens the edit screen on success, or deletes the
 * created files and closes the menu on cancel. Audio and text close the menu, create their file
 * and open their edit screen directly, and audio also needs the record-audio permission. When a
 * permission has to be requested, onRequestPermissionsResult resumes the same action once access
 * is granted.
 */
package com.cyvotro.skyrail;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.CaptureAudioObject;
import com.cyvotro.skyrail.item_models.CapturePhotoObject;
import com.cyvotro.skyrail.item_models.CaptureTextObject;
import com.cyvotro.skyrail.item_models.CaptureVideoObject;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Present the user with a choice of ways to capture their resources
 *
 */


public class CaptureToolFragment extends Fragment implements View.OnClickListener {

    protected ImageButton buttonCapturePhoto, buttonCaptureVideo, buttonCaptureAudio, buttonCaptureText;

    ApplicationGlobals appglobals;

    /**
     * These flags are set only by the permission checks and their results; onClick starts a
     * capture immediately only when the matching flag is true.
     */
    private boolean cameraAccessible = false;
    private boolean audioAccessible = false;
    private int challengeTypeId = 0;
    /**
     * The base name passed to every create*File call and to the edit screens; it stays "" when the
     * arguments lack it.
     */
    private String filename = "";

    /**
     * The photo and video objects are kept in fields because onActivityResult needs them after the
     * camera app returns.
     */
    private CapturePhotoObject capturePhotoObject = null;
    private CaptureVideoObject captureVideoObject = null;
    private CaptureTextObject captureTextObject = null;
    private CaptureAudioObject captureAudioObject = null;

    /**
     * These request codes tell the photo result from the video result in onActivityResult.
     */
    private static final int CURRENT_CAPTURE_PHOTO = 1111;
    private static final int CURRENT_CAPTURE_VIDEO = 2222;

    /**
     * Photo and video both need CAMERA but use separate codes, so that onRequestPermissionsResult
     * knows which capture to start after a grant.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1;
    private static final int PERMISSION_REQUEST_VIDEO = 2;
    private static final int PERMISSION_REQUEST_AUDIO = 3;

    private static final int FILE_EXTRA_TYPE_PHOTO = 11;
    private static final int FILE_EXTRA_TYPE_VIDEO = 22;
    private static final int FILE_EXTRA_TYPE_AUDIO = 33;
    private static final int FILE_EXTRA_TYPE_TEXT = 44;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments are read in onCreateView, so filename is set before any button can be
        // clicked.
        Bundle bundle = this.getArguments();
        if (bundle  != null) {
            challengeTypeId = bundle.getInt("challengeTypeId", 0);
            filename = bundle.getString("filename", "");
        }

        appglobals = (ApplicationGlobals) getActivity().getApplication();

        View root = inflater.inflate(R.layout.capture_tool_menu_layout,
                container, false);

        buttonCapturePhoto = root.findViewById(R.id.buttonCapturePhoto);
        buttonCapturePhoto.setOnClickListener(this);
        buttonCaptureVideo = root.findViewById(R.id.buttonCaptureVideo);
        buttonCaptureVideo.setOnClickListener(this);
        buttonCaptureAudio = root.findViewById(R.id.buttonCaptureAudio);
        buttonCaptureAudio.setOnClickListener(this);
        buttonCaptureText = root.findViewById(R.id.buttonCaptureText);
        buttonCaptureText.setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()) {
            case R.id.buttonCapturePhoto:
                // When access is already granted, or the device is older than Android 6.0, the
                // flag is set synchronously and the photo capture starts right away.
                checkCameraPermissions(PERMISSION_REQUEST_CAMERA);
                if(cameraAccessible) {
                    dispatchTakePictureIntent();
                }
                break;

            case R.id.buttonCaptureVideo:
                // Nothing starts here until cameraAccessible is true; after the dialog, the video
                // intent is dispatched from onRequestPermissionsResult.
                checkCameraPermissions(PERMISSION_REQUEST_VIDEO);
                if(cameraAccessible) {
                    dispatchTakeVideoIntent();
                }
                break;

            case R.id.buttonCaptureAudio:
                checkAudioPermissions();
                if(audioAccessible) {
                    openAudioCaptureFragment();
                }
                break;

            case R.id.buttonCaptureText:

                ((NavDrawerBaseActivity) getActivity()).closeToolFragment();

                captureTextObject = new CaptureTextObject();
                File file = null;
                try {
                    file = captureTextObject.createTextFile(getActivity(), filename);
                } catch (IOException ex) {
                    Toast.makeText(getActivity(), "Failed to create text file", Toast.LENGTH_SHORT).show();
                }
                // The activity receives the object and opens the editor only when a file was
                // actually created.
                if (file != null) {
                    ((NavDrawerBaseActivity) getActivity()).captureTextObjectHolder = captureTextObject;
                    ((NavDrawerBaseActivity) getActivity()).editTextItem(filename);
                }
                break;

        }

    }

    private void dispatchTakePictureIntent() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles image capture, and in that
        // case nothing happens and no message is shown.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            capturePhotoObject = new CapturePhotoObject();
            File photoFile = null;

            try {
                // The file is created before the camera starts, so a cancelled capture leaves a
                // file that onActivityResult must delete.
                photoFile = capturePhotoObject.createImageFile(getActivity(), filename);
            } catch (IOException ex) {
                Toast.makeText(getActivity(), "Failed to create file for photo", Toast.LENGTH_SHORT).show();
            }

            if (photoFile != null) {

                ((NavDrawerBaseActivity) getActivity()).capturePhotoObjectHolder = capturePhotoObject;
                // FileProvider turns the file into a content uri under this authority, which must
                // match a provider declared in the manifest; the camera app writes the full image
                // to that uri.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.cyvotro.skyrail.provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Starting the camera from the fragment routes the result to this fragment's
                // onActivityResult.
                startActivityForResult(takePictureIntent, CURRENT_CAPTURE_PHOTO);

            }
        }
    }

    private void dispatchTakeVideoIntent() {

        // Unlike the photo intent, no output uri is given, so the camera app picks where to
        // record. onActivityResult then copies that recording into the file created here.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            captureVideoObject = new CaptureVideoObject();
            File videoFile = null;

            try {
                videoFile = captureVideoObject.createVideoFile(getActivity(), filename);
            } catch (IOException ex) {
                Toast.makeText(getActivity(), "Failed to create file for video", Toast.LENGTH_SHORT).show();
            }

            if (videoFile != null) {

                ((NavDrawerBaseActivity) getActivity()).captureVideoObjectHolder = captureVideoObject;

                startActivityForResult(takeVideoIntent, CURRENT_CAPTURE_VIDEO);

            }
        }

    }

    /**
     * Called both from onClick and after an audio permission grant; it closes the menu, then
     * creates the file and hands the object to the audio editor.
     */
    private void openAudioCaptureFragment() {

        ((NavDrawerBaseActivity) getActivity()).closeToolFragment();

        captureAudioObject = new CaptureAudioObject();
        File file = null;
        try {
            file = captureAudioObject.createAudioFile(getActivity(), filename);
        } catch (IOException ex) {
            Toast.makeText(getActivity(), "Failed to create audio file", Toast.LENGTH_SHORT).show();
        }
        if (file != null) {
            ((NavDrawerBaseActivity) getActivity()).captureAudioObjectHolder = captureAudioObject;
            ((NavDrawerBaseActivity) getActivity()).editAudioItem(filename);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful photo is compressed in place before the editor opens on it.
        if(requestCode == CURRENT_CAPTURE_PHOTO && resultCode == Activity.RESULT_OK) {
            // If photo successfully taken
            // Start fragment for editing photo
            capturePhotoObject.compressCapturedImage(getActivity());
            ((NavDrawerBaseActivity) getActivity()).editCapturedPhoto(filename);
        } else if(requestCode == CURRENT_CAPTURE_PHOTO) {
            // If photo failed to be captured, perhaps user aborted the capture
            // Delete the capture file created at point of capture
            capturePhotoObject.deleteFiles(getActivity());
            // The field is cleared so a later result cannot act on the deleted item.
            capturePhotoObject = null;
            ((NavDrawerBaseActivity) getActivity()).closeToolFragment();
        }

        // On success with no returned intent, the editor opens without copying anything.
        if(requestCode == CURRENT_CAPTURE_VIDEO && resultCode == Activity.RESULT_OK) {
            // Resolve the path of the recorded video from the returned uri
            if (data == null) {
                ((NavDrawerBaseActivity) getActivity()).editCapturedVideo(filename);
            } else {
                String filepath;
                if(!data.getData().toString().contains("file:/")) {
                    filepath = getFilePathFromContentUri(Uri.parse(data.getData().toString()), getActivity().getContentResolver());
                } else {
                    filepath = data.getData().getPath();
                }
                // Copy video from the file path location to the new location
                FileChannel src = null;
                FileChannel dst = null;
                // The edit screen opens only after the copy succeeds. On failure a toast tells so
                // and the menu stays open.
                try {
                    // Opening the output stream creates or truncates the file at the video
                    // object's path before the source is opened.
                    dst = new FileOutputStream(captureVideoObject.getVideoPath()).getChannel();
                    src = new FileInputStream(filepath).getChannel();
                    // The whole source, from byte 0 for its full size, is handed to a single
                    // channel transfer.
                    src.transferTo(0, src.size(), dst);
                    src.close();
                    ((NavDrawerBaseActivity) getActivity()).editCapturedVideo(filename);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    Toast.makeText(getActivity(), "Failed to copy video", Toast.LENGTH_SHORT).show();
                } finally {
                    // Closing an already closed channel has no effect, so src can be closed again
                    // here after the success path has closed it.
                    try {
                        if (src != null) {
                            src.close();
                        }
                        if (dst != null) {
                            dst.close();
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }

        } else if(requestCode == CURRENT_CAPTURE_VIDEO) {
            // If video failed to be captured, perhaps user aborted the capture
            // Delete the capture file created at point of capture

            // Delete the video and thumbnail
            captureVideoObject.deleteFiles(getActivity());
            // The field is cleared after deleting so the object is not reused by a later result.
            captureVideoObject = null;
            ((NavDrawerBaseActivity) getActivity()).closeToolFragment();
        }

    }

    // Looks up the file system path of a content uri through its data column
    private String getFilePathFromContentUri(Uri selectedVideoUri,
                                             ContentResolver contentResolver) {
        // MediaStore rows keep the file system path in the DATA column, which is the only column
        // requested.
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            // Without a DATA column or a row there is no path; the empty one makes the copy fail
            // as a missing file does. Only the first row is read.
            if (columnIndex < 0 || !cursor.moveToFirst()) {
                return "";
            }
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The request code is passed through to requestPermissions so the result can start photo or
     * video as chosen. On Android 6.0 and later, without CAMERA, an explanation dialog is shown
     * and the permission is requested when that dialog is dismissed by any means. In that case the
     * method returns before the user answers.
     */
    private void checkCameraPermissions(final int requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                // Display the user an alert describing why they need to enable the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.camera_access_title));
                builder.setMessage(getString(R.string.camera_access_body));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    // This listener runs only on the Android 6.0 and later branch, which is why
                    // the API-level annotation is enough for requestPermissions.
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        // Ask for access permissions
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);

                    }

                });
                builder.show();

            } else {
                // If has permission already granted
                cameraAccessible = true;
            }

        } else {
            // For versions before 6.0, permissions already granted, must have accepted permissions on installing
            cameraAccessible = true;
        }

    }

    /**
     * Works like the camera check but for RECORD_AUDIO, and always uses PERMISSION_REQUEST_AUDIO
     * as its request code.
     */
    private void checkAudioPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                // Display the user an alert describing why they need to enable the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.audio_access_title));
                builder.setMessage(getString(R.string.audio_access_body));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        // Ask for access permissions
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_AUDIO);

                    }

                });
                builder.show();

            } else {
                // If has permission already granted
                audioAccessible = true;
            }

        } else {
            // For versions before 6.0, permissions already granted, must have accepted permissions on installing
            audioAccessible = true;
        }
    }

    /**
     * Continues an action that was waiting on a permission dialog. On a grant it sets the flag and
     * starts the capture; otherwise it clears the flag and shows a denial dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
            case PERMISSION_REQUEST_VIDEO:

                // grantResults can be empty when the request is interrupted, so the length check
                // treats that case as a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraAccessible = true;
                    // Both camera codes share this branch; the code chooses between the video
                    // intent and the photo intent.
                    if (requestCode == PERMISSION_REQUEST_VIDEO) {
                        dispatchTakeVideoIntent();
                    } else {
                        dispatchTakePictureIntent();
                    }
                } else {

                    // If permission not given, give user an alert explaining action
                    cameraAccessible = false;

                    // The denial dialog only informs the user; its dismiss listener does nothing,
                    // so no capture follows.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.camera_access_denied_title));
                    builder.setMessage(getString(R.string.camera_access_denied_body));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }

                    });
                    builder.show();
                }
                break;

            case PERMISSION_REQUEST_AUDIO:

                // An audio grant opens the audio editor at once, which also closes this menu.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    audioAccessible = true;
                    openAudioCaptureFragment();
                } else {

                    // If permission not given, give user an alert explaining action
                    audioAccessible = false;

                    // This mirrors the camera denial: the flag stays false and only an explanation
                    // is shown.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.audio_access_denied_title));
                    builder.setMessage(getString(R.string.audio_access_denied_body));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }

                    });
                    builder.show();
                }
                break;

        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
