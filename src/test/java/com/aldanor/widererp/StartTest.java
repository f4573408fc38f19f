/*
 * Each test starts the app through its launcher intent in a fresh process and checks the first
 * screen. With a saved ERP address, the main activity opens the database and starts with an empty
 * print queue. It loads that address in its WebView with the Android bridge attached, and its two
 * buttons open the settings and queue screens. With no address saved, nothing is loaded and the
 * settings screen starts by itself.
 */
package com.aldanor.widererp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Clears the app's static singletons so no state from an earlier test leaks into this one.
        TestSupport.newProcess();
    }

    @Test
    public void launcherOpensTheSavedErpPageWithTheBridge() throws Exception {
        // commit writes synchronously, so the address is stored before the launched activity reads
        // it.
        TestSupport.context().getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.KEY_ERP_URL, "https://erp.example/pos").commit();

        Activity main = TestSupport.launch().get();

        assertTrue(main instanceof MainActivity);
        assertTrue(MyApp.getDatabase().isOpen());
        assertEquals(0, PrintQueueManager.getInstance().getPendingJobCount());
        WebView webView = TestSupport.webView(main);
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebAppInterface);
        assertEquals("https://erp.example/pos", shadowOf(webView).getLastLoadedUrl());
        // Dropdowns and dialogs that the page opens need the activity's window.
        assertSame(main, ((ContextWrapper) webView.getContext()).getBaseContext());
        // Nothing else was started, so the settings screen is opened only when the address is
        // missing.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.fab_settings).performClick();
        TestSupport.open(PrinterSettingsActivity.class, shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.fab_pending_prints).performClick();
        TestSupport.open(PrintQueueActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withNoErpUrlTheSettingsScreenOpens() throws Exception {
        Activity main = TestSupport.launch().get();

        assertNull(shadowOf(TestSupport.webView(main)).getLastLoadedUrl());
        assertNotNull(TestSupport.open(PrinterSettingsActivity.class, shadowOf(main).getNextStartedActivity()));
    }
}
