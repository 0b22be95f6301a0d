package com.vm.shadowsocks.ad;

import com.google.android.gms.ads.formats.NativeAppInstallAd;

public final class LoadAppInstallAdListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener {
    private final AdManager2 owner;
    private final AdManager2.NativeAdCallback callback;


    public LoadAppInstallAdListener(AdManager2 owner, AdManager2.NativeAdCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onAppInstallAdLoaded(NativeAppInstallAd ad) {
        AdManager2.loadAppInstallAd(this.owner, this.callback, ad);
    }
}
