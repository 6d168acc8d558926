/*
 * Covers the diary photo chooser, whose grid loads photos one page at a time as the user reaches
 * its end. Users and photos are seeded through backend API calls, and the page size is set through
 * the shared settings. The end of a scroll is simulated by handing the grid's own scroll listener
 * a throwaway GridView. The second test pauses background tasks and drops the network for one
 * scroll. This shows that a failed request or a repeated request does not move paging past a page.
 */
package com.bellera.android.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;
import com.bellera.android.utils.Base64;
import com.bellera.android.utils.Constant;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Choosing a diary photo. */
public class ChooseDiaryPhotoActivityTest extends AppTestCase {

	/**
	 * The last visible position is computed from the real adapter on every call, so repeated calls
	 * keep reporting the current end even after more rows arrive.
	 */
	private static void scrollToEnd(final GridView grid) {
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(grid, "mOnScrollListener");
		scroll.onScrollStateChanged(new GridView(grid.getContext()) {
			public int getLastVisiblePosition() {
				return grid.getAdapter().getCount() - 1;
			}
		}, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Signs in a new user whose one album holds three photos. */
	private static String userWithThreePhotos(String email) throws Exception {
		// Each upload is a separate API call with the same image bytes, so the album ends up with
		// exactly three photos.
		String user = signedInUser(email);
		String album = api("post/postCreatePhotoAlbum", "userid", user, "title", "Trip").getString("Albumid");
		String image = Base64.encode(Files.readAllBytes(Paths.get("stubs/backend/data/image.png")));
		for (int i = 0; i < 3; i++) {
			api("post/postUploadPhotos", "userid", user, "album_id", album, "image_type", "png", "image", image);
		}
		return user;
	}

	@Test
	public void pagesPhotosAndReturnsClickedOne() throws Exception {
		userWithThreePhotos("diary@x.com");
		// A page size of 2 over three photos gives a full first page and a one-row second page,
		// after which no third page should be requested.
		settings.setProperty("page_size", "2");
		try {
			final ChooseDiaryPhotoActivity choose = start(ChooseDiaryPhotoActivity.class, new Intent());
			final GridView grid = (GridView) choose.findViewById(R.id.grid_view);
			waitFor(() -> grid.getAdapter() != null && !choose.findViewById(R.id.loadingPanel).isShown());
			assertEquals(2, grid.getAdapter().getCount());
			scrollToEnd(grid);
			waitFor(() -> grid.getAdapter().getCount() == 3 && !choose.findViewById(R.id.loadingMorePanel).isShown());
			// With all 3 rows loaded and the last page short, this stop must not show the
			// loading-more panel.
			scrollToEnd(grid);
			assertEquals(View.GONE, choose.findViewById(R.id.loadingMorePanel).getVisibility());
			// Clicking row 2 must return RESULT_OK, store the adapter's own item object in
			// Constant.objDiaryPhoto, and finish the screen.
			grid.performItemClick(null, 2, 2);
			assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
			assertSame(grid.getAdapter().getItem(2), Constant.objDiaryPhoto);
			assertTrue(choose.isFinishing());
		} finally {
			settings.remove("page_size");
		}
	}

	@Test
	public void aFailedOrRepeatedScrollSkipsNoPage() throws Exception {
		String user = userWithThreePhotos("again@x.com");
		settings.setProperty("page_size", "1");
		try {
			// The expected second photo is read from the API before the screen opens, so the final
			// check compares photo ids against what the backend's page 2 holds.
			String second = api("get/getDiaryPhotos", "userid", user, "page", "2").getJSONArray("data").getJSONObject(0).getString("photo_id");
			final ChooseDiaryPhotoActivity choose = start(ChooseDiaryPhotoActivity.class, new Intent());
			final GridView grid = (GridView) choose.findViewById(R.id.grid_view);
			waitFor(() -> grid.getAdapter() != null && !choose.findViewById(R.id.loadingPanel).isShown());
			// From here on, async tasks queue on a paused executor and run only when runAll is
			// called. This lets the test line up a failed request followed by two overlapping
			// ones.
			PausedExecutorService tasks = new PausedExecutorService();
			ShadowPausedAsyncTask.overrideExecutor(tasks);
			ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = manager.getActiveNetworkInfo();
			// The scroll happens with no active network, and the network is restored before the
			// queued tasks run.
			shadowOf(manager).setActiveNetworkInfo(null);
			scrollToEnd(grid);
			shadowOf(manager).setActiveNetworkInfo(network);
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			// Two stops at the end arrive before any task runs; only one page may be added,
			// leaving 2 rows whose second is page 2's photo.
			scrollToEnd(grid);
			scrollToEnd(grid);
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, grid.getAdapter().getCount());
			assertEquals(second, ((JSONObject) grid.getAdapter().getItem(1)).getString("photo_id"));
		} finally {
			settings.remove("page_size");
		}
	}
}
