/*
 * Restyles the title view that the framework creates for a preference category header. The
 * parent's view is reused as a TextView, or a fresh TextView is built if that fails. App colours,
 * the default typeface, a height, padding and a pixel text size are then applied from resources.
 */
package util.android.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbenor.free.R;

import util.android.ViewUtils;

public class ColorfulPreferenceCategory extends PreferenceCategory {

	private TextView titleView;
	public ColorfulPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	public ColorfulPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public ColorfulPreferenceCategory(Context context) {
		super(context);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		titleView=null;
		try {
			// The cast throws if the parent's view is not a TextView, and the catch then falls
			// back to a new, unstyled TextView.
			titleView = (TextView) super.onCreateView(parent);
		} catch (Exception e) {
			titleView = new TextView( parent.getContext());
		}
		// Any failed resource lookup stops the styling part way through; the view is still
		// returned with whatever styling was applied before the failure.
		try {
			
			titleView.setBackgroundColor(getContext().getResources().getColor(R.color.common_bg)); 
			titleView.setTextColor( getContext().getResources().getColor(R.color.home_button_text_grey));
			titleView.setTypeface(Typeface.DEFAULT);
			titleView.setGravity(Gravity.NO_GRAVITY);  
			int preference_category_height = (int) getContext().getResources() .getDimension(R.dimen.setting_category_height_dimen);
			int preference_category_size = (int) getContext().getResources() .getDimension(R.dimen.setting_category_size_dimen);
			int preference_category_padding_left = (int) getContext()
					.getResources().getDimension(
							R.dimen.setting_category_padding_left);
			int preference_category_padding_top = (int) getContext()
					.getResources().getDimension(
							R.dimen.setting_category_padding_top);
			titleView.setHeight(preference_category_height); // getDimension is already in px
			// Left and right padding both take the left-padding dimension, while top padding is a
			// fixed 16dp converted to pixels by ViewUtils.
			titleView.setPadding(preference_category_padding_left, //left
					ViewUtils.dpToPx(getContext(),16.0F),//top
					preference_category_padding_left,//right
					0);//bottom
			// COMPLEX_UNIT_PX stops the pixel value from getDimension from being scaled a second
			// time, as the default sp unit would.
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, preference_category_size);  
		} catch (Exception e) {
			e.printStackTrace();
		}
		return titleView;
    }
}
