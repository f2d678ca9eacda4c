/*
 * Exercises Main as a logged-in user sees it: home tiles, server-defined menu entries, web pages,
 * counters, status lists, sorting and contact search. It also checks how being offline, or having
 * unsynced offline edits, blocks those actions. Tests change the server's data while holding its
 * lock, then wait on Main's views. The helpers flatten the records list into a string of ids, each
 * optionally prefixed by its group title, so a whole list compares in one assertion.
 */
package br.com.brilabex.qualitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.Mosaic;

/** The home, the side menu, web pages and the record lists (J14–J24), from Main. */
public class HomeTest extends AppTest {

	/**
	 * Dialog texts the tests expect for being offline, for edits still waiting to sync, and for
	 * opening a record that has pending changes.
	 */
	private static final String OFFLINE = "You are offline. This operation cannot be performed.";
	private static final String PENDING = "There are records waiting to be synchronized. Please wait before continuing.";
	private static final String SYNC_INFO = "This record has changes waiting to be synchronized.";
	/**
	 * Each test assigns this field. The helpers below read it, so they only work after that
	 * assignment.
	 */
	private Main main;

	@Test
	public void theHomeTilesOpenANewTicketOrAList() throws Exception {
		main = loginAs("suporte", "sup123");
		// The tiles are compared as one newline-joined string, so both their order and their count
		// are checked.
		waitUntil("tiles", () -> texts(main.findViewById(R.id.mosaic)).equals("New ticket\nAwaiting attention\nNews\n"));
		assertEquals("Qualitor", title());
		tile("New ticket").performClick();
		follow(main, TicketNew.class);
		tile("Awaiting attention").performClick();
		waitRows("1004");
		assertEquals("Awaiting attention", title());
	}

	@Test
	public void aWebTileOrAFrameMenuItemOpensTheWebPage() throws Exception {
		main = loginAs("suporte", "sup123");
		tile("News").performClick();
		// Checks the page's title bar and that the web view loaded the server URL joined with the
		// tile's or menu item's path.
		WebViewActivity page = webPage("News", "/page/news");
		page.findViewById(R.id.web_view_back_button).performClick();
		assertTrue(page.isFinishing());
		tapRow((ListView) main.findViewById(R.id.menu_item_list), "Qualitor portal");
		webPage("Qualitor portal", "/page/portal");
	}

	@Test
	public void theSideMenuListsTheServerItems() throws Exception {
		main = loginAs("suporte", "sup123");
		ListView menu = (ListView) main.findViewById(R.id.menu_item_list);
		waitUntil("menu", () -> texts(menu).equals("Home\nNew ticket\nOverdue records\nQualitor portal\n"));
		tapRow(menu, "Overdue records");
		waitRows("1004");
		assertEquals("Overdue records", title());
		tapRow(menu, "Home");
		waitUntil("home", () -> "Qualitor".equals(title()) && main.findViewById(R.id.mosaic) != null);
	}

	@Test
	public void offlineTheHomeAndTheMenuComeFromTheirCache() throws Exception {
		main = loginAs("suporte", "sup123");
		waitUntil("home and menu", () -> texts(main.findViewById(R.id.mosaic)).contains("News") && texts(main.findViewById(R.id.menu_item_list)).contains("Qualitor portal"));
		// The server is stopped and connectivity dropped before logging out. The re-login, home
		// and menu can then only come from what was cached.
		server.stop();
		connectivity(false);
		main.findViewById(R.id.MenuLogoutLabelTableRow).performClick();
		// The old mosaic view is kept so the wait below can prove a new one was built after the
		// re-login.
		View tiles = main.findViewById(R.id.mosaic);
		Login login = follow(main, Login.class);
		typeLogin(login, "suporte", "sup123");
		finishInto(main, login);
		waitUntil("cached home", () -> main.findViewById(R.id.mosaic) != tiles && texts(main.findViewById(R.id.mosaic)).contains("News"));
		assertTrue(texts(main.findViewById(R.id.menu_item_list)).contains("Overdue records\nQualitor portal"));
		MainMenu menu = (MainMenu) main.getFragmentManager().findFragmentById(R.id.menuPanel);
		// Waiting for the menu's request to end makes the count reflect the final adapter: the
		// four cached entries.
		waitUntil("the menu's request over", () -> menu.mGetMenuItem == null);
		assertEquals(4, menu.menuListView.getAdapter().getCount());
	}

