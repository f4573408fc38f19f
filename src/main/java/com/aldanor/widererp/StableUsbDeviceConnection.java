/*
 * Sends ESC/POS printer bytes over raw USB to the device's first bulk OUT endpoint, in chunks.
 * Reflection sets every OutputStream-typed field in the class hierarchy, including the library
 * parent's fields, to an inner stream that forwards into this object's write methods. Library code
 * that writes to its own stream therefore ends up in the same bulk transfer. connect must run
 * before writes do anything; until then, writes are dropped without an error. disconnect releases
 * the claimed interface and clears the device handle, which is what isConnected checks.
 */
package com.aldanor.widererp;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * StableUsbDeviceConnection
 * Writes directly to the bulk OUT endpoint in chunks and replaces the library's
 * internal output stream with one that routes through this connection.
 */
public class StableUsbDeviceConnection extends DeviceConnection {

    private static final String TAG = "StableUSB";

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpointOut;
    private UsbInterface usbInterface;

    private SafeOutputStream safeOutputStream;

    /**
     * safeOutputStream is created before the reflection pass, so the fields receive a working
     * stream rather than null.
     */
    public StableUsbDeviceConnection(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        this.safeOutputStream = new SafeOutputStream();

        // Override the stream in the parent library using Reflection
        applySafeStreamToInternalFields();
    }

    /**
     * Walks from the runtime class up to Object and replaces every field whose declared type is
     * exactly OutputStream. Fields typed as a subclass of OutputStream are left alone. Errors are
     * logged rather than thrown, so construction does not fail here.
     */
    private void applySafeStreamToInternalFields() {
        try {
            // We search the entire class hierarchy for any OutputStream field
            Class<?> currentClass = this.getClass();
            while (currentClass != null) {
                Field[] fields = currentClass.getDeclaredFields();
                for (Field field : fields) {
                    if (field.getType().equals(OutputStream.class)) {
                        field.setAccessible(true);
                        field.set(this, safeOutputStream);
                        Log.d(TAG, "Initialized internal stream field: " + field.getName());
                    }
                }
                currentClass = currentClass.getSuperclass();
            }
        } catch (Exception e) {
            Log.w(TAG, "Reflection init note: " + e.getMessage());
        }
    }

    /**
     * Returns this unchanged when a handle is already open. Otherwise it opens the device, selects
     * configuration 0 and takes the first interface that holds a bulk OUT endpoint, claiming it
     * with force so a kernel driver is detached. Any failure closes what was opened and is
     * rethrown as EscPosConnectionException with the original message.
     */
    @Override
    public DeviceConnection connect() throws EscPosConnectionException {
        if (isConnected()) return this;
        Log.d(TAG, "Force Connecting to USB: " + (usbDevice != null ? usbDevice.getDeviceName() : "null"));

        try {
            if (usbDevice == null) throw new EscPosConnectionException("USB Device missing.");
            this.connection = usbManager.openDevice(usbDevice);
            if (this.connection == null) throw new EscPosConnectionException("Unable to open device. Check Permissions.");

            if (usbDevice.getConfigurationCount() > 0) {
                connection.setConfiguration(usbDevice.getConfiguration(0));
            }

            usbInterface = null;
            endpointOut = null;

            for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
                UsbInterface intf = usbDevice.getInterface(i);
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint endp = intf.getEndpoint(j);
                    if (endp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            endp.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbInterface = intf;
                        endpointOut = endp;
                        break;
                    }
                }
                if (usbInterface != null) break;
            }

            if (usbInterface == null) throw new EscPosConnectionException("No Bulk OUT endpoint found.");
            if (!connection.claimInterface(usbInterface, true)) throw new EscPosConnectionException("Claim interface failed.");

            // Reassigns the stream fields once the connection is open, then pauses 100 ms before
            // returning to the caller.
            applySafeStreamToInternalFields(); // Apply again to be safe
            Thread.sleep(100);

            Log.d(TAG, "Stable Connection Established.");
            return this;
        } catch (Exception e) {
            Log.e(TAG, "Connect error: " + e.getMessage());
            disconnect();
            throw new EscPosConnectionException(e.getMessage());
        }
    }

    @Override
    public DeviceConnection disconnect() {
        if (connection != null) {
            try {
                if (usbInterface != null) connection.releaseInterface(usbInterface);
                connection.close();
            } catch (Exception e) {
                Log.e(TAG, "Disconnect error: " + e.getMessage());
            }
            connection = null;
            endpointOut = null;
            usbInterface = null;
        }
        return this;
    }

    @Override
    public void write(byte[] bytes) {
        this.write(bytes, 0, bytes.length);
    }

    /**
     * Sends at most 4096 bytes per bulkTransfer with a 2000 ms timeout, and advances by the count
     * the device actually accepted. If 10000 bytes are fully accepted each time, the chunks are
     * 4096, 4096 and 1808. A negative result throws RuntimeException, which the inner stream turns
     * into IOException.
     */
    public void write(byte[] bytes, int off, int len) {
        // Silently ignore writes when not connected
        if (!isConnected() || connection == null || endpointOut == null) {
            return;
        }

        int endOffset = off + len;
        int offset = off;

        while (offset < endOffset) {
            int amountToSend = Math.min(endOffset - offset, 4096);
            int result = connection.bulkTransfer(endpointOut, bytes, offset, amountToSend, 2000);
            
            if (result < 0) {
                Log.e(TAG, "Hardware write error.");
                throw new RuntimeException("Hardware Transfer Failed.");
            }
            offset += result;
        }
    }

    /**
     * Only the low 8 bits of b are sent, because the cast to byte drops the rest.
     */
    public void write(int b) {
        byte[] singleByte = new byte[]{(byte) b};
        this.write(singleByte, 0, 1);
    }

    public OutputStream getOutputStream() {
        return safeOutputStream;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    /**
     * Adapts the outer write methods to OutputStream so the library can write through its stream
     * field. Any exception from a write is rethrown as IOException that carries only the message.
     * flush and close do nothing, so closing this stream leaves the USB connection open.
     */
    private class SafeOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            try { StableUsbDeviceConnection.this.write(b); } catch (Exception e) { throw new IOException(e.getMessage()); }
        }

        @Override
        public void write(byte[] b) throws IOException {
            this.write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try { StableUsbDeviceConnection.this.write(b, off, len); } catch (Exception e) { throw new IOException(e.getMessage()); }
        }

        @Override
        public void flush() throws IOException {
            // Flush is not needed for bulkTransfer, it's synchronous
        }

        @Override
        public void close() throws IOException { }
    }
}
