/*
 * Base AppCompat activity that wires up a toolbar whenever content is set. Each setContentView
 * overload calls the parent, then locks portrait orientation, finds the view with id toolbar and
 * installs it as the support action bar. Subclasses supply a log tag, which is used to log create
 * and destroy to Crashlytics, and the activity returned by getActivity, whose inflater backs
 * inflateView.
 */
package util.android.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.pelbenor.free.R;

public abstract class CommonActivity extends AppCompatActivity{

	protected Toolbar toolbar;
	/**
	 * If the layout has no R.id.toolbar view, toolbar stays null and getToolbar returns null.
	 */
	private void initToolbar() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	/**
	 * Both inflateView overloads use the inflater of getActivity(), so a subclass must return a
	 * non-null activity before either is called.
	 */
	public View inflateView(int resource, ViewGroup root) {
	    return getInflater().inflate(resource, root);
	}
	public View inflateView(int resource, ViewGroup root, boolean attachToRoot) {
	    return getInflater().inflate(resource, root, attachToRoot);
	}
	protected abstract String getLogTag();

	protected Context getContext() {
		return this;
	}

	public abstract Activity getActivity();
	
	public Context getAppContext(){
		return getApplicationContext();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, getLogTag(),"Crashlytics::onCreate");
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		Crashlytics.log(Log.DEBUG, getLogTag(),"Crashlytics::onDestroy");
	}
	public void onNavigationClick(View view) {
		finish();
	}	
	public final Toolbar getToolbar(){
		return toolbar;
	}
	/**
	 * Call this only after setContentView, because it needs both the support action bar and the
	 * toolbar to be set.
	 */
	public void setupToolbar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
   			@Override
   		    public void onClick(View view) {
   				// Clicks are routed through onNavigationClick, so a subclass can override that
   				// method instead of always finishing.
   				CommonActivity.this.onNavigationClick(view);
   			}
   		});
	}
	
	@Override
	public void setContentView(int layoutResID) {
	    // The parent must set the content first, so that findViewById in initToolbar can find the
	    // toolbar.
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
	public LayoutInflater getInflater(){
	    return getActivity().getLayoutInflater();
		
	}
}
