/*
 * Runs a paged fetch on a background thread for one album's photos or videos. Each loop posts one
 * request built from the request name, the stored user id, the album id and the next page number.
 * It appends that page's data array and then takes the server's own page counts for the next loop.
 * Subclasses pass the request name and album id and handle the list in onPostExecute. There they
 * check hasError and getError, which this task sets on failure.
 */
package com.bellera.android.base;

import android.content.Context;

import com.bellera.android.Api;
import com.bellera.android.R;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests page after page of one album's items (the photos or the videos) until the server's
 * current page reaches its total pages, and yields them all. Error code -1 means the album is
 * empty and is not reported. The screens show the items in onPostExecute.
 */
public abstract class FetchAlbumItemsTask extends BaseTask<Void, Void, ArrayList<JSONObject>> {

	private String request;
	private int albumId;

	protected FetchAlbumItemsTask(Context context, String request, int albumId) {
		super(context, null, null, true);
		this.request = request;
		this.albumId = albumId;
	}

	@Override
	protected ArrayList<JSONObject> doInBackground(Void... params) {
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		// Starting at page 0 of 1 makes the loop run at least once. After each answer, the
		// server's counts replace both values.
		int currentPage = 0;
		int totalPages = 1;
		try {
			// Stops on the first error or once current_page reaches total_pages. For example,
			// answers of 1 of 3, 2 of 3 and 3 of 3 give exactly three requests, for pages 1, 2 and
			// 3.
			while (!hasError() && currentPage < totalPages) {
				JSONObject objRequest = new JSONObject();
				objRequest.put("request", request);
				JSONObject para = new JSONObject();
				para.put("token", mContext.getString(R.string.web_token));
				para.put("userid", Constant.db.getCustomData(Constant.KEY_USER_ID));
				para.put("album_id", String.valueOf(albumId));
				// The server's pages are 1-based, so the next page is the last reported one plus
				// one.
				para.put("page", String.valueOf(currentPage + 1));
				objRequest.put("para", para);
				Logger.LOG("ALBUM-ITEMS-REQUEST: %s", objRequest.toString());
				HttpResponse response = JSONUtil.getInstance().request(mContext.getString(R.string.web_url), objRequest);
				JSONObject jsonRes = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
				Logger.LOG("ALBUM-ITEMS-RESPONSE: %s", jsonRes.toString());
				if (jsonRes.has("error")) {
					JSONObject error = jsonRes.getJSONObject("error");
					// Code -1 breaks out with no error set, so the caller gets an empty list and
					// shows no dialog.
					if (error.getInt("code") != -1) {
						setError(JSONUtil.getError(error));
					}
					// Any error answer ends paging. Items gathered from earlier pages are still
					// returned.
					break;
				}
				JSONArray jsonItems = jsonRes.getJSONArray(Api.DATA);
				for (int i = 0; i < jsonItems.length(); i++) {
					items.add(jsonItems.getJSONObject(i));
				}
				currentPage = jsonRes.getInt(Api.CURRENT_PAGE);
				totalPages = jsonRes.getInt(Api.TOTAL_PAGES);
			}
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
		// Never null: an empty list when nothing was fetched.
		return items;
	}
}
