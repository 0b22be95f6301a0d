/*
 * VPN service base that builds a VpnService.Builder leaving out of the tunnel each app stored in
 * the allowed-apps database with is_allowed equal to 0. getBuilder reads all rows through
 * AllowedAppsDbHelper and passes each excluded package to the builder one by one.
 */
package com.pelbenor.free.commonlib;

import android.content.ContentValues;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import com.pelbenor.free.commonlib.db.AllowedAppsDbHelper;

import java.util.List;

public class CommonVpnService extends VpnService {
    private static final String TAG = "CommonVpnService";

    public void addDisallowedApplication(Builder builder, String packageName) {
        Log.i(TAG, "addDisallowedApplication, pkg="+packageName);
        // Builder.addDisallowedApplication throws for a package that is not installed, so one bad
        // row is logged and skipped instead of aborting the whole builder.
        try {
            builder.addDisallowedApplication(packageName);
        } catch (Throwable th) {
            Log.e(TAG, "addDisallowedApplication, Throwable="+th);
        }
    }

    public void addDisallowedPackages(Builder builder) {
        Log.i(TAG, "addDisallowedPackages");
        List<ContentValues> apps = AllowedAppsDbHelper.getInstance(getApplicationContext()).getAllowedApps();

        for (ContentValues contentValues : apps) {
            // The unboxing here cannot meet null, because getAllowedApps fills is_allowed for
            // every row it returns; rows with any non-zero value stay inside the tunnel.
            if (contentValues.getAsInteger(AllowedAppsDbHelper.APP_INFO_IS_ALLOWED) == 0) {
                addDisallowedApplication(builder, contentValues.getAsString(AllowedAppsDbHelper.APP_INFO_PACKAGE));
            }
        }
    }

    public Builder getBuilder() {
        Log.i(TAG, "getBuilder");
        Builder builder = new Builder();
        // Per-app exclusion exists on the builder only from API 21, so on older systems the
        // builder is returned with every app routed through it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addDisallowedPackages(builder);
        }
        return builder;
    }
}
