/*
 * Base `AsyncTask` that carries an optional progress dialog and an error slot. A dialog exists
 * only when both title and message are given; it is shown in `onPreExecute` and dismissed in
 * `onPostExecute`, and cancelling it cancels the task. The constructor checks connectivity and
 * records `NETWORK_ERROR`, so subclasses can test `hasError()` in `doInBackground` and skip the
 * request. `CustomProgressDialog` hides the progress-number text by reflection.
 */
package com.bellera.android.base;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bellera.android.utils.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@TargetApi(11)
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	protected CustomProgressDialog pd;
	protected Context mContext;

	protected Errors error;

	protected BaseTask(Context context, String title, String message, Boolean cancellable) {
		super();
		// If either value is null, `pd` stays null; `FetchDocumentTask` passes null for both, so
		// it runs with no dialog and the null checks below skip it.
		if (title != null && message != null) {
			pd = new CustomProgressDialog(context);
			pd.setTitle(title);
			pd.setMessage(message);

			// `cancellable` is unboxed here, so it must be non-null whenever a dialog is built.
			if (cancellable) {
				pd.setCancelable(true);

			} else {
				pd.setCancelable(false);

			}

			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					// `cancel(true)` also interrupts the background thread if `doInBackground` is
					// running.
					cancel(true);
				}

			});
		}

		error = null;

		// Trying to set the reference of context
		mContext = context;

		// Connectivity is checked when the task is built, not when it executes, so the error is
		// already set before `doInBackground` starts.
		if (!Util.isNetworkAvailable(mContext)) {
			setError(Errors.NETWORK_ERROR);
		}

	}

	@Override
	protected void onPreExecute() {
		if (pd != null)
			pd.show();
	}

	@Override
	protected void onPostExecute(final Result result) {
		// The dialog is dismissed only if it is still showing.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	protected void setError(Errors error) {
		// Each call overwrites the previous value, so the last error recorded wins.
		this.error = error;
	}

	protected Errors getError() {
		return this.error;
	}

	protected boolean hasError() {
		return this.error != null;
	}

	public class CustomProgressDialog extends ProgressDialog {
		public CustomProgressDialog(final Context context) {
			super(context);
		}

		/**
		 * Subclass for ProgressDialog compatibility ... the 'mProgressNumber'
		 * TextView shows '0/100' during a download operation and it's not
		 * necessary, so it is hidden here.
		 */
		@Override
		protected void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try {
				// Looks up `TextView.setVisibility(int)` to call on the hidden field.
				final Method setVisibility = TextView.class.getMethod("setVisibility", new Class[] { Integer.TYPE });

				// `CustomProgressDialog` extends `ProgressDialog` directly, so this scans
				// `ProgressDialog`'s own fields, matching the name case-insensitively.
				Field[] mField = getClass().getSuperclass().getDeclaredFields();
				for (Field field : mField) {
					if (field.getName().equalsIgnoreCase("mProgressNumber")) {
						field.setAccessible(true);
						TextView textView = (TextView) field.get(this);
						setVisibility.invoke(textView, View.GONE);
					}
				}
			} catch (Exception e) {
				// On any reflection failure the number stays visible and the dialog still works.
				Log.e("CustomProgressDialog", "Failed to invoke the progressDialog method 'setVisibility' and set 'mProgressNumber' to GONE.", e);
			}
		}
	}

}
