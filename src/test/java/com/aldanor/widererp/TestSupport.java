/*
 * These are the helpers the Robolectric tests share. newProcess resets the app's static singletons
 * by reflection, launch starts whatever activity the manifest's launcher intent names, and open
 * checks that a started intent names the expected activity before building it. Bridge calls run on
 * a background thread and then drain the main looper, while waitFor polls a condition every 20 ms
 * until TIME_LIMIT_NANOS has passed. FakePrinter listens on a loopback port and records what each
 * connection sends. usbDevice registers a device with the shadowed UsbManager, and
 * RecordingUsbConnection replaces USB transfers so tests can read what was written and supply what
 * is read.
 */
package com.aldanor.widererp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.aldanor.widererp.templates.TemplateManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Starts the app as Android does and stands in for its devices. */
final class TestSupport {
    /** How long a test waits for anything before it fails. */
    static final long TIME_LIMIT_NANOS = 20_000_000_000L;

    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's singletons live as long as its process; every test is a new process. */
    static void newProcess() throws Exception {
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // NoSuchFieldException and the test's setUp fails.
        for (Class<?> type : new Class<?>[]{PrinterManager.class, PrintQueueManager.class, ScaleManager.class, TemplateManager.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(WebViewManager.class, "webView", null);
        // The shadow's recordings are static as well, so written bytes, queued replies and line
        // coding are cleared here too.
        RecordingUsbConnection.reset();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds private fields, but only those declared on the class itself;
        // setAccessible lets set write them.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The activity that the manifest's launcher intent names, created, started and resumed. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Going through the package manager makes the test follow the manifest; asSubclass throws
        // ClassCastException if the named class is not an Activity.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static <T extends Activity> T open(Class<T> type, Intent started) {
        // The failure message shows what did start, which may be null; the match compares fully
        // qualified class names.
        if (started == null || !type.getName().equals(started.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + started);
        }
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static WebView webView(Activity main) {
        return main.findViewById(R.id.webview);
    }

    /** Calls the page's Android bridge as the WebView does: on a background thread. */
    static void bridge(Activity main, Consumer<WebAppInterface> call) throws InterruptedException {
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView(main)).getJavascriptInterface("Android");
        // The WebView calls bridge methods off the main thread, so running the call on a plain
        // thread reproduces that and catches code that touches views directly.
        Thread thread = new Thread(() -> call.accept(bridge));
        thread.start();
        // join takes milliseconds: 20_000_000_000 ns / 1_000_000 gives a 20 000 ms wait.
        thread.join(TIME_LIMIT_NANOS / 1_000_000);
        if (thread.isAlive()) fail("timed out waiting for the bridge call");
        // Runs what the bridge call posted to the main looper, so the test sees its effects.
        idle();
    }

    static void idle() {
        // Runs the tasks posted to the main looper that are due by now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Idling before each check lets the main-thread work that the condition depends on run
        // between polls.
        waitWithoutRunning(what, () -> {
            idle();
            return condition.getAsBoolean();
        });
    }

    /** Waits for the condition while the main thread's tasks stay queued. */
    static void waitWithoutRunning(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds from this call; fail throws an AssertionError, which ends the
        // loop.
        long deadline = System.nanoTime() + TIME_LIMIT_NANOS;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static PrinterConfig printer(String key, PrinterConfig.ConnectionType type, PrinterConfig.PaperSize paper, String device) {
        PrinterConfig config = new PrinterConfig(type, paper, device, "Test printer");
        // Stored through the app's PrinterManager under key, so code that looks printers up by
        // that key finds this one.
        PrinterManager.getInstance().saveConfig(context(), key, config);
        return config;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Searches depth first with children in index order, so the first match in layout order
        // wins; it returns null when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(byte[] bytes) {
        // ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so any byte sequence
        // survives the round trip and contains can search raw bytes.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    static boolean contains(byte[] data, byte[] part) {
        return text(data).contains(text(part));
    }

    /** A network printer on this machine: every connection's bytes, one job a connection. */
    static final class FakePrinter implements Closeable {
        private final ServerSocket server;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private volatile int jobs;

        FakePrinter() throws IOException {
            // Port 0 lets the system pick a free port; the socket binds to loopback only, with a
            // backlog of 5.
            server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        // Reads until the client closes its side, when read returns -1;
                        // connections are served one at a time.
                        try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                // Locked because bytes() reads the buffer from the test thread
                                // while this thread writes.
                                synchronized (received) {
                                    received.write(buffer, 0, n);
                                }
                            }
                        }
                        // A job is counted only after its connection ends, so waitForJob returns
                        // once at least one whole connection's bytes are in.
                        jobs++;
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            });
            // A daemon thread, so a printer that is never closed does not keep the JVM alive.
            accept.setDaemon(true);
            accept.start();
        }

