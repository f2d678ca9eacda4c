/*
 * Drives the work the app does without a tap, against a test server whose state the tests change
 * while holding its lock. The tests cover a restarted process restoring the session, silent
 * re-login after connectivity returns, offline ticket edits being sent or refused, server-bound
 * actions blocked offline, and the geocoded location sent with the login. Device stands in for the
 * geocoder through Robolectric. The private helpers read Main's list rows and the asset tag the
 * server holds.
 */
package br.com.brilabex.qualitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import br.com.brilabex.qualitor.helpers.Globals;

/** What runs without the user's action (S1–S8): start-up, silent re-login, offline sync, connectivity, location. */
public class BackgroundTest extends AppTest {

	@Test
	public void startUpRestoresTheSessionAndDeletesTemporaryFiles() throws Exception {
		loginAs("suporte", "sup123");
		String token = Globals.globalDevToken;
		assertEquals(token, session().getString("devToken"));
		// Only the file with the tmp_ticket_ prefix is expected to be deleted on start-up. The
		// other file must survive, as the later assertion checks.
		File cache = app().getCacheDir(), ticketTmp = new File(cache, "tmp_ticket_1.jpg"), other = new File(cache, "tmp_take_picture.jpg");
		assertTrue(ticketTmp.createNewFile() && other.createNewFile());
		// the process starts again: Globals.onCreate runs on what the last one left
		for (String name : new String[] {"timerRelogin", "timerSyncPendingAddInf"}) {
			// setAccessible lets the test reach these Timer fields whatever their access.
			// Cancelling them stops the first start's timers from running beside the ones the
			// second onCreate creates.
			Field f = Globals.class.getDeclaredField(name);
			f.setAccessible(true);
			((Timer) f.get(app())).cancel();
		}
		// The fields onCreate should restore are blanked first. The assertions below then prove
		// they were reloaded from storage rather than left over in memory.
		Globals.globalLoginName = Globals.globalDevToken = Globals.globalMainURL = "";
		Globals.languageDic = new HashMap<String, String>();
		Globals.languageDicDef = new HashMap<String, String>();
		app().onCreate();
		waitUntil("tmp_ticket_* deleted", () -> !ticketTmp.exists());
		assertTrue(other.exists());
		assertEquals("suporte", Globals.globalLoginName);
		assertEquals(url, Globals.globalMainURL);
		assertEquals(token, Globals.globalDevToken);
		assertEquals("Not read", Globals.GetLanguageItem("RECORD_STATUS_1", ""));
		assertEquals(app().getString(R.string.OffLineCantProceed), Globals.languageDicDef.get("OffLineCantProceed"));
		assertEquals("1.0", Globals.appVersion);
	}

	@Test
	public void reconnectingLogsInAgainWhenTheServerDroppedTheSession() throws Exception {
		loginAs("suporte", "sup123");
		String hash = Globals.globalHash;
		// With its sessions cleared the server no longer knows the current hash. The off-then-on
		// connectivity change has to produce a different hash and a session.
		synchronized (server.getState()) {
			server.getState().sessions.clear();
		}
		connectivity(false);
		connectivity(true);
		waitUntil("a new session", () -> !Globals.globalHash.equals(hash) && session() != null);
	}

	@Test
	public void reloginWithAPasswordChangedElsewhereShowsTheServersMessage() throws Exception {
		loginAs("suporte", "sup123");
		synchronized (server.getState()) {
			// Changing the password together with dropping the sessions makes the silent re-login
			// fail. The dialog must then carry the server's own message.
			server.getState().find("users", "login", "suporte").put("password", "new456");
			server.getState().sessions.clear();
		}
		connectivity(false);
		connectivity(true);
		answerDialog("Invalid user or password");
	}

