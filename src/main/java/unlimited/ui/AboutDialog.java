package unlimited.ui;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Shows the name and version of the program, and the OK button it is given
 * (a button that closes the window it sits in). It shows itself.
 */
public class AboutDialog extends Dialog {

	/* the applet context is taken as the editions pass it; the dialog has no link to open */
	public AboutDialog(Frame parent, String title, String appName, String version, Button okButton,
			AppletContext context) {
		super(parent, title, false);
		Panel text = new Panel(new GridLayout(2, 1, 5, 5));
		text.add(new Label(appName, Label.CENTER));
		text.add(new Label(version, Label.CENTER));
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(okButton);
		setLayout(new BorderLayout(20, 10));
		add(new Label(), BorderLayout.NORTH);
		add(new Label(), BorderLayout.EAST);
		add(new Label(), BorderLayout.WEST);
		add(text, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// The window's close box disposes it; closing it through the OK button is left to
				// whoever made that button.
				dispose();
			}
		});
		// pack() must come first, since the dialog's own size is zero until then and the centring
		// would be off by half its size.
		pack();
		setLocation(parent.getLocation().x + (parent.getSize().width / 2 - getSize().width / 2),
				parent.getLocation().y + (parent.getSize().height / 2 - getSize().height / 2));
		// The dialog is non-modal, so the constructor returns as soon as it is shown.
		setVisible(true);
	}
}
