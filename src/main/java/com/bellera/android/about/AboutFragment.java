/*
 * Fetches a static HTML page from the server and shows it in a WebView. The fragment inflates its
 * layout and keeps the WebView and progress bar in fields. Once the activity exists, it starts
 * FetchContentTask. That task shows the bar, posts a JSON request for the about keyword in the
 * background, and passes the parsed reply to onPostExecute. There the bar is hidden, and either
 * the reply's html field is loaded or the error recorded through the inherited setError is shown
 * in an error box.
 */
package com.bellera.android.about;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bellera.android.R;
import com.bellera.android.base.BaseTask;
import com.bellera.android.base.Errors;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment {

	private WebView webViewAbout;
	private ProgressBar progressBar;

	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay.
	 */
	public AboutFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layoutView = inflater.inflate(R.layout.fragment_about, container,
				false);
		webViewAbout = (WebView) layoutView.findViewById(R.id.webViewAbout);
		webViewAbout.getSettings().setJavaScriptEnabled(true);

		progressBar = (ProgressBar) layoutView.findViewById(R.id.progressBar1);

		return layoutView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The task is started here rather than in onCreate because it writes to webViewAbout and
		// progressBar, which exist only after onCreateView has run.
		new FetchContentTask(getActivity()).execute();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	/**
	 * This is an inner class so it can reach the fragment's views and getString; hasError and
	 * setError come from BaseTask and carry the outcome from doInBackground to onPostExecute.
	 */
	private class FetchContentTask extends BaseTask<Void, Void, JSONObject> {
		protected FetchContentTask(Context context) {
			super(context, null, null, true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			// If an error is already recorded, the request is skipped and null is returned.
			if (!hasError()) {
				// Every network, stream and JSON failure is reported as HTTP_ERROR, including a
				// body that is not JSON and an error object lacking code.
				try {
					JSONObject objRequest = new JSONObject();
					objRequest.put("request", "get/get_static_html");

					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("keyword", "about");
					objRequest.put("para", para);

					// only the request name is logged, the token stays out of the log
					Logger.LOG("=======> ABOUT-CONTENT-REQUEST =>  %s", objRequest.optString("request"));

					HttpResponse response = JSONUtil.getInstance().request(
							getString(R.string.web_url), objRequest);
					JSONObject responseJson = new JSONObject(
							Util.inputStreamToString(response.getEntity()
									.getContent()));
					Logger.LOG("=======> ABOUT-CONTENT-RESPONSE =>  %s", responseJson.toString());
					// A reply without an error key is passed on whole. An error whose code is -1
					// records nothing, so null arrives with no error and the page stays blank.
					if (!responseJson.has("error")) {
						return responseJson;
					} else {
						JSONObject error = responseJson.getJSONObject("error");
						if (error.getInt("code") != -1) {
							Errors err = JSONUtil.getError(error);
							setError(err);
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
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			
			// The bar is hidden on every outcome, before the result is checked.
			progressBar.setVisibility(View.GONE);
			if (!hasError()) {
				if (result != null) {
					// optString gives an empty string instead of throwing when html is missing;
					// the charset is carried in the MIME type.
					String aboutHtml = result.optString("html");
					webViewAbout.loadData(aboutHtml, "text/html; charset=UTF-8", null);
					webViewAbout.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				Util.errorbox(getActivity(), getError());
			}
		}
	}

}
