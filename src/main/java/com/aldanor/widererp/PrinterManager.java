/*
 * Sends receipt text and images to ESC/POS printers over Bluetooth, TCP or USB, using named
 * configs stored as JSON in SharedPreferences and mirrored in an in-memory map. printText and
 * print check the config and USB permission on the caller's thread, then submit the job to a
 * single-thread executor, so jobs run one at a time in submission order. Each job runs
 * processPrintJob: ensureConnection builds or reuses the connection and EscPosPrinter held in the
 * cached fields, performPrint sends the data, and notifyResult reports on the main thread. Non-USB
 * connections are retried once and closed after every job, USB ones stay open across jobs, and
 * failed text jobs go to PrintQueueManager.
 */
package com.aldanor.widererp;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterManager {
    private static PrinterManager instance;

    private static final String PREF_NAME = "PrinterPrefs";
    public static final String KEY_BILL = "PrinterConfig_BILL";
    public static final String KEY_KOT = "PrinterConfig_KOT";
    public static final String KEY_LABEL = "PrinterConfig_LABEL";
    // A USB printer is saved as "USB:" + vendor and product id in this format.
    public static final String USB_ID_FORMAT = "%04X:%04X";

    /**
     * Per-key cache of loaded or saved configs; a key missing from preferences is not cached, so
     * later lookups read preferences again.
     */
    private final Map<String, PrinterConfig> configCache = new HashMap<>();

    /**
     * One worker thread, so jobs never overlap and the cached connection fields below are changed
     * by one job at a time.
     */
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();

    /**
     * Together these describe the currently open printer: ensureConnection sets all three,
     * closeCurrentConnection clears all three, and the USB reuse checks read them.
     */
    private EscPosPrinter cachedPrinter;
    private PrinterConfig cachedConfig;
    private DeviceConnection cachedConnection;

    private Gson gson = new Gson();

    private PrinterManager() {
    }

    /**
     * Creates the single shared instance on first use; synchronized so two first callers cannot
     * create two.
     */
    public static synchronized PrinterManager getInstance() {
        if (instance == null) {
            instance = new PrinterManager();
        }
        return instance;
    }

    // Load Config (with memory cache)
    public PrinterConfig getConfig(Context context, String key) {
        // 1. Check Memory Cache First
        if (configCache.containsKey(key)) {
            return configCache.get(key);
        }

        // 2. Fallback to SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A key that was never saved gives null and nothing is cached, so a later save is picked
        // up on the next call.
        String json = prefs.getString(key, null);
        if (json != null) {
            PrinterConfig config = gson.fromJson(json, PrinterConfig.class);
            configCache.put(key, config); // Cache for next time
            return config;
        }
        return null;
    }

    // Save Config (with memory cache)
    public void saveConfig(Context context, String key, PrinterConfig config) {
        // Update Cache
        configCache.put(key, config);

        // The cache is updated before the write and apply() persists asynchronously, so getConfig
        // returns the new config at once even if the disk write has not finished.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, gson.toJson(config));
        editor.apply(); // Background write
    }

    // Backward Compatibility
    public void loadConfig(Context context) {
        // Loads the bill config only to fill the cache, so the no-argument getConfig can return
        // it.
        getConfig(context, KEY_BILL);
    }

    public void saveConfig(Context context, PrinterConfig config) {
        saveConfig(context, KEY_BILL, config);
    }

    /**
     * Reads only the cache, never preferences, so it returns null until the bill config has been
     * loaded or saved in this process.
     */
    public PrinterConfig getConfig() {
        // Backward compatibility: returns only the cached bill config
        if (configCache.containsKey(KEY_BILL))
            return configCache.get(KEY_BILL);
        return null;
    }

    // Main API: Print Text
    public void printText(Context context, String textToPrint, String printerKey) {
        printText(context, textToPrint, printerKey, null);
    }

    /**
     * A null key means the bill printer. Validation runs on the calling thread and can show a
     * Toast directly, so this must be called from a thread with a Looper, normally the main
     * thread; only the print itself runs on the executor.
     */
    public void printText(Context context, String textToPrint, String printerKey, PrintCallback callback) {
        if (printerKey == null)
            printerKey = KEY_BILL;
        PrinterConfig config = getConfig(context, printerKey);

        // Whitespace-only text counts as empty, so for example "  \n" is rejected before any
        // connection is attempted.
        if (textToPrint == null || textToPrint.trim().isEmpty()) {
            Log.e("WiderERP_Print", "Nothing to print (textToPrint is null/empty)");
            if (callback != null)
                callback.onResult(false, "Empty print content");
            return;
        }

        // Returns false both for a missing config and for a USB device whose permission is being
        // requested, and the callback gets one message for both.
        if (!checkConfigAndPermission(context, config)) {
            if (callback != null)
                callback.onResult(false, "Printer Config Missing or Permission Denied");
            return;
        }

        // "BILL" is the type the text is queued under if the job finally fails.
        printExecutor.submit(() -> processPrintJob(context, config, textToPrint, null, "BILL", callback));
    }

    public void printText(Context context, String textToPrint) {
        printText(context, textToPrint, KEY_BILL, null);
    }

    // Main API: Print Bitmap
    public void print(Context context, Bitmap bitmapToPrint) {
        // Same checks as printText but without the empty check or a callback, so failures show
        // only as Toasts.
        PrinterConfig config = getConfig(context, KEY_BILL);
        if (!checkConfigAndPermission(context, config))
            return;

        // Bitmap jobs are not queued on failure, because processPrintJob queues only when text is
        // non-null.
        printExecutor.submit(() -> processPrintJob(context, config, null, bitmapToPrint, KEY_BILL, null));
    }

    // Special USB Direct Print
    // Bypasses templates entirely. Prints raw text.
    public void printUsb(Context context, String text) {
        // This config is built per call and never saved, and no config or permission check runs
        // before the job is submitted.
        PrinterConfig usbConfig = new PrinterConfig();
        usbConfig.setConnectionType(PrinterConfig.ConnectionType.USB);

        usbConfig.setDeviceName("USB Printer");
        usbConfig.setPaperSize(PrinterConfig.PaperSize.SIZE_3_INCH);

        // Identifier without a "USB:" vendor/product id, so getConnection falls back to
        // the first USB printer-class device, or else the first available USB device.
        usbConfig.setDeviceIdentifier("USB");

        // Posted to the main looper so the Toast can be shown whichever thread calls this.
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast.makeText(context, "DIRECT USB Print Request Received (Bypasses Templates)", Toast.LENGTH_LONG).show();
        });

        printExecutor.submit(() -> processPrintJob(context, usbConfig, text, null, "USB_DIRECT", null));
    }

    /**
     * Runs on the print executor; any sleep here also delays the next queued job, since the
     * executor has only one thread.
     */
    private void processPrintJob(Context context, PrinterConfig config, String text, Bitmap bitmap, String jobType,
            PrintCallback callback) {
        Log.d("WiderEMP_Print",
                "Processing Job. Config: " + (config != null ? config.getDeviceName() : "null"));
        try {
            ensureConnection(context, config);
            Log.d("WiderEMP_Print", "Connection OK. Printing...");
            performPrint(config, text, bitmap);
            // The result is posted before the pause below, so on non-USB printers callers hear of
            // success about two seconds before the next job can start.
            notifyResult(context, true, "Success", callback);

            // USB keeps its connection open, so no delay is needed between jobs
            if (config != null && config.getConnectionType() != PrinterConfig.ConnectionType.USB) {
                // keeping slight delay for network/bluetooth stability
                Thread.sleep(2000);
            }

        } catch (Exception e) {
            Log.e("WiderEMP_Print", "Print Failed", e);

            // Silent retry on failure: for non-USB connections (e.g. stale socket), force close
            // and retry ONCE. USB connections are kept persistent and are not retried.
            if (config == null || config.getConnectionType() != PrinterConfig.ConnectionType.USB) {
                try {
                    Log.d("WiderEMP_Print", "Retry: Closing non-persistent connection...");
                    // Closing first clears the cached printer, so ensureConnection builds a new
                    // connection instead of reusing the failed one.
                    closeCurrentConnection(); // Force Close safely
                    
                    // Give the OS time to release the connection
                    Thread.sleep(1500); 

                    // Re-establish Connection
                    ensureConnection(context, config);

                    // Retry Print
                    performPrint(config, text, bitmap);

                    // Success on Retry
                    notifyResult(context, true, "Success (After Retry)", callback);
                    // Returning here still runs the finally block, which closes this non-USB
                    // connection.
                    return;
                } catch (Exception retryEx) {
                    Log.e("WiderEMP_Print", "Retry Failed", retryEx);
                    // Fall through to Failure Handling
                    e = retryEx; // Use the latest error
                }
            }

            e.printStackTrace();
            Log.e("WiderEMP_Print", "Final Failure", e);

            // Queue Logic
            if (text != null) {
                // Only text jobs reach the queue, tagged with the job type, for example
                // "USB_DIRECT" for printUsb.
                PrintQueueManager.getInstance().addJob(text, jobType);

                // Assumed disconnected unless a cached StableUsbDeviceConnection reports itself
                // connected; this picks the "Connection Failed" or "Print Error" wording.
                boolean actuallyDisconnected = true;

                // If we have the specific USB wrapper, ask it directly!
                if (cachedConnection instanceof StableUsbDeviceConnection) {
                    actuallyDisconnected = !((StableUsbDeviceConnection) cachedConnection).isConnected();
                }

                if (actuallyDisconnected) {
                    notifyResult(context, false, "Connection Failed: " + e.getMessage() + ". Job saved to queue.", callback);
                } else {
                    notifyResult(context, false, "Print Error: " + e.getMessage() + ". Job saved to queue.", callback);
                }

                // Only a MainActivity context refreshes the pending count; any other context skips
                // it.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).refreshPendingPrintCount();
                }

            } else {
                // Bitmap jobs end here without being queued.
                notifyResult(context, false, "Error: " + e.getMessage(), callback);
            }
        } finally {
            // Do NOT close USB connections: keep the USB handle open so permission
            // does not have to be requested again.
            if (config != null && config.getConnectionType() == PrinterConfig.ConnectionType.USB) {
                Log.d("WiderEMP_Print", "Keeping USB connection alive.");
            } else {
                // Runs after success, after a retry and after final failure alike, so every
                // non-USB job opens a fresh connection.
                closeCurrentConnection();
            }
        }
    }

    // Connection Logic (reuse a live USB connection if possible)
    private void ensureConnection(Context context, PrinterConfig config) throws Exception {

        // Reuse ONLY for USB with the same type and device
        if (cachedConnection != null && cachedConfig != null) {

            // Reuse needs the same type, the same non-null identifier, a USB type and a
            // StableUsbDeviceConnection that still reports connected; any other case falls through
            // and reconnects.
            if (cachedConfig.getConnectionType() == config.getConnectionType() &&
                    cachedConfig.getDeviceIdentifier() != null &&
                    cachedConfig.getDeviceIdentifier().equals(config.getDeviceIdentifier()) &&
                    config.getConnectionType() == PrinterConfig.ConnectionType.USB) {

                // Check through our wrapper whether the connection is actually alive.
                if (cachedConnection instanceof StableUsbDeviceConnection) {
                    if (((StableUsbDeviceConnection) cachedConnection).isConnected()) {
                        Log.d("WiderEMP_Print", "Using already open persistent USB connection");
                        return;
                    }
                }
            }
        }

        // Fresh connection required
        closeCurrentConnection();
        // getConnection reports its failures by returning null, so this check turns them into the
        // exception that processPrintJob catches.
        DeviceConnection conn = getConnection(context, config);
        if (conn == null)
            throw new Exception("Could not create connection object");

        // Printer DPI
        int dpi = 203;

        int charsPerLine = getCharsPerLine(config);

        // Printable width derived from the chars-per-line mapping
        float printerWidthMM;
        // Width follows chars-per-line: 2-inch normal font gives 32 chars and 48 mm, 3-inch normal
        // gives 48 chars and 72 mm, and 4-inch condensed gives 80 chars and 100 mm.
        if (charsPerLine > 64)
            printerWidthMM = 100f; // Wide format
        else if (charsPerLine > 40)
            printerWidthMM = 72f; // 3 inch
        else
            printerWidthMM = 48f; // 2 inch

        cachedPrinter = new EscPosPrinter(
                conn,
                dpi,
                printerWidthMM,
                charsPerLine);

        // Set only after the printer is built; if construction throws, these stay null from the
        // earlier close, so the next job starts from scratch. Each fresh connection also adds the
        // one-second pause below to the job.
        cachedConfig = config;
        cachedConnection = conn;

        // Allows hardware to warm up and settle before first print
        Thread.sleep(1000);
        Log.d("WiderEMP_Print", "Printer Warmed Up. Ready.");
    }

    // Helper to map Paper Size to Chars Per Line (Public for Preview)
    public static int getCharsPerLine(PrinterConfig config) {
        // Also used for previews, so a null config still gives a width of 32 characters.
        if (config == null)
            return 32; // Default safe fallback

        switch (config.getPaperSize()) {
            case SIZE_2_INCH:
                // 2 Inch (58mm): A=32, B=42
                return config.getFontType() == PrinterConfig.FontType.FONT_CONDENSED ? 42 : 32;

            case SIZE_3_INCH:
                // 3 Inch (80mm): A=48, B=64
                return config.getFontType() == PrinterConfig.FontType.FONT_CONDENSED ? 64 : 48;

            case SIZE_4_INCH:
                // 4 Inch (112mm): A=64, B=80
                return config.getFontType() == PrinterConfig.FontType.FONT_CONDENSED ? 80 : 64;

            // Any other paper size gets 48, the 3-inch normal-font width.
            default:
                return 48;
        }
    }

    /**
     * Needs ensureConnection to have run. Text wins over a bitmap when both are given, and with
     * neither the printer receives an empty string.
     */
    private void performPrint(PrinterConfig config, String text, Bitmap bitmap) throws Exception {
        if (cachedPrinter == null)
            throw new Exception("Printer not initialized");

        // Printer Prep: ESC @ (Initialize Printer) - Clears buffer, resets state
        if (cachedConnection != null) {
             cachedConnection.write(new byte[]{0x1B, 0x40}); 
             cachedConnection.write(new byte[]{});
        }
        
        // Open Cash Drawer
        if (config.isOpenDrawer()) {
            if (cachedConnection != null) {
                 cachedConnection.write(new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}); // ESC p: drawer kick
            }
        }

        String printData = "";
        if (text != null) {
            printData = text;
            // Makes sure the text always ends with a line break.
            if (!printData.endsWith("\n"))
                printData += "\n";
        } else if (bitmap != null) {
            // The [C] tag centres the image in the library's formatted-text syntax; the hex is
            // computed against cachedPrinter.
            printData = "[C]<img>"
                    + PrinterTextParserImg.bitmapToHexadecimalString(cachedPrinter,
                            bitmap)
                    + "</img>\n";
        }

        // Image Handling: converts embedded Base64 images to the printer's hex <img> format
        if (printData.contains("<base64img>")) {
            // Non-greedy, so several tags in one text are each replaced; since . does not match
            // line breaks, a tag whose content spans lines is not matched and stays as text.
            Pattern base64Pattern = Pattern
                    .compile("<base64img>(.*?)</base64img>");
            Matcher matcher = base64Pattern.matcher(printData);
            StringBuffer sb = new StringBuffer();

            while (matcher.find()) {
                try {
                    String base64 = matcher.group(1);
                    // Everything up to the first comma is dropped, so a data-URI style prefix
                    // never reaches the decoder.
                    if (base64.contains(","))
                        base64 = base64.substring(base64.indexOf(",") + 1);

                    // Invalid Base64 throws here and lands in the catch below, which removes the
                    // tag.
                    byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                    Bitmap imgBitmap = BitmapFactory.decodeByteArray(decodedString, 0,
                            decodedString.length);

                    if (imgBitmap != null) {
                        // Convert to Hex
                        String hex = PrinterTextParserImg
                                .bitmapToHexadecimalString(cachedPrinter, imgBitmap);
                        matcher.appendReplacement(sb, "<img>" + hex + "</img>");
                    } else {
                        // Failed to decode, remove tag
                        matcher.appendReplacement(sb, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    matcher.appendReplacement(sb, ""); // Safety removal on error
                }
            }
            // Copies the text after the last tag; without it everything past the final match would
            // be lost.
            matcher.appendTail(sb);
            printData = sb.toString();
        }

        // Chooses between the library's print-and-cut call and a plain print followed by an empty
        // write.
        if (config.isAutoCut()) {
            cachedPrinter.printFormattedTextAndCut(printData);
        } else {
            cachedPrinter.printFormattedText(printData);
            if (cachedConnection != null) {
                cachedConnection.write(new byte[] {}); // Flush
            }
        }
    }

    /**
     * Disconnect errors are ignored because the fields are cleared regardless, which forces the
     * next ensureConnection to build a new printer.
     */
    private void closeCurrentConnection() {
        if (cachedConnection != null) {
            try {
                cachedConnection.disconnect();
            } catch (Exception ignored) {
            }
        }
        cachedPrinter = null;
        cachedConfig = null;
        cachedConnection = null;
    }

    private void notifyResult(Context context, boolean success, String msg, PrintCallback callback) {
        // Posted to the main looper because callers run on the print executor, so the callback
        // also runs on the main thread. On success the Toast shows fixed text and msg reaches only
        // the callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (success) {
                Toast.makeText(context, "Print Success", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
            if (callback != null) {
                callback.onResult(success, msg);
            }
        });
    }

    public interface PrintCallback {
        void onResult(boolean success, String message);
    }

    // --- Helpers ---
    private boolean checkConfigAndPermission(Context context, PrinterConfig config) {
        // Non-USB configs pass once non-null; their permissions are checked later in
        // getConnection, where a missing one ends as a connection failure.
        if (config == null) {
            Log.e("WiderEMP_Print", "Config is null");
            Toast.makeText(context, "Printer not configured for this job.", Toast.LENGTH_SHORT).show();
            return false;
        }
        Log.d("WiderEMP_Print",
                "Checking Config: " + config.getDeviceName() + " Type: " + config.getConnectionType());

        if (config.getConnectionType() == PrinterConfig.ConnectionType.USB) {
            // Persistent Connection Check
            // If we already have a valid, open connection for EXACTLY this device, skip
            // permission check
            if (cachedConnection instanceof StableUsbDeviceConnection) {
                // Skips the device scan and permission request when the cached USB connection is
                // open for the same identifier.
                if (((StableUsbDeviceConnection) cachedConnection).isConnected()) {
                    if (cachedConfig != null && cachedConfig.getDeviceIdentifier() != null
                            && cachedConfig.getDeviceIdentifier().equals(config.getDeviceIdentifier())) {
                        return true;
                    }
                }
            }

            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            UsbDevice printerDevice = null;

            // Specific Device Logic matches getConnection()
            String targetId = config.getDeviceIdentifier();
            boolean foundSpecific = false;

            // A "USB:" identifier holds vendor and product id in USB_ID_FORMAT, for example vendor
            // 1 and product 255 give "USB:0001:00FF"; the match ignores letter case.
            if (targetId != null && targetId.startsWith("USB:")) {
                String targetVidPid = targetId.substring(4);
                for (UsbDevice device : deviceList.values()) {
                    String currentVidPid = String.format(USB_ID_FORMAT, device.getVendorId(), device.getProductId());
                    if (currentVidPid.equalsIgnoreCase(targetVidPid)) {
                        printerDevice = device;
                        foundSpecific = true;
                        Log.d("WiderEMP_Print", "Matched Specific USB Device: " + targetVidPid);
                        break;
                    }
                }
            }

            // Fallback to Generic Search ONLY if we didn't find a specific device
            if (!foundSpecific) {
                // Uses the same generic search as getConnection, so both agree on the device
                // whenever that search finds one.
                printerDevice = findGenericUsbPrinter(deviceList, config);
            }

            // If no device is found this still returns true, and getConnection decides later what
            // to use.
            if (printerDevice != null) {
                if (!usbManager.hasPermission(printerDevice)) {
                    int flags = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags = PendingIntent.FLAG_MUTABLE;
                    }
                    // FLAG_MUTABLE is set on Android 12 and later, where a mutability flag is
                    // required and the USB system adds its result extras to this intent.
                    PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                            new Intent("com.aldanor.widererp.USB_PERMISSION").setPackage(context.getPackageName()), flags);
                    usbManager.requestPermission(printerDevice, pi);
                    Toast.makeText(context, "Requesting USB Permission...", Toast.LENGTH_LONG).show();
                    // The current job is dropped, not deferred, and must be sent again once the
                    // user grants access.
                    return false;
                }
            }
        }
        return true;
    }

    // Generic search: the first device with a printer-class interface (any device with an
    // interface when the saved name says "USB Device"), or null.
    private static UsbDevice findGenericUsbPrinter(HashMap<String, UsbDevice> deviceList, PrinterConfig config) {
        // HashMap order is unspecified, so with several matching devices the one returned depends
        // on map order; a device with no interfaces never matches, even by name.
        for (UsbDevice device : deviceList.values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER ||
                        config.getDeviceName().contains("USB Device")) {
                    return device;
                }
            }
        }
        return null;
    }

    /* --- Helper: different connection types --- */
    private static DeviceConnection getConnection(Context context, PrinterConfig config) {
        // Every failure ends as a null return: explicit checks return null, and any exception is
        // caught at the bottom.
        try {
            switch (config.getConnectionType()) {
                case BLUETOOTH:

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                        // Permission not granted → return null
                        return null;
                    }
                    // Permission granted → continue
                    if (config.getDeviceIdentifier() == null)
                        return null;
                    try {
                        // A missing adapter or an invalid address throws here and yields null.
                        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        BluetoothDevice device = btAdapter.getRemoteDevice(config.getDeviceIdentifier());
                        return new BluetoothConnection(device);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }

                // Picks the first paired Bluetooth printer the library finds; the identifier is
                // not used.
                case INBUILD:
                    // use built-in printer
                    return BluetoothPrintersConnections.selectFirstPaired();

                case WIFI:
                    String ip = config.getDeviceIdentifier();
                    int port = 9100;
                    if (ip.contains(":")) {
                        try {
                            String[] parts = ip.split(":");
                            ip = parts[0];
                            port = Integer.parseInt(parts[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Use library TcpConnection
                    return new TcpConnection(ip, port);

                case USB:
                    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    UsbDevice targetDevice = null;

                    // Specific Filtering
                    String targetId = config.getDeviceIdentifier();
                    // Same vendor and product matching as checkConfigAndPermission.
                    if (targetId != null && targetId.startsWith("USB:")) {
                        String targetVidPid = targetId.substring(4);
                        for (UsbDevice dev : deviceList.values()) {
                            String currentVidPid = String.format(USB_ID_FORMAT, dev.getVendorId(), dev.getProductId());
                            if (currentVidPid.equalsIgnoreCase(targetVidPid)) {
                                targetDevice = dev;
                                break;
                            }
                        }
                    }

                    if (targetDevice != null) {
                        // Toasts are posted to the main looper because this runs on the print
                        // executor.
                        new Handler(Looper.getMainLooper())
                                .post(() -> Toast.makeText(context, "Using StableUSB (Specific)", Toast.LENGTH_SHORT)
                                        .show());
                        // Use Stable Implementation
                        return new StableUsbDeviceConnection(usbManager, targetDevice);
                    }

                    // Fallback: the printer device that checkConfigAndPermission picks, else the first device
                    if (!deviceList.isEmpty()) {
                        UsbDevice fallbackDevice = findGenericUsbPrinter(deviceList, config);
                        if (fallbackDevice == null)
                            fallbackDevice = deviceList.values().iterator().next();

                        new Handler(Looper.getMainLooper())
                                .post(() -> Toast.makeText(context, "Using StableUSB (Generic Fallback)",
                                        Toast.LENGTH_SHORT).show());
                        return new StableUsbDeviceConnection(usbManager, fallbackDevice);
                    }
                    // Caught by the outer catch, so the caller gets null and ensureConnection
                    // throws its own message instead.
                    throw new Exception("No USB Printer Found");

                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
