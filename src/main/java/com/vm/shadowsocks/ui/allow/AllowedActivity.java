/*
 * Lists installed apps that are not yet in the store kept by AllowedAppsDbHelper, and moves a
 * tapped app into that store. onPostCreate posts message 0 to the handler, which cancels any
 * earlier AllowedLoadTask and starts a new one. The task builds a set of stored package names,
 * walks the installed packages, and publishes each app that is not stored and is not this app. The
 * callback shows a progress overlay, appends each published row to the adapter, and sorts the rows
 * by label when loading ends. A tap removes the row, persists it, and adds its uid to
 * VpnSettings.blockedUids.
 */
package com.vm.shadowsocks.ui.allow;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbenor.free.R;
import com.pelbenor.free.commonlib.db.AllowedAppsDbHelper;
import com.vm.shadowsocks.ad.NativeBannerAd;
import com.vm.shadowsocks.server.AppEntry;
import com.vm.shadowsocks.vip.VipHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import util.android.ToolboxLog;
import util.android.ViewUtils;
import util.android.support.v7.app.CommonActivity;
import util.com.analytics.events.EventTracker;

public class AllowedActivity extends CommonActivity {

    private RecyclerView recyclerView;
    /**
     * Number of grid columns. initViews sets it to 1 before the layout manager is built, and the
     * span lookup reads it again for every row.
     */
    private int spanCount;
    /**
     * Owns the rows shown on screen. The load callback fills and sorts its items, and onAppAdd
     * removes from them.
     */
    AllowedAdapter adapter;

    @Override
    protected String getLogTag() {
        return "AllowedActivity";
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the front, it writes the hash of its log tag string into
        // NativeBannerAd's static sourceId.
        NativeBannerAd.sourceId = "AllowedActivity".hashCode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ToolboxLog.info("AllowedActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allowed_activity);
        EventTracker.trackEvent(getContext(), "Addtolist_Pageshow");

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the running load and detaches its callback, so a late progress or completion
        // call cannot reach this destroyed screen's views.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.callback = null;
        }
    }

