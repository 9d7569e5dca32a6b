/*
 * End-to-end tests of the UnlimitedFTP applet beyond its Lite jobs: each test opens it in the
 * applet host with page parameters, logs it in to a local test server, drives it the way a user
 * would, and then checks the files on disk on both sides. The remote root is one temporary
 * directory for the whole class, so each test works in its own subdirectory of it; the local
 * directory is new for each test. Menu commands and keys are posted on the event thread and
 * followed by a sync, while drags and the log's popup menu go through a real Robot. The waiting
 * helpers poll until the session is idle or a file holds its expected text, and print the applet's
 * log when a wait fails.
 */
package unlimited.ftp;

import static java.awt.event.InputEvent.*;
import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;
import static unlimited.ftp.AppletDriver.*;
import static unlimited.ftp.UnlimitedFTPLiteTest.*;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import host.AppletHost;
import unlimited.filelist.Control;
import unlimited.filelist.FileItem;
import unlimited.filelist.FileList;
import unlimited.filelist.FileListPanel;
import unlimited.ui.ConnectDialog;

/**
 * The jobs UnlimitedFTP adds to the Lite ones, in the applet host against an FTP server on 127.0.0.1; drags by a
 * Robot. Explorer, drives and volumes are Windows and Mac OS jobs: not here; of the command prompt, the batch file
 * it starts.
 */
class UnlimitedFTPTest {
	/**
	 * Static, so it is shared by all tests and by the one server; tests keep apart by naming a
	 * different first directory.
	 */
	@TempDir
	static Path remote;
	/**
	 * A fresh directory for each test; open passes it as LOCALDIR.
	 */
	@TempDir
	Path local;
	static TestServer server;
	static Robot robot;
	UnlimitedFTP applet;
	Frame frame;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer(remote);
		robot = new Robot();
		// Puts 40 ms between the Robot's events, so the stepwise mouse moves of a drag arrive as
		// separate motion events.
		robot.setAutoDelay(40);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/**
	 * Dialogs are closed before the frame, so a modal dialog left open by a failed test cannot
	 * hold up the frame's closing.
	 */
	@AfterEach
	void closePage() {
		closeDialogs();
		if (frame != null)
			close(frame);
	}

	/**
	 * LOCALDIR comes first in the parameters, and any that the caller passes are appended after
	 * it.
	 */
	void open(UnlimitedFTP a, String... params) {
		applet = a;
		frame = AppletHost.open(a, join(new String[] { "LOCALDIR=" + local }, params));
	}

	/**
	 * The remote directory is made before connecting, so REMOTEDIR names an existing path; the
	 * extra parameters in more are appended after the login ones.
	 */
	String[] login(String dir, String... more) throws Exception {
		Files.createDirectories(remote.resolve(dir));
		return join(new String[] { "SERVER=127.0.0.1", "PORT=" + server.port, "USER=joe", "PASS=secret",
				"REMOTEDIR=/" + dir, "AUTOCONNECT=true", "enableCookies=false" }, more);
	}

	/** Opens UnlimitedFTP connecting to /<i>dir</i> and waits for its listing */
	void connect(String dir, String... more) throws Exception {
		open(new UnlimitedFTP(), login(dir, more));
		awaitListing(dir);
	}

	/**
	 * Ready only when the session is connected and not busy, the path field shows /dir and the
	 * remote tree holds at least one row; the last check keeps a test from acting on an empty
	 * listing.
	 */
	void awaitListing(String dir) {
		await(() -> applet.session.isReady() && !applet.session.isBusy()
				&& applet.remotePathField.getText().equals("/" + dir) && !names(applet.remoteTree).isEmpty(), this::log);
		sync();
	}

	/**
	 * Used as the failure message of the waits, so a timeout shows what the applet logged and
	 * which windows were open.
	 */
	String log() {
		return applet.logArea.getText() + "\nwindows: " + showing();
	}

