package com.pelletia.jusgo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.pelletia.jusgo.activity.HomeActivity;
import com.pelletia.jusgo.fragment.DeviceFrag;
import com.pelletia.jusgo.util.AesUtils;
import com.pelletia.jusgo.util.CrcUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Linking, commands over BLE and OTA: the bike is played through Robolectric's Bluetooth shadows. */
public class BleTest extends AppTest {
    private BluetoothAdapter adapter;
    private BluetoothGattCharacteristic ch;
    private BluetoothGatt gatt;
    private String mac, secret;
    private int bikeId, mtu;
    private HomeActivity home;
    private final List<String> writes = new ArrayList<>();

    /** Home with a bound bike and Bluetooth on; the bike's GATT offers the token's characteristic. */
    private void start() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        loggedIn("13800000001");
        JSONObject bike = server.addBike("13800000001", "ECU01", "小蓝");
        bikeId = bike.getIntValue("id");
        String token = bike.getString("token");
        // a fixed key: the app takes a frame whose ciphertext starts with A0 for a time request (1 in 256)
        secret = "0123456789ABCDEF0123456789ABCDEF";
        bike.put("secret", secret);
        mac = token.replaceAll("(..)(?!$)", "$1:");
        final BluetoothGattService svc = new BluetoothGattService(UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ch = new BluetoothGattCharacteristic(UUID.fromString("0000fec7-0000-1000-8000-" + token),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(ch);
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(g -> {
            gatt = g;
            ShadowBluetoothGatt sg = shadowOf(g);
            sg.setGattCallback(new Recorder(sg.getGattCallback()));
            sg.addDiscoverableService(svc);
            sg.allowCharacteristicNotification(ch);
        });
        home = next(launch(), HomeActivity.class).get();
    }

    /** The bike comes in reach: the scan finds it (MAC = token with colons), it accepts the connection; notify and MTU follow. */
    private void link() throws Exception {
        waitFor(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -50, new byte[0]);
        idle();
        assertEquals("蓝牙未连接", banner()); // another device is passed over
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(mac), -50, new byte[0]);
        idle();
        assertEquals("蓝牙连接中…", banner());
        shadowOf(gatt).notifyConnection(mac);
        waitFor(() -> banner().equals("蓝牙已连接"));
    }

    private String banner() {
        return ((TextView) home.findViewById(R.id.ble_status_tv)).getText().toString();
    }

