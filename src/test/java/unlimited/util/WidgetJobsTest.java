/*
 * Checks, each on its own, the cancel button and close box of the busy dialogs, the answers given
 * by the confirm, yes/no/all and input dialogs, where a WrapLabel paints its text, and how
 * ShortcutResolver follows a shortcut file built byte by byte in a temporary folder.
 */
package unlimited.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.filelist.ImageDialog;
import unlimited.ftp.AppletDriver;
import unlimited.model.FlagModel;
import unlimited.ui.Dialogs;
import unlimited.ui.MessageDialog;
import unlimited.ui.WrapLabel;
import unlimited.util.system.ShortcutResolver;

/** The dialogs' buttons and close box, the wrapping label and the shortcut resolver. */
class WidgetJobsTest {
	/**
	 * A FlagModel that only records setCancelled; every other state stays false and reset does
	 * nothing.
	 */
	static class Flag extends FlagModel {
		boolean cancelled;
		public void setCancelled(boolean v) { cancelled = v; }
		public boolean isFinished() { return false; }
		public boolean isCancelled() { return cancelled; }
		public boolean isRunning() { return false; }
		public boolean isActive() { return false; }
		public void reset() { }
	}

	/**
	 * Unlike a pressed first button, every button in the tree, found depth-first, gets the
	 * "CANCEL" command.
	 */
	static void pressCancel(java.awt.Container dialog) {
		for (java.awt.Component c : dialog.getComponents())
			if (c instanceof Button)
				((Button) c).dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "CANCEL"));
			else if (c instanceof java.awt.Container)
				pressCancel((java.awt.Container) c);
	}

	@Test
	void cancelButtonsSetTheModelsFlag() throws Exception {
		Frame frame = new Frame();
		Flag first = new Flag(), second = new Flag();
		java.awt.Image icon = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		// Built, pressed and checked on the event thread with invokeAndWait, so the flags are set
		// before the asserts below run.
		EventQueue.invokeAndWait(() -> {
			ImageDialog image = new ImageDialog(first, frame, icon, "Busy", "Working", true, "Cancel");
			MessageDialog message = new MessageDialog(second, frame, icon, "Busy", "Working", true, "Cancel");
			pressCancel(image);
			pressCancel(message);
			assertFalse(image.isVisible());
			image.dispose();
			message.dispose();
		});
		frame.dispose();
		assertTrue(first.cancelled);
		assertTrue(second.cancelled);
	}

	@Test
	void shortcutResolverFindsTheTargetOfAnLnkFile(@TempDir Path dir) throws Exception {
		// The process id keeps the name unique between runs; where backslash is not a path
		// separator, this is a plain file name in the working directory.
		String targetName = "C:\\lnk-target-" + ProcessHandle.current().pid() + ".txt";
		File target = new File(targetName);
		byte[] lnk = new byte[400];
		lnk[0] = 'L';
		byte[] path = targetName.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(path, 0, lnk, 186, path.length);
		Path shortcut = dir.resolve("target.lnk");
		Files.write(shortcut, lnk);
		try {
			// While the target does not exist, the resolver returns the shortcut's own path; once
			// it exists, the path stored in the shortcut.
			assertEquals(shortcut.toString(), ShortcutResolver.resolveTarget(shortcut.toString()));
			assertTrue(target.createNewFile());
			assertEquals(targetName, ShortcutResolver.resolveTarget(shortcut.toString()));
		} finally {
			target.delete();
		}
	}

	@Test
	void theBusyDialogsCloseFromTheirWindowsCloseBox() throws Exception {
		Frame frame = new Frame();
		java.awt.Image icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		EventQueue.invokeAndWait(() -> {
			for (Dialog d : new Dialog[] { new ImageDialog(frame, icon, "Busy", "Working"),
					new MessageDialog(frame, icon, "Busy", "Working") }) {
				d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
				assertFalse(d.isVisible(), d.getClass().getName());
				d.dispose();
			}
		});
		frame.dispose();
	}

	/** The confirm, yes/no/all and input dialogs give the user's answer also when asked for without modal */
	@Test
	void dialogsGiveTheAnswerOnceTheUserGivesIt() throws Exception {
		Frame frame = new Frame();
		// Each call runs on the common pool, because it does not return until the dialog is
		// answered from this thread.
		CompletableFuture<Boolean> confirmed = CompletableFuture.supplyAsync(() -> Dialogs.showConfirm(frame, "Sure", "Go on?", false));
		AppletDriver.answer("Sure", null, "Ok");
		assertTrue(confirmed.get(10, TimeUnit.SECONDS));
		CompletableFuture<Integer> chosen = CompletableFuture.supplyAsync(() -> Dialogs.showYesNoAll(frame, "Overwrite", "a.txt?", false));
		AppletDriver.answer("Overwrite", null, "Yes");
		assertEquals(Dialogs.YES, chosen.get(10, TimeUnit.SECONDS));
		CompletableFuture<String> typed = CompletableFuture.supplyAsync(() -> Dialogs.showInput(frame, "Name", "New name:", false, false));
		AppletDriver.answer("Name", "b.txt", "Ok");
		assertEquals("b.txt", typed.get(10, TimeUnit.SECONDS));
		frame.dispose();
	}

	/** The rows of <i>image</i> that hold a dark pixel: first and last */
	static int[] inkRows(BufferedImage image) {
		// A pixel counts as dark when its low (blue) byte is under 128; with no dark pixel, both
		// rows stay -1.
		int first = -1, last = -1;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xff) < 128) {
					if (first < 0)
						first = y;
					last = y;
				}
		return new int[] { first, last };
	}

	@Test
	void aWrapLabelCentresItsLineAndPaintsWhileNarrowerThanALetter() throws Exception {
		WrapLabel label = new WrapLabel("Transfer complete");
		label.setFont(new Font("Dialog", Font.PLAIN, 12));
		BufferedImage image = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 60);
		g.setColor(Color.black);
		label.setSize(200, 60);
		label.paint(g);
		int[] ink = inkRows(image);
		// The text's middle row must lie within 3 of 30, the middle of the 60-row image.
		assertEquals(30, (ink[0] + ink[1]) / 2.0, 3, "rows " + ink[0] + "-" + ink[1]);
		label.setSize(0, 60); // not laid out yet
		// Paint must return within 5 seconds at width 0, narrower than any letter.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> label.paint(g));
	}

	/** A shortcut to a network path (one double backslash), one whose header has non-ASCII bytes; each read is closed */
	@Test
	void shortcutResolverFindsNetworkTargetsAndReadsTheHeaderAsBytes(@TempDir Path dir) throws Exception {
		String share = "N:\\lnkshare-" + ProcessHandle.current().pid();
		File folder = new File(share), target = new File(share + "\\doc.txt"), unc = new File("\\\\lnk-unc-" + ProcessHandle.current().pid() + ".txt");
		byte[] lnk = new byte[400];
		lnk[0] = 'L';
		put(lnk, 101, "N:\\");
		put(lnk, 120, share + "\0");
		put(lnk, 200, "\\\\srv\\share\0doc.txt\0");
		Path network = dir.resolve("network.lnk");
		Files.write(network, lnk);
		lnk = new byte[400];
		lnk[0] = 'L';
		// Read as UTF-8, these two bytes would become one character and move every later index
		// back by one, so 150 and 200 would not be found where they were written.
		lnk[20] = (byte) 0xC3; // a two-byte character in UTF-8
		lnk[21] = (byte) 0xA9;
		put(lnk, 150, "\\\\one\0");
		put(lnk, 200, unc.getPath() + "\0");
		Path high = dir.resolve("high.lnk");
		Files.write(high, lnk);
		try {
			assertTrue(folder.createNewFile() && target.createNewFile() && unc.createNewFile());
			// Counts this process's open file descriptors before 20 resolves; fewer than 10 more
			// afterwards means each read closes its file.
			int open = new File("/proc/self/fd").list().length;
			for (int i = 0; i < 20; i++)
				assertEquals(target.getPath(), ShortcutResolver.resolveTarget(network.toString()));
			assertTrue(new File("/proc/self/fd").list().length < open + 10, "the shortcuts stay open");
			assertEquals(unc.getPath(), ShortcutResolver.resolveTarget(high.toString()));
		} finally {
			folder.delete();
			target.delete();
			unc.delete();
		}
	}

	/**
	 * ISO-8859-1 turns each character into exactly one byte, so "at" is both a character and a
	 * byte index, and "\0" becomes a zero byte.
	 */
	static void put(byte[] into, int at, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(bytes, 0, into, at, bytes.length);
	}
}
