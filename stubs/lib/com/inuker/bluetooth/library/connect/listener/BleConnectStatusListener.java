// Stands in for inuker BluetoothKit's BleConnectStatusListener, written over android.bluetooth.
package com.inuker.bluetooth.library.connect.listener;

public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
