/*
 * Gathers photos into a grid and hands them to an upload service for an album chosen in a spinner.
 * Photos come from the launching intent's extras, from single or multiple image shares, from a
 * multi-select gallery screen or from the camera. Each one is decoded at reduced size by decodeUri
 * and inserted at grid position 0 with its Uri, so the "add" icon added first stays in the last
 * cell and opens the source chooser. The spinner is filled from the shared
 * Constant.listPhotoAlbums, whose index 0 is an "Add Album" entry left out of the spinner, so
 * spinner positions are offset by one; when that list is empty it is fetched from the server
 * first. Pressing upload passes the Uris and album id to UploadPhotoService and closes the screen,
 * while PostAlbumPhotosTask holds an in-screen path that posts each photo as Base64.
 */
package com.bellera.android.myphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bellera.android.Api;
import com.bellera.android.R;
import com.bellera.android.base.BaseActivity;
import com.bellera.android.base.BaseTask;
import com.bellera.android.base.Errors;
import com.bellera.android.base.IUi;
import com.bellera.android.utils.Base64;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.holoeverywhere.widget.Spinner;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This screen is use for Photo Upload for my Descriptive Page
 * @activity UploadPhotoActivity
 * @access public
 */
public class UploadPhotoActivity extends BaseActivity implements IUi,
		AdapterView.OnItemClickListener, org.holoeverywhere.widget.AdapterView.OnItemSelectedListener {
	
	private Spinner spinnerAlbum;
	private GridView gridImages;
	/**
	 * File Uri the camera is told to write to; it is set in btnCameraClick and read back in
	 * onActivityResult when the camera returns.
	 */
	private Uri capturedImageUri = null;	
	private ImageAdapter gridImageAdapter;
	/**
	 * Id of the album picked in the spinner, set by onItemSelected and sent with the upload; it
	 * stays null until the spinner reports a selection.
	 */
	private String albumID;

	/**
	 * Spinner titles; index i here matches index i + 1 of Constant.listPhotoAlbums, in both the
	 * cached and the fetched case.
	 */
	ArrayList<String> albumNames;
	ArrayList<String> selectedPhotosList;
	
	/**
	 * Request codes that route results to the gallery or camera branch of onActivityResult.
	 */
	public static final int REQUEST_CODE_GALLERY_IMAGE = 101;
	public static final int REQUEST_CODE_CAMERA_IMAGE = 102;
	
	private boolean IS_ACTIVITY_STARTED_SHARED=false;
	/**
	 * Index into Constant.listPhotoAlbums given by the caller, counted with the "Add Album" entry
	 * at 0.
	 */
	private int selectedItemPosition;

	/**
	 * (non-Javadoc)
	 * Initial Controller. 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); setContentView(R.layout.activity_upload_photos);
		setActionBar(getString(R.string.title_uploadPhotos), R.drawable.ic_back, true);
		// mContext must be set before findViews, since the adapters, dialogs and fetch task are
		// built from it.
		mContext = UploadPhotoActivity.this;
		// The camera may run while this screen is recreated, so its Uri is kept in the saved state.
		if (savedInstanceState != null) {
			capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
		}

		// Runs after the saved Uri is restored; builds the grid and spinner and then reads the
		// incoming extras and shares.
		findViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putParcelable takes null, so a screen that never opened the camera saves null here.
		outState.putParcelable("capturedImageUri", capturedImageUri);
	}

	/**
	 * (non-Javadoc)
	 * findViews based on IUi
	 * @see com.bellera.android.base.IUi#findViews()
	 */
	public void findViews() {
		super.findViews();//Base
		spinnerAlbum = (Spinner) findViewById(R.id.spinnerAlbum);
		gridImages = (GridView) findViewById(R.id.gridImages);
		
		gridImageAdapter = new ImageAdapter(mContext, new ArrayList<Bitmap>());
		gridImages.setAdapter(gridImageAdapter);
		// The grid starts with only the add icon; every later photo is inserted at 0, which keeps
		// this icon last, as onItemClick and the count - 1 loops expect.
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.add_album);
		gridImageAdapter.add(icon, null, 0);
		gridImageAdapter.notifyDataSetChanged();		
		gridImages.setOnItemClickListener(this);

		// Either fills the spinner from the cached albums or starts a fetch; in the fetch case the
		// spinner gets its adapter later, in onPostExecute.
		fillAlbumTitleSpinner();
		spinnerAlbum.setOnItemSelectedListener(this);		
			
		// Getting selected photos passed in the intent extras
		try {
			Bundle bundle=getIntent().getExtras();
			if(bundle != null){
				selectedItemPosition=bundle.getInt("selectedItemPosition");
				// For example, a caller position of 3 selects spinner item 2, which onItemSelected
				// maps back to list index 3.
				spinnerAlbum.setSelection(selectedItemPosition-1);
				selectedPhotosList = bundle.getStringArrayList("SelectPhotos");
				Logger.LOG("List of photos selcted = %s", String.valueOf(selectedPhotosList));
				if (selectedPhotosList != null && selectedPhotosList.size() > 0) {
						displaySelectedPhotos(selectedPhotosList);
				}
			}
		} catch (Exception e) {
		}
		
    	// Shared images are added after any photos passed in the extras, so, being inserted at 0,
    	// they appear ahead of them.
    	receiveSharedImages();
		
	}
