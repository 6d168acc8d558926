/*
 * Builds the tabbed home screen. onCreate makes sure Constant.db is set, puts the support action
 * bar into tab mode and adds one tab per section. Each tab gets a TabListener that holds one
 * fragment instance, created up front and kept for the activity's life. Selecting a tab swaps that
 * fragment into android.R.id.content through the transaction the action bar hands in. Constant.db
 * is set before the first tab is added, so it exists before the first fragment is shown.
 */
package com.bellera.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bellera.android.about.AboutFragment;
import com.bellera.android.database.BelleraDB;
import com.bellera.android.documents.DocumentFragment;
import com.bellera.android.myphotos.MyAlbumsFragment;
import com.bellera.android.myvideos.MyVideoAlbumFragment;
import com.bellera.android.utils.Constant;

/**
 * Home screen after sign-in: action bar tabs for photos, videos, documents and about, each showing
 * its fragment in the content area.
 */
public class MainActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is not a BaseActivity, so the shared database the fragments read is set up here.
		if (Constant.db == null) {
			Constant.db = BelleraDB.sharedDB(getApplicationContext());
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Adding the first tab selects it, which shows the photo albums.
		addTab(actionBar, getString(R.string.title_photos), new MyAlbumsFragment());
		addTab(actionBar, getString(R.string.title_videos), new MyVideoAlbumFragment());
		addTab(actionBar, getString(R.string.title_documents), new DocumentFragment());
		addTab(actionBar, getString(R.string.title_about), new AboutFragment());
	}

	/**
	 * Each tab keeps a single fragment object, so reselecting a section later shows that same
	 * instance again instead of a new one.
	 */
	private void addTab(ActionBar actionBar, String text, Fragment fragment) {
		ActionBar.Tab tab = actionBar.newTab();
		tab.setText(text);
		tab.setTabListener(new TabListener(fragment));
		actionBar.addTab(tab);
	}

	/**
	 * Puts its fragment in the content area when its tab is selected. The transaction comes from
	 * getSupportFragmentManager() and is committed by the action bar.
	 */
	private class TabListener implements ActionBar.TabListener {

		private Fragment fragment;

		public TabListener(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// replace removes whichever fragment was in the content area, so exactly one section
			// is on screen at a time.
			ft.replace(android.R.id.content, fragment);
		}

		/**
		 * Nothing to do here, because the next tab's replace already removes this fragment.
		 */
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		/**
		 * Reselecting the visible tab leaves its fragment as it is.
		 */
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
