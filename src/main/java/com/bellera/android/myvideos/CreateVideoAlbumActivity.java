/*
 * Takes an album title and optional description, posts a create-video-album request to the server
 * on a background task, and on success adds the album to the shared album list and opens a video
 * picker. The album ID travels to the picker result through shared preferences: the dialog's click
 * handler saves it before starting the picker, and onActivityResult reads it back. The picked
 * video's file path and that ID are then handed to UploadVideoActivity, and this activity
 * finishes. Server or parse failures are reported through the error state that BaseTask carries
 * from doInBackground to onPostExecute.
 */
package com.bellera.android.myvideos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.EditText;

import com.bellera.android.R;
import com.bellera.android.base.BaseActivity;
import com.bellera.android.base.BaseTask;
import com.bellera.android.base.Errors;
import com.bellera.android.base.IUi;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class creates Album Video on user request.
 */

public class CreateVideoAlbumActivity extends BaseActivity implements IUi {
	private EditText editAlbumTitle;
	private EditText editDescription;

	/**
	 * Size of one part for getFilePartsNo, so part counts are whole megabytes rounded up.
	 */
	private static final int ONE_MB_BYTES = 1024 * 1024;

	File selectedVideoFile;
	File videoChunksFolder;
	int total_parts;

	/**
	 * Captured at click time and read later by CreateAlbumTask, both on its background thread and
	 * in onPostExecute.
	 */
	String strAlbumTitle;
	String strDesc;

	final int chunkSize = ONE_MB_BYTES;
	String fileName;
	String extension;

	private Uri capturedVideoUri = null;

	/*
	 * Initialize all UI variables
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_album);
		setActionBar(getString(R.string.title_createAlbum), R.drawable.ic_back, true);

		// Set before any click, because the task, the dialogs and the preference calls all use
		// mContext.
		mContext = this;
		findViews();
	}

	/*
	 * Find all views and assign from layout
	 */
	@Override
	public void findViews() {
		super.findViews();
		editAlbumTitle = (EditText) findViewById(R.id.editAlbumTitle);
		editDescription = (EditText) findViewById(R.id.editDescription);
	}

	/*
	 * Click handler for the create album button
	 */
	public void btnCreateAlbumClick(View v) {
		strAlbumTitle = editAlbumTitle.getText().toString();
		strDesc = editDescription.getText().toString();
		// An empty title shows an error on the field and sends nothing; a title made only of
		// spaces is not empty and is sent.
		if (strAlbumTitle != null && !strAlbumTitle.equals("")) {
			// Execute CreateAlbumTask to create new album
			CreateAlbumTask task = new CreateAlbumTask(mContext, getString(R.string.alert_dialog_title), getString(R.string.lm_create_album), false);
			task.execute();
		} else {
			editAlbumTitle.setError(Html.fromHtml(String.format(
						getString(R.string.error_message),
						getString(R.string.alert_create_album))));
			editAlbumTitle.requestFocus();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent videoReturnedIntent) {
		switch (requestCode) {
		// This must match the request code passed to startActivityForResult in the album-created
		// dialog.
		case UploadVideoActivity.REQUEST_CODE_GALLERY_VIDEO:
			if (resultCode == RESULT_OK) {
				capturedVideoUri = videoReturnedIntent.getData();
				Logger.LOG("Selected video url => %s", " " + getPath(capturedVideoUri));
				// Saved by the click handler of the album-created dialog just before the picker
				// was started.
				String albumID = Util.getPreferenceValue(mContext, "AlbumID");
				Logger.LOG("Selected Album ID = %s", albumID);

				String file = getPath(capturedVideoUri);
				Intent intent = new Intent(mContext, UploadVideoActivity.class);
				intent.putExtra("albumId", albumID);
				intent.putExtra("selectedItemPosition", 1);
				intent.putExtra("SelectedVideoFile", file);
				startActivity(intent);
				finish();
			} else if (resultCode == RESULT_CANCELED) {
				finish();
			}
			break;
		}
	}

	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here. The
		// Images DATA constant is the shared media data column, so it also names the file path
		// column for video rows.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		// Only the first row of the query result is read. With no data column or no row there
		// is no file, and UploadVideoActivity then opens with no video selected.
		if (column_index < 0 || !cursor.moveToFirst()) {
			return null;
		}

		return cursor.getString(column_index);
	}

