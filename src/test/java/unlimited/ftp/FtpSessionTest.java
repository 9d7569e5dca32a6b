package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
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
		BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
		int viewMode = 1;

		public Properties getMessages() { return new Properties(); }
		public void showMessage(String text) { log.append(text); }
		public void showError(Throwable e) { log.append("ERROR " + e + "\n"); }
		public void showError(String title, String message) { log.append("DIALOG " + message + "\n"); }
		public boolean isApplet() { return false; }
		public int getViewMode() { return viewMode; }
		public void showBusy(String message) { }
		public void showBusy(FlagModel job, String message) { }
		public void showBusy(SettingsModel transfer) { }
		public void hideBusy() { }
		public boolean confirmReconnect(String title, String message) { return true; }
		public int chooseOverwrite(String title, String message) { return 0; }
		public void onSessionEvent(FtpEvent e) { events.add(e.getType()); }

		void await(int type) throws InterruptedException {
			for (Integer e = events.poll(20, TimeUnit.SECONDS); e != null; e = events.poll(20, TimeUnit.SECONDS))
				if (e == type)
					return;
			fail("no event " + type + "; log:\n" + log);
		}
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
		view.events.clear();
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

	@Test
	void decodesADownloadedMacBinaryFile() throws Exception {
		byte[] data = "data fork".getBytes();
		byte[] bin = new byte[256];
		bin[1] = 5;
		System.arraycopy("Hello".getBytes(), 0, bin, 2, 5);
		bin[86] = (byte) data.length;
		System.arraycopy(data, 0, bin, 128, data.length);
		Files.createDirectories(remote.resolve("mac"));
		Files.write(remote.resolve("mac/app.bin"), bin);
		view.viewMode = 3;
		connect("secret");
		session.changeDir("/mac");
		session.getInBackground(new Vector<>(List.of("/mac/app.bin")));
		view.await(FtpEvent.LOCAL_CHANGED);
		assertEquals("data fork", Files.readString(local.resolve("Hello")));
		assertFalse(Files.exists(local.resolve("app.bin")));
	}
}
