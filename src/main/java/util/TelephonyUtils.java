/*
 * Reads the mobile network operator name from the telephony service and turns a null or empty name
 * into "".
 */
package util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtils
{
    private static final String TAG = "d";

    public static TelephonyManager getTelephonyManager(Context context)
    {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getOperatorName(Context context){
        // The service and name are fetched again for each check, and null and empty names both
        // fall through to the empty result.
        if( getTelephonyManager(context).getNetworkOperatorName()!=null && !getTelephonyManager(context).getNetworkOperatorName().equals("") ){
            return getTelephonyManager(context).getNetworkOperatorName();
        }

        return "";
    }
}
