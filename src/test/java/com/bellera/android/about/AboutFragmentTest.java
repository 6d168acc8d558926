/*
 * Opens home as a signed-in user, selects the fourth navigation item and waits until the about
 * WebView has been given data. That data must equal the file stubs/backend/data/about.html read as
 * UTF-8.
 */
package com.bellera.android.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.bellera.android.AppTestCase;
import com.bellera.android.MainActivity;
import com.bellera.android.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The about page. */
public class AboutFragmentTest extends AppTestCase {

	@Test
	public void showsServerAboutHtml() throws Exception {
		signedInUser("about@x.com");
		final MainActivity main = start(MainActivity.class, new Intent());
		// Index 3 is the about section, the fourth tab.
		main.getSupportActionBar().setSelectedNavigationItem(3);
		// The WebView exists only once the fragment is attached, so it is null-checked before the
		// shadow cast.
		waitFor(() -> main.findViewById(R.id.webViewAbout) != null
				&& shadowOf((WebView) main.findViewById(R.id.webViewAbout)).getLastLoadData() != null);
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/backend/data/about.html")), "UTF-8"),
				shadowOf((WebView) main.findViewById(R.id.webViewAbout)).getLastLoadData().data);
	}
}
