package unlimited.util.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import unlimited.filelist.FileItem;

/**
 * A small window showing a message near the mouse position.
 */
public class TipWindow extends Window
{

	/** Horizontal offset of the tip from the mouse position */
	int offsetX=10;

	/** Vertical offset of the tip from the mouse position */
	int offsetY=5;

	/**
	 * Creates a window containing 'message'
	 */
	public TipWindow(Frame parent, MouseEvent e, String message)
	{
		super(parent);
		// Event coordinates are relative to the source component; adding its screen position gives
		// screen coordinates, e.g. component at (100,200), click at (30,40) puts the tip at
		// (140,245).
		Point p = ((Component) e.getSource()).getLocationOnScreen();
		Point origin = new Point(e.getPoint().x+p.x+offsetX,
								 e.getPoint().y+p.y+offsetY);
		Component c = new FileItem(message, true);
		c.setBackground(new Color(255, 255, 220));
		this.add(c);
		pack();
		this.setLocation(origin);
	}

	/**
	 * Shows the tip for a few seconds on a separate thread, then hides it
	 */
	public void showTemporarily()
	{
		new Thread()
			{
				public void run()
				{
					setVisible(true);
					show();
					try
					{
						// An interruption only shortens the wait; the tip is still hidden
						// afterwards.
						Thread.sleep(3000); // 3 seconds
					}
					catch(Exception e)
					{
					}
					hide();
					setVisible(false);
				}
			}.start();
	}
}
