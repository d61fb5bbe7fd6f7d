/*
 * Holds one bike's record as a plain data object: identity and owner, device identifiers, lock and
 * guard state, last known coordinates and speed, version strings, and ride and mileage statistics.
 * Extending LitePalSupport lets LitePal store and load instances as database rows, and
 * Serializable lets the whole object go through Java serialization. Every field is package-private
 * with a plain getter and setter that neither checks nor converts the value, so an unset number
 * reads as 0, the boolean as false and a string as null.
 */
package com.pelletia.jusgo.model;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class Bike extends LitePalSupport implements Serializable {

    /**
     * id is kept apart from bike_id and ride_id further down; each has its own setter and nothing
     * here keeps them in step.
     */
    int id;
    /**
     * created is stored as text exactly as given to the setter, so its format is whatever the
     * caller supplied and no parsing happens here.
     */
    String created;
    int user_id;
    String name;
    String description;
    /**
     * token and secret are ordinary String fields, so they are serialized and stored along with
     * every other field.
     */
    String token;
    String secret;
    String bluetooth;
    int alarm_count;
    String gumi_id;
    int device_type;
    /**
     * Read through is_lock() rather than a get-prefixed method; written through setIs_lock().
     */
    boolean is_lock;
    /**
     * Longitude and latitude are floats here, while UmengAlarm keeps its coordinates as doubles,
     * so copying a value from there narrows its precision.
     */
    float lng;
    float lat;
    /**
     * Both guard times are plain strings; nothing here checks their format or that the start comes
     * before the end.
     */
    String start_gurad_time;
    String end_gurad_time;
    float speed;
    String firmware_version;
    String hardware_version;
    String protocol_version;
    int total_mileage;
    int max_speed;
    int max_elevation;
    int max_ride_mileage;
    /**
     * position is free text, separate from the numeric lng and lat, and the two are not kept in
     * agreement.
     */
    String position;
    int mileage;
    int bike_id;
    int ride_id;
    int voltage;
    int remain_guard_duration;
    int ecu_id;
    int control_mode;
    /**
     * ride_created is a long, unlike created above, which is a string.
     */
    long ride_created;

    /**
     * guard_duration and remain_guard_duration are set independently; no rule here ties the
     * remaining value to the full one.
     */
    int guard_duration;

    public int getControl_mode() {
        return control_mode;
    }

    public void setControl_mode(int control_mode) {
        this.control_mode = control_mode;
    }

    public int getEcu_id() {
        return ecu_id;
    }

    public void setEcu_id(int ecu_id) {
        this.ecu_id = ecu_id;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getMileage() {
        return mileage;
    }

    public void setMileage(int mileage) {
        this.mileage = mileage;
    }

    public int getBike_id() {
        return bike_id;
    }

    public void setBike_id(int bike_id) {
        this.bike_id = bike_id;
    }

    public int getRide_id() {
        return ride_id;
    }

    public void setRide_id(int ride_id) {
        this.ride_id = ride_id;
    }

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    public long getRide_created() {
        return ride_created;
    }

    public void setRide_created(long ride_created) {
        this.ride_created = ride_created;
    }

    public int getGuard_duration() {
        return guard_duration;
    }

    public void setGuard_duration(int guard_duration) {
        this.guard_duration = guard_duration;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public int getRemain_guard_duration() {
        return remain_guard_duration;
    }

    public void setRemain_guard_duration(int remain_guard_duration) {
        this.remain_guard_duration = remain_guard_duration;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(String bluetooth) {
        this.bluetooth = bluetooth;
    }

    public int getAlarm_count() {
        return alarm_count;
    }

    public void setAlarm_count(int alarm_count) {
        this.alarm_count = alarm_count;
    }

    /**
     * The getter is named is_lock while the setter is setIs_lock, so the two do not follow one
     * shared bean-style name.
     */
    public boolean is_lock() {
        return is_lock;
    }

    public void setIs_lock(boolean is_lock) {
        this.is_lock = is_lock;
    }

    public float getLng() {
        return lng;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public String getStart_gurad_time() {
        return start_gurad_time;
    }

    public void setStart_gurad_time(String start_gurad_time) {
        this.start_gurad_time = start_gurad_time;
    }

    public String getEnd_gurad_time() {
        return end_gurad_time;
    }

    public void setEnd_gurad_time(String end_gurad_time) {
        this.end_gurad_time = end_gurad_time;
    }

    public String getFirmware_version() {
        return firmware_version;
    }

    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public String getHardware_version() {
        return hardware_version;
    }

    public void setHardware_version(String hardware_version) {
        this.hardware_version = hardware_version;
    }

    public String getProtocol_version() {
        return protocol_version;
    }

    public void setProtocol_version(String protocol_version) {
        this.protocol_version = protocol_version;
    }

    public int getTotal_mileage() {
        return total_mileage;
    }

    public void setTotal_mileage(int total_mileage) {
        this.total_mileage = total_mileage;
    }

    public int getMax_speed() {
        return max_speed;
    }

    public void setMax_speed(int max_speed) {
        this.max_speed = max_speed;
    }

    public int getMax_elevation() {
        return max_elevation;
    }

    public void setMax_elevation(int max_elevation) {
        this.max_elevation = max_elevation;
    }

    public int getMax_ride_mileage() {
        return max_ride_mileage;
    }

    public void setMax_ride_mileage(int max_ride_mileage) {
        this.max_ride_mileage = max_ride_mileage;
    }

    public String getGumi_id() {
        return gumi_id;
    }

    public void setGumi_id(String gumi_id) {
        this.gumi_id = gumi_id;
    }

    public int getDevice_type() {
        return device_type;
    }

    public void setDevice_type(int device_type) {
        this.device_type = device_type;
    }

}
