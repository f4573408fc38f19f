/*
 * Stand-in for the ESC/POS printer library, which no registry serves here (see README.md):
 * finds a printer among the paired Bluetooth devices.
 */
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

public class BluetoothPrintersConnections {

    /**
     * The first paired device whose Bluetooth class is an imaging (printer) device, or null when
     * Bluetooth is off or none is paired.
     */
    public static BluetoothConnection selectFirstPaired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            BluetoothClass deviceClass = device.getBluetoothClass();
            if (deviceClass != null && deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                return new BluetoothConnection(device);
            }
        }
        return null;
    }
}
