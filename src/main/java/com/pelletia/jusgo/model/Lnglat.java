/*
 * Latitude and longitude pair for one fence vertex; Fence keeps a list of these.
 */
package com.pelletia.jusgo.model;

/**
 * 围栏顶点
 */
public class Lnglat {

    double lat;
    double lng;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