	void awaitEntry(Control tree, String name) {
		await(() -> names(tree).contains(name), () -> name + " not in " + names(tree) + "\n" + log());
	}

	void awaitText(Path file, String text) {
		await(() -> read(file).equals(text), () -> file + " is not \"" + text + "\"\n" + log());
	}

	/**
	 * The short pause lets a transfer that was just asked for mark the session busy; without it
	 * the busy check could pass before the job starts.
	 */
	void awaitIdle() {
		pause(100);
		await(() -> !applet.session.isBusy(), this::log);
		sync();
	}

	/** What a tree's menu sends: the tree fires the command to the applet */
	void command(Control tree, String command) {
		// Posted with invokeLater and then synced, so the command runs on the event thread, as a
		// menu click would, and has been handled before the test goes on.
		EventQueue.invokeLater(() -> ((FileListPanel) tree).actionPerformed(new ActionEvent(tree, 0, command)));
		sync();
	}

	/**
	 * Looks up the row by its position in names; the name has to be listed, because indexOf gives
	 * -1 otherwise.
	 */
	FileItem row(Control tree, String name) {
		return ((FileListPanel) tree).getRow(names(tree).indexOf(name));
	}

	/** A key pressed and released on the selected row of <i>tree</i> */
	void key(Control tree, int code, char c) {
		// The row is read once, before the events are posted, so the press and the release go to
		// the same row even if the key moves the selection.
		FileItem row = ((FileListPanel) tree).getRow(tree.getSelectedIndex());
		// The pressed and released events are queued in that order, and sync waits until both have
		// been handled.
		for (int id : new int[] { KEY_PRESSED, KEY_RELEASED })
			EventQueue.invokeLater(() -> row.dispatchEvent(new KeyEvent(row, id, System.currentTimeMillis(), 0, code, c)));
		sync();
	}

	static Point center(Component c) {
		Point p = c.getLocationOnScreen();
		// The x offset is capped at 30 px, so a row 300 px wide is pressed at x+30, near its
		// start, while a narrow one is pressed at its middle.
		return new Point(p.x + Math.min(c.getWidth() / 2, 30), p.y + c.getHeight() / 2);
	}

	/** Where a tree has no rows: near the bottom of its pane */
	static Point empty(Control tree) {
		// The tree's parent is the pane; 25 px above its bottom edge lies below the last row
		// whenever the listing is short.
		Component pane = ((Component) tree).getParent();
		Point p = pane.getLocationOnScreen();
		return new Point(p.x + pane.getWidth() / 2, p.y + pane.getHeight() - 25);
	}

