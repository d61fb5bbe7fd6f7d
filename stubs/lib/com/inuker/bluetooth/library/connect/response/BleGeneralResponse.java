// Stands in for inuker BluetoothKit's response taking only a result code, written over android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

public interface BleGeneralResponse {
    void onResponse(int code);
}
