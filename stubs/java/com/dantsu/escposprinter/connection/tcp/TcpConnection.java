/*
 * Stand-in for the ESC/POS printer library, which no registry serves here (see README.md):
 * a network printer reached over a TCP socket (raw port 9100 by default in PrinterManager).
 */
package com.dantsu.escposprinter.connection.tcp;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnection extends DeviceConnection {
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final String address;
    private final int port;

    public TcpConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public TcpConnection connect() throws EscPosConnectionException {
        if (isConnected()) {
            return this;
        }
        try {
            Socket socket = new Socket();
            channel = socket;
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            disconnect();
            throw new EscPosConnectionException("Unable to connect to " + address + ":" + port + ": " + e.getMessage());
        }
        return this;
    }
}
