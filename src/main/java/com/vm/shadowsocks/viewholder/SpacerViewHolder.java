package com.vm.shadowsocks.viewholder;

import android.view.View;

public class SpacerViewHolder extends util.com.bignerdranch.expandablerecyclerview.c {

    public SpacerViewHolder(View itemView) {
        super(itemView);
    }
}
