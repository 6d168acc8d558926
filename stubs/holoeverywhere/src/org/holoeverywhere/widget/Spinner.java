package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SpinnerAdapter;

/**
 * Stand-in for HoloEverywhere's Spinner: the inflation constructors and a
 * setOnItemSelectedListener taking HoloEverywhere's listener, handing on to
 * android.widget.Spinner's own selection mechanism. setAdapter and setSelection are inherited.
 */
public class Spinner extends android.widget.Spinner implements
		org.holoeverywhere.widget.AdapterView<SpinnerAdapter> {

	public Spinner(Context context) {
		super(context);
	}

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Spinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Registers the listener with the android Spinner; each selection reaches it with this
	 * Spinner as the parent.
	 */
	public void setOnItemSelectedListener(
			final org.holoeverywhere.widget.AdapterView.OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view,
					int position, long id) {
				listener.onItemSelected(Spinner.this, view, position, id);
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
				listener.onNothingSelected(Spinner.this);
			}
		});
	}
}
