/*
 * Reads one weight value from a USB serial scale on a background thread and reports it through a
 * callback. getInstance hands out one shared manager. Its single-thread executor runs the reads in
 * the order they were submitted, so only one read at a time uses the port and the connection flag.
 * readWeight connects on its first call, reads once and strips the text down to digits and dots. A
 * read failure closes the port, so the next call connects again. Results and errors reach the
 * callback on the executor thread, not on the caller's thread.
 */
package com.aldanor.widererp;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScaleManager {
    private static ScaleManager instance;
    private UsbSerialPort port;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean isConnected = false;

    // Callback interface
    public interface WeightCallback {
        void onWeightRead(String weight);

        void onError(String error);
    }

    private ScaleManager() {
    }

    public static synchronized ScaleManager getInstance() {
        if (instance == null) {
            instance = new ScaleManager();
        }
        return instance;
    }

    /**
     * Returns at once, and the callback fires later with either the cleaned weight or an error
     * string. A frame such as "ST,GS,+0012.50kg" becomes "0012.50". A frame with no digits or
     * dots, such as "ERR", is passed on trimmed but otherwise as received.
     */
    public void readWeight(Context context, WeightCallback callback) {
        executor.execute(() -> {
            try {
                // 1. Check/Connect
                if (!isConnected) {
                    if (!connect(context)) {
                        callback.onError("No Scale Connected");
                        return;
                    }
                }

                // Reached only if the flag says connected while no port exists, and then the
                // callback is never called.
                if (port == null)
                    return;

                // 2. Read
                byte[] buffer = new byte[1024];
                // Only the bytes that arrive in this one read, at most 1024, are parsed; nothing
                // is gathered from later reads.
                int len = port.read(buffer, 2000); // 2s timeout

                if (len > 0) {
                    String data = new String(buffer, 0, len, StandardCharsets.UTF_8);
                    Log.d("ScaleManager", "Raw Data: " + data);

                    // Keep only digits and decimal points
                    String cleaned = data.replaceAll("[^0-9.]", "").trim();

                    // If nothing numeric remains, return raw data
                    if (cleaned.isEmpty()) {
                        callback.onWeightRead(data.trim());
                    } else {
                        callback.onWeightRead(cleaned);
                    }
                } else {
                    callback.onError("Timeout: No Data");
                }

            } catch (Exception e) {
                Log.e("ScaleManager", "Read Error", e);
                // Closes the port and makes the next read call connect() again.
                disconnect();
                isConnected = false; // Reset connection on error
                callback.onError("Read Error: " + e.getMessage());
            }
        });
    }

    /**
     * Takes the first serial driver and its first port. USB permission for that device must
     * already be granted, because no request is made here. Any missing piece returns false, which
     * readWeight reports as "No Scale Connected".
     */
    private boolean connect(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null)
            return false;

        // Find all drivers
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
        if (availableDrivers.isEmpty())
            return false;

        // Use the first available driver
        UsbSerialDriver driver = availableDrivers.get(0);

        // Check Permission
        if (!manager.hasPermission(driver.getDevice())) {
            return false;
        }

        try {
            port = driver.getPorts().get(0);
            port.open(manager.openDevice(driver.getDevice()));
            port.setParameters(9600, 8, 1, UsbSerialPort.PARITY_NONE); // 9600 8N1
            isConnected = true;
            return true;
        } catch (IOException e) {
            Log.e("ScaleManager", "Connect Error", e);
            disconnect();
            isConnected = false;
            return false;
        }
    }

    /**
     * The flag is cleared only when close succeeds, and the port field keeps its reference either
     * way.
     */
    public void disconnect() {
        try {
            if (port != null)
                port.close();
            isConnected = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
