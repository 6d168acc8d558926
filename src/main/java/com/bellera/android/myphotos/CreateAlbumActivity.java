/*
 * Lets the user create a photo album: it reads a title and an optional description, rejects an
 * empty title, and posts a "post/postCreatePhotoAlbum" JSON request on a background task behind a
 * loading dialog. When the response flag is 1, it puts a JSON entry for the new album at index 1
 * of the shared Constant.listPhotoAlbums and shows the server message. Dismissing that message
 * saves the album id in preferences and opens MultiPhotoSelectActivity for a result. When the
 * picker returns, this screen finishes and, on RESULT_OK, starts UploadPhotoActivity with the
 * saved album id and the chosen image paths.
 */
package com.bellera.android.myphotos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAlbumActivity extends BaseActivity implements IUi{

	private EditText editAlbumTitle;
	private EditText editDescription;
	/**
	 * Both strings are captured in btnCreateAlbumClick before the task starts, and the task reads
	 * these fields rather than the EditTexts, so the request and the cached list entry use the
	 * text as it was at tap time.
	 */
	String strAlbumTitle;
	String strDesc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_album);
		
		//Setting up action bar
		setActionBar(getString(R.string.title_createAlbum), R.drawable.ic_back, true);
		// Kept for the task and the alert callbacks, which run after onCreate has returned.
		mContext = this;
		
		findViews();
	}

	@Override
	public void findViews() {
		super.findViews();
		editAlbumTitle = (EditText) findViewById(R.id.editAlbumTitle);
		editDescription = (EditText) findViewById(R.id.editDescription);
		
	}
	
	public void btnCreateAlbumClick(View v){
		
		// Only an empty title blocks the request; an empty description is allowed.
		strAlbumTitle = editAlbumTitle.getText().toString();
		strDesc = editDescription.getText().toString();
		
		// Only the exact empty string is rejected, so a title made only of spaces still reaches
		// the server.
		if((strAlbumTitle == null) || (strAlbumTitle.equals(""))){
			editAlbumTitle.setError(Html.fromHtml(String.format(getString(R.string.error_message), getString(R.string.alert_create_album))));
			editAlbumTitle.requestFocus();
			return;
		}
		
		//Creating an album on the web
		new CreateAlbumTask(mContext, 
				getString(R.string.alert_dialog_title), 
				getString(R.string.lm_create_album),
				false).execute();
	}
	
	private class CreateAlbumTask extends BaseTask<Void, Void, JSONObject> {
		
		protected CreateAlbumTask(Context context, 
								String loadingTitle, 
								String loadingMessage, 
								Boolean isCancellable) {
			// We disable the cancelable option on base class.
			super(context, loadingTitle, loadingMessage, false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// When an error is already recorded the request is skipped; otherwise the parsed
			// response is returned, and each caught exception records HTTP_ERROR and falls through
			// to return null.
			if(!hasError()) {
				try {
					
					String userID = Constant.db.getCustomData(Constant.KEY_USER_ID);
					
					JSONObject objRequest = new JSONObject();
					objRequest.put("request", "post/postCreatePhotoAlbum");
					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					para.put("title", strAlbumTitle);
					// A null or empty description is sent as an empty string, e.g. strDesc ""
					// gives "description":"".
					para.put("description", ((strDesc != null) && !(strDesc.equals(""))) ? strDesc : "");
					para.put("created_from", getString(R.string.created_from));
					objRequest.put("para", para);
					
					Logger.LOG("CREATE-ALBUM-REQUEST: %s", objRequest.toString());
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
					// The whole response body is read and parsed as one JSON object; a body that
					// is not a JSON object throws JSONException and ends as HTTP_ERROR.
					JSONObject objResponse = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("CREATE-ALBUM-RESPONSE: %s", objResponse.toString());
					
					return objResponse;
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
			if(!hasError()) {
				
				try {
					// When no error is set, doInBackground has returned the parsed response, so
					// result is non-null here. A flag other than 1 shows the server message. A
					// non-numeric flag or a missing field shows the error box.
					int isSuccessful = Integer.parseInt(result.getString("add_photo_album_successfully"));
					if(isSuccessful == 1){
						String msg = result.getString("msg");
						final String albumID = result.getString("Albumid");
						
						//Adding new album JSONObject to list at index 1
						JSONObject objNewAlbum = new JSONObject();
						objNewAlbum.put("photo_album_id", albumID);
						objNewAlbum.put("photo_album_title", strAlbumTitle);
						// The cover field is filled from the response's default_album_image.
						objNewAlbum.put("album_image_mobile", result.getString("default_album_image"));
						// The description is put in its own try, so a failure there does not stop
						// the success path.
						try{
							objNewAlbum.put("photo_album_desc", strDesc);
						}catch(Exception ex){}
						// Index 1 is the slot after the "Add Album" entry that MyAlbumsFragment
						// puts at index 0; the insert is skipped when the list is null or empty,
						// because add(1, ...) on an empty list throws IndexOutOfBoundsException.
						if(Constant.listPhotoAlbums != null && Constant.listPhotoAlbums.size() > 0){
							Constant.listPhotoAlbums.add(1, objNewAlbum);
						}
						
						// The album id is saved and the picker opened only after the user
						// dismisses this alert.
						Util.alertbox(mContext, msg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//Storing Album id into Preference
								HashMap<String, String> albumMap = new HashMap<String, String>();
								// The id goes through preferences under "AlbumID" so that
								// onActivityResult can read it back after the picker returns.
								albumMap.put("AlbumID", albumID);
							    Util.savePreference(mContext, albumMap);
							    
							    Intent intent = new Intent(mContext,
										MultiPhotoSelectActivity.class);
							    
							    // The request code must match the case in onActivityResult.
							    startActivityForResult(intent, UploadPhotoActivity.REQUEST_CODE_GALLERY_IMAGE);
							}
						});
						
					}else{
						Util.alertbox(mContext, result.getString("msg"));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					Util.errorbox(mContext, Errors.HTTP_ERROR);
				} catch (JSONException e) {
					e.printStackTrace();
					Util.errorbox(mContext, Errors.HTTP_ERROR);
				}
				
			}else{
				Util.errorbox(mContext, this.getError());
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
			// finish() runs first for every request and result code, so this screen closes even
			// when the picker is cancelled; the upload screen is then started from the finishing
			// activity.
			super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
			finish();
			
			switch(requestCode) { 
				case UploadPhotoActivity.REQUEST_CODE_GALLERY_IMAGE:

					if(resultCode == RESULT_OK){
						
						Bundle bundle = imageReturnedIntent.getExtras();
						ArrayList<String> listImages = null;
						
						// If IMAGE_FILES cannot be read, listImages stays null and the upload
						// screen still starts with a null SelectPhotos extra.
						try{
							listImages = bundle.getStringArrayList("IMAGE_FILES");
						}catch(Exception ex){
							ex.printStackTrace();
						}
						
						String albumID = Util.getPreferenceValue(mContext, "AlbumID");
						Logger.LOG("Selected Album ID = %s", albumID);
						
						Intent intent = new Intent(mContext, UploadPhotoActivity.class);
						intent.putExtra("albumId", albumID);
						// Position 1 matches the slot where CreateAlbumTask inserted the new album
						// in Constant.listPhotoAlbums.
						intent.putExtra("selectedItemPosition", 1);
						intent.putStringArrayListExtra("SelectPhotos", listImages);
						startActivity(intent);
						
					}		
					
					break;
			}
	}
}
