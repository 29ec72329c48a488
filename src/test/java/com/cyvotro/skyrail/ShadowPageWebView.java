package com.cyvotro.skyrail;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's side of a WebView, which Robolectric doesn't run: every URL and script call the app
 * sends to the page is kept, in order.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    public final List<String> calls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        calls.add(url);
        super.loadUrl(url);
    }

    /** The calls whose text starts with the given script. */
    public List<String> callsTo(String script) {
        List<String> found = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith("javascript:" + script)) {
                found.add(call);
            }
        }
        return found;
    }
}
