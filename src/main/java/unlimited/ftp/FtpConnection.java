package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;

/**
 * The connection a session works through: the commands it sends to the server
 * and the data streams it opens. PlainFtpConnection speaks FTP over sockets,
 * HttpFtpClient goes through an HTTP gateway. A refused command raises an
 * FtpCommandException, a refused login an FtpLoginException.
 */
public interface FtpConnection {

	/**
	 * Throws FtpLoginException when the server refuses the user name or the password.
	 */
	void login(String user, String password) throws IOException;

	/** Returns the replies received since the last call, and forgets them. */
	String getStatusLine();

	/** Returns the last command sent, for the log (the password hidden). */
	String getLastReply();

	/** True if the replies not yet taken by getStatusLine() hold an error. */
	boolean hasError();

	/** Waits for the reply that ends a transfer already started, then answers hasError(). */
		boolean hasPendingError() throws IOException;

	/** true: passive data connections (PASV), false: active ones (PORT). */
	void setMode(boolean passive);

	/** Binary download. */
	BufferedInputStream openReadStream(String name) throws IOException;

	/** Binary download from byte <i>offset</i> on. */
	BufferedInputStream openResumeRead(String name, long offset) throws IOException;

	/** Text (ASCII) download. */
	BufferedReader openTextReader(String name) throws IOException;

	/** Binary upload. */
	BufferedOutputStream openWriteStream(String name) throws IOException;

	/** The long listing (LIST) of the current directory. */
	BufferedInputStream list() throws IOException;

	/** The names (NLST) in the current directory. */
	BufferedInputStream listNames() throws IOException;

	/**
	 * A refused change raises FtpCommandException and leaves the current directory as it was.
	 */
	void changeDir(String dir) throws IOException;

	void changeToParent() throws IOException;

	/** Returns the current directory without a trailing separator ("" for the root). */
	String fetchCurrentDir() throws IOException;

	void makeDirectory(String dir) throws IOException;

	void removeDirectory(String dir) throws IOException;

	void deleteFile(String name) throws IOException;

	/**
	 * After a successful rename FtpSession clears all of its caches, since a renamed directory
	 * moves every path below it.
	 */
	void rename(String from, String to) throws IOException;

	/** SITE <i>params</i>, e.g. "CHMOD 644 name". */
	void site(String params) throws IOException;

	/**
	 * Throws an IOException subclass when the server refuses the query for this name.
	 */
	long getSize(String name) throws IOException;

	Date getModTime(String name) throws IOException;

	/**
	 * ReconnectTask calls this, drops the reference and then opens a new connection in its place.
	 */
	void close() throws IOException;
}
