/*
 * Builds albums whose videos are uploaded straight through the backend API, then checks
 * MyVideosActivity. Opening an album tile carries the album id and position, the grid lists the
 * album's videos in upload order, a click plays the chosen one by position, and the upload button
 * opens UploadVideoActivity for the same album. The second test checks that every page is loaded
 * and that an album without videos shows the empty view.
 */
package com.bellera.android.myvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.bellera.android.AppTestCase;
import com.bellera.android.MainActivity;
import com.bellera.android.R;

import org.json.JSONObject;
import org.junit.Test;

/** An album tile opens its videos; a click plays one; upload opens for that album. */
public class MyVideosActivityTest extends AppTestCase {

	private static String album(int videos) throws Exception {
		String user = signedInUser("m" + videos + "@b.com");
		String id = MyVideoAlbumFragmentTest.album(user, "Trip");
		for (int i = 1; i <= videos; i++) {
			// A single-part upload lets the backend complete the video on its first part, with the
			// caption taken from filename v1, v2 and so on.
			String token = api("post/upload_video", "userid", user, "album_id", id, "filename", "v" + i, "extension", "mp4", "total_parts", "1")
					.getString("part_token");
			api("post/upload_part", "part_token", token, "serialnumber", "1", "file", "AAAA");
		}
		return id;
	}

	private static GridView grid(MyVideosActivity a) throws Exception {
		// The grid is read only once the loading panel is gone, meaning the load has finished.
		waitFor(() -> a.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
		return (GridView) a.findViewById(R.id.grid_view);
	}

	@Test
	public void albumTileShowsItsVideos() throws Exception {
		String id = album(2);
		MainActivity home = MyVideoAlbumFragmentTest.videoTab();
		// Position 1 is the first real album, after the Add Album tile.
		MyVideoAlbumFragmentTest.grid(home).performItemClick(null, 1, 1);
		Intent open = nextActivity(home);
		// The album id travels as an int extra, so the backend's string id is parsed for the
		// comparison.
		assertEquals(Integer.parseInt(id), open.getIntExtra("albumId", 0));
		assertEquals(1, open.getIntExtra("selectedItemPosition", 0));

		MyVideosActivity a = start(MyVideosActivity.class, open);
		GridView grid = grid(a);
		assertEquals(2, grid.getCount());
		// Videos keep their upload order, so index 1 is caption v2.
		assertEquals("v2", ((JSONObject) grid.getItemAtPosition(1)).getString("disp_caption"));
		grid.performItemClick(null, 1, 1);
		Intent play = nextActivity(a);
		assertEquals(MyVideoViewActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("position", 0));

		a.btnUploadVideosClick(null);
		Intent upload = nextActivity(a);
		assertEquals(UploadVideoActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(1, upload.getIntExtra("selectedItemPosition", 0));
	}

	@Test
	public void loadsEveryPageOrShowsEmptyText() throws Exception {
		String id = album(11);
		Intent intent = new Intent().putExtra("albumId", Integer.parseInt(id));
		// The count of 11 holds only if the activity loads every page the backend answers,
		// whatever page_size splits them into.
		assertEquals(11, grid(start(MyVideosActivity.class, intent)).getCount());
		// putExtra replaces albumId on the same intent; album 999 has no videos, so the backend's
		// first page is an error and no adapter is set.
		MyVideosActivity empty = start(MyVideosActivity.class, intent.putExtra("albumId", 999));
		assertNull(grid(empty).getAdapter());
		assertTrue(empty.findViewById(R.id.emptyView).isShown());
	}
}
