package com.vm.shadowsocks.ad;

import com.google.android.gms.ads.formats.NativeAppInstallAd;

public final class AppInstallAdLoadedListener implements NativeAppInstallAd.OnAppInstallAdLoadedListener {
    private final AdManager2 owner;

    public AppInstallAdLoadedListener(AdManager2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onAppInstallAdLoaded(NativeAppInstallAd ad) {
        AdManager2.onAppInstallAdLoaded(this.owner, ad);
    }
}
