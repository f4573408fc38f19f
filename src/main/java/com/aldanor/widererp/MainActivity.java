/*
 * Hosts the ERP page and turns page requests into device work: printing, barcode and voice input,
 * a second-screen customer display, a looping alarm, scale reads and screen pinning. onCreate
 * moves the process-wide WebView from WebViewManager into this activity's layout. onResume loads
 * the URL that PrinterSettingsActivity saved under PREF_NAME and KEY_ERP_URL. Answers go back
 * through callPage, which names a page function and passes it one JSON-quoted string. The
 * presentation and ringtone fields last across calls, are created on first use and are released in
 * onDestroy.
 */
package com.aldanor.widererp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.aldanor.widererp.data.PrintData;
import com.aldanor.widererp.templates.TemplateConfig;
import com.aldanor.widererp.templates.TemplateManager;
import com.aldanor.widererp.templates.TemplateRegistry;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;

/**
 * The launcher: shows the ERP page in the shared WebView and serves the page's "Android" bridge
 * (WebAppInterface). Bridge calls arrive on a background thread, so each one does its work on the
 * UI thread, and results go back to the page as JavaScript calls.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Preference file and key shared with PrinterSettingsActivity, which writes the URL that
     * getErpUrl reads.
     */
    public static final String PREF_NAME = "AppPrefs";
    public static final String KEY_ERP_URL = "erp_url";

    private final Gson gson = new Gson();
    private WebView webView;
    private Button btnPendingPrints;
    private CustomerPresentation customerPresentation;
    private Ringtone kitchenAlarm;

    /**
     * Registered as a field initializer because a result launcher has to be registered before the
     * activity reaches STARTED. A cancelled scan returns null contents, so the page gets no call
     * at all rather than an empty string.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher = registerForActivityResult(
            new ScanContract(), result -> {
                if (result.getContents() != null) {
                    callPage("onBarcodeScanned", result.getContents());
                }
            });

    /**
     * Only the first entry of the recognizer's list is sent; a cancelled or empty result sends
     * nothing.
     */
    private final ActivityResultLauncher<Intent> voiceLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (matches != null && !matches.isEmpty()) {
                    callPage("onVoiceResult", matches.get(0));
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup root = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        webView = WebViewManager.get(this);
        // The shared WebView may still sit in an earlier activity's layout. A view can have only
        // one parent, so adding it without detaching it first would throw IllegalStateException.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.setId(R.id.webview);
        // A plain WebViewClient keeps the links the page follows inside this WebView instead of
        // handing them to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        // Index 0 places the WebView first in the root, so it is drawn beneath the layout's own
        // views, such as the two buttons looked up below.
        root.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        btnPendingPrints = findViewById(R.id.fab_pending_prints);
        btnPendingPrints.setOnClickListener(v -> startActivity(new Intent(this, PrintQueueActivity.class)));
        findViewById(R.id.fab_settings).setOnClickListener(v -> startActivity(new Intent(this, PrinterSettingsActivity.class)));

        // With no URL saved yet, the settings screen opens at once; when it closes, onResume finds
        // the newly saved URL and loads it.
        if (getErpUrl().isEmpty()) {
            startActivity(new Intent(this, PrinterSettingsActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads the saved page once, and again after the settings screen has changed it. The
        // shared WebView's tag holds the URL it was given, so a new activity keeps the open page.
        String url = getErpUrl();
        if (!url.isEmpty() && !url.equals(webView.getTag())) {
            webView.setTag(url);
            webView.loadUrl(url);
        }
        // Refreshed on every resume, so the count is current after returning from the queue or
        // settings screens.
        refreshPendingPrintCount();
    }

    @Override
    protected void onDestroy() {
        // A shown presentation window and a looping alarm would outlive the activity if left
        // running.
        if (customerPresentation != null) {
            customerPresentation.dismiss();
        }
        if (kitchenAlarm != null) {
            kitchenAlarm.stop();
        }
        super.onDestroy();
    }

    /**
     * Returns the empty string, never null, when nothing is saved; callers test isEmpty.
     */
    private String getErpUrl() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ERP_URL, "");
    }

    /** Calls window.function(value) on the page, the value quoted as a JSON string. */
    private void callPage(String function, String value) {
        // Gson escapes the value, so text with quotes, such as two "masala" teas, reaches the page
        // as a valid string literal; evaluateJavascript must run on the UI thread.
        runOnUiThread(() -> webView.evaluateJavascript(function + "(" + gson.toJson(value) + ")", null));
    }

    public void refreshPendingPrintCount() {
        // The count is read on the calling thread and only the text change is posted, so this can
        // be called from any thread.
        int count = PrintQueueManager.getInstance().getPendingJobCount();
        runOnUiThread(() -> btnPendingPrints.setText("Pending prints: " + count));
    }

    public void printHtmlContent(String html) {
        // The HTML is turned into ESC/POS text and is always sent to the bill printer, whatever
        // its content.
        runOnUiThread(() -> PrinterManager.getInstance()
                .printText(this, HtmlToEscPosParser.parse(html), PrinterManager.KEY_BILL));
    }

    public void printJsonContent(String json) {
        runOnUiThread(() -> {
            PrintData data;
            try {
                // Gson returns null for empty input and throws JsonParseException for malformed
                // JSON; both end in the same toast.
                data = gson.fromJson(json, PrintData.class);
            } catch (JsonParseException e) {
                data = null;
            }
            if (data == null) {
                Toast.makeText(this, "Invalid print data", Toast.LENGTH_LONG).show();
                return;
            }
            // The model picks the printer role case-insensitively: "kot" or "Order" goes to the
            // kitchen printer, and any other value, null included, goes to the bill printer.
            boolean isKot = "KOT".equalsIgnoreCase(data.getModel()) || "ORDER".equalsIgnoreCase(data.getModel());
            String printerKey = isKot ? PrinterManager.KEY_KOT : PrinterManager.KEY_BILL;
            PrinterManager printerManager = PrinterManager.getInstance();
            PrinterConfig printer = printerManager.getConfig(this, printerKey);

            // A role set to A4 or A5 paper prints through Android's print framework with
            // A4InvoiceAdapter and never reaches the receipt template path below.
            if (printer != null && (printer.getPaperSize() == PrinterConfig.PaperSize.SIZE_A4
                    || printer.getPaperSize() == PrinterConfig.PaperSize.SIZE_A5)) {
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setMediaSize(printer.getPaperSize() == PrinterConfig.PaperSize.SIZE_A5
                                ? PrintAttributes.MediaSize.ISO_A5 : PrintAttributes.MediaSize.ISO_A4)
                        .build();
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                printManager.print("Invoice " + data.getBillNo(), new A4InvoiceAdapter(this, data), attributes);
                return;
            }

            TemplateConfig config = TemplateManager.getInstance().getConfig(this);
            // The receipt width comes from the chosen printer, so the template wraps text to that
            // printer's characters per line before rendering.
            config.setNbrCharactersPerLine(PrinterManager.getCharsPerLine(printer));
            String text = TemplateRegistry.getDefaultBillTemplate().renderEscPos(data, config);
            printerManager.printText(this, text, printerKey, (success, message) -> {
                // After a successful print with auto-back enabled, the page steps back one entry
                // in its history.
                if (success && printer.isAutoBack()) {
                    webView.goBack();
                }
            });
        });
    }

    public void startBarcodeScanner() {
        runOnUiThread(() -> barcodeLauncher.launch(new ScanOptions().setPrompt("Scan a barcode")));
    }

    public void updateCustomerDisplayContent(String json) {
        runOnUiThread(() -> {
            // Created on the first call only if a presentation display exists, using the first one
            // listed; without one the call does nothing and the next call looks again. Later calls
            // reuse the same presentation and only update its content.
            if (customerPresentation == null) {
                DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
                if (displays.length == 0) return;
                customerPresentation = new CustomerPresentation(this, displays[0]);
                customerPresentation.show();
            }
            customerPresentation.updateContent(json);
        });
    }

    public void startKitchenAlarm() {
        runOnUiThread(() -> {
            // A second start while the alarm plays keeps the current ringtone instead of layering
            // another; after a stop, a new Ringtone is fetched. getRingtone can return null, and
            // then nothing plays.
            if (kitchenAlarm != null && kitchenAlarm.isPlaying()) return;
            kitchenAlarm = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (kitchenAlarm == null) return;
            kitchenAlarm.setLooping(true);
            kitchenAlarm.play();
        });
    }

    public void stopKitchenAlarm() {
        runOnUiThread(() -> {
            if (kitchenAlarm != null) {
                kitchenAlarm.stop();
            }
        });
    }

    /**
     * Not posted to the UI thread itself: callPage posts both outcomes, so the callback may arrive
     * on any thread.
     */
    public void readScaleWeight() {
        ScaleManager.getInstance().readWeight(this, new ScaleManager.WeightCallback() {
            @Override
            public void onWeightRead(String weight) {
                callPage("onWeightRead", weight);
            }

            @Override
            public void onError(String error) {
                callPage("onScaleError", error);
            }
        });
    }

    public void startVoiceAssist() {
        runOnUiThread(() -> {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            try {
                voiceLauncher.launch(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Voice input is not available", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void startKioskMode() {
        // Lock task mode pins the app to the screen; like the other calls, it is posted to the UI
        // thread.
        runOnUiThread(this::startLockTask);
    }

    public void stopKioskMode() {
        runOnUiThread(this::stopLockTask);
    }
}
