/*
 * Drives the collection screen through Robolectric to check the capture tool end to end: text,
 * audio, photo and video captures, their editor, sharing, the favourites list and how list rows
 * are recycled. Each test starts from a fresh CollectionActivity opened on its media tab, with
 * camera and microphone permission granted. The private helpers open the capture tool from the
 * drawer, play the camera app's part by writing a file or answering a result request, save under a
 * title, and lay the list out so its rows exist. Clicks are mostly followed by idling the main
 * looper so posted work finishes before asserting; app, temp and sync come from WithServer.
 */
package com.cyvotro.skyrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.item_models.CaptureEventObject;
import com.cyvotro.skyrail.item_models.CaptureObject;
import com.cyvotro.skyrail.item_models.EventItem;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFileImageView.class, ShadowRecordingMediaRecorder.class})
public class CaptureTest extends WithServer {

    // Set before every test and read by every helper, so all steps of a test act on this one
    // screen.
    private CollectionActivity collection;

    @Before
    public void openMediaTab() {
        // The visitor allows the camera and the microphone.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The media extra selects the media tab at start; tests that need favourites switch with
        // filterFavourites instead.
        collection = Robolectric.buildActivity(CollectionActivity.class,
                new Intent(app, CollectionActivity.class).putExtra(CollectionActivity.INTENT_EXTRA_SHOW_MEDIA, true)).setup().get();
    }

    /** Opens the capture tool from the drawer and taps one of its buttons. */
    private void capture(int button) {
        ListView drawer = TopicScreensTest.drawerList(collection);
        // The drawer's fourth entry (index 3) opens the capture tool; the same number is passed as
        // both position and id.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        // Idling lets the drawer's transition run, so the tool's buttons exist before findViewById
        // looks for them.
        shadowOf(Looper.getMainLooper()).idle();
        collection.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void saveWithTitle(String title) {
        ((TextView) collection.findViewById(R.id.textCaptureEditTitle)).setText(title);
        // Save may finish through posted work, so the looper is idled before checking that the
        // editor has gone.
        collection.findViewById(R.id.textCaptureSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The save control no longer being found confirms the editor closed and the screen went
        // back to the list.
        assertNull(collection.findViewById(R.id.textCaptureSave));
    }

    private ListView laidOutList() {
        ListView list = collection.findViewById(R.id.listCollection);
        // A ListView creates row views only on layout; a 0,0 measure is unspecified, and 1000 by
        // 4000 pixels gives room for the few rows these tests make, so child index i matches
        // adapter position i.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private ArrayList<String> mediaTitles() {
        ArrayList<String> titles = new ArrayList<>();
        ListView list = laidOutList();
        // Only rows that were laid out are read; a row below the 4000-pixel bottom would be
        // missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textCollectionTitle)).getText().toString());
        }
        return titles;
    }

    /** The camera app's part: it answers the last capture request. */
    private ShadowActivity.IntentForResult cameraAsked() {
        // getNextStartedActivityForResult takes the request off the queue, so each call consumes
        // one request; null means the screen launched no camera.
        ShadowActivity.IntentForResult asked = shadowOf(collection).getNextStartedActivityForResult();
        assertNotNull(asked);
        return asked;
    }

    private void takePhoto(String title) throws Exception {
        capture(R.id.buttonCapturePhoto);
        ShadowActivity.IntentForResult asked = cameraAsked();
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo must be asked for through the app's FileProvider authority, not a raw file
        // Uri.
        assertEquals("com.cyvotro.skyrail.provider", output.getAuthority());
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            // Writes a real 64 by 48 JPEG through the content resolver to the Uri the screen
            // chose, as a camera app would.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data Intent comes back, so the screen has to find the photo through the output Uri it
        // set itself.
        shadowOf(collection).receiveResult(asked.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        saveWithTitle(title);
    }

    @Test
    public void eachCaptureKindReachesTheMediaTab() throws Exception {
        // A text capture needs no outside app; only the description is typed before the title is
        // set and saved.
        capture(R.id.buttonCaptureText);
        ((TextView) collection.findViewById(R.id.textCaptureEditDescription)).setText("Saw a cassowary");
        saveWithTitle("Note");

        capture(R.id.buttonCaptureAudio);
        // The first tap starts recording through the recorder shadowed in the Config, turning the
        // label to "Stop"; the second tap stops it.
        collection.findViewById(R.id.textRecord).performClick();
        assertEquals("Stop", ((TextView) collection.findViewById(R.id.textRecord)).getText().toString());
        collection.findViewById(R.id.textRecord).performClick();
        saveWithTitle("Birdsong");

        takePhoto("View");

        capture(R.id.buttonCaptureVideo);
        ShadowActivity.IntentForResult asked = cameraAsked();
        // The video comes back as a file Uri to a 4-byte file in the test's temp folder.
        File recorded = temp.newFile("recorded.mp4");
        Files.write(recorded.toPath(), new byte[]{0, 0, 0, 24});
        shadowOf(collection).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        shadowOf(Looper.getMainLooper()).idle();
        collection.findViewById(R.id.imageVideoThumbnail).performClick();
        Intent player = shadowOf(collection).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // A length of 4 shows the exact bytes of the returned file reached the path handed to the
        // player.
        assertEquals(4, ((File) player.getSerializableExtra("videoPath")).length());
        saveWithTitle("Gondola");

        // Compared as sets, so row order does not matter, though a duplicated title would be
        // collapsed.
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList("Note", "Birdsong", "View", "Gondola")), new java.util.TreeSet<>(mediaTitles()));
    }

