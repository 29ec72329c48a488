package com.cyvotro.skyrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.itinerary.ItineraryMonitoringService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFileImageView.class, ShadowPageWebView.class})
public class ItineraryTest extends WithServer {

    // Every loading path must end with exactly this value in the monitoring service's itineraryID.
    // One test types it lower-cased and still waits for this upper-cased form.
    private static final String BOOKING = "SRB899874-012";

    // Runs the screen through its whole lifecycle with setup(), then reports the itinerary page as
    // finished, because the shadow WebView never finishes a page on its own. Bridge calls in the
    // tests come only after this.
    private ItineraryActivity open(Intent intent) {
        ItineraryActivity itinerary = Robolectric.buildActivity(ItineraryActivity.class, intent).setup().get();
        // The WebView's part: its page has loaded.
        shadowOf(itinerary.webViewItinerary).getWebViewClient().onPageFinished(itinerary.webViewItinerary, "file:///android_asset/itinerary-html/index.html");
        return itinerary;
    }

    // Host.idleUntil runs the main looper and completes queued downloads until itineraryID
    // matches, or fails after thirty seconds. It then checks that the page got itinerary data
    // holding the route text, that there was exactly one alerts call, that the reference is in
    // preferences, and that the monitoring service was started with bookings JSON.
    private void assertBookingLoaded(ItineraryActivity itinerary) {
        Host.idleUntil(() -> BOOKING.equals(ItineraryMonitoringService.itineraryID));
        ShadowPageWebView page = Shadow.extract(itinerary.webViewItinerary);
        assertTrue(page.callsTo("appConnector.setItineraryData(").get(0).contains("Smithfield to Red Peak"));
        assertEquals(1, page.callsTo("appConnector.setItineraryAlertsData(").size());
        assertEquals(BOOKING, new OfflineHelpers(app).getStringFromSharedPrefs("itineraryID", ""));
        Intent service = shadowOf((Application) app).getNextStartedService();
        // Started services come back in the order they started, so any service started before this
        // one, such as the location service, is skipped. If the monitoring service never started,
        // getNextStartedService returns null and the loop stops on that instead of an assertion.
        while (!ItineraryMonitoringService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf((Application) app).getNextStartedService();
        }
        assertTrue(service.getStringExtra("itineraryData").contains("\"bookings\""));
    }

    @Test
    public void referenceTypedInThePageLoadsTheBooking() throws Exception {
        sync();
        ItineraryActivity itinerary = open(new Intent(app, ItineraryActivity.class));
        // The page calls the bridge on its own thread.
        Executors.newSingleThreadExecutor().submit(() -> itinerary.JSInterface.setBookingReferenceId(BOOKING.toLowerCase())).get();
        // The bridge call ran on a thread other than main, and get() rethrows anything it threw.
        // The lower-cased reference must still yield the upper-cased ID.
        assertBookingLoaded(itinerary);
    }

    @Test
    public void referenceInALinkLoadsTheBookingAfterLoggingInAgain() {
        sync();
        // The session has expired on the server.
        HTTPRequests.cookies = "session=expired";
        // The reference arrives as the ref query parameter of a view link, not from the page. With
        // the expired cookie set above, the load has to get a new session before the shared checks
        // can pass.
        ItineraryActivity itinerary = open(new Intent(Intent.ACTION_VIEW, Uri.parse("skyrail://itinerary?ref=" + BOOKING)));
        assertBookingLoaded(itinerary);
    }

    @Test
    public void unknownReferenceShowsTheError() {
        sync();
        ItineraryActivity itinerary = open(new Intent(app, ItineraryActivity.class));
        itinerary.JSInterface.setBookingReferenceId("NOPE");
        // Waits for any toast, then checks it is the general error. The ID must stay the empty
        // string, which is the value Host.prepare resets it to, so nothing was taken from the
        // failed lookup.
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.itinerary_general_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", ItineraryMonitoringService.itineraryID);
    }

