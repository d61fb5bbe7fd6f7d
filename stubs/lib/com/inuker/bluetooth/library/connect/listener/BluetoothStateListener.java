// Stands in for inuker BluetoothKit's BluetoothStateListener, written over android.bluetooth.
package com.inuker.bluetooth.library.connect.listener;

public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean openOrClosed);
}
