/*
 * Data holder for one ride record: id, start and end time strings, mileage, and a list of Extra
 * entries, with bean accessors matching the snake_case keys.
 */
package com.pelletia.jusgo.model;

import java.util.List;

/**
 * 骑行记录
 */
public class Ride {

    int id;
    String time_from;
    String time_to;
    /**
     * float keeps about seven significant digits.
     */
    float mileage;
    /**
     * Null when the source has no extra array.
     */
    List<Extra> extra;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTime_from() {
        return time_from;
    }

    public void setTime_from(String time_from) {
        this.time_from = time_from;
    }

    public String getTime_to() {
        return time_to;
    }

    public void setTime_to(String time_to) {
        this.time_to = time_to;
    }

    public float getMileage() {
        return mileage;
    }

    public void setMileage(float mileage) {
        this.mileage = mileage;
    }

    public List<Extra> getExtra() {
        return extra;
    }

    public void setExtra(List<Extra> extra) {
        this.extra = extra;
    }
}
