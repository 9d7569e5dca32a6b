package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.TextArea;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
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
import unlimited.ui.TextViewer;

/** FtpSession's jobs against an FTP server on 127.0.0.1, with a view that records what it is told. */
class FtpSessionTest {
	@TempDir
	static Path remote;
	@TempDir
	Path local;
	static TestServer server;

	static class View implements Messages {
		StringBuffer log = new StringBuffer();
		BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
		List<String> questions = new Vector<>();
		int overwriteAnswer = 0;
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
		public boolean confirmReconnect(String title, String message) { questions.add(message); return true; }
		public int chooseOverwrite(String title, String message) { questions.add(message); return overwriteAnswer; }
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

	FtpSession.ConnectionTask connect(String password) throws Exception {
		session.view = view;
		session.host = "127.0.0.1";
		session.port = server.port;
		session.currentDir = local.toFile();
		FtpSession.ConnectionTask task = session.connect("joe", password);
		CountDownLatch done = new CountDownLatch(1);
		task.addObserver((o, arg) -> done.countDown());
		assertTrue(done.await(20, TimeUnit.SECONDS));
		view.events.clear();
		return task;
	}

	@Test
	void connectsThroughAConnectionTaskAndAWrongPasswordFails() throws Exception {
		assertFalse(connect("secret").isFinished());
		assertTrue(session.isReady());
		assertTrue(view.log.toString().contains("230"), view.log.toString());
		FtpSession other = session;
		session = new FtpSession();
		assertTrue(connect("wrong").isFinished());
		assertFalse(session.isReady());
		assertTrue(view.log.toString().contains("530"), view.log.toString());
		other.handleFailure();
	}

	@Test
	void listsTheRemoteDirectoryAndWalksIntoAndOutOfFolders() throws Exception {
		write(remote.resolve("walk/inner/deep.txt"), "deep");
		write(remote.resolve("walk/top.txt"), "top!");
		connect("secret");
		assertTrue(session.changeDir("/walk"));
		Vector entries = session.listRawEntries();
		assertEquals("?< < ", entries.get(0));
		assertEquals("???../< < ", entries.get(1));
		assertTrue(entries.stream().anyMatch(e -> e.toString().startsWith("|inner/<")), entries.toString());
		assertTrue(entries.stream().anyMatch(e -> e.toString().startsWith("|top.txt<4<")), entries.toString());
		assertTrue(session.changeDir("inner"));
		assertEquals("/walk/inner", session.getRemoteDir(false));
		session.goUp();
		assertEquals("/walk", session.getRemoteDir(false));
		assertFalse(session.changeDir("missing"));
		assertEquals("/walk", session.getRemoteDir(false));
		assertTrue(session.listFiles().stream().anyMatch(l -> l.toString().endsWith(" top.txt")));
	}

	@Test
	void downloadsASelectionWithFoldersAsksBeforeOverwritingAndResumes() throws Exception {
		write(remote.resolve("get/docs/sub/c.txt"), "ccc");
		write(remote.resolve("get/docs/b.txt"), "bb");
		write(remote.resolve("get/a.txt"), "aaaa");
		connect("secret");
		session.changeDir("/get");
		session.getInBackground(new Vector<>(List.of("/get/docs/", "/get/a.txt")));
		view.await(FtpEvent.LOCAL_CHANGED);
		assertEquals("ccc", Files.readString(local.resolve("docs/sub/c.txt")));
		assertEquals("bb", Files.readString(local.resolve("docs/b.txt")));
		assertEquals("aaaa", Files.readString(local.resolve("a.txt")));

		write(local.resolve("a.txt"), "mine");
		view.overwriteAnswer = 1;
		session.getInBackground(new Vector<>(List.of("/get/a.txt")));
		view.await(FtpEvent.LOCAL_CHANGED);
		assertEquals("mine", Files.readString(local.resolve("a.txt")));
		assertTrue(view.questions.get(0).startsWith(local.resolve("a.txt").toString()));

		byte[] big = new byte[200000];
		new java.util.Random(3).nextBytes(big);
		Files.write(remote.resolve("get/big.bin"), big);
		Files.write(local.resolve("big.bin"), java.util.Arrays.copyOf(big, 70000));
		session.recordResumeOffset(1, "127.0.0.1", "joe", local.resolve("big.bin").toString(), "/get/big.bin", 70000);
		session.getInBackground(new Vector<>(List.of("/get/big.bin")));
		view.await(FtpEvent.LOCAL_CHANGED);
		assertArrayEquals(big, Files.readAllBytes(local.resolve("big.bin")));
		assertTrue(view.questions.get(1).contains("partially transferred"));
	}

