/*
 * Shows read-only text in a 600 by 400 frame that callers fill by appending, and that disposes
 * itself when its window is closed.
 */
package unlimited.ui;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A window that shows a text.
 */
public class TextViewer extends Frame {
	private TextArea text = new TextArea();

	public TextViewer() {
		text.setEditable(false);
		add(text);
		setSize(600, 400);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}

	public void appendText(String s) {
		text.append(s);
	}
}
