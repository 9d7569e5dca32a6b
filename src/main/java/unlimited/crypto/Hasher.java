package unlimited.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** An MD5 digest (16 bytes) with a hex helper. */
public class Hasher {

	private static final String HEX_DIGITS = "0123456789abcdef";

	private final MessageDigest md5;

	public Hasher() {
		try {
			// Every Java platform is required to provide MD5, so this exception is not expected in
			// practice.
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data, int off, int len) {
		md5.update(data, off, len);
	}

	/** Returns the digest of everything added, and starts over. */
	public byte[] digest() {
		// The digest is reset afterwards, so the next update starts a new hash.
		return md5.digest();
	}

	public static String toHex(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The & 15 is needed because >> sign-extends a negative byte. For example, byte -85
			// (0xAB) gives "ab".
			hex[2 * i] = HEX_DIGITS.charAt((bytes[i] >> 4) & 15);
			hex[2 * i + 1] = HEX_DIGITS.charAt(bytes[i] & 15);
		}
		return new String(hex);
	}
}
