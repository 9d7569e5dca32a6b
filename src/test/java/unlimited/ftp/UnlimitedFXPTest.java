/*
 * Drives the FXP applet end to end: start() writes two directory trees under a temporary root,
 * serves each through a TestServer and opens one applet that all tests share, with remoteTree
 * listing the main server and fxpBrowser the second. Tests act through a Robot that moves and
 * clicks the real mouse on pane rows and buttons, through act(), which hands a menu command
 * straight to actionPerformed, and through answer(), which finds a dialog by title and presses its
 * first button. Each change is checked by polling with waitFor until the listings, the files on
 * disk or the log agree, and settle() keeps one transfer from overlapping the next.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.AppletHost;
import unlimited.filelist.Control;
import unlimited.filelist.FileListPanel;
import unlimited.popup.RemoteFileTree;
import unlimited.ui.TextViewer;
import unlimited.ui.WrapLabel;

/**
 * UnlimitedFXP in the applet host against two FTP servers on 127.0.0.1: the
 * main server on the right, the second (FXP) server on the left. The mouse is
 * driven by a Robot; dialogs are answered in place.
 */
class UnlimitedFXPTest {
	/**
	 * Static so that one directory serves all tests; the servers and the shared applet live as
	 * long as it does.
	 */
	@TempDir
	static Path root;
	static Path main, second;
	static TestServer mainServer, secondServer;
	static UnlimitedFXP fxp;
	static Frame frame;
	static Robot robot;
	/** The titles and texts of the dialogs opened */
	static List<String> opened = new Vector<>();

