package pl.brilemex.client;

import java.io.File;
import java.nio.file.Files;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.StorageServer;

/**
 * Robolectric with the stand-in server from stubs/ started once for the whole run and the app's
 * "brilemex.server" setting pointed at it. The sandbox takes Apache's HttpClient from the class
 * path instead of android-all's old org.apache.http classes, and shares the server's classes.
 */
public class StubServerRunner extends RobolectricTestRunner {

	public static StorageServer server;
	public static File dataDir;

	public StubServerRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		startServer();
	}

	static synchronized void startServer() {
		if (server != null) {
			return;
		}
		try {
			dataDir = Files.createTempDirectory("stub-server").toFile();
			server = new StorageServer(0, dataDir);
			server.start();
			System.setProperty("brilemex.server", "http://127.0.0.1:" + server.getPort());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("server.")
				.build();
	}
}
