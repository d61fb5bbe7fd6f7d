// Stands in for inuker BluetoothKit's BleWriteResponse, written over android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse extends BleGeneralResponse {
}
