/*
 * Holds the toolbar's server menu views and plays an intro animation on the server icon. After a 1
 * s delay the icon grows to 1.3× while the ad badge fades out. The icon then spins two turns over
 * 1.5 s, then shrinks back as the badge fades in, for 2.1 s of motion. animatorSet holds only one
 * sequence, and replaying or stopping ends it first.
 */
package com.vm.shadowsocks.ui;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.pelbenor.free.R;

public class ToolbarViews {
    Toolbar toolbar;
    private View serverAd;

    private View menuServer;
    private View serverImage;

    private AnimatorSet animatorSet;

    ToolbarViews(View root) {
        // The root view itself must be the Toolbar, or this cast throws.
        this.toolbar = (Toolbar) root;

        menuServer = root.findViewById(R.id.menu_server);
        serverImage = root.findViewById(R.id.server_image);
        serverAd = root.findViewById(R.id.server_ad);
    }

	/**
     * 放大并旋转服务器图标，同时隐藏广告标记，之后恢复
     */
    void playIntroAnimation() {
    	// Finishes any earlier sequence so two sets never animate the icon at once.
    	if (animatorSet != null) {
    		animatorSet.end();
    		animatorSet = null;
    	}
    	
        ValueAnimator zoomInAnimator = ValueAnimator.ofFloat(1f, 1.3f);
        zoomInAnimator.setDuration(300);
        zoomInAnimator.setRepeatCount(0);
        zoomInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue(); // 1.0-1.3
                serverImage.setScaleX(progress);
                serverImage.setScaleY(progress);
			}
        });
        
        ValueAnimator fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f);
        fadeOutAnimator.setDuration(300);
        fadeOutAnimator.setRepeatCount(0);
        fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue(); // 1.0-0.0
                serverAd.setAlpha(progress);
			}
        });
        // Zoom and fade share 300 ms, so the badge is fully transparent exactly when the icon
        // reaches 1.3×.
        AnimatorSet zoomInAndFadeOutSet = new AnimatorSet();
        zoomInAndFadeOutSet.playTogether(zoomInAnimator, fadeOutAnimator);
        
        
        // 720 degrees is two full turns. Because it ends on a multiple of 360, the icon looks
        // unrotated afterwards, although its rotation property stays at 720.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 720f); //0-720
        animator.setDuration(1500);
        animator.setRepeatCount(0);
        // Eases the spin in and out over its 1500 ms.
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue(); // 0.0-720.0
                serverImage.setRotation(progress);
			}
        });
        AnimatorSet rotateSet = new AnimatorSet();
        rotateSet.playTogether(animator);

        
        // Mirrors the zoom-in, bringing the scale back from 1.3 to the resting 1.
        ValueAnimator zoomOutAnimator = ValueAnimator.ofFloat(1.3f, 1f); //zoomin反向
        zoomOutAnimator.setDuration(300);
        zoomOutAnimator.setRepeatCount(0);
        zoomOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue(); // 1.3-1
                serverImage.setScaleX(progress);
                serverImage.setScaleY(progress);
			}
        });
        
        // Mirrors the fade-out, restoring the badge to full opacity alongside the shrink.
        ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0f, 1f); //fadeout反向
        fadeInAnimator.setDuration(300);
        fadeInAnimator.setRepeatCount(0);
        fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue(); // 0-1.0
                serverAd.setAlpha(progress);
			}
        });
        AnimatorSet zoomOutAndFadeInSet = new AnimatorSet();
        zoomOutAndFadeInSet.playTogether(zoomOutAnimator, fadeInAnimator);
        
        animatorSet = new AnimatorSet();
        // The delay applies once, before the first phase, and not between phases.
        animatorSet.setStartDelay(1000);
        animatorSet.playSequentially(zoomInAndFadeOutSet, rotateSet, zoomOutAndFadeInSet);
        animatorSet.start();
    }

    /**
     * GONE, rather than INVISIBLE, also frees the menu's layout space.
     */
    void setMenuVisible(boolean visible) {
        menuServer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * end() instead of cancel() jumps the views to each phase's final values. That way the icon is
     * not left mid-zoom or the badge half-faded.
     */
    void stopAnimation() {
    	if (animatorSet != null) {
    		animatorSet.end();
    		animatorSet = null;
    	}
    }
}
