/*
 * Base activity for screens that use a Sherlock action bar. On creation it keeps the application
 * context, creates the shared `Constant.db` if it is missing, and tries to clear the image
 * loader's caches. `setActionBar` either styles and shows the bar with a red background, an icon
 * and a title, or hides it. The home item closes the activity, and each resume logs an app
 * activation before the normal resume runs.
 */
package com.bellera.android.base;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AppEventsLogger;
import com.bellera.android.R;
import com.bellera.android.database.BelleraDB;
import com.bellera.android.utils.Constant;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BaseActivity extends SherlockActivity implements IUi {

	protected String TAG = "BaseActivity";

	protected Context mContext;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclasses may replace this with the activity itself, as `MyDocumentDetailActivity` does
		// when it needs an `Activity`.
		mContext = getApplicationContext();

		// Setting a default db object
		if (Constant.db == null) {
			// Created only when nothing is shared yet, so every later activity reuses the first
			// instance.
			Constant.db = new BelleraDB(mContext);
		}

		// Trying to clean image caches
		try {
			// This runs on every `onCreate` of any subclass, so cached images never survive a new
			// screen; any failure is ignored by the empty catch.
			imageLoader.clearDiscCache();
			imageLoader.clearMemoryCache();
		} catch (Exception e) {
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// `setActionBar` enables the home button, so tapping the bar icon closes the screen.
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void findViews() {

	}

	@Override
	public void setActionBar(String heading, int resId, boolean requireHolo)
	{
		ActionBar actionBar = getSupportActionBar();	
		if (requireHolo)
		{
			actionBar.setHomeButtonEnabled(true);
			// The icon is clickable but no up arrow is drawn, so the icon from `resId` acts as the
			// back control.
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.title_bar_red)));
			actionBar.setIcon(getResources().getDrawable(resId));
			actionBar.setTitle(heading);
			actionBar.show();
		} else {
			actionBar.hide();
		}
	}

	@Override
	public void setActionBar(int resId, boolean requireHolo) {
	}

	@Override
	protected void onResume() {
		// Activation is logged before the superclass resume.
		AppEventsLogger.activateApp(mContext, "YOUR_FACEBOOK_APP_ID");
        super.onResume();
	}

}
