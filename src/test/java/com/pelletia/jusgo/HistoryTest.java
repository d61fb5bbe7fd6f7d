/*
 * Drives the ride history screen, opened from the bike detail screen, over rides put on the
 * server, and reads back its list and map. rides() puts ride i on the server an hour after ride
 * i-1 and keeps its track in tracks at index i, so row 0 of the newest-first list is the last ride
 * added and row 11 of twelve is ride 0. The first load shows ten rows; a pull up (BOTTOM) appends
 * the next page and a pull down (TOP) reloads the first. assertTrack checks the polyline and then
 * the start, end and speed markers, in that order.
 */
package com.pelletia.jusgo;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.pelletia.jusgo.activity.HistoryActivity;
import com.pelletia.jusgo.view.SwipyRefreshLayoutDirection;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends BikeAppTest {
    private static final long T0 = 1700000000000L;
    /**
     * Track of ride i at index i; each point is latitude, longitude and speed.
     */
    private final List<double[][]> tracks = new ArrayList<>();
    private final List<Integer> ids = new ArrayList<>();

    /** Rides 0..n-1, ten minutes each, three points going north, the middle one fastest. */
    private void rides(int n) {
        for (int i = 0; i < n; i++) {
            double[][] t = {{30.5 + i * 0.01, 114.3, 12}, {30.501 + i * 0.01, 114.3, 45}, {30.502 + i * 0.01, 114.3, 25}};
            tracks.add(t);
            // Ride i starts at T0 plus i hours and lasts 600000 ms, ten minutes, which a row shows
            // as 骑行时间：10分; later rides are newer and come first in the list.
            ids.add(server.addRide(bikeId, T0 + i * 3600000L, T0 + i * 3600000L + 600000, t));
        }
    }

    private static String time(int ride) {
        // The start time as a row shows it, formatted in the JVM's default time zone, so time(10)
        // names ride 10.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(T0 + ride * 3600000L));
    }

    private HistoryActivity open() throws Exception {
        Activity detail = bikeDetail();
        detail.findViewById(R.id.layout_history).performClick();
        return next(detail, HistoryActivity.class).get();
    }

    /** Two pages, a ride's track with start, end and fastest point, select and delete, then page again. */
    @Test
    public void rideHistory() throws Exception {
        rides(12);
        final HistoryActivity h = open();
        final RecyclerView rv = h.findViewById(R.id.history_rv);
        waitFor(() -> rows(rv) == 10);
        // Opening draws the newest ride, ride 11, before any row is tapped.
        assertTrack(h, tracks.get(11));
        assertTrue(AppTest.texts(row(rv, 0)).contains("骑行时间：10分"));

        h.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> rows(rv) == 12);
        // Row 11 of the twelve is the oldest ride, ride 0; tapping it redraws the map with that
        // track.
        row(rv, 11).findViewById(R.id.layout_history).performClick();
        assertTrack(h, tracks.get(0));

        h.findViewById(R.id.tv_menu).performClick();
        assertEquals("完成", ((TextView) h.findViewById(R.id.tv_menu)).getText().toString());
        // Checks row 0, ride 11, then deletes it; the server's count drops from 12 to 11.
        row(rv, 0).findViewById(R.id.history_cb).performClick();
        h.findViewById(R.id.edit_delete_tv).performClick();
        waitFor(() -> call("GET", "/rides?bike_id=" + bikeId + "&page=1&per_page=20", null).getIntValue("amount") == 11);
        // The list reloads its first page, now headed by ride 10.
        waitFor(() -> rows(rv) == 10);
        assertTrue(AppTest.texts(row(rv, 0)).contains(time(10)));
        // a delete leaves the screen as a fresh load: out of edit mode, paging again from page 1
        h.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // Eleven rides remain, so the second page brings only one more row.
        waitFor(() -> rows(rv) == 11);
        h.findViewById(R.id.tv_menu).performClick();
        assertEquals("完成", ((TextView) h.findViewById(R.id.tv_menu)).getText().toString());
        assertEquals(View.VISIBLE, h.findViewById(R.id.layout_edit).getVisibility());
        // a check mark does not outlive a pull down: delete then removes nothing
        row(rv, 0).findViewById(R.id.history_cb).performClick();
        h.onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> rows(rv) == 10);
        h.findViewById(R.id.edit_delete_tv).performClick();
        // Nothing is checked after the pull down, so row 0 is still ride 10 and the server keeps
        // 11 rides.
        waitFor(() -> rows(rv) == 10 && AppTest.texts(row(rv, 0)).contains(time(10)));
        assertEquals(11, call("GET", "/rides?bike_id=" + bikeId + "&page=1&per_page=20", null).getIntValue("amount"));
    }

    /** Rule: pull up asks for the next page, an empty page says so, pull down starts again at page 1. */
    @Test
    public void pagingOffsets() throws Exception {
        rides(12);
        final HistoryActivity h = open();
        final RecyclerView rv = h.findViewById(R.id.history_rv);
        waitFor(() -> rows(rv) == 10);
        h.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> rows(rv) == 12);
        // A third pull up finds an empty page: the toast says 没有更多 and the twelve rows stay.
        h.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> "没有更多".equals(toast()));
        assertEquals(12, rows(rv));
        h.onRefresh(SwipyRefreshLayoutDirection.TOP);
        waitFor(() -> rows(rv) == 10);
        // After the pull down this asks for page 2 again, not page 3, so the last row is ride 0
        // once more.
        h.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> rows(rv) == 12);
        assertTrue(AppTest.texts(row(rv, 11)).contains(time(0)));
    }

    /** Rule: each point takes its speed band's colour; the first fastest point gets the speed marker. */
    @Test
    public void speedColours() throws Exception {
        // Bands are ten wide with the upper bound inclusive: up to 20 is band 1, 21 to 30 band 2,
        // and so on to 61 to 70 in band 6; 71 is band 7.
        int[] speeds = {20, 21, 30, 31, 40, 41, 71, 50, 51, 71, 60, 61, 70};
        int[] bands = {1, 2, 2, 3, 3, 4, 7, 4, 5, 7, 5, 6, 6};
        double[][] t = new double[speeds.length][];
        for (int i = 0; i < speeds.length; i++) {
            t[i] = new double[]{30.5 + i * 0.001, 114.3 + i * 0.002, speeds[i]};
        }
        server.addRide(bikeId, T0, T0 + 600000, t);
        final HistoryActivity h = open();
        waitFor(() -> onMap(h, R.id.history_map, Polyline.class).size() == 1);
        List<Integer> colours = onMap(h, R.id.history_map, Polyline.class).get(0).getOptions().getColorValues();
        for (int i = 0; i < speeds.length; i++) {
            // Band n is the colour resource color_map_n, looked up by name; index i of the colour
            // list belongs to point i.
            int res = h.getResources().getIdentifier("color_map_" + bands[i], "color", h.getPackageName());
            assertEquals("speed " + speeds[i], ContextCompat.getColor(h, res), (int) colours.get(i));
        }
        List<Marker> markers = onMap(h, R.id.history_map, Marker.class);
        // Speed 71 occurs at points 6 and 9; the speed marker, the third marker, sits at point 6,
        // the first of them.
        assertAt(gd((float) t[6][0], (float) t[6][1]), markers.get(2).getPosition());
    }

    /** The map: the track in map coordinates, start and end markers, the speed marker at the fastest point. */
    private static void assertTrack(Activity h, double[][] t) {
        List<Polyline> lines = onMap(h, R.id.history_map, Polyline.class);
        List<Marker> markers = onMap(h, R.id.history_map, Marker.class);
        assertEquals(1, lines.size());
        assertEquals(3, markers.size());
        for (int i = 0; i < t.length; i++) {
            assertAt(gd((float) t[i][0], (float) t[i][1]), lines.get(0).getPoints().get(i));
        }
        assertAt(gd((float) t[0][0], (float) t[0][1]), markers.get(0).getPosition());
        assertAt(gd((float) t[2][0], (float) t[2][1]), markers.get(1).getPosition());
        // In the rides() tracks point 1, speed 45, is the fastest, so the third marker stands
        // there.
        assertAt(gd((float) t[1][0], (float) t[1][1]), markers.get(2).getPosition());
    }
}
