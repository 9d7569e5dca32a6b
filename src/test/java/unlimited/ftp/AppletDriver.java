package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import unlimited.filelist.Control;
import unlimited.filelist.FileListPanel;
import unlimited.ui.TextViewer;
import unlimited.ui.WrapLabel;

/**
 * Drives an applet's AWT windows as a user does: presses buttons and Enter
 * through the event queue, answers the dialogs it opens (a modal one blocks
 * the thread that opens it) and waits, bounded, for its background jobs.
 */
public class AppletDriver {
	/** Waits until <i>done</i> holds; fails after 20 s with the text <i>what</i> gives. */
	static void await(BooleanSupplier done, Supplier<String> what) {
		// Polls every 50 ms; the deadline is 20 s from the call.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what.get());
			pause(50);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt becomes an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	/** Runs <i>r</i> on the event thread and waits for it (also while a modal dialog is up). */
	static void onEdt(Runnable r) {
		try {
			// Must not run on the event thread, where invokeAndWait throws an Error that this does
			// not catch.
			EventQueue.invokeAndWait(r);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the event thread run what is queued. */
	static void sync() {
		onEdt(() -> { });
	}

	/** Presses a button, or Enter in a text field, through the event queue. */
	static void press(Component c) {
		// Posted, not dispatched: press returns before the listener runs, so sync() or await() is
		// needed to see its effect. A text field gets an empty command.
		String command = c instanceof Button ? ((Button) c).getActionCommand() : "";
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, command));
	}

	static void enter(TextField field, String text) {
		onEdt(() -> field.setText(text));
		press(field);
	}

	/** The names of a file list's entries ("dir/" for a folder), none while it is being filled */
	static List<String> names(Control list) {
		List<String> names = new ArrayList<>();
		// Empty while hidden, so an await keeps polling until the list is filled.
		if (!((Component) list).isVisible())
			return names;
		if (list instanceof java.awt.List) { // the classic list: the names it shows, without their indent
			for (int i = 0; i < ((java.awt.List) list).getItemCount(); i++)
				names.add(((java.awt.List) list).getItem(i).trim());
			return names;
		}
		try {
			// Reads until getItem or getRow throws. getRow checks that a row exists for each name.
			for (int i = 0; ; i++) {
				String name = list.getItem(i);
				((FileListPanel) list).getRow(i);
				names.add(name);
			}
		} catch (RuntimeException end) {
			return names;
		}
	}

	static void select(Control list, String... names) {
		for (String name : names)
			await(() -> names(list).contains(name), () -> "no entry " + name + " in " + names(list));
		onEdt(() -> {
			list.deselectAll();
			// Names must match exactly, a folder with its "/". The indexes are taken on the event
			// thread.
			for (String name : names)
				list.select(names(list).indexOf(name));
		});
	}

	/** The showing window that <i>test</i> accepts, waited for */
	static <W extends Window> W window(Class<W> type, Predicate<W> test, String what) {
		List<W> found = new ArrayList<>();
		// Each poll scans all windows; the first match is returned.
		await(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w)))
					found.add(type.cast(w));
			return !found.isEmpty();
		}, () -> "no window " + what + "; showing: " + showing());
		return found.get(0);
	}

	/** The showing dialog whose title or text contains <i>text</i> */
	static Dialog dialog(String text) {
		return window(Dialog.class, d -> d.getTitle().contains(text) || text(d).contains(text), "\"" + text + "\"");
	}

	/**
	 * Answers the dialog showing <i>text</i>: types <i>input</i> (unless null) and presses <i>button</i>,
	 * after a moment as a user would (a modal dialog shown off the event thread and hidden before its
	 * show() blocks would keep that thread blocked).
	 */
	public static void answer(String text, String input, String button) {
		Dialog d = dialog(text);
		// Gives a modal show() time to block before the dialog is hidden.
		pause(200);
		if (input != null)
			onEdt(() -> first(d, TextField.class).setText(input));
		press(button(d, button));
		await(() -> !d.isShowing(), () -> "dialog " + text + " stays open");
	}

	static Button button(Container c, String label) {
		for (Component k : all(c))
			if (k instanceof Button && ((Button) k).getLabel().equalsIgnoreCase(label))
				return (Button) k;
		// fail throws; the return only satisfies the compiler.
		return fail("no button " + label + " in " + text(c));
	}

	static <T extends Component> T first(Container c, Class<T> type) {
		for (Component k : all(c))
			if (type.isInstance(k))
				return type.cast(k);
		return null;
	}

	static List<Component> all(Container c) {
		List<Component> list = new ArrayList<>();
		for (Component k : c.getComponents()) {
			list.add(k);
			if (k instanceof Container)
				list.addAll(all((Container) k));
		}
		return list;
	}

	/** The texts of the labels, buttons and text fields in <i>c</i>, each followed by | */
	static String text(Container c) {
		StringBuilder s = new StringBuilder();
		for (Component k : all(c))
			s.append(k instanceof Label ? ((Label) k).getText() + "|" : k instanceof Button ? ((Button) k).getLabel() + "|"
					: k instanceof TextComponent ? ((TextComponent) k).getText() + "|"
					: k instanceof WrapLabel ? ((WrapLabel) k).getText() + "|" : "");
		return s.toString();
	}

	static String showing() {
		StringBuilder s = new StringBuilder();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				s.append("[").append(w instanceof Dialog ? ((Dialog) w).getTitle() + ": " : "").append(text(w)).append("] ");
		return s.toString();
	}

	/** The text of the TextViewer that shows <i>expected</i>, which is then closed */
	static String viewer(String expected) {
		TextViewer v = window(TextViewer.class, t -> ((TextArea) t.getComponent(0)).getText().contains(expected),
				"TextViewer with " + expected);
		// Disposed first; the text area keeps its text afterwards.
		onEdt(v::dispose);
		return ((TextArea) v.getComponent(0)).getText();
	}

	/** Closes the page's window: the host stops and destroys the applet. */
	static void close(Frame frame) {
		// Dispatched on the event thread, so the close handlers have run when this returns.
		onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
	}

	/** Disposes the dialogs left showing */
	static void closeDialogs() {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					w.dispose();
		});
	}
}
