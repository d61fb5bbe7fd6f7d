// Stands in for inuker BluetoothKit's SearchRequest, written over android.bluetooth.
package com.inuker.bluetooth.library.search;

// 每一段搜索都按BLE扫描执行，总时长为各段时长之和
public class SearchRequest {
    /**
     * Unlike the library's SearchRequest, which keeps a list of search tasks, this stub keeps only
     * their summed duration.
     */
    public int duration;

    public static class Builder {
        private final SearchRequest r = new SearchRequest();

        public Builder searchBluetoothClassicDevice(int duration, int times) {
            r.duration += duration * times;
            return this;
        }

        public Builder searchBluetoothLeDevice(int duration, int times) {
            r.duration += duration * times;
            return this;
        }

        public SearchRequest build() {
            return r;
        }
    }
}
