/*
 * Tests that usage statistics recorded through StatsUtility reach the test server inherited from
 * WithServer, or stay queued in the unsentStatsData preference when a send fails. The helpers read
 * that queue and search server.storedRecords() for a record by its targetType. Most tests sync
 * first, record a session, trigger a send, and then poll with Host.idleUntil until the queue is
 * empty and the record is on the server. The cases cover the menu's session and heat-map records,
 * a recreated menu, a stopped server, an expired cookie and StatsService.
 */
package com.cyvotro.skyrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.gps_direction.GPSDirection;
import com.cyvotro.skyrail.item_models.MapData;
import com.cyvotro.skyrail.location_monitoring_service.LocationMonitoringService;
import com.cyvotro.skyrail.stats_utility.StatsService;
import com.cyvotro.skyrail.stats_utility.StatsUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatsTest extends WithServer {

    /**
     * The default is an empty string, and the tests treat an empty queue as meaning everything has
     * been sent.
     */
    private String unsent() {
        return new OfflineHelpers(app).getStringFromSharedPrefs("unsentStatsData", "");
    }

    /**
     * Performs a linear search and returns the first record whose targetType equals the given
     * type, or null if none matches. The type is boxed as a Long because the stored records hold
     * their whole numbers as Long values, so an Integer would never be equal.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> stored(int targetType) throws Exception {
        for (Object record : server.storedRecords()) {
            if (Long.valueOf(targetType).equals(((Map<String, Object>) record).get("targetType"))) {
                return (Map<String, Object>) record;
            }
        }
        return null;
    }

    @Test
    public void sessionAndHeatMapRecordsReachTheServer() throws Exception {
        sync();
        GPSDirection.setDirection(GPSDirection.DIRECTION_UNKNOWN);
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        Intent started;
        // Drains every service the menu started. LocationMonitoringService is built and given a
        // start command so it can handle the fixes reported below. Any other service must be
        // StatsService, or the assert fails.
        while ((started = shadowOf((Application) app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(LocationMonitoringService.class.getName())) {
                Robolectric.buildService(LocationMonitoringService.class, started).create().startCommand(0, 1);
            } else {
                assertEquals(StatsService.class.getName(), started.getComponent().getClassName());
            }
        }

        // Past Red Peak Station towards Kuranda, then away once it is no longer near.
        Host.reportFix(145.6700, -16.8355);
        Host.reportFix(145.6680, -16.8345);
        Host.reportFix(145.66502, -16.83302);
        // Moves the timestamp of location 101's entry back by 12000 ms before the fix that leads
        // away from it. The heat-map record is then expected to carry targetId "101" and a
        // positive duration.
        MapData.geoLocationNMNList.get(101).setTimestamp(System.currentTimeMillis() - 12000);
        Host.reportFix(145.6600, -16.8300);

        // Finishing the menu records the session and sends as it pauses; the send has its answer
        // before the screen is destroyed, which records nothing more.
        menu.get().finish();
        menu.pause();
        // The poll waits until the queue is empty and the heat-map record is stored. The sleep and
        // the idle after it then let the send's answer run on the main looper before the screen is
        // destroyed. The count of 2 shows that destroying the screen added no third record.
        Host.idleUntil(() -> unsent().isEmpty() && storedOrNull(StatsUtility.HEAT_MAP_SESSION) != null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        menu.stop().destroy();
        assertTrue(unsent().isEmpty());
        assertEquals(2, storedCount());

        Map<String, Object> heatMap = stored(StatsUtility.HEAT_MAP_SESSION);
        assertEquals("101", heatMap.get("targetId"));
        assertTrue((Long) heatMap.get("duration") > 0);
        Map<String, Object> session = stored(StatsUtility.APP_SESSION);
        assertTrue((Long) session.get("duration") >= 0);
        assertTrue(((String) session.get("deviceInfo")).startsWith("Android "));
        assertTrue(session.containsKey("sessionDate"));
    }

    @Test
    public void rotatedMenuGoesOnWithItsSession() throws Exception {
        sync();
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        Thread.sleep(20);
        // Taken 20 ms after setup, this time must be later than the session's sessionDate. That
        // proves the recreated menu kept its first session instead of starting a new one.
        long rotated = System.currentTimeMillis();
        menu.recreate();
        assertTrue(unsent().isEmpty());

        menu.get().onBackPressed();
        menu.pause().stop().destroy();
        Host.idleUntil(() -> unsent().isEmpty() && storedOrNull(StatsUtility.APP_SESSION) != null);
        assertEquals(1, storedCount());
        assertTrue((Long) stored(StatsUtility.APP_SESSION).get("sessionDate") < rotated);
    }

    /**
     * Returns 0 when the server query throws, so a polling lambda keeps waiting instead of failing
     * partway through.
     */
    private int storedCount() {
        try {
            return server.storedRecords().size();
        } catch (Exception e) {
            return 0;
        }
    }

    private Object storedOrNull(int targetType) {
        try {
            return stored(targetType);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void failedSendKeepsTheRecords() throws Exception {
        // The server is stopped before anything is sent. The 20 ms sleep between starting the
        // timer and recording the action gives the session a non-zero duration.
        server.stop();
        StatsUtility.initialise();
        StatsUtility.startDurationTimer(StatsUtility.APP_SESSION);
        Thread.sleep(20);
        StatsUtility.recordAction(null, null, 0, StatsUtility.APP_SESSION);
        StatsUtility.sendStatsToServer();
        Host.idleUntil(() -> !unsent().isEmpty());
        // The send's answer arrives; it is a failure.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // The failed send must leave the record queued as plist text, including a targetType entry
        // with the integer 1, and statsPending must still report work to do.
        assertTrue(unsent().contains("<key>targetType</key>\n<integer>1</integer>"));
        assertTrue(StatsUtility.statsPending(app));
    }

    @Test
    public void expiredSessionLogsInAgainAndResends() throws Exception {
        sync();
        // An invalid cookie forces the send to log in again. The cookie must change, and exactly
        // one record must be stored, so the resend does not duplicate the record.
        HTTPRequests.cookies = "session=expired";
        StatsUtility.initialise();
        Thread.sleep(20);
        StatsUtility.recordAction(null, null, 0, StatsUtility.APP_SESSION);
        StatsUtility.sendStatsToServer();

        Host.idleUntil(() -> storedOrNull(StatsUtility.APP_SESSION) != null && unsent().isEmpty());
        assertFalse(HTTPRequests.cookies.equals("session=expired"));
        List<Object> records = server.storedRecords();
        assertEquals(1, records.size());
    }

    @Test
    public void statsServiceSendsWhatIsPending() throws Exception {
        sync();
        StatsUtility.initialise();
        Thread.sleep(20);
        StatsUtility.recordAction(null, null, 0, StatsUtility.APP_SESSION);

        // One simulated second of idling lets the service's first scheduled send run. After
        // destroy, a next-task time of ZERO means nothing is left scheduled on the main looper, so
        // no further send is pending.
        ServiceController<StatsService> service = Robolectric.buildService(StatsService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Host.idleUntil(() -> storedOrNull(StatsUtility.APP_SESSION) != null && unsent().isEmpty());
        // Stopped, the service sends no more.
        service.destroy();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
