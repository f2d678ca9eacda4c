/*
 * Runs the ticket menu options that open further screens: follow-ups with type, dates, pictures
 * and audio, flows, task checks, suspension, check-lists and transfers. Each test opens a ticket
 * as tecnico, walks the child screens using follow to get the activity just started and finishInto
 * to return to its parent, and ends by reading the ticket's pages and the server's ticket and task
 * records. The camera, gallery and microphone are played by files the test writes and by the
 * Gallery provider, so the attachment test keeps an order: write the file, then deliver the
 * result.
 */
package br.com.brilabex.qualitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;


/** The ticket's actions that open screens (J32–J37, J39): from Main's list, the ticket's menu runs each against the stand-in server. */
public class TicketFollowUpTest extends AppTest {

	@Test
	public void followUpWithTypeDatesAndSolution() throws Exception {
		Ticket ticket = open(R.id.MenuTICKET_STATUS_1TableRow, "1001");
		TicketSetFollowUp fu = menu(ticket, R.id.MenuOption5005_TableRow, TicketSetFollowUp.class);
		// The type row opens the type list, which finishes back into the follow-up once a row is
		// picked.
		fu.findViewById(R.id.ticket_followup_type_row).performClick();
		TicketFlwUpTypeSelect type = follow(fu, TicketFlwUpTypeSelect.class);
		tapRow((ListView) type.findViewById(R.id.ticket_flwup_type_select_listview), "Service");
		finishInto(fu, type);
		fu.findViewById(R.id.ticket_followup_startdate_row).performClick();
		TicketSetFollowUpDates dates = follow(fu, TicketSetFollowUpDates.class);
		DatePicker picker = (DatePicker) dates.findViewById(R.id.ticket_followup_datepicker);
		// DatePicker months are zero-based, so 0 is January; the form later shows the date with
		// the day first.
		picker.updateDate(2025, 0, 2);
		// The same picker serves the end date once the end row is tapped, so this second update
		// sets the end.
		dates.findViewById(R.id.ticket_followup_enddate_row).performClick();
		picker.updateDate(2025, 0, 3);
		dates.findViewById(R.id.ticket_setfollowup_dates_done_button).performClick();
		finishInto(fu, dates);
		String desc = "Power supply replaced; the printer printed a test page in every colour and the customer signed the order.";
		((EditText) fu.findViewById(R.id.ticket_followup_description)).setText(desc);
		((CheckBox) fu.findViewById(R.id.idsolucao)).setChecked(true);
		String shown = screen(fu);
		// Read before Done, to show the chosen type and both dates appear on the form and are not
		// only sent.
		assertTrue(shown, shown.contains("Service") && shown.contains("02/01/2025") && shown.contains("03/01/2025"));
		fu.findViewById(R.id.ticket_setfollowup_done_button).performClick();
		finishInto(ticket, fu);
		ListView history = page(ticket, R.id.ticket_toolbar_flwup_item, R.id.ticket_flwup_fragment, "Power supply replaced");
		row(history, "Power supply replaced").findViewById(R.id.ticket_flwup_item).performClick();
		assertTrue(screen(follow(ticket, TicketFlwUpDescription.class)).contains(desc));
		JSONArray flwUp = server.getTicket("1001").getJSONArray("flwUp");
		// The newest follow-up is the last entry of the array.
		JSONObject f = flwUp.getJSONObject(flwUp.length() - 1);
		// Three fields are compared in one string; the duration must equal what the form
		// displayed, and the ticked solution box is sent as Y.
		assertEquals("2 Y " + text(fu, R.id.ticket_followup_duration), f.getString("flwUpTypeId") + " " + f.getString("idSolution") + " " + f.getString("duration"));
		assertTrue(f.toString(), f.getString("dtStart").startsWith("02/01/2025") && f.getString("dtEnd").startsWith("03/01/2025"));
	}

