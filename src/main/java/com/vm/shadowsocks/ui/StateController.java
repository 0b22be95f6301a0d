package com.vm.shadowsocks.ui;

import com.vm.shadowsocks.core.LocalVpnService;

import util.android.ToolboxLog;

public class   StateController {

    ConnectTimeHelper connectTime;
    ConnectView view;

    public StateController(ConnectTimeHelper connectTime, ConnectView view) {
        this.connectTime = connectTime;
        this.view = view;
    }

    void stopAnimator() {
        view.stopAnimator();
    }

    public void setState(int state) {
        setState(state, false);
    }

    public void setState(int state, boolean isRetry) {
        ToolboxLog.info(getClass().getSimpleName(), "SS::STATUS::setState, state=" + state + ", isRetry=" + isRetry);
        connectTime.state = state;
        ConnectView cv = view;
        LocalVpnService.STATUS s;
        if (2 == state) {
            s = LocalVpnService.STATUS.CONNECTED;
        } else if (1 == state) {
            s = LocalVpnService.STATUS.CONNECTING;
        } else if (0 == state) {
            s = LocalVpnService.STATUS.DISCONNECTED;
        } else {
            return;
        }
        cv.setStatus(s, isRetry);
    }



}
