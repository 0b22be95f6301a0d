package com.vm.shadowsocks.viewholder;

import android.view.View;

public class PlaceholderViewHolder extends util.com.bignerdranch.expandablerecyclerview.c {

    public PlaceholderViewHolder(View itemView) {
        super(itemView);
    }
}
