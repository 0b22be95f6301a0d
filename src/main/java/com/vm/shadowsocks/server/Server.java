package com.vm.shadowsocks.server;

/**
 * A VPN server as the lists, the connect and the server screens see it: a Shadowsocks server
 * ({@link com.vm.shadowsocks.db.ServerInfo}) or an OpenVPN server ({@link com.vm.shadowsocks.db.OpenVpnServerConfig}).
 */
public interface Server {

    /** The server's id in the list (-1 = the AUTO entry). */
    int getId();

    String getHost();

    String getPort();

    /** The extra TCP ports the server listens on. */
    String[] getTcpPorts();

    String getProtocol();

    String getCountryCode();

    String getDistrict();

    String getState();

    boolean isVip();

    boolean isShare();

    /** Usage percentage of the server; it is stored as the free percentage (100 - usage). */
    int getUsage();

    void setUsage(int usage);

    boolean isActive();

    void setActive(boolean active);

    /** host:port */
    String getAddress();

    String getHostWithScheme();

    String getFullUrl();

    /** What the VPN engine is started with: the ss:// URL, or the OpenVPN config text. */
    String toProxyUrl();

    /** The host of the AUTO entry ("0.0.0.0"). */
    String getLocalHost();

    /** The host of the fallback server, which stands for "no server found". */
    String getDefaultHost();

    /** The signal strength 0-100: the free percentage of the server (100 - usage). */
    default int getSignal() {
        // Usage 30 gives signal 70; values outside 0-100 are not clamped.
        return 100 - getUsage();
    }

    default void setSignal(int signal) {
        // The inverse of getSignal: setSignal(70) stores usage 30.
        setUsage(100 - signal);
    }

    /** The name shown for the server: its country code and district. */
    default String getName() {
        // Example: country code "US" and district "East" give "US East".
        return getCountryCode() + " " + getDistrict();
    }

    /** The resolved addresses of the host; the model keeps none, so callers fall back to {@link #getIp()}. */
    default String[] getIps() {
        return null;
    }

    default String getIp() {
        // Without resolution the host stands in as the IP, so this may be a name rather than an
        // address.
        return getHost();
    }

    /** Whether this is the server the user chose (set by ServerHelper.loadServers from the stored server id). */
    boolean isSelected();

    void setSelected(boolean selected);
}
