package unlimited.ftp;


/**
 * The OK button of the certificate dialog: it closes the dialog.
 */
class UnlimitedFTPClosure2 extends UnlimitedFTPLiteClosure {
	UnlimitedFTPClosure2(UnlimitedFTPLite applet, String label) {
		super(applet, label);
	}
}
