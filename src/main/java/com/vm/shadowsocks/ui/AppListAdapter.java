/*
 * Shows each entry of the shared list AppProxyManager.Instance.mlistAppInfo as one row in a
 * RecyclerView. Each row is inflated from one item layout, and AppViewHolder.bind fills it from
 * the entry at its position. The same list gives the row count and the app label used as the
 * fast-scroll section title, and it is read fresh on every call.
 */
package com.vm.shadowsocks.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.pelbenor.free.R;
import com.vm.shadowsocks.core.AppProxyManager;

/**
 * This is the adapter for the list of apps.
 */
class AppListAdapter extends RecyclerView.Adapter implements SectionTitleProvider
{

    public AppViewHolder createHolder(ViewGroup parent, int viewType)
    {
        return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_apps_item, parent, false));
    }

    @Override
    public String getSectionTitle(int position) {
        // The position indexes the same list that getItemCount measures, so it has to be below
        // that size.
        return AppProxyManager.Instance.mlistAppInfo.get(position).getAppLabel();
    }

    public void bindHolder(AppViewHolder holder, int position) {
        holder.bind(AppProxyManager.Instance.mlistAppInfo.get(position));
    }

    @Override
    public int getItemCount() {
        return AppProxyManager.Instance.mlistAppInfo.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