	/** Also when a contact's list, whose records are saved as one of them is read, left the records file behind. */
	@Test
	public void additionalInformationSavedOfflineIsSentWhenTheConnectionReturns() throws Exception {
		Main main = loginAs("suporte", "sup123");
		search(main, "Diana");
		SearchContact search = follow(main, SearchContact.class);
		tapRow((ListView) search.findViewById(R.id.search_contact_listview), "Diana Reis");
		finishInto(main, search);
		listed(main, "504");
		row(main, "504").findViewById(R.id.main_rec_item_code).performClick();
		// Opening a record from the contact's list writes this file. Waiting for it before the
		// offline edit covers the case this test's comment describes.
		waitUntil("the records file", () -> new File(app().getFilesDir(), "loadedRecords").exists());
		editOffline(main, "1004", "NB-9999");
		// The sync mark is visible while the edit is pending and goes to GONE once the server has
		// accepted it.
		waitUntil("shown as waiting", () -> row(main, "1004").findViewById(R.id.main_record_sync).getVisibility() == View.VISIBLE);
		connectivity(true);
		waitUntil("synchronized and the list refreshed", () -> row(main, "1004").findViewById(R.id.main_record_sync).getVisibility() == View.GONE);
		assertEquals("NB-9999", assetTag("1004"));
		assertFalse(Globals.hasLoadedRecordsToSync());
	}

	@Test
	public void aSyncTheServerRefusesKeepsAndShowsItsError() throws Exception {
		Main main = loginAs("suporte", "sup123");
		// An empty asset tag is saved offline. The server refuses it because the field is
		// required, so its value stays "" and the row shows the error mark instead.
		editOffline(main, "1004", "");
		connectivity(true);
		waitUntil("the sync error shown", () -> row(main, "1004").findViewById(R.id.main_record_syncerror).getVisibility() == View.VISIBLE);
		row(main, "1004").findViewById(R.id.main_record_syncerror).performClick();
		answerDialog("Synchronization error: Fill in \"Asset tag\"");
		assertEquals("", assetTag("1004"));
		// fixed online from a status list, the server's record replaces the refused one in the records file too
		Ticket ticket = openTicket(main, statusList(main, R.id.MenuTICKET_STATUS_2TableRow), "1004");
		editAddInf(ticket, "Asset tag", R.id.edit_text_normal, "NB-1234");
		waitUntil("accepted", () -> "NB-1234".equals(assetTag("1004")));
		ticket.findViewById(R.id.ticket_back_button).performClick();
		destroy(ticket);
		resume(main);
		// The refused ticket must disappear from the list reloaded from the server. The not-read
		// list must then still load, which shows the refusal is no longer blocking.
		waitUntil("the error gone with the list from the server", () -> row(main, "1004") == null);
		main.findViewById(R.id.main_not_read_icon).performClick();
		listed(main, "504");
	}

	@Test
	public void losingTheConnectionStopsWhatNeedsTheServer() throws Exception {
		Main main = loginAs("suporte", "sup123");
		connectivity(false);
		// Offline, the counter icon shows the offline dialog. Back online, the same tap opens the
		// not-read list.
		main.findViewById(R.id.main_not_read_icon).performClick();
		answerDialog(app().getString(R.string.OffLineCantProceed));
		connectivity(true);
		main.findViewById(R.id.main_not_read_icon).performClick();
		listed(main, "504");
		assertEquals("Not read", text(main, R.id.main_title));
	}

	@Test
	@Config(shadows = Device.class)
	public void theDeviceLocationTravelsWithTheLogin() throws Exception {
		Address a = new Address(Locale.US);
		a.setThoroughfare("Avenida Paulista");
		a.setSubThoroughfare("1578");
		a.setLocality("São Paulo");
		a.setAdminArea("SP");
		// The assertions expect the text to end in "Brasil", not the full country name set here.
		// The app builds the address text from these parts.
		a.setCountryName("República Federativa do Brasil");
		Device.addresses = Arrays.asList(a);
		Main main = startMain();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// getBestProvider(criteria, true) returns only an enabled provider, so the simulated fix
		// arrives through a provider the app can listen on.
		Location fix = new Location(lm.getBestProvider(new Criteria(), true));
		fix.setLatitude(-23.5614);
		fix.setLongitude(-46.6559);
		shadowOf(lm).simulateLocation(fix);
		waitUntil("the address found", () -> "Avenida Paulista, 1578, São Paulo, SP, Brasil".equals(Globals.completeAddress));
		// Once the address is found, no location listener remains registered.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		Login login = follow(main, Login.class);
		typeLogin(login, "suporte", "sup123");
		finishInto(main, login);
		waitUntil("logged in", () -> session() != null);
		// Latitude and longitude reach the server as strings with the fix's exact digits.
		assertEquals("-23.5614", session().getString("latitude"));
		assertEquals("-46.6559", session().getString("longitude"));
		assertEquals("Avenida Paulista, 1578, São Paulo, SP, Brasil", session().getString("location"));
	}

