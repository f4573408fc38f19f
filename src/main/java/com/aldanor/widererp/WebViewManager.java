package com.aldanor.widererp;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Keeps one WebView for the whole process. Its context wraps the activity of the latest call, so
 * popups that the page opens get that activity's window. Settings are applied only on first
 * creation.
 */
public class WebViewManager {

    private static WebView webView;

    public static WebView get(Context context) {

        if (webView == null) {

            webView = new WebView(new MutableContextWrapper(context));

            WebSettings s = webView.getSettings();

            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);

            s.setCacheMode(WebSettings.LOAD_DEFAULT);

            s.setAllowFileAccess(true);
            s.setAllowContentAccess(true);

            s.setRenderPriority(WebSettings.RenderPriority.HIGH);

            webView.setBackgroundColor(Color.WHITE);
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

            s.setMediaPlaybackRequiresUserGesture(false);
            // HTTPS pages cannot load HTTP subresources.
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        ((MutableContextWrapper) webView.getContext()).setBaseContext(context);

        return webView;
    }
}
