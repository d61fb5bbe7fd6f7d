package com.pelletia.jusgo.util;

import android.content.Context;
import android.location.LocationManager;

public class GpsUtil {

    // GPS或网络定位是否打开
    public static boolean isOPen(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
