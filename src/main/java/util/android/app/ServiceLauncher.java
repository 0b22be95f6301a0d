/*
 * Starts an app service either from a ready Intent or from the service class, both through
 * context.startService.
 */
package util.android.app;

import android.content.Context;
import android.content.Intent;

/**
 * Starts services.
 */
public class ServiceLauncher {

    private ServiceLauncher() {
    }

    public static void startService(Context context, Intent intent) {
        context.startService(intent);
    }

    public static void start(Context context, Class<?> serviceClass) {
        startService(context, new Intent(context, serviceClass));
    }
}