	/**
	 * A waitFor condition that may throw, for instance when a file it reads does not exist yet;
	 * waitFor treats a throw as false.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	@BeforeAll
	static void start() throws Exception {
		main = root.resolve("main");
		second = root.resolve("second");
		// Names that mark which server a file came from: one.txt to eight.txt each exist on one
		// side only, and ".z" is the only hidden name.
		for (String f : new String[] { "main/keep.txt", "main/two.txt", "main/five.txt", "main/seven.txt",
				"main/tree/a.txt", "main/tree/sub/deep.txt", "second/keep.txt", "second/one.txt", "second/three.txt",
				"second/four.txt", "second/six.txt", "second/eight.txt", "second/.z" }) {
			Files.createDirectories(root.resolve(f).getParent());
			// keep.txt holds the 7 bytes "keep me", which the properties test expects; every other
			// file holds its own relative path, so a copied "second/one.txt" read on the main side
			// proves where it came from.
			Files.writeString(root.resolve(f), f.endsWith("keep.txt") ? "keep me" : f);
		}
		// At 300 bytes, big.txt is larger than keep.txt's 7, while "big" sorts before "keep" by
		// name, so the size and name orders give opposite results.
		Files.writeString(main.resolve("big.txt"), "x".repeat(300));
		Files.writeString(second.resolve("big.txt"), "x".repeat(300));
		mainServer = new TestServer(main);
		secondServer = new TestServer(second);
		// Records each dialog when it opens, so tests can check afterwards which dialogs appeared
		// even if they closed themselves; Vector is used because this listener runs on the event
		// thread while tests read the list.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog)
				opened.add(((Dialog) e.getSource()).getTitle() + ": " + text((Dialog) e.getSource()));
		}, AWTEvent.WINDOW_EVENT_MASK);
		robot = new Robot();
		// A 40 ms pause after every Robot event gives the panes time to react between a press and
		// a release.
		robot.setAutoDelay(40);
		frame = open(fxp = new UnlimitedFXP());
	}

	@AfterAll
	static void stop() {
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		mainServer.stop();
		secondServer.stop();
	}

	static Frame open(UnlimitedFXP applet) throws Exception {
		// both servers' values encrypted with the page key: each is decrypted once
		String host = UnlimitedFTPTest.encrypt("127.0.0.1", "pageKey7"), user = UnlimitedFTPTest.encrypt("joe", "pageKey7"),
				pass = UnlimitedFTPTest.encrypt("secret", "pageKey7");
		// Both logins use the same host, user and password and differ only by port; AUTOCONNECT
		// for each side makes the applet connect without a click.
		Frame f = AppletHost.open(applet, "SERVER=" + host, "PORT=" + mainServer.port, "USER=" + user, "PASS=" + pass,
				"AUTOCONNECT=true", "SERVERFXP=" + host, "PORTFXP=" + secondServer.port, "USERFXP=" + user,
				"PASSFXP=" + pass, "AUTOCONNECTFXP=true", "encrypt=true", "ek=pageKey7");
		// keep.txt exists on both servers, but two.txt exists only on the main one, so this waits
		// until each pane shows its own server's root.
		waitFor(() -> names(applet.fxpBrowser).contains("keep.txt") && names(applet.remoteTree).contains("two.txt"),
				"both servers listed");
		return f;
	}

	@Test
	void connectsAndDisconnectsTheSecondServer() throws Exception {
		// hostLabel follows the second server: it shows the host while that server is connected
		// and "Not connected" after it is dropped, while the main session stays up.
		assertEquals("127.0.0.1", fxp.hostLabel.getText());
		click(fxp.connectFxpButton);
		waitFor(() -> !fxp.fxpSession.isConnected() && names(fxp.fxpBrowser).isEmpty()
				&& fxp.connectFxpButton.getLabel().equals("Connect"), "disconnected");
		assertEquals("Not connected", fxp.hostLabel.getText());
		assertTrue(fxp.session.isConnected());
		click(fxp.connectFxpButton);
		waitFor(() -> names(fxp.fxpBrowser).contains("keep.txt") && fxp.connectFxpButton.getLabel().equals("Disconnect"),
				"connected again");
	}

	/** The second server's pane (the main server's jobs are the FTP edition's, tested there) */
	@Test
	void browsesAndChangesTheSecondServer() throws Exception {
		// Leaves the pane back at "/" so the other tests, which share this applet, still find the
		// root listing.
		Control tree = fxp.fxpBrowser;
		click(fxp.makeDirButton);
		answer("Make remote directory", "made");
		waitFor(() -> names(tree).contains("made/") && Files.isDirectory(second.resolve("made")), "made");
		click(tree, "made/", 2);
		waitFor(() -> fxp.fxpPathField.getText().equals("/made"), "in /made");
		Files.writeString(second.resolve("made/fresh.txt"), "fresh");
		click(fxp.refreshButton);
		waitFor(() -> names(tree).contains("fresh.txt"), "refreshed");
		click(tree, "fresh.txt", 1);
		click(fxp.renameButton);
		answer("Rename remote file", "renamed.txt");
		// After the rename a "Done" notice opens; it is answered with no input only to close it.
		answer("Done", null);
		waitFor(() -> names(tree).contains("renamed.txt") && Files.exists(second.resolve("made/renamed.txt")), "renamed");
		click(tree, "renamed.txt", 1);
		click(fxp.deleteButton);
		answer("Confirm delete", null);
		waitFor(() -> !names(tree).contains("renamed.txt") && !Files.exists(second.resolve("made/renamed.txt")), "deleted");
		click(tree, "../", 2);
		waitFor(() -> fxp.fxpPathField.getText().equals("/") && names(tree).contains("keep.txt"), "up");
		click(fxp.changeDirButton);
		answer("Change remote directory", "/made");
		waitFor(() -> fxp.fxpPathField.getText().equals("/made"), "changed directory");
		click(tree, "../", 2);
		waitFor(() -> fxp.fxpPathField.getText().equals("/"), "up again");
	}

	@Test
	void viewsInspectsAndSortsFilesOnTheSecondServer() throws Exception {
		Control tree = fxp.fxpBrowser;
		click(tree, "keep.txt", 1);
		click(fxp.viewButton);
		assertEquals("keep me", viewer());
		click(fxp.dirInfoButton);
		assertTrue(viewer().contains("keep.txt"));
		act(tree, "PROPERTIES");
		String properties = answer("Properties", null);
		// 7 bytes is the length of "keep me".
		assertTrue(properties.contains("keep.txt") && properties.contains("(7 bytes)"), properties);
		act(tree, "CHMOD");
		answer("Change permissions", "600");
		// perms reads keep.txt on the second server's disk, so this proves the CHMOD reached the
		// file and not only the listing.
		waitFor(() -> perms(second).equals("rw-------"), "chmod 600");
		act(tree, "SITE");
		answer("Site command", "CHMOD 640 keep.txt");
		waitFor(() -> perms(second).equals("rw-r-----"), "SITE CHMOD 640");
		act(tree, "SIZE");
		// Ascending by size puts keep.txt (7 bytes) ahead of big.txt (300 bytes); sorting by name
		// then reverses that order.
		waitFor(() -> names(tree).indexOf("keep.txt") < names(tree).indexOf("big.txt"), "by size");
		act(tree, "NAME");
		waitFor(() -> names(tree).indexOf("keep.txt") > names(tree).indexOf("big.txt"), "by name");
		// with keep.txt selected, these menu entries do not copy it as a double-click does
		act(tree, "SHOWHIDDEN");
		// ".z" sorts ahead of "keep.txt" by name; sorting by extension then moves it after
		// keep.txt.
		waitFor(() -> names(tree).contains(".z") && names(tree).indexOf(".z") < names(tree).indexOf("keep.txt"), "hidden shown");
		act(tree, "SORTEXTENSION");
		waitFor(() -> names(tree).indexOf(".z") > names(tree).indexOf("keep.txt"), "by extension");
		// Waits for the log to stop changing so that any copy started by the menu commands would
		// already be logged when checked.
		settle();
		assertFalse(fxp.logArea.getText().contains("FXP: copied /keep.txt"), fxp.logArea.getText());
	}

