package unlimited.ftp;


/**
 * The OK button of UnlimitedFTP's About dialog, the same as UnlimitedFTPLite's.
 */
class AboutOkButton extends CloseWindowButton {

	AboutOkButton(UnlimitedFTPLite applet, String label) {
		// The closing behaviour comes from CloseWindowButton, which does not keep the applet.
		super(applet, label);
	}
}
