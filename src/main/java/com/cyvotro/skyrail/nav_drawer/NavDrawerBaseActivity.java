/*
 * Holds the behaviour shared by the drawer screens. onCreate registers the close-all and language
 * receivers and starts location monitoring once per process. A subclass calls onCreateDrawer after
 * setContentView to wrap its content in the drawer, and onResume and onPause register the modal
 * receiver and tell ItineraryMonitoringService which screen is in front. Modals and capture
 * editors are fragments that replace android.R.id.content under fixed tags, so only the newest one
 * is on screen and dismissModal finds it again by tag. Static fields carry the selected topic and
 * its items between screens, and the public holders carry capture items into the editors.
 */
package com.cyvotro.skyrail.nav_drawer;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvotro.skyrail.ARFragment;
import com.cyvotro.skyrail.CaptureEditAudioFragment;
import com.cyvotro.skyrail.CaptureEditPhotoFragment;
import com.cyvotro.skyrail.CaptureEditTextFragment;
import com.cyvotro.skyrail.CaptureEditVideoFragment;
import com.cyvotro.skyrail.CaptureToolFragment;
import com.cyvotro.skyrail.CollectionActivity;
import com.cyvotro.skyrail.ItineraryActivity;
import com.cyvotro.skyrail.LanguageActivity;
import com.cyvotro.skyrail.MenuActivity;
import com.cyvotro.skyrail.OnboardingActivity;
import com.cyvotro.skyrail.PinboardActivity;
import com.cyvotro.skyrail.PrepareActivity;
import com.cyvotro.skyrail.R;
import com.cyvotro.skyrail.deployment_config.TopicIDs;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.gps_direction.AudioModalFragment;
import com.cyvotro.skyrail.item_models.CaptureAudioObject;
import com.cyvotro.skyrail.item_models.CaptureEventObject;
import com.cyvotro.skyrail.item_models.CaptureFavouriteObject;
import com.cyvotro.skyrail.item_models.CapturePhotoObject;
import com.cyvotro.skyrail.item_models.CaptureTextObject;
import com.cyvotro.skyrail.item_models.CaptureVideoObject;
import com.cyvotro.skyrail.item_models.ElockerItem;
import com.cyvotro.skyrail.itinerary.ItineraryAlertModalFragment;
import com.cyvotro.skyrail.itinerary.ItineraryMonitoringService;
import com.cyvotro.skyrail.location_monitoring_service.LocationMonitoringService;

import java.util.ArrayList;

/**
 * Base of the screens that share the navigation drawer. It also shows the modals that other parts
 * of the app ask for by local broadcast (audio and AR for a passed location, itinerary alerts), and
 * holds the capture items that the capture fragments hand to each other.
 */
public class NavDrawerBaseActivity extends AppCompatActivity {

    /**
     * Local broadcast actions that this class registers receivers for.
     */
    public static final String ACTION_CLOSE_ALL_ACTIVITIES = "com.cyvotro.skyrail.nav_drawer.CLOSE_ALL_ACTIVITIES";
    public static final String ACTION_LANGUAGE_CHANGE = "com.cyvotro.skyrail.nav_drawer.LANGUAGE_CHANGE_RECEIVER";
    public static final String ACTION_SHOW_AUDIO_MODAL = "com.cyvotro.skyrail.nav_drawer.SHOW_AUDIO_MODAL_FOR_GEOLOCATION_RECEIVER";
    public static final String ACTION_SHOW_AR_MODAL = "com.cyvotro.skyrail.nav_drawer.SHOW_AR_MODAL_FOR_GEOLOCATION_RECEIVER";
    public static final String ACTION_SHOW_ITINERARY_ALERT = "com.cyvotro.skyrail.nav_drawer.SHOW_MODAL_FOR_ITINERARY_ALERT";

    /**
     * Fragment tags under which modals are added, used again by dismissModal to find them.
     */
    private static final String TAG_AUDIO_MODAL = "fragmentAudioModal";
    private static final String TAG_AR_MODAL = "fragmentARModal";
    private static final String TAG_ITINERARY_ALERT = "fragmentItineraryAlert";
    private static final String TAG_CAPTURE = "fragmentCapture";
    private static final String TAG_QR_CAPTURE = "fragmentQRCapture";

