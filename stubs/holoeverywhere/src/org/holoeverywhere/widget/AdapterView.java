package org.holoeverywhere.widget;

import android.view.View;

/**
 * Stand-in for HoloEverywhere's AdapterView: only the selection listener type the app uses, so
 * that a HoloEverywhere Spinner can be handed to it as the parent.
 */
public interface AdapterView<T extends android.widget.Adapter> {

	/** Told when an item of the view is selected, or when the selection goes away. */
	public interface OnItemSelectedListener {

		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}
}
