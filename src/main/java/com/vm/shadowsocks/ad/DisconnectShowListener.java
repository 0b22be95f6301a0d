package com.vm.shadowsocks.ad;

import android.content.DialogInterface;

public final class DisconnectShowListener implements DialogInterface.OnShowListener {
    private final DisconnectAdDialog owner;


    public DisconnectShowListener(DisconnectAdDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        DisconnectAdDialog.handleShow(this.owner, dialogInterface);
    }
}
