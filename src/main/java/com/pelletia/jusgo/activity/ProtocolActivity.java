/*
 * Shows the service agreement page in a WebView under the shared title bar, whose back icon closes
 * this screen.
 */
package com.pelletia.jusgo.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;

import com.pelletia.jusgo.R;

public class ProtocolActivity extends BaseActivity {
	private WebView protocol_webview;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		// initView uses the mBackImg and mTitletv fields from BaseActivity, so initTop is called
		// before it.
		initTop();
		initView();
	}

	private void initView() {
		mBackImg.setVisibility(View.VISIBLE);
		mBackImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitletv.setText("服务协议");
		protocol_webview = (WebView) findViewById(R.id.protocol_webview);
		// The page is loaded by URL each time the screen is created; nothing is bundled locally.
		protocol_webview.loadUrl("http://api.service.example/static/app/service_agreement/index.html");
	}
}
