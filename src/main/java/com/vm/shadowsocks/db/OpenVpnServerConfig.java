/*
 * Describes one OpenVPN server as the Server interface sees it and renders it into a complete
 * client configuration text. Fields are public and are filled directly, through the setters, or by
 * the two factory presets. toProxyUrl reads tlProto, host, auth, cipher and the parsed tcpPorts
 * and passes them to formatConfig. formatConfig writes one remote line per port into a fixed
 * template with an embedded CA certificate and tls-auth block. Usage is kept inverted in
 * freePercent, and getTcpPorts parses its JSON text again on every call.
 */
package com.vm.shadowsocks.db;

import com.vm.shadowsocks.server.Server;

import org.json.JSONArray;

import util.android.ToolboxLog;

public class OpenVpnServerConfig implements Server {
    public int id;
    public String host;
    public String port;
    public String protocol;
    public String encoding;
    public String country;
    public String district;
    public String state;
    public boolean reachable;
    public boolean vip;
    public boolean share;
    public String auth;
    public String cipher;
    public String tlProto;
    /** JSON array of ports, e.g. "['23', '102', '119']". */
    public String tcpPorts;
    /** Stored as 100 minus the usage percentage. */
    public int freePercent = 50;
    public boolean selected;

    /**
     * Wraps a single port in a one-element array so both overloads use the same template path. A
     * null port yields the line "remote <host> null".
     */
    public static String formatConfig(String tlProto, String host, String port, String auth, String cipher) {
        return formatConfig(tlProto, host, new String[]{port}, auth, cipher);
    }

