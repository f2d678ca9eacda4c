/*
 * Drives the task screens end to end under Robolectric: each test logs in, opens task 504 from the
 * main list and checks its details, its map or a status change on the screen, on the list row and
 * on the server. The map tests share two pieces of state: the static address table of
 * DeviceGeocoder, and the location listeners held by the shadow LocationManager, which deviceAt
 * feeds. open sets the main field that row reads, so open must run before any helper that looks at
 * the list.
 */
package br.com.brilabex.qualitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import br.com.brilabex.qualitor.helpers.Globals;

/** Tasks (J47–J51): open one from a task list, its map, finish, cancel and reopen it. */
@Config(shadows = TaskTest.DeviceGeocoder.class)
public class TaskTest extends AppTest {

	/** The device's geocoder: answers the addresses the test sets, nothing else (the synchronous lookup ShadowGeocoder leaves out). */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so entries carry over from one test to the next unless a test clears the map; a
		 * key must match the address text the app looks up exactly.
		 */
		static final Map<String, Address> places = new HashMap<String, Address>();

		/**
		 * Takes the place of getFromLocationName on every Geocoder while this shadow is active;
		 * max is ignored, so at most one address comes back.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<Address>();
			// An unknown name yields an empty list, not null, which is the case the map sees when
			// it cannot place the customer.
			if (places.containsKey(name)) found.add(places.get(name));
			return found;
		}
	}

	/**
	 * Key under which the customer's coordinates are registered; it has to equal the full address
	 * text the app geocodes, or the lookup finds nothing.
	 */
	private static final String DIANA = "Rua XV de Novembro, 50, Curitiba, 80020-310, PR, Brazil";
	private Main main;

	@Test
	public void withoutTheLocationPermissionTheMapAsksForItAndThenForTheLocation() throws Exception {
		DeviceGeocoder.places.clear();
		// Both permissions are denied so that neither lets the app skip the request.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Task task = open(R.id.MenuTICKET_STATUS_6TableRow, R.id.main_rec_task_address_row);
		assertEquals(Task.REQUEST_LOCATION, shadowOf(task).getLastRequestedPermission().requestCode);
		allowPermissions(task);
		// deviceAt throws when no provider has a listener, so reaching the camera check proves
		// that granting the permission made the app start asking for updates.
		deviceAt(-30.0346, -51.2177);
		assertEquals(-30.0346, map(task).getLastCameraUpdate().target.latitude, 1e-9);
	}

	@Test
	public void withEveryLocationProviderOffTheMapStillShowsTheAddress() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Turns off every provider the shadow knows, so no position can arrive; the address text
		// must still come from the task's own data.
		for (String provider : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(provider, false);
		Task task = open(R.id.MenuTICKET_STATUS_6TableRow, R.id.main_rec_task_address_row);
		assertTrue(screen(task), screen(task).contains("Diana Reis\nAddress\nRua XV de Novembro, 50"));
	}

	@Test
	public void leavingTheMapBeforeAFixStopsAskingForTheLocation() throws Exception {
		Task task = open(R.id.MenuTICKET_STATUS_6TableRow, R.id.main_rec_task_address_row);
		Fragment map = task.getSupportFragmentManager().findFragmentById(R.id.task_map_fragment);
		// The map fragment itself is the registered listener; checking it here proves that its
		// later absence comes from teardown and not from never registering.
		assertTrue(locationListeners().contains(map));
		task.findViewById(R.id.task_back_button).performClick();
		// Back returns to main, and destroy then runs the teardown, after which the fragment must
		// no longer be listening.
		finishInto(main, task);
		destroy(task);
		assertFalse(locationListeners().contains(map));
	}

	/** Logs in as suporte, picks the task list in the menu and taps task 504's row (or its address row). */
	private Task open(int list, int row) throws Exception {
		main = loginAs("suporte", "sup123");
		main.findViewById(list).performClick();
		// The list fills in after login, so the row is polled for instead of looked up once.
		waitUntil("task 504 listed", () -> row(row) != null);
		row(row).performClick();
		return follow(main, Task.class);
	}

