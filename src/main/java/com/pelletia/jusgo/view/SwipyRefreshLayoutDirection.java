/*
 * Directions in which a swipe refresh can be triggered, each tied to an int code.
 */
package com.pelletia.jusgo.view;

/**
 * SwipyRefreshLayout的三个方向
 */
public enum SwipyRefreshLayoutDirection {

    TOP(0),
    BOTTOM(1),
    BOTH(2);

    private int mValue;

    SwipyRefreshLayoutDirection(int value) {
        mValue = value;
    }

    public static SwipyRefreshLayoutDirection getFromInt(int value) {

        for (SwipyRefreshLayoutDirection direction : SwipyRefreshLayoutDirection.values()) {
            if (direction.mValue == value) {
                return direction;
            }
        }
        // Any code other than 0, 1 or 2 falls back to BOTH.
        return BOTH;
    }
}
