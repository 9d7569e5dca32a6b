/*
 * Shows small blocking AWT dialogs (confirm, yes/no/all, text input, choice and message) and
 * returns the user's answer to the caller. Each static show method creates a fresh Dialogs
 * instance and calls one private builder. The instance owns its buttons and pressed flags. The
 * builder lays out a Dialog, registers the instance as window listener, centers the dialog and
 * shows it. Button and Enter events come back to actionPerformed, which sets the matching flag and
 * disposes the dialog. Once setVisible returns, the builder reads the flags to form its result.
 */
package unlimited.ui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;
import unlimited.ftp.FtpAppletBase;

/**
 * Serves as both the action listener for its own buttons and text field and the window listener
 * for the dialog it builds; the static methods use each instance for a single dialog, so every
 * flag starts false.
 */
public class Dialogs implements ActionListener, WindowListener {
	/**
	 * Answer codes returned by the yes/no/all methods.
	 */
	public static int YES = 0;
	public static int NO = 1;
	public static int YES_TO_ALL = 2;
	public static int NO_TO_ALL = 3;

	TextField inputField = new TextField(25);
	Button okButton = new Button("Ok");
	/**
	 * Set by Ok or by Enter in the input field; stays false when Cancel or the window close ends
	 * the dialog.
	 */
	boolean okPressed = false;
	Button cancelButton = new Button("Cancel");

	Button yesButton = new Button("Yes");
	boolean yesPressed = false;
	Button noButton = new Button("No");
	boolean noPressed = false;
	Button yesToAllButton = new Button("Yes to All");
	boolean yesToAllPressed = false;
	Button noToAllButton = new Button("No to All");
	boolean noToAllPressed = false;

	/**
	 * Registers this object on every button and on the text field; pressing Enter in a TextField
	 * fires an action event too.
	 */
	public Dialogs() {
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		yesButton.addActionListener(this);
		noButton.addActionListener(this);
		yesToAllButton.addActionListener(this);
		noToAllButton.addActionListener(this);
		inputField.addActionListener(this);
	}

