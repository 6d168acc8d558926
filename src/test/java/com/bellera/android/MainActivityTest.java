/*
 * Opens home as a signed-in user and selects each of its four action bar tabs in turn. For each
 * tab it waits until the matching fragment is in the content frame and that fragment's loading
 * view is no longer visible.
 */
package com.bellera.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bellera.android.about.AboutFragment;
import com.bellera.android.documents.DocumentFragment;
import com.bellera.android.myphotos.MyAlbumsFragment;
import com.bellera.android.myvideos.MyVideoAlbumFragment;

import org.junit.Test;

/** Home with its four section tabs. */
public class MainActivityTest extends AppTestCase {

	@Test
	public void tabsSwitchTheSections() throws Exception {
		signedInUser("home@example.com");
		final MainActivity main = start(MainActivity.class, new Intent());
		assertEquals(4, main.getSupportActionBar().getTabCount());
		assertEquals(app().getString(R.string.title_about), main.getSupportActionBar().getTabAt(3).getText());
		final Class<?>[] sections = { MyAlbumsFragment.class, MyVideoAlbumFragment.class, DocumentFragment.class,
				AboutFragment.class };
		for (int i = 0; i < 4; i++) {
			final Class<?> section = sections[i];
			main.getSupportActionBar().getTabAt(i).select();
			waitFor(() -> {
				Fragment shown = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
				// Until the tab change is carried out, the old fragment, or one without a view
				// yet, may still be in the frame.
				if (!section.isInstance(shown) || shown.getView() == null) {
					return false;
				}
				// The about section marks loading with progressBar1 and the others with
				// loadingPanel; waiting for it lets each section finish loading before the next
				// tab is selected.
				int busy = section == AboutFragment.class ? R.id.progressBar1 : R.id.loadingPanel;
				return shown.getView().findViewById(busy).getVisibility() != View.VISIBLE;
			});
		}
	}
}
