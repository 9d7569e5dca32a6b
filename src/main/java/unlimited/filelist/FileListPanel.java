/*
 * Shows a list of file entries as rows of FileItem components and turns clicks, keys and drags on
 * those rows into selection changes and events for one outside listener per kind. setItems parses
 * each entry string of the form name<size<date, picks an icon from the name's markers and ending,
 * builds the rows (plus size and date cells when the header is visible), and replaces entries with
 * the entries actually shown, so a row's position, its FileItem index and its entry position
 * agree. Selection lives in the inner IntList together with selectedIndex, and the select,
 * deselect and range methods mark a row's name, size and date cells alike. Row events come back
 * through itemStateChanged, keyPressed and the mouse methods, which fire item events carrying a
 * row index or action events carrying command strings such as DELETE, DROP or those of the row
 * menu built in showPopupMenu. setScroller must be called before setItems, which uses the scroller
 * unconditionally.
 */
package unlimited.filelist;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Listens to its own rows and header labels through the listener interfaces it implements, then
 * republishes the result to at most one outside listener per kind, with the panel as event source.
 */
public class FileListPanel extends Panel
implements ItemListener, KeyListener, ActionListener, MouseListener, MouseMotionListener,ItemSelectable, Control
{
  /**
   * Most rows placed in one group panel; setItems starts a new group panel once the current group
   * holds this many.
   */
  int itemsPerColumn = 512;
  /**
   * Entry strings in the name<size<date form; after setItems it holds only the entries that got
   * rows, in row order, so an index into it is also a row index.
   */
  Vector entries = null;
  /**
   * Name cells in row order; getRow reads this, so setItems must have run before any select or
   * scroll call.
   */
  Vector items = null;
  /**
   * Size and date cells parallel to items, filled only while the header is visible; every method
   * that touches them checks headerVisible first.
   */
  Vector sizeItems = null;
  Vector dateItems = null;
  
  Image openFolderIcon;
  Image driveIcon = null;
  Image floppyIcon = null;
  Image specialIcon = null;
  Image folderIcon = null;
  Image upIcon = null;
  Image volumeIcon = null;
  Image fileIcon = null;
  Image linkIcon = null;
  Image jpegIcon = null;
  Image gifIcon = null;
  Image bmpIcon = null;
  Image audioIcon = null;
  Image desktopIcon = null;
  Image myDocsIcon = null;
  Image homeIcon = null;
  Image netHoodIcon = null;
    
  
  /**
   * Modifier state used by itemStateChanged for range and toggle selection; set by the Shift/Left
   * and Control/Alt/Right keys and by mouse presses, cleared on key release or after a drop.
   */
  boolean shiftPressed;
  boolean ctrlPressed;

      
  /**
   * Row of the latest selection step, -1 when none; it anchors Shift ranges and arrow-key moves,
   * and deselect and deselectAll leave it unchanged.
   */
  int selectedIndex = -1;
  /**
   * Path separator of the listed side; setItems uses it to recognize up entries and split root
   * names, and showPopupMenu uses it to tell directories and the parent entry from files.
   */
  String separator = "\\";
  
  /**
   * One slot per listener kind: each add method replaces the previous listener instead of keeping
   * a list.
   */
  transient ItemListener itemListener;
  transient KeyListener keyListener = null;
  transient ActionListener actionListener = null;
  transient MouseListener mouseListener = null;
  transient MouseMotionListener mouseMotionListener = null;
  /** The last row menu shown, taken off its row when the next one is */
  transient PopupMenu rowMenu = null;
  boolean newEventsOnly = false;

  /**
   * With this false, itemStateChanged ignores Shift and Ctrl and always selects just the clicked
   * row.
   */
  boolean multiSelect = true;
  /**
   * Viewport scrolled by setItems, scrollToItem and the arrow keys.
   */
  ScrollContainer scroller = null;
  
  boolean rightClickEnabled = false; 
  boolean keyDeleteEnabled = false;  
  boolean windowsMode = false;
  boolean unixMode = false;
  boolean uploadMode = false;
  boolean headerVisible = false;
  /**
   * The ...Allowed flags decide which entries showPopupMenu puts in the row menu; deleteAllowed
   * also gates the Delete key in keyReleased.
   */
  boolean deleteAllowed = true;
  boolean renameAllowed = true;
  boolean chmodAllowed = true;
  boolean downloadAllowed = true;
  boolean makeDirAllowed = true;
  boolean changeDirAllowed = true;
  boolean refreshAllowed = true;
  boolean sortMenuEnabled = true;
  boolean dirInfoAllowed = true;
                 
  Label nameHeader = null;
  Label sizeHeader = null;
  Label dateHeader = null;
	
  /**
   * Off by default, so the Open entries stay out of the row menu until setOpenAllowed(true).
   */
  private boolean openAllowed;
  /**
   * Drag state: mouseDragged sets dragging and notes its start time, mouseReleased clears it and
   * stores the screen drop point for getDropPoint.
   */
  private boolean dragging;
  private long dragStartTime = 0;
  private Point dropPoint;
  private boolean dropAllowed = true;
  
  /**
   * Indexes of selected rows in the order they were selected; getSelectedFiles reports names in
   * this order.
   */
  IntList selection = new IntList();
  /**
   * Labels of custom commands listed under the Custom Options submenu, one vector for file rows
   * and one for directory rows.
   */
  Vector fileOptions = new Vector();
  Vector dirOptions = new Vector();
  
  /**
   * Text shown on rows of entries marked with a single leading ?; set through setCaption.
   */
  String rootLabel = "";
  Properties messages;
  
  /**
   * When false, setItems gives rows only to directories and marked entries, leaving plain files
   * out of both the rows and entries.
   */
  private boolean showAllEntries = true;
    
  public FileListPanel() 
  {
    setBackground(Color.white);  
    // addKeyListener is overridden below to store rather than register, so this makes the panel
    // its own keyListener until an outside one replaces it.
    addKeyListener(this);
    setLayout(new ColumnLayout(1));
  }
  
  public FileListPanel(Vector entries) 
  {
    this();
    this.entries = entries;   
  } 

  /**
   * Each option becomes an item under Custom Options for file rows; repeated names are kept.
   */
  public void addFileOption(String optionName) 
  {
    fileOptions.addElement(optionName);  
  }  

  public void addDirOption(String optionName) 
  {
    dirOptions.addElement(optionName);  
  }  
  
  public void setScroller(ScrollContainer scroller) 
  {  
    this.scroller = scroller;
  }
 
  public void setRightClickEnabled(boolean rightClickEnabled) 
  {  
    this.rightClickEnabled = rightClickEnabled;
  }

  public void setKeyDeleteEnabled(boolean keyDeleteEnabled)
  {
  	this.keyDeleteEnabled = keyDeleteEnabled;
  }
    
  /**
   * Windows mode adds OPENWITH to the row menu and, together with upload mode, hides the menu for
   * the first three rows, adds the Explorer and command prompt entries and changes selectFirst's
   * fallback.
   */
  public void setWindowsMode(boolean windowsMode) 
  {  
    this.windowsMode = windowsMode;
  }

  /**
   * Upload mode swaps GET/GETAS for PUT/PUTAS, changes the custom command prefixes and drops
   * SHOWHIDDEN and SITE from the row menu.
   */
  public void setUploadMode(boolean uploadMode) 
  {  
    this.uploadMode = uploadMode;
  }
 
  /**
   * Used here only to add CHMOD to the row menu, when chmodAllowed is also set.
   */
  public void setUnixMode(boolean unixMode) 
  {  
    this.unixMode = unixMode;
  }
  
  public void setSeparator(String separator) 
  {  
    this.separator = separator;
  }
  
  public void setMultiSelect(boolean multiSelect) 
  {  
    this.multiSelect = multiSelect;
  }
  
  public void setFolderIcon(Image folderIcon) 
  {
    this.folderIcon = folderIcon;
  }
  
  /** The icon of a directory whose entries follow it */
  public void setFolderOpenIcon(Image openFolderIcon)
  {
    this.openFolderIcon = openFolderIcon;
  }

  /**
   * A directory counts as expanded when the next entry carries a longer prefix, that is, its
   * children follow it. Example: |docs/<0<d has prefix 1 and a following ||a.txt<5<d has prefix 2,
   * so docs gets the open folder icon. Always false without an open folder icon or for the last
   * entry. setItems calls it while entries still holds the full input, so the index refers to that
   * list.
   */
  boolean isExpanded(int index)
  {
    return openFolderIcon != null && index + 1 < entries.size()
      && getPrefixLength(entries.elementAt(index + 1).toString()) > getPrefixLength(entries.elementAt(index).toString());
  }

  public void setUpIcon(Image upIcon) 
  {
    this.upIcon = upIcon;
  } 

  public void setVolumeIcon(Image volumeIcon) 
  {
    this.volumeIcon = volumeIcon;
  } 

  public void setFileIcon(Image fileIcon) 
  {
    this.fileIcon = fileIcon;
  }
    
  public void setLinkIcon(Image linkIcon) 
  {
    this.linkIcon = linkIcon;
  }

  public void setJpegIcon(Image jpegIcon) 
  {
    this.jpegIcon = jpegIcon;
  }

  public void setGifIcon(Image gifIcon) 
  {
    this.gifIcon = gifIcon;
  }
  
  public void setBmpIcon(Image bmpIcon) 
  {
    this.bmpIcon = bmpIcon;
  }

  public void setDesktopIcon(Image desktopIcon) 
  {
    this.desktopIcon = desktopIcon;
  }

  public void setMyDocsIcon(Image myDocsIcon) 
  {
    this.myDocsIcon = myDocsIcon;
  }

  public void setNetHoodIcon(Image netHoodIcon) 
  {
    this.netHoodIcon = netHoodIcon;
  }

  public void setFloppyIcon(Image floppyIcon) 
  {
    this.floppyIcon = floppyIcon;
  }
	  
  public void setHomeIcon(Image homeIcon) 
  {
    this.homeIcon = homeIcon;
  }  
  
  public int getSelectedCount() 
  {
    return selection.size();
  }
  
  /**
   * Rebuilds every row from scratch: clears components and selection, groups rows into panels of
   * at most itemsPerColumn, and ends by selecting the first ordinary entry and scrolling to the
   * top. The panel is hidden while it is rebuilt.
   */
  public void setItems(Vector entries) 
  { 
    this.entries = entries;      
    
    items = new Vector();  
    sizeItems = new Vector();
    dateItems = new Vector();
     
    this.setVisible(false);
    
    removeAll();
    
    // Old row indexes mean nothing in the new list, so selection and the anchor are reset before
    // any row is made.
    selection.clear();
    selectedIndex = -1;
    
    int columnCount = 0;   
    Vector shown = new Vector();
    
    // The three header labels are made once and placed only in the first group; with sorting
    // enabled the panel listens to them so clicks fire the NAME, SIZE and DATE commands.
    if (headerVisible) 
    {
      nameHeader = new Label(messages.getProperty("HEADER.FILENAME"), Label.CENTER);
      nameHeader.setBackground(new Color(230,230,230));
      if (sortMenuEnabled)
        nameHeader.addMouseListener(this);
      
      sizeHeader = new Label(messages.getProperty("HEADER.SIZE"), Label.CENTER);
      sizeHeader.setBackground(new Color(230,230,230));
      if (sortMenuEnabled)
        sizeHeader.addMouseListener(this);
        
      dateHeader = new Label(messages.getProperty("HEADER.DATE"), Label.CENTER);      
      dateHeader.setBackground(new Color(230,230,230));
      if (sortMenuEnabled)
        dateHeader.addMouseListener(this);
    }
      
    // columnCount is the position in the input list, not a column count; it advances for every
    // entry, shown or not, while count counts rows placed in the current group.
    while (columnCount < entries.size()) 
    {
      Panel nameContainer = new Panel(new ColumnLayout(1));
      Panel sizeContainer = new Panel(new ColumnLayout(1));
      Panel dateContainer = new Panel(new ColumnLayout(1));
      
      Panel headerContainer = null;
      // With the header, a group lays name, size and date columns side by side; without it, the
      // group holds just the name column.
      if (headerVisible) 
      {
         headerContainer = new Panel(new FlowLayout(FlowLayout.LEFT,0,0));
         
         headerContainer.add(nameContainer);
         headerContainer.add(sizeContainer);
         headerContainer.add(dateContainer);

         // True only for the first group, since columnCount is still 0 only before any entry has
         // been read.
         if (columnCount == 0) 
         {
           nameContainer.add(nameHeader);    
           sizeContainer.add(sizeHeader);
           dateContainer.add(dateHeader);
                        
         }
      } 
      else 
      { 
        headerContainer = new Panel(new ColumnLayout(1));
        headerContainer.add(nameContainer);
      }
        
      add(headerContainer);
      int count = 0; 
          
      while (count < itemsPerColumn && columnCount < entries.size()) 
      {      
        // Each entry needs three <-separated parts; a missing part makes nextToken throw
        // NoSuchElementException, and because the tokenizer skips empty tokens an empty size also
        // counts as missing.
        String fileName = (String)entries.elementAt(columnCount);
        StringTokenizer st = new StringTokenizer(fileName,"<");
        
        fileName = st.nextToken();
        String fileSize = st.nextToken();
        String fileDate = st.nextToken();
        
        FileItem fileItem  = null;
        FileItem sizeItem  = null;
        FileItem dateItem  = null; 
        
        // The directory test looks at the whole raw name, markers and prefix included, before any
        // marker is stripped.
        boolean directory = fileName.endsWith("/") || fileName.endsWith("\\");
        boolean root = false;
        boolean home = false;
        boolean up = false;
        boolean special = false;
        boolean mydocs = false;
        boolean desktop = false;
        boolean nethood = false;
        
        // Markers at the start of the raw name decide the row kind, tested longest first so ???
        // and ?? are not taken for a single ?. Example: ???..\ ending in the separator becomes an
        // up row and ??C: a root row. A ??? name not ending in the separator falls to the ??
        // branch and keeps one ? after stripping.
        if (fileName.startsWith("???") && fileName.endsWith(separator))
        { 
          fileName = fileName.substring(3,fileName.length());
          up = true;
        }
        else if (fileName.startsWith("??"))
        {
          fileName = fileName.substring(2,fileName.length());
          root = true;
        } 
        else if (fileName.startsWith("?DESKTOP"))
        {
          fileName = fileName.substring(1,fileName.length());
          desktop = true;
        } 
        else if (fileName.startsWith("?HOME"))
        {
          fileName = fileName.substring(1,fileName.length());
          home = true;
        } 
        else if (fileName.startsWith("?MYDOCS"))
        {
          fileName = fileName.substring(1,fileName.length());
          mydocs = true;
        } 
        else if (fileName.startsWith("?NETHOOD"))
        {
          fileName = fileName.substring(1,fileName.length());
          nethood = true;
        } 
        else if (fileName.startsWith("?"))
        {
          fileName = fileName.substring(1,fileName.length());                  
          special = true;            
        } 
              
        // Location entries show a label from messages instead of their own name, so messages must
        // be set when such entries appear; the prefix still comes from the stripped name.
        if (desktop)
        {
          fileItem = new FileItem(messages.getProperty("LABEL.DESKTOP"), desktopIcon);  
          fileItem.setPrefixLength(getPrefixLength(fileName));
        } 
        else if (mydocs)
        {
          fileItem = new FileItem(messages.getProperty("LABEL.MYDOCS"), myDocsIcon);  
          fileItem.setPrefixLength(getPrefixLength(fileName));
        } 
        else if (home)
        { 
          fileItem = new FileItem(messages.getProperty("LABEL.HOME"), homeIcon);  
          fileItem.setPrefixLength(getPrefixLength(fileName));
        } 
        else if (nethood)
        {
          fileItem = new FileItem(messages.getProperty("LABEL.NETHOOD"), netHoodIcon);  
          fileItem.setPrefixLength(getPrefixLength(fileName));
        } 
        else if (special)
        {
          // Every other single-? entry shows the caption text with the special icon.
          fileItem = new FileItem(rootLabel, specialIcon);  
          fileItem.setPrefixLength(getPrefixLength(fileName));
        } 
        else if (root) 
        {
          // The prefix is taken before splitting; the label is the last separator-delimited token,
          // after its last |. Example with separator \: |C:\ has only the token |C:, giving label
          // C: and prefix 1. Only a:, in any letter case, gets the floppy icon.
          int prefixLength = getPrefixLength(fileName);
          StringTokenizer st2 = new StringTokenizer(fileName,separator);
          while (st2.hasMoreTokens()) 
            fileName = st2.nextToken();
        
          fileName = fileName.substring(fileName.lastIndexOf("|")+1,fileName.length());
          if (fileName.toLowerCase().equals("a:"))
            fileItem  = new FileItem(fileName, floppyIcon); 
          else
            fileItem  = new FileItem(fileName, driveIcon); 
          fileItem.setPrefixLength(prefixLength);             
        }  
        else if (up) 
        {
          // An up row shows the last token of the name split on the separator, so ..\ with
          // separator \ shows .., and keeps the prefix of the full name.
          int prefixLength = getPrefixLength(fileName);
          StringTokenizer st2 = new StringTokenizer(fileName,separator);
          while (st2.hasMoreTokens()) 
            fileName = st2.nextToken();
          
          fileItem  = new FileItem(fileName, upIcon);
          fileItem.setPrefixLength(prefixLength);             
        }
        else 
        {
          // Ordinary entries drop everything up to the last | from the label. Directories and
          // links (trailing * or %) also lose their last character, so docs/ shows as docs; image
          // and audio icons apply only when those icons were set, matched by lowercase extension,
          // and anything else gets the file icon.
          if (directory) 
            fileItem = new FileItem(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()-1), isExpanded(columnCount) ? openFolderIcon : folderIcon);
          else if (fileName.endsWith("*")) 
            fileItem = new FileItem(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()-1), linkIcon);
          else if (fileName.endsWith("%")) 
            fileItem = new FileItem(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()-1), linkIcon);
          else if (jpegIcon != null && 
                   (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg"))) 
            fileItem = new FileItem(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()), jpegIcon);
          else if (gifIcon != null && fileName.toLowerCase().endsWith(".gif")) 
            fileItem = new FileItem(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()), gifIcon);
          else if (bmpIcon != null && fileName.toLowerCase().endsWith(".bmp")) 
            fileItem = new FileItem(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()), bmpIcon);
          else if (audioIcon != null && (fileName.toLowerCase().endsWith(".mp3") || fileName.toLowerCase().endsWith(".wav"))) 
            fileItem = new FileItem(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()), audioIcon);
          else
            fileItem = new FileItem(fileName.substring(fileName.lastIndexOf("|")+1,fileName.length()), fileIcon);
            
          fileItem.setPrefixLength(getPrefixLength(fileName));
        }
        
        // Marked entries and directories always get a row; plain files get one only while
        // showAllEntries is true. A row's index is its position in shown, which becomes entries
        // below.
        if (directory || up || root || home || special || mydocs || desktop || nethood || showAllEntries) 
        {
          shown.addElement(entries.elementAt(columnCount));
          fileItem.setIndex(shown.size() - 1);
          fileItem.addItemListener(this);
          fileItem.addActionListener(this);
          fileItem.addKeyListener(this);
          fileItem.addMouseListener(this);
          fileItem.addMouseMotionListener(this);
          // An exception from adding the row to its column is caught and printed with the entry
          // position and the group's row count; the row is still recorded in items.
          try 
          {
            nameContainer.add(fileItem);
          } 
          catch (Exception e) 
          {
          	System.out.println(columnCount + " " + count);
          }
          
          items.addElement(fileItem);
          
          // Directories get a blank size cell. Size and date cells carry the same index and
          // listeners as the name cell but are not given the mouse-motion listener.
          if (headerVisible) 
          {
            if (directory)
              sizeItem = new FileItem("   ");
            else 
              sizeItem = new FileItem("   " + fileSize + "   ");
            sizeItem.setIndex(shown.size() - 1);
            sizeItem.addItemListener(this);
            sizeItem.addActionListener(this);
            sizeItem.addKeyListener(this);
            sizeItem.addMouseListener(this);
            sizeItem.setAlignment(Label.CENTER);
    
            sizeContainer.add(sizeItem);
            sizeItems.addElement(sizeItem);
            
            dateItem = new FileItem(fileDate);    
            dateItem.setIndex(shown.size() - 1);
            dateItem.addItemListener(this);
            dateItem.addActionListener(this);
            dateItem.addKeyListener(this);
            dateItem.addMouseListener(this);
            dateItem.setAlignment(Label.CENTER);
            
            dateContainer.add(dateItem);
            dateItems.addElement(dateItem);
          }
          count++;  
        }
      columnCount++;    
      }
    } 
    // From here on entries lists only shown entries, matching items index for index.
    this.entries = shown;
    // One scroll unit becomes a row's preferred height plus one pixel; with no rows the previous
    // unit is kept.
    if (items.size() > 0)
    {  
      FileItem view = getRow(0);
      scroller.getVAdjustable().setUnitIncrement(view.getPreferredSize().height + 1);
    }
    scroller.setScrollPosition(0,0);
    // selectFirst also fires an item event, so the outside item listener hears of the new list's
    // first selection before the panel is shown again.
    selectFirst();          
    scroller.validate();
    this.setVisible(true);
    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to rows-1,
   * including -1.
   */
  public FileItem getRow(int index) 
  {
    return (FileItem)items.elementAt(index);
  }

  public int getSelectedIndex() 
  {
    return selectedIndex;
  }
     
  /**
   * Highlights the directory under a screen point during a drag. The point is made relative to
   * this panel and the same coordinates are passed down three getComponentAt levels, group, column
   * and row. A directory other than the parent entry becomes the only selection unless already
   * selected; any other row clears the selection and leaves selectedIndex at -1, as does any
   * exception on the way, such as no row under the point or a component that is not a FileItem.
   */
  public void selectDropTarget(Point position) 
  {  
    try 
    {
      Point loc = this.getLocationOnScreen();
      int x = position.x - loc.x;
      int y = position.y - loc.y;
    
      FileItem ne = (FileItem)this.getComponentAt(x,y).getComponentAt(x,y).getComponentAt(x,y);
      int index = ne.getIndex();
      
      String label = getItem(index);
      
      if ((label.endsWith("/") || label.endsWith("\\")) && !label.startsWith(".."))
      {
        if (!ne.isSelected()) 
        {  
          deselectAll();
          selectedIndex = index;
          scrollToItem(index);
          select(index);
        } 
        else
          selectedIndex = index;
      } 
      else 
      {
        scrollToItem(index);
        deselectAll();
        selectedIndex = -1;
      }
    } 
    catch (Exception e3) 
    {
      deselectAll();
      selectedIndex = -1;
    }
  }

  /**
   * Compares against getItem, so the name is matched without prefix or ? markers, and only the
   * first equal entry is selected. With no match the selection ends up empty while selectedIndex
   * keeps its old value.
   */
  public void selectByName(String filename) 
  {  
    deselectAll();
    for (int i = 0; i < entries.size(); i++) 
    {
      String item = getItem(i);
      if (item.equals(filename)) 
      {
        select(i);
        scrollToItem(i);  
        break;
      }
    }  
  }  

  /**
   * Marks the row's name, size and date cells and records the row. There is no check for an
   * existing record, so selecting a row twice stores it twice.
   */
  public void select(int selection) 
  { 
    selectedIndex = selection;
	getRow(selection).setSelected(true);
    if (headerVisible) 
    {
      ((FileItem)sizeItems.elementAt(selection)).setSelected(true);      
      ((FileItem)dateItems.elementAt(selection)).setSelected(true);
    }  
    this.selection.push(selection);
  }

  /**
   * Scrolls only when the row lies partly outside the view; row positions come from getLocation,
   * relative to the row's parent panel. A row below the view puts the view top one row height
   * above the row, one pixel lower except for the last row; a row above the view puts the view top
   * at the row's top. Example: row at y 200, height 20, view top 0 and height 150: 220 > 150, so
   * the view moves to 200 - 20 + 1 = 181.
   */
  public void scrollToItem(int selection) 
  {
     FileItem item = getRow(selection);

     int xpos = scroller.getScrollPosition().x;
     int ypos = scroller.getScrollPosition().y;
     int ypos2 = item.getLocation().y;
     if (ypos2 + item.height > ypos + scroller.getSize().height)
     {
       if (selection == entries.size()-1)
         scroller.setScrollPosition(xpos,ypos2 - item.getSize().height);
       else
         scroller.setScrollPosition(xpos,ypos2 - item.getSize().height + 1);
     }
     else if (ypos2 < ypos) 
       scroller.setScrollPosition(xpos,ypos2);      
  }

  /**
   * Unmarks the row and drops its first record from the selection; selectedIndex is left as is.
   */
  public void deselect(int selection) 
  {  
    getRow(selection).setSelected(false);
    if (headerVisible) 
    {
      ((FileItem)sizeItems.elementAt(selection)).setSelected(false);
      ((FileItem)dateItems.elementAt(selection)).setSelected(false);
    }  
    this.selection.remove(selection);
  }
  
  /**
   * Does nothing for lists of zero or one entry. Otherwise it skips the leading ?-marked entries
   * and selects the first ordinary one, e.g. ???..\, ?DESKTOP, a.txt selects row 2. When every
   * entry is marked it falls back to the last row, or to row 0 in Windows upload mode when the
   * last entry is a ?? root. The result is capped at the last row, and an item event with that row
   * as id is fired.
   */
  public void selectFirst() 
  {
    if (entries.size() != 0 && entries.size() != 1) 
    {  
      int i = 0;
      while (i < entries.size() && entries.elementAt(i).toString().startsWith("?"))
        i++;
        
      if (i == entries.size()) 
        if (uploadMode && windowsMode && entries.elementAt(entries.size()-1).toString().startsWith("??"))
          i = 0; 
        else
          i--;    
        
      if (i >= items.size())
        i = items.size()-1;    
      
      select(i);
      fireItemEvent(new ItemEvent(this,i,this,ItemEvent.SELECTED));
    }
  }
  
  /**
   * Clears the selection, then selects from the first unmarked entry through the last row. When
   * every entry is marked, start passes end and nothing is selected, though selectRange still sets
   * selectedIndex to the last row.
   */
  public void selectAllFiles() 
  {
    deselectAll();
    if (entries.size() != 0 && entries.size() != 1) 
    {  
      int i = 0;
      while (i < entries.size() && entries.elementAt(i).toString().startsWith("?"))
        i++;
      selectRange(i,items.size() -1);
    }
  }
  
  /**
   * Adds rows start to end inclusive to the current selection without clearing it and makes end
   * the new selectedIndex. Needs start <= end + 1; start == end + 1 gives an empty range.
   */
  public void selectRange(int start, int end) 
  {
    int[] selected = new int[end - start + 1];
    selectedIndex = end;
    for (int i = start; i <= end; i++)
    {  
      getRow(i).setSelected(true);
      if (headerVisible)
      {
        ((FileItem)sizeItems.elementAt(i)).setSelected(true);
      
        ((FileItem)dateItems.elementAt(i)).setSelected(true);
      }
      selected[i - start] = i;
    }  
    selection.addAll(selected);
  }
  
  /**
   * Returns an entry's display name: the part before the first <, after its last |, with all
   * leading ? removed. Example: ||?HOME<0<d gives HOME and ???..\<0<d gives ..\.
   */
  public String getItem(int position) 
  {
    StringTokenizer st = new StringTokenizer((String)entries.elementAt(position),"<");
    String name = st.nextToken();
    if (name.indexOf("|") != -1)
      name = name.substring(name.lastIndexOf("|")+1,name.length());
    if (name.startsWith("?"))
    {
      while (name.startsWith("?") ) 
        name = name.substring(1);
      return name;
    } 
    else 
      return name;   
  }
  
  /**
   * Names of the selected rows in selection order, skipping row 0 whatever it holds and the names
   * DESKTOP, MYDOCS, HOME and a lone \. A row recorded twice is listed twice.
   */
  public Vector getSelectedFiles() 
  {
    Vector selectionItems = new Vector();
    int[] selected = selection.toArray();
    
    for (int i = 0; i < selected.length; i++) 
    {
      if (selected[i] != 0) 
      {
        String name = getItem(selected[i]);
        if (!name.equals("DESKTOP") && !name.equals("\\") && !name.equals("MYDOCS") && !name.equals("HOME"))
          selectionItems.addElement(name);
      }      
    }  
    return selectionItems;
  }

  /**
   * Names of all entries not starting with ?, in row order, regardless of selection.
   */
  public Vector getFileNames() 
  {
    Vector fileSet = new Vector();
    for (int i = 0; i < entries.size(); i++)
      if (!entries.elementAt(i).toString().startsWith("?"))
        fileSet.addElement(getItem(i));  
    return fileSet;
  }
  
  /**
   * Unmarks every recorded row, then empties the list; selectedIndex is kept, so arrow-key moves
   * continue from it.
   */
  public void deselectAll() 
  { 
    int[] selected = selection.toArray();
    for (int i = 0; i < selected.length; i++) 
    {  
      getRow(selected[i]).setSelected(false);
      if (headerVisible) 
      {
        ((FileItem)sizeItems.elementAt(selected[i])).setSelected(false);
        ((FileItem)dateItems.elementAt(selected[i])).setSelected(false);
      }  
    }   
    
    // Clear selection
    selection.clear();
  }

  /**
   * Every menu item and row action lands here and is refired with the panel as source, keeping the
   * command string and using id 0.
   */
  public void actionPerformed(ActionEvent e) 
  {
    fireActionEvent(new ActionEvent(this, 0, e.getActionCommand()));
  }
 
  public synchronized void addActionListener(ActionListener l) 
  {
    actionListener = l;
    newEventsOnly = true;
  }
  
  /**
   * Stores l and also adds it to each current row, so it reaches only rows that exist now; rows
   * made by a later setItems do not get it. It is not registered on the panel itself, and it needs
   * setItems to have run, since it walks entries and items.
   */
  public synchronized void addMouseListener(MouseListener l) 
  {
    mouseListener = l;
    for (int i = 0; i < entries.size(); i++)         
      getRow(i).addMouseListener(l);
  }

  public synchronized void addMouseMotionListener(MouseMotionListener l) 
  {
    mouseMotionListener = l;
    newEventsOnly = true;
  }
  
  public synchronized void addItemListener(ItemListener l) 
  {
    itemListener = l;
    newEventsOnly = true;
  }
  
  /**
   * Stores instead of registering with AWT, which is why the constructor's call leaves the panel
   * as its own keyListener.
   */
  public synchronized void addKeyListener(KeyListener l) 
  {
    keyListener = l;
    newEventsOnly = true;
  }
  
  public synchronized void removeItemListener(ItemListener l) 
  {
    itemListener = null;
  }
  
  /**
   * Always an empty array, whatever is selected; the selection is read through getSelectedFiles
   * and getSelectedIndex.
   */
  public Object[] getSelectedObjects() 
  {
    return new Object[0];
  }
  
  protected void fireActionEvent(ActionEvent e) 
  {
    if (actionListener != null) 
      actionListener.actionPerformed(e);
  }  
  
  protected void forwardMouseDragged(MouseEvent e) 
  {
    if (mouseMotionListener != null) 
      mouseMotionListener.mouseDragged(e);
  }  
  
  protected void forwardMouseMoved(MouseEvent e) 
  {
    if (mouseMotionListener != null) 
      mouseMotionListener.mouseMoved(e);
  }  
    
  /**
   * Every key event reaching the panel, pressed, released or typed, is handed to
   * keyListener.keyPressed, and the superclass processing is not run.
   */
  protected void processKeyEvent(KeyEvent e) 
  {
    if (keyListener != null) 
      keyListener.keyPressed(e);
  }   
  
  protected void fireItemEvent(ItemEvent e) 
  {
    if (itemListener != null) 
      itemListener.itemStateChanged(e);
  }  
  
  /**
   * The event id carries the row index. Shift selects the range between the anchor and that row,
   * and selectRange leaves selectedIndex at the larger end: anchor 3 and click 7, or anchor 7 and
   * click 3, both give rows 3 to 7 with selectedIndex 7. Ctrl toggles just the clicked row,
   * deciding by its current mark. Otherwise the row becomes the only selection. Each path ends by
   * firing SELECTED with selectedIndex.
   */
  public void itemStateChanged(ItemEvent e) 
  {
     FileItem item = (FileItem)e.getSource();

     // Shift Key
     if (shiftPressed && multiSelect) 
     {
       int start = selectedIndex;           
       int end = e.getID();

       deselectAll();
       if (end >= selectedIndex)
         selectRange(start,end);              
       else 
         selectRange(end,start);        
     } 
     // Ctrl Key
     else if (ctrlPressed && multiSelect)
     {
       selectedIndex = e.getID();
       if (!item.isSelected())
         select(selectedIndex);
       else 
         deselect(selectedIndex);
     } 
     // No Keys
     else 
     {
       deselectAll();
       selectedIndex = e.getID();
       select(selectedIndex);  
     }
     
     fireItemEvent(new ItemEvent(this,selectedIndex,this,ItemEvent.SELECTED));    
  } 

  /**
   * Handles Enter, arrows and letter jumps itself and repeats other keys, except Delete and
   * Backspace, to the outside key listener with the panel as source. The keyListener != this test
   * on that last branch matters because the constructor makes the panel its own keyListener, and
   * calling it there would re-enter this method with the same key without end.
   */
  public void keyPressed(KeyEvent e) 
  {
    // Row used only for its height in the scroll steps below; -1 falls back to row 0, so a call
    // with no rows at all throws here.
    FileItem item  = getRow(Math.max(selectedIndex, 0));
    
    // Left and Right set the same flags as Shift and Ctrl, so holding them changes how a click
    // selects.
    if (e.getKeyCode() == KeyEvent.VK_SHIFT || e.getKeyCode() == KeyEvent.VK_LEFT) 
       shiftPressed = true; 
    else 
    { 
      if ((e.getKeyCode() == KeyEvent.VK_CONTROL || e.getKeyCode() == KeyEvent.VK_ALT || e.getKeyCode() == KeyEvent.VK_RIGHT))
         ctrlPressed = true; 
    }
      
    if (e.getKeyCode() == KeyEvent.VK_ENTER) 
    {
      fireActionEvent(new ActionEvent(this, 0, ""));
    }
    else if (e.getKeyCode() == KeyEvent.VK_DOWN) 
    {    
      // Down scrolls one row height plus one pixel, or just the height when already on the last
      // row, whether or not the selection was visible. The selection then moves down one row and
      // stays on the last row at the end; -1 moves to row 0.
      if (scroller != null)
       if (selectedIndex == entries.size()-1)
         scroller.setScrollPosition(scroller.getScrollPosition().x,
                                    scroller.getScrollPosition().y + item.getSize().height);            
       else
         scroller.setScrollPosition(scroller.getScrollPosition().x,
                                    scroller.getScrollPosition().y + item.getSize().height + 1);            
         
      try 
      {
        deselectAll();
        if (selectedIndex < entries.size()-1)
          selectedIndex++;

        select(selectedIndex);
      } 
      catch (Exception e2) 
      { 
      }
      fireItemEvent(new ItemEvent(this,selectedIndex,this,ItemEvent.SELECTED));      
    }
    else if (e.getKeyCode() == KeyEvent.VK_UP) 
    {   
      // Up scrolls by a row height plus one pixel and moves the selection up one row, staying at
      // row 0.
      scroller.setScrollPosition(scroller.getScrollPosition().x,
                                 scroller.getScrollPosition().y - item.getSize().height - 1);      
      try 
      {      
        deselectAll(); 
        if (selectedIndex > 0)
          selectedIndex--;
          
        select(selectedIndex); 
      }      
      catch (Exception e2) 
      {
      }      
      fireItemEvent(new ItemEvent(this,selectedIndex,this,ItemEvent.SELECTED));      
    }   
    else if (e.getKeyCode() >= KeyEvent.VK_A && e.getKeyCode() <= KeyEvent.VK_Z) 
    { 
      // A letter jumps to the next entry whose display name, lowercased, starts with the typed
      // character, searching after the current row first and then wrapping from row 0 through the
      // current row. Example: current row 4 and key r check rows 5 to the end, then 0 to 4. No
      // item event is fired for this jump.
      char lookFor[] = { e.getKeyChar() };  
      String match = new String(lookFor);
      boolean found = false;
      int y = selectedIndex + 1;      
      while (y < entries.size()) 
      { 
        if (getItem(y).toLowerCase().startsWith(match)) 
        {
          deselectAll();
          scrollToItem(y);
          select(y);  
          found = true;
          break;
        }
        y++;
      }  
      y = 0;
      if (!found) 
      {
        while (y <= selectedIndex && y < entries.size()) 
        {
          if (getItem(y).toLowerCase().startsWith(match)) 
          {
            deselectAll();
            scrollToItem(y);
            select(y);  
            break;
          }  
          y++;
        }
      }
    }  
    // other keys (F5, say) go to the listener, as from the list itself
    else if (keyListener != this && keyListener != null
             && e.getKeyCode() != KeyEvent.VK_DELETE && e.getKeyCode() != KeyEvent.VK_BACK_SPACE)
      keyListener.keyPressed(new KeyEvent(this, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar()));
  }  

  /**
   * Clears the flags set in keyPressed. Delete and Backspace act on release, firing DELETE only
   * when both keyDeleteEnabled and deleteAllowed are true.
   */
  public void keyReleased(KeyEvent e) 
  {
    if (e.getKeyCode() == KeyEvent.VK_SHIFT || e.getKeyCode() == KeyEvent.VK_LEFT) 
       shiftPressed = false;
    
    if ((e.getKeyCode() == KeyEvent.VK_CONTROL || e.getKeyCode() == KeyEvent.VK_ALT || e.getKeyCode() == KeyEvent.VK_RIGHT)) 
       ctrlPressed = false;
       
    if ((e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) && keyDeleteEnabled && deleteAllowed) 
      fireActionEvent(new ActionEvent(this, 0, "DELETE"));
  }  

  public void keyTyped(KeyEvent e) 
  {
  }  

  /**
   * Builds the right-click menu for the selected row, attaches it to the clicked row and shows it
   * there. multiObjects counts names from getSelectedFiles, so row 0 and the location names do not
   * count toward it. Each item's action command reaches the outside action listener through
   * actionPerformed.
   */
  public void showPopupMenu(MouseEvent e) 
  {
    FileItem item = (FileItem)e.getSource();
    int xPos = e.getX();
    int yPos = e.getY();

    boolean multiObjects = getSelectedFiles().size() > 1;

    // No menu without a selection, nor for the first three rows in Windows upload mode.
    if (selectedIndex == -1 || (windowsMode && uploadMode && (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 2)))
       return;  

    PopupMenu popupMenu = new PopupMenu(messages.getProperty("POPUP.OPTIONS"));
    // A PopupMenu is added to the row it appears on, so the previous one is detached from its row
    // before the new one takes its place in rowMenu.
    if (rowMenu != null)
      rowMenu.getParent().remove(rowMenu);
    rowMenu = popupMenu;
    item.add(popupMenu);
      
    // fileDetail is the raw name part with prefix and markers kept; its ending tells the parent
    // entry (.. plus separator), directories (separator) and files apart below.
    String fileDetail = entries.elementAt(selectedIndex).toString();
    fileDetail = (String)new StringTokenizer(fileDetail,"<").nextToken();
      
    // The parent entry gets no transfer entries. In upload mode PUT appears, and PUTAS only for a
    // single file; otherwise GET appears, and GETAS for any non-directory even with several
    // selected. Both depend on downloadAllowed.
    if (!fileDetail.endsWith(".."+separator)) 
    {  
      if (uploadMode && downloadAllowed) 
      { 
        MenuItem downLoad3  = new MenuItem(messages.getProperty("POPUP.UPLOAD"));
        downLoad3.setActionCommand("PUT");
        downLoad3.addActionListener(this);
        popupMenu.add(downLoad3);        

        if (!fileDetail.endsWith(separator) && !multiObjects) 
        { 
          MenuItem downLoad3as  = new MenuItem(messages.getProperty("POPUP.UPLOADAS"));
          downLoad3as.setActionCommand("PUTAS");
          downLoad3as.addActionListener(this);
          popupMenu.add(downLoad3as);        
        }
      } 
      else if (downloadAllowed) 
      { 
        MenuItem downLoad  = new MenuItem(messages.getProperty("POPUP.DOWNLOAD"));
        downLoad.setActionCommand("GET");
        downLoad.addActionListener(this);
        popupMenu.add(downLoad);        

        if (!fileDetail.endsWith(separator)) 
        {        
          MenuItem downLoad2  = new MenuItem(messages.getProperty("POPUP.DOWNLOADAS"));
          downLoad2.setActionCommand("GETAS");
          downLoad2.addActionListener(this);
          popupMenu.add(downLoad2);        
        }
      }
    }
    
    // A single file gets OPEN when opening is allowed, plus OPENWITH in Windows mode; a single
    // directory gets EXPLORE, plus WINDOWSEXPLORE and COMMANDPROMPT in Windows upload mode.
    if (!multiObjects) 
    {        
      if (!fileDetail.endsWith(separator))
      {
        if (openAllowed) 
        { 
          MenuItem downLoad4  = new MenuItem(messages.getProperty("POPUP.OPEN"));
          downLoad4.setActionCommand("OPEN");
          downLoad4.addActionListener(this);
          popupMenu.add(downLoad4);   

          if (windowsMode) 
          { 
            MenuItem downLoad5  = new MenuItem(messages.getProperty("POPUP.OPENWITH"));
            downLoad5.setActionCommand("OPENWITH");
            downLoad5.addActionListener(this);
            popupMenu.add(downLoad5);        
          }
        }  
      } 
      else 
      {    
        MenuItem downLoad6  = new MenuItem(messages.getProperty("POPUP.EXPLORE"));
        downLoad6.setActionCommand("EXPLORE");
        downLoad6.addActionListener(this);
        popupMenu.add(downLoad6);        
        
        if (uploadMode && windowsMode)
        { 
          MenuItem downLoad7  = new MenuItem(messages.getProperty("POPUP.WINDOWSEXPLORER"));
          downLoad7.setActionCommand("WINDOWSEXPLORE");
          downLoad7.addActionListener(this);
          popupMenu.add(downLoad7);        

          MenuItem downLoad8  = new MenuItem(messages.getProperty("POPUP.COMMANDPROMPT"));
          downLoad8.setActionCommand("COMMANDPROMPT");
          downLoad8.addActionListener(this);
          popupMenu.add(downLoad8);        
        }
      }
    }
    
    // Chmod (Unix mode only), delete, rename and properties are left off for the parent entry;
    // rename and properties also need a single selection.
    if (!fileDetail.endsWith(".."+separator)) 
    {  
      if (unixMode && chmodAllowed) 
      {
        MenuItem chMod  = new MenuItem(messages.getProperty("POPUP.CHMOD"));
        chMod.setActionCommand("CHMOD");
        chMod.addActionListener(this);
        popupMenu.add(chMod);
      }  
      
      if (deleteAllowed) 
      {
        MenuItem deleteItem  = new MenuItem(messages.getProperty("POPUP.DELETE"));
        deleteItem.setActionCommand("DELETE");
        deleteItem.addActionListener(this);
        popupMenu.add(deleteItem);
      }  
      
      if (!multiObjects && renameAllowed) 
      {  
        MenuItem rename  = new MenuItem(messages.getProperty("POPUP.RENAME"));
        rename.setActionCommand("RENAME");
        rename.addActionListener(this);
        popupMenu.add(rename);
      }
      
      if (!multiObjects) 
      {
        MenuItem properties  = new MenuItem(messages.getProperty("POPUP.PROPERTIES"));
        properties.setActionCommand("PROPERTIES");
        properties.addActionListener(this);
        popupMenu.add(properties);   
      }
    }
    
    // Custom commands are sent as prefix|label, the prefix chosen by upload mode and by whether
    // the selection is a directory. Example: in upload mode a file option zip sends CUSTOMLF|zip.
    // The submenu is added only if it got items, so a directory row with only file options gets
    // none.
    if (!(fileOptions.size() == 0 && dirOptions.size() == 0)) 
    {    
      Menu fileOptionsMenu = new Menu("Custom Options");
      String prefix4 = (uploadMode) ? "CUSTOMLD" : "CUSTOMRD";
      String prefix3 = (uploadMode) ? "CUSTOMLF" : "CUSTOMRF";
      if (!fileDetail.endsWith(separator)) 
      {    
        for (int c5 = 0; c5 < fileOptions.size(); c5++) 
        {
          String option2 = fileOptions.elementAt(c5).toString();
          MenuItem fileOption2  = new MenuItem(option2);
          fileOption2.setActionCommand(prefix3 + "|" + option2); 
          fileOption2.addActionListener(this);
          fileOptionsMenu.add(fileOption2);          
        }  
      } 
      else
       for (int c6 = 0; c6 < dirOptions.size(); c6++) 
       {
          String option3 = dirOptions.elementAt(c6).toString();
          MenuItem fileOption3  = new MenuItem(option3);
          fileOption3.setActionCommand(prefix4 + "|" + option3); 
          fileOption3.addActionListener(this);
          fileOptionsMenu.add(fileOption3);          
      }
      if (fileOptionsMenu.getItemCount() != 0) 
        popupMenu.add(fileOptionsMenu);
    }
    // AWT shows a MenuItem labelled - as a separator line. Select all is always offered; the
    // entries after it depend on their flags.
    popupMenu.add(new MenuItem("-"));
    MenuItem selectAll  = new MenuItem(messages.getProperty("POPUP.SELECTALL"));
    selectAll.setActionCommand("SELECTALL");
    selectAll.addActionListener(this);
    popupMenu.add(selectAll);
    
    if (refreshAllowed) 
    {  
      MenuItem item2  = new MenuItem(messages.getProperty("POPUP.REFRESH"));
      item2.setActionCommand("REFRESH");
      item2.addActionListener(this);
      popupMenu.add(item2);
    }

    if (dirInfoAllowed) 
    {  
      MenuItem dirInfo  = new MenuItem(messages.getProperty("POPUP.DIRINFO"));
      dirInfo.setActionCommand("DIRINFO");
      dirInfo.addActionListener(this);
      popupMenu.add(dirInfo);
    }
    
    if (makeDirAllowed) 
    {  
      MenuItem item3  = new MenuItem(messages.getProperty("POPUP.MAKEDIR"));
      item3.setActionCommand("MAKEDIR");
      item3.addActionListener(this);
      popupMenu.add(item3);
    }
      
    if (changeDirAllowed) 
    {  
      MenuItem item4  = new MenuItem(messages.getProperty("POPUP.CHANGEDIR"));
      item4.setActionCommand("CHANGEDIR");
      item4.addActionListener(this);
      popupMenu.add(item4);
    }
    
    // The sort entries send NAME, SIZE, DATE and SORTEXTENSION, the first three matching the
    // header click commands.
    if (sortMenuEnabled) 
    {  
      Menu sortMenu = new Menu(messages.getProperty("POPUP.SORTBY"));
      
      MenuItem item5  = new MenuItem(messages.getProperty("POPUP.SORTNAME"));
      item5.setActionCommand("NAME");
      item5.addActionListener(this);
      sortMenu.add(item5);
    
      MenuItem item6  = new MenuItem(messages.getProperty("POPUP.SORTSIZE"));
      item6.setActionCommand("SIZE");
      item6.addActionListener(this);
      sortMenu.add(item6);
    
      MenuItem item7  = new MenuItem(messages.getProperty("POPUP.SORTDATE"));
      item7.setActionCommand("DATE");
      item7.addActionListener(this);
      sortMenu.add(item7);

      MenuItem item8  = new MenuItem(messages.getProperty("POPUP.SORTEXTENSION"));
      item8.setActionCommand("SORTEXTENSION");
      item8.addActionListener(this);
      sortMenu.add(item8);
      
      popupMenu.add(sortMenu);
    }
    
    if (!uploadMode) 
    {
      MenuItem item12  = new MenuItem(messages.getProperty("POPUP.SHOWHIDDEN"));
      item12.setActionCommand("SHOWHIDDEN");
      item12.addActionListener(this);
      popupMenu.add(item12);   
      
      MenuItem item13  = new MenuItem(messages.getProperty("POPUP.SITE"));
      item13.setActionCommand("SITE");
      item13.addActionListener(this);
      popupMenu.add(item13);  
    }
    
    showMenu(popupMenu, item, xPos, yPos);
  }

  /** Shows the popup menu at xPos, yPos of the row it was added to */
  protected void showMenu(PopupMenu popupMenu, Component item, int xPos, int yPos)
  {
    popupMenu.show(item, xPos, yPos);   
  }
    
  /**
   * Hover feedback for the header labels only: hand cursor and blue text, undone in mouseExited.
   * Rows receive the same calls and are ignored here.
   */
  public void mouseEntered(MouseEvent e)
  {
    if (e.getSource() == nameHeader) 
    {
      setCursor(new Cursor(Cursor.HAND_CURSOR));
      nameHeader.setForeground(Color.blue);
    }
    if (e.getSource() == sizeHeader) 
    {
	  setCursor(new Cursor(Cursor.HAND_CURSOR));
      sizeHeader.setForeground(Color.blue);
    }   
    if (e.getSource() == dateHeader) 
    {
      setCursor(new Cursor(Cursor.HAND_CURSOR));
      dateHeader.setForeground(Color.blue);
    }  
  }
  
  public void mouseExited(MouseEvent e)
  {
    if (e.getSource() == nameHeader) 
    {
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      nameHeader.setForeground(Color.black);
	}  
    if (e.getSource() == sizeHeader) 
    {
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      sizeHeader.setForeground(Color.black);
    }  
	if (e.getSource() == dateHeader) 
    {
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      dateHeader.setForeground(Color.black);
	}  
  }

  /**
   * A header click fires its sort command with the mouse event id as the action id. A right press
   * on a row, when enabled, first selects the row if it was not selected, then starts a
   * PopupMenuThread with the panel and event. The modifier test is an exact match, so a right
   * press with Ctrl or Shift held takes neither branch.
   */
  public void mousePressed(MouseEvent e)
  {   
    if (e.getSource() == nameHeader) 
    { 
       fireActionEvent(new ActionEvent(this,e.getID(),"NAME"));
    }
    else if (e.getSource() == sizeHeader) 
    { 
       fireActionEvent(new ActionEvent(this,e.getID(),"SIZE"));
    }
    else if (e.getSource() == dateHeader) 
    {       
       fireActionEvent(new ActionEvent(this,e.getID(),"DATE"));
    } 
    else if (rightClickEnabled && e.getModifiers() == InputEvent.BUTTON3_MASK) 
    {
      final FileItem item  = (FileItem)e.getSource();           
      if (!item.isSelected())
        itemStateChanged(new ItemEvent(item,item.getIndex(),item,ItemEvent.SELECTED));
      new PopupMenuThread(this, e).start();
    }

    // The flags are set after the branches above, so they affect later item events, and stay set
    // until a key release or a drop clears them.
    if (e.isControlDown())
         ctrlPressed = true;
          
    if (e.isShiftDown()) 
         shiftPressed = true;
  }

  /**
   * Ends a drag: unless the release is a plain right button, the screen drop point is stored for
   * getDropPoint, the drag and modifier flags are reset and DROP is fired. With drops disallowed
   * nothing happens and dragging stays set.
   */
  public void mouseReleased(MouseEvent e)
  {
    if (dragging && dropAllowed) 
    {
      if (e.getModifiers() != InputEvent.BUTTON3_MASK) 
      {
        setDropPoint(toScreenPoint(e));
        dragging = false;
        shiftPressed = false;
        ctrlPressed = false;
		        
        fireActionEvent(new ActionEvent(this,e.getID(),"DROP"));
      } 
    }
  } 

   /**
    * Adds the source's screen origin to the event point. If the screen location cannot be read,
    * for example because the source is not showing, the origin stays 0,0 and the point is returned
    * relative to the source.
    */
   Point toScreenPoint(MouseEvent e) 
   {  
     Point p = e.getPoint();		
	 Point s = new Point(0,0);
	 		
	 try 
	 {
       s = (((Component)e.getSource()).getLocationOnScreen());
	 } 
	 catch (Exception e3) 
	 {
	 }  
	 
	 return new Point(p.x + s.x,p.y + s.y);
   }
   
  /**
   * Forwards motion to the outside motion listener in screen coordinates with the panel as source.
   */
  public void mouseMoved(MouseEvent e)
  {
     forwardMouseMoved(new MouseEvent(this,e.getID(),e.getWhen(),e.getModifiers(),toScreenPoint(e).x,toScreenPoint(e).y,e.getClickCount(),e.isPopupTrigger()));
  } 
    
  /**
   * A plain right-button drag is ignored. The first drag event only starts the drag and its clock;
   * later ones are forwarded in screen coordinates once more than 50 ms have passed since it
   * started. Example: a drag starting at 1000 ms forwards an event at 1060 but not one at 1040.
   */
  public void mouseDragged(MouseEvent e)
  {
     if (e.getModifiers() != InputEvent.BUTTON3_MASK) 
     {
       if (!dragging)
       {
         dragStartTime = System.currentTimeMillis();
         dragging = true;        
       }
       else if (System.currentTimeMillis() - dragStartTime > 50) 
         forwardMouseDragged(new MouseEvent(this,e.getID(),e.getWhen(),e.getModifiers(),toScreenPoint(e).x,toScreenPoint(e).y,e.getClickCount(),e.isPopupTrigger()));
     }  
  } 
    
  public void mouseClicked(MouseEvent e)
  {
  }

  /**
   * Takes effect at the next setItems, which then builds the size and date cells; select and
   * deselect read the flag directly, so it should match how the current rows were built.
   */
  public void setHeaderVisible(boolean headerVisible) 
  {
    this.headerVisible = headerVisible;
  }

  public boolean isHeaderVisible() 
  {
    return headerVisible;
  }

  public boolean isChmodAllowed() 
  {
    return chmodAllowed;
  }

  public void setChmodAllowed(boolean chmodAllowed) 
  {
    this.chmodAllowed = chmodAllowed;
  }

  public boolean isDeleteAllowed() 
  {
    return deleteAllowed;
  }

  public void setDeleteAllowed(boolean deleteAllowed) 
  {
    this.deleteAllowed = deleteAllowed;
  }

  public boolean isRenameAllowed() 
  {
    return renameAllowed;
  }

  public void setRenameAllowed(boolean renameAllowed) 
  {
    this.renameAllowed = renameAllowed;
  }

  public boolean isDownloadAllowed() 
  {
    return downloadAllowed;
  }

  /**
   * Overrides Component.setFocusable without calling it: the argument is stored as
   * downloadAllowed, which gates the transfer entries of the row menu, and the panel's
   * focusability is not changed.
   */
  public void setFocusable(boolean downLoadAllowed) 
  {
    this.downloadAllowed = downLoadAllowed;
  }

  public void setOpenAllowed(boolean b)
  {
	this.openAllowed = b;
  }

  public boolean isOpenAllowed()
  {
	return openAllowed;
  }

  public void setDropPoint(Point p)
  {
	dropPoint = p;
  }

  public Point getDropPoint()
  {
	return dropPoint;
  }
  
  public void setDriveIcon(Image driveIcon) 
  {
    this.driveIcon = driveIcon;
  }

  public void setSpecialIcon(Image specialIcon) 
  {
    this.specialIcon = specialIcon;
  }

  /**
   * Length of the leading part up to and including the last |, 0 when the name has no |; passed to
   * setPrefixLength and compared in isExpanded. Example: ||a.txt gives 2.
   */
  int getPrefixLength(String filename) 
  {
    if (filename.indexOf("|") == -1)
      return 0;
    else
      return filename.substring(0,filename.lastIndexOf("|")+1).length();
  }

  public boolean isUnixMode() 
  { 
    return unixMode;
  }

  public void setDropAllowed(boolean dropAllowed) 
  {
    this.dropAllowed = dropAllowed;
  }

  public boolean isDropAllowed() 
  {
    return dropAllowed;
  }
  
  public void setSortMenuEnabled(boolean sortMenuEnabled) 
  {
    this.sortMenuEnabled = sortMenuEnabled;  
  }

  public boolean isSortMenuEnabled() 
  {
    return sortMenuEnabled;
  }
  
  /**
   * The caption appears on single-? rows from the next setItems on.
   */
  public void setCaption(String caption) 
  {
    this.rootLabel = caption;  
  }
  
  public String getCaption() 
  {
    return rootLabel;  
  }   
  
  /**
   * Source of every menu and header label, looked up by keys such as POPUP.DELETE and HEADER.SIZE;
   * needed before setItems when the header or location entries are shown, and before any row menu
   * is built.
   */
  public void setMessages(Properties messages) 
  {
    this.messages = messages;  
  }
  
  public Properties getMessages() 
  {
    return messages;  
  }  
  
  /**
   * Takes effect at the next setItems.
   */
  public void setShowAllEntries(boolean showAllEntries) 
  {
    this.showAllEntries = showAllEntries;  
  }
  
  public void setAudioIcon(Image audioIcon) 
  {
    this.audioIcon = audioIcon;
  }
   
  public boolean isRefreshAllowed() 
  { 
    return refreshAllowed;
  }
 
  public void setRefreshAllowed(boolean refreshAllowed) 
  {  
    this.refreshAllowed = refreshAllowed;
  }
  
  public boolean isMakeDirAllowed() 
  { 
    return makeDirAllowed;
  }
  
  public void setMakeDirAllowed(boolean makeDirAllowed) 
  {  
    this.makeDirAllowed = makeDirAllowed;
  }

  public boolean isDirInfoAllowed() 
  { 
    return dirInfoAllowed;
  }
  
  public void setDirInfoAllowed(boolean dirInfoAllowed) 
  {  
    this.dirInfoAllowed = dirInfoAllowed;
  }

  public boolean isChangeDirAllowed() 
  { 
    return changeDirAllowed;
  }
  
  public void setChangeDirAllowed(boolean changeDirAllowed) 
  {  
    this.changeDirAllowed = changeDirAllowed;
  }
  
  public boolean isKeyDeleteEnabled() 
  { 
	  return keyDeleteEnabled;
  }
  
  public boolean isRightClickEnabled() 
  { 
	  return rightClickEnabled;
  }  

  /**
   * Growable int array holding selected row indexes in insertion order. Every change builds a new
   * array, so an array already returned by toArray never changes afterwards.
   */
  class IntList 
{ 
  int[] values = new int[0];