/**
 * Getting images that are Shared to the application.
 */		
    public void receiveSharedImages(){
    	Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only image MIME types are handled; any other action or type leaves the grid unchanged.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
        	if (type.startsWith("image/")) {
        		// Marks the screen as opened by a share.
        		IS_ACTIVITY_STARTED_SHARED=true;
        		handleSendImage(intent); // Handle single image being sent
        	}        	
        }else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type!= null){
        	if (type.startsWith("image/")) {
        		IS_ACTIVITY_STARTED_SHARED=true;
        		handleSendMultipleImages(intent); // Handle multiple images being sent
        	}
        }
    }
/**
 * Handling the single Image
 * @param intent
 */    
    void handleSendImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A Uri inside the app's own data directory is refused, and an image that cannot be opened
        // is only logged.
        if (imageUri != null && !isPrivateFile(imageUri)) {
            try {
				Bitmap bitmap = decodeUri(imageUri, false);
				gridImageAdapter.add(bitmap, imageUri, 0);	
            } catch (FileNotFoundException e) {
				e.printStackTrace();
			}           
        }
    }
/**
 * Handling multiple Image
 * @param intent
 */    
    void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        try {
	            if (imageUris != null) {
	            	for (int i = 0; i < imageUris.size(); i++) {
	            		// Null entries, files under the app's own data directory and images that
	            		// cannot be opened are skipped, and the rest are still added.
	            		if (imageUris.get(i) == null || isPrivateFile(imageUris.get(i))) {
	            			continue;
	            		}
	            		try {
	            			Bitmap bitmap = decodeUri(imageUris.get(i), false);
	            			gridImageAdapter.add(bitmap, imageUris.get(i), 0);
	            		} catch (Exception e) {}
					}
	            	gridImageAdapter.notifyDataSetChanged();
	            }
        } catch (Exception e) {}
    }

    /**
     * Only file: Uris are checked, and every other scheme returns false. Both paths are
     * canonicalised, so ".." segments and symbolic links are resolved before comparing, and the
     * separator suffix stops a sibling such as dataDir + "x" from matching. For example,
     * /data/data/app/../app/a.jpg resolves to /data/data/app/a.jpg and counts as private. If
     * canonicalising fails, the Uri is treated as private and skipped.
     */
    private boolean isPrivateFile(Uri uri) {
    	if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
    		return false;
    	}
    	try {
    		String path = new File(uri.getPath()).getCanonicalPath();
    		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
    		return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    	} catch (IOException e) {
    		return true;
    	}
    }

	
	/**
	 * ImageAdapter binds the Grid view with Image and triggers some default functions
	 */
	private class ImageAdapter extends ArrayAdapter<Bitmap> {
		private ArrayList<Uri> imageUri = new ArrayList<Uri>();
		public ImageAdapter(Context context, ArrayList<Bitmap> data) {
            super(context, R.layout.row_post_photos, data);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A holder is made once for each newly inflated row and stored as its tag, so a
			// recycled row skips the findViewById lookup.
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_post_photos, null);
				holder = new ViewHolder();
				convertView.setTag(holder);

				holder.image = (ImageView) convertView.findViewById(R.id.imgAdvertisement);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.image.setImageBitmap(getItem(position));
			return convertView;
		}		
		
		/**
		 * Inserts at the same index in both lists; every caller passes 0, so the newest photo
		 * comes first and the icon stays last.
		 */
		public void add(Bitmap object, Uri uri, int pos) {
			insert(object, pos);
			imageUri.add(pos, uri);
			notifyDataSetChanged();
		}

		/**
		 * Gives null for the last cell, the icon, and for any larger position. For example, with
		 * three photos the count is 4: positions 0 to 2 give Uris and 3 gives null.
		 */
		public Uri getUri(int position) {
			return (getCount() - 1 )> position ? imageUri.get(position) : null;
		}

		public long getBitmapSize(int position) {
			long length = 0;
			if (getUri(position) != null) {
				File file = new File(getUri(position).toString().replace("file://", ""));				
				length = file.length();
			}
			return length;
		}	
		
		/**
		 * Decodes at the larger posting size, recompresses as JPEG at quality 90 and
		 * Base64-encodes the bytes; with no Uri, or a file that cannot be opened, nothing is
		 * written to the stream before encoding.
		 */
		public String getBase64Image(int position) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				if (getUri(position) != null) {
					Bitmap bitmap = decodeUri(getUri(position), true);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			String base64 = Base64.encode(baos.toByteArray());
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return base64;
		}		
		        
        class ViewHolder {
			ImageView image;
        }		
		


    }	
	
	
	/**
	 * Handles click on the grid; the last item opens the photo options
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the last cell, the add icon, opens the chooser; taps on photos do nothing.
		if(position == parent.getCount() - 1){
			showPhotoOptions();
		}
	}

	
	/**
	 * (non-Javadoc)
	 * Handles click for Spinner (Select Album)
	 * @see org.holoeverywhere.widget.AdapterView.OnItemSelectedListener#onItemSelected(org.holoeverywhere.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(org.holoeverywhere.widget.AdapterView<?> spinner, View container, int position, long id) {
		try {
			// Spinner position p maps to album p + 1, as the list's first entry, "Add Album", is
			// not shown.
			albumID = Constant.listPhotoAlbums.get(position+1).getString("photo_album_id");			
			Logger.LOG("=-======> Album id => %s", albumID);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	@Override
	public void onNothingSelected(org.holoeverywhere.widget.AdapterView<?> parent) {}
	/**upload the selected photos*/
	public void btnUploadPhotosClick(View v) {
		// getCount() - 1 is the number of photos, because the icon is the last cell.
		if (gridImageAdapter.getCount() - 1 > 0) {
			ArrayList<String> listImageUris=new ArrayList<String>();
			for (int i = 0; i < gridImageAdapter.getCount() - 1; i++) {		
				// The loop stops before the icon, so each Uri read here belongs to a photo.
				listImageUris.add(gridImageAdapter.getUri(i).toString());
			}
			if (Util.isNetworkAvailable(mContext)) {
				Intent upload=new Intent(mContext, UploadPhotoService.class);
				upload.putExtra("UserID", Constant.db.getCustomData(Constant.KEY_USER_ID));
				upload.putStringArrayListExtra("List_Image_Uris",listImageUris);
				upload.putExtra("AlbumID", albumID);
				// The service receives the user id, the Uris and albumID, which may still be null;
				// this screen finishes at once and the work continues in the service.
				mContext.startService(upload);
				finish();
			} else {
				Util.alertbox(mContext, getString(R.string.err_network_msg));
			}
		} else {
			Util.alertbox(mContext, "Please select photos");
		}		
	}

	/** 
	 * Fill spinner with the photo album titles
	 */
	public void fillAlbumTitleSpinner() {
		albumNames = new ArrayList<String>();
		// The cached list is used only when it is present and not empty; otherwise the albums are
		// fetched, and the spinner is filled when the fetch completes.
		if (Constant.listPhotoAlbums != null && Constant.listPhotoAlbums.size() > 0) {		
			for (JSONObject object : Constant.listPhotoAlbums) {
				try {
					// The list's first entry, "Add Album", is left out of the spinner; an album
					// of that title is not.
					boolean isFirstItem=object == Constant.listPhotoAlbums.get(0);
					if (!isFirstItem) {
						String cat = object.getString("photo_album_title");						
						albumNames.add(cat);	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
			setAlbumAdapter();			
		}else{
			new FetchPhotoAlbumsTask(mContext, "", getString(R.string.lm_default), false).execute();
		}
	}

	public void setAlbumAdapter(){
		// Built on albumNames itself, which onPostExecute fills before calling this in the fetch
		// case.
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
				mContext, R.layout.row_spinner, R.id.txtSpinnerItem, albumNames);
		spinnerAlbum.setAdapter(categoryAdapter);

	}


	/**
	 * Alert box for select photo options
	 */
	public void showPhotoOptions() {
		// The order of these choices sets the switch below: item 0 is the gallery and item 1 is
		// the camera.
		final String[] captureChoice = { getString(R.string.capture_gallery), getString(R.string.capture_camera) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.capture_title));
		builder.setItems(captureChoice, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					btnGalleryClick();
					break;
				case 1:
					btnCameraClick();
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * (non-Javadoc)
	 * onClick event of Gallery Button
	 */
	public void btnGalleryClick(){		
		Intent intent = new Intent(mContext, MultiPhotoSelectActivity.class);
		startActivityForResult(intent, REQUEST_CODE_GALLERY_IMAGE);	
	}		
	
	/**
	 * (non-Javadoc)
	 * onClick event of Camera Button
	 */	
	public void btnCameraClick() {
		// The output file is named by the current time in milliseconds at the root of external
		// storage. Its Uri is stored in the field before the camera starts, so the result handler
		// can decode the same file.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("return-data", true);		
		File file = new File(Environment.getExternalStorageDirectory(),new Date().getTime() + ".jpg");
		capturedImageUri = Uri.fromFile(file);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
		startActivityForResult(intent, REQUEST_CODE_CAMERA_IMAGE);
	}	
	
	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		case REQUEST_CODE_GALLERY_IMAGE:
			if (resultCode == RESULT_OK) {
				// "IMAGE_FILES" carries the file paths chosen on MultiPhotoSelectActivity; missing
				// extras or bad paths are only logged.
				Bundle extras = imageReturnedIntent.getExtras();
				try {
					ArrayList<String> listImages = extras.getStringArrayList("IMAGE_FILES");
					displaySelectedPhotos(listImages);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_CODE_CAMERA_IMAGE:
			if (resultCode == RESULT_OK) {
				try {
					// The image is read from the file given in EXTRA_OUTPUT, not from the returned
					// intent, so a recreated screen depends on the Uri restored in onCreate.
					Bitmap bitmap = decodeUri(capturedImageUri, false);
					gridImageAdapter.add(bitmap, Uri.parse(capturedImageUri.toString()), 0);	
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * (non-Javadoc)
	 * Adds the given photo files to the grid; called from findViews
	 * and from onActivityResult after the gallery selection
	 * @param listImages
	 * ArrayList<String> of selected photo file paths
	 */
	public void displaySelectedPhotos(ArrayList<String> listImages){
		try {
			for (int i = 0; i < listImages.size(); i++) {
				// Plain paths become file: Uris here, and getBitmapSize strips the same prefix
				// back off when sizing.
				Uri selectedImage = Uri.parse("file://" + listImages.get(i));
				if (isPrivateFile(selectedImage)) {
					continue;
				}
				// A file that cannot be opened is skipped, and the rest are still added.
				try {
					Bitmap bitmap = decodeUri(selectedImage, false);
					gridImageAdapter.add(bitmap, selectedImage, 0);
				} catch (Exception e) {}
			}
		} catch (Exception e) {}		
	}
	
	
	/**
	 * (non-Javadoc)
	 * decode bitmap from Uri
	 * @param selectedImage
	 * @param isPosting
	 * @return bitmap
	 * @throws FileNotFoundException
	 */	
	private Bitmap decodeUri(Uri selectedImage, boolean isPosting) throws FileNotFoundException {
		// Decodes in two passes, each opening a fresh stream. The first pass reads only the
		// dimensions; the second decodes with a power-of-two inSampleSize that keeps doubling
		// while both halved sides stay at least REQUIRED_SIZE. For example, a 1600x1200 image at
		// 140 halves to 800x600, 400x300 and 200x150, then stops because 100 < 140, so the scale
		// is 8. At 320 it stops after 800x600 because 300 < 320, so the scale is 2. If the size
		// cannot be read, outWidth is -1, the loop ends at once and the scale stays 1.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, options);
		final int REQUIRED_SIZE;
		if (isPosting) {
			REQUIRED_SIZE = 320;
		} else {
			REQUIRED_SIZE = 140;
		}

		int width_tmp = options.outWidth, height_tmp = options.outHeight;
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
	}

	
	/**
	 * (non-Javadoc)
	 * Method is Used to fetch photo albums from server
	 */
	private class FetchPhotoAlbumsTask extends BaseTask<Void, JSONObject, Void> {

		protected FetchPhotoAlbumsTask(Context context, String loadingTitle, String loadingMessage, Boolean isCancellable) {
			super(context, loadingTitle, loadingMessage, isCancellable);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The shared list is replaced with an empty one on the UI thread before the background
			// request fills it.
			Constant.listPhotoAlbums = new ArrayList<JSONObject>();
		}

		@Override
		protected Void doInBackground(Void... params) {			
			if (!hasError()) {				
				try {
					String userID=Constant.db.getCustomData(Constant.KEY_USER_ID);
					JSONObject objRequest = new JSONObject();
					// The request has the form {"request": name, "para": {"token", "userid"}}.
					objRequest.put("request", "get/getPhotosAlbumList");
					
					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					objRequest.put("para", para);

					Logger.LOG("=======> PHOTO-REQUEST =>  %s", objRequest.toString());
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
					JSONObject jsonRes = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("=======> PHOTO_RESPONSE =>  %s", jsonRes.toString());
					if (jsonRes.has("error")) {
						JSONObject error = jsonRes.getJSONObject("error");
						// An error whose code is -1 is not reported; then no album is added, and
						// onPostExecute shows a list holding only "Add Album".
						if (error.getInt("code") != -1) {
							Errors err = JSONUtil.getError(error);
							setError(err);
						}						
					} else {
						JSONArray jsonAlbums = jsonRes.getJSONArray(Api.DATA);
						int totalAlbums = jsonAlbums.length();
						for (int i = 0; i < totalAlbums; i++) {
							JSONObject alb = jsonAlbums.getJSONObject(i);
							// The shared list is filled off the UI thread; the spinner titles are
							// copied from it only in onPostExecute.
							Constant.listPhotoAlbums.add(alb);
						}
					}
				} catch (ClientProtocolException e) {
					// Network, stream and JSON failures are all reported as HTTP_ERROR and shown
					// in an error box by onPostExecute.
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
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!hasError()) {
				try {
					for (JSONObject object : Constant.listPhotoAlbums) {
						String cat = object.getString("photo_album_title");	
						// Here every fetched title is added to the spinner; the fetched list has
						// no "Add Album" entry.
						albumNames.add(cat);
					}
					// The "Add Album" entry goes in at index 0, as MyAlbumsFragment puts it, so
					// the list has the same shape whoever fetched it.
					Constant.listPhotoAlbums.add(0, new JSONObject().put("photo_album_title", "Add Album"));
					setAlbumAdapter();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Util.errorbox(mContext, getError());
			}
		}
	}	
	
	
	/**
	 * (non-Javadoc)
	 * Method is Used to post photos on server
	 */
	private class PostAlbumPhotosTask extends BaseTask<String, Void, Boolean> {
		/**
		 * Holds the "upload_photo_successfully" value and "msg" of the last response read; the
		 * value 1 advances the progress message and 2 ends the loop.
		 */
		int isUploaded = 0;
		String msg = "";

		protected PostAlbumPhotosTask(Context context, String loadingTitle, String loadingMessage) {
			super(context, loadingTitle, loadingMessage, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (!hasError()) {
				// Same count as in the upload button handler: every cell except the trailing icon.
				final int totalPhotos = gridImageAdapter.getCount() - 1;
				if (totalPhotos > 0) {
					for (int i = 0; i < totalPhotos; i++) {
						try {
							// If postImage returns null, the toString call throws and is caught
							// below, leaving isUploaded and msg as they were for the checks that
							// follow.
							JSONObject objPhotoUploaded = postImage(gridImageAdapter.getBase64Image(i), gridImageAdapter.getBitmapSize(i));
							Logger.LOG("Photo uploaded object => %s", objPhotoUploaded.toString());
							isUploaded = Integer.parseInt(objPhotoUploaded.getString("upload_photo_successfully"));
							msg = objPhotoUploaded.getString("msg");
						} catch (NumberFormatException e) {							
							e.printStackTrace();
						} catch (JSONException e) {							
							e.printStackTrace();
						} catch (Exception e) {							
							e.printStackTrace();
						}
						if (isUploaded == 1) {
							
							// The progress update is posted to the UI thread, since doInBackground
							// runs off it; imageCount is 1-based, so after the second of five
							// photos the message gets 2 and 5.
							final int imageCount = i + 1;
							if (mContext instanceof Activity) {
								((Activity) mContext).runOnUiThread(new Runnable() { @Override
									public void run() {
										pd.setMessage(getString(R.string.alm_post_photos, imageCount, totalPhotos));
									}
								});
							}
						} else if (isUploaded == 2) {
							break;
						}
					}
				}
			}
			// The result is always false, and onPostExecute does not use it.
			return false;
		}

		/**
		 * Builds the request from the albumID field, the Base64 image and its byte size as a
		 * string. The response is returned only when it has no "error" key; any error sets the
		 * task error and gives null.
		 */
		private JSONObject postImage(String base64image, long bitmapSize) {
			String userID=Constant.db.getCustomData(Constant.KEY_USER_ID);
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
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Logger.LOG("Photo size => %s", String.valueOf(bitmapSize));
			Logger.LOG("Photo Upload request: %s", objRequest.toString());

			try {
				HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
				JSONObject jsonRes = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
				if (jsonRes.has("error")) {
					JSONObject error = jsonRes.getJSONObject("error");
					Errors err = JSONUtil.getError(error);
					setError(err);
				} else {
					Logger.LOG("RESPONSE-POST-ADVERTISEMENT-IMAGE: %s", jsonRes.toString());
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
			return null;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!hasError()) {
				// When the last response reported 1, the success string replaces the server's
				// message; otherwise the server's own msg is shown. Confirming the alert sets
				// RESULT_OK and finishes the screen.
				if (isUploaded == 1) {
					msg = getString(R.string.scPhotoUpload);
				}

				Util.alertbox(mContext, msg, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						Intent returnIntent = new Intent();
						setResult(RESULT_OK,returnIntent);
						finish();
					}
				});
			} else {
				Util.errorbox(mContext, getError());
			}
		}

	}	

	
	
	
}
