package br.com.brilabex.qualitor.threads;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.helpers.GeoLocationHelper;
import br.com.brilabex.qualitor.helpers.Globals;

import com.google.android.gms.maps.model.LatLng;

public class UpdateLocationThread {
	private static final String TAG = UpdateLocationThread.class.getSimpleName();

	private UpdateLocationTask mUpdateLocationTask = null;
	private Context context = null;

	/**
	 * Use this method to update the device location on globals once it is
	 * retrieved. The update runs in a background task.
	 * 
	 * @param context
	 * @param location
	 */
	public void updateLocation(Context context, Location location) {
		this.context = context;
		Log.i(TAG, "updateLocation");
		// While an address lookup is running, newer locations are dropped rather than queued. The
		// context above is still replaced.
		if (mUpdateLocationTask != null) {
			return;
		}
		mUpdateLocationTask = new UpdateLocationTask();
		mUpdateLocationTask.execute(location);
	}

	/**
	 * Represents an asynchronous task to update the current location
	 */
	private class UpdateLocationTask extends AsyncTask<Location, Void, Void> {
		@Override
		protected Void doInBackground(Location... params) {
			Log.i(TAG, "doInBackground");
			try {
				Location location = params[0];
				LatLng newLatLng = new LatLng(location.getLatitude(),
						location.getLongitude());
				// Coordinates are stored before the address lookup. If the lookup throws, the new
				// coordinates stay next to the previous address.
				Globals.latitude = String.valueOf(newLatLng.latitude);
				Globals.longitude = String.valueOf(newLatLng.longitude);
				Globals.completeAddress = GeoLocationHelper.getLocationAddress(context,
						newLatLng.latitude, newLatLng.longitude);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mUpdateLocationTask = null;
		}
	}
}
