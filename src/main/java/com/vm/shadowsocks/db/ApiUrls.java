/*
 * Builds the HTTP endpoint URLs the client calls. One mutable static base URL, replaced by
 * setHost, is put in front of each path when a getter is called. A URL fetched after setHost
 * carries the new host, while strings fetched earlier keep the old one. The balance URL alone
 * ignores the base and is chosen from a system property on each call.
 */
package com.vm.shadowsocks.db;

public class ApiUrls {
    /**
     * Shared by every getter below except getBalanceUrl. It holds scheme and host with no trailing
     * slash, because each appended path begins with "/".
     */
    private static String baseUrl = "http://api.provider.example";

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setHost(String host) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("http://");
        stringBuilder.append(host);
        baseUrl = stringBuilder.toString();
    }

    /**
     * The one setting for the backend stand-in (stubs/java/backend/BackendServer, which sets it in tests and the start):
     * the system property "topvpn.backend" = "127.0.0.1:PORT" points the balance URL here and ReportService's API
     * host list at the stand-in. setHost points the other endpoints. Unset, the code's own hosts stand.
     */
    public static final String BACKEND_PROPERTY = "topvpn.backend";

    public static final String getBalanceUrl() {
        return System.getProperty(BACKEND_PROPERTY) != null ? "http://" + System.getProperty(BACKEND_PROPERTY) + "/balance" : "http://vpn.provider.example/balance";
    }

    public static final String getCheckinUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ApiUrls.getBaseUrl());
        stringBuilder.append("/clients/checkin");
        return stringBuilder.toString();
    }

    public static final String getEventUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ApiUrls.getBaseUrl());
        stringBuilder.append("/analytics/send_event");
        return stringBuilder.toString();
    }

    public static final String getLinkLogUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ApiUrls.getBaseUrl());
        stringBuilder.append("/servers/linklog");
        return stringBuilder.toString();
    }

    public static final String getTrafficUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ApiUrls.getBaseUrl());
        stringBuilder.append("/servers/traffic");
        return stringBuilder.toString();
    }

    public static final String getCheckUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ApiUrls.getBaseUrl());
        stringBuilder.append("/servers/check");
        return stringBuilder.toString();
    }

    public static final String getIpInfoUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ApiUrls.getBaseUrl());
        stringBuilder.append("/servers/ipinfo");
        return stringBuilder.toString();
    }

    public static final String getUpgradeUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ApiUrls.getBaseUrl());
        stringBuilder.append("/upgrade");
        return stringBuilder.toString();
    }

    public static final String getTradeVerifyUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ApiUrls.getBaseUrl());
        stringBuilder.append("/trade/verify");
        return stringBuilder.toString();
    }

    public static final String getTradeFailUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ApiUrls.getBaseUrl());
        stringBuilder.append("/trade/fail");
        return stringBuilder.toString();
    }

    public static final String getPingUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ApiUrls.getBaseUrl());
        stringBuilder.append("/server_report/v1/ping");
        return stringBuilder.toString();
    }
}
