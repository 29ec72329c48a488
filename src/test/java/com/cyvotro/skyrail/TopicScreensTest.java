/*
 * Screen tests that run after a full sync, with ShadowFileImageView registered through @Config.
 * Each test opens a screen with Robolectric, clicks a view or list item, and reads the next
 * started intent through next() or the activity's shadow. The tests cover the menu tiles, the
 * navigation drawer, the language-change broadcast, the audio and video players and the release of
 * their MediaPlayer, and the folder view with its strips and links. The audio a screen loaded is
 * read from Host.audioService.
 */
package com.cyvotro.skyrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.item_models.TopicOrGeoLocationArrayObject;
import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageView.class)
public class TopicScreensTest extends WithServer {

    @Before
    public void syncFirst() {
        sync();
    }

    /**
     * Consumes the next started intent, so a second call returns the one after it. The call throws
     * if no activity was started.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * A null intent lets Robolectric supply the screen's default intent.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void menuTopicsOpenTheirScreens() {
        // The topics and screens arrays run in parallel. Tile 4 is checked separately because its
        // intent must also carry selectedTopicId 8 and an itemsList of two items.
        int[] topics = {R.id.layoutMenuTopic1, R.id.layoutMenuTopic2, R.id.layoutMenuTopic3};
        Class<?>[] screens = {MapActivity.class, AudioTourActivity.class, ExperienceOverviewActivity.class};
        for (int i = 0; i < topics.length; i++) {
            MenuActivity menu = open(MenuActivity.class, null);
            menu.findViewById(topics[i]).performClick();
            assertEquals(screens[i].getName(), next(menu));
        }

        MenuActivity menu = open(MenuActivity.class, null);
        menu.findViewById(R.id.layoutMenuTopic4).performClick();
        Intent grid = shadowOf(menu).getNextStartedActivity();
        assertEquals(PinboardActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(8, grid.getIntExtra("selectedTopicId", 0));
        assertEquals(2, ((ArrayList<?>) grid.getSerializableExtra("itemsList")).size());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        // Drawer positions 0, 2, 4, 5 and 6 each start the screen at the same index. Position 3
        // starts nothing and, after an idle, shows buttonCaptureText on the current screen. A
        // fresh screen is opened on each pass.
        int[] entries = {0, 2, 4, 5, 6};
        Class<?>[] screens = {MenuActivity.class, CollectionActivity.class, ItineraryActivity.class, LanguageActivity.class, PrepareActivity.class};
        for (int i = 0; i < entries.length; i++) {
            AudioTourActivity screen = open(AudioTourActivity.class, null);
            ListView drawer = drawerList(screen);
            // The same index is passed as the view's position and as its id.
            drawer.performItemClick(drawer.getChildAt(entries[i]), entries[i], entries[i]);
            assertEquals(screens[i].getName(), next(screen));
        }

        AudioTourActivity screen = open(AudioTourActivity.class, null);
        ListView drawer = drawerList(screen);
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.findViewById(R.id.buttonCaptureText));
    }

    /**
     * Assumes the content view's first child is the DrawerLayout and that its second child is the
     * list. The list is measured and laid out at 500 by 2000 pixels because an unlaid ListView has
     * no row children, and getChildAt would then return null for every row.
     */
    static ListView drawerList(Activity screen) {
        DrawerLayout drawer = (DrawerLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) drawer.getChildAt(1);
        list.measure(0, 0);
        list.layout(0, 0, 500, 2000);
        return list;
    }

    @Test
    public void languageChangeRefreshesDrawerAndCloseAllFinishesOthers() {
        MenuActivity menu = open(MenuActivity.class, null);
        AudioTourActivity tour = open(AudioTourActivity.class, null);
        assertEquals("Home", drawerList(menu).getAdapter().getItem(0));

        // The language is switched and the change broadcast is sent through LocalBroadcastManager.
        // The idle delivers the broadcast, after which the first drawer entry must change from
        // "Home" to the Chinese label.
        new LanguageHandler().switchToChinese(menu);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NavDrawerBaseActivity.ACTION_LANGUAGE_CHANGE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("主页", drawerList(menu).getAdapter().getItem(0));

        // Starting the tour must finish the other open screen, the menu, while the tour screen
        // itself stays open.
        tour.findViewById(R.id.layoutStartTour).performClick();
        assertTrue(menu.isFinishing());
        assertTrue(!tour.isFinishing());
    }

