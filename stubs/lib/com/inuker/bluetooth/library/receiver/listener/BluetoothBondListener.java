// Stands in for inuker BluetoothKit's BluetoothBondListener, written over android.bluetooth.
package com.inuker.bluetooth.library.receiver.listener;

public interface BluetoothBondListener {
    void onBondStateChanged(String mac, int bondState);
}
