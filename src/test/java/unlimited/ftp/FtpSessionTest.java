/*
 * Runs FtpSession directly against a local TestServer and checks two things: the server's shared
 * remote folder, and a View that writes what the session reports into one log. Each test gets a
 * fresh session and View. connect() points the session at the server and waits for the connection
 * task to notify its observers. The test then calls session methods. refuse() wraps the session's
 * live connection in a dynamic proxy that fails one method by name, to reach error paths the
 * server does not produce.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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
	/**
	 * Static and shared by every test and by the one server, so each test works under its own
	 * subfolder ("walk", "ren", "here", "fails").
	 */
	@TempDir
	static Path remote;
	/**
	 * Per test, so each test's downloads land in an empty folder; connect() makes it the session's
	 * current directory.
	 */
	@TempDir
	Path local;
	static TestServer server;

	static class View implements Messages {
		/**
		 * A StringBuffer is synchronized, so the session's background job can append while the
		 * test thread polls the log in await().
		 */
		StringBuffer log = new StringBuffer();

		public Properties getMessages() { return new Properties(); }
		public void showMessage(String text) { log.append(text); }
		public void showError(Throwable e) { log.append("ERROR " + e + "\n"); }
		public void showError(String title, String message) { log.append("DIALOG " + message + "\n"); }
		public boolean isApplet() { return false; }
		public int getViewMode() { return 1; }
		public void showBusy(String message) { }
		/**
		 * BUSY and HIDDEN are logged so the last test can compare where each last occurs.
		 */
		public void showBusy(FlagModel job, String message) { log.append("BUSY\n"); }
		public void showBusy(SettingsModel transfer) { }
		public void hideBusy() { log.append("HIDDEN\n"); }
		/**
		 * Reconnects are confirmed and overwrite questions get 0, all without showing a dialog.
		 */
		public boolean confirmReconnect(String title, String message) { return true; }
		public int chooseOverwrite(String title, String message) { return 0; }
		public void onSessionEvent(FtpEvent e) { }
	}

	/**
	 * JUnit's default lifecycle builds a new instance per test method, so these start fresh each
	 * time.
	 */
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
		// The fields above are set before connect() is called.
		FtpSession.ConnectionTask task = session.connect("joe", password);
		CountDownLatch done = new CountDownLatch(1);
		task.addObserver((o, arg) -> done.countDown());
		// The latch counts down on any notification from the task, not only on success, and fails
		// the test after 20 s.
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
		// The file's entry holds its name and size 4, the length of "top!"; the date after it is
		// left unchecked.
		assertTrue(entries.get(2).toString().startsWith("|top.txt<4<"), entries.toString());
	}

	@Test
	void aRenameTheServerRefusesIsFalseAndLeavesTheSessionFree() throws Exception {
		write(remote.resolve("ren/old.txt"), "x");
		connect("secret");
		// The missing source makes the rename return false; the rename after it on the same
		// session still succeeds.
		assertFalse(session.renameRemoteFile("/ren/missing.txt", "/ren/other.txt"));
		assertTrue(session.renameRemoteFile("/ren/old.txt", "/ren/new.txt"));
		assertTrue(Files.exists(remote.resolve("ren/new.txt")));
	}

	/** A file named by a path outside the working directory is downloaded into the local folder by its name */
	@Test
	void downloadsAFileFromOutsideTheWorkingDirectory() throws Exception {
		write(remote.resolve("here/x.txt"), "x");
		write(remote.resolve("there/far.txt"), "far");
		connect("secret");
		assertTrue(session.changeDir("/here"));
		// The path is absolute and lies outside the working directory /here.
		session.getInBackground(new Vector<>(List.of("/there/far.txt")));
		// Waits for the file and also for the session to stop being busy, since the file can exist
		// before the transfer ends.
		AppletDriver.await(() -> Files.exists(local.resolve("far.txt")) && !session.isBusy(), () -> view.log.toString());
		assertEquals("far", Files.readString(local.resolve("far.txt")));
	}

	/** The server answers <i>command</i> with 550 from now on */
	void refuse(String command) {
		// Kept so that the proxy passes every other call on to the real connection.
		FtpConnection real = session.connection;
		session.connection = (FtpConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { FtpConnection.class }, (proxy, method, args) -> {
					// Matches by name only, so every overload of that method is refused.
					if (method.getName().equals(command))
						throw new FtpProtocolException("550 refused");
					try {
						return method.invoke(real, args);
					} catch (InvocationTargetException e) {
						// Rethrows the connection's own exception unwrapped, so the session sees
						// what it would see without the proxy.
						throw e.getCause();
					}
				});
	}

	/** A directory change whose directory query fails, and a download whose folder cannot be listed */
	@Test
	void failedQueriesAfterADirectoryChangeOrWhileCollectingAreHandled() throws Exception {
		write(remote.resolve("fails/sub/in.txt"), "in");
		connect("secret");
		refuse("fetchCurrentDir");
		// The change itself succeeds even though the directory query after it is refused; only the
		// listing comes back null.
		assertTrue(session.changeDir("/fails"));
		assertNull(session.listRawEntries());
		connect("secret");
		refuse("list");
		// The trailing slash names a folder, which the session has to list to collect its files;
		// with list refused, this reaches the error path.
		session.getInBackground(new Vector<>(List.of("/fails/sub/")));
		AppletDriver.await(() -> view.log.toString().contains("ERROR"), () -> view.log.toString());
		// The busy indicator must be hidden after it was last shown, so the failure does not leave
		// it up.
		assertTrue(view.log.lastIndexOf("HIDDEN") > view.log.lastIndexOf("BUSY"), "the busy dialog stays\n" + view.log);
	}
}
