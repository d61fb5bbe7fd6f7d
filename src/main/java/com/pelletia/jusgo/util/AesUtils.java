package com.pelletia.jusgo.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 蓝牙帧的AES加解密(AES/CBC/NoPadding，帧长已补齐到16字节的整数倍)及十六进制转换
 */
public class AesUtils {

    // 十六进制字符串转字节数组
    public static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    // 字节数组转小写十六进制
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // 字节数组转大写十六进制
    public static String byte2hex(byte[] bytes) {
        return bytesToHexString(bytes).toUpperCase();
    }

    // 字符串各字符转十六进制
    public static String stringToHexString(String str) {
        return bytesToHexString(str.getBytes());
    }

    /**
     * 加密十六进制明文，返回Base64密文
     */
    public static String encrypt(byte[] key, String hex, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return Base64.encode(cipher.doFinal(toBytes(hex)));
    }

    /**
     * 解密Base64密文，返回大写十六进制明文，失败返回空串
     */
    public static String decrypt(byte[] key, String base64, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return byte2hex(cipher.doFinal(Base64.decode(base64)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
