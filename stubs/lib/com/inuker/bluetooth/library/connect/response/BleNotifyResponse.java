// Stands in for inuker BluetoothKit's BleNotifyResponse, written over android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

import java.util.UUID;

public interface BleNotifyResponse extends BleGeneralResponse {
    void onNotify(UUID service, UUID character, byte[] value);
}
