/*
 * Checks how WebDataSource turns the server's replies into results. A 404 and a 400 raise
 * WebserviceException with the status code, while other replies come back as raw body text, and
 * UserData.parse then rejects any body that carries an error key.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;

import pl.brilemex.client.datasource.WebDataSource;
import pl.brilemex.client.ex.WebserviceException;
import pl.brilemex.client.model.UserData;

/** What the app makes of the stand-in's answers: status codes first, then error keys in a body. */
@RunWith(StubServerRunner.class)
public class ServerResponseTest {

	@Test
	public void notFoundThrowsBadRequestThrowsItsCodeOtherStatusesPassTheBody() throws Exception {
		final WebDataSource web = new WebDataSource();
		final String email = TestApp.newEmail();
		// registerUser returns the JSON body, which UserData.parse turns into a session whose
		// access token the later calls use.
		final String token = UserData.parse(web.registerUser("Ann", "", email, TestApp.PASSWORD, "en"), email, "").getAccessToken();

		WebserviceException notFound = assertThrows(WebserviceException.class, () -> web.getMetadata(token, "/missing"));
		assertEquals(404, notFound.getResponseCode());
		// For a 404 the error text is the fixed ERROR 404, while for the 400 below it is the error
		// key read from the body.
		assertEquals("ERROR 404", notFound.getError());
		WebserviceException badRequest = assertThrows(WebserviceException.class,
				() -> web.loginUser(email, "wrong-password", "password", ""));
		assertEquals(400, badRequest.getResponseCode());
		assertEquals("invalid_grant", badRequest.getError());

		// An unknown token gives neither a 404 nor a 400, so the body comes back as a plain
		// string, trailing newline included.
		assertEquals("{\"error\": \"invalid_token\"}\n", web.getLastModifiedDate("no-such-token"));
		assertTrue(web.getMetadata(token, "/").endsWith("}\n"));
	}

	@Test
	public void userDataRefusesAnyErrorKey() {
		assertEquals("invalid_token", assertThrows(Exception.class,
				() -> UserData.parse("{\"error\": \"invalid_token\"}", "ann@example.com", "pw")).getMessage());
		// The key's presence is enough: a JSON null error still throws, with the message null,
		// even beside an access token.
		assertEquals("null", assertThrows(Exception.class,
				() -> UserData.parse("{\"error\": null, \"access_token\": \"a\"}", "ann@example.com", "pw")).getMessage());
		// A body that is not JSON fails in parsing before any key is looked at.
		assertThrows(JSONException.class, () -> UserData.parse("Internal Server Error", "ann@example.com", "pw"));
	}
}
