/*
 * Builds the navigation drawer's content: a title, an upgrade banner and a RecyclerView of menu
 * entries, set up in onFinishInflate once the child views exist. Each row stores its adapter
 * position as its view tag, and the shared click listener reads that tag to find the MenuItem,
 * posts a MenuEvent and starts the matching screen, then closes the drawer through the hosting
 * HomeActivity. While attached to a window the view is registered with EventBus, so purchase and
 * restore results can switch the title and banner between free and pro. When the user is pro, a
 * posted handler message also removes the check-in row.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbenor.free.R;
import com.vm.shadowsocks.speed.DiagnosisActivity;
import com.vm.shadowsocks.ui.allow.DisallowedActivity;
import com.vm.shadowsocks.vip.AdvertisingIdProvider;
import com.vm.shadowsocks.vip.VipActivity;
import com.vm.shadowsocks.vip.VipHelper;

import java.util.ArrayList;
import java.util.List;

import util.DeviceInfo;
import util.android.ToolboxLog;
import util.android.app.ActivityLauncher;
import util.com.analytics.events.EventTracker;

/**
 * Every constructor casts its context to Activity, so the view may only be inflated or built with
 * an Activity context; any other context throws ClassCastException.
 */
public class HomeActivityDrawerView extends RelativeLayout {

	public static class MenuEvent
	{
		/**
		 * Holds the string resource id of the clicked entry, not its position, so subscribers can
		 * tell entries apart even after the check-in row has been removed.
		 */
		int itemId = -1;

		public MenuEvent(int itemId) {
			this.itemId = itemId;
		}
	}

	private static String tag = HomeActivityDrawerView.class.getSimpleName();
	private TextView titleView;
	private RelativeLayout vipLayout;
	private MenuAdapter adapter;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private Activity activity;
	// Message 1 removes the menu item at position arg1.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (adapter != null && adapter.items != null ) {
					// The title check means only the check-in row is removed. For a pro user whose
					// list started without it, index 0 holds the setting row and is left in place;
					// the size check ignores a stale index.
					if (msg.arg1 < adapter.items.size() && adapter.items.get(msg.arg1).titleRes == R.string.home_activity_menu_checkin) {
						adapter.items.remove(msg.arg1);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	static String getLogTag() {
		return tag;
	}

	public HomeActivityDrawerView(Context context) {
		super(context);
		activity = (Activity) context;
	}

	public HomeActivityDrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
	}

