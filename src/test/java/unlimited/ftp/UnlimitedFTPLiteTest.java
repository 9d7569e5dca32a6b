/*
 * Drives the whole UnlimitedFTPLite applet the way a user would, against one TestServer per class
 * rooted at a shared remote folder. Each test opens the applet in a host frame through AppletHost,
 * with page parameters. It works through the applet's buttons, file lists and dialogs using
 * AppletDriver's helpers. Every test gets a fresh local folder passed as LOCALDIR. Waits poll the
 * session's state, the path fields and the lists rather than sleeping a fixed time, and a wait
 * that runs out reports the log area and the showing windows. After each test, leftover dialogs
 * are disposed and the frame is closed; the page's cookies are copied before all tests and put
 * back after them.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;
import static unlimited.ftp.AppletDriver.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.AppletHost;
import netscape.javascript.JSObject;
import unlimited.filelist.Control;
import unlimited.filelist.FileListPanel;
import unlimited.filelist.TransferDialog;
import unlimited.ui.AboutDialog;
import unlimited.ui.ConnectDialog;

/** The jobs of UnlimitedFTPLite, in the applet host stand-in, against an FTP server on 127.0.0.1. */
class UnlimitedFTPLiteTest {
	/**
	 * Shared by all tests, so each test works under its own subfolder.
	 */
	@TempDir
	static Path remote;
	@TempDir
	Path local;
	static TestServer server;
	/**
	 * Volatile because some tests call open() on a thread of their own while the test thread polls
	 * these fields.
	 */
	volatile UnlimitedFTPLite applet;
	volatile Frame frame;

	static Map<String, String> cookies;

	@BeforeAll
	static void startServer() throws Exception {
		server = new TestServer(remote);
		// A copy, because the tests add cookies to the same live map that stopServer later
		// restores.
		cookies = new LinkedHashMap<>(cookieJar());
	}

	/** The page (one per JVM) gets its cookies back. */
	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
		cookieJar().clear();
		cookieJar().putAll(cookies);
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> cookieJar() throws Exception {
		// Reaches the page's document object through JSObject and reads its private "cookies"
		// field by reflection, returning the live map itself, so clearing it changes the page's
		// cookies.
		Object document = JSObject.getWindow(null).getMember("document");
		Field jar = document.getClass().getDeclaredField("cookies");
		jar.setAccessible(true);
		return (Map<String, String>) jar.get(document);
	}

	@AfterEach
	void closePage() {
		// Dialogs are disposed first; frame is null when the test has already closed its page
		// itself.
		closeDialogs();
		if (frame != null)
			close(frame);
	}

	static Path write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	/** "" while there is no file */
	static String read(Path file) {
		try {
			// ISO-8859-1 maps each byte to exactly one char, so binary content compares exactly as
			// strings, as in the resume check.
			return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
		} catch (java.io.IOException e) {
			// Returning "" lets await() poll for a file that has not been written yet.
			return "";
		}
	}

	static String[] join(String[] a, String... b) {
		return Stream.concat(Arrays.stream(a), Arrays.stream(b)).toArray(String[]::new);
	}

	/** Opens the applet with LOCALDIR=local and <i>params</i> */
	void open(UnlimitedFTPLite a, String... params) {
		applet = a;
		// LOCALDIR comes first, and a parameter given again in params takes effect, as
		// LOCALDIR=ROOT in browsesTheLocalTree shows.
		frame = AppletHost.open(a, join(new String[] { "LOCALDIR=" + local }, params));
	}

	String[] login(String dir, String... more) {
		// Entries in more follow the defaults, so "PASS=" or a second SERVER= replaces them.
		return join(new String[] { "SERVER=127.0.0.1", "PORT=" + server.port, "USER=joe", "PASS=secret",
				"REMOTEDIR=" + dir }, more);
	}

	/** Opens the applet auto-connecting to /<i>dir</i>, waits for its listing */
	void connected(String dir, String... more) throws Exception {
		// The folder is created first so that the connection can change into it.
		Files.createDirectories(remote.resolve(dir));
		open(new UnlimitedFTPLite(), login("/" + dir, join(more, "AUTOCONNECT=true")));
		awaitConnected("/" + dir);
	}