    private Cipher aes(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(AesUtils.toBytes(secret), "AES"), new IvParameterSpec(home.mAesIv));
        return c;
    }

    /** The bike notifies a frame, zero-filled to blocks, with its CRC; A0 goes unencrypted. */
    private void bike(String hex) throws Exception {
        while (hex.length() % 32 != 28) hex += "0";
        send(CrcUtil.setParamCRC(AesUtils.toBytes(hex)));
    }

    private void send(byte[] b) throws Exception {
        if (b[0] != (byte) 0xA0) b = aes(Cipher.ENCRYPT_MODE).doFinal(b);
        ch.setValue(("$" + Base64.getEncoder().encodeToString(b) + "!").getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle();
    }

    /** The frame the app wrote last, decrypted, its CRC checked and cut off. */
    private String lastWrite() throws Exception {
        String s = writes.get(writes.size() - 1);
        String hex = AesUtils.byte2hex(aes(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(s.substring(1, s.length() - 1))));
        String body = hex.substring(0, hex.length() - 4);
        assertEquals(AesUtils.byte2hex(CrcUtil.setParamCRC(AesUtils.toBytes(body))), hex);
        return body;
    }

    private int icon(int id) {
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String le(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i > 0; i -= 2) sb.append(hex, i - 2, i);
        return sb.toString();
    }

    /** Link (notify, MTU 400, {01 00}), time sync, status frames shown, drop and reconnect. */
    @Test
    public void linksToBikeAndShowsItsState() throws Exception {
        start();
        link();
        assertEquals(400, mtu);
        assertEquals("\u0001\u0000", writes.get(0));

        // time sync: a request with a wrong CRC gets no answer; the right one the phone's time, encrypted
        send(AesUtils.toBytes("A000000000"));
        assertEquals(1, writes.size());
        long now = System.currentTimeMillis();
        bike("A000");
        String reply = lastWrite();
        assertTrue(reply, reply.matches("A01400A408(\\w{16})A508\\1(00){7}"));
        assertTrue(Math.abs(Long.parseLong(reply.substring(10, 26), 16) - now) < 60000);

        // one frame, three TLVs: unlocked, position + speed, key mode with voltage 0x1388
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        String position = le(Long.toHexString(Double.doubleToLongBits(113.9))) + le(Long.toHexString(Double.doubleToLongBits(22.5)))
                + "0000000000000000" + le(Integer.toHexString(Float.floatToIntBits(12.5f))) + "0000000000000000";
        bike("403300" + "00015A" + "2024" + position + "2808" + "8480000000008813");
        assertTrue(home.findViewById(R.id.layout_go).isShown());
        Field f = DeviceFrag.class.getDeclaredField("mMarker");
        f.setAccessible(true);
        LatLng at = ((Marker) f.get(home.getSupportFragmentManager().getFragments().get(0))).getPosition();
        assertTrue(at.toString(), Math.abs(at.latitude - 22.5) < 0.01 && Math.abs(at.longitude - 113.9) < 0.01 && at.latitude != 22.5);
        assertEquals("12.50", ((TextView) home.findViewById(R.id.speed_tv)).getText().toString());
        assertEquals("50.00V", ((TextView) home.findViewById(R.id.voltage_tv)).getText().toString());
        assertEquals(R.drawable.ic_ble_key, icon(R.id.key_img));
        waitFor(() -> !server.bike(bikeId).getBooleanValue("is_lock") && server.bike(bikeId).getIntValue("control_mode") == 3);

        // the bike drops out of reach: unlinked, the app searches again and links
        shadowOf(gatt).notifyDisconnection(mac);
        idle();
        assertEquals("蓝牙未连接", banner());
        link();
    }

    /** Over BLE: linked, GO / lock / ring / key mode go as encrypted frames, none to the server. */
    @Test
    public void commandsGoOverBleWhenLinked() throws Exception {
        start();
        link();
        // no phone network: a fallback to POST /bike/rpc would raise the network prompt
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        home.findViewById(R.id.go_img).performClick();
        assertEquals("80030080015A0000000000000000", lastWrite());
        bike("40030000015A");
        assertTrue(home.findViewById(R.id.layout_go).isShown());
        home.findViewById(R.id.lock_img).performClick();
        assertEquals("8003008001A50000000000000000", lastWrite());
        bike("4003000001A5");
        assertTrue(home.findViewById(R.id.layout_main).isShown());
        home.findViewById(R.id.ring_btn).performClick();
        assertEquals("8003008101030000000000000000", lastWrite());
        assertEquals(R.drawable.ic_key_auto, icon(R.id.key_img));
        home.findViewById(R.id.key_img).performClick();
        assertEquals("8003008601800000000000000000", lastWrite());
        bike("400A002808" + "8080000000000000");
        assertEquals(R.drawable.ic_ble_key, icon(R.id.key_img));
        // the status byte is read as 8 bits: bit 2 is the key sense, also below 0x80 and 0x20
        bike("400A002808" + "0000000000000000");
        assertEquals(R.drawable.ic_key_auto, icon(R.id.key_img));
        bike("400A002808" + "4400000000000000");
        assertEquals(R.drawable.ic_ble_key, icon(R.id.key_img));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** OTA begin with the file size, a chunk of 49 bytes per request (zero-filled at the end), stop. */
    @Test
    public void updatesFirmwareOverBle() throws Exception {
        start();
        link();
        byte[] file = new byte[1029];
        new DataInputStream(home.getAssets().open("syx0802_otatest_output.bin")).readFully(file);
        home.findViewById(R.id.ota_begin).performClick();
        assertEquals("800F00C00D05040000000000000100000000000000000000000000000000", lastWrite());
        bike("400A003108" + "00000000" + "00000000");
        assertEquals("803B00C139" + "00000000" + "00000000" + AesUtils.byte2hex(file).substring(0, 98), lastWrite());
        bike("400A003108" + "E8030000" + "00000000");
        assertEquals("803B00C139" + "E8030000" + "00000000" + AesUtils.byte2hex(file).substring(2000) + String.format("%040d", 0), lastWrite());
        home.findViewById(R.id.ota_stop).performClick();
        assertEquals("800300C201010000000000000000", lastWrite());
    }

    /** Forwards the system's GATT callbacks to the app's, noting the MTU and each written value. */
    private class Recorder extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            BleTest.this.mtu = mtu;
            app.onMtuChanged(g, mtu, status);
        }

        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writes.add(new String(c.getValue()));
        }

        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }
}
