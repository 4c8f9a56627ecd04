/*
 * Follows a file shared into the app by a logged-out user. The share screen sends the user to
 * login, login leads back to the folder picker, and confirming a folder starts an UploadService
 * that puts the file on the server. The account and its /inbox folder are made through Repository
 * first, and the stored data is then cleared so the app starts with no user.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.services.UploadService;

@RunWith(StubServerRunner.class)
public class ShareIntoAppTest {

	@Test
	public void fileSharedWhileLoggedOutGoesThroughLoginIntoThePickedFolder() throws Exception {
		String email = TestApp.newEmail();
		Repository repository = new Repository(TestApp.context());
		// Clears whatever an earlier test left stored before registering.
		repository.clearData();
		repository.registerUser("Ann", "Smith", email, TestApp.PASSWORD, "en");
		repository.createDirectory("/inbox", null);
		// Clearing again drops the stored user while /inbox stays on the server, so the share
		// screen opens as logged out.
		repository.clearData();
		File shared = new File(TestApp.context().getCacheDir(), "shared-note.txt");
		Files.write(shared.toPath(), "shared text".getBytes());
		Intent send = new Intent(TestApp.context(), DirectoriesFilezookaActivity.class).setAction(Intent.ACTION_SEND)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));

		Intent toLogin = TestApp.started(Robolectric.buildActivity(DirectoriesFilezookaActivity.class, send).setup().get());
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		assertTrue(toLogin.getBooleanExtra("isSend", false));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.editText_email)).setText(email);
		((EditText) login.findViewById(R.id.editText_password)).setText(TestApp.PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		// peek leaves the started intent in the queue, so TestApp.started can take it when the
		// picker is built.
		TestApp.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

		DirectoriesFilezookaActivity picker = Robolectric.buildActivity(DirectoriesFilezookaActivity.class, TestApp.started(login)).setup().get();
		ListView folders = (ListView) picker.findViewById(R.id.directory_list);
		TextView selected = (TextView) picker.findViewById(R.id.txtvSelectedFolder);
		// The server's root holds only /inbox, so the picker shows one row once its listing
		// arrives.
		TestApp.idleUntil(() -> folders.getChildCount() == 1);
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		TestApp.idleUntil(() -> "/inbox".equals(selected.getText().toString()));
		picker.findViewById(R.id.butConfirm).performClick();
		// Confirming only starts the service; running it here performs the upload before the
		// server's copy is read.
		TestApp.runService(UploadService.class, TestApp.nextService(UploadService.class));
		assertEquals("shared text", FavouriteSyncTest.onServer("/inbox/shared-note.txt"));
	}
}
