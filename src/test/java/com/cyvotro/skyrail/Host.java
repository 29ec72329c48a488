package com.cyvotro.skyrail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.deployment_config.DeploymentConfig;
import com.cyvotro.skyrail.item_models.MapData;
import com.cyvotro.skyrail.itinerary.ItineraryMonitoringService;
import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;
import com.cyvotro.skyrail.services.BoundAudioService;
import com.cyvotro.skyrail.stats_utility.StatsUtility;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric leaves out (mounted external storage, the download manager
 * fetching its queue, the visitor allowing location and storage, media files that play, binding the
 * app's audio service), and a fresh start of the app's process-wide state for each test.
 */
public final class Host {

    /** The app's audio service, as bound by its screens. */
    public static BoundAudioService audioService;

    private Host() {
    }

    public static void prepare() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file provider keeps its roots from the first use; each test has new storage.
        reset(FileProvider.class, "sCache", new HashMap<>());
        // The visitor has allowed location and storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device has a camera app.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "Camera";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        new LanguageHandler().switchToEnglish(RuntimeEnvironment.getApplication());
        HTTPRequests.resetCookies();
        MapData.siteMapLocationsList = new HashMap<>();
        MapData.geoLocationHashMap = new HashMap<>();
        MapData.geoLocationNMNList = new HashMap<>();
        NavDrawerBaseActivity.locationServiceStarted = false;
        // Every media file plays, five seconds long, and the app's audio service binds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audioService = Robolectric.buildService(BoundAudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BoundAudioService.class), audioService.onBind(null));
        reset(ItineraryMonitoringService.class, "alreadyRunning", false);
        reset(ItineraryMonitoringService.class, "itineraryConfigJSONObject", null);
        reset(ItineraryMonitoringService.class, "itineraryItemsJSONArray", null);
        ItineraryMonitoringService.itineraryID = "";
        ItineraryMonitoringService.itineraryData = "";
        ItineraryMonitoringService.itineraryConfig = "";
        ItineraryMonitoringService.previousAlertCode = "";
        reset(ItineraryActivity.class, "loadServerItineraryDataTask", null);
        ItineraryActivity.itineraryServiceStarted = false;
        ItineraryActivity.checkItineraryID = "";
        reset(StatsUtility.class, "sessionData", new StringBuilder());
        reset(StatsUtility.class, "sessionDate", null);
        reset(StatsUtility.class, "sendStatsToServerTask", null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        DeploymentConfig.testDeploymentMode = false;
    }

    private static void reset(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Points the app at a content server on this machine, as the README's start does.
     */
    public static void useServer(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        DeploymentConfig.testDeploymentMode = true;
    }

    /**
     * The device reports a position, ten seconds after the one before as the location service
     * asks, and the app takes it.
     */
    public static void reportFix(double lon, double lat) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The camera's part: the scanner's detector is given a frame showing a QR code of the text.
     */
    public static void showQrCode(QRCaptureFragment scanner, String text) throws WriterException {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        scanner.getBarcodeDetector().receiveFrame(new Frame.Builder().setBitmap(frame).build());
    }

    /**
     * Runs the main looper, and with it what background tasks post, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            completeDownloads();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The download manager's work: fetches each queued request's URI into its destination, marks
     * it successful (or failed) and announces its completion.
     */
    public static void completeDownloads() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        int seen = 0;
        for (long id = 0; seen < downloads.getRequestCount() && id < 100000; id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null) {
                continue;
            }
            seen++;
            ShadowDownloadManager.ShadowRequest queued = shadowOf(request);
            if (queued.getStatus() == DownloadManager.STATUS_SUCCESSFUL || queued.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            File destination = new File(queued.getDestination().getPath());
            try (InputStream in = new URL(queued.getUri().toString()).openStream()) {
                destination.getParentFile().mkdirs();
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                queued.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                queued.setStatus(DownloadManager.STATUS_FAILED);
            }
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }
}
