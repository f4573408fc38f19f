package com.aldanor.widererp;

import static com.aldanor.widererp.PrinterConfig.ConnectionType.USB;
import static com.aldanor.widererp.PrinterConfig.ConnectionType.WIFI;
import static com.aldanor.widererp.PrinterConfig.PaperSize.SIZE_2_INCH;
import static com.aldanor.widererp.PrinterConfig.PaperSize.SIZE_3_INCH;
import static com.aldanor.widererp.PrinterConfig.PaperSize.SIZE_A4;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.aldanor.widererp.TestSupport.FakePrinter;
import com.aldanor.widererp.TestSupport.RecordingUsbConnection;
import com.aldanor.widererp.data.PrintJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;

/** Jobs 2 to 7: from the page's bridge or the settings screen to the bytes a printer receives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingUsbConnection.class, PrintingTest.CapturingPrintManager.class})
public class PrintingTest {
    static final String BILL = "{\"model\":\"SALE\",\"companyName\":\"Corner Mart\",\"billNo\":\"B-17\","
            + "\"items\":[{\"name\":\"Tea\",\"qty\":\"2\",\"uom\":\"pc\",\"rate\":\"10.00\",\"amount\":\"20.00\"}],"
            + "\"grandTotal\":\"20.00\",\"qrCode\":\"upi://pay?pa=shop\"}";
    private static final byte[] CUT = {0x1D, 'V', 1};
    private static final byte[] DRAWER_KICK = {0x1B, 'p', 0, 0x19, (byte) 0xFA};
    private static final byte[] RASTER_IMAGE = {0x1D, 'v', '0', 0};

    private final FakePrinter billPrinter;
    private final FakePrinter kitchenPrinter;
    private Activity main;

    public PrintingTest() throws Exception {
        billPrinter = new FakePrinter();
        kitchenPrinter = new FakePrinter();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        CapturingPrintManager.adapter = null;
        TestSupport.context().getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.KEY_ERP_URL, "https://erp.example/pos").commit();
        main = TestSupport.launch().get();
    }

    @After
    public void tearDown() throws Exception {
        billPrinter.close();
        kitchenPrinter.close();
    }

    @Test
    public void printHtmlSendsThePageTextToTheBillPrinter() throws Exception {
        TestSupport.printer(PrinterManager.KEY_BILL, WIFI, SIZE_3_INCH, billPrinter.address());

        TestSupport.bridge(main, b -> b.print("<h1>Corner Mart</h1><table><tr><td>Tea</td><td>20.00</td></tr></table><p>Thank you, visit again</p><p>Total <b>20.00</b></p>"));

        String printed = billPrinter.waitForJob();
        assertTrue(printed, printed.contains("Corner Mart"));
        assertTrue(printed, printed.matches("(?s).*\nTea {40}20\\.00\n.*")); // 48 characters a line
        assertTrue(printed, printed.contains("Thank you, visit again\n"));
        assertTrue(printed, printed.contains("Total \u001bE\u000120.00")); // text beside a bold part
    }

    @Test
    public void printJsonLaysOutTheBillForThatPrinterAndCuts() throws Exception {
        TestSupport.printer(PrinterManager.KEY_BILL, WIFI, SIZE_2_INCH, billPrinter.address()).setAutoBack(true);
        shadowOf(TestSupport.webView(main)).pushEntryToHistory("https://erp.example/pos");
        shadowOf(TestSupport.webView(main)).pushEntryToHistory("https://erp.example/pos/bill");

        TestSupport.bridge(main, b -> b.printJson(BILL));

        String printed = billPrinter.waitForJob();
        assertTrue(printed, printed.contains("\nItem Name/Qty UOM Rate    Amount\n")); // 32 characters
        assertTrue(printed, printed.contains("Bill No: B-17"));
        assertTrue(printed, printed.contains("\u001d(k\u0014\u00001P0upi://pay?pa=shop\u001d(k\u0003\u00001Q0")); // QR store, print
        assertTrue(printed.endsWith(TestSupport.text(CUT)));
        TestSupport.waitFor("the page to go back", () -> shadowOf(TestSupport.webView(main)).getGoBackInvocations() == 1);
        assertEquals(0, kitchenPrinter.jobs());
    }

    @Test
    public void kitchenTicketsGoToTheKitchenPrinterWithoutPrices() throws Exception {
        TestSupport.printer(PrinterManager.KEY_BILL, WIFI, SIZE_2_INCH, billPrinter.address());
        TestSupport.printer(PrinterManager.KEY_KOT, WIFI, SIZE_2_INCH, kitchenPrinter.address());

        TestSupport.bridge(main, b -> b.printPOS(BILL.replace("SALE", "KOT")));

        String printed = kitchenPrinter.waitForJob();
        assertTrue(printed, printed.contains("KOT BILL"));
        assertTrue(printed, printed.contains("Tea"));
        assertFalse(printed, printed.contains("20.00"));
        assertEquals(0, billPrinter.jobs());
        assertEquals(0, shadowOf(TestSupport.webView(main)).getGoBackInvocations());
    }

    @Test
    public void badJsonShowsAToastAndPrintsNothing() throws Exception {
        TestSupport.printer(PrinterManager.KEY_BILL, WIFI, SIZE_2_INCH, billPrinter.address());

        TestSupport.bridge(main, b -> b.printJson("{\"items\": [oops"));

        assertEquals("Invalid print data", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(0, billPrinter.jobs());
    }

    @Test
    public void anA4BillGoesToThePrintService() throws Exception {
        TestSupport.printer(PrinterManager.KEY_BILL, WIFI, SIZE_A4, billPrinter.address());
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < 25; i++) {
            items.append(i == 0 ? "" : ",").append("{\"name\":\"Item ").append(i).append("\",\"qty\":\"1\",\"rate\":\"1\",\"amount\":\"1\"}");
        }

        TestSupport.bridge(main, b -> b.printJson("{\"billNo\":\"A-1\",\"items\":[" + items + "]}"));

        PrintDocumentAdapter adapter = CapturingPrintManager.adapter;
        assertTrue(adapter instanceof A4InvoiceAdapter);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, CapturingPrintManager.attributes.getMediaSize());
        PrintDocumentInfo[] layout = new PrintDocumentInfo[1];
        PrintAttributes page = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        adapter.onLayout(null, page, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                layout[0] = info;
            }
        }, new Bundle());
        assertEquals(2, layout[0].getPageCount());
        assertEquals("invoice_A-1.pdf", layout[0].getName());
        Thread.sleep(300);
        assertEquals(0, billPrinter.jobs());
    }

    @Test
    public void printUsbWritesTheTextToTheUsbPrinter() throws Exception {
        UsbDevice scale = TestSupport.usbDevice("/dev/bus/usb/001/006", 0x2341, 0x0043, new int[]{2, 10},
                new UsbEndpoint[]{new UsbEndpoint(0x83, 3, 8, 10)},
                new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        TestSupport.usbDevice("/dev/bus/usb/001/002", 0x0416, 0x5011, new int[]{7}, new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0)});
        UsbManager usbManager = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        assertEquals(scale, usbManager.getDeviceList().values().iterator().next()); // listed before the printer

        TestSupport.bridge(main, b -> b.printUsb("HELLO USB"));

        TestSupport.waitFor("USB bytes", () -> TestSupport.text(RecordingUsbConnection.writtenTo(0x01)).contains("HELLO USB"));
        assertEquals(0, RecordingUsbConnection.writtenTo(0x02).length);
    }

    @Test
    public void aUsbPrinterWithoutPermissionIsAskedForItByThisApp() throws Exception {
        UsbDevice printer = TestSupport.usbDevice("/dev/bus/usb/001/002", 0x0416, 0x5011, new int[]{7}, new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0)});
        shadowOf((UsbManager) main.getSystemService(Context.USB_SERVICE)).revokePermission(printer, main.getPackageName());
        TestSupport.printer(PrinterManager.KEY_BILL, USB, SIZE_2_INCH, "USB:0416:5011");

        TestSupport.bridge(main, b -> b.print("<h3>Needs permission</h3>"));

        assertEquals("Requesting USB Permission...", ShadowToast.getTextOfLatestToast());
        Intent answer = new Intent("com.aldanor.widererp.USB_PERMISSION").setPackage(main.getPackageName());
        assertNotNull(PendingIntent.getBroadcast(main, 0, answer, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
    }

    @Test
    public void aBitmapReachesTheBillPrinterAsARasterImage() throws Exception {
        TestSupport.printer(PrinterManager.KEY_BILL, WIFI, SIZE_2_INCH, billPrinter.address());
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);

        PrinterManager.getInstance().print(main, bitmap);

        billPrinter.waitForJob();
        assertTrue(TestSupport.contains(billPrinter.bytes(), new byte[]{0x1D, 'v', '0', 0, 2, 0, 2, 0, -1, -1, -1, -1}));
    }

    @Test
    public void anUnreachablePrinterQueuesTheJob() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestSupport.printer(PrinterManager.KEY_BILL, WIFI, SIZE_2_INCH, "127.0.0.1:" + closedPort);

        TestSupport.bridge(main, b -> b.print("<h3>Queued text</h3>"));

        Button pending = main.findViewById(R.id.fab_pending_prints);
        TestSupport.waitFor("the queued count", () -> pending.getText().toString().equals("Pending prints: 1"));
        List<PrintJob> jobs = PrintQueueManager.getInstance().getPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals("PENDING", jobs.get(0).status);
        assertTrue(jobs.get(0).content.contains("Queued text"));
        TestSupport.waitFor("the toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Job saved to queue"));
    }

    @Test
    public void printerSettingsAreSavedPerRoleAndShownAgain() throws Exception {
        main.findViewById(R.id.fab_settings).performClick();
        PrinterSettingsActivity settings = TestSupport.open(PrinterSettingsActivity.class, shadowOf(main).getNextStartedActivity());
        ((Spinner) settings.findViewById(R.id.spinner_printer_role)).setSelection(1); // KOT
        TestSupport.idle();
        ((Spinner) settings.findViewById(R.id.spinner_connection_type)).setSelection(WIFI.ordinal());
        ((Spinner) settings.findViewById(R.id.spinner_paper_size)).setSelection(SIZE_3_INCH.ordinal());
        TestSupport.idle();
        ((RadioButton) settings.findViewById(R.id.rb_font_condensed)).performClick();
        ((CheckBox) settings.findViewById(R.id.cb_auto_cut)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.cb_open_drawer)).setChecked(true);
        settings.findViewById(R.id.btn_scan_devices).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText(kitchenPrinter.address());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        PrinterConfig saved = PrinterManager.getInstance().getConfig(main, PrinterManager.KEY_KOT);
        assertEquals(WIFI, saved.getConnectionType());
        assertEquals(kitchenPrinter.address(), saved.getDeviceIdentifier());
        assertEquals(SIZE_3_INCH, saved.getPaperSize());
        assertEquals(PrinterConfig.FontType.FONT_CONDENSED, saved.getFontType());
        assertFalse(saved.isAutoCut());
        assertTrue(saved.isOpenDrawer());
        assertEquals(null, PrinterManager.getInstance().getConfig(main, PrinterManager.KEY_BILL));

        TestSupport.newProcess();
        PrinterSettingsActivity again = TestSupport.open(PrinterSettingsActivity.class,
                new android.content.Intent(main, PrinterSettingsActivity.class));
        ((Spinner) again.findViewById(R.id.spinner_printer_role)).setSelection(1);
        TestSupport.idle();
        assertEquals(WIFI, ((Spinner) again.findViewById(R.id.spinner_connection_type)).getSelectedItem());
        assertEquals(SIZE_3_INCH, ((Spinner) again.findViewById(R.id.spinner_paper_size)).getSelectedItem());
        assertTrue(((RadioButton) again.findViewById(R.id.rb_font_condensed)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cb_auto_cut)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_open_drawer)).isChecked());
        assertEquals(kitchenPrinter.address(), PrinterManager.getInstance().getConfig(main, PrinterManager.KEY_KOT).getDeviceIdentifier());
    }

    @Test
    public void openDrawerSendsTheKickBeforeTheBill() throws Exception {
        TestSupport.printer(PrinterManager.KEY_BILL, WIFI, SIZE_2_INCH, billPrinter.address()).setOpenDrawer(true);

        TestSupport.bridge(main, b -> b.printJson(BILL));

        billPrinter.waitForJob();
        String printed = TestSupport.text(billPrinter.bytes());
        assertTrue(printed.indexOf(TestSupport.text(DRAWER_KICK)) >= 0);
        assertTrue(printed.indexOf(TestSupport.text(DRAWER_KICK)) < printed.indexOf("Corner Mart"));
    }

    @Test
    public void aBase64LogoPrintsAsAnImage() throws Exception {
        TestSupport.printer(PrinterManager.KEY_BILL, WIFI, SIZE_2_INCH, billPrinter.address());
        String logo = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAABCAAAAADGa7CfAAAAC0lEQVR42mNggAIAAAkAAWj2z04AAAAASUVORK5CYII=";

        TestSupport.bridge(main, b -> b.printJson(BILL.replace("{\"model\"", "{\"companyLogo\":\"" + logo + "\",\"model\"")));

        String printed = billPrinter.waitForJob();
        assertTrue(TestSupport.contains(billPrinter.bytes(), RASTER_IMAGE));
        assertFalse(printed, printed.contains("base64img"));
        assertFalse(printed, printed.contains(logo));
    }

    @Test
    public void aUsbPrinterChosenInSettingsIsTheOneThatPrints() throws Exception {
        UsbDevice first = TestSupport.usbDevice("/dev/bus/usb/001/002", 0x0416, 0x5011, new int[]{7}, new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0)});
        UsbDevice second = TestSupport.usbDevice("/dev/bus/usb/001/003", 0x04B8, 0x0E15, new int[]{7}, new UsbEndpoint[]{new UsbEndpoint(0x02, 2, 64, 0)});
        UsbManager usbManager = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        // Not the device that a printer without a saved id falls back to.
        UsbDevice chosen = usbManager.getDeviceList().values().iterator().next() == first ? second : first;
        int chosenEndpoint = chosen == first ? 0x01 : 0x02;
        main.findViewById(R.id.fab_settings).performClick();
        PrinterSettingsActivity settings = TestSupport.open(PrinterSettingsActivity.class, shadowOf(main).getNextStartedActivity());
        ((Spinner) settings.findViewById(R.id.spinner_connection_type)).setSelection(USB.ordinal());
        TestSupport.idle();
        settings.findViewById(R.id.btn_scan_devices).performClick();
        RecyclerView devices = settings.findViewById(R.id.recycler_devices);
        TestSupport.idle();
        assertEquals(2, devices.getAdapter().getItemCount());
        devices.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(String.format("USB:%04X:%04X", chosen.getVendorId(), chosen.getProductId()),
                PrinterManager.getInstance().getConfig(main, PrinterManager.KEY_BILL).getDeviceIdentifier());

        TestSupport.bridge(main, b -> b.print("<h3>To the chosen one</h3>"));

        TestSupport.waitFor("USB bytes", () -> TestSupport.text(RecordingUsbConnection.writtenTo(chosenEndpoint)).contains("To the chosen one"));
        assertEquals(0, RecordingUsbConnection.writtenTo(chosenEndpoint ^ 0x03).length);
    }

    @Test
    public void aBluetoothPrinterGetsTheJobOverRfcomm() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        String address = "00:11:22:33:44:55";
        // Robolectric hands every caller the same socket.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                InputStream in = shadowOf(socket).getOutputStreamSink();
                for (int b; (b = in.read()) >= 0; ) {
                    synchronized (received) {
                        received.write(b);
                    }
                }
            } catch (IOException closed) {
                // the job is over
            }
        });
        reader.setDaemon(true);
        reader.start();
        TestSupport.printer(PrinterManager.KEY_BILL, PrinterConfig.ConnectionType.BLUETOOTH, SIZE_2_INCH, address);

        TestSupport.bridge(main, b -> b.print("<h3>Over the air</h3>"));

        TestSupport.waitFor("Bluetooth bytes", () -> {
            synchronized (received) {
                return TestSupport.text(received.toByteArray()).contains("Over the air");
            }
        });
    }

    /** Robolectric has no print service: this keeps what the app hands to it. */
    @Implements(PrintManager.class)
    public static class CapturingPrintManager {
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;

        @Implementation
        protected android.print.PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
            adapter = documentAdapter;
            attributes = printAttributes;
            return null;
        }
    }
}
