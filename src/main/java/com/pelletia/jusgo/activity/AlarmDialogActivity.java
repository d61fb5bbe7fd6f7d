/*
 * Push alarm dialog that reads the type and JSON content extras and parses the content as
 * UmengAlarm to show bike name, alarm name and address. The button forwards both raw extras to
 * HomeActivity and closes this screen.
 */
package com.pelletia.jusgo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelletia.jusgo.R;
import com.pelletia.jusgo.model.UmengAlarm;

/**
 * 推送报警弹窗，点击查看交给首页处理
 */
public class AlarmDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_dialog);
        final String type = getIntent().getStringExtra("type");
        final String content = getIntent().getStringExtra("content");
        // The parsed object is used only for display; the unparsed content string is what gets
        // forwarded.
        UmengAlarm alarm = JSONObject.parseObject(content, UmengAlarm.class);
        ((TextView) findViewById(R.id.dialog_content_tv)).setText(alarm.getBike_name() + " "
                + alarm.getAlarm_name() + "\n" + alarm.getBike_address());
        findViewById(R.id.dialog_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 首页 showAlarm() 读取 type 和 content
                Intent intent = new Intent(AlarmDialogActivity.this, HomeActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the task and drops
                // the activities above it, instead of stacking a new copy. A reused instance
                // receives these extras through onNewIntent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("type", type);
                intent.putExtra("content", content);
                startActivity(intent);
                finish();
            }
        });
    }
}