	void awaitConnected(String dir) {
		// Connected means ready, not busy, the path field showing dir, and a non-empty list;
		// names() returns nothing while the list is being filled.
		await(() -> applet.session.isReady() && !applet.session.isBusy()
				&& applet.remotePathField.getText().equals(dir) && !names(applet.remoteTree).isEmpty(), this::log);
		// Lets the event thread finish the UI updates still queued.
		sync();
	}

	String log() {
		return applet.logArea.getText() + "\nwindows: " + showing();
	}

	void awaitEntry(Control tree, String name) {
		await(() -> names(tree).contains(name), () -> name + " not in " + names(tree) + "\n" + log());
	}

	void awaitIdle() {
		// A job started by a press that was only posted may not be busy yet, so the short pause
		// keeps the wait from passing too early.
		pause(100);
		await(() -> !applet.session.isBusy(), this::log);
		sync();
	}

	void doubleClick(Control tree, String name) {
		select(tree, name);
		// A double-click reaches the list as its action command "".
		command(tree, "");
	}

	/** A file list's command ("" for a double-click or Enter) */
	void command(Control tree, String command) {
		// Posted rather than run with invokeAndWait, so a command that opens a modal dialog does
		// not hold the test thread; sync() still returns because the event queue keeps running
		// under a modal dialog.
		EventQueue.invokeLater(() -> ((FileListPanel) tree).actionPerformed(new ActionEvent(tree, 0, command)));
		sync();
	}

	/** Fills the Connect dialog (only the password if <i>host</i> is null), presses OK */
	void connectDialog(String host, String password) {
		ConnectDialog d = window(ConnectDialog.class, c -> true, "Connect");
		onEdt(() -> {
			if (host != null) {
				d.setHost(host);
				d.setUserName("joe");
				d.setPort(server.port);
			}
			// The password is set in both cases.
			d.setPassword(password);
		});
		press(button(d, "OK"));
	}

