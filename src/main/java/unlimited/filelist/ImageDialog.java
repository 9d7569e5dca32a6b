package unlimited.filelist;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import unlimited.model.FlagModel;

/**
 * A dialog showing an image and a message, optionally with a cancel button.
 */
public class ImageDialog extends Dialog
	implements ActionListener,
					   WindowListener
{

	/** Dialog size */
	private Dimension dialogSize;

	FlagModel job=null; // the job to cancel

	Button cancelButton=null;

	String message = "";

	Image image=null;

	Frame parent = null;

	boolean showCancel = false;

	String cancelLabel="";

	Label messageLabel = null;

	public ImageDialog(Frame parent, Image img, String title, String message)
	{
		// This form has no job and no cancel button, so cancel() is never triggered from the
		// dialog.
		this(null, parent, img, title, message, false,"");
	}

	/**
	 *  Creates an instance and displays it.
	 */
	public ImageDialog(FlagModel job, Frame parent, Image img, String title, String message, boolean showCancel, String cancelLabel)
	{
		// The dialog is non-modal, so the constructor returns after showing it and the caller can
		// go on working.
		super(parent,false);
		this.job=job;
		setTitle(title);
		this.message = message;
		this.parent = parent;
		this.image = img;
		this.showCancel = showCancel;
		this.cancelLabel = cancelLabel;
		// The layout is packed first, so getSize is known when the dialog is centred.
		buildLayout();
		addWindowListener(this);

		// center
		if (parent.getLocation().x != 0)
		{
			// Centres the dialog over the parent. For a 600 x 400 parent at 100,100 and a 200 x
			// 100 dialog, it lands at 300,250. A parent at x 0 counts as unplaced, and the dialog
			// is centred on the screen instead.
			setLocation(parent.getLocation().x + (parent.getSize().width/2 - this.getSize().width/2), parent.getLocation().y + (parent.getSize().height/2 - this.getSize().height/2));
		}
		else
			this.setLocation(parent.getToolkit().getScreenSize().width/2 - this.getSize().width/2,
							 parent.getToolkit().getScreenSize().height/2 - this.getSize().height/2);

		setVisible(true);
	}

	/**
	 *  Build layout
	 */
	public void buildLayout()
	{

		Container p = new Panel(new BorderLayout(20, 10));

		Panel mp = createImagePanel();

		// The empty labels around the content only add spacing on each side.
		p.add("North", new Label());


		if (!showCancel)
		{
			p.add("South", new Label());
		}
		else
		{
			// create buttons panel
			Container bp = new Panel(new FlowLayout(FlowLayout.CENTER));
			cancelButton= new Button(cancelLabel);
			cancelButton.setActionCommand("CANCEL");
			cancelButton.addActionListener(this);
			bp.add(cancelButton);

			p.add("South", bp);
		}

		p.add("East", new Label());
		p.add("West", new Label());

		p.add("Center", mp);
		this.add("Center", p);

		pack();
	}

	public Panel createImagePanel()
	{

		Panel mainPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 20, 0));

		// The canvas waits for the image to load, so the panel gets its real size.
		ImageCanvas img = new ImageCanvas(image);

		// Create Message text aria
		messageLabel = new Label(message);
		messageLabel.setForeground(Color.black);

		mainPanel.add(img);
		mainPanel.add(messageLabel);
		return mainPanel;
	}



	public void setMessage(String message)
	{
		messageLabel.setText(message);
		// Repacking lets the dialog grow to fit a longer message.
		pack();
	}


	/**
	 * Invoked when the user presses the cancel button
	 */
	public void actionPerformed(ActionEvent e)
	{
		// This compares references. It matches because the command is the same "CANCEL" literal
		// set in buildLayout.
		if (e.getActionCommand() == "CANCEL")
		{
			cancel();
			setVisible(false);
		}
	}

	/**
	 * Callback
	 */
	public void cancel()
	{
		// Requires a job. The four-argument constructor passes null.
		job.setCancelled(true);
	}

	/**
	 * Invoked when the window is activated.
	 */
	public void windowActivated(WindowEvent e)
	{
	}

	/**
	 * Invoked when a window has been closed.
	 */
	public void windowClosed(WindowEvent e)
	{
	}

	/**
	 * Invoked when the user attempts to close the window
	 * from the window's system menu.  If the program does not
	 * explicitly hide or dispose the window while processing
	 * this event, the window close operation will be cancelled.
	 */
	public void windowClosing(WindowEvent e)
	{
		// Closing only hides the dialog. It does not cancel the job.
		setVisible(false);
	}

	/**
	 * Invoked when a window is de-activated.
	 */
	public void windowDeactivated(WindowEvent e)
	{
	}

	/**
	 * Invoked when a window is de-iconified.
	 */
	public void windowDeiconified(WindowEvent e)
	{
	}

	/**
	 * Invoked when a window is iconified.
	 */
	public void windowIconified(WindowEvent e)
	{
	}

	/**
	 * Invoked the first time a window is made visible.
	 */
	public void windowOpened(WindowEvent e)
	{
	}

}
