/*
 * Shows a vector of encoded path entries as an indented AWT list and maps selections back to entry
 * names. setItems decodes each entry's leading "?" markers and "|" indentation into exactly one
 * display row, so after it runs, row i corresponds to element i of entries. getItem and
 * getSelectedFiles rely on that mapping and read names from entries rather than from the shown
 * text. Holding Ctrl or Alt switches the list to multiple selection, and a mouse press without
 * them switches it back to single selection. The permission and icon setters have empty bodies.
 */
package unlimited.filelist;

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

/**
 *  A list of file entries shown with indentation.
 */
public class FileList
    extends List
    implements KeyListener, MouseListener, Control
{

    // the following variables must keep track of the shift-key status
    private boolean shiftDown = false;

    /**
     * Set while Ctrl or Alt is held; mousePressed reads it to decide whether to drop back to
     * single selection.
     */
    private boolean ctrlOrAltDown = false;
    private int anchorIndex = -1;

    /**
     * Raw entry strings, one per row; null until setItems or the three-argument constructor
     * supplies them, and any method that reads entries throws a NullPointerException while it is
     * null.
     */
    Vector entries = null;

    /**
     * Text shown in place of entries marked with a single leading "?" that is not a known special
     * name.
     */
    String caption = "";

    /**
     * Used to recognise local-root entries and to split container paths; local roots themselves
     * are split on both slash characters regardless of this value.
     */
    String separator = "/";

    /**
     * Supplies the display text for desktop, my-documents and home rows, so it must be set through
     * setMessages before setItems meets such an entry.
     */
    Properties labels;

    private boolean showAllEntries = true;

    public FileList()
    {
        super();

        setMultipleMode(false);

        setFont(new Font("Courier", Font.PLAIN, 12));

        addKeyListener(this);

        addMouseListener(this);
    }

    public FileList(int rows)
    {

        super(rows);

        setMultipleMode(false);

        setFont(new Font("Courier", Font.PLAIN, 12));

        addKeyListener(this);

        addMouseListener(this);
    }

    public FileList(int rows, Vector entries)
    {

        super(rows);

        setMultipleMode(false);

        setFont(new Font("Courier", Font.PLAIN, 12));

        addKeyListener(this);

        addMouseListener(this);

        // Only stores the vector; no rows are added until setItems is called.
        this.entries = entries;
    }

    public void setMessages(Properties props)
    {
        labels = props;
    }

    public Properties getLabels()
    {
        return labels;
    }

    public void setSeparator(String separator)
    {
        this.separator = separator;
    }

    public int getSelectedCount()
    {
        int selected[] = getSelectedIndexes();
        return selected.length;
    }

    /**
     * Returns the name of entry n, without the markers before it
     */
    public String getItem(int n)
    {

        // Only the text before the first "<" counts as the entry; an empty entry or one made only
        // of "<" makes nextToken throw NoSuchElementException.
        String s =
            new StringTokenizer((String) entries.elementAt(n),
                                "<").nextToken();

        // Drops everything through the last "|" and then, below, through the last "?"; for example
        // "??||docs/<x" becomes "??||docs/" and then "docs/".
        if (s.indexOf("|") != -1)
        {
            s = s.substring(s.lastIndexOf("|") + 1,
                            s.length());
        }

        if (s.indexOf("?") != -1)
        {
            s = s.substring(s.lastIndexOf("?") + 1,
                            s.length());
        }

        return s;
    }

    public void deselectAll()
    {
        for (int i = 0; i < getItems().length; i++)
        {
            deselect(i);
        }
    }

    public void selectAllFiles()
    {

        // The list stays in multiple mode until a mouse press arrives while neither Ctrl nor Alt
        // is held.
        setMultipleMode(true);

        for (int i = 0; i < entries.size(); i++)
        {
            // Entries starting with "?" (special, container, local-root and caption rows) are
            // skipped, so only ordinary path entries get selected.
            if (!entries.elementAt(i).toString().startsWith("?"))
            {
                select(i);
            }
        }
    }

    public void selectByName(String path)
    {

        // select the first entry equal to path
        for (int i = 0; i < entries.size(); i++)
        {

            // Compares against the raw entry, markers and any "<" suffix included, so path must
            // match the stored string exactly; only the first match is selected.
            if (((String) entries.elementAt(i)).compareTo(path)
                 == 0)
            {
                select(i);

                break;
            }
        }
    }

    public void selectFirst()
    {
        select(0);
    }

    public void setItems(Vector items)
    {

        entries = items;

        // The list is hidden while rows are rebuilt; if decoding throws partway through, it stays
        // hidden with only the rows added so far.
        setVisible(false);

        removeAll();

        boolean endsWithSeparator;

        for (int i = 0; i < items.size(); i++)
        {

            String line = (String) items.elementAt(i);

            String entryStr = new StringTokenizer(line,
                                                  "<").nextToken();

            // Both slash characters are checked here, independent of the configured separator.
            if (entryStr.endsWith("/") || entryStr.endsWith("\\"))
            {
                endsWithSeparator = true;
            }
            else
            {
                endsWithSeparator = false;
            }

            String s = entryStr;
            boolean nonrecognized = false;
            boolean container = false;
            boolean localroot = false;
            boolean mydocs = false;
            boolean home = false;
            boolean desktop = false;

            // The order of tests matters: "???" must be tested before "??" and "??" before
            // "?DESKTOP". An entry such as "???foo" that does not end with the separator falls
            // into the container branch with s = "?foo".
            if (entryStr.startsWith("???") &&
                    entryStr.endsWith(separator))
            {
                s = entryStr.substring(3,
                                       entryStr.length());

                localroot = true;
            }
            else if (entryStr.startsWith("??"))
            {
                s = entryStr.substring(2,
                                       entryStr.length());

                container = true;
            }
            else if (entryStr.startsWith("?DESKTOP"))
            {
                s = entryStr.substring(1,
                                       entryStr.length());

                desktop = true;
            }
            else if (entryStr.startsWith("?HOME"))
            {
                s = entryStr.substring(1,
                                       entryStr.length());

                home = true;
            }
            else if (entryStr.startsWith("?MYDOCS"))
            {
                s = entryStr.substring(1,
                                       entryStr.length());

                mydocs = true;
            }
            else if (entryStr.startsWith("?"))
            {
                s = entryStr.substring(1,
                                       entryStr.length());

                nonrecognized = true;
            }

            if (desktop)
            {
                getIndentWidth(s);

                // The row shows only the label text, without indentation; if labels was never set
                // this throws a NullPointerException.
                s = labels.getProperty("LABEL.DESKTOP");

                addItem(s);
            }
            else if (mydocs)
            {
                getIndentWidth(s);

                s = labels.getProperty("LABEL.MYDOCS");

                addItem(s);
            }
            else if (home)
            {
                getIndentWidth(s);

                s = labels.getProperty("LABEL.HOME");

                addItem(s);
            }
            else if (nonrecognized)
            {

                // unrecognized entries show the caption text
                s = getCaption();

                addItem(s);
            }
            else if (container)
            {

                // Indentation comes from the "|" prefix and the name from the last
                // separator-delimited token; with separator "/", "??||a/b/c" gives s = "||a/b/c",
                // lev = 2 and the row "    |-c".
                int lev = getIndentWidth(s);

                StringTokenizer st =
                    new StringTokenizer(s,
                                        separator);

                while (st.hasMoreTokens())
                {
                    s = st.nextToken();
                }

                String deco = new String("|-");

                s = makeIndent(lev) + deco + s;

                addItem(s);

                continue;
            }
            else if (localroot)
            {
                // Splits on both slash characters; with separator "/", "???C:/" gives s = "C:/",
                // lev = 0, last token "C:" and the row "|-C:".
                int lev = getIndentWidth(s);

                StringTokenizer st =
                    new StringTokenizer(s,
                                        "\\/");

                while (st.hasMoreTokens())
                {
                    s = st.nextToken();
                }

                String deco = new String("|-");

                s = makeIndent(lev) + deco + s;

                addItem(s);
            }
            else
            {

                // Normal path
                int lev = getIndentWidth(s);

                // Both branches build the row the same way: the indent plus the text after the
                // last "|", so "||notes.txt" gives lev = 2 and "    notes.txt".
                if (endsWithSeparator)
                {
                    s = makeIndent(lev) + s.substring(s.lastIndexOf("|")
                            + 1);

                    addItem(s);
                }
                else
                {

                    // files
                    s = makeIndent(lev) + s.substring(s.lastIndexOf("|")
                            + 1);

                    addItem(s);
                }
            }
        }

        setVisible(true);
    }

    /**
     * Returns the names of the selected entries
     */
    public Vector getSelectedFiles()
    {

        // Indexes are list rows, which getItem resolves through entries rather than through the
        // displayed text.
        int[] indexes = getSelectedIndexes();

        Vector selected = new Vector(indexes.length);

        for (int i = 0; i < indexes.length; i++)
            selected.addElement(getItem(indexes[i]));

        return selected;
    }

    public void selectDropTarget(Point p)
    {

        // unsupported
    }

    public Point getDropPoint()
    {
        return null;
    }

    int getIndentWidth(String s)
    {

        // Entries without a "|" are not indented at all.
        if (s.indexOf("|") == -1)
            return 0;

        // Counts every character through the last "|", not only the bars, so "|a|b" gives 3.
        return s.substring(0,
                           s.lastIndexOf("|") + 1).length();
    }

    String makeIndent(int times)
    {

        // Two spaces per level; zero or a negative count yields an empty string.
        String out = "";

        for (int i = 0; i < times; i++)
        {
            out += "  ";
        }

        return out;
    }

    public void setChmodAllowed(boolean bl)
    {
    }

    public void setOpenAllowed(boolean bl)
    {
    }

    public void setDeleteAllowed(boolean bl)
    {
    }

    public void setRenameAllowed(boolean bl)
    {
    }

    public void setFocusAllowed(boolean bl)
    {
    }

    public void setMakeDirAllowed(boolean bl)
    {
    }

    public void setChangeDirAllowed(boolean bl)
    {
    }

    public void setRefreshAllowed(boolean bl)
    {
    }

    public void setSortMenuEnabled(boolean bl)
    {
    }

    public void setDirInfoAllowed(boolean bl)
    {
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {

        // A plain click (neither Ctrl nor Alt held) returns the list to single selection.
        if (ctrlOrAltDown == false)
        {
            setMultipleMode(false);
        }
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void keyPressed(KeyEvent e)
    {

        if (e.getKeyCode() == e.VK_SHIFT)
        {
            shiftDown = true;
        }
        else if (e.getKeyCode() == e.VK_CONTROL
                 || e.getKeyCode() == e.VK_ALT)
        {
            // Multiple mode is switched on at the key press, before the click that uses it
            // arrives.
            ctrlOrAltDown = true;

            setMultipleMode(true);
        }
    }

    public void keyReleased(KeyEvent e)
    {

        if (e.getKeyCode() == e.VK_SHIFT)
        {
            shiftDown = false;
        }

        if (e.getKeyCode() == e.VK_CONTROL
                || e.getKeyCode() == e.VK_ALT)
        {
            // Releasing the key only clears the flag; multiple mode stays on until the next mouse
            // press.
            ctrlOrAltDown = false;
        }
    }

    public void keyTyped(KeyEvent e)
    {
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setHeaderVisible(boolean b)
    {
    }

    public void setFolderIcon(Image ico)
    {
    }

    public void setFileIcon(Image ico)
    {
    }

    public void setUpIcon(Image img)
    {
    }

    public void setSpecialIcon(Image ico)
    {
    }

    public void setDriveIcon(Image ico)
    {
    }

    public void setDesktopIcon(Image ico)
    {
    }

    public void setMyDocsIcon(Image ico)
    {
    }

    public void setHomeIcon(Image ico)
    {
    }

    public void setFloppyIcon(Image ico)
    {
    }

    public void setDropAllowed(boolean b)
    {
    }

    public void setShowAllEntries(boolean b)
    {
        showAllEntries = b;
    }
}
