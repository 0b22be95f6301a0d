/*
 * Shows a rate-the-app dialog with five tappable stars, an animated tap hint and close and
 * feedback buttons, and decides when it should appear. showIfNeeded reads the connection counter
 * kept by incrementConnectedCount, the VIP gas level, the time of the last showing and the
 * remaining traffic, then builds the dialog and calls show(). show() installs contentView in the
 * dialog window and then starts an animator chain: the stars fade in one by one, then a
 * hand-and-circle tap hint repeats until stopAnimation clears the looping flag. A star tap or any
 * dismissal stops the animation. Four or five stars open a URL and store a flag that blocks later
 * showings; fewer stars reveal the feedback button.
 */
package com.vm.shadowsocks.ui.rating;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbenor.free.R;
import com.vm.shadowsocks.server.PreferenceStore;
import com.vm.shadowsocks.traffic.TrafficHelper;
import com.vm.shadowsocks.ui.HomeActivityDrawerView;
import com.vm.shadowsocks.vip.VipHelper;

import java.util.ArrayList;
import java.util.List;

import util.android.ToolboxLog;
import util.android.app.ActivityLauncher;
import util.android.ViewUtils;
import util.com.analytics.events.EventTracker;

public class RatingDialog {

    /**
     * Multiplier on the 300 ms hint steps and the 100 ms star fades; with 1, one hint cycle takes
     * its 500 ms start delay plus three 300 ms steps, 1400 ms in all.
     */
    int speed = 1;
    Activity activity;
    AlertDialog dialog;
    View contentView;
    TextView positiveButton;
    View adLayout;
    ImageView adImage;
    ImageView adIcon;
    TextView adTitle;
    TextView adBody;
    View closeButton;
    /**
     * Stars in the order they are added in the constructor; each star's tag is its index here, and
     * starClickListener reads that tag.
     */
    List<ImageView> stars;
    /**
     * Indexed by the tapped star: when star i is tapped, stars 0..i all show starImages.get(i).
     */
    List<Integer> starImages;
    ImageView circle;
    ImageView hand;
    /**
     * Outer set that plays the star intro and then the loop; kept so a new start or stopAnimation
     * can cancel it.
     */
    private AnimatorSet animator;
    /**
     * Checked each time the loop set ends to decide whether to restart it; stopAnimation sets it
     * to false and nothing sets it back.
     */
    private boolean looping = true;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The positive button only becomes visible after a tap on one of the first three
            // stars, so this path is the low-rating feedback route.
            if (positiveButton == view) {
                dialog.dismiss();
                HomeActivityDrawerView.sendFeedback(getContext());
                EventTracker.track(getContext(), "V2_homepage_rate_feedback");
                if (keyListener != null) {
                    // The listener is called with BUTTON_POSITIVE in the key-code slot and a null
                    // event, so it must not read the event.
                    keyListener.onKey(dialog, DialogInterface.BUTTON_POSITIVE, null);
                }
            } else if (adLayout == view) {
                ActivityLauncher.openUrl(getContext(), R.string.url_top_cleaner);
            } else if (closeButton == view) {
                dialog.dismiss();
                EventTracker.track(getContext(), "V2_homepage_close");
            }

        }
    };
    /**
     * Close, outside taps, the positive button and high star ratings all dismiss the dialog, so
     * every one of them stops the animation through this listener.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            stopAnimation();
        }
    };

    public RatingDialog(Activity activity) {
        this.activity = activity;
        // The dialog is created empty; its window only receives contentView in show().
        this.dialog = new AlertDialog.Builder(activity).create();
        this.contentView = LayoutInflater.from(activity).inflate(R.layout.rating_dialog, null);
        positiveButton = (TextView) this.contentView.findViewById(R.id.positive);
        // Kept hidden until a rating of one to three stars is tapped.
        positiveButton.setVisibility(View.INVISIBLE);
        positiveButton.setOnClickListener(clickListener);
        adLayout = this.contentView.findViewById(R.id.ad_layout);
        adImage = (ImageView) this.contentView.findViewById(R.id.ad_image);
        adIcon = (ImageView) this.contentView.findViewById(R.id.ad_icon);
        adTitle = (TextView) this.contentView.findViewById(R.id.ad_title);
        adBody = (TextView) this.contentView.findViewById(R.id.ad_body);
        closeButton = this.contentView.findViewById(R.id.close);
        closeButton.setOnClickListener(clickListener);
        stars = new ArrayList<>();
        stars.add((ImageView) this.contentView.findViewById(R.id.star_1));
        stars.add((ImageView) this.contentView.findViewById(R.id.star_2));
        stars.add((ImageView) this.contentView.findViewById(R.id.star_3));
        stars.add((ImageView) this.contentView.findViewById(R.id.star_4));
        stars.add((ImageView) this.contentView.findViewById(R.id.star_5));
        starImages = new ArrayList<>();
        starImages.add(R.drawable.rating_stars_1);
        starImages.add(R.drawable.rating_stars_2);
        starImages.add(R.drawable.rating_stars_3);
        starImages.add(R.drawable.rating_stars_5);
        starImages.add(R.drawable.rating_stars_5);
        for (int i = 0; i < stars.size(); i++) {
            // The tag is the star's list index (0 to 4), which starClickListener uses to decide
            // how many stars to light.
            stars.get(i).setTag(i);
            stars.get(i).setOnClickListener(starClickListener);
        }
        circle = (ImageView) this.contentView.findViewById(R.id.circle);
        // Circle and hand start fully transparent; the hint loop fades them in, so they stay
        // hidden during the star intro.
        circle.setAlpha(0.0f);
        hand = (ImageView) this.contentView.findViewById(R.id.hand);
        hand.setAlpha(0.0f);
    }

    /**
     * Returns the shown dialog, or null when it is not shown. With gas level 100 it shows only
     * when the count is exactly 2. Otherwise the count must be at least 2, more than 15 days must
     * have passed since the last showing, and the traffic test must pass. In every case a stored
     * star click of four or more blocks it.
     */
    public static RatingDialog showIfNeeded(Activity activity) {
        ToolboxLog.info("RatingDialog", "RATE::checkShow");
        Context app = activity.getApplicationContext();
        ToolboxLog.info("RatingDialog", "RATE::checkShow, Count=" + getConnectedCount(app));
        boolean show;
        if (100 == VipHelper.getInstance(app).getGasLevel()) {
            // Exact equality means that on this path the dialog appears only while the counter is
            // at 2; a count of 3 or more never qualifies.
            show = getConnectedCount(app) == 2;
        } else {
            show = getConnectedCount(app) >= 2;
            if (show) {
                // The later checks run only when the earlier one passed, so the traffic helper is
                // not queried when the count or time test fails.
                boolean overTime = isOverTime(app);
                ToolboxLog.info("RatingDialog", "RATE::checkShow, overTime=" + overTime);
                show = overTime;
                if (show) {
                    boolean overTraffic = isOverTraffic(app);
                    ToolboxLog.info("RatingDialog", "RATE::checkShow, overTraffic=" + overTraffic);
                    show = overTraffic;
                }
            }
        }
        boolean clicked = PreferenceStore.getInstance(app).getBoolean("rating_dialog_clicked", false);
        ToolboxLog.info("RatingDialog", "RATE::checkShow, clicked=" + clicked);
        if (!clicked && show) {
            RatingDialog dialog = new RatingDialog(activity);
            dialog.show();
            // Storing the time of this showing restarts the 15-day window that isOverTime checks
            // on the non-100 path.
            PreferenceStore.getInstance(app).putLong("RatingDialog_rated_time", System.currentTimeMillis());
            ToolboxLog.info("RatingDialog", "RATE::checkShow, set showed");
            return dialog;
        }
        return null;
    }

    public static void incrementConnectedCount(Context context) {
        // Read-then-write increment; a count of 5 is stored as 6. The count starts at 0 when
        // nothing is stored.
        PreferenceStore.getInstance(context).putLong("HomeActivity_connected_count", getConnectedCount(context) + 1L);
    }

    public static long getConnectedCount(Context context) {
        return PreferenceStore.getInstance(context).getLong("HomeActivity_connected_count", 0L);
    }

    private static boolean isOverTime(Context context) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);
        // With no stored time the default 0 makes the difference equal to the current epoch time,
        // so a first check always passes the time test.
        long time = preferenceStore.getLong("RatingDialog_rated_time", 0L);
        // more than 15 days since the dialog was last shown
        return (System.currentTimeMillis() - time) > 15 * 24 * 60 * 60 * 1000L;
    }

    private static boolean isOverTraffic(Context context) {
        TrafficHelper trafficHelper = TrafficHelper.getInstance(context);
        long remaining = trafficHelper.getRemainingTraffic();
        // thousandMb is 1,048,576,000 and the limit is 314,572,800, so the test is true when
        // remaining is below 734,003,200 (700 * 1024 * 1024), or above thousandMb, where the
        // difference turns negative and the test fails.
        long thousandMb = 1000 * 1024 * 1024L;
        ToolboxLog.info("RatingDialog", String.format("RATE::isOverTraffic, %s - %s = %s > %s", thousandMb, remaining, thousandMb - remaining, 300 * 1024 * 1024L));
        return (thousandMb - remaining) > (300 * 1024 * 1024L);
    }

    private void startAnimation() {
        // Both child sets are built fresh on each call, so their listeners act on the current
        // views.
        AnimatorSet starAnimator = createStarAnimation();
        AnimatorSet loopAnimator = createLoopAnimation();
        // A previous outer set is cancelled before it is replaced so two chains never drive the
        // same views.
        if (animator != null) {
            animator.cancel();
        }
        animator = new AnimatorSet();
        // The loop set starts only after the whole star intro, including its 500 ms lead-in, has
        // ended.
        animator.playSequentially(starAnimator, loopAnimator);
        animator.start();
    }

    private AnimatorSet createLoopAnimation() {
        ValueAnimator circleAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        circleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                circle.setAlpha((Float) valueAnimator.getAnimatedValue());
            }
        });
        // The hand moves up 50 pixels while the circle fades in, which reads as a press on the
        // stars.
        ValueAnimator handAnimator = ValueAnimator.ofFloat(0.0f, -50.0f);
        handAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                hand.setTranslationY((Float) valueAnimator.getAnimatedValue());
            }
        });
        AnimatorSet touchAnimator = new AnimatorSet();
        touchAnimator.playTogether(circleAnimator, handAnimator);
        touchAnimator.setDuration(300 * speed);
        touchAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // At the start of each cycle the hand becomes opaque and every star is reset to
                // the empty image, so the intro's full stars disappear when the hint begins.
                hand.setAlpha(1.0f);
                for (int i = 0; i < stars.size(); i++) {
                    stars.get(i).setImageResource(R.drawable.rating_stars_0);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                ToolboxLog.info("RatingDialog", "ANI::onAnimationRepeat");
            }
        });

        // After the press the circle grows to twice its size while fading to transparent over the
        // same 300 ms.
        ValueAnimator backCircleScaleAnimator = ValueAnimator.ofFloat(1.0f, 2.0f);
        backCircleScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ToolboxLog.info("RatingDialog", "ANI::onAnimationUpdate");
                circle.setScaleX((Float) valueAnimator.getAnimatedValue());
                circle.setScaleY((Float) valueAnimator.getAnimatedValue());
            }
        });
        ValueAnimator backCircleAlphaAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        backCircleAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ToolboxLog.info("RatingDialog", "ANI::onAnimationUpdate");
                circle.setAlpha((Float) valueAnimator.getAnimatedValue());
            }
        });
        AnimatorSet circleAnimatorSet = new AnimatorSet();
        circleAnimatorSet.playTogether(backCircleScaleAnimator, backCircleAlphaAnimator);
        circleAnimatorSet.setDuration(300 * speed);
        circleAnimatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Scale is reset so the next cycle's fade-in starts with the circle at normal
                // size.
                circle.setScaleX(1.0f);
                circle.setScaleY(1.0f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                ToolboxLog.info("RatingDialog", "ANI::onAnimationRepeat");
            }
        });
        // Returns the hand from -50 to 0 so the next cycle starts from the rest position.
        ValueAnimator backHandAnimator = ValueAnimator.ofFloat(-50.0f, 0.0f);
        backHandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ToolboxLog.info("RatingDialog", "ANI::onAnimationUpdate");
                hand.setTranslationY((Float) valueAnimator.getAnimatedValue());
            }
        });
        AnimatorSet handAnimatorSet = new AnimatorSet();
        handAnimatorSet.play(backHandAnimator);
        handAnimatorSet.setDuration(300 * speed);

        final AnimatorSet loopAnimatorSet = new AnimatorSet();
        loopAnimatorSet.playSequentially(touchAnimator, circleAnimatorSet, handAnimatorSet);
        // The start delay applies on every restart, so each cycle begins with a 500 ms pause.
        loopAnimatorSet.setStartDelay(500);
        loopAnimatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Looping works by restarting the set from its own end callback; cancel() also
                // runs onAnimationEnd, which is why stopAnimation clears looping before it
                // cancels.
                if (looping) {
                    loopAnimatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                ToolboxLog.info("RatingDialog", "ANI::onAnimationRepeat");
                circle.setAlpha(0.0f);
            }
        });
        return loopAnimatorSet;
    }

    private AnimatorSet createStarAnimation() {
        List<Animator> starAnimators = new ArrayList<>();
        // The 500 ms lead-in runs first; its end callback calls prepareAnimation, so the stars
        // change to full and transparent just before their fades begin.
        AnimatorSet delayAnimatorSet = createDelayAnimation(500);
        delayAnimatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                prepareAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                ToolboxLog.info("RatingDialog", "ANI::onAnimationRepeat");
            }
        });
        starAnimators.add(delayAnimatorSet);
        // One 100 ms fade per star, played one after another, so with speed 1 all five stars
        // appear over 500 ms after the lead-in.
        for (int i = 0; i < stars.size(); i++) {
            final int index = i;
            ValueAnimator singleStarAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            singleStarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    ToolboxLog.info("RatingDialog", "ANI::onAnimationUpdate");
                    stars.get(index).setAlpha((Float) valueAnimator.getAnimatedValue());
                }
            });
            singleStarAnimator.setDuration(100 * speed);
            starAnimators.add(singleStarAnimator);
        }
        AnimatorSet starAnimatorSet = new AnimatorSet();
        starAnimatorSet.playSequentially(starAnimators);
        starAnimatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                ToolboxLog.info("RatingDialog", "ANI::onAnimationRepeat");
            }
        });
        return starAnimatorSet;
    }

    private void prepareAnimation() {
        ToolboxLog.info("RatingDialog", "ANI::onAnimatorPre");
        for (int i = 0; i < stars.size(); i++) {
            // Stars are given the full image and then made transparent, so the fades that follow
            // reveal filled stars.
            stars.get(i).setImageResource(R.drawable.rating_stars_5);
            stars.get(i).setAlpha(0.0f);
        }
        circle.setAlpha(0.0f);
        hand.setAlpha(0.0f);
    }

    private void stopAnimation() {
        // Cleared before cancelling so the loop set's end callback, which runs on cancel, does not
        // restart it.
        looping = false;
        if (animator != null) {
            animator.cancel();
            // Children are cancelled one by one because the loop set restarts itself after the
            // outer set has ended, and cancelling only the finished outer set would not reach it.
            ArrayList<Animator> list = animator.getChildAnimations();
            for (int i = 0; i < list.size(); i++) {
                list.get(i).cancel();
            }
        }
        // Hides the hint for good, because neither startAnimation nor the loop makes these views
        // visible again; the stars are left opaque and empty, ready for a tap.
        circle.setVisibility(View.INVISIBLE);
        hand.setVisibility(View.INVISIBLE);
        for (int i = 0; i < stars.size(); i++) {
            stars.get(i).setAlpha(1.0f);
            stars.get(i).setImageResource(R.drawable.rating_stars_0);
        }
    }

    // an animator that changes nothing and only takes up the given time
    AnimatorSet createDelayAnimation(long delay) {
        AnimatorSet set = new AnimatorSet();
        // Start and end values are both -1 and no update listener is attached, so only the
        // duration has an effect.
        ValueAnimator delayAnimator = ValueAnimator.ofFloat(-1.0f, -1.0f);
        delayAnimator.setDuration(delay);
        set.play(delayAnimator);
        return set;
    }

    Context getContext() {
        return activity.getApplicationContext();
    }

    DialogInterface.OnKeyListener keyListener;
    private final View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stars carry their list index as tag; a view with no tag does nothing.
            Integer index = (Integer) view.getTag();
            if (index != null) {
                // stop the running animation
                stopAnimation();
                // For example, tapping the third star (index 2) stops the hint, sets stars 0 to 2
                // to rating_stars_3 and stars 3 and 4 to empty, then shows the feedback button.
                for (int i = 0; i < stars.size(); i++) {
                    if (i <= index) {
                        stars.get(i).setImageResource(starImages.get(index));
                    } else {
                        stars.get(i).setImageResource(R.drawable.rating_stars_0);
                    }
                }
                // Index 3 or 4 means four or five stars: the dialog closes, the URL opens and the
                // stored clicked flag makes showIfNeeded return null from then on.
                if (index >= 3) {
                    dialog.dismiss();
                    positiveButton.setVisibility(View.INVISIBLE);
                    ActivityLauncher.openUrl(activity.getApplicationContext(), R.string.url_top_vpn);
                    PreferenceStore.getInstance(activity.getApplicationContext()).putBoolean("rating_dialog_clicked", true);
                    ToolboxLog.info("RatingDialog", "RATE::checkShow, set clicked");
                } else {
                    positiveButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public void show() {
        // dismiss() sets activity to null, so show() called after dismiss() returns without doing
        // anything.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog.show();
        // The background and content view are set after dialog.show(), because an AlertDialog
        // installs its own layout the first time it is shown and would replace content set
        // earlier.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(dismissListener);
        // Starting the chain through ViewUtils.runAfterLayout on contentView ties the animation to
        // that view's layout instead of starting it while the dialog is still being shown.
        ViewUtils.runAfterLayout(contentView, new Runnable() {
            @Override
            public void run() {
                startAnimation();
            }
        });
        EventTracker.track(getContext(), "V2_homepage_rate");
    }

    public void dismiss() {
        // Dismissal also runs dismissListener, so stopAnimation runs twice here; it is repeatable
        // because it only cancels and resets views.
        dialog.dismiss();
        stopAnimation();
        activity = null;
    }
}