    @Test
    public void qrCodeInACameraFrameLoadsTheBooking() throws Exception {
        sync();
        ItineraryActivity itinerary = open(new Intent(app, ItineraryActivity.class));
        itinerary.JSInterface.openQrScanner();
        // The fragment is looked up only after the main looper has run what openQrScanner queued.
        shadowOf(Looper.getMainLooper()).idle();
        QRCaptureFragment scanner = (QRCaptureFragment) itinerary.getSupportFragmentManager().findFragmentByTag("fragmentQRCapture");
        assertNotNull(scanner);

        // Host.showQrCode encodes the reference as a 200 by 200 QR bitmap and gives it to the
        // scanner's barcode detector in place of the camera. The booking must then load as on the
        // other paths, and the scanner fragment must be gone.
        Host.showQrCode(scanner, BOOKING);

        assertBookingLoaded(itinerary);
        assertNull(itinerary.getSupportFragmentManager().findFragmentByTag("fragmentQRCapture"));
    }

    // Needs no synced data, since it only opens the scanner and taps its close image.
    @Test
    public void scannerCloseButtonRemovesIt() {
        ItineraryActivity itinerary = open(new Intent(app, ItineraryActivity.class));
        itinerary.JSInterface.openQrScanner();
        shadowOf(Looper.getMainLooper()).idle();
        itinerary.findViewById(R.id.imageQRModalClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(itinerary.getSupportFragmentManager().findFragmentByTag("fragmentQRCapture"));
    }

    /** A booking with one departure, minutes from now by the cableway's clock. */
    private static String departingIn(int minutes) {
        // Takes Brisbane wall-clock time plus the minutes and converts it as though it were UTC,
        // so the millis encode Brisbane's local reading rather than the true instant. For example,
        // 10:00 in Brisbane becomes the millis of 10:00 UTC. The value is wrapped in the
        // /Date(ms)/ form.
        long at = LocalDateTime.now(ZoneId.of("Australia/Brisbane")).plusMinutes(minutes).toEpochSecond(ZoneOffset.UTC) * 1000;
        return "{\"bookings\":[{\"itinerary\":[{\"type\":\"1\",\"description\":\"Skyrail\",\"descriptionIntl\":\"Skyrail\","
                + "\"departureCoord\":\"\",\"departureTime\":\"/Date(" + at + ")/\"}]}]}";
    }

    // The service from the latest runMonitoring call, kept so a test can destroy it.
    private ServiceController<ItineraryMonitoringService> first;

    // Saves an alert config for type "1" items, then puts the data both in the service's static
    // field and in the start intent. It then advances the main looper two seconds so whatever the
    // service posts in that time runs against the screen in front.
    private void runMonitoring(String data) {
        new OfflineHelpers(app).saveStringToSharedPrefs("itineraryConfig", "{\"1\":{\"alert_start\":60,\"be_at_location\":10,"
                + "\"spare_time_green\":40,\"spare_time_yellow\":20,\"spare_time_red\":10,\"boarding_start\":15,\"boarding_end\":2,"
                + "\"boarding_location_radius\":50,\"is_in_correct_area_radius\":1000,\"alert_instructions\":\"itinerary_alert_instructions\"},\"byMarker\":{}}");
        ItineraryMonitoringService.itineraryData = data;
        first = Robolectric.buildService(ItineraryMonitoringService.class, new Intent().putExtra("itineraryData", data)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void departureInsideTheAlertWindowShowsTheModalAndLeavesWhenOutside() {
        MenuActivity screen = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Fifteen minutes lies inside the config's alert_start of 60, and between spare_time_red
        // 10 and spare_time_yellow 20; the yellow heading, text and gradient are expected.
        runMonitoring(departingIn(15));

        assertEquals(app.getString(R.string.departure_alert_title), ((TextView) screen.findViewById(R.id.itineraryAlertModalHeading)).getText().toString());
        assertEquals(app.getString(R.string.departure_alert_yellow), ((TextView) screen.findViewById(R.id.itineraryAlertModalItemAlertCodeText)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.itineraryAlertModalItemMinutestLeft)).getText().toString().startsWith("15 "));
        assertEquals(R.drawable.skyrail_itinerary_alert_gradient_yellow,
                shadowOf(((ImageView) screen.findViewById(R.id.imageAlertCodeGradient)).getDrawable()).getCreatedFromResId());

        // Resets the service's static state (running flag, parsed config and items, last alert
        // code) so the second start is not taken as the same run.
        Host.prepare();
        // Ninety minutes is past alert_start 60, so the modal is expected to be gone from the same
        // screen.
        runMonitoring(departingIn(90));
        assertNull(screen.findViewById(R.id.itineraryAlertModalHeading));
    }

    @Test
    public void monitoringStartsAgainAfterItsServiceEndsOrTheSystemRestartsIt() {
        Robolectric.buildActivity(MenuActivity.class).setup();
        runMonitoring(departingIn(15));
        // Once destroyed, the first service must leave nothing scheduled; the shadow looper
        // reports that as a zero next-task time.
        first.destroy();
        // The ended service checks no more.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // A system restart passes a null intent, so the data must come from preferences, saved
        // here first; the restarted service must then go to the foreground.
        new OfflineHelpers(app).saveStringToSharedPrefs(OfflineHelpers.SHARED_PREF_ITINERARY_DATA, departingIn(15));
        ItineraryMonitoringService restarted = Robolectric.buildService(ItineraryMonitoringService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertNotNull(shadowOf(restarted).getLastForegroundNotification());
    }

    @Test
    public void itineraryItemsOpenTheBusViewAndTheLocationItems() {
        sync();
        ItineraryActivity itinerary = open(new Intent(app, ItineraryActivity.class));

        // The call with "5" and coordinates opens the bus view, whose map button sends a geo: URI
        // querying those same coordinates.
        itinerary.JSInterface.mapLocationClicked("0", "Bus: Kuranda to Cairns", "5", "departure", "13:30", "145.639011,-16.81889");
        ItineraryBusViewActivity bus = Robolectric.buildActivity(ItineraryBusViewActivity.class, shadowOf(itinerary).getNextStartedActivity()).setup().get();
        assertEquals("Bus: Kuranda to Cairns", ((TextView) bus.findViewById(R.id.textBannerHeading)).getText().toString());
        assertEquals(app.getString(R.string.itinerary_departs), ((TextView) bus.findViewById(R.id.textTimeType)).getText().toString());
        bus.findViewById(R.id.includeViewMap).performClick();
        assertEquals("geo:0,0?q=145.639011,-16.81889", shadowOf(bus).getNextStartedActivity().getDataString());

        // Item 101 with no coordinates opens the pinboard folder view, which shows the time with a
        // leading space; item 103 opens the pinboard list instead.
        itinerary.JSInterface.mapLocationClicked("101", "Skyrail: Smithfield to Red Peak", "1", "departure", "10:00", "");
        Intent folder = shadowOf(itinerary).getNextStartedActivity();
        assertEquals(PinboardFolderViewActivity.class.getName(), folder.getComponent().getClassName());
        PinboardFolderViewActivity view = Robolectric.buildActivity(PinboardFolderViewActivity.class, folder).setup().get();
        assertEquals("Skyrail: Smithfield to Red Peak", ((TextView) view.findViewById(R.id.textBannerHeading)).getText().toString());
        assertEquals(" 10:00", ((TextView) view.findViewById(R.id.textTime)).getText().toString());

        itinerary.JSInterface.mapLocationClicked("103", "Lunch at the Canopy Cafe", "2", "departure", "12:00", "");
        assertEquals(PinboardActivity.class.getName(), shadowOf(itinerary).getNextStartedActivity().getComponent().getClassName());
    }
}
