/*
 * One ride report point: current latitude and longitude as floats, an integer speed and a long
 * timestamp, exposed through bean accessors so fastjson writes them under the snake_case names.
 */
package com.pelletia.jusgo.model;

/**
 * 骑行上报点，经 fastjson 序列化上传
 */
public class RideInfo {

    /**
     * float spacing near 116 is about 0.0000076, so a longitude there keeps only about five
     * reliable decimals.
     */
    float cur_lat;
    float cur_lng;
    int speed;
    long timestamp;

    public float getCur_lat() {
        return cur_lat;
    }

    public void setCur_lat(float cur_lat) {
        this.cur_lat = cur_lat;
    }

    public float getCur_lng() {
        return cur_lng;
    }

    public void setCur_lng(float cur_lng) {
        this.cur_lng = cur_lng;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
