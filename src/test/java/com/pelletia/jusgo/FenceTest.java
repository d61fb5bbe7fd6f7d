/*
 * Robolectric tests for a bike's geofences against the fake server. A circle fence goes through
 * the fence list and detail screens, and a polygon fence through FenceActivity, with the points
 * added one by one. The tests then check the fence's WGS-84 form on the server against its GCJ-02
 * form on the map. Server state is read back through GET /fence by fence() and amount(). Dialogs
 * are answered with confirm(), which also checks each dialog's title.
 */
package com.pelletia.jusgo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.amap.api.services.core.LatLonPoint;
import com.pelletia.jusgo.activity.FenceActivity;
import com.pelletia.jusgo.activity.FenceDetailActivity;
import com.pelletia.jusgo.activity.FenceListActivity;
import com.pelletia.jusgo.util.AMapUtil;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class FenceTest extends BikeAppTest {

    /** A circle fence made at the map centre with the radius bar, shown on the map, edited, deleted. */
    @Test
    public void circleFence() throws Exception {
        Activity detail = bikeDetail();
        detail.findViewById(R.id.layout_fence).performClick();
        ActivityController<FenceListActivity> listCtl = next(detail, FenceListActivity.class);
        final FenceListActivity list = listCtl.get();
        // The no-fence image is the list's empty state, shown once loading has finished with no
        // fence.
        waitFor(() -> list.findViewById(R.id.no_img).isShown());

        list.findViewById(R.id.tv_menu).performClick();
        final FenceDetailActivity create = next(list, FenceDetailActivity.class).get();
        ((IndicatorSeekBar) create.findViewById(R.id.size_seekbar)).setProgress(1.5f);
        create.findViewById(R.id.tv_menu).performClick();
        // The detail screen finishing marks the end of the save.
        waitFor(create::isFinishing);
        assertEquals("创建成功", toast());
        // the map centre goes out in WGS-84
        LatLng centre = map(create, R.id.fence_map).getCameraPosition().target;
        // The new fence is centred on the map centre, which is in GCJ-02, so the expected server
        // point is that centre converted to WGS-84.
        LatLonPoint wire = AMapUtil.toWGS84Point(centre.latitude, centre.longitude);
        JSONObject fence = fence();
        // 3 is the circle type here; fenceCoordinates posts a polygon with type 2.
        assertEquals(3, fence.getIntValue("fence_type"));
        assertEquals(1500, fence.getIntValue("radius"));
        assertEquals(wire.getLatitude(), fence.getDoubleValue("lat"), 1e-9);
        assertEquals(wire.getLongitude(), fence.getDoubleValue("lng"), 1e-9);

        // the list draws it around the same map point
        listCtl.pause().resume();
        waitFor(() -> list.findViewById(R.id.layout_fence).isShown());
        Circle circle = onMap(list, R.id.fence_map, Circle.class).get(0);
        // The list converts the stored WGS-84 centre back, so circle and marker must land on the
        // same map point the fence was made at.
        assertAt(centre, circle.getCenter());
        assertEquals(1500, circle.getRadius(), 0);
        assertAt(centre, onMap(list, R.id.fence_map, Marker.class).get(0).getPosition());

        // edit: the bar starts at the fence's radius
        list.findViewById(R.id.updata_tv).performClick();
        final FenceDetailActivity edit = next(list, FenceDetailActivity.class).get();
        IndicatorSeekBar bar = edit.findViewById(R.id.size_seekbar);
        // The bar reads 150 for the stored radius of 1500.
        assertEquals(150, bar.getProgress());
        bar.setProgress(3f);
        edit.findViewById(R.id.tv_menu).performClick();
        waitFor(edit::isFinishing);
        assertEquals(3000, fence().getIntValue("radius"));

        listCtl.pause().resume();
        waitFor(() -> onMap(list, R.id.fence_map, Circle.class).get(0).getRadius() == 3000);
        list.findViewById(R.id.delete_tv).performClick();
        waitFor(() -> list.findViewById(R.id.no_img).isShown());
        // After the delete the server holds no fence and the menu offers "新建" again.
        assertEquals(0, amount());
        assertEquals("新建", ((TextView) list.findViewById(R.id.tv_menu)).getText().toString());
    }

    /** A polygon fence on FenceActivity: create from three points, add a fourth, delete. */
    @Test
    public void polygonFence() throws Exception {
        final FenceActivity a = fenceScreen();
        final TextView menu = a.findViewById(R.id.tv_menu);
        // The create button appears once the screen has found that the bike has no fence.
        waitFor(() -> a.findViewById(R.id.create_btn).isShown());
        a.findViewById(R.id.create_btn).performClick();
        addPoints(a, new LatLng(30.50, 114.30), new LatLng(30.50, 114.32), new LatLng(30.52, 114.31));
        assertEquals(1, onMap(a, R.id.fence_mapview, Polygon.class).size());
        a.findViewById(R.id.edit_btn).performClick();
        confirm("确定创建吗？");
        waitFor(() -> menu.isShown() && menu.getText().toString().equals("修改"));
        // The three vertices are stored in the fence's "extra" array.
        assertEquals(3, fence().getJSONArray("extra").size());

        // The menu first opens editing, then the second click saves the added fourth point after
        // the confirm.
        menu.performClick();
        addPoints(a, new LatLng(30.53, 114.30));
        menu.performClick();
        confirm("确定修改吗？");
        waitFor(() -> fence().getJSONArray("extra").size() == 4);

        menu.performClick();
        // In edit mode the edit button deletes the fence; afterwards it reads "创建" again.
        a.findViewById(R.id.edit_btn).performClick();
        confirm("确定删除吗？");
        waitFor(() -> ((TextView) a.findViewById(R.id.edit_btn)).getText().toString().equals("创建"));
        assertEquals(0, amount());
    }

    /** Rule: a polygon's points are WGS-84 on the wire and map (GCJ-02) points on screen, in both directions. */
    @Test
    public void fenceCoordinates() throws Exception {
        JSONArray wire = new JSONArray();
        for (double[] p : new double[][]{{30.50, 114.30}, {30.50, 114.32}, {30.52, 114.31}}) {
            wire.add(new JSONObject().fluentPut("lat", p[0]).fluentPut("lng", p[1]));
        }
        // The WGS-84 points are posted straight to the server, as a JSON string under lnglats, so
        // the screen must convert them itself.
        call("POST", "/fence", new JSONObject().fluentPut("bike_id", bikeId).fluentPut("fence_type", 2)
                .fluentPut("lnglats", wire.toJSONString()));

        final FenceActivity a = fenceScreen();
        final TextView menu = a.findViewById(R.id.tv_menu);
        waitFor(() -> onMap(a, R.id.fence_mapview, Polygon.class).size() == 1);
        Polygon polygon = onMap(a, R.id.fence_mapview, Polygon.class).get(0);
        for (int i = 0; i < 3; i++) {
            JSONObject p = wire.getJSONObject(i);
            // Each polygon vertex must match the GCJ-02 conversion gd() makes of the same wire
            // point, in the same order.
            assertAt(gd(p.getDoubleValue("lat"), p.getDoubleValue("lng")), polygon.getPoints().get(i));
        }
        // saved again unchanged: the same WGS-84 points go back
        menu.performClick();
        // Two menu clicks enter editing and save with no change.
        menu.performClick();
        confirm("确定修改吗？");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        JSONArray saved = fence().getJSONArray("extra");
        for (int i = 0; i < 3; i++) {
            // The points go through two conversions, so they are compared within 1e-6, not
            // exactly.
            assertEquals(wire.getJSONObject(i).getDoubleValue("lat"), saved.getJSONObject(i).getDoubleValue("lat"), 1e-6);
            assertEquals(wire.getJSONObject(i).getDoubleValue("lng"), saved.getJSONObject(i).getDoubleValue("lng"), 1e-6);
        }
    }

    private FenceActivity fenceScreen() {
        // The screen is built directly with the bike_id extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FenceActivity.class).putExtra("bike_id", bikeId);
        FenceActivity a = Robolectric.buildActivity(FenceActivity.class, intent).setup().get();
        MapWatch.load(map(a, R.id.fence_mapview));
        return a;
    }

    /** For each point: the map is moved so the point is under the centre pin, then "添加点". */
    private static void addPoints(Activity a, LatLng... points) {
        for (LatLng p : points) {
            for (Marker m : onMap(a, R.id.fence_mapview, Marker.class)) {
                // Only the marker with z-index 2 is moved, so vertex markers already placed keep
                // their positions.
                if (m.getZIndex() == 2) m.setPosition(p);
            }
            a.findViewById(R.id.add_btn).performClick();
        }
    }

    private static void confirm(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The title is checked first, so a different dialog fails the test before anything is
        // confirmed.
        assertEquals(title, ((TextView) d.findViewById(R.id.title)).getText().toString());
        d.findViewById(R.id.comfirm).performClick();
    }

    private JSONObject fence() throws Exception {
        // The server's answer holds the bike's fence under "fence" and the number of fences under
        // "amount".
        return call("GET", "/fence?bike_id=" + bikeId, null).getJSONObject("fence");
    }

    private int amount() throws Exception {
        return call("GET", "/fence?bike_id=" + bikeId, null).getIntValue("amount");
    }
}
