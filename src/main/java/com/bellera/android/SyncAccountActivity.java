/*
 * Links a Facebook sign-in to a server account. The user picks one of two radio buttons and fills
 * in either a username and password or a city and mobile number; btnSignupClick then stores those
 * values in fields and starts SyncAccountTask. The task's background step builds a
 * post/postSyncAccounts request from the outer activity's fields, so they must be set before
 * execute. On an ACTIVE status, onPostExecute saves the login to preferences and Constant.db, may
 * start TyrooTrackTask, and opens MainActivity. The two branches differ in the email they send,
 * the response fields they read and the intent flags they use to leave.
 */
package com.bellera.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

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

public class SyncAccountActivity extends BaseActivity
{
	
	private EditText					edUsername;		
	private EditText					edPassword;
	private RadioButton					radioAccountYES;
	private RadioButton					radioAccountNo;
	private EditText					edCity;
	private EditText					edMobile;
	/**
	 * Read from the launching intent's extras in onCreate; both stay null when the extras are
	 * missing.
	 */
	String								facebookID;
	String								facebookEmail;
	/**
	 * Set to "YES" or "NO" by btnSignupClick. The task reads it in the background step to choose
	 * which email to send, and again in onPostExecute to choose which response fields to read; it
	 * is null until a click happens with one radio checked.
	 */
	String								alreadyHaveBelleraAccount;
	/**
	 * Copied from the edit texts at click time. A click on one branch does not clear the other
	 * branch's values, so a later request still sends whatever an earlier click stored there.
	 */
	String								strUsername;
	String								strPassword;
	String								strCity;
	String								strMobile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_sync_account);

		TAG = "SYNC_ACCOUNT_ACTIVITY";
		mContext = SyncAccountActivity.this;

		findViews();
		
		// A missing extras bundle throws inside the try and is swallowed, leaving facebookID and
		// facebookEmail null.
		try{
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			facebookID = extras.getString("facebookID");
			facebookEmail = extras.getString("facebookEmail");
		}catch(Exception e){
			
		}
		

	}

	@Override
	public void findViews()
	{
		edUsername = (EditText) findViewById(R.id.edUsername);
		edPassword = (EditText) findViewById(R.id.edPassword);
		
		edCity = (EditText) findViewById(R.id.edCity);
		edMobile = (EditText) findViewById(R.id.edMobile);
		radioAccountYES = (RadioButton) findViewById(R.id.radioAccountYES);
		radioAccountNo = (RadioButton) findViewById(R.id.radioAccountNO);

		// Both start hidden, so the first screen shows only the username and password fields.
		edCity.setVisibility(View.GONE);
		edMobile.setVisibility(View.GONE);
		// Each listener unchecks the other radio button by hand, so at most one stays checked, and
		// it swaps which pair of fields is visible.
		radioAccountYES.setOnClickListener(new       View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				radioAccountNo.setChecked(false);
				edUsername.setVisibility(View.VISIBLE);
				edPassword.setVisibility(View.VISIBLE);
				
				edCity.setVisibility(View.GONE);
				edMobile.setVisibility(View.GONE);
			}
		});
		radioAccountNo.setOnClickListener(new       View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				radioAccountYES.setChecked(false);
				edUsername.setVisibility(View.GONE);
				edPassword.setVisibility(View.GONE);
				
				edCity.setVisibility(View.VISIBLE);
				edMobile.setVisibility(View.VISIBLE);
				
			}
		});
	}	

	/**
	 * Validates only the pair for the checked radio and starts a single SyncAccountTask; with
	 * neither checked, nothing happens. Checks are exact matches on "", so whitespace passes. When
	 * both fields are empty, only the first one gets the error and focus.
	 */
	public void btnSignupClick(View v)
	{	    	    
		if(radioAccountYES.isChecked()){
			strUsername = edUsername.getText().toString();
			strPassword = edPassword.getText().toString();
			alreadyHaveBelleraAccount= "YES";		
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
		}else if(radioAccountNo.isChecked()){
			strCity = edCity.getText().toString();
			strMobile = edMobile.getText().toString();
			alreadyHaveBelleraAccount= "NO";					
			if (!strCity.equals("") && !strMobile.equals("")){			
				SyncAccountTask syncaccounttask = new SyncAccountTask(this, getString(R.string.alert_dialog_title), getString(R.string.lm_syncing_accounts),true);
				syncaccounttask.execute();
			}else{
				if (strCity.equals("")){
					edCity.setError(getString(R.string.errCity));
					edCity.requestFocus();
				} else if (strMobile.equals("")){
					edMobile.setError(getString(R.string.errMobile));				
					edMobile.requestFocus();
				}
					
			}
		}
		
			
	}	
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and drops activities above
	 * it; finish then closes this screen. Only the YES branch leaves this way.
	 */
	public void goMainActivity()
	{
		Intent i = new Intent(SyncAccountActivity.this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}	
	
	
	/**
	 * Non-static inner class, so it reads the activity's current field values while it runs, not
	 * copies taken at construction.
	 */
	public class SyncAccountTask extends BaseTask<Void, Void, JSONObject>
	{
		protected SyncAccountTask(Context context, String alertdialogtitle, String alertdialogmessage, boolean iscancelable)
		{
			super(context, alertdialogtitle, alertdialogmessage, iscancelable);
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			// An error already recorded on the task skips the request and returns null.
			if(!hasError()){
				JSONObject requestObject = new JSONObject();
				try
				{
					requestObject.put("request", "post/postSyncAccounts");

					JSONObject paramObject = new JSONObject();				
					paramObject.put("token", getString(R.string.web_token));
					
					// For YES the email is the typed username; for NO it is the Facebook email.
					// Null or empty values become "" for every field here, and password, mobile
					// and city are sent on both branches.
					if(alreadyHaveBelleraAccount.equals("YES")){
						paramObject.put("email", (strUsername != null && !strUsername.equals(""))?strUsername:"");		
					}else if(alreadyHaveBelleraAccount.equals("NO")){
						paramObject.put("email", (facebookEmail != null && !facebookEmail.equals(""))?facebookEmail:"");
					}
					
					paramObject.put("password", (strPassword != null && !strPassword.equals(""))?strPassword:"");	
					// JSONObject.put with a null value removes the key, so a missing Facebook id
					// sends no facebook_id at all.
					paramObject.put("facebook_id", facebookID);
					paramObject.put("already", alreadyHaveBelleraAccount);
					paramObject.put("mobile", (strMobile != null && !strMobile.equals(""))?strMobile:"");
					paramObject.put("city", (strCity != null && !strCity.equals(""))?strCity:"");		
					paramObject.put("created_from", getString(R.string.created_from));
					requestObject.put("para", paramObject);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Only the request name is logged; the parameters hold the password and token
				Logger.LOG("REQUEST-BELLERA-SIGNING LOGGER: %s", requestObject.optString("request"));
				// A reply without an "error" key goes to onPostExecute. An error object is turned
				// into an Errors value with JSONUtil.getError. Any transport or parse failure
				// becomes Errors.HTTP_ERROR, and all these failure cases return null.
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
			// getString throws JSONException when status or user_id is missing; it is printed and
			// the user stays on this screen. A status other than ACTIVE (ignoring case) does
			// nothing and shows no message.
			if (!hasError()){
				try
				{
					if(alreadyHaveBelleraAccount.equals("YES")){
						String status = result.getString("status");
						if (!Util.isEmptyString(status)){
							if (status.equalsIgnoreCase("ACTIVE")){													
								String user_id = result.getString("user_id");
								HashMap<String, String> regMap = new HashMap<String, String>();
								regMap.put(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_YES);
								regMap.put(Constant.KEY_USER_ID, user_id);
								Util.savePreference(mContext, regMap);
								
								// Both paths also store the user id and login flag in Constant.db.
								Constant.db.insertCustomData(Constant.KEY_USER_ID, user_id);
								Constant.db.insertCustomData(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_YES);								
								// TyrooTrackTask's constructor reads UserId_Campaign, so this
								// synchronous commit must come before the task is created below.
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(mContext);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("UserId_Campaign", user_id);
								editor.commit();
								
								boolean refPresent = prefs.getBoolean("ReferrerValueFound", false);	
								boolean campainStatus = prefs.getBoolean("MOBILE-CAMPAIGN-STATUS", false);
								
								// Tracking runs only when a referrer was recorded and no campaign
								// report has succeeded yet. TyrooTrackTask sets
								// MOBILE-CAMPAIGN-STATUS after a success, which stops later runs.
								if(refPresent && !campainStatus){
									TyrooTrackTask task = new TyrooTrackTask(mContext);								
									task.execute();
								}							
								
								goMainActivity();
							}					
						} 
					}
					else if(alreadyHaveBelleraAccount.equals("NO")){
						String status = result.getString("status");
						if (!Util.isEmptyString(status)){
							if (status.equalsIgnoreCase("ACTIVE")){													
								String user_id = result.getString("user_id");
								// This branch also needs firstname and lastname; a missing one
								// throws and aborts the login. first_login uses optString, so a
								// missing value becomes "".
								String firstname = result.getString("firstname");
								String lastname = result.getString("lastname");
								String First_Login = result.optString("first_login");
								HashMap<String, String> regMap = new HashMap<String, String>();
								regMap.put(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_YES);
								regMap.put(Constant.KEY_USER_ID, user_id);
								regMap.put(Constant.KEY_FIRST_NAME,firstname);
								regMap.put(Constant.KEY_LAST_NAME, lastname);
								Util.savePreference(mContext, regMap);	
								Constant.db.insertCustomData(Constant.KEY_USER_ID, user_id);
								Constant.db.insertCustomData(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_YES);
								
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(mContext);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("UserId_Campaign", user_id);
								editor.commit();							
								
								boolean refPresent = prefs.getBoolean("ReferrerValueFound", false);	
								boolean campainStatus = prefs.getBoolean("MOBILE-CAMPAIGN-STATUS", false);
								
								if(refPresent && !campainStatus){
									TyrooTrackTask task = new TyrooTrackTask(mContext);								
									task.execute();
								}						
								
								Intent i = new Intent(SyncAccountActivity.this, MainActivity.class);
								// NEW_TASK together with CLEAR_TASK empties the whole back stack,
								// leaving MainActivity as the only activity. Unlike
								// goMainActivity, it also passes logged_in and FIRST_LOGIN.
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								i.putExtra("logged_in", true);
								i.putExtra("FIRST_LOGIN", First_Login);
								startActivity(i);
								finish();
							}					
						} 
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}else{
				// Shows the error that the background step recorded.
				Util.errorbox(mContext, getError());
			}
		}
	}
}
