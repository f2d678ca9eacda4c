/*
 * Robolectric tests that drive the login and session flows from the Main screen: logging in,
 * resuming a saved session, picking a company or customer, changing the password, logging out,
 * offline login and managing saved profiles. Each test starts an activity, follows the activities
 * it opens and returns results to their callers, then checks both the screens and two kinds of
 * shared state. One is the static fields of Globals, which every activity reads and writes. The
 * other is the test server's state, whose data is edited only while its lock is held. Helpers at
 * the end wait for the home screen, find menu rows, type into fields and build and save profiles.
 * A shadow location service can be plugged in to refuse locations when permission is missing.
 */
package br.com.brilabex.qualitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPopupMenu;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.ProfileEntity;

/** The Login screen and the session jobs (J1–J13). */
public class LoginTest extends AppTest {

	@Test
	public void withNothingSavedMainOpensLogin() throws Exception {
		// With no saved session, Main is expected to open the Login screen on its own, and the
		// user field starts empty.
		Main main = startMain();
		Login login = follow(main, Login.class);
		String shown = screen(login);
		assertTrue(shown, shown.contains("Login"));
		assertEquals("", ((android.widget.EditText) login.findViewById(R.id.login_user)).getText().toString());
	}

	@Test
	public void logIn() throws Exception {
		// A successful login leaves a non-empty session hash, and the server's session records the
		// user id 2.
		Main main = loginAs("suporte", "sup123");
		assertTrue(Globals.globalHash.length() > 0);
		assertEquals("2", session().get("userId").toString());
		// menuRow waits for the Logout row and asserts it is visible, which shows that the home
		// menu was built.
		menuRow(main, R.id.MenuLogoutLabelTableRow);
	}

	/** J1: a new start with the saved prefs logs in again without the Login screen. */
	@Test
	public void resumeSavedSessionAtStartUp() throws Exception {
		// The first login leaves the saved preferences in place, and the resume is expected to
		// open a second server session with a new hash.
		loginAs("suporte", "sup123");
		String first = Globals.globalHash;
		app().setDefaultValuesForLogin();
		Main main = startMain();
		home(main);
		assertFalse(first.equals(Globals.globalHash));
		// Two sessions prove the resume logged in again rather than reusing the first hash. The
		// loop below drains every activity Main started and checks that none of them was Login.
		assertEquals(2, server.getState().sessions.size());
		Intent started;
		while ((started = shadowOf(main).getNextStartedActivity()) != null) assertFalse(started.getComponent().getClassName().endsWith("Login"));
	}

	/** J3: Login answers 1001, the user picks the second company, and Login logs in with it. */
	@Test
	public void pickCompanyAtLogin() throws Exception {
		Main main = startMain();
		Login login = follow(main, Login.class);
		// This login is expected to answer that a company must be chosen, so Login opens
		// ChangeCompany instead of finishing.
		typeLogin(login, "tecnico", "tec123");
		ChangeCompany pick = follow(login, ChangeCompany.class);
		// Position 1 is the second row. The assertions expect it to carry company id 2, which the
		// server session then records.
		pick(pick, R.id.change_company_listview, 1);
		// Each result flows back one level: the picker returns to Login, then Login returns to
		// Main, before the home screen appears.
		finishInto(login, pick);
		finishInto(main, login);
		home(main);
		assertEquals("Brilabex Systems", Globals.globalCompanyName);
		assertEquals("2", session().getString("companyId"));
	}

	/** J4: Login answers 1004, the user picks the second customer. */
	@Test
	public void pickCustomerAtLogin() throws Exception {
		Main main = startMain();
		Login login = follow(main, Login.class);
		// This user has to choose a customer, so Login opens ChangeCustomer, and the second row is
		// expected to be customer 11.
		typeLogin(login, "ana", "ana123");
		ChangeCustomer pick = follow(login, ChangeCustomer.class);
		pick(pick, R.id.change_customer_listview, 1);
		finishInto(login, pick);
		finishInto(main, login);
		home(main);
		assertEquals("Globex S.A.", Globals.globalCustomerName);
		assertEquals("11", session().getString("customerId"));
	}

