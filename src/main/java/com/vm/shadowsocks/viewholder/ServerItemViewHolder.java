/*
 * Binds one server row in the expandable server list. The row shows the country name and flag, a
 * signal-level image, and a check mark and flag mask for the selected server. A VIP badge appears
 * through isVipAvailable. When App.isInitialized is set, the name text gains server id, host, IPs
 * and share state, and the signal is shown as a percentage.
 */
package com.vm.shadowsocks.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbenor.free.R;
import com.vm.shadowsocks.App;
import com.vm.shadowsocks.server.CountryInfo;
import com.vm.shadowsocks.server.Server;
import com.vm.shadowsocks.vip.VipHelper;

import java.util.Arrays;

public class ServerItemViewHolder extends com.bignerdranch.expandablerecyclerview.ChildViewHolder {

    private Context context;

    private RelativeLayout cardView;
    private ImageView flagImage;
    private ImageView flagMaskImage;
    private ImageView checkImage;
    private TextView nameText;
    private ImageView signalImage;
    private TextView signalText;
    private ImageView vipImage;

    public ServerItemViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        cardView = (RelativeLayout) itemView.findViewById(R.id.card_view);
        nameText = (TextView) itemView.findViewById(R.id.tv_name);
        flagImage = (ImageView) itemView.findViewById(R.id.flag);
        flagMaskImage = (ImageView) itemView.findViewById(R.id.flag_mask);
        signalImage = (ImageView) itemView.findViewById(R.id.signal_image);
        signalText = (TextView) itemView.findViewById(R.id.signal_text);
        vipImage = (ImageView) itemView.findViewById(R.id.vip_image);
        checkImage = (ImageView) itemView.findViewById(R.id.check);
    }

    private Context getContext() {
        return context;
    }

    /**
     * Returns true only for VIP servers while the gas level is below 25. For example, a level of
     * 30 hides the badge, and so does a non-VIP server at any level.
     */
    public static boolean isVipAvailable(Context context, Server profile) {
        return profile.isVip() && VipHelper.getInstance(context).getGasLevel() < 25;
    }

    public void bind(Server profile, int index, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        CountryInfo info = CountryInfo.fromCode(profile.getCountryCode());
        // For an unknown country code nothing is set, so a recycled row keeps whatever it showed
        // before.
        if (info != null) {
            nameText.setText(info.name);
            flagImage.setImageResource(info.flagResId);
            signalImage.setImageLevel(profile.getSignal());

            // The index stored as the tag lets the shared listeners tell rows apart.
            itemView.setTag(index);
            itemView.setOnClickListener(listener);
            itemView.setOnLongClickListener(longClickListener);
            checkImage.setVisibility(profile.isSelected() ? View.VISIBLE : View.GONE);
            flagMaskImage.setVisibility(profile.isSelected() ? View.VISIBLE : View.GONE);
            vipImage.setVisibility(isVipAvailable(getContext(), profile) ? View.VISIBLE : View.GONE);

            if (App.isInitialized) {
                // The whole IP array is preferred when present, formatted by Arrays.toString as
                // bracketed, comma-separated values, and the single IP is used otherwise.
                String ips = profile.getIps() != null ? Arrays.toString(profile.getIps()) : profile.getIp();

                nameText.setText(nameText.getText() + "\n" +profile.getId() +"/"+profile.getHost()+"/"+ ips + "\n" + (profile.isShare() ? "share" : ""));
                // The same signal value drives the image level and this text, so a signal of 80
                // reads as "80%".
                signalText.setText(profile.getSignal() + "%");
                signalText.setVisibility(View.VISIBLE);
            }
        }
    }
}
