// Stands in for inuker BluetoothKit's BleUnnotifyResponse, written over android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

public interface BleUnnotifyResponse extends BleGeneralResponse {
}
