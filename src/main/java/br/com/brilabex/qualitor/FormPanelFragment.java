/*
 * Shows the user's records in a pull-to-refresh list inside the host Main activity and keeps the
 * unread and overdue badges current. onCreateView wires the views, then LoadRecords starts a
 * LoadRecordsThread, and its loadRecordsOK, NOK or Canceled callback closes the progress dialog
 * and rebuilds the list through LoadLvwRecords. The two task fields make sure only one records
 * load and one stats load run at a time. Shared state lives in static Globals fields:
 * loadedRecords, globalNewRec, lastLoadRecordStatus and the connection flags. The click handlers
 * open Ticket or Task, mark the record read in the cache, save the cache and report the read to
 * the server.
 */
package br.com.brilabex.qualitor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.IRecordsAdapterCaller;
import br.com.brilabex.qualitor.helpers.RecordsAdapter;
import br.com.brilabex.qualitor.helpers.SortHelper;
import br.com.brilabex.qualitor.threads.ILoadProfileCaller;
import br.com.brilabex.qualitor.threads.ILoadRecordsCaller;
import br.com.brilabex.qualitor.threads.ILoadStatsCaller;
import br.com.brilabex.qualitor.threads.ILoadTicketTemplatesCaller;
import br.com.brilabex.qualitor.threads.ILoginCaller;
import br.com.brilabex.qualitor.threads.ISetReadRecordCaller;
import br.com.brilabex.qualitor.threads.LoadRecordsThread;
import br.com.brilabex.qualitor.threads.LoadStatsThread;
import br.com.brilabex.qualitor.threads.SaveLoadedRecordsCacheThread;
import br.com.brilabex.qualitor.threads.SetReadRecordThread;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements every caller interface so the background threads can report back to it. Only the
 * records, stats and adapter click callbacks do real work.
 */
