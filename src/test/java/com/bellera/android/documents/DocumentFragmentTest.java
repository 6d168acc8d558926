/*
 * Drives the documents list inside MainActivity and checks its paging. A helper signs a user in,
 * selects the navigation item at index 2, and waits until the list exists and its loading panel is
 * hidden. Tests shrink the page size through the shared settings so paging shows up with only a
 * few rows. They fake the end of a scroll by calling the list's own scroll listener directly.
 * Every settings change is undone in a finally block, so later tests see the defaults again.
 */
package com.bellera.android.documents;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellera.android.AppTestCase;
import com.bellera.android.MainActivity;
import com.bellera.android.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The paged documents list. */
public class DocumentFragmentTest extends AppTestCase {

	/**
	 * The wait checks both conditions because the list view can exist before its first page has
	 * arrived.
	 */
	static ListView documents(String email) throws Exception {
		signedInUser(email);
		MainActivity main = start(MainActivity.class, new Intent());
		main.getSupportActionBar().setSelectedNavigationItem(2);
		waitFor(() -> main.findViewById(R.id.list_view) != null && !main.findViewById(R.id.loadingPanel).isShown());
		return (ListView) main.findViewById(R.id.list_view);
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading an on-screen child, so the title
	 * can be read even for rows that are not laid out.
	 */
	static String name(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txtMyDiaryTitle)).getText().toString();
	}

	/** Stops scrolling with the given row the last one visible. */
	static void scrollEndsAt(ListView list, final int lastVisible) {
		// Reads the listener the fragment installed through a private field of AbsListView. It
		// then passes that listener a throwaway ListView whose last visible position is fixed, so
		// the paging check sees the requested row without any real scrolling.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(new ListView(list.getContext()) {
			public int getLastVisiblePosition() {
				return lastVisible;
			}
		}, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void listsFirstPageAndLoadsNextAtEnd() throws Exception {
		settings.setProperty("page_size", "4");
		try {
			final ListView list = documents("doc@x.com");
			assertEquals(4, list.getAdapter().getCount());
			assertEquals("Welcome guide", name(list, 0));
			final View loadingMore = list.getRootView().findViewById(R.id.loadingMorePanel);
			// A second stop at the end while page 2 loads skips no page.
			scrollEndsAt(list, 3);
			// Both stops arrive before the first load finishes; with 4 rows per page, the count
			// must settle at 8, not 12.
			scrollEndsAt(list, 3);
			waitFor(() -> list.getAdapter().getCount() == 8 && !loadingMore.isShown());
			// Row 7 is the last of two pages of 4, so this stop asks for page 3, which brings the
			// count to 12.
			scrollEndsAt(list, 7);
			waitFor(() -> list.getAdapter().getCount() == 12 && !loadingMore.isShown());
			assertEquals("Video upload help", name(list, 4));
			assertEquals("Release notes", name(list, 11));
			// Page 3 is the last: the end of the list asks for no more.
			scrollEndsAt(list, 11);
			assertEquals(View.GONE, loadingMore.getVisibility());
		} finally {
			settings.remove("page_size");
		}
	}

	@Test
	public void noDocumentsShowsEmptyView() throws Exception {
		// A temporary data folder holding an empty JSON array leaves the user with no documents at
		// all.
		File data = Files.createTempDirectory("data").toFile();
		Files.write(new File(data, "documents.json").toPath(), "[]".getBytes());
		settings.setProperty("data", data.getPath());
		settings.setProperty("page_size", "10");
		try {
			ListView list = documents("none@x.com");
			assertEquals(View.VISIBLE, list.getRootView().findViewById(R.id.emptyView).getVisibility());
		} finally {
			settings.remove("data");
			settings.remove("page_size");
		}
	}
}
