package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.brilemex.client.datasource.Repository;
import pl.brilemex.client.util.PreferencesManager;

@RunWith(StubServerRunner.class)
public class LoginTest {

	@Test
	public void loginOpensMainScreenWithTheRootListed() throws Exception {
		String email = TestApp.loggedIn();
		assertEquals(email, new Repository(TestApp.context()).getUserData().getUsername());
		assertTrue(new PreferencesManager(TestApp.context()).isLogin());
		MainActivity main = TestApp.openMain();
		assertEquals(MainActivity.class.getName(), main.getComponentName().getClassName());
	}
}
