/*
 * Checks the what's-on screen against the sample server content: which events show on each day,
 * favouriting an event, the details screen and its optional fields, and EventItem's sort order and
 * recurrence rules. Most tests start from openWhatsOn, which syncs, expires the session cookie,
 * taps the drawer's second entry, and follows the CollectionActivity that finishes itself to hand
 * over to EventsActivity for topic 5. expected rebuilds, from the device's current day, the names
 * the sample data should give, so the tests hold on any weekday. The last two tests build
 * EventItems from inline plists and call EventItem directly.
 */
package com.cyvotro.skyrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.skyrail.HTTPRequests.HTTPRequests;
import com.cyvotro.skyrail.item_models.CaptureObject;
import com.cyvotro.skyrail.item_models.EventItem;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageView.class)
public class EventsTest extends WithServer {

    /** Opens what's on from the drawer, as a visitor would after a sync, once the session has expired. */
    private EventsActivity openWhatsOn() {
        sync();
        // Set after the sync, so only the screens opened below see the expired session.
        HTTPRequests.cookies = "session=expired";
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ListView drawer = TopicScreensTest.drawerList(menu);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        Intent collection = shadowOf(menu).getNextStartedActivity();
        final CollectionActivity loading = Robolectric.buildActivity(CollectionActivity.class, collection).setup().get();
        // The loading screen finishes itself once it has started the events screen, so the looper
        // runs until it is finishing.
        Host.idleUntil(loading::isFinishing);
        Intent events = shadowOf(loading).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(5, events.getIntExtra("selectedTopicId", 0));
        // The five events of topic 5 are handed over in the intent, not loaded again by the events
        // screen.
        assertEquals(5, ((ArrayList<?>) events.getSerializableExtra("itemsList")).size());
        return Robolectric.buildActivity(EventsActivity.class, events).setup().get();
    }

    private static List<String> shown(EventsActivity events) {
        ListView list = events.findViewById(R.id.listEvents);
        List<String> names = new ArrayList<>();
        // Reads the adapter, not row views, so no layout is needed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((EventItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The sample events on a day: daily, Monday-Wednesday-Friday, weekends; cut-offs apply today only. */
    private static List<String> expected(int daysAhead) {
        Calendar day = Calendar.getInstance();
        // Counts from today's date on the device clock, so it must match the day the screen shows;
        // for example, one day ahead of a Friday is a Saturday, giving Ranger Talk, Cafe Tasting
        // and Sunrise Breakfast.
        day.add(Calendar.DATE, daysAhead);
        int weekday = day.get(Calendar.DAY_OF_WEEK);
        List<String> names = new ArrayList<>(Arrays.asList("Ranger Talk"));
        if (weekday == Calendar.MONDAY || weekday == Calendar.WEDNESDAY || weekday == Calendar.FRIDAY) {
            names.add("Twilight Canopy Walk");
        }
        if (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY) {
            names.add("Cafe Tasting");
        }
        if (daysAhead > 0) {
            names.add("Sunrise Breakfast");
        }
        return names;
    }

    private static void assertSameNames(List<String> expected, List<String> shown) {
        // Compared as sets, so the screen's order is not checked here.
        assertEquals(new java.util.TreeSet<>(expected), new java.util.TreeSet<>(shown));
    }

    @Test
    public void whatsOnListsTodayThenOtherDaysButNeverBeforeToday() {
        EventsActivity events = openWhatsOn();
        assertEquals("What's on", ((TextView) events.findViewById(R.id.textBannerHeading)).getText().toString());
        assertEquals("Today", ((TextView) events.findViewById(R.id.textDate)).getText().toString());
        assertSameNames(expected(0), shown(events));

        // Each tap on next moves one day ahead and the list must follow it.
        events.findViewById(R.id.imageNextDate).performClick();
        assertSameNames(expected(1), shown(events));
        events.findViewById(R.id.imageNextDate).performClick();
        assertSameNames(expected(2), shown(events));

        events.findViewById(R.id.imagePreviousDate).performClick();
        events.findViewById(R.id.imagePreviousDate).performClick();
        assertEquals("Today", ((TextView) events.findViewById(R.id.textDate)).getText().toString());
        // A third tap back from today must stay on today, so no earlier day is ever shown.
        events.findViewById(R.id.imagePreviousDate).performClick();
        assertEquals("Today", ((TextView) events.findViewById(R.id.textDate)).getText().toString());
        assertSameNames(expected(0), shown(events));
    }

    @Test
    public void favouriteIsSavedShownAsAddedAndListedInTheCollection() {
        EventsActivity events = openWhatsOn();
        ListView list = events.findViewById(R.id.listEvents);
        // Laying out creates the rows; 2000 pixels fits every event, so the adapter index also
        // serves as the child index.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        int ranger = shown(events).indexOf("Ranger Talk");

        list.getChildAt(ranger).findViewById(R.id.includeAdd).performClick();
        // The add tap rebinds the rows, so the list is laid out again before its label is read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Added", ((TextView) list.getChildAt(ranger).findViewById(R.id.textSave)).getText().toString());
        list.getChildAt(ranger).findViewById(R.id.includeAdd).performClick();
        // A second tap only shows a toast and writes no second favourite, so one file is saved.
        assertEquals(app.getString(R.string.already_favourite), ShadowToast.getTextOfLatestToast());
        ArrayList<CaptureObject> saved = CaptureObject.getFilesList(app, CaptureObject.FAVOURITES_EVENTS_DIRECTORY, new ArrayList<>());
        assertEquals(1, saved.size());

        // Without the media extra the collection opens on favourites, where the saved event is the
        // first row.
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        ListView favourites = collection.findViewById(R.id.listCollection);
        favourites.measure(0, 0);
        favourites.layout(0, 0, 1000, 2000);
        assertEquals("Ranger Talk", ((TextView) favourites.getChildAt(0).findViewById(R.id.textCollectionTitle)).getText().toString());
    }

    @Test
    public void detailsShowTheirFieldsAndBookNowOpensTickets() {
        EventsActivity events = openWhatsOn();
        ListView list = events.findViewById(R.id.listEvents);
        // No view is passed, so the click listener must work from the position alone.
        list.performItemClick(null, shown(events).indexOf("Ranger Talk"), 0);
        Intent info = shadowOf(events).getNextStartedActivity();
        EventFolderViewActivity details = Robolectric.buildActivity(EventFolderViewActivity.class, info).setup().get();

        assertEquals("Ranger Talk", ((TextView) details.findViewById(R.id.textBannerHeading)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.txtStartTime)).getText().toString().endsWith(", 10:00 AM"));
        assertTrue(((TextView) details.findViewById(R.id.txtEndTime)).getText().toString().endsWith(", 10:30 AM"));
        assertEquals("Meet at the Red Peak boardwalk.", ((TextView) details.findViewById(R.id.txtTip)).getText().toString());
        assertEquals("Free", ((TextView) details.findViewById(R.id.txtCost)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.webViewCaption).getVisibility());

        details.findViewById(R.id.textBookNow).performClick();
        Intent tickets = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tickets.getAction());
        assertEquals("http://tickets.example/ranger-talk", tickets.getDataString());
        details.findViewById(R.id.includeMap).performClick();
        assertEquals(103, shadowOf(details).getNextStartedActivity().getIntExtra("showOnMapID", 0));

