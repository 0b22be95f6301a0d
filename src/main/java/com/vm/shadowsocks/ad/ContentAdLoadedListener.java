package com.vm.shadowsocks.ad;

import com.google.android.gms.ads.formats.NativeContentAd;

public final class ContentAdLoadedListener implements NativeContentAd.OnContentAdLoadedListener {
    private final AdManager2 owner;

    public ContentAdLoadedListener(AdManager2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onContentAdLoaded(NativeContentAd ad) {
        AdManager2.onContentAdLoaded(this.owner, ad);
    }
}
