/*
 * Plays the onboarding pages from the app's assets in a full-screen WebView. When the page's
 * script reports the last page, it routes on to the language picker or the main menu. JavaScript
 * and file access are enabled so the local HTML can run, and a JavaScriptInterface is registered
 * under the name "JSInterface" for the page to call. lastPageHit stores "introComplete", then
 * picks the next screen from the "synced" preference and whether the public data folder exists,
 * using NavDrawerBaseActivity's static navigation helpers.
 */
package com.cyvotro.skyrail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvotro.skyrail.download_manager.OfflineHelpers;
import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

import java.io.IOException;

public class OnboardingActivity extends Activity
{
    private static final String TAG = "OnboardingAct";

    private static final String BLANK = "about:blank";

    private Context context;

    public static final String INTENT_EXTRA_DOWNLOAD = "showDownload";
    OfflineHelpers offlineHelpers;

    public WebView webViewOnboarding = null;
    JavaScriptInterface JSInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LanguageHandler languageHandler = new LanguageHandler();

        languageHandler.setAppLanguage(this);

        setContentView(R.layout.activity_onboarding);
        hideSystemUI();

        context = this;
        offlineHelpers = new OfflineHelpers(this);

        if (getIntent().hasExtra(INTENT_EXTRA_DOWNLOAD))
        {
        }

        webViewOnboarding = findViewById(R.id.webViewOnboarding);
        // Kept invisible until onPageFinished, so the page is not shown half-rendered.
        webViewOnboarding.setVisibility(View.INVISIBLE);

        webViewOnboarding.setWebChromeClient(new WebChromeClient());
        webViewOnboarding.getSettings().setJavaScriptEnabled(true);
        webViewOnboarding.getSettings().setAllowFileAccess(true);
        webViewOnboarding.getSettings().setAllowContentAccess(true);
        webViewOnboarding.getSettings().setAllowFileAccessFromFileURLs(true);
        webViewOnboarding.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // Add the javascript interface linked to our code
        JSInterface = new JavaScriptInterface(this);
        // The page reaches the Java side as JSInterface.lastPageHit(); only methods annotated
        // @JavascriptInterface are exposed to it.
        webViewOnboarding.addJavascriptInterface(JSInterface, "JSInterface");

        WebViewClient webViewClient = new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                webViewOnboarding.setVisibility(View.VISIBLE);

                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        };

        webViewOnboarding.setWebViewClient(webViewClient);
        webViewOnboarding.loadUrl("file:///android_asset/skyrail-onboarding/index.html");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs or the app switcher, which can clear the immersive flags,
        // so they are applied again each time.
        if (hasFocus)
        {
            hideSystemUI();
        }
    }

    private void hideSystemUI()
    {
        View decorView = getWindow().getDecorView();
        // Immersive sticky hides the status and navigation bars. The LAYOUT flags lay content out
        // as if the bars were hidden, so it does not jump when they reappear.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Allows Javascript running in webViews to interact directly with Java objects
     */
    public class JavaScriptInterface
    {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c)
        {
            mContext = c;
        }

        /**
         * Called from the page's script on a WebView background thread, not the main thread.
         */
        @JavascriptInterface
        public void lastPageHit()
        {
            offlineHelpers.saveBooleanToSharedPrefs("introComplete", true);

            // The flag is read back from preferences just after being written; a false read
            // restarts onboarding.
            if (offlineHelpers.getBooleanFromSharedPrefs("introComplete", false))
            {
                if (!offlineHelpers.getBooleanFromSharedPrefs("synced", false))
                {
                    NavDrawerBaseActivity.goToLanguageActivity(context);
                }
                // Intro Complete and synced
                else
                {
                    // Being synced but having no public data folder also sends the user to the
                    // language picker.
                    if (!offlineHelpers.checkPublicDataFolderExists(""))
                    {
                        NavDrawerBaseActivity.goToLanguageActivity(context);
                    }
                    else
                    {
                        // Create the nomedia folder if it is not there
                        try
                        {
                            // An IOException here is only logged, and routing carries on.
                            offlineHelpers.disableMediaScan(context);
                        } catch(IOException e){
                            e.printStackTrace();
                        }
                        // Need to check that we do still have synced
                        if (offlineHelpers.getBooleanFromSharedPrefs("synced", false))
                        {
                            NavDrawerBaseActivity.goToMenuActivity(context);
                        } else {
                            NavDrawerBaseActivity.goToLanguageActivity(context);
                        }

                    }
                }
            }
            else
            {
                NavDrawerBaseActivity.goToOnboardingActivity(context);
            }
        }
    }
}
