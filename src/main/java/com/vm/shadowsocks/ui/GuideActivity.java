/*
 * Shows the guide layout. Its button opens HomeActivity, passing on any extras the guide was
 * started with, then finishes the guide.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelbenor.free.R;

import util.android.ToolboxLog;
import util.android.support.v7.app.CommonActivity;

// The guide a free user sees on opens 1-3 (SplashActivity.decideTarget); its button goes on to HomeActivity.
public class GuideActivity extends CommonActivity {

    @Override
    protected String getLogTag() {
        return "GuideActivity";
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_activity);
        // The lambda hands this activity to the static handler, which does all the work.
        findViewById(R.id.guide_button).setOnClickListener(view -> onGuideButtonClick(this, view));
    }

    // the guide button's click
    static void onGuideButtonClick(GuideActivity activity, View view) {
        ToolboxLog.info("GuideActivity", "ANR::onClick, open HomeActivity");
        Intent intent = new Intent(activity, HomeActivity.class);
        // Extras are copied only when the launching intent carries some; getExtras() is null
        // otherwise.
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            intent.putExtras(activity.getIntent().getExtras());
        }
        activity.startActivity(intent);
        // Finishing removes the guide from the back stack, so Back from HomeActivity does not show
        // it again.
        activity.finish();
    }
}
