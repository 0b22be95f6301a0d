package util.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * View helpers: run after layout, empty a container, dp to px, margins.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /** Runs the action once the view has been laid out (at once if it already is). */
    public static void runAfterLayout(final View view, final Runnable action) {
        // isLaidOut() needs API 19.
        if (view.isLaidOut()) {
            action.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first, so the action runs once however many layouts follow.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.run();
            }
        });
    }

    /** Removes every child of the container (e.g. a banner ad); does nothing for null. */
    public static void release(ViewGroup container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25 + 0.5, which becomes 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Other kinds of layout params, or none, leave the view unchanged.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }
}
