/*
 * Holds a parent row of the expandable list that binds no data.
 */
package com.vm.shadowsocks.viewholder;

import android.view.View;

public class SpacerViewHolder extends com.bignerdranch.expandablerecyclerview.ParentViewHolder {

    public SpacerViewHolder(View itemView) {
        super(itemView);
    }
}
