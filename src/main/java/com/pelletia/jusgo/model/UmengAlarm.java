/*
 * Carries one alarm event for a bike: the bike's id, name and address, the alarm's name and time,
 * and where it happened. It is a plain Serializable holder whose getters and setters store and
 * return values without any checks or conversion.
 */
package com.pelletia.jusgo.model;

import java.io.Serializable;

public class UmengAlarm implements Serializable {
    String bike_address;
    int bike_id;
    String alarm_name;
    /**
     * alarm_time is a long; no unit or time zone is fixed by this class.
     */
    long alarm_time;
    /**
     * Coordinates are doubles here but floats in Bike, so moving them into a Bike loses precision.
     */
    double alarm_lat;
    double alarm_lng;
    String bike_name;

    public String getBike_address() {
        return bike_address;
    }

    public void setBike_address(String bike_address) {
        this.bike_address = bike_address;
    }

    public int getBike_id() {
        return bike_id;
    }

    public void setBike_id(int bike_id) {
        this.bike_id = bike_id;
    }

    public String getAlarm_name() {
        return alarm_name;
    }

    public void setAlarm_name(String alarm_name) {
        this.alarm_name = alarm_name;
    }

    public long getAlarm_time() {
        return alarm_time;
    }

    public void setAlarm_time(long alarm_time) {
        this.alarm_time = alarm_time;
    }

    public double getAlarm_lat() {
        return alarm_lat;
    }

    public void setAlarm_lat(double alarm_lat) {
        this.alarm_lat = alarm_lat;
    }

    public double getAlarm_lng() {
        return alarm_lng;
    }

    public void setAlarm_lng(double alarm_lng) {
        this.alarm_lng = alarm_lng;
    }

    public String getBike_name() {
        return bike_name;
    }

    public void setBike_name(String bike_name) {
        this.bike_name = bike_name;
    }
}
