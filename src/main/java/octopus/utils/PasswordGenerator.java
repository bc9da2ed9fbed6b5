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
	 * The flags argument is not consulted. Per character: 30% upper case, 30% lower case, 30%
	 * digits 2-9, 10% from specialChars.
	 */
	private static String generate(int length, int flags) {
		char[] password = new char[length];
		// The generator is created lazily once and shared by all calls.
		if (random == null) random = new SecureRandom();
		
		for (int i = 0; i < length; i++) {
			int type = random.nextInt(100);
			if (type < 30) 					password[i] = (char) ('A' + random.nextInt(26));
			else if (type < 60)				password[i] = (char) ('a' + random.nextInt(26));
			else if (type < 90) 			password[i] = (char) ('2' + random.nextInt(8));
			else 							password[i] = specialChars[random.nextInt(specialChars.length)];
		}


		return new String(password);
	}
}
