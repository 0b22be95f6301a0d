/*
 * Binds a parent row in the expandable server list, showing the app entry's name.
 */
package com.vm.shadowsocks.viewholder;

import android.view.View;
import android.widget.TextView;

import com.pelbenor.free.R;
import com.vm.shadowsocks.server.AppEntry;

public class ServerHeaderViewHolder extends com.bignerdranch.expandablerecyclerview.ParentViewHolder {

    private TextView nameView;
    private View dividerView;

    public ServerHeaderViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        dividerView = itemView.findViewById(R.id.divider_view);
    }

    /**
     * The divider is always hidden, whatever the entry.
     */
    public void bind(AppEntry appEntry) {
        nameView.setText(appEntry.getName());
        dividerView.setVisibility(View.GONE);
    }
}