	@Test
	void copiesFilesAndFoldersFromServerToServer() throws Exception {
		click(fxp.fxpBrowser, "one.txt", 2);
		// The content "second/one.txt" can only come from the second server's file.
		waitFor(() -> Files.readString(main.resolve("one.txt")).equals("second/one.txt")
				&& names(fxp.remoteTree).contains("one.txt"), "double-click: second to main");
		// settle between copies lets the panes reload before the next click, which finds its row
		// by its current place in the list.
		settle();
		click(fxp.remoteTree, "two.txt", 2);
		waitFor(() -> Files.exists(second.resolve("two.txt")) && names(fxp.fxpBrowser).contains("two.txt"),
				"double-click: main to second");
		settle();
		// With onto null, the folder is dropped on the empty part of the other pane and lands in
		// that pane's current directory.
		drag(fxp.remoteTree, "tree/", fxp.fxpBrowser, null);
		waitFor(() -> Files.readString(second.resolve("tree/sub/deep.txt")).equals("main/tree/sub/deep.txt")
				&& Files.exists(second.resolve("tree/a.txt")) && names(fxp.fxpBrowser).contains("tree/"),
				"folder dragged from main to second");
		settle();
		// Dropped onto the row "tree/", the file goes inside that folder instead.
		drag(fxp.fxpBrowser, "three.txt", fxp.remoteTree, "tree/");
		waitFor(() -> Files.exists(main.resolve("tree/three.txt")), "file dragged from second into main's folder");
		settle();
		click(fxp.fxpBrowser, "four.txt", 1);
		click(fxp.putButton);
		waitFor(() -> Files.exists(main.resolve("four.txt")) && names(fxp.remoteTree).contains("four.txt"), "Put");
		settle();
		click(fxp.remoteTree, "five.txt", 1);
		click(fxp.getButton);
		waitFor(() -> Files.exists(second.resolve("five.txt")) && names(fxp.fxpBrowser).contains("five.txt"), "Get");
		settle();
		click(fxp.fxpBrowser, "six.txt", 1);
		act(fxp.fxpBrowser, "GET");
		waitFor(() -> Files.exists(main.resolve("six.txt")), "Download in the second server's menu");
		settle();
		click(fxp.fxpBrowser, "eight.txt", 1);
		act(fxp.fxpBrowser, "GETAS");
		waitFor(() -> Files.exists(main.resolve("eight.txt")), "Download as in the second server's menu");
		settle();
		click(fxp.remoteTree, "seven.txt", 1);
		act(fxp.remoteTree, "GET");
		waitFor(() -> Files.exists(second.resolve("seven.txt")), "Download in the main server's menu");
		// A progress dialog with this title opened at least once, and no "Download as" dialog
		// opened, so GETAS copied eight.txt without asking for a name.
		assertTrue(opened.stream().anyMatch(t -> t.contains("Performing FXP transfer")), opened.toString());
		assertFalse(opened.stream().anyMatch(t -> t.startsWith("Download as")), "a name was asked: " + opened);
		assertTrue(fxp.logArea.getText().contains("FXP: copied /tree/sub/deep.txt to /tree/sub/deep.txt"));
	}

