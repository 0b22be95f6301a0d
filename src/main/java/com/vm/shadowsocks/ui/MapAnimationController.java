/*
 * Drives two ripple effects on the home map. While searching, a ValueAnimator scales and fades a
 * connecting ripple; once connected, a RippleBackground is shown. The ripple container is placed
 * over the map by percentage coordinates from CountryInfo, which needs the map image's measured
 * size. For that reason the constructor defers the first placement until after layout.
 */
package com.vm.shadowsocks.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelbenor.free.R;
import com.vm.shadowsocks.server.CountryInfo;

import com.skyfishjy.library.RippleBackground;

import util.android.ToolboxLog;
import util.android.ViewUtils;

public class MapAnimationController {
    private View root;
    private ImageView mapImage;
    private RelativeLayout rippleLayout;
    private ValueAnimator connectingAnimator;
    private RippleBackground mapRipple;
    private ImageView connectingRipple;
    /**
     * Map size in pixels, zero until the post-layout callback runs. A setRipplePosition call
     * before then puts the ripple at the top-left corner.
     */
    private int mapWidth;
    private int mapHeight;

    @SuppressLint("WrongViewCast")
    MapAnimationController(View root) {
        this.root = root;
        mapImage = (ImageView) root.findViewById(R.id.map_image);
        rippleLayout = (RelativeLayout) root.findViewById(R.id.ripple_layout);
        connectingRipple = (ImageView) root.findViewById(R.id.map_connecting_ripple);
        mapRipple = (RippleBackground) root.findViewById(R.id.map_ripple);
        mapRipple.setVisibility(View.GONE);

        // 背景图片加载后才能获取宽高
        ViewUtils.runAfterLayout(this.root, new Runnable() {
            @Override
            public void run() {
                mapWidth = mapImage.getWidth();
                mapHeight = mapImage.getHeight();

                setCountryPosition("US"); // 初始化时默认显示美国的波纹

            }
        });
    }

    public View getMapView() {
        return root;
    }

    public void setCountryPosition(String countryCode) {
        CountryInfo countryInfo = CountryInfo.fromCode(countryCode);
        // An unknown code, where fromCode returns null, leaves the ripple where it is.
        if( countryInfo != null ) {
            setRipplePosition(countryInfo.mapX, countryInfo.mapY);
        }
    }

    public void setRipplePosition(int x, int y) {
        // Turns percentages into pixel margins using integer math. For a 1080-px-wide map and
        // x=25: 1080*25/100 = 270. Multiplying first keeps precision that x/100 would truncate to
        // 0.
        x = mapWidth * x / 100;
        y = mapHeight * y / 100;
        ViewUtils.setMargins(rippleLayout, x, y, 0, 0);
    }

    public void startSearching() {
        ToolboxLog.info("TAG", "ANI::startConnectingAnimator, mConnectingRipple=" + connectingRipple.getVisibility());
        // Ends any previous animator, so two animators never drive the same ripple.
        if( this.connectingAnimator != null ) {
            this.connectingAnimator.end();
        }
        mapRipple.stopRippleAnimation(); // 先取消ripple
        mapRipple.setVisibility(View.GONE);

        connectingRipple.setVisibility(View.VISIBLE);
        // Each second the scale grows from 0.2 to 1 while alpha falls from 0.8 to 0. This repeats
        // until stopSearching.
        this.connectingAnimator = ValueAnimator.ofFloat(0.2f, 1f);
        this.connectingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        this.connectingAnimator.setDuration(1000);
        this.connectingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue(); // 0.2-1.0
                connectingRipple.setScaleX(progress);
                connectingRipple.setScaleY(progress);
                connectingRipple.setAlpha(1 - progress);
            }
        });
        this.connectingAnimator.start();
    }

    public void stopSearching() {
        ToolboxLog.info("TAG", "ANI::stopConnectingAnimator");
        if( this.connectingAnimator != null ) {
            connectingRipple.setVisibility(View.GONE);
            // Removing the listeners first means end() pushes no final frame to the hidden ripple.
            this.connectingAnimator.removeAllUpdateListeners();
            this.connectingAnimator.end();
        }
    }

    public void startConnected() {
        if( mapRipple != null ) {
            mapRipple.setVisibility(View.VISIBLE);
            mapRipple.startRippleAnimation();
        }
    }

    public void stopConnected() {
        // Hides and stops the connected ripple, the reverse of startConnected.
        if( mapRipple != null ) {
            mapRipple.setVisibility(View.GONE);
            mapRipple.stopRippleAnimation();
        }
    }

}
