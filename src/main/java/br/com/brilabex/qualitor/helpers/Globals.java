/*
 * Holds app-wide state in static fields, keeps several of them across restarts in private files
 * and shared preferences, and runs two background timers. On creation it deletes temp files, loads
 * the translation dictionaries and the saved login settings, then every 10 seconds tries a silent
 * re-login and a sync of pending additional info. Each of these jobs is guarded by one worker
 * field, which the matching callback methods set back to null so the next tick can start a new
 * job. A connectivity broadcast receiver keeps hasConnection current and arms a re-login when the
 * network returns. Text lookups fall through the server dictionary, then the built-in defaults,
 * then the caller's default.
 */
package br.com.brilabex.qualitor.helpers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.brilabex.qualitor.R;
import br.com.brilabex.qualitor.threads.DeleteTempFilesThread;
import br.com.brilabex.qualitor.threads.ILoginCaller;
import br.com.brilabex.qualitor.threads.ISetTicketsLocalAddInfCaller;
import br.com.brilabex.qualitor.threads.LoginThread;
import br.com.brilabex.qualitor.threads.SetTicketsLocalAddInfThread;
import br.com.brilabex.qualitor.threads.UpdateLocationThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Globals extends Application implements ILoginCaller, ISetTicketsLocalAddInfCaller {
	private static final String TAG = "Globals";
	/**
	 * Path appended to globalMainURL by setGlobalMainAppURL; a base of X gives
	 * X/ws/mobile/v2/dispatch.php in globalMainAppURL.
	 */
	public static final String MAIN_APP_URL = "/ws/mobile/v2/dispatch.php";

	public static final String CONTENT_PROVIDER_WRITE_URL = "content://br.com.brilabex.qualitor.localfile.write"; 
	public static final String CONTENT_PROVIDER_READ_URL  = "content://br.com.brilabex.qualitor.localfile.read"; 

	private static final String MAIN_URL = "";

	public static final String devType			= "android";	
	public static String       appVersion;
	public static String       clientVersion;
	public static Boolean 	   globalOffline 	= false;
	public static Boolean      globalInternet   = false;
	public static Boolean 	   globalLogin		= false;
	public static Boolean 	   globalLoginOffLine	= false;
	public static String       globalHash       = "";
	/**
	 * globalLoginTime is written to and read from shared preferences; the previous time is kept
	 * only in memory.
	 */
	public static Long 		   globalLoginTime  = new Long(0);
	public static Long 	       globalLoginTimePrevious 	= new Long(0);
	public static Integer      globalSystemLoginTimeStamp = 0; 	
	
	/**
	 * Restored from shared preferences in verificaPrefs, with its current value as the default
	 * when no preference is stored.
	 */
	public static String       globalLastMainURL		= MAIN_URL;
	public static String       globalMainURL			= MAIN_URL;
	public static String       globalMainAppURL			= "";
	/**
	 * verificaPrefs fills this with a random UUID when none is stored; it stays the same across
	 * restarts only after savePrefs has written it.
	 */
	public static String       globalDevToken			= "";
	public static String       globalLoginName			= "";
	public static String       globalLoginPwd			= "";
	public static String       globalLastLoginPwd		= "";
	public static String       globalCompanyId 			= "";
	public static String       globalLastCompanyId 		= "";
	
	public static String       globalCustomerId 			= "";
	public static String       globalModelId			= "";
	public static Integer      globalLanguageId			= 0;
	public static Boolean 	   globalLastLoginOk		= false;
	public static String       profileLocalId			= ""; 
	public static Integer      changePassword			= 0;
	
	/**
	 * setDefaultValuesForLogin sets both coordinates to "0" and completeAddress to a literal
	 * placeholder, so after start-up they are not null.
	 */
	public static String       latitude					= null;
	public static String       longitude				= null;
	public static String       completeAddress			= null;
	public static Boolean      globalChangePass			= false;
	public static Boolean      globalChangeURL			= false;
	
	public static String 	   globalCompanyName		= null;
	public static String 	   globalCustomerName		= null;

	public static String 	   globalQualitorVersion	= null;
	public static String 	   globalUserName			= null;
	public static       boolean addInfEditing			= false;
	public static       String  ticketIdEditing			= "";
	public static       boolean profileEditing			= false;
	public static       boolean addInfDisabled			= false;
	public static       boolean attDisabled				= false;
	
	
	public static Integer      globalNewRec				= 0; 
	public static Integer      globalOverRec			= 0; 
	/**
	 * setDefaultValuesForLogin sets the take count to 10 and the upload size to 1000000.
	 */
	public static Integer      globalTakeCount			= 0; 
	public static JSONArray 	   menuController 			= new JSONArray();
	public static Integer      globalUploadSize			= 0; 
	public static Integer      globalPartialScreenWidth	= 0;
	public static Integer      globalPartialTicketScreenWidth = 0;
	public static Integer      globalPartialTaskScreenWidth = 0;
			
	/**
	 * languageDic holds translations read from the "languageDic" file, and languageDicDef holds
	 * the built-in defaults; GetLanguageItem checks them in that order.
	 */
	public static HashMap<String, String> languageDic = new HashMap<String, String>();
	public static HashMap<String, String> languageDicDef = new HashMap<String, String>();
	public static ProfilesEntity profiles = new ProfilesEntity();
	
	public static JSONArray suspReason = new JSONArray();
	public static JSONArray attClass = new JSONArray();
	
	/**
	 * Each element is an object whose "ticket" array may carry a "_pendingSync" flag on its first
	 * entry; the array is stored in the "loadedRecords" file and scanned by the sync timer.
	 */
	public static JSONArray loadedRecords = new JSONArray();
	public static int       lastLoadRecordStatus = -1;
	/**
	 * The status codes fall in the 2001–2007 and 3001–3003 ranges, but their numbering does not
	 * follow the name suffixes; for example TICKET_STATUS_9 is 2006, after TICKET_STATUS_8 at
	 * 3003.
	 */
	public static final int TICKET_STATUS_1   = 2001;
	public static final int TICKET_STATUS_2	  = 2002;
	public static final int TICKET_STATUS_3	  = 2003;
	public static final int TICKET_STATUS_4	  = 2004;
	public static final int TICKET_STATUS_5	  = 2005;
	public static final int TICKET_STATUS_6   = 3001;
	public static final int TICKET_STATUS_7	  = 3002;
	public static final int TICKET_STATUS_8	  = 3003;
	public static final int TICKET_STATUS_9   = 2006;
	public static final int TICKET_STATUS_10  = 2007;
    public static final int RECORD_STATUS_1   = 4001;  
    public static final int RECORD_STATUS_2   = 4002;  
    public static final int RECORD_TYPE_ALL   = -1;
    public static final int RECORD_TYPE_TICKET= 1;
    public static final int RECORD_TYPE_TASK  = 2;
    public static final int RECORD_TYPE_HOME  = 3;
    /**
     * Starts true, is changed only by the connectivity receiver, and is read by both timer jobs
     * before they start any work.
     */
    public static boolean hasConnection = true;
    
	private Timer    timerRelogin = null;
	/**
	 * Set to true when the receiver sees the connection come back; CheckReLoginSilent needs it, or
	 * an offline login, before it tries a re-login.
	 */
	private boolean tryReLogin = false;

	private Timer    timerSyncPendingAddInf = null;
	/**
	 * Filled with the message passed to loginNOK or loginInvalidUserPwd by a silent re-login that
	 * failed.
	 */
	public static   String   loginOfflineReloginError = "";
	/**
	 * Set to true when a pending additional-info sync reports that it has finished.
	 */
	public static   boolean  synchronizedAddInf = false; 
	
	/**
	 * Order matters here: the dictionaries and saved preferences are loaded before the timers
	 * start, so the first re-login check, 5 seconds later, already has the URL and credentials
	 * read from preferences.
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Crash reporting through ACRA is set up only when no debugger is attached.
		if (!Debug.isDebuggerConnected()) {
			ACRA.init(this);
		}
		
		new DeleteTempFilesThread().deleteTempFiles(this);
		
		loadLanguageDic(); 
		loadLanguageDicDef(); 
		setDefaultValuesForLogin();
		
		// A Timer runs its tasks on its own background thread, so CheckReLoginSilent and the
		// fields it touches are used off the main thread. The first run comes after 5 seconds,
		// then one every 10 seconds.
		timerRelogin           = new Timer();
        timerRelogin.scheduleAtFixedRate(
        		new TimerTask() {
                	public void run() {
                		CheckReLoginSilent();
                	}
                },
                5000, // initial delay
                10000); // subsequent rate
		
        // A separate Timer, with its own thread, checks for pending syncs every 10 seconds after a
        // first wait of 10 seconds.
        timerSyncPendingAddInf          = new Timer();
        timerSyncPendingAddInf.scheduleAtFixedRate(
        		new TimerTask() {
                	public void run() {
                		SyncPendingAddInf();
                	}
                },
                10000, // initial delay
                10000); // subsequent rate
        
        registerReceiver(new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
            	Log.w("Qualitor","Network Type Changed");
                boolean bHasConnection = true;
                // When the broadcast has no EXTRA_NO_CONNECTIVITY extra, the default of false
                // means the device counts as connected.
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) { bHasConnection = false; }
            	// The receiver acts only on a change of state. A drop followed by a return goes
            	// false and then true, and only the return sets tryReLogin.
            	if (bHasConnection != hasConnection) {
            		hasConnection = bHasConnection; 
            		if (hasConnection) tryReLogin = true;
        			Log.i("Qualitor connectivity: ", hasConnection ? "yes" : "no" );
            		if (globalLogin == false) {
            		}
            	}
            }
        },
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );
	}

	/**
	 * Replaces the whole default map. Login and profile labels are English literals, while
	 * offline, sync and ticket messages come from string resources, so they follow the device
	 * locale.
	 */
	public void loadLanguageDicDef() {
		languageDicDef = new HashMap<String, String>();
		
		languageDicDef.put("ServerLabel", "Server URL"); 
		languageDicDef.put("ChangeServerLabel", "Change server URL"); 
		languageDicDef.put("ServerPH", "Enter server URL"); 
		languageDicDef.put("UserLabel", "User"); 
		languageDicDef.put("UserPH", "Type user name"); 
		languageDicDef.put("PasswordLabel", "Password"); 
		languageDicDef.put("PasswordPH", "Enter your password"); 
		languageDicDef.put("SelectCompanyLabel", "Select Company"); 
		languageDicDef.put("LoginLabel", "Login"); 
		languageDicDef.put("ServerErrorLabel", "Could not connect to the server"); 
		languageDicDef.put("ProfileLabel", "Profile"); 
		languageDicDef.put("ProfilesLabel", "Profiles"); 
		languageDicDef.put("EditProfileLabel", "Edit"); 
		languageDicDef.put("SaveProfileLabel", "Save"); 
		languageDicDef.put("RemoveProfileLabel", "Remove"); 
		
		languageDicDef.put("SelectProfileLabel", "Select Profile"); 
		languageDicDef.put("TechnicianModeLabel", "Technician"); 
		languageDicDef.put("UserModeLabel", "User"); 
		languageDicDef.put("NewProfileLabel", "Do you want to add a new profile?"); 
		languageDicDef.put("ProfileNameLabel", "Profile Name");
		languageDicDef.put("ProfileCompanyLabel", "Select Company");
		languageDicDef.put("UserProfileLabel", "USER PROFILE");
		languageDicDef.put("ProfileTestURLLabel", "There was an error trying the URL you enter. Do you want to save anyway?");
		languageDicDef.put("SelectCustomerLabel", "Select Customer"); 
		languageDicDef.put("ProfileSaveErrorLabel", "Please enter name and URL for profile"); 

		languageDicDef.put("CustomersSectionLabel2", "Select a Company"); 
		languageDicDef.put("CompaniesSectionLabel2", "Select a Customer"); 
		languageDicDef.put("CompaniesTitleLabel",    "COMPANIES"); 
		languageDicDef.put("CustomersTitleLabel",    "CUSTOMERS"); 
		
		languageDicDef.put("LoadingLabel", "Loading data..."); 
		
		languageDicDef.put("NoLabel", "No"); 
		languageDicDef.put("YesLabel", "Yes"); 
		languageDicDef.put("OkLabel", "OK"); 
		
		languageDicDef.put("OffLineCantProceed", getString(R.string.OffLineCantProceed)); 
		languageDicDef.put("SyncPendingCantProceed", getString(R.string.SyncPendingCantProceed)); 
		languageDicDef.put("SyncTicketPendingCantProceed", getString(R.string.SyncTicketPendingCantProceed)); 
		languageDicDef.put("SyncPendingOtherUserConfirm", getString(R.string.SyncPendingOtherUserConfirm)); 
		languageDicDef.put("SyncPendingOtherCompanyConfirm", getString(R.string.SyncPendingOtherCompanyConfirm)); 
		languageDicDef.put("SyncPendingOtherProfileConfirm", getString(R.string.SyncPendingOtherProfileConfirm)); 
		
		languageDicDef.put("SyncInfo", getString(R.string.SyncInfo)); 
		languageDicDef.put("SyncErrorInfo", getString(R.string.SyncErrorInfo)); 
		
		languageDicDef.put("LoginOffLinePasswordDoesntMatch", getString(R.string.LoginOffLinePasswordDoesntMatch)); 
		
		
		
		languageDicDef.put("SendEmail", getString(R.string.SendEmail)); 
		languageDicDef.put("SaveAndSendEmail", getString(R.string.SaveAndSendEmail)); 

		languageDicDef.put("AddInf", getString(R.string.AddInf)); 
		languageDicDef.put("TicketDescription", getString(R.string.TicketDescription)); 

		languageDicDef.put("TicketNumber", getString(R.string.TicketNumber)); 
		languageDicDef.put("Selected", getString(R.string.Selected)); 
		
	}
	
	/**
	 * Resets the session flags, counters and timestamps, then restores saved settings.
	 * setGlobalMainURL("") runs before verificaPrefs, so the URL stored in preferences overwrites
	 * the empty one, and the app URL is built again from it.
	 */
	public void setDefaultValuesForLogin() {
		
		Log.i(TAG, "setDefaultValuesForLogin");
		
		globalInternet      	= false;
		Globals.globalLogin     = false;
		globalOffline      		= false;
		globalLoginTimePrevious = new Long(0);
		globalLoginTime         = new Long(0);		
		globalSystemLoginTimeStamp = 0; 

		try {
			// Reads the installed versionName, and falls back to "1.1" if the lookup fails.
			appVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			appVersion = "1.1";
		}
		
		// clientVersion holds the Android OS release string, not the app version.
		clientVersion			= Build.VERSION.RELEASE;
		latitude				= "0";
		longitude               = "0";
		completeAddress			= "completeAddress";
		globalChangePass		= false;
		globalChangeURL			= false;
		
		globalCompanyName		= "";
		globalCustomerName		= "";
		
		globalHash				= "";
		globalLanguageId		= 0;
		
		globalNewRec 			= 0; 
		globalOverRec 			= 0; 
		globalTakeCount 		= 10; 
		globalSystemLoginTimeStamp = 0;
		globalUploadSize 		= 1000000; 
		globalUserName			= "";
		
		setGlobalMainURL("");
		verificaPrefs();
	}	
	
	/**
	 * Deletes the old file first, then writes the whole HashMap with Java serialization. IO errors
	 * go to the caller.
	 */
	public void saveLanguageDic() throws IOException {
		deleteLanguageDic();
		FileOutputStream fos = this.openFileOutput("languageDic", Context.MODE_PRIVATE);
		ObjectOutputStream os = new ObjectOutputStream(fos);
		os.writeObject(languageDic);
		os.close();
		fos.close();
	}

	/**
	 * If the file is missing or cannot be read, the error is only printed and languageDic keeps
	 * its current value, which at start-up is the empty map from its field initializer.
	 */
	public void loadLanguageDic(){
		
		try {
			FileInputStream fis = this.openFileInput("languageDic");
			ObjectInputStream is = new ObjectInputStream(fis);
			languageDic = (HashMap<String, String>) is.readObject();
			is.close();
			fis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteLanguageDic(){
		  File file = new File(this.getFilesDir(), "languageDic");
		  if (file.exists()) {
		     file.delete();
		  }
	}		

	/**
	 * Falls back in three steps, and a key counts as not found when the lookup still equals the
	 * key itself. With "LoginLabel" and an empty server dictionary, the result stays the key,
	 * languageDicDef gives "Login", and "Login" is returned. A key found in neither map returns
	 * stDefValue as given.
	 */
	public static String GetLanguageItem(String key, String stDefValue){
		String stLangItem = key;
		
		if (Globals.languageDic != null && Globals.languageDic.size() > 0) { 
			stLangItem = Globals.languageDic.get(key);
			if (stLangItem == null || stLangItem.length() == 0) {
				stLangItem = key;
			}
		}
		// fall back to the built-in default text when no translation was found
		if (stLangItem.equals(key) && 
			Globals.languageDicDef != null && Globals.languageDicDef.size() > 0) { 
			String stDefItem = Globals.languageDicDef.get(key);
			if (stDefItem != null && stDefItem.length() > 0) {
				stLangItem = stDefItem;
			}
		} 
		// and to the caller's default text when neither dictionary has the key
		if (stLangItem.equals(key)) {
			stLangItem = stDefValue;
		}
		
		return stLangItem;
	}
	
	
	/**
	 * ProfilesEntity goes through ObjectOutputStream, so it must be Serializable, or writeObject
	 * throws.
	 */
	public void saveProfiles() throws IOException {
		deleteProfiles();
		FileOutputStream fos = this.openFileOutput("profiles", Context.MODE_PRIVATE);
		ObjectOutputStream os = new ObjectOutputStream(fos);
		os.writeObject(profiles);
		os.close();
		fos.close();
	}

	/**
	 * onCreate does not call this, so profiles stays an empty entity until a caller loads it. A
	 * failed read leaves the current object in place.
	 */
	public void loadProfiles(){
		
		try {
			FileInputStream fis = this.openFileInput("profiles");
			ObjectInputStream is = new ObjectInputStream(fis);
			profiles = (ProfilesEntity) is.readObject();  
			is.close();
			fis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteProfiles(){
		  File file = new File(this.getFilesDir(), "profiles");
		  if (file.exists()) {
		     file.delete();
		  }
	}		

	
	/**
	 * Returns true at the first record whose ticket[0] has a non-null "_pendingSync" whose string
	 * value is "true". Records with no "ticket" key or an empty array are skipped. A JSON error
	 * ends the scan and returns false. For example, [{"ticket":[{"_pendingSync":"true"}]}] returns
	 * true.
	 */
	public static boolean hasLoadedRecordsToSync() {
		try {
			if (Globals.loadedRecords == null) return false;
			if (Globals.loadedRecords.length() > 0) {
				
				for (int i = 0; i < Globals.loadedRecords.length(); i++ ) {
					
					JSONObject jOTkt = Globals.loadedRecords.getJSONObject(i);
			    	if (jOTkt.has("ticket")) {
						JSONArray  jaTkt = jOTkt.getJSONArray("ticket");
						if (jaTkt != null && jaTkt.length() > 0) {
							JSONObject jOTktEl = jaTkt.getJSONObject(0);
							if (jOTktEl.has("_pendingSync") && !jOTktEl.isNull("_pendingSync") && jOTktEl.getString("_pendingSync").equals("true")) {
								return true;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	

	
	
	/**
	 * The array is wrapped in SerializableJSONArray so it can be written by ObjectOutputStream.
	 * openFileOutput with MODE_PRIVATE overwrites the existing file, so no delete is needed first.
	 */
	public void saveLoadedRecords() throws IOException {
		FileOutputStream fos = this.openFileOutput("loadedRecords", Context.MODE_PRIVATE);
		ObjectOutputStream os = new ObjectOutputStream(fos);
		os.writeObject(new SerializableJSONArray(loadedRecords));
		os.close();
		fos.close();
	}
	
	/**
	 * A missing or unreadable file leaves loadedRecords unchanged, because the assignment happens
	 * only after a successful readObject.
	 */
	public void loadLoadedRecords(){
		
		try {
			FileInputStream fis = this.openFileInput("loadedRecords");
			ObjectInputStream is = new ObjectInputStream(fis);
			SerializableJSONArray serializableRecords;
			serializableRecords = (SerializableJSONArray) is.readObject();
			loadedRecords = serializableRecords.getJSONArray();
			is.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other delete methods, this one also resets the in-memory array, so
	 * hasLoadedRecordsToSync returns false from then on.
	 */
	public void deleteLoadedRecords(){
		  File file = new File(this.getFilesDir(), "loadedRecords");
		  if (file.exists()) {
		     file.delete();
		  }
		  loadedRecords = new JSONArray();
	}		

	/**
	 * Writes the current suspension-reason array, wrapped the same way as the loaded records. IO
	 * errors go to the caller.
	 */
	public void saveSuspReason() throws IOException {
		FileOutputStream fos = this.openFileOutput("suspReason", Context.MODE_PRIVATE);
		ObjectOutputStream os = new ObjectOutputStream(fos);
		os.writeObject(new SerializableJSONArray(suspReason));
		os.close();
		fos.close();
	}
	
	public void loadSuspReason(){
		
		try {
			FileInputStream fis = this.openFileInput("suspReason");
			ObjectInputStream is = new ObjectInputStream(fis);
			SerializableJSONArray serializableSuspReason;
			serializableSuspReason = (SerializableJSONArray) is.readObject();
			suspReason = serializableSuspReason.getJSONArray();
			is.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteSuspReason(){
		  File file = new File(this.getFilesDir(), "suspReason");
		  if (file.exists()) {
		     file.delete();
		  }
	}		

	/**
	 * Unlike the other save methods, this one takes the array as a parameter instead of using a
	 * static field, and it catches every error.
	 */
	public void saveTicketTemplates(JSONArray templates) {
		try {
			deleteTicketTemplates();
			FileOutputStream fos = this.openFileOutput("templates", Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(new SerializableJSONArray(templates));
			os.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the file is missing or cannot be read, so callers must check for null
	 * before using the result.
	 */
	public JSONArray getTicketTemplates(){
		
		try {
			FileInputStream fis = this.openFileInput("templates");
			ObjectInputStream is = new ObjectInputStream(fis);
			SerializableJSONArray serializableTemplates;
			serializableTemplates = (SerializableJSONArray) is.readObject();
			JSONArray templates = serializableTemplates.getJSONArray();
			is.close();
			fis.close();
			return templates;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void deleteTicketTemplates(){
		try {
			File file = new File(this.getFilesDir(), "templates");
			if (file.exists()) {
			   file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		
	
	/**
	 * Does a linear search that returns the name of the first entry whose id matches. An entry
	 * without "suspReasonId" throws a JSONException, which ends the search and returns stDefValue.
	 */
	public String GetSuspReasonItem(String stSuspReasonId, String stDefValue){
		try {
			if (suspReason != null) {
				for (int i = 0; i < suspReason.length(); i++) {
					JSONObject jOTmp = suspReason.getJSONObject(i);
					if (jOTmp.getString("suspReasonId").equals(stSuspReasonId)) return jOTmp.getString("suspName");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return stDefValue; 
	}	

	/**
	 * Writes the attachment-class array the same way as the suspension reasons. IO errors go to
	 * the caller.
	 */
	public void saveAttClass() throws IOException {
		FileOutputStream fos = this.openFileOutput("attClass", Context.MODE_PRIVATE);
		ObjectOutputStream os = new ObjectOutputStream(fos);
		os.writeObject(new SerializableJSONArray(attClass));
		os.close();
		fos.close();
	}
	
	public void loadAttClass(){
		
		try {
			FileInputStream fis = this.openFileInput("attClass");
			ObjectInputStream is = new ObjectInputStream(fis);
			SerializableJSONArray serializableAttClass;
			serializableAttClass = (SerializableJSONArray) is.readObject();
			attClass = serializableAttClass.getJSONArray();
			is.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteAttClass(){
		  File file = new File(this.getFilesDir(), "attClass");
		  if (file.exists()) {
		     file.delete();
		  }
	}		
	
	/**
	 * Searches the same way as GetSuspReasonItem, on the "attClassId" and "attClassName" keys.
	 */
	public String GetAttClassItem(String stAttClassId, String stDefValue){
		try {
			if (attClass != null) {
				for (int i = 0; i < attClass.length(); i++) {
					JSONObject jOTmp = attClass.getJSONObject(i);
					if (jOTmp.getString("attClassId").equals(stAttClassId)) return jOTmp.getString("attClassName");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return stDefValue; 
	}
	
	/**
	 * Keeps globalMainAppURL in step; assigning globalMainURL directly would leave the app URL
	 * built from the old base.
	 */
	public void setGlobalMainURL(String stNewMainURL) { 
		Globals.globalMainURL = stNewMainURL;
		setGlobalMainAppURL();
	}
	
	public void setGlobalMainAppURL() { 
		globalMainAppURL = globalMainURL + MAIN_APP_URL; 
	}

	/**
	 * Uses the same keys and the same preferences file that verificaPrefs reads. commit writes
	 * synchronously before it returns.
	 */
	public void savePrefs() {
		Log.i(TAG, "savePrefs");

		SharedPreferences prefs = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE); 

		SharedPreferences.Editor editor = prefs.edit(); 

		editor.putString("globalLastMainURL", globalLastMainURL);
		editor.putString("globalMainURL", globalMainURL);
		
		editor.putString("globalDevToken", globalDevToken);
		editor.putString("globalLoginName", globalLoginName);
		editor.putString("globalLoginPwd", globalLoginPwd);
		editor.putString("globalLastLoginPwd", globalLastLoginPwd);
		
		editor.putString("globalCompanyId", globalCompanyId);
		editor.putString("globalLastCompanyId", globalLastCompanyId);
		editor.putInt("globalLanguageId", globalLanguageId);
		editor.putBoolean("globalLastLoginOk", globalLastLoginOk);
		editor.putLong("globalLoginTime", globalLoginTime);
		editor.putString("profileLocalId", profileLocalId);  
		editor.putString("globalModelId", globalModelId);
		editor.putString("globalCustomerId", globalCustomerId);
		editor.commit();
	}
	
	/**
	 * Copies every saved setting back into the static fields, using defaults when a key is absent,
	 * then builds the app URL again from the restored base.
	 */
	private void verificaPrefs() {

		Log.i(TAG, "verificaPrefs");

		SharedPreferences prefs = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);

		globalLastMainURL		= prefs.getString("globalLastMainURL", globalLastMainURL);
		globalMainURL			= prefs.getString("globalMainURL", "");
		globalDevToken			= prefs.getString("globalDevToken", UUID.randomUUID().toString());
		globalLoginName			= prefs.getString("globalLoginName", "");
		
		globalLoginPwd			= prefs.getString("globalLoginPwd", "");
		globalLastLoginPwd		= prefs.getString("globalLastLoginPwd", "");
		
		try {
			// The catch covers a stored value of another type, for which getString throws; the
			// company id then falls back to "".
			globalCompanyId			= prefs.getString("globalCompanyId", "");
		} catch (Exception e) {
			e.printStackTrace();
			globalCompanyId			= "";
		}
		
		globalLastCompanyId		= prefs.getString("globalLastCompanyId", "");
		globalLanguageId		= prefs.getInt("globalLanguageId", 0);
		globalLastLoginOk		= prefs.getBoolean("globalLastLoginOk", false);
		globalLoginTime			= prefs.getLong("globalLoginTime", 0);
		profileLocalId			= prefs.getString("profileLocalId", "");
		globalModelId			= prefs.getString("globalModelId", "");
		globalCustomerId		= prefs.getString("globalCustomerId", ""); 
		
		setGlobalMainAppURL();
	}

	/**
	 * Clears the session in memory. The preferences are saved only when the password is cleared,
	 * so otherwise the stored login-ok flag, customer and model stay as they were until the next
	 * savePrefs.
	 */
	public void setLogout(boolean bClearPassword, boolean bKeepModel) {
		
		globalHash      	         	= "";
		Globals.globalLogin     	   	= false;
		globalLoginTimePrevious 	   	= new Long(0);
		globalLoginTime         	   	= new Long(0);		
		globalLastLoginOk		   	    = false;
		globalCustomerId 				= "";
		if (!bKeepModel) globalModelId = "";
		if (bClearPassword) {
			globalLoginPwd				= "";
			savePrefs();
		}
	}
	
	/**
	 * Clears the model id too, because bKeepModel is false.
	 */
	public void setLogout(boolean bClearPassword) {
		setLogout(bClearPassword, false);
	}
	
	/**
	 * Runs on the timer thread. A non-null mLoginThread means an attempt is still running, so this
	 * tick does nothing. Otherwise it needs a connection, an armed re-login or an offline login, a
	 * previous successful or offline login, a base URL and stored credentials.
	 */
	public void CheckReLoginSilent() {
		
		try {
			
			if (mLoginThread != null) return;
			if (hasConnection && (tryReLogin || globalLoginOffLine)) {
				if (globalLastLoginOk || globalLoginOffLine) {
					if (globalMainURL != null && globalMainAppURL.length() > 0) {
						if (globalLoginName != null && globalLoginName.length() > 0 &&
							globalLoginPwd  != null && globalLoginPwd.length() > 0 ) {
							
							try {
								// The worker is stored before the call, so overlapping ticks see
								// it. If starting it throws, the field is cleared so a later tick
								// can try again.
								mLoginThread = new LoginThread();
								mLoginThread.attemptReloginIfNecessary(this, globalLoginName, globalLoginPwd, false);
							} catch (Exception e) {
								e.printStackTrace();
								mLoginThread = null;
							}
							
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Starts a sync only when no sync is running, the device is connected, the login is not
	 * offline, and at least one loaded record is flagged as pending.
	 */
	public void SyncPendingAddInf() {
		
		try {
			
			if (mSetTicketsLocalAddInfThread != null) return;
			if (hasConnection && !globalLoginOffLine) {
				if (hasLoadedRecordsToSync()) {
					mSetTicketsLocalAddInfThread = new SetTicketsLocalAddInfThread();
					mSetTicketsLocalAddInfThread.setTicketsLocalAddInf(this);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Set by CheckReLoginSilent. Each ILoginCaller callback below clears it, whatever the outcome,
	 * so that re-login attempts do not overlap.
	 */
	private LoginThread mLoginThread = null;
	@Override
	public void loginOK() {
		mLoginThread = null;
		
	}
	/**
	 * A failed re-login also keeps its message in loginOfflineReloginError.
	 */
	@Override
	public void loginNOK(String inMessage) {
		mLoginThread = null;
		loginOfflineReloginError = inMessage;
		
	}
	@Override
	public void loginConnectionError(String inMessage) {
		mLoginThread = null;
		

	}
	@Override
	public void loginInvalidUserPwd(String inMessage) {
		mLoginThread = null;
		loginOfflineReloginError = inMessage;
		
	}
	
	@Override
	public void loginCanceled() {
		mLoginThread = null;
		
	}
	
	/**
	 * The company and customer lists are dropped here; only the guard is released.
	 */
	@Override
	public void selectCompany(JSONArray inCompanies) {
		mLoginThread = null;
		
	}
	@Override
	public void selectCustomer(JSONArray jCustomers) {
		mLoginThread = null;
		
	}
	/**
	 * Gives the worker threads the application context, so no Activity is held.
	 */
	@Override
	public Context getContext() {
		return getApplicationContext(); 
	}
	
	/**
	 * Starts an UpdateLocationThread for the location passed in; nothing is stored in this class.
	 */
	public static void updateLocation(Context inContext, Location loc) {
		new UpdateLocationThread().updateLocation(inContext, loc);
	}	

	
	/**
	 * Sets the ListView to the full height of its content, so it does not scroll inside a parent.
	 * The adapter must be a MenuItemAdapter, or the cast throws. Each row is measured with
	 * unspecified specs. For example, 3 rows of 40 px with a 2 px divider give 120 + 2×3 = 126.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) { 
        MenuItemAdapter listAdapter = (MenuItemAdapter) listView.getAdapter(); 
        if (listAdapter == null) {
            // pre-condition
            return;
        }
 
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
 
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

	/**
	 * Guard for the sync worker; it is set by SyncPendingAddInf and cleared by every sync
	 * callback.
	 */
	private SetTicketsLocalAddInfThread mSetTicketsLocalAddInfThread = null;
	
	@Override
	public void setTicketsLocalAddInfFinished() {
		mSetTicketsLocalAddInfThread = null;
		synchronizedAddInf = true;	
	}
	
	/**
	 * A sync that failed or was cancelled only releases the guard and leaves synchronizedAddInf as
	 * it was, so the next tick tries again while records are still flagged.
	 */
	@Override
	public void setTicketsLocalAddInfConnectionError(String inMessage) {
		mSetTicketsLocalAddInfThread = null;
	}
	@Override
	public void setTicketsLocalAddInfCanceled() {
		mSetTicketsLocalAddInfThread = null;
	}
	
	/**
	 * Serializes any object into the app's private files directory. objToSave must be
	 * Serializable, and every error is printed and swallowed, so the caller cannot tell if the
	 * write failed.
	 */
	public static void writeFile(Context inContext, String stFileName, Object objToSave) {
		try {
			String stRootDir =  inContext.getFilesDir().getAbsolutePath();
			File fl = new File(stRootDir, stFileName); 
			 FileOutputStream fileOutputStream = new FileOutputStream(fl);  	
			ObjectOutputStream objectOutputStream 	= new ObjectOutputStream(fileOutputStream);
		    objectOutputStream.writeObject(objToSave);
		    objectOutputStream.flush();
		    objectOutputStream.close();
		    fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Returns null on any failure, including a missing file, without logging, so a null result
	 * cannot be told apart from a stored null.
	 */
	public static Object readFile(String stFileName, Context inContext) {
		try {
			String stRootDir =  inContext.getFilesDir().getAbsolutePath();
			File fl = new File(stRootDir, stFileName); 			
			FileInputStream fileInputStream = new FileInputStream(fl);
			ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
			Object objRead = objectInputStream .readObject();
			objectInputStream.close();
			fileInputStream.close();
			return objRead;
		} catch (Exception e) {
			return null;
		}
	}
	
}
