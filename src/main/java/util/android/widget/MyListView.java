/*
 * ListView that measures itself to the full height of all its items. It also catches any Throwable
 * thrown by the parent's accessibility, measuring and touch handling, logs it under a fixed tag,
 * and carries on instead of crashing. Each override only wraps the matching parent call.
 */
package util.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

public class MyListView extends ListView {
	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyListView(Context context) {
		super(context);
	}
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		// Errors as well as exceptions are caught and dropped here. The event keeps whatever the
		// parent filled in before it failed.
		try {
			super.onInitializeAccessibilityEvent(event);
		} catch (Throwable x){
			Log.i(TAG,"CR::onInitializeAccessibilityEvent "+x);
			x.printStackTrace();
		}
	}
	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		try {
			super.onInitializeAccessibilityNodeInfo(info);
		} catch (Throwable x){
			Log.i(TAG,"CR::onInitializeAccessibilityNodeInfo "+x);
			x.printStackTrace();
		}
	}
	@Override
	public void onInitializeAccessibilityNodeInfoForItem(View view,
			int position, AccessibilityNodeInfo info) {
		try {
			super.onInitializeAccessibilityNodeInfoForItem(view, position, info);
		} catch (Throwable x){
			Log.i(TAG,"CR::onInitializeAccessibilityNodeInfoForItem "+x);
			x.printStackTrace();
		}
	}
	
    /**
     * Integer.MAX_VALUE >> 2 is used because the top two bits of a MeasureSpec hold the mode. An
     * AT_MOST spec of that size lets the list report the combined height of every row.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // measure at full content height, ignoring the given height spec
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        try {
        	super.onMeasure(widthMeasureSpec, expandSpec);
        } catch (Throwable e) {
			e.printStackTrace();
        }
    }

	private static final String TAG = "MyListView";
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If the parent throws, the method returns false and the event is reported as unhandled.
		boolean result=false;
		try {
			result=super.onTouchEvent(ev);
		} catch (Throwable e){
			Log.i(TAG,"CR::onTouchEvent "+e);
			e.printStackTrace();
		}
		return result;
	}
}
