/*
 * Stands in for UnlimitedFTP's HTTP-to-FTP CGI gateway, which no registry serves: the server that
 * unlimited.ftp.HttpFtpClient sends each call to, as a GET with the command in c=.
 *   java ... gateway.FtpGateway [port]      (default 8080; CGI URL http://127.0.0.1:port/ftp)
 * LOGIN decodes the user, host and password (HttpFtpClient.encodeParam, keyed by r=), logs in on the
 * FTP server h:prt through unlimited.ftp.PlainFtpConnection and keeps that connection under the session
 * id it answers ("SID id"); the later calls run on it (it keeps the working directory, so d= is not
 * read). The answer is the FTP server's reply lines, a line starting with 5 being an error. GET,
 * GETRESUME, LIST and NLST answer the data (gzipped with gz=true), or HTTP 404 with the reply lines
 * when the server refuses. FXP, TRIANGLE, MOVE, SAVELOCAL and CERTINFO answer "502 ... not supported".
 */
package gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unlimited.ftp.FtpCommandException;
import unlimited.ftp.PlainFtpConnection;

public class FtpGateway {
	private static final List<String> DATA = List.of("GET", "GETRESUME", "LIST", "NLST");
	private static final List<String> COMMANDS = List.of("GET", "GETRESUME", "LIST", "NLST", "CHDIR",
			"CDUP", "PWD", "MKDIR", "RMDIR", "DELE", "RENAME", "SITE", "QUOTE", "ALLO", "SYST", "NOOP",
			"TESTRESUME", "QUIT");
	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private final Map<String, PlainFtpConnection> sessions = new ConcurrentHashMap<>();

	/** A gateway on 127.0.0.1 at <i>port</i> (0: a free one); start() starts it. */
	public FtpGateway(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ftp", this::handle);
		server.setExecutor(threads);
	}

	public static void main(String[] args) throws IOException {
		FtpGateway gateway = new FtpGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		gateway.start();
		System.out.println("FTP gateway at " + gateway.getUrl());
	}

	public void start() {
		server.start();
	}

	/** Stops serving and closes the FTP connections still open. */
	public void stop() {
		server.stop(0);
		threads.shutdownNow();
		for (PlainFtpConnection ftp : sessions.values())
			try {
				ftp.close();
			} catch (IOException e) {
				// closed all the same
			}
		sessions.clear();
	}

	/** The CGI URL to hand to HttpFtpClient. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ftp";
	}

	/**
	 * Undoes HttpFtpClient.encodeParam: each character was shifted up by the key's character, within
	 * 33..126, and again while it fell on " or '. That loses a space (taken for ~) and the quotes
	 * themselves; other printable ASCII comes back as it was.
	 */
	static String decode(String str, String key) {
		if (key.isEmpty())
			return str;
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k = key.charAt(i % key.length()), c = chars[i];
			do
				c = Math.floorMod(c - k - 33, 94) + 33;
			while (c == 34 || c == 39);
			chars[i] = (char) c;
		}
		return new String(chars);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.indexOf('=') > 0)
				q.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1),
						Charset.defaultCharset()));
		String c = q.getOrDefault("c", ""), sid = q.getOrDefault("sid", "");
		PlainFtpConnection ftp = sessions.get(sid);
		String text;
		int status = 200;
		if (c.equals("LOGIN"))
			text = login(q);
		else if (!COMMANDS.contains(c))
			text = "502 " + c + " is not supported by this gateway.\n";
		else if (ftp == null)
			text = "530 Not logged in.\n";
		else
			synchronized (ftp) {
				ftp.getStatusLine(); // what earlier calls left
				ftp.setMode(!"0".equals(q.get("psv")));
				try {
					if (DATA.contains(c)) {
						sendData(exchange, ftp, c, q);
						return;
					}
					text = command(ftp, c, sid, q);
				} catch (IOException e) {
					if (exchange.getResponseCode() > 0)
						throw e; // the data has begun: the connection is cut, the client sees it short
					text = failure(ftp, e);
					status = DATA.contains(c) ? 404 : 200;
				}
			}
		send(exchange, status, text);
	}

	private String login(Map<String, String> q) {
		String r = q.getOrDefault("r", "");
		PlainFtpConnection ftp = null;
		try {
			int port = Integer.parseInt(q.getOrDefault("prt", "0"));
			ftp = new PlainFtpConnection(decode(q.getOrDefault("h", ""), r), port > 0 ? port : 21, 20000, 120000, -1);
			ftp.login(decode(q.getOrDefault("u", ""), r), decode(q.getOrDefault("p", ""), r));
			String lines = ftp.getStatusLine() + "PWD\n" + ftp.sendCommand("PWD");
			ftp.getStatusLine();
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, ftp);
			return lines + "SID " + sid + "\n";
		} catch (IOException e) {
			String lines = failure(ftp, e);
			if (ftp != null)
				try {
					ftp.close();
				} catch (IOException e2) {
					// closed all the same
				}
			return lines;
		}
	}

	/** Runs a command that answers reply lines, and returns them. */
	private String command(PlainFtpConnection ftp, String c, String sid, Map<String, String> q) throws IOException {
		switch (c) {
		case "CHDIR": ftp.changeDir(q.get("nd")); break;
		case "CDUP": ftp.changeToParent(); break;
		case "PWD": ftp.fetchCurrentDir(); break;
		case "MKDIR": ftp.makeDirectory(q.get("nd")); break;
		case "RMDIR": ftp.removeDirectory(q.get("nd")); break;
		case "DELE": ftp.deleteFile(q.get("f")); break;
		case "RENAME": ftp.rename(q.get("of"), q.get("nf")); break;
		case "SITE": ftp.site(q.get("st")); break;
		case "QUOTE": ftp.sendCommand(q.get("qc")); break;
		case "ALLO": ftp.sendCommand("ALLO " + q.get("o")); break;
		case "SYST": ftp.sendCommand("SYST"); break;
		case "NOOP": ftp.sendCommand("NOOP"); break;
		case "TESTRESUME": // can the server restart a transfer at an offset?
			try {
				return ftp.sendCommand("FEAT").contains(" REST STREAM") + "\n";
			} catch (FtpCommandException e) {
				return "false\n";
			}
		case "QUIT": sessions.remove(sid); ftp.close(); break;
		}
		return ftp.getStatusLine();
	}

	/** Sends the data of a download or listing as the body, then reads the reply that ends it. */
	private void sendData(HttpExchange exchange, PlainFtpConnection ftp, String c, Map<String, String> q)
			throws IOException {
		InputStream in = c.equals("LIST") ? ftp.list() : c.equals("NLST") ? ftp.listNames()
				: c.equals("GET") ? ftp.openReadStream(q.get("f"))
				: ftp.openResumeRead(q.get("f"), Long.parseLong(q.getOrDefault("o", "0")));
		exchange.sendResponseHeaders(200, 0);
		try (in) {
			OutputStream body = exchange.getResponseBody();
			OutputStream out = "true".equals(q.get("gz")) ? new GZIPOutputStream(body) : body;
			in.transferTo(out);
			in.close();
			ftp.flushReplies();
			out.close();
		}
	}

	/** The reply lines that came with <i>e</i>, ending with a line starting with 5. */
	private static String failure(PlainFtpConnection ftp, IOException e) {
		String lines = ftp == null ? "" : ftp.getStatusLine();
		String last = lines.trim().substring(lines.trim().lastIndexOf('\n') + 1);
		return last.startsWith("5") ? lines : lines + "550 " + String.valueOf(e.getMessage()).replace('\n', ' ') + "\n";
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.ISO_8859_1); // HttpFtpClient reads a byte a character
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
