/*
 * Builds random passwords from a shared SecureRandom that is created on first use. Each position
 * first picks a character class by weight, then a character within that class.
 */
package octopus.utils;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerator {
	public static final int ALPHA = 0x01;
	public static final int NUMERIC = 0x02;
	public static final int SPECIAL = 0x04;
	public static final int DEFAULT_FLAGS = ALPHA | NUMERIC;

	static final char[] specialChars = new char[] { '!', '#', '$', '+', '-', '/', '*', '?'};
	static Random random;
	
	public static String generate(int length) {
		return generate(length, DEFAULT_FLAGS);
	}
	
	/**
	 * Only the classes that the flags ask for are used, with these weights per character: 30 upper
	 * case and 30 lower case (ALPHA), 30 digits 2-9 (NUMERIC), 10 from specialChars (SPECIAL).
	 */
	public static String generate(int length, int flags) {
		char[] password = new char[length];
		if (random == null) random = new SecureRandom();
		// Upper and lower case split the alpha weight of 60 in halves. With DEFAULT_FLAGS the
		// total is 90: a draw of 0-29 gives upper case, 30-59 lower case, and 60-89 a digit. Flags
		// with none of the three bits make the total 0, and nextInt(0) then throws
		// IllegalArgumentException whenever length is positive.
		int alpha = (flags & ALPHA) != 0 ? 60 : 0;
		int numeric = (flags & NUMERIC) != 0 ? 30 : 0;
		int special = (flags & SPECIAL) != 0 ? 10 : 0;
		
		for (int i = 0; i < length; i++) {
			int type = random.nextInt(alpha + numeric + special);
			if (type < alpha / 2) 			password[i] = (char) ('A' + random.nextInt(26));
			else if (type < alpha)			password[i] = (char) ('a' + random.nextInt(26));
			else if (type < alpha + numeric)	password[i] = (char) ('2' + random.nextInt(8));
			else 							password[i] = specialChars[random.nextInt(specialChars.length)];
		}


		return new String(password);
	}
}
