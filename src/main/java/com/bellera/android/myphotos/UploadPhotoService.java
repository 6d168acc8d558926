package com.bellera.android.myphotos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.bellera.android.R;
import com.bellera.android.utils.Base64;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the picked image URIs and album target from the start intent, shows an ongoing
 * notification, then uploads each image on a background task and stops itself when the loop ends.
 */
public class UploadPhotoService extends Service {
	private String userID;
	private String albumID;

	NotificationManager mNotifyManager;
	NotificationCompat.Builder mBuilder;
	ArrayList<String> listImageUris;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A restart of the sticky service brings a null intent and no photos to upload, so the
			// service stops without starting the upload.
			listImageUris = intent.getStringArrayListExtra("List_Image_Uris");
			userID = intent.getStringExtra("UserID");
			albumID = intent.getStringExtra("AlbumID");
		} catch (Exception e) {
			stopSelf();
			return START_NOT_STICKY;
		}
		Toast.makeText(this, "Photo Uploading started",
				Toast.LENGTH_LONG).show();
		showNotification();
		// The task reads listImageUris on a background thread, so the extras must be read first.
		new PostAlbumPhotosTask().execute();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Show notification in status bar
	 */
	public void showNotification(){
	    Intent resultIntent = new Intent(this, UploadPhotoService.class);
	    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
	    mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder .setOngoing(true);
		
		mBuilder.setContentTitle("Uploading Photos")
				.setContentText("Upload in progress")
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker("Uploading photos...")
				.setContentIntent(resultPendingIntent);
		
		// Show an indeterminate progress bar while uploading
		mBuilder.setProgress(0, 0, true);
		Notification notify = mBuilder.build();
		// Id 0 is shared with hideNotification and showSucessErrorNotify, so every update replaces
		// this same status bar entry.
		mNotifyManager.notify(0, notify);
	}

	/**
	 * Hide/Remove notification from status bar.
	 */
	public void hideNotification() {
		// mNotifyManager is only set in showNotification, which must have run first.
		mNotifyManager.cancel(0);
	}
	
	/*
	 * In this method, showing success or error message in notification
	 */
	private void showSucessErrorNotify(String title, String msg){
		 // Reuses the builder from showNotification. Clearing ongoing and progress lets the user
		 // dismiss the result.
		 mBuilder.setContentTitle(title)
          .setContentText(msg);
		 mBuilder.setOngoing(false);
		 mBuilder.setProgress(0, 0, false);
   	  	 mNotifyManager.notify(0, mBuilder.build());
	}

	/*
	 * Get base64 String from imageUri and compress it
	 */
	public String getBase64Image(Uri imgUri) {
		// A null URI or a missing file leaves the stream empty, so the Base64 of zero bytes is
		// returned rather than an exception.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (imgUri != null) {
			try {
				Bitmap bitmap = decodeUri(imgUri, true);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		byte[] b = baos.toByteArray();
		String base64 = Base64.encode(b);
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return base64;
	}

	/*
	 * Decode bitmap downsampled by a power of 2 towards 320 (posting) or 140 pixels.
	 */
	private Bitmap decodeUri(Uri selectedImage, boolean isPosting)
			throws FileNotFoundException {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight and allocates no pixels.
		o.inJustDecodeBounds = true;
		// This stream is consumed by the bounds pass, so the real decode opens a second one.
		BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);

		// The new size we want to scale to
		final int REQUIRED_SIZE;
		if (isPosting) {
			REQUIRED_SIZE = 320;
		} else {
			REQUIRED_SIZE = 140;
		}

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;
		while (true) {
			// Halving stops before either side would fall under REQUIRED_SIZE. For 1600x1200 at
			// 320 this gives 800x600 with scale 2, because the next step would make the height
			// 300. Images already near or under the target keep scale 1.
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;

		return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
	}

	/*
	 * get image size of bitmap.
	 */
	public long getBitmapSize(Uri mImageUri) {
		long fileSize = 0;
	    if (mImageUri != null) {
	      // File.length returns 0 when the path does not exist, so a URI that does not map to a
	      // file reports size 0.
	      File f = new File(mImageUri.toString().replace("file://", ""));
	      fileSize = f.length();
	    }
	    return fileSize;
	}

	// Async Task class to post album photos to server
	private class PostAlbumPhotosTask extends AsyncTask<String, Void, Boolean> {

		int isUploaded = 0;
		String msg = "";
		// This start's photos and album, kept apart from the service's fields, which a later start
		// replaces while this task still uploads.
		ArrayList<String> listImageUris = UploadPhotoService.this.listImageUris;
		String userID = UploadPhotoService.this.userID;
		String albumID = UploadPhotoService.this.albumID;

		@Override
		protected Boolean doInBackground(String... params) {
			// listImageUris must be non-null here.
			int totalPhotos = listImageUris.size();
			int uploadedPhotos = 0;
			if (totalPhotos > 0) {
				for (int i = 0; i < totalPhotos; i++) {
					// Each photo has its own try, so one failure posts the failure notification
					// and the loop continues with the next photo.
					try {
						Uri imgUri = Uri.parse(listImageUris.get(i));
						// postImage returns null on an error response or a request failure. The
						// toString call then throws, and the generic catch below handles it.
						JSONObject objPhotoUploaded = postImage(getBase64Image(imgUri), getBitmapSize(imgUri));
						Logger.LOG("Photo uploaded object => %s", objPhotoUploaded.toString());
						isUploaded = Integer.parseInt(objPhotoUploaded.getString("upload_photo_successfully"));
						msg = objPhotoUploaded.getString("msg");
						if (isUploaded == 1) {
							uploadedPhotos++;
						}
					} catch (NumberFormatException e) {
			            e.printStackTrace();
				          showSucessErrorNotify("Uploading Faild", "Photos uploading failed");
			          } catch (JSONException e) {
				            e.printStackTrace();
					        showSucessErrorNotify("Uploading Faild", "Photos uploading failed");
				          } catch (Exception e) {
				            e.printStackTrace();
					        showSucessErrorNotify("Uploading Faild", "Photos uploading failed");
				          }
				}
			}
			// True only when every photo was uploaded.
			return uploadedPhotos == totalPhotos;
		}

		/*
		 * Get JSON Object from server as response for posted album photos URL
		 * with albumID
		 */
		private JSONObject postImage(String base64image, long bitmapSize) {
			// Create JSONObject
			JSONObject objRequest = new JSONObject();
			try {
				objRequest.put("request", "post/postUploadPhotos");

				JSONObject para = new JSONObject();
				para.put("token", getString(R.string.web_token));
				para.put("userid", userID);
				para.put("album_id", albumID);
				para.put("image", base64image);
				para.put("image_type", "jpg");
				para.put("photo_size", String.valueOf(bitmapSize));
				para.put("created_from", getString(R.string.created_from));

				objRequest.put("para", para);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Logger.LOG("Photo size => %s", String.valueOf(bitmapSize));
			Logger.LOG("Photo Upload request: %s", objRequest.toString());
			try {
				HttpResponse httpResponse = JSONUtil.getInstance().request(
						getString(R.string.web_url), objRequest);
				JSONObject jsonRes = new JSONObject(Util.inputStreamToString(httpResponse
								.getEntity().getContent()));

				/*
				 * If "error" key is found, pass it to JSONUtil and return null.
				 * Otherwise return normal or desired JSON Object
				 */
				if (jsonRes.has("error")) {
					// Control then falls through to return null after the error has been handed to
					// JSONUtil.
					JSONObject error = jsonRes.getJSONObject("error");
					JSONUtil.getError(error);
				} else {
					// No error in JSONObject, so just return JSONObject received.
					Logger.LOG("RESPONSE-POST-ADVERTISEMENT-IMAGE: %s",
							jsonRes.toString());
					return jsonRes;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				showSucessErrorNotify("Uploading Faild", "Photos uploading failed");
			} catch (IllegalStateException e) {
				e.printStackTrace();
				showSucessErrorNotify("Uploading Faild", "Photos uploading failed");
			} catch (IOException e) {
				e.printStackTrace();
				showSucessErrorNotify("Uploading Faild", "Photos uploading failed");
			} catch (JSONException e) {
				e.printStackTrace();
				showSucessErrorNotify("Uploading Faild", "Photos uploading failed");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// The completed message is shown only when every photo was uploaded; otherwise the
				// failure notice is shown.
				stopSelf();			//  Stop service
				if (result) {
					showSucessErrorNotify("Uploading Completed", "Photos Uploaded Successfully");
				} else {
					showSucessErrorNotify("Uploading Faild", "Photos uploading failed");
				}
				mBuilder.setOngoing(false);
				mBuilder.setProgress(0, 0, false);
				mNotifyManager.notify(0, mBuilder.build());	
			} catch (Exception e) {
				showSucessErrorNotify("Uploading Faild", "Photos uploading failed");
				e.printStackTrace();
			} 
			
		}
	}
}