	static String printed(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output printed by the code under test, such as the host's showDocument lines, is
		// captured; the old stream is restored even if r throws.
		System.setOut(new PrintStream(out, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	void connectsFromTheConnectDialogAndRemembersServerUserAndPortInCookies() throws Exception {
		write(remote.resolve("dialog/readme.txt"), "hello");
		open(new UnlimitedFTPLite());
		press(applet.connectButton);
		// The host is given as an ftp URL whose path becomes the remote directory.
		connectDialog("ftp://127.0.0.1/dialog", "secret");
		awaitConnected("/dialog");
		awaitEntry(applet.remoteTree, "readme.txt");
		await(() -> applet.statusLabel.getText().equals("Connected"), this::log);
		// Reads the page's cookie string through JSObject.
		String cookies = (String) ((JSObject) JSObject.getWindow(applet).getMember("document")).getMember("cookie");
		for (String cookie : new String[] { "UFTP.user=joe", "UFTP.server=ftp://127.0.0.1/dialog", "UFTP.port=" + server.port })
			assertTrue(cookies.contains(cookie), cookies);

		close(frame); // the next page load fills the Connect dialog from the cookies
		open(new UnlimitedFTPLite());
		press(applet.connectButton);
		ConnectDialog d = window(ConnectDialog.class, c -> true, "Connect");
		// The second page's Connect dialog is filled from the cookies.
		assertEquals("ftp://127.0.0.1/dialog|joe", d.getHost() + "|" + d.getUserName());
		assertEquals(server.port, d.getPort(), "port");
	}

	/** Lite does not retry a refused auto-connect (only UnlimitedFTP's autoreconnect does) */
	@Test
	void autoConnectsFromParametersAskingForAMissingPasswordAndDoesNotRetryAWrongOne() throws Exception {
		write(remote.resolve("auto/a.txt"), "a");
		// "PASS=" replaces the password, so the applet has to ask for one; PASSIVE=false is
		// checked at the end.
		String[] params = login("/auto", "PASS=", "AUTOCONNECT=true", "PASSIVE=false");
		// Opened on its own thread because the modal Password dialog blocks the thread that opens
		// the applet until answer() dismisses it.
		new Thread(() -> open(new UnlimitedFTPLite(), params)).start();
		answer("Password", "wrong", "OK");
		await(() -> applet != null && applet.logArea != null && applet.logArea.getText().contains("530"),
				() -> "the refused login is not reported: " + (applet == null ? "" : log()));
		// One second gives a retried login time to bring the Password dialog back.
		pause(1000);
		assertFalse(showing().contains("Password"), showing());
		close(frame);
		frame = null;
		new Thread(() -> open(new UnlimitedFTPLite(), params)).start();
		answer("Password", null, "Cancel"); // the Connect button asks again
		// frame is only set once open() returns, after the cancelled prompt.
		await(() -> frame != null, this::log);
		press(applet.connectButton);
		answer("Password", "secret", "OK");
		awaitConnected("/auto");
		awaitEntry(applet.remoteTree, "a.txt");
		assertFalse(applet.session.isPassiveMode());
		// The connect button is hidden while the applet is connected.
		assertFalse(applet.connectButton.isShowing());
	}

	@Test
	void disconnectsAndReconnectsToTheSameDirectoryAfterTheLinkDrops() throws Exception {
		Files.createDirectories(remote.resolve("drop"));
		open(new UnlimitedFTPLite(), login("/drop"));
		press(applet.connectButton);
		// Only the password is entered; the host and user come from the page parameters.
		connectDialog(null, "secret");
		awaitConnected("/drop");
		press(applet.disconnectButton);
		// Waits for the log to end with the disconnect message.
		await(() -> applet.logArea.getText().endsWith("Disconnected\n"), this::log);
		assertFalse(applet.session.isConnected());
		assertEquals("", applet.remotePathField.getText());
		assertEquals("Not connected", applet.remoteLabel.getText());

		press(applet.connectButton);
		connectDialog(null, "secret");
		// This reconnect lands at the root; entering /drop in the path field then moves there.
		awaitConnected("/");
		enter(applet.remotePathField, "/drop");
		awaitConnected("/drop");
		// Closing the session's connection under the applet drops the link; the next refresh
		// reports "Connection lost", then the Connect dialog comes back and the reconnect returns
		// to /drop.
		applet.session.connection.close();
		press(applet.remoteRefreshButton);
		answer("Connection lost", null, "OK");
		connectDialog(null, "secret");
		awaitConnected("/drop");
	}

	@Test
	void browsesTheRemoteTree() throws Exception {
		write(remote.resolve("browse/inner/deep.txt"), "deep");
		connected("browse");
		doubleClick(applet.remoteTree, "inner/");
		awaitEntry(applet.remoteTree, "deep.txt");
		doubleClick(applet.remoteTree, "../");
		awaitEntry(applet.remoteTree, "inner/");
		enter(applet.remotePathField, "/browse/inner");
		awaitEntry(applet.remoteTree, "deep.txt");
		enter(applet.remotePathField, "/browse/missing");
		// A directory that does not exist leaves the field showing the previous path.
		await(() -> applet.remotePathField.getText().equals("/browse/inner"), this::log);
		write(remote.resolve("browse/inner/new.txt"), "new");
		press(applet.remoteRefreshButton);
		awaitEntry(applet.remoteTree, "new.txt");
		press(applet.remoteChangeDirButton);
		answer("Change remote directory", "/browse", "OK");
		awaitEntry(applet.remoteTree, "inner/");
		press(applet.remoteChangeDirButton);
		answer("Change remote directory", "/nope", "OK");
		// Only waits for the error dialog; closePage() disposes of it.
		dialog("Cannot change to the directory /nope");
	}

	@Test
	void browsesTheLocalTree() throws Exception {
		write(local.resolve("sub/in.txt"), "in");
		String sub = local.resolve("sub").toString();
		open(new UnlimitedFTPLite());
		assertEquals(local.toString(), applet.localPathField.getText());
		doubleClick(applet.localTree, "sub/");
		awaitEntry(applet.localTree, "in.txt");
		doubleClick(applet.localTree, "../");
		awaitEntry(applet.localTree, "sub/");
		enter(applet.localPathField, sub);
		awaitEntry(applet.localTree, "in.txt");
		enter(applet.localPathField, local.resolve("missing").toString());
		await(() -> applet.localPathField.getText().equals(sub), this::log);
		write(local.resolve("sub/later.txt"), "later");
		press(applet.localRefreshButton);
		awaitEntry(applet.localTree, "later.txt");
		// The list's HOME entry switches to the user's home directory.
		doubleClick(applet.localTree, "HOME");
		await(() -> applet.localPathField.getText().equals(System.getProperty("user.home")), this::log);
		press(applet.localChangeDirButton);
		answer("Change local directory", local.toString(), "OK");
		awaitEntry(applet.localTree, "sub/");
		close(frame);
		open(new UnlimitedFTPLite(), "LOCALDIR=ROOT");
		// The later LOCALDIR=ROOT wins and shows the root.
		assertEquals("/", applet.localPathField.getText());
	}

	@Test
	void uploadsASelectionWithAFolderAndADoubleClickedFile() throws Exception {
		write(local.resolve("one.txt"), "one");
		write(local.resolve("folder/deeper/two.txt"), "two");
		write(local.resolve("single.txt"), "single");
		connected("put");
		select(applet.localTree, "one.txt", "folder/");
		// The selected folder goes up with its nested contents.
		press(applet.putButton);
		awaitEntry(applet.remoteTree, "folder/");
		// The folder can appear in the list before its contents have arrived, so the test also
		// waits for the job to end.
		awaitIdle();
		assertEquals("one", read(remote.resolve("put/one.txt")));
		assertEquals("two", read(remote.resolve("put/folder/deeper/two.txt")));
		// A double-click on a local file uploads it.
		doubleClick(applet.localTree, "single.txt");
		awaitEntry(applet.remoteTree, "single.txt");
		assertEquals("single", read(remote.resolve("put/single.txt")));
	}

	@Test
	void downloadsASelectionWithAFolderAsksBeforeOverwritingAndResumes() throws Exception {
		write(remote.resolve("get/a.txt"), "aaaa");
		write(remote.resolve("get/docs/sub/c.txt"), "ccc");
		connected("get");
		select(applet.remoteTree, "a.txt", "docs/");
		press(applet.getButton);
		await(() -> read(local.resolve("docs/sub/c.txt")).equals("ccc"), this::log);
		awaitIdle();
		assertEquals("aaaa", read(local.resolve("a.txt")));

		write(local.resolve("a.txt"), "mine");
		write(local.resolve("docs/sub/c.txt"), "old");
		select(applet.remoteTree, "a.txt", "docs/");
		press(applet.getButton);
		// The question for a.txt names its full local path; answering No keeps the local text.
		answer(local.resolve("a.txt") + " already exists", null, "No");
		// The question for the nested file names it by c.txt; answering Yes overwrites it.
		answer("c.txt already exists", null, "Yes");
		await(() -> read(local.resolve("docs/sub/c.txt")).equals("ccc"), this::log);
		awaitIdle();
		assertEquals("mine", read(local.resolve("a.txt")));
		await(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof TransferDialog && w.isShowing()),
				() -> "the progress window stays open\n" + log());
		doubleClick(applet.remoteTree, "a.txt");
		// A single download asks before overwriting too.
		answer("already exists", null, "Yes");
		await(() -> read(local.resolve("a.txt")).equals("aaaa"), this::log);
		awaitIdle();

		// a partial download, recorded as a cancelled one is, goes on from its offset
		byte[] big = new byte[200000];
		new Random(7).nextBytes(big);
		Files.write(remote.resolve("get/big.bin"), big);
		Files.write(local.resolve("big.bin"), new byte[70000]);
		// Records 70,000 as the resume offset for this local and remote pair, so the next get asks
		// about the partial transfer.
		applet.session.recordResumeOffset(1, "127.0.0.1", "joe", local.resolve("big.bin").toString(), "/get/big.bin", 70000);
		press(applet.remoteRefreshButton);
		awaitEntry(applet.remoteTree, "big.bin");
		select(applet.remoteTree, "big.bin");
		press(applet.getButton);
		answer("partially transferred", null, "OK");
		// The first 70,000 bytes stay as the zeros already on disk and the rest comes from the
		// server, so the result shows the download went on from the offset instead of starting
		// over.
		System.arraycopy(new byte[70000], 0, big, 0, 70000);
		await(() -> read(local.resolve("big.bin")).equals(new String(big, StandardCharsets.ISO_8859_1)), this::log);
	}

	@Test
	void showsTheProgressOfADownloadAndCancelsIt() throws Exception {
		Files.createDirectories(remote.resolve("cancel"));
		// A 40,000,000-byte file keeps the transfer running long enough to cancel it partway.
		Files.write(remote.resolve("cancel/big.bin"), new byte[40_000_000]);
		connected("cancel", "bufsizeget=1");
		select(applet.remoteTree, "big.bin");
		press(applet.getButton);
		TransferDialog progress = window(TransferDialog.class, d -> true, "progress");
		Path partial = local.resolve("big.bin");
		// Waits until bytes arrive so that the cancel hits a transfer that is running.
		await(() -> partial.toFile().length() > 0, this::log);
		press(button(progress, "Cancel"));
		dialog("The transfer was cancelled.");
		awaitIdle();
		assertFalse(progress.isShowing());
		await(() -> log().contains("Cancelled transfer"), this::log);
		// A cancel is reported as a cancel and not as a failure.
		assertFalse(showing().contains("The transfer failed."), showing());
		assertTrue(partial.toFile().length() < 40_000_000, "" + partial.toFile().length());
		// The session can take new work after the cancel.
		assertTrue(applet.session.isReady(), log());
	}

	@Test
	void downloadsTextInAsciiWithLocalLineEndsAndInBinaryAsItIs() throws Exception {
		write(remote.resolve("mode/text.txt"), "one\r\ntwo\r\n");
		connected("mode");
		onEdt(() -> applet.asciiCheckbox.setState(true));
		doubleClick(applet.remoteTree, "text.txt");
		// The expected text assumes "\n" as the local line end; the server's CRLF pairs become
		// that line end.
		await(() -> read(local.resolve("text.txt")).equals("one\ntwo\n"), this::log);
		awaitIdle();
		onEdt(() -> applet.binaryCheckbox.setState(true));
		doubleClick(applet.remoteTree, "text.txt");
		answer("already exists", null, "Yes");
		// Binary mode keeps the CRLF pairs as they are.
		await(() -> read(local.resolve("text.txt")).equals("one\r\ntwo\r\n"), this::log);
	}

	@Test
	void deletesRenamesAndMakesLocalFilesAndFolders() throws Exception {
		write(local.resolve("gone.txt"), "x");
		write(local.resolve("gonedir/in/x.txt"), "x");
		write(local.resolve("old.txt"), "old");
		open(new UnlimitedFTPLite());
		select(applet.localTree, "gone.txt", "gonedir/");
		press(applet.localDeleteButton);
		answer("Delete the selected files?", null, "OK");
		await(() -> !Files.exists(local.resolve("gonedir")) && !Files.exists(local.resolve("gone.txt")), this::log);
		select(applet.localTree, "old.txt");
		press(applet.localRenameButton);
		// The rename dialog opens with the selected name already filled in.
		assertEquals("old.txt", first(dialog("Rename local file"), TextField.class).getText());
		answer("Rename local file", "new.txt", "OK");
		answer("The file was renamed.", null, "OK");
		assertEquals("old", read(local.resolve("new.txt")));
		awaitEntry(applet.localTree, "new.txt");
		press(applet.localMakeDirButton);
		answer("Make local directory", "made", "OK");
		awaitEntry(applet.localTree, "made/");
	}

	@Test
	void deletesRenamesMakesAndChmodsRemoteFilesAndFolders() throws Exception {
		write(remote.resolve("ops/gone.txt"), "x");
		write(remote.resolve("ops/gonedir/in/x.txt"), "x");
		write(remote.resolve("ops/old.txt"), "old");
		connected("ops");
		select(applet.remoteTree, "gone.txt", "gonedir/");
		press(applet.remoteDeleteButton);
		answer("Delete the selected files?", null, "OK");
		await(() -> !Files.exists(remote.resolve("ops/gonedir")) && !Files.exists(remote.resolve("ops/gone.txt")), this::log);
		awaitIdle();
		select(applet.remoteTree, "old.txt");
		press(applet.remoteRenameButton);
		answer("Rename remote file", "new.txt", "OK");
		answer("The file was renamed.", null, "OK");
		assertEquals("old", read(remote.resolve("ops/new.txt")));
		awaitEntry(applet.remoteTree, "new.txt");
		press(applet.remoteMakeDirButton);
		answer("Make remote directory", "made", "OK");
		awaitEntry(applet.remoteTree, "made/");
		press(applet.siteButton);
		answer("Site command", "CHMOD 600 new.txt", "OK");
		// The log shows the 200 reply from the server's SITE CHMOD handler.
		await(() -> log().contains("200 SITE CHMOD"), this::log);
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(remote.resolve("ops/new.txt"))));
	}

