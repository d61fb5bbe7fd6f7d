/*
 * Wraps the app's private SharedPreferences file "jusgo" with a getter and setter per key.
 * getInstance builds a new wrapper on every call, and it holds nothing beyond the preferences
 * handle. Absent strings read as "", and absent deviceId or time read as -1. Every write uses
 * apply, which updates memory at once and saves to disk asynchronously.
 */
package com.pelletia.jusgo.http.okhttp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelletia.jusgo.util.SHA1Util;

/**
 * 本地存储（SharedPreferences）：登录令牌、推送令牌、账号、当前车辆及其蓝牙信息
 */
public class MyPreference {
    private final SharedPreferences sp;

    private MyPreference(Context context) {
        sp = context.getSharedPreferences("jusgo", Context.MODE_PRIVATE);
    }

    public static MyPreference getInstance(Context context) {
        return new MyPreference(context);
    }

    private String get(String key) {
        // Missing string keys return "" rather than null, so callers test isEmpty instead of null.
        return sp.getString(key, "");
    }

    private void put(String key, String value) {
        // apply does not report failure; a value written here is visible to later reads in this
        // process right away.
        sp.edit().putString(key, value).apply();
    }

    public String getToken() {
        return get("token");
    }

    public void putToken(String token) {
        put("token", token);
    }

    public String getDeviceToken() {
        return get("deviceToken");
    }

    public void putDeviceToken(String deviceToken) {
        put("deviceToken", deviceToken);
    }

    public String getPhone() {
        return get("phone");
    }

    public void putPhone(String phone) {
        put("phone", phone);
    }

    // 只存登录密码的 SHA-1，解绑时用它核对输入的密码
    public String getPwd() {
        return get("pwd");
    }

    public void putPwd(String pwd) {
        // Stores what SHA1Util.shaEncrypt returns, not the entered text, so a comparison must hash
        // the input first.
        put("pwd", SHA1Util.shaEncrypt(pwd));
    }

    public String getBleToken() {
        return get("bleToken");
    }

    public void putBleToken(String bleToken) {
        put("bleToken", bleToken);
    }

    public String getSecret() {
        return get("secret");
    }

    public void putSecret(String secret) {
        put("secret", secret);
    }

    public String getService() {
        return get("service");
    }

    public void putService(String service) {
        put("service", service);
    }

    public String getCharacter() {
        return get("character");
    }

    public void putCharacter(String character) {
        put("character", character);
    }

    // 当前车辆 id，没有时为 -1
    public int getDeviceId() {
        return sp.getInt("deviceId", -1);
    }

    public void putDeviceId(int deviceId) {
        sp.edit().putInt("deviceId", deviceId).apply();
    }

    public long getTime() {
        // A missing time reads as -1.
        return sp.getLong("time", -1);
    }

    public void putTime(long time) {
        sp.edit().putLong("time", time).apply();
    }
}
