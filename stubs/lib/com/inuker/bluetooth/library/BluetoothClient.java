// Stands in for inuker BluetoothKit's BluetoothClient, written over android.bluetooth.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleGeneralResponse;
import com.inuker.bluetooth.library.connect.response.BleMtuResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.receiver.listener.BluetoothBondListener;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.inuker.bluetooth.library.Constants.REQUEST_FAILED;
import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;

// 所有状态只在主线程改动，回调都投递到主线程
public class BluetoothClient {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Conn> conns = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private final List<BluetoothStateListener> stateListeners = new ArrayList<>();
    private final List<BluetoothBondListener> bondListeners = new ArrayList<>();
    private BroadcastReceiver receiver;
    private SearchResponse search;
    private BluetoothAdapter.LeScanCallback scan;
    private final Runnable searchEnd = () -> endSearch(false);

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    // 在主线程执行，调用方已在主线程时立即执行
    private void run(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    private void reply(final BleGeneralResponse rsp, final boolean ok) {
        if (rsp != null) {
            handler.post(() -> rsp.onResponse(ok ? REQUEST_SUCCESS : REQUEST_FAILED));
        }
    }

    public boolean isBluetoothOpened() {
        return adapter() != null && adapter().isEnabled();
    }

    public boolean openBluetooth() {
        return adapter().enable();
    }

    public boolean closeBluetooth() {
        return adapter().disable();
    }

    public void search(final SearchRequest request, final SearchResponse response) {
        run(() -> {
            endSearch(true);
            search = response;
            handler.post(response::onSearchStarted);
            scan = (device, rssi, record) -> handler.post(() -> {
                if (search == response) {
                    // SearchResult here gets only the device; the rssi and scan record the system
                    // reports are dropped, while the library passes them on in each SearchResult.
                    response.onDeviceFounded(new SearchResult(device));
                }
            });
            adapter().startLeScan(scan);
            // One BLE scan lasting request.duration is run; the library runs each search task of
            // the request in turn, classic or BLE, each for its own duration.
            handler.postDelayed(searchEnd, request.duration);
        });
    }

    public void stopSearch() {
        run(() -> endSearch(true));
    }

    private void endSearch(boolean canceled) {
        if (search == null) {
            return;
        }
        final SearchResponse rsp = search;
        search = null;
        handler.removeCallbacks(searchEnd);
        adapter().stopLeScan(scan);
        handler.post(canceled ? rsp::onSearchCanceled : rsp::onSearchStopped);
    }

    public void connect(final String mac, final BleConnectOptions options, final BleConnectResponse response) {
        run(() -> {
            close(mac);
            Conn c = new Conn(mac, options, response);
            conns.put(mac, c);
            c.attempt();
        });
    }

    public void disconnect(final String mac) {
        run(() -> close(mac));
    }

    private void close(String mac) {
        Conn c = conns.remove(mac);
        if (c != null) {
            c.fail();
            if (c.gatt != null) {
                c.gatt.disconnect();
                c.gatt.close();
            }
        }
    }

    public int getConnectStatus(String mac) {
        Conn c = conns.get(mac);
        return c == null ? BluetoothProfile.STATE_DISCONNECTED : c.state;
    }

    public void registerConnectStatusListener(final String mac, final BleConnectStatusListener listener) {
        run(() -> {
            List<BleConnectStatusListener> list = statusListeners.get(mac);
            if (list == null) {
                list = new ArrayList<>();
                statusListeners.put(mac, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        });
    }

    public void unregisterConnectStatusListener(final String mac, final BleConnectStatusListener listener) {
        run(() -> {
            List<BleConnectStatusListener> list = statusListeners.get(mac);
            if (list != null) {
                list.remove(listener);
            }
        });
    }

    public void notify(final String mac, final UUID service, final UUID character, final BleNotifyResponse response) {
        run(() -> setNotify(mac, service, character, response, true));
    }

    public void unnotify(final String mac, final UUID service, final UUID character, final BleUnnotifyResponse response) {
        run(() -> setNotify(mac, service, character, response, false));
    }

    // 打开/关闭特征的通知：本地开关 + 写CCC描述符，写完后回调
    private void setNotify(String mac, UUID service, UUID character, BleGeneralResponse rsp, boolean on) {
        Conn c = conns.get(mac);
        BluetoothGattCharacteristic ch = c == null ? null : c.find(service, character);
        BluetoothGattDescriptor d = ch == null ? null : ch.getDescriptor(CCC);
        if (d == null || !c.gatt.setCharacteristicNotification(ch, on)) {
            reply(rsp, false);
            return;
        }
        if (on) {
            c.notifies.put(character, (BleNotifyResponse) rsp);
        } else {
            c.notifies.remove(character);
        }
        d.setValue(on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        c.descRsp = rsp;
        if (!c.gatt.writeDescriptor(d)) {
            c.descRsp = null;
            reply(rsp, false);
        }
    }

    public void requestMtu(final String mac, final int mtu, final BleMtuResponse response) {
        run(() -> {
            Conn c = conns.get(mac);
            if (c != null && c.gatt != null && c.gatt.requestMtu(mtu)) {
                c.mtuRsp = response;
            } else {
                handler.post(() -> response.onResponse(REQUEST_FAILED, null));
            }
        });
    }

    public void writeNoRsp(final String mac, final UUID service, final UUID character, final byte[] value, final BleWriteResponse response) {
        run(() -> {
            Conn c = conns.get(mac);
            BluetoothGattCharacteristic ch = c == null ? null : c.find(service, character);
            boolean ok = false;
            if (ch != null) {
                ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                ch.setValue(value);
                ok = c.gatt.writeCharacteristic(ch);
            }
            reply(response, ok);
        });
    }

    public void registerBluetoothStateListener(final BluetoothStateListener listener) {
        run(() -> {
            listenBroadcasts();
            stateListeners.add(listener);
        });
    }

    public void registerBluetoothBondListener(final BluetoothBondListener listener) {
        run(() -> {
            listenBroadcasts();
            bondListeners.add(listener);
        });
    }

    public void unregisterBluetoothStateListener(final BluetoothStateListener listener) {
        run(() -> stateListeners.remove(listener));
    }

    public void unregisterBluetoothBondListener(final BluetoothBondListener listener) {
        run(() -> bondListeners.remove(listener));
    }

    // 蓝牙开关和配对状态都从系统广播得到
    private void listenBroadcasts() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        for (BluetoothStateListener l : new ArrayList<>(stateListeners)) {
                            l.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                        }
                    }
                } else {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    for (BluetoothBondListener l : new ArrayList<>(bondListeners)) {
                        l.onBondStateChanged(device.getAddress(), state);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    // 一台设备的GATT连接；系统回调转到主线程处理，连接已被替换或关闭时忽略
    private class Conn extends BluetoothGattCallback {
        final String mac;
        final BleConnectOptions options;
        BleConnectResponse connectRsp;
        int tries;
        BluetoothGatt gatt;
        int state = BluetoothProfile.STATE_CONNECTING;
        BleGeneralResponse descRsp;
        BleMtuResponse mtuRsp;
        final Map<UUID, BleNotifyResponse> notifies = new HashMap<>();
        final Runnable timeout = this::retry;

        Conn(String mac, BleConnectOptions options, BleConnectResponse rsp) {
            this.mac = mac;
            this.options = options;
            this.connectRsp = rsp;
        }

        void attempt() {
            tries++;
            state = BluetoothProfile.STATE_CONNECTING;
            // One timer spans connect and service discovery together and only connectRetry limits
            // retries, where the library times and retries the two steps separately by
            // connectTimeout, serviceDiscoverTimeout, connectRetry and serviceDiscoverRetry.
            handler.postDelayed(timeout, options.connectTimeout + options.serviceDiscoverTimeout);
            gatt = adapter().getRemoteDevice(mac).connectGatt(context, false, this);
        }

        // 本次尝试超时或断开：重试，次数用完则连接失败
        void retry() {
            handler.removeCallbacks(timeout);
            gatt.close();
            if (tries <= options.connectRetry) {
                attempt();
            } else {
                conns.remove(mac);
                fail();
            }
        }

        void fail() {
            handler.removeCallbacks(timeout);
            state = BluetoothProfile.STATE_DISCONNECTED;
            if (connectRsp != null) {
                final BleConnectResponse rsp = connectRsp;
                connectRsp = null;
                handler.post(() -> rsp.onResponse(REQUEST_FAILED, null));
            }
        }

        BluetoothGattCharacteristic find(UUID service, UUID character) {
            BluetoothGattService s = gatt == null ? null : gatt.getService(service);
            return s == null ? null : s.getCharacteristic(character);
        }

        private void onMain(final BluetoothGatt g, final Runnable r) {
            handler.post(() -> {
                if (conns.get(mac) == this && g == gatt) {
                    r.run();
                }
            });
        }

        private void status(int status) {
            List<BleConnectStatusListener> list = statusListeners.get(mac);
            if (list != null) {
                for (BleConnectStatusListener l : new ArrayList<>(list)) {
                    l.onConnectStatusChanged(mac, status);
                }
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int code, final int newState) {
            onMain(g, () -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    state = newState;
                    status(Constants.STATUS_CONNECTED);
                    if (connectRsp != null && !g.discoverServices()) {
                        retry();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connectRsp != null) {
                        retry();
                    } else {
                        conns.remove(mac);
                        g.close();
                        state = newState;
                        status(Constants.STATUS_DISCONNECTED);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int code) {
            onMain(g, () -> {
                if (connectRsp == null) {
                    return;
                }
                if (code != BluetoothGatt.GATT_SUCCESS) {
                    retry();
                    return;
                }
                handler.removeCallbacks(timeout);
                connectRsp.onResponse(REQUEST_SUCCESS, new BleGattProfile(g.getServices()));
                connectRsp = null;
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, final int code) {
            onMain(g, () -> {
                BleGeneralResponse rsp = descRsp;
                descRsp = null;
                if (rsp != null) {
                    rsp.onResponse(code == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, final int mtu, final int code) {
            onMain(g, () -> {
                BleMtuResponse rsp = mtuRsp;
                mtuRsp = null;
                if (rsp != null) {
                    rsp.onResponse(code == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED, mtu);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic ch) {
            final byte[] value = ch.getValue().clone();
            onMain(g, () -> {
                BleNotifyResponse rsp = notifies.get(ch.getUuid());
                if (rsp != null) {
                    rsp.onNotify(ch.getService().getUuid(), ch.getUuid(), value);
                }
            });
        }
    }
}