    @Test
    public void videoAfterTheCameraDialogOpensTheVideoCamera() {
        // Camera is denied after setup, so the video button first shows a dialog whose positive
        // button asks for the permission.
        shadowOf((Application) app).denyPermissions(Manifest.permission.CAMERA);
        capture(R.id.buttonCaptureVideo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(collection).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        // new int[1] holds one zero, which equals PackageManager.PERMISSION_GRANTED, so the result
        // reads as granted.
        collection.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[1]);
        // After the grant the screen must go straight on to the video camera with no further tap.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cameraAsked().intent.getAction());
    }

    @Test
    public void videoGivenWithoutAFilePathTellsTheCopyFailed() {
        capture(R.id.buttonCaptureVideo);
        ShadowActivity.IntentForResult asked = cameraAsked();
        // The camera app answers with a content Uri whose provider has no file path column.
        Uri video = FileProvider.getUriForFile(app, "com.cyvotro.skyrail.provider", new File(collection.captureVideoObjectHolder.getVideoPath()));
        // A Uri the screen cannot turn into a file path must end in the failure toast rather than
        // a saved video.
        shadowOf(collection).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(video));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to copy video", ShadowToast.getTextOfLatestToast());
    }

    private static void layOut(ListView list, int height) {
        // EXACTLY specs pin the list to 1000 by height pixels, unlike laidOutList, so only rows
        // that fit get views and scrolling recycles them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, height);
    }

    /**
     * Scrolls the list, so many rows high, until the row at the position shows, the list
     * recycling the rows that leave it, and returns that row.
     */
    private View scrolledTo(int position, double rowsHigh) {
        ListView list = collection.findViewById(R.id.listCollection);
        // A 40-pixel layout first creates at least the first row so its height can be read.
        layOut(list, 40);
        // Sizes the list to rowsHigh rows; with rows 100 pixels tall, 1.75 gives 175 pixels, so
        // two rows show at once.
        layOut(list, (int) (list.getChildAt(0).getHeight() * rowsHigh));
        // Scrolls 20 pixels at a time, at most 200 times (4000 pixels), so a list that cannot
        // reach the position stops the loop.
        for (int i = 0; i < 200 && list.getLastVisiblePosition() < position; i++) {
            list.scrollListBy(20);
        }
        // Subtracting the first visible position turns the adapter position into a child index;
        // for position 3 with row 1 at the top, the child is index 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void mediaRowsAlternateTheirThumbnailSide() throws Exception {
        for (String title : new String[]{"1", "2", "3", "4"}) {
            capture(R.id.buttonCaptureText);
            saveWithTitle(title);
            // Captures are named by the second they are made in.
            Thread.sleep(1100);
        }
        // Reloads the media list so all four saved captures become rows.
        collection.filterMedia(null);
        // The fourth row comes in as the first leaves, and takes its view.
        ViewGroup row = (ViewGroup) ((ViewGroup) scrolledTo(3, 1.75)).getChildAt(0);
        // The recycled row must set its own thumbnail side rather than keep the layout of the row
        // whose view it took.
        assertEquals(R.id.imagePreview, row.getChildAt(row.getChildCount() - 1).getId());
    }

    @Test
    public void favouritesListInDateOrderWithoutUnreadableFiles() throws Exception {
        // Each favourite below is built from one of the sample event dictionaries in this plist.
        NSArray events = (NSArray) PropertyListParser.parse(new File("stubs/server/content/pinned/topic-5.plist"));
        ImageView thumb = new ImageView(app);
        thumb.setImageDrawable(new ColorDrawable(Color.RED));
        // Bounds give the colour drawable an 8 by 8 size, so it has something to draw as a
        // thumbnail.
        thumb.getDrawable().setBounds(0, 0, 8, 8);
        ArrayList<CaptureObject> made = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            CaptureEventObject favourite = new CaptureEventObject();
            favourite.createArtefact(app);
            // The oldest one has a thumbnail, the newest one none.
            favourite.saveArtefactFields(app, new EventItem((NSDictionary) events.objectAtIndex(i)), i < 2 ? thumb : null);
            // Adding at index 0 keeps made newest first, so made.get(2) is the oldest favourite.
            made.add(0, favourite);
            // Favourite files are named by the second they are made in.
            Thread.sleep(1100);
        }
        ArrayList<CaptureObject> sorted = new ArrayList<>(made);
        Collections.sort(sorted);
        // Sorting must put the oldest first and the newest last, the reverse of made.
        assertEquals(made.get(2), sorted.get(0));
        assertEquals(made.get(0), sorted.get(2));

        // A three-byte .fav file that cannot be read as a favourite is dropped in the favourites
        // folder.
        Files.write(new File(OfflineHelpers.getPublicDataFolder(app, CaptureObject.FAVOURITES_DIRECTORY), "Favourite_broken.fav").toPath(), new byte[]{1, 2, 3});
        collection.filterFavourites(null);
        // The count stays at 3, so the unreadable file is left out of the list.
        assertEquals(3, ((ListView) collection.findViewById(R.id.listCollection)).getAdapter().getCount());
        // The third row takes the first row's view, which showed a thumbnail.
        assertNull(((ImageView) scrolledTo(2, 0.3).findViewById(R.id.imagePreview)).getDrawable());
    }

    @Test
    public void cancelledPhotoLeavesNoFile() {
        capture(R.id.buttonCapturePhoto);
        ShadowActivity.IntentForResult asked = cameraAsked();
        // The photo file exists as soon as the camera is asked for, before any result comes back.
        File photo = new File(collection.capturePhotoObjectHolder.getPhotoPath());
        assertTrue(photo.exists());

        shadowOf(collection).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        // A cancelled result must delete that empty file.
        assertFalse(photo.exists());
        // The capture tool also closes, so its photo button is no longer found.
        assertNull(collection.findViewById(R.id.buttonCapturePhoto));
    }

    @Test
    public void mediaRowOpensItsEditorWhichSavesAndDeletes() throws Exception {
        takePhoto("First");
        ListView list = laidOutList();
        // Tapping the saved photo's row opens its editor with the stored title filled in.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First", ((TextView) collection.findViewById(R.id.textCaptureEditTitle)).getText().toString());
        saveWithTitle("Renamed");
        // Renaming replaces the capture rather than adding a second one, so only "Renamed" is
        // listed.
        assertEquals(java.util.Arrays.asList("Renamed"), mediaTitles());

        // The list is laid out again because the save rebuilt its rows.
        list = laidOutList();
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        collection.findViewById(R.id.textCaptureDelete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Delete removes the photo file itself, leaving the photo folder with no capture files.
        assertTrue(CaptureObject.getFilesList(app, CaptureObject.PHOTO_DIRECTORY, new ArrayList<>()).isEmpty());
    }

    @Test
    public void shareOffersThePhotoThroughTheFileProvider() throws Exception {
        takePhoto("Shared");
        // The share icon sits on the row itself, so tapping it does not open the editor.
        laidOutList().getChildAt(0).findViewById(R.id.imageShare).performClick();
        Intent chooser = shadowOf(collection).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is offered through the FileProvider authority, so the receiving app needs no
        // direct file access.
        assertEquals("com.cyvotro.skyrail.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void eventFavouriteOpensItsEventAgain() throws Exception {
        // Syncing first gives the screen the topic content it needs to open each event again.
        sync();
        NSArray events = (NSArray) PropertyListParser.parse(new File("stubs/server/content/pinned/topic-5.plist"));
        for (String name : new String[]{"Cafe Tasting", "Ranger Talk"}) {
            for (int i = 0; i < events.count(); i++) {
                EventItem event = new EventItem((NSDictionary) events.objectAtIndex(i));
                if (event.getName().equals(name)) {
                    // Tying each favourite to topic 5 lets the collection find its event when the
                    // row is tapped.
                    event.setParentTopicId(5);
                    CaptureEventObject favourite = new CaptureEventObject();
                    favourite.createArtefact(app);
                    favourite.saveArtefactFields(app, event, null);
                    // Favourite files are named by the second they are made in.
                    Thread.sleep(1100);
                }
            }
        }
        collection.filterFavourites(null);
        ListView list = laidOutList();
        // The two matching events give exactly two rows.
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            String title = ((TextView) list.getChildAt(i).findViewById(R.id.textCollectionTitle)).getText().toString();
            if (title.equals("Ranger Talk")) {
                // A favourite with a location shows it on the map.
                list.getChildAt(i).findViewById(R.id.includeViewMap).performClick();
                // The map screen is opened with the location id the test expects for this event.
                assertEquals(103, shadowOf(collection).getNextStartedActivity().getIntExtra("showOnMapID", 0));
            } else {
                // Cafe Tasting has no location, so its map control is hidden.
                assertEquals(android.view.View.GONE, list.getChildAt(i).findViewById(R.id.includeViewMap).getVisibility());
            }
            list.performItemClick(list.getChildAt(i), i, i);
            final CollectionActivity screen = collection;
            // Opening the event is not immediate, so the looper runs until an activity is queued;
            // peek leaves it queued for the next line to take.
            Host.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent opened = shadowOf(collection).getNextStartedActivity();
            assertEquals(EventFolderViewActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(title, ((EventItem) opened.getSerializableExtra("selectedEventItem")).getName());
        }
    }
}
