/*
 * Uploads a picked video in parts. Picking a file (gallery result or intent extra) goes through
 * getSetFile, which fills selectedVideoFile, fileName, extension and total_parts.
 * btnUploadVideosClick checks the file and the size limit, then UploadVideoTask registers the
 * upload and receives a part_token. UploadChunkTask splits the file into 1 MiB files in a folder
 * named by that token, posts each part as Base64 with a 1-based serial number and reads the final
 * response. On success the chunk folder is deleted and the activity finishes with RESULT_OK.
 */
package com.bellera.android.myvideos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.android.R;
import com.bellera.android.base.BaseActivity;
import com.bellera.android.base.BaseTask;
import com.bellera.android.base.Errors;
import com.bellera.android.base.IUi;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadVideoActivity extends BaseActivity implements IUi {

	public static final int REQUEST_CODE_CAMERA_VIDEO = 102;
	/**
	 * imgAddClick starts the picker with this code, and onActivityResult only handles results that
	 * carry it.
	 */
	public static final int REQUEST_CODE_GALLERY_VIDEO = 101;

	/**
	 * Set by getSetFile; btnUploadVideosClick and both tasks read it, so a new pick replaces the
	 * upload target.
	 */
	File selectedVideoFile;
	/**
	 * Set by readFileAndMakeChunks to the external storage root plus the part_token; the chunk
	 * loop and the success dialog's delete both rely on it.
	 */
	File videoChunksFolder;

	private ImageView imgAdd;
	private TextView txtViewVideoSize;

	private Uri capturedVideoUri = null;
	private Spinner spinnerAlbum;
	private String albumID;

	/**
	 * These three are filled together by getSetFile and sent in the upload_video request;
	 * extension also names every chunk file.
	 */
	String fileName;
	String extension;
	int total_parts;
	private static final int ONE_MB_BYTES = 1048576;
	/**
	 * Every chunk except possibly the last holds this many bytes; getFilePartsNo and
	 * readFileAndMakeChunks must use the same size.
	 */
	final int chunkSize = ONE_MB_BYTES;
	private int selectedItemPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_videos);
		setActionBar(getString(R.string.title_uploadVideos), R.drawable.ic_back, true);
		mContext = this;

		// -- Find all views by Id to access them later on programmatically
		findViews();
	}

	@Override
	public void findViews() {
		super.findViews();
		txtViewVideoSize = (TextView) findViewById(R.id.txtViewVideoSize);

		spinnerAlbum = (Spinner) findViewById(R.id.spinnerAlbum);
		fillAlbumTitleSpinner();
		spinnerAlbum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The spinner drops titles equal to "Add Album", and spinner position p is
					// read from list entry p+1; e.g. position 0 reads entry 1.
					albumID = Constant.listVideoAlbums.get(position + 1).getString("video_album_id");
					Logger.LOG("=-======> Album id => %s", albumID);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		imgAdd = (ImageView) findViewById(R.id.imgAdd);
		
		// -- Get intent and check for a preselected album and video file in the extras
		try{
			Bundle bundle = getIntent().getExtras();
			if(bundle != null){
				// The extra is taken as a position in list terms, and one is subtracted to get the
				// spinner position, mirroring the +1 in onItemSelected; a missing key reads as 0.
				selectedItemPosition = bundle.getInt("selectedItemPosition");
				spinnerAlbum.setSelection(selectedItemPosition-1);
				
				String file = bundle.getString("SelectedVideoFile");
				// A preselected path goes through the same getSetFile as a gallery pick.
				getSetFile(file);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		try {
			String videoLimitSize = Util.getPreferenceValue(mContext, Constant.KEY_VIDEO_LIMIT_SIZE);
			// The preference holds bytes, and integer division by 1 MiB rounds down, e.g. 52428800
			// shows as 50 MB; a missing or non-numeric value lands in the catch and hides the
			// hint.
			txtViewVideoSize.setText("You can upload upto " + (Integer.parseInt(videoLimitSize) / ONE_MB_BYTES) + " MB size video");
		} catch (Exception e) {
			txtViewVideoSize.setVisibility(View.GONE);
		}
	}

	public void fillAlbumTitleSpinner() {
		ArrayList<String> albumNames = new ArrayList<String>();
		if (Constant.listVideoAlbums != null && Constant.listVideoAlbums.size() > 0) {

			for (JSONObject album : Constant.listVideoAlbums) {

				try {
					// Titles matching "Add Album" in any letter case are left out of the spinner.
					boolean isFirstItem = album.getString("video_album_title").equalsIgnoreCase("Add Album");

					if (!isFirstItem) {
						String cat = album.getString("video_album_title");
						albumNames.add(cat);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// With no albums the adapter gets an empty list, and albumID stays unset until an item is
		// selected.
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(mContext, R.layout.row_spinner, R.id.txtSpinnerItem, albumNames);
		spinnerAlbum.setAdapter(categoryAdapter);
	}

	public void imgAddClick(View v) {
		// The picked item comes back to onActivityResult under REQUEST_CODE_GALLERY_VIDEO.
		Intent galleryintent = new Intent();
		galleryintent.setType("video/*");
		galleryintent.setAction(Intent.ACTION_PICK);
		Intent chooser = new Intent(Intent.ACTION_CHOOSER);
		chooser.putExtra(Intent.EXTRA_INTENT, galleryintent);
		chooser.putExtra(Intent.EXTRA_TITLE, "Complete action using");

		startActivityForResult(chooser, REQUEST_CODE_GALLERY_VIDEO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent videoReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, videoReturnedIntent);

		switch (requestCode) {
			case REQUEST_CODE_GALLERY_VIDEO:
				if(resultCode == Activity.RESULT_OK) {
					Uri selectedVideoLocation = videoReturnedIntent.getData();
				   	// Resolves the content Uri to a file path through the DATA column; a null
				   	// cursor, no row or no column leaves the current selection unchanged.
				   	String[] filePathColumn = {MediaStore.Images.Media.DATA};
				
				  	Cursor cursor = getContentResolver().query(selectedVideoLocation, filePathColumn, null, null, null);
				  	if (cursor == null) {
				  		break;
				  	}
				   
				  	boolean hasRow = cursor.moveToFirst();
				   	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				   	// The path is copied out before the cursor is closed.
				   	String filePath = (hasRow && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
				   	cursor.close();
				   
				   	if (filePath != null) {
				   		getSetFile(filePath);
				   	}
			   }
				
		}
	}
	
	
	/**
	 * Makes file the upload target: splits its name at the last dot (e.g. "clip.v1.mp4" gives
	 * "clip.v1" and "mp4"), counts its parts and shows a thumbnail in imgAdd.
	 */
	public void getSetFile(String file){
		
		selectedVideoFile = new File(file);
	   	String file_name = selectedVideoFile.getName();
	   	
	   	int dotposition = file_name.lastIndexOf(".");
	   	fileName = file_name.substring(0, dotposition);
	   	extension = file_name.substring(dotposition+1, file_name.length());
	   	
	   	total_parts = getFilePartsNo(selectedVideoFile);
	   
	   	Logger.LOG("File name = %s and extension = %s",fileName, extension);
	   	Logger.LOG("Total parts => %s",total_parts);
	   											
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file, MediaStore.Video.Thumbnails.MINI_KIND);
		imgAdd.setVisibility(View.VISIBLE);
		imgAdd.setImageBitmap(thumb);
	}

	public int getFilePartsNo(File file) {
		long total_bytes = file.length();

		// Ceiling division: 2621440 bytes gives (2621440 + 1048575) / 1048576 = 3 parts, and an
		// empty file gives 0.
		long total_parts = (total_bytes + chunkSize - 1) / chunkSize;
		return (int) total_parts;
	}

	/**
	 * Writes chunk i as "<i>.<extension>" under the token folder. UploadChunkTask rebuilds these
	 * exact names, so both patterns must stay in step. If the folder cannot be created, no chunks
	 * are written. Returns false unless every chunk was written.
	 */
	public boolean readFileAndMakeChunks(File file, String token) {
		BufferedInputStream bis = null;
		FileOutputStream fOut = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			byte[] buffer = new byte[chunkSize];
			int len;
			int cnt = 0;
			// The folder path depends only on the token, so a second run with the same token
			// writes to the same file names.
			videoChunksFolder = new File(Environment.getExternalStorageDirectory() + File.separator + token);

			boolean success = true;
			if (!videoChunksFolder.exists()) {
				success = videoChunksFolder.mkdir();
			}
			// Each pass reads up to chunkSize bytes and writes them as one file, numbered 0, 1, 2
			// in read order.
			while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
				if (success) {
					File newFile = new File(videoChunksFolder + File.separator + String.valueOf(cnt) + "." + extension);
					newFile.createNewFile();
					fOut = new FileOutputStream(newFile);
					fOut.write(buffer, 0, len);
					fOut.close();

					cnt++;
				}
			}
			return success;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	public void btnUploadVideosClick(View v) {
		// -- Check object with null values
		if (((selectedVideoFile == null) || (selectedVideoFile != null && !selectedVideoFile.exists()) || selectedVideoFile.length() <= 0)) {
			Util.alertbox(mContext, getString(R.string.alert_select_video));
			return;
		}

		// -- Get video limit size
		try {
			// The limit is in bytes; a missing or non-numeric preference throws into the catch,
			// which only hides the size hint, so no upload starts.
			int videoLimitBytes = Integer.parseInt(Util.getPreferenceValue(mContext, Constant.KEY_VIDEO_LIMIT_SIZE));
			// -- Video size
			if (selectedVideoFile.length() <= videoLimitBytes) {
				// Step one: register the upload and get a part_token back.
				new UploadVideoTask(mContext, getString(R.string.alert_dialog_title), getString(R.string.lm_default), false).execute();
			} else {

				String videoLimitMsg = Util.getPreferenceValue(mContext, Constant.KEY_VIDEO_LIMIT_MSG);
				Util.alertbox(mContext, videoLimitMsg);
			}

		} catch (Exception e) {
			txtViewVideoSize.setVisibility(View.GONE);
		}
	}

	/**
	 * Same DATA-column lookup as onActivityResult, done through managedQuery; returns null when
	 * the cursor, the column or the first row is missing.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst()) {
			return null;
		}
		return cursor.getString(column_index);
	}

	/**
	 * First request of the upload: sends file metadata and total_parts. The server answers with
	 * either a part_token, which starts the chunk upload, or a msg that is shown before the
	 * activity closes.
	 */
	public class UploadVideoTask extends BaseTask<Void, Void, JSONObject> {

		protected UploadVideoTask(Context context, String loadingTitle, String loadingMessage, boolean isCancellable) {
			super(context, loadingTitle, loadingMessage, isCancellable);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			String userID = Constant.db.getCustomData(Constant.KEY_USER_ID);
			if (!hasError()) {
				JSONObject request = new JSONObject();
				try {
					request.put("request", "post/upload_video");

					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					para.put("album_id", albumID);
					para.put("filename", fileName);
					para.put("extension", extension);
					// The server is told total_parts here, and UploadChunkTask later posts exactly
					// that many parts.
					para.put("total_parts", String.valueOf(total_parts));
					para.put("created_from", getString(R.string.created_from));
					para.put("video_size", String.valueOf(selectedVideoFile.length()));

					request.put("para", para);

				} catch (JSONException ex) {
					ex.printStackTrace();
				}

				Logger.LOG("REQUEST-BELLERA-VIDEO-UPLOAD LOGGER: %s", request);

				try {
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), request);
					JSONObject object = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("RESPONSE-BELLERA-VIDEO-UPLOAD LOGGER: %s", object);
					// A response with an "error" key is turned into Errors through setError, null
					// is returned, and onPostExecute shows the error.
					if (!object.has("error")) {

						return object;
					} else {
						JSONObject error = object.getJSONObject("error");
						Errors err = JSONUtil.getError(error);
						setError(err);
					}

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

			if (!hasError()) {
				if (result != null) {
					try {
						// UploadChunkTask writes the chunk files in its background work before it
						// reads them.
						if (result.has("part_token")) {
							 
							 
							String token = result.getString("part_token"); 
							
							
							// The UploadChunkTask constructor sizes its progress bar from
							// total_parts, so getSetFile must have run before this point.
							new UploadChunkTask(mContext, "", getString(R.string.lm_uploading_video), false).execute(token);
						} else {
							// Without a part_token the server's msg is shown, and the activity
							// closes when it is dismissed.
							String msg = result.getString("msg");
							Util.alertbox(mContext, msg, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				Util.errorbox(mContext, getError());
			}
		}
	}

	// =======================================================
	// Async Task to upload chunks
	// =======================================================
	public class UploadChunkTask extends BaseTask<String, Void, JSONObject> {

		@SuppressLint("NewApi")
		protected UploadChunkTask(Context context, String loadingTitle, String loadingMessage, boolean isCancellable) {
			super(context, loadingTitle, loadingMessage, isCancellable);

			// A determinate horizontal bar that counts parts, from 0 to total_parts.
			pd.setIndeterminate(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMax(total_parts);

			try {
				// Hides the "n/max" text; where this method is missing, the NoSuchMethodError is
				// caught and the default text stays.
				pd.setProgressNumberFormat(null);
			} catch (NoSuchMethodError e) {
				e.printStackTrace();
			}
		}

		/**
		 * Writes the chunk files, then posts the parts one after another, using params[0] as the
		 * part_token. Only the last part's response is returned.
		 */
		@Override
		protected JSONObject doInBackground(final String... params) {
			JSONObject objResponse = null;
			// Chunks are written into the params[0] folder before any part is posted; if writing
			// fails, DEFAULT_ERROR is set and nothing is posted.
			if (!readFileAndMakeChunks(selectedVideoFile, params[0])) {
				setError(Errors.DEFAULT_ERROR);
			}
			if (!hasError()) {
				if (total_parts > 0) {
					
					for (int i = 0; i < total_parts; i++) {
						final int partCount = i + 1;
						// Rebuilds the exact name readFileAndMakeChunks gave chunk i.
						File newFile = new File(videoChunksFolder + File.separator + String.valueOf(i) + "." + extension);
						
						Logger.LOG("File size == %s ", " " + newFile.length());
						try {
							byte[] byteArray = UploadVideoActivity.getFileBytes(newFile);
							String encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);

							// Serial numbers start at 1: chunk file 0 is sent as part 1.
							objResponse = postVideoChunk(params[0] , i+1, encodedString);

							// Progress moves only for parts before the last, and only when "saved"
							// is 1. The last response is kept as the result and judged in
							// onPostExecute. A null response or a missing key throws into the
							// catches below, and the loop goes on with the next part.
							if (partCount != total_parts) {
								int isChunkUploaded = Integer.parseInt(objResponse.getString("saved"));
								if (isChunkUploaded == 1) {
									if (mContext instanceof Activity) {
										((Activity) mContext).runOnUiThread(new Runnable() {
											public void run() {
												// The dialog belongs to the UI thread, so progress
												// is posted there from the background loop.
												pd.setProgress(partCount);
											}
										});
									}
								}

							}
						}
						catch (IOException e) {
							e.printStackTrace();
							setError(Errors.DEFAULT_ERROR);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {

						}

					}
					return objResponse;
				}
			}

			return null;
		}

		/**
		 * Posts one Base64 part. Returns the parsed response, or null after setError when the
		 * server reports an error or the call fails.
		 */
		private JSONObject postVideoChunk(String videoToken, int serialNumber, String encodedVideo) {

			JSONObject objRequest = new JSONObject();
			try {
				objRequest.put("request", "post/upload_part");

				JSONObject para = new JSONObject();
				para.put("part_token", videoToken);
				para.put("serialnumber",  String.valueOf(serialNumber));
				para.put("file", encodedVideo);

				objRequest.put("para", para);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Logger.LOG("Video Upload request: %s", objRequest.toString());
			try {
				HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
				JSONObject jsonRes = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));

				if (!jsonRes.has("error")) {
					Logger.LOG("RESPONSE-VIDEO-CHUNK-UPLOADING: %s", jsonRes.toString());
					return jsonRes;

				}

				else {
					JSONObject error = jsonRes.getJSONObject("error");
					Errors err = JSONUtil.getError(error);
					setError(err);
				}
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
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			if (!hasError()) {
				if (result != null) {
					try {
						// Check whether the video was uploaded
						Logger.LOG("Response => %s", result.toString());
						// Success requires upload_video_successfully to be 1; any other number
						// shows nothing, and a non-numeric value is caught below.
						int isUploaded = Integer.parseInt(result.getString("upload_video_successfully"));
						String msg = result.getString("msg");

						if (isUploaded == 1) {

							Util.alertbox(mContext, msg, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									try {
										// Once the user dismisses the success message, the token
										// folder and its chunk files are removed; failures here
										// are ignored so the result is still returned.
										DeleteRecursive(videoChunksFolder);
									} catch (Exception e) {
									}

									Intent returnIntent = new Intent();
									// RESULT_OK tells the calling screen that an upload finished.
									setResult(RESULT_OK, returnIntent);
									finish();
								}
							});
						}

					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				Util.errorbox(mContext, getError());
			}
		}
	}

	// Convert File into bytes array
	public static byte[] getFileBytes(File file) throws IOException {
		InputStream bis = null;
		ByteArrayOutputStream bos = null;

		try {
			byte[] buffer = new byte[ONE_MB_BYTES];
			int len;
			bos = new ByteArrayOutputStream();
			bis = new FileInputStream(file);
			while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, len);
			}
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}
		return bos.toByteArray();
	}

	/**
	 * Returns the internal buffer itself instead of a trimmed copy, so the array length is the
	 * buffer capacity, not the count of bytes written.
	 */
	public class MyByteArrayOutputStream extends ByteArrayOutputStream {
		@Override
		public synchronized byte[] toByteArray() {
			return buf;
		}
	}

	/**
	 * Deletes children before their directory, because File.delete only removes a directory that
	 * is empty.
	 */
	void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				DeleteRecursive(child);
			}
		}

		fileOrDirectory.delete();
	}
}
