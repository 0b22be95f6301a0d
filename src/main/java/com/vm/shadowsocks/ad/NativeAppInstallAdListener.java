package com.vm.shadowsocks.ad;

import com.google.android.gms.ads.formats.NativeAppInstallAd;

public final class NativeAppInstallAdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener {
    private final NativeBannerAd owner;
    private final boolean flag;


    public NativeAppInstallAdListener(NativeBannerAd owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void onAppInstallAdLoaded(NativeAppInstallAd ad) {
        NativeBannerAd.onNativeAppInstallAdLoaded(this.owner, this.flag, ad);
    }
}
