/*
 * Collects the host addresses of the DNS servers that ConnectivityManager reports for the device's
 * networks. The result is always a string array and never an exception.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The DNS servers of the active network (from its LinkProperties).
 */
public class DnsServers {

    private final Context context;

    public DnsServers(Context context) {
        this.context = context;
    }

    /** Host addresses of the DNS servers; empty if none are known. */
    public String[] getServers() {
        List<String> servers = new ArrayList<>();
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return new String[0];
            }
            // From API 23 (M) only the active network is read. Older versions lack
            // getActiveNetwork, so the servers of every network are collected, and an address
            // shared by two networks appears twice.
            Network[] networks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? new Network[]{cm.getActiveNetwork()} : cm.getAllNetworks();
            for (Network network : networks) {
                // getActiveNetwork gives null when no network is active; that entry is skipped
                // rather than passed to getLinkProperties.
                LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
                if (properties != null) {
                    for (InetAddress address : properties.getDnsServers()) {
                        servers.add(address.getHostAddress());
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return servers.toArray(new String[0]);
    }
}
