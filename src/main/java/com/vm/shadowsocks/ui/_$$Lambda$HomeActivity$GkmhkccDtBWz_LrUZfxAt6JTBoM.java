package com.vm.shadowsocks.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class _$$Lambda$HomeActivity$GkmhkccDtBWz_LrUZfxAt6JTBoM implements DialogInterface.OnKeyListener
{
    private final HomeActivity f$0;
    
    public _$$Lambda$HomeActivity$GkmhkccDtBWz_LrUZfxAt6JTBoM(final HomeActivity f$0) {
        this.f$0 = f$0;
    }
    
    @Override
    public final boolean onKey(final DialogInterface dialogInterface, final int n, final KeyEvent keyEvent) {
        return HomeActivity._lambda$GkmhkccDtBWz_LrUZfxAt6JTBoM(this.f$0, dialogInterface, n, keyEvent);
    }
}
