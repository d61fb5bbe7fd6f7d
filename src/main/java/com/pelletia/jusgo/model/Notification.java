/*
 * Data holder for one alarm notification setting: an integer alarm type, its display name, and the
 * delivery methods kept as one string.
 */
package com.pelletia.jusgo.model;

/**
 * 报警通知方式
 */
public class Notification {

    int alarm_type;
    String name;
    String methods;

    public int getAlarm_type() {
        return alarm_type;
    }

    public void setAlarm_type(int alarm_type) {
        this.alarm_type = alarm_type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMethods() {
        return methods;
    }

    public void setMethods(String methods) {
        this.methods = methods;
    }
}
