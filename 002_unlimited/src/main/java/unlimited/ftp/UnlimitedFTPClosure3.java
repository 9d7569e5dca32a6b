package unlimited.ftp;

import java.applet.Applet;

/**
 * The OK button of UnlimitedFTP's About dialog, the same as UnlimitedFTPLite's.
 */
class UnlimitedFTPClosure3 extends UnlimitedFTPLiteClosure {

	UnlimitedFTPClosure3(Applet applet, String label) {
		super(applet, label);
	}
}