        // Without the optional fields only the heading and the start time show.
        events.findViewById(R.id.imageNextDate).performClick();
        // offset counts the days moved ahead until Cafe Tasting, the event without optional
        // fields, is listed.
        int offset = 1;
        while (!shown(events).contains("Cafe Tasting")) {
            events.findViewById(R.id.imageNextDate).performClick();
            offset++;
        }
        list.performItemClick(null, shown(events).indexOf("Cafe Tasting"), 0);
        EventFolderViewActivity plain = Robolectric.buildActivity(EventFolderViewActivity.class, shadowOf(events).getNextStartedActivity()).setup().get();
        for (int id : new int[]{R.id.textBookNow, R.id.layoutTip, R.id.layoutCost, R.id.layoutEndTime, R.id.txtSummary, R.id.includeMap, R.id.webViewCaption}) {
            assertEquals(View.GONE, plain.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, plain.findViewById(R.id.layoutStartTime).getVisibility());
        // Cafe Tasting runs on weekends, so it must turn up within one week.
        assertTrue(offset <= 7);
    }

    /** An event as the server sends it, with this event_info, or without a template. */
    private static EventItem event(String name, String eventInfo) throws Exception {
        // name and eventInfo are put into the XML as they are, so they must hold no characters
        // that XML would read as markup.
        String plist = "<plist version=\"1.0\"><dict><key>eLockerItem</key><dict><key>name</key><string>" + name + "</string>"
                + "<key>objectReferenceId</key><integer>1</integer>"
                + (eventInfo == null ? "" : "<key>templateData</key><array><dict><key>meaning</key><string>event_info</string>"
                + "<key>value</key><string>" + eventInfo + "</string></dict></array>")
                + "</dict></dict></plist>";
        // The plist's outer dictionary is handed to EventItem as it stands.
        return new EventItem((NSDictionary) PropertyListParser.parse(plist.getBytes()));
    }

    @Test
    public void eventsSortByStartTimeWithTheUntimedOnesLast() throws Exception {
        EventItem nine = event("Nine", "{\"time\": \"9:00\"}");
        EventItem ten = event("Ten", "{\"time\": \"10:00\"}");
        EventItem noon = event("Noon", "{\"time\": \"noon\"}");
        EventItem untimed = event("Untimed", "{}");
        EventItem plain = event("Plain", null);
        List<EventItem> items = new ArrayList<>(Arrays.asList(plain, noon, ten, untimed, nine));
        Collections.sort(items);
        // "noon" must sort after 10:00, and events with a time come first.
        assertEquals(Arrays.asList(nine, ten, noon), items.subList(0, 3));
        // Events with no time, whether from an empty event_info or no template, compare equal both
        // ways and so sort together at the end.
        assertEquals(0, untimed.compareTo(plain));
        assertEquals(0, plain.compareTo(untimed));
    }

    @Test
    public void fortnightlyEventComesBackAfterTwoWeeks() throws Exception {
        Calendar monday = Calendar.getInstance();
        // Clearing first zeroes the time fields, so startDate is the start of the Monday in local
        // time.
        monday.clear();
        monday.set(2026, Calendar.JANUARY, 5);
        // The pattern lists all seven day indices, so only the recurrence value decides which
        // weeks run.
        EventItem fortnightly = event("Fortnightly", "{\"recurrence\": 3, \"recurrencePattern\": \"0,1,2,3,4,5,6\", \"startDate\": \"" + monday.getTimeInMillis() + "\"}");
        // The Sunday of the start week runs, the next Sunday does not, and the Monday two weeks
        // after the start runs again, so weeks alternate from the start Monday.
        assertTrue(fortnightly.isScheduledForDate("11-01-2026"));
        assertFalse(fortnightly.isScheduledForDate("18-01-2026"));
        assertTrue(fortnightly.isScheduledForDate("19-01-2026"));
        assertFalse(fortnightly.isScheduledForDate("01-02-2026"));
        assertTrue(fortnightly.isScheduledForDate("02-02-2026"));
    }
}
