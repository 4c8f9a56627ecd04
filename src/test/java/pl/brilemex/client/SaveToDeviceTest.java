/*
 * Checks the share list that a file's options open, both for sending the file to another app and
 * for saving it into a device folder. viewerInstalled registers an ACTION_SEND receiver with
 * Robolectric's package manager. apps clicks an options item and returns the list view of the
 * dialog fragment tagged shareDialogFragment. A third test calls DownloadService.onStartCommand
 * with no intent.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.services.DownloadService;

@RunWith(StubServerRunner.class)
public class SaveToDeviceTest {

	/** An app on the device that takes ACTION_SEND. */
	private static void viewerInstalled() {
		// Both the activity and its application carry the package name.
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.viewer";
		viewer.activityInfo.name = "com.example.viewer.Receive";
		viewer.activityInfo.applicationInfo = new ApplicationInfo();
		viewer.activityInfo.applicationInfo.packageName = "com.example.viewer";
		shadowOf(TestApp.context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), viewer);
		// A second share screen of the same app: the app is still listed, once.
		ResolveInfo viewerAll = new ResolveInfo();
		// The copy keeps the package and application info, and only the activity name differs.
		viewerAll.activityInfo = new ActivityInfo(viewer.activityInfo);
		viewerAll.activityInfo.name = "com.example.viewer.ReceiveAll";
		shadowOf(TestApp.context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), viewerAll);
	}

	/** The app's database outlives a test in this JVM: no stored user is left for the next one. */
	@Test
	@SuppressWarnings("unchecked")
	public void sendToAnAppAndSaveToADeviceFolder() throws Exception {
		viewerInstalled();
		final MainActivity main = FileRows.mainWith("/photo.txt");

		ListView apps = apps(main, 5);
		// The list has two entries: the app's own DirectoriesActivity first, then the viewer,
		// shown once despite its two receivers.
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals(DirectoriesActivity.class.getName(), ((ResolveInfo) apps.getAdapter().getItem(0)).activityInfo.name);
		// Position 1 is the viewer; no view is passed, so the click relies on the position alone.
		apps.performItemClick(null, 1, 1);
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		Intent sent = TestApp.started(main);
		// The intent targets the first receiver registered, not ReceiveAll.
		assertEquals("com.example.viewer.Receive", sent.getComponent().getClassName());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream holds a local copy whose text is "bytes of " followed by the server path.
		assertEquals("bytes of /photo.txt", new String(Files.readAllBytes(new File(stream.getPath()).toPath()), "UTF-8"));

		// The Download folder must exist for the picker to list it.
		new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
		// In the list that item 6 opens, entry 0 starts DirectoriesActivity for a result.
		apps(main, 6).performItemClick(null, 0, 0);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		DirectoriesActivity picker = Robolectric.buildActivity(DirectoriesActivity.class, pick).setup().get();
		ListView folders = (ListView) picker.findViewById(R.id.directory_list);
		// The folder is looked up by its name in the adapter, so the order of the folders does not
		// matter.
		folders.performItemClick(null, ((ArrayAdapter<String>) folders.getAdapter()).getPosition("Download"), 0);
		picker.findViewById(R.id.butConfirm).performClick();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// Runs the download that the picker's result started, so the file is written before the
		// check.
		FileRows.runDownload();
		File saved = new File(Environment.getExternalStorageDirectory(), "Download/photo.txt");
		assertEquals("bytes of /photo.txt", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
	}

	@Test
	public void aFileGoneFromTheServerIsNotSentToTheApp() throws Exception {
		viewerInstalled();
		MainActivity main = FileRows.mainWith("/photo.txt");
		// The file is deleted on the server directly, while the app's stored row still lists it.
		new WebDataSource().deleteMetadata(new Repository(TestApp.context()).getUserData().getAccessToken(), "/photo.txt");
		apps(main, 5).performItemClick(null, 1, 1);
		// The 404 from the server must surface as an alert, and no intent may be started.
		BrowseFilesTest.alert("ERROR 404");
		assertNull(TestApp.started(main));
	}

	/** The system restarts the sticky download service it killed with no intent. */
	@Test
	public void aRestartOfTheDownloadServiceWithNoIntentEndsIt() throws Exception {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// Null intent, no flags, start id 1.
		service.onStartCommand(null, 0, 1);
		// The service must stop itself rather than keep running with nothing to do.
		TestApp.idleUntil(() -> shadowOf(service).isStoppedBySelf());
	}

	/** The app list that file option item opens. */
	private static ListView apps(MainActivity main, int item) throws Exception {
		shadowOf(FileRows.options(main, "photo.txt")).clickOnItem(item);
		// settle lets the dialog fragment be added before it is looked up by its tag.
		TestApp.settle();
		DialogFragment share = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("shareDialogFragment");
		return (ListView) shadowOf((AlertDialog) share.getDialog()).getView();
	}
}