        String address() {
            return "127.0.0.1:" + server.getLocalPort();
        }

        int jobs() {
            return jobs;
        }

        byte[] bytes() {
            synchronized (received) {
                return received.toByteArray();
            }
        }

        String waitForJob() throws InterruptedException {
            waitFor("a print job", () -> jobs > 0);
            // Returns all bytes received so far, which may span several jobs.
            return text(bytes());
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    /** A USB device with one interface of the given class and the given endpoints. */
    static UsbDevice usbDevice(String name, int vendorId, int productId, int[] interfaceClasses, UsbEndpoint[]... endpoints) {
        // Interfaces and endpoint arrays are paired by index: interface i gets class
        // interfaceClasses[i] and endpoints[i]. Passing fewer endpoint arrays than classes throws
        // ArrayIndexOutOfBoundsException.
        UsbInterface[] interfaces = new UsbInterface[interfaceClasses.length];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, "if" + i, interfaceClasses[i], 0, 0);
            interfaces[i].setEndpoints(endpoints[i]);
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(interfaces);
        // The serial reader is a proxy whose methods all return null.
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", "Product " + name, "1.0",
                new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false)
                .build((IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
                        new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> null));
        // true grants permission, so the app can open the device without a permission request.
        shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** USB transfers: OUT bytes kept per endpoint address, IN transfers answered from incoming. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Keyed by endpoint address. The maps are static, so tests read them without reaching the
         * shadow instance of the app's connection.
         */
        static final Map<Integer, ByteArrayOutputStream> written = new HashMap<>();
        static volatile byte[] incoming = new byte[0];
        static volatile byte[] lineCoding;

        static void reset() {
            synchronized (written) {
                written.clear();
            }
            incoming = new byte[0];
            lineCoding = null;
        }

        static byte[] writtenTo(int endpointAddress) {
            synchronized (written) {
                ByteArrayOutputStream out = written.get(endpointAddress);
                return out == null ? new byte[0] : out.toByteArray();
            }
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // In USB, bit 7 of an endpoint address marks an IN, device-to-host, endpoint.
            if ((endpoint.getAddress() & 0x80) != 0) {
                // At most length bytes are copied, and incoming is then emptied. Bytes that do not
                // fit are dropped, and later reads return 0 until a test sets incoming again.
                int n = Math.min(length, incoming.length);
                System.arraycopy(incoming, 0, buffer, offset, n);
                incoming = new byte[0];
                return n;
            }
            synchronized (written) {
                // OUT data is appended per endpoint, so repeated transfers concatenate in order.
                written.computeIfAbsent(endpoint.getAddress(), a -> new ByteArrayOutputStream()).write(buffer, offset, length);
            }
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // bmRequestType 0x21 (host to device, class, interface) with request 0x20 is the CDC
            // SET_LINE_CODING request; its payload holds the serial line settings.
            if (requestType == 0x21 && request == 0x20) lineCoding = java.util.Arrays.copyOf(buffer, length);
            // Every control transfer reports all of its bytes as sent.
            return length;
        }
    }
}