	/** Task 504's row (id main_rec_item_code) or address row, as the list draws it. */
	private View row(int id) {
		ListView list = main.mainRecordsListview == null ? null : main.mainRecordsListview.getRefreshableView();
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// A null recycled view asks the adapter for a new row, so this checks what the adapter
			// would draw, not what is on screen; rows are matched by the task id kept in the
			// main_rec_id tag.
			View v = list.getAdapter().getView(i, null, list).findViewById(id);
			if (v != null && "504".equals(v.getTag(R.id.main_rec_id))) return v;
		}
		return null;
	}

	/** Opens the task's menu, taps the option and confirms it. */
	private static void act(Task task, int option, String label) throws Exception {
		// The option rows sit inside the menu, so it is opened first; the question is built from
		// the label, e.g. FINISH TASK gives CONFIRM FINISH TASK?.
		task.findViewById(R.id.task_menu).performClick();
		task.findViewById(option).performClick();
		answerDialog("CONFIRM " + label + "?");
	}

	/** Taps the option, confirmed, and checks the new status on the task, on its list row and on the server. */
	private void actAndCheck(Task task, int option, String label, String status, String name) throws Exception {
		act(task, option, label);
		// The screen is waited on first, so the server and row checks run only once the app has
		// applied the change.
		waitUntil("task " + status, () -> text(task, R.id.task_status_text).equals(name));
		// The server keeps the status code, e.g. executed, while the app shows its display name,
		// Executed.
		assertEquals(status, server.getTask("504").getString("status"));
		assertEquals(name, ((TextView) row(R.id.main_rec_item_code).findViewById(R.id.main_rec_task_status_name)).getText().toString());
	}

	private static GoogleMap map(Task task) {
		return ((SupportMapFragment) task.getSupportFragmentManager().findFragmentById(R.id.task_map_fragment)
				.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The device reports its position to whoever asked for location updates. */
	private static void deviceAt(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			if (shadowOf(lm).getLocationUpdateListeners(provider).isEmpty()) continue;
			Location l = new Location(provider);
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			shadowOf(lm).simulateLocation(l);
			// Runs the callbacks posted to the main looper, so the app has reacted to the position
			// before the caller checks the map; the loop returns after the first listening
			// provider.
			shadowOf(Looper.getMainLooper()).idle();
			return;
		}
		throw new AssertionError("nobody asked for the device's location");
	}

	/** The finger flings across the view from left to right. */
	private static void swipeRight(View v) {
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			// Event i comes at time t + 20i with x = 100 + 150i and y fixed at 100, so the finger
			// moves from x 100 to 550 in 60 ms, a fast move to the right.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 100 + i * 150, 100, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openATaskAndReadItsDetails() throws Exception {
		Task task = open(R.id.MenuTICKET_STATUS_6TableRow, R.id.main_rec_item_code);
		assertEquals("504", text(task, R.id.task_title_bar));
		String shown = screen(task);
		assertTrue(shown, shown.contains("Call the maintenance company") && shown.contains("Pending") && shown.contains("Response until\n10/01/2024 09:00")
				&& shown.contains("Diana Reis") && shown.contains("Globex S.A.") && shown.contains("Ask for an urgent visit."));
		// Polled rather than asserted at once, so the read mark may reach the server after the
		// screen has opened.
		waitUntil("read on the server", () -> server.getTask("504").getJSONArray("readBy").toString().equals("[2]"));
	}

	@Test
	public void theAddressRowShowsTheCustomerOnTheMapWithTheDistance() throws Exception {
		Address a = new Address(Locale.US);
		a.setLatitude(-25.4284);
		a.setLongitude(-49.2733);
		DeviceGeocoder.places.put(DIANA, a);
		Task task = open(R.id.MenuTICKET_STATUS_6TableRow, R.id.main_rec_task_address_row);
		assertTrue(task.findViewById(R.id.task_map_fragment).isShown());
		assertTrue(screen(task), screen(task).contains("Globex S.A.\nCONTACT\nContact\nDiana Reis\nAddress\nRua XV de Novembro, 50\nCity\nCuritiba"));
		// The device is 0.0036 degrees of latitude south of the customer on the same longitude,
		// about 400 m, which the screen shows as 399 m.
		deviceAt(-25.4320, -49.2733);
		GoogleMap map = map(task);
		assertEquals(-25.4284, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		assertEquals(12f, map.getLastCameraUpdate().zoom, 0);
		assertEquals("399 m", text(task, R.id.task_map_contactdistance_text));
		// a swipe to the right goes back to the details
		swipeRight(task.findViewById(R.id.task_map_fragment));
		assertTrue(task.findViewById(R.id.task_detail_fragment).isShown());
	}

	@Test
	public void anAddressTheGeocoderCannotFindCentresTheMapOnTheDevice() throws Exception {
		DeviceGeocoder.places.clear();
		Task task = open(R.id.MenuTICKET_STATUS_6TableRow, R.id.main_rec_task_address_row);
		deviceAt(-30.0346, -51.2177);
		CameraUpdate camera = map(task).getLastCameraUpdate();
		assertEquals(-30.0346, camera.target.latitude, 1e-9);
		// With no customer position the camera follows the device at zoom 4 instead of the 12 used
		// when the customer is found, and neither a marker nor a distance is shown.
		assertEquals(4f, camera.zoom, 0);
		assertTrue(map(task).getMarkers().isEmpty());
		assertEquals("", text(task, R.id.task_map_contactdistance_text));
	}

	@Test
	public void finishATask() throws Exception {
		actAndCheck(open(R.id.MenuTICKET_STATUS_6TableRow, R.id.main_rec_item_code), R.id.MenuOption6001_TableRow, "FINISH TASK", "executed", "Executed");
	}

	@Test
	public void cancelATask() throws Exception {
		actAndCheck(open(R.id.MenuTICKET_STATUS_6TableRow, R.id.main_rec_item_code), R.id.MenuOption6002_TableRow, "CANCEL TASK", "cancelled", "Cancelled");
	}

	@Test
	public void reopenAnExecutedTask() throws Exception {
		// Changes the server's record directly, holding the state's monitor so the edit cannot
		// interleave with other code that locks the same object.
		synchronized (server.getState()) {
			server.getState().task("504").put("status", "executed").put("dtDone", "10/01/2024 09:30");
		}
		// Once executed, the task is reached through a different status list from the pending one.
		actAndCheck(open(R.id.MenuTICKET_STATUS_8TableRow, R.id.main_rec_item_code), R.id.MenuOption6003_TableRow, "REOPEN TASK", "pending", "Pending");
	}

	@Test
	public void offlineTheActionsAreRefused() throws Exception {
		Task task = open(R.id.MenuTICKET_STATUS_6TableRow, R.id.main_rec_item_code);
		Globals.hasConnection = false;
		task.findViewById(R.id.task_menu).performClick();
		task.findViewById(R.id.MenuOption6001_TableRow).performClick();
		answerDialog("You are offline. This operation cannot be performed.");
		assertEquals("pending", server.getTask("504").getString("status"));
	}

	@Test
	public void aServerThatRefusesTheActionShowsItsMessage() throws Exception {
		Task task = open(R.id.MenuTICKET_STATUS_6TableRow, R.id.main_rec_item_code);
		synchronized (server.getState()) {
			server.getState().task("504").put("status", "cancelled");
		}
		act(task, R.id.MenuOption6001_TableRow, "FINISH TASK");
		answerAfterSending("This action is not available for task 504 (Cancelled)");
		// After the refusal the screen keeps its old status instead of taking the server's.
		assertEquals("Pending", text(task, R.id.task_status_text));
	}
}