	@Test
	void viewsFilesAndDirectoryInfoOnBothSides() throws Exception {
		write(local.resolve("note.txt"), "local note");
		write(remote.resolve("view/readme.txt"), "remote readme");
		connected("view");
		select(applet.localTree, "note.txt");
		press(applet.localViewButton);
		viewer("local note");
		select(applet.remoteTree, "readme.txt");
		press(applet.remoteViewButton);
		viewer("remote readme");
		awaitIdle();
		press(applet.localDirInfoButton);
		// A line holds a date in dd-dd-dd form, then the size 10, the length of "local note", then
		// the name.
		assertTrue(viewer("note.txt").matches("\\d\\d-\\d\\d-\\d\\d .* 10 +note.txt\\s*"));
		press(applet.remoteDirInfoButton);
		viewer(" readme.txt");
	}

	@Test
	void sortsTheLocalListByNameSizeAndDate() throws Exception {
		String[] names = { "a.txt", "b.txt", "c.txt" }, texts = { "mid..", "largest...", "s" };
		// The sizes are 5, 10 and 1 and the ages 1, 3 and 2 days, so by size the order is c a b,
		// and oldest first it is b c a.
		int[] ages = { 1, 3, 2 };
		for (int i = 0; i < 3; i++)
			Files.setLastModifiedTime(write(local.resolve(names[i]), texts[i]),
					FileTime.fromMillis(System.currentTimeMillis() - ages[i] * 86400000L));
		open(new UnlimitedFTPLite());
		header("Size");
		assertEquals("c.txt a.txt b.txt", order());
		header("Date");
		assertEquals("b.txt c.txt a.txt", order());
		header("Name");
		assertEquals("a.txt b.txt c.txt", order());
	}

