package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.model.FlagModel;
import unlimited.model.SettingsModel;

/**
 * What FtpSession does that no edition's job test reaches, against an FTP server on 127.0.0.1, with a view that
 * records what it is told.
 */
class FtpSessionTest {
	@TempDir
	static Path remote;
	@TempDir
	Path local;
	static TestServer server;

	static class View implements Messages {
		StringBuffer log = new StringBuffer();

		public Properties getMessages() { return new Properties(); }
		public void showMessage(String text) { log.append(text); }
		public void showError(Throwable e) { log.append("ERROR " + e + "\n"); }
		public void showError(String title, String message) { log.append("DIALOG " + message + "\n"); }
		public boolean isApplet() { return false; }
		public int getViewMode() { return 1; }
		public void showBusy(String message) { }
		public void showBusy(FlagModel job, String message) { }
		public void showBusy(SettingsModel transfer) { }
		public void hideBusy() { }
		public boolean confirmReconnect(String title, String message) { return true; }
		public int chooseOverwrite(String title, String message) { return 0; }
		public void onSessionEvent(FtpEvent e) { }
	}

	View view = new View();
	FtpSession session = new FtpSession();

	@BeforeAll
	static void startServer() throws Exception {
		server = new TestServer(remote);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	static Path write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	void connect(String password) throws Exception {
		session.view = view;
		session.host = "127.0.0.1";
		session.port = server.port;
		session.currentDir = local.toFile();
		FtpSession.ConnectionTask task = session.connect("joe", password);
		CountDownLatch done = new CountDownLatch(1);
		task.addObserver((o, arg) -> done.countDown());
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/** The file lists take these entries as they are: the root, the way up, then "|name<size<date" */
	@Test
	void listsTheRemoteDirectoryForTheFileLists() throws Exception {
		write(remote.resolve("walk/top.txt"), "top!");
		connect("secret");
		assertTrue(session.changeDir("/walk"));
		Vector entries = session.listRawEntries();
		assertEquals("?< < ", entries.get(0));
		assertEquals("???../< < ", entries.get(1));
		assertTrue(entries.get(2).toString().startsWith("|top.txt<4<"), entries.toString());
	}

	@Test
	void aRenameTheServerRefusesIsFalseAndLeavesTheSessionFree() throws Exception {
		write(remote.resolve("ren/old.txt"), "x");
		connect("secret");
		assertFalse(session.renameRemoteFile("/ren/missing.txt", "/ren/other.txt"));
		assertTrue(session.renameRemoteFile("/ren/old.txt", "/ren/new.txt"));
		assertTrue(Files.exists(remote.resolve("ren/new.txt")));
	}
}
