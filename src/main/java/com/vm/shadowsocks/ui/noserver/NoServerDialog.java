/*
 * Builds and shows a dialog whose positive button carries the diagnosis label and whose negative
 * button carries the speed-test label. It then logs one show event to both the analytics tracker
 * and the event reporter, and returns the shown dialog so the caller can dismiss it.
 */
package com.vm.shadowsocks.ui.noserver;

import android.app.Activity;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbenor.free.R;
import com.vm.shadowsocks.event.EventReporter;
import util.com.analytics.events.EventTracker;

public class NoServerDialog {
	public static MaterialDialog showNoServerDialog(final Activity context, final MaterialDialog.ButtonCallback listener) {
		final Context appContext = context.getApplicationContext();

		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.title(R.string.diagnosis_dlg_title);
		builder.content(R.string.diagnosis_dlg_content);
		builder.positiveText(R.string.diagnosis_dlg_pos);
		builder.positiveColorRes(R.color.primary_blue);
		builder.negativeText(R.string.home_activity_menu_speedtest);
		builder.negativeColorRes(R.color.home_button_text_grey);

		// A null listener leaves the buttons with no callback.
		if (listener != null) {
			builder.callback(listener);
		}

		MaterialDialog dialog = builder.build();
		dialog.show();

		EventTracker.logEvent(appContext, "Noserver_popup_show");
		EventReporter.send(context, "Noserver_popup_show");

		return dialog;
	}

}
