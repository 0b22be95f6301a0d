/*
 * Reads this app's version name, version code and signing-certificate digest from the
 * PackageManager. Each getter returns "" or 0 on any failure instead of throwing.
 */
package util.android.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import util.TextStyleHashUtils;

/**
 * Version and signature of this app, read from the PackageManager.
 */
public class AppInfo {

    private AppInfo() {
    }

    /**
     * Always looks up the app's own package; flags choose which extra fields the PackageInfo
     * fills.
     */
    private static PackageInfo getPackageInfo(Context context, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    public static String getVersionName(Context context) {
        try {
            String name = getPackageInfo(context, 0).versionName;
            // versionName is null when the manifest sets none; callers get "" instead.
            return name == null ? "" : name;
        } catch (Throwable e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context, 0).versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** MD5 hex digest of the app's signing certificate ("" when it can't be read). */
    public static String getSignature(Context context) {
        try {
            // The signatures field is filled only when GET_SIGNATURES is requested.
            Signature[] signatures = getPackageInfo(context, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first certificate is hashed; any further signers do not affect the result.
            return TextStyleHashUtils.md5Hex(signatures[0].toByteArray());
        } catch (Throwable e) {
            return "";
        }
    }
}
