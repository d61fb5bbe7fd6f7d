// Stands in for inuker BluetoothKit's BleConnectOptions, written over android.bluetooth.
package com.inuker.bluetooth.library.connect.options;

public class BleConnectOptions {
    public int connectRetry;
    public int connectTimeout = 30000;
    public int serviceDiscoverTimeout = 30000;

    public static class Builder {
        private final BleConnectOptions o = new BleConnectOptions();

        public Builder setConnectRetry(int n) {
            o.connectRetry = n;
            return this;
        }

        public Builder setConnectTimeout(int ms) {
            o.connectTimeout = ms;
            return this;
        }

        // 服务发现与连接同属一次尝试，重试次数取连接的
        public Builder setServiceDiscoverRetry(int n) {
            // The count is dropped here, unlike BluetoothKit, which keeps a separate
            // service-discovery retry count.
            return this;
        }

        public Builder setServiceDiscoverTimeout(int ms) {
            o.serviceDiscoverTimeout = ms;
            return this;
        }

        public BleConnectOptions build() {
            return o;
        }
    }
}
