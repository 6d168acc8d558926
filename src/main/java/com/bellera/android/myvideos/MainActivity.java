/*
 * Lets the user pick a video through a content chooser, shows its thumbnail, and uploads the video
 * in parts of 1,048,576 bytes. onActivityResult turns the picked Uri into a file path with
 * getPath, then stores the file, its name, its extension and its part count in fields that the
 * inner tasks read later. The upload button starts UploadVideoTask, which sends the name,
 * extension and part count and expects a part_token in the reply. Its onPostExecute then starts
 * UploadChunkTask with that token. UploadChunkTask splits the file into numbered chunk files
 * inside a folder named after the token, then posts each one as Base64 while a horizontal progress
 * dialog advances.
 */
package com.bellera.android.myvideos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.bellera.android.R;
import com.bellera.android.base.BaseTask;
import com.bellera.android.base.Errors;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private Context mContext;
	/**
	 * onActivityResult matches this code to recognise the chooser result started by imgAddClick.
	 */
	private static final int REQUEST_CODE_GALLERY_VIDEO = 101;
	/**
	 * Holds reference of image add. 
	 * */
	private ImageView imgAdd;

	/**
	 * Stores the video url(captured or picked).
	 **/
	private Uri capturedVideoUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;

		imgAdd  = (ImageView)findViewById(R.id.imgAdd);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent videoReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, videoReturnedIntent);
		switch (requestCode) {
		case REQUEST_CODE_GALLERY_VIDEO:
			if (resultCode == Activity.RESULT_OK) {
				capturedVideoUri = videoReturnedIntent.getData();
				Logger.LOG("Selected video url => %s", " "+getPath(capturedVideoUri));
				// getPath returns null when the provider has no data column or no row; the break
				// then leaves the earlier selection and thumbnail unchanged.
				String file = getPath(capturedVideoUri);
				if (file == null)
					break;
				selectedVideoFile = new File (file);
				String file_name = selectedVideoFile.getName();
				// For "clip.mp4", dotposition is 4, giving fileName "clip" and extension "mp4".
				int dotposition = file_name.lastIndexOf( "." );
				fileName = file_name.substring( 0, dotposition );
				extension = file_name.substring(dotposition+1, file_name.length());
				// The part count is fixed here, when the video is picked; UploadChunkTask uses it
				// as the progress maximum and the loop bound.
				total_parts = getFilePartsNo(selectedVideoFile);
				Logger.LOG("File name = %s and extension = %s", fileName, extension);
				Logger.LOG("Total parts => %s", total_parts);
				Bitmap bMap = ThumbnailUtils.createVideoThumbnail(getPath(capturedVideoUri), MediaStore.Video.Thumbnails.MINI_KIND);
				imgAdd.setVisibility(View.VISIBLE);
				imgAdd.setImageBitmap(bMap);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Asks for any video type; the result comes back through onActivityResult with
	 * REQUEST_CODE_GALLERY_VIDEO.
	 */
	public void imgAddClick(View v){
		Intent i = new Intent(
				Intent.ACTION_GET_CONTENT);
		i.setType("video/*");

		startActivityForResult(i, REQUEST_CODE_GALLERY_VIDEO);
	}

	/**
	 * These fields are written on the UI thread or during chunking and read by the inner tasks on
	 * their background threads.
	 */
	File selectedVideoFile ;
	String fileName, extension;
	File videoChunksFolder;
	int total_parts;
	/**
	 * getFilePartsNo and readFileAndMakeChunks share this size, so the part count matches the
	 * number of chunk files written.
	 */
	final int chunkSize = 1024*1024;

	public int getFilePartsNo (File f){
		long total_bytes = f.length();
		// Ceiling division: a 2,500,000-byte file gives (2,500,000 + 1,048,575) / 1,048,576 = 3
		// parts, and an empty file gives 0.
		long total_parts = (total_bytes + chunkSize - 1)/chunkSize;
		return (int)total_parts;
	}

	/**
	 * Copies the file into consecutive chunk files 0.ext, 1.ext and so on. Returns true only when
	 * the folder existed or was created and no IO exception was thrown.
	 */
	public  boolean readFileAndMakeChunks(File f, String token){
		BufferedInputStream b = null;
		FileOutputStream fOut=null;
		try {
			b = new BufferedInputStream(new FileInputStream(f));

			// Chunks go into a folder named after the server's part token under external storage,
			// and UploadChunkTask rebuilds the same path from videoChunksFolder, so it runs this
			// first in its background work.
			videoChunksFolder = new File(Environment.getExternalStorageDirectory()+File.separator+token);
			boolean success = true;
			if(!videoChunksFolder.exists())
				success = videoChunksFolder.mkdir();

			byte[] buffer = new byte[chunkSize]; 
			int len = 0;
			int cnt = 0;
			// Each chunk file holds what one read returned, up to chunkSize bytes.
			while ((len = b.read(buffer, 0, buffer.length)) != -1) {
				// If the folder could not be created, the loop still reads the whole file but
				// writes nothing, and false is returned.
				if(success){
					File newFile = new File(videoChunksFolder+File.separator+String.valueOf(cnt)+"."+extension);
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
			if (fOut != null)
				try {
					fOut.close();
				} catch (IOException e) {
				}
			if (b != null)
				try {
					b.close();
				} catch (IOException e) {
				}
		}
		return false;
	}

	public void btnUploadVideosClick(View v){
		// A video must have been picked first; otherwise the user sees an alert and no task
		// starts.
		if (selectedVideoFile == null) {
			Util.alertbox(mContext, getString(R.string.alert_select_video));
			return;
		}
		new UploadVideoTask(mContext, getString(R.string.alert_dialog_title), getString(R.string.lm_default), false).execute();
	}

	/**
	 * Queries the content provider for the DATA column of the Uri and returns the value from the
	 * first row. Returns null when there is no cursor, no such column, or no rows.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}

	/**
	 * Reads the whole file into memory in reads of 1,048,576 bytes. Any exception from opening or
	 * reading reaches the caller after both streams are closed.
	 */
	public static byte[] getFileBytes(File file) throws IOException {
		ByteArrayOutputStream ba = null;
		InputStream b = null;
		try {

			byte[] buffer = new byte[1024*1024]; 
			int len = 0;

			ba = new ByteArrayOutputStream();
			b = new FileInputStream(file);
			while ((len = b.read(buffer, 0, buffer.length)) != -1) {
				ba.write(buffer, 0, len);
			}
		} finally {
			if (ba != null)
				try {
					ba.close();
				} catch (IOException e) {

				}
			if (b != null)
				try {
					b.close();
				} catch (IOException e) {

				}
		}
		return ba.toByteArray();
	}

	public class MyByteArrayOutputStream extends ByteArrayOutputStream {

		/**
		 * Returns the underlying byte array without copying the data and then creating a new byte array (unlike 
		 * the toByteArray() method).
		 * 
		 * @return The byte array of this ByteArrayOutputStream.
		 */
		public synchronized byte[] toByteArray() {
			return buf;
		}
	}

	/**
	 * Sends the upload metadata and returns the parsed reply when it has no "error" key. Any other
	 * outcome records an error and returns null.
	 */
	public class UploadVideoTask extends BaseTask<Void, Void, JSONObject>{

		protected UploadVideoTask(Context context, String loadingTitle,
				String loadingMessage, boolean isCancellable) {
			super(context, loadingTitle, loadingMessage, isCancellable);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			if(!hasError()){
				// If building the JSON fails, the exception is only printed, and the request still
				// goes out with whatever keys were already set.
				JSONObject objRequest = new JSONObject();
				try{
					objRequest.put("request", "post/upload_video");

					JSONObject para = new JSONObject();
					para.put("filename", fileName);
					para.put("extension", extension);
					para.put("total_parts", String.valueOf(total_parts));
					objRequest.put("para", para);

				}
				catch (JSONException e1){
					e1.printStackTrace();
				}

				Logger.LOG("REQUEST-BELLERA-SIGNING LOGGER: %s", objRequest);
				try {
					
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
					
					JSONObject jsonRes = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("RESPONSE-BELLERA-SIGNING LOGGER: %s", jsonRes);
					// JSONUtil.getError maps the server's error object to an Errors value, which
					// onPostExecute then shows.
					if( jsonRes.has("error") )
					{
						JSONObject error = jsonRes.getJSONObject("error");
						Errors err = JSONUtil.getError(error);
						setError(err);
					}
					else
					{
						return jsonRes;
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
			if(!hasError()){
				if(result!=null){
					try{
						// A reply without part_token throws JSONException here; it is only
						// printed, so no chunk upload starts.
						String token = result.getString("part_token");
						new UploadChunkTask(mContext, getString(R.string.alert_dialog_title), getString(R.string.lm_default), false).execute(token);
					} catch (JSONException e){
						e.printStackTrace();
					}

				}
			}else{
				Util.errorbox(mContext, getError());
			}
		}
	}

	/**
	 * Takes the part_token as its single execute argument.
	 */
	public class UploadChunkTask extends BaseTask<String, Void, Void>{

		@SuppressLint("NewApi")
		protected UploadChunkTask(Context context, String loadingTitle,
				String loadingMessage, boolean isCancellable) {
			super(context, loadingTitle, loadingMessage, isCancellable);
			// Turns the base dialog into a determinate bar whose maximum is the part count.
			pd.setIndeterminate(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMax(total_parts);
			try{
				// The NoSuchMethodError catch lets construction finish on platforms that lack this
				// method.
				pd.setProgressNumberFormat(null);
			} catch(NoSuchMethodError e){
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(String...params) {
			// Chunking has to run first, because the loop below opens the files it writes under
			// videoChunksFolder.
			if(!readFileAndMakeChunks(selectedVideoFile, params[0]))
				setError(Errors.DEFAULT_ERROR);
			if(!hasError() && total_parts>0){
				// If a part fails, the error is set and the loop still moves on to the remaining
				// parts.
				for(int i=0; i<total_parts; i++){
					final int partCount = i+1;
					// The dialog is updated through runOnUiThread from this background thread.
					// partCount is a final copy, so each Runnable shows its own value; the third
					// part shows 3.
					if(mContext instanceof Activity){
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {
								pd.setProgress(partCount);
							}
						});
					}
					// Uses the same name readFileAndMakeChunks wrote: part index i is file
					// "i.extension" and is sent with serial number i + 1.
					File f = new File(videoChunksFolder+File.separator+String.valueOf(i)+"."+extension);
					Logger.LOG("File size == %s ", " "+ f.length());
					try {
						byte[] array = getFileBytes(f);
						// Base64.DEFAULT inserts line breaks. A 1,048,576-byte part grows to
						// about 1.4 MB of text.
						String encodedString = Base64.encodeToString(array, Base64.DEFAULT);
						postVideoChunk(params[0], i+1, encodedString);
					} catch (IOException e) {
						e.printStackTrace();
						setError(Errors.DEFAULT_ERROR);
					}
				}
				return null;
			}
			return null;
		}

		/**
		 * Posts one part under the token. It returns true on every path, so failures show up only
		 * through setError.
		 */
		private boolean postVideoChunk(String token, int serialNumber, String base64Video) {
			JSONObject objRequest = new JSONObject();
			try{
				objRequest.put("request", "post/upload_part");

				JSONObject para = new JSONObject();
				para.put("part_token", token);
				para.put("serialnumber", String.valueOf(serialNumber));
				para.put("file", base64Video);
				objRequest.put("para", para);
			}
			catch (JSONException e1){
				e1.printStackTrace();
			}

			// The logged request includes the whole Base64 payload of the part.
			Logger.LOG("Video Upload request: %s", objRequest.toString());
			try {
				HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
				JSONObject jsonRes = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
				if( jsonRes.has("error") )
				{
					JSONObject error = jsonRes.getJSONObject("error");
					Errors err = JSONUtil.getError(error);
					setError(err);
				}
				else
				{
					Logger.LOG("RESPONSE-VIDEO-CHUNK-UPLOADING: %s", jsonRes.toString());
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
			return true;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(hasError()){
				Util.errorbox(mContext, getError());
			}
		}
	}
}
