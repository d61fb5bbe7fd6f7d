/*
 * Gathers app-wide constants for the trace feature, such as page size, gather and pack intervals
 * in seconds, stay radius and stay time, splash duration, request and result codes and a
 * last-location key, plus two helpers that convert dp and sp to pixels.
 */
package com.pelletia.jusgo.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * 相关常量
 */
public final class Constants {

		public static final String TAG = "BaiduTraceSDK_V3";

		/**
		 * 轨迹分页大小
		 */
		public static final int PAGE_SIZE = 5000;

		/**
		 * 定位周期(单位:秒)
		 */
		public static final int DEFAULT_GATHER_INTERVAL = 5;

		/**
		 * 打包回传周期(单位:秒)
		 */
		public static final int DEFAULT_PACK_INTERVAL = 30;

		/**
		 * 停留半径(单位:米)
		 */
		public static final int DEFAULT_RADIUS_THRESHOLD = 0;

		/**
		 * 历史轨迹查询间隔(单位:秒)
		 */
		public static final int ANALYSIS_QUERY_INTERVAL = 60;

		/**
		 * 停留判定时间(单位:秒)
		 */
		public static final int STAY_TIME = 60;

		/**
		 * 闪屏时间
		 */
		public static final int SPLASH_TIME = 3000;

		/**
		 * 选择位置的请求码
		 */
		public static final int REQUEST_CODE = 1;

		/**
		 * 选择位置的结果码
		 */
		public static final int RESULT_CODE = 1;

		public static final String LAST_LOCATION = "last_location";

    /**
     * 定位间隔(单位:秒)
     */
    public static final int LOC_INTERVAL = 10;

		/**
		 * 将dp转为像素
		 */
		public static int dp2px(int dp) {
			// Uses the system display metrics, not an Activity's, and the int cast truncates: at
			// density 1.5, 10 dp gives 15 px and 3 dp gives 4.5, cut to 4.
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
		}

    /**
     * 将sp转为像素
     */
    public static int sp2px(int sp) {
      // Unlike dp, sp also scales with the font size setting, so the same sp can give a different
      // pixel count when that setting changes.
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }
	}
