/*
 * Binds one app entry to a row that shows the app's icon and a switch labelled with its name.
 * Clicking the row adds the app's package to the proxy set in AppProxyManager, or removes it. The
 * proxied flag is read from the manager when the row is bound and flipped locally on each click,
 * which keeps the switch and the manager in step.
 */
package com.vm.shadowsocks.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.pelbenor.free.R;
import com.vm.shadowsocks.core.AppInfo;
import com.vm.shadowsocks.core.AppProxyManager;

/**
 * Each entry in our list of apps is called a "holder".
 * It is just a wrapper for a View displaying the information and associated data.
 */
class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private AppInfo appInfo;
    private ImageView icon = (ImageView) itemView.findViewById(R.id.itemicon);
    private Switch toggle = (Switch) itemView.findViewById(R.id.itemcheck);
    private Boolean proxied = false;

    AppViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    void bind(AppInfo appinfo) {
        this.appInfo = appinfo;
        proxied = AppProxyManager.Instance.isAppProxy(appinfo.getPkgName());
        this.icon.setImageDrawable(appinfo.getAppIcon());
        this.toggle.setText(appinfo.getAppLabel());
        this.toggle.setChecked(proxied);
    }

    @Override
    public void onClick(View v) {
        // The branch follows the cached flag, not the switch. A recycled row bound to another app
        // therefore acts on the value that bind read for that app.
        if (proxied) {
            AppProxyManager.Instance.removeProxyApp(appInfo.getPkgName());
            toggle.setChecked(false);
        } else {
            AppProxyManager.Instance.addProxyApp(appInfo.getPkgName());
            toggle.setChecked(true);
        }
        proxied = !proxied;
    }
}
