/*
 * Converts points between WGS-84 and GCJ-02 with one offset function. The forward direction adds
 * the offset computed at the input point. The reverse direction has no closed form, so it
 * repeatedly subtracts the offset evaluated at the current WGS-84 guess from the GCJ-02 input.
 * Points outside a fixed latitude and longitude box get a zero offset in both directions.
 */
package com.pelletia.jusgo.util;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * WGS-84 与高德地图 GCJ-02 坐标互转
 */
public class AMapUtil {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    // WGS-84 转 GCJ-02
    public static LatLng GpsConvertToGD(Context context, LatLng latLng) {
        // The offset is evaluated at the WGS-84 input itself, so one evaluation suffices in this
        // direction.
        double[] d = delta(latLng.latitude, latLng.longitude);
        return new LatLng(latLng.latitude + d[0], latLng.longitude + d[1]);
    }

    // GCJ-02 转 WGS-84，迭代求逆
    public static LatLonPoint toWGS84Point(double lat, double lng) {
        // The GCJ-02 point is the first guess, and each pass sets guess = input - delta(guess).
        double wLat = lat, wLng = lng;
        // Five passes, fixed, with no convergence test.
        for (int i = 0; i < 5; i++) {
            double[] d = delta(wLat, wLng);
            wLat = lat - d[0];
            wLng = lng - d[1];
        }
        return new LatLonPoint(wLat, wLng);
    }

    // 偏移量 {dLat, dLng}，国外不偏移
    private static double[] delta(double lat, double lng) {
        // For example, lat 40 with lng 10 fails the longitude test, so the offset is {0, 0} and
        // both conversions return the input unchanged.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{0, 0};
        }
        // At lat 35, lng 105 both x and y are 0 and every sine and square-root term vanishes, so
        // the raw offsets are -100 and 300 before scaling.
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        dLat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        dLng += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLng += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLng += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // These two lines scale the raw offsets by curvature terms at this latitude. dLng also
        // divides by cos(radLat), which stays well above zero because the box ends below 56
        // degrees.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }
}
