// Stands in for inuker BluetoothKit's BleReadResponse, written over android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

public interface BleReadResponse {
    void onResponse(int code, byte[] data);
}
