/*
 * Shows the subscription purchase screen and the two ways to get VIP without a new purchase. On
 * create it registers with EventBus, wires the views, and runs a background task that fetches
 * subscription plans from the server, falling back to locally stored ones. It then fills a list
 * whose rows start a billing purchase through VipHelper. A rewarded-video entry appears only if an
 * ad is already loaded. Its listener is attached in onResume and cleared in onDestroy, and a
 * granted reward leads to a traffic sync and then a guide dialog. A restore entry queries existing
 * purchases, posts them for verification and shows a success or failure dialog, while purchase and
 * restore outcomes arrive as EventBus events that close the screen on success.
 */
package com.vm.shadowsocks.vip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.SpannableStringBuilder;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.pelbenor.free.R;
import com.vm.shadowsocks.ad.AdManager2;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.TrafficSyncTask;
import com.vm.shadowsocks.ui.HomeActivity;

import java.util.List;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import util.DeviceInfo;
import util.TextStyleHashUtils;
import util.TimeGate;
import util.android.ToolboxLog;
import util.android.ViewUtils;
import util.android.app.ActivityLauncher;
import util.android.support.v7.app.CommonActivity;
import util.android.task.BaseAsyncTask;
import util.android.task.TaskCallback;
import util.android.widget.MyListView;
import util.com.android.vending.billing.Purchase;
import util.com.analytics.events.EventTracker;

/**
 * The non-static listeners and inner classes below read this activity's view fields directly, so
 * they rely on initViews having run in onCreate.
 */
public class VipActivity extends CommonActivity {
    
