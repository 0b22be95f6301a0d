/*
 * Holds a native ad together with a boolean clicked flag; only code in the same package can
 * construct one.
 */
package com.vm.shadowsocks.ad;

import com.google.android.gms.ads.formats.NativeAd;

public class NativeAdHolder {

    public NativeAd nativeAd;
    public boolean clicked;

    NativeAdHolder(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