	/** A click on the local list's column header <i>label</i> */
	void header(String label) {
		for (Component k : all((Container) applet.localTree))
			if (k instanceof Label && ((Label) k).getText().equals(label))
				onEdt(() -> k.dispatchEvent(new MouseEvent(k, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false)));
		sync();
	}

	String order() {
		List<String> names = names(applet.localTree);
		// Only entries after "../" are kept, so special entries above it do not count toward the
		// order.
		return String.join(" ", names.subList(names.indexOf("../") + 1, names.size()));
	}

	@Test
	void logsInWithEncryptedParameters() throws Exception {
		// README's rule, worked by hand: joe -> a!s, secret -> juq}t! (each character plus the key's, wrapped into 33-126)
		Files.createDirectories(remote.resolve("crypt"));
		open(new UnlimitedFTPLite(), login("/crypt", "USER=a%21s", "PASS=juq%7Dt%21", "ENCRYPTPARAMETERS=true", "AUTOCONNECT=true"));
		awaitConnected("/crypt");
	}

	@Test
	void logsInThroughAnFtpProxyAsUserAtServer() throws Exception {
		// Through an FTP proxy the login arrives as user@server, so the server needs a user by
		// that name.
		server.addUser("joe@ftp.example.org");
		Files.createDirectories(remote.resolve("proxy"));
		open(new UnlimitedFTPLite(), login("/proxy", "SERVER=ftp.example.org", "PORT=21", "AUTOCONNECT=true",
				"useProxy=true", "proxyHost=127.0.0.1", "proxyPort=" + server.port));
		awaitConnected("/proxy");
		assertEquals("joe@ftp.example.org", applet.session.userName);
		assertEquals("127.0.0.1:" + server.port, applet.session.host + ":" + applet.session.port);
		// The label names the target server, not the proxy.
		assertEquals("ftp.example.org", applet.remoteLabel.getText());
		press(applet.disconnectButton);
		await(() -> !applet.session.isConnected(), this::log);
		press(applet.connectButton);
		awaitConnected("/");
		// Reconnecting with the button keeps the combined user name unchanged.
		assertEquals("joe@ftp.example.org", applet.session.userName);
	}

