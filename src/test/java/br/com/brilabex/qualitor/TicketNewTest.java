/*
 * Drives the new-ticket screen end to end against the test server. A helper logs in, opens the
 * screen from the dashboard, fills the title and description, then picks a template and waits for
 * its additional information. Each step hands over to a child activity through follow and comes
 * back through finishInto, so the calls must come in that order. Results are checked twice: in the
 * app's cached records (Globals.loadedRecords) and in the server's own ticket data.
 */
package br.com.brilabex.qualitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.Mosaic;
import br.com.brilabex.qualitor.helpers.ProfileEntity;

/** Create a ticket from a template (J52), with its attachments (J33). */
public class TicketNewTest extends AppTest {
	/**
	 * The app's own message for a missing field; finish expects the dialog to show exactly this
	 * text.
	 */
	private static final String DUMB = "Please fill in the required fields";

	@Test
	public void technicianCreatesTicketWithInfoAndTwoAttachments() throws Exception {
		TicketNew nt = openNewTicket(loginTechnician());
		type(nt, "Monitor flickers", "The monitor of desk 12 flickers.");
		chooseTemplate(nt);
		// Picking the first search result sets the requester that the form then shows in its user
		// row.
		nt.findViewById(R.id.ticket_new_user_row).performClick();
		SearchContact search = follow(nt, SearchContact.class);
		((EditText) search.findViewById(R.id.search_contact_textbox)).setText("Carlos");
		search.findViewById(R.id.search_contact_button).performClick();
		pick(search, R.id.search_contact_listview, 0);
		finishInto(nt, search);
		assertEquals("Carlos Lima", text(nt, R.id.ticket_new_user));

		// Positions in the information list follow the template's order. Positions 0, 2 and 4 are
		// the ones checked on the server under addInf ids 1, 3 and 5.
		TicketNewAddInfEdit edit = openInfo(nt, 0, TicketNewAddInfEdit.class); // Asset tag
		((EditText) edit.findViewById(R.id.edit_text_normal)).setText("MON-77");
		edit.findViewById(R.id.ticket_addinf_edit_ok_button).performClick();
		finishInto(nt, edit);
		tapInfo(nt, 2); // Purchase date
		// The date picker lives in a DialogFragment, so pending transactions must run before it
		// can be found by its tag.
		nt.getSupportFragmentManager().executePendingTransactions();
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) nt.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		// DatePicker months are zero-based, so month 0 is January; the server later holds the
		// value in day/month/year form.
		date.updateDate(2024, 0, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the OK button posts to the main looper, so the chosen date reaches the
		// list before the next tap.
		shadowOf(Looper.getMainLooper()).idle();
		TicketNewAddInfSelect select = openInfo(nt, 4, TicketNewAddInfSelect.class); // Location
		pick(select, R.id.ticket_addinf_select_listview, 1);
		finishInto(nt, select);

		// the camera writes its picture where the app asked, and answers OK
		nt.findViewById(R.id.ticket_new_photo_row).performClick();
		// No camera app runs under the test, so the started intent is taken and answered here; its
		// EXTRA_OUTPUT Uri is where the app expects the picture.
		Intent camera = shadowOf(nt).getNextStartedActivityForResult().intent;
		try (OutputStream out = nt.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			// A real 800 by 600 JPEG gives the attachment a non-empty body; the server's
			// setAttachment refuses an empty file.
			ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", out);
		}
		shadowOf(nt).receiveResult(camera, Activity.RESULT_OK, null);
		// Each captured file opens the attachment-info screen, which must be closed with done
		// before the next attachment starts.
		attachInfoDone(nt);
		// the microphone records into the file the recorder was given
		nt.findViewById(R.id.ticket_new_audio_row).performClick();
		AudioRecorder rec = follow(nt, AudioRecorder.class);
		rec.findViewById(R.id.audio_record_rec_button).performClick();
		// The recorder's path extra names the file the app will upload, so the bytes written there
		// become the audio attachment's content.
		try (OutputStream out = new FileOutputStream(rec.getIntent().getStringExtra("pathFileRec"))) {
			out.write("recorded voice".getBytes());
		}
		rec.findViewById(R.id.audio_record_stop_button).performClick();
		rec.findViewById(R.id.audio_record_done_button).performClick();
		finishInto(nt, rec);
		attachInfoDone(nt);

		nt.findViewById(R.id.ticket_new_done_button).performClick();
		// The screen finishing shows that the server accepted the ticket.
		waitUntil("the ticket sent", () -> nt.isFinishing());
		// The expected number follows from addTicket, which gives a new ticket the highest
		// existing ticketId plus one.
		assertEquals("T1011", Globals.loadedRecords.getJSONObject(0).getString("itemCode"));
		// A separate loadRecords call with the app's own session checks that the server lists the
		// ticket under status 2001.
		JSONObject listed = server.call(new JSONObject().put("method", "loadRecords").put("hashLogin", Globals.globalHash).put("statusId", 2001));
		assertTrue(listed.toString(), listed.getJSONArray("data").toString().contains("\"T1011\""));
		JSONObject t = server.getTicket("1011");
		// 101 is the id of the contact picked as requester, and 1 is the first template. For a
		// technician, addTicket takes the contactId from the request.
		assertEquals("Monitor flickers|101|1", t.getString("title") + "|" + t.getInt("contactId") + "|" + t.getString("templateId"));
		JSONObject inf = t.getJSONObject("addInf");
		assertEquals("MON-77|15/01/2024|Branch", inf.getJSONArray("1").getJSONObject(0).getString("value") + "|"
				+ inf.getJSONArray("3").getJSONObject(0).getString("value") + "|" + inf.getJSONArray("5").getJSONObject(0).getString("value"));
		// The names and MIME types come from the app. setAttachment stores fileName and mimeType
		// as sent and numbers attId from 1 in order of arrival.
		JSONArray att = t.getJSONArray("att");
		assertEquals(2, att.length());
		assertEquals("T1011-Att001.jpg image/jpeg", att.getJSONObject(0).getString("attName") + " " + att.getJSONObject(0).getString("mimeType"));
		assertEquals("T1011-Att002.m4a audio/mpeg", att.getJSONObject(1).getString("attName") + " " + att.getJSONObject(1).getString("mimeType"));
	}

