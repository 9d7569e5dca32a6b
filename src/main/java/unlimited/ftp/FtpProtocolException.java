package unlimited.ftp;

import java.io.IOException;

/** The server refused a command or a transfer, or answered out of protocol. */
public class FtpProtocolException extends IOException {

	/**
	 * Extends IOException, so methods that declare IOException pass it on without extra handling.
	 */
	public FtpProtocolException(String message) {
		super(message);
	}
}
