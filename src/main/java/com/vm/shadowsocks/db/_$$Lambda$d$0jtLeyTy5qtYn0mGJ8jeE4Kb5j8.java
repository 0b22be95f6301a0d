package com.vm.shadowsocks.db;

import com.vm.shadowsocks.model.Server;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class _$$Lambda$d$0jtLeyTy5qtYn0mGJ8jeE4Kb5j8 implements ServerHelper.ReachableCallback {
    private final List f$0;
    private final Server f$1;
    private final CountDownLatch f$2;

    public _$$Lambda$d$0jtLeyTy5qtYn0mGJ8jeE4Kb5j8(List list, Server server, CountDownLatch countDownLatch) {
        this.f$0 = list;
        this.f$1 = server;
        this.f$2 = countDownLatch;
    }

    @Override
    public final void onReachable(boolean reachable) {
        ServerHelper._lambda$0jtLeyTy5qtYn0mGJ8jeE4Kb5j8(this.f$0, this.f$1, this.f$2, reachable);
    }
}