    private MyListView mListView;
    private View mPurchaseLayout;
    private View mProgressLayout;
    /**
     * Shared by the reward and restore rows and tells them apart by identity against the stored
     * fields, so both fields must be assigned in initViews before any click arrives.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if(mRewardLayout == view) {
                AdManager2.getInstance(getContext()).rewardedVideo.show();

                // log
                EventTracker.logEvent(getContext(), "AD_V2_vip_jlad_click");

            } else if(mRestoreLayout == view) {
                // log
                EventTracker.logEvent(getContext(), "VIPpage_btn_restore");

                // A new task is made on each click because an AsyncTask executes only once; the
                // field keeps the latest one so onDestroy can cancel it.
                mRestoreTask = new RestorePurchaseTask();
                mRestoreTask.execute();
            }            
        }
        
    };
    private ScrollView mScrollLayout;
    private ViewGroup mButtonLayout;
    private int mButtonLayoutTop;
    private String mSrc;
    private RelativeLayout mRewardLayout;
    /**
     * Most callbacks only log; onRewardedVideoAdClosed decides whether the user is told of a
     * failure or shown the success guide.
     */
    private RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {

        @Override
        public void onRewarded(RewardItem rewardItem) {

            // log
            EventTracker.logEvent(getContext(), "AD_V2_vip_jlad_success");
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

            // log
            EventTracker.logEvent(getContext(), "AD_V2_vip_jlad_dwload_click");
        }

        @Override
        public void onRewardedVideoAdClosed() {
            ToolboxLog.info("VipActivity", "REWARD::onRewardedVideoAdClosed, mCurrentReward="+(AdManager2.getInstance(getContext()).rewardedVideo.rewardItem != null? true:false));
            // A user who is already subscribed gets nothing further from closing the video.
            if (VipHelper.getInstance(getContext()).isSubscribed()) {
                return;
            }

            AdManager2.getInstance(getContext()).rewardedVideo.isLoaded();

            // The reward row is hidden once the video closes, whether or not a reward was granted.
            mRewardLayout.setVisibility(View.GONE);

            // A null rewardItem after closing means no reward was earned, so a failure dialog is
            // shown and no traffic sync runs.
            if (AdManager2.getInstance(getContext()).rewardedVideo.rewardItem == null) {

                EventTracker.logEvent(getContext(), "AD_V2_vip_jlad_fpop");
                VipHelper.showRewardFailedDialog(getActivity(), new Runnable() {

                    @Override
                    public void run() {

                        // log
                        EventTracker.logEvent(getContext(), "AD_V2_vip_jlad_fpop_ok");

                    }
                });
                return;
            }

            // Traffic is synced first and rewardItem is checked again on completion, so the
            // success guide appears only if a reward is still held after the sync.
            new TrafficSyncTask(getContext(), new TaskCallback(){
                @Override
                public void onComplete(){
                    if(AdManager2.getInstance(getContext()).rewardedVideo.rewardItem != null) {
                        showRewardGuide();
                    }
                }

            }).execute();

            
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onRewardedVideoAdLoaded() {
        }

        @Override
        public void onRewardedVideoAdOpened() {
        }

        @Override
        public void onRewardedVideoCompleted() {
        }

        @Override
        public void onRewardedVideoStarted() {
        }
    };
    
    private ProductLoadTask mProductLoadTask;
    /**
     * Drives the loading UI: onStart hides the plan list behind the progress view, and onResult
     * swaps the two back.
     */
    private TaskCallback productLoadCallback = new TaskCallback() {

        @Override
        public void onStart() {
            if (mPurchaseLayout != null) {
                mPurchaseLayout.setVisibility(View.INVISIBLE);
                mProgressLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onResult(Object result) {
            boolean isResultInstanceOfList = result instanceof List;
            ToolboxLog.info("VipActivity", "onPostExecute, isinstanceof=" + isResultInstanceOfList);

            // A non-List result, including null when both the server and local loads gave null,
            // leaves the progress view showing and skips billing setup; an empty list still shows
            // the empty plan area.
            if (isResultInstanceOfList) {
                List<SubscribeHelper.Subscription> list = (List<SubscribeHelper.Subscription>) result;
                if (list != null) {
                    mListView.setAdapter(new PurchaseAdapter(list));
                }

                // Billing is set up only once the plans have arrived, not in onCreate.
                initVipManager();
                mPurchaseLayout.setVisibility(View.VISIBLE);
                mProgressLayout.setVisibility(View.GONE);

                //log
                Bundle bundle = new Bundle();
                bundle.putString("src", mSrc);
                EventTracker.logEvent(getContext(), "V1_menu_vip_pageshow", bundle);
            }
        }
    };    
    private GestureDetectorCompat mGestureDetector;
    private RelativeLayout mRestoreLayout;
    private RestorePurchaseTask mRestoreTask;


    /**
     * When the "src" extra was NoTrafficActivity, closing this screen also starts HomeActivity.
     */
    @Override
    public void finish() {
        super.finish();
        if ("NoTrafficActivity".equals(mSrc)) {
            ActivityLauncher.startActivity(getContext(), HomeActivity.class);
        }
    }

    @Override
    protected String getLogTag() {
        return "VipActivity";
    }
    
    /**
     * Looks up the views and attaches listeners, so it must run after setContentView.
     */
    private void initViews() {

        mPurchaseLayout = findViewById(R.id.purchase_layout);
        mProgressLayout = findViewById(R.id.progress_layout);
        mListView = (MyListView)findViewById(R.id.listview);
        
        mButtonLayout = (ViewGroup) findViewById(R.id.button_layout);
        // getTop is valid only after layout, so it is read in a posted runnable; it records the
        // button row's starting top, which ScrollGestureListener compares against, and reads 0
        // until then.
        mButtonLayout.post(new Runnable() {
            @Override
            public void run() {
                mButtonLayoutTop = mButtonLayout.getTop();
            }
        });
        
        mScrollLayout = (ScrollView) findViewById(R.id.scroll_layout);
        mGestureDetector = new GestureDetectorCompat(this, new ScrollGestureListener());
        // The gesture detector only observes touches; returning false lets the ScrollView handle
        // every event as usual.
        mScrollLayout.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                mGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        mRewardLayout = (RelativeLayout) findViewById(R.id.vip_reward_layout);
        mRewardLayout.setOnClickListener(clickListener);
        // The reward entry shows only if a video is loaded at this moment; onRewardedVideoAdLoaded
        // is empty, so a video that finishes loading later does not reveal it.
        boolean isReward = AdManager2.getInstance(getContext()).rewardedVideo.isLoaded();

        if (isReward) {
            EventTracker.logEvent(getContext(), "AD_V2_vip_jlad_show");
            mRewardLayout.setVisibility(View.VISIBLE);
        } else {
            mRewardLayout.setVisibility(View.GONE);
        }

        mRestoreLayout = (RelativeLayout) findViewById(R.id.restore_container);
        mRestoreLayout.setOnClickListener(clickListener);
    }

    /**
     * Only the runnable passed to the success dialog stores the reward start time and marks the
     * TimeGate key, so these happen only when that runnable is invoked.
     */
    private void showRewardGuide() {
        //log
        EventTracker.logEvent(getContext(), "AD_V2_vip_jlad_spop");

        VipHelper.showRewardSuccessDialog(getActivity(), new Runnable() {

            @Override
            public void run() {

                AdManager2.RewardedVideoManager.saveRewardStartTime(getContext(), System.currentTimeMillis());
                TimeGate.mark(getContext(), "RewardedAdkey_guide_enabled");

                //log
                EventTracker.logEvent(getContext(), "AD_V2_vip_jlad_spop_ok");


            }
        });
    }

    /**
     * Passes null as setupBilling's second argument.
     */
    private void initVipManager() {

        VipHelper.getInstance(getContext()).setupBilling(getContext(), null);

    }

    @Override
    public Activity getActivity() {
        return this;
    }
    
    /**
     * Billing flow results come back here; if VipHelper has no billingHelper yet, the result is
     * dropped without reaching super either.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ToolboxLog.info("VipActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (VipHelper.getInstance(getContext()).billingHelper == null) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!VipHelper.getInstance(getContext()).billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Results the billing helper does not claim go to the normal activity handling.
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            ToolboxLog.info("VipActivity", "onActivityResult handled by IABUtil.");
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vip_activity);

        setTitle(R.string.home_vip);
        getToolbar().setTitle(R.string.home_vip);
        // Clears the toolbar's child views before setupToolbar runs.
        getToolbar().removeAllViews();

        setupToolbar();

        // Paired with unregister in onDestroy; the two onEventMainThread methods receive the
        // events.
        EventBus.getDefault().register(this);

        if (getIntent() != null) {
            // The "src" extra names the screen that opened this one; it tags the page-show event
            // and decides the redirect in finish.
            mSrc = getIntent().getStringExtra("src");
            ToolboxLog.info("VipActivity", "onCreate, mSrc=" + mSrc);
        } 
        
        initViews();

        // The task is static and gets its callback explicitly, so onDestroy can detach the
        // callback.
        mProductLoadTask = new ProductLoadTask(getContext());
        mProductLoadTask.setCallback(productLoadCallback);
        mProductLoadTask.execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ViewUtils.release(((ViewGroup) findViewById(R.id.banner_layout)));

        EventBus.getDefault().unregister(this);
        // Cancelling and clearing the callback keeps a late result from touching views of a
        // destroyed activity.
        if(mProductLoadTask!=null){
            mProductLoadTask.cancel(true);
            mProductLoadTask.setCallback(null);
            mProductLoadTask = null;
        }
        if (mRestoreTask != null) {
            // A cancelled restore task still calls showResultDialog from onCancelled, which skips
            // the dialog once the activity is finishing.
            mRestoreTask.cancel(true);
        }

        // Clearing the listener keeps reward callbacks from reaching this destroyed activity.
        if(AdManager2.getInstance(getContext()).rewardedVideo != null) {
            AdManager2.getInstance(getContext()).rewardedVideo.setListener(null);
        }
    }
    
    /**
     * Any purchase result closes the screen only if VipHelper now reports a subscription, so a
     * failed or cancelled purchase leaves it open.
     */
    public void onEventMainThread(VipHelper.PurchaseResultEvent event) {
        if (VipHelper.getInstance(getContext()).isSubscribed()) {
            finish();
        }
    }

    /**
     * Status 1 is the value the restore success dialog posts from its OK button, so confirming a
     * successful restore closes the screen.
     */
    public void onEventMainThread(AdvertisingIdProvider.RestoreEvent event) {
        
        ToolboxLog.info("VipActivity", "RestorePurchaseTask, BillingEvent="+event.status);

        if (event.status == 1) {
            finish();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Reattached on every resume because onDestroy sets the listener to null.
        if(AdManager2.getInstance(getContext()).rewardedVideo != null) {
            AdManager2.getInstance(getContext()).rewardedVideo.setListener(rewardListener);
        }
    }
    
    /**
     * Static, so it holds only the Context passed in rather than an implicit reference to the
     * activity; its results reach the UI only through the callback.
     */
    static class ProductLoadTask extends BaseAsyncTask<Void, Void, Void> {
        private Context context;
        private TaskCallback callback;
        private List<SubscribeHelper.Subscription> products;

        ProductLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The server list wins; only a null or empty server result falls back to the local
            // copy, whose result is used even if it is also null or empty.
            List<SubscribeHelper.Subscription> list = new SubscribeHelper().loadSubscriptionsFromServer();
            products = list;

            if (list == null || list.size() == 0) {
                List<SubscribeHelper.Subscription> catchList = new SubscribeHelper().loadSubscriptionsFromLocal(context);
                products = catchList;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onStart();
            }
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if (callback != null) {
                // products may be null here, and the callback then treats it as no result.
                callback.onResult(products);
            }

        }

        void setCallback(TaskCallback callback) {
            this.callback = callback;
        }

    }

    /**
     * Cached on the row view with setTag, so a recycled row skips the findViewById lookups.
     */
    class PurchaseViewHolder {
        View layout;
        TextView priceText;
        TextView periodText;
        TextView discountText;
        TextView freeTryText;
        TextView buttonText;
    }
    
    /**
     * Rows map one to one onto the loaded subscriptions, and getItemId returns 0 for every row.
     */
    class PurchaseAdapter extends BaseAdapter {
        
        List<SubscribeHelper.Subscription> products;

        PurchaseAdapter(List<SubscribeHelper.Subscription> products) {
            this.products = products;
        }

        public SubscribeHelper.Subscription getProduct(int idx) {
            return products.get(idx);
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return getProduct(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            PurchaseViewHolder holder;
            if (convertView == null) {

                convertView = inflateView(R.layout.vip_purchase_item, null);

                holder = new PurchaseViewHolder();
                holder.layout = convertView.findViewById(R.id.layout);
                holder.priceText = (TextView) convertView.findViewById(R.id.price);
                holder.periodText = (TextView) convertView.findViewById(R.id.period);
                holder.discountText = (TextView) convertView.findViewById(R.id.discount);
                holder.buttonText = (TextView) convertView.findViewById(R.id.button_text);
                holder.freeTryText = (TextView)convertView.findViewById(R.id.freetry);
                convertView.setTag(holder);

            } else {

                holder = (PurchaseViewHolder) convertView.getTag();
            }

            final SubscribeHelper.Subscription product = getProduct(position);

            // The product's fields are read while holding that Subscription's monitor.
            synchronized (product) {
                // For example, price "$4.99" gives "$4.99" plus two spaces plus the per_month
                // string; the span helpers below are given product.price as the part to style.
                String style = product.price + "  " + getString(R.string.per_month);

                // monthCount 1 uses the singular string, while 6 gives "6 " followed by the months
                // string.
                holder.periodText.setText(product.monthCount + " "
                        + getString(product.monthCount > 1 ? R.string.months : R.string.month));

                String dir = getString(R.string.values_dir);
                float density = getResources().getDisplayMetrics().density;
                // The price size is 28dp converted by ViewUtils.dpToPx; density and values_dir are
                // only logged.
                int priceTextSize = ViewUtils.dpToPx(getContext(), 28.0F);
                ToolboxLog.info("VipActivity", "getView, priceTextSize="+priceTextSize+", density="+density+", values_dir="+dir);
                // The default plan gets the filled style with white text, and every other plan
                // gets the outlined style with a red price span.
                if (product.isDefault) {

                    SpannableStringBuilder priceStyledText = TextStyleHashUtils.applySizeSpans(style, priceTextSize, product.price);

                    holder.priceText.setText(priceStyledText);
                    holder.freeTryText.setTextColor(getColorValue(R.color.white));
                    holder.priceText.setTextColor(getColorValue(R.color.white));
                    holder.periodText.setTextColor(getColorValue(R.color.white));
                    holder.discountText.setTextColor(getColorValue(R.color.price_red_text));
                    holder.discountText.setBackgroundResource(R.drawable.sub_item_off_bg_white);

                    holder.buttonText.setTextColor(getColorValue(R.color.price_red_text));
                    holder.buttonText.setBackgroundResource(R.drawable.sub_item_off_bg_white);

                    holder.layout.setBackgroundResource(R.drawable.common_item_solid_selector);
                } else {

                    SpannableStringBuilder priceText = TextStyleHashUtils.applyColorSpans(style, getColorValue(R.color.home_text_red), product.price);
                    SpannableStringBuilder priceStyledText = TextStyleHashUtils.applySizeSpans(priceText, priceTextSize, product.price);

                    holder.priceText.setText(priceStyledText);
                    holder.freeTryText.setTextColor(getColorValue(R.color.primary_text));
                    holder.priceText.setTextColor(getColorValue(R.color.minor_text));
                    holder.periodText.setTextColor(getColorValue(R.color.primary_text));
                    holder.discountText.setTextColor(getColorValue(R.color.home_text_red));
                    holder.discountText.setBackgroundResource(R.drawable.sub_item_off_stroke_bg);

                    holder.buttonText.setTextColor(getColorValue(R.color.white));
                    holder.buttonText.setBackgroundResource(R.drawable.sub_item_off_bg);


                    holder.layout.setBackgroundResource(R.drawable.common_item_stroke_selector);
                }

                // subType 1 marks the free-trial row, which shows only freeTryText; other rows
                // show price and period, and the discount badge only when priceOff > 0, so 20
                // shows "20%OFF" and 0 hides it.
                if (product.subType == 1) {
                    holder.freeTryText.setVisibility(View.VISIBLE);
                    holder.priceText.setVisibility(View.GONE);
                    holder.periodText.setVisibility(View.GONE);
                    holder.discountText.setVisibility(View.GONE);
                } else {
                    holder.freeTryText.setVisibility(View.GONE);
                    holder.priceText.setVisibility(View.VISIBLE);
                    holder.periodText.setVisibility(View.VISIBLE);
                    holder.discountText.setText(product.priceOff + "%OFF");
                    holder.discountText.setVisibility(product.priceOff > 0 ? View.VISIBLE : View.GONE);
                }

                // A new listener on each bind captures this row's product, so a recycled view
                // always buys the plan it currently shows.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {

                        VipHelper.lastMessage = "vip";
                        // The purchase is started before the support check, so when subscriptions
                        // are unsupported, reportPurchaseNotSupported runs after purchase was
                        // already called.
                        VipHelper.getInstance(getContext()).purchase(getActivity(), product.sku);

                        logPlanSelected(product);
                        
                        if( !VipHelper.getInstance(getContext()).isSubscriptionsSupported()) {
                            VipHelper.getInstance(getContext()).reportPurchaseNotSupported(getActivity(), "VipActivity");
                        }
                    }
                });
            }

            return convertView;
        }
    }
    
    /**
     * Checks mostly vertical scrolls on the ScrollView against where the button row is.
     */
    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        
        /**
         * "Up" here means e1's raw Y is below e2's, so going from 300 to 500 counts as up; it is
         * refused once the row's top is at or above its recorded starting top.
         */
        private boolean isScrollAllowed(boolean isScrollUp) {
            int buttonTop = mButtonLayout.getTop();
            if (isScrollUp && buttonTop <= mButtonLayoutTop) {
                return false;
            }

            // scrolling down is only allowed while the button layout is visible
            if (!isScrollUp) {
                return isViewVisible(mButtonLayout);
            }

            return true;
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            
            // Only moves that are more vertical than horizontal are checked; for example distanceY
            // -12 with distanceX 3 qualifies.
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                int buttonTop = mButtonLayout.getTop();
                int buttonBottom = mButtonLayout.getBottom();
                // If either event is null, the move counts as a down scroll.
                boolean isScrollUp = e1!=null && e2!=null && e1.getRawY() < e2.getRawY();
                if(!isScrollAllowed(isScrollUp)) {
                    return false;
                }
            }

            return super.onScroll(e1, e2, distanceX, distanceY);            
        }
        
    }

    private int getColorValue(int resId) {

        return getContext().getResources().getColor(resId);
    }

    /**
     * Returns getGlobalVisibleRect's answer, which is true when any part of the view is on screen;
     * that call also fills r with the visible bounds.
     */
    private boolean isViewVisible(View view) {
        
        Rect r = new Rect();
        mScrollLayout.getHitRect(r);
        if (view.getGlobalVisibleRect(r))
            return true;
        else
            return false;
    }


    /**
     * A free trial logs its event with a src bundle; other plans pick the event by monthCount: 1
     * gives month, 6 gives halfyear, and any other count, such as 3 or 12, gives year.
     */
    private void logPlanSelected(SubscribeHelper.Subscription selectedProduct) {

        // log
        Context c = getContext();
        String event = null;
        if (1 == selectedProduct.subType) {
            event = "V1_menu_vip_freetry";
            Bundle bundle = new Bundle();
            bundle.putString("src", "VipActivity");
            EventTracker.logEvent(getContext(), event, bundle);
        } else {
            if (1 == selectedProduct.monthCount) {
                event = "V1_menu_vip_month";
            } else if (6 == selectedProduct.monthCount) {
                event = "V1_menu_vip_halfyear";
            } else {
                event = "V1_menu_vip_year";
            }
            EventTracker.logEvent(getContext(), event);
        }
    }

    /**
     * Shows a progress dialog, queries existing purchases in the background and reports the
     * outcome in a dialog; as a non-static inner class it uses the activity's getContext and
     * getActivity.
     */
    class RestorePurchaseTask extends BaseAsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private boolean restoreSucceeded;

        
        @Override
        protected Void doInBackground(Void... params) {
            ToolboxLog.info("VipActivity", "RestorePurchaseTask, queryAllPurchases");
            // Runs off the main thread, inside doInBackground.
            List<Purchase> purchases = VipHelper.getInstance(getContext()).queryAllPurchases();
            
            if (purchases != null && purchases.size() != 0) {
                // Only the first purchase's token is stored; with two purchases, the second token
                // is not saved.
                Purchase p = purchases.get(0);
                if (p != null)
                    PreferenceStore.getInstance(getContext()).putString("purchase_token", p.getToken());
                
                AdvertisingIdProvider idProvider = new AdvertisingIdProvider(getContext());
                // All purchases, not just the first, go into the JSON sent for verification.
                JSONObject object = idProvider.buildPurchaseJson(purchases);
                if (object != null) {
                    ToolboxLog.info("VipActivity", "RestorePurchaseTask, postServer");
                    // restoreSucceeded is set only from this callback; with no purchases or a null
                    // JSON it keeps its default false, and the failure dialog is shown.
                    idProvider.postToServer(ApiUrls.getTradeVerifyUrl(), object, true, new AdvertisingIdProvider.RestoreCallback() {
                        
                        @Override
                        public void callback(AdvertisingIdProvider.RestoreEvent e) {
                            logRestoreStatus(e);
                        }
                    });
                    
                }                
            }
            
            return null;
        }
        
        private void logRestoreStatus(AdvertisingIdProvider.RestoreEvent e) {

            ToolboxLog.info("VipActivity", "RestorePurchaseTask, e.status=" + e.status);
            // Any status other than 1 counts as a failed restore.
            if (e.status == 1)
                restoreSucceeded = true;
            else
                restoreSucceeded = false;
        }
        
        @Override
        protected void onPreExecute() {
            ToolboxLog.info("VipActivity", "RestorePurchaseTask, onPreExecute");
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.vip_restore_purchase_progress_text));
            progressDialog.show();
        }
        
        @Override
        protected void onPostExecute(Void result) {
            ToolboxLog.info("VipActivity", "RestorePurchaseTask, onPostExecute");
            // Any Throwable thrown while building or showing the dialog is caught and ignored.
            try {
                showResultDialog();
            } catch (Throwable e) {
                
            }
        }

        /**
         * Shared by onPostExecute and onCancelled, so a cancelled restore also ends with a result
         * dialog unless the activity is finishing.
         */
        void showResultDialog() {

            // The progress dialog is dismissed first so it goes away even when the method returns
            // early below.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (getActivity() != null && getActivity().isFinishing()) {
                return;
            }

            MaterialDialog.Builder dialog;
            MaterialDialog.ButtonCallback callback;
            if (restoreSucceeded) {

                EventTracker.logEvent(getContext(), "VIPrestore_success_show");
                dialog = new MaterialDialog.Builder(getActivity());
                // The success dialog cannot be cancelled, so the user must press OK, which posts
                // the event that closes the screen.
                dialog.cancelable(false);
                dialog.title(R.string.ip_restore_purchase_suc_title);
                dialog.content(R.string.ip_restore_purchase_suc_content);
                dialog.positiveText(R.string.btn_ok);
                dialog.positiveColorRes(R.color.home_text_blue);

                callback = new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        //log
                        EventTracker.logEvent(getContext(), "VIPrestore_success_btnOK");

                        // Received by onEventMainThread(RestoreEvent), which calls finish for
                        // status 1.
                        EventBus.getDefault().post(new AdvertisingIdProvider.RestoreEvent(1));
                    }
                };
            } else {

                // log
                EventTracker.logEvent(getContext(), "VIPrestore_fail_show");

                dialog = new MaterialDialog.Builder(getActivity());
                dialog.title(R.string.vip_restore_purchase_fail_title);
                dialog.content(getString(R.string.vip_restore_purchase_fail_content));
                dialog.positiveText(R.string.btn_close);
                // The negative "support" button opens an email to the support address with device
                // details as the body.
                dialog.negativeText(R.string.support);
                dialog.positiveColorRes(R.color.home_text_blue);
                dialog.negativeColorRes(R.color.home_text_blue);

                callback = new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        // log
                        EventTracker.logEvent(getContext(), "VIPrestore_fail_btnClose");

                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                        // log
                        EventTracker.logEvent(getContext(), "VIPrestore_fail_btnSupport");

                        String email = getContext().getString(R.string.pelbenor_dev_gmail_com);
                        String content = DeviceInfo.buildDeviceInfo(getContext());
                        ActivityLauncher.sendEmail(getContext(), email, "Feedback on Top VPN", content);
                    }

                };
            }

            // The button callback must be set before show so that both buttons are handled.
            dialog.callback(callback);
            dialog.show();
        }

        @Override
        protected void onCancelled() {
            ToolboxLog.info("VipActivity", "RestorePurchaseTask, onCancelled");
            try {
                showResultDialog();
            } catch (Throwable e) {

            }
        }
        
    }
}
