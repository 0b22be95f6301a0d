/*
 * ScrollView that first records the sizes from the incoming specs as its measured dimensions, then
 * lets ScrollView measure normally, which overwrites them. Any Throwable raised while measuring is
 * printed and swallowed.
 */
package util.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    try{ 
	        // This early call leaves a measured size in place if super.onMeasure throws.
	        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    } catch(Throwable x){
	    	x.printStackTrace();
	    }

	    }
	private static final String TAG = "MyScrollView";
	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public MyScrollView(Context context) {
		super(context);
	}
}
