/*
 * Calls Validators.validatePassword with one e-mail and a set of candidate passwords, so that the
 * length check, the e-mail check and the common-password check are each hit by at least one case.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.brilemex.client.util.Validators;

/** The register form's password rule, with the common-password list from the app's assets. */
@RunWith(StubServerRunner.class)
public class PasswordRuleTest {

	@Test
	public void rejectsShortOwnAndCommonPasswords() {
		Context context = TestApp.context();
		String email = "ann.smith@example.com";
		assertTrue(Validators.validatePassword(context, "Blue-river-42", email));
		assertFalse(Validators.validatePassword(context, "Ab1-x", email));
		assertFalse(Validators.validatePassword(context, email, email));
		// The part of the e-mail before the @ is refused as well as the whole address.
		assertFalse(Validators.validatePassword(context, "ann.smith", email));
		assertFalse(Validators.validatePassword(context, "123456", email));
		assertFalse(Validators.validatePassword(context, "qwerty123", email));
		assertFalse(Validators.validatePassword(context, "kochanie", email));
		// The upper-case form of a refused password passes, so the common-list match is
		// case-sensitive.
		assertTrue(Validators.validatePassword(context, "QWERTY123", email));
	}
}
