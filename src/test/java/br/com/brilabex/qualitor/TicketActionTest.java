/*
 * Exercises the ticket menu's Yes/No actions: each test logs in, opens a ticket from a status
 * list, taps an option and answers its question, then checks the new status on the ticket screen,
 * in Globals.loadedRecords and on the server. open stores the ticket in a field that run and
 * assertStatus act on, so it has to run first. The error tests show that an offline device or a
 * ticket with unsynced changes sends nothing, and that a server refusal leaves the old status on
 * screen.
 */
package br.com.brilabex.qualitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import br.com.brilabex.qualitor.helpers.Globals;

/** The ticket's Yes/No actions from TicketMenu (J28–J31, J38, J40–J44) and their error paths. */
public class TicketActionTest extends AppTest {

	private Ticket ticket;

	/** Logs in choosing the first company or customer, opens the status list, taps the ticket's row and opens its menu. */
	private Ticket open(String user, String password, int statusRow, String ticketId) throws Exception {
		Main main = loginPicking(user, password, user.equals("ana") ? "Acme Ltd" : "Brilabex Services");
		// Newlines around the id make it match a whole line of the row text, so 1001 cannot match
		// a longer number such as 11001.
		ticket = openTicket(main, statusList(main, statusRow), "\n" + ticketId + "\n");
		// The menu is left open, so callers can tap an option row straight away.
		ticket.findViewById(R.id.ticket_menu).performClick();
		return ticket;
	}

	/** Taps the menu option (it must be offered) and answers YES to its question. */
	private void run(int option, String question) throws Exception {
		View row = ticket.findViewById(option);
		// performClick does not check visibility, so this assertion is what proves the option is
		// offered for the ticket's status.
		assertEquals(View.VISIBLE, row.getVisibility());
		row.performClick();
		answerDialog(question, DialogInterface.BUTTON_POSITIVE);
	}

	/** The ticket shows the new status, and the list's records and the server hold it. */
	private void assertStatus(String ticketId, String statusName, String status) throws Exception {
		waitUntil("status " + statusName, () -> text(ticket, R.id.ticket_status_text).equals(statusName));
		JSONObject listed = null;
		// Looks for the record whose item code is T followed by the ticket id; if several match,
		// the last one wins.
		for (int i = 0; i < Globals.loadedRecords.length(); i++)
			if (Globals.loadedRecords.getJSONObject(i).getString("itemCode").equals("T" + ticketId)) listed = Globals.loadedRecords.getJSONObject(i);
		// The display name sits on the record's first ticket entry while the server holds the
		// status code, e.g. In execution against execution.
		assertEquals(statusName, listed.getJSONArray("ticket").getJSONObject(0).getString("statusName"));
		assertEquals(status, server.getTicket(ticketId).getString("status"));
	}

	@Test
	public void startTicket() throws Exception {
		open("tecnico", "tec123", R.id.MenuTICKET_STATUS_1TableRow, "1001");
		run(R.id.MenuOption5001_TableRow, "CONFIRM START?");
		assertStatus("1001", "In execution", "execution");
		// Reopening the menu after the change shows that Start is now hidden and Send to
		// verification offered.
		ticket.findViewById(R.id.ticket_menu).performClick();
		assertEquals(View.GONE, ticket.findViewById(R.id.MenuOption5001_TableRow).getVisibility());
		assertEquals(View.VISIBLE, ticket.findViewById(R.id.MenuOption5002_TableRow).getVisibility());
	}

	@Test
	public void sendToVerification() throws Exception {
		open("tecnico", "tec123", R.id.MenuTICKET_STATUS_2TableRow, "1002");
		run(R.id.MenuOption5002_TableRow, "CONFIRM SEND TO VERIFICATION?");
		assertStatus("1002", "Awaiting verification", "verification");
	}

	@Test
	public void completeVerification() throws Exception {
		open("tecnico", "tec123", R.id.MenuTICKET_STATUS_3TableRow, "1003");
		run(R.id.MenuOption5003_TableRow, "CONFIRM FINISH VERIFICATION?");
		assertStatus("1003", "In execution", "execution");
	}

	@Test
	public void finishTicket() throws Exception {
		open("tecnico", "tec123", R.id.MenuTICKET_STATUS_2TableRow, "1002");
		run(R.id.MenuOption5004_TableRow, "CONFIRM FINISH?");
		assertStatus("1002", "Finished, awaiting confirmation", "finished");
	}

