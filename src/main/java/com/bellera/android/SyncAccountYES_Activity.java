/*
 * Username-and-password variant of account syncing for a Facebook sign-in. btnSignupClick checks
 * both fields and starts SyncAccountTask, which posts post/postSyncAccounts with already set to
 * YES and empty mobile and city. On an ACTIVE status, onPostExecute saves the user id and login
 * flag to preferences and Constant.db and opens MainActivity. Unlike SyncAccountActivity, it sends
 * no Facebook email and starts no campaign tracking.
 */
package com.bellera.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bellera.android.base.BaseActivity;
import com.bellera.android.base.BaseTask;
import com.bellera.android.base.Errors;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAccountYES_Activity extends BaseActivity
{
	
	private EditText					edUsername;		
	private EditText					edPassword;
	/**
	 * Taken from the intent extras; null when they are missing.
	 */
	String								facebookID;		
	String								strUsername;
	String								strPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_sync_account_yes);

		TAG = "SYNC_ACCOUNT_ACTIVITY";
		mContext = SyncAccountYES_Activity.this;

		findViews();
		
		// A missing extras bundle throws here and is swallowed. facebookID stays null, and
		// JSONObject.put then leaves facebook_id out of the request.
		try{
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			facebookID = extras.getString("facebookID");
		}catch(Exception e){
			
		}

	}

	@Override
	public void findViews()
	{
		edUsername = (EditText) findViewById(R.id.edUsername);
		edPassword = (EditText) findViewById(R.id.edPassword);		
	}	

	/**
	 * The check is an exact match on "", so whitespace-only input passes. When both fields are
	 * empty, only the username gets the error and focus.
	 */
	public void btnSignupClick(View v)
	{	    	    
		
		strUsername = edUsername.getText().toString();
		strPassword = edPassword.getText().toString();
		
		if (!strUsername.equals("") && !strPassword.equals("")){
			SyncAccountTask syncaccounttask = new SyncAccountTask(this, getString(R.string.alert_dialog_title), getString(R.string.lm_syncing_accounts),true);
			syncaccounttask.execute();
		}else{
			if (strUsername.equals("")){
				edUsername.setError(getString(R.string.errUsername));
				edUsername.requestFocus();
			} else if (strPassword.equals("")){
				edPassword.setError(getString(R.string.errPassword));				
				edPassword.requestFocus();
			}
		}
	}	
	
	public void goMainActivity()
	{
		// CLEAR_TOP drops any activities above an existing MainActivity, and finish closes this
		// screen.
		Intent i = new Intent(SyncAccountYES_Activity.this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}	
	
	
	public class SyncAccountTask extends BaseTask<Void, Void, JSONObject>
	{
		protected SyncAccountTask(Context context, String alertdialogtitle, String alertdialogmessage, boolean iscancelable)
		{
			super(context, alertdialogtitle, alertdialogmessage, iscancelable);
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			if(!hasError()){
				JSONObject requestObject = new JSONObject();
				try
				{
					requestObject.put("request", "post/postSyncAccounts");

					JSONObject paramObject = new JSONObject();				
					paramObject.put("token", getString(R.string.web_token));
					// Sent exactly as typed; the click check has already made sure neither is
					// empty.
					paramObject.put("email", strUsername);		
					paramObject.put("password", strPassword);	
					paramObject.put("facebook_id", facebookID);
					paramObject.put("already", "YES");
					paramObject.put("mobile", "");
					paramObject.put("city", "");		
					paramObject.put("created_from", getString(R.string.created_from));
					requestObject.put("para", paramObject);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Only the request name is logged; the parameters hold the password and token
				Logger.LOG("REQUEST-BELLERA-SIGNING LOGGER: %s", requestObject.optString("request"));
				// A reply without an "error" key is returned. A server error is mapped with
				// JSONUtil.getError, and any transport or parse failure becomes Errors.HTTP_ERROR,
				// so null is returned in every failure case.
				try
				{
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), requestObject);
					JSONObject object = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("RESPONSE-BELLERA-SIGNING LOGGER: %s", object);
					if (!object.has("error")){
						return object;
					}else{				
						JSONObject errorObject = object.getJSONObject("error");
						Errors err = JSONUtil.getError(errorObject);
						setError(err);
					}
				}catch (ClientProtocolException e){
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
				}catch (IllegalStateException e){
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
				}catch (IOException e){
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
				}catch (JSONException e){
					e.printStackTrace();
					setError(Errors.HTTP_ERROR);
				}
			}		
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			super.onPostExecute(result);
			// A missing status or user_id throws JSONException, which is only printed. A status
			// other than ACTIVE (ignoring case) leaves the user here with no message.
			if (!hasError()){
				try
				{
					String status = result.getString("status");
					if (!Util.isEmptyString(status)){
						if (status.equalsIgnoreCase("ACTIVE")){													
							String user_id = result.getString("user_id");
							HashMap<String, String> regMap = new HashMap<String, String>();
							regMap.put(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_YES);
							regMap.put(Constant.KEY_USER_ID, user_id);
							Util.savePreference(mContext, regMap);
							
							Constant.db.insertCustomData(Constant.KEY_USER_ID, user_id);
							Constant.db.insertCustomData(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_YES);
							goMainActivity();
						}					
					}
					
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}else{
				Util.errorbox(mContext, getError());
			}
		}
	}
}
