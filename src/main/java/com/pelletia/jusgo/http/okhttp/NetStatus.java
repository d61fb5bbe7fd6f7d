/*
 * Shared network constants: command-suffix markers and custom status codes for timeout, user
 * cancel and unknown errors, all held in mutable statics.
 */
package com.pelletia.jusgo.http.okhttp;

public class NetStatus {
    public static String localAddr = "";
    // 指令末尾
    public static String CONT = "CONT";
    public static String ACK = "ACK";

    /**
     * 网络超时
     */
    public static int STATUS_TIME_OUT = 408;
    /**
     * 用户取消网络请求
     */
    public static int STATUS_CANCEL = 401;
    /**
     * 未知异常
     */
    public static int STATUS_UNKNOWN = 301;
}