	@Test
	void keepsTheLogTrimmedAndSavesItWhenStopped() throws Exception {
		connected("log");
		assertTrue(log().startsWith("UnlimitedFTP Lite v2.8.2 beta\n"), log());
		for (int i = 0; i < 30; i++)
			applet.showMessage("x".repeat(999) + "\n");
		int length = applet.logArea.getText().length();
		assertTrue(length < 26000 && length > 20000, "" + length);
		assertFalse(log().contains("UnlimitedFTP Lite"));
		close(frame);
		frame = null;
		// Closing the page saves the log to UnlimitedFTP.log in the temp folder; it matches the
		// log area and ends with the disconnect.
		String saved = Files.readString(Path.of(System.getProperty("java.io.tmpdir"), "UnlimitedFTP.log"));
		assertEquals(applet.logArea.getText(), saved);
		assertTrue(saved.endsWith("Disconnected\n"), saved);
	}

	@Test
	void showsAboutAndOpensHelp() throws Exception {
		open(new UnlimitedFTPLite(), "helpLocation=help/index.html");
		press(applet.aboutButton);
		AboutDialog about = window(AboutDialog.class, d -> true, "About");
		assertTrue(text(about).contains("UnlimitedFTP Lite|v2.8.2 beta|"), text(about));
		press(button(about, "OK"));
		// The About dialog is disposed, not only hidden.
		await(() -> !about.isDisplayable(), () -> "About stays open");
		String out = printed(() -> {
			press(applet.helpButton);
			sync();
		});
		// Help opens through the host's showDocument, relative to the code base, in a new window
		// ("_blank").
		assertTrue(out.contains("showDocument: " + new URL(applet.getCodeBase(), "help/index.html") + " (_blank)"), out);
	}