	/** J5: a technician switches company from the side menu and is logged in again. */
	@Test
	public void switchCompanyFromMenu() throws Exception {
		// The saved profile is for a technician with company 1 and no customer. Being first, it is
		// the profile in use.
		saveProfiles(profile("1", "Tech", "1", "tecnico", "1", ""));
		Main main = loginAs("tecnico", "tec123");
		assertEquals("1", session().getString("companyId"));
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		menuRow(main, R.id.MenuCompaniesLabelTableRow).performClick();
		ChangeCompany pick = follow(main, ChangeCompany.class);
		// The list marks the company of the current session as checked before anything is picked.
		View current = row((ListView) pick.findViewById(R.id.change_company_listview), "Brilabex Services");
		assertTrue(((CheckedTextView) current.findViewById(R.id.change_company_item_check)).isChecked());
		pick(pick, R.id.change_company_listview, 1);
		finishInto(main, pick);
		// The new login after the switch runs in the background, so the test polls until the
		// company name changes.
		waitUntil("logged in with company 2", () -> "Brilabex Systems".equals(Globals.globalCompanyName));
		assertEquals("2", session().getString("companyId"));
	}

	/** J6: switch customer (no menu row reaches Main.changeCustomerView, so it is called as the menu would). */
	@Test
	public void switchCustomer() throws Exception {
		// The saved profile is for a user with no company and customer 10.
		saveProfiles(profile("1", "User", "2", "ana", "", "10"));
		Main main = loginAs("ana", "ana123");
		assertEquals("Acme Ltd", Globals.globalCustomerName);
		// while a record waits to sync, the customer stays
		statusList(main, R.id.MenuTICKET_STATUS_1TableRow);
		waitUntil("records cached", () -> Globals.loadedRecords.length() > 0);
		JSONObject pending = Globals.loadedRecords.getJSONObject(0).getJSONArray("ticket").getJSONObject(0).put("_pendingSync", "true");
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		main.changeCustomerView();
		ChangeCustomer pick = follow(main, ChangeCustomer.class);
		View current = row((ListView) pick.findViewById(R.id.change_customer_listview), "Acme Ltd");
		assertTrue(((CheckedTextView) current.findViewById(R.id.change_customer_item_check)).isChecked());
		pick(pick, R.id.change_customer_listview, 1);
		finishInto(main, pick);
		// While a record is pending, the switch is refused with this dialog, so the pending flag
		// and customer 10 both stay.
		answerDialog("There are records waiting to be synchronized. Please wait before continuing.");
		assertTrue(Globals.hasLoadedRecordsToSync());
		assertEquals("10", session().getString("customerId"));
		// Clearing the flag on the same cached object lets the second attempt go through to
		// customer 11.
		pending.remove("_pendingSync");
		main.changeCustomerView();
		pick = follow(main, ChangeCustomer.class);
		pick(pick, R.id.change_customer_listview, 1);
		finishInto(main, pick);
		waitUntil("logged in with customer 11", () -> "Globex S.A.".equals(Globals.globalCustomerName));
		assertEquals("11", session().getString("customerId"));
	}

	/** J7 from the menu, with the new password first typed twice differently. */
	@Test
	public void changePassword() throws Exception {
		Main main = loginAs("suporte", "sup123");
		menuRow(main, R.id.MenuPwdLabelTableRow).performClick();
		Password password = follow(main, Password.class);
		// With a confirmation that does not match, both new-password fields are cleared and the
		// server keeps the old password.
		typePasswords(password, "sup123", "new1", "new2");
		answerDialog("The new password and its confirmation do not match");
		assertEquals("", text(password, R.id.newPasswordText) + text(password, R.id.confirmPasswordText));
		assertEquals("sup123", server.getUser("suporte").getString("password"));
		// A matching pair changes the password on the server and in Globals, and closes the
		// screen.
		typePasswords(password, "sup123", "new1", "new1");
		answerDialog("Password changed");
		assertTrue(password.isFinishing());
		assertEquals("new1", server.getUser("suporte").getString("password"));
		assertEquals("new1", Globals.globalLoginPwd);
	}