    /**
     * The first StringBuilder only feeds the log line. remotes collects one "remote <host> <port>"
     * line per port, so host h with ports {"23","102"} gives "remote h 23\nremote h 102\n". A null
     * ports array yields no remote lines at all.
     */
    public static String formatConfig(String tlProto, String host, String[] ports, String auth, String cipher) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("OV::formatConfig, sl_proto=");
        stringBuilder.append(tlProto);
        stringBuilder.append(", host=");
        stringBuilder.append(host);
        stringBuilder.append(", ");
        stringBuilder.append("ports");
        stringBuilder.append("=");
        stringBuilder.append(ports);
        ToolboxLog.info("OvServerMode", stringBuilder.toString());
        StringBuilder remotes = new StringBuilder();
        for (int i = 0; i < (ports != null ? ports.length : 0); i++) {
            remotes.append(String.format("remote %s %s\n", new Object[]{host, ports[i]}));
        }
        // The four %s slots are filled in the order tlProto, remotes, auth, cipher. remotes
        // already ends in a newline, so resolv-retry starts its own line. The certificate and key
        // text also pass through String.format, so any literal % added to this template must be
        // written as %%.
        return String.format("client\ndev tun\nproto %s\nsndbuf 0\nrcvbuf 0\n%sresolv-retry 30\nserver-poll-timeout 6\nconnect-timeout 6\nnobind\nmute-replay-warnings\nkeepalive 20 120\ncomp-lzo\npersist-key\npersist-tun\nremote-cert-tls server\nauth %s\ncipher %s\nsetenv opt block-outside-dns\nkey-direction 1\nverb 3\nauth-user-pass\nkey-direction 1\n"
                + "<ca>\n-----BEGIN CERTIFICATE-----\n"
                + "MIIDKzCCAhOgAwIBAgIJAIoh+bJmoYyUMA0GCSqGSIb3DQEBCwUAMBMxETAPBgNV\n"
                + "BAMTCENoYW5nZU1lMB4XDTE5MDUxMDA2MjQ1MloXDTI5MDUwNzA2MjQ1MlowEzER\n"
                + "MA8GA1UEAxMIQ2hhbmdlTWUwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIB\n"
                + "AQC7r2wwH+cLeikx/KJyuVMObDWyTBPqrbAnRazTnKok/W/75R8BFFuLwZTzeNIh\n"
                + "04rJwm7S4jyRJHGcc8owq8VnHIJpm7lXDtP57kOdK6W//tpMzcY5wPxcQlxqSl3c\n"
                + "iZLpV/lxhHYH970HWWFzroS/qNJ7P9IMvMEIcvGlRXrYa0TRxdQ5zLE4BnzzYlTq\n"
                + "jP9QahxxVuj9Slv3mEBHMU26Tb7j5u1r7zeP0mv01VEC49NRVlrzqwYj1/yw4hU5\n"
                + "pn/DKWTq18Bwg1OoS6nNQoJVamnGyFbnbURfE9jPrvYbLvxLra8Vi60vbyAh1He/\n"
                + "7wPeHH4I9G9rQC50HR0YNSgHAgMBAAGjgYEwfzAdBgNVHQ4EFgQUVO++fEDBReYp\n"
                + "C9bvRrioGF4KdxcwQwYDVR0jBDwwOoAUVO++fEDBReYpC9bvRrioGF4KdxehF6QV\n"
                + "MBMxETAPBgNVBAMTCENoYW5nZU1lggkAiiH5smahjJQwDAYDVR0TBAUwAwEB/zAL\n"
                + "BgNVHQ8EBAMCAQYwDQYJKoZIhvcNAQELBQADggEBAH1OePnpnmPiXaSFGBv7VOhi\n"
                + "UCKIyPpMG0tR/as/ogzJhx9MZjb5JSNoo5exXhYzw3w8fi4sO1x7aZIffYj1JqBH\n"
                + "QIASPz0rV8Ie0EbCDIw2rTgH0thyta+7MzXr1oXrBd6kFdb9ouy/p8tpMNvdGL/y\n"
                + "qNM1lVas1ZHLfveNOmjhcNwgykSrFCpiKCZiuWoFSaGFt7Dq6/doGge79c671U20\n"
                + "JYoXVrMzbOD5Ha8Ns5H0zC+MwxK6pSv/0/wlUdkNqZOOaw2Xl9TxB8xRgnxZMz3h\n"
                + "8XCDh34st7xJ8EyHlCImnvL4E5CiBI/Hm8VWjFzxV/B0gPjovFhKGF+54O9D1qY=\n"
                + "-----END CERTIFICATE-----\n</ca>\n"
                + "<tls-auth>\n#\n# 2048 bit OpenVPN static key\n#\n-----BEGIN OpenVPN Static key V1-----\n"
                + "<TLS_AUTH_STATIC_KEY>\n"
                + "-----END OpenVPN Static key V1-----\n</tls-auth>",
                new Object[]{tlProto, remotes, auth, cipher});
    }

    public static OpenVpnServerConfig createAuto() {
        OpenVpnServerConfig openVpnServerConfig = new OpenVpnServerConfig();
        openVpnServerConfig.id = -1;
        openVpnServerConfig.protocol = "ov";
        openVpnServerConfig.host = "0.0.0.0";
        openVpnServerConfig.port = "23";
        openVpnServerConfig.encoding = "gbk";
        openVpnServerConfig.country = "AUTO";
        openVpnServerConfig.district = "AUTO";
        openVpnServerConfig.state = "enabled";
        openVpnServerConfig.vip = false;
        openVpnServerConfig.share = false;
        openVpnServerConfig.auth = "SHA512";
        openVpnServerConfig.cipher = "AES-256-CBC";
        openVpnServerConfig.tlProto = "tcp";
        openVpnServerConfig.tcpPorts = "['110', '16762']";
        return openVpnServerConfig;
    }

    /**
     * Preset with id -1002 pointing at the same host that getDefaultHost returns. toProxyUrl emits
     * remotes on ports 23, 102 and 119 for it.
     */
    public static OpenVpnServerConfig createDefault() {
        OpenVpnServerConfig openVpnServerConfig = new OpenVpnServerConfig();
        openVpnServerConfig.id = -1002;
        openVpnServerConfig.protocol = "ov";
        openVpnServerConfig.host = "vpn.provider.example";
        openVpnServerConfig.port = "23";
        openVpnServerConfig.encoding = "gbk";
        openVpnServerConfig.country = "US";
        openVpnServerConfig.district = "SiliconValley";
        openVpnServerConfig.state = "enabled";
        openVpnServerConfig.vip = true;
        openVpnServerConfig.share = false;
        openVpnServerConfig.auth = "SHA512";
        openVpnServerConfig.cipher = "AES-256-CBC";
        openVpnServerConfig.tlProto = "tcp";
        openVpnServerConfig.tcpPorts = "['23', '102', '119']";
        return openVpnServerConfig;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public void setUsage(int usage) {
        // Stores the complement so that getUsage round-trips: setUsage(30) stores 70 and getUsage
        // returns 30. Until setUsage runs, the default of 50 makes getUsage report 50. Values
        // outside 0 to 100 are not clamped.
        this.freePercent = 100 - usage;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public void setActive(boolean reachable) {
        this.reachable = reachable;
    }

    @Override
    public String getAddress() {
        // Joins host and port with a colon, giving "vpn.provider.example:23" for the default
        // preset. tcpPorts is not consulted.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.host);
        stringBuilder.append(":");
        stringBuilder.append(this.port);
        return stringBuilder.toString();
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    @Override
    public String getFullUrl() {
        // Joins four parts with colons, in the order protocol, tlProto, host, port. The default
        // preset gives "ov:tcp:vpn.provider.example:23".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.protocol);
        stringBuilder.append(":");
        stringBuilder.append(this.tlProto);
        stringBuilder.append(":");
        stringBuilder.append(this.host);
        stringBuilder.append(":");
        stringBuilder.append(this.port);
        return stringBuilder.toString();
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    @Override
    public String toProxyUrl() {
        // Uses the whole parsed port list when it has entries and otherwise falls back to the
        // single port field, so tcpPorts is parsed twice when it succeeds. Only the config length
        // is logged, not the text.
        String config = (getTcpPorts() == null || getTcpPorts().length <= 0) ? formatConfig(this.tlProto, this.host, this.port, this.auth, this.cipher) : formatConfig(this.tlProto, this.host, getTcpPorts(), this.auth, this.cipher);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("OV::toProxyUrl, length=");
        stringBuilder.append(config.length());
        ToolboxLog.info("OvServerMode", stringBuilder.toString());
        return config;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String getLocalHost() {
        return "0.0.0.0";
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String getDefaultHost() {
        return "vpn.provider.example";
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    @Override
    public String getProtocol() {
        // Returns "ov" no matter what the protocol field holds, though getFullUrl and
        // getHostWithScheme read that field.
        return "ov";
    }

    @Override
    public String getHost() {
        return this.host;
    }

    @Override
    public String getPort() {
        return this.port;
    }

    @Override
    public String[] getTcpPorts() {
        // Parses tcpPorts with org.json, which accepts the single-quoted form stored here, and
        // strips any double quotes from each entry. A parse failure on the text returns null. If
        // an element is not a string, the ClassCastException is swallowed and the array is
        // returned with that slot and all later slots null.
        String[] ports = null;
        try {
            JSONArray array = new JSONArray(this.tcpPorts);
            ports = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                ports[i] = ((String) array.get(i)).replaceAll("\"", "");
            }
        } catch (Throwable th) {
        }
        return ports;
    }

    @Override
    public int getUsage() {
        return 100 - this.freePercent;
    }

    @Override
    public String getState() {
        return this.state;
    }

    @Override
    public boolean isVip() {
        return this.vip;
    }

    @Override
    public boolean isShare() {
        return this.share;
    }

    @Override
    public boolean isActive() {
        return this.reachable;
    }

    @Override
    public String getCountryCode() {
        return this.country;
    }

    @Override
    public String getHostWithScheme() {
        // Differs from getAddress by the protocol prefix and ":@", so the default preset gives
        // "ov:@vpn.provider.example:23".
        return this.protocol + ":@" + this.host + ":" + this.port;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String getDistrict() {
        return this.district;
    }
}
