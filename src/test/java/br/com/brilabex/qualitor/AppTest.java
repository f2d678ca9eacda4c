package br.com.brilabex.qualitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.ProfilesEntity;
import br.com.brilabex.qualitor.stub.QualitorServer;

/** Drives the app as Android joins it (Globals, Main, the screens it starts) against the stand-in Qualitor server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected QualitorServer server;
	protected String url;
	/**
	 * Every launched activity's controller, so stopAll can tear each one down.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		// Granted up front so screens don't stop at runtime permission prompts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
		// Globals' statics outlive the Application that Robolectric makes for each test: start them as a fresh process would.
		Globals.loadedRecords = new JSONArray();
		Globals.suspReason = new JSONArray();
		Globals.attClass = new JSONArray();
		Globals.menuController = new JSONArray();
		Globals.profiles = new ProfilesEntity();
		Globals.languageDic = new HashMap<String, String>();
		Globals.lastLoadRecordStatus = -1;
		Globals.hasConnection = true;
		Globals.globalLoginOffLine = false;
		Globals.ticketIdEditing = "";
		Globals.changePassword = 0;
		Globals.synchronizedAddInf = false;
		Globals.loginOfflineReloginError = "";
		Globals.addInfEditing = false;
		Globals.profileEditing = false;
		url = System.getProperty("qualitor.url");
		// With -Dqualitor.url set, no local server starts and server stays null, so session()
		// cannot be used.
		if (url != null) return;
		// Port 0 lets the OS choose a free port; the url is built from the port actually bound.
		server = QualitorServer.start(0);
		url = "http://127.0.0.1:" + server.getPort();
	}

	@After
	public void stopAll() throws Exception {
		for (ActivityController<?> c : controllers) {
			// Exceptions are ignored because destroy() may already have torn this controller down.
			try { c.pause().stop().destroy(); } catch (Exception e) { }
		}
		// These Globals fields are private and reached by reflection; the timers are cancelled so
		// they stop firing after the test.
		for (String name : new String[] {"timerRelogin", "timerSyncPendingAddInf"}) {
			Field f = Globals.class.getDeclaredField(name);
			f.setAccessible(true);
			Timer t = (Timer) f.get(RuntimeEnvironment.getApplication());
			if (t != null) t.cancel();
		}
		if (server != null) server.stop();
	}

	protected Globals app() {
		return (Globals) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, with the app's threads, until the condition holds. */
	protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 20 s. Each pass drains the main looper, then sleeps 20 ms so the app's
		// threads can post their results.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	/** Starts the activity that the parent started last, as Android would. */
	protected <T extends Activity> T follow(Activity parent, Class<T> cls) throws Exception {
		final ShadowActivity shadow = shadowOf(parent);
		final Intent[] next = new Intent[1];
		waitUntil(cls.getSimpleName() + " started", () -> {
			// Takes started intents until one for cls appears; any others are consumed and lost to
			// later follow calls.
			while ((next[0] = shadow.getNextStartedActivity()) != null) {
				if (next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName())) return true;
			}
			return false;
		});
		return launch(cls, next[0]);
	}

	/** Hands the child's result back to the parent, as Android does when the child finishes. */
	protected void finishInto(Activity parent, Activity child) throws Exception {
		waitUntil(child.getClass().getSimpleName() + " finished", () -> child.isFinishing());
		ShadowActivity sc = shadowOf(child);
		// A copy of the child's starting intent lets Robolectric match the parent's request code.
		Intent started = new Intent(child.getIntent());
		shadowOf(parent).receiveResult(started, sc.getResultCode(), sc.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Main startMain() throws Exception {
		return launch(Main.class, new Intent(RuntimeEnvironment.getApplication(), Main.class));
	}

	/** Types the server, user and password on the Login screen and taps Login. */
	protected void typeLogin(Login login, String user, String password) {
		EditText server = (EditText) login.findViewById(R.id.login_server);
		server.setEnabled(true);
		server.setText(url);
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	/** From a fresh start: Main opens Login, the user logs in, and Main shows the home. */
	protected Main loginAs(String user, String password) throws Exception {
		return loginPicking(user, password, null);
	}

	/** As loginAs, and when Login lists the user's companies or customers, taps the row showing the choice. */
	protected Main loginPicking(String user, String password, String choice) throws Exception {
		Main main = startMain();
		Login login = follow(main, Login.class);
		typeLogin(login, user, password);
		if (choice != null) {
			// Peeks without taking, so follow() can still find the intent; its class decides which
			// list id to use.
			waitUntil("the choices", () -> shadowOf(login).peekNextStartedActivity() != null);
			boolean customers = shadowOf(login).peekNextStartedActivity().getComponent().getClassName().equals(ChangeCustomer.class.getName());
			Activity pick = customers ? follow(login, ChangeCustomer.class) : follow(login, ChangeCompany.class);
			tapRow((ListView) pick.findViewById(customers ? R.id.change_customer_listview : R.id.change_company_listview), choice);
			finishInto(login, pick);
		}
		finishInto(main, login);
		// The home is ready once logged in and the "mosaic" fragment exists.
		waitUntil("home loaded", () -> Globals.globalLogin && main.getFragmentManager().findFragmentByTag("mosaic") != null);
		return main;
	}

	/** Taps a status row of the side menu and gives Main's list of records. */
	protected static ListView statusList(Main main, int statusRow) throws Exception {
		main.findViewById(statusRow).performClick();
		waitUntil("the list", () -> main.mainRecordsListview != null);
		return main.mainRecordsListview.getRefreshableView();
	}

	/** Taps the record's id on the row of Main's list that shows the text, and follows the Ticket screen. */
	protected Ticket openTicket(Main main, ListView records, String text) throws Exception {
		// Taps the id view inside the row, not the row itself.
		row(records, text).findViewById(R.id.main_rec_item_code).performClick();
		return follow(main, Ticket.class);
	}

	/** On the ticket's additional information: taps the field's row, types the value in its editor and saves the page. */
	protected void editAddInf(Ticket t, String field, int editText, String value) throws Exception {
		t.findViewById(R.id.ticket_toolbar_addinf_item).performClick();
		View page = t.findViewById(R.id.ticket_addinf_fragment);
		row((ListView) page.findViewById(R.id.ticket_list_listview), field).findViewById(R.id.ticket_addinf_hasoptions).performClick();
		TicketAddInfEdit edit = follow(t, TicketAddInfEdit.class);
		((EditText) edit.findViewById(editText)).setText(value);
		edit.findViewById(R.id.ticket_addinf_edit_ok_button).performClick();
		finishInto(t, edit);
		page.findViewById(R.id.ticket_list_button).performClick();
	}

	/** Types in the side menu's search box and presses the keyboard's search key. */
	protected static void search(Main main, String text) {
		EditText box = (EditText) main.findViewById(R.id.main_manu_search_textbox);
		box.setText(text);
		// Fires the box's editor action listener as the keyboard's search key would.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server's session for the app's current hash, or null. */
	protected JSONObject session() {
		// The server's threads update its state, so reads lock on it.
		synchronized (server.getState()) {
			return server.getState().sessions.get(Globals.globalHash);
		}
	}

	/** The system's broadcast when the network comes or goes. */
	protected void connectivity(boolean on) {
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog waitDialog() throws Exception {
		final AlertDialog[] d = new AlertDialog[1];
		waitUntil("a dialog", () -> {
			Dialog last = ShadowDialog.getLatestDialog();
			// ProgressDialog is an AlertDialog subclass, so it is excluded; only a showing alert
			// counts.
			if (last instanceof AlertDialog && !(last instanceof android.app.ProgressDialog) && last.isShowing()) d[0] = (AlertDialog) last;
			return d[0] != null;
		});
		return d[0];
	}

	/** Waits for an alert, checks its text and taps its button. */
	protected static void answerDialog(String text, int button) throws Exception {
		AlertDialog d = waitDialog();
		TextView message = (TextView) d.findViewById(android.R.id.message);
		assertNotNull(message);
		assertEquals(text, message.getText().toString());
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void answerDialog(String text) throws Exception {
		answerDialog(text, DialogInterface.BUTTON_POSITIVE);
	}

	/** Waits until the app's progress dialog has gone, then answers the alert it left. */
	protected static void answerAfterSending(String text) throws Exception {
		// Waits until the latest dialog is no longer the progress dialog.
		waitUntil("sent", () -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		answerDialog(text);
	}

	/** Every text that the view shows, in order. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Hidden subtrees, GONE or INVISIBLE, add nothing.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	protected static String screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The row of the list, as laid out on screen, that shows the text ("\n" stands for a line's start), or null. */
	protected static View item(View list, String text) {
		for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
			// The leading "\n" lets a text that starts with "\n" match the first line of a row as
			// well as later lines; "\n12" matches a line starting with 12 but not "312".
			if (("\n" + texts(((ViewGroup) list).getChildAt(i))).contains(text)) return ((ViewGroup) list).getChildAt(i);
		}
		return null;
	}

	/** Waits for the row of the list that shows the text, scrolling through the list. */
	protected static View row(ListView list, String text) throws Exception {
		View[] found = new View[1];
		waitUntil("a row showing " + text, () -> {
			// Jumps to the row after the last visible one and wraps to the top. With first visible
			// 10, 5 children and 20 rows it goes to 15; from 15 it wraps to 0. This repeats until
			// the row is found or the wait times out.
			if ((found[0] = item(list, text)) == null && list.getCount() > 0) list.setSelection((list.getFirstVisiblePosition() + list.getChildCount()) % list.getCount());
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps the row of the list that shows the text. */
	protected static void tapRow(ListView list, String text) throws Exception {
		View v = row(list, text);
		// The position comes from the view, so it matches the adapter's numbering.
		list.performItemClick(v, list.getPositionForView(v), 0);
	}

	/** Taps the list's row at the position once the list holds it. */
	protected static void pick(Activity a, int listId, int position) throws Exception {
		ListView lv = (ListView) a.findViewById(listId);
		// A count above position guarantees the row exists. getView builds a fresh view for the
		// click, and the position is also passed as the id.
		waitUntil("the list of " + a.getClass().getSimpleName(), () -> lv.getAdapter() != null && lv.getAdapter().getCount() > position);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/** Destroys a finished activity, as Android does once it has left the screen. */
	protected void destroy(Activity a) {
		for (ActivityController<?> c : controllers) {
			// Only the given activity's controller is affected; the others keep running.
			if (c.get() == a) c.pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user allows what the activity asked for: Android pauses it behind the system's dialog, hands it the answer, then resumes it. */
	protected void allowPermissions(Activity a) {
		// The activity must have requested permissions first; otherwise asked is null.
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		for (ActivityController<?> c : controllers) {
			if (c.get() == a) {
				// Pauses before handing over the answer and resumes after, as Android does around
				// the system dialog.
				c.pause();
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
				a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
				c.resume();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whoever asks the device for its location. */
	protected static List<LocationListener> locationListeners() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
	}

	/** Resumes an activity once the screen that covered it has gone (Android paused it meanwhile). */
	protected void resume(Activity a) {
		for (ActivityController<?> c : controllers) {
			// Pausing first makes onResume run again.
			if (c.get() == a) c.pause().resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
