/*
 * Checks the connection-type chooser that the main screen shows after login. The test reads the
 * dialog the first setup shows, picks its negative button and checks the stored preference. It
 * then pauses and resumes the activity and confirms that no new dialog replaced the first one.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.brilemex.client.util.PreferencesManager;

@RunWith(StubServerRunner.class)
public class ConnectionTypeTest {

	/** Until a type is stored the main screen asks on each resume; "WiFi + mobile" stores 2 and
	 * the question is not asked again. */
	@Test
	public void chooserStoresTheChosenTypeAndIsNotAskedAgain() throws Exception {
		TestApp.loggedIn();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.title_connection_type),
				shadowOf(chooser).getMessage().toString());

		// The negative button is the "WiFi + mobile" choice, and the looper is idled so the stored
		// value is written before it is read.
		chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, new PreferencesManager(TestApp.context()).getConnectionType());

		controller.pause().resume();
		// If the question were asked again, a new dialog would become the latest; the same
		// instance means nothing new was shown.
		assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
	}
}
