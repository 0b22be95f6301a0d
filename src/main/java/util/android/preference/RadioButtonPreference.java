/*
 * A CheckBoxPreference subclass with only the context-and-attributes constructor used when it is
 * inflated from preference XML. Binding is left wholly to the parent.
 */
package util.android.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

public class RadioButtonPreference extends CheckBoxPreference {
	public RadioButtonPreference(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
    protected void onBindView(View view) {
		super.onBindView(view);
	}
}
