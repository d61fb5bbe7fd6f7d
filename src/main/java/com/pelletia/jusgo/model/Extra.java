/*
 * Carries one sample of latitude, longitude and integer speed, and offers a comparator that orders
 * samples from fastest to slowest.
 */
package com.pelletia.jusgo.model;

import java.io.Serializable;
import java.util.Comparator;

public class Extra implements Serializable {

    float Lat;
    float Lng;
    int Speed;

    public float getLat() {
        return Lat;
    }

    public void setLat(float lat) {
        Lat = lat;
    }

    public float getLng() {
        return Lng;
    }

    public void setLng(float lng) {
        Lng = lng;
    }

    public int getSpeed() {
        return Speed;
    }

    public void setSpeed(int speed) {
        Speed = speed;
    }

    // 按速度降序排列
    public static class ComparatorExtra implements Comparator {
        public int compare(Object o1, Object o2) {
            Extra m1 = (Extra) o1;
            Extra m2 = (Extra) o2;
            // Subtracting m1 from m2 puts the faster sample first: speeds 10 and 25 give 15, so
            // the 25 sample sorts ahead. The raw casts throw ClassCastException for non-Extra
            // objects.
            return m1.getSpeed() == m2.getSpeed() ? 0 : m2.getSpeed() - m1.getSpeed();
        }
    }
}
