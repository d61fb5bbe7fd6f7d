/*
 * Holds one static BluetoothClient built from the given context; getClient returns null until init
 * has run.
 */
package com.pelletia.jusgo.manager;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;

/**
 * 全局唯一的蓝牙客户端，MyApplication启动时创建
 */
public class ClientManager {

    private static BluetoothClient client;

    public static void init(Context context) {
        client = new BluetoothClient(context);
    }

    public static BluetoothClient getClient() {
        return client;
    }
}
