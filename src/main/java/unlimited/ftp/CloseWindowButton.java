package unlimited.ftp;

import java.awt.Button;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The OK button of the About dialog: a click disposes the window it sits in.
 */
class CloseWindowButton extends Button implements ActionListener {

	/**
	 * The applet argument is not kept.
	 */
	CloseWindowButton(UnlimitedFTPLite applet, String label) {
		super(label);
		addActionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		Component c = getParent();
		// Climbs to the enclosing window. A button outside any window does nothing when clicked.
		while (c != null && !(c instanceof Window))
			c = c.getParent();
		if (c != null)
			((Window) c).dispose();
	}
}
