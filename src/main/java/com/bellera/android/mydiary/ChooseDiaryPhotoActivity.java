/*
 * Shows the user's diary photos in a grid, loading them page by page from the web API, and returns
 * the tapped photo to the caller. findViews starts the first fetch. A scroll listener starts the
 * next one when the grid comes to rest on its last item and more pages remain. Each fetch posts a
 * "get/getDiaryPhotos" request and publishes the returned photos one at a time into a shared
 * adapter. onPostExecute then attaches the adapter, switches the loading panels and the empty
 * message, or shows an error. The chosen photo is passed back through a static field in Constant.
 */
package com.bellera.android.mydiary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.bellera.android.Api;
import com.bellera.android.R;
import com.bellera.android.adapter.PhotoAdapter;
import com.bellera.android.base.BaseActivity;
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

/*
 * Set Diary Photo by Selecting it from Diary Photos
 */
public class ChooseDiaryPhotoActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private GridView mGridView;
	private PhotoAdapter photosAdapter;
	/**
	 * Page count reported by the server, 0 until a page loads.
	 */
	private int totalPages = 0;
	/**
	 * One-based page to request; after a success it is replaced by the page the server reports.
	 */
	private int currentPage = 1;
	/**
	 * Set on the UI thread while a page fetch runs, so no second fetch starts and the page
	 * numbers are not read while the background thread writes them.
	 */
	private boolean isRequestInProgress = false;
	protected View loadingPanel;
	protected View loadingMorePanel;
	protected TextView txtEmptyList;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.gridview);
		setActionBar(getString(R.string.title_selectdiaryphoto),R.drawable.ic_back,true);
		// Set before findViews, because the fetch task and the adapter use mContext.
		mContext=ChooseDiaryPhotoActivity.this;
		findViews();	
	}
	@Override
	public void findViews() {
		super.findViews();
		mGridView = (GridView) findViewById(R.id.grid_view);
		txtEmptyList = (TextView) findViewById(R.id.emptyView);
		loadingPanel = findViewById(R.id.loadingPanel);
		loadingMorePanel = findViewById(R.id.loadingMorePanel);
		loadingPanel.setVisibility(View.GONE);
		loadingMorePanel.setVisibility(View.GONE);
		txtEmptyList.setText(getString(R.string.empty_photos));
		// The first fetch runs with currentPage 1, so the full loading panel replaces the grid.
		new FetchDiaryPhotosTask(ChooseDiaryPhotoActivity.this).execute();
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// load the next page when the last item is reached
					if (!isRequestInProgress && totalPages != currentPage) {
						int last = view.getLastVisiblePosition();
						if (last == photosAdapter.getCount() - 1) {
							// Raised before the task starts, so doInBackground sends the new page
							// number.
							currentPage++;
							new FetchDiaryPhotosTask(mContext).execute();
						}
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {				
				
			}
		});
	
	}
	private class FetchDiaryPhotosTask extends BaseTask<Void, JSONObject, Void> {
		protected FetchDiaryPhotosTask(Context context) {
			super(context,null,null,true);			
		}    
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRequestInProgress = true;
			// Page 1 hides the grid behind loadingPanel; later pages show loadingMorePanel and
			// keep the grid visible.
			if (currentPage == 1) {
				loadingPanel.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
			} else {
				loadingMorePanel.setVisibility(View.VISIBLE);
			}
		}	
		@Override
		protected Void doInBackground(Void... params) {
			// When the task already carries an error, no request is sent.
			if(!hasError()){			
				try {
					String userID=Constant.db.getCustomData(Constant.KEY_USER_ID);
					// Request
					JSONObject objRequest = new JSONObject();
					objRequest.put("request", "get/getDiaryPhotos");
					// Request parameters
					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					para.put("page", String.valueOf(currentPage));
					// Add parameter to request
					objRequest.put("para", para);
					// Log request
					Logger.LOG("DIARY-PHOTOS-REQUEST: %s", objRequest.toString());
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
					// The whole body is read into one string and parsed as a JSON object. A body
					// that is not JSON throws JSONException and is reported as HTTP_ERROR.
					JSONObject jsonRes = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("DIARY-PHOTOS-RESPONSE: %s", jsonRes.toString());
					// A server error object is turned into an Errors value and shown in
					// onPostExecute, and the page counters are left unchanged.
					if (jsonRes.has("error")) {
						JSONObject error = jsonRes.getJSONObject("error");
						Errors err = JSONUtil.getError(error);
						setError(err);
					} else {
						currentPage = jsonRes.getInt(Api.CURRENT_PAGE);
						totalPages = jsonRes.getInt(Api.TOTAL_PAGES);
						JSONArray jsonAlbumPhotos=jsonRes.getJSONArray(Api.DATA);
						int totalPhotos=jsonAlbumPhotos.length();
						for(int i=0;i<totalPhotos;i++){
							JSONObject alb=jsonAlbumPhotos.getJSONObject(i);							
							// Each photo is published on its own, so onProgressUpdate adds it to
							// the adapter on the UI thread.
							publishProgress(alb);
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
		protected void onProgressUpdate(JSONObject... values) {
			super.onProgressUpdate(values);
			// Photos are dropped once an error is set or the task is cancelled.
			if (!hasError()) {
				if (!isCancelled()) {
					// Created on the first photo, so it stays null if no page has returned any
					// photos.
					if (photosAdapter == null) {
						photosAdapter = new PhotoAdapter(mContext,new ArrayList<JSONObject>());
					}
					photosAdapter.add(values[0]);
					photosAdapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isRequestInProgress = false;
			loadingPanel.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			loadingMorePanel.setVisibility(View.GONE);
			if(!hasError()){
				// Attached once; photos from later pages go into the same adapter, and
				// notifyDataSetChanged refreshes the grid.
				if (mGridView.getAdapter() == null) {
					mGridView.setAdapter(photosAdapter);
				}
			}else{
				// A later page that failed is asked for again on the next scroll, not skipped.
				if (currentPage > 1) {
					currentPage--;
				}
				Util.errorbox(mContext, getError());
			}
			// The empty message shows when there is no adapter or the adapter has no items, even
			// after an error.
			if (photosAdapter != null) {
				if (photosAdapter.getCount() == 0) {
					txtEmptyList.setVisibility(View.VISIBLE);
				} else {
					txtEmptyList.setVisibility(View.GONE);
				}
			} else {
				txtEmptyList.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The chosen photo is handed back through the static Constant.objDiaryPhoto, while the
		// result carries the unchanged launching intent.
		Constant.objDiaryPhoto= photosAdapter.getItem(position);
	    Intent intent=getIntent();
	    setResult(RESULT_OK,intent);
	    finish();	
	}
}