	/** J7 when the server demands it: Login opens Password without its back button, then Main shows the home. */
	@Test
	public void changePasswordWhenServerDemandsIt() throws Exception {
		synchronized (server.getState()) {
			// The server is told to demand a password change from this user on the next login.
			server.getState().find("users", "login", "bruno").put("changePassword", 1);
		}
		Main main = startMain();
		Login login = follow(main, Login.class);
		typeLogin(login, "bruno", "bru123");
		Password password = follow(login, Password.class);
		// The forced change hides the back button. The system back still returns to Login, which
		// stays open, while the server keeps demanding the change.
		assertEquals(View.GONE, password.findViewById(R.id.password_back_button).getVisibility());
		password.onBackPressed();
		finishInto(login, password);
		assertFalse(login.isFinishing());
		assertEquals(1, server.getUser("bruno").getInt("changePassword"));
		// Pressing the login button again is expected to open Password once more, because the
		// demand is still set.
		login.findViewById(R.id.login_button).performClick();
		password = follow(login, Password.class);
		typePasswords(password, "bru123", "bru456", "bru456");
		answerDialog("Password changed");
		finishInto(login, password);
		finishInto(main, login);
		home(main);
		assertEquals("bru456", server.getUser("bruno").getString("password"));
		// After the change, the server clears its demand and the new password is stored.
		assertEquals(0, server.getUser("bruno").getInt("changePassword"));
	}

	/** J8: Exit ends the session and shows the Login screen with the last user; the server's URL stays, as this server allows no change. */
	@Test
	public void logOut() throws Exception {
		synchronized (server.getState()) {
			// With URL changes turned off on the server, Login after logout keeps the server field
			// disabled and hides the button that would unlock it.
			server.getState().data.getJSONObject("settings").put("changeURL", false);
		}
		Main main = loginAs("suporte", "sup123");
		menuRow(main, R.id.MenuLogoutLabelTableRow).performClick();
		Login login = follow(main, Login.class);
		// Logout empties the session hash and keeps only the last user name on the Login screen.
		assertEquals("", Globals.globalHash);
		assertEquals("suporte", text(login, R.id.login_user));
		assertEquals("", text(login, R.id.login_password));
		assertFalse(login.findViewById(R.id.login_server).isEnabled());
		assertEquals(View.GONE, login.findViewById(R.id.login_change_server).getVisibility());
	}

