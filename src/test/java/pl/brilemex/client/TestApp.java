/*
 * Gathers the steps the Robolectric tests share on top of the local StorageServer: unique
 * accounts, a login through the screen, files put straight on the server, and waits that run the
 * main looper while the app's background threads work. The calls depend on order: loggedIn stores
 * the session that putRemoteFile reads its token from, and openMain expects that session. Started
 * activities and services are taken off Robolectric's queues, so each intent can be read only
 * once.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.util.Utils;

/**
 * Shared steps of the tests: a new account on the stand-in, a login as the user makes it, and
 * waiting for the app's background tasks.
 */
final class TestApp {

	/**
	 * The password every test account gets; tests that log in again type it.
	 */
	static final String PASSWORD = "Blue-river-42";
	/**
	 * Counts the accounts made in this JVM.
	 */
	private static final AtomicInteger counter = new AtomicInteger();

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static String newEmail() {
		return "user" + counter.incrementAndGet() + "." + System.nanoTime() + "@example.com";
	}

	/** Runs the main looper, with short sleeps for the task threads, until the condition holds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The deadline is fifteen seconds from the call. It is checked only after a failed
		// condition, so a slow final check can still pass.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first delivers queued results before the condition is asked, so even a
			// condition true on entry costs one idle pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// The pause gives background threads time to post their next result.
			Thread.sleep(30);
		}
	}

	/** Lets running tasks finish and delivers their results. */
	static void settle() throws Exception {
		// Ten rounds of 50 ms give about half a second with no condition, for steps whose effect
		// the test checks later.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Registers a new account on the stand-in and logs in with it on the login screen. */
	static String loggedIn() throws Exception {
		String email = newEmail();
		// The account is made directly through Repository; the login below then goes through the
		// screen as a user's would.
		new Repository(context()).registerUser("Ann", "Smith", email, PASSWORD, "en");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editText_email)).setText(email);
		((EditText) login.findViewById(R.id.editText_password)).setText(PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity takes the started intent off the queue, so callers cannot
				// read it afterwards.
				return shadowOf(login).getNextStartedActivity() != null;
			}
		});
		return email;
	}

	/** The main screen after a login, once the Files tab lists its folder. */
	static MainActivity openMain() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) main.findViewById(R.id.listview);
				// The list exists and has an adapter only once the Files tab is set up.
				return list != null && list.getAdapter() != null;
			}
		});
		return main;
	}

	/** Puts a file on the stand-in the way UploadService sends one, for tests that need one there. */
	static void putRemoteFile(String path, byte[] data) throws Exception {
		// This reads the stored session, so a login must come first.
		String token = new Repository(context()).getUserData().getAccessToken();
		// Raw bytes are POSTed to /1/files plus the encoded path, with the token in the
		// X-Access-Token header; any status but 200 fails the test.
		HttpURLConnection connection = (HttpURLConnection) new URL(WebDataSource.DL_PREFIX + "/1/files" + Utils.utfEncode(path)).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("X-Access-Token", token);
		OutputStream out = connection.getOutputStream();
		out.write(data);
		out.close();
		assertTrue(connection.getResponseCode() == 200);
	}

	/** The next service the app started of the given type; services of other types are passed over. */
	static Intent nextService(Class<? extends Service> type) {
		Intent intent;
		// Each call drains the queue of started services, discarding intents of other types along
		// the way, and returns null when none match.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Runs a started intent service as the system would, until it stops itself. */
	static void runService(Class<? extends Service> type, Intent intent) throws Exception {
		// create and then startCommand, with flags 0 and start id 1, run the intent once; the wait
		// ends when the service calls stopSelf.
		final ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	/**
	 * Takes the next started activity intent, or returns null when there is none.
	 */
	static Intent started(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
