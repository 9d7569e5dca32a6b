/*
 * Builds a modal AWT dialog of labelled connection fields and passes the values in and out through
 * plain setters and getters. A caller fills the fields with the setters, shows the dialog, then
 * reads isConfirmed and the getters once it hides. Every way out (OK, Cancel, Enter in a field,
 * the close box) ends in setVisible(false), which ends the modal wait.
 */
package unlimited.ui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Asks for the host, user, password, port and passive mode of a connection.
 * Modal: the values are read after setVisible(true) returns.
 */
public class ConnectDialog extends Dialog implements ActionListener {
	TextField hostField = new TextField(25);
	TextField userField = new TextField(25);
	TextField passwordField = new TextField(25);
	TextField portField = new TextField(5);
	Checkbox passiveBox = new Checkbox("Passive mode");
	Button okButton = new Button("OK");
	Button cancelButton = new Button("Cancel");
	/**
	 * Starts false and only actionPerformed changes it, so a window shut with its close box before
	 * any action reads as not confirmed.
	 */
	boolean confirmed = false;

	public ConnectDialog(Frame parent) {
		super(parent, "Connect", true);
		passwordField.setEchoChar('*');
		Panel fields = new Panel(new GridLayout(5, 2, 5, 5));
		fields.add(new Label("Host:"));
		fields.add(hostField);
		fields.add(new Label("User:"));
		fields.add(userField);
		fields.add(new Label("Password:"));
		fields.add(passwordField);
		fields.add(new Label("Port:"));
		fields.add(portField);
		// An empty label fills the left cell of the last row, so the checkbox sits in the value
		// column under the fields.
		fields.add(new Label());
		fields.add(passiveBox);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(okButton);
		buttons.add(cancelButton);
		setLayout(new BorderLayout(10, 10));
		add(fields, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		hostField.addActionListener(this);
		userField.addActionListener(this);
		passwordField.addActionListener(this);
		portField.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Hides without touching confirmed, so the value from the last action, or the
				// initial false, is what the caller reads.
				setVisible(false);
			}
		});
		pack();
		// Centres on the parent after pack has sized the dialog: a 600-wide parent at x 100 and a
		// 200-wide dialog give x = 100 + 300 - 100 = 300.
		setLocation(parent.getLocation().x + (parent.getSize().width / 2 - getSize().width / 2),
				parent.getLocation().y + (parent.getSize().height / 2 - getSize().height / 2));
	}

	/* OK, or Enter in a field, confirms */
	public void actionPerformed(ActionEvent e) {
		confirmed = e.getSource() != cancelButton;
		setVisible(false);
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setHost(String host) {
		hostField.setText(host);
	}

	public String getHost() {
		return hostField.getText().trim();
	}

	public void setUserName(String user) {
		userField.setText(user);
	}

	public String getUserName() {
		return userField.getText().trim();
	}

	public void setPassword(String password) {
		passwordField.setText(password);
	}

	public String getPassword() {
		// Unlike host and user, the password comes back untrimmed, so leading or trailing spaces
		// in it are kept.
		return passwordField.getText();
	}

	public void setPort(int port) {
		portField.setText("" + port);
	}

	/** @return the port, or 0 when the field holds no number */
	public int getPort() {
		try {
			// Trimming lets " 21 " parse as 21; an empty field or "abc" throws
			// NumberFormatException and so gives 0.
			return Integer.parseInt(portField.getText().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setPassive(boolean passive) {
		passiveBox.setState(passive);
	}

	public boolean isPassive() {
		return passiveBox.getState();
	}
}
