/*
 * Checks that choosing "Logout" from the options menu on each of the three tabs clears the stored
 * user and the login flag and starts the start screen. Each round logs in again and opens a new
 * main screen. The round clears any activity starts left from the round before, selects the tab,
 * and builds a real menu for the activity to fill before the logout item is selected.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.android.internal.view.menu.MenuBuilder;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.util.PreferencesManager;

@RunWith(StubServerRunner.class)
public class LogoutTest {

	/** "Logout" in the menu of each of the three tabs forgets the user and opens the start screen. */
	@Test
	public void logoutFromEachTabOpensStartScreen() throws Exception {
		for (int tab = 0; tab < 3; tab++) {
			// Starts recorded on the application from the previous round are cleared so they
			// cannot satisfy this round's wait.
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
			TestApp.loggedIn();
			final MainActivity main = TestApp.openMain();
			shadowOf(main).clearNextStartedActivities();
			main.getSupportActionBar().setSelectedNavigationItem(tab);
			shadowOf(Looper.getMainLooper()).idle();
			// Pending transactions are run so the selected tab's fragment is attached before the
			// menu is built.
			main.getSupportFragmentManager().executePendingTransactions();

			// The framework menu: RoboMenu cannot hold the Files tab's "sort" submenu.
			Menu menu = new MenuBuilder(main);
			main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
			main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.logout));
			TestApp.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(main).peekNextStartedActivity() != null;
				}
			});
			// TestApp.started returns the start queued by the logout, which must be StartActivity.
			assertEquals(StartActivity.class.getName(), TestApp.started(main).getComponent().getClassName());
			assertNull(new Repository(TestApp.context()).getUserData());
			assertFalse(new PreferencesManager(TestApp.context()).isLogin());
		}
	}
}
