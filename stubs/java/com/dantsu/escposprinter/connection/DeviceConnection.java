/*
 * Stand-in for the ESC/POS printer library, which no registry serves here (see README.md):
 * a connection to a printer that raw bytes are written to.
 */
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public abstract class DeviceConnection {
    /** Set by connect(), cleared by disconnect(). */
    protected OutputStream outputStream;
    /** The socket that connect() opened, closed by disconnect(). */
    protected Closeable channel;

    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public DeviceConnection disconnect() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
        channel = null;
        outputStream = null;
        return this;
    }

    public boolean isConnected() {
        return outputStream != null;
    }

    public void write(byte[] bytes) throws EscPosConnectionException {
        if (!isConnected()) {
            throw new EscPosConnectionException("Printer is not connected");
        }
        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to send data to the printer: " + e.getMessage());
        }
    }
}
