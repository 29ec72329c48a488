package com.cyvotro.skyrail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvotro.skyrail.deployment_config.DeploymentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;

/**
 * The app's start (see the README): launches the manifest's launcher activity in Robolectric,
 * follows the screens it opens and prints each with its visible texts. Settings:
 * -Dserver=HOST:PORT points the app at a content server through the JVM's HTTP proxy, and
 * -Dtaps=ID,ID,... taps views by their resource id name, one after another; js:METHOD calls the
 * page's bridge (JSInterface) as the page's script would.
 * Not part of the test run: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    private Activity current;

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
        show(Robolectric.buildActivity(VideoSplashActivity.class, launch).setup().get());

        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("> tap " + tap);
            if (tap.startsWith("js:")) {
                // A call from the page's script to the app through its JSInterface bridge.
                Object bridge = shadowOf(findWebView(current.getWindow().getDecorView())).getJavascriptInterface("JSInterface");
                bridge.getClass().getMethod(tap.substring(3)).invoke(bridge);
                show(current);
                continue;
            }
            View view = current.findViewById(current.getResources().getIdentifier(tap, "id", current.getPackageName()));
            if (view == null) {
                System.out.println("  (no view " + tap + " on this screen)");
                continue;
            }
            view.performClick();
            show(current);
        }
    }

    /**
     * Lets the screen settle (the splash's delay, background tasks) and moves on to each screen it
     * opens, printing every one.
     */
    private void show(Activity activity) throws Exception {
        current = activity;
        while (true) {
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            print(current);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                return;
            }
            current = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(activity.getWindow().getDecorView());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  [page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
