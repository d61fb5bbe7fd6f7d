/*
 * Data holder for one fence: id, type, a center point with a radius, and a vertex list in extra,
 * filled through bean accessors named after the snake_case keys.
 */
package com.pelletia.jusgo.model;

import java.util.List;

/**
 * 电子围栏，fence_type 2 多边形 / 3 圆形
 */
public class Fence {

    int id;
    int fence_type;
    double lat;
    double lng;
    int radius;
    /**
     * Null when the source has no extra array.
     */
    List<Lnglat> extra;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFence_type() {
        return fence_type;
    }

    public void setFence_type(int fence_type) {
        this.fence_type = fence_type;
    }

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

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public List<Lnglat> getExtra() {
        return extra;
    }

    public void setExtra(List<Lnglat> extra) {
        this.extra = extra;
    }
}
