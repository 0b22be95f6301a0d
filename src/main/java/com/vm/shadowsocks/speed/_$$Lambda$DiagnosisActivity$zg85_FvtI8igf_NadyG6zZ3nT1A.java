package com.vm.shadowsocks.speed;

import a.b.d.e;

public final class _$$Lambda$DiagnosisActivity$zg85_FvtI8igf_NadyG6zZ3nT1A implements e {
    private final DiagnosisActivity f$0;

    public _$$Lambda$DiagnosisActivity$zg85_FvtI8igf_NadyG6zZ3nT1A(DiagnosisActivity activity) {
        this.f$0 = activity;
    }

    @Override
    public final void accept(Object value) {
        DiagnosisActivity._lambda$zg85_FvtI8igf_NadyG6zZ3nT1A(this.f$0, (String)value);
    }
}
