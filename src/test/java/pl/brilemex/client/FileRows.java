/*
 * Holds the steps shared by the file and folder option tests. mainWith logs in, stores a
 * connection type, seeds the stub and waits for the first path's top-level row. The other helpers
 * find visible rows, open a row's long-press options, drive the rename dialog, ask the stub
 * whether a path exists, and run a queued DownloadService. Row lookups use the list's child views,
 * so only rows on screen are found.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.services.DownloadService;
import pl.brilemex.client.util.PreferencesManager;
import pl.brilemex.client.util.Utils;

/** Steps shared by the file and folder option tests: a listed row and its options dialog. */
final class FileRows {

	/** Logs in, puts the files on the stand-in and opens the main screen once the first one is listed. */
	static MainActivity mainWith(String... paths) throws Exception {
		TestApp.loggedIn();
		// Storing a type up front keeps the main screen from opening the connection-type chooser,
		// which would otherwise be shown until a type is stored.
		new PreferencesManager(TestApp.context()).setConnectionType(1);
		for (String path : paths) {
			// Each file's content is "bytes of " followed by its path, so every file differs in
			// size and content.
			TestApp.putRemoteFile(path, ("bytes of " + path).getBytes("UTF-8"));
		}
		MainActivity main = TestApp.openMain();
		// The row to wait for is the first path's top-level name: "/docs/sub/a.txt" gives "docs"
		// and "/old.txt" gives "old.txt".
		waitFor(main, paths[0].substring(1).split("/")[0]);
		return main;
	}

	/** The visible row showing name, or null. */
	static View row(MainActivity main, String name) {
		ViewGroup list = (ViewGroup) main.findViewById(R.id.listview);
		// Only child views that exist are checked, so a row scrolled out of view counts as
		// missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (name.equals(((TextView) child.findViewById(R.id.filename)).getText().toString())) {
				return child;
			}
		}
		return null;
	}

	static View waitFor(final MainActivity main, final String name) throws Exception {
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return row(main, name) != null;
			}
		});
		return row(main, name);
	}

	static void waitGone(final MainActivity main, final String name) throws Exception {
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return row(main, name) == null;
			}
		});
	}

	/** Long-presses the row and returns the options dialog it opens. */
	static AlertDialog options(MainActivity main, String name) throws Exception {
		// waitFor makes sure the row is on screen before the long press.
		waitFor(main, name).performLongClick();
		TestApp.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the options item that opens the rename dialog, types to and presses Done; returns the name shown first. */
	static String rename(MainActivity main, AlertDialog options, int item, String to) throws Exception {
		shadowOf(options).clickOnItem(item);
		TestApp.settle();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("renameFileDialogListener");
		EditText name = (EditText) dialog.getDialog().findViewById(R.id.dir_name);
		// The field is read before setText, so the return value is the name the dialog filled in.
		String shown = name.getText().toString();
		name.setText(to);
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return shown;
	}

	/** Whether the stand-in holds path for the logged-in account. */
	static boolean onServer(String path) throws Exception {
		// The path is encoded with Utils.utfEncode so names with spaces or non-ASCII characters
		// form a valid URL; a 200 reply means the stub holds the path.
		HttpURLConnection connection = (HttpURLConnection) new URL(WebDataSource.MG_PREFIX + "/1/metadata" + Utils.utfEncode(path)).openConnection();
		connection.setRequestProperty("X-Access-Token", new Repository(TestApp.context()).getUserData().getAccessToken());
		return connection.getResponseCode() == 200;
	}

	/** Runs to its end, as the host would, the DownloadService that the app starts. */
	static void runDownload() throws Exception {
		final Intent[] download = new Intent[1];
		// A lambda cannot assign to a local, so the one-element array keeps the intent that ended
		// the wait.
		TestApp.idleUntil(() -> (download[0] = TestApp.nextService(DownloadService.class)) != null);
		TestApp.runService(DownloadService.class, download[0]);
	}
}
