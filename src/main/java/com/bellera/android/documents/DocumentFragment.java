/*
 * Fragment that lists the user's documents from the server one page at a time. When the activity
 * is created it reuses `Constant.listDocuments` if it already holds rows; otherwise it starts
 * `FetchDocumentTask`. When scrolling stops on the last row and pages remain, the scroll listener
 * loads the next page. The task posts a JSON request with token, user id and page number, hands
 * each returned document to the UI thread, appends it to the shared list and notifies the adapter,
 * then shows the list or the empty view. `isRequestInProgress` keeps requests from overlapping,
 * and a row click stores the document in `Constant.objCurrentDocument` and opens the detail
 * screen.
 */
package com.bellera.android.documents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bellera.android.Api;
import com.bellera.android.R;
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

public class DocumentFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private AdapterMyDocuments adapter;
	/**
	 * Matched in `onActivityResult`, which refreshes the list when a result with this code comes
	 * back OK.
	 */
	private static final int DIARY_REQUEST_CODE = 1;
	protected View loadingPanel;
	protected View loadingMorePanel;
	/**
	 * `currentPage` is 1-based; `totalPages` comes from each server response and ends the paging.
	 */
	private int totalPages = 0, currentPage = 1;
	protected View txtEmptyList;
	/**
	 * Set in `onPreExecute` and cleared in `onPostExecute`, both on the UI thread.
	 */
	private boolean isRequestInProgress;

     /**
      * Read once per activity creation and sent in every page request.
      */
     String userID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mydiary_main, container,
				false);
		listView = (ListView) view.findViewById(R.id.list_view);
		loadingPanel = view.findViewById(R.id.loadingPanel);
		loadingMorePanel = view.findViewById(R.id.loadingMorePanel);
		txtEmptyList = view.findViewById(R.id.emptyView);
		// Both loading panels stay hidden until a fetch starts.
		loadingPanel.setVisibility(View.GONE);
		listView.setOnItemClickListener(this);
		loadingMorePanel.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();

		// `Constant.db` must already exist; `BaseActivity.onCreate` creates it.
		userID = Constant.db.getCustomData(Constant.KEY_USER_ID);

		Util.getPreferenceValue(getActivity(), Constant.KEY_LOGIN);

		if (activity != null) {
			// A list left by an earlier fetch is shown again without a new request.
			if (Constant.listDocuments != null
					&& Constant.listDocuments.size() > 0) {
				adapter = new AdapterMyDocuments(getActivity(),
						Constant.listDocuments);
				listView.setAdapter(adapter);
			} else {
				if (!isRequestInProgress)
					new FetchDocumentTask(getActivity()).execute();
				Log.v("DOCS", "Call");
			}
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// Example: with `totalPages` 3 and `currentPage` 1, stopping on the last
						// row fetches page 2; once page 3 is loaded the pages are equal and
						// nothing more is requested.
						if (totalPages != currentPage) {
							int pos = view.getLastVisiblePosition();
							// More is loaded only when the last visible row is the adapter's final
							// row.
							if (pos == adapter.getCount() - 1) {
								// The page number advances before the task starts, so the request
								// carries the new number; while a request runs, neither happens.
								if (!isRequestInProgress) {
									currentPage++;
									new FetchDocumentTask(getActivity())
											.execute();
								}
								Log.v("DOCS", "Call 2nd time");
							}
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DIARY_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && adapter != null) {
				// Rows are refreshed in place; the list is not fetched again.
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			// Redraws rows so changes to the shared list show after returning to this screen.
			adapter.notifyDataSetChanged();
		}
	}

	public AdapterMyDocuments getAdapter() {
		return adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Activity activity = getActivity();
		if (activity != null) {
			// The click position indexes the shared list directly, which matches the rows while
			// the adapter is backed by that same list.
			JSONObject clickedObj = Constant.listDocuments.get(position);
			// The detail screen reads the document from this static field.
			Constant.objCurrentDocument = clickedObj;
			Intent intent = new Intent(getActivity(),
					MyDocumentDetailActivity.class);
			intent.putExtra("clickedDocumentPosition", position);
			startActivity(intent);
		}

	}

	/**
	 * Background task to fetch one page of the document list from the server
	 * 
	 * 
	 */
	private class FetchDocumentTask extends
			BaseTask<Void, JSONObject, Void> {
		protected FetchDocumentTask(Context context) {
			// Null title and message mean no progress dialog; this fragment's own panels show
			// progress instead.
			super(context, null, null, true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRequestInProgress = true;
			// Page 1 starts a fresh shared list and swaps the list for the full-screen loader;
			// later pages keep the list and show the footer loader.
			if (currentPage == 1) {
				Constant.listDocuments = new ArrayList<JSONObject>();
				loadingPanel.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				loadingMorePanel.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Skips the request when the constructor found no network; the empty view then appears
			// in `onPostExecute`.
			if (!hasError()) {
				try {
					JSONObject objRequest = new JSONObject();

					// Setting up the request for the query
					objRequest.put("request", "get/getDocumentList");

					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					para.put("page", String.valueOf(currentPage));

					// The body has the form
					// `{"request":"get/getDocumentList","para":{"token":…,"userid":…,"page":"2"}}`,
					// with the page number sent as a string.
					objRequest.put("para", para);

					// Logging the json request
					Logger.LOG("=======> DOCUMENT-REQUEST => %s",
							objRequest.toString());

					HttpResponse response = JSONUtil.getInstance().request(
							getString(R.string.web_url), objRequest);

					// The whole response body is read into a string and parsed as one JSON object.
					JSONObject jsonRes = new JSONObject(
							Util.inputStreamToString(response.getEntity()
									.getContent()));

					Logger.LOG("=======> DOCUMENT_RESPONSE => %s",
							jsonRes.toString());

					if (jsonRes.has("error")) {
						JSONObject error = jsonRes.getJSONObject("error");

						// Only error code -1 is mapped to an `Errors` value; any other code sets
						// no error and adds no rows.
						if (error.getInt("code") == -1) {
							Errors err = JSONUtil.getError(error);
							setError(err);
						}

					} else {
						// Updated on each response and read by the scroll listener's page check.
						totalPages = jsonRes.getInt(Api.TOTAL_PAGES);
						JSONArray jsonDocuments = jsonRes
								.getJSONArray(Api.DATA);
						int totalDocuments = jsonDocuments.length();

						Log.v("DOCS", "Length :- " + jsonDocuments.length());
						JSONObject alb;
						for (int i = 0; i < totalDocuments; i++) {
							alb = jsonDocuments.getJSONObject(i);
							// onProgressUpdate adds the row to the shared list on the UI thread,
							// which the bound list view reads.
							publishProgress(alb);
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Protocol, stream, I/O and JSON failures all become `HTTP_ERROR`.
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
			// The row is appended before the check, so the shared list grows even when notifying
			// is skipped.
			Constant.listDocuments.add(values[0]);
			if (!hasError() && !isCancelled()) {
				// The adapter is created on the first row, using the task's context;
				// `getActivity()` supplies an `Activity`, which the adapter's image call casts to.
				if (adapter == null)
					adapter = new AdapterMyDocuments(mContext,
							Constant.listDocuments);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing the flag lets the next scroll to the bottom start another page.
			isRequestInProgress = false;
			loadingPanel.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			loadingMorePanel.setVisibility(View.GONE);
			if (!hasError()) {
				// The adapter is attached once; later pages only notify it.
				if (listView.getAdapter() == null) {
					listView.setAdapter(adapter);
				}
			}
			if (adapter != null) {
				// The empty view shows when no adapter exists or it has no rows.
				if (adapter.getCount() == 0) {
					txtEmptyList.setVisibility(View.VISIBLE);
				} else {
					txtEmptyList.setVisibility(View.GONE);
				}
			} else {
				txtEmptyList.setVisibility(View.VISIBLE);
			}
		}

	}

}
