/*
 * Checks the static parse methods of Error, DeviceData and UserData against hand-written JSON
 * answers, including fields that are missing, null or of the wrong type. Each test parses one
 * string and checks every getter, so a renamed JSON key shows up as a default value.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import pl.brilemex.client.model.DeviceData;
import pl.brilemex.client.model.Error;
import pl.brilemex.client.model.UserData;

/** How the account, device and error answers of the server are read. */
public class ModelParsingTest {

	@Test
	public void errorKeepsTheCodeAndFallsBackToNull() {
		assertEquals("user_exists", Error.parse("{\"error\": \"user_exists\"}").getError());
		assertNull(Error.parse("{\"error\": null}").getError());
		// A JSON null and an absent key both give a null code.
		assertNull(Error.parse("{\"status\": \"ok\"}").getError());
		// Text that is not JSON does not throw and still gives a non-null code, and the test does
		// not pin down its value.
		assertNotNull(Error.parse("<html>Bad Request</html>").getError());
	}

	@Test
	public void deviceDataReadsItsFieldsAndFallsBackPerField() throws Exception {
		DeviceData device = DeviceData.parse("{\"device_id\": 7, \"hostname\": \"Android X\", \"access_token\": \"a\","
				+ " \"refresh_token\": \"r\", \"expires_in\": 3600, \"token_type\": \"bearer\", \"scope\": \"read write\"}");
		assertEquals(7, device.getDeviceId());
		assertEquals("Android X", device.getHostname());
		assertEquals("a", device.getAccessToken());
		assertEquals("r", device.getRefreshToken());
		assertEquals(3600, device.getExpiresIn());
		assertEquals("bearer", device.getTokenType());
		assertEquals("read write", device.getScope());

		// A string where a number is expected gives 0 for device_id, and missing string fields
		// come back as "" rather than null.
		DeviceData empty = DeviceData.parse("{\"device_id\": \"seven\"}");
		assertEquals(0, empty.getDeviceId());
		assertEquals("", empty.getAccessToken());
		assertEquals("", empty.getScope());
	}

	@Test
	public void userDataReadsTokensSpaceAndServersAndKeepsTheCredentials() throws Exception {
		UserData user = UserData.parse("{\"access_token\": \"a\", \"refresh_token\": \"r\", \"expires_in\": 3600,"
				+ " \"token_type\": \"bearer\", \"scope\": \"create_device read write\", \"total_space\": 10737418240,"
				+ " \"available_space\": 5, \"account_type\": \"private\","
				+ " \"management_servers\": [{\"name\": \"http://m\", \"wage\": 2}]}", "ann@example.com", "pw");
		assertEquals("a", user.getAccessToken());
		assertEquals("r", user.getRefreshToken());
		assertEquals(3600, user.getExpiresIn());
		assertEquals("create_device read write", user.getScope());
		// 10737418240 is above the int maximum of 2147483647, so total space has to be read and
		// kept as a long.
		assertEquals(10737418240L, user.getTotalSpace());
		assertEquals(5, user.getAvailableSpace());
		assertEquals("private", user.getAccountType());
		assertEquals("http://m", user.getManagementServers().get(0).getName());
		assertEquals(2, user.getManagementServers().get(0).getWage());
		// An absent list gives null while an absent string gives "", so the two kinds of field
		// fall back differently.
		assertNull(user.getStorageServers());
		assertEquals("", user.getQueueName());
		assertEquals("ann@example.com", user.getUsername());
		assertEquals("pw", user.getPassword());
	}
}