	@Test
	public void followUpWithPhotoGalleryPictureAndRecording() throws Exception {
		Ticket ticket = open(R.id.MenuTICKET_STATUS_2TableRow, "1002");
		TicketSetFollowUp fu = menu(ticket, R.id.MenuOption5005_TableRow, TicketSetFollowUp.class);
		// the camera app writes its picture where the app asks
		fu.findViewById(R.id.ticket_followup_photo_row).performClick();
		Intent camera = sent(fu, MediaStore.ACTION_IMAGE_CAPTURE);
		// The app's EXTRA_OUTPUT uri is where it expects the camera's picture, so an 800 by 600
		// JPEG is written there before the result is delivered.
		try (OutputStream out = fu.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Null data, as the camera returns when it has written to the output it was given.
		shadowOf(fu).receiveResult(camera, Activity.RESULT_OK, null);
		// A picture result opens the attachment's details, described here as Photo and private.
		describe(fu, "Photo", true);
		// the gallery hands back one of its pictures
		fu.findViewById(R.id.ticket_followup_photofiles_row).performClick();
		Intent pick = sent(fu, Intent.ACTION_PICK);
		// Set before the provider is registered, since query returns this file's path for any uri.
		Gallery.picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.png");
		Gallery.picture.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(Gallery.picture)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ShadowContentResolver.registerProviderInternal("media", new Gallery());
		shadowOf(fu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		describe(fu, "Document", false);
		// the microphone records into the file the recorder names, once the user allows it in the system's dialog
		fu.findViewById(R.id.ticket_followup_audio_row).performClick();
		AudioRecorder recorder = follow(fu, AudioRecorder.class);
		// Denied before Rec, so the recorder has to ask; allowPermissions then grants the request.
		shadowOf(app()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
		recorder.findViewById(R.id.audio_record_rec_button).performClick();
		allowPermissions(recorder);
		// Writes the recording into the path the recorder received as pathFileRec, in place of the
		// microphone.
		try (OutputStream out = new FileOutputStream(recorder.getIntent().getStringExtra("pathFileRec"))) {
			out.write("recorded voice".getBytes());
		}
		recorder.findViewById(R.id.audio_record_stop_button).performClick();
		// A resume between Stop and Done checks that the recording survives the screen going off
		// and on.
		resume(recorder); // the screen went off and on before Finish
		recorder.findViewById(R.id.audio_record_done_button).performClick();
		finishInto(fu, recorder);
		describe(fu, "Audio", false);
		fu.findViewById(R.id.ticket_setfollowup_done_button).performClick();
		finishInto(ticket, fu);
		page(ticket, R.id.ticket_toolbar_att_item, R.id.ticket_att_fragment, "T1002-Att005.m4a");
		JSONArray att = server.getTicket("1002").getJSONArray("att");
		String held = "";
		// Skips the ticket's first two attachments; the new ones follow as 003 to 005, each with
		// its source's extension, and idPrivate is 1 only for the photo described as private.
		for (int i = 2; i < att.length(); i++)
			held += att.getJSONObject(i).getString("attName") + " " + att.getJSONObject(i).getString("attClassId") + " " + att.getJSONObject(i).getString("idPrivate") + "\n";
		assertEquals("T1002-Att003.jpg 1 1\nT1002-Att004.png 2 0\nT1002-Att005.m4a 3 0\n", held);
	}

	@Test
	public void followUpWithNothingFocusesTheDescriptionAndSendsNothing() throws Exception {
		Ticket ticket = open(R.id.MenuTICKET_STATUS_1TableRow, "1001");
		TicketSetFollowUp fu = menu(ticket, R.id.MenuOption5005_TableRow, TicketSetFollowUp.class);
		EditText description = (EditText) fu.findViewById(R.id.ticket_followup_description);
		fu.findViewById(R.id.ticket_setfollowup_done_button).performClick();
		// Lets the focus request that Done posted run before focus is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(description.isFocused());
		assertFalse(fu.isFinishing());
		// typed, it is sent alone: the empty one never was
		description.setText("Checked the outlet");
		fu.findViewById(R.id.ticket_setfollowup_done_button).performClick();
		finishInto(ticket, fu);
		JSONArray flwUp = server.getTicket("1001").getJSONArray("flwUp");
		// Exactly one follow-up proves the empty attempt sent nothing.
		assertEquals(1, flwUp.length());
		assertEquals("Checked the outlet", flwUp.getJSONObject(0).getString("flwUpDesc"));
	}

	@Test
	public void flowMovesTheTicketToTheStage() throws Exception {
		Ticket ticket = open(R.id.MenuTICKET_STATUS_1TableRow, "1001");
		ticket.findViewById(R.id.ticket_menu).performClick();
		// Flow stages are rows of a list inside the menu, picked by their text.
		row((ListView) ticket.findViewById(R.id.MenuOptionFlowList), "Diagnosis").findViewById(R.id.MenuOptionFlowItem_Row).performClick();
		answerDialog("CONFIRM FLOW?", DialogInterface.BUTTON_POSITIVE);
		waitUntil("in execution", () -> text(ticket, R.id.ticket_status_text).equals("In execution"));
		// The server moves both the stage and the status.
		assertEquals("2 execution", server.getTicket("1001").getString("stageId") + " " + server.getTicket("1001").getString("status"));
	}

	@Test
	public void tasksAreCheckedAndUnchecked() throws Exception {
		Ticket ticket = open(R.id.MenuTICKET_STATUS_2TableRow, "1002");
		TicketUpdateTicketTask tasks = menu(ticket, R.id.MenuOption5007_TableRow, TicketUpdateTicketTask.class);
		// Tapping the icon, not the row, opens the task's description; cancelling it changes
		// nothing.
		row((ListView) tasks.findViewById(R.id.ticket_update_ticket_task_listview), "Order the new screen").findViewById(R.id.ticket_update_ticket_task_item_icon).performClick();
		TicketUpdateTicketTaskItemDesc desc = follow(tasks, TicketUpdateTicketTaskItemDesc.class);
		assertTrue(screen(desc).contains("Order the new screen"));
		desc.findViewById(R.id.ticket_update_ticket_task_item_desc_cancel_button).performClick();
		finishInto(tasks, desc);
		// Tapping the row toggles its check; only this task changes before OK.
		tapRow((ListView) tasks.findViewById(R.id.ticket_update_ticket_task_listview), "Collect the notebook");
		tasks.findViewById(R.id.ticket_update_ticket_task_ok_button).performClick();
		finishInto(ticket, tasks);
		assertEquals("executed pending", server.getTask("501").getString("status") + " " + server.getTask("502").getString("status"));
		// Opening the screen again reloads the checks, so the states shown come from the saved
		// data.
		tasks = menu(ticket, R.id.MenuOption5007_TableRow, TicketUpdateTicketTask.class);
		ListView list = (ListView) tasks.findViewById(R.id.ticket_update_ticket_task_listview);
		assertTrue(((CheckedTextView) row(list, "Collect the notebook").findViewById(R.id.ticket_update_ticket_task_item_check)).isChecked());
		assertFalse(((CheckedTextView) row(list, "Order the new screen").findViewById(R.id.ticket_update_ticket_task_item_check)).isChecked());
	}

	@Test
	public void suspendWithTheReasonPicked() throws Exception {
		Ticket ticket = open(R.id.MenuTICKET_STATUS_1TableRow, "1001");
		SuspReasonSelect reasons = menu(ticket, R.id.MenuOption5008_TableRow, SuspReasonSelect.class);
		// Picking a reason both closes the list and suspends the ticket.
		tapRow((ListView) reasons.findViewById(R.id.susp_reason_select_listview), "Waiting for parts");
		finishInto(ticket, reasons);
		waitUntil("suspended", () -> text(ticket, R.id.ticket_status_text).equals("Suspended"));
		assertEquals("suspended 2", server.getTicket("1001").getString("status") + " " + server.getTicket("1001").getString("suspReasonId"));
	}

	@Test
	public void checkListFoundFilledAndSaved() throws Exception {
		Ticket ticket = open(R.id.MenuTICKET_STATUS_2TableRow, "1002");
		TicketCkl ckl = menu(ticket, R.id.MenuOption5009_TableRow, TicketCkl.class);
		EditText filter = (EditText) ckl.findViewById(R.id.ticket_ckl_filter);
		filter.setText("in");
		// The search starts from the keyboard's search action, not from typing; the filter in
		// matches two lists.
		filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView lists = (ListView) ckl.findViewById(R.id.ticket_ckl_listview);
		waitUntil("check-lists found", () -> lists.getAdapter().getCount() == 2);
		tapRow((ListView) ckl.findViewById(R.id.ticket_ckl_listview), "Installation");
		TicketCklFill fill = follow(ckl, TicketCklFill.class);
		ListView items = (ListView) fill.findViewById(R.id.ticket_ckl_fill_listview);
		// The fill screen sets its adapter only once the items have loaded.
		waitUntil("items loaded", () -> items.getAdapter() != null);
		row(items, "Cable tested").findViewById(R.id.ticket_ckl_item_row).performClick();
		TicketCklFillSelect select = follow(fill, TicketCklFillSelect.class);
		tapRow((ListView) select.findViewById(R.id.ticket_ckl_fill_select_listview), "No");
		finishInto(fill, select);
		row(items, "Seal number").findViewById(R.id.ticket_ckl_item_row).performClick();
		TicketCklFillEdit edit = follow(fill, TicketCklFillEdit.class);
		((EditText) edit.findViewById(R.id.edit_text_normal)).setText("S-77");
		edit.findViewById(R.id.ticket_ckl_fill_edit_ok_button).performClick();
		finishInto(fill, edit);
		// An edited answer shows in its row as the item's name and value on two lines.
		assertTrue(rows(items).contains("Seal number\nS-77"));
		fill.findViewById(R.id.ticket_ckl_fill_done_button).performClick();
		finishInto(ckl, fill);
		// Done closes the fill screen and then the check-list screen, in that order.
		finishInto(ticket, ckl);
		page(ticket, R.id.ticket_toolbar_flwup_item, R.id.ticket_flwup_fragment, "Check-list filled in: Installation");
		JSONObject held = server.getTicket("1002").getJSONObject("ckl").getJSONObject("1");
		// Answers are keyed by item number; key 2 is not edited by this test, while 1 and 5 hold
		// the picked and typed values.
		assertEquals("No 220 S-77", held.getString("1") + " " + held.getString("2") + " " + held.getString("5"));
	}

	@Test
	public void transferToATeam() throws Exception {
		Ticket ticket = open(R.id.MenuTICKET_STATUS_1TableRow, "1001");
		SearchTransfer search = menu(ticket, R.id.MenuOption5011_TableRow, SearchTransfer.class);
		ListView found = (ListView) search.findViewById(R.id.search_transfer_listview);
		// Users are listed first; the teams button switches the same list to teams.
		waitUntil("users listed", () -> rows(found).contains("Sara Suporte"));
		search.findViewById(R.id.search_transfer_teams_button).performClick();
		waitUntil("teams listed", () -> rows(found).contains("Service desk"));
		tapRow((ListView) search.findViewById(R.id.search_transfer_listview), "Service desk");
		finishInto(ticket, search);
		page(ticket, R.id.ticket_toolbar_flwup_item, R.id.ticket_flwup_fragment, "transferred to Service desk");
		// Transferring to a team leaves the ticket with user id 0 and team id 2.
		assertEquals("0 2", server.getTicket("1001").getString("userId") + " " + server.getTicket("1001").getString("teamId"));
	}

	// helpers

	/** tecnico logs in to company 1, opens the status list from the side menu and taps the ticket there. */
	private Ticket open(int statusRow, String ticketId) throws Exception {
		// Picks the company entry for tecnico; the id is wrapped in newlines so it matches a whole
		// line of the row.
		Main main = loginPicking("tecnico", "tec123", "Brilabex Services");
		return openTicket(main, statusList(main, statusRow), "\n" + ticketId + "\n");
	}

	/** Opens the ticket's menu, taps the option and returns the screen it opens. */
	private <T extends Activity> T menu(Ticket ticket, int option, Class<T> screen) throws Exception {
		// Option rows are reachable only through the open menu.
		ticket.findViewById(R.id.ticket_menu).performClick();
		ticket.findViewById(option).performClick();
		return follow(ticket, screen);
	}

	/** On an attachment's details: picks the classification, sets the private flag, taps Done. */
	private void describe(TicketSetFollowUp fu, String attClass, boolean isPrivate) throws Exception {
		// The follow-up opens the attachment's details after each file arrives, so this is the
		// next screen started.
		TicketSetFollowUpAttInfo info = follow(fu, TicketSetFollowUpAttInfo.class);
		info.findViewById(R.id.ticket_setfollowup_attinfo_class_row).performClick();
		TicketFlwUpAttClassSelect classes = follow(info, TicketFlwUpAttClassSelect.class);
		tapRow((ListView) classes.findViewById(R.id.ticket_flwup_attclass_select_listview), attClass);
		finishInto(info, classes);
		((CheckBox) info.findViewById(R.id.ticket_setfollowup_attinfo_private)).setChecked(isPrivate);
		info.findViewById(R.id.ticket_setfollowup_attinfo_done_button).performClick();
		finishInto(fu, info);
	}

	/** Shows the ticket's page and waits until its list shows the text. */
	private ListView page(Ticket ticket, int toolbarItem, int page, String text) throws Exception {
		ticket.findViewById(toolbarItem).performClick();
		// Each page fragment holds its own ticket_list_listview, so the lookup starts from the
		// page.
		ListView list = (ListView) ticket.findViewById(page).findViewById(R.id.ticket_list_listview);
		waitUntil(text, () -> rows(list).contains(text));
		return list;
	}

	/** The intent that the activity sent to another app (camera, gallery). */
	private static Intent sent(Activity a, String action) throws Exception {
		// A one-slot array lets the lambda hand the found intent back out.
		final Intent[] found = new Intent[1];
		waitUntil(action, () -> {
			// Drains started intents in order: those with another action are consumed and dropped,
			// and the first match ends the wait.
			while ((found[0] = shadowOf(a).getNextStartedActivity()) != null) {
				if (action.equals(found[0].getAction())) return true;
			}
			return false;
		});
		return found[0];
	}

	/** The texts of every row of the list, as its adapter draws them. */
	private static String rows(ListView list) {
		String all = "";
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			all += texts(list.getAdapter().getView(i, null, list));
		return all;
	}

	/** The device's gallery: the one picture it holds. */
	public static class Gallery extends ContentProvider {
		static File picture;

		@Override
		public boolean onCreate() {
			// Returning true tells the platform the provider loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any query, whatever its uri or selection, returns one row with the picture's file
			// path in the DATA column.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {picture.getAbsolutePath()});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Always PNG, matching the picture the test writes.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Insert, delete and update change nothing; the test only reads from this gallery.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
