/*
 * Checks that tapping an album tile opens that album's photo screen with its id and grid position.
 * It also checks that the screen lists the album's stored photos in backend order, and that the
 * upload button passes the same position on to the upload screen.
 */
package com.bellera.android.myphotos;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The photos of an album, opened from its tile. */
public class MyPhotosActivityTest extends AppTestCase {

	@Test
	public void albumTileShowsItsPhotosAndUploadsToIt() throws Exception {
		String user = signedInUser("photos@example.com");
		api("post/postCreatePhotoAlbum", "userid", user, "title", "Trip");
		// Only the second album gets photos; it sits at grid position 2, behind the add tile and
		// the first album.
		String album = api("post/postCreatePhotoAlbum", "userid", user, "title", "Home").getString("Albumid");
		for (int i = 0; i < 2; i++) {
			api("post/postUploadPhotos", "userid", user, "album_id", album, "image_type", "png",
					"image", Base64.getEncoder().encodeToString(new byte[] { 1, 2, (byte) i }));
		}
		GridView albums = MyAlbumsFragmentTest.albumsGrid();
		albums.performItemClick(null, 2, 2);
		Intent opened = nextActivity((Activity) albums.getContext());
		assertEquals(MyPhotosActivity.class.getName(), opened.getComponent().getClassName());
		// The album id travels as an int extra, so the string id from the API is parsed before
		// comparing.
		assertEquals(Integer.parseInt(album), opened.getIntExtra("albumId", 0));
		assertEquals(2, opened.getIntExtra("selectedItemPosition", 0));

		MyPhotosActivity photos = start(MyPhotosActivity.class, opened);
		final GridView grid = (GridView) photos.findViewById(R.id.grid_view);
		waitFor(() -> grid.getAdapter() != null);
		JSONArray stored = api("get/getAlbumPhotos", "album_id", album).getJSONArray("data");
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			// Each item's image field is compared with the backend reply, which pins down both
			// content and order.
			assertEquals(stored.getJSONObject(i).getString("image"), ((JSONObject) grid.getAdapter().getItem(i)).getString("image"));
		}

		photos.btnUploadPhotosClick(null);
		Intent upload = nextActivity(photos);
		assertEquals(UploadPhotoActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(2, upload.getIntExtra("selectedItemPosition", 0));
	}
}