	/*
	 * Get Number of Parts according to bytes and MB.
	 */
	public int getFilePartsNo(File file) {
		long total_bytes = file.length();
		// Ceiling division. For example, 2621440 bytes (2.5 MB) gives (2621440 + 1048575) /
		// 1048576 = 3 parts, exactly 1048576 bytes gives 1, and an empty or missing file gives 0.
		long total_parts = (total_bytes + ONE_MB_BYTES - 1) / ONE_MB_BYTES;

		return (int) total_parts;
	}

	/*
	 * Create video album on server.
	 */
	private class CreateAlbumTask extends BaseTask<Void, Void, JSONObject> {

		protected CreateAlbumTask(	Context context, String loadingTitle,
				String loadingMessage, Boolean isCancellable) {
			// The progress dialog is always non-cancelable, because false is passed instead of
			// isCancellable.
			super(context, loadingTitle, loadingMessage, false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// If the task already holds an error, no request is sent and null is returned, so
			// onPostExecute shows that error.
			if (!hasError()) {
				try {
					String userID = Constant.db.getCustomData(Constant.KEY_USER_ID);
					// Create JSONObject
					JSONObject objRequest = new JSONObject();
					objRequest.put("request", "post/postCreateVideoAlbum");

					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					para.put("title", strAlbumTitle);
					// Sends an empty string rather than null when no description was entered.
					para.put("description", strDesc!=null && !strDesc.equals("") ? strDesc : "");
					para.put("created_from", getString(R.string.created_from));
					objRequest.put("para", para);

					Logger.LOG("CREATE-ALBUM-REQUEST: %s", objRequest.toString());

					/*
					 * Call to server and get JSON response
					 */
					HttpResponse httpResponse = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
					// The whole response body must parse as one JSON object. Otherwise
					// JSONException sets HTTP_ERROR and null is returned.
					JSONObject createResponse = new JSONObject(Util.inputStreamToString(httpResponse.getEntity().getContent()));
					Logger.LOG("CREATE-ALBUM-RESPONSE: %s", createResponse.toString());
					return createResponse;

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
				} catch (IOException e) {
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
				} catch (JSONException e) {
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// With an error set, the result is null and is never read; only the error box is
			// shown.
			if (!hasError()) {
				try {
					// Only a value of 1 counts as created. Any other number does nothing, and a
					// missing or non-numeric value shows the HTTP_ERROR box.
					int isAlbumCreated = Integer.parseInt(result 
							.getString("add_video_album_successfully"));
					if (isAlbumCreated == 1) {
						final String msg = result.getString("msg");
						final String albumID = result.getString("Albumid");

						// Create JSONObject for newly created album
						JSONObject objNewAlbum = new JSONObject();
						objNewAlbum.put("video_album_id", albumID);
						objNewAlbum.put( "video_album_title", strAlbumTitle);
						objNewAlbum.put("album_image_mobile",
								result.getString("default_album_image"));
						try {
							// A failure to add the description is ignored, so the album is still
							// added without it.
							objNewAlbum.put("video_album_desc", strDesc);
						} catch (Exception e) {

						}
						
						// The new album goes in at index 1, leaving the entry at index 0 in place.
						// A null or empty list is left unchanged.
						if((Constant.listVideoAlbums != null) && (Constant.listVideoAlbums.size()>0)) {
							Constant.listVideoAlbums.add(1, objNewAlbum);
						}
							
						// The ID is saved and the picker started only when the user dismisses this
						// message box.
						Util.alertbox(mContext, msg, new DialogInterface.OnClickListener() {

							@Override
							public void onClick( DialogInterface dialog, int which) {

								// Save AlbumID shared preferences
								HashMap<String, String> albumHash = new HashMap<String, String>();
								albumHash.put("AlbumID", albumID);
								// This must happen before the picker starts, because
								// onActivityResult reads the album ID from preferences rather than
								// from a field.
								Util.savePreference(mContext, albumHash);
								Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
								photoPickerIntent.setType("video/*");
								startActivityForResult(photoPickerIntent, UploadVideoActivity.REQUEST_CODE_GALLERY_VIDEO);
							}
						});
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
					Util.errorbox(mContext, getError());
				} catch (JSONException e) {
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
					Util.errorbox(mContext, getError());
				} catch (Exception e) {
					// Any other failure, such as a missing key in the album object, shows the
					// default error without setting the task's error state.
					Util.errorbox(mContext, Errors.DEFAULT_ERROR);
				}
			} else {
				Util.errorbox(mContext, getError());
			}
		}

	}
}
