/*
 * Base for tests that need a logged-in user with one bound bike, "小绿": @Before logs in PHONE,
 * registers the bike, and keeps its server id in bikeId and the session token for call(). Helpers
 * reach the bike detail from the app's launch, send requests to the server directly, lay out
 * RecyclerView rows and tap them, and compare map points. MapWatch shadows AMap and records, per
 * map instance, every marker, circle, polyline and polygon added until clear(), along with the
 * map-loaded listener. Its Real interface calls the original AMap methods beneath the shadow.
 */
package com.pelletia.jusgo;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.pelletia.jusgo.activity.BikeDetailActivity;
import com.pelletia.jusgo.activity.HomeActivity;
import com.pelletia.jusgo.util.AMapUtil;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * A logged-in user with a bound bike "小绿". The AMap here draws nothing (no GL), so the map is
 * watched: what is added to each map since its last clear(), and its map-loaded listener.
 */
@Config(shadows = BikeAppTest.MapWatch.class, instrumentedPackages = "com.amap.api.maps")
public abstract class BikeAppTest extends AppTest {
    static final String PHONE = "13800000000";
    protected int bikeId;
    private String token;

    @Before
    public void bindBike() throws Exception {
        token = loggedIn(PHONE);
        // addBike returns the server's bike record, and its "id" is the value the app passes
        // around as bike_id.
        bikeId = server.addBike(PHONE, "ECU1", "小绿").getIntValue("id");
    }

    /** From the app's start: Home, the device tab's detail button, the bike detail. */
    protected Activity bikeDetail() throws Exception {
        final Activity home = next(launch(), HomeActivity.class).get();
        // The title holding 小绿 shows that Home has loaded the bikes before bikes_btn is tapped.
        waitFor(() -> texts(home.findViewById(R.id.tv_title)).contains("小绿"));
        home.findViewById(R.id.bikes_btn).performClick();
        return next(home, BikeDetailActivity.class).get();
    }

    /** A request of the user's to the stand-in server, as the app sends it. */
    protected JSONObject call(String method, String path, Object body) throws Exception {
        // Requests use HttpURLConnection, separate from the app's client, with the "Bear: " token
        // header format.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bear: " + token);
        if (body != null) {
            c.setDoOutput(true);
            // A null body writes nothing, so GET and DELETE calls send no payload.
            c.getOutputStream().write(JSON.toJSONString(body).getBytes("UTF-8"));
        }
        // The "\\A" delimiter makes Scanner return the whole reply as one token. An error status
        // makes getInputStream throw an IOException, so a refused call fails the test.
        return JSON.parseObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    protected static <T> List<T> onMap(Activity a, int mapId, Class<T> type) {
        List<T> list = new ArrayList<>();
        // Keeps only objects of the given type, in the order they were added since the map's last
        // clear().
        for (Object o : MapWatch.added(((MapView) a.findViewById(mapId)).getMap())) {
            if (type.isInstance(o)) list.add(type.cast(o));
        }
        return list;
    }

    protected static AMap map(Activity a, int mapId) {
        return ((MapView) a.findViewById(mapId)).getMap();
    }

    /** WGS-84 as the map shows it. */
    protected static LatLng gd(double lat, double lng) {
        // GpsConvertToGD is called with null as its first argument. Expected points go through the
        // same conversion as the app's.
        return AMapUtil.GpsConvertToGD(null, new LatLng(lat, lng));
    }

    protected static void assertAt(LatLng expected, LatLng actual) {
        // A tolerance of 1e-5 degrees is roughly one metre of latitude, so converted points
        // compare equal despite floating-point rounding.
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    /** The row at pos, with every row laid out. */
    protected static View row(RecyclerView rv, int pos) {
        // An exact 480×20000 layout makes rows far down the list have view holders. A row outside
        // the laid-out height would give null here and throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    protected static int rows(RecyclerView rv) {
        // No adapter counts as zero rows, so waitFor can poll before the screen sets one.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** A finger tap on the row (for item touch listeners). */
    protected static void tap(RecyclerView rv, int pos) {
        View v = row(rv, pos);
        // DOWN and UP at the same point, x = 10 and 5 px below the row's top, 50 ms apart. idle
        // then runs the click work this posts.
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, v.getTop() + 5, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, v.getTop() + 5, 0));
        idle();
    }

    @Implements(AMap.class)
    public static class MapWatch {
        /**
         * IdentityHashMap keeps a separate list for each AMap instance, whatever equals reports.
         */
        static final Map<AMap, List<Object>> added = new IdentityHashMap<>();
        static final Map<AMap, AMap.OnMapLoadedListener> loaded = new IdentityHashMap<>();
        @RealObject
        AMap real;

        /**
         * Creates the list on the first lookup, so a map with nothing added still gives an empty
         * list.
         */
        static synchronized List<Object> added(AMap map) {
            if (!added.containsKey(map)) added.put(map, new ArrayList<>());
            return added.get(map);
        }

        /** Calls the map-loaded listener, as the map does once it has drawn. */
        static void load(AMap map) {
            // Throws a NullPointerException if the app never set a listener on this map.
            loaded.get(map).onMapLoaded();
        }

        private <T> T add(T o) {
            added(real).add(o);
            return o;
        }

        @Implementation
        protected Marker addMarker(MarkerOptions o) {
            // Each add method runs the original AMap method and records the object it returns, so
            // onMap yields the app's own Marker instances.
            return add(reflector(Real.class, real).addMarker(o));
        }

        @Implementation
        protected Circle addCircle(CircleOptions o) {
            return add(reflector(Real.class, real).addCircle(o));
        }

        @Implementation
        protected Polyline addPolyline(PolylineOptions o) {
            return add(reflector(Real.class, real).addPolyline(o));
        }

        @Implementation
        protected Polygon addPolygon(PolygonOptions o) {
            return add(reflector(Real.class, real).addPolygon(o));
        }

        @Implementation
        protected void clear() {
            // Clears both the real map and the record, so onMap reflects only what the app drew
            // after its last clear().
            reflector(Real.class, real).clear();
            added(real).clear();
        }

        @Implementation
        protected void setOnMapLoadedListener(AMap.OnMapLoadedListener l) {
            // The listener is kept before being passed on, so load() can fire it later.
            loaded.put(real, l);
            reflector(Real.class, real).setOnMapLoadedListener(l);
        }

        @Resetter
        public static void reset() {
            added.clear();
            loaded.clear();
        }
    }

    @ForType(AMap.class)
    interface Real {
        @Direct
        Marker addMarker(MarkerOptions o);

        @Direct
        Circle addCircle(CircleOptions o);

        @Direct
        Polyline addPolyline(PolylineOptions o);

        @Direct
        Polygon addPolygon(PolygonOptions o);

        @Direct
        void clear();

        @Direct
        void setOnMapLoadedListener(AMap.OnMapLoadedListener l);
    }
}
