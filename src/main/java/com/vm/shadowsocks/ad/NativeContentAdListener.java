package com.vm.shadowsocks.ad;

import com.google.android.gms.ads.formats.NativeContentAd;

public final class NativeContentAdListener implements NativeContentAd.OnContentAdLoadedListener {
    private final NativeBannerAd owner;
    private final boolean flag;

    public NativeContentAdListener(NativeBannerAd owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void onContentAdLoaded(NativeContentAd ad) {
        NativeBannerAd.onNativeContentAdLoaded(this.owner, this.flag, ad);
    }
}
