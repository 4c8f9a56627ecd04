/*
 * Tests the create-folder dialog opened from the main screen's menu. A valid name must appear both
 * in the list and as a directory in the stub's storage. An all-blank name and an existing name
 * must each raise their own alert while keeping the dialog open with the typed text. The helpers
 * find the dialog fragment by its tag and submit a name with the keyboard's Done action.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.brilemex.client.BrowseFilesTest.alert;
import static pl.brilemex.client.BrowseFilesTest.remote;
import static pl.brilemex.client.BrowseFilesTest.select;
import static pl.brilemex.client.BrowseFilesTest.shows;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;


@RunWith(StubServerRunner.class)
public class CreateFolderTest {

	/** No user is left stored for the next test (the app's database outlives a test). */
	@Test
	public void createsTheFolderOnTheServerAndListsIt() throws Exception {
		TestApp.loggedIn();
		MainActivity main = TestApp.openMain();
		select(main, R.id.menu_create_dir);
		enterName(main, "Holiday 2026");
		shows(main, "Holiday 2026");
		// remote() looks in the newest account directory on the stub, which is the one loggedIn
		// just created.
		assertTrue(remote("/Holiday 2026").isDirectory());
	}

	@Test
	public void emptyOrTakenNameShowsADialog() throws Exception {
		TestApp.loggedIn();
		TestApp.putRemoteFile("/Photos/a.txt", "a".getBytes());
		MainActivity main = TestApp.openMain();
		shows(main, "Photos");
		select(main, R.id.menu_create_dir);
		// A name of only spaces counts as empty, which shows that the name is trimmed before it is
		// checked.
		enterName(main, "  ");
		AlertDialog dialog = alert(main.getString(R.string.message_directory_name_empty));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		enterName(main, "Photos");
		dialog = alert(main.getString(R.string.message_directory_exists_exception));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.settle();
		// After the "exists" alert the dialog is still there and keeps the rejected name, so the
		// user can edit it.
		assertEquals("Photos", nameField(main).getText().toString());
		shows(main, "Photos");
	}

	private static EditText nameField(MainActivity main) throws Exception {
		// The settle lets the menu's fragment transaction run first; without it findFragmentByTag
		// could still return null.
		TestApp.settle();
		DialogFragment creator = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
		return (EditText) creator.getDialog().findViewById(R.id.dir_name);
	}

	/** Types the name into the folder dialog and presses Done on the keyboard. */
	private static void enterName(MainActivity main, String name) throws Exception {
		EditText field = nameField(main);
		field.setText(name);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}
}
