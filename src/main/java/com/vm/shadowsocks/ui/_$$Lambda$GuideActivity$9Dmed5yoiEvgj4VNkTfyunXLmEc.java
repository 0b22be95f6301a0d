package com.vm.shadowsocks.ui;

import android.view.View;

public final class _$$Lambda$GuideActivity$9Dmed5yoiEvgj4VNkTfyunXLmEc implements View.OnClickListener
{
    private final GuideActivity f$0;
    
    public _$$Lambda$GuideActivity$9Dmed5yoiEvgj4VNkTfyunXLmEc(final GuideActivity f$0) {
        this.f$0 = f$0;
    }
    
    @Override
    public final void onClick(final View view) {
        GuideActivity._lambda$9Dmed5yoiEvgj4VNkTfyunXLmEc(this.f$0, view);
    }
}
