/*
 * Walks album creation from end to end, starting from tile 0 of the albums grid, which opens the
 * create screen. An empty title is refused with a field error. A valid title creates the album at
 * the backend and updates the cached list in Constant.listPhotoAlbums. Accepting the success
 * dialog starts the multi-photo picker for a result. The picked paths are then forwarded to the
 * upload screen together with the new album's id and its position.
 */
package com.bellera.android.myphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;
import com.bellera.android.utils.Constant;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Creating a photo album from the "Add Album" tile, then picking and uploading photos. */
public class CreateAlbumActivityTest extends AppTestCase {

	@Test
	public void addTileCreatesAlbumThenPicksAndUploads() throws Exception {
		String user = signedInUser("create@example.com");
		// With one existing album, the grid holds the add tile plus that album before anything is
		// created.
		api("post/postCreatePhotoAlbum", "userid", user, "title", "Old");
		GridView grid = MyAlbumsFragmentTest.albumsGrid();
		grid.performItemClick(null, 0, 0);
		Intent opened = nextActivity((Activity) grid.getContext());
		assertEquals(CreateAlbumActivity.class.getName(), opened.getComponent().getClassName());

		CreateAlbumActivity create = start(CreateAlbumActivity.class, opened);
		EditText title = (EditText) create.findViewById(R.id.editAlbumTitle);
		// With no title, the click must only set an error on the field.
		create.btnCreateAlbumClick(null);
		assertNotNull(title.getError());

		title.setText("Party");
		create.btnCreateAlbumClick(null);
		waitFor(() -> "Album \"Party\" created.".equals(String.valueOf(dialogMessage())));
		// The new album is index 1 of the backend list because the older album comes first.
		JSONObject made = api("get/getPhotosAlbumList", "userid", user).getJSONArray("data").getJSONObject(1);
		assertEquals("Party", made.getString("photo_album_title"));
		// The cached list grows to three entries, and its index 1 must carry the id the backend
		// returned for the new album.
		assertEquals(3, Constant.listPhotoAlbums.size());
		assertEquals(made.getString("photo_album_id"), Constant.listPhotoAlbums.get(1).getString("photo_album_id"));

		// The success dialog's positive button leads on to the photo picker; the looper is idled
		// so posted work has run before the started intent is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
		assertEquals(MultiPhotoSelectActivity.class.getName(), picker.intent.getComponent().getClassName());

		ArrayList<String> files = new ArrayList<String>(Arrays.asList("/sdcard/a.jpg"));
		shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("IMAGE_FILES", files));
		Intent upload = nextActivity(create);
		assertEquals(UploadPhotoActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(files, upload.getStringArrayListExtra("SelectPhotos"));
		assertEquals(made.getString("photo_album_id"), upload.getStringExtra("albumId"));
		// Position 1 is where the new album sits in the cached list, which matches the earlier
		// check.
		assertEquals(1, upload.getIntExtra("selectedItemPosition", 0));
	}
}
