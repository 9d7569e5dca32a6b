package unlimited.browser;

/**
 * Undoes the transport encoding of an encrypted applet parameter (ENCRYPTPARAMETERS):
 * each %XX becomes the character with that hexadecimal code, everything else stays.
 */
public class StringCodec {

	public static String decode(String str) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// A % that is not followed by two hex digits, including one near the end, is kept
			// literally.
			if (c == '%' && i + 2 < str.length() && Character.digit(str.charAt(i + 1), 16) >= 0
					&& Character.digit(str.charAt(i + 2), 16) >= 0) {
				// For example "%2F" becomes '/' and the two digits are skipped.
				c = (char) Integer.parseInt(str.substring(i + 1, i + 3), 16);
				i += 2;
			}
			out.append(c);
		}
		return out.toString();
	}
}