	/** J2: another user's login discards the records waiting to sync only when the user agrees. */
	@Test
	public void anotherUserDiscardsPendingRecordsOnlyWhenConfirmed() throws Exception {
		Main main = loginAs("suporte", "sup123");
		statusList(main, R.id.MenuTICKET_STATUS_1TableRow);
		waitUntil("records cached", () -> Globals.loadedRecords.length() > 0);
		// as an offline edit of the additional information leaves it
		Globals.loadedRecords.getJSONObject(0).getJSONArray("ticket").getJSONObject(0).put("_pendingSync", "true");
		menuRow(main, R.id.MenuLogoutLabelTableRow).performClick();
		Login login = follow(main, Login.class);
		typeLogin(login, "bruno", "bru123");
		// Declining with the negative button cancels this login: no session hash is set and the
		// pending record is kept.
		answerDialog("There is unsynchronized data from another user. Discard it and continue?", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", Globals.globalHash);
		assertTrue(Globals.hasLoadedRecordsToSync());
		login.findViewById(R.id.login_button).performClick();
		// Trying again and accepting discards the pending records and completes the login as the
		// new user.
		answerDialog("There is unsynchronized data from another user. Discard it and continue?");
		finishInto(main, login);
		home(main);
		assertFalse(Globals.hasLoadedRecordsToSync());
		assertEquals("bruno", Globals.globalLoginName);
	}

	/** J9 */
	@Test
	public void about() throws Exception {
		Main main = loginAs("suporte", "sup123");
		menuRow(main, R.id.MenuAboutLabelTableRow).performClick();
		String shown = screen(follow(main, About.class));
		// The About screen is expected to show the version, the server URL, the user's full name
		// and login, and the company name.
		for (String s : new String[] {"8.20 (stand-in)", url, "Sara Suporte", "suporte", "Brilabex Services"}) assertTrue(shown, shown.contains(s));
	}

	/** J10: a profile link adds the profile; the user picks it and Login shows it. */
	@Test
	public void importProfileFromLink() throws Exception {
		// The profile is JSON with a user name, a language and one profile that points at the test
		// server. It is encoded in standard padded Base64 and placed as the last segment of the
		// link's path.
		String json = "{\"username\":\"ana\",\"languageId\":\"1\",\"profile\":[{\"profileURL\":\"" + url + "\",\"profileId\":\"2\"}]}";
		Uri link = Uri.parse("http://vendor.example/profile/" + java.util.Base64.getEncoder().encodeToString(json.getBytes("UTF-8")));
		// The manifest is expected to route this link to Main, while pages on the server's own URL
		// resolve to no activity at all.
		assertEquals(Main.class.getName(), app().getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, link), 0).activityInfo.name);
		assertTrue(app().getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(url + "/page/news")), 0).isEmpty());
		Main main = launch(Main.class, new Intent(Intent.ACTION_VIEW, link, app(), Main.class));
		// Main asks whether to add the profile. Accepting adds it and opens ProfileList.
		answerDialog("Do you want to add a new profile?");
		ProfileList list = follow(main, ProfileList.class);
		View row = row(list, 0);
		assertTrue(texts(row), texts(row).contains("Qualitor stand-in (user)"));
		row.performClick();
		finishInto(main, list);
		Login login = follow(main, Login.class);
		// The chosen profile fills the profile name, user and server on Login and loads the texts
		// for language 1.
		assertEquals("Qualitor stand-in (user)", text(login, R.id.login_profile));
		assertEquals("ana", text(login, R.id.login_user));
		assertEquals(url, text(login, R.id.login_server));
		assertEquals("YES", Globals.languageDic.get("YesLabel"));
		ImageView logo = (ImageView) login.findViewById(R.id.login_logo);
		// The company logo is fetched in the background, so the test polls until a bitmap is
		// present and then checks its width of 192.
		waitUntil("company 1's logo", () -> logo.getDrawable() != null && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null);
		assertEquals(192, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
	}

	/** J10: a link that can't be read shows the error, then the Login screen. */
	@Test
	public void aProfileLinkThatCannotBeReadEndsOnLogin() throws Exception {
		// The last path segment does not hold a readable profile, so after the confirmation the
		// import fails with the communication error and Main falls back to Login.
		Main main = launch(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/profile/bm90IGEgcHJvZmlsZQ"), app(), Main.class));
		answerDialog("Do you want to add a new profile?");
		answerAfterSending("Could not communicate with the server. Please try again.");
		follow(main, Login.class);
	}

	/** J11: the user chooses a profile on the Login screen; its URL, user, model and customer are used. */
	@Test
	public void chooseProfile() throws Exception {
		// Two profiles are saved and the first is in use. Picking row 1 switches Login to the
		// second, user-type profile.
		saveProfiles(profile("1", "Tech", "1", "tecnico", "1", ""), profile("2", "User", "2", "ana", "", "10"));
		Main main = startMain();
		Login login = follow(main, Login.class);
		login.findViewById(R.id.login_profile_row).performClick();
		ProfileList list = follow(login, ProfileList.class);
		row(list, 1).performClick();
		finishInto(login, list);
		assertEquals("User", text(login, R.id.login_profile));
		assertEquals("ana", text(login, R.id.login_user));
		// No logo is shown for the second profile.
		assertEquals(null, ((ImageView) login.findViewById(R.id.login_logo)).getDrawable());
		((EditText) login.findViewById(R.id.login_password)).setText("ana123");
		login.findViewById(R.id.login_button).performClick();
		finishInto(main, login);
		home(main);
		// The login uses customer 10 from the chosen profile, so no customer picker appears.
		assertEquals("Acme Ltd", Globals.globalCustomerName);
		assertEquals("10", session().getString("customerId"));
	}

	/** J12: add a technician profile with its company looked up at the typed URL, then edit it into a user profile with a customer. */
	@Test
	public void addAndEditProfile() throws Exception {
		Main main = startMain();
		Login login = follow(main, Login.class);
		login.findViewById(R.id.login_profile_row).performClick();
		ProfileList list = follow(login, ProfileList.class);
		list.findViewById(R.id.profile_list_add).performClick();
		ProfileEdit edit = follow(list, ProfileEdit.class);
		type(edit, R.id.profile_edit_name, "Mine");
		// The company list comes from the URL typed here, so the URL must be set before the
		// selection row is clicked.
		type(edit, R.id.profile_edit_url, url);
		type(edit, R.id.profile_edit_user_name, "tecnico");
		edit.findViewById(R.id.profile_edit_selection).performClick();
		ChangeCompany company = follow(edit, ChangeCompany.class);
		pick(company, R.id.change_company_listview, 1);
		finishInto(edit, company);
		// The selection text joins the picked id and name with " - ".
		assertEquals("2 - Brilabex Systems", text(edit, R.id.profile_edit_selection_text));
		edit.findViewById(R.id.profile_edit_done).performClick();
		finishInto(list, edit);
		assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("tecnico - Brilabex Systems"));

		// The edit button puts the list in edit mode, so tapping a row then opens ProfileEdit for
		// that profile instead of choosing it.
		list.findViewById(R.id.profile_list_edit).performClick();
		row(list, 0).performClick();
		edit = follow(list, ProfileEdit.class);
		// Switching the profile to the user type makes the selection row open ChangeCustomer
		// instead of ChangeCompany.
		edit.findViewById(R.id.profile_edit_id_user).performClick();
		type(edit, R.id.profile_edit_user_name, "ana");
		edit.findViewById(R.id.profile_edit_selection).performClick();
		ChangeCustomer customer = follow(edit, ChangeCustomer.class);
		ListView customers = (ListView) customer.findViewById(R.id.change_customer_listview);
		// The customers are loaded in the background, so the test waits for more than one row
		// before moving down the list.
		waitUntil("the customers", () -> customers.getCount() > 1);
		// the trackball moves onto the list and down to the second customer
		customers.requestFocus();
		// The assertions expect this single key press to choose the second customer and close the
		// list.
		customers.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		finishInto(edit, customer);
		assertEquals("11 - Globex S.A.", text(edit, R.id.profile_edit_selection_text));
		edit.findViewById(R.id.profile_edit_done).performClick();
		finishInto(list, edit);
		// The row now shows the new user name with the company name, and the selection shows
		// customer 11.
		assertTrue(texts(row(list, 0)), texts(row(list, 0)).contains("ana - Brilabex Services"));

		// an edit left with the back button changes nothing
		list.findViewById(R.id.profile_list_edit).performClick();
		row(list, 0).performClick();
		edit = follow(list, ProfileEdit.class);
		type(edit, R.id.profile_edit_user_name, "bruno");
		// Leaving with the back button drops the typed user name, so reopening the row still shows
		// customer 11.
		edit.findViewById(R.id.profile_edit_back_button).performClick();
		finishInto(list, edit);
		row(list, 0).performClick();
		assertEquals("11 - Globex S.A.", text(follow(list, ProfileEdit.class), R.id.profile_edit_selection_text));
		// Reloading from storage shows that one profile was saved, keeping its name with model 2,
		// the user, customer 11 and the URL.
		app().loadProfiles();
		assertEquals(1, Globals.profiles.Profiles.size());
		ProfileEntity p = Globals.profiles.Profiles.get(0);
		assertEquals("Mine 2 ana 11 " + url, p.ProfileName + " " + p.ModelId + " " + p.Username + " " + p.CustomerId + " " + p.ProfileURL);
	}

	/** J13: long-press, Delete. */
	@Test
	public void deleteProfile() throws Exception {
		saveProfiles(profile("1", "Tech", "1", "tecnico", "1", ""), profile("2", "User", "2", "ana", "", "10"));
		Main main = startMain();
		Login login = follow(main, Login.class);
		login.findViewById(R.id.login_profile_row).performClick();
		ProfileList list = follow(login, ProfileList.class);
		// A long press shows a popup menu. Its first item is invoked through the shadow's
		// listener, because a popup cannot be tapped here.
		row(list, 0).performLongClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Delete", popup.getMenu().getItem(0).getTitle().toString());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		// Deleting leaves one row in the list and one stored profile, the second one.
		assertEquals(1, ((ListView) list.findViewById(R.id.profile_list)).getAdapter().getCount());
		app().loadProfiles();
		assertEquals("User", Globals.profiles.Profiles.get(0).ProfileName);
	}

	/** An empty user or password is not sent; a wrong password shows the server's message. */
	@Test
	public void refusedLogins() throws Exception {
		Main main = startMain();
		Login login = follow(main, Login.class);
		// An empty user or password only sets an error on its field. No server session is opened
		// by either attempt.
		typeLogin(login, "", "sup123");
		assertNotNull(((EditText) login.findViewById(R.id.login_user)).getError());
		typeLogin(login, "suporte", "");
		assertNotNull(((EditText) login.findViewById(R.id.login_password)).getError());
		assertTrue(server.getState().sessions.isEmpty());
		// The server's refusal is shown in a dialog. Login stays open and no hash is set.
		typeLogin(login, "suporte", "wrong");
		answerDialog("Invalid user or password");
		assertFalse(login.isFinishing());
		assertEquals("", Globals.globalHash);
	}

	@Test
	public void unreachableServer() throws Exception {
		// The URL is changed before Main starts, and the assertions expect the login request to
		// fail with the communication error while Login stays open.
		url = "http://127.0.0.1:1";
		Main main = startMain();
		Login login = follow(main, Login.class);
		typeLogin(login, "suporte", "sup123");
		answerDialog("Could not communicate with the server. Please try again.");
		assertFalse(login.isFinishing());
	}

	/** Without a connection only the last user and password that logged in are accepted. */
	@Test
	public void offlineLogin() throws Exception {
		Main main = loginAs("suporte", "sup123");
		menuRow(main, R.id.MenuLogoutLabelTableRow).performClick();
		Login login = follow(main, Login.class);
		// The change-server button enables the server field, which the assertion checks before
		// going offline.
		login.findViewById(R.id.login_change_server).performClick();
		assertTrue(login.findViewById(R.id.login_server).isEnabled());
		// With the connection off, only the last successful login's password is accepted. A wrong
		// password shows the offline error.
		connectivity(false);
		assertFalse(Globals.hasConnection);
		typeLogin(login, "suporte", "wrong");
		answerDialog("Offline login: the password does not match the last successful login.");
		typeLogin(login, "suporte", "sup123");
		finishInto(main, login);
		// The matching password completes an offline login, which Globals records, and the home
		// screen still appears.
		assertTrue(Globals.globalLoginOffLine);
		home(main);
	}

	/** J1 without the location permission: the saved session is resumed all the same, with no location. */
	@Test
	@Config(shadows = DeviceLocationManager.class)
	public void resumeSavedSessionWithoutTheLocationPermission() throws Exception {
		// The first login saves the session. Both location permissions are then revoked before
		// Main starts again, and the shadow in the Config makes location lookups throw.
		loginAs("suporte", "sup123");
		app().setDefaultValuesForLogin();
		shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The only check is that the home screen is reached despite the refused location.
		home(startMain());
	}

	/** A user whose language the server holds no texts for still logs in, on the built-in texts. */
	@Test
	public void logInWhenTheServerHasNoTextsForTheLanguage() throws Exception {
		synchronized (server.getState()) {
			// Language 2 has no texts on the server, yet the login keeps that language id.
			server.getState().find("users", "login", "bruno").put("languageId", 2);
		}
		loginAs("bruno", "bru123");
		assertEquals(2, Globals.globalLanguageId.intValue());
	}

	// ---------------------------------------------------------------------------------

	private void home(Main main) throws Exception {
		// The home screen counts as ready only when Globals reports a login, the fragment tagged
		// mosaic is attached and the Logout row exists.
		waitUntil("home with menu", () -> Globals.globalLogin && main.getFragmentManager().findFragmentByTag("mosaic") != null
				&& main.findViewById(R.id.MenuLogoutLabelTableRow) != null);
	}

	/**
	 * Waits for the row to exist, asserts it is visible and returns it so callers can click it.
	 */
	private static View menuRow(Main main, int id) throws Exception {
		waitUntil("menu row", () -> main.findViewById(id) != null);
		assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		return main.findViewById(id);
	}

	/**
	 * Replaces the field's whole text, so an empty string clears it.
	 */
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Fills the old, new and confirmation fields in that order, then presses Done.
	 */
	private static void typePasswords(Password p, String old, String pwd, String confirm) {
		type(p, R.id.oldPasswordText, old);
		type(p, R.id.newPasswordText, pwd);
		type(p, R.id.confirmPasswordText, confirm);
		p.findViewById(R.id.password_done).performClick();
	}

	/**
	 * Builds a fresh view for the position from the list's adapter, with no view to reuse, so rows
	 * can be read and clicked without the list being laid out.
	 */
	private static View row(ProfileList list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.profile_list);
		return lv.getAdapter().getView(position, null, lv);
	}

	/**
	 * Every profile points at the test server's current URL. An empty company or customer id
	 * leaves that selection unset.
	 */
	private ProfileEntity profile(String localId, String name, String model, String user, String companyId, String customerId) {
		ProfileEntity p = new ProfileEntity();
		p.LocalId = localId;
		p.ProfileName = name;
		p.ProfileURL = url;
		p.ModelId = model;
		p.Username = user;
		p.CompanyId = companyId;
		p.CustomerId = customerId;
		return p;
	}

	/** The profiles saved on the device; the first is the one in use. */
	private void saveProfiles(ProfileEntity... profiles) throws Exception {
		// Profiles are appended to any already held in Globals. The first argument becomes the one
		// in use, so at least one must be given or indexing it throws.
		for (ProfileEntity p : profiles) Globals.profiles.Profiles.add(p);
		Globals.profileLocalId = profiles[0].LocalId;
		app().saveProfiles();
	}

	/** The device's location service: without a location permission it refuses to tell where the device was (which Robolectric's leaves out). */
	@Implements(LocationManager.class)
	public static class DeviceLocationManager extends ShadowLocationManager {
		/**
		 * Throws SecurityException when neither fine nor coarse location is granted. With either
		 * permission it returns whatever the Robolectric shadow holds.
		 */
		@Implementation
		@Override
		protected Location getLastKnownLocation(String provider) {
			if (RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				throw new SecurityException("\"" + provider + "\" location provider requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission.");
			return super.getLastKnownLocation(provider);
		}
	}
}
