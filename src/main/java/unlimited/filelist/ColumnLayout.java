/*
 * Places a container's children in a grid where child i sits in column i % columns. Each column is
 * as wide as the widest preferred width in it, and each row as high as its tallest child. The
 * minimum size equals the preferred size, and only a single column is widened to fill the
 * container.
 */
package unlimited.filelist;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out components in rows of the given number of columns, each row
 * as high as its highest component, each column as wide as its widest one;
 * a single column is stretched to the width of the container.
 */
public class ColumnLayout implements LayoutManager
{
  int columns;

  public ColumnLayout(int columns)
  {
    this.columns = columns;
  }

  public void addLayoutComponent(String name, Component c)
  {
  }

  public void removeLayoutComponent(Component c)
  {
  }

  /**
   * Child i falls in column i % columns; with 3 columns, children 0, 3 and 6 all share widths[0].
   */
  int[] widths(Container parent)
  {
    int[] widths = new int[columns];
    for (int i = 0; i < parent.getComponentCount(); i++)
      widths[i % columns] = Math.max(widths[i % columns], parent.getComponent(i).getPreferredSize().width);
    return widths;
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    Insets in = parent.getInsets();
    int width = 0, height = 0, rowHeight = 0;
    int[] widths = widths(parent);
    for (int i = 0; i < columns; i++)
      width += widths[i];
    for (int i = 0; i < parent.getComponentCount(); i++)
    {
      rowHeight = Math.max(rowHeight, parent.getComponent(i).getPreferredSize().height);
      // A row closes at its last column or at the last child, so a short final row still adds its
      // height.
      if (i % columns == columns - 1 || i == parent.getComponentCount() - 1)
      {
        height += rowHeight;
        rowHeight = 0;
      }
    }
    return new Dimension(width + in.left + in.right, height + in.top + in.bottom);
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return preferredLayoutSize(parent);
  }

  public void layoutContainer(Container parent)
  {
    Insets in = parent.getInsets();
    int[] widths = widths(parent);
    // A lone column takes the container's inner width, or its widest child's width if that is
    // larger.
    if (columns == 1)
      widths[0] = Math.max(widths[0], parent.getSize().width - in.left - in.right);
    int x = in.left, y = in.top, rowHeight = 0;
    for (int i = 0; i < parent.getComponentCount(); i++)
    {
      Component c = parent.getComponent(i);
      int h = c.getPreferredSize().height;
      // Each child keeps its own preferred height, so it is not stretched to its row's height.
      c.setBounds(x, y, widths[i % columns], h);
      rowHeight = Math.max(rowHeight, h);
      x += widths[i % columns];
      if (i % columns == columns - 1)
      {
        x = in.left;
        y += rowHeight;
        rowHeight = 0;
      }
    }
  }
}
