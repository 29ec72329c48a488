/*
 * Robolectric tests of the launch route and the first screens after it. Most tests set the
 * introComplete, synced and previously-opened-version preferences, build VideoSplashActivity, and
 * check which activity the splash starts. Other tests drive the onboarding, language and prepare
 * screens directly, clicking their views and reading the next started intent from the activity's
 * shadow. Host.prepare() runs before every test.
 */
package com.cyvotro.skyrail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.language.LanguageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Writes the same shared preferences the screens read, so each test must set its flags through
     * this field before it builds the splash or another activity.
     */
    private final OfflineHelpers prefs = new OfflineHelpers(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Host.prepare();
    }

    /**
     * Builds and fully sets up the splash, idles the main looper for two simulated seconds so its
     * delayed routing runs, asserts that the splash finished, and returns the intent it started.
     * Callers read the component straight away, so a splash that starts nothing fails the test
     * with a null intent.
     */
    private Intent routeFromSplash() {
        Activity splash = Robolectric.buildActivity(VideoSplashActivity.class).setup().get();
        // A plain idle would run only tasks that are already due, so simulated time is advanced to
        // reach posts delayed by up to two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsOnboardingThenLanguage() {
        assertEquals(OnboardingActivity.class.getName(), routeFromSplash().getComponent().getClassName());

        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Calls the onboarding's JS interface callback directly, as if the visitor had reached the
        // last page. The asserts below expect this one call to set introComplete and to start the
        // language screen.
        onboarding.JSInterface.lastPageHit();

        assertTrue(prefs.getBooleanFromSharedPrefs("introComplete", false));
        assertEquals(LanguageActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introCompleteButNotSyncedGoesToLanguage() {
        prefs.saveBooleanToSharedPrefs("introComplete", true);
        assertEquals(LanguageActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    @Test
    public void syncedWithDataGoesToMenu() {
        // With the stored version 1.12, introComplete and synced all set, the splash is expected
        // to route to the menu.
        prefs.saveFloatToSharedPrefs(OfflineHelpers.SHARED_PREF_PREVIOUSLY_OPENED_VERSION, 1.12f);
        prefs.saveBooleanToSharedPrefs("introComplete", true);
        prefs.saveBooleanToSharedPrefs("synced", true);
        // The return value is ignored; the call only has to run before the splash routes.
        OfflineHelpers.getPublicDataFolder(RuntimeEnvironment.getApplication(), "");
        assertEquals(MenuActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }

    @Test
    public void updatedAppClearsSyncedState() {
        // The stored version here is 1.0 rather than 1.12. Even though synced is true, the
        // expected route is the language screen, and afterwards the stored version must read
        // exactly 1.12, with a tolerance of 0.
        prefs.saveFloatToSharedPrefs(OfflineHelpers.SHARED_PREF_PREVIOUSLY_OPENED_VERSION, 1.0f);
        prefs.saveBooleanToSharedPrefs("introComplete", true);
        prefs.saveBooleanToSharedPrefs("synced", true);
        assertEquals(LanguageActivity.class.getName(), routeFromSplash().getComponent().getClassName());
        assertEquals(1.12f, prefs.getFloatFromSharedPrefs(OfflineHelpers.SHARED_PREF_PREVIOUSLY_OPENED_VERSION, 0), 0f);
    }

    @Test
    public void withoutMountedStorageTheUpdateAndTheSyncTapGoOn() {
        // Only the version 1.0 is stored and introComplete is not set. With external storage
        // reported as unmounted, the route is expected to be onboarding, and the sync tap on the
        // prepare screen must still start DownloadActivity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        prefs.saveFloatToSharedPrefs(OfflineHelpers.SHARED_PREF_PREVIOUSLY_OPENED_VERSION, 1.0f);
        assertEquals(OnboardingActivity.class.getName(), routeFromSplash().getComponent().getClassName());

        PrepareActivity prepare = Robolectric.buildActivity(PrepareActivity.class).setup().get();
        prepare.findViewById(R.id.layoutSync).performClick();
        assertEquals(DownloadActivity.class.getName(), shadowOf(prepare).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachFlagStoresItsLanguageAndOpensPrepare() {
        // The flags and codes arrays run in parallel: the flag at index i must store codes[i], for
        // example index 1 stores "zh". A fresh screen is built on each pass because every click is
        // expected to finish the screen.
        int[] flags = {R.id.imageLanguageJpn, R.id.imageLanguageChn, R.id.imageLanguageAus};
        String[] codes = {"ja", "zh", "en"};
        for (int i = 0; i < flags.length; i++) {
            LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
            language.findViewById(flags[i]).performClick();

            assertEquals(codes[i], new LanguageHandler().getAppLanguage(language));
            assertEquals(PrepareActivity.class.getName(), shadowOf(language).getNextStartedActivity().getComponent().getClassName());
            assertTrue(language.isFinishing());
        }
    }

    @Test
    public void languageBackGoesToSplashBeforeSyncAndToMenuAfter() {
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        language.findViewById(R.id.imageBackButton).performClick();
        assertEquals(VideoSplashActivity.class.getName(), shadowOf(language).getNextStartedActivity().getComponent().getClassName());

        // The back target depends on synced. When it is unset, back leads to the splash. When it
        // is set, a newly built screen's back leads to the menu.
        prefs.saveBooleanToSharedPrefs("synced", true);
        language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        language.findViewById(R.id.imageBackButton).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(language).getNextStartedActivity().getComponent().getClassName());
    }
}
