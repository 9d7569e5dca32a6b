/*
 * Drives a FileListPanel inside a ScrollContainer in a real Frame, and a FileList on its own, with
 * mouse presses, key calls and menu actions on the event thread. The listeners that show registers
 * record each action command and item event id in the two lists the assertions read. Each test
 * gets a fresh frame and tree from the field initializers.
 */
package unlimited.filelist;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The file tree and the classic list, shown in a frame, driven by the events a user makes. */
class FileListPanelTest {
	/**
	 * Each entry is a name, a size and a date joined by "<"; the tests expect the first selection
	 * at index 2 and selectAllFiles to take only the last four.
	 */
	static final String[] ENTRIES = { "?<0<0", "???../<0<0", "|docs/<0<2024-01-01", "|a.txt<12<2024-01-02",
			"|b.gif<7<2024-01-03", "|c.txt<3<2024-01-04" };

	Frame frame = new Frame();
	FileListPanel tree = new FileListPanel();
	List<String> commands = new ArrayList<>();
	List<Integer> itemEvents = new ArrayList<>();

	/**
	 * Maps each message key to itself, so any menu label or header text built from these keys
	 * reads as the key.
	 */
	static Properties messages() {
		Properties p = new Properties();
		for (String key : "POPUP.OPTIONS POPUP.DOWNLOAD POPUP.DOWNLOADAS POPUP.UPLOAD POPUP.UPLOADAS POPUP.OPEN POPUP.CHMOD POPUP.DELETE POPUP.RENAME POPUP.PROPERTIES POPUP.SELECTALL POPUP.REFRESH POPUP.DIRINFO POPUP.MAKEDIR POPUP.CHANGEDIR POPUP.SORT HEADER.FILENAME HEADER.SIZE HEADER.DATE".split(" "))
			p.setProperty(key, key);
		return p;
	}

	void show(boolean header) throws Exception {
		// All setup runs on the event thread and invokeAndWait returns only after it, so the rows
		// exist when a test goes on; the items are set last, after the frame is shown.
		EventQueue.invokeAndWait(() -> {
			ScrollContainer scroller = new ScrollContainer();
			scroller.add(tree);
			tree.setScroller(scroller);
			tree.setMessages(messages());
			tree.setSeparator("/");
			tree.setCaption("server");
			tree.setHeaderVisible(header);
			tree.setRightClickEnabled(true);
			tree.setUnixMode(true);
			tree.addActionListener(e -> commands.add(e.getActionCommand()));
			tree.addItemListener(e -> itemEvents.add(e.getID()));
			frame.add(scroller);
			frame.setSize(300, 300);
			frame.setVisible(true);
			tree.setItems(new Vector<>(Arrays.asList(ENTRIES)));
		});
	}

	@AfterEach
	void close() {
		frame.dispose();
	}

