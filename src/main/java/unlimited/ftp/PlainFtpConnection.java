package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An FTP connection over plain sockets: the control connection, and a data
 * connection for each transfer or listing, passive (PASV) or active (PORT).
 * The reply that ends a transfer is read by flushReplies(), or before the
 * next command is sent.
 */
public class PlainFtpConnection implements FtpConnection {

	/**
	 * Finds the six numbers of a PASV reply. Groups 1 and 2 are the port's high and low bytes, so
	 * "h1,h2,h3,h4,19,137" gives port 19 * 256 + 137 = 5001.
	 */
	private static final Pattern HOST_PORT = Pattern
			.compile("\\d+,\\d+,\\d+,\\d+,(\\d+),(\\d+)");

	private final Socket socket;
	private final BufferedReader in;
	private final Writer out;
	private final int connectTimeout;
	private final int soTimeout;
	private boolean passive = true;
	private String type = "";
	private String status = "";
	private String lastCommand = "";
	private boolean error;
	/** Replies still to come for transfers already started */
	private int pending;

	/**
	 * Connects to <i>host</i>:<i>port</i> and reads the greeting. A timeout
	 * or linger time below 0 is left unset (the connect timeout is then 20 s).
	 */
	public PlainFtpConnection(String host, int port, int connectTimeout,
			int soTimeout, int soLinger) throws IOException {
		// 0 is kept, and for Socket.connect it means waiting without limit. Only a negative value
		// falls back to 20000 ms.
		this.connectTimeout = connectTimeout < 0 ? 20000 : connectTimeout;
		// A negative read timeout becomes 0, which lets reads on the control and data sockets
		// block without limit.
		this.soTimeout = Math.max(soTimeout, 0);
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), this.connectTimeout);
			socket.setSoTimeout(this.soTimeout);
			if (soLinger >= 0)
				socket.setSoLinger(true, soLinger);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(),
					StandardCharsets.UTF_8);
			check(readReply());
		} catch (IOException e) {
			// Closed before rethrowing, so a failed connect, socket option or greeting leaves no
			// socket open.
			socket.close();
			throw e;
		}
	}

	/**
	 * Sends <i>command</i> and returns its reply (one thread at a time: a job and a reconnect may share the connection). A reply of 4xx or 5xx raises
	 * an FtpCommandException; after a 1xx reply the final one is left for
	 * flushReplies().
	 */
	public synchronized String sendCommand(String command) throws IOException {
		// Replies that end earlier transfers must be read first. Otherwise this command would take
		// one of them as its own reply.
		readPending();
		// Only the masked form reaches exception texts and getLastReply, so the password never
		// shows there.
		lastCommand = command.startsWith("PASS ") ? "PASS ****" : command;
		out.write(command + "\r\n");
		out.flush();
		String reply = check(readReply());
		// A 1xx reply is only preliminary. The final reply comes when the data transfer ends, so
		// it is counted in pending.
		if (reply.startsWith("1"))
			pending++;
		return reply;
	}

	/** Sends PASV and returns the server's data address "h1,h2,h3,h4,p1,p2". */
	public String passive() throws IOException {
		String reply = sendCommand("PASV");
		Matcher m = HOST_PORT.matcher(reply);
		if (!m.find())
			throw new FtpProtocolException("Bad PASV reply: " + reply.trim());
		return m.group();
	}

	/** Reads the replies that end the transfers started, raising on an error. */
	public synchronized void flushReplies() throws IOException {
		// The count drops before the reply is checked, so a 4xx or 5xx that raises is not read
		// again on the next call.
		while (pending > 0) {
			pending--;
			check(readReply());
		}
	}

	public void login(String user, String password) throws IOException {
		try {
			// A 3xx reply to USER asks for a password. A 2xx reply means the login is already
			// complete, and PASS is not sent.
			if (sendCommand("USER " + user).startsWith("3"))
				sendCommand("PASS " + password);
		} catch (FtpCommandException e) {
			throw new FtpLoginException(e.getMessage());
		}
	}

	public String getStatusLine() {
		String lines = status;
		status = "";
		error = false;
		return lines;
	}

	/**
	 * Returns the last command sent, with the password masked, not the server's reply.
	 */
	public String getLastReply() {
		return lastCommand;
	}

	public boolean hasError() {
		return error;
	}

	/**
	 * Reads the outstanding end-of-transfer replies first, so this can block until a running
	 * transfer finishes.
	 */
	public synchronized boolean hasPendingError() throws IOException {
		readPending();
		return error;
	}

	public void setMode(boolean passive) {
		this.passive = passive;
	}

	public BufferedInputStream openReadStream(String name) throws IOException {
		return openResumeRead(name, 0);
	}

	public BufferedInputStream openResumeRead(String name, long offset)
			throws IOException {
		setType("I");
		return new BufferedInputStream(openData("RETR " + name, offset)
				.getInputStream());
	}

	public BufferedReader openTextReader(String name) throws IOException {
		setType("A");
		// Decoded with the platform's default charset, while the control connection uses UTF-8.
		return new BufferedReader(new InputStreamReader(openData("RETR " + name,
				0).getInputStream()));
	}

	public BufferedOutputStream openWriteStream(String name) throws IOException {
		setType("I");
		return new BufferedOutputStream(openData("STOR " + name, 0)
				.getOutputStream());
	}

	public BufferedInputStream list() throws IOException {
		setType("A");
		return new BufferedInputStream(openData("LIST -a", 0).getInputStream());
	}

	public BufferedInputStream listNames() throws IOException {
		setType("A");
		return new BufferedInputStream(openData("NLST", 0).getInputStream());
	}

	public void changeDir(String dir) throws IOException {
		sendCommand("CWD " + dir);
	}

	public void changeToParent() throws IOException {
		sendCommand("CDUP");
	}

	public String fetchCurrentDir() throws IOException {
		String reply = sendCommand("PWD");
		// The path sits between the first and last quote, with inner quotes doubled: 257 "/a
		// ""b""" gives /a "b".
		String dir = reply.substring(reply.indexOf('"') + 1,
				reply.lastIndexOf('"')).replace("\"\"", "\"");
		// One trailing slash is dropped, so the root "/" comes back as "".
		return dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
	}

	public void makeDirectory(String dir) throws IOException {
		sendCommand("MKD " + dir);
	}

	public void removeDirectory(String dir) throws IOException {
		sendCommand("RMD " + dir);
	}

	public void deleteFile(String name) throws IOException {
		sendCommand("DELE " + name);
	}

	public void rename(String from, String to) throws IOException {
		sendCommand("RNFR " + from);
		sendCommand("RNTO " + to);
	}

	public void site(String params) throws IOException {
		sendCommand("SITE " + params);
	}

	public long getSize(String name) throws IOException {
		// SIZE depends on the transfer type; binary gives the byte count.
		setType("I");
		return Long.parseLong(sendCommand("SIZE " + name).substring(4).trim());
	}

	public Date getModTime(String name) throws IOException {
		return parseTime(sendCommand("MDTM " + name));
	}

	/** Sends QUIT and closes the connection, whatever the server answers. */
	public void close() throws IOException {
		try {
			sendCommand("QUIT");
		} catch (IOException e) {
			// closed all the same
		} finally {
			socket.close();
		}
	}

	/** Reads the time of an MDTM reply "213 YYYYMMDDhhmmss" (UTC). */
	static Date parseTime(String reply) throws FtpProtocolException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// Characters 4 to 17 hold the 14 digits, and any fraction of a second after them is
			// ignored. A shorter reply raises IndexOutOfBoundsException, which is reported below
			// as a bad reply.
			return format.parse(reply.substring(4, 18));
		} catch (ParseException e) {
			throw new FtpProtocolException("Bad MDTM reply: " + reply.trim());
		} catch (IndexOutOfBoundsException e) {
			throw new FtpProtocolException("Bad MDTM reply: " + reply.trim());
		}
	}

	/**
	 * Opens the data connection for <i>command</i> (after REST <i>offset</i>
	 * when it is above 0). In passive mode it connects to the port the server
	 * names, at the control connection's address (the one in the reply can be
	 * a private one); in active mode the server connects to a port opened here.
	 */
	private Socket openData(String command, long offset) throws IOException {
		ServerSocket listener = null;
		Socket data = null;
		try {
			if (passive) {
				Matcher m = HOST_PORT.matcher(passive());
				m.matches();
				data = new Socket();
				data.connect(new InetSocketAddress(socket.getInetAddress(), Integer
						.parseInt(m.group(1)) * 256 + Integer.parseInt(m.group(2))),
						connectTimeout);
			} else {
				listener = new ServerSocket(0, 1, socket.getLocalAddress());
				listener.setSoTimeout(connectTimeout);
				int port = listener.getLocalPort();
				// The address's dots become commas and the port is split into bytes: a.b.c.d with
				// port 5001 gives "PORT a,b,c,d,19,137".
				sendCommand("PORT "
						+ socket.getLocalAddress().getHostAddress().replace('.', ',')
						+ "," + (port >> 8) + "," + (port & 255));
			}
			if (offset > 0)
				sendCommand("REST " + offset);
			sendCommand(command);
			// In active mode the server connects only after the transfer command, so accept must
			// follow sendCommand.
			if (listener != null)
				data = listener.accept();
			data.setSoTimeout(soTimeout);
			return data;
		} catch (IOException e) {
			if (data != null)
				data.close();
			throw e;
		} finally {
			if (listener != null)
				listener.close();
		}
	}

	void setType(String newType) throws IOException {
		if (!newType.equals(type))
			sendCommand("TYPE " + newType);
		// Not reached when TYPE is refused, so the cached type stays as it was.
		type = newType;
	}

	/** Waits for the replies still to come and reads them into the status. */
	private void readPending() throws IOException {
		while (pending > 0) {
			pending--;
			readReply();
		}
	}

	/** Reads one reply, all its lines, and adds it to the status. */
	private String readReply() throws IOException {
		String line = readLine();
		String reply = line + "\n";
		if (line.length() > 3 && line.charAt(3) == '-') {
			String end = line.substring(0, 3) + " ";
			do {
				line = readLine();
				reply += line + "\n";
			} while (!line.startsWith(end));
		}
		status += reply;
		error |= reply.startsWith("4") || reply.startsWith("5");
		return reply;
	}

	private String readLine() throws IOException {
		String line = in.readLine();
		if (line == null)
			throw new EOFException("The server closed the connection");
		return line;
	}

	private String check(String reply) throws FtpCommandException {
		if (reply.startsWith("4") || reply.startsWith("5"))
			throw new FtpCommandException(lastCommand + ": " + reply.trim());
		return reply;
	}
}
