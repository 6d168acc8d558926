/*
 * Loads the signed-in user's video albums from the web API into the shared
 * Constant.listVideoAlbums list and shows them in a grid whose first tile is an "Add Album"
 * placeholder. onActivityCreated reuses a non-empty cached list or starts FetchVideoAlbumsTask,
 * which rebuilds the list in the background and binds the adapter when done. Tapping tile 0 opens
 * album creation, and any other tile opens that album's videos. A long press opens a
 * rename-or-delete dialog whose result is posted by EditVideoAlbumTask, which then patches the
 * same shared list by grid position. Grid positions and list indexes line up only because the
 * placeholder sits at index 0.
 */
package com.bellera.android.myvideos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.android.Api;
import com.bellera.android.R;
import com.bellera.android.adapter.VideoAlbumsAdapter;
import com.bellera.android.base.BaseTask;
import com.bellera.android.base.Errors;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVideoAlbumFragment extends Fragment implements AdapterView.OnItemClickListener {

	protected View loadingPanel, loadingMorePanel;
	protected TextView txtEmptyList;

	/**
	 * Neither paging field is read anywhere in this class.
	 */
	private int totalPages = 0;
	private int currentPage = 1;
	private FetchVideoAlbumsTask fetchVideoAlbumTask;
	private GridView mGridView;

	private VideoAlbumsAdapter videoAlbumAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myvideos_main, container, false);
		// The grid, empty-message view and both loading panels found here are toggled later by
		// FetchVideoAlbumsTask as the request starts and ends.
		mGridView = (GridView) view.findViewById(R.id.grid_view);
		txtEmptyList = (TextView) view.findViewById(R.id.emptyView);
		loadingPanel = view.findViewById(R.id.loadingPanel);
		loadingMorePanel = view.findViewById(R.id.loadingMorePanel);
		loadingPanel.setVisibility(View.GONE);
		mGridView.setOnItemClickListener(this);
		loadingMorePanel.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		if (activity != null) {
			// A non-empty list left in Constant from an earlier load is shown as is, without a
			// network call; only an empty or null list triggers a fetch.
			if (Constant.listVideoAlbums != null && Constant.listVideoAlbums.size() > 0) {
				videoAlbumAdapter = new VideoAlbumsAdapter(getActivity(), Constant.listVideoAlbums);
				mGridView.setAdapter(videoAlbumAdapter);
			} else {
				fetchVideoAlbumTask = new FetchVideoAlbumsTask(getActivity());
				if (fetchVideoAlbumTask.getStatus() != AsyncTask.Status.RUNNING) {
					fetchVideoAlbumTask.execute();
				}
			}
			mGridView.setOnItemLongClickListener(new myGridLongClickListener());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Redraws the grid on return to the fragment, so edits made to the shared album list
			// while another screen was open become visible.
			if (videoAlbumAdapter != null) {
				videoAlbumAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fetchVideoAlbumTask != null && fetchVideoAlbumTask.getStatus() != AsyncTask.Status.RUNNING) {
			fetchVideoAlbumTask.cancel(true);
		}
	}

	private class FetchVideoAlbumsTask extends BaseTask<Void, JSONObject, Void> {

		protected FetchVideoAlbumsTask(Context context) {
			// The null title and message are passed to BaseTask, unlike EditVideoAlbumTask, which
			// passes a dialog title and message.
			super(context, null, null, true);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			txtEmptyList.setVisibility(View.GONE);
			// Replaces the shared list before the request, so any albums from an earlier load are
			// dropped and the background step appends into a fresh list.
			Constant.listVideoAlbums = new ArrayList<JSONObject>();
			loadingPanel.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... args) {
			if (!hasError()) {
				try {
					String userID = Constant.db.getCustomData(Constant.KEY_USER_ID);

					// Creating request
					JSONObject objRequest = new JSONObject();
					objRequest.put("request", "get/getVideoAlbumList");
					JSONObject para = new JSONObject();
					// The request is a JSON envelope: a "request" route name plus a "para" object
					// carrying the token and the stored user id.
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					objRequest.put("para", para);
					Logger.LOG("VIDEO-ALBUM-REQUEST: %s", objRequest.toString());

					// Getting response and creating json object
					HttpResponse response = JSONUtil.getInstance().request(MyVideoAlbumFragment.this.getString(R.string.web_url), objRequest);
					JSONObject jsonRes = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("VIDEO-ALBUM-RESPONSE: %s", jsonRes.toString());
					if (jsonRes.has("error")) {
						JSONObject error = jsonRes.getJSONObject("error");
						// An error object with code -1 is not treated as a failure: no error is
						// set and no albums are added, so onPostExecute still shows just the "Add
						// Album" tile.
						if (error.getInt("code") != -1) {
							Errors err = JSONUtil.getError(error);
							setError(err);
						}
					} else {
						JSONArray jsonAlbums = jsonRes.getJSONArray(Api.DATA);
						int totalAlbums = jsonAlbums.length();
						// Stops appending as soon as the task is cancelled, leaving a partial
						// list.
						for (int i = 0; i < totalAlbums && !isCancelled(); i++) {
							JSONObject alb = jsonAlbums.getJSONObject(i);
							Constant.listVideoAlbums.add(alb);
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
				}catch (Exception e) {
					setError(Errors.DEFAULT_ERROR);
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadingPanel.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			loadingMorePanel.setVisibility(View.GONE);
			
			if (!hasError()) {
				// The adapter is built and the placeholder inserted also when no album came back,
				// so a user with no albums still gets the "Add Album" tile.
				videoAlbumAdapter = new VideoAlbumsAdapter(mContext, Constant.listVideoAlbums);
				
				JSONObject objFirstItem=new JSONObject();
				try {
					objFirstItem.put("video_album_title", "Add Album");
				} catch (JSONException e) {e.printStackTrace();}
				// Inserting at index 0 shifts every album by one, so grid position N maps to list
				// index N; onItemClick and the long-press dialog rely on this.
				Constant.listVideoAlbums.add(0, objFirstItem);
				
				mGridView.setAdapter(videoAlbumAdapter);

			} else {
				Util.errorbox(MyVideoAlbumFragment.this.getActivity(), getError());
			}
			// The adapter is null only after an error, and then the empty message shows.
			if (videoAlbumAdapter != null) {
				if (videoAlbumAdapter.getCount() == 0) {
					mGridView.setVisibility(View.GONE);
					txtEmptyList.setVisibility(View.VISIBLE);
					txtEmptyList.setText(R.string.empty_video_albums);
				} else {
					txtEmptyList.setVisibility(View.GONE);
				}
			} else {
				mGridView.setVisibility(View.GONE);
				txtEmptyList.setVisibility(View.VISIBLE);
				txtEmptyList.setText(R.string.empty_video_albums);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent;
			// Position 0 is always the "Add Album" placeholder inserted after a fetch.
			if (position == 0) {
				intent = new Intent(getActivity(), CreateVideoAlbumActivity.class);
			} else {
				int album_id = 0;
				try {
					JSONObject objClicked = Constant.listVideoAlbums.get(position);					
					Logger.LOG("====> Clicked object => %s", objClicked.toString());
					// album_id stays 0 if the album JSON has no "video_album_id".
					album_id = Integer.parseInt(objClicked.getString("video_album_id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent = new Intent(getActivity(), MyVideosActivity.class);
				intent.putExtra("albumId", album_id);
				// The grid position is forwarded too, so the next screen can find the same album
				// in Constant.listVideoAlbums.
				intent.putExtra("selectedItemPosition", position);
			}
			startActivity(intent);
		}
	}

	/**
	 * Handles long presses on the grid: it records which album was pressed and builds the
	 * rename/delete dialog, which it shows only for real albums.
	 */
	public class myGridLongClickListener implements AdapterView.OnItemLongClickListener {

		int albumClickedPosition;
		String albumID;

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			albumClickedPosition = position;
			try {
				// Falls back to an empty id if the entry has no "video_album_id" or the position
				// is outside the list.
				albumID = Constant.listVideoAlbums.get(position).getString("video_album_id");
			} catch (Exception e) {
				albumID = "";
			}
			final Dialog dialog = new Dialog(MyVideoAlbumFragment.this.getActivity(), R.style.Theme_Dialog_Translucent);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_layout_album);
			dialog.setCancelable(true);
			final EditText editAlbumTitle = (EditText) dialog.findViewById(R.id.editAlbumNewTitle);
			final CheckBox chkDeleteAlbum = (CheckBox) dialog.findViewById(R.id.chkDeleteAlbum);
			chkDeleteAlbum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
					// Checking "delete" locks the title field, and the OK handler then sends an
					// empty title.
					if(isChecked){
						editAlbumTitle.setEnabled(false);
					}
					else{
						editAlbumTitle.setEnabled(true);
					}
				}
			});

			TextView btnOk = (TextView) dialog.findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();

					String strNewAlbuName = "", isDelete;

					// The title is read only while the field is enabled, so a delete request
					// carries "" as the title.
					if (editAlbumTitle.isEnabled()) {
						strNewAlbuName = editAlbumTitle.getText().toString();
					}
					if (chkDeleteAlbum.isChecked()) {
						isDelete = "YES";
					} else {
						isDelete = "NO";
					}

					Logger.LOG("=======> isDelete => %s", isDelete);

					// albumID and albumClickedPosition are fields of the listener, so they hold
					// the values from the most recent long press when OK is tapped.
					new EditVideoAlbumTask(MyVideoAlbumFragment.this.getActivity(), albumID, albumClickedPosition, strNewAlbuName, isDelete).execute();
				}
			});

			TextView btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// Showing dialog only for those albums which are created by user.
			if (position != 0) {
				dialog.show();
			}

			return true;
		}
	}

	/**
	 * Posts a rename or delete for one album and then updates the shared list entry at the pressed
	 * grid position to match the server's answer.
	 */
	private class EditVideoAlbumTask extends BaseTask<Void, JSONObject, JSONObject> {

		int albumPosition;
		String strNewName, albumID, isDelete;

		protected EditVideoAlbumTask(Context context, String id, int position, String newAlbumTitle, String deleteFlag) {
			super(context, MyVideoAlbumFragment.this.getString(R.string.alert_dialog_title), MyVideoAlbumFragment.this.getString(R.string.lm_default), true);
			strNewName = newAlbumTitle;
			isDelete = deleteFlag;
			albumID = id;
			albumPosition = position;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			if (!hasError()) {
				try {
					String userID = Constant.db.getCustomData(Constant.KEY_USER_ID);

					// Creating request
					JSONObject objRequest = new JSONObject();
					objRequest.put("request", "post/postEditAlbums");
					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					para.put("content", "video");
					para.put("title", strNewName);
					para.put("album_id", albumID);
					para.put("delete_flag", isDelete);
					para.put("created_from", getString(R.string.created_from));
					objRequest.put("para", para);
					Logger.LOG("=======> ALBUM-EDIT-REQUEST =>  %s", objRequest.toString());

					// Getting response and creating json object
					HttpResponse response = JSONUtil.getInstance().request(MyVideoAlbumFragment.this.getString(R.string.web_url), objRequest);
					JSONObject editResponse = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("=======> ALBUM-EDIT-RESPONSE =>  %s", editResponse.toString());
					// Unlike the fetch task, any "error" object here counts as a failure, whatever
					// its code.
					if (editResponse.has("error")) {
						JSONObject error = editResponse.getJSONObject("error");
						Errors err = JSONUtil.getError(error);
						setError(err);
					} else {
						return editResponse;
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

		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (!hasError()) {
				try {
					// The server reports the outcome as a numeric string: 1 means renamed (the
					// title at albumPosition is replaced), 2 means deleted (the entry is removed,
					// shifting later albums up one tile). For example, result "2" at position 3
					// drops the third real album.
					int isSuccessful = Integer.parseInt(result.getString("edit_video_album_successfully"));
					String msg = result.getString("msg");

					if (isSuccessful == 1) {
						Constant.listVideoAlbums.get(albumPosition).put("video_album_title", strNewName);
						videoAlbumAdapter.notifyDataSetChanged();
					} else if (isSuccessful == 2) {
						Constant.listVideoAlbums.remove(albumPosition);
						videoAlbumAdapter.notifyDataSetChanged();
					}

					// The server's "msg" is shown whatever the outcome code, including codes other
					// than 1 or 2.
					Util.alertbox(mContext, msg);

				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Util.errorbox(MyVideoAlbumFragment.this.getActivity(), getError());
			}
		}
	}

	// context menu functions are starting from here
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.menu_title_album));
		// Both items reuse the clicked view's id as their item id, so onContextItemSelected tells
		// them apart by title text instead.
		menu.add(0, v.getId(), 0, getString(R.string.menu_album_edit));
		menu.add(0, v.getId(), 0, getString(R.string.menu_album_delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().equals(getString(R.string.menu_album_edit))) {
			onEditAlbumSelected(item.getItemId());
		} else if (item.getTitle().equals(getString(R.string.menu_album_delete))) {
			onDeleteAlbumSelected(item.getItemId());
		} else {
			return false;
		}

		return true;
	}

	public void onEditAlbumSelected(int id) {
		Toast.makeText(getActivity(), "function 1 called", Toast.LENGTH_SHORT).show();
	}

	public void onDeleteAlbumSelected(int id) {
		Toast.makeText(getActivity(), "function 2 called", Toast.LENGTH_SHORT).show();
	}

}
