/*
 * Collects the server endpoints the HTTP layer calls, each a full URL built by appending a path to
 * one base domain. Several constants resolve to the same URL: the four device constants on /bike,
 * the four fence constants on /fence, the three notify-method constants, the two push-token
 * constants, and the rides and alarm pairs. For those, the string alone does not tell the
 * operations apart. Each URL is a static final String built only from constants, so the compiler
 * inlines it into the classes that use it, and changing the domain means rebuilding those classes
 * too.
 */
package com.pelletia.jusgo.http;

/**
 * Every member is static, so callers use the class without creating an instance.
 */
public class HttpUrl {
    /**
     * Number of items to request per fetch. It is public, static and not final, so any code can
     * change it, and every later reader sees the new value.
     */
    public static int COUNT = 10; // 获取条数
    // 域名
    private static final String DEFAULT_DOMAIN = "https://api.ridehub.example/v1";
    /**
     * Mutable debug switch that starts as true; nothing in this class reads it.
     */
    public static boolean isDebug = true;
    /**
     * 注册
     */
    public static final String REGISTER = DEFAULT_DOMAIN + "/register";
    /**
     * 登录
     */
    public static final String LOGIN = DEFAULT_DOMAIN + "/login";
    /**
     * 登出
     */
    public static final String LOGOUT = DEFAULT_DOMAIN + "/logout";
    /**
     * 绑定友盟
     */
    public static final String BIND_UMENG = DEFAULT_DOMAIN + "/push_token";
    /**
     * 开始骑行
     */
    public static final String START_RIDE = DEFAULT_DOMAIN + "/start_ride";
    /**
     * 结束骑行
     */
    public static final String STOP_RIDE = DEFAULT_DOMAIN + "/stop_ride";
    /**
     * 绑定设备
     */
    public static final String BIND_DEVICE = DEFAULT_DOMAIN + "/bike";
    /**
     * 修改设备
     */
    public static final String UPDATE_DEVICE = DEFAULT_DOMAIN + "/bike";
    /**
     * 电门设备
     */
    public static final String RPC_DEVICE = DEFAULT_DOMAIN + "/bike/rpc";

    /**
     * 查询设备条目
     */
    public static final String SEARCH_DEVICES = DEFAULT_DOMAIN + "/bikes";
    /**
     * 删除设备
     */
    public static final String DELETE_DEVICE = DEFAULT_DOMAIN + "/bike";

    /**
     * 查询设备
     */
    public static final String SEARCH_DEVICE = DEFAULT_DOMAIN + "/bike";

    /**
     * 同步设备
     */
    public static final String BIKE_SYNC = DEFAULT_DOMAIN + "/bike/sync";

    /**
     * 查询行程详细信息
     */
    public static final String SEARCH_RIDES = DEFAULT_DOMAIN + "/rides";
    /**
     * 删除行程详细信息
     */
    public static final String DELETE_RIDES = DEFAULT_DOMAIN + "/rides";
    /**
     * 设置提醒方式
     */
    public static final String SET_NOTIFY_METHOD = DEFAULT_DOMAIN + "/notify_method";

    /**
     * 获取提醒方式
     */
    public static final String NOTIFY_METHOD = DEFAULT_DOMAIN + "/notify_method";
    /**
     * 删除告警
     */
    public static final String DELETE_ALARM = DEFAULT_DOMAIN + "/alarm";
    /**
     * 查询告警
     */
    public static final String SEARCH_ALARM = DEFAULT_DOMAIN + "/alarm";
    /**
     * 查询电压
     */
    public static final String SEARCH_VOLTAGE = DEFAULT_DOMAIN + "/voltage";
    /**
     * 电动车缴费
     */
    public static final String DEVICE_RECHARGE = DEFAULT_DOMAIN + "/recharge";
    /**
     * 用户反馈
     */
    public static final String USER_FEEDBACK = DEFAULT_DOMAIN + "/feedback";
    /**
     * 注册设置推送方式
     */
    public static final String PUSH_TOKEN = DEFAULT_DOMAIN + "/push_token";

    /**
     * 修改注册手机号
     */
    public static final String CHANGE_PHONE = DEFAULT_DOMAIN + "/phone";
    /**
     * 修改用户名
     */
    public static final String CHANGE_NAME = DEFAULT_DOMAIN + "/username";
    /**
     * 修改密码
     */
    public static final String CHANGE_PWD = DEFAULT_DOMAIN + "/password";
    /**
     * 查询个人信息
     */
    public static final String SEARCH_USER = DEFAULT_DOMAIN + "/user";
    /**
     * 添加围栏
     */
    public static final String CREATE_FENCE = DEFAULT_DOMAIN + "/fence";
    /**
     * 查询围栏
     */
    public static final String GET_FENCE = DEFAULT_DOMAIN + "/fence";
    /**
     * 更新围栏
     */
    public static final String UPDATE_FENCE = DEFAULT_DOMAIN + "/fence";
    /**
     * 删除围栏
     */
    public static final String DELETE_FENCE = DEFAULT_DOMAIN + "/fence";
    /**
     * 查询计费单价
     */
    public static final String GET_PRICE = DEFAULT_DOMAIN + "/price";
    /**
     * 获取验证码
     */
    public static final String GET_CODE = DEFAULT_DOMAIN + "/sms_code";

    /**
     * 上传头像
     */
    public static final String UPLOAD_PIC = DEFAULT_DOMAIN + "/portrait";
    /**
     * 获得提醒
     */
    public static final String GET_NOTIFY_METHOD = DEFAULT_DOMAIN + "/notify_method";

}
