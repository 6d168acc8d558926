/*
 * Exercises the albums grid of MainActivity, where an "Add Album" tile comes first and the user's
 * albums follow in creation order. Albums are created through the backend API before the screen
 * opens. A long press on a tile opens a dialog that either renames the album or, with its checkbox
 * ticked, deletes it. Each change is checked both in the grid and at the backend. The albumsGrid
 * and title helpers are shared with other tests in this package.
 */
package com.bellera.android.myphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.bellera.android.AppTestCase;
import com.bellera.android.MainActivity;
import com.bellera.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The photo albums grid, and renaming / deleting an album by long press. */
public class MyAlbumsFragmentTest extends AppTestCase {

	/**
	 * Finds the fragment placed in the activity's content view and waits only for an adapter,
	 * since the albums arrive after the screen starts.
	 */
	static GridView albumsGrid() throws Exception {
		MainActivity main = start(MainActivity.class, new Intent());
		final GridView grid = (GridView) main.getSupportFragmentManager().findFragmentById(android.R.id.content)
				.getView().findViewById(R.id.grid_view);
		waitFor(() -> grid.getAdapter() != null);
		return grid;
	}

	/**
	 * optString gives an empty string instead of throwing when an item has no title.
	 */
	static String title(GridView grid, int position) {
		return ((JSONObject) grid.getAdapter().getItem(position)).optString("photo_album_title");
	}

	@Test
	public void albumsListedAfterTheAddTile() throws Exception {
		String user = signedInUser("albums@example.com");
		api("post/postCreatePhotoAlbum", "userid", user, "title", "Trip");
		api("post/postCreatePhotoAlbum", "userid", user, "title", "Home");
		GridView grid = albumsGrid();
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Add Album", title(grid, 0));
		assertEquals("Trip", title(grid, 1));
		assertEquals("Home", title(grid, 2));
	}

	@Test
	public void noAlbumsShowsTheAddTileAlone() throws Exception {
		signedInUser("none@example.com");
		GridView grid = albumsGrid();
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Add Album", title(grid, 0));
		// Even with no albums, the grid stays visible so the add tile can be used.
		assertEquals(View.VISIBLE, grid.getVisibility());
	}

	@Test
	public void longPressRenamesThenDeletes() throws Exception {
		String user = signedInUser("edit@example.com");
		api("post/postCreatePhotoAlbum", "userid", user, "title", "Old");
		final GridView grid = albumsGrid();
		// The listener is called directly with position 1, the first real album after the add
		// tile.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editAlbumNewTitle)).setText("New");
		dialog.findViewById(R.id.btnOk).performClick();
		waitFor(() -> "Album renamed to \"New\".".equals(String.valueOf(dialogMessage())));
		assertEquals("New", title(grid, 1));
		// The backend list has no add tile, so the renamed album is its index 0.
		assertEquals("New", api("get/getPhotosAlbumList", "userid", user).getJSONArray("data").getJSONObject(0)
				.getString("photo_album_title"));

		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.chkDeleteAlbum)).setChecked(true);
		dialog.findViewById(R.id.btnOk).performClick();
		waitFor(() -> "Album \"New\" deleted.".equals(String.valueOf(dialogMessage())));
		assertEquals(1, grid.getAdapter().getCount());
		// Once the last album is deleted, the backend reply carries no data key at all, and the
		// grid falls back to the add tile alone.
		assertFalse(api("get/getPhotosAlbumList", "userid", user).has("data"));
	}
}
