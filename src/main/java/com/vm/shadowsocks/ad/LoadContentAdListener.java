package com.vm.shadowsocks.ad;

import com.google.android.gms.ads.formats.NativeContentAd;

public final class LoadContentAdListener implements NativeContentAd.OnContentAdLoadedListener {
    private final AdManager2 owner;
    private final AdManager2.NativeAdCallback callback;

    public LoadContentAdListener(AdManager2 owner, AdManager2.NativeAdCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onContentAdLoaded(NativeContentAd ad) {
        AdManager2.loadContentAd(this.owner, this.callback, ad);
    }
}
