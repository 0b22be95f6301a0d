package com.vm.shadowsocks.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.pelbenor.free.R;
import com.vm.shadowsocks.VpnTestApp;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.server.Server;
import com.vm.shadowsocks.viewholder.ServerHeaderViewHolder;
import com.vm.shadowsocks.viewholder.ServerItemViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import de.greenrobot.event.EventBus;

/** The server list screen: the current protocol's servers from the backend, grouped; a tap picks one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnTestApp.class)
public class ServersActivityTest {

    private Context context;
    private final ScreensTestSupport.EventRecorder recorder = new ScreensTestSupport.EventRecorder();

    @Before
    public void setUp() throws Exception {
        ScreensTestSupport.resetStatics();
        context = RuntimeEnvironment.getApplication();
        ScreensTestSupport.startBackend();
        // refresh the list on every load (the interval /upgrade sets)
        PreferenceStore.getInstance(context).putLong("server_list_api_update_interval_millis", 0L);
        EventBus.getDefault().register(recorder);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(recorder);
        BackendServer.stop();
    }

    /** Opens the screen, waits for its list and lays the rows out; returns the rows' view holders. */
    private List<RecyclerView.ViewHolder> open(ServersActivity[] out) {
        final ServersActivity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        out[0] = activity;
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        ScreensTestSupport.waitFor("server list", () -> list.getAdapter() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_container).getVisibility());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildViewHolder(list.getChildAt(i)));
        }
        assertEquals(list.getAdapter().getItemCount(), rows.size());
        return rows;
    }

    /** "H:name" for a group header, "id" for a server row ("*" marks the selected one). */
    private static List<String> describe(List<RecyclerView.ViewHolder> rows) {
        List<String> out = new ArrayList<>();
        for (RecyclerView.ViewHolder row : rows) {
            if (row instanceof ServerHeaderViewHolder) {
                out.add("H:" + ((TextView) row.itemView.findViewById(R.id.tv_name)).getText());
            } else {
                Server server = (Server) ((ServerItemViewHolder) row).getChild();
                boolean checked = row.itemView.findViewById(R.id.check).getVisibility() == View.VISIBLE;
                out.add(server.getId() + (checked ? "*" : ""));
            }
        }
        return out;
    }

    private static View rowOf(List<RecyclerView.ViewHolder> rows, int serverId) {
        for (RecyclerView.ViewHolder row : rows) {
            if (row instanceof ServerItemViewHolder && ((Server) ((ServerItemViewHolder) row).getChild()).getId() == serverId) {
                return row.itemView;
            }
        }
        throw new AssertionError("no row for server " + serverId);
    }

    @Test
    public void shadowsocksListIsGroupedAndATapPicksTheServer() {
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        PreferenceStore.getInstance(context).writeLastServerId(101);
        ServersActivity[] activity = new ServersActivity[1];
        List<RecyclerView.ViewHolder> rows = open(activity);
        assertEquals("[H:Free servers, -1, 101*, 102, H:VIP servers, 103]", describe(rows).toString());

        rowOf(rows, 102).performClick();

        assertEquals(102, PreferenceStore.getInstance(context).readLastServerId());
        assertNotNull(recorder.first(ServersActivity.ServerChangedEvent.class));
        assertTrue(activity[0].isFinishing());
    }

    @Test
    public void openVpnListAndTheAutoEntryStoresMinusOne() {
        PreferenceStore.getInstance(context).setVpnProtocol(1);
        PreferenceStore.getInstance(context).writeLastServerId(203);
        ServersActivity[] activity = new ServersActivity[1];
        List<RecyclerView.ViewHolder> rows = open(activity);
        assertEquals("[H:Free servers, -1, 201, 202, H:VIP servers, 203*]", describe(rows).toString());

        rowOf(rows, -1).performClick();

        assertEquals(-1, PreferenceStore.getInstance(context).readLastServerId());
        assertNotNull(recorder.first(ServersActivity.ServerChangedEvent.class));
        assertTrue(activity[0].isFinishing());
    }

    @Test
    public void withNoServersOnlyTheAutoEntryIsOffered() {
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        BackendServer.setServerList("20990101", new JsonArray(), new JsonArray());
        ServersActivity[] activity = new ServersActivity[1];
        List<RecyclerView.ViewHolder> rows = open(activity);
        assertEquals("[H:Free servers, -1*]", describe(rows).toString());
    }

    @Test
    public void withoutNetworkTheStoredListIsShown() throws Exception {
        PreferenceStore.getInstance(context).setVpnProtocol(0);
        ServersActivity[] activity = new ServersActivity[1];
        List<String> online = describe(open(activity));
        ScreensTestSupport.pointAtNothing();
        List<String> offline = describe(open(activity));
        assertEquals(online, offline);
    }
}
