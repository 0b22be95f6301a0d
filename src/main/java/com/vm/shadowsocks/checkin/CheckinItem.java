/*
 * Holds the views of one check-in slot, found by id under the given root. CheckinDialog writes the
 * order and digit text and sets the star and light state.
 */
package com.vm.shadowsocks.checkin;

import android.view.View;
import android.widget.TextView;

import com.pelbenor.free.R;

public class CheckinItem {
    View root;
    TextView orderView;
    TextView digitView;
    View unitView;
    View starView;
    View lightView;

    CheckinItem(View root) {
        this.root = root;
        digitView = root.findViewById(R.id.digit);
        lightView = root.findViewById(R.id.light);
        starView = root.findViewById(R.id.star);
        unitView = root.findViewById(R.id.unit);
        orderView = root.findViewById(R.id.order);
    }
}
