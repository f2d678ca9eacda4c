package br.com.brilabex.qualitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import br.com.brilabex.qualitor.helpers.Globals;

/** The Login screen and the session jobs (J1–J13). */
public class LoginTest extends AppTest {

	@Test
	public void withNothingSavedMainOpensLogin() throws Exception {
		Main main = startMain();
		Login login = follow(main, Login.class);
		String shown = screen(login);
		assertTrue(shown, shown.contains("Login"));
		assertEquals("", ((android.widget.EditText) login.findViewById(R.id.login_user)).getText().toString());
	}

	@Test
	public void logIn() throws Exception {
		Main main = loginAs("suporte", "sup123");
		assertTrue(Globals.globalHash.length() > 0);
	}
}
