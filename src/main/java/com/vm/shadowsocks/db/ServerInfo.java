/*
 * Holds one proxy server's settings in public fields and exposes them through the Server
 * interface, building address strings from protocol, method, password, host and port. Two
 * factories return fixed entries, a remote default and a local one, and both take their password
 * from NdkJniUtils. Usage is stored inverted as freePercent. tcpPorts is kept as JSON text that
 * getTcpPorts parses on every call.
 */
package com.vm.shadowsocks.db;

import com.vm.shadowsocks.NdkJniUtils;
import com.vm.shadowsocks.server.Server;

import org.json.JSONArray;

@SuppressWarnings("WeakerAccess")
public class ServerInfo implements Server {
    /**
     * Free share in percent; setUsage and getUsage both convert through 100 minus the value, so
     * the initial 50 reads back as a usage of 50.
     */
    public int freePercent = 50;
    public String host;
    public String port;
    public String protocol;
    public String method;
    public String password;
    public int serverId;
    public String encode;
    public String country;
    public String district;
    public String state;
    public boolean vip;
    /**
     * active and selected have no column in ServerListDbHelper's server table, so they live only
     * on this object.
     */
    public boolean active;
    public boolean share;
    /**
     * JSON array text in the form stored in the tcp_port column, for example ['110', '16762']; it
     * is read back through getTcpPorts.
     */
    public String tcpPorts;
    public boolean selected;

    /**
     * Builds the remote fallback entry with id -2; neither this id nor the -1 from createLocal
     * matches the ids 0 and 26 to 37 seeded by ServerListDbHelper.initServers.
     */
    public static ServerInfo createDefault() {
        NdkJniUtils ndkJni = new NdkJniUtils();
        ServerInfo info = new ServerInfo();
        info.serverId = -2;
        info.protocol = "ss";
        info.method = "aes-256-cfb";
        info.password = ndkJni.getCLanguageString();
        info.host = "vpn.example";
        info.port = "110";
        info.encode = "gbk";
        info.country = "US";
        info.district = "SiliconValley";
        info.state = "enabled";
        info.vip = true;
        info.share = false;
        return info;
    }

    public static ServerInfo createLocal() {
        NdkJniUtils ndkJni = new NdkJniUtils();
        ServerInfo info = new ServerInfo();
        info.serverId = -1;
        info.protocol = "ss";
        info.method = "aes-256-cfb";
        info.password = ndkJni.getCLanguageString();
        info.host = "0.0.0.0";
        info.port = "110";
        info.encode = "gbk";
        info.country = "AUTO";
        info.district = "AUTO";
        info.state = "enabled";
        info.vip = false;
        info.share = false;
        return info;
    }

    @Override
    public int getId() {
        return serverId;
    }

    @Override
    public void setUsage(int usage) {
        // Example: setUsage(30) stores 70 as free, and getUsage then returns 100 - 70 = 30.
        this.freePercent = 100 - usage;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getAddress() {
        return host + ":" + port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    @Override
    public String getHostWithScheme() {
        // Leaves out method and password, giving for example ss:@vpn.example:110 for the default
        // entry.
        return protocol + ":@" + host + ":" + port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    @Override
    public String getFullUrl() {
        return protocol + "://" + method + ":" + password + "@" + host + ":" + port;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String getLocalHost() {
        // Fixed value equal to the host set by createLocal; it does not read the host field.
        return "0.0.0.0";
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String getDefaultHost() {
        // Fixed value equal to the host set by createDefault; it does not read the host field.
        return "vpn.example";
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public String getPort() {
        return port;
    }

    @Override
    public String[] getTcpPorts() {
        // Stays null when tcpPorts is null or not a JSON array, because the constructor throws
        // before the array is allocated. A non-string element ends the loop early, leaving that
        // slot and all later slots null.
        String[] ports = null;
        try {
            JSONArray array = new JSONArray(tcpPorts);
            ports = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                // Removes any double quote characters left inside an element before storing it.
                ports[i] = ((String) array.get(i)).replaceAll("\"", "");
            }
        } catch (Throwable ignored) {
        }
        return ports;
    }

    @Override
    public int getUsage() {
        return 100 - freePercent;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public boolean isVip() {
        return vip;
    }

    @Override
    public boolean isShare() {
        return share;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getCountryCode() {
        return country;
    }

    @Override
    public String toProxyUrl() {
        return getFullUrl();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String getDistrict() {
        return district;
    }

    @Override
    public String toString() {
        return getFullUrl() + " state:" + state + " vip:" + vip + " share:" + share;
    }
}
