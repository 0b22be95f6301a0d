/*
 * Opens the server list screen against a local test backend and reads its rows back to check
 * grouping, the selected mark and what a tap stores. open() sets the protocol, builds the activity
 * and waits for the adapter. It then forces a measure and layout so the RecyclerView creates a
 * child for every row. tap() clicks among the view holders that open() collected. With the refresh
 * interval at zero each open asks the backend again, and the last test checks that a failed
 * request falls back to the stored list.
 */
package com.vm.shadowsocks.ui;

import static com.vm.shadowsocks.VpnTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestSupport;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.server.Server;
import com.vm.shadowsocks.viewholder.ServerHeaderViewHolder;
import com.vm.shadowsocks.viewholder.ServerItemViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** The server list screen: the current protocol's servers from the backend, grouped; a tap picks one. */
@RunWith(RobolectricTestRunner.class)
public class ServersActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared store the screen reads the protocol and the selected server from, and writes the
     * tapped server to.
     */
    private final PreferenceStore store = PreferenceStore.getInstance(context);
    /**
     * Collects EventBus events posted during the test so tap() can look for ServerChangedEvent.
     */
    private final VpnTestSupport.Events events = new VpnTestSupport.Events();
    /**
     * View holders from the latest open(), in screen order; tap() searches them, so it needs an
     * open() first.
     */
    private final List<RecyclerView.ViewHolder> rows = new ArrayList<>();
    private ServersActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a running backend that serves the server lists.
        startBackend();
        store.putLong("server_list_api_update_interval_millis", 0L); // refresh the list on every load
    }

    /** Opens the screen in a protocol and lays its rows out: "H:name" a group, the id a server, "*" the selected. */
    private String open(int protocol) {
        store.setVpnProtocol(protocol);
        activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // The adapter is set only once the load finishes, so its presence marks the end of the
        // load; the progress view must then be gone.
        waitFor("server list", () -> list.getAdapter() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_container).getVisibility());
        // An exact 480 by 5000 px layout is taller than these short lists, so every row gets bound
        // to a child and the child count matches the item count, as asserted below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        rows.clear();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            rows.add(row);
            // Headers become "H:" plus their label and server rows become their id, with "*" when
            // the check mark is visible; the stored 101 gives "101*".
            if (row instanceof ServerHeaderViewHolder) {
                out.add("H:" + ((TextView) row.itemView.findViewById(R.id.tv_name)).getText());
            } else {
                boolean checked = row.itemView.findViewById(R.id.check).getVisibility() == View.VISIBLE;
                out.add(((Server) ((ServerItemViewHolder) row).getChild()).getId() + (checked ? "*" : ""));
            }
        }
        // Fails if any row stayed off screen, which would leave the returned string incomplete.
        assertEquals(list.getAdapter().getItemCount(), rows.size());
        return out.toString();
    }

    /** Taps a server's row: the screen stores it, posts ServerChangedEvent and closes. */
    private void tap(int serverId) {
        for (RecyclerView.ViewHolder row : rows) {
            // Clicks each row whose server has the requested id.
            if (row instanceof ServerItemViewHolder && ((Server) ((ServerItemViewHolder) row).getChild()).getId() == serverId) {
                row.itemView.performClick();
            }
        }
        assertEquals(serverId, store.readLastServerId());
        assertNotNull(events.first(ServersActivity.ServerChangedEvent.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shadowsocksListIsGroupedAndATapPicksTheServer() {
        store.writeLastServerId(101);
        // Protocol 0 lists the auto entry (-1) and two servers under the free header and one under
        // the VIP header; 101 was stored, so it carries the mark.
        assertEquals("[H:Free servers, -1, 101*, 102, H:VIP servers, 103]", open(0));
        // A nonzero width shows that the forced layout really sized the row contents.
        assertTrue(rows.get(3).itemView.findViewById(R.id.tv_name).getWidth() > 0); // 102's name, not selected
        tap(102);
    }

    @Test
    public void openVpnListAndTheAutoEntryStoresMinusOne() {
        store.writeLastServerId(203);
        // Protocol 1 shows servers 201 to 203, and a stored VIP server is marked like any other.
        assertEquals("[H:Free servers, -1, 201, 202, H:VIP servers, 203*]", open(1));
        tap(-1);
    }

    @Test
    public void withNoServersOnlyTheAutoEntryIsOffered() {
        // With empty free and VIP arrays only the free header and the auto entry remain, and the
        // auto entry is the selected one.
        BackendServer.setServerList("20990101", new JsonArray(), new JsonArray());
        assertEquals("[H:Free servers, -1*]", open(0));
    }

    @Test
    public void withoutNetworkTheStoredListIsShown() {
        // The first open fetches and stores the list; with the backend pointed nowhere, the second
        // open must render the same rows.
        String online = open(0);
        pointAtNothing();
        assertEquals(online, open(0));
    }
}
