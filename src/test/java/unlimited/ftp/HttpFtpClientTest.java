/*
 * Runs HttpFtpClient against a TestServer, with commands passing through an FtpGateway that
 * start() launches alongside it. Before the server starts, start() seeds the shared home with a
 * 200,000-byte random file and a sub folder holding one text file. Each test logs in afresh
 * through login() and closes its client at the end. Results are checked through the client's
 * status line and return values, and through the files left in home.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gateway.FtpGateway;

/** Runs HttpFtpClient through the gateway stand-in against an Apache FtpServer on 127.0.0.1. */
class HttpFtpClientTest {

	/**
	 * Shared by all tests, so tests that create files use names of their own ("made", "old.txt",
	 * "mode.txt").
	 */
	@TempDir
	static Path home;
	static TestServer server;
	static FtpGateway gateway;
	static byte[] binary = new byte[200000];

	@BeforeAll
	static void start() throws Exception {
		// A fixed seed gives the same bytes on every run; downloads are compared with them byte
		// for byte.
		new Random(3).nextBytes(binary);
		Files.write(home.resolve("data.bin"), binary);
		Files.createDirectories(home.resolve("sub"));
		Files.writeString(home.resolve("sub/inner.txt"), "inner");
		server = new TestServer(home);
		gateway = new FtpGateway(0);
		gateway.start();
	}

	@AfterAll
	static void stop() {
		// The gateway is stopped before the server it forwards to.
		gateway.stop();
		server.stop();
	}

	static HttpFtpClient login() throws IOException {
		// The client gets the FTP server's address and port and also the gateway's URL, which its
		// commands pass through.
		HttpFtpClient c = new HttpFtpClient("127.0.0.1", server.port, gateway.getUrl());
		c.login("joe", "secret");
		// 230 is FTP's reply for a completed login.
		assertTrue(c.getStatusLine().contains("230"));
		return c;
	}

	static String read(InputStream in) throws IOException {
		// try-with-resources on the existing stream variable closes it even if reading fails.
		try (in) {
			return new String(in.readAllBytes());
		}
	}

	static List<String> names(HttpFtpClient c) throws IOException {
		// The pattern accepts CRLF line ends, as FTP listings use, as well as bare LF.
		return Arrays.asList(read(c.listNames()).split("\r?\n"));
	}

	@Test
	void wrongPasswordIsRefused() {
		HttpFtpClient c = new HttpFtpClient("127.0.0.1", server.port, gateway.getUrl());
		assertThrows(FtpLoginException.class, () -> c.login("joe", "wrong"));
	}

	@Test
	void logsInPrintsTheDirectoryAndQuits() throws IOException {
		HttpFtpClient c = login();
		// The server replies 257 "/" at the root, yet the client returns an empty path.
		assertEquals("", c.fetchCurrentDir());
		assertTrue(c.getStatusLine().startsWith("257 \"/\""));
		c.noop();
		assertTrue(c.getStatusLine().startsWith("200"));
		c.close();
		assertThrows(FtpCommandException.class, c::noop); // the gateway has ended the session
	}

	@Test
	void listsNamesAndDetails() throws IOException {
		HttpFtpClient c = login();
		assertTrue(names(c).containsAll(List.of("data.bin", "sub")), names(c).toString());
		c.setMode(false);
		String details = read(c.list());
		// (?s) lets "." cross line ends; the file's size must appear as a whole number followed by
		// a space somewhere before its name.
		assertTrue(details.matches("(?s).*\\b" + binary.length + " .*data\\.bin.*"), details);
		c.close();
	}

	@Test
	void changesDirectoryAndGoesUp() throws IOException {
		HttpFtpClient c = login();
		c.changeDir("sub");
		assertEquals("/sub", c.fetchCurrentDir());
		assertEquals(List.of("inner.txt"), names(c));
		c.changeToParent();
		assertEquals("", c.fetchCurrentDir());
		// A directory that does not exist raises FtpCommandException, and the client stays usable
		// for close().
		assertThrows(FtpCommandException.class, () -> c.changeDir("missing"));
		c.close();
	}

	@Test
	void makesAndRemovesADirectory() throws IOException {
		HttpFtpClient c = login();
		c.makeDirectory("made");
		assertTrue(Files.isDirectory(home.resolve("made")));
		c.removeDirectory("made");
		assertFalse(Files.exists(home.resolve("made")));
		// Removing the same directory a second time is refused.
		assertThrows(FtpCommandException.class, () -> c.removeDirectory("made"));
		c.close();
	}

	@Test
	void downloadsAndResumes() throws IOException {
		HttpFtpClient c = login();
		assertTrue(c.isResumeSupported());
		assertArrayEquals(binary, c.openReadStream("data.bin").readAllBytes());
		c.setCompressed(true);
		// Compression is switched on before the resume read; the bytes read must still equal the
		// file's last 50,000 bytes, from offset 150,000 to 200,000.
		byte[] tail = c.openResumeRead("data.bin", 150000).readAllBytes();
		assertArrayEquals(Arrays.copyOfRange(binary, 150000, binary.length), tail);
		// IOException covers whatever subtype the client raises for a file the server cannot send.
		assertThrows(IOException.class, () -> c.openReadStream("missing.bin"));
		c.noop(); // the transfers are over on the server
		c.close();
	}

	@Test
	void renamesAndDeletes() throws IOException {
		Files.writeString(home.resolve("old.txt"), "text");
		HttpFtpClient c = login();
		c.rename("old.txt", "new.txt");
		assertEquals("text", Files.readString(home.resolve("new.txt")));
		c.deleteFile("new.txt");
		assertFalse(Files.exists(home.resolve("new.txt")));
		assertThrows(FtpCommandException.class, () -> c.deleteFile("new.txt"));
		c.close();
	}

	@Test
	void sendsSite() throws IOException {
		Files.writeString(home.resolve("mode.txt"), "text");
		HttpFtpClient c = login();
		c.site("CHMOD 640 mode.txt");
		// TestServer's SITE CHMOD handler turns 640 into rw-r-----; reading it back needs a POSIX
		// file system.
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(home.resolve("mode.txt"))));
		// The handler answers 550 for a missing file, and the client raises FtpCommandException
		// for it.
		assertThrows(FtpCommandException.class, () -> c.site("CHMOD 640 missing.txt"));
		c.close();
	}
}
