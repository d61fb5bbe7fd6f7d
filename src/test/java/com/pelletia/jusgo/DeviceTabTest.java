/*
 * Robolectric tests that drive HomeActivity's device tab (DeviceFrag) against the fake server.
 * They cover the current bike's display, switching and binding bikes, and commands that go through
 * the server when no Bluetooth link exists. They also cover rides, the walking route, state sync
 * over a BLE link, the guide overlay and the WGS-84/GCJ-02 conversion. Most tests reach the home
 * screen through the base class's startHome/openHome first. The private link() plays the bike over
 * Robolectric's Bluetooth shadows and returns the GATT that frame() then feeds encrypted status
 * frames into. popup() and tap() drive the title popup's list with synthesised touches.
 */
package com.pelletia.jusgo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.pelletia.jusgo.activity.DeviceBindActivity;
import com.pelletia.jusgo.activity.HomeActivity;
import com.pelletia.jusgo.fragment.DeviceFrag;
import com.pelletia.jusgo.manager.ClientManager;
import com.pelletia.jusgo.util.AMapUtil;
import com.pelletia.jusgo.util.AesUtils;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import zhy.com.highlight.view.HightLightView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceTabTest extends HomeBase {

    /** Bike list, title, marker at the converted position, lock state, figures, polled address. */
    @Test
    public void deviceTabShowsCurrentBike() throws Exception {
        bikes("小蓝", "小红");
        // `bike` is the first bike's server record, and the screen shows its raw figures scaled:
        // voltage 4800 / 100 gives "48.00V", and total_mileage 12345 / 1000 = 12.345 shows as
        // "12.3Km".
        bike.fluentPut("voltage", 4800).put("total_mileage", 12345);
        openHome();
        assertEquals("小蓝", text(R.id.tv_title));
        assertEquals(bike.getIntValue("id"), pref().getDeviceId());
        LatLng at = ((Marker) field(frag, "mMarker")).getPosition();
        // The marker is expected at the GCJ-02 form of the bike's position, so a marker placed at
        // the raw WGS-84 fix would miss by far more than the 1e-6 tolerance.
        LatLng gcj = AMapUtil.GpsConvertToGD(home, new LatLng(31.2f, 121.5f));
        assertEquals(gcj.latitude, at.latitude, 1e-6);
        assertEquals(gcj.longitude, at.longitude, 1e-6);
        assertTrue(shown(R.id.layout_main));
        assertFalse(shown(R.id.layout_go));
        assertEquals("48.00V", text(R.id.main_voltage_tv));
        assertEquals("12.3Km", text(R.id.main_total_tv));
        assertEquals(PLACE, text(R.id.bike_location_tv));
    }

    /** The title popup lists the bikes; a row switches the bike, the last row opens the scanner. */
    @Test
    public void switchBikeFromTitlePopup() throws Exception {
        startHome("小蓝", "小红");
        // This relies on the fake server giving the second bike the id right after the first.
        int red = bike.getIntValue("id") + 1;
        RecyclerView rows = popup();
        // The two bikes may come back in either order, so both orders are accepted; the add row is
        // always last.
        assertTrue(texts(rows).matches("(小蓝\n小红|小红\n小蓝)\n\\+ 添加车辆\n"));
        // texts() puts a newline after each row, and each name is 2 characters, so every row takes
        // 3 characters: with "小蓝\n小红\n…", indexOf("小红") is 3 and 3 / 3 picks row 1.
        tap(rows, texts(rows).indexOf("小红") / 3);
        assertEquals("小红", text(R.id.tv_title));
        assertEquals(red, pref().getDeviceId());
        // Switching also stores the new bike's token for the Bluetooth search.
        assertEquals(server.bike(red).getString("token"), pref().getBleToken());

        // The camera permission is granted before row 2, the "+ 添加车辆" row with two bikes listed,
        // is tapped, and the test then expects the scanner to be the next activity started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(popup(), 2);
        assertEquals(CaptureActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // switching registers the Bluetooth state listener once; Home and its tab let go of theirs at the end
        List<?> states = (List<?>) field(ClientManager.getClient(), "stateListeners");
        Object mine = field(home, "mBluetoothStateListener");
        // A frequency of exactly 1 catches a listener added again on each switch, not only a
        // missing one.
        assertEquals(1, Collections.frequency(states, mine));
        controller.pause().stop().destroy();
        assertFalse(states.contains(mine));
        // After destroy, neither the Bluetooth state listener nor the fragment's sensor listener
        // may stay registered.
        assertFalse(shadowOf((SensorManager) home.getSystemService(Context.SENSOR_SERVICE)).hasListener(frag));
    }

    /** Scan result "ecu_uuid" -> DeviceBindActivity -> POST /bike -> Home with the new bike. */
    @Test
    public void bindScannedBike() throws Exception {
        loggedIn(PHONE);
        home(next(launch(), HomeActivity.class));
        assertEquals("未绑定", text(R.id.tv_title));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.layout_title);
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The scanner's result is fed back to Home by hand, because Robolectric does not route one
        // activity's result into another.
        capture.handleDecode("ECU9");
        shadowOf(home).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        final DeviceBindActivity bind = next(home, DeviceBindActivity.class).get();
        ((EditText) bind.findViewById(R.id.device_name_et)).setText("小绿");
        bind.findViewById(R.id.yes_btn).performClick();
        // A positive device id shows that the bind's POST /bike has answered and the new bike was
        // stored.
        waitFor(() -> pref().getDeviceId() > 0);
        assertEquals("ECU9", server.bike(pref().getDeviceId()).getString("ecu_uuid"));
        home(next(bind, HomeActivity.class));
        waitFor(() -> text(R.id.tv_title).equals("小绿"));
    }

    /** Not linked, GO and lock go to POST /bike/rpc and the poll shows the new state. */
    @Test
    public void goAndLockWithoutLinkGoThroughServer() throws Exception {
        // The bike starts locked, so GO must first switch the screen to layout_go; `bike` is the
        // live server record, so is_lock shows what the server received.
        startHome("小蓝");
        click(R.id.go_img);
        waitFor(() -> shown(R.id.layout_go));
        assertFalse(bike.getBooleanValue("is_lock"));
        click(R.id.lock_img);
        waitFor(() -> shown(R.id.layout_main));
        assertTrue(bike.getBooleanValue("is_lock"));
    }

    /** Rule: not linked, ring and mode go to the server too; a refusal in key mode (400018) shows that mode. */
    @Test
    public void ringAndModeWithoutLinkGoThroughServer() throws Exception {
        startHome("小蓝");
        // only a GET /bike brings the new address: here the one that follows the ring command
        server.setPosition(bike.getIntValue("id"), 31.2, 121.5, "上海市徐汇区漕溪路2号");
        click(R.id.ring_btn);
        waitFor(() -> text(R.id.bike_location_tv).equals("上海市徐汇区漕溪路2号"));

        bike.put("control_mode", 1); // switched on the bike itself
        // With control_mode 1 the server refuses GO, so the test expects the toast, the key-mode
        // icon and a bike that stays locked.
        click(R.id.go_img);
        waitFor(() -> "钥匙模式下不能远程开关锁".equals(toast()));
        assertEquals(R.drawable.ic_ble_key, icon(R.id.key_img));
        assertTrue(bike.getBooleanValue("is_lock"));
        // Tapping the key icon sends mode 0 to the server, and the icon turns back to auto.
        click(R.id.key_img);
        waitFor(() -> icon(R.id.key_img) == R.drawable.ic_key_auto);
        assertEquals(0, bike.getIntValue("control_mode"));
    }

    /** The ride button starts and stops a ride on the server. */
    @Test
    public void startAndStopRide() throws Exception {
        startHome("小蓝");
        assertEquals(R.drawable.selector_proceed, icon(R.id.main_stop_img));
        click(R.id.main_stop_img);
        // A ride in progress shows the pause icon and a non-zero ride_id on the server; stopping
        // sets both back.
        waitFor(() -> icon(R.id.main_stop_img) == R.drawable.selector_pause);
        assertTrue(bike.getIntValue("ride_id") != 0);
        click(R.id.main_stop_img);
        waitFor(() -> icon(R.id.main_stop_img) == R.drawable.selector_proceed);
        assertEquals(0, bike.getIntValue("ride_id"));
    }

    /** The route search fails here (told to the user); a route handed in is drawn. */
    @Test
    public void walkingRouteToBike() throws Exception {
        startHome("小蓝");
        Location me = new Location("gps");
        me.setLatitude(31.21);
        me.setLongitude(121.49);
        // The fragment needs the user's position before navigation can search for a route.
        frag.onMyLocationChange(me);
        click(R.id.navigation_btn);
        // Here the route search fails and the user is told "没有找到路线".
        waitFor(() -> "没有找到路线".equals(toast()));

        WalkStep step = new WalkStep();
        step.setPolyline(Arrays.asList(new LatLonPoint(31.205, 121.495)));
        WalkPath path = new WalkPath();
        path.setSteps(Arrays.asList(step));
        WalkRouteResult route = new WalkRouteResult();
        route.setPaths(Arrays.asList(path));
        route.setStartPos(new LatLonPoint(31.21, 121.49));
        route.setTargetPos(new LatLonPoint(31.198, 121.504));
        // Result code 1000 is the success code, so the route is drawn: the start marker takes the
        // route's start position and an overlay exists.
        frag.onWalkRouteSearched(route, 1000);
        assertEquals(31.21, ((Marker) field(frag, "startMarker")).getPosition().latitude, 1e-9);
        assertTrue(field(frag, "walkRouteOverlay") != null);
    }

    /** On the BLE link the bike's lock and key-mode frames and the ride trace go to PUT /bike/sync. */
    @Test
    public void rideTraceAndStateSyncOnLink() throws Exception {
        bikes("小蓝");
        // A known secret lets frame() encrypt the bike's status frames with the same key the app
        // decrypts them with.
        bike.put("secret", "00112233445566778899AABBCCDDEEFF");
        openHome();
        assertTrue((Boolean) field(frag, "isStartTimer"));
        BluetoothGatt gatt = link();
        // The poll timer runs before the link and stops once it is up, so after this point state
        // changes can only come from BLE frames.
        assertFalse((Boolean) field(frag, "isStartTimer")); // no polling on the link
        frame(gatt, "01030000015A"); // unlocked
        waitFor(() -> !bike.getBooleanValue("is_lock"));
        assertTrue(shown(R.id.layout_go));
        // The lock frame has switched the screen to layout_go, and its stop button starts a ride
        // on the server.
        click(R.id.go_stop_img);
        waitFor(() -> bike.getIntValue("ride_id") != 0);
        Field last = DeviceFrag.class.getDeclaredField("mapLatlngTime");
        last.setAccessible(true);
        AMapLocation at = new AMapLocation("gps");
        at.setLongitude(121.5);
        at.setAddress(PLACE);
        for (int i = 0; i < 6; i++) {
            // mapLatlngTime is set 10 s in the past before each fix, so every fix is far enough
            // from the previous one to be recorded; with six fixes 0.001° of latitude apart the
            // ride's trace grows to six points.
            last.setLong(frag, System.currentTimeMillis() - 10000); // fixes 10 s apart
            at.setLatitude(31.2 + i * 0.001);
            frag.onMyLocationChange(at);
        }
        List<?> rides = (List<?>) field(server, "rides");
        waitFor(() -> ((JSONObject) rides.get(0)).getJSONArray("extra").size() == 6);
        // The last two bytes, C012, read little-endian give 0x12C0 = 4800, which shows as
        // "48.00V".
        frame(gatt, "010A002808208000000000C012"); // key mode, 48 V
        waitFor(() -> bike.getIntValue("control_mode") == 2);
        assertEquals(R.drawable.ic_ble_key, icon(R.id.key_img));
        assertEquals("48.00V", text(R.id.voltage_tv));
        // the "linked" banner hides 3 s after the link, from a thread that would otherwise outlive the test
        waitFor(() -> !shown(R.id.ble_status_tv));
    }

    /** Plays the bike on Robolectric's Bluetooth: found by its MAC, with a characteristic whose UUID holds its token. */
    private BluetoothGatt link() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device is looked up by the MAC Home derives for the bike, which is the address its
        // scan must match.
        BluetoothDevice device = adapter.getRemoteDevice(home.getMac());
        // a command's thread from an earlier test may start a search of its own 3 s later: search again then
        waitFor(() -> {
            // The callback list is copied because a scan callback may stop the scan and change the
            // list while it is being walked.
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                scan.onLeScan(device, -50, new byte[0]);
            idle();
            // If no GATT is open yet, the search is started again and the next pass retries the
            // scan.
            if (shadowOf(device).getBluetoothGatts().isEmpty()) home.searchDevice();
            return !shadowOf(device).getBluetoothGatts().isEmpty();
        });
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Only the characteristic UUID carries the bike's token; the service UUID is random.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
                UUID.fromString("0000fff1-0000-1000-8000-" + bike.getString("token")),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(ch);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(ch);
        // Reporting the connection starts service discovery and notify setup, after which the
        // banner shows "蓝牙已连接".
        shadowOf(gatt).notifyConnection(home.getMac());
        waitFor(() -> text(R.id.ble_status_tv).equals("蓝牙已连接"));
        return gatt;
    }

    /** A status frame from the bike: AES with the bike's secret, "$" + Base64 + "!". */
    private void frame(BluetoothGatt gatt, String hex) throws Exception {
        // The first characteristic of the first service is the one link() added.
        BluetoothGattCharacteristic ch = gatt.getServices().get(0).getCharacteristics().get(0);
        // The hex is zero-filled or cut to 32 characters, one 16-byte AES block: the 26-character
        // key-mode frame gets 6 zeros, and any longer frame loses its tail.
        String plain = (hex + "00000000000000000000000000000000").substring(0, 32);
        // Encrypted with the bike's secret and the activity's IV, then wrapped as "$" + ciphertext
        // + "!".
        ch.setValue(("$" + AesUtils.encrypt(AesUtils.toBytes(bike.getString("secret")), plain, home.mAesIv) + "!").getBytes());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle();
    }

    /** The guide overlay walks through its tips on taps, and the add button shows it again. */
    @Test
    public void guideOverlay() throws Exception {
        startHome("小蓝");
        View guide = guide();
        assertEquals("点击切换钥匙模式（需先锁车）\n", texts(guide));
        // Eight taps take the overlay from the first tip to the last one, "点击开锁".
        for (int i = 1; i < 9; i++) guide.performClick();
        assertEquals("点击开锁\n", texts(guide));
        // A ninth tap closes it, so guide() no longer finds it.
        guide.performClick();
        assertEquals(null, guide());
        click(R.id.img_add);
        assertEquals("点击切换钥匙模式（需先锁车）\n", texts(guide()));
    }

    /**
     * Looks for the highlight overlay among the content view's direct children and returns null
     * when it is not there.
     */
    private View guide() {
        ViewGroup content = home.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof HightLightView) return content.getChildAt(i);
        return null;
    }

    /** Rule: WGS-84 (trackers) to GCJ-02 (AMap) inside China, unchanged outside; and back. */
    @Test
    public void wgs84ToGcj02() {
        // The conversion works with a null context, so this rule is checked without an activity.
        LatLng sh = AMapUtil.GpsConvertToGD(null, new LatLng(31.1774276, 121.5272106));
        assertEquals(31.17530398364597, sh.latitude, 1e-6);
        assertEquals(121.531541859215, sh.longitude, 1e-6);
        LatLng bj = AMapUtil.GpsConvertToGD(null, new LatLng(39.911954, 116.377817));
        assertEquals(39.91334545536069, bj.latitude, 1e-6);
        assertEquals(116.38404722455657, bj.longitude, 1e-6);
        LatLng paris = AMapUtil.GpsConvertToGD(null, new LatLng(48.8566, 2.3522));
        // Outside China the point must come back exactly, hence a tolerance of 0.
        assertEquals(48.8566, paris.latitude, 0);
        assertEquals(2.3522, paris.longitude, 0);
        // Converting back to WGS-84 must recover the original point within 1e-6.
        LatLonPoint back = AMapUtil.toWGS84Point(sh.latitude, sh.longitude);
        assertEquals(31.1774276, back.getLatitude(), 1e-6);
        assertEquals(121.5272106, back.getLongitude(), 1e-6);
    }

    private RecyclerView popup() {
        // Each call clicks the title again and returns the list of the newest popup.
        click(R.id.layout_title);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.devide_rv);
    }

    /**
     * Taps the child at that index, which is one of the laid-out rows, with a down and an up 10 ms
     * apart at its centre.
     */
    private static void tap(RecyclerView rv, int row) {
        View v = rv.getChildAt(row);
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
