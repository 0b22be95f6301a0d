/*
 * Holds a parent row of the expandable list that binds no data.
 */
package com.vm.shadowsocks.viewholder;

import android.view.View;

public class PlaceholderViewHolder extends com.bignerdranch.expandablerecyclerview.ParentViewHolder {

    public PlaceholderViewHolder(View itemView) {
        super(itemView);
    }
}
