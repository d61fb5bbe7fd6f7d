package com.pelletia.jusgo.util;

import java.security.MessageDigest;

public class SHA1Util {

    // SHA-1 摘要，小写十六进制
    public static String shaEncrypt(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return AesUtils.bytesToHexString(md.digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
