/*
 * Covers the upload screen. It gathers photos from the launching intent, the gallery picker, the
 * camera or a shared image. It lets the user pick a target album in a spinner, and on upload
 * starts UploadPhotoService with the photo URIs, the album id and the user id. Albums come either
 * from a preset Constant.listPhotoAlbums, whose first entry is the add tile and is left out of the
 * spinner, or from the backend in tests that do not preset it. A spinner position is therefore one
 * less than the matching cache position.
 */
package com.bellera.android.myphotos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;
import com.bellera.android.utils.Constant;

import java.util.ArrayList;
import java.util.Arrays;

import org.holoeverywhere.widget.Spinner;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upload photos screen. */
public class UploadPhotoActivityTest extends AppTestCase {

	/**
	 * Builds an album entry in the shape of the backend list, holding only an id and a title.
	 */
	static JSONObject album(String id, String title) throws Exception {
		return new JSONObject().put("photo_album_id", id).put("photo_album_title", title);
	}

	/**
	 * Idles the main looper first so work posted to the main thread has run before the click; the
	 * service intent is then taken from the queue of started services.
	 */
	static Intent uploadStarted(UploadPhotoActivity upload) {
		shadowOf(Looper.getMainLooper()).idle();
		upload.btnUploadPhotosClick(null);
		Intent service = shadowOf(upload).getNextStartedService();
		assertEquals(UploadPhotoService.class.getName(), service.getComponent().getClassName());
		return service;
	}

	@Test
	public void chosenPhotosUploadToTheSpinnersAlbum() throws Exception {
		String user = signedInUser("pick@example.com");
		Constant.listPhotoAlbums = new ArrayList<JSONObject>(
				Arrays.asList(album("", "Add Album"), album("7", "Trip"), album("8", "Home")));
		ArrayList<String> files = new ArrayList<String>(
				Arrays.asList(UploadPhotoServiceTest.photo("a.png", 40), UploadPhotoServiceTest.photo("b.png", 50)));
		UploadPhotoActivity upload = start(UploadPhotoActivity.class, new Intent()
				.putStringArrayListExtra("SelectPhotos", files).putExtra("selectedItemPosition", 2));
		// Three cells for two photos: the extra cell is the one that adds more photos, and it sits
		// after the photos, as the next test shows.
		assertEquals(3, ((GridView) upload.findViewById(R.id.gridImages)).getAdapter().getCount());
		Spinner spinner = (Spinner) upload.findViewById(R.id.spinnerAlbum);
		// Intent position 2 counts the add tile, and the spinner skips that tile, so Home shows at
		// spinner position 1.
		assertEquals(1, spinner.getSelectedItemPosition());
		spinner.setSelection(0);
		Intent service = uploadStarted(upload);
		// The service gets the photos in the reverse of their intent order, each turned into a
		// file URI.
		assertEquals(Arrays.asList("file://" + files.get(1), "file://" + files.get(0)),
				service.getStringArrayListExtra("List_Image_Uris"));
		assertEquals("7", service.getStringExtra("AlbumID"));
		assertEquals(user, service.getStringExtra("UserID"));
	}

	@Test
	public void noPhotoIsRefusedThenGalleryAndCameraAddPhotos() throws Exception {
		signedInUser("none@example.com");
		Constant.listPhotoAlbums = new ArrayList<JSONObject>(Arrays.asList(album("", "Add Album"), album("7", "Trip")));
		UploadPhotoActivity upload = start(UploadPhotoActivity.class, new Intent().putExtra("selectedItemPosition", 1));
		// With nothing chosen, the click only shows this dialog and starts no service.
		upload.btnUploadPhotosClick(null);
		assertEquals("Please select photos", dialogMessage());

		GridView grid = (GridView) upload.findViewById(R.id.gridImages);
		grid.performItemClick(null, 0, 0);
		// Dialog item 0 opens the gallery and item 1 the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult gallery = shadowOf(upload).getNextStartedActivityForResult();
		assertEquals(MultiPhotoSelectActivity.class.getName(), gallery.intent.getComponent().getClassName());
		ArrayList<String> files = new ArrayList<String>(Arrays.asList(UploadPhotoServiceTest.photo("c.png", 40)));
		shadowOf(upload).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("IMAGE_FILES", files));
		// One picked photo plus the add cell gives 2, which moves the add cell to position 1.
		assertEquals(2, grid.getAdapter().getCount());

