/*
 * Imports an encoded profile string, loads its translation labels and connection profiles from the
 * server, and merges those profiles into the saved local list. loadProfile starts one background
 * task at a time. doInBackground decodes the string to JSON, stores the first profile's URL as the
 * main URL, optionally fetches and saves a label dictionary, then requests the connection
 * profiles. onPostExecute, on the UI thread, merges the returned profiles into Globals.profiles by
 * profileId, saves them and reports to the caller. onCancelled only clears the task and reports
 * cancellation.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.R;
import br.com.brilabex.qualitor.helpers.Base64Modified;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.ProfileEntity;
import br.com.brilabex.qualitor.helpers.ProfilesEntity;
import br.com.brilabex.qualitor.helpers.TextHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadProfileThread {
	private static final String TAG = "LoadProfileThread";
	private ILoadProfileCaller caller = null;
	/**
	 * Non-null while an import runs; a call made meanwhile only replaces the caller.
	 */
	private LoadProfile mLoadProfile = null;
	Globals appDelegate = null;

	public void loadProfile(ILoadProfileCaller caller, String encodedProfile)
	{
		this.caller = caller;
		
		Log.i(TAG,"LoadProfile");
		if (mLoadProfile != null) {
			return;
		}
        appDelegate = (Globals) caller.getContext();
		mLoadProfile = new LoadProfile();
		mLoadProfile.execute(encodedProfile);
	}

    private class LoadProfile extends AsyncTask<String, Void, Object[]> {

		@Override
		protected Object[] doInBackground(String... params) 
		{
			String encodedProfile 	= params[0];
			int result 				= 0;
			String returnMessage 	= "";
			String username 		= "";
			JSONArray returnData 	= null;
			Log.i(TAG,"LoadProfile doInBackground");
			
			// Extract Profile
			try{
				// The fixed prefix is removed before Base64Modified decoding, so the bare encoded
				// text and the prefixed form decode alike. The JSON must hold username and a
				// profile array, and may hold languageId.
				byte[] strDecode 		= Base64Modified.decode(encodedProfile.replace("http://vendor.example/profile/", ""));
				String strJSON 			= new String(strDecode);
				JSONObject profileJSON 	= new JSONObject(strJSON);
				username = profileJSON.getString("username");	
				JSONArray profA = profileJSON.getJSONArray("profile");	
				// Only the first profile entry is used; an empty array throws and ends in the
				// catch with the default error message.
				JSONObject prof = profA.getJSONObject(0);
				// The main URL is stored before either request below is sent.
				appDelegate.setGlobalMainURL( prof.getString("profileURL") );	
				
				JSONHelper jHelper = new JSONHelper();
				
				// Translation
				if (!profileJSON.has("languageId")){
					result 			= 0;
				}
				else{
					if (profileJSON.getString("languageId").length() > 0){
						JSONObject jTranslateObject = new JSONObject();
						jTranslateObject.put("method", "GetTranslate");
						jTranslateObject.put("hashLogin", 	Globals.globalHash);
						jTranslateObject.put("languageId", profileJSON.getString("languageId") );
						
						JSONObject jTranslateObj = jHelper.GetJSON(jTranslateObject);
						
						if (jTranslateObj != null){
							result 			= jTranslateObj.getInt("Result");
							// The translation Message is parsed but not kept, and a failed
							// translation does not stop the connection-profile request.
							TextHelper.parseHtml( jTranslateObj.getString("Message") );
							if (result == 1){
								returnData 		= jTranslateObj.getJSONArray("data");
								
								if (returnData.length() > 0){
									// A new map replaces the old dictionary only when labels
									// arrived, so an empty data array keeps the previous labels. A
									// repeated lblId keeps its last str.
									Globals.languageDic = new HashMap<String,String>();										
									for (int a = 0; a < returnData.length(); a++){
										JSONObject jl = returnData.getJSONObject(a);
										String lblId 		= jl.getString("lblId");
										String lblValue 	= jl.getString("str");
										Globals.languageDic.put(lblId,lblValue);
									}
									appDelegate.saveLanguageDic();
								}
							}
						}
					}
					else{
						result 			= 0;
					}
				}
				
				// Connection Profile
				JSONObject jObject = new JSONObject();
				jObject.put("method", "LoadConnectionProfile");
				jObject.put("profileId", prof.getString("profileId"));
				
				JSONObject jObj = jHelper.GetJSON(jObject);
				
				if (jObj != null){
					result 			= jObj.getInt("Result");
					returnMessage 	= TextHelper.parseHtml( jObj.getString("Message") );
					if (result == 1){
						returnMessage 	= "";
						returnData 		= jObj.getJSONArray("data");
					}
				}
				else{
					result 			= 0;
					returnMessage 	= caller.getContext().getString(R.string.login_alert_error_default_message);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				result 			= 0;
				returnMessage 	= caller.getContext().getString(R.string.login_alert_error_default_message);
			}
			
			// The four slots are result, message, data and username. Username stays "" if decoding
			// failed. Data can still hold the translation array when the connection request
			// failed, but onPostExecute ignores it because result is not 1.
			Object[] returned = { result, returnMessage, returnData, username};
			return returned;
		}
		
		@Override
		protected void onPostExecute(final Object[] returned) 
		{
			mLoadProfile = null;
			Log.i(TAG,"LoadProfile onPostExecute");
			int result 		= (Integer) returned[0];
			String message 	= returned[1].toString();
			JSONArray data 	= (JSONArray) returned[2];
			String username = returned[3].toString();
			
			if (result == 1) {
				try{
					// The saved list is loaded before merging; if Globals.profiles is still null
					// afterwards, an empty container is created.
					appDelegate.loadProfiles();
					
					if (Globals.profiles == null){
						Globals.profiles = new ProfilesEntity();
					}
					
					if (result == 1 && data != null){
						// Update profiles
						for (int i = 0; i < data.length(); i++){
							JSONObject jObj = data.getJSONObject(i);

							ProfileEntity pe = new ProfileEntity();
							
							pe.CompanyId 	= jObj.getString("companyId");
							pe.CompanyName 	= jObj.getString("companyName");
							pe.CustomerId 	= jObj.getString("customerId");
							pe.CustomerName	= jObj.getString("customerName");
							pe.ModelId 		= jObj.getString("modelId");
							pe.ProfileId 	= jObj.getString("profileId");
							pe.ProfileName 	= jObj.getString("profileName");
							pe.ProfileURL 	= jObj.getString("profileURL");
							pe.Username 	= username;
							
							// Matches by profileId and finds the largest numeric LocalId. With an
							// empty list maxId stays 0, so the first new profile gets LocalId "1".
							int existingIndex = -1;
							int maxId = 0;
							for (int x = 0; x < Globals.profiles.Profiles.size(); x++){
								// If several stored entries share this profileId, the last one
								// found is replaced.
								if (Globals.profiles.Profiles.get(x).ProfileId.equals(jObj.getString("profileId"))){
									existingIndex = x;
								}
								// A non-numeric LocalId throws here and the import reports
								// failure. Example: stored LocalIds 1 and 3 give maxId 3, so a new
								// profile gets 4. A second new profile in the same reply gets 5,
								// because the list now includes 4.
								if ( Integer.valueOf(Globals.profiles.Profiles.get(x).LocalId) > maxId ){
									maxId = Integer.valueOf(Globals.profiles.Profiles.get(x).LocalId);
								}
							}
							if (existingIndex == -1){
								maxId++;
								pe.LocalId = String.valueOf( maxId );
								Globals.profiles.Profiles.add(pe);
							}
							else{
								// Existing profile keeps its local id
								pe.LocalId = Globals.profiles.Profiles.get(existingIndex).LocalId;
								Globals.profiles.Profiles.set(existingIndex, pe);
							}
						}
						// Saved once after every entry is merged; an empty data array still saves
						// the loaded list unchanged.
						appDelegate.saveProfiles();
					}
					// The caller receives the server array, not the merged list. Null data skips
					// the merge but still counts as success.
					caller.loadProfileOK(data);
				} 
				catch (Exception e) {
					// A failure while merging or saving is reported as failure with the default
					// message, but entries already merged into Globals.profiles stay changed in
					// memory.
					e.printStackTrace();
					message = caller.getContext().getString(R.string.login_alert_error_default_message);
					caller.loadProfileNOK(message);
				}	
			} else {
				caller.loadProfileNOK(message);
			}
		}

		@Override
		protected void onCancelled() {
			mLoadProfile = null;
			Log.i(TAG,"LoadProfile onCancelled");
			caller.loadProfileCanceled();
		}
	}
	
}
