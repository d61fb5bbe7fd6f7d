// Stand-in for libzxing's CaptureActivity, the camera QR scanner. There is no camera here: the code on
// the QR label is typed in (or a test hands it to handleDecode) and returned to the caller under
// "ecu_uuid", the extra DeviceFrag reads.
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    private EditText mCodeEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView tipTv = new TextView(this);
        tipTv.setText("没有摄像头，代替扫码：请输入二维码内容");
        mCodeEt = new EditText(this);
        Button okBtn = new Button(this);
        okBtn.setText("确定");
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDecode(mCodeEt.getText().toString());
            }
        });
        layout.addView(tipTv);
        layout.addView(mCodeEt);
        layout.addView(okBtn);
        setContentView(layout);
    }

    /** The scan result: returned to the caller, and the scanner closes. */
    public void handleDecode(String result) {
        setResult(RESULT_OK, new Intent().putExtra("ecu_uuid", result));
        finish();
    }
}
