package unlimited.filelist;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * One row of a file list: a text with an optional icon, indented by the
 * length of its tree prefix, that can be selected. A click tells the item
 * listeners (the event's id is the row's index), a double click tells the
 * action listeners.
 */
public class FileItem extends Canvas implements ItemSelectable
{
  /** Pixels of indent for each character of the tree prefix */
  static final int INDENT = 8;

  /**
   * Recomputed by every getPreferredSize call and never less than 18. FileListPanel.scrollToItem
   * reads it.
   */
  public int height = 18;

  String text;
  Image icon;
  boolean framed = false;
  int indent = 0;
  int index = -1;
  boolean selected = false;
  int alignment = Label.LEFT;

  /**
   * Built with AWTEventMulticaster, so several listeners can be added and each is called.
   */
  transient ItemListener itemListener = null;
  transient ActionListener actionListener = null;

  public FileItem(String text)
  {
    this(text, (Image)null);
  }

  public FileItem(String text, boolean framed)
  {
    this(text);
    this.framed = framed;
  }

  /**
   * Both other constructors end up here, so every row gets the mouse handler. A null icon means no
   * icon and no 20-pixel gap.
   */
  public FileItem(String text, Image icon)
  {
    this.text = text;
    this.icon = icon;
    setFont(new Font("Dialog", Font.PLAIN, 12));
    addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        // Focus goes to the row first, so key events that follow are delivered to it.
        requestFocus();
        // Only a press whose modifiers are exactly the right button is ignored here. A right click
        // with Shift or Ctrl still selects.
        if (e.getModifiers() == InputEvent.BUTTON3_MASK)
          return;
        // The second press of a double click goes only to the action listeners. The first press
        // has already told the item listeners. A third press selects again.
        if (e.getClickCount() == 2 && actionListener != null)
          actionListener.actionPerformed(new ActionEvent(FileItem.this, ActionEvent.ACTION_PERFORMED, ""));
        else if (itemListener != null)
          itemListener.itemStateChanged(new ItemEvent(FileItem.this, index, FileItem.this, ItemEvent.SELECTED));
      }
    });
  }

  /** Sets the length of the tree prefix */
  public void setPrefixLength(int prefixLength)
  {
    // For example, a prefix of 3 characters indents the row by 24 pixels.
    indent = prefixLength * INDENT;
  }

  /** Sets the row's index */
  public void setIndex(int index)
  {
    this.index = index;
  }

  /** Returns the row's index */
  public int getIndex()
  {
    return index;
  }

  /** Selects or deselects the row */
  public void setSelected(boolean selected)
  {
    this.selected = selected;
    repaint();
  }

  /** Returns whether the row is selected */
  public boolean isSelected()
  {
    return selected;
  }

  public synchronized void addActionListener(ActionListener l)
  {
    actionListener = AWTEventMulticaster.add(actionListener, l);
  }

  /** Sets the alignment of the text, as in java.awt.Label */
  public void setAlignment(int alignment)
  {
    this.alignment = alignment;
  }

  public synchronized void addItemListener(ItemListener l)
  {
    itemListener = AWTEventMulticaster.add(itemListener, l);
  }

  public synchronized void removeItemListener(ItemListener l)
  {
    itemListener = AWTEventMulticaster.remove(itemListener, l);
  }

  public Object[] getSelectedObjects()
  {
    // ItemSelectable allows null when nothing is selected.
    return selected ? new Object[] { text } : null;
  }

  public Dimension getPreferredSize()
  {
    FontMetrics fm = getFontMetrics(getFont());
    // The +2 leaves a pixel above and below the text. The 18-pixel floor also fits the 16-pixel
    // icon.
    height = Math.max(fm.getHeight() + 2, 18);
    // The width matches paint: indent, then 20 for the icon, then the text, plus 3 pixels of
    // padding on each side.
    return new Dimension(indent + (icon != null ? 20 : 0) + fm.stringWidth(text) + 6, height);
  }

  public Dimension getMinimumSize()
  {
    return getPreferredSize();
  }

  public void paint(Graphics g)
  {
    Dimension d = getSize();
    g.setColor(selected ? new Color(0, 0, 128) : getBackground());
    g.fillRect(0, 0, d.width, d.height);
    // With left alignment the text starts after the indent, the 3-pixel padding and the icon.
    // Center and right alignment below ignore the indent and icon.
    int x = indent + 3;
    if (icon != null)
    {
      // The icon is always scaled to 16 by 16 and centered vertically. The 20-pixel step leaves 4
      // pixels before the text.
      g.drawImage(icon, x, (d.height - 16) / 2, 16, 16, this);
      x += 20;
    }
    FontMetrics fm = g.getFontMetrics();
    if (alignment == Label.CENTER)
      x = (d.width - fm.stringWidth(text)) / 2;
    else if (alignment == Label.RIGHT)
      x = d.width - fm.stringWidth(text) - 3;
    g.setColor(selected ? Color.white : Color.black);
    // Baseline for vertically centered text. For a height of 18, ascent 12 and descent 3, it is
    // (18 + 12 - 3) / 2 = 13.
    g.drawString(text, x, (d.height + fm.getAscent() - fm.getDescent()) / 2);
    if (framed)
      g.drawRect(0, 0, d.width - 1, d.height - 1);
  }
}
