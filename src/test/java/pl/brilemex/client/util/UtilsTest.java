/*
 * Checks Utils' path encoding against the JDK's URLEncoder, the reverse of that encoding, the
 * database form, and the size-and-time text that getFileInfo builds.
 */
package pl.brilemex.client.util;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class UtilsTest {

	private static final String NAME = "/Zażółć gęślą jaźń/ĄĆĘŁŃÓŚŹŻ [1] #2.txt";

	@Test
	public void urlEncodingMatchesUtf8PercentEncodingAndReverses() throws Exception {
		String encoded = Utils.utfEncode(NAME);
		// URLEncoder writes spaces as '+' and escapes '/', so this expectation shows that
		// utfEncode uses %20 and leaves slashes as they are.
		assertEquals(URLEncoder.encode(NAME, "UTF-8").replace("+", "%20").replace("%2F", "/"), encoded);
		assertEquals(NAME, Utils.utfReverseEncode(encoded));
	}

	@Test
	public void databaseEncodingKeepsThePathAsTheServerSendsIt() {
		assertEquals(NAME, Utils.UtfEncodeDatabase(NAME));
	}

	@Test
	public void fileInfoShowsSizeAndClientTimeBeforeServerTime() {
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		// A fixed locale and zone pin the digit grouping and the date text, and the finally block
		// restores them for other tests.
		Locale.setDefault(Locale.US);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// The second argument wins when it is nonzero, otherwise the third is used; fractions are
		// cut off (.9 still shows :20), and both zero give an empty string.
		try {
			assertEquals("1.5 KB, 11/14/2023 22:13:20", Utils.getFileInfo(1536, 0, 1700000000.9));
			assertEquals("1 MB, 09/13/2020 12:26:40", Utils.getFileInfo(1048576, 1600000000.5, 1700000000));
			assertEquals("1,023 B, 01/01/1970 00:00:01", Utils.getFileInfo(1023, 1, 0));
			assertEquals("0.0 B, 01/01/1970 00:00:01", Utils.getFileInfo(0, 0, 1));
			assertEquals("", Utils.getFileInfo(1536, 0, 0));
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}
}
