/*
 * Runs the app's home screen: a header with overdue and not-read counters and a sort button, a
 * side drawer menu, and a section that switches between a mosaic fragment and a form panel holding
 * the records list. At launch it either offers to import a profile from an incoming qualitor or
 * http link, or logs in again with the stored credentials, and falls back to a Login activity when
 * it can't. Work runs in thread classes that report back through the caller interfaces; each task
 * field is set when its thread starts and cleared in that thread's callbacks, so it also blocks a
 * second run. Most record-changing actions are refused while offline or while Globals reports
 * records waiting to sync. Results from child screens arrive in onActivityResult, keyed by the
 * ACTION_ request codes, and can trigger a new login or a list redraw.
 */
package br.com.brilabex.qualitor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.IRecordsAdapterCaller;
import br.com.brilabex.qualitor.helpers.RecordsAdapter;
import br.com.brilabex.qualitor.helpers.SortHelper;
import br.com.brilabex.qualitor.threads.ILoadProfileCaller;
import br.com.brilabex.qualitor.threads.ILoadRecordsCaller;
import br.com.brilabex.qualitor.threads.ILoadStatsCaller;
import br.com.brilabex.qualitor.threads.ILoadSuspReasonCaller;
import br.com.brilabex.qualitor.threads.ILoadTicketTemplatesCaller;
import br.com.brilabex.qualitor.threads.ILoginCaller;
import br.com.brilabex.qualitor.threads.ISetReadRecordCaller;
import br.com.brilabex.qualitor.threads.LoadProfileThread;
import br.com.brilabex.qualitor.threads.LoadRecordsThread;
import br.com.brilabex.qualitor.threads.LoadStatsThread;
import br.com.brilabex.qualitor.threads.LoadSuspReasonThread;
import br.com.brilabex.qualitor.threads.LoadTicketTemplatesThread;
import br.com.brilabex.qualitor.threads.LoginThread;
import br.com.brilabex.qualitor.threads.SaveLoadedRecordsCacheThread;
import br.com.brilabex.qualitor.threads.SetReadRecordThread;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every thread started here gets this activity as its caller, so each callback below runs the
 * follow-up step for one background job.
 */