	@Test
	public void mainLoadsSuspensionReasonsAndAttachmentClassesWhenItStarts() throws Exception {
		loginAs("suporte", "sup123");
		Main main = startMain();
		// Three reasons and three classes are expected. The lookups below read ids "2" and "1"
		// from them.
		waitUntil("reasons and classes loaded", () -> Globals.suspReason.length() == 3 && Globals.attClass.length() == 3);
		// its silent re-login ends in this test, not on the next test's looper
		waitUntil("logged in again", () -> main.findViewById(R.id.MenuLogoutLabelTableRow) != null);
		assertEquals("Waiting for parts", app().GetSuspReasonItem("2", ""));
		assertEquals("Photo", app().GetAttClassItem("1", ""));
	}

	/** The device's geocoder: the address it finds for any place. */
	@Implements(Geocoder.class)
	public static class Device {
		/**
		 * Static, so a test sets it before anything calls the geocoder. It defaults to an empty
		 * list.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			// Reporting the geocoder as present makes the app try it.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// The coordinates and max are ignored, so every place resolves to the same preset
			// addresses.
			return addresses;
		}
	}

	/** Waits until Main's list shows the record. */
	private void listed(Main main, String id) throws Exception {
		// mainRecordsListview stays null until Main has built its list, so it is checked before
		// any row is read.
		waitUntil(id + " listed", () -> main.mainRecordsListview != null && row(main, id) != null);
	}

	/** The asset tag that the server holds for the ticket. */
	private String assetTag(String ticketId) throws Exception {
		// The server keeps field "1" of addInf as an array of {value} entries. A missing object, a
		// missing array or an empty array all read as "".
		JSONObject addInf = server.getTicket(ticketId).optJSONObject("addInf");
		JSONArray values = addInf == null ? null : addInf.optJSONArray("1");
		return values == null || values.length() == 0 ? "" : values.getJSONObject(0).getString("value");
	}

	/** The list's row of a ticket, or null. */
	private static View row(Main main, String ticketId) {
		// Only the rows currently laid out are children. A ticket that is scrolled out of view, or
		// not yet shown, gives null.
		ListView list = main.mainRecordsListview.getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View id = list.getChildAt(i).findViewById(R.id.main_rec_item_code);
			// Matches on the record id stored as a tag on the row's code view, not on the visible
			// text.
			if (id != null && ticketId.equals(id.getTag(R.id.main_rec_id))) return list.getChildAt(i);
		}
		return null;
	}

	/** Offline, opens the ticket from the list, types the asset tag, saves and goes back to the list. */
	private void editOffline(Main main, String ticketId, String assetTag) throws Exception {
		// The status list is opened while still online, and the test waits until it holds the
		// ticket but not 504. Connectivity is dropped only afterwards, so the ticket is opened
		// offline from an already loaded list.
		waitUntil("the menu", () -> main.findViewById(R.id.MenuTICKET_STATUS_1TableRow) != null);
		main.findViewById(R.id.MenuTICKET_STATUS_1TableRow).performClick();
		waitUntil("the list of " + ticketId + " alone", () -> row(main, ticketId) != null && row(main, "504") == null);
		connectivity(false);
		row(main, ticketId).findViewById(R.id.main_rec_item_code).performClick();
		Ticket ticket = follow(main, Ticket.class);
		editAddInf(ticket, "Asset tag", R.id.edit_text_normal, assetTag);
		// This dialog confirms the offline edit was kept for later sync.
		answerDialog(app().getString(R.string.SyncInfo));
		ticket.findViewById(R.id.ticket_back_button).performClick();
		// Destroying the ticket screen and resuming Main lets the list redraw with the pending
		// mark.
		destroy(ticket);
		resume(main);
	}
}
