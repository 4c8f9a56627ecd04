/*
 * Pins down Validators' rules with passing and failing samples, so a change to a pattern shows
 * which inputs it lets in or shuts out.
 */
package pl.brilemex.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.brilemex.client.util.Validators;

/** The name and e-mail rules of the register and login forms. */
public class ValidatorsTest {

	@Test
	public void namesNeedCapitalisedWordsOfLetters() {
		// A first name is one word of at least two letters that starts with a capital; non-ASCII
		// letters such as Ł count.
		assertTrue(Validators.validateFirstName("Jo"));
		assertTrue(Validators.validateFirstName("Łucja"));
		assertFalse(Validators.validateFirstName("J"));
		assertFalse(Validators.validateFirstName("jo"));
		assertFalse(Validators.validateFirstName("Jo Ann"));

		// A full name needs at least two words. Hyphens and a lower-case middle word such as de
		// pass, but a lower-case first word or a digit fails.
		assertTrue(Validators.validateName("Ann Smith"));
		assertTrue(Validators.validateName("Anna-Maria Kowalska"));
		assertTrue(Validators.validateName("Jan de Witt"));
		assertFalse(Validators.validateName("Ann"));
		assertFalse(Validators.validateName("ann smith"));
		assertFalse(Validators.validateName("Ann Smith2"));
	}

	@Test
	public void emailsNeedLocalPartDomainAndShortTopLevelDomain() {
		// The local part may hold dots, underscores, hyphens and digits, as in the emails TestApp
		// generates. Capitals, leading or doubled dots, spaces and a second @ fail, and the domain
		// needs a top-level part.
		assertTrue(Validators.validateEmail("ann@example.com"));
		assertTrue(Validators.validateEmail("ann.b_c-d@mail.example.pl"));
		assertTrue(Validators.validateEmail("user1.123@example.com"));
		assertFalse(Validators.validateEmail("Ann@example.com"));
		assertFalse(Validators.validateEmail("ann..b@example.com"));
		assertFalse(Validators.validateEmail(".ann@example.com"));
		assertFalse(Validators.validateEmail("ann@example"));
		assertFalse(Validators.validateEmail("ann@@example.com"));
		assertFalse(Validators.validateEmail("ann example@example.com"));
	}
}
