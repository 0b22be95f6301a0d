/*
 * Hosts the out-of-traffic dialog. onCreate shows a NoTrafficDialog wired to two listeners: a
 * dismissal of the dialog finishes this activity, and a positive action from it opens
 * SplashActivity with a src extra naming this activity.
 */
package com.vm.shadowsocks.traffic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.vm.shadowsocks.ui.SplashActivity;

import util.android.app.ActivityLauncher;

public class NoTrafficActivity extends Activity {
    private DialogInterface.OnDismissListener onDismissListener = di -> onDialogDismissed(di);

    private DialogInterface.OnKeyListener onKeyListener = (di, which, event) -> onDialogKey(di, which, event);

    private Context getAppContext() {
        return getApplicationContext();
    }

    private void onDialogDismissed(DialogInterface di) {
        finish();
    }

    private boolean onDialogKey(DialogInterface di, int which, KeyEvent event) {
        // The dialog sends BUTTON_POSITIVE with a null event for both its positive and purchase
        // buttons, so either one launches the splash screen, using the application context.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            Bundle extras = new Bundle();
            extras.putString("src", "NoTrafficActivity");
            ActivityLauncher.startActivity(getAppContext(), SplashActivity.class, extras);
        }

        // Returning false marks the key as unhandled; the dialog ignores the result.
        return false;
    }

    private void showDialog() {
        NoTrafficDialog dialog = new NoTrafficDialog(this);
        dialog.setDismissListener(onDismissListener);
        dialog.setKeyListener(onKeyListener);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            showDialog();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
