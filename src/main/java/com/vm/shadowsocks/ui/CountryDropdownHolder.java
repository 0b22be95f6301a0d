/*
 * Wraps the home screen's country dropdown views. The constructor looks up the layout, arrow icon
 * and label under the given root and fills the label straight away. The three color setters each
 * switch the layout gradient and the arrow drawable together.
 */
package com.vm.shadowsocks.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbenor.free.R;
import com.vm.shadowsocks.db.ServerHelper;
import com.vm.shadowsocks.server.CountryInfo;

import util.android.RoundRectLayout;

class CountryDropdownHolder {
    View rootView;
    RoundRectLayout dropdownLayout;
    ImageView dropdownIcon;
    TextView countryText;

    CountryDropdownHolder(View rootView) {
        this.rootView = rootView;

        dropdownLayout = (RoundRectLayout) rootView.findViewById(R.id.dropdown_layout);
        dropdownIcon = (ImageView) rootView.findViewById(R.id.dropdown_icon);
        countryText = (TextView) rootView.findViewById(R.id.country_text);
        updateCountryText();
    }

    private Context getContext() {
        return rootView.getContext();
    }

    void updateCountryText() {
        // Looks up the current server through ServerHelper, maps its country code to a
        // CountryInfo, and shows that entry's name. The label changes only when this method runs,
        // so callers must call it again after the server changes.
        String countryCode = ServerHelper.loadCurrentServer(getContext(), false).getCountryCode();
        CountryInfo countryInfo = CountryInfo.fromCode(countryCode);
        countryText.setText(countryInfo.name);
    }

    /**
     * Each color setter changes the gradient and the icon as a pair, so the two always match.
     */
    void setGreenIcon() {
        dropdownLayout.useGreenGradient();
        dropdownIcon.setImageResource(R.drawable.home_dropdown_green);
    }

    void setBlueIcon() {
        dropdownLayout.useBlueGradient();
        dropdownIcon.setImageResource(R.drawable.home_dropdown_blue);
    }

    void setRedIcon() {
        dropdownLayout.useRedGradient();
        dropdownIcon.setImageResource(R.drawable.home_dropdown_red);
    }
}
