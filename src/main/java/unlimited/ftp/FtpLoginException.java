package unlimited.ftp;

/** The server refused the user name or the password. */
public class FtpLoginException extends FtpProtocolException {

	/**
	 * Extends FtpProtocolException, so general protocol handlers also catch a refused login.
	 */
	public FtpLoginException(String message) {
		super(message);
	}
}