public class FormPanelFragment extends Fragment implements
		ILoginCaller,
		ILoadRecordsCaller,
		ILoadStatsCaller,
		ISetReadRecordCaller,
		IRecordsAdapterCaller,
		LocationListener,
		ILoadProfileCaller,
		ILoadTicketTemplatesCaller {

	private static final int ACTION_LOGIN = 1;
	private static final int ACTION_CHANGECOMPANY = 2;
	private static final int ACTION_SEARCHCONTACT = 3;
	/**
	 * Request code given to startActivityForResult by all four record click handlers.
	 */
	private static final int ACTION_OPENRECORD = 4;
	private static final int ACTION_PROFILES = 5;
	private static final int ACTION_CHANGECUSTOMER = 6;
	private static final int ACTION_NEWTICKET = 7;
	private static final String TAG = "MainActivity";
	private static final String TAG_ARGS = "recordStatus";

	/**
	 * Arguments of the last full LoadRecords call, kept so onCreateView, onResume and
	 * onRefreshView can repeat the same query. The -1 and "" defaults match the short overloads.
	 */
	private boolean mLastFirstTime;
	int mLastSearchContactId = -1;
	String mLastSearchCustomerId = "";

	private TextView mainTextNotRead;
	private ImageView mainNotReadIcon;
	private TextView mainTextOverdues;
	private ImageView mainOverduesIcon;
	private LinearLayout mainForm;

	private ProgressDialog progressDialog;
	/**
	 * Non-null while a stats load is in flight, so LoadStats will not start a second one. Each
	 * loadStats callback and the JSONException path set it back to null.
	 */
	private LoadStatsThread mLoadStatsTask;
	/**
	 * Non-null while a records load is in flight, so LoadRecords returns early. Every loadRecords
	 * callback and the JSONException path clear it.
	 */
	private LoadRecordsThread mLoadRecordsTask;
	private RecordsAdapter adapter;
	/**
	 * Selects the order in LoadLvwRecords: 1 sorts by zip code, 2 by end date, and 0 or any other
	 * value keeps the server order.
	 */
	public int msortRecordOption;

	private final String QUESTION_LOADPROFILE = "LOADPROFILE";
	public  Globals  appDelegate = null;
	private Main main;

	private PullToRefreshListView mainRecordsListview;

	public static FormPanelFragment newInstance() {
		Bundle args = new Bundle();
		FormPanelFragment fragment= new FormPanelFragment();
		fragment.setArguments(args);
		return fragment;
	}
	// Required empty public constructor
	public FormPanelFragment() {	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vi = inflater.inflate(R.layout.fragment_panel_form,container, false);

		// Assumes the container's context is the Main activity. Any other context makes this cast
		// throw ClassCastException.
		main=(Main)container.getContext();//get main activity context
		this.appDelegate = (Globals)getActivity().getApplicationContext();
		this.mainForm = (LinearLayout) vi.findViewById(R.id.main_form);
		this.mainRecordsListview = (PullToRefreshListView) vi.findViewById(R.id.main_records_list);
		// Main holds this same list view reference.
		this.main.mainRecordsListview = this.mainRecordsListview;

		this.main.separator.setVisibility(View.VISIBLE);
		this.main.mainSortButtonImage.setVisibility(View.VISIBLE);
		// onRefreshView below may call LoadRecords again. That second call returns early while the
		// first load is still running. For RECORD_TYPE_HOME it does not, because
		// loadRecordsOK(null) clears the task field right away.
		this.LoadRecords(this.main.recordType, mLastFirstTime, mLastSearchContactId, mLastSearchCustomerId, this.msortRecordOption);
		this.mainRecordsListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				onRefreshView();
			}
		});

		this.onRefreshView();
		return vi;
	}

	public void onRefreshView() {
		// Returns when the fragment is detached, since the dialogs and the Main cast both need an
		// activity.
		if( this.getActivity() == null ) return;
		// refresh stats
		this.main.RefreshStatsValues();
		// check if connection exists, if not show alert
		if(!Globals.hasConnection || Globals.globalLoginOffLine) {
			this.showInformation(this.appDelegate.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
			return;
		}
		// check for unsynced tickets, if exists show alert
		if(Globals.hasLoadedRecordsToSync()){
			this.showInformation(this.appDelegate.GetLanguageItem("SyncPendingCantProceed", "SyncPendingCantProceed"));
			return;
		}
		this.LoadStats();
		// The home type needs no server call, so the list is rebuilt at once from a null array,
		// which keeps the current adapter.
		if (Globals.lastLoadRecordStatus == Globals.RECORD_TYPE_HOME) {
			loadRecordsOK(null);
		} else {
			this.LoadRecords(((Main) this.getActivity()).recordType, mLastFirstTime, mLastSearchContactId, mLastSearchCustomerId
			, this.msortRecordOption);
		}
		this.main.RefreshStatsValues();
	}

	/**
	 * Shows every notice and error. Its OK button also calls onRefreshComplete, so a pull refresh
	 * that was blocked does not keep spinning.
	 */
	public void showInformation(String msg){
		AlertDialog alert = new AlertDialog.Builder(this.getActivity()).create();
		alert.setTitle(this.appDelegate.GetLanguageItem("AttentionLabel", "ATTENTION"));
		alert.setMessage(msg);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// remove refresh
				FormPanelFragment.this.mainRecordsListview.onRefreshComplete();
			}
		});
		alert.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment resumes, for example after returning from Ticket or Task.
		// On first display this follows onCreateView, and the in-flight guard turns it into a
		// no-op.
		this.LoadRecords(this.main.recordType, mLastFirstTime, mLastSearchContactId, mLastSearchCustomerId, this.msortRecordOption);
	}

	public void LoadStats(){
		// loading stats
		if (mLoadStatsTask == null) {
			mLoadStatsTask = new LoadStatsThread();
			try {
				// If the thread throws JSONException, the field is cleared so a later call can try
				// again.
				mLoadStatsTask.loadStats(this);
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadStatsTask = null;
			}
		}
	}

	@Override
	public void onTicketClick(View v) {
		// toString throws NullPointerException if the view has no tag under these ids.
		String ticketId = v.getTag(R.id.main_rec_id).toString();
		String itemCode = v.getTag(R.id.main_rec_item_code).toString();
		Intent it = new Intent(this.getActivity(), Ticket.class);
		it.putExtra("ticketId",ticketId);
		it.putExtra("itemCode",itemCode);
		this.startActivityForResult(it, ACTION_OPENRECORD);
		this.getActivity().overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
		// Finds the first record with this itemCode and stops there, read or not. A JSONException
		// on one element is logged and the scan goes on. Example: with globalNewRec at 0 and an
		// unread match, the counter drops to -1 and is clamped back to 0.
		for( int i=0;i < Globals.loadedRecords.length(); i++ ){
			try {
				if (Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode)) {
					if (Globals.loadedRecords.getJSONObject(i).getInt("read") == 0) {
						Globals.loadedRecords.getJSONObject(i).put("read", 1);
						Globals.globalNewRec--;
						if (Globals.globalNewRec < 0) Globals.globalNewRec = 0;
						this.main.RefreshStatsValues();
						SaveLoadedRecordsCacheThread.saveLoadedRecords(this.getActivity().getApplicationContext());
						// The ticket id goes in the first argument and the second is empty. The
						// task handlers swap the two.
						new SetReadRecordThread().setReadRecord(this,ticketId, "");
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTicketSyncClick(View v) {
		this.showInformation(this.appDelegate.GetLanguageItem("SyncInfo", "SyncInfo"));
	}

	@Override
	public void onTicketSyncErrorClick(View v) {
		// The sync error stored in the view's tag is the format argument for the localized
		// message.
		this.showInformation(String.format(this.appDelegate.GetLanguageItem("SyncErrorInfo", "SyncInfo"), v.getTag(R.id.main_record_syncerror).toString()));
	}

	@Override
	public void onTicketAddressClick(View v) {
		String ticketId = v.getTag(R.id.main_rec_id).toString();
		String itemCode = v.getTag(R.id.main_rec_item_code).toString();
		Intent it = new Intent(this.getActivity(), Ticket.class);
		it.putExtra("ticketId",ticketId);
		it.putExtra("itemCode",itemCode);
		// Same as onTicketClick, but the extra asks Ticket to open at the address.
		it.putExtra("openAddress", "1");
		this.startActivityForResult(it, ACTION_OPENRECORD);
		this.getActivity().overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
		for( int i=0;i < Globals.loadedRecords.length(); i++ ){
			try {
				if (Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode)) {
					if (Globals.loadedRecords.getJSONObject(i).getInt("read") == 0) {
						Globals.loadedRecords.getJSONObject(i).put("read", 1);
						Globals.globalNewRec--;
						if (Globals.globalNewRec < 0) Globals.globalNewRec = 0;
						this.main.RefreshStatsValues();
						// getContext is overridden below to return the application context, the
						// same one used in onTicketClick.
						SaveLoadedRecordsCacheThread.saveLoadedRecords(this.getContext());
						new SetReadRecordThread().setReadRecord(this,ticketId, "");
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTaskClick(View v) {
		String taskId = v.getTag(R.id.main_rec_id).toString();
		String itemCode = v.getTag(R.id.main_rec_item_code).toString();
		Intent it = new Intent(this.getActivity(), Task.class);
		it.putExtra("taskId",taskId);
		it.putExtra("itemCode",itemCode);
		this.startActivityForResult(it, ACTION_OPENRECORD);
		this.getActivity().overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
		for( int i=0;i < Globals.loadedRecords.length(); i++ ){
			try {
				if (Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode)) {
					if (Globals.loadedRecords.getJSONObject(i).getInt("read") == 0) {
						Globals.loadedRecords.getJSONObject(i).put("read", 1);
						Globals.globalNewRec--;
						if (Globals.globalNewRec < 0) Globals.globalNewRec = 0;
						this.main.RefreshStatsValues();
						SaveLoadedRecordsCacheThread.saveLoadedRecords(this.getContext());
						// Task id goes in the second argument, ticket id left empty.
						new SetReadRecordThread().setReadRecord(this,"" , taskId);
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTaskAddressClick(View v) {
		String taskId = v.getTag(R.id.main_rec_id).toString();
		String itemCode = v.getTag(R.id.main_rec_item_code).toString();
		Intent it = new Intent(this.getActivity(), Task.class);
		it.putExtra("taskId",taskId);
		it.putExtra("itemCode",itemCode);
		// Same as onTaskClick, plus the openAddress extra.
		it.putExtra("openAddress", "1");
		this.startActivityForResult(it, ACTION_OPENRECORD);
		this.getActivity().overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
		for( int i=0;i < Globals.loadedRecords.length(); i++ ){
			try {
				if (Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals(itemCode)) {
					if (Globals.loadedRecords.getJSONObject(i).getInt("read") == 0) {
						Globals.loadedRecords.getJSONObject(i).put("read", 1);
						Globals.globalNewRec--;
						if (Globals.globalNewRec < 0) Globals.globalNewRec = 0;
						this.main.RefreshStatsValues();
						SaveLoadedRecordsCacheThread.saveLoadedRecords(this.getContext());
						new SetReadRecordThread().setReadRecord(this,"" , taskId);
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	//=====[ LOAD STATS OVERRIDE METHODS ]===================

	@Override
	public void loadStatsOK(int notRead, int overdues) {
		// The counts passed in are not read here. The badges are redrawn from RefreshStatsValues
		// in all three stats callbacks.
		this.mLoadStatsTask = null;
		this.main.RefreshStatsValues();
	}

	@Override
	public void loadStatsNOK(String errorMsg) {
		this.mLoadStatsTask = null;
		this.main.RefreshStatsValues();
	}

	@Override
	public void loadStatsCanceled() {
		this.mLoadStatsTask = null;
		this.main.RefreshStatsValues();
	}

	//=====[ LOAD RECORDS OVERRIDE METHODS ]===================

	@Override
	public void loadRecordsOK(JSONArray records) {
		this.mLoadRecordsTask = null;
		this.mainRecordsListview.onRefreshComplete();
		this.CloseProgressDialog();
		this.LoadLvwRecords(records);
		// Checks Globals.loadedRecords, not the records argument. So the home path with null still
		// shows the empty notice when the cache is an empty array.
		if(Globals.loadedRecords != null && Globals.loadedRecords.length() == 0) {
			this.showInformation(this.appDelegate.GetLanguageItem("NoRecordsFoundLabel", "No records found"));
		}
	}

	@Override
	public Context getContext()
	{
		// Overridden to return the application context. It throws NullPointerException once the
		// fragment is detached.
		return this.getActivity().getApplicationContext();
	}

	@Override
	public void loadRecordsCanceled() {
		this.mLoadRecordsTask = null;
		this.mainRecordsListview.onRefreshComplete();
		this.CloseProgressDialog();
	}

	@Override
	public void loadRecordsNOK(String errorMsg, boolean requireLogin) {
		this.mLoadRecordsTask = null;
		this.CloseProgressDialog();
		// When a new login is needed, Main handles it and the list and spinner are left alone
		// here. Otherwise the cached records are shown again.
		if (requireLogin) {
			this.main.CheckReLogin();
		} else {
			if (Globals.loadedRecords != null) {
				this.mainRecordsListview.onRefreshComplete();
				this.LoadLvwRecords(Globals.loadedRecords);
			}
			// An empty message shows nothing. A null one fails this check, so a dialog with a null
			// message appears.
			if (!"".equals(errorMsg)) {
				this.showInformation(errorMsg);
			}
		}
	}

	//=====[ METHODS ]===================================

	public void LoadRecords(int recordStatus) {
		// Defaults to firstTime false.
		this.LoadRecords(recordStatus, false);
	}

	public void LoadRecords(int recordStatus, boolean firstTime) {
		// Clears the contact and customer filters and keeps the current sort option.
		this.LoadRecords(recordStatus, firstTime, -1, "", this.msortRecordOption);
	}

	public void LoadRecords(int recordStatus, boolean firstTime, int searchContactId, String searchCustomerId, int sortRecordOption) {

		// Blocks only loads started by a pull gesture while unsynced records exist. Programmatic
		// loads pass through.
		if (this.mainRecordsListview.isRefreshing() && Globals.hasLoadedRecordsToSync()) {
			this.showInformation(this.appDelegate.GetLanguageItem("SyncPendingCantProceed", "SyncPendingCantProceed"));
			return;
		}

		// Set before the in-flight check, so even a call that returns early changes the status and
		// remembered filters used by the next refresh.
		Globals.lastLoadRecordStatus = recordStatus;

		mLastFirstTime = firstTime;
		mLastSearchContactId = searchContactId;
		mLastSearchCustomerId = searchCustomerId;

		Log.i(TAG, "LoadRecords(" + recordStatus +")");
		// loading records
		if (mLoadRecordsTask != null) {
			this.mainRecordsListview.onRefreshComplete();
			return;
		}

		// The dialog opens before the home shortcut too. loadRecordsOK closes it again in the same
		// call.
		this.OpenProgressDialog(this.appDelegate.GetLanguageItem("LoadingLabel", "Loading data..."));

		mLoadRecordsTask = new LoadRecordsThread();
		try {
			if (recordStatus == Globals.RECORD_TYPE_HOME) {
				loadRecordsOK(null);
			} else {
				// isRefreshing tells the thread whether this load came from a pull gesture.
				mLoadRecordsTask.loadRecords(this, recordStatus, firstTime, searchContactId, searchCustomerId, this.mainRecordsListview.isRefreshing(), this.main.service);
			}
		} catch (JSONException e) {
			mLoadRecordsTask = null;
			this.mainRecordsListview.onRefreshComplete();
			this.CloseProgressDialog();
			e.printStackTrace();
		}
	}

	//PROGRESS DIALOG METHODS
	private void OpenProgressDialog(String msg){
		this.progressDialog = ProgressDialog.show(this.getActivity(),"", msg);
	}
	/**
	 * Can be called any number of times. Dismiss failures are swallowed, and the field is always
	 * reset to null.
	 */
	public void CloseProgressDialog(){
		try{
			if(this.progressDialog!= null && this.progressDialog.isShowing()){
				this.progressDialog.dismiss();
			}
		}catch(Exception ce){
		}finally{
			this.progressDialog = null;
		}
	}

	public final void LoadLvwRecords(JSONArray records){
		// Example: with option 2, the array is passed through RecordEndDateComparator and the
		// adapter gets the result. With option 0 or 7 the array is used as is.
		JSONArray sorted = records;

		switch (this.msortRecordOption) {
			case 0: sorted = records; break;
			case 1: sorted = SortHelper.sort(records, SortHelper.RecordZipCodeComparator); break;
			case 2: sorted = SortHelper.sort(records, SortHelper.RecordEndDateComparator); break;
			default: sorted = records; break;
		}

		// For a null array no new adapter is built, so the previous adapter, possibly null, is set
		// again.
		if(records != null){
			adapter = new RecordsAdapter(this,sorted, this.msortRecordOption);
		}
		mainRecordsListview.setAdapter(adapter);
		//Reload the badge
		this.main.RefreshStatsValues();

	}

	//DUMMY METHODS
	@Override public void loadProfileCanceled() {}
	@Override public void loadProfileNOK(String errorMsg) {}
	@Override public void loadProfileOK(JSONArray rset) {}
	@Override public void loadTicketTemplatesCanceled() {}
	@Override public void loadTicketTemplatesNOK(String errorMsg) {}
	@Override public void loadTicketTemplatesOK(JSONArray rset) {}
	@Override public void loginCanceled() {}
	@Override public void loginConnectionError(String message) {}
	@Override public void loginInvalidUserPwd(String message) {}
	@Override public void loginNOK(String errorMsg) {}
	@Override public void loginOK() {}
	/**
	 * Location updates are accepted but ignored.
	 */
	@Override public void onLocationChanged(Location location) {}
	@Override public void onProviderDisabled(String provider) {}
	@Override public void onProviderEnabled(String provider) {}
	@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
	@Override public void selectCompany(JSONArray records) {}
	@Override public void selectCustomer(JSONArray records) {}
	/**
	 * Results of the server read call are ignored. The click handlers already set the read flag in
	 * the cache and saved it.
	 */
	@Override public void setReadRecordCanceled() {}
	@Override public void setReadRecordNOK(String errorMsg) {}
	@Override public void setReadRecordOK() {}
}
