package com.pelletia.jusgo.util;

public class StringUtil {

    // null 或空串
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
