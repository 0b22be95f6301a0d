/*
 * A plain named list of servers for the expandable list, which starts out expanded.
 */
package com.vm.shadowsocks.server;

import java.util.ArrayList;
import java.util.List;

public class DefaultServerGroup implements AppEntry {
    private String name;
    private List<Server> servers;

    public DefaultServerGroup(String name) {
        this(name, new ArrayList<Server>());
    }

    public DefaultServerGroup(String name, List<Server> servers) {
        this.name = name;
        // The list is kept by reference, so changes made through the caller's list or through
        // addServer are visible to both sides.
        this.servers = servers;
    }

    @Override
    public List<Server> getChildList() {
        return this.servers;
    }

    @Override
    public void addServer(Server server) {
        servers.add(server);
    }

    @Override
    public boolean isInitiallyExpanded() {
        // Always true, so the group is shown open when first displayed.
        return true;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
