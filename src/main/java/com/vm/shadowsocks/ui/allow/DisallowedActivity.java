/*
 * Shows the apps held in the AllowedAppsDbHelper store and lets the user remove them after
 * confirming in a dialog. The add button opens AllowedActivity for adding more. Every onResume
 * posts message 0 to the handler, which cancels any running DisallowedLoadTask and starts a new
 * one, so entries added on that screen appear on return. The task reads the store, sorts it by
 * stored name, and publishes each entry; the callback appends the rows and hides the progress
 * overlay when done. Confirming a removal deletes the row, the stored entry, and the uid from
 * VpnSettings.blockedUids.
 */
package com.vm.shadowsocks.ui.allow;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbenor.free.R;
import com.pelbenor.free.commonlib.db.AllowedAppsDbHelper;
import com.vm.shadowsocks.server.AppEntry;
import com.vm.shadowsocks.vip.VipHelper;
import com.vm.shadowsocks.vip.VipHelper.PurchaseResultEvent;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.android.ToolboxLog;
import util.android.ViewUtils;
import util.android.support.v7.app.CommonActivity;
import util.com.analytics.events.EventTracker;

public class DisallowedActivity extends CommonActivity {

    /**
     * The view found by id menu_share. It shares itemClickListener with the rows and is told apart
     * from them by identity.
     */
    private View addButton;
    private View progressContainer;
    private RecyclerView recyclerView;
    private int spanCount;
    /**
     * Its items list is filled by the load callback, read when binding, and shrunk by the remove
     * dialog.
     */
    private DisallowedAdapter adapter;

    @Override
    protected String getLogTag() {
        return "DisallowedActivity";
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ToolboxLog.info("DisallowedActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disallowed_activity);
        EventTracker.trackEvent(getContext(), "Blocklist_Pageshow");

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.callback = null;
        }
    }

    /**
     * One listener serves two kinds of click. The add button opens AllowedActivity, and a row,
     * whose tag is its adapter position, opens the remove dialog.
     */
    private void onViewClick(View v) {
        if (v == addButton) {
            util.android.app.ActivityLauncher.start(getContext(), AllowedActivity.class);
        } else if (v.getTag() instanceof Integer) {
            showRemoveDialog((Integer)v.getTag());
        }
    }
    
