/*
 * Draws an AMap walking route. The constructor stores the map, the path and the converted
 * endpoints. addToMap adds a green start marker, a red end marker and one polyline through the
 * start, each step point in order and the end. zoomToSpan fits the camera to the same points, and
 * removeFromMap removes whichever of the three map objects exist. Those objects are set only by
 * addToMap, so getStartMarker returns null before it.
 */
package com.pelletia.jusgo.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

import java.util.ArrayList;
import java.util.List;

/**
 * 步行路线图层：起点、终点和路线
 */
public class WalkRouteOverlay {

    private AMap mAMap;
    private WalkPath mPath;
    private LatLng mStart;
    private LatLng mEnd;
    private Marker mStartMarker;
    private Marker mEndMarker;
    private Polyline mPolyline;

    public WalkRouteOverlay(Context context, AMap aMap, WalkPath path, LatLonPoint start, LatLonPoint end) {
        mAMap = aMap;
        mPath = path;
        // Endpoints are converted once here, while the step points are converted again on every
        // points() call.
        mStart = toLatLng(start);
        mEnd = toLatLng(end);
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * 起点、各步的点、终点
     */
    private List<LatLng> points() {
        List<LatLng> list = new ArrayList<>();
        list.add(mStart);
        // Steps are walked in order so the line follows the route. For example, steps with 3 and 4
        // points give 9 entries once start and end are added.
        for (WalkStep step : mPath.getSteps()) {
            for (LatLonPoint p : step.getPolyline()) {
                list.add(toLatLng(p));
            }
        }
        list.add(mEnd);
        return list;
    }

    public void addToMap() {
        mStartMarker = mAMap.addMarker(new MarkerOptions().position(mStart)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
        mEndMarker = mAMap.addMarker(new MarkerOptions().position(mEnd)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        // The width is in screen pixels.
        mPolyline = mAMap.addPolyline(new PolylineOptions().addAll(points())
                .width(18).color(Color.parseColor("#6db74d")));
    }

    public void removeFromMap() {
        // The null checks let this run before addToMap, when nothing has been added yet.
        if (mStartMarker != null) {
            mStartMarker.remove();
        }
        if (mEndMarker != null) {
            mEndMarker.remove();
        }
        if (mPolyline != null) {
            mPolyline.remove();
        }
    }

    public void zoomToSpan() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // Bounds come from points(), so both endpoints are included even if addToMap has not run.
        for (LatLng ll : points()) {
            builder.include(ll);
        }
        // 50 is the padding in pixels kept around the bounds.
        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }

    public Marker getStartMarker() {
        return mStartMarker;
    }
}
