package com.vm.shadowsocks.db;

import java.util.List;

import okhttp3.Dns;

public final class _$$Lambda$d$4xm1VuYT8aTGIfM2l3WVu_umIBk implements Dns {
    public static final _$$Lambda$d$4xm1VuYT8aTGIfM2l3WVu_umIBk INSTANCE = new _$$Lambda$d$4xm1VuYT8aTGIfM2l3WVu_umIBk();

    private _$$Lambda$d$4xm1VuYT8aTGIfM2l3WVu_umIBk() {
    }

    @Override
    public final List lookup(String host) {
        return ServerHelper._lambda$4xm1VuYT8aTGIfM2l3WVu_umIBk(host);
    }
}