	@Test
	void uploadsFilesAndAFolder() throws Exception {
		write(local.resolve("up/one.txt"), "one");
		write(local.resolve("up/in/two.txt"), "two");
		Files.createDirectories(remote.resolve("put"));
		connect("secret");
		session.changeDir("/put");
		new UploadWorker(session, session.collectLocalFiles(local.resolve("up").toString())).run();
		assertEquals("one", Files.readString(remote.resolve("put/up/one.txt")));
		assertTrue(Files.exists(remote.resolve("put/up/in/two.txt")), view.log.toString());
		assertEquals("two", Files.readString(remote.resolve("put/up/in/two.txt")));
	}

	@Test
	void deletesFilesAndFoldersRecursivelyButNotOutsideTheRootDir() throws Exception {
		write(remote.resolve("del/tree/leaf.txt"), "x");
		write(remote.resolve("del/file.txt"), "x");
		write(remote.resolve("keep/file.txt"), "x");
		connect("secret");
		session.changeDir("/del");
		session.newDeleteJob(new Vector<>(List.of("/del/tree/", "/del/file.txt")));
		view.await(FtpEvent.REMOTE_CHANGED);
		assertFalse(Files.exists(remote.resolve("del/tree")));
		assertFalse(Files.exists(remote.resolve("del/file.txt")));
		assertEquals("/del", session.getRemoteDir(false));

		session.rootDir = "/del";
		session.newDeleteJob(new Vector<>(List.of("/keep/")));
		view.await(FtpEvent.REMOTE_CHANGED);
		assertTrue(Files.exists(remote.resolve("keep/file.txt")));
		assertTrue(view.log.toString().contains("Browsing is limited to /del"));
	}

	@Test
	void renamesAndChmodsRemoteFiles() throws Exception {
		write(remote.resolve("ren/old.txt"), "x");
		connect("secret");
		assertTrue(session.renameRemoteFile("/ren/old.txt", "/ren/new.txt"));
		assertTrue(Files.exists(remote.resolve("ren/new.txt")));
		assertFalse(session.renameRemoteFile("/ren/old.txt", "/ren/other.txt"));
		session.rootDir = "/ren";
		assertFalse(session.renameRemoteFile("/ren/new.txt", "/elsewhere.txt"));

		assertTrue(session.chmodInBackground(new Vector<>(List.of("/ren/new.txt")), "640"));
		view.await(FtpEvent.REMOTE_CHANGED);
		assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(remote.resolve("ren/new.txt"))));
	}

	@Test
	void synchronisesWithLocalAndWithRemotePriority() throws Exception {
		write(remote.resolve("sync/remote-only.txt"), "r");
		write(remote.resolve("sync/both.txt"), "remote copy");
		write(local.resolve("local-only.txt"), "l");
		write(local.resolve("both.txt"), "local");
		connect("secret");
		session.changeDir("/sync");
		session.syncInBackground(0);
		view.await(FtpEvent.REMOTE_CHANGED);
		assertEquals("r", Files.readString(local.resolve("remote-only.txt")));
		assertEquals("l", Files.readString(remote.resolve("sync/local-only.txt")));
		assertEquals("local", Files.readString(remote.resolve("sync/both.txt")));

		write(remote.resolve("sync/both.txt"), "remote again");
		session.listingCache.clear();
		session.sizeCache.clear();
		session.syncInBackground(1);
		view.await(FtpEvent.LOCAL_CHANGED);
		assertEquals("remote again", Files.readString(local.resolve("both.txt")));
		assertEquals("remote again", Files.readString(remote.resolve("sync/both.txt")));
	}

	@Test
	void viewsARemoteFileInTheTextViewer() throws Exception {
		write(remote.resolve("show/readme.txt"), "read me");
		connect("secret");
		session.changeDir("/show");
		session.downloadFile("/show/readme.txt", false);
		for (int i = 0; i < 200; i++) {
			for (Frame f : Frame.getFrames())
				if (f instanceof TextViewer && f.isVisible()) {
					assertEquals("read me", ((TextArea) f.getComponent(0)).getText());
					f.dispose();
					return;
				}
			Thread.sleep(100);
		}
		fail(view.log.toString());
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
