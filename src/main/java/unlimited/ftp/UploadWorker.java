package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import unlimited.transfer.FileTransfer;

/**
 * Uploads local files and folders (full paths, folders ending in the local
 * separator and standing before what they hold) into the remote directory
 * (or its upload target folder), keeping their places below the local
 * directory or taking the new names of "upload as", and creating the folders.
 */
class UploadWorker implements Runnable {
	private final FtpClient session;
	private final Vector files;
	private int mode = 0;

	UploadWorker(FtpClient session, Vector files) {
		this.session = session;
		this.files = files;
	}

	/** Mode 1 keeps the remote files that exist, any other mode overwrites them. */
	void setTransferMode(int mode) {
		this.mode = mode;
	}

	public void run() {
		String localSeparator = session.getLocalSeparator();
		String localDir = session.getLocalBaseDir();
		if (!localDir.endsWith(localSeparator))
			localDir += localSeparator;
		String remoteDir = session.getWorkingDir();
		if (!remoteDir.endsWith(session.getRemoteSeparator()))
			remoteDir += session.getRemoteSeparator();
		// The target folder applies to this one upload only, since it is cleared just below.
		remoteDir += session.uploadTarget;
		if (!remoteDir.endsWith(session.getRemoteSeparator()))
			remoteDir += session.getRemoteSeparator();
		session.uploadTarget = "";
		session.busy = true;
		session.view.showBusy(session.view.getMessages().getProperty("DIALOG.BUSY.PUT"));
		// A failed file is reported and the loop goes on to the next one. The loop stops only when
		// the session is no longer ready.
		for (int i = 0; i < files.size() && session.isReady(); i++) {
			String localFile = files.elementAt(i).toString();
			// A file outside the local directory keeps only its bare name, directly under the
			// remote directory.
			String name = localFile.startsWith(localDir) ? localFile.substring(localDir.length())
					: new File(localFile).getName();
			if (session.renames.containsKey(localFile))
				name = session.renames.get(localFile).toString();
			// Only the first character of each separator is swapped, so multi-character separators
			// stay partly unchanged.
			String remoteFile = remoteDir + name.replace(localSeparator.charAt(0),
					session.getRemoteSeparator().charAt(0));
			try {
				if (localFile.endsWith(localSeparator)) {
					// Known folders are keyed without their trailing separator, so one is cut from
					// the folder path.
					if (!session.knownDirs.containsKey(remoteFile.substring(0, remoteFile.length() - 1))) {
						session.connection.makeDirectory(remoteFile);
						session.view.showMessage(session.connection.getStatusLine());
					}
					continue;
				}
				// In mode 1, a size of 0 or more means the remote file exists, so it is skipped.
				if (mode == 1 && session.getRemoteSize(remoteFile) >= 0)
					continue;
				FileTransfer transfer = new FileTransfer(name, new File(localFile).length(), 0,
						new BufferedInputStream(new FileInputStream(localFile)),
						new BufferedOutputStream(session.openOutputStream(remoteFile)));
				transfer.setReadBuffer(session.putBufferSize);
				transfer.setWriteBuffer(session.putBufferSize);
				transfer.run();
				session.connection.hasPendingError();
				session.view.showMessage(session.connection.getStatusLine());
				if (transfer.hasError())
					throw new IOException("transfer error");
				session.view.showMessage("Uploaded " + name + ": " + transfer.getBytesDone() + " bytes in "
						+ session.formatElapsed(transfer.getElapsed()) + (int) transfer.getRateKbps() + " KB/s\n");
			} catch (IOException e) {
				session.view.showMessage("Error transferring file: " + name + "\n");
				session.commandFailed(e);
			}
		}
		// The renames and caches are dropped after the batch because the remote contents have
		// changed.
		session.renames = new Hashtable();
		session.sizeCache.clear();
		session.listingCache.clear();
		session.view.hideBusy();
		session.busy = false;
		session.refreshView();
	}
}
