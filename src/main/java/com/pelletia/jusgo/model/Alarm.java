/*
 * Plain data holder for one alarm record: id, name, creation time text, position text and
 * coordinates. Bean getters and setters let fastjson fill it by the snake_case property names.
 */
package com.pelletia.jusgo.model;

/**
 * 报警记录
 */
public class Alarm {

    int id;
    String name;
    String created;
    String alarm_position;
    /**
     * Coordinates are primitive doubles, so they read 0 when the source has no value.
     */
    double lat;
    double lng;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getAlarm_position() {
        return alarm_position;
    }

    public void setAlarm_position(String alarm_position) {
        this.alarm_position = alarm_position;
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
}
