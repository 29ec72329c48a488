package com.cyvotro.skyrail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.skyrail.deployment_config.DeploymentConfig;
import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.item_models.ElockerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

/**
 * The app's start (see the README): launches the manifest's launcher activity in Robolectric,
 * follows the screens it opens and prints each with its visible texts and toasts, doing the
 * download manager's part on the way (Host). Settings:
 * -Dserver=HOST:PORT points the app at a content server through the JVM's HTTP proxy, and
 * -Dtaps=ID,ID,... taps views by their resource id name, one after another; js:METHOD (or
 * js:METHOD=A|B|...) calls the page's bridge (JSInterface) as the page's script would; item:N taps row N of the screen's list
 * or grid, drawer:N entry N of the navigation drawer, type:ID=TEXT types into a field,
 * fix:LON:LAT is a position the device reports, back is the device's back button, dialog:TEXT
 * presses the showing dialog's button, camera:PATH (or camera:cancel) answers the pending capture,
 * qr:TEXT shows the open scanner a QR code, link:URL opens a link as the system does, thumb:NAME
 * taps a folder view's thumbnail of the item with that name, and page:URL follows a link on the
 * showing page.
 * Not part of the test run: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {ShadowFileImageView.class, ShadowRecordingMediaRecorder.class})
public class AppStart {

    private Activity current;
    private long lastFix;
    private final Map<Activity, ActivityController<? extends Activity>> screens = new LinkedHashMap<>();

    private final Set<Activity> started = new HashSet<>();
    private final Set<Activity> resumed = new HashSet<>();

    private Activity open(Class<? extends Activity> screen, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        started.add(controller.get());
        resumed.add(controller.get());
        return controller.get();
    }

    /**
     * The system's part: the screen in front pauses, the new screen opens over it, and the one
     * underneath then stops, or is closed when it has finished.
     */
    private Activity openOver(Intent next) throws ClassNotFoundException {
        Activity previous = current;
        if (resumed.remove(previous)) {
            screens.get(previous).pause();
        }
        current = open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        if (!previous.isFinishing() && started.remove(previous)) {
            screens.get(previous).stop();
        }
        close(previous);
        return current;
    }

    /** The system's part: a screen in front again is restarted and resumed. */
    private void bringBack(Activity activity) {
        if (started.add(activity)) {
            screens.get(activity).restart();
        }
        if (resumed.add(activity)) {
            screens.get(activity).resume();
        }
    }

    /** The system's part: a finished screen is paused, stopped and destroyed. */
    private void close(Activity activity) {
        if (activity.isFinishing() && screens.containsKey(activity)) {
            if (resumed.remove(activity)) {
                screens.get(activity).pause();
            }
            if (started.remove(activity)) {
                screens.get(activity).stop();
            }
            screens.remove(activity).destroy();
        }
    }

    @Test
    public void start() throws Exception {
        Host.prepare();
        String server = System.getProperty("server", "");
        if (!server.isEmpty()) {
            System.setProperty("http.proxyHost", server.substring(0, server.lastIndexOf(':')));
            System.setProperty("http.proxyPort", server.substring(server.lastIndexOf(':') + 1));
            DeploymentConfig.testDeploymentMode = true;
        }

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        show(open(VideoSplashActivity.class, launch));

        // Taps are separated by commas; "\," is a comma within a tap.
        for (String tap : System.getProperty("taps", "").split("(?<!\\\\),")) {
            tap = tap.replace("\\,", ",");
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("> tap " + tap);
            if (tap.startsWith("js:")) {
                // A call from the page's script to the app through its JSInterface bridge.
                Object bridge = shadowOf(findWebView(current.getWindow().getDecorView())).getJavascriptInterface("JSInterface");
                String[] call = tap.substring(3).split("=", 2);
                String[] arguments = call.length == 1 ? new String[0] : call[1].split("\\|", -1);
                Class<?>[] types = new Class<?>[arguments.length];
                Arrays.fill(types, String.class);
                bridge.getClass().getMethod(call[0], types).invoke(bridge, (Object[]) arguments);
                show(current);
                continue;
            }
            if (tap.startsWith("dialog:")) {
                // The visitor presses the showing dialog's button with this text.
                for (View button : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())) {
                    if (button instanceof Button && button.isShown() && ((Button) button).getText().toString().equalsIgnoreCase(tap.substring(7))) {
                        button.performClick();
                    }
                }
                show(current);
                continue;
            }
            if (tap.startsWith("camera:")) {
                // The camera app answers the pending capture: a photo is written where the app
                // asked, a video is given back by its Uri; camera:cancel cancels.
                ShadowActivity.IntentForResult asked;
                do {
                    asked = shadowOf(current).getNextStartedActivityForResult();
                } while (!asked.intent.getAction().startsWith("android.media.action."));
                String path = tap.substring(7);
                if (path.equals("cancel")) {
                    shadowOf(current).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
                } else if (asked.intent.hasExtra(MediaStore.EXTRA_OUTPUT)) {
                    try (OutputStream out = current.getContentResolver().openOutputStream(asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                        Files.copy(Paths.get(path), out);
                    }
                    shadowOf(current).receiveResult(asked.intent, Activity.RESULT_OK, null);
                } else {
                    shadowOf(current).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
                }
                show(current);
                continue;
            }
            if (tap.startsWith("thumb:")) {
                // A folder view's thumbnail, the one of the item with this name.
                for (View thumbnail : views(current.getWindow().getDecorView(), new ArrayList<>())) {
                    if (tap.substring(6).equals(thumbnailName(thumbnail))) {
                        thumbnail.performClick();
                    }
                }
                show(current);
                continue;
            }
            if (tap.startsWith("page:")) {
                // The visitor follows a link on the showing page: its client is asked first, as
                // the WebView does, and else the page loads it.
                WebView page = findWebView(current.getWindow().getDecorView());
                WebViewClient client = shadowOf(page).getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(page, tap.substring(5))) {
                    page.loadUrl(tap.substring(5));
                    pagesFinished.remove(page);
                }
                show(current);
                continue;
            }
            if (tap.startsWith("qr:")) {
                // The camera shows the open scanner a QR code of this text.
                Host.showQrCode((QRCaptureFragment) ((FragmentActivity) current).getSupportFragmentManager()
                        .findFragmentByTag("fragmentQRCapture"), tap.substring(3));
                show(current);
                continue;
            }
            if (tap.startsWith("link:")) {
                // The system opens a link in the app's screen whose intent filter takes it.
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(tap.substring(5))).addCategory(Intent.CATEGORY_BROWSABLE);
                ActivityInfo screen = current.getPackageManager().resolveActivity(link, 0).activityInfo;
                show(openOver(link.setClassName(screen.packageName, screen.name)));
                continue;
            }
            if (tap.equals("back")) {
                // The device's back button; a screen it finishes is closed.
                current.onBackPressed();
                if (current.isFinishing()) {
                    close(current);
                }
                show(current);
                continue;
            }
            if (tap.startsWith("type:")) {
                // The visitor types into a field.
                String[] field = tap.substring(5).split("=", 2);
                ((TextView) current.findViewById(current.getResources().getIdentifier(field[0], "id", current.getPackageName()))).setText(field[1]);
                continue;
            }
            if (tap.startsWith("fix:")) {
                // The device reports a position, ten seconds after the one before.
                String[] lonLat = tap.split(":");
                Thread.sleep(Math.max(0, lastFix + 10000 - System.currentTimeMillis()));
                lastFix = System.currentTimeMillis();
                Host.reportFix(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[2]));
                show(current);
                continue;
            }
            if (tap.startsWith("item:") || tap.startsWith("drawer:")) {
                // A row of the screen's list or grid, or an entry of the navigation drawer.
                AdapterView<?> list = findList(current.getWindow().getDecorView(), tap.startsWith("drawer:"));
                int position = Integer.parseInt(tap.substring(tap.indexOf(':') + 1));
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                show(current);
                continue;
            }
            View view = current.findViewById(current.getResources().getIdentifier(tap, "id", current.getPackageName()));
            if (view == null || !view.isShown()) {
                System.out.println("  (no view " + tap + " shown on this screen)");
                continue;
            }
            view.performClick();
            show(current);
        }
        // What is still on its way finishes, as it would on the device.
        for (int i = 0; i < 100 && (i < 10 || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        String unsent = new OfflineHelpers(current).getStringFromSharedPrefs(OfflineHelpers.SHARED_PREF_UNSENT_STATS_DATA, "");
        System.out.println("Unsent statistics: " + (unsent.isEmpty() ? "none" : unsent.split("<dict>").length - 1 + " records"));
        File skyrail = new File(Environment.getExternalStorageDirectory(), "Skyrail");
        try (Stream<Path> files = Files.walk(skyrail.toPath())) {
            System.out.println("External storage " + skyrail + ": " + files.filter(Files::isRegularFile).count() + " files");
        } catch (IOException e) {
            System.out.println("External storage " + skyrail + ": none");
        }
    }

    /**
     * Lets the screen settle (the splash's delay, background tasks) and moves on to each screen it
     * opens, printing every one.
     */
    private void show(Activity activity) throws Exception {
        current = activity;
        while (true) {
            // Settled once no background task runs and its texts have stayed the same for three
            // seconds (a minute at most).
            String before = "";
            for (int still = 0, step = 0; still < 30 && step < 600 && shadowOf(current).peekNextStartedActivity() == null; step++) {
                WebView page = findWebView(current.getWindow().getDecorView());
                if (page != null && shadowOf(page).getWebViewClient() != null && (shadowOf(page).getLastLoadedUrl() != null
                        || shadowOf(page).getLastLoadDataWithBaseURL() != null) && pagesFinished.add(page)) {
                    // The WebView's part: the screen's page has loaded.
                    shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Host.completeDownloads();
                runStartedServices();
                Thread.sleep(20);
                String now = texts(current.getWindow().getDecorView(), new StringBuilder()).toString();
                boolean working = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
                still = now.equals(before) && !working ? still + 1 : 0;
                before = now;
            }
            print(current);
            // Screens underneath that have finished are closed too.
            for (Activity screen : new ArrayList<>(screens.keySet())) {
                if (screen != current) {
                    close(screen);
                }
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null && current.isFinishing()) {
                // Back to the screen underneath, if there is one.
                close(current);
                if (screens.isEmpty()) {
                    return;
                }
                current = new ArrayList<>(screens.keySet()).get(screens.size() - 1);
                bringBack(current);
                continue;
            }
            if (next == null) {
                return;
            }
            if (next.getComponent() == null) {
                outside(next);
                continue;
            }
            openOver(next);
        }
    }

    /**
     * An intent for another app: the visitor allows a permission that is asked for; anything
     * else is printed.
     */
    private void outside(Intent intent) {
        ShadowActivity.PermissionsRequest asked = shadowOf(current).getLastRequestedPermission();
        if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            System.out.println("> allow " + String.join(", ", asked.requestedPermissions));
            shadowOf(current.getApplication()).grantPermissions(asked.requestedPermissions);
            // Answered as the system does, so the screen may ask again later.
            Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.requestedPermissions.length]);
            ReflectionHelpers.callInstanceMethod(Activity.class, current, "dispatchActivityResult",
                    ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, asked.requestCode),
                    ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer), ClassParameter.from(String.class, "permissions"));
        } else {
            System.out.println("> opens " + ReflectionHelpers.callInstanceMethod(intent, "toInsecureString"));
        }
    }

    private final Set<WebView> pagesFinished = new HashSet<>();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** The system's part: a service the app starts is created once and given each start command. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(current.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                System.out.println("> service " + intent.getComponent().getShortClassName() + " runs");
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    private Toast lastToast;

    private void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Laid out on a phone-sized screen, so lists make their rows.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        System.out.print(texts(screen, new StringBuilder()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && owner(dialog) == activity) {
            System.out.print("  Dialog:\n" + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
        }
    }

    private static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** The view and every view inside it, each before the views it holds. */
    private static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The name of the item whose thumbnail the view is, or null. */
    private static String thumbnailName(View view) {
        Object item = view.getTag(R.id.GLIDE_ELOCKER_ITEM_TAG);
        return item instanceof ElockerItem ? ((ElockerItem) item).getName(true) : null;
    }

    private static AdapterView<?> findList(View view, boolean inDrawer) {
        return (AdapterView<?>) views(view, new ArrayList<>()).stream()
                .filter(found -> found instanceof AdapterView && (found.getParent() instanceof DrawerLayout) == inDrawer)
                .findFirst().orElse(null);
    }

    private static WebView findWebView(View view) {
        return (WebView) views(view, new ArrayList<>()).stream().filter(found -> found instanceof WebView).findFirst().orElse(null);
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() == View.GONE) {
            return out;
        }
        if (view.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                && !((DrawerLayout) view.getParent()).isDrawerOpen(view)) {
            return out;
        }
        if (view instanceof WebView) {
            ShadowWebView shown = shadowOf((WebView) view);
            if (shown.getLastLoadedUrl() == null && shown.getLastLoadDataWithBaseURL() != null) {
                // A page loaded from data: its text, each link followed by its URL.
                SpannableStringBuilder page = new SpannableStringBuilder(Html.fromHtml(shown.getLastLoadDataWithBaseURL().data, Html.FROM_HTML_MODE_COMPACT));
                for (URLSpan link : page.getSpans(0, page.length(), URLSpan.class)) {
                    page.insert(page.getSpanEnd(link), " <" + link.getURL() + ">");
                }
                out.append("  [page] ").append(page.toString().trim().replace("\n", "\n  ")).append("\n");
            } else {
                String url = String.valueOf(shown.getLastLoadedUrl());
                out.append("  [page ").append(url.length() > 100 ? url.substring(0, 100) + "…" : url).append("]\n");
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().replace("\n", "\n  ")).append("\n");
        } else if (thumbnailName(view) != null) {
            out.append("  [").append(thumbnailName(view)).append("]\n");
        } else if (view.getContentDescription() != null) {
            out.append("  [").append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
