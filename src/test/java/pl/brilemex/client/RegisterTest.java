/*
 * Drives RegisterActivity through fill, which builds the screen, types the four fields and presses
 * the create-account button. One test follows a successful sign-up into MainActivity and checks
 * what was stored; the other registers the e-mail first and expects the server's user_exists
 * answer in a dialog.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.util.PreferencesManager;

@RunWith(StubServerRunner.class)
public class RegisterTest {

	@Test
	public void createAccountOpensMainScreenLoggedIn() throws Exception {
		String email = TestApp.newEmail();
		// The e-mail is typed in upper case, yet the stored username must equal it as generated,
		// so the input is not stored as typed.
		final RegisterActivity screen = fill("Ann", "Smith", email.toUpperCase(), TestApp.PASSWORD);
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(screen).peekNextStartedActivity() != null;
			}
		});
		assertEquals(MainActivity.class.getName(), TestApp.started(screen).getComponent().getClassName());
		Repository repository = new Repository(TestApp.context());
		assertEquals(email, repository.getUserData().getUsername());
		// Sign-up also stores device data, a root metadata row and the login flag.
		assertNotNull(repository.getDeviceData());
		assertNotNull(repository.getMetadataByPath("/"));
		assertTrue(new PreferencesManager(TestApp.context()).isLogin());
	}

	/** An e-mail already registered comes back as the server's user_exists code. */
	@Test
	public void takenEmailShowsTheServersMessage() throws Exception {
		String email = TestApp.newEmail();
		// Registered through the Repository first, so the form's attempt meets an account that
		// already exists.
		new Repository(TestApp.context()).registerUser("Bob", "", email, TestApp.PASSWORD, "en");
		final RegisterActivity screen = fill("Ann", "", email, TestApp.PASSWORD);
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// A ProgressDialog is also an AlertDialog, so it is excluded to wait for the
				// message dialog.
				return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
			}
		});
		assertEquals(screen.getString(R.string.user_exists),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the refusal, no activity is started.
		assertEquals(null, shadowOf(screen).peekNextStartedActivity());
	}

	private static RegisterActivity fill(String first, String last, String email, String password) {
		RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.firstName_editText)).setText(first);
		((EditText) screen.findViewById(R.id.lastName_editText)).setText(last);
		((EditText) screen.findViewById(R.id.email_editText)).setText(email);
		((EditText) screen.findViewById(R.id.password_editText)).setText(password);
		screen.findViewById(R.id.createAccount_button).performClick();
		return screen;
	}
}