	@Test
	public void finishWantsTitleDescriptionTemplateAndForTechnicianRequester() throws Exception {
		TicketNew nt = openNewTicket(loginTechnician());
		View title = nt.findViewById(R.id.ticket_new_title), desc = nt.findViewById(R.id.ticket_new_description);
		// With both fields empty, the title gets the focus first. Each later finish fills one more
		// field and checks the next requirement.
		finish(nt, DUMB);
		assertTrue(title.isFocused());
		type(nt, "Monitor flickers", "");
		finish(nt, DUMB);
		assertTrue(desc.isFocused());
		type(nt, "Monitor flickers", "It flickers.");
		finish(nt, DUMB);
		// Even with a template, a technician without a requester is still stopped by the same
		// app-side message. No ticket 1011 is created, and the screen stays open.
		chooseTemplate(nt);
		finish(nt, DUMB);
		assertNull(server.getTicket("1011"));
		assertFalse(nt.isFinishing());
	}

	@Test
	public void serverRefusingTheTicketShowsItsMessage() throws Exception {
		TicketNew nt = openNewTicket(loginAs("bruno", "bru123"));
		type(nt, "Link slow", "The link is slow.");
		chooseTemplate(nt);
		// The server answers on its own thread inside a lock on this state (Dispatcher.handle), so
		// the test changes the state under the same lock.
		synchronized (server.getState()) {
			// With no templates left, addTicket finds no template and answers "Choose the
			// template", which the app must show as is.
			server.getState().data.put("templates", new JSONArray()); // withdrawn on the server meanwhile
		}
		finish(nt, "Choose the template");
		assertNull(server.getTicket("1011"));
		assertFalse(Globals.loadedRecords.toString().contains("T1011"));
		assertFalse(nt.isFinishing());
	}

	/** The technician model comes from the connection profile, saved earlier and chosen at login. */
	private Main loginTechnician() throws Exception {
		// ModelId 1 is the technician model in the server's login, which refuses a user whose
		// model differs from the one asked for. The profile is saved and selected before logging
		// in.
		ProfileEntity p = new ProfileEntity();
		p.LocalId = "1";
		p.ProfileName = "Stand-in";
		p.ProfileURL = url;
		p.ModelId = "1";
		p.CompanyId = "1";
		Globals.profiles.Profiles.add(p);
		app().saveProfiles();
		Globals.profileLocalId = "1";
		return loginAs("suporte", "sup123");
	}

	/** Taps the dashboard's "form" tile. */
	private TicketNew openNewTicket(Main main) throws Exception {
		// The wait makes sure the adapter has rows. Then every tile whose type contains "form" is
		// clicked through a freshly built row view.
		ListView tiles = (ListView) main.findViewById(R.id.mosaic);
		waitUntil("tiles", () -> tiles.getAdapter() != null && tiles.getAdapter().getCount() > 0);
		for (int i = 0; i < tiles.getAdapter().getCount(); i++)
			if (((Mosaic) tiles.getAdapter().getItem(i)).getType().contains("form"))
				tiles.getAdapter().getView(i, null, tiles).performClick();
		return follow(main, TicketNew.class);
	}

	private static void type(TicketNew nt, String title, String desc) {
		((EditText) nt.findViewById(R.id.ticket_new_title)).setText(title);
		((EditText) nt.findViewById(R.id.ticket_new_description)).setText(desc);
	}

	/** Picks the first template and waits for its additional information. */
	private void chooseTemplate(TicketNew nt) throws Exception {
		nt.findViewById(R.id.ticket_new_template_row).performClick();
		TemplateSelect ts = follow(nt, TemplateSelect.class);
		pick(ts, R.id.template_select_listview, 0);
		finishInto(nt, ts);
		// addInfEditing turns true once the template's fields have loaded; the information rows
		// tapped later depend on them.
		waitUntil("the template's information", () -> Globals.addInfEditing);
	}

	private static void tapInfo(TicketNew nt, int position) {
		ListView infos = (ListView) nt.findViewById(R.id.ticket_new_addinf_list);
		// getView without a recycled view builds a new row. Clicking its options view opens the
		// editor for that position, and the idle lets the posted start run.
		infos.getAdapter().getView(position, null, infos).findViewById(R.id.ticket_addinf_hasoptions).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T openInfo(TicketNew nt, int position, Class<T> cls) throws Exception {
		tapInfo(nt, position);
		return follow(nt, cls);
	}

	private void attachInfoDone(TicketNew nt) throws Exception {
		TicketSetFollowUpAttInfo info = follow(nt, TicketSetFollowUpAttInfo.class);
		info.findViewById(R.id.ticket_setfollowup_attinfo_done_button).performClick();
		finishInto(nt, info);
	}

	private static void finish(TicketNew nt, String message) throws Exception {
		// Presses done and expects a dialog with the given message, which it answers.
		nt.findViewById(R.id.ticket_new_done_button).performClick();
		answerDialog(message);
	}
}