    /**
     * The entry and its position are captured when the dialog opens. Only the positive button
     * changes any data.
     */
    private void showRemoveDialog(final int position) {
        final DisallowedAppInfo app = adapter.items.get(position);
        new MaterialDialog.Builder(getActivity())
                .title(R.string.allowed_activity_remove_title)
                .content(String.format(getString(R.string.allowed_activity_remove_content), app.label))
                .positiveText(R.string.allowed_activity_remove_pos)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.primary_blue)
                .negativeColorRes(R.color.home_button_text_grey)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onAny(MaterialDialog dialog) {
                        super.onAny(dialog);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Removes by the captured int position, which is an index. The store and
                        // the blocked set are then updated from the captured entry.
                        adapter.items.remove(position);
                        adapter.notifyDataSetChanged();
                        // Once removed from the store, this package is offered again the next time
                        // AllowedActivity loads.
                        AllowedAppsDbHelper.getInstance(getContext()).removeApp(app.packageName);
                        util.android.vpn.VpnSettings settings = util.android.vpn.VpnSettings.getInstance(getContext());
                        // As on the add path, the in-memory blocked set changes only when it
                        // exists.
                        if (settings.blockedUids != null) {
                            settings.blockedUids.remove(app.uid);
                        }
                        EventTracker.trackEvent(getContext(), "Blocklist_Dialog_btnRemove");
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        EventTracker.trackEvent(getContext(), "Blocklist_Dialog_btnCancel");
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                    }
                })
                .show();
        // Logged once for each dialog shown, separately from the events for each button.
        EventTracker.trackEvent(getContext(), "Blocklist_Remove_Dialogshow");
    }


    private void initViews() {
        getToolbar().setTitle(R.string.setting_disallowed_list);
        setupToolbar();
        addButton = findViewById(R.id.menu_share);
        addButton.setOnClickListener(itemClickListener);
        spanCount = 1;
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        // Must follow spanCount = 1, because the grid takes its column count at construction.
        recyclerView.setLayoutManager(createLayoutManager());
        adapter = new DisallowedAdapter();
        recyclerView.setAdapter(adapter);
        progressContainer = findViewById(R.id.progress_container);
        // A null listener still makes the overlay clickable, so it absorbs taps on the rows while
        // loading.
        progressContainer.setOnClickListener(null);
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager lm = new GridLayoutManager(getContext(), spanCount);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // All view types reach the default branch, so every item spans the full width of
                // the single column.
                switch (adapter.getItemViewType(position)) {
                    default:
                        return spanCount;
                }
            }
        });
        return lm;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onViewClick(v);
        }

    };

    /**
     * Handles messages on the main thread, where the activity built it. Message 0 starts a fresh
     * load.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Cancels the earlier load and detaches its callback, so its leftover rows cannot
                // be added to the new list.
                if (loadTask != null) {
                    loadTask.cancel(true);
                    loadTask.callback = null;
                }
                loadTask = new DisallowedLoadTask(getContext(), callback);
                loadTask.execute();
            }
        }
    };

    private util.android.task.TaskCallback callback = new util.android.task.TaskCallback() {
        public void onPreExecute() {
            try {
                ToolboxLog.info("DisallowedActivity", "USG::LOAD::onPreExecute ");
                // Shows the overlay and clears the list before the new rows arrive. Errors are
                // swallowed.
                progressContainer.setVisibility(View.VISIBLE);
                adapter.items.clear();
                adapter.notifyDataSetChanged();
            } catch (Throwable ignored) {
            }
        }
        // No sorting is needed here, because the task sorts before publishing and rows arrive in
        // final order.
        public void onPostExecute(Object result) {
            try {
                progressContainer.setVisibility(View.GONE);
            } catch (Throwable ignored) {

            }
        }
        public void onProgressUpdate(Object[] items) {
            // Each publish carries a single item, so only the first element is used.
            if (items.length > 0 && items[0] instanceof DisallowedAppInfo) {
                DisallowedAppInfo info = (DisallowedAppInfo)items[0];
                adapter.items.add(info);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private DisallowedActivity.DisallowedLoadTask loadTask;

    /**
     * One stored entry as shown: its package name, stored name and uid.
     */
    private static class DisallowedAppInfo {
        DisallowedAppInfo(String packageName, CharSequence label, int uid) {
            this.packageName = packageName;
            this.label = label;
            this.uid = uid;
        }
        String packageName;
        CharSequence label;
        /**
         * Because the uid is boxed, passing it to a collection's remove selects remove(Object),
         * which matches by value rather than by the int index that a List's other overload takes.
         */
        Integer uid;
    }

    private class DisallowedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<DisallowedAppInfo> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DisallowedViewHolder) {
                DisallowedAppInfo app = items.get(position);
                DisallowedViewHolder appHolder = (DisallowedViewHolder)holder;
                appHolder.name.setText(app.label);
                // The position becomes the tag that onViewClick turns into the remove dialog.
                holder.itemView.setTag(Integer.valueOf(position));
                appHolder.setClickListener(itemClickListener);

                try {
                    ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(app.packageName, 0);
                    Drawable icon = info.loadIcon(getContext().getPackageManager());
                    appHolder.icon.setImageDrawable(icon);
                } catch (Throwable t) {
                    t.printStackTrace();
                    // If the stored package can no longer be found, for example after it was
                    // uninstalled, the default activity icon is shown instead.
                    appHolder.icon.setImageDrawable(getContext().getPackageManager().getDefaultActivityIcon());
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.disallowed_item, null);
            return new DisallowedViewHolder(v);
        }

    }

    /**
     * Static, so it keeps no implicit activity reference. Its only link to the screen is callback,
     * which is nulled when the task is cancelled.
     */
    static class DisallowedLoadTask extends util.android.task.BaseAsyncTask<Void, DisallowedAppInfo, Void> {
        private List<AppEntry> apps;
        private Context context;
        private util.android.task.TaskCallback callback;

        DisallowedLoadTask(Context context, util.android.task.TaskCallback callback) {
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
            ToolboxLog.info("DisallowedActivity", "USG::LOAD::LoadTask, doInBackground");
            try {
                List<ContentValues> appList = AllowedAppsDbHelper.getInstance(getContext()).getAllowedApps();
                // Sorting happens here in the background, so rows can be appended one by one in
                // their final order.
                Collections.sort(appList, DisallowedLoadTask::compareByName);
                for (ContentValues app: appList) {
                    String packageName = app.getAsString("package");
                    String label = app.getAsString("name");
                    // getAsInteger returns an Integer, and unboxing it throws if an entry has no
                    // uid. The catch below then ends the loop, keeping the rows already published.
                    int uid = app.getAsInteger("uid");
                    DisallowedAppInfo item = new DisallowedAppInfo(packageName, label, uid);
                    item.packageName = packageName;
                    // Publishes one entry at a time, so rows appear while the loop is still
                    // running.
                    publishProgress(new DisallowedAppInfo[] {item});
                }
            } catch (Throwable t) {
                // Any error stops the loop and is logged. The method still returns normally.
                ToolboxLog.error("DisallowedActivity", "USG::LOAD::LoadTask, doInBackground, Throwable=" + t);
            }
            return null;
        }

        /**
         * Orders by the default locale's Collator. For example, "apple" comes before "Banana",
         * whereas plain String.compareTo would put "Banana" first because capitals have lower
         * character codes.
         */
        private static int compareByName(ContentValues c1, ContentValues c2) {
            String name1 = c1.getAsString("name");
            String name2 = c2.getAsString("name");
            return Collator.getInstance().compare(name1, name2);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (callback != null) {
                callback.onPostExecute(apps);
            }
        }

        protected void publishItems(DisallowedAppInfo... items) {
            if (callback != null) {
                callback.onProgressUpdate(items);
            }
        }

        @Override
        protected void onProgressUpdate(Object[] items) {
            // The cast holds because publishProgress always receives an array created as
            // DisallowedAppInfo[].
            publishItems((DisallowedAppInfo[])items);
        }

        Context getContext() {
            return context;
        }

    }

    private class DisallowedViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView name;

        public DisallowedViewHolder(View v) {
            super(v);
            icon = (ImageView)v.findViewById(R.id.icon);
            name = (TextView)v.findViewById(R.id.name);
        }

        /**
         * Every row gets the same itemClickListener. The position tag tells the rows apart.
         */
        public void setClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

    }
    /**
     * On a purchase result, if the user is now subscribed, reloads the list and hides and releases
     * the banner layout when it exists.
     */
    public void onEventMainThread(PurchaseResultEvent event) {
        ToolboxLog.info("DisallowedActivity", "PurchaseFinishedEvent: " + event.result.getResponse() + "," + event.result.getMessage());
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
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, including when AllowedActivity closes, so the list
        // reflects the current store. The handler cancels any load that is still running.
        handler.obtainMessage(0).sendToTarget();
    }
}