    @Test
    public void experienceOverviewItemPlaysItsCommentary() {
        ExperienceOverviewActivity overview = open(ExperienceOverviewActivity.class, null);
        GridView grid = overview.findViewById(R.id.gridPinboard);
        assertEquals(2, grid.getAdapter().getCount());
        // The item is clicked with no view, by position alone.
        grid.performItemClick(null, 0, 0);
        Intent folder = shadowOf(overview).getNextStartedActivity();

        AudioPlayingPinboardFolderActivity screen = open(AudioPlayingPinboardFolderActivity.class, folder);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Welcome aboard", ((TextView) screen.findViewById(R.id.textBannerHeading)).getText().toString());
        assertNotNull(screen.getSupportFragmentManager().findFragmentById(R.id.fragmentBanner));
        assertTrue(Host.audioService.audioLoaded);
        assertTrue(Host.audioService.audioUrl.endsWith("media/overview/welcome.mp3"));
    }

    @Test
    public void audioPlayerWaitsForItsServiceAndStopsWaitingWhenClosed() {
        ExperienceOverviewActivity overview = open(ExperienceOverviewActivity.class, null);
        ((GridView) overview.findViewById(R.id.gridPinboard)).performItemClick(null, 0, 0);
        Intent folder = shadowOf(overview).getNextStartedActivity();
        // The screen is only created and started, not resumed, so the play button click has to be
        // what loads the audio.
        ActivityController<AudioPlayingPinboardFolderActivity> screen =
                Robolectric.buildActivity(AudioPlayingPinboardFolderActivity.class, folder).create().start();
        screen.get().findViewById(R.id.buttonControllerPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.audioService.audioLoaded);
        screen.stop().destroy();

        // Closed while its audio still loads, the player waits no more.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
        screen = Robolectric.buildActivity(AudioPlayingPinboardFolderActivity.class, folder).setup();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void captionVideoPlayerReleasesItsPlayer() {
        MenuActivity menu = open(MenuActivity.class, null);
        menu.findViewById(R.id.layoutMenuTopic4).performClick();
        PinboardActivity grid = open(PinboardActivity.class, shadowOf(menu).getNextStartedActivity());
        ((GridView) grid.findViewById(R.id.gridPinboard)).performItemClick(null, 0, 0);
        CaptionVideoPlayerActivity player = open(CaptionVideoPlayerActivity.class, shadowOf(grid).getNextStartedActivity());
        // The SurfaceView shadow's fake holder is passed to the player's surface callbacks
        // directly, in place of the device's own calls.
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(player.surfaceView).getFakeSurfaceHolder();

        // The device makes the surface, takes it away when the visitor leaves, and makes it again.
        player.surfaceCreated(surface);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer first = player.mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        // After the surface is destroyed and created again, the first MediaPlayer must be in the
        // END state and the field must hold a new player.
        player.surfaceDestroyed(surface);
        player.surfaceCreated(surface);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // Played to the end, the player is released and the screen closes.
        MediaPlayer second = player.mediaPlayer;
        // Running the completion listener must release the second player and finish the screen.
        shadowOf(second).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertTrue(player.isFinishing());
    }

    @Test
    public void rangersTopicPlaysVideosWithAndWithoutCaptions() {
        MenuActivity menu = open(MenuActivity.class, null);
        menu.findViewById(R.id.layoutMenuTopic4).performClick();
        PinboardActivity grid = open(PinboardActivity.class, shadowOf(menu).getNextStartedActivity());

        GridView gridView = grid.findViewById(R.id.gridPinboard);
        // Grid position 0 must open the caption player, with a caption path ending in
        // ranger-tour.srt and a video File that exists. Position 1 must open the plain player,
        // whose VideoView must receive the same path as the intent's File.
        gridView.performItemClick(null, 0, 0);
        Intent captioned = shadowOf(grid).getNextStartedActivity();
        assertEquals(CaptionVideoPlayerActivity.class.getName(), captioned.getComponent().getClassName());
        assertTrue(captioned.getStringExtra("captionPath").endsWith("ranger-tour.srt"));
        assertTrue(((File) captioned.getSerializableExtra("videoPath")).isFile());

        gridView.performItemClick(null, 1, 1);
        Intent plain = shadowOf(grid).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), plain.getComponent().getClassName());
        File video = (File) plain.getSerializableExtra("videoPath");
        VideoPlayerActivity player = open(VideoPlayerActivity.class, plain);
        assertEquals(video.getPath(), shadowOf(player.videoView).getVideoPath());
    }

    /**
     * Opens a folder view with the given item passed as the serializable extra
     * "selectedPinboardItem".
     */
    private PinboardFolderViewActivity folderView(ElockerItem item) {
        return open(PinboardFolderViewActivity.class, new Intent(app, PinboardFolderViewActivity.class).putExtra("selectedPinboardItem", item));
    }

    @Test
    public void folderViewShowsStripsAndOpensEachKind() {
        // Uses the first item of topic 9. The asserts below expect two photos in the first strip,
        // a web link in the second, videos in the third, and its audio loaded into
        // Host.audioService.
        ElockerItem blog = new TopicOrGeoLocationArrayObject().loadTopicElockerItemArray(app, 9).get(0);
        PinboardFolderViewActivity folder = folderView(blog);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Behind the scenes", ((TextView) folder.findViewById(R.id.textBannerHeading)).getText().toString());
        LinearLayout photos = folder.findViewById(R.id.layoutOneItems);
        assertEquals(2, photos.getChildCount());
        assertEquals("Videos", ((TextView) folder.findViewById(R.id.textThreeHeading)).getText().toString());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.audio_fragment_container).getVisibility());
        assertTrue(Host.audioService.audioUrl.endsWith("media/blog/interview.mp3"));

        // The web link is fetched from the server and opened in a Custom Tab
        ((LinearLayout) folder.findViewById(R.id.layoutTwoItems)).getChildAt(0).performClick();
        // The link is fetched from the server asynchronously, so the test polls with peek, which
        // does not consume the intent, until something has been started.
        Host.idleUntil(() -> shadowOf(folder).peekNextStartedActivity() != null);
        Intent tab = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://blog.example/skyrail", tab.getDataString());

        ((LinearLayout) folder.findViewById(R.id.layoutThreeItems)).getChildAt(0).performClick();
        assertEquals(VideoPlayerActivity.class.getName(), next(folder));

        // The linked topic's items, each opening its own folder view
        LinearLayout links = folder.findViewById(R.id.topicLinkFragmentContainer);
        assertEquals(1, links.getChildCount());
        assertEquals("Canopy Cafe", ((TextView) links.getChildAt(0).findViewById(R.id.txtHeading)).getText().toString());
        links.getChildAt(0).findViewById(R.id.layoutItem).performClick();
        assertEquals(PinboardFolderViewActivity.class.getName(), next(folder));
        // The map link must be hidden for this item.
        assertEquals(View.GONE, folder.findViewById(R.id.includeViewMap).getVisibility());
    }

    @Test
    public void arPointOpensPlayerAndLocationItemOpensMap() {
        TopicOrGeoLocationArrayObject store = new TopicOrGeoLocationArrayObject();
        // Location 102's first item must have an AR name that starts the UnityPlayerActivity with
        // an item extra whose name read with false is barron-falls-ar.png.
        PinboardFolderViewActivity ar = folderView(store.loadGeoLocationElockerItemArray(app, "102").get(0));
        shadowOf(Looper.getMainLooper()).idle();
        ar.findViewById(R.id.textARName).performClick();
        Intent unity = shadowOf(ar).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), unity.getComponent().getClassName());
        assertEquals("barron-falls-ar.png", ((ElockerItem) unity.getSerializableExtra("selectedElockerItem")).getName(false));

        // For location 101, the map link must open MapActivity with the static marker id m101.
        PinboardFolderViewActivity redPeak = folderView(store.loadGeoLocationElockerItemArray(app, "101").get(0));
        redPeak.findViewById(R.id.includeViewMap).performClick();
        Intent map = shadowOf(redPeak).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("m101", map.getStringExtra("showOnMapStaticMarkerID"));
    }
}