	/** Through an FTP proxy as user@server: a cancelled password is asked again, and each login is the same */
	@Test
	void connectsTheSecondServerThroughAProxyAgainAfterACancelledPassword() throws Exception {
		// The second server accepts the proxy form user@server as a user name, so a connect to
		// ftp.example.org that goes through the proxy at the second server's port reaches it.
		secondServer.addUser("joe@ftp.example.org");
		UnlimitedFXP proxied = new UnlimitedFXP();
		Frame[] f = new Frame[1];
		// Opened on its own thread so that the password dialog asked during autoconnect can be
		// cancelled from here while open has not yet returned.
		new Thread(() -> f[0] = AppletHost.open(proxied, "SERVERFXP=ftp.example.org", "PORTFXP=21", "USERFXP=joe",
				"AUTOCONNECTFXP=true", "useProxy=true", "proxyHost=127.0.0.1", "proxyPort=" + secondServer.port)).start();
		AppletDriver.answer("Password", null, "Cancel");
		waitFor(() -> f[0] != null, "page open");
		try {
			click(proxied.connectFxpButton);
			AppletDriver.answer("Password", "secret", "OK");
			waitFor(() -> names(proxied.fxpBrowser).contains("keep.txt"), "connected through the proxy");
			click(proxied.connectFxpButton);
			waitFor(() -> !proxied.fxpSession.isConnected(), "disconnected");
			click(proxied.connectFxpButton);
			waitFor(() -> names(proxied.fxpBrowser).contains("keep.txt"), "connected again");
			// After a cancel, a connect, a disconnect and a connect, the user name still holds the
			// server once, so each login is built the same way.
			assertEquals("joe@ftp.example.org", proxied.fxpSession.userName);
		} finally {
			f[0].dispatchEvent(new WindowEvent(f[0], WindowEvent.WINDOW_CLOSING));
		}
	}

	@Test
	void theSwingLayoutShowsTheMenuThroughShowMenuThread() throws Exception {
		// the platform 2 (Mac OS) builds the RemoteFileTree layout
		UnlimitedFXP mac = new UnlimitedFXP() {
			boolean isMacOs() {
				return true;
			}
		};
		Frame f = open(mac);
		try {
			assertTrue(mac.fxpBrowser instanceof RemoteFileTree && mac.remoteTree instanceof RemoteFileTree);
			// The pane's private "menu" field is read by reflection to see whether the right-click
			// built and showed a popup.
			Field menu = RemoteFileTree.class.getDeclaredField("menu");
			menu.setAccessible(true);
			click(mac.fxpBrowser, "keep.txt", 1);
			Point p = center(row(mac.fxpBrowser, "keep.txt"));
			robot.mouseMove(p.x, p.y);
			robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
			waitFor(() -> menu.get(mac.fxpBrowser) != null, "menu shown");
			// The popup must be attached to the pane that was clicked.
			assertSame(mac.fxpBrowser, ((PopupMenu) menu.get(mac.fxpBrowser)).getParent());
			robot.keyPress(KeyEvent.VK_ESCAPE);
			robot.keyRelease(KeyEvent.VK_ESCAPE);
		} finally {
			f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		}
	}

	// ------------------------------------------------------------ helpers

	static Vector names(Control tree) {
		// The panes are assumed to be FileListPanel instances; getFileNames gives the rows as
		// shown, with folders ending in "/".
		return ((FileListPanel) tree).getFileNames();
	}

