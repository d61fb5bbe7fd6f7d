/*
 * Shows the app's label and version name, both read from the package manager for this app's own
 * package.
 */
package com.pelletia.jusgo.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.pelletia.jusgo.R;

/**
 * 关于：应用名和版本
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_name_tv)).setText(getApplicationInfo().loadLabel(getPackageManager()));
        // If the lookup fails, the version view keeps its layout text and only the stack trace is
        // printed.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version_tv)).setText("版本 " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
