/*
 * Runs Robolectric tests against a StorageServer on a free local port that every test class
 * shares. The constructor starts the server once, and the lifecycle resets the app's static state
 * before each test. The class-loader setup keeps the server's classes and this runner outside the
 * sandbox, so all tests see one server.
 */
package pl.brilemex.client;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import pl.brilemex.client.database.DatabaseHelper;
import server.StorageServer;

/**
 * Robolectric with the stand-in server from stubs/ started once for the whole run and the app's
 * "brilemex.server" setting pointed at it. The sandbox takes Apache's HttpClient from the class
 * path instead of android-all's old org.apache.http classes, and shares the server's classes.
 */
public class StubServerRunner extends RobolectricTestRunner {

	/**
	 * Set by the first runner and kept for the whole JVM; a non-null value means the server is
	 * already up.
	 */
	public static StorageServer server;
	/**
	 * The folder the server stores its files in, a new temporary one for each run.
	 */
	public static File dataDir;

	public StubServerRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		startServer();
	}

	/**
	 * synchronized together with the null check makes a later runner, even one on another thread,
	 * reuse the running server.
	 */
	static synchronized void startServer() {
		if (server != null) {
			return;
		}
		try {
			dataDir = Files.createTempDirectory("stub-server").toFile();
			// Port 0 lets the system pick a free port, which getPort reads back for the URL.
			server = new StorageServer(0, dataDir);
			server.start();
			System.setProperty("brilemex.server", "http://127.0.0.1:" + server.getPort());
		} catch (Exception e) {
			// Any start failure makes the runner's construction fail.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return FreshState.class;
	}

	/**
	 * Each test starts as a new install would: the app's static database helper and screen flags
	 * outlive Robolectric's own reset between tests, so they are set back here.
	 */
	public static class FreshState extends DefaultTestLifecycle {
		@Override
		public void beforeTest(Method method) {
			super.beforeTest(method);
			try {
				// Clearing the private sInstance field makes the next use build a new
				// DatabaseHelper; renaming that field breaks every test run here.
				Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			BaseActivity.isAppWentToBg = false;
			BaseActivity.isAutologin = true;
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Packages and classes that are not acquired come from the ordinary class loader, so
		// static fields such as server are one copy shared by every sandbox.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("server.")
				.doNotAcquireClass(StubServerRunner.class.getName())
				.build();
	}
}