    @Override
    public void onNavigationClick(View view) {
        super.onNavigationClick(view);
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager lm = new GridLayoutManager(getContext(), spanCount);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every view type falls to the default branch, so each item spans all spanCount
                // columns. With spanCount 1 the grid behaves as a one-column list.
                switch (adapter.getItemViewType(position)) {
                    default:
                        return spanCount;
                }
            }
        });
        return lm;
    }


    private void initViews() {
        getToolbar().setTitle(R.string.setting_disallowed_list);
        getToolbar().removeAllViews();
        setupToolbar();

        spanCount = 1;
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        // Must come after spanCount is set, because the grid takes its column count at
        // construction.
        recyclerView.setLayoutManager(createLayoutManager());
        adapter = new AllowedAdapter();
        recyclerView.setAdapter(adapter);
        progressContainer = findViewById(R.id.progress_container);
        // Setting even a null click listener makes the overlay clickable, so while it is visible
        // it swallows taps meant for the rows beneath it.
        progressContainer.setOnClickListener(null);
    }

    /**
     * The tapped row's view carries its adapter position as an Integer tag, set in
     * onBindViewHolder. Taps without such a tag, or made before the adapter exists, are ignored.
     */
    private void onAppAdd(View v) {
        if (!(v.getTag() instanceof Integer) || adapter == null || adapter.items == null) {
            return;
        }
        int pos = (Integer)v.getTag();
        // A tag can point past the end if the list has shrunk. Such taps do nothing.
        if (pos >= adapter.items.size()) {
            return;
        }
        AllowedAppInfo info = adapter.items.get(pos);
        synchronized (info) {
            // notifyDataSetChanged rebinds every row, so the tags are renumbered. For example,
            // with five rows, removing row 2 makes the old rows 3 and 4 bind as 2 and 3.
            adapter.items.remove(pos);
            adapter.notifyDataSetChanged();
            // Persists the package, label and uid, so the next load skips this package because it
            // is now in the stored set.
            AllowedAppsDbHelper.getInstance(getContext()).insertApp(info.packageName, info.label, 0, info.uid);
            Toast.makeText(getContext(), String.format(getString(R.string.allowed_activity_add), info.label), Toast.LENGTH_SHORT).show();
            ToolboxLog.info("AllowedActivity", "mOnClick, item=" + info.label);
            util.android.vpn.VpnSettings settings = util.android.vpn.VpnSettings.getInstance(getContext());
            // The uid joins the in-memory blocked set only when that set exists. Otherwise only
            // the store changes here.
            if (settings.blockedUids != null) {
                settings.blockedUids.add(info.uid);
            }
        }
        EventTracker.logEvent(getContext(), "Addtolist_btnAdd");
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onAppAdd(v);
        }

    };

    /**
     * Created during activity construction, so it handles messages on the main thread. Message 0
     * means start a fresh load.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Cancelling the old task and nulling its callback keeps its late rows out of the
                // list that the new task rebuilds.
                if (loadTask != null) {
                    loadTask.cancel(true);
                    loadTask.callback = null;
                }
                loadTask = new AllowedLoadTask(getContext(), callback);
                loadTask.execute();
            }
        }
    };

    private util.android.task.TaskCallback callback = new util.android.task.TaskCallback() {
        // Shows the overlay and empties the list before any new rows arrive. Errors here are
        // swallowed.
        public void onPreExecute() {
            try {
                ToolboxLog.info("AllowedActivity", "USG::LOAD::onPreExecute ");
                progressContainer.setVisibility(View.VISIBLE);
                adapter.items.clear();
                adapter.notifyDataSetChanged();
            } catch (Throwable ignored) {
            }
        }
        public void onPostExecute(Object result) {
            try {
                // Rows arrive in installed-package order, so they are sorted once loading ends,
                // using the default locale's Collator. For example, "apple" sorts before "Banana",
                // whereas String.compareTo would put "Banana" first.
                Collections.sort(adapter.items, (c1, c2) -> {
                    String name1 = c1.label;
                    String name2 = c2.label;
                    return Collator.getInstance().compare(name1, name2);
                });
                adapter.notifyDataSetChanged();
            } catch (Throwable ignored) {
            }
            // A separate try block, so the overlay is hidden even if sorting throws.
            try {
                progressContainer.setVisibility(View.GONE);
            } catch (Throwable ignored) {

            }
        }
        public void onProgressUpdate(Object[] items) {
            // Each publish carries a one-element array, so only the first element is read.
            // Anything that is not an AllowedAppInfo is ignored.
            if (items.length > 0 && items[0] instanceof AllowedAppInfo) {
                AllowedAppInfo info = (AllowedAppInfo)items[0];
                adapter.items.add(info);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private AllowedActivity.AllowedLoadTask loadTask;

    /**
     * One installed app as listed: its package name, display label and the uid taken from its
     * ApplicationInfo.
     */
    static class AllowedAppInfo {
        AllowedAppInfo(String packageName, CharSequence label, int uid) {
            this.packageName = packageName;
            // The label is cast, so it must be a String; any other CharSequence throws
            // ClassCastException. The loader passes a toString() result.
            this.label = (String)label;
            this.uid = uid;
        }
        String packageName;
        String label;
        int uid;
    }
    View progressContainer;
    class AllowedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<AllowedAppInfo> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AppViewHolder) {
                AllowedAppInfo app = items.get(position);
                AppViewHolder appHolder = (AppViewHolder)holder;
                appHolder.name.setText(app.label);
                // Stores the position as the tag that onAppAdd reads back when the row is tapped.
                holder.itemView.setTag(Integer.valueOf(position));
                appHolder.setClickListener(itemClickListener);

                try {
                    // The icon is fetched from the package manager on every bind. If that fails,
                    // for example because the package is gone, the trace is printed and the image
                    // view keeps whatever it showed before.
                    ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(app.packageName, 0);
                    Drawable icon = info.loadIcon(getContext().getPackageManager());
                    appHolder.icon.setImageDrawable(icon);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.allowed_item, null);
            return new AppViewHolder(v);
        }

    }

    /**
     * Static, so it holds no hidden reference to the activity. It reaches the screen only through
     * callback, which the activity nulls whenever it cancels the task.
     */
    private static class AllowedLoadTask extends util.android.task.BaseAsyncTask<Void, AllowedAppInfo, Void> {
        private List<AppEntry> apps;
        private Context context;
        private util.android.task.TaskCallback callback;

        AllowedLoadTask(Context context, util.android.task.TaskCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Stored package names go into a set, so each installed package is checked against
                // it in constant time.
                List<ContentValues> allowed = AllowedAppsDbHelper.getInstance(getContext()).getAllowedApps();
                final HashSet<String> allowedSet = new HashSet();
                for (ContentValues values : allowed) {
                    allowedSet.add(values.getAsString("package"));
                }
                List<PackageInfo> packagelist = getContext().getPackageManager().getInstalledPackages(0);
                for (int i = 0; i < packagelist.size(); i++) {
                    // Checked on every pass, so cancel(true) from the handler or from onDestroy
                    // ends the walk early.
                    if (isCancelled()) {
                        return null;
                    }
                    PackageInfo pak = packagelist.get(i);
                    int uid = pak.applicationInfo.uid;
                    String packageName = pak.packageName;
                    String label = pak.applicationInfo.loadLabel(getContext().getPackageManager()).toString();
                    if (!packageName.equals(getContext().getPackageName())) {
                        if (!packageName.equals(getContext().getPackageName())) {
                            AllowedAppInfo info = new AllowedAppInfo(packageName, label, uid);
                            // For example, with {a, b} stored and {a, c, this app} installed, only
                            // c is published.
                            if (!allowedSet.contains(info.packageName)) {
                                publishProgress(new AllowedAppInfo[] {info});
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Any error ends the walk and is logged. Rows published so far stay in the list,
                // and the method still returns normally.
                ToolboxLog.error("AllowedActivity", "USG::LOAD::LoadTask, onPostExecute, Throwable=" + t);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (callback != null) {
                callback.onPostExecute(apps);
            }
        }

        protected void publishItems(AllowedAppInfo... items) {
            if (callback != null) {
                callback.onProgressUpdate(items);
            }
        }

        @Override
        protected void onProgressUpdate(Object[] items) {
            // The cast holds because every publishProgress call here passes an array created as
            // AllowedAppInfo[].
            publishItems((AllowedAppInfo[])items);
        }

        Context getContext() {
            return context;
        }
    }

    private class AppViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView name;

        public AppViewHolder(View v) {
            super(v);
            icon = (ImageView)v.findViewById(R.id.icon);
            name = (TextView)v.findViewById(R.id.name);
        }

        /**
         * All rows share itemClickListener. The row that was tapped is identified by its position
         * tag.
         */
        public void setClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

    }
    /**
     * On a purchase result, if the user is now subscribed, reloads the list and hides and releases
     * the banner layout when the screen has one.
     */
    public void onEventMainThread(VipHelper.PurchaseResultEvent event) {
        ToolboxLog.info("AllowedActivity", "PurchaseFinishedEvent: " + event.result.getResponse() + "," + event.result.getMessage());
        if (VipHelper.getInstance(getContext()).isSubscribed()) {
            handler.obtainMessage(0).sendToTarget();
            ViewGroup banner = (ViewGroup)findViewById(R.id.banner_layout);
            if (banner != null) {
                banner.setVisibility(View.GONE);
                ViewUtils.release(banner);
            }
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posts the first load after creation. Apart from a subscribed purchase result, this is
        // the only place in this screen that starts a load.
        handler.obtainMessage(0).sendToTarget();
    }
}
