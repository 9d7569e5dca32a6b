package unlimited.browser;

/**
 * Decrypts an encrypted applet parameter (ENCRYPTPARAMETERS) after StringCodec.decode.
 * The encryption is HttpFtpClient.encodeParam with the key below: each character is
 * shifted up by the code of the key character at its position, within the printable
 * characters 33-126, skipping " and '. Decrypting shifts it back the same way.
 */
public class Cipher {
	private static final String KEY = "UnlimitedFTP";

	public String decrypt(String str) {
		return decrypt(str, KEY);
	}

	/** Decrypts <i>str</i> encrypted with <i>key</i> */
	public static String decrypt(String str, String key) {
		// An empty key leaves the text unchanged. It also avoids i % 0 below, which would throw
		// ArithmeticException.
		if (key.length() == 0)
			return str;
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int shift = key.charAt(i % key.length());
			int c = chars[i];
			// The + 94 keeps the result in 33-126, because % keeps the sign of a negative
			// dividend. If the result is " or ', the same shift is applied again. Characters
			// outside 33-126 are mapped into that range too.
			do {
				c = 33 + ((c - shift - 33) % 94 + 94) % 94;
			} while (c == 34 || c == 39);
			chars[i] = (char) c;
		}
		return new String(chars);
	}
}
