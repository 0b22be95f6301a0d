/*
 * Common calls for an ad dialog: checking visibility, dismissing it and releasing its references.
 */
package com.vm.shadowsocks.ad;

public interface AdDialog {

    boolean isShowing();

    void dismiss();

    void release();

}
