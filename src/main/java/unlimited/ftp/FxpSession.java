package unlimited.ftp;

import java.io.IOException;
import java.util.Vector;

import unlimited.model.FlagModel;

/**
 * A session of UnlimitedFXP, which can also copy files from its server
 * straight to the server of another session (FXP): this server's data
 * connection is made passive, the other one connects to it, and the file goes
 * from one server to the other without passing through the program.
 */
public class FxpSession extends FtpSession {

	/**
	 * A job that copies <i>files</i> (full paths on this server, folders
	 * ending in the separator) with all they hold into the directory of
	 * <i>target</i> (or its upload target folder). Its observers are told
	 * when it starts and when it ends; reset() starts it.
	 */
	public FlagModel createTransfer(Vector files, FtpSession target) {
		return new FxpTransfer(this, target, files);
	}

	/**
	 * Copies <i>from</i> on this server to <i>to</i> on the server of
	 * <i>target</i>: PASV here and PORT with that address there, then STOR
	 * there (the receiver is ready first) and RETR here, and the two replies
	 * that end the transfer.
	 */
	void copyTo(FtpSession target, String from, String to) throws IOException {
		// Both sessions must use a PlainFtpConnection; any other connection throws
		// ClassCastException here.
		PlainFtpConnection source = (PlainFtpConnection) connection;
		PlainFtpConnection dest = (PlainFtpConnection) target.connection;
		// Binary type on both ends, so the file reaches the other server byte for byte.
		source.setType("I");
		dest.setType("I");
		// The address from the PASV reply on this server is passed to the other server through
		// PORT, so that server connects to this one.
		dest.sendCommand("PORT " + source.passive());
		dest.sendCommand("STOR " + to);
		try {
			source.sendCommand("RETR " + from);
		} catch (IOException e) {
			// the other server waits for data: end the data connection here, and delete the empty file there
			try {
				source.sendCommand("ABOR");
			} catch (IOException ignored) {
			}
			try {
				dest.flushReplies();
			} catch (IOException ignored) {
			}
			try {
				dest.deleteFile(to);
			} catch (IOException ignored) {
			}
			throw e;
		}
		// The reply on each connection that ends the transfer is read here, so the next command
		// does not get a stale reply.
		source.flushReplies();
		dest.flushReplies();
	}

	static class FxpTransfer extends FlagModel implements Runnable {
		final FxpSession source;
		final FtpSession target;
		final Vector files;
		volatile boolean started, active, finished, cancelRequested;

		FxpTransfer(FxpSession source, FtpSession target, Vector files) {
			this.source = source;
			this.target = target;
			this.files = files;
		}

		/** The job is under way */
		public boolean isActive() {
			return active;
		}

		/** The job has ended */
		public boolean isFinished() {
			return finished;
		}

		/** The job does not pause */
		public boolean isRunning() {
			return false;
		}

		/** Asks the job to stop after the file it is copying */
		public void setCancelled(boolean cancel) {
			cancelRequested = cancel;
		}

		public boolean isCancelled() {
			return cancelRequested;
		}

		/** Starts the job; later calls tell the observers again. */
		public void reset() {
			// The first call starts the copying thread; later calls, including those from run(),
			// only notify observers.
			if (!started) {
				started = true;
				new Thread(this).start();
			} else {
				setChanged();
				notifyObservers();
			}
		}

		public void run() {
			boolean error = false;
			String sep = source.getRemoteSeparator();
			String fromDir = source.getRemoteDir(false) + sep;
			// The target folder is the target session's directory plus its upload target folder,
			// always ending in the separator, so that relative names can be appended directly.
			String toDir = target.getRemoteDir(false) + sep + target.uploadTarget;
			if (!toDir.endsWith(sep))
				toDir += sep;
			// The upload target folder is used by this job only; the next job starts from the
			// plain directory of the target.
			target.uploadTarget = "";
			active = true;
			// started is already true here, so this only tells the observers that the job is now
			// active.
			reset();
			source.busy = true;
			target.busy = true;
			try {
				Vector all = new Vector();
				for (int i = 0; i < files.size(); i++) {
					String file = files.elementAt(i).toString();
					// A selected folder may arrive without its trailing separator; adding it makes
					// collectFiles treat the entry as a folder.
					if (!file.endsWith(sep) && source.isKnownDirectory(file))
						file += sep;
					FtpClient.mergeVectors(all, source.collectFiles(file, this));
				}
				// Cancelling is checked between entries only, so the file being copied is always
				// finished first.
				for (int i = 0; i < all.size() && !cancelRequested; i++) {
					String from = all.elementAt(i).toString();
					// Names below the source directory keep their subfolders; for example, with
					// fromDir "/a/" the entry "/a/b/c.txt" becomes "b/c.txt". Any other entry
					// keeps only its last part, and searching from length - 2 skips a folder's own
					// trailing separator, so "/x/y/" becomes "y/".
					String name = from.startsWith(fromDir) ? from.substring(fromDir.length())
							: from.substring(from.lastIndexOf(sep, from.length() - 2) + 1);
					try {
						if (from.endsWith(sep)) {
							target.connection.makeDirectory(toDir + name);
						} else {
							source.copyTo(target, from, toDir + name);
							source.view.showMessage("FXP: copied " + from + " to " + toDir + name + "\n");
						}
					} catch (FtpProtocolException e) {
						// a folder that is there already is no error
						error |= !from.endsWith(sep);
						source.view.showMessage(e.getMessage() + "\n");
					}
					source.view.showMessage(source.connection.getStatusLine() + target.connection.getStatusLine());
				}
			} catch (Exception e) {
				error = true;
				source.view.showMessage(e + "\n");
			}
			// The target listings have changed, so the cached listings and sizes are dropped.
			target.listingCache.clear();
			target.sizeCache.clear();
			source.listingCache.clear();
			source.busy = false;
			target.busy = false;
			active = false;
			// finished is set before observers are told, so they see the job as ended.
			finished = true;
			reset();
			if (error)
				source.view.showError(source.view.getMessages().getProperty("DIALOG.ERROR.TITLE"),
						source.view.getMessages().getProperty("DIALOG.ERROR.TRANSFER"));
		}
	}
}