    /**
     * Request codes that onRequestPermissionsResult tells apart.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 10;
    private static final int PERMISSION_REQUEST_STORAGE = 11;

    /**
     * The application, set by ApplicationGlobals when it is created.
     */
    public static ApplicationGlobals appglobals;
    /**
     * Static, so the service is started at most once for all drawer screens in the process; it is
     * set only after permission is granted.
     */
    public static boolean locationServiceStarted = false;

    /**
     * The chosen topic and its items, shared between screens; openWhatsOn sets the first two, and
     * openTopicActivity sends all three on.
     */
    public static int selectedTopicID = 0;
    public static String selectedTopicName = "";
    public static ArrayList<ElockerItem> eLockerItemsList;

    /**
     * A screen sets the matching holder before showing an editor; the audio and photo editors read
     * theirs in onActivityCreated and set it back to null when they close.
     */
    public CaptureTextObject captureTextObjectHolder;
    public CaptureAudioObject captureAudioObjectHolder;
    public CapturePhotoObject capturePhotoObjectHolder;
    public CaptureVideoObject captureVideoObjectHolder;
    public CaptureFavouriteObject captureFavouriteObject;
    public CaptureEventObject captureEventObject;
    /**
     * Result of the last storage permission check or request.
     */
    public boolean writeAccessible = false;

    protected DrawerLayout drawerLayout;
    private ListView drawerList;

