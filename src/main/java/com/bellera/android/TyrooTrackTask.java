/*
 * Reports a referral campaign to the server in the background. The constructor copies the user id,
 * transaction id and referrer from default shared preferences, so callers must store them before
 * creating the task. doInBackground posts them as post/MobileCampaigns. onPostExecute sets
 * MOBILE-CAMPAIGN-STATUS when the server answers campaign_status "1", and the sync activities
 * check that flag before starting another report.
 */
package com.bellera.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bellera.android.base.Errors;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TyrooTrackTask extends AsyncTask<Void ,Void, JSONObject> {
	
	
	Context context;
	String USER_ID;
	String TRANSACTION_ID;
	String REFERRER_VALUE;
	
	public TyrooTrackTask(Context context){
		super();
		this.context = context;
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		// Missing keys default to "", so the request sends empty strings rather than leaving the
		// keys out.
		USER_ID = prefs.getString("UserId_Campaign", "");
		TRANSACTION_ID = prefs.getString("TransactionId", "");
		REFERRER_VALUE = prefs.getString("ReffererValue", "");
	}
	
	
	

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject requestObject = new JSONObject();
		try
		{
			requestObject.put("request", "post/MobileCampaigns");

			JSONObject paramObject = new JSONObject();				
			paramObject.put("user_id", USER_ID);
			paramObject.put("transaction_id", TRANSACTION_ID);
			paramObject.put("referrer", REFERRER_VALUE);
			requestObject.put("para", paramObject);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Logger.LOG("REQUEST-BELLERA-TYROO-TRACK-MOBILECAMPAIGN: %s", requestObject);
		// Every exception is caught and printed, and a server error is only logged. Both cases
		// return null, which onPostExecute ignores.
		try
		{
			
			HttpResponse response = JSONUtil.getInstance().request(context.getString(R.string.web_url), requestObject);
			String strResponse = EntityUtils.toString(response.getEntity());
			Logger.LOG("RESPONSE-BELLERA-MOBILE CAMPAIGN RESPONSE: %s", strResponse);
			JSONObject object = new JSONObject(strResponse);
			if (!object.has("error")){
				return object;
			}else{				
				JSONObject errorObject = object.getJSONObject("error");
				Errors err = JSONUtil.getError(errorObject);
				Log.e("TYROO-TASK", "Error : "+err);				
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(JSONObject result){
		super.onPostExecute(result);
		
		// Request failed or the server answered with an error
		if (result == null)
		{
			return;
		}
		
		try
		{
			
		    String status = result.getString("campaign_status");
		    // campaign_status is compared as a string. Values other than "1" and "0" are ignored,
		    // and a missing key throws JSONException, which is printed.
		    if(status.contentEquals("1"))
			{
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();			

				// The flag is stored only when the user id is non-empty, so a report sent with an
				// empty id runs again the next time the conditions hold.
				if (!USER_ID.contentEquals(""))
				{
					editor.putBoolean("MOBILE-CAMPAIGN-STATUS", true);
					editor.commit();
				}
				Logger.LOG("BELLERA-CAMPAIGN STATUS: %s",
						"SUCCESSFUL");
			}
		    else if(status.contentEquals("0"))
			{
		    	Logger.LOG("BELLERA-CAMPAIGN STATUS: %s",
						"SOME ERROR OCCURED");
		    }
		    
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

}