	@Test
	public void theCountersShowAndOpenTheUnreadAndOverdueLists() throws Exception {
		main = loginAs("suporte", "sup123");
		// The overdue icon becoming visible is the sign that the counters have arrived.
		waitUntil("counters", () -> main.findViewById(R.id.main_overdues_icon).getVisibility() == View.VISIBLE);
		assertEquals("1", text(main, R.id.main_text_not_read));
		assertEquals("1", text(main, R.id.main_text_overdues));
		main.findViewById(R.id.main_not_read_icon).performClick();
		waitRows("504");
		assertEquals("Not read", title());
		main.findViewById(R.id.main_overdues_icon).performClick();
		waitRows("1004");
		assertEquals("Overdues", title());
	}

	@Test
	public void theServerCanHideTheTicketAndTaskListsAndTheCounters() throws Exception {
		synchronized (server.getState()) {
			// With this controller list the four status rows and the overdue icon are hidden,
			// while About stays visible.
			server.getState().find("users", "login", "suporte").put("menuController", new JSONArray().put("idmobilemeusat").put("idmobilemintarefas"));
		}
		main = loginAs("suporte", "sup123");
		waitUntil("menu and counters", () -> main.findViewById(R.id.MenuAboutLabelTableRow) != null && "1".equals(text(main, R.id.main_text_overdues)));
		for (int row : new int[] {R.id.MenuTICKET_STATUS_1TableRow, R.id.MenuTICKET_STATUS_10TableRow, R.id.MenuTICKET_STATUS_6TableRow, R.id.MenuTICKET_STATUS_8TableRow}) {
			assertEquals(View.GONE, main.findViewById(row).getVisibility());
		}
		assertEquals(View.VISIBLE, main.findViewById(R.id.MenuAboutLabelTableRow).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_overdues_icon).getVisibility());
	}

	@Test
	public void theMenuListsTicketsAndTasksByStatus() throws Exception {
		main = loginAs("suporte", "sup123");
		main.findViewById(R.id.MenuTICKET_STATUS_1TableRow).performClick();
		waitRows("1004");
		assertEquals("Awaiting attention", title());
		main.findViewById(R.id.MenuTICKET_STATUS_6TableRow).performClick();
		waitRows("504");
		assertEquals("Pendings", title());
	}

	@Test
	public void pullingTheListReloadsItAndTheCounters() throws Exception {
		main = loginAs("suporte", "sup123");
		main.findViewById(R.id.MenuTICKET_STATUS_1TableRow).performClick();
		waitRows("1004");
		synchronized (server.getState()) {
			// Assigning ticket 1001 to user 2 adds it to the list but leaves the overdue counter
			// at 1. Giving it a finish date already past then raises the counter to 2 on the next
			// pull.
			server.getState().ticket("1001").put("userId", 2);
		}
		pull(main.mainRecordsListview);
		waitRows("1001 1004");
		assertEquals("1", text(main, R.id.main_text_overdues));
		synchronized (server.getState()) {
			server.getState().ticket("1001").put("dtEnd", "01/01/2020 18:00");
		}
		pull(main.mainRecordsListview);
		waitUntil("the overdue counter from the server", () -> "2".equals(text(main, R.id.main_text_overdues)));
	}

	/** A list that fails shows why and leaves the next one working; one whose session the server dropped logs in again. */
	@Test
	public void aFailedLoadLeavesTheNextListWorking() throws Exception {
		synchronized (server.getState()) {
			// A menu entry whose service the server does not know, so loading it fails with
			// "Unknown method".
			server.getState().data.getJSONArray("menu").put(new JSONObject().put("id", "9001").put("title", "Reports").put("type", "grid").put("service", "loadReports"));
		}
		main = loginAs("suporte", "sup123");
		tapRow((ListView) main.findViewById(R.id.menu_item_list), "Reports");
		answerAfterSending("Unknown method");
		main.findViewById(R.id.MenuTICKET_STATUS_1TableRow).performClick();
		waitRows("1004");
		String hash = Globals.globalHash;
		synchronized (server.getState()) {
			server.getState().sessions.clear();
		}
		// The first tap after the sessions are dropped only triggers a new login. The second tap
		// loads the list with the new session.
		main.findViewById(R.id.MenuTICKET_STATUS_6TableRow).performClick();
		waitUntil("a new session", () -> !Globals.globalHash.equals(hash) && session() != null);
		main.findViewById(R.id.MenuTICKET_STATUS_6TableRow).performClick();
		waitRows("504");
	}

	@Test
	public void sortTheListByZipCodeOrFinishDate() throws Exception {
		main = loginPicking("tecnico", "tec123", "Brilabex Services");
		main.findViewById(R.id.MenuTICKET_STATUS_1TableRow).performClick();
		waitRows("1001 1004");
		// Option 1 groups the list by ZIP code, so each row is prefixed by its group title. The
		// lower ZIP code puts 1004 first. Option 0 returns to the plain default order.
		PopupMenu popup = sort(1);
		assertEquals("Default order ZIP CODE Finish until", popup.getMenu().getItem(0).getTitle() + " " + popup.getMenu().getItem(1).getTitle() + " " + popup.getMenu().getItem(2).getTitle());
		waitRows("80020-310:1004 90619-900:1001");
		sort(2);
		waitRows("11/01/2024:1004 31/12/2099:1001");
		sort(0);
		waitRows("1001 1004");
	}

	@Test
	public void searchAContactAndListTheirRecords() throws Exception {
		main = loginAs("suporte", "sup123");
		search(main, "Diana");
		SearchContact search = follow(main, SearchContact.class);
		tapRow((ListView) search.findViewById(R.id.search_contact_listview), "Diana Reis");
		finishInto(main, search);
		waitRows("1004 504");
		assertEquals("Diana Reis", title());
		synchronized (server.getState()) {
			// 1001 is reassigned as before. The pull reloads the contact's records, not a status
			// list, so after it the rows are still the contact's two tickets.
			server.getState().ticket("1001").put("userId", 2);
		}
		pull(main.mainRecordsListview);
		waitUntil("reloaded", () -> !main.mainRecordsListview.isRefreshing());
		waitRows("1004 504");
	}

	@Test
	public void aSearchThatFindsNothingSaysSo() throws Exception {
		main = loginAs("suporte", "sup123");
		search(main, "zzz");
		follow(main, SearchContact.class);
		answerAfterSending("No records found");
	}

	@Test
	public void offlineTheCountersListsAndSearchAreRefused() throws Exception {
		main = loginAs("suporte", "sup123");
		main.findViewById(R.id.MenuTICKET_STATUS_1TableRow).performClick();
		waitRows("1004");
		connectivity(false);
		// Offline, each action is refused with the same dialog, and the list already shown stays
		// as it was.
		main.findViewById(R.id.main_overdues_icon).performClick();
		answerDialog(OFFLINE);
		search(main, "Diana");
		answerDialog(OFFLINE);
		main.findViewById(R.id.MenuTICKET_STATUS_6TableRow).performClick();
		answerDialog(OFFLINE);
		waitRows("1004");
	}

	@Test
	public void aTicketEditedOfflineIsMarkedAndHoldsTheListsBackUntilSynchronized() throws Exception {
		main = loginAs("suporte", "sup123");
		main.findViewById(R.id.MenuTICKET_STATUS_1TableRow).performClick();
		waitRows("1004");
		connectivity(false);
		row("1004").findViewById(R.id.main_rec_item_code).performClick();
		Ticket ticket = follow(main, Ticket.class);
		editAddInf(ticket, "Details", R.id.edit_text_description, "Leaking again");
		answerDialog(SYNC_INFO);
		ticket.findViewById(R.id.ticket_back_button).performClick();
		finishInto(main, ticket);
		destroy(ticket);
		resume(main);
		waitUntil("pending mark", () -> row("1004").findViewById(R.id.main_record_sync).getVisibility() == View.VISIBLE);
		row("1004").findViewById(R.id.main_record_sync).performClick();
		answerDialog(SYNC_INFO);
		// online again, the record still waits for its sync, which the server refuses ("Asset tag" is required)
		connectivity(true);
		// With a sync still pending, each action is refused with the pending dialog until the
		// refused sync turns into an error mark.
		main.findViewById(R.id.main_not_read_icon).performClick();
		answerDialog(PENDING);
		pull(main.mainRecordsListview);
		answerDialog(PENDING);
		search(main, "Diana");
		answerDialog(PENDING);
		waitUntil("error mark", () -> row("1004").findViewById(R.id.main_record_syncerror).getVisibility() == View.VISIBLE);
		row("1004").findViewById(R.id.main_record_syncerror).performClick();
		answerDialog("Synchronization error: Fill in \"Asset tag\"");
	}

	/** The user leaves the home (Back closes the app) before its tiles arrive: they are still kept for offline. */
	@Test
	public void tilesThatArriveAfterTheHomeClosedAreKeptForOffline() throws Exception {
		main = startMain();
		Login login = follow(main, Login.class);
		typeLogin(login, "suporte", "sup123");
		waitUntil("logged in", () -> login.isFinishing());
		// Adding the tile and closing Main both happen while holding the server state's lock. Any
		// server reply that takes the lock therefore waits until the home is gone.
		synchronized (server.getState()) {
			server.getState().data.getJSONArray("dashboard").put(new JSONObject().put("title", "Reports").put("type", "web").put("url", "/page/reports"));
			finishInto(main, login);
			main.onBackPressed();
			destroy(main);
		}
		waitUntil("the new tile kept", () -> {
			// The cached tiles are read back from the "listMosaic" file. Four entries, with the
			// new one last, show that the late reply was still saved.
			ArrayList<Mosaic> kept = (ArrayList<Mosaic>) Globals.readFile("listMosaic", app());
			return kept != null && kept.size() == 4 && kept.get(3).getTitle().equals("Reports");
		});
	}

	private View tile(String title) throws Exception {
		// Waits until the tile exists, then looks it up again for the caller.
		waitUntil(title, () -> item(main.findViewById(R.id.mosaic), title) != null);
		return item(main.findViewById(R.id.mosaic), title);
	}

	private WebViewActivity webPage(String title, String path) throws Exception {
		WebViewActivity page = follow(main, WebViewActivity.class);
		assertEquals(title, text(page, R.id.web_view_title_bar));
		assertEquals(url + path, shadowOf((WebView) page.findViewById(R.id.web_view_webview)).getLastLoadedUrl());
		return page;
	}

	private String title() {
		return text(main, R.id.main_title);
	}

	/** The list's rows: each record's id, after its group title when one shows. */
	private String rows() {
		StringBuilder sb = new StringBuilder();
		ListView list = main.mainRecordsListview.getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View id = list.getChildAt(i).findViewById(R.id.main_rec_item_code), group = list.getChildAt(i).findViewById(R.id.main_rec_group_title_text);
			// Children without a code view are skipped.
			if (id == null) continue;
			// Each entry is "group:id" when a group title is visible, otherwise just the id,
			// followed by a space. Example: "80020-310:1004 90619-900:1001".
			sb.append(group.getVisibility() == View.VISIBLE ? ((TextView) group).getText() + ":" : "").append(id.getTag(R.id.main_rec_id)).append(' ');
		}
		return sb.toString().trim();
	}

	private void waitRows(String expected) throws Exception {
		try {
			// If the wait times out, assertEquals fails again with the expected and actual rows,
			// giving a readable message.
			waitUntil(expected, () -> main.mainRecordsListview != null && expected.equals(rows()));
		} catch (AssertionError e) {
			assertEquals(expected, main.mainRecordsListview == null ? null : rows());
		}
	}

	private View row(String id) {
		// Unlike the row lookup in the status tests, this finds the row by its text, with the id
		// between newlines.
		return item(main.mainRecordsListview.getRefreshableView(), "\n" + id + "\n");
	}

	private PopupMenu sort(int option) {
		main.findViewById(R.id.main_sort_button_image).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's click listener is called directly with the item at the given index. The
		// popup is returned so its titles can be checked.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(option));
		return popup;
	}

	/** The finger pulls the view down from its top and lets go. */
	private static void pull(View v) {
		// Touch events with the same down time are sent 50 ms apart at x 100. The drag moves from
		// y 10 through 40 and 60 to 600 and is released there.
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		float[] ys = {10, 40, 60, 600, 600};
		for (int i = 0; i < actions.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
		}
		// Idling the main looper runs the work the gesture posted before the caller checks the
		// list.
		shadowOf(Looper.getMainLooper()).idle();
	}

}
