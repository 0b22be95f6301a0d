/*
 * Drives HomeActivity under Robolectric with a purchase added to or cleared from
 * PlayBillingStandIn, then sets VipHelper's billing up again so Home redraws for the paid or free
 * state. The first test reads the toolbar title, the share, server and rewarded views and the
 * banner slot at three points: before a purchase, after it, and after the purchase is cleared and
 * the VipHelper_pullPurchaseFromServer gate is made due. The second test loads a list with one
 * free and one VIP Shadowsocks server and checks which remembered server id survives the free
 * state. HomeTestBase supplies the backend, setup and teardown.
 */
package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayBillingStandIn;
import com.google.gson.JsonArray;
import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.vip.VipHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/** Purchases and billing events turn the Home screen to Pro and back; a free user keeps a free server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class HomeBillingTest extends HomeTestBase {

    /**
     * String.valueOf turns a null title into the text "null" instead of throwing, so the assertion
     * fails with a readable value.
     */
    private String title() {
        return String.valueOf(((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
    }

    private int visibility(int id) {
        return home.findViewById(id).getVisibility();
    }

    /** Billing is set up again (as the drawer's VIP entry does when it finds it not ready). */
    private void billingSetUpAgain() {
        VipHelper.getInstance(context).release(context);
        VipHelper.getInstance(context).setupBilling(home, "test");
        idle();
    }

    @Test
    public void aPurchaseTurnsTheScreenToProAndItsEndBack() {
        openHome();
        assertEquals(context.getString(R.string.app_name), title());
        assertEquals(View.VISIBLE, visibility(R.id.menu_share));
        assertEquals(View.VISIBLE, visibility(R.id.menu_server));
        assertEquals(View.VISIBLE, visibility(R.id.rewarded));
        // In the free state the banner slot holds one child; the Pro state empties it to zero.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.banner_layout)).getChildCount());

        PlayBillingStandIn.addPurchase("subs", "top_vpn_monthly", "standin-valid-purchase-token");
        billingSetUpAgain();
        assertEquals(context.getString(R.string.app_name_pro), title());
        // Pro hides the share menu with INVISIBLE, which keeps its space, while the server menu
        // and the rewarded view go GONE.
        assertEquals(View.INVISIBLE, visibility(R.id.menu_share));
        assertEquals(View.GONE, visibility(R.id.menu_server));
        assertEquals(View.GONE, visibility(R.id.rewarded));
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.banner_layout)).getChildCount());
        assertEquals(context.getString(R.string.vpn_disconnected_status), text(R.id.status));

        // the subscription ended: at the next six-hourly check Home finds no purchase
        PlayBillingStandIn.clearPurchases();
        // Zeroing the gate's saved time makes the purchase check due at once instead of after its
        // interval.
        expire("VipHelper_pullPurchaseFromServer");
        billingSetUpAgain();
        assertEquals(context.getString(R.string.app_name), title());
        assertEquals(View.VISIBLE, visibility(R.id.menu_server));
        assertEquals(View.VISIBLE, visibility(R.id.rewarded));
        assertEquals(View.VISIBLE, visibility(R.id.rewarded_time));
    }

    @Test
    public void theFreeStateKeepsAChosenFreeServerAndDropsAVipOne() {
        // The last two ssServer flags set 301 as a free DE server and 303 as a VIP GB server.
        JsonArray ss = new JsonArray();
        ss.add(BackendServer.ssServer(301, host(0), 20001, "DE", false, true));
        ss.add(BackendServer.ssServer(303, host(2), 20003, "GB", true, false));
        BackendServer.setServerList("20995555", ss, new JsonArray());
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        ServerHelper.loadServers(context, 0, true);

        // Home's start-up billing check finds no purchase and posts the free state
        PreferenceStore.getInstance(context).writeLastServerId(301);
        openHome();
        assertEquals(301, PreferenceStore.getInstance(context).readLastServerId());
        assertEquals("Germany", text(R.id.country_text));
        // Home is destroyed, so the second openHome builds a new activity that runs the start-up
        // billing check again.
        controller.pause().stop().destroy();

        PreferenceStore.getInstance(context).writeLastServerId(303);
        expire("VipHelper_pullPurchaseFromServer");
        openHome();
        // The VIP id 303 is replaced by -1, the best-server choice, and the country text falls
        // back to the first dropdown option.
        assertEquals(-1, PreferenceStore.getInstance(context).readLastServerId());
        assertEquals(context.getString(R.string.home_dropdown_option_1), text(R.id.country_text));
    }
}