public class Main extends Activity
	implements ILoginCaller, ILoadRecordsCaller, ILoadStatsCaller, ISetReadRecordCaller, IRecordsAdapterCaller, LocationListener, ILoadProfileCaller, ILoadTicketTemplatesCaller, ILoadSuspReasonCaller
{
	private static final String TAG = "MainActivity";
	
	/**
	 * Passed through the question dialogs and matched in onShowQuestionYes and onShowQuestionNo to
	 * decide what each answer does.
	 */
	private final String QUESTION_LOADPROFILE = "LOADPROFILE";
	/**
	 * Sent with each location permission request and matched in onRequestPermissionsResult.
	 */
	public static final int REQUEST_LOCATION = 1;
	public static final int REQUEST_STORAGE = 2;
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them, so each must
	 * stay distinct.
	 */
	private static final int ACTION_LOGIN = 1;
	private static final int ACTION_CHANGECOMPANY = 2;
	private static final int ACTION_SEARCHCONTACT = 3;
	private static final int ACTION_OPENRECORD = 4;
	private static final int ACTION_PROFILES = 5;
	private static final int ACTION_CHANGECUSTOMER = 6;
	private static final int ACTION_NEWTICKET = 7;
	/**
	 * Non-null while a login runs; new logins start only when it is null, and the loginOK,
	 * loginNOK, connection-error, invalid-password and canceled callbacks reset it.
	 */
	private LoginThread loginTask = null;
	/**
	 * In-flight guard for LoadRecords: a second call while set only ends the pull spinner; the
	 * three loadRecords callbacks and a JSONException at start reset it.
	 */
	private LoadRecordsThread mLoadRecordsTask = null;
	/**
	 * Guard for LoadStats, cleared by the loadStats callbacks or by a JSONException when the
	 * thread starts.
	 */
	private LoadStatsThread mLoadStatsTask = null;
	/**
	 * Guard for profile import; a second YES on the question is ignored while it is set.
	 */
	private LoadProfileThread mLoadProfileThread = null;
	/**
	 * Guard for LoadResonSusp, cleared by its three callbacks.
	 */
	private LoadSuspReasonThread mLoadSuspReasonThread = null;

	private ImageView mainLogo;
	/**
	 * LoadRecords reads its refresh state, the load callbacks end its spinner, and the offline
	 * timer and record-view results redraw its rows.
	 */
	PullToRefreshListView mainRecordsListview;
	private TextView mainTextOverdues;
	private TextView mainTextNotRead;
	private ImageView mainOverduesIcon;
	private ImageView mainNotReadIcon;
	private View mainMenuButton;
	private ImageView mainMenuButtonImage;
	private TextView mainTitle;
	private LinearLayout mainForm;
	/**
	 * Created once in onCreate and reused: sortRecords writes its sort option, and
	 * setVisibilityForMainForm writes its search fields before showing it.
	 */
	private FormPanelFragment formPanelFragment;
	private RelativeLayout header;

	private MainMenu mainMenu;

	private DrawerLayout mDrawerLayout;
	public boolean isMenuExpanded = false;
	private DisplayMetrics metrics;
	/**
	 * Share of screen width given to the menu; on a 1080 px wide screen this gives 810 px.
	 */
	private float percMenuWidth = (float) 0.75;
	private int mainMenuWidth;
	private int mainDynamicMenuWidth = -1;
	
	public Globals appDelegate = null;
	/**
	 * Intent of the Login screen now on top; loginView(false) opens a new one only while this is
	 * null, and the ACTION_LOGIN result clears it, so failed logins don't stack several Login
	 * screens.
	 */
	Intent loginView = null;

	/**
	 * Holds at most one dialog; CloseProgressDialog dismisses it and sets this back to null.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Arguments of the last LoadRecords call, kept for the getters near the end of the class.
	 */
	private boolean mLastFirstTime = false;
	/**
	 * Sort mode used by LoadLvwRecords: 0 keeps server order, 1 sorts by zip code, 2 sorts by end
	 * date.
	 */
	private int msortRecordOption = 0;
	private int mLastSearchContactId = -1;
	private String mLastSearchCustomerId = "";

	/**
	 * Used by onResume to ask for updates and by onLocationChanged to stop them after the first
	 * fix.
	 */
	private LocationManager locationManager = null;
	/**
	 * Separate manager used only by getLastKnownLocation.
	 */
	LocationManager mLocationManager;
	Location myLocation;
	
	/**
	 * Full launch URI when its scheme is qualitor or http; a non-empty value makes onCreate ask
	 * about adding a profile instead of logging in.
	 */
	private String encodedProfile = "";

	/**
	 * Null until LoadLvwRecords builds a RecordsAdapter; onCreate reads null as "nothing shown
	 * yet".
	 */
	private BaseAdapter adapter = null;

	/**
	 * Created in onResume and cancelled in onPause, so the polling runs only while the activity is
	 * in front.
	 */
	private Timer mOfflineTimer = null;
	/**
	 * List type chosen by the counter icons or a contact search: one of the Globals RECORD_
	 * constants.
	 */
	public int recordType;
	public String service;
	public boolean globalLogin;
	/**
	 * Turned false by RefreshStatsValues when the menu controller lists "idmobilemeusat"; while
	 * false the counters stay hidden.
	 */
	public boolean hasMenuTickets = true;

	/**
	 * Binds views, wires click handlers, measures the drawer width, then picks the start flow from
	 * the launch URI: a profile question or a login attempt. It always ends by showing the mosaic
	 * fragment, even while a login or question is pending.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "onCreate");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// Made here once so that every later call configures and shows this same instance.
		formPanelFragment = FormPanelFragment.newInstance();

		header = (RelativeLayout) findViewById(R.id.header);
		mainLogo = (ImageView) findViewById(R.id.main_logo);
		mainTextOverdues = (TextView) findViewById(R.id.main_text_overdues);
		// Counters start hidden; RefreshStatsValues shows them only when their count is above
		// zero.
		mainTextOverdues.setVisibility(View.GONE);
		mainTextNotRead = (TextView) findViewById(R.id.main_text_not_read);
		mainTextNotRead.setVisibility(View.GONE);
		mainOverduesIcon = (ImageView) findViewById(R.id.main_overdues_icon);
		mainOverduesIcon.setVisibility(View.GONE);
		// Both counter icons use the same gate: online, not logged in offline, and nothing waiting
		// to sync; only then does the list switch to that record status.
		mainOverduesIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (Globals.hasConnection==true && Globals.globalLoginOffLine==false) {
					if(Globals.hasLoadedRecordsToSync() == true) {
						showInformation(appDelegate.GetLanguageItem("SyncPendingCantProceed", "SyncPendingCantProceed"));
					} else {
						recordType = Globals.RECORD_STATUS_2;
						setVisibilityForMainForm();
						SetMainTitle(appDelegate.GetLanguageItem("RECORD_STATUS_2", "Overdues"));
					}
				} else {
					showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));					
				}
			}
		});
		mainNotReadIcon = (ImageView) findViewById(R.id.main_not_read_icon);
		mainNotReadIcon.setVisibility(View.GONE);
		mainNotReadIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (Globals.hasConnection==true && Globals.globalLoginOffLine==false) {
					if(Globals.hasLoadedRecordsToSync() == true) {
						showInformation(appDelegate.GetLanguageItem("SyncPendingCantProceed", "SyncPendingCantProceed"));
					} else {
						recordType = Globals.RECORD_STATUS_1;
						setVisibilityForMainForm();
						SetMainTitle(appDelegate.GetLanguageItem("RECORD_STATUS_1", "Not read"));
					}
				} else {
					showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));					
				}
			}
		});
		// separator and mainSortButtonImage are public fields declared further down; they are
		// assigned here.
		separator = findViewById(R.id.main_separator);
		mainSortButtonImage = (ImageView) findViewById(R.id.main_sort_button_image);
		mainSortButtonImage.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				OpenSortMenu(mainSortButtonImage);
			}
		});
		mainTitle = (TextView) findViewById(R.id.main_title);
		appDelegate = (Globals)getApplicationContext();
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The cast truncates: a 720 px screen gives 540, and a 1081 px screen gives 810 (810.75
		// cut down).
		mainMenuWidth = (int) (metrics.widthPixels * percMenuWidth);
		// Also published to Globals so other screens can use the same partial width.
		Globals.globalPartialScreenWidth = mainMenuWidth;

		mainForm = (LinearLayout) findViewById(R.id.main_form);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Only closing the drawer does anything: it hides the soft keyboard through the root
		// window token, so a keyboard opened from the menu doesn't stay over the list.
		mDrawerLayout.addDrawerListener(new DrawerListener() {
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
			public void onDrawerOpened(View drawerView) {
			}
			public void onDrawerClosed(View drawerView) {
				InputMethodManager inputManager = (InputMethodManager)
		                getSystemService(INPUT_METHOD_SERVICE); 
		        inputManager.hideSoftInputFromWindow(Main.this.getWindow().getDecorView().getRootView().getWindowToken(), 0);
			}
			public void onDrawerStateChanged(int newState) {
			}
		});
		mainMenuButton = findViewById(R.id.main_menu_button);
		mainMenuButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				mDrawerLayout.openDrawer(Gravity.START);
			}
		});
		mainMenuButtonImage = (ImageView) findViewById(R.id.main_menu_button_image);
		// Kept hidden until showFragment makes it visible; Logout hides it again.
		header.setVisibility(View.GONE); 
		
		Intent i = getIntent();
		Uri data = i.getData();

		if(data != null) {
			if (data.getScheme().toLowerCase(Locale.US).equals("qualitor")) {
				encodedProfile = data.toString(); 
			}
		}
		
		if(data != null) {
			// http links are kept the same way; an https link matches neither check and leaves
			// encodedProfile empty.
			if (data.getScheme().toLowerCase(Locale.US).equals("http")) {
				encodedProfile = data.toString(); 
			}
		}
		
		// With no list yet, an empty encodedProfile goes to the login path; otherwise the user is
		// asked whether to add the profile, and the answer decides.
		if(adapter == null)	{

			if(encodedProfile.length() == 0) {
				CheckReLogin();			
			} else {
				showQuestionYesNo(appDelegate.GetLanguageItem("NewProfileLabel", "Add new profile?"), QUESTION_LOADPROFILE);				
			}
		}
		
		// Loads suspension reasons once Globals holds none; loginOK tries again, since this first
		// try can come before any login.
		if (Globals.suspReason.length() <= 0) {
			LoadResonSusp();
		}
		
		showFragment();

	}
	
	/**
	 * Returns null after asking for fine location when neither fine nor coarse permission is held.
	 * Otherwise it checks every enabled provider and keeps the fix with the smallest accuracy
	 * radius: a GPS fix of 12 m beats a network fix of 40 m. Providers with no cached fix are
	 * skipped, so it can still return null.
	 */
	private Location getLastKnownLocation() {
	    mLocationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
	    List<String> providers = mLocationManager.getProviders(true);
	    Location bestLocation = null;
	    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
	        // not allowed to read it: no location
	        return bestLocation;
	    }
	    for (String provider : providers) {
	        Location l = mLocationManager.getLastKnownLocation(provider);
	        if (l == null) {
	            continue;
	        }
	        if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
	            bestLocation = l;
	        }
	    }
	    return bestLocation;
	}
	
	/**
	 * Logs in silently with the stored name and password when the last login succeeded and no
	 * login is running; in any other case it opens the Login screen, only if none is already
	 * pending. If setting up the login throws, the task and dialog are cleared and no Login screen
	 * is opened.
	 */
	void CheckReLogin() {
		boolean goToLogin = false;
		
		if (
				Globals.globalLastLoginOk == true &&				
				Globals.globalMainURL != null && Globals.globalMainAppURL.length() > 0 &&
				Globals.globalLoginName != null && Globals.globalLoginName.length() > 0 &&
				Globals.globalLoginPwd != null && Globals.globalLoginPwd.length() > 0 &&
				loginTask == null
				) {
			try {
				// The location is refreshed and stored in Globals before the login thread starts.
				myLocation = getLastKnownLocation();
				Globals.updateLocation(getApplicationContext(), myLocation);
				OpenProgressDialog(appDelegate.GetLanguageItem("LoadingLabel", "Loading data..."));
				loginTask = new LoginThread();
				loginTask.attemptLogin(this, Globals.globalLoginName, Globals.globalLoginPwd, false);
			} catch (Exception e) {
				e.printStackTrace();
				loginTask = null;
				CloseProgressDialog();
			}
		} else {
			goToLogin = true;
		}
		
		if (goToLogin==true) {
			loginView(false);
		}
		
	}

	/**
	 * Restarts the polling timer, cancelling any old one so two never run at once, and then asks
	 * for a location update.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (this.mOfflineTimer != null) {
			this.mOfflineTimer.cancel();
		}
		this.mOfflineTimer = new Timer();
		// Starts after 500 ms and repeats every 5000 ms on a timer thread. UI work is posted with
		// runOnUiThread: a pending offline relogin error is shown once and then cleared, and a set
		// synchronizedAddInf flag redraws the list rows and is then cleared.
		this.mOfflineTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(Globals.loginOfflineReloginError)) {
					runOnUiThread(new Runnable() {
						public void run() {
							showInformation(Globals.loginOfflineReloginError);
							Globals.loginOfflineReloginError="";
						}
					});
				}
					if (Globals.synchronizedAddInf == true) {
						runOnUiThread(new Runnable() {
							public void run() {
								mainRecordsListview.getRefreshableView().invalidateViews();
								Globals.synchronizedAddInf = false;
							}
								});
						}

			}
		}, 500, 5000);
		// Uses the best enabled provider for a default Criteria. Without permission it asks for it
		// and returns, leaving the timer running. On any exception it clears the stored latitude
		// and longitude.
		try {
			locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			String bestProvider = locationManager.getBestProvider(criteria, true);
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
				return;
			}
			// At most every 400 ms or 1000 m; onLocationChanged stops the updates after the first
			// fix.
			locationManager.requestLocationUpdates(bestProvider, 400L, 1000.0F, this);
		} catch(Exception e) {
			e.printStackTrace();
			Globals.latitude = null;
			Globals.longitude = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stopping the timer here keeps it from posting dialogs or redraws to an activity the user
		// has left.
		if (this.mOfflineTimer != null) {
			this.mOfflineTimer.cancel();
			this.mOfflineTimer = null;
		}
	}

	/**
	 * Titles are set by position, so the first three items in the sort_records menu must stay in
	 * the order none, zip, end date, which sortRecords maps by id.
	 */
	private void OpenSortMenu(View anchor) {
		PopupMenu popup = new PopupMenu(Main.this, anchor);
		MenuInflater inflater = popup.getMenuInflater();
		Menu menu = popup.getMenu();
		inflater.inflate(R.menu.sort_records, menu);
		menu.getItem(0).setTitle(appDelegate.GetLanguageItem("NoSortLabel", "Default order"));
		menu.getItem(1).setTitle(appDelegate.GetLanguageItem("ZipLabel", "ZIP CODE"));
		menu.getItem(2).setTitle(appDelegate.GetLanguageItem("TicketEndDateLabel", "Finish until"));
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				sortRecords(item.getItemId());
				return true;
			}
		});
		popup.show();
	}

	/**
	 * Writes the chosen mode into the form panel fragment and has it rebuild its list from
	 * Globals.loadedRecords. An id not listed here does nothing.
	 */
	private void sortRecords(int menuItem) {
		switch(menuItem) {
		case R.id.sort_none_menuitem:
			formPanelFragment.msortRecordOption = 0;
			formPanelFragment.LoadLvwRecords(Globals.loadedRecords);
			break;
		case R.id.sort_zip_menuitem:
			formPanelFragment.msortRecordOption = 1;
			formPanelFragment.LoadLvwRecords(Globals.loadedRecords);
			break;
		case R.id.sort_enddate_menuitem:
			formPanelFragment.msortRecordOption = 2;
			formPanelFragment.LoadLvwRecords(Globals.loadedRecords);
			break;
		}
	}

	/**
	 * Callers pair this with CloseProgressDialog in the matching callback or error path.
	 */
	private void OpenProgressDialog(String mensagem) {		
		this.progressDialog = ProgressDialog.show(this, "", mensagem);
	}

	/**
	 * Accepts a null or already-dismissed dialog and swallows any error from dismiss; the finally
	 * block always nulls the field, so the next OpenProgressDialog starts fresh.
	 */
	public void CloseProgressDialog() {
		try {
			if(progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}	
			}			
		} catch(Exception e) {
		} finally {
			progressDialog = null;
		}
	}


	/**
	 * Opens the Ticket screen for the tapped row, whose record id and item code come from the view
	 * tags. It then marks the first loaded record with the same itemCode as read, if it was
	 * unread. Marking means: set read to 1, lower the not-read count, redraw the counters, save
	 * the cache and tell the server. A record whose JSON can't be read is skipped and the search
	 * goes on.
	 */
	public void onTicketClick(View view){

		String recId = view.getTag(R.id.main_rec_id).toString();
		String itemCode = view.getTag(R.id.main_rec_item_code).toString();
		Intent ticketIntent = new Intent(this, Ticket.class);
		ticketIntent.putExtra("ticketId", recId);
		ticketIntent.putExtra("itemCode", itemCode);
		startActivityForResult(ticketIntent, ACTION_OPENRECORD);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
				
		for(int i = 0; i < Globals.loadedRecords.length(); i++) {
			try {
				if(Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode)) {
					if(Globals.loadedRecords.getJSONObject(i).getInt("read") == 0) {
						Globals.loadedRecords.getJSONObject(i).put("read", 1);
						// Update statistics
						Globals.globalNewRec = Globals.globalNewRec - 1;
						// Clamps the count at zero: a count of 0 would become -1 and is reset to
						// 0.
						if(Globals.globalNewRec < 0) {
							Globals.globalNewRec = 0;
						}
						
						RefreshStatsValues();

						// Save local update
						SaveLoadedRecordsCacheThread.saveLoadedRecords(getApplicationContext());

						// Send setRead to server
						SetReadRecordThread setReadRecordThread = new SetReadRecordThread();
						// The ticket id goes in the first slot and the task slot stays empty; the
						// task handlers use the reverse order.
						setReadRecordThread.setReadRecord(this, recId, "");
					}
					// Stops at the first record with this itemCode, whether or not it was unread.
					break;
				}
			} catch (JSONException e) {
				// We will keep going on the for here
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Tapping the sync mark shows a fixed message.
	 */
	public void onTicketSyncClick(View view){
		showInformation(appDelegate.GetLanguageItem("SyncInfo", "SyncInfo"));
	}		
	
	/**
	 * The language item is a format string; the error text stored in the view's
	 * main_record_syncerror tag is put into it.
	 */
	public void onTicketSyncErrorClick(View view){
		showInformation(String.format(appDelegate.GetLanguageItem("SyncErrorInfo", "SyncInfo"), view.getTag(R.id.main_record_syncerror).toString()));
	}
	
	/**
	 * Same as onTicketClick, but the extra openAddress set to "1" asks the Ticket screen to open
	 * the address.
	 */
	public void onTicketAddressClick(View view){

		String recId = view.getTag(R.id.main_rec_id).toString();
		String itemCode = view.getTag(R.id.main_rec_item_code).toString();
		Intent ticketIntent = new Intent(this, Ticket.class);
		ticketIntent.putExtra("ticketId", recId);
		ticketIntent.putExtra("itemCode", itemCode);
		ticketIntent.putExtra("openAddress", "1");
		startActivityForResult(ticketIntent, ACTION_OPENRECORD);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
				
		for(int i = 0; i < Globals.loadedRecords.length(); i++) {
			try {
				if(Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode)) {
					if(Globals.loadedRecords.getJSONObject(i).getInt("read") == 0) {
						Globals.loadedRecords.getJSONObject(i).put("read", 1);
						// Update statistics
						Globals.globalNewRec = Globals.globalNewRec - 1;
						if(Globals.globalNewRec < 0) {
							Globals.globalNewRec = 0;
						}
						
						RefreshStatsValues();

						// Save local update
						SaveLoadedRecordsCacheThread.saveLoadedRecords(getApplicationContext());

						// Send setRead to server
						SetReadRecordThread setReadRecordThread = new SetReadRecordThread();
						setReadRecordThread.setReadRecord(this, recId, "");
					}
					break;
				}
			} catch (JSONException e) {
				// We will keep going on the for here
				e.printStackTrace();
			}

		}
	}	
	
	/**
	 * Same read-marking flow as onTicketClick, but it opens the Task screen with the id as taskId.
	 */
	public void onTaskClick(View view){

		String recId = view.getTag(R.id.main_rec_id).toString();
		String itemCode = view.getTag(R.id.main_rec_item_code).toString();
		Intent taskIntent = new Intent(this, Task.class);
		taskIntent.putExtra("taskId", recId);
		taskIntent.putExtra("itemCode", itemCode);
		startActivityForResult(taskIntent, ACTION_OPENRECORD);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
				
		for(int i = 0; i < Globals.loadedRecords.length(); i++) {
			try {
				if(Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode)) {
					if(Globals.loadedRecords.getJSONObject(i).getInt("read") == 0) {
						Globals.loadedRecords.getJSONObject(i).put("read", 1);
						// Update statistics
						Globals.globalNewRec = Globals.globalNewRec - 1;
						if(Globals.globalNewRec < 0) {
							Globals.globalNewRec = 0;
						}
						
						RefreshStatsValues();

						// Save local update
						SaveLoadedRecordsCacheThread.saveLoadedRecords(getApplicationContext());

						// Send setRead to server
						SetReadRecordThread setReadRecordThread = new SetReadRecordThread();
						// The task id goes in the second slot, with the ticket slot empty.
						setReadRecordThread.setReadRecord(this, "", recId);
					}
					break;
				}
			} catch (JSONException e) {
				// We will keep going on the for here
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Task variant that also passes openAddress set to "1".
	 */
	public void onTaskAddressClick(View view){

		String recId = view.getTag(R.id.main_rec_id).toString();
		String itemCode = view.getTag(R.id.main_rec_item_code).toString();
		Intent taskIntent = new Intent(this, Task.class);
		taskIntent.putExtra("taskId", recId);
		taskIntent.putExtra("itemCode", itemCode);
		taskIntent.putExtra("openAddress", "1");
		startActivityForResult(taskIntent, ACTION_OPENRECORD);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
				
		for(int i = 0; i < Globals.loadedRecords.length(); i++) {
			try {
				if(Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode)) {
					if(Globals.loadedRecords.getJSONObject(i).getInt("read") == 0) {
						Globals.loadedRecords.getJSONObject(i).put("read", 1);
						// Update statistics
						Globals.globalNewRec = Globals.globalNewRec - 1;
						if(Globals.globalNewRec < 0) {
							Globals.globalNewRec = 0;
						}
						
						RefreshStatsValues();

						// Save local update
						SaveLoadedRecordsCacheThread.saveLoadedRecords(getApplicationContext());

						// Send setRead to server
						SetReadRecordThread setReadRecordThread = new SetReadRecordThread();
						setReadRecordThread.setReadRecord(this, "", recId);
					}
					break;
				}
			} catch (JSONException e) {
				// We will keep going on the for here
				e.printStackTrace();
			}

		}
	}	
	
	/**
	 * Starts at most one suspension-reason load at a time; a JSONException on start clears the
	 * guard so a later call can retry.
	 */
	public void LoadResonSusp()	{
		
		if (mLoadSuspReasonThread != null) {
			return;
		}
		
		if (mLoadSuspReasonThread == null) {
			mLoadSuspReasonThread = new LoadSuspReasonThread();
			try {
				mLoadSuspReasonThread.loadSuspReason(this);
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadSuspReasonThread = null;
			}
		}
		
	}
		
	/**
	 * Flags the logout in Globals, empties the list, hides the header and forces a new Login
	 * screen even if one is marked pending.
	 */
	public void Logout() 
	{
		Log.i(TAG, "Logout");

		// signal log out
		appDelegate.setLogout(true);

		// clear main list
		JSONArray array = new JSONArray();
		// An empty array, not null, so LoadLvwRecords builds an adapter with no rows instead of
		// switching to the mosaic.
		LoadLvwRecords(array);

		header.setVisibility(View.GONE);		
		loginView(true);
	}
	
	/**
	 * Plain startActivity: the About screen returns nothing to handle.
	 */
	public void About()
	{
		Log.i(TAG, "About");
		
		Intent aboutView = new Intent(this, About.class);
		startActivity(aboutView);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out); 
	}

	/**
	 * Only online and not in offline login; the ACTION_NEWTICKET result is received but ignored.
	 */
	public void NewTicket()
	{
		if (Globals.hasConnection==true && Globals.globalLoginOffLine==false) {
			Log.i(TAG, "NewTicket");

			Intent ticketNewView = new Intent(this, TicketNew.class);
			startActivityForResult(ticketNewView, ACTION_NEWTICKET);
			overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
		} else {
			showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));					
		}

	};
	
	/**
	 * Replaces whatever the container holds; with addToBackStack the entry is named by tag, and
	 * onBackPressed pops entries only while more than one remains. commit() applies the change
	 * asynchronously.
	 */
	public void changeFragment(int idResource, Fragment f, String tag, boolean addToBackStack) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		ft.replace(idResource, f, tag);
		
		if (addToBackStack) {
			ft.addToBackStack(tag);
		}
		ft.commit();
	}

	public ImageView mainSortButtonImage;
	public View separator;
	
	/**
	 * Allowed only online, not in offline login and with nothing waiting to sync; the filter goes
	 * to the search screen as an extra.
	 */
	public void SearchContact(String filter)
	{
		if (Globals.hasConnection==true && Globals.globalLoginOffLine==false) {
			if(Globals.hasLoadedRecordsToSync() == true) {
				showInformation(appDelegate.GetLanguageItem("SyncPendingCantProceed", "SyncPendingCantProceed"));
			} else {
				Log.i(TAG, "SearchContact");
	
				Intent searchContactView = new Intent(this, SearchContact.class);
				searchContactView.putExtra("filter", filter);
				startActivityForResult(searchContactView, ACTION_SEARCHCONTACT);
			}
		} else {
			showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));					
		}
	};
	
	/**
	 * The progress dialog is closed first, whatever screen returned.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		Log.i(TAG, "onActivityResult requestCode="+requestCode+"resultCode="+resultCode);

		CloseProgressDialog();

		if(requestCode == ACTION_LOGIN) {
			// Cleared so a later loginView(false) can open the Login screen again.
			loginView = null;

			// loginView requestCode
			if(resultCode == RESULT_OK) {				
				loginOK();
				showFragment();
			} else {
				// do not allow empty logged session: CANCEL means exit the app 
				this.finish();
			}

		} else if (requestCode == ACTION_CHANGECOMPANY) {

			// changeCompanyView requestCode
			if(resultCode == RESULT_OK) {

				// An OK result without an intent is ignored.
				if(data == null) return;

				try{

					// With records waiting to sync the switch is refused and the company id stays
					// as it was.
					if(Globals.hasLoadedRecordsToSync() == true) {
						showInformation(appDelegate.GetLanguageItem("SyncPendingCantProceed", "SyncPendingCantProceed"));
						return;
					}
					
					// Stored globally before the login starts again under the new company.
					Globals.globalCompanyId = data.getStringExtra("companyId");

					// Here cached records are deleted only when no login is running; the customer
					// branch below deletes them and clears the list before that check.
					if(loginTask == null) {

						// Cleaning all loaded records
						appDelegate.deleteLoadedRecords();

						try {
							OpenProgressDialog(appDelegate.GetLanguageItem("LoadingLabel", "Loading data..."));
							loginTask = new LoginThread();
							loginTask.attemptLogin(this, Globals.globalLoginName, Globals.globalLoginPwd, false);
						} catch (Exception e) {
							e.printStackTrace();
							loginTask = null;
							CloseProgressDialog();
						}
					}

				} catch(Exception e) {
					e.printStackTrace();
				}
			}

		} else if (requestCode == ACTION_CHANGECUSTOMER) {

			// changeCustomerView requestCode
			if(resultCode == RESULT_OK) {

				if(data == null) return;

				try{

					if(Globals.hasLoadedRecordsToSync() == true) {
						showInformation(appDelegate.GetLanguageItem("SyncPendingCantProceed", "SyncPendingCantProceed"));
						return;
					}

					// Stored before the cache is cleared and the login runs again under the new
					// customer.
					Globals.globalCustomerId = data.getStringExtra("customerId");
					// Cleaning all loaded records
					appDelegate.deleteLoadedRecords();
					// clear main list
					JSONArray array = new JSONArray();
					LoadLvwRecords(array);

					if(loginTask == null) {

						try {
							OpenProgressDialog(appDelegate.GetLanguageItem("LoadingLabel", "Loading data..."));
							loginTask = new LoginThread();
							loginTask.attemptLogin(this, Globals.globalLoginName, Globals.globalLoginPwd, false);
						} catch (Exception e) {
							e.printStackTrace();
							loginTask = null;
							CloseProgressDialog();
						}
					}

				} catch(Exception e) {
					e.printStackTrace();
				}
			}

		} else if (requestCode == ACTION_SEARCHCONTACT) {

			// SearchContactView requestCode
			if(resultCode == RESULT_OK) {

				// Connectivity and sync state are checked again because they can change while the
				// search screen is open.
				if (Globals.hasConnection==true && Globals.globalLoginOffLine==false) {
					if(Globals.hasLoadedRecordsToSync() == true) {
						showInformation(appDelegate.GetLanguageItem("SyncPendingCantProceed", "SyncPendingCantProceed"));
					} else {
						// -1 when the extra is missing; the contact and customer ids are passed to
						// the form panel for its loads.
						int idContact = data.getIntExtra("searchContactId", -1);
						String idCustomer = data.getStringExtra("searchCustomerId");
						SetMainTitle(data.getStringExtra("searchName"));
						recordType = Globals.RECORD_TYPE_ALL;
						service = "loadRecords";
						setVisibilityForMainForm(idContact, idCustomer);
					}
				} else {
					showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
				}

			}
		} else if (requestCode == ACTION_OPENRECORD) {

			// Ticket or Task view requestCode
			Globals.ticketIdEditing = "";
			// Redraws the rows so read marks set while the record was open show up.
			mainRecordsListview.getRefreshableView().invalidateViews();

		} else if (requestCode == ACTION_NEWTICKET) {

			// new ticket: nothing to do
			
		} else if(requestCode == ACTION_PROFILES) {
			
			// After the profile list closes, with any result, a new Login screen is forced.
			loginView(true);

		}
	}

	/**
	 * Only starts the stats load and the ticket template load; the template callbacks in this
	 * class do nothing with their result.
	 */
	public void createTableArrayFromCacheOrLoad()
	{
		Log.i(TAG, "createTableArrayFromCacheOrLoad");

		LoadStats();
		LoadTicketTemplatesThread loadTickTemplatesThread = new LoadTicketTemplatesThread();
		loadTickTemplatesThread.loadTicketTemplates(this);

	};
	
	/**
	 * Loads one record status without a search filter, using the default second argument false.
	 */
	public void LoadRecords(int iRecordStatus)
	{
		LoadRecords(iRecordStatus, false);
	}
	


	/**
	 * The loadMore value is passed on in the firstTime position of the full overload, with no
	 * contact (-1) or customer ("") filter and Main's sort option.
	 */
	public void LoadRecords(int iRecordStatus, boolean loadMore)
	{
		LoadRecords(iRecordStatus, loadMore, -1, "", msortRecordOption);
	}
	
	/**
	 * Refused only during a pull refresh while records wait to sync. Otherwise it records the
	 * request in Globals.lastLoadRecordStatus and the fields behind the getters. It starts a load
	 * only when none is running; a second call just ends the pull spinner.
	 */
	public void LoadRecords(int lastLoadRecordStatus, boolean firstTime, int searchContactId, String searchCustomerId, int sortOption)
	{
		if (mainRecordsListview.isRefreshing() && Globals.hasLoadedRecordsToSync() == true) {
			showInformation(appDelegate.GetLanguageItem("SyncPendingCantProceed", "SyncPendingCantProceed"));
			return;
		}

		Globals.lastLoadRecordStatus = lastLoadRecordStatus;

		mLastFirstTime = firstTime;
		mLastSearchContactId = searchContactId;
		mLastSearchCustomerId = searchCustomerId;

		Log.i(TAG, "LoadRecords("+lastLoadRecordStatus+")");

		if(mLoadRecordsTask == null) {

			OpenProgressDialog(appDelegate.GetLanguageItem("LoadingLabel", "Loading data..."));

			mLoadRecordsTask = new LoadRecordsThread();

			try {
				// Status 3 is handled locally without loading records
				if (lastLoadRecordStatus == Globals.RECORD_TYPE_HOME) {
					// loadRecordsOK(null) clears the guard and the dialog, and
					// LoadLvwRecords(null) then switches to the mosaic.
					loadRecordsOK(null);
				} else {
					// The pull-refresh state goes to the thread so it can tell a pull from a
					// menu-driven load.
					mLoadRecordsTask.loadRecords(this, lastLoadRecordStatus, firstTime, searchContactId, searchCustomerId, mainRecordsListview.isRefreshing(), "loadRecords");
				}
			} catch (JSONException e) {
				// On failure at start the guard, spinner and dialog are all reset so the next call
				// can run.
				mLoadRecordsTask = null;
				mainRecordsListview.onRefreshComplete();
				CloseProgressDialog();
				e.printStackTrace();
			}

		} else {
			mainRecordsListview.onRefreshComplete();
		}

	}
	
	public void SetMainTitle(String sTitulo) {

		Log.i(TAG, "SetTitle("+sTitulo+")");
		mainTitle.setText(sTitulo);

	}

	/**
	 * Starts a stats load unless one is running; its callbacks redraw the counters.
	 */
	public void LoadStats()
	{
		if(mLoadStatsTask == null) {
			mLoadStatsTask = new LoadStatsThread();
			try {
				mLoadStatsTask.loadStats(this);
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadStatsTask = null;
			}
		}

	}

	/**
	 * Sorts a copy by msortRecordOption (1 uses the zip comparator, 2 the end-date comparator, any
	 * other value keeps the order). It then builds a new adapter, except that a null array shows
	 * the mosaic and keeps the previous adapter. Whichever adapter the field holds is attached
	 * when the list exists.
	 */
	private void LoadLvwRecords(JSONArray arrayRecords){

		JSONArray sortedJsonArray = arrayRecords;

		switch(msortRecordOption) {
		case 0:
			sortedJsonArray = arrayRecords;
			break;
		case 1:
			sortedJsonArray = SortHelper.sort(arrayRecords, SortHelper.RecordZipCodeComparator);
			break;
		case 2:
			sortedJsonArray = SortHelper.sort(arrayRecords, SortHelper.RecordEndDateComparator);
			break;
		}

		if (arrayRecords == null) {
			showFragment();
		} else {
			adapter = new RecordsAdapter(this, sortedJsonArray, msortRecordOption);			
		}

		if (this.mainRecordsListview != null) {
			this.mainRecordsListview.setAdapter(adapter);
		}

	}

	// used during error processing
	public void showError(String errorString)
	{

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setMessage(errorString);

		// Pressing OK also ends the pull spinner, so a failed refresh doesn't leave it turning.
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				if (mainRecordsListview != null) mainRecordsListview.onRefreshComplete();

				return;

			}

		});

		alertDialog.show();
	}

	/**
	 * Titled alert whose OK button only closes it.
	 */
	public void showInformation(String errorString)
	{

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(appDelegate.GetLanguageItem("AttentionLabel", "ATTENTION"));
		alertDialog.setMessage(errorString);

		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				return;

			}

		});

		alertDialog.show();
	}

	/**
	 * Both buttons hand questionId to the answer handlers with null data.
	 */
	public void showQuestionYesNo(String title, final String questionId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(title);

		builder.setPositiveButton(appDelegate.GetLanguageItem("YesLabel", "YES"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onShowQuestionYes(questionId,null);
			}
		});

		builder.setNegativeButton(appDelegate.GetLanguageItem("NoLabel", "NO"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onShowQuestionNo(questionId,null);
			}
		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	/**
	 * Same as the two-argument form, but it passes data through to the answer handlers.
	 */
	public void showQuestionYesNo(String title, final String questionId, final Object data) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(title);

		builder.setPositiveButton(appDelegate.GetLanguageItem("YesLabel", "YES"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onShowQuestionYes(questionId, data);
			}
		});

		builder.setNegativeButton(appDelegate.GetLanguageItem("NoLabel", "NO"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onShowQuestionNo(questionId, data);
			}
		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	/**
	 * Like showQuestionYesNo, but with caller-given button labels.
	 */
	public void showQuestion(String title, final String questionId, String text1, String text2, final Object data) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(title);

		builder.setPositiveButton(text1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onShowQuestionYes(questionId, data);
			}
		});

		builder.setNegativeButton(text2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onShowQuestionNo(questionId, data);
			}
		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();
	}

	/**
	 * For the profile question, YES starts a profile load from encodedProfile unless one is
	 * running; loadProfileOK then opens the profile list.
	 */
	private void onShowQuestionYes(String questionId, Object data) {
		// Tratar questionId aqui
		if(questionId.equals(QUESTION_LOADPROFILE)) {
			if (mLoadProfileThread != null) {
				return;
			}

			OpenProgressDialog(appDelegate.GetLanguageItem("LoadingLabel", "Loading data..."));
			mLoadProfileThread = new LoadProfileThread();
			mLoadProfileThread.loadProfile(this, encodedProfile);			
		}
	
	}

	/**
	 * NO on the profile question takes the normal relogin path.
	 */
	private void onShowQuestionNo(String questionId, Object data) {
		// Tratar questionId aqui
		if(questionId.equals(QUESTION_LOADPROFILE)) {
			CheckReLogin();			
		}

	}

	/**
	 * At most one Login screen is pending unless forceNew is true; the ACTION_LOGIN result clears
	 * the marker.
	 */
	public void loginView(Boolean forceNew)
	{

		Log.i(TAG, "loginView");

		if (loginView == null || forceNew) {
			loginView = new Intent(this, Login.class);
			startActivityForResult(loginView, ACTION_LOGIN);
		}

	}

	/**
	 * Opens the password screen only when online and not in offline login; no result is expected.
	 */
	public void passwordView()
	{
		if (Globals.hasConnection==true && Globals.globalLoginOffLine==false) {
			Log.i(TAG, "passwordView");

			Intent passwordView = new Intent(this, Password.class);
			startActivity(passwordView);
		} else {
			showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));					
		}
	}

	/**
	 * Refused offline or with records waiting to sync; the current company id goes to the chooser,
	 * and onActivityResult relogins on OK.
	 */
	public void changeCompanyView()
	{
		if (Globals.hasConnection==true && Globals.globalLoginOffLine==false) {
			
			if(Globals.hasLoadedRecordsToSync() == true) {
				showInformation(appDelegate.GetLanguageItem("SyncPendingCantProceed", "SyncPendingCantProceed"));
				return;
			}
			
			Log.i(TAG, "changeCompanyView");
	
			Intent companySelectView = new Intent(this, ChangeCompany.class);
			companySelectView.putExtra("companyId", Globals.globalCompanyId);
	
			startActivityForResult(companySelectView, ACTION_CHANGECOMPANY);			
		} else {
			showInformation(appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
		}
	}
	
	/**
	 * This path has no connectivity or sync check; the sync check runs when the
	 * ACTION_CHANGECUSTOMER result comes back.
	 */
	public void changeCustomerView()
	{
		Log.i(TAG, "changeCompanyView");

		Intent customerSelectView = new Intent(this, ChangeCustomer.class);
		customerSelectView.putExtra("customerId", Globals.globalCustomerId);

		startActivityForResult(customerSelectView, ACTION_CHANGECUSTOMER);
	}

	/**
	 * Clears the login guard and dialog, starts the stats and template loads, retries the
	 * suspension reasons when none are held, and puts a fresh MainMenu into the drawer panel on
	 * every successful login.
	 */
	@Override
	public void loginOK()
	{
		Log.i(TAG, "loginOK");

		loginTask = null;
		CloseProgressDialog();

		createTableArrayFromCacheOrLoad();

		// onCreate's load ran before the first login had a server to ask
		if (Globals.suspReason.length() <= 0) {
			LoadResonSusp();
		}

		mainMenu = new MainMenu();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.menuPanel, mainMenu);
		ft.commit();

	}

	/**
	 * Each login failure clears the guard and dialog, resets the logout flag and opens the Login
	 * screen only if none is already pending.
	 */
	@Override
	public void loginNOK(String errorMsg)
	{
		Log.i(TAG, "loginNOK " + errorMsg);

		loginTask = null;
		CloseProgressDialog();
		appDelegate.setLogout(false);
		loginView(false);
	}

	@Override
	public void loginConnectionError(String errorMsg)
	{
		Log.i(TAG, "loginConnectionError " + errorMsg);

		loginTask = null;
		CloseProgressDialog();
		appDelegate.setLogout(false);

		loginView(false);

	}

	@Override
	public void loginInvalidUserPwd(String errorMsg)
	{
		Log.i(TAG, "loginInvalidUserPwd " + errorMsg);

		loginTask = null;
		CloseProgressDialog();		
		appDelegate.setLogout(false);
		loginView(false);
	}

	@Override
	public void loginCanceled()
	{
		Log.i(TAG, "loginCanceled");

		loginTask = null;
		CloseProgressDialog();
		appDelegate.setLogout(false);
		loginView(false);
	}

	/**
	 * The company list is not used here; the choice is left to the Login screen.
	 */
	@Override
	public void selectCompany(JSONArray companiesArray)
	{

		appDelegate.setLogout(false);
		loginView(false);

	}

	/**
	 * The customer list is not used here either; the Login screen handles it.
	 */
	@Override
	public void selectCustomer(JSONArray customersArray)
	{

		appDelegate.setLogout(false);
		loginView(false);

	}
	
	/**
	 * These callbacks only clear the guard; the counts passed in are not used.
	 */
	@Override
	public void loadSuspReasonOK(int newRec, int overRec) {
		mLoadSuspReasonThread = null;
	}

	@Override
	public void loadSuspReasonNOK(String errorMsg) {
		mLoadSuspReasonThread = null;
	}

	@Override
	public void loadSuspReasonCanceled() {
		mLoadSuspReasonThread = null;
	}

	/**
	 * Threads get the application context, not the activity, for their own work.
	 */
	@Override
	public Context getContext() {

		return this.getApplicationContext();
	}

	/**
	 * Clears the guard, spinner and dialog, then shows the data. The empty-list message reads
	 * Globals.loadedRecords, not responseData, so on the home path it depends on what was already
	 * loaded.
	 */
	@Override
	public void loadRecordsOK(JSONArray responseData)
	{
		mLoadRecordsTask = null;

		mainRecordsListview.onRefreshComplete();
		CloseProgressDialog();
		LoadLvwRecords(responseData);

		// If no records found throw an info msg
		if(Globals.loadedRecords.length() == 0) {
			showInformation(appDelegate.GetLanguageItem("NoRecordsFoundLabel", "No records found"));
		}

	}


	/**
	 * requireLogin sends the user through CheckReLogin; otherwise the cached Globals.loadedRecords
	 * are shown again and a non-empty error is displayed. The spinner ends here only when cached
	 * records exist, and otherwise when the error's OK is pressed.
	 */
	@Override
	public void loadRecordsNOK(String errorMsg, boolean requireLogin)
	{
		mLoadRecordsTask = null;
		CloseProgressDialog();

		if(requireLogin) {
			CheckReLogin();
		} else {
			if(Globals.loadedRecords != null) {
				mainRecordsListview.onRefreshComplete();
				LoadLvwRecords(Globals.loadedRecords);
			}
			if(!"".equals(errorMsg)) {
				showError(errorMsg);
			}
		}
	}

	/**
	 * A cancelled load only resets the guard, spinner and dialog and keeps the current list.
	 */
	@Override
	public void loadRecordsCanceled()
	{
		mLoadRecordsTask = null;

		mainRecordsListview.onRefreshComplete();
		CloseProgressDialog();

	}

	/**
	 * The counts passed in are not used; RefreshStatsValues reads them from Globals.
	 */
	@Override
	public void loadStatsOK(int newRec, int overRec)
	{
		mLoadStatsTask = null;

		RefreshStatsValues();
	}


	/**
	 * The counters are redrawn even on failure, from whatever values Globals holds.
	 */
	@Override
	public void loadStatsNOK(String errorMsg)
	{

		mLoadStatsTask = null;
		RefreshStatsValues();

	}

	@Override
	public void loadStatsCanceled()
	{
		mLoadStatsTask = null;
		RefreshStatsValues();
	}

	/**
	 * If Globals.menuController contains "idmobilemeusat", hasMenuTickets becomes false and both
	 * counters stay hidden. Nothing here sets it back to true except an entry that can't be read
	 * as a string. Example: 3 overdue with tickets allowed shows the icon and "3"; 0 hides both.
	 */
	public final void RefreshStatsValues()
	{
		
		if(Globals.menuController.length() > 0){
			for (int i=0; i<Globals.menuController.length(); i++) {
				try {
					if(Globals.menuController.getString(i).equals("idmobilemeusat")){
						hasMenuTickets = false;
					}
				} catch (JSONException e) {
					hasMenuTickets = true;
				}
			}
		}
		
		
		// The text is set even when the counter ends up hidden.
		mainTextOverdues.setText(Globals.globalOverRec.toString());
		
		if (Globals.globalOverRec > 0 && hasMenuTickets) {
			mainOverduesIcon.setVisibility(View.VISIBLE);
			mainTextOverdues.setVisibility(View.VISIBLE);
		} else {
			mainOverduesIcon.setVisibility(View.GONE);
			mainTextOverdues.setVisibility(View.GONE);
		}

		mainTextNotRead.setText(Globals.globalNewRec.toString());
		
		if (Globals.globalNewRec > 0 && hasMenuTickets) {
			mainNotReadIcon.setVisibility(View.VISIBLE);
			mainTextNotRead.setVisibility(View.VISIBLE);
		} else {
			mainNotReadIcon.setVisibility(View.GONE);
			mainTextNotRead.setVisibility(View.GONE);
		}

	}

	/**
	 * Takes one fix, stores it in Globals and stops updates; the next onResume asks again.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Globals.updateLocation(this, location);
		locationManager.removeUpdates(this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * The setRead result is ignored; the local read mark stays as set either way.
	 */
	@Override
	public void setReadRecordOK() {

	}

	@Override
	public void setReadRecordCanceled() {

	}

	@Override
	public void setReadRecordNOK(String error) {

	}

	/**
	 * The ACTION_PROFILES result forces a new Login screen.
	 */
	private void OpenProfileList() {
		Intent profileListView = new Intent(this, ProfileList.class);
		startActivityForResult(profileListView, ACTION_PROFILES);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out); 
	}
	
	/**
	 * On success the imported profiles are shown in the profile list; the array itself is not used
	 * here.
	 */
	@Override
	public void loadProfileOK(JSONArray profileArray) {
		mLoadProfileThread = null;
		CloseProgressDialog();

		OpenProfileList(); 
	}

	/**
	 * The error dialog opens before the relogin starts, so it can appear under a Login screen
	 * opened by that call.
	 */
	@Override
	public void loadProfileNOK(String error) {
		mLoadProfileThread = null;

		showError(error);
		CloseProgressDialog();
		// as when the user declines the profile
		CheckReLogin();
	}

	/**
	 * A cancelled import also falls back to the relogin path.
	 */
	@Override
	public void loadProfileCanceled() {
		mLoadProfileThread = null;
		CloseProgressDialog();
		CheckReLogin();
			
	}

	/**
	 * With the mosaic visible, Back closes the app; otherwise it pops one fragment only while more
	 * than one entry is stacked. super is not called, so with one entry Back does nothing.
	 */
	@Override
	public void onBackPressed() {
		
		MosaicFragment fragment = (MosaicFragment) getFragmentManager().findFragmentByTag("mosaic");
		if (fragment != null && fragment.isVisible()) {
			finish();
		} else {
			if (getFragmentManager().getBackStackEntryCount()>1) {
				getFragmentManager().popBackStack();
			} 
		} 

	}

	@Override
	public void loadTicketTemplatesOK(JSONArray templateArray) {
		
		
	}

	@Override
	public void loadTicketTemplatesNOK(String error) {
		
		
	}

	@Override
	public void loadTicketTemplatesCanceled() {
		
		
	}

	/**
	 * Builds a new MosaicFragment on each call and stacks it under the "mosaic" tag, which
	 * onBackPressed looks up.
	 */
	public void showFragment() {
		MosaicFragment mosaicFragment = MosaicFragment.newInstance();
			
		changeFragment(R.id.section, mosaicFragment,"mosaic", true);
		
		header.setVisibility(View.VISIBLE);
	}

	/**
	 * Getters that let the hosted fragments read the drawer and the last load arguments.
	 */
	public DrawerLayout getmDrawerLayout() {
		return mDrawerLayout;
	}


	public int getmLastSearchContactId() {
		return mLastSearchContactId;
	}
	
	public boolean getmLastFirstTime() {
		return mLastFirstTime;
	}
	
	public String getmLastSearchCustomerId() {
		return mLastSearchCustomerId;
	}
	
	public int getMsortRecordOption() {
		
		return msortRecordOption;
	}
	
	/**
	 * Used by the counter icons, which show every contact and customer.
	 */
	public void setVisibilityForMainForm() {
		setVisibilityForMainForm(-1, "");
	}

	// the list loads, and reloads when pulled, the records of the contact and customer searched (-1 and "" for all)
	public void setVisibilityForMainForm(int searchContactId, String searchCustomerId) {
		// Search fields are set before the panel is committed and refreshed.
		formPanelFragment.mLastSearchContactId = searchContactId;
		formPanelFragment.mLastSearchCustomerId = searchCustomerId;
		changeFragment(R.id.section, formPanelFragment,"formPanel", true);
		
		formPanelFragment.onRefreshView();
		
	}

	/**
	 * Reacts only to a single-result location request, and even then does nothing on grant;
	 * updates start when onResume runs again after the permission dialog closes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		/**The permission is get from manifest file, but it is necessary to check if user have permission now*/
		if ((requestCode == REQUEST_LOCATION) && (grantResults.length == 1)) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
			}
		}
		
	}
}
