package unlimited.ftp;

/** The server answered a command with an error reply (4xx or 5xx). */
public class FtpCommandException extends FtpProtocolException {

	/**
	 * Extends FtpProtocolException, so a handler that catches that type also catches this one.
	 */
	public FtpCommandException(String message) {
		super(message);
	}
}
