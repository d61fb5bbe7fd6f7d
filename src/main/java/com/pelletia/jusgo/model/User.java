/*
 * Data holder for a user's name, phone and portrait string; UserCenterActivity fills it from a
 * JSON extra.
 */
package com.pelletia.jusgo.model;

/**
 * 用户信息
 */
public class User {

    String name;
    String phone;
    String portrait;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }
}
