/*
 * Exercises uploads from the main screen. It covers choosing a file through the app's chooser, the
 * row's progress bar while the service is pending, the choice between replacing and renaming when
 * a name is taken, and the removal of the upload receivers when the screen closes. Each test logs
 * in first. The app starts each upload, but runUploadService runs it here, so the state before and
 * after can be checked.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilemex.client.BrowseFilesTest.alert;
import static pl.brilemex.client.BrowseFilesTest.remote;
import static pl.brilemex.client.BrowseFilesTest.select;
import static pl.brilemex.client.BrowseFilesTest.shows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.brilemex.client.services.UploadService;

@RunWith(StubServerRunner.class)
public class UploadTest {

	/** No user is left stored for the next test (the app's database outlives a test). */
	@Test
	public void uploadsTheChosenFileWithProgressInTheList() throws Exception {
		TestApp.loggedIn();
		MainActivity main = TestApp.openMain();
		// The add button starts the chooser that choose answers below.
		main.findViewById(R.id.add_file_button).performClick();
		choose(main, local("report.txt", "quarterly numbers"));
		shows(main, "report.txt");
		ListView list = (ListView) main.findViewById(R.id.listview);
		View row = list.getAdapter().getView(0, null, list);
		// The row already shows the file, with its progress bar, before the service has run.
		assertEquals(View.VISIBLE, row.findViewById(R.id.downloadProgressBar).getVisibility());
		runUploadService();
		shows(main, "report.txt");
		row = list.getAdapter().getView(0, null, list);
		// Once the service has finished, the same row is rebuilt without the progress bar.
		assertEquals(View.GONE, row.findViewById(R.id.downloadProgressBar).getVisibility());
		assertArrayEquals("quarterly numbers".getBytes(), Files.readAllBytes(remote("/report.txt").toPath()));
	}

	@Test
	public void takenNameCanBeReplacedOrRenamed() throws Exception {
		TestApp.loggedIn();
		TestApp.putRemoteFile("/notes.txt", "old".getBytes());
		MainActivity main = TestApp.openMain();
		shows(main, "notes.txt");
		// The local copy keeps the taken name, so both rounds below hit the existing-file alert.
		File file = local("notes.txt", "new");
		select(main, R.id.menu_upload_file);
		choose(main, file);
		// The positive button replaces the remote content, turning old into new.
		alert(main.getString(R.string.message_file_exists_exception)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUploadService();
		assertArrayEquals("new".getBytes(), Files.readAllBytes(remote("/notes.txt").toPath()));

		select(main, R.id.menu_upload_file);
		choose(main, file);
		// The negative button leaves the remote file alone and leads to a name dialog instead.
		alert(main.getString(R.string.message_file_exists_exception)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.settle();
		// The dialog is found by its fragment tag; settle gives it time to appear first.
		DialogFragment nameDialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("enterFileNameFragment");
		EditText name = (EditText) nameDialog.getDialog().findViewById(R.id.dir_name);
		assertEquals("notes.txt", name.getText().toString());
		name.setText("notes 2.txt");
		// IME_ACTION_DONE submits the name as the keyboard's done key would, starting the upload
		// under the new name.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		runUploadService();
		// The original notes.txt stays, so both names are listed.
		shows(main, "notes.txt", "notes 2.txt");
		assertArrayEquals("new".getBytes(), Files.readAllBytes(remote("/notes 2.txt").toPath()));
	}

	/** The lists of a closed screen take no more upload events. */
	@Test
	public void listsGoneFromTheScreenStopTakingUploadEvents() throws Exception {
		TestApp.loggedIn();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TestApp.settle();
		Object files = receiver(main.getFilesFragment());
		// Tab 2 is selected so that the favourites fragment is set up and its receiver can be
		// read.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		TestApp.settle();
		Object favourites = receiver(main.getFavouritesFragment());
		// LocalBroadcastManager keeps registered receivers as keys of its private mReceivers map,
		// which is read here by reflection.
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		Map<?, ?> registered = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(main));
		assertTrue(registered.containsKey(files) && registered.containsKey(favourites));
		// Pausing, stopping and destroying the screen must remove both keys.
		controller.pause().stop().destroy();
		assertFalse(registered.containsKey(files) || registered.containsKey(favourites));
	}

	private static Object receiver(Object fragment) throws Exception {
		// Reads the fragment's private mMessageReceiver field; renaming that field breaks the
		// test.
		Field receiver = fragment.getClass().getDeclaredField("mMessageReceiver");
		receiver.setAccessible(true);
		return receiver.get(fragment);
	}

	private static File local(String name, String text) throws Exception {
		// Each file gets its own new temporary folder, so the same name can be made twice without
		// clashing.
		File file = new File(Files.createTempDirectory("local").toFile(), name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** The file chooser the app opened returns the file. */
	private static void choose(MainActivity main, File file) throws Exception {
		// Takes the chooser intent off the queue; the ACTION_CHOOSER check fails if the app
		// started something else first.
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Answers with RESULT_OK and the file's URI, as a file picker would.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		TestApp.settle();
	}

	/** Runs the UploadService the app started, as the system would. */
	private static void runUploadService() throws Exception {
		// A one-element array holds the intent because the lambda cannot assign a local variable;
		// the wait ends once an UploadService intent has been started.
		final Intent[] upload = new Intent[1];
		TestApp.idleUntil(() -> (upload[0] = TestApp.nextService(UploadService.class)) != null);
		TestApp.runService(UploadService.class, upload[0]);
	}
}
