/*
 * Shows the about screen with the app name and a version line formatted from the installed version
 * name. getDeviceInfo is a static pass-through, so callers can get the device summary without an
 * instance.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.pelbenor.free.R;

import util.DeviceInfo;
import util.android.app.AppInfo;
import util.android.support.v7.app.CommonActivity;

// The about screen (drawer "About"): the app name and its version.
public class AboutActivity extends CommonActivity {

    // the device summary DecreaseTrafficTask sends with its traffic event
    public static String getDeviceInfo(Context context) {
        return DeviceInfo.buildDeviceInfo(context);
    }

    @Override
    protected String getLogTag() {
        return "AboutActivity";
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupToolbar and the findViewById calls below, because
        // they look up views in it.
        setContentView(R.layout.about_activity);
        setTitle(R.string.about_title);
        setupToolbar();
        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, AppInfo.getVersionName(this)));
    }
}
