/*
 * Receives a broadcast carrying a "referrer" extra and, on a background thread, stores it with a
 * random transaction id in the default shared preferences. It then reports both to a remote
 * tracking URL and afterwards starts a TyrooTrackTask. The sign-in and sign-up screens read the
 * stored "ReferrerValueFound" flag to decide whether to start the same task after a login.
 */
package com.bellera.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.impl.client.DefaultHttpClient;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ReferrerReceiver extends BroadcastReceiver {
	private static final String TAG = "ReferrerReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts without extras are ignored; a missing "referrer" key still starts the task
		// with a null value.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String referrerString = extras.getString("referrer");
			new AsyncRegisterInTyroo(context).execute(referrerString);
		}
	}

	private class AsyncRegisterInTyroo extends AsyncTask<String, Void, String> {
		/**
		 * The context is kept because doInBackground needs it for preferences and onPostExecute
		 * needs it for the follow-up task.
		 */
		private Context ctx;

		public AsyncRegisterInTyroo(Context context) {
			ctx = context;
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				RestTemplate restTemplate = new RestTemplate(true);
				restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(new DefaultHttpClient()));
				// Math.random() is in [0, 1), so the id runs from 0 to 100000; for 0.123456 the
				// product 12345.6 rounds to "12346".
				String transactionId = String.valueOf(Math.round(Math.random() * 100000));
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
				// The preferences are committed before the request, so the flag and the id stay
				// stored even when the request fails.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("ReffererValue", params[0]);
				editor.putBoolean("ReferrerValueFound", true);
				editor.putString("TransactionId", transactionId);
				editor.commit();
				// String.valueOf turns a null referrer into the text "null" before it is encoded.
				String url = "https://tda.tyroo.com/sdk/tracks.php?cac=" + URLEncoder.encode(String.valueOf(params[0]), "UTF-8")
						+ "&trans=" + URLEncoder.encode(transactionId, "UTF-8") + "&amount=1.00";
				result = restTemplate.getForObject(URI.create(url), String.class);
			} catch (RestClientException rce) {
			} catch (UnsupportedEncodingException uee) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// This runs even when the request failed and result is null; only cancellation stops
			// the follow-up task.
			if (!isCancelled()) {
				TyrooTrackTask tyrooTrackTask = new TyrooTrackTask(ctx);
				tyrooTrackTask.execute();
			}
		}
	}
}
