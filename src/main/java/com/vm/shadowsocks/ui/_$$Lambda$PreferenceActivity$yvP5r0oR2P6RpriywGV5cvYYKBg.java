package com.vm.shadowsocks.ui;

import android.content.SharedPreferences;

public final class _$$Lambda$PreferenceActivity$yvP5r0oR2P6RpriywGV5cvYYKBg implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private final PreferenceActivity f$0;
    
    public _$$Lambda$PreferenceActivity$yvP5r0oR2P6RpriywGV5cvYYKBg(final PreferenceActivity f$0) {
        this.f$0 = f$0;
    }
    
    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
        PreferenceActivity._lambda$yvP5r0oR2P6RpriywGV5cvYYKBg(this.f$0, sharedPreferences, s);
    }
}
