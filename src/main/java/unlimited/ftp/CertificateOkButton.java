package unlimited.ftp;


/**
 * The OK button of the certificate dialog: it closes the dialog.
 */
class CertificateOkButton extends CloseWindowButton {
	CertificateOkButton(UnlimitedFTPLite applet, String label) {
		// A click disposes the certificate dialog, through CloseWindowButton.
		super(applet, label);
	}
}
