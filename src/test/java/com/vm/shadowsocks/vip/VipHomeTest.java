/*
 * Checks how Home, opened through HomeTestBase, shows the subscription state: the toolbar title,
 * the drawer title, the drawer's neck header and the share menu. assertFree and assertVip hold the
 * two expected sets of values. Each test reaches one of them by a different path: a fresh Home, a
 * purchase found at billing setup, an existing subscription, or a RestoreEvent posted while Home
 * is open.
 */
package com.vm.shadowsocks.vip;

import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.ui.HomeTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.greenrobot.event.EventBus;
import util.com.android.vending.billing.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The subscription state as Home and its drawer show it: free by default, VIP after a purchase or a restore. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class VipHomeTest extends HomeTestBase {

    private String toolbarTitle() {
        return String.valueOf(home.getToolbar().getTitle());
    }

    /**
     * The drawer's title view, which shows the same app name as the toolbar.
     */
    private String drawerTitle() {
        return ((TextView) home.findViewById(R.id.title)).getText().toString();
    }

    private int drawerVipHeader() {
        return home.findViewById(R.id.neck).getVisibility();
    }

    /**
     * Free means the plain app name in both titles, the neck header shown and the share menu
     * visible.
     */
    private void assertFree() {
        assertFalse(VipHelper.getInstance(context).isSubscribed());
        assertEquals(context.getString(R.string.app_name), toolbarTitle());
        assertEquals(context.getString(R.string.app_name), drawerTitle());
        assertEquals(View.VISIBLE, drawerVipHeader());
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_share).getVisibility());
    }

    /**
     * VIP means the Pro name in both titles, the neck header gone, and the share menu INVISIBLE
     * rather than GONE.
     */
    private void assertVip() {
        assertTrue(VipHelper.getInstance(context).isSubscribed());
        assertEquals(100, VipHelper.getInstance(context).getVipLevel());
        assertEquals(context.getString(R.string.app_name_pro), toolbarTitle());
        assertEquals(context.getString(R.string.app_name_pro), drawerTitle());
        assertEquals(View.GONE, drawerVipHeader());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.menu_share).getVisibility());
    }

    @Test
    public void homeShowsTheFreeUiByDefault() {
        openHome();
        assertTrue(VipHelper.getInstance(context).isBillingReady());
        assertFree();
    }

    @Test
    public void purchaseTheBillingSetUpFindsMakesHomeAndTheDrawerVip() {
        VipHelper.getInstance(context);   // the app knew a free user
        // Added after the helper exists, so the purchase is found only when Home's billing setup
        // queries the store.
        PlayBillingStandIn.addPurchase(IabHelper.ITEM_TYPE_SUBS, "top_vpn_month", "token-home");

        openHome();
        // The title changes only once setup completes, so the test waits for it instead of
        // asserting right after openHome.
        waitFor("the Pro title", () -> context.getString(R.string.app_name_pro).equals(toolbarTitle()));
        assertVip();
    }

    @Test
    public void subscriberOpensHomeAsVip() {
        subscribe();
        openHome();
        assertVip();
    }

    @Test
    public void restoreReachesHomeAndTheDrawer() {
        openHome();
        assertFree();

        // the user's purchase is in the store and the VIP screen's restore succeeded: it posts RestoreEvent(1)
        PlayBillingStandIn.addPurchase(IabHelper.ITEM_TYPE_SUBS, "top_vpn_year", "standin-valid-purchase-token");
        // The event is posted directly. With the purchase in the store, Home's handling of
        // RestoreEvent with status 1 is expected to switch both titles and the drawer to the VIP
        // state.
        EventBus.getDefault().post(new AdvertisingIdProvider.RestoreEvent(1));
        idle();
        assertVip();
    }
}