	/** Drags the row <i>name</i> to <i>to</i> in 16 steps */
	void drag(Control tree, String name, Point to) {
		Point p = center(row(tree, name));
		robot.mouseMove(p.x, p.y);
		robot.mousePress(BUTTON1_DOWN_MASK);
		// Integer steps end exactly on to at i = 16; for a move of 100 px the first step lands 6
		// px along, since 100 * 1 / 16 = 6.
		for (int i = 1; i <= 16; i++)
			robot.mouseMove(p.x + (to.x - p.x) * i / 16, p.y + (to.y - p.y) * i / 16);
		robot.mouseRelease(BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		sync();
	}

	static String perms(Path file) {
		try {
			// Gives a string such as "rw-r-----". An IOException is returned as text rather than
			// thrown, so the string comparison inside a polling lambda just fails and the poll
			// goes on.
			return PosixFilePermissions.toString(Files.getPosixFilePermissions(file));
		} catch (java.io.IOException e) {
			return "" + e;
		}
	}

	/** Writes the files <i>names</i> below <i>dir</i>, each holding its name */
	static void files(Path dir, String... names) throws Exception {
		for (String name : names)
			write(dir.resolve(name), name);
	}

	/** Which of <i>components</i> show (1) and which not (0) */
	static String shows(Object... components) {
		// For a shown, a hidden and a shown component the result is "101"; the digits follow the
		// order of the arguments.
		String s = "";
		for (Object c : components)
			s += ((Component) c).isShowing() ? 1 : 0;
		return s;
	}

	/** <i>r</i> has the page show <i>url</i> */
	static void assertShown(String url, Runnable r) {
		// The page's output is captured while r runs and its events are synced, and the
		// showDocument line it prints is matched in full, including the target in brackets.
		String out = printed(() -> {
			r.run();
			sync();
		});
		assertTrue(out.contains("showDocument: " + url), out);
	}

	/**
	 * An empty command on the remote tree downloads the selected file, which is the same path that
	 * a double-click takes.
	 */
	@Test
	void stillConnectsAndDownloadsAsTheLiteEditionDoes() throws Exception {
		files(remote, "smoke/a.txt");
		connect("smoke");
		select(applet.remoteTree, "a.txt");
		command(applet.remoteTree, "");
		awaitText(local.resolve("a.txt"), "smoke/a.txt");
	}

	@Test
	void uploadsAndDownloadsUnderANewNameOnce() throws Exception {
		files(local, "mine.txt");
		files(remote, "as/theirs.txt");
		connect("as");
		select(applet.localTree, "mine.txt");
		command(applet.localTree, "PUTAS");
		// The dialog opens filled in with the selected file's name; the answer replaces that name.
		assertEquals("mine.txt", first(dialog("Upload as..."), TextField.class).getText());
		answer("Upload as...", "renamed.txt", "OK");
		awaitText(remote.resolve("as/renamed.txt"), "mine.txt");
		awaitIdle();
		select(applet.remoteTree, "theirs.txt");
		command(applet.remoteTree, "GETAS");
		answer("Download as...", "copy.txt", "OK");
		awaitText(local.resolve("copy.txt"), "as/theirs.txt");
		awaitIdle();
		// Neither transfer may also write a copy under the old name.
		assertFalse(Files.exists(remote.resolve("as/mine.txt")) || Files.exists(local.resolve("theirs.txt")));
		// Only the new name is checked for here: a plain Get after the renamed transfers must save
		// the file under its own name.
		select(applet.remoteTree, "theirs.txt"); // the new name was for that transfer only
		press(applet.getButton);
		awaitText(local.resolve("theirs.txt"), "as/theirs.txt");
	}

	@Test
	void dragsFilesBetweenThePanesAndOntoFolders() throws Exception {
		files(local, "up.txt", "into.txt", "stay.txt", "ldir/x");
		files(remote, "dnd/down.txt", "dnd/deeper.txt", "dnd/rdir/x");
		connect("dnd");
		// A drop on the empty part of the other pane uploads into the current directory, while a
		// drop on a folder row, as in the next drag, puts the file inside that folder.
		drag(applet.localTree, "up.txt", empty(applet.remoteTree));
		awaitText(remote.resolve("dnd/up.txt"), "up.txt");
		awaitIdle();
		drag(applet.localTree, "into.txt", center(row(applet.remoteTree, "rdir/")));
		awaitText(remote.resolve("dnd/rdir/into.txt"), "into.txt");
		awaitIdle();
		drag(applet.localTree, "stay.txt", center(applet.logArea)); // released outside the other pane
		// Gives a transfer that was started by mistake time to begin, so that awaitIdle and the
		// check after it would catch it.
		pause(500);
		awaitIdle();
		assertFalse(Files.exists(remote.resolve("dnd/stay.txt")) || Files.exists(remote.resolve("dnd/rdir/stay.txt")), log());
		drag(applet.remoteTree, "down.txt", empty(applet.localTree));
		awaitText(local.resolve("down.txt"), "dnd/down.txt");
		awaitIdle();
		drag(applet.remoteTree, "deeper.txt", center(row(applet.localTree, "ldir/")));
		awaitText(local.resolve("ldir/deeper.txt"), "dnd/deeper.txt");
	}

	/**
	 * In this test a Down key moves the selection one row, a letter key jumps to the row starting
	 * with it, Enter opens a folder and F5 relists it. Delete on the local side and Backspace on
	 * the remote side both ask before deleting.
	 */
	@Test
	void keysMoveOpenRefreshAndDeleteInTheTrees() throws Exception {
		files(local, "a.txt", "b.txt", "dir/in.txt");
		files(remote, "keys/gone.txt");
		connect("keys");
		select(applet.localTree, "a.txt");
		key(applet.localTree, VK_DOWN, CHAR_UNDEFINED);
		assertEquals(List.of("b.txt"), applet.localTree.getSelectedFiles());
		key(applet.localTree, VK_D, 'd');
		assertEquals(List.of("dir/"), applet.localTree.getSelectedFiles());
		key(applet.localTree, VK_ENTER, '\n');
		awaitEntry(applet.localTree, "in.txt");
		files(local, "dir/new.txt");
		key(applet.localTree, VK_F5, CHAR_UNDEFINED);
		awaitEntry(applet.localTree, "new.txt");
		select(applet.localTree, "in.txt");
		key(applet.localTree, VK_DELETE, CHAR_UNDEFINED);
		answer("Delete the selected files?", null, "OK");
		await(() -> !Files.exists(local.resolve("dir/in.txt")), this::log);

		files(remote, "keys/added.txt");
		select(applet.remoteTree, "gone.txt");
		key(applet.remoteTree, VK_F5, CHAR_UNDEFINED);
		awaitEntry(applet.remoteTree, "added.txt");
		select(applet.remoteTree, "gone.txt");
		key(applet.remoteTree, VK_BACK_SPACE, CHAR_UNDEFINED);
		answer("Delete the selected files?", null, "OK");
		await(() -> !Files.exists(remote.resolve("keys/gone.txt")), this::log);
	}

	/**
	 * The mode 640 gives owner rw-, group r-- and others ---, which reads as rw-r----- on disk.
	 * Dot files are left out of the remote listing until SHOWHIDDEN is used.
	 */
	@Test
	void chmodsRemoteFilesAndShowsHiddenOnes() throws Exception {
		files(remote, "perm/file.txt", "perm/.hidden");
		connect("perm");
		assertFalse(names(applet.remoteTree).contains(".hidden"));
		select(applet.remoteTree, "file.txt");
		command(applet.remoteTree, "CHMOD");
		answer("Change permissions", "640", "OK");
		await(() -> perms(remote.resolve("perm/file.txt")).equals("rw-r-----"), this::log);
		awaitIdle();
		command(applet.remoteTree, "SHOWHIDDEN");
		awaitEntry(applet.remoteTree, ".hidden");
	}

	@Test
	void showsPropertiesAndTheFileInfoBarOnBothSides() throws Exception {
		write(local.resolve("l.txt"), "12345");
		write(remote.resolve("props/r.txt"), "1234567");
		connect("props", "showFileInfoBar=true");
		for (Control tree : new Control[] { applet.localTree, applet.remoteTree }) {
			boolean l = tree == applet.localTree;
			String name = l ? "l.txt" : "r.txt";
			FileItem row = row(tree, name);
			// A single press with click count 1 on the row selects it, and that selection fills
			// the info bar.
			onEdt(() -> row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_PRESSED, 0, BUTTON1_DOWN_MASK, 2, 2, 1, false, 1)));
			Label bar = l ? applet.localSizeLabel : applet.remoteSizeLabel;
			// The bar must show the name, three spaces, the size as 1KB (5 and 7 bytes both show
			// so), three spaces, an 8-character date of digits and dashes, and a 5-character time.
			await(() -> bar.getText().matches(name + " {3}1KB {3}[-\\d]{8} [:\\d]{5}"), bar::getText);
			command(tree, "PROPERTIES");
			String text = text(dialog("Properties"));
			assertTrue(text.contains(name) && text.contains("(" + (l ? 5 : 7) + " bytes)"), text);
			answer("Properties", null, "OK");
		}
	}

	/**
	 * The parameters select every row once the listing is in; the remote one is awaited, since it
	 * may come after connecting.
	 */
	@Test
	void selectsAllFromTheMenuAndFromParameters() throws Exception {
		files(local, "one.txt", "two/x.txt");
		files(remote, "all/r1.txt", "all/r2.txt");
		connect("all", "selectalllocal=true", "selectallremote=true");
		assertEquals(Set.of("one.txt", "two/"), Set.copyOf(applet.localTree.getSelectedFiles()));
		await(() -> Set.of("r1.txt", "r2.txt").equals(Set.copyOf(applet.remoteTree.getSelectedFiles())),
				() -> "selected: " + applet.remoteTree.getSelectedFiles());
		for (Control tree : new Control[] { applet.localTree, applet.remoteTree }) {
			int count = tree.getSelectedFiles().size();
			// The selection is narrowed to the last row, so equal counts before and after prove
			// that SELECTALL picked every row again.
			select(tree, names(tree).get(names(tree).size() - 1));
			command(tree, "SELECTALL");
			assertEquals(count, tree.getSelectedFiles().size());
		}
	}

	/** Each side gets the other's missing files; a file on both takes the copy of the side with priority */
	@ParameterizedTest
	@ValueSource(strings = { "local", "remote" })
	void synchronisesBothWaysWithThePriorityOfOneSide(String priority) throws Exception {
		// Each file holds its path relative to its root, so the text of both.txt tells which copy
		// won: with remote priority both sides must read "syncremote/both.txt".
		String dir = "sync" + priority, winner = priority.equals("local") ? "both.txt" : dir + "/both.txt";
		files(local, "mine.txt", "both.txt", "ldir/deep.txt");
		files(remote, dir + "/theirs.txt", dir + "/both.txt", dir + "/rdir/deep.txt");
		connect(dir, "syncpriority=" + priority);
		press(applet.syncButton);
		// Files and folders found on one side only are copied across, nested ones included.
		awaitText(local.resolve("theirs.txt"), dir + "/theirs.txt");
		awaitText(local.resolve("rdir/deep.txt"), dir + "/rdir/deep.txt");
		awaitText(remote.resolve(dir + "/mine.txt"), "mine.txt");
		awaitText(remote.resolve(dir + "/ldir/deep.txt"), "ldir/deep.txt");
		awaitIdle();
		assertEquals(winner + "|" + winner, read(local.resolve("both.txt")) + "|" + read(remote.resolve(dir + "/both.txt")));
	}

	/**
	 * The name scratch.tmp matches the pattern *.tmp, so the sync has to skip it while still
	 * uploading keep.txt.
	 */
	@Test
	void anIncrementalSyncWithRemotePriorityLeavesExcludedLocalFilesOut() throws Exception {
		files(local, "keep.txt", "scratch.tmp");
		files(remote, "excl/get.txt");
		connect("excl", "exclude=*.tmp", "incremental=true", "syncpriority=remote");
		press(applet.syncButton);
		awaitText(remote.resolve("excl/keep.txt"), "keep.txt");
		awaitText(local.resolve("get.txt"), "excl/get.txt");
		awaitIdle();
		assertFalse(Files.exists(remote.resolve("excl/scratch.tmp")), "scratch.tmp uploaded");
	}

	@Test
	void autoUploadStaysOffWhileUnlicensed() throws Exception {
		files(local, "auto.txt");
		connect("autoup", "autoupload=true", "selectalllocal=true");
		assertEquals(List.of("auto.txt"), applet.localTree.getSelectedFiles());
		// Gives an upload that might start on its own time to begin before the file is checked.
		pause(1000);
		awaitIdle();
		assertFalse(Files.exists(remote.resolve("autoup/auto.txt")), log());
	}

	@Test
	void clearsTheLogFromItsMenu() throws Exception {
		open(new UnlimitedFTP());
		// Its log starts with the edition's name as soon as the applet opens, without a
		// connection.
		assertTrue(log().startsWith("UnlimitedFTP Pro"), log());
		Point p = center(applet.logArea);
		robot.mouseMove(p.x, p.y);
		robot.mousePress(BUTTON3_DOWN_MASK);
		robot.mouseRelease(BUTTON3_DOWN_MASK);
		robot.waitForIdle();
		pause(300);
		// The right-click opens the log's popup menu; Down highlights its only entry and Enter
		// runs it.
		for (int k : new int[] { VK_DOWN, VK_ENTER }) { // the menu's one entry
			robot.keyPress(k);
			robot.keyRelease(k);
		}
		await(() -> applet.logArea.getText().isEmpty(), this::log);
	}

	@Test
	void customButtonsAndMenuEntriesOpenTheirUrlWithThePath() throws Exception {
		files(local, "ldir/x");
		files(remote, "cust/rdir/x", "cust/rfile.txt");
		// Each entry reads label|URL, with an optional target that defaults to _self. The path of
		// the selection is appended as uftpdiritem or uftpfileitem, URL-encoded, and joined with &
		// when the URL already has a query. A relative URL is resolved against the code base. An
		// entry whose URL is MKDIR_REMOTE runs that job instead of opening a page.
		connect("cust", "showCustomButtons=true", "CUSTOMLOCALDIROPTIONS=Local dir|http://h.test/ld",
				"CUSTOMDIROPTIONS=Remote dir|http://h.test/rd?x=1|_blank,New folder|MKDIR_REMOTE",
				"CUSTOMREMOTEFILEOPTIONS=Remote file|/rf");
		select(applet.localTree, "ldir/");
		assertShown("http://h.test/ld?uftpdiritem=" + URLEncoder.encode(local + "/ldir/", "UTF-8") + " (_self)",
				() -> press(button(applet, "Local dir")));
		select(applet.remoteTree, "rdir/");
		assertShown("http://h.test/rd?x=1&uftpdiritem=%2Fcust%2Frdir%2F (_blank)", () -> press(button(applet, "Remote dir")));
		select(applet.remoteTree, "rfile.txt");
		assertShown(new URL(applet.getCodeBase(), "/rf") + "?uftpfileitem=%2Fcust%2Frfile.txt (_self)",
				() -> command(applet.remoteTree, "CUSTOMRF|Remote file"));
		awaitIdle();
		press(button(applet, "New folder")); // an entry naming MKDIR_REMOTE runs it
		answer("Make remote directory", "fresh", "OK");
		await(() -> Files.isDirectory(remote.resolve("cust/fresh")), this::log);
		// A custom menu entry must only show its page; it may not also run the default download.
		assertFalse(Files.exists(local.resolve("rfile.txt")), "the menu entry downloaded its file\n" + log());
	}

	@Test
	void writesTheCommandPromptsBatchFileForTheSelectedFolder() throws Exception {
		files(local, "Tom & Jerry/x");
		// The batch file is deleted first, so the wait below sees only what this command writes.
		// The quotes keep the & in the folder name from splitting the cmd.exe command line.
		Path batch = Path.of(System.getProperty("java.io.tmpdir"), "command.bat");
		Files.deleteIfExists(batch);
		open(new UnlimitedFTP());
		select(applet.localTree, "Tom & Jerry/");
		command(applet.localTree, "COMMANDPROMPT");
		awaitText(batch, "cmd.exe /k pushd \"" + local + "/Tom & Jerry/\"");
	}

	@Test
	void browsesAndDownloadsThroughTheClassicList() throws Exception {
		files(remote, "classic/sub/deep.txt");
		connect("classic", "CLASSICFILELIST=true");
		FileList list = (FileList) applet.remoteTree;
		select(list, "sub/"); // and a double-click
		// An action event carrying the selected item stands for a double-click, which opens the
		// folder.
		EventQueue.invokeLater(() -> list.dispatchEvent(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, list.getSelectedItem())));
		awaitEntry(list, "deep.txt");
		select(list, "deep.txt");
		press(applet.getButton);
		awaitText(local.resolve("deep.txt"), "classic/sub/deep.txt");
	}

	@Test
	void connectsOnlyToTheHostsAllowedAndMakesTheDirectoryAskedFor() throws Exception {
		// no retry: the refusal comes at once, so a retry's Connect dialog could open on this thread
		open(new UnlimitedFTP(), login("hosts", "hostsAllowed=ftp.example.org", "autoreconnect=false"));
		await(() -> log().contains("Connecting to 127.0.0.1 is not allowed."), this::log);
		assertFalse(applet.session.isConnected());
		closePage();
		// The allowed list may have a space after its comma; the directory asked for is made on
		// connecting and then shows up in the listing.
		connect("hosts", "hostsAllowed=ftp.example.org, 127.0.0.1", "createdirectoryonconnect=/hosts/made");
		assertTrue(Files.isDirectory(remote.resolve("hosts/made")));
		awaitEntry(applet.remoteTree, "made/");
	}

	@Test
	void aLockedStartDirectoryRefusesDeletingAndRenamingOutsideIt() throws Exception {
		files(remote, "locked/in.txt", "other/out.txt", "locked2/near.txt");
		connect("locked", "lockinitialdir=true");
		// The last entry lies inside the locked directory, so the loop returns after deleting it.
		// locked2 checks that a sibling whose name merely begins with "locked" is refused too.
		for (String f : new String[] { "other/out.txt", "locked2/near.txt", "locked/in.txt" }) {
			String name = f.substring(f.indexOf('/') + 1);
			enter(applet.remotePathField, "/" + f.substring(0, f.indexOf('/')));
			awaitEntry(applet.remoteTree, name);
			// Only the log written after this point is searched, so a message left over from an
			// earlier pass cannot satisfy the checks.
			int before = applet.logArea.getText().length();
			select(applet.remoteTree, name);
			press(applet.remoteDeleteButton);
			answer("Delete the selected files?", null, "OK");
			awaitIdle();
			if (f.startsWith("locked/")) {
				await(() -> !Files.exists(remote.resolve(f)), this::log);
				return;
			}
			assertTrue(applet.logArea.getText().substring(before).contains(
					"Browsing is limited to /locked and it's sub-directories.\n"), f + " deleted?\n" + log());
			select(applet.remoteTree, name);
			press(applet.remoteRenameButton);
			answer("Rename remote file", "moved.txt", "OK");
			// A refused rename shows its own dialog as well as writing to the log; the file must
			// stay where it was.
			answer("Cannot rename the file.", null, "OK");
			assertTrue(applet.logArea.getText().substring(before).contains("Browsing is limited to /locked\n"), log());
			assertTrue(Files.exists(remote.resolve(f)), f + " is gone");
		}
	}

	/** The README's rule, with <i>key</i> for UnlimitedFTP */
	static String encrypt(String value, String key) {
		char[] s = value.toCharArray();
		for (int i = 0; i < s.length; i++) {
			// Each character is shifted by the key character at the same position, cycling through
			// the key. Past 126 it wraps back by 94, and a quote is skipped by adding the key
			// again. For example, '1' (49) plus 'P' (80) gives 129, which wraps to 35, '#'.
			int k = key.charAt(i % key.length()), c = s[i] + k;
			while (c > 126 || c == '"' || c == '\'')
				c = c > 126 ? c - 94 : c + k;
			s[i] = (char) c;
		}
		return new String(s);
	}

	/** A refused login is retried (autoreconnect) from the Connect dialog, which shows the values decrypted */
	@Test
	void logsInWithServerAndCredentialsEncryptedWithThePageKey() throws Exception {
		// The password is encrypted wrong on purpose, so the login is refused and the Connect
		// dialog shows the decrypted values, which are then checked.
		String key = "Page key 42";
		open(new UnlimitedFTP(), login("crypt", "encrypt=true", "ek=" + key, "SERVER=" + encrypt("127.0.0.1", key),
				"USER=" + encrypt("joe", key), "PASS=" + encrypt("wrong", key)));
		ConnectDialog d = window(ConnectDialog.class, c -> true, "Connect");
		assertEquals("127.0.0.1|joe|wrong", d.getHost() + "|" + d.getUserName() + "|" + d.getPassword());
		onEdt(() -> d.setPassword("secret"));
		press(button(d, "OK"));
		awaitListing("crypt");
		// The session keeps the decrypted host and user, not the page's encrypted strings.
		assertEquals("127.0.0.1|joe", applet.session.host + "|" + applet.session.userName);
	}

	@Test
	void decodesAMacBinaryDownloadWhenItsBoxIsChecked() throws Exception {
		byte[] data = "data fork".getBytes(), bin = new byte[256];
		// The header gives the name's length, 5, and the name "Hello" from byte 2; byte 86 holds
		// the data fork's length, 9, and the fork starts at byte 128. The test expects a file
		// named from the header that holds just that fork, with no app.bin left behind.
		bin[1] = 5;
		System.arraycopy("Hello".getBytes(), 0, bin, 2, 5);
		bin[86] = (byte) data.length;
		System.arraycopy(data, 0, bin, 128, data.length);
		Files.createDirectories(remote.resolve("mac"));
		Files.write(remote.resolve("mac/app.bin"), bin);
		connect("mac");
		onEdt(() -> applet.macBinaryCheckbox.setState(true)); // the box shows on Mac OS only
		select(applet.remoteTree, "app.bin");
		command(applet.remoteTree, "");
		awaitText(local.resolve("Hello"), "data fork");
		await(() -> !Files.exists(local.resolve("app.bin")), this::log);
	}

	@Test
	void appliesThePageColoursVisibleButtonsPanesAndLanguage() throws Exception {
		// No language file exists for xx, so the labels stay English.
		open(new UnlimitedFTP(), "BACKGROUND=10,20,30", "showSyncButton=false", "showPutButton=false",
				"localoptions=1,0,0,1,0,0,0", "showRemoteList=false", "language=xx");
		assertEquals(new Color(10, 20, 30), applet.getComponent(0).getBackground());
		// Read left to right, the first five components are hidden and the last four are shown.
		assertEquals("000001111", shows(applet.syncButton, applet.putButton, applet.localViewButton, applet.remoteTree,
				applet.remoteDeleteButton, applet.getButton, applet.localDeleteButton, applet.localRefreshButton, applet.localTree));
		assertEquals("<- Get|Sync", applet.getButton.getLabel() + "|" + applet.syncButton.getLabel());
		close(frame);
		// the messages of a language come from the code base, English fills the gaps
		write(local.resolve("page/lang_de.txt"), "BUTTON.SYNC=Abgleich\n");
		URL page = local.resolve("page").toUri().toURL();
		// Overriding getCodeBase makes the applet read lang_de.txt from the local page directory;
		// only the Sync label is given there, so Get keeps its English text.
		open(new UnlimitedFTP() {
			public URL getCodeBase() {
				return page;
			}
		}, "language=de", "strechButtons=false");
		assertEquals("<- Get|Abgleich", applet.getButton.getLabel() + "|" + applet.syncButton.getLabel());
		assertEquals("111", shows(applet.syncButton, applet.localViewButton, applet.remoteTree));
		// without stretched buttons a side bar is still one column, and the list beside it keeps its width
		assertTrue(applet.localDeleteButton.getY() < applet.localViewButton.getY()
				&& ((Component) applet.localTree).getParent().getWidth() > applet.localViewButton.getParent().getWidth());
	}
}
