package unlimited.filelist;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;

import unlimited.util.ui.TipWindow;

/**
 *  Like a JLabel without the SWING, but with a lot less functionality.
 */
public class ImageCanvas extends Canvas implements MouseListener {

	/** Image to paint */
	Image image;

	/** Background color */
	Color background=null;

	// The image observer
	ImageObserver imageObserver=null;

	private boolean tooltipEnabled;

	/** Text to show inside Tip */
	String tooltipText = null;

	/** Mouse is hovering over this item */
	boolean hovering = false;

	/** Tip window */
	TipWindow tooltip = null;

	/**
	 * Creates a canvas showing the given image, waiting until it is loaded
	 */
	public ImageCanvas( Image img)
	{
		// The image must be fully loaded before sizing, because getWidth and getHeight return -1
		// while it is still loading. An interrupt ends the wait early and leaves that case
		// possible.
		image = img;
		imageObserver = this;

		//make sure the image is loaded!
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(img, 0);
		try
		{
			mt.waitForID(0);
		}
		catch (InterruptedException ie)
		{
		}
		// The canvas starts at the image's own size. paint stretches the image to whatever size
		// the canvas has later.
		this.setSize(image.getWidth(this), image.getHeight(this));
		addMouseListener(this);
	}

	/**
	 * Creates an empty canvas of 100 by 100 pixels
	 */
	public ImageCanvas()
	{
		imageObserver = this;
		this.setSize(100,100);
		addMouseListener(this);
	}

	/**
	 * Creates a canvas showing the given image, drawn with the given observer
	 */
	public ImageCanvas(Image img, ImageObserver observer)
	{
		image = img;
		imageObserver = observer;

		//make sure the image is loaded!
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(img, 0);
		try
		{
			mt.waitForID(0);
		}
		catch (InterruptedException ie)
		{
		}
		this.setSize(image.getWidth(observer), image.getHeight(observer));
		addMouseListener(this);
	}

	/**
	* Renders the image to the graphics context
	*/
	public void paint(Graphics g)
	{
		// paint the background color
		if (background!=null){
			setBackground(background);
			setForeground(background);
			g.setColor(background);
			g.fillRect(0, 0, getSize().width, getSize().height);
		}
		else{
			// clearRect fills with the component's background colour, so the area is blank when no
			// colour has been set.
			g.clearRect(0, 0, getSize().width, getSize().height);
		}
		// draw the image
		if (image!=null){
			g.drawImage(image, 0, 0, getSize().width, getSize().height, imageObserver);
		}
	}

	/**
	* Sets the background color of the canvas panel
	*/
	public void setBackgroundColor(Color bg)
	{
		background = bg;
		repaint();
	}

	/**
	* Sets the image displayed on the canvas panel
	*/
	public void setImage(Image img)
	{
		image = img;
		repaint();
	}

	/**
	* Overides update to call paint()
	*/
	public void update(Graphics g)
	{
		// update normally clears the area before calling paint. Skipping that step is harmless
		// because paint covers the whole area itself.
		paint(g);
	}

	/**
	 * Tip text is displayed when the user leaves
	 * the mouse over the item for a bit of time
	 * and leaves it there.
	 */
	public void setTooltipText(String tip)
	{
		tooltipText = tip;
	}

	public Frame getParentFrame()
	{
		Component currParent = getParent();
		// Returns the first Frame among the ancestors, or null when the canvas is not inside one.
		while (currParent!=null && !(currParent instanceof Frame))
		{
			currParent = currParent.getParent();
		}
		return (Frame) currParent;
	}

	public void mouseEntered(MouseEvent e)
	{

		// The flag changes only the cursor. The tip still shows whenever tip text is set.
		if (isTooltipEnabled())
				setCursor(new Cursor(Cursor.HAND_CURSOR));

		showTooltip(e);

	}

	/**
	 * Marks the mouse as hovering and starts a thread showing the tip
	 */
	synchronized void showTooltip(final MouseEvent e)
	{
		hovering = true;

		if (hovering && (tooltipText != null) && !tooltipText.equals(""))
		{
			// One tip window is kept per hover and placed from the event that started the hover.
			// It is reused until hideTooltip drops it.
			if (tooltip == null)
				tooltip = new TipWindow(getParentFrame(), e, tooltipText);
			// A new thread is started only when the tip is not already on screen.
			if ((!tooltip.isVisible())&&(!tooltip.isShowing()))
			{
				new TipThread(this).start();
			}
		}
	}

	/**
	 * Clears the hovering state and closes the tip
	 */
	synchronized void hideTooltip()
	{

		hovering = false;

		if (tooltip != null)
		{
			tooltip.setVisible(false);
			tooltip.hide();
			// Dropping the window means the next hover builds a new one at the new mouse position.
			tooltip = null;
		}
	}


	public void mouseExited(MouseEvent e)
	{
		if (isTooltipEnabled())
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		hideTooltip();
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void setTooltipEnabled(boolean enabled)
	{
		tooltipEnabled = enabled;
	}

	public boolean isTooltipEnabled()
	{
		return tooltipEnabled;
	}

}
