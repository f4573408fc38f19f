/*
 * Stand-in for the USB serial library, which no registry serves here (see README.md):
 * one serial port of a USB device.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Bytes read within the timeout, 0 when none came. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