    private final BroadcastReceiver closeAllReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every live drawer screen gets the broadcast, the sender included; comparing
            // identityHashCode keeps the sender open.
            if (intent.getIntExtra("sender", 0) != System.identityHashCode(NavDrawerBaseActivity.this)) {
                finish();
            }
        }
    };

    private final BroadcastReceiver languageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refills the drawer so its labels follow the new language.
            fillDrawer();
        }
    };

    /**
     * Registered only while the screen is in front, so only the visible screen opens a modal.
     */
    private final BroadcastReceiver modalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SHOW_AUDIO_MODAL.equals(intent.getAction())) {
                // The item arrives as a Serializable extra under discoveredGeoLocation and is put
                // into the modal's arguments.
                showAudioModalForGeoLocation((ElockerItem) intent.getSerializableExtra("discoveredGeoLocation"));
            } else if (ACTION_SHOW_AR_MODAL.equals(intent.getAction())) {
                showARModalForGeoLocation((ElockerItem) intent.getSerializableExtra("discoveredGeoLocation"));
            } else if (ACTION_SHOW_ITINERARY_ALERT.equals(intent.getAction())) {
                ItineraryAlertModalFragment alert = new ItineraryAlertModalFragment();
                // The alert gets all of the broadcast's extras as its arguments.
                alert.setArguments(intent.getExtras());
                showModal(alert, TAG_ITINERARY_ALERT);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // These two stay registered from create to destroy, so screens further back in the stack
        // also finish or refresh their drawer.
        broadcastManager.registerReceiver(closeAllReceiver, new IntentFilter(ACTION_CLOSE_ALL_ACTIVITIES));
        broadcastManager.registerReceiver(languageChangeReceiver, new IntentFilter(ACTION_LANGUAGE_CHANGE));
        // Each new screen tries again until permission is granted, because the flag is only set on
        // success.
        startLocationService();
    }

    /**
     * Called after setContentView: moves the screen's content into a drawer layout with the
     * navigation list at its start edge.
     */
    protected void onCreateDrawer() {
        // The first child of the content frame is the view set by setContentView; it is moved into
        // the drawer, not copied.
        ViewGroup root = findViewById(android.R.id.content);
        View content = root.getChildAt(0);
        // The view must leave its parent before the drawer layout can take it, or addView throws.
        root.removeView(content);

        drawerLayout = new DrawerLayout(this);
        // The first child is the main content; the list added with a gravity becomes the sliding
        // drawer.
        drawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        drawerList = new ListView(this);
        drawerList.setBackgroundResource(R.color.tools_menu_background);
        // 280 dp converted to pixels, for example 840 px at density 3.0.
        drawerLayout.addView(drawerList, new DrawerLayout.LayoutParams((int) (280 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                drawerItemSelected(position);
            }
        });
        fillDrawer();

        root.addView(drawerLayout);
    }

    private void fillDrawer() {
        // The language receiver can run on a screen that never called onCreateDrawer; then there
        // is no list to fill.
        if (drawerList == null) {
            return;
        }
        String[] entries = {getString(R.string.menu_home), getString(R.string.menu_whats_on), getString(R.string.menu_collection),
                getString(R.string.menu_capture), getString(R.string.menu_itinerary), getString(R.string.menu_language), getString(R.string.sync)};
        // A new adapter each time, so the labels are read again from the current resources.
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
    }

    /**
     * Positions follow the entries in fillDrawer.
     */
    protected void drawerItemSelected(int position) {
        switch (position) {
            case 0:
                goToMenuActivity(this);
                break;
            case 1:
                openWhatsOn();
                break;
            case 2:
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a
                // second one.
                startActivity(new Intent(this, CollectionActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            case 3:
                // The capture tool uses the same TAG_CAPTURE slot as the editors, so
                // closeToolFragment removes whichever is showing.
                showModal(new CaptureToolFragment(), TAG_CAPTURE);
                break;
            case 4:
                startActivity(new Intent(this, ItineraryActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                break;
            case 5:
                goToLanguageActivity(this);
                break;
            case 6:
                goToPrepareActivity(this);
                break;
        }
    }

    /**
     * The events of the what's on topic are fetched when asked for: the collection screen loads
     * them and hands them on to the events screen.
     */
    private void openWhatsOn() {
        selectedTopicID = TopicIDs.TOPIC_ID_WHATS_ON;
        selectedTopicName = getString(R.string.menu_whats_on);
        // The extra tells the collection screen to load events; without REORDER_TO_FRONT, a new
        // instance is started.
        startActivity(new Intent(this, CollectionActivity.class).putExtra(CollectionActivity.INTENT_EXTRA_LOAD_EVENTS, true));
    }

    /**
     * The android:onClick handler that the layouts use; screens override it for their own views.
     */
    public void itemSelected(View view) {
    }

    /**
     * eLockerItemsList must be set before this call, and its items must be Serializable to go into
     * the bundle.
     */
    public void openTopicActivity() {
        Intent intent = new Intent(this, PinboardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("itemsList", eLockerItemsList);
        bundle.putInt("selectedTopicId", selectedTopicID);
        bundle.putString("selectedTopicName", selectedTopicName);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
    }

    /**
     * Finishes every other drawer screen. Delivered at once, so the screen started just before
     * this call is not among them.
     */
    public void sendCloseAllActivitiesIntent() {
        Intent intent = new Intent(ACTION_CLOSE_ALL_ACTIVITIES);
        // The sender's identity travels with the broadcast, so closeAllReceiver can skip it.
        intent.putExtra("sender", System.identityHashCode(this));
        // sendBroadcastSync runs the receivers before it returns, so every other screen has called
        // finish by the time this call ends.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
    }

    // ======================= Screens opened from anywhere =======================

    public static void goToOnboardingActivity(Context context) {
        goTo(context, OnboardingActivity.class);
    }

    public static void goToLanguageActivity(Context context) {
        goTo(context, LanguageActivity.class);
    }

    public static void goToPrepareActivity(Context context) {
        goTo(context, PrepareActivity.class);
    }

    public static void goToMenuActivity(Context context) {
        goTo(context, MenuActivity.class);
    }

    /**
     * Opens the screen and finishes the calling one, as the start and the language screens lead on
     * without a way back.
     */
    private static void goTo(Context context, Class<?> screen) {
        Intent intent = new Intent(context, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Called from a screen, the new screen slides in and the calling one is finished, except
        // the menu, which is never finished here.
        if (context instanceof Activity) {
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            if (!(context instanceof MenuActivity)) {
                ((Activity) context).finish();
            }
        } else {
            // A context that is not an activity, such as a service, needs NEW_TASK to start a
            // screen.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    // ======================= Location service =======================

    private void startLocationService() {
        if (locationServiceStarted) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationServiceStarted = true;
            startService(new Intent(this, LocationMonitoringService.class));
        } else {
            // Asks for fine and coarse location; the result comes back to
            // onRequestPermissionsResult, which calls this method again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read: fine location for the location request, write storage for
        // the other one. An empty array, as on a cancelled request, counts as refused.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == PERMISSION_REQUEST_LOCATION && granted) {
            // This time the permission check passes and the service starts.
            startLocationService();
        } else if (requestCode == PERMISSION_REQUEST_STORAGE) {
            // The storage result is stored either way, so a refusal leaves writeAccessible false.
            writeAccessible = granted;
        }
    }

    public void checkWriteExternalAccess() {
        // Set at once when the permission is already granted; otherwise it stays false until the
        // request comes back through onRequestPermissionsResult.
        writeAccessible = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!writeAccessible) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
        }
    }

    // ======================= Modals over the screen =======================

    private void showModal(Fragment fragment, String tag) {
        // replace removes the fragments already in the content frame, so a new modal takes the
        // place of any earlier one. commitAllowingStateLoss lets this run from a broadcast even
        // after state is saved, but the change is lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.stay_still)
                .replace(android.R.id.content, fragment, tag)
                .commitAllowingStateLoss();
    }

    private static void dismissModal(FragmentManager fragmentManager, String tag) {
        // Nothing happens when no fragment has that tag.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public void showAudioModalForGeoLocation(ElockerItem item) {
        AudioModalFragment audioModal = new AudioModalFragment();
        Bundle args = new Bundle();
        args.putSerializable("discoveredGeoLocation", item);
        audioModal.setArguments(args);
        // Shown under TAG_AUDIO_MODAL, so dismissAudioModalForGeoLocation can remove it.
        showModal(audioModal, TAG_AUDIO_MODAL);
    }

    public void dismissAudioModalForGeoLocation() {
        dismissModal(getSupportFragmentManager(), TAG_AUDIO_MODAL);
    }

    public void showARModalForGeoLocation(ElockerItem item) {
        ARFragment arModal = new ARFragment();
        Bundle args = new Bundle();
        // Stored under selectedElockerItem, a different key from the audio modal's.
        args.putSerializable("selectedElockerItem", item);
        arModal.setArguments(args);
        showModal(arModal, TAG_AR_MODAL);
    }

    public void dismissARModalForGeoLocation() {
        dismissModal(getSupportFragmentManager(), TAG_AR_MODAL);
    }

    /**
     * Static, so code that holds only the activity can dismiss the alert.
     */
    public static void dismissModalForItineraryAlert(NavDrawerBaseActivity activity) {
        dismissModal(activity.getSupportFragmentManager(), TAG_ITINERARY_ALERT);
    }

    public static void dismissModalForQR(ItineraryActivity activity) {
        // A null activity is ignored.
        if (activity != null) {
            dismissModal(activity.getSupportFragmentManager(), TAG_QR_CAPTURE);
        }
    }

    // ======================= Capture =======================

    /**
     * Removes the capture tool or the capture editor that is showing.
     */
    public void closeToolFragment() {
        dismissModal(getSupportFragmentManager(), TAG_CAPTURE);
    }

    public void editTextItem(String filename) {
        showModal(new CaptureEditTextFragment(), TAG_CAPTURE);
    }

    public void editAudioItem(String filename) {
        // The editor reads its item from captureAudioObjectHolder in onActivityCreated, so that
        // holder must be set before this call.
        showModal(new CaptureEditAudioFragment(), TAG_CAPTURE);
    }

    public void editCapturedPhoto(String filename) {
        // The editor reads its item from capturePhotoObjectHolder in onActivityCreated, so that
        // holder must be set before this call.
        showModal(new CaptureEditPhotoFragment(), TAG_CAPTURE);
    }

    public void editCapturedVideo(String filename) {
        showModal(new CaptureEditVideoFragment(), TAG_CAPTURE);
    }

    // ======================= Life cycle =======================

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ACTION_SHOW_AUDIO_MODAL);
        filter.addAction(ACTION_SHOW_AR_MODAL);
        filter.addAction(ACTION_SHOW_ITINERARY_ALERT);
        // The three modal actions share one receiver, which tells them apart by action.
        LocalBroadcastManager.getInstance(this).registerReceiver(modalReceiver, filter);
        // Tells the itinerary service that a screen is in front and which one; onPause clears
        // both.
        ItineraryMonitoringService.isInForeground = true;
        ItineraryMonitoringService.currentActivityContext = this;
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, so no modal opens once the screen is leaving the
        // front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(modalReceiver);
        ItineraryMonitoringService.isInForeground = false;
        ItineraryMonitoringService.currentActivityContext = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // These match the two registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeAllReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(languageChangeReceiver);
        super.onDestroy();
    }
}