	public HomeActivityDrawerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		activity = (Activity) context;
	}

	/**
	 * Runs from onFinishInflate, so the child ids are already present; the adapter is created
	 * here, which is why the handler checks it for null.
	 */
	private void initViews()
	{
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(VipHelper.getInstance(getContext()).isVip() ? R.string.app_name_pro : R.string.app_name);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		vipLayout = (RelativeLayout) findViewById(R.id.neck);
		vipLayout.setOnClickListener(itemClickListener);
		// The banner is shown only to non-pro users; the same listener handles its clicks through
		// the v == vipLayout branch.
		vipLayout.setVisibility(VipHelper.getInstance(getContext()).isVip() ? View.GONE : View.VISIBLE);
		layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		adapter = new MenuAdapter();
		recyclerView.setAdapter(adapter);
	}

	private Activity getActivity() {
		return activity;
	}

	private HomeActivity getHomeActivity()
	{
		// Assumes the host is a HomeActivity; any other Activity fails this cast when a menu click
		// tries to close the drawer.
		return (HomeActivity) getActivity();
	}

	private class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private List<MenuItem> items = new ArrayList<>();
		/**
		 * For a non-pro user the list is check-in, setting, speed test, disallowed list, about,
		 * with check-in at index 0; for a pro user it starts at setting. The pro-status events
		 * rely on that index 0.
		 */
		MenuAdapter()
		{
			if (!VipHelper.getInstance(getContext()).isVip()) {
				items.add(new MenuItem(R.string.home_activity_menu_checkin, R.drawable.ic_setting, false));
			}
			items.add(new MenuItem(R.string.home_activity_menu_setting, R.drawable.ic_setting, false));
            items.add(new MenuItem(R.string.home_activity_menu_speedtest, R.drawable.ic_setting_faq, false));			
			items.add(new MenuItem(R.string.setting_disallowed_list, R.drawable.ic_setting_faq, true));
			items.add(new MenuItem(R.string.home_activity_menu_about, R.drawable.ic_about, false));

		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			MenuItem item = items.get(position);
			// The id is the hash of the resolved title text, so two entries with the same text
			// would share an id.
			return item.title.hashCode();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof MenuViewHolder)
			{
				MenuItem item = items.get(position);
				MenuViewHolder viewHolder = (MenuViewHolder) holder;
				viewHolder.name.setText(item.title);
				viewHolder.icon.setImageResource(item.iconRes);
				// The position tag is the only link between a clicked row and its MenuItem;
				// rebinding after a removal refreshes it, so tags stay in step with the shrunken
				// list.
				viewHolder.itemView.setTag(position);
				viewHolder.newBadge.setVisibility(item.isNew ? VISIBLE : GONE);
				viewHolder.bindClickListener(itemClickListener);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View menuView = LayoutInflater.from(getContext()).inflate(R.layout.home_activity_drawer_item, parent, false);
			return new MenuViewHolder(menuView);
		}
	}

	private class MenuItem
	{
		int titleRes;
		CharSequence title;
		int iconRes;
		boolean isNew;

		MenuItem(int resId, int iconResId, boolean isNew) {
			this.titleRes = resId;
			// The title is resolved once here, in the current locale, and never re-read from the
			// resource.
			this.title = getContext().getString(resId);
			this.iconRes = iconResId;
			this.isNew = isNew;
		}
	}

	private class MenuViewHolder extends RecyclerView.ViewHolder
	{
		private ImageView icon;
		private TextView name;
		private View newBadge;


		public MenuViewHolder(View itemView) {
			super(itemView);
			icon  = (ImageView) itemView.findViewById(R.id.icon);
			name = (TextView) itemView.findViewById(R.id.name);
			newBadge = itemView.findViewById(R.id.isnew);
		}


		public void bindClickListener(View.OnClickListener clickListener)
		{
			this.itemView.setOnClickListener(clickListener);
		}
	}

	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only menu rows carry an Integer tag, so this branch splits row clicks from the
			// banner click.
			if(v.getTag() instanceof Integer)
			{

				int position = (int) v.getTag();
				MenuItem item = adapter.items.get(position);
				// The event is posted before the matching screen starts, for every entry,
				// including those with no action of their own here.
				de.greenrobot.event.EventBus.getDefault().post(new MenuEvent(item.titleRes));
				if (item.titleRes == R.string.home_activity_menu_checkin) {
				} else if (item.titleRes == R.string.home_activity_menu_rate) {
					ActivityLauncher.openUrl(getContext(), R.string.url_top_vpn);
					EventTracker.logEvent(getContext(), "V1_menu_rate");
				}
				else if (item.titleRes == R.string.home_activity_menu_feedback) {
					sendFeedback(getContext());
				}
				else if (item.titleRes == R.string.home_activity_menu_setting) {

				}
				else if (item.titleRes == R.string.home_activity_menu_about) {
					ActivityLauncher.startActivity(getContext(), AboutActivity.class);
					EventTracker.logEvent(getContext(), "V1_menu_about");
				}
				else if (item.titleRes == R.string.home_activity_menu_speedtest) {
					ActivityLauncher.startActivity(getContext(), DiagnosisActivity.class);
					EventTracker.logEvent(getContext(), "V2_menu_diagnosis_click");
				}			
				else if (item.titleRes == R.string.setting_disallowed_list) {
					ActivityLauncher.startActivity(getContext(), DisallowedActivity.class);
					EventTracker.logEvent(getContext(), "Settings_Blocklist");
				}
			}
			else if (v == vipLayout) {
				EventTracker.logEvent(getContext(), "V1_menu_vip");
				Bundle bundle = new Bundle();
				bundle.putString("src","HomeActivity");
				ActivityLauncher.startActivity(getContext(), VipActivity.class, bundle);
				// Billing is set up lazily on the first banner click when it is not yet ready,
				// using the Activity as host and this class's tag as the caller name.
				if (!com.vm.shadowsocks.vip.VipHelper.getInstance(getContext()).isBillingReady()) {
					com.vm.shadowsocks.vip.VipHelper.getInstance(getContext()).setupBilling(getActivity(), HomeActivityDrawerView.getLogTag());
				}
			}			
			
			// Reached for every click, whichever branch ran, so the drawer always closes after a
			// selection.
			HomeActivity activity = getHomeActivity();
			if (activity != null){
				activity.closeDrawer();
			}
		}
	};

	/**
	 * Any Throwable from building or sending the email is only printed. The feedback event is
	 * logged only when sendEmail returns normally.
	 */
	public static void sendFeedback(Context context)
	{
		try {
			ActivityLauncher.sendEmail(context, context.getString(R.string.pelbenor_dev_gmail_com), "Feedback on Top VPN",
							DeviceInfo.buildDeviceInfo(context));
			EventTracker.logEvent(context, "V1_menu_feedback");
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration is tied to window attachment, so the onEventMainThread methods run on the
		// main thread only while the view is on screen; unregistering on detach stops events
		// reaching a detached view.
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		de.greenrobot.event.EventBus.getDefault().unregister(this);
	}


	public void onEventMainThread(VipHelper.PurchaseResultEvent event)
	{
		if (VipHelper.getInstance(getContext()).isVip())
		{
			titleView.setText(R.string.app_name_pro);
			vipLayout.setVisibility(GONE);

			// Removal goes through the handler with arg1 = 0, which targets the check-in row at
			// the head of a non-pro list.
			Message msg = handler.obtainMessage(1);
			msg.arg1 = 0;
			msg.sendToTarget();
		}
		else
		{
			titleView.setText(R.string.app_name);
			vipLayout.setVisibility(VISIBLE);
		}
	}

	public void onEventMainThread(AdvertisingIdProvider.RestoreEvent event)
	{
		ToolboxLog.info("VipHelper","BILL::BillingEvent status="+event.status);
		// Status 1 switches to pro and 0 to free; any other status leaves the title and banner
		// unchanged.
		if (event.status == 1) {
			titleView.setText(R.string.app_name_pro);
			vipLayout.setVisibility(GONE);

			Message msg = handler.obtainMessage(1);
			msg.arg1 = 0;
			msg.sendToTarget();
		} else if (event.status == 0) {
			titleView.setText(R.string.app_name);
			vipLayout.setVisibility(VISIBLE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}
}
