/*
 * Simulates leaving the main screen for another app and coming back after the session was revoked.
 * It then checks that the app logs the user out: the start screen opens with the autologin
 * message, the stored user is gone and the login flag is false.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.model.UserData;
import pl.brilemex.client.util.PreferencesManager;

@RunWith(StubServerRunner.class)
public class BackFromBackgroundTest {

	/** Back from another app with a session the server no longer knows: autologin fails and the
	 * start screen opens with the session message. */
	@Test
	public void refusedSessionOnReturnOpensStartScreenWithMessage() throws Exception {
		TestApp.loggedIn();
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits for the list adapter, so the first load finishes with valid tokens before they are
		// spoiled.
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) controller.get().findViewById(R.id.listview);
				return list != null && list.getAdapter() != null;
			}
		});
		// Drops intents started during setup, so the one read at the end comes from the return.
		shadowOf(controller.get()).clearNextStartedActivities();
		Repository repository = new Repository(TestApp.context());
		UserData stored = repository.getUserData();
		stored.setAccessToken("revoked");
		// Both tokens are bad, so a refresh cannot rescue the session either.
		stored.setRefreshToken("revoked");
		repository.saveUserData(stored);

		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.example.other", "com.example.other.Home");
		ActivityManager am = (ActivityManager) TestApp.context().getSystemService(Context.ACTIVITY_SERVICE);
		// Another app's activity is on top of the task list while the activity stops.
		shadowOf(am).setTasks(Collections.singletonList(other));
		controller.pause().stop();
		// Cleared again before the return, so only the stop sees another app on top.
		shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		controller.restart().start().resume();

		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(controller.get()).peekNextStartedActivity() != null;
			}
		});
		Intent next = TestApp.started(controller.get());
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(controller.get().getString(R.string.message_autologin_exception), next.getStringExtra("message"));
		assertNull(repository.getUserData());
		assertFalse(new PreferencesManager(TestApp.context()).isLogin());
	}
}
