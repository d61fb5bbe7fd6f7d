/*
 * Data holder for an integer mode and a lock flag, with accessors named after the snake_case keys.
 */
package com.pelletia.jusgo.model;

/**
 * 控制模式和锁状态(推送及bike/rpc返回)
 */
public class KeyMode {

    int mode;
    boolean is_lock;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean is_lock() {
        return is_lock;
    }

    public void setIs_lock(boolean is_lock) {
        this.is_lock = is_lock;
    }
}
