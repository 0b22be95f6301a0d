package com.vm.shadowsocks.ui;

import com.vm.shadowsocks.core.LocalVpnService;

public final class _$$Lambda$HomeActivity$13$RHTyuKEI6Hvnhwuhgj1xzmf_9uo implements Runnable
{
    private final HomeActivity$13 f$0;
    private final String f$1;
    private final LocalVpnService.STATUS f$2;
    
    public _$$Lambda$HomeActivity$13$RHTyuKEI6Hvnhwuhgj1xzmf_9uo(final HomeActivity$13 f$0, final String f$1, final LocalVpnService.STATUS f$2) {
        this.f$0 = f$0;
        this.f$1 = f$1;
        this.f$2 = f$2;
    }
    
    @Override
    public final void run() {
        HomeActivity$13._lambda$RHTyuKEI6Hvnhwuhgj1xzmf_9uo(this.f$0, this.f$1, this.f$2);
    }
}
