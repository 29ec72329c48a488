/*
 * Tests the content sync against the server inherited from WithServer. sync() runs a whole sync,
 * while startSync() opens DownloadActivity and leaves it to the test to idle. The checks cover the
 * preferences the sync sets, the map data files and lists it loads, the item lists per location
 * and per topic, and the media files in external storage. They also cover the failure paths,
 * namely a broken item list, a refused login, a stopped server and a cancel, which end on the
 * prepare screen or with a toast, with synced left false. Downloads go through Android's
 * DownloadManager and are counted by its Robolectric shadow.
 */
package com.cyvotro.skyrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.item_models.MapData;
import com.cyvotro.skyrail.item_models.TopicOrGeoLocationArrayObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends WithServer {

    /**
     * Counts the requests the shadow DownloadManager holds. Enqueued requests stay counted after
     * they complete, and removed ones drop out, which the cancel test relies on when it expects 0.
     */
    private static int queuedDownloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    @Test
    public void fullSyncStoresContentAndOpensMenu() {
        sync();

        assertTrue(new OfflineHelpers(app).getBooleanFromSharedPrefs("synced", false));
        assertFalse(new OfflineHelpers(app).checkIfKeyExistsInPrefs("downloadInProgress"));
        for (String file : new String[]{MapData.BACKBONE_FILENAME, MapData.EVENTS_FILENAME, MapData.LABELS_FILENAME,
                MapData.LOCATIONS_LIST_FILENAME, MapData.ROUTING_FILENAME, MapData.STATIC_MARKERS_FILENAME}) {
            assertTrue(file, new File(MapData.getMapDataFolder(), file).length() > 0);
        }
        // The map locations and their proximity settings
        assertEquals("Red Peak Station", MapData.siteMapLocationsList.get(101).getName());
        // Location 900 is expected to be absent from the loaded map locations.
        assertFalse(MapData.siteMapLocationsList.containsKey(900));
        assertEquals(30, MapData.MAP_LOCATION_NEAR_DISTANCE);

        // Item lists per location and per topic
        TopicOrGeoLocationArrayObject store = new TopicOrGeoLocationArrayObject();
        ArrayList<ElockerItem> redPeak = store.loadGeoLocationElockerItemArray(app, "101");
        assertEquals("Red Peak Station", redPeak.get(0).getName(true));
        assertEquals(2, store.loadTopicElockerItemArray(app, 3).size());
        // Each of topics 7 to 10 must load a non-null list, which may be empty.
        for (int topic : new int[]{7, 8, 9, 10}) {
            assertNotNull("topic " + topic, store.loadTopicElockerItemArray(app, topic));
        }

        // The items' files and previews
        File language = new File(Environment.getExternalStorageDirectory(), "Skyrail/en");
        assertTrue(new File(language, "media/red-peak/red-peak-commentary.mp3").isFile());
        assertTrue(new File(language, "media/rangers/ranger-tour.mp4").isFile());
        assertTrue(redPeak.get(0).getLocalPreviewLocation(app).isFile());
        // Follows topic 3's first item to its second strip, takes that strip's first child, and
        // checks that the child's local file exists.
        assertTrue(store.loadTopicElockerItemArray(app, 3).get(0).getStripItemsList().get(1).getChildItems().get(0).getLocalFileViewLocation(app).isFile());
    }

    @Test
    public void secondSyncQueuesOnlyMissingFiles() throws Exception {
        sync();
        // The count after the first sync is the baseline. After one media file is deleted, the
        // second sync must enqueue exactly one more request, for example going from N to N+1, and
        // the file must exist again.
        int queued = queuedDownloads(app);
        File removed = new File(Environment.getExternalStorageDirectory(), "Skyrail/en/media/blog/interview.mp3");
        assertTrue(removed.delete());

        sync();

        assertEquals(queued + 1, queuedDownloads(app));
        assertTrue(removed.isFile());
    }

    @Test
    public void downloadDoneBeforeTheQueueingEndsWaitsForIt() {
        final DownloadActivity download = startSync();
        // A first file is queued and done before the sync has queued the others.
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The test enqueues its own request and registers its id in downloadRequestList. It then
        // marks the request successful and broadcasts its completion before the sync has finished
        // queuing. That early completion alone must not finish the screen; the screen closes, and
        // the menu opens, only once the real queue has been worked through.
        long first = manager.enqueue(new DownloadManager.Request(Uri.parse("http://test-host.example/first")));
        download.appglobals.downloadRequestList.add(String.valueOf(first));
        shadowOf(shadowOf(manager).getRequest(first)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, first));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(download.isFinishing());

        Host.idleUntil(() -> download.isFinishing());
        assertEquals(MenuActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Skyrail/en/media/rangers/ranger-tour.mp4").isFile());
    }

    @Test
    public void failedItemListEndsTheSyncOnThePrepareScreen() throws Exception {
        // Copies the stub content tree into a temporary folder. Files.walk visits each parent
        // before its children, so every directory exists before the files inside it are copied.
        Path content = temp.newFolder().toPath();
        Path source = new File("stubs/server/content").toPath();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, content.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Overwrites the topic 3 list with text that is not a plist, so reading that list fails.
        // The sync is then expected to show the generic error toast and return to the prepare
        // screen.
        Files.write(content.resolve("pinned/topic-3.plist"), "not a list".getBytes());
        startServer(content.toFile());

        final DownloadActivity download = startSync();
        Host.idleUntil(() -> download.isFinishing());

        assertEquals(app.getString(R.string.login_othererror), ShadowToast.getTextOfLatestToast());
        assertEquals(PrepareActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new OfflineHelpers(app).getBooleanFromSharedPrefs("synced", false));
    }

    @Test
    public void answerWithAVersionedPlistIsRead() {
        // The XML declaration line and the trailing newline must be stripped, leaving only the
        // plist element.
        String answer = "<?xml version=\"1.0\"?>\n<plist version=\"1.0\"><dict/></plist>\n";
        assertEquals("<plist version=\"1.0\"><dict/></plist>", ((ApplicationGlobals) app).GetRawPListFromXMLResponse(answer));
    }

    @Test
    public void mapFileStoredAtNoonIsNewerThanTheMorningsOnTheServer() {
        // Both dates use the Date.toString form with a zone. The call returns true when the second
        // date is later than the first: 11:00 then 12:30 gives true, and 12:30 then 11:00 gives
        // false.
        assertFalse(MapData.isServerDateNewer("Thu Dec 17 12:30:00 UTC 2026", "Thu Dec 17 11:00:00 UTC 2026"));
        assertTrue(MapData.isServerDateNewer("Thu Dec 17 11:00:00 UTC 2026", "Thu Dec 17 12:30:00 UTC 2026"));
    }

    @Test
    public void refusedLoginShowsAuthFailedAndFinishes() throws Exception {
        File content = temp.newFolder();
        // The content folder holds only this account file. The sync's login is expected to be
        // refused, which shows the auth-failed toast and leaves synced false.
        Files.write(new File(content, "account.properties").toPath(), "username=appuser\npassword=another\n".getBytes());
        startServer(content);

        final DownloadActivity download = startSync();
        Host.idleUntil(() -> download.isFinishing());

        assertEquals(app.getString(R.string.login_authfailed), ShadowToast.getTextOfLatestToast());
        assertFalse(new OfflineHelpers(app).getBooleanFromSharedPrefs("synced", false));
    }

    @Test
    public void stoppedServerShowsErrorAndLeavesContentUnsynced() {
        server.stop();

        final DownloadActivity download = startSync();
        Host.idleUntil(() -> download.isFinishing());

        assertEquals(app.getString(R.string.login_othererror), ShadowToast.getTextOfLatestToast());
        assertFalse(new OfflineHelpers(app).getBooleanFromSharedPrefs("synced", false));
    }

    @Test
    public void cancelDuringDownloadsReturnsToPrepare() {
        final DownloadActivity download = startSync();
        // Runs the sync without the download manager's part, so the files stay queued.
        long end = System.currentTimeMillis() + 30000;
        while (download.appglobals.downloadRequestList.isEmpty() || !download.queuingFinished) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }

        download.findViewById(R.id.layoutCancel).performClick();

        assertTrue(download.isFinishing());
        assertEquals(PrepareActivity.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, queuedDownloads(app));
        assertFalse(new OfflineHelpers(app).checkIfKeyExistsInPrefs("downloadInProgress"));
    }
}
