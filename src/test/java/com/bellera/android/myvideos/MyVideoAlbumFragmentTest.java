/*
 * Covers the video album grid on MainActivity's second tab. Albums created through the backend
 * appear after an "Add Album" tile at position 0. A long press on an album opens an edit dialog
 * that renames it, or deletes it when the delete box is checked, and a click on the tile opens
 * CreateVideoAlbumActivity. The static helpers album, videoTab, grid, ok and title are shared by
 * the other tests in this package.
 */
package com.bellera.android.myvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.bellera.android.AppTestCase;
import com.bellera.android.MainActivity;
import com.bellera.android.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Video albums listed, renamed and deleted. */
public class MyVideoAlbumFragmentTest extends AppTestCase {

	static String album(String user, String title) throws Exception {
		// BackendServer draws album ids from one counter shared with users, photos and videos, so
		// the ids are not consecutive per album.
		return api("post/postCreateVideoAlbum", "userid", user, "title", title).getString("Albumid");
	}

	static MainActivity videoTab() throws Exception {
		MainActivity a = start(MainActivity.class, new Intent());
		// Tab index 1 is the video tab.
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(1));
		// The wait ends either on a filled grid or on the empty view, so the helper serves users
		// with and without albums.
		waitFor(() -> grid(a).getAdapter() != null || a.findViewById(R.id.emptyView).isShown());
		return a;
	}

	static GridView grid(MainActivity a) {
		return (GridView) a.findViewById(R.id.grid_view);
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the button click before the caller goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(GridView g, int i) {
		// A fresh tile view is built from the adapter, so this reads the title even for tiles that
		// were never laid out.
		return ((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.txtTitle)).getText().toString();
	}

	private void edit(GridView g, int position, String title, String message) throws Exception {
		// The listener is called directly, with the position also passed as the id.
		g.getOnItemLongClickListener().onItemLongClick(g, null, position, position);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editAlbumNewTitle)).setText(title);
		((CheckBox) d.findViewById(R.id.chkDeleteAlbum)).setChecked(title == null);
		d.findViewById(R.id.btnOk).performClick();
		waitFor(() -> message.equals(String.valueOf(dialogMessage())));
	}

	@Test
	public void listsRenamesAndDeletesAlbums() throws Exception {
		String user = signedInUser("v@b.com");
		album(user, "Trips");
		album(user, "Party");
		GridView g = grid(videoTab());
		// Three items: the Add Album tile plus the two albums.
		assertEquals(3, g.getCount());
		assertEquals("Add Album|Trips|Party", title(g, 0) + "|" + title(g, 1) + "|" + title(g, 2));

		g.getOnItemLongClickListener().onItemLongClick(g, null, 0, 0);
		// A long press on the tile at position 0 must open no dialog.
		assertNull(ShadowDialog.getLatestDialog());
		edit(g, 1, "Beach", "Album renamed to \"Beach\".");
		assertEquals("Beach", title(g, 1));
		// Deleting "Party" at position 2 leaves the tile and "Beach".
		edit(g, 2, null, "Album \"Party\" deleted.");
		assertEquals(2, g.getCount());
		// The backend must also hold only the renamed album.
		JSONArray left = api("get/getVideoAlbumList", "userid", user).getJSONArray("data");
		assertEquals(1, left.length());
		assertEquals("Beach", left.getJSONObject(0).getString("video_album_title"));
	}

	@Test
	public void userWithoutAlbumsGetsTheAddTile() throws Exception {
		signedInUser("none@b.com");
		MainActivity home = videoTab();
		GridView g = grid(home);
		// The backend answers an error when the user has no albums, yet the grid still shows the
		// Add Album tile.
		assertEquals(1, g.getCount());
		assertEquals("Add Album", title(g, 0));
		g.performItemClick(null, 0, 0);
		assertEquals(CreateVideoAlbumActivity.class.getName(), nextActivity(home).getComponent().getClassName());
	}
}
