/*
 * Turns an integer state (0 disconnected, 1 connecting, 2 connected) into a VPN status and passes
 * it, with the retry flag, to ConnectView.
 */
package com.vm.shadowsocks.ui;

import com.vm.shadowsocks.core.LocalVpnService;

import util.android.ToolboxLog;

public class   StateController {

    ConnectTimeHelper timeHelper;
    ConnectView views;

    public StateController(ConnectTimeHelper connectTime, ConnectView view) {
        this.timeHelper = connectTime;
        this.views = view;
    }

    void release() {
        // Only calls stopAnimator, which just logs.
        views.stopAnimator();
    }

    public void setState(int state) {
        setState(state, false);
    }

    public void setState(int state, boolean isRetry) {
        ToolboxLog.info(getClass().getSimpleName(), "SS::STATUS::setState, state=" + state + ", isRetry=" + isRetry);
        // The raw number is stored even when it is unknown; an unknown value then returns without
        // changing the view.
        timeHelper.state = state;
        LocalVpnService.STATUS status;
        if (2 == state) {
            status = LocalVpnService.STATUS.CONNECTED;
        } else if (1 == state) {
            status = LocalVpnService.STATUS.CONNECTING;
        } else if (0 == state) {
            status = LocalVpnService.STATUS.DISCONNECTED;
        } else {
            return;
        }
        views.setStatus(status, isRetry);
    }



}
