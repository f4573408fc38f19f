package com.aldanor.widererp;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Keeps one WebView for the whole process, built on the application context so it holds no
 * activity. Settings are applied only on first creation, and later calls ignore the context they
 * pass.
 */
public class WebViewManager {

    private static WebView webView;

    public static WebView get(Context context) {

        if (webView == null) {

            webView = new WebView(context.getApplicationContext());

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

        return webView;
    }
}
