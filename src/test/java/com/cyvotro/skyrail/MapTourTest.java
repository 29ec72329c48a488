/*
 * Runs the map screen and the location service on synced data, feeding positions through
 * Host.reportFix. It checks what the app sends to the map page, which commentary and AR points
 * open their modals as the device moves, and when a passed point leaves the nearby list. Each test
 * begins from syncAndOpenMap, which sets the travel direction to unknown. That method also creates
 * and starts by hand the location service the drawer requested, because Robolectric only records
 * started services.
 */
package com.cyvotro.skyrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cyvotro.skyrail.gps_direction.GPSDirection;
import com.cyvotro.skyrail.item_models.GeoLocation;
import com.cyvotro.skyrail.item_models.MapData;
import com.cyvotro.skyrail.location_monitoring_service.LocationMonitoringService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFileImageView.class, ShadowPageWebView.class})
public class MapTourTest extends WithServer {

    private MapActivity map;
    private ShadowPageWebView page;

    @Before
    public void syncAndOpenMap() {
        sync();
        // Host.prepare does not reset GPSDirection, so it is cleared here; each test's own fixes
        // then set the direction.
        GPSDirection.setDirection(GPSDirection.DIRECTION_UNKNOWN);
        map = Robolectric.buildActivity(MapActivity.class).setup().get();
        page = Shadow.extract(map.webViewMap);
        // The drawer screen started the location service once; the system runs it.
        Intent service = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(LocationMonitoringService.class.getName(), service.getComponent().getClassName());
        assertTrue(com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity.locationServiceStarted);
        // The recorded start intent is used to create and start the service for real, so the fixes
        // reported later reach the app.
        Robolectric.buildService(LocationMonitoringService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void mapPageGetsDataFilesAndShowOnMapRequest() throws Exception {
        // The page load is reported by hand and the looper is run. The shadow keeps every call in
        // order, so the first entry is the page URL itself, followed by the data calls.
        shadowOf(map.webViewMap).getWebViewClient().onPageFinished(map.webViewMap, "file:///android_asset/map/index.html");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("file:///android_asset/map/index.html", page.calls.get(0));
        assertTrue(page.callsTo("appConnector.setBackboneJSON(").get(0).contains("LineString"));
        assertEquals(1, page.callsTo("appConnector.setRoutingJSON(").size());
        assertEquals(1, page.callsTo("appConnector.setLabelsJSON(").size());
        assertTrue(page.callsTo("appConnector.setStaticMarkersJSON(").get(0).contains("\"m101\""));
        String markers = page.callsTo("appConnector.setActivePinboardMarkersJSON(").get(0);
        // The markers call wraps a JSON object in parentheses. Parsing the text between the first
        // '(' and the last ')' turns the escaped quotes in the popup text back into plain quotes.
        JSONObject active = new JSONObject(markers.substring(markers.indexOf('(') + 1, markers.lastIndexOf(')')));
        assertEquals("Where the \"Red Peak\" boardwalk starts", active.getJSONObject("101").getString("popupText"));
        assertTrue(page.callsTo("initMap(").get(0).contains("mapExtent"));

        // A new intent naming marker m102 must, within two seconds of looper time, make the page
        // show that static marker.
        map.onNewIntent(new Intent(app, MapActivity.class).putExtra("showOnMapStaticMarkerID", "m102"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("javascript:showStaticMarkerOnMap('m102');", page.callsTo("showStaticMarkerOnMap(").get(0));

        Host.reportFix(145.6700, -16.8355);
        // The fix reaches the page longitude first, in shortest number form, so 145.6700 appears
        // as 145.67.
        assertTrue(page.callsTo("appConnector.updateUserLocationLonLat([145.67,-16.8355])").size() == 1);
    }

    @Test
    public void passingCommentaryPointOpensItsAudioOncePerDirection() {
        // Two fixes moving west and north set the direction toward Kuranda; the third lands at the
        // Red Peak commentary point.
        Host.reportFix(145.6700, -16.8355);
        Host.reportFix(145.6680, -16.8345);
        assertEquals("Kuranda", GPSDirection.getDirectionTravellingString());

        Host.reportFix(145.66502, -16.83302);
        TextView heading = map.findViewById(R.id.audioModalHeading);
        assertNotNull(heading);
        assertEquals("Red Peak Station", heading.getText().toString());
        assertTrue(Host.audioService.audioLoaded);
        assertTrue(Host.audioService.audioUrl.endsWith("media/red-peak/red-peak-commentary.mp3"));
        assertTrue(MapData.geoLocationNMNList.containsKey(101));

        // The player's close button dismisses it, and the same direction does not open it again.
        map.findViewById(R.id.imageAudioModalClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(map.findViewById(R.id.audioModalHeading));
        // A fix a few metres on, in the same direction, must not reopen the dismissed player.
        Host.reportFix(145.66505, -16.83301);
        assertNull(map.findViewById(R.id.audioModalHeading));
    }

    @Test
    public void arPointOpensItsModal() {
        // Three fixes heading the same way end at the lookout's AR point.
        Host.reportFix(145.6600, -16.8300);
        Host.reportFix(145.6560, -16.8285);
        Host.reportFix(145.65002, -16.82602);
        TextView name = map.findViewById(R.id.textARName);
        assertNotNull(name);
        assertEquals("Barron Falls Lookout", name.getText().toString());
    }

    @Test
    public void leavingTheRangeDropsTheLocation() {
        Host.reportFix(145.6700, -16.8355);
        Host.reportFix(145.6680, -16.8345);
        Host.reportFix(145.66502, -16.83302);
        assertTrue(MapData.geoLocationNMNList.containsKey(101));

        // Last seen twelve seconds ago by the wall clock, which the retention compares with.
        MapData.geoLocationNMNList.get(101).setTimestamp(System.currentTimeMillis() - 12000);
        // This fix is away from Red Peak, and the aged timestamp set above should make location
        // 101 drop out of the nearby list.
        Host.reportFix(145.6600, -16.8300);
        assertFalse(MapData.geoLocationNMNList.containsKey(101));
    }

    @Test
    public void markerTapOnThePageOpensTheModal() throws Exception {
        // A tap on marker 101 from the page opens the same audio modal that passing the commentary
        // point does.
        map.JSInterface.whenClickedShowMarkerOverlay("101");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Red Peak Station", ((TextView) map.findViewById(R.id.audioModalHeading)).getText().toString());

        // A marker whose data names no type is shown on the map.
        MapData.geoLocationHashMap.put("103", new GeoLocation(new JSONObject("{\"id\":\"m103\",\"location_id\":103}")));
        map.JSInterface.whenClickedShowMarkerOverlay("103");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:showStaticMarkerOnMap('m103');", page.callsTo("showStaticMarkerOnMap(").get(0));
    }

    @Test
    public void audioTourShowsItsLanguageAndStartsTheTour() {
        // The tour screen shows the English setting Host.prepare switched to, with its flag
        // drawable; its two buttons start the language and map screens.
        AudioTourActivity tour = Robolectric.buildActivity(AudioTourActivity.class).setup().get();
        assertTrue(((TextView) tour.findViewById(R.id.textAudioTour)).getText().toString().contains("English"));
        assertEquals(R.drawable.skyrail_language_aus_2x, shadowOf(((android.widget.ImageView) tour.findViewById(R.id.imageCurrentLanguage)).getDrawable()).getCreatedFromResId());

        tour.findViewById(R.id.layoutChangeLanguage).performClick();
        assertEquals(LanguageActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        tour.findViewById(R.id.layoutStartTour).performClick();
        assertEquals(MapActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
    }
}
