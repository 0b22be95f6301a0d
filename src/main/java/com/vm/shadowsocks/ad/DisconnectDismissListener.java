package com.vm.shadowsocks.ad;

import android.content.DialogInterface;

public final class DisconnectDismissListener implements DialogInterface.OnDismissListener {
    private final DisconnectAdDialog owner;

    public DisconnectDismissListener(DisconnectAdDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        DisconnectAdDialog.handleDismiss(this.owner, dialogInterface);
    }
}
