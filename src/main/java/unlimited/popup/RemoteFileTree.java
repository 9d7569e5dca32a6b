package unlimited.popup;

import java.awt.Component;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import unlimited.filelist.FileListPanel;
import unlimited.filelist.ScrollContainer;

/**
 * The file tree of UnlimitedFXP's Swing layout (on the Mac): a file list that
 * sits in a JScrollPane and shows its popup menu through ShowMenuThread.
 */
public class RemoteFileTree extends FileListPanel {

	/** The menu shown last, which the tree keeps until the next one */
	PopupMenu menu;

	/**
	 * Takes the pane that shows the tree. The list's own scroll calls go to a
	 * scroll container that is never shown.
	 */
	public void setScrollPane(JScrollPane scrollPane) {
		// The visible scrolling is done by the JScrollPane. This container only absorbs the list's
		// own scroll calls.
		ScrollContainer unshown = new ScrollContainer();
		unshown.add(new Panel());
		setScroller(unshown);
	}

	/**
	 * Moves the menu from the row to the tree (a popup menu shows only at a
	 * component inside its parent) and shows it on a thread of its own.
	 */
	protected void showMenu(PopupMenu popupMenu, Component item, int xPos, int yPos) {
		// The point is converted from the row's coordinates into the tree's, because the menu is
		// shown relative to the tree.
		Point p = SwingUtilities.convertPoint(item, xPos, yPos, this);
		// A PopupMenu can have only one parent, so it leaves the row before being added here.
		item.remove(popupMenu);
		// Removing the previous menu keeps at most one menu on the tree.
		if (menu != null)
			remove(menu);
		menu = popupMenu;
		add(popupMenu);
		new ShowMenuThread(this, popupMenu, this, p.x, p.y).start();
	}
}
