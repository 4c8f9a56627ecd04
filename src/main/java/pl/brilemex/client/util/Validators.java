/*
 * Provides static checks for user input: first names, full names, e-mail addresses, passwords and
 * file names. Each check returns true when the input is acceptable. The regex checks use
 * String.matches, so a pattern must match the whole string and not just a part of it.
 */
package pl.brilemex.client.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Validators {

	/**
	 * Only lowercase letters are allowed, so an address with capitals fails. Domain labels may
	 * contain Polish letters, and the last label after the final dot must be 2 to 4 Latin letters.
	 */
	private static final String EMAIL_REGEX = "([a-z0-9-_]|[a-z0-9][.]{0,1}[a-z0-9-_])+@([a-z0-9ąćęłńóśźż]|[a-z0-9ąćęłńóśźż][.-]{0,1}[a-z0-9ąćęłńóśźż])+\\.[a-z]{2,4}";
	/**
	 * One capital letter followed by 1 to 30 lowercase letters: "Anna" passes, while "A" and
	 * "ANNA" fail.
	 */
	private static final String FIRSTNAME_REGEX = "([A-ZŻŚŁ]{1}[a-zżźćńółęąś]{1,30})";
	/**
	 * Needs 2 to 5 capitalised parts, each optionally followed by a hyphen or space: "Jan
	 * Kowalski" matches as "Jan " plus "Kowalski", but a single word fails.
	 */
	private static final String NAME_REGEX = "([A-ZŻŚŁ]{1}[a-zżźćńółęąś]{1,30}[- ]{0,1}|[A-ZŻŚŁ]{1}[- ']{1}[A-ZŻŚŁ]{0,1}[a-zżźćńółęąś]{1,30}[- ]{0,1}|[a-zżźćńółęąś]{1,2}[- ']{1}[A-ZŻŚŁ]{1}[a-zżźćńółęąś]{1,30}){2,5}";
	/**
	 * Names of system, swap, lock and tilde side files; a file name matching any of these is
	 * rejected.
	 */
	private static final String[] FILE_NAME_REGEX = {
		    "^\\._.*$",
		    "^\\.DS_Store$",
		    "^desktop\\.ini$",
		    "^Thumbs\\.db$",
		    "^\\..*\\.swp$",
		    "^\\.dat.*$",
		    "^\\.~lock\\..*",
		    "^~\\$.*",
		    "^~.*",
		    ".*\\.kate-swp"
		};
	
	public static boolean validateFirstName(String firstname) {
		return firstname.matches(FIRSTNAME_REGEX);
	}
	
	public static boolean validateName(String name) {
		return name.matches(NAME_REGEX);
	}
	
	public static boolean validateEmail(String email) {
		return email.matches(EMAIL_REGEX);
	}
	
	public static boolean validatePassword(Context context, String password, String username) {
		// For username "jan@host", both "jan@host" and "jan" are rejected, as is any password
		// shorter than 6 characters.
		if (password.length() < 6 || password.equals(username) || password.equals(username.split("@")[0]))
			return false;
		try {
			// reject passwords found in the bundled list of common passwords
			InputStream inputStream = context.getAssets().open("mini.txt");
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	        String line;
	        // Each line is compared exactly and case-sensitively; only an identical line rejects
	        // the password.
	        while ((line = reader.readLine()) != null) {
	           if (line.equals(password)) {
	        	   reader.close();
	        	   return false;
	           }
	        }
	        reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public static boolean validateFilename(String filename) {
		for (String entry : FILE_NAME_REGEX) {
			if (filename.matches(entry)) return false;
		}
		return true;
	}
}
