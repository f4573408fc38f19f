/*
 * Exposes native actions to JavaScript running in a WebView. Each annotated method forwards to
 * MainActivity when the stored context is one, and otherwise does nothing. WebView calls these
 * methods on a background thread, not on the UI thread.
 */
package com.aldanor.widererp;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebAppInterface {
    Context ctx;

    WebAppInterface(Context c) {
        ctx = c;
    }

    @JavascriptInterface
    public void print(String html) {
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).printHtmlContent(html);
        }
    }

    @JavascriptInterface
    public void printJson(String json) {
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).printJsonContent(json);
        }
    }

    /**
     * Calls the same printJsonContent as printJson; the only difference is that the payload is
     * logged first.
     */
    @JavascriptInterface
    public void printPOS(String json) {
        Log.d("WebAppInterface", "printPOS called: " + json);
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).printJsonContent(json);
        }
    }

    @JavascriptInterface
    public void scanBarcode() {
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).startBarcodeScanner();
        }
    }

    @JavascriptInterface
    public void updateCustomerDisplay(String json) {
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).updateCustomerDisplayContent(json);
        }
    }

    @JavascriptInterface
    public void startKitchenAlarm() {
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).startKitchenAlarm();
        }
    }

    @JavascriptInterface
    public void stopKitchenAlarm() {
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).stopKitchenAlarm();
        }
    }

    @JavascriptInterface
    public void readWeight() {
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).readScaleWeight();
        }
    }

    @JavascriptInterface
    public void startVoiceRecognition() {
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).startVoiceAssist();
        }
    }

    @JavascriptInterface
    public void startKioskMode() {
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).startKioskMode();
        }
    }

    @JavascriptInterface
    public void stopKioskMode() {
        if (ctx instanceof MainActivity) {
            ((MainActivity) ctx).stopKioskMode();
        }
    }

    /**
     * Also requires a MainActivity context, but sends the content to the shared PrinterManager
     * instead of to the activity.
     */
    @JavascriptInterface
    public void printUsb(String content) {
        if (ctx instanceof MainActivity) {
            PrinterManager.getInstance().printUsb(ctx, content);
        }
    }
}