		// The media provider is registered before the camera is chosen from the dialog.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		grid.performItemClick(null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(upload).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a real image under the name the camera was told to use, since the camera result
		// carries no data intent and only the saved output URI points at the photo.
		UploadPhotoServiceTest.photo(output.getLastPathSegment(), 40);
		shadowOf(upload).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent service = uploadStarted(upload);
		// The camera photo comes first, ahead of the earlier gallery pick, and is passed on as the
		// very URI the camera was given.
		assertEquals(Arrays.asList(output.toString(), "file://" + files.get(0)), service.getStringArrayListExtra("List_Image_Uris"));
		assertEquals("7", service.getStringExtra("AlbumID"));
	}

	@Test
	public void sharedImageGoesToTheFetchedFirstAlbum() throws Exception {
		String user = signedInUser("share@example.com");
		String first = api("post/postCreatePhotoAlbum", "userid", user, "title", "Trip").getString("Albumid");
		api("post/postCreatePhotoAlbum", "userid", user, "title", "Home");
		Uri image = Uri.parse("file://" + UploadPhotoServiceTest.photo("s.png", 40));
		// A share intent carries a single image in EXTRA_STREAM and no album position.
		UploadPhotoActivity upload = start(UploadPhotoActivity.class, new Intent(Intent.ACTION_SEND)
				.setType("image/png").putExtra(Intent.EXTRA_STREAM, image));
		final Spinner spinner = (Spinner) upload.findViewById(R.id.spinnerAlbum);
		waitFor(() -> spinner.getAdapter() != null);
		// The two fetched albums fill the spinner with no add tile, and the default selection is
		// the first album created.
		assertEquals(2, spinner.getAdapter().getCount());
		Intent service = uploadStarted(upload);
		assertEquals(Arrays.asList(image.toString()), service.getStringArrayListExtra("List_Image_Uris"));
		assertEquals(first, service.getStringExtra("AlbumID"));
	}

	@Test
	public void spinnerPositionsMapToTheirAlbumsFetchedOrCached() throws Exception {
		String user = signedInUser("map@example.com");
		// An album titled "Add album" checks that a fetched album is still offered and selected
		// first, and is not treated as the add tile because of its title.
		String first = api("post/postCreatePhotoAlbum", "userid", user, "title", "Add album").getString("Albumid");
		String second = api("post/postCreatePhotoAlbum", "userid", user, "title", "Home").getString("Albumid");
		String file = UploadPhotoServiceTest.photo("m.png", 40);
		UploadPhotoActivity upload = start(UploadPhotoActivity.class, new Intent()
				.putStringArrayListExtra("SelectPhotos", new ArrayList<String>(Arrays.asList(file))));
		final Spinner fetched = (Spinner) upload.findViewById(R.id.spinnerAlbum);
		waitFor(() -> fetched.getAdapter() != null);
		assertEquals(first, uploadStarted(upload).getStringExtra("AlbumID"));

		// This screen's spinner is read without waiting, relying on the albums that the first
		// screen fetched.
		upload = start(UploadPhotoActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file)));
		Spinner cached = (Spinner) upload.findViewById(R.id.spinnerAlbum);
		assertEquals(2, cached.getAdapter().getCount());
		assertEquals(first, uploadStarted(upload).getStringExtra("AlbumID"));
		// Spinner position 1 maps to the second fetched album.
		cached.setSelection(1);
		assertEquals(second, uploadStarted(upload).getStringExtra("AlbumID"));
	}

	@Test
	public void cameraPhotoArrivesAfterTheScreenIsRecreated() throws Exception {
		signedInUser("camera@example.com");
		Constant.listPhotoAlbums = new ArrayList<JSONObject>(Arrays.asList(album("", "Add Album"), album("7", "Trip")));
		// Built through a controller so the same activity can later be recreated, as happens on a
		// configuration change.
		ActivityController<UploadPhotoActivity> controller = Robolectric.buildActivity(UploadPhotoActivity.class, new Intent()).setup();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		controller.get().btnCameraClick();
		Uri output = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		UploadPhotoServiceTest.photo(output.getLastPathSegment(), 40);
		// The result goes straight to the new instance; the camera output URI must carry over
		// across recreation for the upload to include it.
		UploadPhotoActivity upload = controller.recreate().get();
		upload.onActivityResult(UploadPhotoActivity.REQUEST_CODE_CAMERA_IMAGE, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(output.toString()), uploadStarted(upload).getStringArrayListExtra("List_Image_Uris"));
	}
}
