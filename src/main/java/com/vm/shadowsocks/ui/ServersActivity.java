/*
 * Lists the servers of the stored VPN protocol in free and VIP sections. onCreate wires the views
 * and calls loadServers, which reads the protocol and servers on a background thread. It then
 * passes the result to showServers on the UI thread. showServers rebuilds the flat servers list,
 * whose indices become the row tags. The click listener reads a tag back to find the server,
 * stores its id, posts ServerChangedEvent and finishes.
 */
package com.vm.shadowsocks.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.pelbenor.free.R;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.AppEntry;
import com.vm.shadowsocks.server.DefaultServerGroup;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.server.Server;
import com.vm.shadowsocks.viewholder.ServerHeaderViewHolder;
import com.vm.shadowsocks.viewholder.ServerItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import util.android.ToolboxLog;
import util.android.support.v7.app.CommonActivity;

// The server list of the current protocol (Home's country dropdown, Diagnosis "Connect now").
// A tap stores the chosen server id (AUTO stores -1), posts ServerChangedEvent and closes.
public class ServersActivity extends CommonActivity {
    private static final String TAG = "ServersActivity";

    /**
     * Carries no data; by the time it is posted, the chosen id is already in PreferenceStore.
     */
    public static class ServerChangedEvent {}

    private RecyclerView recyclerView;
    private TextView emptyText;
    private View progressView;
    /**
     * Flat list in load order. A server's index here is the tag its row carries, so it has to stay
     * in step with the adapter's groups.
     */
    private final List<Server> servers = new ArrayList<>();

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servers_activity);
        setTitle(R.string.servers_title);
        setupToolbar();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        emptyText = (TextView) findViewById(R.id.empty_text);
        progressView = findViewById(R.id.progress_container);
        loadServers();
    }

    private void loadServers() {
        final Context context = getAppContext();
        // The progress view stays visible until showServers hides it.
        progressView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Preferences and the server list are read here on the worker thread, keeping that
                // work off the main thread.
                int protocol = PreferenceStore.getInstance(context).getVpnProtocol();
                final List<Server> list = ServerHelper.loadServers(context, protocol);
                ToolboxLog.info(TAG, "loadServers, protocol=" + protocol + ", size=" + list.size());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showServers(list);
                    }
                });
            }
        }, "ServersActivity-load").start();
    }

    private void showServers(List<Server> list) {
        // The load can finish after the screen was closed. Returning here leaves the views of a
        // finishing activity untouched.
        if (isFinishing()) {
            return;
        }
        progressView.setVisibility(View.GONE);
        // The list is cleared before refilling so that indices match the new list rather than a
        // previous load.
        servers.clear();
        DefaultServerGroup freeGroup = new DefaultServerGroup(getString(R.string.servers_group_free));
        DefaultServerGroup vipGroup = new DefaultServerGroup(getString(R.string.servers_group_vip));
        for (Server server : list) {
            // loadServers marks the stored server as selected
            servers.add(server);
            (server.isVip() ? vipGroup : freeGroup).addServer(server);
        }
        List<AppEntry> groups = new ArrayList<>();
        // Empty groups are left out, so no list shows only the empty text. For example, three free
        // servers and no VIP ones give a single free section.
        if (!freeGroup.getChildList().isEmpty()) {
            groups.add(freeGroup);
        }
        if (!vipGroup.getChildList().isEmpty()) {
            groups.add(vipGroup);
        }
        emptyText.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setAdapter(new ServerAdapter(groups));
    }

    // the AUTO entry (best server) is stored as -1
    static int getServerId(Server server) {
        // Matching ignores case: a country code of "auto" or "AUTO" gives -1, and any other server
        // gives its getId().
        return "AUTO".equalsIgnoreCase(server.getCountryCode()) ? -1 : server.getId();
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            // Rows with no Integer tag, or with an index outside the current list, are ignored.
            if (!(tag instanceof Integer) || (Integer) tag < 0 || (Integer) tag >= servers.size()) {
                return;
            }
            Server server = servers.get((Integer) tag);
            int serverId = getServerId(server);
            ToolboxLog.info(TAG, "onClick, server=" + server.getHost() + ", id=" + serverId);
            // The id is stored before the event is posted, so listeners that read PreferenceStore
            // see the new choice.
            PreferenceStore.getInstance(getAppContext()).writeLastServerId(serverId);
            EventBus.getDefault().post(new ServerChangedEvent());
            finish();
        }
    };

    private class ServerAdapter extends ExpandableRecyclerAdapter<AppEntry, Server, ServerHeaderViewHolder, ServerItemViewHolder> {

        ServerAdapter(List<AppEntry> groups) {
            super(groups);
        }

        @Override
        public ServerHeaderViewHolder onCreateParentViewHolder(ViewGroup parent, int viewType) {
            return new ServerHeaderViewHolder(getLayoutInflater().inflate(R.layout.servers_header_item, parent, false));
        }

        @Override
        public ServerItemViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            return new ServerItemViewHolder(getLayoutInflater().inflate(R.layout.servers_item, parent, false));
        }

        @Override
        public void onBindParentViewHolder(ServerHeaderViewHolder holder, int parentPosition, AppEntry group) {
            holder.bind(group);
        }

        @Override
        public void onBindChildViewHolder(ServerItemViewHolder holder, int parentPosition, int childPosition, Server server) {
            // indexOf looks the server up in the flat list by equals on every bind; the position
            // it finds becomes the tag the click listener reads back.
            holder.bind(server, servers.indexOf(server), itemClickListener, null);
        }
    }
}
