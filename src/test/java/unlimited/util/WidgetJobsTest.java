package unlimited.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.filelist.ImageDialog;
import unlimited.model.FlagModel;
import unlimited.ui.MessageDialog;
import unlimited.util.system.ShortcutResolver;

/** The dialogs' cancel button and the shortcut resolver. */
class WidgetJobsTest {
	static class Flag extends FlagModel {
		boolean selected;
		public void setSelected(boolean v) { selected = v; }
		public boolean isSelected() { return selected; }
		public boolean isVisible() { return false; }
		public boolean isRunning() { return false; }
		public boolean isEnabled() { return false; }
		public void reset() { }
	}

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
		assertTrue(first.selected);
		assertTrue(second.selected);
	}

	@Test
	void shortcutResolverFindsTheTargetOfAnLnkFile(@TempDir Path dir) throws Exception {
		String targetName = "C:\\lnk-target-" + ProcessHandle.current().pid() + ".txt";
		File target = new File(targetName);
		byte[] lnk = new byte[400];
		lnk[0] = 'L';
		byte[] path = targetName.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(path, 0, lnk, 186, path.length);
		Path shortcut = dir.resolve("target.lnk");
		Files.write(shortcut, lnk);
		try {
			assertEquals(shortcut.toString(), ShortcutResolver.resolveTarget(shortcut.toString()));
			assertTrue(target.createNewFile());
			assertEquals(targetName, ShortcutResolver.resolveTarget(shortcut.toString()));
		} finally {
			target.delete();
		}
	}
}
