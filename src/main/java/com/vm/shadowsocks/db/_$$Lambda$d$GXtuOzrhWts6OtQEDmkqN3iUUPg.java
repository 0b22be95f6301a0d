package com.vm.shadowsocks.db;

import java.util.List;

import okhttp3.Dns;

public final class _$$Lambda$d$GXtuOzrhWts6OtQEDmkqN3iUUPg implements Dns {
    public static final _$$Lambda$d$GXtuOzrhWts6OtQEDmkqN3iUUPg INSTANCE = new _$$Lambda$d$GXtuOzrhWts6OtQEDmkqN3iUUPg();

    private _$$Lambda$d$GXtuOzrhWts6OtQEDmkqN3iUUPg() {
    }

    @Override
    public final List lookup(String host) {
        return ServerHelper._lambda$GXtuOzrhWts6OtQEDmkqN3iUUPg(host);
    }
}
