package com.vm.shadowsocks.ui.noserver;

import android.app.Activity;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbenor.free.R;
import com.vm.shadowsocks.stats.EventReporter;
import util.com.analytics.events.EventTracker;

public class NoServerDialog {
	public static MaterialDialog showNoServerDialog(final Activity context, final MaterialDialog.ButtonCallback listener) {
		final Context appContext = context.getApplicationContext();

		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		builder.a(R.string.diagnosis_dlg_title);
		builder.b(R.string.diagnosis_dlg_content);
		builder.c(R.string.diagnosis_dlg_pos);
		builder.d(R.color.primary_blue);
		builder.f(R.string.home_activity_menu_speedtest);
		builder.e(R.color.home_button_text_grey);

		MaterialDialog dialog = builder.b();
		dialog.show();

		if (listener != null) {
			builder.a(listener);
		}

		EventTracker.logEvent(appContext, "Noserver_popup_show");
		EventReporter.report(context, "Noserver_popup_show");

		return dialog;
	}

}
