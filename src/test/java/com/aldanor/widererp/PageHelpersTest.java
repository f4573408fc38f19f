/*
 * Robolectric tests that launch MainActivity with an ERP URL stored and call WebAppInterface
 * methods through TestSupport.bridge. Each test then checks the last JavaScript the WebView
 * evaluated or the Android state the call changed. Activity results for barcode and voice are
 * delivered by hand through the activity shadow. The scale test uses RecordingUsbConnection, whose
 * static fields supply the bytes read and record the line coding written. setUp calls
 * TestSupport.newProcess before storing the URL and launching the activity.
 */
package com.aldanor.widererp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbEndpoint;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldanor.widererp.TestSupport.RecordingUsbConnection;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 9 to 14, each called as the ERP page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbConnection.class)
public class PageHelpersTest {
    private Activity main;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // commit writes synchronously, so the URL is stored before the launch; without a URL,
        // onCreate would open the settings screen.
        TestSupport.context().getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.KEY_ERP_URL, "https://erp.example/pos").commit();
        main = TestSupport.launch().get();
        webView = TestSupport.webView(main);
    }

    private String lastJavascript() {
        // Null until some call has reached callPage.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void aScannedBarcodeReachesThePage() throws Exception {
        TestSupport.bridge(main, WebAppInterface::scanBarcode);
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // A cancelled scan carries no contents, so no JavaScript is evaluated.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent());
        TestSupport.idle();
        assertNull(lastJavascript());

        TestSupport.bridge(main, WebAppInterface::scanBarcode);
        scan = shadowOf(main).getNextStartedActivityForResult();
        // The scanner puts the code in the Intents.Scan.RESULT extra, and callPage quotes it as a
        // JSON string.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "8901234567890"));
        TestSupport.idle();
        assertEquals("onBarcodeScanned(\"8901234567890\")", lastJavascript());
    }

    @Test
    public void theCustomerDisplayShowsAndUpdatesOnTheSecondScreen() throws Exception {
        // Adds an external display for the presentation lookup in updateCustomerDisplayContent to
        // find.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);

        TestSupport.bridge(main, b -> b.updateCustomerDisplay("{\"welcome_text\":\"Hello\",\"message\":\"2 items\",\"total\":\"250.00\"}"));
        Dialog presentation = ShadowDialog.getLatestDialog();
        assertTrue(presentation instanceof CustomerPresentation);
        assertTrue(presentation.isShowing());
        assertEquals("Hello", ((TextView) presentation.findViewById(R.id.tv_welcome)).getText().toString());
        assertEquals("Total: 250.00", ((TextView) presentation.findViewById(R.id.tv_cart_total)).getText().toString());
        assertEquals(View.VISIBLE, presentation.findViewById(R.id.layout_cart_summary).getVisibility());

        // A second update reuses the same presentation; the asserts expect the earlier welcome
        // text to stay and the cart summary to hide once no total is sent.
        TestSupport.bridge(main, b -> b.updateCustomerDisplay("{\"message\":\"Thank you\"}"));
        assertSame(presentation, ShadowDialog.getLatestDialog());
        assertEquals("Thank you", ((TextView) presentation.findViewById(R.id.tv_message)).getText().toString());
        assertEquals("Hello", ((TextView) presentation.findViewById(R.id.tv_welcome)).getText().toString());
        assertEquals(View.GONE, presentation.findViewById(R.id.layout_cart_summary).getVisibility());
    }

    @Test
    public void withoutASecondScreenNothingIsShown() throws Exception {
        // No display was added, so updateCustomerDisplayContent returns before creating a
        // presentation.
        TestSupport.bridge(main, b -> b.updateCustomerDisplay("{\"total\":\"250.00\"}"));

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theKitchenAlarmLoopsUntilStopped() throws Exception {
        // Gives ShadowMediaPlayer a one-second media for the default alarm URI and sets the ring
        // stream volume before the alarm starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);

        TestSupport.bridge(main, WebAppInterface::startKitchenAlarm);
        Ringtone alarm = kitchenAlarm();
        assertTrue(alarm.isPlaying());
        assertTrue(alarm.isLooping());

        // Starting again while the alarm plays must keep the same Ringtone.
        TestSupport.bridge(main, WebAppInterface::startKitchenAlarm);
        assertSame(alarm, kitchenAlarm());

        TestSupport.bridge(main, WebAppInterface::stopKitchenAlarm);
        assertFalse(alarm.isPlaying());
    }

    /**
     * Reads the private field by reflection, since MainActivity has no getter for it.
     */
    private Ringtone kitchenAlarm() throws Exception {
        Field field = MainActivity.class.getDeclaredField("kitchenAlarm");
        field.setAccessible(true);
        return (Ringtone) field.get(main);
    }

    @Test
    public void theScaleWeightReachesThePage() throws Exception {
        TestSupport.bridge(main, WebAppInterface::readWeight);
        // The reply can arrive later, so the test polls until the expected call; with no USB
        // device attached, the page gets the No Scale Connected error.
        TestSupport.waitFor("the scale error", () -> "onScaleError(\"No Scale Connected\")".equals(lastJavascript()));

        // Attaches a USB device whose traffic goes through RecordingUsbConnection.
        TestSupport.usbDevice("/dev/bus/usb/001/004", 0x2341, 0x0043, new int[]{2, 10},
                new UsbEndpoint[]{new UsbEndpoint(0x83, 3, 8, 10)},
                new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        // The reply line ST,GS,  12.345kg is expected to reach the page as the bare number 12.345.
        RecordingUsbConnection.incoming = "ST,GS,  12.345kg\r\n".getBytes(StandardCharsets.US_ASCII);

        TestSupport.bridge(main, WebAppInterface::readWeight);

        TestSupport.waitFor("the weight", () -> "onWeightRead(\"12.345\")".equals(lastJavascript()));
        // The first four bytes are a little-endian baud rate, 0x2580 = 9600, followed by the stop
        // bits, parity and 8 data bits.
        assertTrue(Arrays.equals(new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, RecordingUsbConnection.lineCoding)); // 9600 8N1
    }

    @Test
    public void voiceInputReachesThePage() throws Exception {
        TestSupport.bridge(main, WebAppInterface::startVoiceRecognition);
        Intent voice = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());

        // The quotes in the first match test the escaping; the second match must be ignored.
        ArrayList<String> heard = new ArrayList<>(Arrays.asList("two \"masala\" teas", "two masala trees"));
        shadowOf(main).receiveResult(voice, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        TestSupport.idle();

        // Written with Java escapes; the page receives onVoiceResult("two \"masala\" teas").
        assertEquals("onVoiceResult(\"two \\\"masala\\\" teas\")", lastJavascript());
    }

    @Test
    public void kioskModeLocksAndUnlocksTheTask() throws Exception {
        ActivityManager activityManager = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);

        TestSupport.bridge(main, WebAppInterface::startKioskMode);
        // Any state other than LOCK_TASK_MODE_NONE counts as locked.
        assertTrue(activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);

        TestSupport.bridge(main, WebAppInterface::stopKioskMode);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.getLockTaskModeState());
    }
}
