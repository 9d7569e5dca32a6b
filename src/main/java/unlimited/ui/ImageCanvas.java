/*
 * Canvas that draws one image stretched to its own size over a solid or cleared background, and
 * shows a tooltip popup while the mouse is over it. The image constructors block until the image
 * has loaded, so the canvas can be sized to match it. Mouse entry builds a PopupWindow for the tip
 * text and starts a PopupThread to show it. Mouse exit hides and drops that popup, and both paths
 * synchronize on the canvas.
 */
package unlimited.ui;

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

import unlimited.popup.PopupWindow;

public class ImageCanvas extends Canvas implements MouseListener 
	 {

	Image image;
	Color backgroundColor = null;
	ImageObserver observer = null;
	String tipText = null;
	boolean hovering = false;
	PopupWindow popup = null;

        private boolean hoverEnabled;

	/**
	 * Waits on a MediaTracker so getWidth and getHeight return the loaded size instead of -1; an
	 * interrupted wait is ignored.
	 */
	public ImageCanvas(Image image) {

		this.image = image;
		this.observer = this;
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image,0);
		try {
				tracker.waitForID(0);
		} catch (InterruptedException ie) {
		}
		this.setSize(this.image.getWidth(this),this.image.getHeight(this));
	  addMouseListener(this);
	}

	/**
	 * With no image, the canvas paints only its background at a fixed 100 by 100 size until
	 * setImage is called.
	 */
	public ImageCanvas() {

		this.observer = this;
		this.setSize(100,100);
	  addMouseListener(this);
	}

	public ImageCanvas(Image image, ImageObserver  i) {

		this.image = image;
		this.observer = i; 
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image,0);
		try {
				tracker.waitForID(0);
		} catch (InterruptedException ie) {
    }
		this.setSize(this.image.getWidth(i),this.image.getHeight(i));
	  addMouseListener(this);
  }

  public void paint(Graphics g) {

    if(this.backgroundColor != null) {
      this.setBackground(this.backgroundColor);
      this.setForeground(this.backgroundColor);
      g.fillRect(0, 0, this.getSize().width, this.getSize().height);
    }
    else g.clearRect(0,0,
         this.getSize().width,this.getSize().height);

    // The image is scaled to the current size, so a resized canvas stretches it.
    if(this.image != null)
			g.drawImage(this.image, 0, 0, this.getSize().width,
				this.getSize().height,this.observer);
	}

  public void setBackgroundColor(Color color) {

    this.backgroundColor = color;
    this.repaint();
  }

	public void setImage(Image image)  {

		this.image = image;
    this.repaint();
	}

  /**
   * Calls paint directly, skipping the default update's background clear; paint itself clears or
   * fills first.
   */
  public void update(Graphics g)  {

    this.paint(g);
  }

  public void setTipText(String tipText) {

    this.tipText = tipText;
  }

  /**
   * Returns the nearest Frame ancestor, or null when the canvas is not inside one.
   */
  public Frame getParentFrame() {

    Component c = getParent();
    while(c != null && !(c instanceof Frame)) {
      c = c.getParent();
    }
    return (Frame)c;
  }

  public void mouseEntered(MouseEvent e) {

      if(isHoverEnabled() == true)
         this.setCursor(new Cursor(Cursor.HAND_CURSOR));
    showPopup(e);
  }

  synchronized void showPopup(MouseEvent e) {

		hovering = true;

    // show the tip text in a popup window
    if((hovering)
        && this.tipText != null
        && !this.tipText.equals("")
        ) {
      // There is one popup per hover: it is placed at the point where the mouse entered and reused
      // until hidePopup discards it, so the next entry places a fresh one.
      if(this.popup == null) 
        this.popup = new PopupWindow(this.getParentFrame(),
          e,this.tipText);
      if(!this.popup.isVisible() && !this.popup.isShowing()) {
        // the popup is shown from a separate thread
        new PopupThread(this).start();
      }
    }

  }

  synchronized void hidePopup() {

		hovering = false;
    if(this.popup != null) {
      this.popup.setVisible(false);
      this.popup.hide();
      this.popup= null;
    }
  }

  public void mouseExited(MouseEvent e) {

      if(isHoverEnabled() == true)
         this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    hidePopup();
  }

  public void mousePressed(MouseEvent e) {

  }
  public void mouseReleased(MouseEvent e) {
  }

  public void mouseClicked(MouseEvent e) {

  }

    public void setHoverEnabled(boolean b) {
        this.hoverEnabled = b;
    } 

    public boolean isHoverEnabled() {
        return this.hoverEnabled;
    }


}
