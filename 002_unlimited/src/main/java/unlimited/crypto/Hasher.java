package unlimited.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** An MD5 digest (16 bytes) with a hex helper. */
public class Hasher {

	private final MessageDigest md5;

	public Hasher() {
		try {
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
		return md5.digest();
	}

	public static String toHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}
}
