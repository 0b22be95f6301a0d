/*
 * PreferenceActivity base that, after each setContentView overload, locks portrait orientation and
 * looks up the layout's toolbar view. Unlike the AppCompat base, it does not install that view as
 * an action bar. setupToolbar must be called after content is set; it gives the toolbar a back
 * icon that finishes the activity and a light title colour.
 */
package util.android.support.v7.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.pelbenor.free.R;

public class CommonPreferenceActivity extends PreferenceActivity{
	protected Toolbar toolbar;
	private void initToolbar() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// toolbar stays null if the layout has no R.id.toolbar view, and setupToolbar would then
		// fail.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
	}
	
	protected Context getAppContext(){
		return getApplicationContext();
	}
	public final Toolbar getToolbar(){
		return toolbar;
	}

	protected Context getActivityContext() {
		return this;
	}

	public void setupToolbar() {
		getToolbar().setNavigationIcon(R.drawable.home_menu_back);
		getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
   			@Override
   		    public void onClick(View view) {
   			   finish();
   			}
   		});
		getToolbar().setTitleTextColor(Color.parseColor("#EEEEFF"));
	}
	
	@Override
	public void setContentView(int layoutResID) {
	    // The content must be set before initToolbar runs, so that the toolbar id can be found.
	    super.setContentView(layoutResID);
	    initToolbar();
	}
	
	@Override
	public void setContentView(View view) {
	    super.setContentView(view);
	    initToolbar();
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
	    super.setContentView(view, params);
	    initToolbar();
	}

}
