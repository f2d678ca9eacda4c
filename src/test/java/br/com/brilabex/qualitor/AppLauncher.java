package br.com.brilabex.qualitor;

import org.junit.Test;

/**
 * Starts the app in its host, Robolectric, against the Qualitor server at -Dqualitor.url, and prints what it shows:
 * the Login screen, and with -Dqualitor.user and -Dqualitor.password, the home after logging in.
 * Left out of the normal test run; the README gives its command.
 */
public class AppLauncher extends AppTest {
	@Test
	public void start() throws Exception {
		Main main = startMain();
		Login login = follow(main, Login.class);
		System.out.println("=== Login\n" + screen(login));
		String user = System.getProperty("qualitor.user");
		// Without a user, it stops after printing Login.
		if (user == null) return;
		typeLogin(login, user, System.getProperty("qualitor.password", ""));
		finishInto(main, login);
		waitUntil("home loaded", () -> main.findViewById(R.id.section) != null && screen(main).length() > 0);
		// The fixed pause gives late background replies time to arrive; the always-true wait then
		// runs the looper once more before printing.
		Thread.sleep(2000);
		waitUntil("idle", () -> true);
		System.out.println("=== Main\n" + screen(main));
	}
}
