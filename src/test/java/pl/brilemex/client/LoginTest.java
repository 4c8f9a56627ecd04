/*
 * Tests the login screen against the stub server. Each test registers a fresh account through the
 * repository, then fills in the email and password fields and clicks login. One path checks the
 * "login problem" hint and a successful login that stores the user and opens the main screen. The
 * other checks that a wrong password shows the server's invalid_grant message, starts nothing and
 * stores no user.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.util.PreferencesManager;

@RunWith(StubServerRunner.class)
public class LoginTest {

	/** "Login problem" offers the reset-password hint; then a login opens the main screen. */
	@Test
	public void loginProblemHintThenLoginOpensMainScreen() throws Exception {
		String email = TestApp.newEmail();
		new Repository(TestApp.context()).registerUser("Ann", "Smith", email, TestApp.PASSWORD, "en");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		login.findViewById(R.id.loginProblem_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 of the login-problem choices shows the reset-password message.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(login.getString(R.string.message_reset_password), latestMessage());

		// The email is upper-cased, so the login must match it regardless of case.
		submit(login, email.toUpperCase(), TestApp.PASSWORD);
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		assertEquals(MainActivity.class.getName(), TestApp.started(login).getComponent().getClassName());
		Repository repository = new Repository(TestApp.context());
		// The stored username is the email as registered, not the upper-cased form that was typed.
		assertEquals(email, repository.getUserData().getUsername());
		assertTrue(repository.deviceRefresh(repository.getUserData().getAccessToken()));
		assertTrue(new PreferencesManager(TestApp.context()).isLogin());
	}

	/** A wrong password comes back as invalid_grant, is shown as its message, and nothing is kept. */
	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		String email = TestApp.newEmail();
		new Repository(TestApp.context()).registerUser("Ann", "Smith", email, TestApp.PASSWORD, "en");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submit(login, email, TestApp.PASSWORD + "x");
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is an AlertDialog subclass, so it is excluded to wait for the
				// message dialog instead.
				return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
		assertEquals(login.getString(R.string.invalid_grant), latestMessage());
		// No activity was started and no user is stored, so a failed login leaves nothing behind.
		assertEquals(null, shadowOf(login).peekNextStartedActivity());
		assertNull(new Repository(TestApp.context()).getUserData());
	}

	private static void submit(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.editText_email)).setText(email);
		((EditText) login.findViewById(R.id.editText_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
