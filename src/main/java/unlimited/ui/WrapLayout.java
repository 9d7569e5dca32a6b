package unlimited.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout whose preferred size is that of its rows wrapped in the width
 * of the container, so a bar of buttons grows in height instead of cutting
 * buttons off. With a gap it is a column: one component a row, at its own size.
 */
public class WrapLayout extends FlowLayout {
	/**
	 * Height of the last layout. A relayout is asked for only when it changes, so validating does
	 * not loop forever.
	 */
	private int laidOutHeight = -1;
	private boolean column = false;

	public WrapLayout() {
	}

	public WrapLayout(int gap) {
		super(FlowLayout.CENTER, gap, gap);
		column = true;
	}

	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	/* wraps the rows as FlowLayout.layoutContainer does */
	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Container sized = target;
			// Before the container is sized, the width of the nearest sized ancestor is used. With
			// none, everything goes in one row.
			while (sized.getWidth() == 0 && sized.getParent() != null)
				sized = sized.getParent();
			Insets insets = target.getInsets();
			int maxWidth = sized.getWidth() - insets.left - insets.right - getHgap() * 2;
			if (sized.getWidth() == 0)
				maxWidth = Integer.MAX_VALUE;
			// A limit of 0 puts every component after the first on a new row.
			if (column)
				maxWidth = 0;
			int width = 0;
			int height = 0;
			int rowWidth = 0;
			int rowHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				// The first component of a row is always placed, even when it is wider than the
				// limit.
				if (rowWidth > 0 && rowWidth + d.width > maxWidth) {
					width = Math.max(width, rowWidth);
					height += rowHeight + getVgap();
					rowWidth = 0;
					rowHeight = 0;
				}
				if (rowWidth > 0)
					rowWidth += getHgap();
				rowWidth += d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			return new Dimension(width + insets.left + insets.right + getHgap() * 2,
					height + insets.top + insets.bottom + getVgap() * 2);
		}
	}

	/* when the rows need another height than the container has, lay the window out again */
	public void layoutContainer(Container target) {
		// Column: each component at its preferred size, centred. Hidden ones get bounds but take
		// no room.
		if (column) {
			synchronized (target.getTreeLock()) {
				Insets insets = target.getInsets();
				int y = insets.top + getVgap();
				for (int i = 0; i < target.getComponentCount(); i++) {
					Component c = target.getComponent(i);
					Dimension d = c.getPreferredSize();
					c.setBounds((target.getWidth() - d.width) / 2, y, d.width, d.height);
					if (c.isVisible())
						y += d.height + getVgap();
				}
			}
			return;
		}
		super.layoutContainer(target);
		int height = preferredLayoutSize(target).height;
		if (height != laidOutHeight) {
			laidOutHeight = height;
			if (height != target.getHeight()) {
				target.invalidate();
				Container top = target;
				while (top.getParent() != null)
					top = top.getParent();
				// layoutContainer runs inside a validate, so the top window is validated again
				// later on the event thread.
				EventQueue.invokeLater(top::validate);
			}
		}
	}
}
