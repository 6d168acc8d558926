package com.bellera.android.base;

/**
 * Contract for screens that look up their views and configure the action bar.
 */
public interface IUi {

	/**
	 * Method to find views by id
	 */
	public void findViews();

	/**
	 * Method to set custom view in action bar
	 */	
	public void setActionBar(String heading, int resId, boolean requireHolo);

	/**
	 * Method to set custom view in action bar
	 */	
	public void setActionBar(int resId, boolean requireHolo);

}
