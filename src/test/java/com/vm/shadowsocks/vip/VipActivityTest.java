package com.vm.shadowsocks.vip;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.pelbenor.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import util.com.android.vending.billing.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipActivityTest {
    private BillingTestSupport.Collector collector;
    private ActivityController<VipActivity> controller;

    @Before
    public void setUp() throws Exception {
        PlayBillingStandIn.clearPurchases();
        BillingTestSupport.resetVipHelper();
        collector = new BillingTestSupport.Collector();
        EventBus.getDefault().register(collector);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(collector);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        PlayBillingStandIn.clearPurchases();
    }

    private VipActivity openVipScreen() throws Exception {
        controller = Robolectric.buildActivity(VipActivity.class).setup();
        final VipActivity activity = controller.get();
        BillingTestSupport.waitFor("the plans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return plans(activity).getAdapter() != null;
            }
        });
        return activity;
    }

    private static ListView plans(VipActivity activity) {
        return (ListView) activity.findViewById(R.id.listview);
    }

    private static View row(VipActivity activity, int position) {
        ListView list = plans(activity);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void freeUserSeesThePlansOfTheLocalList() throws Exception {
        VipActivity activity = openVipScreen();
        ListAdapter adapter = plans(activity).getAdapter();

        assertEquals(4, adapter.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.restore_container).getVisibility());
        // no rewarded video is ever filled by the ads stand-in: no reward row
        assertEquals(View.GONE, activity.findViewById(R.id.vip_reward_layout).getVisibility());

        // the free trial
        View trial = row(activity, 0);
        assertEquals(View.VISIBLE, trial.findViewById(R.id.freetry).getVisibility());
        assertEquals(View.GONE, trial.findViewById(R.id.price).getVisibility());

        // one month: price in red and large, no discount
        View month = row(activity, 1);
        assertEquals("1 " + activity.getString(R.string.month), text(month, R.id.period));
        assertEquals(View.GONE, month.findViewById(R.id.discount).getVisibility());
        Spanned price = (Spanned) ((TextView) month.findViewById(R.id.price)).getText();
        assertTrue(price.toString().startsWith("$9.99"));
        int red = activity.getResources().getColor(R.color.home_text_red);
        ForegroundColorSpan[] colours = price.getSpans(0, 5, ForegroundColorSpan.class);
        assertEquals(1, colours.length);
        assertEquals(red, colours[0].getForegroundColor());
        assertEquals(1, price.getSpans(0, 5, AbsoluteSizeSpan.class).length);

        // six months and the default yearly plan, with their discounts
        View halfYear = row(activity, 2);
        assertEquals("6 " + activity.getString(R.string.months), text(halfYear, R.id.period));
        assertEquals("33%OFF", text(halfYear, R.id.discount));
        View year = row(activity, 3);
        assertEquals("12 " + activity.getString(R.string.months), text(year, R.id.period));
        assertEquals("50%OFF", text(year, R.id.discount));

        assertFalse(VipHelper.getInstance(activity).isSubscribed());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tappingAPlanStartsAPurchaseThatTheUnpaidStoreDoesNotComplete() throws Exception {
        VipActivity activity = openVipScreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VipHelper.getInstance(activity).isBillingReady());

        row(activity, 3).findViewById(R.id.layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("vip", VipHelper.lastMessage);
        List<VipHelper.PurchaseResultEvent> results = collector.of(VipHelper.PurchaseResultEvent.class);
        assertEquals(1, results.size());
        assertTrue(results.get(0).result.isFailure());
        assertNull(results.get(0).purchase);
        assertFalse(VipHelper.getInstance(activity).isSubscribed());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void purchaseSetByTheTestClosesTheVipScreen() throws Exception {
        // a free user (as the app last knew); the store has the user's purchase when the VIP screen sets billing up
        VipHelper vip = VipHelper.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(vip.isSubscribed());
        PlayBillingStandIn.addPurchase(IabHelper.ITEM_TYPE_SUBS, "top_vpn_year", "token-vip");
        controller = Robolectric.buildActivity(VipActivity.class).setup();
        final VipActivity activity = controller.get();

        BillingTestSupport.waitFor("the VIP screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertTrue(vip.isSubscribed());
        assertEquals(100, vip.getGasLevel());
        assertEquals(1, collector.of(VipHelper.PurchaseResultEvent.class).size());
    }
}
