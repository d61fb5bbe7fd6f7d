// Stand-in for Umeng push's UMessage: a pushed message as the service sends it, e.g.
// {"display_type":"notification","body":{"title":..,"text":..,"ticker":..,"after_open":"go_app","custom":..}}
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies display_type and body fields; missing body throws, missing keys become empty strings.
 */
public class UMessage {
    public String display_type;
    public String after_open;
    public String title;
    public String text;
    public String ticker;
    public String custom;

    public UMessage(JSONObject json) throws JSONException {
        display_type = json.optString("display_type");
        JSONObject body = json.getJSONObject("body");
        after_open = body.optString("after_open");
        title = body.optString("title");
        text = body.optString("text");
        ticker = body.optString("ticker");
        custom = body.optString("custom");
    }
}