	static String perms(Path dir) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("keep.txt")));
	}

	static void waitFor(Check check, String what) throws Exception {
		// Up to 200 tries 100 ms apart, so a condition has about 20 seconds plus the time its
		// checks take.
		for (int i = 0; i < 200; i++) {
			try {
				if (check.ok())
					return;
			} catch (Exception e) {
				// not yet
			}
			Thread.sleep(100);
		}
		// The failure message carries the shared applet's log, even when the check was about
		// another applet.
		fail(what + "; log:\n" + fxp.logArea.getText());
	}

	/** Waits for the transfer to end and the listings to be read again (the log rests) */
	static void settle() throws Exception {
		waitFor(() -> fxp.fxpTransfer.isFinished(), "transfer ended");
		// One-element array so the lambda can keep the previous log text between tries.
		String[] log = { "" };
		waitFor(() -> {
			Thread.sleep(500);
			// The left operand is read before the assignment, so this compares the old text with
			// the new; the log counts as at rest once two reads 500 ms apart are equal, and an
			// empty log passes at once.
			return log[0].equals(log[0] = fxp.logArea.getText());
		}, "log at rest");
	}

	/** What a pane sends for a command of its menu */
	static void act(Control tree, String command) {
		// Queued on the event thread and not waited for, so the caller must wait for the effect
		// itself; the command always goes to the shared applet.
		EventQueue.invokeLater(() -> fxp.actionPerformed(new ActionEvent(tree, 0, command)));
	}

	static Component row(Control tree, String name) {
		for (int i = 0;; i++)
			if (tree.getItem(i).equals(name))
				return ((FileListPanel) tree).getRow(i);
	}

	static Point center(Component c) {
		Point p = c.getLocationOnScreen();
		// Clicks at most 30 px from the left edge: a 400 px wide row is clicked at x+30, a 40 px
		// one at x+20, so the point stays on the name.
		return new Point(p.x + Math.min(c.getWidth() / 2, 30), p.y + c.getHeight() / 2);
	}

	static void click(Component c) throws Exception {
		waitFor(() -> c.isEnabled(), "enabled: " + c);
		Point p = center(c);
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	static void click(Control tree, String name, int times) throws Exception {
		Point p = center(row(tree, name));
		robot.mouseMove(p.x, p.y);
		// Presses without moving in between, so times 2 makes a double-click on the same row.
		for (int i = 0; i < times; i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		robot.waitForIdle();
	}

	/** Drags the row <i>name</i> onto the row <i>onto</i> of the other pane, or onto its empty part */
	static void drag(Control from, String name, Control to, String onto) throws Exception {
		Point p = center(row(from, name));
		Component pane = ((Component) to).getParent();
		// With no target row, aims at the middle of the target's parent, 30 px above its bottom.
		Point q = onto != null ? center(row(to, onto))
				: new Point(pane.getLocationOnScreen().x + pane.getWidth() / 2, pane.getLocationOnScreen().y + pane.getHeight() - 30);
		robot.mouseMove(p.x, p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Eight steps along the line from p to q, so the pane sees a drag in motion and not a
		// jump; at i = 8 the point is exactly q.
		for (int i = 1; i <= 8; i++)
			robot.mouseMove(p.x + (q.x - p.x) * i / 8, p.y + (q.y - p.y) * i / 8);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	static String text(Container c) {
		StringBuilder s = new StringBuilder();
		for (Component k : c.getComponents())
			s.append(k instanceof Label ? ((Label) k).getText() + "\n"
					: k instanceof WrapLabel ? ((WrapLabel) k).getText() + "\n" : k instanceof Container ? text((Container) k) : "");
		return s.toString();
	}

	/** Waits for the dialog <i>title</i>, types <i>input</i> into it and presses its first button; returns its text */
	static String answer(String title, String input) throws Exception {
		// One-element array so the lambda can hand the dialog it found back out.
		Dialog[] d = new Dialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					return (d[0] = (Dialog) w) != null;
			return false;
		}, "dialog " + title);
		// The text is read before any button is pressed, while the dialog's contents are still
		// there.
		String text = text(d[0]);
		// Pressed on the event thread and not waited for, since the button may block there until
		// the dialog closes; the wait below covers it.
		EventQueue.invokeLater(() -> press(d[0], input));
		waitFor(() -> !d[0].isShowing(), "closed: " + title);
		return text;
	}

	static boolean press(Container c, String input) {
		for (Component k : c.getComponents()) {
			// Every text field met before the first button receives the input; with null input,
			// their text stays as it is.
			if (k instanceof TextField && input != null)
				((TextField) k).setText(input);
			if (k instanceof Button) {
				// Sends the button's own label as the action command, as a real click would.
				k.dispatchEvent(new ActionEvent(k, ActionEvent.ACTION_PERFORMED, ((Button) k).getLabel()));
				return true;
			}
			if (k instanceof Container && press((Container) k, input))
				return true;
		}
		return false;
	}

	/** The text of the viewer that opened, which is then closed */
	static String viewer() throws Exception {
		TextViewer[] v = new TextViewer[1];
		waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof TextViewer && f.isShowing())
					return (v[0] = (TextViewer) f) != null;
			return false;
		}, "viewer");
		// The viewer's first component is taken to be its TextArea; the viewer is disposed here so
		// that the next viewer() call finds a fresh one.
		String text = ((TextArea) v[0].getComponent(0)).getText();
		v[0].dispose();
		return text;
	}
}
