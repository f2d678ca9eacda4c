/*
 * Exercises the ticket screen against the test server. A technician logs in and opens a status
 * list and a ticket, then the toolbar switches pages to reach follow-ups, attachments and
 * additional information. main holds the dashboard from the last records call, so open, openTicket
 * and finishInto rely on records having run first. Server data is changed under a lock on its
 * state, the same lock the server thread answers in. Results are read back from the server's
 * tickets and from the app's cached records, where offline edits wait with a _pendingSync mark.
 */
package br.com.brilabex.qualitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;

import br.com.brilabex.qualitor.helpers.FileHelper;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.stub.QualitorServer;

/** The Ticket screen: details, follow-ups, attachments, additional information and e-mail (J25–J27, J45, J46). */
public class TicketTest extends AppTest {
	/**
	 * Set by records; child screens are followed from it and return to it.
	 */
	private Main main;

	@Test
	public void theMapAsksForTheLocationOnceThePermissionIsGranted() throws Exception {
		ListView records = records(R.id.MenuTICKET_STATUS_1TableRow);
		// Permissions are denied before the ticket opens, so the screen must ask for them. The
		// GoogleMap used here throws SecurityException for the my-location layer without either
		// location permission.
		shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		row(records, "Printer does not turn on").findViewById(R.id.main_rec_ticket_address_row).performClick();
		Ticket t = follow(main, Ticket.class);
		Fragment map = t.getSupportFragmentManager().findFragmentById(R.id.ticket_map_fragment);
		assertEquals(Ticket.REQUEST_LOCATION, shadowOf(t).getLastRequestedPermission().requestCode);
		// Once the permissions are granted, the map fragment is expected among the location
		// listeners.
		allowPermissions(t);
		assertTrue(locationListeners().contains(map));
	}

	/** tecnico logs in to company 1 and opens a status list from the side menu. */
	private ListView records(int statusRow) throws Exception {
		main = loginPicking("tecnico", "tec123", "Brilabex Services");
		return statusList(main, statusRow);
	}

	private Ticket open(int statusRow, String title) throws Exception {
		ListView records = records(statusRow);
		return openTicket(main, records, title);
	}

