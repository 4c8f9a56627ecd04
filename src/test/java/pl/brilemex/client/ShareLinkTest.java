/*
 * Checks the share action on a file row. It copies a link to the clipboard and shows a toast, and
 * fetching that link over HTTP returns the file's bytes.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;


@RunWith(StubServerRunner.class)
public class ShareLinkTest {

	/** The app's database outlives a test in this JVM: no stored user is left for the next one. */
	@Test
	public void shareCopiesAWorkingLinkToTheClipboard() throws Exception {
		MainActivity main = FileRows.mainWith("/notes.txt");
		// Clicking item 0 of the row's options menu is what leads to the copied link.
		shadowOf(FileRows.options(main, "notes.txt")).clickOnItem(0);
		final ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// The link arrives from a background request, so the wait ends only once the clipboard
		// holds a clip.
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return clipboard.hasPrimaryClip();
			}
		});
		assertEquals(main.getString(R.string.message_link_clipboard), ShadowToast.getTextOfLatestToast());
		// Surrounding whitespace is trimmed before the text is used as a URL.
		String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim();
		InputStream in = new URL(link).openStream();
		assertEquals("bytes of /notes.txt", new String(in.readAllBytes(), "UTF-8"));
		in.close();
	}
}
