// Stands in for inuker BluetoothKit's BleMtuResponse, written over android.bluetooth.
package com.inuker.bluetooth.library.connect.response;

public interface BleMtuResponse {
    void onResponse(int code, Integer mtu);
}
