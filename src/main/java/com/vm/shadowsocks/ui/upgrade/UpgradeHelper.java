package com.vm.shadowsocks.ui.upgrade;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelbenor.free.R;
import com.vm.shadowsocks.db.ApiUrls;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.prefs.PreferenceStore;
import com.vm.shadowsocks.vip.AdvertisingIdProvider;
import com.vm.shadowsocks.vip.VipHelper;

import de.greenrobot.event.EventBus;

import util.android.ToolboxLog;
import util.android.app.AppInfo;
import util.android.app.UrlOpener;
import util.android.device.DeviceUtils;
import util.android.support.lang.math.MathUtils;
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
    int toVersion = -1;
    int fromVersion = -1;
    String apkUrl;
    String dialogTitle;
    String dialogBody;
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
      int newVerCode = AppInfo.getVersionCode(appContext);
      if (newVerCode < upgradeInfo.toVersion && newVerCode >= upgradeInfo.fromVersion) {
        needUpgrade = true;
      }

      if (upgradeInfo.updateIntervalMillis > 0) {
        // 更新间隔有效时，加载一次服务器列表并记录日志
        int countryId = PreferenceStore.getInstance(appContext).getCountryId();
        ToolboxLog.info("UpgradeHelper",
            "DB::OV::SIZE::CheckAsyncTask, servers=" + ServerHelper.loadServers(appContext, countryId));
      }
      return null;
    }

    @Override protected void onPostExecute(Void aVoid) {
      EventBus.a().d(new UpgradeEvent(needUpgrade, upgradeInfo));
      ToolboxLog.info("UpgradeHelper", "CheckAsyncTask, needUpgrade=" + needUpgrade);
    }
  }

  /**
   * 尝试从网络请求接口上把最新的升级配置拿下来，更新应用配置
   */
  private static UpgradeInfo loadUpgradeInfo(Context appContext) {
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
        upgradeInfo.updateIntervalMillis = MathUtils.clamp(60000L,
            Long.parseLong(jsonObject.getString("server_list_api_update_interval_millis")), 2592000000L);
        PreferenceStore.getInstance(appContext)
            .putLong("server_list_api_update_interval_millis", upgradeInfo.updateIntervalMillis);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    return upgradeInfo;
  }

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
      Request request = new Request.Builder().a(RequestBody.create(ServerHelper.JSON_MEDIA_TYPE, jsonObject.toString()))
          .a(ApiUrls.getUpgradeUrl())
          .b();
      Response response = new OkHttpClient.Builder().b(5L, TimeUnit.SECONDS)
          .c(5L, TimeUnit.SECONDS)
          .d(5L, TimeUnit.SECONDS)
          .a()
          .newCall(request)
          .a();
      if (response.b() == HttpURLConnection.HTTP_OK) {
        res = response.e().d().trim();
        ToolboxLog.info("UpgradeHelper", "loadResponse，res = " + res);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return res;
  }

  public static void showUpgradeDialog(final Activity activity, final UpgradeInfo upgradeInfo) {
    if (activity == null || upgradeInfo == null) {
      return;
    }

    MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
    builder.a(upgradeInfo.dialogTitle);
    builder.b(upgradeInfo.dialogBody);
    builder.c(R.string.home_upgrade_dialog_positive_btn);
    builder.f(R.string.menu_item_exit);
    builder.e(R.color.edit_text_color);
    builder.d(R.color.primary_blue);

    builder.a(new MaterialDialog.ButtonCallback() {
      @Override public void b(MaterialDialog dialog) {
        super.b(dialog);
        UrlOpener.open(activity, upgradeInfo.apkUrl);
        EventTracker.logEvent(activity, "V2_homepage_upgrade_clk");
      }

      @Override public void c(MaterialDialog dialog) {
        super.c(dialog);
        activity.finish();
      }
    });
    builder.b(false);
    builder.a(false);
    MaterialDialog dialog = builder.b();
    dialog.show();

    Bundle bundle = new Bundle();
    bundle.putString("sign", AppInfo.getSignature(activity.getApplicationContext()));
    EventTracker.logEvent(activity, "V2_homepage_upgrade", bundle);
  }
}
