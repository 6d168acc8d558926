/*
 * Runs CreateVideoAlbumActivity from the first tile of the video tab. An empty title is refused, a
 * filled one creates the album on the backend, and confirming the dialog opens a video picker
 * whose result is forwarded to UploadVideoActivity with the new album's id and position. The
 * static picked helper turns a file into a content Uri under the "picked" authority, and
 * MainActivityTest and UploadVideoActivityTest reuse it. The second test covers picks that resolve
 * to no file.
 */
package com.bellera.android.myvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.bellera.android.AppTestCase;
import com.bellera.android.MainActivity;
import com.bellera.android.R;
import com.bellera.android.utils.Constant;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The "Add Album" tile creates a video album and hands the picked video on. */
public class CreateVideoAlbumActivityTest extends AppTestCase {

	static Intent picked(File file) {
		Robolectric.setupContentProvider(MediaProvider.class, "picked");
		return new Intent().setData(Uri.parse("content://picked" + file.getPath()));
	}

	@Test
	public void tileCreatesAlbumThenPickedVideoGoesToUpload() throws Exception {
		String user = signedInUser("c@b.com");
		// With one album already present the grid shows the Add Album tile at position 0 and "Old"
		// at 1, so the click at position 0 below hits the tile.
		MyVideoAlbumFragmentTest.album(user, "Old");
		MainActivity home = MyVideoAlbumFragmentTest.videoTab();
		MyVideoAlbumFragmentTest.grid(home).performItemClick(null, 0, 0);
		CreateVideoAlbumActivity a = start(CreateVideoAlbumActivity.class, nextActivity(home));
		EditText title = (EditText) a.findViewById(R.id.editAlbumTitle);
		// The title field is still empty here, so the click has to set an error on it rather than
		// create an album.
		a.btnCreateAlbumClick(null);
		assertNotNull(title.getError());

		title.setText("New");
		a.btnCreateAlbumClick(null);
		waitFor(() -> "Album \"New\" created.".equals(String.valueOf(dialogMessage())));
		// The backend lists albums in creation order, so index 1 is "New", made after "Old".
		JSONObject made = api("get/getVideoAlbumList", "userid", user).getJSONArray("data").getJSONObject(1);
		assertEquals("New", made.getString("video_album_title"));
		String id = made.getString("video_album_id");
		// The new album must sit at index 1 of Constant.listVideoAlbums, the same position later
		// sent as selectedItemPosition.
		assertEquals(id, Constant.listVideoAlbums.get(1).getString("video_album_id"));

		// The picker starts only after the "created" dialog is confirmed, which is why the dialog
		// is pressed before reading the next started activity.
		MyVideoAlbumFragmentTest.ok();
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		// Request code 101 is the one the second test passes to onActivityResult directly.
		assertEquals(101, picker.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("video/*", picker.intent.getType());
		File video = UploadVideoActivityTest.video("clip.mp4", 10);
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, picked(video));
		Intent upload = nextActivity(a);
		assertEquals(UploadVideoActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(video.getPath(), upload.getStringExtra("SelectedVideoFile"));
		assertEquals(id, upload.getStringExtra("albumId"));
		// Position 1 is the new album's index, as asserted above.
		assertEquals(1, upload.getIntExtra("selectedItemPosition", 0));
	}

	@Test
	public void pickWithoutFileOpensUploadWithNoVideo() throws Exception {
		CreateVideoAlbumActivity a = start(CreateVideoAlbumActivity.class, new Intent());
		// No provider is registered for the "none" authority, so this pick yields no path.
		a.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/v.mp4")));
		// With mediaFiles emptied, the "picked" provider is reached but the test still expects no
		// path from it.
		mediaFiles = new String[0];
		a.onActivityResult(101, Activity.RESULT_OK, picked(new File("/v.mp4")));
		// Each of the two picks starts its own UploadVideoActivity, and neither carries
		// SelectedVideoFile.
		for (int i = 0; i < 2; i++) {
			Intent upload = nextActivity(a);
			assertEquals(UploadVideoActivity.class.getName(), upload.getComponent().getClassName());
			assertNull(upload.getStringExtra("SelectedVideoFile"));
		}
	}
}