	/** Switches to a page with the toolbar and gives its list. */
	private static ListView page(Ticket t, int toolbarItem, int page) {
		// The idle lets the page switch take effect before the page's list is looked up.
		t.findViewById(toolbarItem).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) t.findViewById(page).findViewById(R.id.ticket_list_listview);
	}

	private static JSONObject cached(String ticketId) throws Exception {
		// Finds the cached record whose itemCode is "T" plus the id and gives the first entry of
		// its ticket array, or null when the ticket is not cached.
		for (int i = 0; i < Globals.loadedRecords.length(); i++)
			if (Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals("T" + ticketId))
				return Globals.loadedRecords.getJSONObject(i).getJSONArray("ticket").getJSONObject(0);
		return null;
	}

	private String serverValue(String ticketId, String addInfId) throws Exception {
		// Gives the first value stored under the addInf id, since setAddInf keeps each field as an
		// array of {value} objects.
		return server.getTicket(ticketId).getJSONObject("addInf").getJSONArray(addInfId).getJSONObject(0).getString("value");
	}

	@Test
	public void openTicketFromListMarksItRead() throws Exception {
		ListView records = records(R.id.MenuTICKET_STATUS_1TableRow);
		TextView unread = (TextView) main.findViewById(R.id.main_text_not_read);
		row(records, "Printer does not turn on");
		// the counters that the login asked for have come (their answer would undo the tap's count)
		Field stats = Main.class.getDeclaredField("mLoadStatsTask");
		stats.setAccessible(true);
		waitUntil("the counters", () -> stats.get(main) == null);
		assertEquals("2", unread.getText().toString());
		Ticket t = openTicket(main, records, "Printer does not turn on");
		String shown = screen(t);
		assertTrue(shown, shown.contains("1001") && shown.contains("Awaiting attention") && shown.contains("Ana Souza") && shown.contains("Acme Ltd"));
		// SetReadRecord appends the reader's user id to readBy, so [1] shows user 1 has read the
		// ticket; the unread count then drops from 2 to 1.
		waitUntil("read on the server", () -> server.getTicket("1001").getJSONArray("readBy").toString().equals("[1]"));
		assertEquals("1", unread.getText().toString());
	}

	@Test
	public void addressRowOpensTheMap() throws Exception {
		row(records(R.id.MenuTICKET_STATUS_1TableRow), "Printer does not turn on").findViewById(R.id.main_rec_ticket_address_row).performClick();
		Ticket t = follow(main, Ticket.class);
		String shown = screen(t);
		// The address row opens the map page, which shows the address and postal code but not the
		// ticket title.
		assertTrue(shown, shown.contains("Av. Ipiranga, 6681") && shown.contains("90619-900") && !shown.contains("Printer does not turn on"));
		// left before a fix arrives, the map no longer asks for the location
		Fragment map = t.getSupportFragmentManager().findFragmentById(R.id.ticket_map_fragment);
		assertTrue(locationListeners().contains(map));
		t.findViewById(R.id.ticket_back_button).performClick();
		finishInto(main, t);
		destroy(t);
		// After back and destroy, the map must no longer be among the location listeners.
		assertFalse(locationListeners().contains(map));
	}

	@Test
	public void readFollowUpFullText() throws Exception {
		// Nine short notes with ids 2 to 10 are added under the server lock. followUps lists them
		// newest first.
		synchronized (server.getState()) {
			for (int i = 2; i <= 10; i++)
				server.getState().ticket("1002").getJSONArray("flwUp").put(new JSONObject().put("flwUpId", "" + i).put("flwUpDesc", "Note " + i));
		}
		Ticket t = open(R.id.MenuTICKET_STATUS_2TableRow, "Notebook with broken screen");
		ListView history = page(t, R.id.ticket_toolbar_flwup_item, R.id.ticket_flwup_fragment);
		row(history, "Screen ordered");
		Dialog before = ShadowDialog.getLatestDialog();
		// A note of up to 100 characters comes with an empty idFullDescription, so tapping it must
		// open nothing. Comparing the latest dialog before and after the taps checks that.
		for (int i = 10; i >= 2; i--)
			row(history, "\nNote " + i + "\n").performClick();
		assertSame("a short follow-up opened nothing", before, ShadowDialog.getLatestDialog());
		// This follow-up opens the full-text screen, whose text the server answers uncut through
		// LoadHistory.
		row(history, "Screen ordered").findViewById(R.id.ticket_flwup_item).performClick();
		String shown = screen(follow(t, TicketFlwUpDescription.class));
		assertTrue(shown, shown.contains("History") && shown.contains("run the diagnostics."));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy shadows cannot decode an image file on SDK 35
	public void viewAttachmentsByMimeType() throws Exception {
		Ticket t = open(R.id.MenuTICKET_STATUS_2TableRow, "Notebook with broken screen");
		ListView atts = page(t, R.id.ticket_toolbar_att_item, R.id.ticket_att_fragment);
		row(atts, "T1002-Att001.png").findViewById(R.id.ticket_att_id).performClick();
		assertTrue(screen(follow(t, TicketAttImage.class)).contains("T1002-Att001.png"));
		// The image screen keeps the downloaded file in the cache dir under FileHelper's name. Its
		// bytes must equal the server's Base64 body, decoded.
		File png = new File(t.getCacheDir(), FileHelper.ticketAttFileName("1002", "1", "T1002-Att001.png"));
		String stored = server.getTicket("1002").getJSONArray("att").getJSONObject(0).getString("fileStr64");
		assertArrayEquals(Base64.getDecoder().decode(stored), Files.readAllBytes(png.toPath()));
		row(atts, "T1002-Att002.txt").findViewById(R.id.ticket_att_id).performClick();
		TicketAttHtml html = follow(t, TicketAttHtml.class);
		// A text attachment is shown in a WebView through the content-provider URL for the same
		// cached file name.
		assertEquals(Globals.CONTENT_PROVIDER_READ_URL + "/" + FileHelper.ticketAttFileName("1002", "2", "T1002-Att002.txt"),
				shadowOf((WebView) html.findViewById(R.id.ticket_att_webview)).getLastLoadedUrl());
	}

	@Test
	public void attachmentTheServerCannotFind() throws Exception {
		Ticket t = open(R.id.MenuTICKET_STATUS_2TableRow, "Notebook with broken screen");
		ListView atts = page(t, R.id.ticket_toolbar_att_item, R.id.ticket_att_fragment);
		View row = row(atts, "T1002-Att001.png");
		synchronized (server.getState()) {
			// Removing the first attachment after the list is shown makes GetAttachment fail with
			// "Attachment 1 not found", which the app must show in a dialog.
			server.getState().ticket("1002").getJSONArray("att").remove(0);
		}
		row.findViewById(R.id.ticket_att_id).performClick();
		answerDialog("Attachment 1 not found");
	}

	@Test
	public void editAdditionalInformation() throws Exception {
		Ticket t = open(R.id.MenuTICKET_STATUS_2TableRow, "Notebook with broken screen");
		ListView addInf = page(t, R.id.ticket_toolbar_addinf_item, R.id.ticket_addinf_fragment);
		row(addInf, "Location").findViewById(R.id.ticket_addinf_hasoptions).performClick();
		TicketAddInfSelect select = follow(t, TicketAddInfSelect.class);
		// setAddInf stores a chosen option as its name plus its addInfOptId.
		tapRow((ListView) select.findViewById(R.id.ticket_addinf_select_listview), "Head office");
		finishInto(t, select);
		row(addInf, "Quantity").findViewById(R.id.ticket_addinf_hasoptions).performClick();
		TicketAddInfEdit edit = follow(t, TicketAddInfEdit.class);
		((EditText) edit.findViewById(R.id.edit_text_numeric)).setText("3");
		edit.findViewById(R.id.ticket_addinf_edit_ok_button).performClick();
		finishInto(t, edit);
		row(addInf, "Purchase date").findViewById(R.id.ticket_addinf_hasoptions).performClick();
		DatePickerDialog date = (DatePickerDialog) waitDialog();
		// DatePicker months are zero-based, so month 0 is January.
		date.updateDate(2025, 0, 31);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The list already shows the new values before they are sent.
		row(addInf, "Head office");
		row(addInf, "31/01/2025");
		// The page's button sends the values. setAddInf stores a request's values only after all
		// of them pass, so once Location (id 5) is on the server, values sent with it are there
		// too.
		t.findViewById(R.id.ticket_addinf_fragment).findViewById(R.id.ticket_list_button).performClick();
		waitUntil("saved on the server", () -> serverValue("1002", "5").equals("Head office"));
		assertEquals("3", serverValue("1002", "2"));
		assertEquals("31/01/2025", serverValue("1002", "3"));
	}

	@Test
	public void emailCustomerContacts() throws Exception {
		Ticket t = open(R.id.MenuTICKET_STATUS_1TableRow, "Printer does not turn on");
		ListView addInf = page(t, R.id.ticket_toolbar_addinf_item, R.id.ticket_addinf_fragment);
		row(addInf, "Send e-mail").findViewById(R.id.ticket_addinf_button).performClick();
		SearchCustomerContacts contacts = follow(t, SearchCustomerContacts.class);
		tapRow((ListView) contacts.findViewById(R.id.search_contact_listview), "Carlos Lima");
		contacts.findViewById(R.id.search_customer_contacts_ok_button).performClick();
		finishInto(t, contacts);
		// The app starts a chooser; the send intent itself is in the chooser's EXTRA_INTENT.
		Intent mail = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// LoadCustomerContacts lists only contacts with a non-empty e-mail, so the chosen
		// contact's address is the only recipient.
		assertArrayEquals(new String[] {"carlos@acme.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Ticket number: 1001") && text.contains("does not turn on since this morning") && text.contains("Asset tag: PRN-0042"));
	}

	@Test
	public void offlineKeepsTheValuesPendingSync() throws Exception {
		ListView records = records(R.id.MenuTICKET_STATUS_2TableRow);
		// The list is loaded before connectivity goes off, so the ticket is opened from cached
		// data.
		row(records, "Notebook with broken screen");
		connectivity(false);
		Ticket t = openTicket(main, records, "Notebook with broken screen");
		page(t, R.id.ticket_toolbar_flwup_item, R.id.ticket_flwup_fragment);
		// The follow-up page needs the server, so it shows the offline message instead.
		assertTrue(screen(t), screen(t).contains("You are offline. This operation cannot be performed."));
		editAddInf(t, "Asset tag", R.id.edit_text_normal, "NB-9999");
		// Offline, the edit is kept in the cache with _pendingSync set, while the server still
		// holds the old value.
		answerDialog("This record has changes waiting to be synchronized.");
		assertEquals("true", cached("1002").getString("_pendingSync"));
		assertTrue(cached("1002").getJSONArray("addInf").toString().contains("NB-9999"));
		assertEquals("NB-1234", serverValue("1002", "1"));
	}

	@Test
	public void serverDownLeavesTheTicketPendingUntilClosed() throws Exception {
		Ticket t = open(R.id.MenuTICKET_STATUS_2TableRow, "Notebook with broken screen");
		QualitorServer down = server;
		int port = down.getPort();
		down.stop();
		editAddInf(t, "Asset tag", R.id.edit_text_normal, "NB-9999");
		answerDialog("This record has changes waiting to be synchronized.");
		assertEquals("true", cached("1002").getString("_pendingSync"));
		// The server restarts on the same port, and the sessions are copied so the app's hashLogin
		// stays known. Without them, every session method answers "Invalid session".
		server = QualitorServer.start(port);
		server.getState().sessions.putAll(down.getState().sessions);
		// A background sync pass runs while the ticket stays open, yet the server keeps the old
		// value.
		waitUntil("a background sync", () -> Globals.synchronizedAddInf);
		assertEquals("NB-1234", serverValue("1002", "1"));
		t.findViewById(R.id.ticket_back_button).performClick();
		finishInto(main, t);
		destroy(t);
		// Only after the screen is closed and destroyed does the pending value reach the server,
		// and the mark leaves the cached record.
		waitUntil("synchronized", () -> !cached("1002").has("_pendingSync"));
		assertEquals("NB-9999", serverValue("1002", "1"));
	}
}
