/*
 * Loads the ticket record list on an AsyncTask, choosing between the cached Globals.loadedRecords
 * and a server request, and reports the outcome through ILoadRecordsCaller. loadRecords uses
 * mLoadRecords as a guard so that only one task runs at a time. doInBackground picks the source
 * from forceReload, fromTopList, the filters, connectivity and pending sync. After a successful
 * top-list load it may also fetch the suspReason and attClass lists. onPostExecute clears the
 * guard, calls the caller's OK or NOK method, and starts the cache-saving threads when the
 * returned flags ask for it.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadRecordsThread {

	private static final String TAG = "LoadRecordsThread";

	/**
	 * Receives the callbacks; replaced on every loadRecords call before the running-task check.
	 */
	private ILoadRecordsCaller caller = null;

	/**
	 * Non-null while a task is running; reset to null in onPostExecute and onCancelled so a later
	 * call can start a new task.
	 */
	private LoadRecords mLoadRecords = null;

	Globals appDelegate = null;

	public void loadRecords(ILoadRecordsCaller caller, int statusId,
			boolean fromTopList, int contactId, String customerId,
			boolean forceReload, String method) throws JSONException {
		this.caller = caller;

		Log.i(TAG, "loadRecords");

		if (this.mLoadRecords != null) {
			return;
		}

		// The cast requires the caller's context to be the Globals application object.
		this.appDelegate = (Globals) caller.getContext();

		this.mLoadRecords = new LoadRecords();
		// The argument order here must match the indexes unpacked in doInBackground.
		this.mLoadRecords.execute(statusId, fromTopList, contactId, customerId,
				forceReload, method); // asynchronous
	}

	private class LoadRecords extends AsyncTask<Object, Void, Object[]> {

		@Override
		protected Object[] doInBackground(Object... param) {
			Log.i(TAG, "LoadRecords doInBackground");

			int statusId = (Integer) param[0];
			boolean fromTopList = (Boolean) param[1];
			int contactId = (Integer) param[2];
			String customerId = param[3].toString();
			boolean forceReload = (Boolean) param[4];
			String method = (String) param[5];

			boolean shouldLoadFromServer = false;
			boolean recordsLoaded = true;

			// these status filters are always requested through loadRecords
			if (statusId == Globals.TICKET_STATUS_1 || statusId == Globals.TICKET_STATUS_2 || statusId == Globals.TICKET_STATUS_3
					|| statusId == Globals.TICKET_STATUS_4 || statusId == Globals.TICKET_STATUS_5 || statusId == Globals.TICKET_STATUS_9
					|| statusId == Globals.TICKET_STATUS_10

					|| statusId == Globals.TICKET_STATUS_6 || statusId == Globals.TICKET_STATUS_7
					|| statusId == Globals.TICKET_STATUS_8

					|| statusId == Globals.RECORD_STATUS_1 || statusId == Globals.RECORD_STATUS_2) {
				method = "loadRecords";
			}

			// Reads the stored records into Globals.loadedRecords before the cache checks below
			// look at it.
			appDelegate.loadLoadedRecords();

			// verify if should load the records from server
			if (forceReload) {
				shouldLoadFromServer = true;
				recordsLoaded = false;
			} else if (fromTopList) {
				// From the top list, the cache is reused only when both login times are set, the
				// current login is within 5 minutes (300000 ms) of the previous one, and the cache
				// is non-empty. For example, times of 1000000 and 800000 differ by 200000 ms, so
				// the cached records are kept.
				if (Globals.globalLoginTime > 0
						&& Globals.globalLoginTimePrevious > 0
						&& Globals.globalLoginTime
								- Globals.globalLoginTimePrevious <= 5 * 60 * 1000
						&& Globals.loadedRecords != null
						&& Globals.loadedRecords.length() > 0) {
					recordsLoaded = true;
				} else {
					shouldLoadFromServer = true;
					recordsLoaded = false;
				}

			} else {
				// Any filter (statusId or contactId other than -1, or a non-empty customerId), or
				// an empty cache, forces a request. With no filter and a non-empty cache,
				// recordsLoaded stays true and the cache is used.
				if ((statusId != -1)
						|| (contactId != -1)
						|| (customerId != null && customerId.length() != 0)
						|| (Globals.loadedRecords == null || Globals.loadedRecords
								.length() <= 0)) {
					shouldLoadFromServer = true;
					recordsLoaded = false;
				}
			}

			// Overrides every decision above: when offline, or when records are waiting to be
			// synced, no request is made and the cached list counts as loaded.
			if (!Globals.hasConnection || Globals.globalLoginOffLine) {
				shouldLoadFromServer = false;
				recordsLoaded = true;
			} else if (Globals.hasLoadedRecordsToSync()) {
				shouldLoadFromServer = false;
				recordsLoaded = true;
			}

			boolean flagSaveLoadedRecordsCache = false;
			String message = "";
			// using the cached records counts as a successful load
			int result = recordsLoaded ? 1 : 0;

			JSONHelper j = new JSONHelper();

			if (shouldLoadFromServer) {

				try {
					JSONObject jsonObj = new JSONObject();

					jsonObj.put("method", method);
					jsonObj.put("hashLogin", Globals.globalHash);
					jsonObj.put("takeCount", Globals.globalTakeCount);
					jsonObj.put("companyId", Globals.globalCompanyId);
					jsonObj.put("statusId", statusId);
					if (contactId != -1) {
						jsonObj.put("contactId", contactId);
					}
					if (customerId != null && customerId.length() > 0) {
						jsonObj.put("customerId", customerId);
					}

					// A null response is treated below as a connection failure with result 0.
					JSONObject jsonResponse = j.GetJSON(jsonObj);

					if (jsonResponse != null) {
						// Only Result 1 replaces the shared cache with the data array and marks it
						// for saving; any other result leaves the previous cache in place.
						result = jsonResponse.getInt("Result");
						message = jsonResponse.getString("Message");
						message = TextHelper.parseHtml(message);
						Log.i(TAG, "LoadRecords result:" + result + " message "
								+ message);
						if (result == 1) {
							Globals.loadedRecords = jsonResponse
									.getJSONArray("data");
							flagSaveLoadedRecordsCache = true;
						}

					} else {
						result = 0;
						message = Globals.GetLanguageItem(
								"ServerErrorLabel",
								"Could not connect to the server");
					}
				} catch (Exception e) {
					// result stays 0 here, because a request is only made when recordsLoaded is
					// false.
					e.printStackTrace();
					message = Globals.GetLanguageItem("ServerErrorLabel",
							"Could not connect to the server");
				}
			}

			// skip if not from top list

			boolean flagSaveSuspReasonCache = false;
			// Runs only after a successful top-list load, and requests loadReasonClass only if
			// suspReason or attClass is still empty after being read from storage.
			if (fromTopList && result == 1) {
				appDelegate.loadSuspReason();
				appDelegate.loadAttClass();
				if (Globals.suspReason == null
						|| Globals.suspReason.length() == 0
						|| Globals.attClass == null
						|| Globals.attClass.length() == 0) {
					try {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("method", "loadReasonClass");
						jsonObj.put("hashLogin", Globals.globalHash);

						JSONObject jsonResponse = j.GetJSON(jsonObj);

						if (jsonResponse != null) {
							int reasonResult = jsonResponse.getInt("Result");
							message = jsonResponse.getString("Message");
							message = TextHelper.parseHtml(message);
							Log.i(TAG, "loadReasonClass result:" + reasonResult
									+ " message " + message);
							// Each list replaces its global only when it is present and non-empty.
							// This request's message overwrites the one from the records request.
							if (reasonResult == 1
									&& jsonResponse.has("data") == true) {
								JSONObject jsonData = jsonResponse
										.getJSONObject("data");
								if (jsonData != null) {
									if (jsonData.has("suspReason") == true) {
										JSONArray jsonSuspReason = jsonData
												.getJSONArray("suspReason");
										if (jsonSuspReason.length() > 0) {
											Globals.suspReason = jsonSuspReason;
											flagSaveSuspReasonCache = true;
										}
									}
									if (jsonData.has("attClass") == true) {
										JSONArray jsonAttClass = jsonData
												.getJSONArray("attClass");
										if (jsonAttClass.length() > 0) {
											Globals.attClass = jsonAttClass;
											flagSaveSuspReasonCache = true;
										}
									}
								}
							}
						} else {
							message = Globals
									.GetLanguageItem("ServerErrorLabel",
											"Could not connect to the server");
						}
					} catch (Exception e) {
						e.printStackTrace();
						message = Globals.GetLanguageItem("ServerErrorLabel",
								"Could not connect to the server");
					}
				}
			}

			// skip if any filter was specified
			if (statusId > 0 || contactId != -1
					|| (customerId != null && customerId.length() > 0)) {
				// Results loaded with a filter are never written to either cache.
				flagSaveLoadedRecordsCache = false;
				flagSaveSuspReasonCache = false;
			}

			// The order of this array is read back by index in onPostExecute.
			return new Object[] { result, message, flagSaveLoadedRecordsCache,
					flagSaveSuspReasonCache };
		}

		@Override
		protected void onPostExecute(Object[] params) {
			Log.i(TAG, "LoadRecords onPostExecute");

			// Cleared before the callbacks, so a callback can start a new load.
			mLoadRecords = null;

			int result = (Integer) params[0];
			String message = params[1].toString();
			boolean refreshRecords = (Boolean) params[2];
			boolean refreshSuspReason = (Boolean) params[3];

			if (result == 1) {
				// The caller gets the shared array, whether it came fresh from the server or from
				// the cache.
				caller.loadRecordsOK(Globals.loadedRecords);
			} else {
				// Result 99 is reported with the flag set to true; every other failure is reported
				// with false.
				if (result == 99) {
					caller.loadRecordsNOK(message, true);
				} else {
					caller.loadRecordsNOK(message, false);
				}
			}

			// Saving is handed to separate threads after the caller has been notified.
			if (refreshRecords) {
				SaveLoadedRecordsCacheThread.saveLoadedRecords(caller
						.getContext());
			}

			if (refreshSuspReason) {
				SaveSuspReasonCacheThread
						.saveSuspReason(caller.getContext());
			}

		}

		@Override
		protected void onCancelled() {
			Log.i(TAG, "LoadRecords onCancelled");
			// Clears the guard and tells the caller the load was cancelled; no result is
			// delivered.
			mLoadRecords = null;
			caller.loadRecordsCanceled();
		}

	}

}