	@Test
	void answersThePageScripts() throws Exception {
		write(local.resolve("sub/in.txt"), "script view");
		open(new UnlimitedFTPLite(), "REMOTEDIR=/start");
		// Before any connection, getHost2() returns the REMOTEDIR parameter.
		assertEquals("/start", applet.getHost2());
		// Entries take the form "|name<size<"; a folder shows size 0.
		assertTrue(applet.getLocalPathsJoined().contains("|sub/<0<"), applet.getLocalPathsJoined());
		// setLocalDir() returns 1 on success and 0 for a missing folder; the trailing slash is
		// dropped from the path.
		assertEquals(1, applet.setLocalDir(local.resolve("sub") + "/"));
		assertEquals(local.resolve("sub").toString(), applet.getLocalPathUnix());
		// 11 is the length of "script view".
		assertTrue(applet.getLocalPathsJoined().contains("|in.txt<11<"), applet.getLocalPathsJoined());
		assertEquals(0, applet.setLocalDir(local.resolve("missing").toString()));
		applet.clearSession();
		// clearSession() brings the local path back to LOCALDIR.
		assertEquals(local.toString(), applet.getLocalPathUnix());
		applet.openFile(local.resolve("sub/in.txt").toString());
		viewer("script view");
	}

	UnlimitedFTPLite untrusted() {
		return new UnlimitedFTPLite() {
			// Overriding the package-private check makes the applet act as if permission were
			// refused.
			boolean isPermitted() {
				return false;
			}
		};
	}

	@Test
	void showsTheRejectPageOrAnErrorWhenTheAppletIsNotTrusted() throws Exception {
		open(untrusted());
		dialog("Signed applet rejected by user.");
		Frame first = frame;
		String out = printed(() -> open(untrusted(), "rejectPermissionURL=rejected.html"));
		// With rejectPermissionURL set, the page is sent there ("_self") instead of showing the
		// rejection dialog.
		assertTrue(out.contains("showDocument: " + new URL(applet.getCodeBase(), "rejected.html") + " (_self)"), out);
		Frame second = frame;
		frame = null;
		try { // leaving the page stops the applet
			// Closing each page must not throw; the finally block disposes both frames either way.
			assertDoesNotThrow(() -> close(first), "stop() of an untrusted applet");
			assertDoesNotThrow(() -> close(second), "stop() of an untrusted applet");
		} finally {
			first.dispose();
			second.dispose();
		}
	}

	@Test
	void runsUnlicensedWithABannerAndNoTransferAfterConnecting() throws Exception {
		write(local.resolve("auto.txt"), "x");
		Files.createDirectories(remote.resolve("unlicensed"));
		open(new UnlimitedFTPLite(), login("/unlicensed"));
		assertTrue(text(applet).contains("Un-Licensed. Non-Commercial use only.|"), text(applet));
		// The log carries the same banner text, with two spaces after the first period.
		assertTrue(log().contains("Un-Licensed.  Non-Commercial use only.\n"), log());
		select(applet.localTree, "auto.txt");
		// Asks for an upload of the selection once connected; the test checks that without a
		// license nothing is transferred.
		applet.uploadRequested = true;
		press(applet.connectButton);
		connectDialog(null, "secret");
		awaitConnected("/unlicensed");
		// One second gives a transfer time to start before the final check.
		pause(1000);
		awaitIdle();
		assertFalse(Files.exists(remote.resolve("unlicensed/auto.txt")), log());
	}
}
