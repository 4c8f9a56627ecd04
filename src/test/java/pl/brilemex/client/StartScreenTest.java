/*
 * Checks that a refused session moves the login screen to StartActivity, where the autologin
 * message is shown, and that the start screen's two buttons open the login and register screens.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.brilemex.client.ex.AccessTokenException;

@RunWith(StubServerRunner.class)
public class StartScreenTest {

	/** A refused session sends the user to the start screen with its message; the buttons open
	 * the login and register screens. */
	@Test
	public void showsTheSessionMessageAndOpensLoginAndRegister() throws Exception {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Handing the screen an AccessTokenException makes it start the next screen, which is
		// taken off the queue below.
		screen.handleApiException(new AccessTokenException());
		Intent sent = TestApp.started(screen);
		assertEquals(StartActivity.class.getName(), sent.getComponent().getClassName());

		// The start screen is built from the intent it was sent, so whatever that intent carries
		// reaches it.
		StartActivity start = Robolectric.buildActivity(StartActivity.class, sent).setup().get();
		assertEquals(start.getString(R.string.message_autologin_exception),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		start.findViewById(R.id.start_login_button).performClick();
		// TestApp.started removes the intent from the queue, so the check after the next click
		// sees only the register intent.
		assertEquals(LoginActivity.class.getName(), TestApp.started(start).getComponent().getClassName());
		start.findViewById(R.id.start_register_button).performClick();
		assertEquals(RegisterActivity.class.getName(), TestApp.started(start).getComponent().getClassName());
	}
}
