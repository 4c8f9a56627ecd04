/*
 * Runs the splash three times against one database: with no user, with an expired token, and with
 * a token the server refuses. Each run checks which screen opens, and the later runs check that
 * the token stored afterwards is accepted.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.model.UserData;

@RunWith(StubServerRunner.class)
public class AppStartTest {

	/** Without a stored user the splash opens the start screen; with one whose token has expired
	 * or is refused it refreshes the token and opens the main screen. */
	@Test
	public void splashOpensStartOrMainAndRefreshesAnExpiredOrRefusedToken() throws Exception {
		Repository repository = new Repository(TestApp.context());
		// Clearing first makes the no-user case hold whatever earlier tests left behind.
		repository.clearData();
		assertEquals(StartActivity.class.getName(), nextFromSplash().getComponent().getClassName());

		TestApp.loggedIn();
		UserData stored = repository.getUserData();
		String oldToken = stored.getAccessToken();
		// Backdates the save by the token's lifetime plus 60 seconds; with expiresIn 3600 that is
		// 3660 seconds ago.
		stored.setUpdateDate(new Date(System.currentTimeMillis() - (stored.getExpiresIn() + 60) * 1000L));
		repository.saveUserData(stored);

		assertEquals(MainActivity.class.getName(), nextFromSplash().getComponent().getClassName());
		String newToken = repository.getUserData().getAccessToken();
		// A different token shows that a refresh happened rather than the old token being reused.
		assertNotEquals(oldToken, newToken);
		// Checks the refreshed token against the server.
		assertTrue(repository.deviceRefresh(newToken));

		stored = repository.getUserData();
		stored.setAccessToken("refused");
		repository.saveUserData(stored);
		assertEquals(MainActivity.class.getName(), nextFromSplash().getComponent().getClassName());
		assertTrue(repository.deviceRefresh(repository.getUserData().getAccessToken()));
	}

	private static Intent nextFromSplash() throws Exception {
		// Clears intents from earlier runs, so the wait below only sees this splash's next screen.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestApp.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(splash).peekNextStartedActivity() != null;
			}
		});
		// getNextStartedActivity removes the intent that peekNextStartedActivity only looked at.
		return shadowOf(splash).getNextStartedActivity();
	}
}