	/**
	 * Each branch compares the event source with one component. A button sits in a Panel that sits
	 * in the Dialog, so calling getParent twice reaches the dialog to dispose, which lets the
	 * builder's blocked setVisible call return. Enter in the input field counts as Ok and disposes
	 * through the Ok button's parents, which relies on the Ok button being in the same dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == cancelButton)
			((Dialog) cancelButton.getParent().getParent()).dispose();
		if (e.getSource() == okButton) {
			okPressed = true;
			((Dialog) okButton.getParent().getParent()).dispose();
		}
		if (e.getSource() == yesButton) {
			yesPressed = true;
			((Dialog) yesButton.getParent().getParent()).dispose();
		}
		if (e.getSource() == noButton) {
			noPressed = true;
			((Dialog) noButton.getParent().getParent()).dispose();
		}
		if (e.getSource() == yesToAllButton) {
			yesToAllPressed = true;
			((Dialog) yesToAllButton.getParent().getParent()).dispose();
		}
		if (e.getSource() == noToAllButton) {
			noToAllPressed = true;
			((Dialog) noToAllButton.getParent().getParent()).dispose();
		}
		if (e.getSource() == inputField) {
			okPressed = true;
			((Dialog) okButton.getParent().getParent()).dispose();
		}
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Closing the window disposes it without setting any flag, so confirm returns false, input
	 * returns null and yes/no/all falls through to NO_TO_ALL.
	 */
	public void windowClosing(WindowEvent e) {
		e.getWindow().dispose();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public static boolean showConfirm(Frame parent, String title, String msg, boolean modal) {
		return new Dialogs().buildConfirmDialog(parent, title, msg, modal);
	}

	public static boolean showConfirm(FtpAppletBase client, String title, String msg) {
		return new Dialogs().buildConfirmDialogForClient(client, title, msg);
	}

	/**
	 * Opens the four-button dialog and returns YES, NO, YES_TO_ALL or NO_TO_ALL.
	 */
	public static int showYesNoAll(Frame parent, String title, String msg, boolean modal) {
		return new Dialogs().buildYesNoAll(parent, title, msg, modal);
	}

	public static int showYesNoAll(FtpAppletBase client, String title, String msg) {
		return new Dialogs().buildYesNoAllForClient(client, title, msg);
	}

	public static int showYesNoAllFrame(Frame parent, String title, String msg, boolean modal) {
		return new Dialogs().buildYesNoAllFrame(parent, title, msg, modal);
	}

	public static int showYesNoAllClient(FtpAppletBase client, String title, String msg) {
		return new Dialogs().buildYesNoAllClient(client, title, msg);
	}

	/**
	 * Same as showInputWithValue with an empty starting text.
	 */
	public static String showInput(Frame parent, String title, String msg, boolean isPassword, boolean modal) {
		return showInputWithValue(parent, title, msg, "", isPassword, modal);
	}

	/**
	 * Opens a text dialog prefilled with value and returns the entered text, or null when it is
	 * not confirmed.
	 */
	public static String showInputWithValue(Frame parent, String title, String msg, String value, boolean isPassword,
			boolean modal) {
		return new Dialogs().buildInput(parent, title, msg, value, isPassword, modal);
	}

	public static String showChoice(Frame parent, String title, Vector choices, boolean modal) {
		return new Dialogs().buildChoice(parent, title, choices, modal);
	}

	public static String showInput(FtpAppletBase applet, String title, String msg, boolean isPassword) {
		return showInputWithValue(applet, title, msg, "", isPassword);
	}

	public static String showInputWithValue(FtpAppletBase applet, String title, String msg, String value,
			boolean isPassword) {
		return new Dialogs().buildInputForClient(applet, title, msg, value, isPassword);
	}

	public static boolean showOkCancel(Frame parent, String title, String msg, boolean modal) {
		return new Dialogs().buildMessage(parent, title, msg, modal);
	}

	public static boolean showOkCancel(FtpAppletBase client, String title, String msg) {
		return new Dialogs().buildMessageForClient(client, title, msg);
	}

	private boolean buildConfirmDialog(Frame parent, String title, String msg, boolean modal) {
		// The dialog is created modal, so setVisible below blocks until actionPerformed or
		// windowClosing disposes it; okPressed is read only after that.
		Dialog dialog = new Dialog(parent, title, true);
		// Two grid rows: the message label above, the button panel below.
		dialog.setLayout(new GridLayout(2, 1, 10, 10));
		dialog.addWindowListener(this);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		dialog.add(new Label(msg, Label.CENTER));
		buttons.add(okButton);
		buttons.add(cancelButton);
		dialog.add(buttons);
		// pack fixes the dialog size, which the centering arithmetic below needs.
		dialog.pack();
		// A parent at x 0 gets the dialog centered on the screen: with a 1280-pixel screen and a
		// 300-pixel dialog, x is 640 - 150 = 490. Otherwise it is centered over the parent: a
		// parent at x 100 and 800 wide gives 100 + (400 - 150) = 350.
		if (parent.getLocation().x == 0) {
			dialog.setLocation(parent.getToolkit().getScreenSize().width / 2 - dialog.getSize().width / 2, parent
					.getToolkit().getScreenSize().height
					/ 2 - dialog.getSize().height / 2);
		} else {
			dialog.setLocation(parent.getLocation().x + (parent.getSize().width / 2 - dialog.getSize().width / 2),
					parent.getLocation().y + (parent.getSize().height / 2 - dialog.getSize().height / 2));
		}
		dialog.setVisible(true);
		if (this.okPressed)
			return true;
		else
			return false;
	}

	private boolean buildConfirmDialogForClient(FtpAppletBase client, String title, String msg) {
		// Owned by the client's owner frame and modal, so the call blocks until the dialog is
		// disposed.
		Dialog dialog = new Dialog(client.getOwnerFrame(), title, true);
		dialog.setLayout(new GridLayout(2, 1, 10, 10));
		dialog.addWindowListener(this);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		dialog.add(new Label(msg, Label.CENTER));
		// Button labels come from the client's messages under DIALOG.OK and DIALOG.CANCEL,
		// replacing the default English labels.
		okButton.setLabel(client.getMessages().getProperty("DIALOG.OK"));
		cancelButton.setLabel(client.getMessages().getProperty("DIALOG.CANCEL"));
		buttons.add(okButton);
		buttons.add(cancelButton);
		dialog.add(buttons);
		dialog.pack();
		int w = 0;
		int h = 0;
		// Client dialogs are centered on the screen, not over the owner frame.
		dialog.setLocation(client.getToolkit().getScreenSize().width / 2 - dialog.getSize().width / 2, client
				.getToolkit().getScreenSize().height
				/ 2 - dialog.getSize().height / 2);
		dialog.setVisible(true);
		if (this.okPressed)
			return true;
		else
			return false;
	}

	/**
	 * Delegates to the static showYesNoAll, which builds on yet another fresh instance, so the
	 * result matches showYesNoAll with the same arguments.
	 */
	private int buildYesNoAllFrame(Frame parent, String title, String msg, boolean modal) {
		return showYesNoAll(parent, title, msg, modal);
	}

	private int buildYesNoAllClient(FtpAppletBase client, String title, String msg) {
		return showYesNoAll(client, title, msg);
	}

	private int buildYesNoAll(Frame parent, String title, String msg, boolean modal) {
		Dialog dialog = new Dialog(parent, title, true);
		dialog.setLayout(new GridLayout(2, 1, 10, 10));
		dialog.addWindowListener(this);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		dialog.add(new Label(msg, Label.CENTER));
		buttons.add(yesButton);
		buttons.add(yesToAllButton);
		buttons.add(noButton);
		buttons.add(noToAllButton);
		dialog.add(buttons);
		dialog.pack();
		if (parent.getLocation().x == 0) {
			dialog.setLocation(parent.getToolkit().getScreenSize().width / 2 - dialog.getSize().width / 2, parent
					.getToolkit().getScreenSize().height
					/ 2 - dialog.getSize().height / 2);
		} else {
			dialog.setLocation(parent.getLocation().x + (parent.getSize().width / 2 - dialog.getSize().width / 2),
					parent.getLocation().y + (parent.getSize().height / 2 - dialog.getSize().height / 2));
		}
		dialog.setVisible(true);
		// Flags are checked in a fixed order; with no flag set, as after a window close, the
		// result is NO_TO_ALL, the same as pressing No to All.
		if (this.yesPressed)
			return YES;
		else if (this.noPressed)
			return NO;
		else if (this.yesToAllPressed) {
			return YES_TO_ALL;
		}
		return NO_TO_ALL;
	}

	private int buildYesNoAllForClient(FtpAppletBase client, String title, String msg) {
		Dialog dialog = new Dialog(client.getOwnerFrame(), title, true);
		dialog.setLayout(new GridLayout(2, 1, 10, 10));
		dialog.addWindowListener(this);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		dialog.add(new Label(msg, Label.CENTER));
		// All four labels come from the client's messages under the DIALOG.YES, DIALOG.YESALL,
		// DIALOG.NO and DIALOG.NOALL keys.
		yesButton.setLabel(client.getMessages().getProperty("DIALOG.YES"));
		yesToAllButton.setLabel(client.getMessages().getProperty("DIALOG.YESALL"));
		noButton.setLabel(client.getMessages().getProperty("DIALOG.NO"));
		noToAllButton.setLabel(client.getMessages().getProperty("DIALOG.NOALL"));
		buttons.add(yesButton);
		buttons.add(yesToAllButton);
		buttons.add(noButton);
		buttons.add(noToAllButton);
		dialog.add(buttons);
		dialog.pack();
		int w = 0;
		int h = 0;
		dialog.setLocation(client.getToolkit().getScreenSize().width / 2 - dialog.getSize().width / 2, client
				.getToolkit().getScreenSize().height
				/ 2 - dialog.getSize().height / 2);
		dialog.setVisible(true);
		if (this.yesPressed)
			return YES;
		else if (this.noPressed)
			return NO;
		else if (this.yesToAllPressed) {
			return YES_TO_ALL;
		}
		return NO_TO_ALL;
	}

	private String buildInput(Frame parent, String title, String msg, String initValue, boolean isPassword, boolean modal) {
		Dialog dialog = new Dialog(parent, title, true);
		// Password mode shows each typed character as '*'; getText still returns the real input.
		if (isPassword)
			inputField.setEchoChar('*');
		// Prefills the field; the showInput overloads pass an empty string.
		inputField.setText(initValue);
		// Message label on top, field in the center, buttons at the bottom.
		dialog.setLayout(new BorderLayout(10, 5));
		dialog.addWindowListener(this);
		dialog.add(new Label(msg, Label.LEFT), BorderLayout.NORTH);
		Panel centerPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		centerPanel.add(inputField);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		dialog.add(centerPanel, BorderLayout.CENTER);
		buttons.add(okButton);
		buttons.add(cancelButton);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		if (parent.getLocation().x == 0) {
			dialog.setLocation(parent.getToolkit().getScreenSize().width / 2 - dialog.getSize().width / 2, parent
					.getToolkit().getScreenSize().height
					/ 2 - dialog.getSize().height / 2);
		} else {
			dialog.setLocation(parent.getLocation().x + (parent.getSize().width / 2 - dialog.getSize().width / 2),
					parent.getLocation().y + (parent.getSize().height / 2 - dialog.getSize().height / 2));
		}
		dialog.setVisible(true);
		// Returns the field text, possibly empty, only after Ok or Enter; Cancel or closing the
		// window yields null.
		if (this.okPressed)
			return this.inputField.getText();
		else
			return null;
	}

	private String buildInputForClient(FtpAppletBase client, String title, String msg, String initValue, boolean isPassword) {
		Dialog dialog = new Dialog(client.getOwnerFrame(), title, true);
		if (isPassword)
			inputField.setEchoChar('*');
		inputField.setText(initValue);
		dialog.setLayout(new BorderLayout(10, 10));
		dialog.addWindowListener(this);
		dialog.add(new Label(msg, Label.LEFT), BorderLayout.NORTH);
		Panel centerPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		centerPanel.add(inputField);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		dialog.add(centerPanel, BorderLayout.CENTER);
		okButton.setLabel(client.getMessages().getProperty("DIALOG.OK"));

		cancelButton.setLabel(client.getMessages().getProperty("DIALOG.CANCEL"));
		buttons.add(okButton);
		buttons.add(cancelButton);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		int w = 0;
		int h = 0;
		dialog.setLocation(client.getToolkit().getScreenSize().width / 2 - dialog.getSize().width / 2, client
				.getToolkit().getScreenSize().height
				/ 2 - dialog.getSize().height / 2);
		dialog.setVisible(true);
		if (this.okPressed)
			return this.inputField.getText();
		else
			return null;
	}

	/**
	 * Lists each element's toString in a Choice, with only an Ok button and no flag check.
	 */
	private String buildChoice(Frame parent, String title, Vector values, boolean modal) {
		Dialog dialog = new Dialog(parent, title, true);
		dialog.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
		Choice list = new Choice();
		for (int i = 0; i < values.size(); i++) {
			list.addItem(values.elementAt(i).toString());
		}
		dialog.addWindowListener(this);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		dialog.add(list);
		buttons.add(okButton);
		dialog.add(buttons);
		dialog.pack();
		if (parent.getLocation().x == 0) {
			dialog.setLocation(parent.getToolkit().getScreenSize().width / 2 - dialog.getSize().width / 2, parent
					.getToolkit().getScreenSize().height
					/ 2 - dialog.getSize().height / 2);
		} else {
			dialog.setLocation(parent.getLocation().x + (parent.getSize().width / 2 - dialog.getSize().width / 2),
					parent.getLocation().y + (parent.getSize().height / 2 - dialog.getSize().height / 2));
		}
		dialog.setVisible(true);
		// Returns whichever item is selected when the dialog closes, by Ok or by the window close
		// alike; a Choice selects its first added item, so that item comes back unless the user
		// picks another.
		return list.getSelectedItem();
	}

	private boolean buildMessage(Frame parent, String title, String msg, boolean modal) {
		// This builder passes the modal flag to the Dialog; with modal false, setVisible returns
		// at once and the method returns while the dialog is still open.
		Dialog dialog = new Dialog(parent, title, modal);
		dialog.setLayout(new BorderLayout(5, 5));
		dialog.addWindowListener(this);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		dialog.add(new WrapLabel(msg), BorderLayout.CENTER);
		buttons.add(this.okButton);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		if (parent.getLocation().x == 0) {
			dialog.setLocation(parent.getToolkit().getScreenSize().width / 2 - dialog.getSize().width / 2, parent
					.getToolkit().getScreenSize().height
					/ 2 - dialog.getSize().height / 2);
		} else {
			dialog.setLocation(parent.getLocation().x + (parent.getSize().width / 2 - dialog.getSize().width / 2),
					parent.getLocation().y + (parent.getSize().height / 2 - dialog.getSize().height / 2));
		}
		dialog.setVisible(true);
		// The result is true in every case, whatever closed the dialog.
		return true;
	}

	private boolean buildMessageForClient(FtpAppletBase client, String title, String msg) {
		// Always modal here, so the call blocks until Ok or the window close.
		Dialog dialog = new Dialog(client.getOwnerFrame(), title, true);
		dialog.setLayout(new BorderLayout(5, 5));
		dialog.addWindowListener(this);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		dialog.add(new WrapLabel(msg), BorderLayout.CENTER);
		okButton.setLabel(client.getMessages().getProperty("DIALOG.OK"));

		buttons.add(this.okButton);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		int w = 0;
		int h = 0;
		dialog.setLocation(client.getToolkit().getScreenSize().width / 2 - dialog.getSize().width / 2, client
				.getToolkit().getScreenSize().height
				/ 2 - dialog.getSize().height / 2);
		dialog.setVisible(true);
		return true;
	}
}
