package util.android.vpn;

import android.content.ContentValues;
import android.content.Context;

import com.pelbenor.free.commonlib.db.AllowedAppsDbHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * VPN settings kept while the app runs: the uids of the apps on the block list (left out of the VPN),
 * loaded from the block-list database and updated by the block-list screens.
 */
public class VpnSettings {

    private static VpnSettings instance;

    /**
     * Iterating over the set must be done while synchronized on it, as Collections.synchronizedSet
     * requires.
     */
    public final Set<Integer> blockedUids = Collections.synchronizedSet(new HashSet<Integer>());

    private VpnSettings(Context context) {
        // Read only once, when the first instance is made. After that, only the block-list screens
        // change the set.
        for (ContentValues values : AllowedAppsDbHelper.getInstance(context).getAllowedApps()) {
            Integer uid = values.getAsInteger(AllowedAppsDbHelper.APP_INFO_UID);
            // Rows without a uid are skipped.
            if (uid != null) {
                blockedUids.add(uid);
            }
        }
    }

    public static synchronized VpnSettings getInstance(Context context) {
        if (instance == null) {
            instance = new VpnSettings(context.getApplicationContext());
        }
        return instance;
    }
}
