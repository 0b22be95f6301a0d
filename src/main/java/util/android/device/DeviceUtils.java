/*
 * Reads Settings.Secure.ANDROID_ID for use as the device id, returning "" when it is null or the
 * lookup throws.
 */
package util.android.device;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id as the app sends it ("aid"): Settings.Secure.ANDROID_ID.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Returns the same value as getAndroidId.
     */
    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }
}
