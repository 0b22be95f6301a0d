/*
 * Checks a remote endpoint for a required upgrade and shows a dialog that blocks use until the
 * user acts on it. CheckAsyncTask does the network work in doInBackground: fetchUpgradeResponse
 * posts device and version data, loadUpgradeInfo parses the JSON reply into UpgradeInfo and stores
 * the server-list refresh interval, and the installed version code is compared against the reply's
 * range. onPostExecute then posts an UpgradeEvent on the default EventBus, and its UpgradeInfo can
 * be handed to showUpgradeDialog.
 */
package com.vm.shadowsocks.ui.upgrade;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbenor.free.R;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.vip.AdvertisingIdProvider;
import com.vm.shadowsocks.vip.VipHelper;

import de.greenrobot.event.EventBus;

import util.android.ToolboxLog;
import util.android.app.AppInfo;
import util.android.app.ActivityLauncher;
import util.android.device.DeviceUtils;
import util.android.support.common.math.MathUtil;
import util.android.task.BaseAsyncTask;
import util.com.analytics.events.EventTracker;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UpgradeHelper {

  public static class UpgradeInfo {
    /**
     * Both versions default to -1, so with no usable reply the test versionCode < -1 fails and no
     * upgrade is flagged.
     */
    int toVersion = -1;
    int fromVersion = -1;
    String apkUrl;
    String dialogTitle;
    String dialogBody;
    /**
     * The default of 21600000 ms is six hours. It stays when the reply is missing or fails before
     * the interval is parsed.
     */
    long updateIntervalMillis = 21600000L;

    private UpgradeInfo() {
    }
  }

  public static class UpgradeEvent {
    public boolean needUpgrade;
    public UpgradeInfo upgradeInfo;

    public UpgradeEvent(boolean needUpgrade, UpgradeInfo upgradeInfo) {
      this.needUpgrade = needUpgrade;
      this.upgradeInfo = upgradeInfo;
    }
  }

  public static class CheckAsyncTask extends BaseAsyncTask<Void, Void, Void> {
    private final Context appContext;
    private boolean needUpgrade = false;
    private UpgradeInfo upgradeInfo = new UpgradeInfo();

    public CheckAsyncTask(Context appContext) {
      this.appContext = appContext;
    }

    @Override protected Void doInBackground(Void... voids) {
      upgradeInfo = loadUpgradeInfo(appContext);
      int versionCode = AppInfo.getVersionCode(appContext);
      // The range is half-open: with from 10 and to 15, codes 10 to 14 need an upgrade, while 9
      // and 15 do not.
      if (versionCode < upgradeInfo.toVersion && versionCode >= upgradeInfo.fromVersion) {
        needUpgrade = true;
      }

      if (upgradeInfo.updateIntervalMillis > 0) {
        // 更新间隔有效时，加载一次服务器列表并记录日志
        int protocol = PreferenceStore.getInstance(appContext).getVpnProtocol();
        ToolboxLog.info("UpgradeHelper",
            "DB::OV::SIZE::CheckAsyncTask, servers=" + ServerHelper.loadServers(appContext, protocol));
      }
      return null;
    }

    @Override protected void onPostExecute(Void aVoid) {
      // The event is posted whatever the outcome, so subscribers also hear when no upgrade is
      // needed or the request failed.
      EventBus.getDefault().post(new UpgradeEvent(needUpgrade, upgradeInfo));
      ToolboxLog.info("UpgradeHelper", "CheckAsyncTask, needUpgrade=" + needUpgrade);
    }
  }

  /**
   * 尝试从网络请求接口上把最新的升级配置拿下来，更新应用配置
   */
  private static UpgradeInfo loadUpgradeInfo(Context appContext) {
    // Fresh defaults are returned on a null or empty reply. Fields are filled in order, so an
    // exception midway leaves earlier fields set and later ones at their defaults.
    UpgradeInfo upgradeInfo = new UpgradeInfo();

    try {
      String response = fetchUpgradeResponse(appContext);
      if (!TextUtils.isEmpty(response)) {
        JSONObject jsonObject = new JSONObject(response);
        upgradeInfo.toVersion = Integer.parseInt(jsonObject.getString("to_version"));
        upgradeInfo.fromVersion = Integer.parseInt(jsonObject.getString("from_version"));
        upgradeInfo.apkUrl = jsonObject.getString("apk_url");
        upgradeInfo.dialogTitle = jsonObject.getString("dialog_title");
        upgradeInfo.dialogBody = jsonObject.getString("dialog_body");
        // 更新间隔限制在 1 分钟到 30 天之间
        upgradeInfo.updateIntervalMillis = MathUtil.clamp(60000L,
            Long.parseLong(jsonObject.getString("server_list_api_update_interval_millis")), 2592000000L);
        // The interval is saved after clamping, under the same key as the JSON field.
        PreferenceStore.getInstance(appContext)
            .putLong("server_list_api_update_interval_millis", upgradeInfo.updateIntervalMillis);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return upgradeInfo;
  }

  /**
   * Posts a JSON body with the device id, advertising id, version name and code, and subscription
   * flag. It returns the trimmed body only on HTTP 200, and null on any other status or any
   * exception.
   */
  private static String fetchUpgradeResponse(Context appContext) {
    String res = null;
    try {
      ToolboxLog.info("UpgradeHelper", "loadResponse, api = " + ApiUrls.getUpgradeUrl());
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("aid", DeviceUtils.getDeviceId(appContext));
      jsonObject.put("gaid", new AdvertisingIdProvider(appContext).getId());
      jsonObject.put("ver_name", AppInfo.getVersionName(appContext));
      jsonObject.put("ver_code", AppInfo.getVersionCode(appContext));
      jsonObject.put("pro", VipHelper.getInstance(appContext).isSubscribed());
      ToolboxLog.info("UpgradeHelper", "loadResponse，post = " + jsonObject);
      Request request = new Request.Builder().post(RequestBody.create(ServerHelper.JSON_MEDIA_TYPE, jsonObject.toString()))
          .url(ApiUrls.getUpgradeUrl())
          .build();
      // A new client is built for each call, with 5-second connect, read and write timeouts.
      // execute blocks the calling thread, so this must run off the Android main thread.
      Response response = new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS)
          .readTimeout(5L, TimeUnit.SECONDS)
          .writeTimeout(5L, TimeUnit.SECONDS)
          .build()
          .newCall(request)
          .execute();
      if (response.code() == HttpURLConnection.HTTP_OK) {
        res = response.body().string().trim();
        ToolboxLog.info("UpgradeHelper", "loadResponse，res = " + res);
      }
      response.close();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return res;
  }

  public static void showUpgradeDialog(final Activity activity, final UpgradeInfo upgradeInfo) {
    // Returns silently if either argument is null.
    if (activity == null || upgradeInfo == null) {
      return;
    }

    MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
    builder.title(upgradeInfo.dialogTitle);
    builder.content(upgradeInfo.dialogBody);
    builder.positiveText(R.string.home_upgrade_dialog_positive_btn);
    builder.negativeText(R.string.menu_item_exit);
    builder.negativeColorRes(R.color.edit_text_color);
    builder.positiveColorRes(R.color.primary_blue);

    builder.callback(new MaterialDialog.ButtonCallback() {
      @Override public void onPositive(MaterialDialog dialog) {
        super.onPositive(dialog);
        // Opens the APK link. Because autoDismiss is off, the dialog stays showing afterward.
        ActivityLauncher.open(activity, upgradeInfo.apkUrl);
        EventTracker.logEvent(activity, "V2_homepage_upgrade_clk");
      }

      @Override public void onNegative(MaterialDialog dialog) {
        super.onNegative(dialog);
        // Finishing the activity is the only other way out of the dialog.
        activity.finish();
      }
    });
    // With auto-dismiss and cancel both off, neither a button tap, back, nor an outside touch
    // closes the dialog.
    builder.autoDismiss(false);
    builder.cancelable(false);
    MaterialDialog dialog = builder.build();
    dialog.show();

    Bundle bundle = new Bundle();
    // Logs the app signature with the show event.
    bundle.putString("sign", AppInfo.getSignature(activity.getApplicationContext()));
    EventTracker.logEvent(activity, "V2_homepage_upgrade", bundle);
  }
}
