package com.pelletia.jusgo.util;

public class Base64Decoder {

    public static byte[] decodeToBytes(String str) {
        return Base64.decode(str);
    }
}
