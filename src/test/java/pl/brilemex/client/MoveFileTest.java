package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;


@RunWith(StubServerRunner.class)
public class MoveFileTest {

	/** The app's database outlives a test in this JVM: no stored user is left for the next one. */
	@Test
	public void moveIntoAFolderTakesTheFileThere() throws Exception {
		MainActivity main = FileRows.mainWith("/report.txt", "/archive/old.txt");
		shadowOf(FileRows.options(main, "report.txt")).clickOnItem(4);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DirectoriesFilezookaActivity.class.getName(), pick.getComponent().getClassName());
		final DirectoriesFilezookaActivity picker = Robolectric.buildActivity(DirectoriesFilezookaActivity.class, pick).setup().get();
		final ListView folders = (ListView) picker.findViewById(R.id.directory_list);
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return folders.getChildCount() == 1;
			}
		});
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "/archive".equals(((TextView) picker.findViewById(R.id.txtvSelectedFolder)).getText().toString());
			}
		});
		picker.findViewById(R.id.butConfirm).performClick();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		FileRows.waitGone(main, "report.txt");
		assertTrue(FileRows.onServer("/archive/report.txt"));
		assertFalse(FileRows.onServer("/report.txt"));
	}
}
