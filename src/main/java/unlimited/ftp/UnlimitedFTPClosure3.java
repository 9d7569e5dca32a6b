package unlimited.ftp;


/**
 * The OK button of UnlimitedFTP's About dialog, the same as UnlimitedFTPLite's.
 */
class UnlimitedFTPClosure3 extends UnlimitedFTPLiteClosure {

	UnlimitedFTPClosure3(UnlimitedFTPLite applet, String label) {
		super(applet, label);
	}
}