  /**
   * Appends by copying into an array one longer. No duplicate check: a value pushed twice is held
   * twice, and remove takes out one copy per call.
   */
  public void push(int value) 
  {    
    int[] temp1 = new int[values.length+1];      
    System.arraycopy(values,0,temp1,0,values.length);      
    values = temp1; 
    temp1 = null; 
    values[values.length-1] = value;
  }      
    
  /**
   * Removes the first copy of value and closes the gap; a value not held leaves the list as it is.
   */
  public void remove(int value) 
  { 
    int max = values.length; 
    int location = -1; 
    for (int t = 0; t < max; t++) 
    { 
      if (values[t] == value) 
      { 
        location = t; 
        break; 
      } 
    } 
    if (location != -1) 
    { 
      // Example: values 4, 7, 9 and remove 7 give location 1 and offset1 1, leaving 4, 9.
      int offset1 = max-location-1; 
      int[] temp2 = new int[values.length-1]; 
      System.arraycopy(values,0,temp2,0,location); 
      System.arraycopy(values,location+1,temp2,location,offset1); 
      values = temp2; 
    } 
  } 
    
  public int size() 
  { 
    return values.length; 
  } 
    
  /**
   * Appends all of selected after the current values, keeping both orders.
   */
  public void addAll(int[] selected) 
  { 
    int offset = values.length; 
    int[] temp1 = new int[values.length + selected.length]; 
    System.arraycopy(values,0,temp1,0,values.length); 
    values = temp1; 
    temp1 = null; 
    System.arraycopy(selected,0,values,offset,selected.length);       
  } 
    
  public void clear() 
  { 
    values = new int[0]; 
  }  
    
  /**
   * Returns the backing array itself, not a copy.
   */
  public int[] toArray() 
  { 
    return values; 
  } 
} 
 

}