	@Test
	public void backToAttention() throws Exception {
		open("tecnico", "tec123", R.id.MenuTICKET_STATUS_5TableRow, "1005");
		run(R.id.MenuOption5010_TableRow, "CONFIRM RETURN TO ATTENTION?");
		assertStatus("1005", "Awaiting attention", "attention");
	}

	@Test
	public void approveTicket() throws Exception {
		open("tecnico", "tec123", R.id.MenuTICKET_STATUS_9TableRow, "1006");
		run(R.id.MenuOption5014_TableRow, "CONFIRM APPROVE?");
		assertStatus("1006", "Awaiting attention", "attention");
	}

	@Test
	public void authorizeTicketShowsTheServerMessage() throws Exception {
		open("tecnico", "tec123", R.id.MenuTICKET_STATUS_10TableRow, "1007");
		run(R.id.MenuOption5015_TableRow, "CONFIRM AUTHORIZE?");
		// This action's reply comes back as a message that has to be dismissed before the status
		// can be checked.
		answerAfterSending("Ticket 1007 authorized");
		assertStatus("1007", "Awaiting attention", "attention");
	}

	@Test
	public void cancelTicket() throws Exception {
		open("tecnico", "tec123", R.id.MenuTICKET_STATUS_1TableRow, "1001");
		run(R.id.MenuOption5016_TableRow, "CONFIRM CANCEL?");
		assertStatus("1001", "Cancelled", "cancelled");
	}

	@Test
	public void confirmClosure() throws Exception {
		open("ana", "ana123", R.id.MenuTICKET_STATUS_3TableRow, "1008");
		run(R.id.MenuOption5012_TableRow, "CONFIRM CONFIRM CLOSURE?");
		assertStatus("1008", "Closed", "closed");
	}

	@Test
	public void reopenWithAReason() throws Exception {
		open("ana", "ana123", R.id.MenuTICKET_STATUS_3TableRow, "1008");
		ticket.findViewById(R.id.MenuOption5013_TableRow).performClick();
		CancelReason reason = follow(ticket, CancelReason.class);
		reason.findViewById(R.id.cancel_reason_ok_button).performClick();
		// With the reason empty, Done must leave the screen open; only the typed reason lets it
		// finish and reach the server's follow-ups.
		assertFalse("Done with no reason does nothing", reason.isFinishing());
		((EditText) reason.findViewById(R.id.cancel_reason_text)).setText("Still broken");
		reason.findViewById(R.id.cancel_reason_ok_button).performClick();
		finishInto(ticket, reason);
		assertStatus("1008", "Awaiting attention", "attention");
		assertTrue(server.getTicket("1008").getJSONArray("flwUp").toString().contains("Still broken"));
	}

	@Test
	public void offlineOrPendingSyncSendsNothing() throws Exception {
		open("tecnico", "tec123", R.id.MenuTICKET_STATUS_1TableRow, "1001");
		// Cut after login, so only the action meets the offline check.
		Globals.hasConnection = false;
		ticket.findViewById(R.id.MenuOption5001_TableRow).performClick();
		answerDialog("You are offline. This operation cannot be performed.");
		Globals.hasConnection = true;
		// Marks the loaded ticket as having unsynced changes; with the connection back, this guard
		// alone has to stop the action.
		ticket.jsonTicket.put("_pendingSync", "true");
		ticket.findViewById(R.id.MenuOption5001_TableRow).performClick();
		answerDialog("This ticket has changes waiting to be synchronized. Please wait.");
		// The server still holds the starting status, so neither attempt sent anything.
		assertEquals("attention", server.getTicket("1001").getString("status"));
	}

	@Test
	public void serverRefusalShowsItsMessage() throws Exception {
		open("tecnico", "tec123", R.id.MenuTICKET_STATUS_1TableRow, "1001");
		// meanwhile the ticket was started from another device
		String hash = server.call(new JSONObject().put("method", "Login").put("userName", "tecnico").put("passWord", "tec123").put("companyId", "1"))
				.getJSONArray("data").getJSONObject(0).getString("hashLogin");
		server.call(new JSONObject().put("method", "SetStartTicket").put("hashLogin", hash).put("ticketId", "1001"));
		run(R.id.MenuOption5001_TableRow, "CONFIRM START?");
		answerAfterSending("This action is not available for ticket 1001 (In execution)");
		// The refusal leaves the screen on the status it had before.
		assertEquals("Awaiting attention", text(ticket, R.id.ticket_status_text));
	}
}
