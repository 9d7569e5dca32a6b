/*
 * Runs PlainFtpConnection over real sockets against a TestServer. Before the server starts, its
 * home is seeded with a 300,000-byte random file, a text file with a blank line, and a sub folder.
 * connect() checks the greeting, logs in and chooses passive or active data connections. Each test
 * then sends raw commands, lists directories, transfers data or changes files. It checks both the
 * returned data and the status line, which gathers the server's replies. After each transfer,
 * flushReplies() reads the server's closing reply before the next command or check.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.transfer.FileTransfer;

/** Runs PlainFtpConnection against an Apache FtpServer on 127.0.0.1, passive; one listing active. */
class PlainFtpConnectionTest {

	@TempDir
	static Path home;
	static TestServer server;
	static int port;
	static byte[] binary = new byte[300000];
	/**
	 * The empty line and the final newline check that a text-mode transfer keeps blank lines and
	 * the last line end.
	 */
	static String text = "first line\nsecond line\n\nlast line\n";

	@BeforeAll
	static void startServer() throws Exception {
		new Random(7).nextBytes(binary);
		Files.write(home.resolve("data.bin"), binary);
		Files.writeString(home.resolve("notes.txt"), text);
		Files.createDirectories(home.resolve("sub"));
		Files.writeString(home.resolve("sub/inner.txt"), "inner");
		server = new TestServer(home);
		port = server.port;
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	static PlainFtpConnection connect(boolean passive) throws IOException {
		PlainFtpConnection c = new PlainFtpConnection("127.0.0.1", port, 5000, 10000, 0);
		// The greeting is already in the status line here, before any login, so the constructor
		// has read it.
		assertTrue(c.getStatusLine().startsWith("220"));
		c.login("joe", "secret");
		c.setMode(passive);
		return c;
	}

	static byte[] readAll(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	@Test
	void loginIsRefusedWithAWrongPassword() throws IOException {
		PlainFtpConnection c = new PlainFtpConnection("127.0.0.1", port, 5000, 10000, -1);
		FtpProtocolException e = assertThrows(FtpLoginException.class, () -> c.login("joe", "wrong"));
		assertTrue(e.getMessage().contains("530"), e.getMessage());
		// The last recorded line is the PASS command with the password masked, so the refused
		// password does not show up in it.
		assertEquals("PASS ****", c.getLastReply());
		c.close();
	}

	@Test
	void logsInAndAnswersRawCommands() throws IOException {
		PlainFtpConnection c = connect(true);
		assertTrue(c.getStatusLine().contains("230"));
		assertTrue(c.sendCommand("SYST").startsWith("215"));
		assertTrue(c.sendCommand("NOOP").startsWith("200"));
		// The passive reply gives the address as four numbers and the port as two, so the port is
		// the fifth times 256 plus the sixth.
		assertTrue(c.passive().matches("127,0,0,1,\\d+,\\d+"));
		// The root comes back as an empty path, not "/".
		assertEquals("", c.fetchCurrentDir());
		c.close();
	}

	@Test
	void listsAndChangesDirectories() throws IOException {
		PlainFtpConnection c = connect(true);
		String listing = new String(readAll(c.list()));
		assertTrue(listing.contains("sub") && listing.contains("data.bin"), listing);
		// A Unix-style listing line starts with "d" for a directory; the name ends the line.
		assertTrue(listing.lines().anyMatch(l -> l.startsWith("d") && l.endsWith(" sub")), listing);
		// The "\n" before 227 shows that the PASV reply is added after earlier replies rather than
		// replacing them.
		assertTrue(c.getStatusLine().contains("\n227 "));
		c.changeDir("sub");
		assertEquals("/sub", c.fetchCurrentDir());
		assertEquals(List.of("inner.txt"), new String(readAll(c.listNames())).lines().toList());
		c.changeToParent();
		assertEquals("", c.fetchCurrentDir());
		assertThrows(FtpCommandException.class, () -> c.changeDir("missing"));
		c.close();
	}

	/** Only the opening of the data connection differs in active mode: the server connects to a port opened here */
	@Test
	void listsInActiveMode() throws IOException {
		PlainFtpConnection c = connect(false);
		String listing = new String(readAll(c.list()));
		assertTrue(listing.contains("data.bin"), listing);
		// In active mode the status line holds the server's answer to PORT instead of a PASV
		// reply.
		assertTrue(c.getStatusLine().contains("\n200 Command PORT"));
		c.close();
	}

	@Test
	void downloadsBinaryTextAndResumed() throws IOException {
		PlainFtpConnection c = connect(true);
		assertEquals(binary.length, c.getSize("data.bin"));
		// Allows up to two seconds of difference between the server's reply and the file's own
		// modification time.
		assertTrue(Math.abs(c.getModTime("data.bin").getTime()
				- Files.getLastModifiedTime(home.resolve("data.bin")).toMillis()) < 2000);
		// Read and dropped, so that the 226 checked after the download belongs to this download.
		c.getStatusLine();
		assertArrayEquals(binary, readAll(c.openReadStream("data.bin")));
		// Reads the pending reply that ends the transfer; without it, the 226 would not yet be in
		// the status line.
		c.flushReplies();
		assertTrue(c.getStatusLine().contains("226"));

		StringWriter copy = new StringWriter();
		BufferedReader reader = c.openTextReader("notes.txt");
		FileTransfer transfer = new FileTransfer("notes.txt", text.length(), 0, reader,
				new BufferedWriter(copy));
		// run() is called on this thread, so the copy is complete when it returns.
		transfer.run();
		assertFalse(transfer.hasError());
		// Text mode turns each "\n" into the local line separator, so on a system that uses "\n"
		// the copy equals the original.
		assertEquals(text.replace("\n", System.lineSeparator()), copy.toString());
		// the end of the transfer is read before the next command
		int half = binary.length / 2;
		// With half = 150,000, the resume read must return exactly the file's second half.
		byte[] rest = readAll(c.openResumeRead("data.bin", half));
		assertArrayEquals(Arrays.copyOfRange(binary, half, binary.length), rest);
		c.flushReplies();
		assertFalse(c.hasError());
		c.close();
	}

	@Test
	void uploadsRenamesAndDeletes() throws IOException {
		PlainFtpConnection c = connect(true);
		String name = "up.bin";
		// Closing the stream ends the upload; flushReplies() then reads the server's reply before
		// the file is checked.
		try (OutputStream out = c.openWriteStream(name)) {
			out.write(binary);
		}
		c.flushReplies();
		assertArrayEquals(binary, Files.readAllBytes(home.resolve(name)));
		c.rename(name, "moved-" + name);
		assertFalse(Files.exists(home.resolve(name)));
		assertTrue(Files.exists(home.resolve("moved-" + name)));
		c.deleteFile("moved-" + name);
		assertFalse(Files.exists(home.resolve("moved-" + name)));
		// Deleting the same file again is refused.
		assertThrows(FtpProtocolException.class, () -> c.deleteFile("moved-" + name));
		assertTrue(c.hasError());
		// The 450 refusal is the last line of the status line.
		assertTrue(c.getStatusLine().endsWith("\n450 Can't delete file /moved-" + name + ".\n"));
		// Reading the status line has cleared the error flag that the refusal set.
		assertFalse(c.hasError());
		c.close();
	}

	@Test
	void makesAndRemovesDirectories() throws IOException {
		PlainFtpConnection c = connect(true);
		String dir = "made";
		c.makeDirectory(dir);
		assertTrue(Files.isDirectory(home.resolve(dir)));
		c.removeDirectory(dir);
		assertFalse(Files.exists(home.resolve(dir)));
		// Removing a directory that is already gone raises.
		assertThrows(FtpProtocolException.class, () -> c.removeDirectory(dir));
		c.close();
	}

	@Test
	void siteChmodChangesTheModeAndARefusalRaises() throws IOException {
		PlainFtpConnection c = connect(true);
		c.site("CHMOD 600 notes.txt");
		assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(
				Files.getPosixFilePermissions(home.resolve("notes.txt"))));
		FtpCommandException e = assertThrows(FtpCommandException.class,
				() -> c.site("CHMOD 644 missing.txt"));
		// The message opens with the full command and then the reply code, so a caller can tell
		// which command failed.
		assertTrue(e.getMessage().startsWith("SITE CHMOD 644 missing.txt: 550"), e.getMessage());
		c.close();
	}
}
