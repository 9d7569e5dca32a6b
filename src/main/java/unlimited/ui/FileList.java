/*
 * Shows file entries in an AWT List, turning each raw entry string into one display row and
 * mapping selected rows back to file names. setFiles keeps the given vector and adds one row per
 * element, so row i matches element i; getFileName, getSelectedFiles, selectAllFiles and
 * selectByName rely on that. Leading '?' markers pick how an entry is drawn, '|' characters set
 * its indent, and text from the first '<' on is dropped. Key and mouse listeners switch between
 * single and multiple selection mode.
 */
package unlimited.ui;

import java.awt.Font;
import java.awt.Image;
import java.awt.List;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class FileList extends List implements KeyListener, MouseListener {
	private boolean shiftDown = false, ctrlDown = false;
	private int anchorIndex = -1;
	Vector files = null;
	String filter = "";
	String separator = "/";
	/**
	 * Supplies the LABEL.DESKTOP, LABEL.MYDOCS and LABEL.HOME texts; it must be set before
	 * setFiles meets one of those markers, or the lookup fails on null.
	 */
	Properties labels;
	private boolean multiSelect = true;

	public FileList() {
		super();
		setMultipleMode(false);
		// A monospaced font keeps the two-space indents of tree rows aligned.
		this.setFont(new Font("Courier", Font.PLAIN, 12));
		addKeyListener(this);
		addMouseListener(this);
	}

	public FileList(int numRows) {
		super(numRows);
		setMultipleMode(false);
		this.setFont(new Font("Courier", Font.PLAIN, 12));
		addKeyListener(this);
		addMouseListener(this);
	}

	public FileList(int numRows, Vector files) {
		super(numRows);
		setMultipleMode(false);
		this.setFont(new Font("Courier", Font.PLAIN, 12));
		addKeyListener(this);
		addMouseListener(this);
		this.files = files;
	}

	public void setLabels(Properties labels) {
		this.labels = labels;
	}

	public Properties getLabels() {
		return labels;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public int getSelectedCount() {
		return getSelectedIndexes().length;
	}

	/**
	 * Cuts the raw entry at its first '<', then keeps what follows the last '|' and then the last
	 * '?': "??||docs/<x" gives "docs/". An entry that is empty or made only of '<' has no token
	 * and throws NoSuchElementException.
	 */
	public String getFileName(int i) {
		String name = new StringTokenizer((String) files.elementAt(i), "<").nextToken();
		if (name.indexOf("|") != -1) {
			name = name.substring(name.lastIndexOf("|") + 1, name.length());
		}
		if (name.indexOf("?") != -1) {
			name = name.substring(name.lastIndexOf("?") + 1, name.length());
		}
		return name;
	}

	public void deselectAll() {
		for (int i = 0; i < getItems().length; i++) {
			deselect(i);
		}
	}

	public void selectAllFiles() {
		// Multiple mode is switched on first so each select adds to the selection; entries whose
		// raw string starts with '?' (markers, tree rows, the filter row) are skipped.
		setMultipleMode(true);
		for (int i = 0; i < this.files.size(); i++) {
			if (!files.elementAt(i).toString().startsWith("?"))
				select(i);
		}
	}

	public void selectByName(String name) {
		int i = 0;
		for (i = 0; i < this.files.size(); i++) {
			// Compares the full raw string, markers and '<' suffix included, and selects only the
			// first match.
			if (((String) files.elementAt(i)).compareTo(name) == 0) {
				select(i);
				break;
			}
		}
	}

	public void selectFirst() {
		select(0);
	}

	public void setFiles(Vector files) {
		this.files = files;
		// The list is hidden while its rows are removed and re-added, then shown again at the end.
		setVisible(false);
		removeAll();
		for (int i = 0; i < files.size(); i++) {
			String n = (String) files.elementAt(i);
			n = new StringTokenizer(n, "<").nextToken();
			boolean isDir = (n.endsWith("/") || n.endsWith("\\"));
			// A leading "?" marker tells how the entry is shown; "|" characters give its tree depth
			boolean filter = false;
			boolean tree = false;
			boolean userHome = false;
			boolean deepTree = false;
			boolean myDocs = false;
			boolean desktop = false;
			// A "???" entry counts as a deep tree row only if it ends with the separator;
			// otherwise it falls to the "??" branch with one '?' left in its text.
			if (n.startsWith("???") && n.endsWith(separator)) {
				deepTree = true;
				n = n.substring(3, n.length());
			}
			else if (n.startsWith("??")) {
				tree = true;
				n = n.substring(2, n.length());
			}
			else if(n.startsWith("?DESKTOP")) {
				desktop = true;
				n = n.substring(1, n.length());
			}
			else if (n.startsWith("?HOME")) {
				userHome = true;
				n = n.substring(1, n.length());
			}
			else if(n.startsWith("?MYDOCS")) {
				myDocs = true;
				n = n.substring(1, n.length());
			}
			else if (n.startsWith("?")) {
				filter = true;
				n = n.substring(1, n.length());
			}
			// Special folders show a label from the labels properties instead of their path.
			if (desktop) {
				getIndentLength(n);
				addItem(labels.getProperty("LABEL.DESKTOP"));				
			}
			else if (myDocs) {
				getIndentLength(n);
				addItem(labels.getProperty("LABEL.MYDOCS"));
			}
			else if (userHome) {
				getIndentLength(n);
				addItem(labels.getProperty("LABEL.HOME"));
			}
			else if (filter) {
				// The filter row shows the current filter text, not the entry's own text.
				addItem(getFilter());
			}
			else if (tree) {
				// Only the last path part is shown under its indent: "|home/user/" with separator
				// "/" has indent 1 and last token "user", giving "  |-user".
				int indentLength = getIndentLength(n);
				StringTokenizer t = new StringTokenizer(n, separator);
				while (t.hasMoreTokens()) {
					n = t.nextToken();
				}
				addItem(indent(indentLength) + "|-" + n);
			}
			else if (deepTree) {
				int indentLength = getIndentLength(n);
				// Splits on both backslash and slash, whatever the separator is.
				StringTokenizer t = new StringTokenizer(n, "\\/");
				while (t.hasMoreTokens()) {
					n = t.nextToken();
				}
				addItem(indent(indentLength) + "|-" + n);
			}
			else {
				// Plain entries keep everything after the last '|', so "||sub/" becomes four
				// spaces followed by "sub/".
				int indentLength = getIndentLength(n);
				if (n.endsWith("\\") || n.endsWith("/")) {
					addItem(indent(indentLength) + n.substring(n.lastIndexOf("|") + 1));
				}
				else {
					addItem(indent(indentLength) + n.substring(n.lastIndexOf("|") + 1));
				}
			}
		}
		setVisible(true);
	}

	public Vector getSelectedFiles() {
		int idxs[] = getSelectedIndexes();
		Vector v = new Vector(idxs.length);
		for (int i = 0; i < idxs.length; i++) {
			// Maps each selected row to a name through getFileName, which depends on row and
			// vector index matching.
			v.addElement(this.getFileName(idxs[i]));
		}
		return v;
	}

	public void handlePoint(Point screenPos) {

	}

	/**
	 * Returns the position just past the last '|', which is the count of characters up to and
	 * including it: "ab|c|d" gives 5, and no '|' gives 0.
	 */
	int getIndentLength(String dir) {
		if (dir.indexOf("|") == -1)
			return 0;
		dir = dir.substring(0, dir.lastIndexOf("|") + 1);
		return dir.length();
	}

	/**
	 * Two spaces per level, so level 3 gives six spaces.
	 */
	String indent(int i) {
		String s = "";
		for (int ii = 0; ii < i; ii++) {
			s += "  ";
		}
		return s;
	}

	public void setBusy(boolean busy) {

	}

	public void setReadOnly(boolean readOnly) {

	}

	public void setSortable(boolean sortable) {

	}

	public void setHidden(boolean hidden) {

	}

	public void setFocusEnabled(boolean focus) {

	}

	public java.awt.Point getOrigin() {
		return null;
	}

	public void mouseClicked(MouseEvent e) {

	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}

	public void mousePressed(MouseEvent e) {
		// A press without Ctrl or Alt held returns the list to single selection mode.
		if (!ctrlDown)
			setMultipleMode(false);
	}

	public void mouseReleased(MouseEvent e) {

	}

	public void keyPressed(KeyEvent e) {
		if ((e.getKeyCode() == e.VK_SHIFT)) {
			shiftDown = true;
		} else if (e.getKeyCode() == e.VK_CONTROL || e.getKeyCode() == e.VK_ALT) {
			// Ctrl and Alt both count as the multi-select key and switch multiple mode on;
			// releasing them clears only the flag, and the mode stays until the next plain mouse
			// press.
			ctrlDown = true;
			setMultipleMode(true);
		}
	}

	public void keyReleased(KeyEvent e) {
		if ((e.getKeyCode() == e.VK_SHIFT)) {
			shiftDown = false;
		}
		if (e.getKeyCode() == e.VK_CONTROL || e.getKeyCode() == e.VK_ALT) {
			ctrlDown = false;
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getFilter() {
		return this.filter;
	}

	public void setAutoScroll(boolean autoScroll) {

	}

	public void setIcon(Image icon) {

	}

	public void setSelectedIcon(Image icon) {

	}

	public void setHoverIcon(Image icon) {

	}

	public void setDisabledIcon(Image icon) {

	}

	public void setDropIcon(Image icon) {

	}

	public void setExpandedIcon(Image icon) {

	}

	public void setCollapsedIcon(Image icon) {

	}

	public void setLeafIcon(Image icon) {

	}

	public void setRootIcon(Image icon) {

	}

	public void setDirty(boolean dirty) {

	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;

	}

}