	void press(int row, int modifiers, int clicks) throws Exception {
		// Sends the press straight to the row at (2,2), bypassing the window system; clicks
		// becomes the event's click count.
		FileItem item = tree.getRow(row);
		EventQueue.invokeAndWait(() -> item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_PRESSED,
				0, modifiers, 2, 2, clicks, false)));
	}

	void key(int code) throws Exception {
		EventQueue.invokeAndWait(() -> {
			// Calls the panel's key handlers directly, a press then a release, instead of posting
			// events.
			tree.keyPressed(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
			tree.keyReleased(new KeyEvent(tree, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
		});
	}

	@Test
	void entriesBecomeIndentedRowsAndTheFirstRealEntryIsSelected() throws Exception {
		show(true);
		assertEquals(6, tree.items.size());
		assertEquals("docs/", tree.getItem(2));
		assertEquals("a.txt", tree.getItem(3));
		assertEquals(2, tree.getSelectedIndex());
		assertTrue(tree.getRow(3).getPreferredSize().width > tree.getRow(0).getPreferredSize().width - 20);
		assertEquals(6, tree.sizeItems.size());
	}

	@Test
	void clicksShiftAndControlSelect() throws Exception {
		show(false);
		press(3, InputEvent.BUTTON1_MASK, 1);
		assertEquals(new Vector<>(List.of("a.txt")), tree.getSelectedFiles());
		assertEquals(3, itemEvents.get(itemEvents.size() - 1));
		key(KeyEvent.VK_SHIFT);
		// The shift flag is set by hand around the press and cleared right after, so rows 3 to 5
		// are selected and later presses are plain.
		tree.shiftPressed = true;
		press(5, InputEvent.BUTTON1_MASK, 1);
		tree.shiftPressed = false;
		assertEquals(new Vector<>(List.of("a.txt", "b.gif", "c.txt")), tree.getSelectedFiles());
		assertEquals(3, tree.getSelectedCount());
		tree.ctrlPressed = true;
		// Control on a row that is already selected drops it, leaving rows 3 and 5.
		press(4, InputEvent.BUTTON1_MASK, 1);
		tree.ctrlPressed = false;
		assertEquals(new Vector<>(List.of("a.txt", "c.txt")), tree.getSelectedFiles());
		// A double click on the folder row fires one action whose command is empty.
		press(2, InputEvent.BUTTON1_MASK, 2);
		assertEquals("", commands.get(commands.size() - 1));
	}

	/** What no edition test presses: Up, Delete while the key is off (as Lite has it), the selection of a new folder by name */
	@Test
	void upMovesTheSelectionDeleteIsIgnoredWhileOffAndANamedEntryIsSelected() throws Exception {
		show(false);
		// Up from the first selected entry, index 2, moves the selection to index 1.
		key(KeyEvent.VK_UP);
		assertEquals(1, tree.getSelectedIndex());
		key(KeyEvent.VK_DELETE);
		assertEquals(List.of(), commands);
		tree.selectByName("b.gif");
		assertEquals(new Vector<>(List.of("b.gif")), tree.getSelectedFiles());
	}

	/** A key while no row is selected (a list of one entry), a click on a row after entries that are not shown */
	@Test
	void keysWithNoRowSelectedAndClicksAmongShownEntriesOnlySelect() throws Exception {
		show(false);
		// With one entry nothing is selected, yet Down then selects row 0.
		EventQueue.invokeAndWait(() -> tree.setItems(new Vector<>(List.of("?<0<0"))));
		assertEquals(-1, tree.getSelectedIndex());
		key(KeyEvent.VK_DOWN);
		assertEquals(0, tree.getSelectedIndex());
		tree.setShowAllEntries(false); // folders only
		EventQueue.invokeAndWait(() -> tree.setItems(new Vector<>(List.of("?<0<0", "???../<0<0", "|a.txt<12<2024-01-02",
				"|docs/<0<2024-01-01"))));
		// Folders only: a.txt gets no row, so row 2 is docs/.
		press(2, InputEvent.BUTTON1_MASK, 1);
		assertEquals(new Vector<>(List.of("docs/")), tree.getSelectedFiles());
	}

	/** A drag from the other pane over a folder marks it as the drop target, also when it was already selected */
	@Test
	void theFolderUnderADragIsTheDropTarget() throws Exception {
		show(false);
		press(2, InputEvent.BUTTON1_MASK, 1);
		tree.ctrlPressed = true;
		press(3, InputEvent.BUTTON1_MASK, 1);
		tree.ctrlPressed = false;
		assertEquals(3, tree.getSelectedIndex());
		java.awt.Point row = tree.getRow(2).getLocationOnScreen();
		// The point lies 5 pixels inside row 2 on screen, so row 2 becomes the selected index
		// although it was already selected.
		EventQueue.invokeAndWait(() -> tree.selectDropTarget(new java.awt.Point(row.x + 5, row.y + 5)));
		assertEquals(2, tree.getSelectedIndex());
	}

	@Test
	void rightClickMenuFiresTheCommands() throws Exception {
		show(false);
		press(3, InputEvent.BUTTON1_MASK, 1);
		FileItem item = tree.getRow(3);
		MouseEvent e = new MouseEvent(item, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 2, 2, 1, true);
		EventQueue.invokeAndWait(() -> tree.showPopupMenu(e));
		// Reads the private popups vector of Component by reflection to reach the menu the panel
		// attached to the row.
		Field popups = Component.class.getDeclaredField("popups");
		popups.setAccessible(true);
		PopupMenu menu = (PopupMenu) ((Vector<?>) popups.get(item)).get(0);
		List<String> offered = new ArrayList<>();
		collect(menu, offered);
		assertTrue(offered.containsAll(List.of("GET", "GETAS", "CHMOD", "DELETE", "RENAME", "PROPERTIES",
				"SELECTALL", "REFRESH", "DIRINFO", "MAKEDIR", "CHANGEDIR", "NAME", "SIZE", "DATE", "SITE")), offered.toString());
		assertFalse(offered.contains("PUT"));
		// Each command's item is looked up anew and sent an ActionEvent; the listener must record
		// both, in this order.
		for (String command : List.of("DELETE", "RENAME"))
			EventQueue.invokeAndWait(() -> find(menu, command).dispatchEvent(
					new ActionEvent(find(menu, command), ActionEvent.ACTION_PERFORMED, command)));
		assertEquals(List.of("DELETE", "RENAME"), commands);
	}

	/**
	 * Walks submenus depth first and gathers the action command of each leaf item.
	 */
	static void collect(Menu menu, List<String> into) {
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i) instanceof Menu)
				collect((Menu) menu.getItem(i), into);
			else
				into.add(menu.getItem(i).getActionCommand());
	}

	/**
	 * Depth-first search returning the first item, in a submenu or at this level, whose action
	 * command matches; null when none does.
	 */
	static MenuItem find(Menu menu, String command) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem m = menu.getItem(i);
			if (m instanceof Menu && find((Menu) m, command) != null)
				return find((Menu) m, command);
			if (command.equals(m.getActionCommand()))
				return m;
		}
		return null;
	}

	@Test
	void classicListSelectsFromItsEntries() throws Exception {
		FileList list = new FileList(10);
		EventQueue.invokeAndWait(() -> {
			frame.add(list);
			frame.setSize(300, 300);
			frame.setVisible(true);
			list.setItems(new Vector<>(Arrays.asList(ENTRIES)));
		});
		assertEquals("a.txt", list.getItem(3));
		// Selecting all takes the four real entries and skips the first two.
		list.selectAllFiles();
		assertEquals(4, list.getSelectedCount());
		assertEquals(new Vector<>(List.of("docs/", "a.txt", "b.gif", "c.txt")), list.getSelectedFiles());
	}
}
