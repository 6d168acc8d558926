/*
 * Shows the user's photo albums in a grid backed by the shared Constant.listPhotoAlbums. On first
 * display it reuses that list if it is non-empty; otherwise FetchPhotoAlbumsTask replaces it,
 * loads "get/getPhotosAlbumList", and puts an "Add Album" entry at index 0. Tapping index 0 opens
 * CreateAlbumActivity, and tapping any other item opens MyPhotosActivity for that album. A long
 * press on any other item opens a dialog to rename or delete it, which EditPhotoAlbumsTask sends
 * to the server and then applies to the same list by position. Because the adapter, the tasks and
 * CreateAlbumActivity all change that one list, onResume redraws the grid.
 */
package com.bellera.android.myphotos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.bellera.android.Api;
import com.bellera.android.R;
import com.bellera.android.adapter.PhotoAlbumsAdapter;
import com.bellera.android.base.BaseTask;
import com.bellera.android.base.Errors;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAlbumsFragment extends Fragment implements AdapterView.OnItemClickListener {

	private GridView mGridView;
	private PhotoAlbumsAdapter mGridAdapter;
	protected View loadingPanel;
	protected View loadingMorePanel;
	protected TextView txtEmptyList;
	/**
	 * Read from the local database in onActivityCreated and sent as the fetch request's userid;
	 * EditPhotoAlbumsTask reads its own id from preferences instead.
	 */
	String userID;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_myphotos_main, container, false);
		mGridView = (GridView) view.findViewById(R.id.grid_view);
		txtEmptyList = (TextView) view.findViewById(R.id.emptyView);
		
		loadingPanel = view.findViewById(R.id.loadingPanel);
		loadingMorePanel = view.findViewById(R.id.loadingMorePanel);
		// Both loading panels start hidden; FetchPhotoAlbumsTask shows loadingPanel while it runs.
		loadingPanel.setVisibility(View.GONE);
		
		mGridView.setOnItemClickListener(this);
		loadingMorePanel.setVisibility(View.GONE);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Activity activity = getActivity();
		if (null != activity) {
			
			userID = Constant.db.getCustomData(Constant.KEY_USER_ID);
			
			// A non-empty shared list is shown as it is, with no network call.
			if(Constant.listPhotoAlbums != null && Constant.listPhotoAlbums.size() > 0){
				mGridAdapter = new PhotoAlbumsAdapter(getActivity(), Constant.listPhotoAlbums);
				mGridView.setAdapter(mGridAdapter);
			}else{
				new FetchPhotoAlbumsTask(getActivity()).execute();
			}
			
			// The long-press listener is set in both branches, whether the list was reused or is
			// being fetched.
			mGridView.setOnItemLongClickListener(new myGridLongClickListener());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(mGridAdapter != null){
			// Redraws from the shared list, so an album that CreateAlbumTask inserted at index 1
			// shows up when the user comes back to this screen.
			mGridAdapter.notifyDataSetChanged();
		}
	}

	private FetchPhotoAlbumsTask fetchPhotoAlbumsTask;
	private class FetchPhotoAlbumsTask extends BaseTask<Void, JSONObject, Void> {

		/**
		 * Progress is shown through loadingPanel in onPreExecute rather than a dialog.
		 */
		protected FetchPhotoAlbumsTask(Context context) {
			// We disable the default alert on this task
			super(context, null, null, true);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			txtEmptyList.setVisibility(View.GONE);
			// The shared list is replaced with a new empty one before the request, so fetched
			// albums are never appended to older entries.
			Constant.listPhotoAlbums = new ArrayList<JSONObject>();
			loadingPanel.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(!hasError()) {
				try {
					
					JSONObject objRequest = new JSONObject();
					objRequest.put("request", "get/getPhotosAlbumList");
					
					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					objRequest.put("para", para);
					
					Logger.LOG("=======> PHOTO-REQUEST =>  %s", objRequest.toString());
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
					JSONObject jsonRes = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("=======> PHOTO_RESPONSE =>  %s", jsonRes.toString());
					
					// An error object with code -1 is ignored: no error is set and no albums are
					// added, so onPostExecute leaves only the "Add Album" entry in the grid.
					if (jsonRes.has("error")) {
						JSONObject error = jsonRes.getJSONObject("error");
						
						if(error.getInt("code") != -1) {
							Errors err = JSONUtil.getError(error);
							setError(err);
						}
					} else {
						
						// Each item of the Api.DATA array is appended in server order; a missing
						// array throws JSONException and ends as HTTP_ERROR.
						JSONArray jsonAlbums = jsonRes.getJSONArray(Api.DATA);
												
						int totalAlbums = jsonAlbums.length();
						for (int i = 0; i < totalAlbums; i++) {
							JSONObject alb = jsonAlbums.getJSONObject(i);
							Constant.listPhotoAlbums.add(alb);
						}
						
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
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			//Restoring views states
			loadingPanel.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			loadingMorePanel.setVisibility(View.GONE);
			
			if(!hasError()) {
				
				mGridAdapter = new PhotoAlbumsAdapter(mContext, Constant.listPhotoAlbums);
				
				//Adding static data at position '0'
				JSONObject objFirstItem = new JSONObject();
				try {
					objFirstItem.put("photo_album_title", "Add Album");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The placeholder goes in at index 0 after the fetch, so server albums start at
				// index 1; onItemClick and the long-press dialog both rely on this layout.
				Constant.listPhotoAlbums.add(0, objFirstItem);
				
				mGridView.setAdapter(mGridAdapter);
				mGridView.setVisibility(View.VISIBLE);
				
				//Checking for developer options.
				try {
					
					// The flag is saved every time the option is on, but the alert is shown only
					// while the stored value is still empty; e.g. the first run shows the alert
					// and stores "1", and later runs show nothing.
					String isAlreadyDisplayed = Util.getPreferenceValue(getActivity(), Constant.KEY_DEVELOPER_OPTIONS);
					
					Logger.LOG("====> Always finished activities option => %s", Util.isAlwaysFinishActivitiesOptionEnabled(getActivity()));
					
					if(Util.isAlwaysFinishActivitiesOptionEnabled(getActivity())){
						
						// Save on preferences that the app already shows developer options.
						HashMap<String, String> mapDeveloper = new HashMap<String, String>();
						mapDeveloper.put(Constant.KEY_DEVELOPER_OPTIONS, "1");
						Util.savePreference(getActivity(), mapDeveloper);
						
						//Show the alert box only if it has not been already displayed before.
						if (isAlreadyDisplayed.equals("")) {
							Util.alertbox(getActivity(),
								getString(R.string.alert_developer_options),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Util.showDeveloperOptionsScreen(getActivity());
									}
								});
						}
					}
				} catch (Exception e) {
					// Any failure in this check is only logged, so it cannot keep the album grid
					// from showing.
					e.printStackTrace();
				}
				
			} else {
				Util.errorbox(getActivity(), this.getError());
			}
				
			//Setting message accordingly.
			if(mGridAdapter != null){
				if(mGridAdapter.getCount() == 0){
					mGridView.setVisibility(View.GONE);
					txtEmptyList.setVisibility(View.VISIBLE);
					txtEmptyList.setText(R.string.empty_photo_albums);
				}else{
					txtEmptyList.setVisibility(View.GONE);
				}
			}else{
				mGridView.setVisibility(View.GONE);
				txtEmptyList.setVisibility(View.VISIBLE);
				txtEmptyList.setText(R.string.empty_photo_albums);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
		Activity activity = getActivity();
		if (null != activity) {
			
			Intent intent = null;
			int albumPosition = position;
			
			// When the shared list is null or empty, no target is chosen and intent stays null.
			if(Constant.listPhotoAlbums != null && Constant.listPhotoAlbums.size() > 0){
				
				if(position == 0){//Create album
					intent = new Intent(getActivity(), CreateAlbumActivity.class);
				}else{//opens selected album
					
					int albumId = 0;
					String strAlbumID = "";
					try{
						JSONObject objClicked = Constant.listPhotoAlbums.get(position);
						// The clicked album is also stored globally in
						// Constant.objCurrentPhotoAlbum.
						Constant.objCurrentPhotoAlbum = objClicked;
						Logger.LOG("====> Clicked object => %s", objClicked.toString());
						strAlbumID = objClicked.getString("photo_album_id");
						// A missing photo_album_id leaves albumId at 0, and the album screen still
						// opens with id 0.
						albumId = Integer.parseInt(strAlbumID);
						
					}catch(JSONException ex){
						ex.printStackTrace();
					}
					
					intent = new Intent(getActivity(), MyPhotosActivity.class);
					intent.putExtra("albumId", albumId);
					// The position is the grid index, which counts the placeholder; e.g. the first
					// real album is sent as 1.
					intent.putExtra("selectedItemPosition", albumPosition);
				}
				
			}
			
			startActivity(intent);
		}
	}
	
	/**
	 * Keeps the id and position of the last long-pressed item in fields, which the dialog's OK
	 * handler passes to EditPhotoAlbumsTask.
	 */
	public class myGridLongClickListener implements AdapterView.OnItemLongClickListener {

		String albumID;
		int albumClickedPosition;
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {

			albumClickedPosition = position;
			
			try{
				// The placeholder at index 0 has no photo_album_id, so the lookup fails and
				// albumID becomes empty; that entry's dialog is never shown.
				albumID = Constant.listPhotoAlbums.get(position).getString("photo_album_id");
			}catch(Exception ex){
				albumID = "";
			}
			
			final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog_Translucent);
			//setting custom layout to dialog
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_layout_album);
			dialog.setCancelable(true);
			
			final EditText editAlbumTitle = (EditText) dialog.findViewById(R.id.editAlbumNewTitle);
			final CheckBox chkDeleteAlbum = (CheckBox) dialog.findViewById(R.id.chkDeleteAlbum);
			
			// Checking delete disables the title field, which makes OK send an empty title.
			chkDeleteAlbum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						editAlbumTitle.setEnabled(false);
					}else{
						editAlbumTitle.setEnabled(true);
					}
				}
			});

			TextView btnOk = (TextView) dialog.findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					
					String strNewAlbuName = "";
					// A disabled field means delete was chosen, e.g. delete checked sends title ""
					// with delete_flag "YES".
					if(editAlbumTitle.isEnabled()){
						strNewAlbuName = editAlbumTitle.getText().toString();
					}
					
					String deleteFlag = "";
					if(chkDeleteAlbum.isChecked()){
						deleteFlag = "YES";
					}else{
						deleteFlag = "NO";
					}
					Logger.LOG("=======> isDelete => %s", deleteFlag);
					
					new EditPhotoAlbumsTask(getActivity(), albumID, albumClickedPosition, strNewAlbuName, deleteFlag).execute();
				}
			});
			
			TextView btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// The first item is the "Add Album" entry, which cannot be edited
			if(position != 0){
				dialog.show();
			}
			// Returning true consumes the long press, even for index 0, so no normal item click
			// follows it.
			return true;
		}
	}
	
	private class EditPhotoAlbumsTask extends BaseTask<Void, JSONObject, JSONObject> {

		String strNewName;
		String isDelete;
		String albumID;
		int albumPosition;
		
		/**
		 * Carries the album id, its grid position, the new title and the YES/NO delete flag chosen
		 * in the long-press dialog.
		 */
		protected EditPhotoAlbumsTask(Context context, String id, int position, String newAlbumTitle, String deleteFlag) {
			super(context, MyAlbumsFragment.this.getString(R.string.alert_dialog_title), MyAlbumsFragment.this.getString(R.string.lm_default), true);
			this.strNewName = newAlbumTitle;
			this.isDelete = deleteFlag;
			this.albumID = id;
			this.albumPosition = position;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			if(!hasError()) {
				try {
					
					// The user id comes from preferences here, whereas the fetch uses the value
					// from the local database.
					String userID = Util.getPreferenceValue(getActivity(), Constant.KEY_USER_ID);
					
					JSONObject objRequest = new JSONObject();
					objRequest.put("request", "post/postEditAlbums");
					
					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					para.put("content", "photo");
					para.put("title", strNewName);
					para.put("album_id", albumID);
					para.put("delete_flag", isDelete);
					para.put("created_from", getString(R.string.created_from));
					objRequest.put("para", para);
					
					Logger.LOG("=======> ALBUM-EDIT-REQUEST =>  %s", objRequest.toString());
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
					JSONObject objResponse = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("=======> ALBUM-EDIT-RESPONSE =>  %s", objResponse.toString());
					
					// Any error object, whatever its code, becomes the task error, unlike the
					// fetch, which ignores code -1.
					if (objResponse.has("error")) {
						JSONObject error = objResponse.getJSONObject("error");
						Errors err = JSONUtil.getError(error);
						setError(err);
					}else{
						return objResponse;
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
				} catch(Exception ex){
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
					// Flag 1 renames the entry at albumPosition and flag 2 removes it; any other
					// number leaves the list unchanged, and the server message is shown in every
					// case.
					int isSuccessful = Integer.parseInt(result.getString("edit_photo_album_successfully"));
					String msg = result.getString("msg");
					
					if(isSuccessful == 1){
						// The list is changed by the position saved at long-press time, so the
						// entry at that index must still be the album that was edited.
						Constant.listPhotoAlbums.get(albumPosition).put("photo_album_title", strNewName);
						mGridAdapter.notifyDataSetChanged();
					}else if(isSuccessful == 2){
						// Removing an entry shifts the later albums down by one, e.g. deleting
						// index 3 moves the old index 4 to 3.
						Constant.listPhotoAlbums.remove(albumPosition);
						mGridAdapter.notifyDataSetChanged();
					}
					
					Util.alertbox(mContext, msg);
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
					Util.errorbox(mContext, Errors.HTTP_ERROR);
				} catch (JSONException e) {
					e.printStackTrace();
					Util.errorbox(mContext, Errors.HTTP_ERROR);
				} catch(Exception ex){
					Util.errorbox(mContext, Errors.HTTP_ERROR);
				}
			}else{
				Util.errorbox(getActivity(), this.getError());
			}
		}
	}
}
