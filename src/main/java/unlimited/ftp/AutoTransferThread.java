package unlimited.ftp;

/**
 * Starts the automatic upload or download of the "autoupload" and
 * "autodownload" settings: it connects, unless the applet connects by
 * itself, and the transfer follows once the connection is made (the applet's
 * update(), which leaves it out while the copy is unlicensed).
 */
class AutoTransferThread extends Thread {
	private final UnlimitedFTP applet;

	AutoTransferThread(UnlimitedFTP applet) {
		this.applet = applet;
	}

	public void run() {
		// With autoConnect set the applet connects by itself, so connecting again here is skipped.
		if (!applet.autoConnect)
			applet.connectToServer();
	}
}
