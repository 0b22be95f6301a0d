package com.vm.shadowsocks.db;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class _$$Lambda$d$X3Bf3z8Xat_Z4xw_csCTLoaeONo implements Runnable {
    private final List f$0;
    private final int f$1;
    private final int f$2;
    private final List f$3;
    private final CountDownLatch f$4;

    public _$$Lambda$d$X3Bf3z8Xat_Z4xw_csCTLoaeONo(List list, int firstValue, int secondValue, List otherList, CountDownLatch countDownLatch) {
        this.f$0 = list;
        this.f$1 = firstValue;
        this.f$2 = secondValue;
        this.f$3 = otherList;
        this.f$4 = countDownLatch;
    }

    @Override
    public final void run() {
        ServerHelper._lambda$X3Bf3z8Xat_Z4xw_csCTLoaeONo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
