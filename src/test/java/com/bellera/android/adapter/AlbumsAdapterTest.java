/*
 * Checks AlbumsAdapter's two kinds of row. Position 0, the add tile, has its title, no image tag
 * and a hidden spinner. An album row tags its ImageView with the image URL and, once the spinner
 * hides, shows a bitmap the same size as image.png decoded locally. The second test passes the add
 * tile back as convertView for the album row, which must then switch to CENTER_CROP and show its
 * spinner again, so no add-tile state survives the reuse.
 */
package com.bellera.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The album rows. */
public class AlbumsAdapterTest extends AppTestCase {

	@Test
	public void addTileThenAlbumsWithTheirImages() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String url = "http://127.0.0.1:18089/files/image.png";
		AlbumsAdapter adapter = new AlbumsAdapter(activity, new ArrayList<JSONObject>(Arrays.asList(
				new JSONObject().put("photo_album_title", "Add Album"),
				new JSONObject().put("photo_album_title", "Trip").put("album_image_mobile", url))));
		FrameLayout parent = new FrameLayout(activity);

		View tile = adapter.getView(0, null, parent);
		assertEquals("Add Album", ((TextView) tile.findViewById(R.id.txtTitle)).getText().toString());
		assertNull(tile.findViewById(R.id.imgAlbum).getTag());
		assertEquals(View.GONE, tile.findViewById(R.id.pbImageLoading).getVisibility());

		final View row = adapter.getView(1, null, parent);
		final ImageView image = (ImageView) row.findViewById(R.id.imgAlbum);
		assertEquals("Trip", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(url, image.getTag());
		waitFor(() -> row.findViewById(R.id.pbImageLoading).getVisibility() == View.GONE);
		// Only width and height are compared, not pixels.
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// Decoded straight from the file on disk, for comparison with what was fetched over HTTP.
		Bitmap served = BitmapFactory.decodeFile("stubs/backend/data/image.png");
		assertEquals(served.getWidth(), shown.getWidth());
		assertEquals(served.getHeight(), shown.getHeight());
	}

	@Test
	public void recycledAddTileShowsAnAlbumCroppedWithItsSpinner() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlbumsAdapter adapter = new AlbumsAdapter(activity, new ArrayList<JSONObject>(Arrays.asList(
				new JSONObject().put("photo_album_title", "Add Album"), new JSONObject().put("photo_album_title", "Trip")
						.put("album_image_mobile", "http://127.0.0.1:18089/files/image.png?recycled"))));
		FrameLayout parent = new FrameLayout(activity);
		// Row 0 is built first and handed in as convertView, so the album row is bound into the
		// add tile's views.
		final View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) row.findViewById(R.id.imgAlbum)).getScaleType());
		// Right after binding, before the load ends, the spinner must already be visible.
		assertEquals(View.VISIBLE, row.findViewById(R.id.pbImageLoading).getVisibility());
		waitFor(() -> row.findViewById(R.id.pbImageLoading).getVisibility() == View.GONE);
	}
}
