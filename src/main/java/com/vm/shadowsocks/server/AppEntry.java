/*
 * A named group of Server children that the expandable RecyclerView library shows as one parent
 * row.
 */
package com.vm.shadowsocks.server;

import java.util.List;

import com.bignerdranch.expandablerecyclerview.model.Parent;

public interface AppEntry extends Parent<Server> {
    @Override
    List<Server> getChildList();

    void addServer(Server server);

    String getName();
}
