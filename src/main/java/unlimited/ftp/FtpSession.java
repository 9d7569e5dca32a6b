package unlimited.ftp;

import glguerin.io.NamingStrategyUnique;
import glguerin.macbinary.MBFileDecoder;
import glguerin.macbinary.MacBinaryReceiver;
import unlimited.browser.BrowserLauncher;
import unlimited.browser.SortIndexer;
import unlimited.transfer.FileTransfer;
import unlimited.model.FlagModel;
import unlimited.model.SettingsModel;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A client-server connection (also defined as "control connection") for
 * executing commands and for managing a model of a remote system (list of
 * directories and files). If the client using this connection wants to download
 * a file, it must request an I/O stream from this connection. This is done by
 * specifying the file which should either be downloaded (see openInputStream())
 * or uploaded (see openOutputStream()).
 */
public class FtpSession extends FtpClient {

	/**
	 * Maps alias names ending in "%" to directory paths. deleteRecursive also looks up the alias
	 * name with "reverse" appended.
	 */
	Properties aliases = new Properties();
	/**
	 * Read and write buffer size for each transfer. Text mode in runGet and classic Mac OS in
	 * runPut use their own sizes instead.
	 */
	private int bufferSize = 256;
	/**
	 * Directory to apply after a download job ends; "" means none. TransferJob.run clears it first
	 * if it is not a valid directory.
	 */
	private String pendingDirectory = "";

	/**
	 * Downloads the specified <i>remoteName</i> into the temporary directory
	 * in the background and opens it.
	 **/
	public void downloadInBackground(String remoteName) {
		downloadFile(remoteName, false);
	}

	/**
	 * Downloads the specified <i>remoteName</i> into the temporary directory
	 * in the background and opens it, optionally through an "open as" dialog.
	 **/
	public void downloadFile(String remoteName, boolean visible) {
		// Runs on its own thread, so the caller returns at once; FetchTask reports its errors
		// through the view.
		new Thread(new FetchTask(remoteName, visible)).start();
	}

	/**
	 * Opens the specified local file in the background.
	 **/
	public void openFile(String remoteName) {
		openRemoteFile(remoteName, false);
	}

	/**
	 * Opens the specified local file in the background, optionally through an
	 * "open as" dialog.
	 **/
	public void openRemoteFile(String localName, boolean visible) {
		// Runs on its own thread; LaunchTask reports a failed open through the view.
		new Thread(new LaunchTask(localName, visible)).start();
	}

	/**
	 * Removes the current directory contents from the cache.
	 */
	public void removeCurrentEntry() {
		listingCache.remove(getWorkingDir());
	}

	public void onDisconnect() {
	}

	/**
	 * Renames the local file specified by <i>oldName</i> to <i>newName</i>.
	 * Returns true if operation succeeds. Returns false if the operation fails.
	 */
	public boolean renameLocalFile(String oldName, String newName) {
		if (getPlatform() != 2 && getPlatform() != 3) {
		}
		// File.renameTo reports failure by returning false, not by throwing.
		return (new File(oldName)).renameTo(new File(newName));
	}

	/**
	 * Renames the remote file specified by <i>oldName</i> to <i>newName</i>.
	 * Returns true if renaming succeeds. Returns false if renaming fails.
	 */
	public boolean renameRemoteFile(String oldName, String newName) {
		// Except for serverType 2, both names must lie strictly below rootDir. With rootDir
		// "/home" and "/" as separator, "/home/a" passes, while "/homeb/a" and "/home" itself are
		// refused.
		if (serverType != 2
				&& (!oldName.startsWith(rootDir + getRemoteSeparator()) || !newName
						.startsWith(rootDir + getRemoteSeparator()))) {
			view.showMessage(view.getMessages().getProperty(
					"MESSAGE.BROWSING.LIMIT")
					+ " " + rootDir + "\n");
			return false;
		}
		// Strip the directory alias prefix
		if (serverType == 2) {
			// serverType 2 names start with an alias prefix that ends in a quote and one more
			// character, and both are skipped. For example, "dir' a.txt" becomes "a.txt".
			oldName = oldName.substring(oldName.lastIndexOf("'") + 2);
			newName = newName.substring(newName.lastIndexOf("'") + 2);
		}
		// Refused while another operation holds busy; it then returns false without a message.
		if (isReady() && (busy == false)) {
			try {
				busy = true;
				connection.rename(oldName, newName);
				view.showMessage(connection.getLastReply() + "\n");
				view.showMessage(connection.getStatusLine());
				busy = false;
				// A rename can move whole subtrees, so every cache is dropped rather than patched.
				dateCache.clear();
				sizeCache.clear();
				knownDirs.clear();
				listingCache.clear();
				return true;
			} catch (Exception e) {
				// busy is also reset on failure, so later commands are not refused.
				busy = false;
				view.showMessage(connection.getLastReply() + "\n");
				view.showMessage(connection.getStatusLine());
				return false;
			}
		}
		return false;
	}

	/** Returns true if the specified <i>dirName</i> exists in the cache. */
	boolean isKnownDirectory(String dirName) {
		return knownDirs.containsKey(dirName);
	}

	/**
	 * Returns a Vector containing the remote files and/or directories inside
	 * <i>remoteDir</i>.
	 */
	Vector collectFiles(String remoteDir, FlagModel status) throws Exception {
		// Always descends into names ending in the separator.
		return collectFilesRecursive(remoteDir, status, true);
	}

	/**
	 * Flattens remoteDir into a list. A directory (with its trailing separator) comes before its
	 * contents, and files are kept only if they pass fileFilter. With recurse false, a name ending
	 * in the separator is treated as a file. The loop stops once status is cancelled.
	 */
	Vector collectFilesRecursive(String remoteDir, FlagModel status,
			boolean recurse) throws Exception {
		String workingDir = "";
		// Only the text before the first "<" is the name. With an empty remoteDir, nextToken
		// throws NoSuchElementException.
		String remoteName = (new StringTokenizer(remoteDir, "<")).nextToken();
		Vector collectedFiles = new Vector();
		Vector entryList;
		if (remoteName.indexOf(".." + getRemoteSeparator()) != -1) {
			// Do not allow .. as an immediate component
			return collectedFiles;
		}
		// An alias: list the directory it maps to, then go back to the working directory from
		// before.
		if (remoteName.endsWith(getRemoteSeparator() + "%")) {
			workingDir = getRemoteDir(false);
			remoteDir = aliases.getProperty(remoteName);
			if (remoteDir.endsWith(getRemoteSeparator()))
				remoteDir = remoteDir.substring(0, remoteDir.length() - 1);
			if (changeDir(remoteDir)) {
				entryList = listRawEntries();
				for (int i = 0; i < entryList.size() && !status.isCancelled(); i++) {
					String entry = entryList.elementAt(i).toString();
					// Entries starting with "?" are skipped, and any text up to the last "|" is
					// cut off, leaving the bare name.
					if (entry.startsWith("?"))
						continue;
					if (entry.indexOf("|") != -1) {
						entry = entry.substring(entry.lastIndexOf("|") + 1,
								entry.length());
					}
					// Child paths are built from the alias target, so the results hold real paths,
					// not alias names.
					collectedFiles = FtpClient.mergeVectors(collectedFiles,
							collectFiles(remoteDir + getRemoteSeparator()
									+ entry, status));
				}
				changeDir(workingDir);
			}
			return collectedFiles;
		}
		// The directory is recorded before its contents, so a consumer can create it before its
		// files arrive.
		if (remoteName.endsWith(getRemoteSeparator()) && recurse) {
			// Directory!
			collectedFiles.addElement(remoteName);
			if (remoteName.endsWith(getRemoteSeparator()))
				remoteName = remoteName.substring(0, remoteName.length() - 1);
			if (changeDir(remoteName)) {
				entryList = listRawEntries();
				for (int i = 0; i < entryList.size() && !status.isCancelled(); i++) {
					String entry = entryList.elementAt(i).toString();
					if (entry.startsWith("?"))
						continue;
					if (entry.indexOf("|") != -1) {
						entry = entry.substring(entry.lastIndexOf("|") + 1,
								entry.length());
					}
					collectedFiles = FtpClient.mergeVectors(collectedFiles,
							collectFiles(remoteName + getRemoteSeparator()
									+ entry, status));
				}
				// Returns to the parent of remoteName, where the enclosing call was working.
				goUp();
			}
		} else {
			// An empty fileFilter accepts every file; otherwise only files with a listed extension
			// are kept.
			if (fileFilter.size() == 0
					|| fileFilter.contains(getExtension(remoteName))) {
				collectedFiles.addElement(remoteName);
			}
		}
		return collectedFiles;
	}

	/**
	 * Returns the number of files (not directories) inside a remote dir
	 * 
	 * @return the number of files in the directory
	 * @param dirName
	 *            the name of the remote directory
	 */

	public int countFilesIn(String dirName) {
		int count = 0;
		String workingDir = getRemoteDir(false);
		// getRemoteDir(false) names the root "", so the separator is used to give the return
		// changeDir a real path.
		if (workingDir.compareTo("") == 0)
			workingDir = getRemoteSeparator();
		Vector entries = null;
		if (changeDir(dirName)) {
			entries = listRawEntries();
			changeDir(workingDir);
		}
		// If the directory cannot be entered, the result is 0, the same as for an empty directory.
		if (entries == null)
			return count;
		for (int i = 0; i < entries.size(); i++) {
			// This does not count directories
			if (!entries.elementAt(i).toString().endsWith(getRemoteSeparator()))
				count++;
		}
		return count;
	}

	public void syncInBackground(int mode) {
		new Thread(new SyncJob(this, mode)).start();
	}

	/**
	 * Returns a Vector containing the entries of the current remote directory.
	 */
	public Vector listFiles() {
		if (serverType == 2) {
			return listFilesForUnix();
		} else {
			return listFilesForDos();
		}
	}

	private Vector listFilesForUnix() {
		return listEntries();
	}

	private Vector listFilesForDos() {
		return listEntries();
	}

	/**
	 * Builds a DOS-style listing of the local currentDir in SortIndexer order. Each line is a
	 * date, then the size right-aligned to 12 characters (or "<DIR>"), then the name. On Windows
	 * at "\" it returns the drive roots instead.
	 */
	public Vector listDetailedEntries() {
		if (getPlatform() != 2 && getPlatform() != 3) {
		}
		String[] children = null;
		Vector entryList = new Vector();
		String filePath = "";
		if (isWindows() && currentDir.toString().equals("\\")) {
			String[] disks = listRoots();
			for (int i = 0; i < disks.length; i++)
				entryList.addElement(disks[i]);
			return entryList;
		}
		// A three-character path such as "C:\" on platform 0 is listed without its trailing
		// separator. The separator is added back below to build child paths.
		if (getLocalSeparator().compareTo("/") != 0
				&& currentDir.toString().length() == 3
				&& getPlatform() == 0) {
			filePath = currentDir.toString().substring(0,
					currentDir.toString().lastIndexOf(getLocalSeparator()));
			children = listLocalNames(filePath);
		} else {
			filePath = currentDir.toString();
			children = currentDir.list();
		}
		if (!filePath.endsWith(getLocalSeparator()))
			filePath += getLocalSeparator();
		int[] order = SortIndexer.sortOrder(children);
		for (int i = 0; i < children.length; i++) {
			File file = new File(filePath + children[order[i]]);
			String size = "";
			String fileName = "";
			String completeEntry = "";
			Date date = null;
			fileName = file.getName();
			size += file.length();
			if (file.isDirectory())
				size = "<DIR>";
			// For example, a size of 2048 gets eight leading spaces to reach 12 characters.
			while (size.length() < 12)
				size = " " + size;
			// A 12-hour clock with an AM/PM marker; a new formatter is built for every entry.
			DateFormat sdf = new SimpleDateFormat("MM-dd-yy hh:mmaa");
			date = new Date(file.lastModified());
			completeEntry += sdf.format(date) + "     ";
			completeEntry += size + "     ";
			completeEntry += fileName;
			entryList.addElement(completeEntry);
		}
		return entryList;
	}

	/**
	 * Resolves the directory and sorts the same way as listDetailedEntries, but returns bare
	 * names.
	 */
	public Vector listNameEntries() {
		if (getPlatform() != 2 && getPlatform() != 3) {
		}
		String[] children = null;
		Vector entryList = new Vector();
		String filePath = "";
		if (isWindows() && currentDir.toString().equals("\\")) {
			String[] disks = listRoots();
			for (int i = 0; i < disks.length; i++)
				entryList.addElement(disks[i]);
			return entryList;
		}
		if (getLocalSeparator().compareTo("/") != 0
				&& currentDir.toString().length() == 3
				&& getPlatform() == 0) {
			filePath = currentDir.toString().substring(0,
					currentDir.toString().lastIndexOf(getLocalSeparator()));
			children = listLocalNames(filePath);
		} else {
			filePath = currentDir.toString();
			children = currentDir.list();
		}
		if (!filePath.endsWith(getLocalSeparator()))
			filePath += getLocalSeparator();
		int[] order = SortIndexer.sortOrder(children);
		for (int i = 0; i < children.length; i++) {
			File file = new File(filePath + children[order[i]]);
			String completeEntry = file.getName();
			entryList.addElement(completeEntry);
		}
		return entryList;
	}

	/**
	 * Decodes a MacBinary file to a name chosen by NamingStrategyUnique and returns that output
	 * path. Throws if sniffFile finds no MacBinary data, and the input is then kept.
	 */
	private String decodeMacBinary(String inputFile) throws Exception {
		String outputFile = inputFile;
		int i_bufsize = 32 * 1024;
		// The system property app.macbinary.cmd.format.accept sets the acceptance level; the
		// default is 1.
		int i_accept = Integer.getInteger("app.macbinary.cmd.format.accept", 1)
				.intValue();
		// Pick a naming strategy
		NamingStrategyUnique naming = new NamingStrategyUnique();
		// Create a receiver to hold fork streams for outputfile
		MacBinaryReceiver helper = new MacBinaryReceiver();
		helper.setAcceptance(true, i_accept);
		helper.setStrategy(naming);
		// Create the decoder instance
		MBFileDecoder mb_decod = new MBFileDecoder(true, helper, i_bufsize);
		File anchor = new File(inputFile);
		if (mb_decod.sniffFile(anchor, true) > 0) {
			// Parse the file, taking whatever it contains
			mb_decod.decodeFile(anchor, true);
		} else
			throw new Exception("File " + inputFile
					+ " not in Mac Binary format.");
		outputFile = mb_decod.getOutputPath();
		// The input is deleted only after decodeFile has returned without throwing.
		anchor.delete();
		return outputFile;
	}

	/** Supports in-place deletion of files/directories. */
	public FlagModel newDeleteJob(final Vector remoteFiles) {
		// Returns null when the session is not ready, is busy, or the list is empty. Otherwise it
		// returns the started job, which the caller can cancel.
		DeleteJob deleter = null;
		if (isReady() && (busy == false)) {
			if (remoteFiles.size() == 0)
				return deleter;
			try {
				deleter = new DeleteJob(this, remoteFiles);
				new Thread(deleter).start();
			} catch (Exception e) {
				view.showError(e);
			}
		}
		return deleter;
	}

	/**
	 * The result only says whether the thread started; ChmodJob stops at the first file whose
	 * chmodFile fails.
	 */
	public boolean chmodInBackground(Vector filenames, String clientArgs) {
		if (isReady() && (busy == false)) {
			try {
				new Thread(new ChmodJob(filenames, clientArgs)).start();
				busy = false;
				return true;
			} catch (Exception e) {
				busy = false;
				return false;
			}
		} else
			return false;
	}

	/**
	 * Deletes a remote file, or a directory after its contents. An absolute path must lie strictly
	 * below rootDir (compared case-insensitively). A non-protocol failure on a file is retried
	 * after a reconnect, but only with proxyType 1.
	 */
	private void deleteRecursive(FlagModel deleter, String remoteDir)
			throws Exception {
		if (serverType == 2) {
			remoteDir = remoteDir.substring(remoteDir.lastIndexOf("'") + 2);
		}
		System.out.println(remoteDir);
		// An alias name is replaced by the path stored under its "reverse" key.
		if (remoteDir.endsWith("%")) {
			remoteDir = aliases.get(remoteDir + "reverse").toString();
		}
		String trimmedDir = remoteDir;
		if (trimmedDir.endsWith(getRemoteSeparator()))
			trimmedDir = trimmedDir.substring(0, trimmedDir.length() - 1);
		// Only absolute paths are checked. With rootDir "/pub", both "/pub" and "/public/x" are
		// refused, while "/pub/x" and "/PUB/x" pass.
		if (trimmedDir.startsWith(getRemoteSeparator())
				&& (trimmedDir.toLowerCase().equals(rootDir.toLowerCase()) || !trimmedDir
						.toLowerCase().startsWith((rootDir + getRemoteSeparator()).toLowerCase()))) {
			view.showMessage("Browsing is limited to " + rootDir
					+ " and it's sub-directories.\n");
			return;
		}
		if (remoteDir.equals(""))
			return;
		// Once cancelled, every further name returns here, whether it is a file or a directory.
		if (remoteDir.endsWith(getRemoteSeparator()) || deleter.isCancelled()) {
			if (deleter.isCancelled())
				return;
			if (remoteDir.endsWith(getRemoteSeparator()))
				remoteDir = remoteDir.substring(0, remoteDir.length() - 1);
			if (changeDir(remoteDir)) {
				Vector entryList = listRawEntries();
				for (int i = 0; i < entryList.size() && !deleter.isCancelled(); i++) {
					String entry = entryList.elementAt(i).toString();
					String remoteName = (new StringTokenizer(entry, "<"))
							.nextToken();
					if (remoteName.startsWith("?"))
						continue;
					if (remoteName.indexOf("|") != -1) {
						remoteName = remoteName.substring(remoteName
								.lastIndexOf("|") + 1, remoteName.length());
					}
					// Children are addressed by full path from the working directory, which is now
					// remoteDir.
					deleteRecursive(deleter, getWorkingDir()
							+ getRemoteSeparator() + remoteName);
				}
				// Step back to the parent first, since remoteDir itself is removed next.
				goUp();
				if (deleter.isCancelled() != true) {
					try {
						busy = true;
						connection.removeDirectory(remoteDir);
						if (knownDirs.containsKey(remoteDir)) {
							knownDirs.remove(remoteDir);
						}
					} catch (FtpProtocolException fpe) {
						// Rethrown with the directory name; DeleteJob counts any exception as an
						// error.
						throw new FtpProtocolException("Unable to Delete Directory "
								+ remoteDir);
					}
					view.showMessage(connection.getLastReply() + "\n");
					view.showMessage(connection.getStatusLine() + "\n");
				}
				busy = false;
				// Drops the cached listing of remoteDir; DeleteJob clears every cache when it
				// ends.
				forgetCachedEntry(remoteDir);
			} else {
				view.showMessage(connection.getLastReply() + "\n");
				view.showMessage(connection.getStatusLine() + "\n");
				throw new FtpProtocolException("Unable to Delete Directory "
						+ remoteDir);
			}
		} else {
			// A file...
			int maxiumumAttempts = 3;
			// A protocol refusal fails at once. Other errors retry only for proxyType 1, with
			// attempt counted before the check. With a limit of 3 that makes four tries: failures
			// on tries 1 to 3 reconnect, and the fourth is rethrown.
			int attempt = 0;
			boolean keepTrying = true;
			while (keepTrying) {
				attempt++;
				try {
					busy = true;
					connection.deleteFile(remoteDir);
					view.showMessage(connection.getLastReply() + "\n");
					view.showMessage(connection.getStatusLine() + "\n");
					busy = keepTrying = false;
					attempt = 0;
				} catch (FtpProtocolException fpe) {
					view.showMessage(connection.getStatusLine() + "\n");
					throw new FtpProtocolException("Unable to Delete File "
							+ remoteDir);
				} catch (Exception e) {
					view.showError(e);
					if (proxyType == 1 && attempt <= maxiumumAttempts) {
						if (proxyType == 1) {
							// Reconnects into the current remote directory, and the loop then
							// sends the delete again.
							reconnect(getRemoteDir(false));
							refreshView();
						}
					} else
						throw e;
				}
			}
		}
	}

	/**
	 * The listing cache is keyed by directory, with the root stored as the separator.
	 */
	public void forgetCachedEntry(String dir) {
		// getRemoteDir() names the root ""
		if (dir.equals(""))
			dir = getRemoteSeparator();
		if (listingCache.containsKey(dir))
			listingCache.remove(dir);
	}

	/**
	 * Pending error replies are shown before the upload command, and the upload's own replies
	 * after it.
	 */
	public OutputStream openOutputStream(String outputName) throws IOException {
		if (connection.hasError()) {
			view.showMessage(connection.getLastReply() + "\n");
			view.showMessage(connection.getStatusLine());
		}
		BufferedOutputStream os = connection.openWriteStream(outputName);
		view.showMessage(connection.getStatusLine());
		return os;
	}

	public void getInBackground(Vector remoteFiles) {
		new Thread(new CollectJob(this, remoteFiles)).start();
	}

	/**
	 * Shows pending error replies first, then opens a binary download and shows its replies.
	 */
	public InputStream openInputStream(String filename) throws IOException {
		if (connection.hasError()) {
			view.showMessage(connection.getLastReply() + "\n");
			view.showMessage(connection.getStatusLine());
		}
		BufferedInputStream is = connection.openReadStream(filename);
		view.showMessage(connection.getStatusLine());
		return is;
	}

	/**
	 * Opens a download of remoteFile into localFile. Returns null if the data connection fails in
	 * both modes or an I/O error occurs; streams opened so far are closed first.
	 */
	private FileTransfer openTransferStream(String localFile, String remoteFile)
			throws IOException {
		if (getPlatform() != 2 && getPlatform() != 3) {
		}
		String displayName = localFile.substring(localFile
				.lastIndexOf(getLocalSeparator()) + 1, localFile.length());
		long knownSize = 0;
		FileTransfer fileTransfer = null;
		BufferedInputStream inputStream = null;
		BufferedReader textReader = null;
		try {
			// Text mode applies if the session forces it, or outside proxyType 1 in view mode 2
			// for extensions listed in textExtensions.
			boolean textMode = false;
			if (isTextMode()
					|| (getProxyType() != 1 && view
							.getViewMode() == 2 && textExtensions
							.contains(getExtension(remoteFile)))) {
				textMode = true;
			}
			if (!textMode) {
				if (connection.hasError()) {
					view.showMessage(connection.getLastReply() + "\n");
					view.showMessage(connection.getStatusLine());
				}
				try {
					inputStream = connection.openReadStream(remoteFile);
					view.showMessage(connection.getStatusLine());
					if (debugEnabled)
						System.out
								.println("Successfully opened data connection.");
				} catch (Exception dataConnectionException) {
					if (debugEnabled)
						System.out
								.println("Exception trying to open Data connection: ");
					view.showError(dataConnectionException);
					if (debugEnabled)
						System.out
								.println("Switching between active/passive...");
					view.showMessage(connection.getStatusLine());
					// Switches once between passive and active and retries. The switched mode
					// stays in place for later transfers.
					setPassiveMode(!isPassiveMode());
					connection.setMode(isPassiveMode());
					try {
						inputStream = connection.openReadStream(remoteFile);
						view.showMessage(connection.getStatusLine());
						if (debugEnabled)
							System.out
									.println("Successfully opened data connection on 2nd attempt.");
					} catch (Exception dce2) {
						view.showMessage(connection.getStatusLine());
						if (debugEnabled) {
							System.out
									.println("Exception trying to open Data connection 2nd attempt: ");
						}
						view.showError(dce2);
						if (debugEnabled)
							System.out
									.println("Giving up on data connection for "
											+ displayName);
						return null;
					}
				}
				// The size only feeds progress; if the query fails it stays 0.
				try {
					knownSize = getRemoteSize(remoteFile);
				} catch (Exception e) {
				}
				// FileOutputStream truncates localFile, so this path always writes from the start.
				fileTransfer = new FileTransfer(displayName, knownSize, 0,
						inputStream, new BufferedOutputStream(
								new FileOutputStream(localFile)));
			} else {
				// hasPendingError first waits for the reply that ends an earlier transfer.
				if (connection.hasPendingError()) {
					view.showMessage(connection.getLastReply() + "\n");
					view.showMessage(connection.getStatusLine());
				}
				textReader = connection.openTextReader(remoteFile);
				// The replies to the text request are taken and not shown.
				connection.getStatusLine();
				try {
					knownSize = getRemoteSize(remoteFile);
				} catch (Exception e) {
					view.showError(e);
				}
				fileTransfer = new FileTransfer(displayName, knownSize, 0,
						textReader, new BufferedWriter(new FileWriter(localFile)));
			}
			view.showMessage(connection.getLastReply() + "\n");
			view.showMessage(connection.getStatusLine());
		} catch (NullPointerException nu) {
			if (inputStream != null)
				inputStream.close();
			if (textReader != null)
				textReader.close();
			view.showMessage(nu.getMessage() + "\n");
			view.showMessage(connection.getStatusLine());
			return null;
		} catch (IOException io) {
			if (inputStream != null)
				inputStream.close();
			if (textReader != null)
				textReader.close();
			view.showMessage(io.getMessage() + "\n");
			view.showMessage(connection.getStatusLine());
			return null;
		} catch (Exception e) {
			if (inputStream != null)
				inputStream.close();
			if (textReader != null)
				textReader.close();
			view.showMessage(connection.getStatusLine());
			view.showError(e);
			view.showMessage(e.toString() + "\n");
		}
		return fileTransfer;
	}

	/**
	 * Like openTransferStream, but asks the server for bytes from resumeCount on and writes them
	 * into localFile at that offset, keeping the first resumeCount bytes.
	 */
	private FileTransfer openResumeStream(String localFile, String remoteFile, long resumeCount)
			throws IOException {
		if (getPlatform() != 2 && getPlatform() != 3) {
		}
		String displayName = localFile.substring(localFile
				.lastIndexOf(getLocalSeparator()) + 1, localFile.length());
		long knownSize = 0;
		FileTransfer fileTransfer = null;
		try {
			if (connection.hasError()) {
				view.showMessage(connection.getLastReply() + "\n");
				view.showMessage(connection.getStatusLine());
			}
			BufferedInputStream inputStream = connection.openResumeRead(
					remoteFile, resumeCount);
			// Taken before getRemoteSize, so the open replies are shown ahead of the size query's
			// replies.
			String pendingStatus = connection.getStatusLine();
			try {
				knownSize = getRemoteSize(remoteFile);
			} catch (Exception e) {
				view.showError(e);
			}
			view.showMessage(pendingStatus);
			// Mode "rw" keeps the existing content, and seek places the new bytes after it. With
			// resumeCount 4096, writing starts at the 4097th byte.
			RandomAccessFile localOut = new RandomAccessFile(localFile, "rw");
			localOut.seek(resumeCount);
			fileTransfer = new FileTransfer(displayName, knownSize,
					resumeCount, inputStream, localOut);
			view.showMessage(connection.getLastReply() + "\n");
			view.showMessage(connection.getStatusLine());
		} catch (NullPointerException nu) {
			view.showMessage(connection.getStatusLine());
			return null;
		} catch (IOException io) {
			view.showMessage(connection.getStatusLine());
			return null;
		} catch (Exception e) {
			view.showMessage(connection.getStatusLine());
			view.showError(e);
			view.showMessage(e.toString() + "\n");
		}
		return fileTransfer;
	}

	/**
	 * Returns true if <i>path</i> resolves to <i>baseDir</i> or a location
	 * below it. An empty <i>baseDir</i> stands for the local root.
	 */
	private boolean isWithinDirectory(String baseDir, String path) {
		try {
			if (baseDir == null || baseDir.length() == 0)
				baseDir = getLocalSeparator();
			// Canonical paths resolve ".." and links, so "base/../x" is judged by where it really
			// points.
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (target.equals(base))
				return true;
			// The trailing separator stops a sibling like "/data2" from matching the base "/data".
			if (!base.endsWith(File.separator))
				base += File.separator;
			return target.startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	private boolean localFileExists(String localFileName) {
		if (getPlatform() != 2 && getPlatform() != 3) {
		}
		return (new File(localFileName)).exists();
	}

	/**
	 * Removes remote files whose local copy has the same size, unless dates
	 * are compared and the remote copy is newer.
	 */
	private Vector filterUnchangedFiles(Vector remoteFiles) {
		Vector newRemoteFiles = new Vector();
		String remoteFile = null;
		String remoteDir = getRemoteDir(false);
		int prefixLength = remoteDir.length();
		for (int i = 0; i < remoteFiles.size(); i++) {
			remoteFile = remoteFiles.elementAt(i).toString();
			// The local path is the local base plus the part of the remote path after the working
			// directory. For remote dir "/pub", file "/pub/a/b.txt" and base "C:\dl\", this gives
			// "C:\dl\a\b.txt".
			String localFile = remoteFile.substring(prefixLength, remoteFile.length());
			if (getLocalSeparator().compareTo("\\") == 0) {
				localFile = localFile.replace(getRemoteSeparator().charAt(0), '\\');
			}
			if (!localFile.startsWith(getLocalSeparator()))
				localFile = getLocalSeparator() + localFile;
			String localDir = getLocalBaseDir();
			if (localDir.endsWith(getLocalSeparator())) {
				localDir = localDir.substring(0, localDir.length() - 1);
			}
			localFile = localDir + localFile;
			long remoteSize = getRemoteSize(remoteFile);
			long localSize = getFileSize(localFile);
			// A file with a different size stays in remoteFiles to be transferred.
			if (remoteSize != localSize) {
				continue;
			} else {
				boolean includeFile = false;
				if (compareDates == true) {
					// timezoneComp is in minutes; 60 shifts the remote time back by 3,600,000 ms
					// before comparing.
					long relativeTime = 60000 * timezoneComp;
					Date remoteDate = getRemoteModTime(remoteFile);
					Date fudgeDate = new Date(remoteDate.getTime()
							- relativeTime);
					Date localDate = getLocalModTime(localFile);
					if (fudgeDate.after(localDate))
						includeFile = true;
				}
				if (includeFile == false) {
					// Steps back so the element that moved into slot i is not skipped. The list
					// passed in is changed in place and returned.
					remoteFiles.removeElementAt(i);
					i--;
				}
			}
		}
		return remoteFiles;
	}

	public void setBufferSize(int size) {
		bufferSize = size;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setPendingDirectory(String pendingDirectory) {
		this.pendingDirectory = pendingDirectory;
	}

	public String getPendingDirectory() {
		return pendingDirectory;
	}

	/**
	 * Closes the connection and opens a new one by the same route: direct for 0, proxy for 4,
	 * SOCKS otherwise. It then logs in, sets passiveMode again and returns to remotePath. If login
	 * fails, handleConnectFailure() takes over.
	 */
	class ReconnectTask implements Runnable {
		public void run() {
			try {
				// Recreate the connection
				connection.close();
				connection = null;
				busy = true;
				String remoteDir = remotePath;
				// remotePath names the root "", so the separator is used for changeDir.
				if (remoteDir.compareTo("") == 0)
					remoteDir = getRemoteSeparator();
				connected = false;
				if (getPlatform() != 2 && getPlatform() != 3) {
				}
				// Reconnect
				try {
					try {
						if (getProxyType() == 0) {
							connectDirect();
						} else if (getProxyType() == 4) {
							connectViaProxy();
						} else {
							connectViaSocks();
						}
						// Greeting replies are taken and dropped, so they are not shown with the
						// next command's status.
						connection.getStatusLine();
					} catch (NoRouteToHostException err1) {
						throw err1;
					} catch (UnknownHostException err2) {
						throw err2;
					} catch (ConnectException err3) {
						throw err3;
					}
					try {
						connection.login(userName, password);
						System.out.println(connection.getStatusLine());
						connection.getStatusLine();
						// The passive or active choice is applied to the new connection too.
						connection.setMode(passiveMode);
					} catch (IOException e) {
						handleConnectFailure();
						return;
					}
					connection.getStatusLine();
					connected = true;
					connection.getStatusLine();
					connection.changeDir(remoteDir);
					connection.getStatusLine();
					busy = false;
				} catch (Exception e) {
					view.showError(e);
					handleConnectFailure();
				}
			} catch (Exception e) {
				view.showError(e);
				busy = false;
			}
		}
	}

	/**
	 * Downloads one remote file through tempFile, moves it into the temp directory under its
	 * remote name, and opens it, either directly or through an "open as" dialog.
	 */
	class FetchTask implements Runnable {
		String remoteName;
		boolean showAsDialog = false;

		public FetchTask(String remoteName) {
			this(remoteName, false);
		}

		public FetchTask(String remoteName, boolean showAsDialog) {
			this.remoteName = remoteName;
			this.showAsDialog = showAsDialog;
		}

		public void run() {
			if (getPlatform() != 2 && getPlatform() != 3) {
			}
			try {
				// A trailing "*" is dropped before the name is used.
				if (remoteName.endsWith("*"))
					remoteName = remoteName.substring(0, remoteName.length() - 1);
				String tempDest = tempFile.getAbsolutePath();
				String fileLabel = "";
				String destFile = "";
				if (serverType == 2) {
					fileLabel = remoteName.substring(remoteName
							.lastIndexOf("'") + 2);
					destFile = getTempDir() + getLocalSeparator()
							+ fileLabel;
				} else {
					fileLabel = remoteName
							.substring(remoteName
									.lastIndexOf(getRemoteSeparator()) + 1,
									remoteName.length());
					destFile = getTempDir() + getLocalSeparator()
							+ fileLabel;
				}
				// A trailing alias marker "%" is not part of the local name.
				if (destFile.endsWith("%"))
					destFile = destFile.substring(0, destFile.length() - 1);
				// The local name must stay inside the temp directory once ".." and links are
				// resolved.
				if (!isWithinDirectory(getTempDir(), destFile))
					throw new IOException("Invalid local path: " + destFile);
				Vector remoteFiles = new Vector();
				remoteFiles.addElement(remoteName);
				TransferJob remoteJob = new TransferJob(FtpSession.this,
						remoteFiles);
				remoteJob.useTempFile();
				Thread remoteThread = new Thread(remoteJob);
				remoteThread.start();
				// Waits for the job so the file is complete before it is moved and opened.
				remoteThread.join();
				if (remoteJob.wasCancelled() == false) {
					prepareLocalFile(destFile);
					renameLocalFile(tempDest, destFile);
					if (showAsDialog) {
						if (!BrowserLauncher.showOpenAsDialog(destFile)) {
							view.showError(view.getMessages().getProperty(
									"DIALOG.ERROR.TITLE"), view.getMessages()
									.getProperty("DIALOG.VIEW.ERROR"));
						}
					} else {
						if (!BrowserLauncher.openPath(destFile, (view
								.isApplet() ? ((Applet) view).getAppletContext()
								: null), getOsName())) {
							view.showError(view.getMessages().getProperty(
									"DIALOG.ERROR.TITLE"), view.getMessages()
									.getProperty("DIALOG.VIEW.ERROR"));
						}
					}
				}
			} catch (Exception e) {
				view.showError(e);
			}
		}
	}

	/**
	 * Opens a local path with the platform handler; inside an applet this goes through its
	 * AppletContext.
	 */
	class LaunchTask implements Runnable {
		String path;
		boolean showAsDialog = false;

		public LaunchTask(String path) {
			this(path, false);
		}

		public LaunchTask(String path, boolean showAsDialog) {
			this.path = path;
			this.showAsDialog = showAsDialog;
		}

		public void run() {
			if (getPlatform() != 2 && getPlatform() != 3) {
			}
			if (showAsDialog) {
				if (!BrowserLauncher.showOpenAsDialog(path)) {
					view.showError(view.getMessages().getProperty(
							"DIALOG.ERROR.TITLE"), view.getMessages()
							.getProperty("DIALOG.VIEW.ERROR"));
				}
			} else {
				if (!BrowserLauncher.openPath(path, (view.isApplet() ? ((Applet) view)
						.getAppletContext()
						: null), getOsName())) {
					view.showError(view.getMessages().getProperty(
							"DIALOG.ERROR.TITLE"), view.getMessages()
							.getProperty("DIALOG.VIEW.ERROR"));
				}
			}
		}
	}

	/**
	 * Transfers entries one after another and reports progress to observers. serverType 2 or 3
	 * runs runPut; every other type runs runGet.
	 */
	static class TransferJob extends SettingsModel implements Runnable, Observer {
		Vector entries;
		FileTransfer transfer;

		// Booleans
		boolean finished, toTempFile, overwriteSet, resumeChosen, wasCancelled;
		long resumeOffset;

		// Integers
		int overwriteMode;
		int fileCount;
		int filesDone;

		// Longs
		long totalBytes, bytesDone, bytesBefore, startTime;

		/** The session this job belongs to */
		private final FtpSession session;

		/** Constructs a transfer job for a set of files. */
		public TransferJob(FtpSession session, Vector entries) {
			this.session = session;
			transfer = null;
			finished = false;
			toTempFile = false;
			overwriteSet = false;
			resumeChosen = false;
			resumeOffset = 0;
			wasCancelled = false;
			// -1 means ask. 1 skips this file and asks again next time, 3 skips without asking,
			// and 2 overwrites without asking.
			overwriteMode = -1;
			fileCount = 0;
			filesDone = 0;
			totalBytes = 0;
			bytesDone = 0;
			bytesBefore = 0;
			startTime = 0;
			this.entries = entries;
		}

		public long getTotalBytes() {
			return totalBytes;
		}

		public long getBytesDone() {
			return bytesDone;
		}

		/**
		 * For example, 512 of 2048 bytes gives 25. Only runGet sets totalBytes.
		 */
		public int getTotalPercent() {
			return (int) Math.round((double) bytesDone / totalBytes * 100);
		}

		public int getFileCount() {
			return fileCount;
		}

		public int getFilesDone() {
			return filesDone;
		}

		public void useTempFile() {
			this.toTempFile = true;
		}

		/** Mode 0 skips existing local files, any other mode overwrites them. */
		public void setOverwriteMode(int mode) {
			if (mode == 0) {
				this.overwriteMode = 3;
			} else {
				this.overwriteMode = 2;
			}
			this.overwriteSet = true;
		}

		/**
		 * Only progress from the current transfer is passed on.
		 */
		public void update(Observable source, Object param) {
			if (source == transfer)
				notifyProgress();
		}

		public int getFilePercent() {
			if (transfer != null)
				return transfer.getPercent();
			return 0;
		}

		public double getFileRateKbps() {
			if (transfer != null)
				return transfer.getRateKbps();
			return 0;
		}

		/**
		 * Kilobytes per second of wall time since runGet started; 2,048,000 bytes in 10 s gives
		 * 200.
		 */
		public double getAverageRateKbps() {
			Date date = new Date();
			double totalTime = ((double) date.getTime() - (double) startTime) / 1000;
			double actualTransferRate = (bytesDone / 1024.0) / totalTime;
			return actualTransferRate;
		}

		public String getFileName() {
			if (transfer != null)
				return transfer.getFileName();
			return "";
		}

		/** Returns the bytes transferred so far */
		public long getFileBytesDone() {
			if (transfer != null)
				return transfer.getBytesDone();
			return 0;
		}

		/** Returns the total number of bytes to transfer */
		public long getFileSize() {
			if (transfer != null)
				return transfer.getTotalSize();
			return 0;
		}

		public boolean isCancelled() {
			if (transfer != null)
				return finished && transfer.isCancelled();
			return finished;
		}

		/**
		 * Cancelling a running transfer reconnects and waits for it, so the new connection is in
		 * place before finishJob runs.
		 */
		public void setCancelled(boolean cancelled) {
			this.finished = cancelled;
			if (transfer != null) {
				transfer.setCancelled(cancelled);
				notifyProgress();
				session.view.showBusy(session.view.getMessages().getProperty(
				"DIALOG.BUSY.CANCELLING"));
				Thread t = new Thread(session.new ReconnectTask());
				t.start();
				try {
					t.join();
				} catch (Exception je) {
					session.view.showError(je);
				}
				session.view.hideBusy();
				session.finishJob();
			}
		}

		public double getFileElapsed() {
			if (transfer != null)
				return transfer.getElapsed();
			return 0.0;
		}

		public boolean wasCancelled() {
			return wasCancelled;
		}

		/** Notifies whoever interested in the current transfer progress */
		public void notifyProgress() {
			// bytesBefore holds the bytes of finished files, so bytesDone covers the whole job.
			if (transfer != null)
				bytesDone = bytesBefore + transfer.getBytesDone();
			setChanged();
			notifyObservers();
		}

		/** Transfers the vector of files. */
		public void run() {
			// An invalid pending directory is dropped before any transfer starts.
			if (!session.pendingDirectory.equals("")
					&& !session.isDirectoryValid(session.pendingDirectory)) {
				session.pendingDirectory = "";
			}
			if (session.serverType == 2
					|| session.serverType == 3)
				runPut();
			else
				runGet();
		}

		/** Transfers the vector of files. */
		public void runPut() {
			boolean failed = false;
			String remoteDir = session.getWorkingDir();
			if (remoteDir == null || session.failed == true)
				failed = true;
			else
				session.view.showBusy(this);
			for (int i = 0; i < entries.size() && failed == false
					&& !isCancelled(); i++) {
				// Names are cut down to paths relative to the local base: for serverType 2 after
				// the alias quote, for 3 after remoteDir and its separator.
				String remoteName = entries.elementAt(i).toString();
				// Strip directory aliases
				if (session.serverType == 2)
					remoteName = remoteName.substring(remoteName
							.lastIndexOf("'") + 2);
				else if (session.serverType == 3)
					remoteName = remoteName.substring(remoteDir.length() + 1);
				String localFile = "";
				try {
					String entryName = remoteName;
					localFile = session.getLocalBaseDir();
					if (!localFile.endsWith(session.getLocalSeparator())) {
						localFile += session.getLocalSeparator();
					}
					localFile += entryName;
					// Checked before the switch to tempFile, so the confinement applies to the
					// real target.
					if (!session.isWithinDirectory(session.getLocalBaseDir(),
							localFile)) {
						throw new IOException("Invalid local path: " + localFile);
					}
					if (toTempFile == true) {
						localFile = session.tempFile.getAbsolutePath();
					}
					boolean localExists = session.localFileExists(localFile);
					if (localExists && toTempFile == false
							&& session.hasResumeOffset(1, session.host, session.userName,
									localFile, remoteName)) {
						resumeOffset = session.getResumeOffset(1, session.host,
								session.userName, localFile, remoteName);
						// Resume is offered only if the recorded offset equals the local file's
						// current size. An offset of 0 or a mismatch starts over.
						if (resumeOffset == 0
								|| resumeOffset != session.getFileSize(localFile)) {
							resumeChosen = false;
						} else {
							String resumeMessage = session.view.getMessages()
									.getProperty("DIALOG.RESUME.TITLE");
							resumeChosen = session.view
									.confirmReconnect(
											resumeMessage,
											localFile
													.substring(
															localFile
																	.lastIndexOf(session
																			.getLocalSeparator()) + 1,
															localFile.length())
													+ " is partially transferred.  Would you like to resume this transfer?");
						}
						// The record is cleared whether or not the user resumes; a new one is
						// written if this transfer stops short.
						try {
							session.clearResumeOffset(1, session.host,
									session.userName, localFile, remoteName);
						} catch (Exception tse) {
						}
					}
					if (overwriteMode != 2
							&& overwriteMode != 3 && toTempFile == false
							&& localExists && resumeChosen == false) {
						String dialogTitle = session.view.getMessages()
								.getProperty("DIALOG.OVERWRITE.TITLE");
						String dialogMessage = session.view.getMessages()
								.getProperty("DIALOG.OVERWRITE.MESSAGE");
						overwriteMode = session.view.chooseOverwrite(dialogTitle,
								localFile + " " + dialogMessage);
					}
					if ((overwriteMode == 1 || overwriteMode == 3)
							&& localExists && resumeChosen == false)
						continue;
					try {
						session.busy = true;
						if (resumeChosen == true) {
							transfer = session.openResumeStream(localFile,
									remoteName, resumeOffset);
							resumeChosen = false;
						} else {
							transfer = session.openTransferStream(localFile,
									remoteName);
						}
						if (transfer == null){
							throw new Exception("Error occured during PUT");
						}
						// Classic Mac OS (platform 3 without "OS X" in the name) gets 256-byte
						// buffers and a speed limit of 5120.
						if (session.getPlatform() == 3
								&& session.getOsName().indexOf("OS X") == -1) {
							transfer.setReadBuffer(256);
							transfer.setWriteBuffer(256);
							transfer.setSpeedLimit(5120);
						} else {
							transfer.setReadBuffer(session.bufferSize);
							transfer.setWriteBuffer(session.bufferSize);
						}
						transfer.addObserver(this);
						notifyProgress();
						Thread thread = new Thread(transfer);
						thread.start();
						thread.join();
						long bytesTransferred = transfer.getBytesDone();
						if (isCancelled()) {
							wasCancelled = true;
						}
						// A transfer that stopped short and can be resumed leaves an offset for
						// the next attempt.
						if (bytesTransferred != transfer.getTotalSize()
								&& transfer.isResumable() == true) {
							session.recordResumeOffset(1, session.host,
									session.userName, localFile, remoteName,
									bytesTransferred);
						}
						if (transfer.hasError()) {
							throw new IOException("transfer error");
						}
						// Keep one decimal place of the rate
						String avgPerf = ""+transfer.getRateKbps();
						String totalt = session.formatElapsed(transfer.getElapsed());
						session.view.showMessage("Done transfering "
								+ transfer.getFileName() + ".  Transferred "
								+ transfer.getBytesDone() + " bytes in "
								+ transfer.getElapsed() + totalt + avgPerf.substring(0, avgPerf.indexOf(".")+2)
								+ " KB/s" + "\n");
						session.busy = false;
					} catch (Exception e) {
						// Setting failed ends the loop after this file.
						failed = true;
						session.busy = false;
						session.view
								.showMessage("Error transferring file: "
										+ remoteName
												.substring(
														remoteName
																.lastIndexOf(session
																		.getRemoteSeparator()) + 1,
														remoteName.length()) + "\n");
						session.view.showError(e);
						continue;
					}
				} catch (Exception e) {
					session.view.showError(e);
				}
			}
			finished = true;
			notifyProgress();
			if (failed && session.failed == false) {
				session.view.showError(session.view.getMessages()
						.getProperty("DIALOG.ERROR.TITLE"), session.view
						.getMessages().getProperty(
								"DIALOG.ERROR.TRANSFER"));
			}
			session.busy = false;
			session.finishJob();
		}

		/** Transfers the vector of files. */
		public void runGet() {
			boolean failed = false;
			String remoteDir = session.getWorkingDir();
			if (remoteDir == null || session.failed == true)
				failed = true;
			else
				session.view.showBusy(this);
			fileCount = entries.size();
			// Sums the sizes of all entries; a skipped file's size is subtracted below so the
			// percentages stay right.
			totalBytes = session.sumSizes(entries);
			Date date = new Date();
			startTime = date.getTime();
			for (int i = 0; i < entries.size() && failed == false; i++) {
				// Counts the file being worked on, so filesDone reaches fileCount on the last one.
				filesDone++;
				if (isCancelled())
					break;
				String remoteFile = entries.elementAt(i).toString();
				if (remoteFile.endsWith("%")) {
					remoteFile = (String) session.aliases
							.getProperty(remoteFile);
					if (!session.isExcluded(remoteFile)) {
					}
				}
				String localFile = "";
				// A directory entry creates its local counterpart instead of being transferred.
				if (remoteFile.endsWith(session.getRemoteSeparator())) {
					// Make directory on local drive...
					// Remove remoteDir from remoteFile path
					remoteFile = remoteFile.substring(remoteDir.length(),
							remoteFile.length());
					// If needed, convert to windows separator
					if (session.getLocalSeparator().compareTo("\\") == 0)
						remoteFile = remoteFile.replace(session
								.getRemoteSeparator().charAt(0), '\\');
					if (!remoteFile.startsWith(session.getLocalSeparator()))
						remoteFile = session.getLocalSeparator() + remoteFile;
					localFile = session.getLocalBaseDir();
					if (localFile.endsWith(session.getLocalSeparator()))
						localFile = localFile.substring(0, localFile.length() - 1);
					localFile += remoteFile;
					// Drops the part after the last separator. For example, "C:\dl\a\b\" becomes
					// "C:\dl\a\b".
					remoteFile = localFile
							.substring(0, localFile
									.lastIndexOf(session.getLocalSeparator()));
					if (session.isWithinDirectory(session.getLocalBaseDir(),
							remoteFile)) {
						session.ensureDirectory(remoteFile);
					} else {
						session.view.showMessage("Invalid local path: "
								+ remoteFile + "\n");
					}
				} else {
					try {
						String filePath = "";
						// The local path is taken relative to remoteDir, or to its alias target,
						// or else it is just the file name.
						if (remoteFile.startsWith(remoteDir)) {
							filePath = remoteFile.substring(remoteDir.length(),
									remoteFile.length());
						} else if (remoteFile.startsWith((String) session.aliases
								.getProperty(remoteDir, remoteDir))) {
							filePath = remoteFile
									.substring(session.aliases
											.getProperty(remoteDir).length(),
											remoteFile.length());
						} else {
							filePath = remoteFile
									.substring(
											remoteFile
													.lastIndexOf(session
															.getRemoteSeparator()),
											remoteFile.length());
						}
						// A rename recorded for this remote file replaces the computed relative
						// path.
						if (session.renames.containsKey(remoteFile)) {
							filePath = (String) session.renames.get(remoteFile);
						}
						if (session.getLocalSeparator().compareTo("\\") == 0)
							filePath = filePath.replace(session
									.getRemoteSeparator().charAt(0), '\\');
						if (!filePath.startsWith(session.getLocalSeparator()))
							filePath = session.getLocalSeparator() + filePath;
						localFile = session.getLocalBaseDir();
						if (localFile.endsWith(session.getLocalSeparator()))
							localFile = localFile.substring(0, localFile.length() - 1);
						localFile += filePath;
						if (!session.isWithinDirectory(session.getLocalBaseDir(),
								localFile)) {
							throw new IOException("Invalid local path: "
									+ localFile);
						}
						if (toTempFile == true) {
							localFile = session.tempFile.getAbsolutePath();
						}
						boolean localExists = session.localFileExists(localFile);
						if (localExists && toTempFile == false
								&& session.hasResumeOffset(1, session.host,
										session.userName, localFile, remoteFile)) {
							resumeOffset = session.getResumeOffset(1,
									session.host, session.userName, localFile,
									remoteFile);
							if (resumeOffset == 0) {
								resumeChosen = false;
							} else {
								String resumeMessage = session.view.getMessages()
										.getProperty("DIALOG.RESUME.TITLE");
								resumeChosen = session
										.view
										.confirmReconnect(
												resumeMessage,
												localFile
														.substring(
																localFile
																		.lastIndexOf(session
																				.getLocalSeparator()) + 1,
																localFile
																		.length())
														+ " is partially transferred.  Would you like to resume this transfer?");
							}
							try {
								session.clearResumeOffset(1, session.host,
										session.userName, localFile, remoteFile);
							} catch (Exception tse) {
							}
						}
						if (overwriteMode != 2
								&& overwriteMode != 3
								&& toTempFile == false && localExists
								&& resumeChosen == false) {
							overwriteMode = session.view.chooseOverwrite(session
									.view.getMessages().getProperty(
											"DIALOG.OVERWRITE.TITLE"), localFile
									+ " "
									+ session.view.getMessages().getProperty(
											"DIALOG.OVERWRITE.MESSAGE"));
						}
						// Transfers when overwriting, when no local copy exists, or when resuming.
						// A skipped file's size is taken off totalBytes.
						if ((overwriteMode != 1 && overwriteMode != 3)
								|| !localExists || resumeChosen == true) {
							// Create the local parent directory
							String localParent = localFile.substring(0, localFile
									.lastIndexOf(session.getLocalSeparator()));
							session.ensureDirectory(localParent);
							try {
								session.busy = true;
								if (resumeChosen == true) {
									transfer = session.openResumeStream(localFile,
											remoteFile, resumeOffset);
									resumeChosen = false;
								} else {
									transfer = session.openTransferStream(localFile,
											remoteFile);
								}
								if (transfer == null){
									throw new Exception("Error occured during GET");
								}
								if (session.isTextMode()) {
									transfer.setReadBuffer(1024);
									transfer.setWriteBuffer(1024);
								} else {
									transfer.setReadBuffer(session.bufferSize);
									transfer.setWriteBuffer(session.bufferSize);
								}
								transfer.addObserver(this);
								notifyProgress();
								Thread thread = new Thread(transfer);
								thread.start();
								thread.join();
								long bytesTransferred = transfer.getBytesDone();
								if (isCancelled()) {
									wasCancelled = true;
								}
								// With deleteOnCancel, the partial local file is removed and no
								// resume offset is kept.
								if (wasCancelled && session.deleteOnCancel) {
									(new File(localFile)).delete();
								} else {
									if (bytesTransferred != transfer.getTotalSize()
											&& transfer.isResumable() == true) {
										session.recordResumeOffset(1, session.host,
												session.userName, localFile,
												remoteFile, bytesTransferred);
									}
								}
								if (transfer.hasError()) {
									throw new IOException("transfer error");
								}
								// Reads the replies that end the transfer. proxyType 0 and 4 must
								// use a PlainFtpConnection here, or the cast fails.
								if (!wasCancelled && (session.proxyType == 0
										|| session.proxyType == 4)) {
									((PlainFtpConnection) session.connection).flushReplies();
									session.view.showMessage(session.connection.getStatusLine());
								}
								bytesBefore += transfer.getBytesDone();
								String totalt= session.formatElapsed(transfer.getElapsed());
								if (wasCancelled) {
									session.view.showMessage("Cancelled transfer.  Transferred "
											+ transfer.getBytesDone()
											+ " bytes in " + totalt);
								} else {
									String avgPerf = ""+transfer.getRateKbps();
									session.view.showMessage("Done transfering "
											+ transfer.getFileName()
											+ ".  Transferred "
											+ transfer.getBytesDone() + " bytes in "
											+ totalt
											+ avgPerf.substring(0, avgPerf.indexOf(".") + 2) + " KB/s" + "\n");
								}
								session.busy = false;
								// MacBinary decoding runs only in view mode 3 for names ending in
								// ".bin". A decoding failure is shown, but the download still
								// counts as done.
								if (session.shouldDecodeMacBinary()
										&& session.view.getViewMode() == 3
										&& localFile.endsWith(".bin")) {
									session.view.showMessage("Decoding " + localFile
											+ " from MacBinary format\n");
									try {
										session.decodeMacBinary(localFile);
										session.view.showMessage("Done.\n");
									} catch (Exception q) {
										session.view.showError(q);
										session.view.showMessage("Failed.\n");
									}
								}
							} catch (Exception e) {
								failed = true;
								session.busy = false;
								session.view.showError(e);
							}
						} else
							totalBytes -= Math.max(0, session.getRemoteSize(remoteFile));
						// Waits 500 ms between files with proxyType 4.
						if (session.proxyType == 4)
							Thread.sleep(500);
					} catch (Exception e) {
						session.view.showError(e);
					}
				}
			}
			finished = true;
			// The pending directory is applied once after the loop, then cleared.
			if (!session.pendingDirectory.equals("")) {
				session.applyPendingDirectory();
				session.pendingDirectory = "";
			}
			notifyProgress();
			if (failed && session.failed == false) {
				session.view.showError(session.view.getMessages()
						.getProperty("DIALOG.ERROR.TITLE"), session.view
						.getMessages().getProperty(
								"DIALOG.ERROR.TRANSFER"));
			}
			session.busy = false;
			session.finishJob();
			// After a failure the session reconnects if reconnectOnError allows it and the
			// reconnect succeeds; otherwise handleFailure() runs.
			if (session.failed) {
				if (!session.reconnectOnError
						|| !session.reconnect(session
								.getRemoteDir(false)))
					session.handleFailure();
			}
		}
	}

	/**
	 * Deletes remote names recursively on its own thread. A single name containing "*" is expanded
	 * against the current listing, using the part after the last separator as the pattern.
	 */
	static class DeleteJob extends FlagModel implements Runnable {
		Vector targets;
		boolean active, running, finished, cancelRequested;

		public boolean isRunning() {
			return running;
		}

		public boolean isFinished() {
			return finished;
		}

		public boolean isActive() {
			return active;
		}

		/** The session this job belongs to */
		private final FtpSession session;

		public DeleteJob(FtpSession session, Vector targets) {
			this.session = session;
			this.targets = null;
			this.active = false;
			this.running = false;
			this.finished = false;
			this.cancelRequested = false;
			this.targets = targets;
		}

		public void setCancelled(boolean cancel) {
			this.cancelRequested = cancel;
		}

		public boolean isCancelled() {
			return cancelRequested;
		}

		public void reset() {
			setChanged();
			notifyObservers();
		}

		public void run() {
			boolean error = false;
			// Saved so the session returns here after the recursion has moved through other
			// directories.
			String remoteDir = session.remotePath;
			this.active = true;
			reset();
			session.view.showBusy(this, session.view.getMessages().getProperty(
					"DIALOG.BUSY.DELETING"));
			if (targets.size() == 1
					&& targets.elementAt(0).toString().indexOf("*") != -1) {
				String filePattern = targets.elementAt(0).toString();
				targets = new Vector();
				String remoteName = "";
				String patternToUse = "";
				if (filePattern.indexOf(session.getRemoteSeparator()) != -1) {
					// For paths with pattern, extract just pattern
					patternToUse = filePattern.substring(filePattern
							.lastIndexOf(session.getRemoteSeparator()) + 1);
				} else {
					patternToUse = filePattern;
				}
				Vector entryList = null;
				try {
					entryList = session.listRawEntries();
					for (int i = 0; i < entryList.size() && !this.isCancelled(); i++) {
						remoteName = entryList.elementAt(i).toString();
						if (remoteName.startsWith("?"))
							continue;
						if (remoteName.indexOf("|") != -1) {
							remoteName = remoteName.substring(remoteName
									.lastIndexOf("|") + 1, remoteName.length());
						}
						remoteName = (new StringTokenizer(remoteName, "<"))
								.nextToken();
						if (FtpClient.matchesPattern(remoteName, patternToUse)) {
							targets.addElement(remoteName);
						}
					}
				} catch (Exception e) {
					error = true;
					session.view.showError(e);
				}
			}
			// A failure marks an error, but the next target is still tried.
			for (int i = 0; i < targets.size() && !cancelRequested; i++) {
				try {
					session.deleteRecursive(this, targets.elementAt(i).toString());
				} catch (Exception e) {
					error = true;
				}
			}
			session.busy = false;
			// Every cache is cleared, since deleted entries may appear in any of them.
			session.dateCache.clear();
			session.sizeCache.clear();
			session.knownDirs.clear();
			session.listingCache.clear();
			session.changeDir(remoteDir);
			this.finished = true;
			this.active = false;
			reset();
			session.view.hideBusy();
			session.refreshView();
			if (error) {
				session.view.showError(session.view.getMessages()
						.getProperty("DIALOG.ERROR.TITLE"), session.view.getMessages()
						.getProperty("DIALOG.DELETE.ERROR"));
			}
		}
	}

	/**
	 * Applies mode to each file through chmodFile and stops at the first that fails. The listing
	 * is refreshed in either case.
	 */
	class ChmodJob implements Runnable {
		Vector files = null;
		String mode = "";

		public ChmodJob(Vector files, String mode) {
			this.files = files;
			this.mode = mode;
		}

		public void run() {
			boolean result = false;
			view.showBusy(view.getMessages().getProperty("DIALOG.BUSY.CHMOD"));
			for (int i = 0; i < files.size(); i++) {
				String path = files.elementAt(i).toString();
				result = chmodFile(path, mode);
				if (!result) {
					break;
				}
			}
			view.hideBusy();
			forgetCachedEntry(getWorkingDir());
			refreshView();
		}
	}

	/**
	 * Expands the selection (patterns and directories) into a flat file list and can drop
	 * unchanged files. It then starts a TransferJob without waiting for it.
	 */
	static class CollectJob extends FlagModel implements Runnable {
		Vector files;
		boolean finished, started, running, cancelRequested;

		public boolean isFinished() {
			return finished;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return started;
		}

		/** The session this job belongs to */
		private final FtpSession session;

		/** Constructs a new job for downloading files from the remote server */
		public CollectJob(FtpSession session, Vector files) {
			this.session = session;
			cancelRequested = false;
			started = false;
			running = false;
			finished = false;
			this.files = files;
		}

		public void setCancelled(boolean cancel) {
			this.cancelRequested = cancel;
		}

		public boolean isCancelled() {
			return cancelRequested;
		}

		public void reset() {
			setChanged();
			notifyObservers();
		}

		public void run() {
			String file = null;
			Vector allFiles = new Vector();
			try {
				session.view.showBusy(this, session.view.getMessages()
						.getProperty("DIALOG.BUSY.GET"));
				for (int i = 0; i < files.size() && !cancelRequested; i++) {
					file = (String) files.elementAt(i);
					String remoteDir = session.getRemoteDir(false);
					if (!remoteDir.endsWith(session.getRemoteSeparator()))
						remoteDir += session.getRemoteSeparator();
					// A pattern matches only plain files in the current listing; directories are
					// skipped.
					if (file.indexOf("*") != -1) {
						String patternToUse = "";
						if (file.indexOf(session.getRemoteSeparator()) != -1) {
							// For paths with pattern, extract just pattern
							patternToUse = file.substring(file
									.lastIndexOf(session.getRemoteSeparator()) + 1);
						} else {
							patternToUse = file;
						}
						String remoteName = "";
						Vector entryList = null;
						try {
							entryList = session.listRawEntries();
							for (int j = 0; j < entryList.size()
									&& !this.isCancelled(); j++) {
								remoteName = entryList.elementAt(j).toString();
								if (remoteName.startsWith("?"))
									continue;
								if (remoteName.indexOf("|") != -1) {
									remoteName = remoteName.substring(remoteName
											.lastIndexOf("|") + 1, remoteName.length());
								}
								remoteName = (new StringTokenizer(remoteName, "<"))
										.nextToken();
								if (remoteName.endsWith(session.getRemoteSeparator()))
									continue;
								if (FtpClient.matchesPattern(remoteName, patternToUse)) {
									allFiles.addElement(remoteDir + remoteName);
								}
							}
						} catch (Exception e) {
							session.view.showError(e);
						}
					} else {
						// A known directory without a trailing separator gets one, so collectFiles
						// descends into it.
						if (!file.endsWith(session.getRemoteSeparator())
								&& session.isKnownDirectory(file))
							file += session.getRemoteSeparator();
						allFiles = FtpClient.mergeVectors(allFiles, session
								.collectFiles(file, this));
					}
				}
				if (session.skipIdentical && !cancelRequested)
					allFiles = session.filterUnchangedFiles(allFiles);
				session.view.hideBusy();
				if (allFiles.size() == 0) {
					session.view.showMessage("No files to be downloaded.\n");
				}
				// If the session became busy in the meantime, no transfer starts and the list is
				// dropped.
				if (session.isReady() && !session.busy && !cancelRequested) {
					new Thread(new TransferJob(session, allFiles)).start();
				}
				if (cancelRequested) {
					session.view.showMessage("Download Cancelled.");
				}
			} catch (Exception e) {
				session.view.hideBusy();
				session.view.showError(e);
			}
		}
	}

	/**
	 * Gathers every remote file under the working directory and every local file under the base.
	 * It then downloads one list and uploads the other, passing mode to both. With skipIdentical,
	 * mode 0 drops remote files already present locally, and mode 1 drops unchanged remote files
	 * and excluded local ones.
	 */
	static class SyncJob extends FlagModel implements Runnable {
		int mode;
		boolean enabled, running, finished, cancelRequested;

		public boolean isRunning() {
			return running;
		}

		public boolean isFinished() {
			return finished;
		}

		public boolean isActive() {
			return enabled;
		}

		/** The session this job belongs to */
		private final FtpSession session;

		public SyncJob(FtpSession session, int mode) {
			this.session = session;
			this.mode = 0;
			cancelRequested = false;
			enabled = false;
			running = false;
			finished = false;
			this.mode = mode;
		}

		public void setCancelled(boolean cancel) {
			this.cancelRequested = cancel;
		}

		public boolean isCancelled() {
			return cancelRequested;
		}

		public void reset() {
			setChanged();
			notifyObservers();
		}

		public void run() {
			String file = null;
			try {
				session.view.showBusy(this, session.view.getMessages()
						.getProperty("DIALOG.BUSY.SYNC"));
				int i;
				Vector remoteFiles = session.listRawEntries();
				Vector foundFiles = new Vector();
				String remoteDir = session.getWorkingDir();
				if (!remoteDir.endsWith(session.getRemoteSeparator()))
					remoteDir += session.getRemoteSeparator();
				for (i = 0; i < remoteFiles.size() && !cancelRequested; i++) {
					file = (String) remoteFiles.elementAt(i);
					if (file.startsWith("?"))
						continue;
					if (file.indexOf("|") != -1) {
						file = file.substring(file.lastIndexOf("|") + 1, file
								.length());
					}
					foundFiles = FtpClient.mergeVectors(foundFiles, session
							.collectFiles(remoteDir + file, this));
				}
				Vector localFiles = session.listLocalFiles();
				Vector foundLocalFiles = new Vector();
				String localDir = session.getLocalBaseDir();
				if (!localDir.endsWith(session.getLocalSeparator()))
					localDir += session.getLocalSeparator();
				for (i = 0; i < localFiles.size() && !cancelRequested; i++) {
					file = (String) localFiles.elementAt(i);
					if (file.startsWith("?"))
						continue;
					if (file.indexOf("|") != -1) {
						file = file.substring(file.lastIndexOf("|") + 1, file
								.length());
					}
					foundLocalFiles = FtpClient.mergeVectors(foundLocalFiles,
							session.collectLocalFiles(localDir + file));
				}
				remoteFiles = foundFiles;
				localFiles = foundLocalFiles;
				String localFile, remoteFile;
				if (session.skipIdentical && mode == 1
						&& !cancelRequested) {
					remoteFiles = session.filterUnchangedFiles(remoteFiles);
					String remotePath = "";
					remoteDir = session.getWorkingDir();
					// Remove excluded files from the local upload list
					for (i = 0; i < localFiles.size() && !cancelRequested; i++) {
						localFile = localFiles.elementAt(i).toString();
						remotePath = "";
						// For base "C:\dl\", the local file "C:\dl\a\b" gives "/a/b", which is
						// appended to remoteDir.
						remoteFile = localFile.substring(session.getLocalBaseDir()
								.length(), localFile.length());
						if (session.getLocalSeparator().compareTo("\\") == 0)
							remoteFile = remoteFile.replace(session
									.getLocalSeparator().charAt(0), '/');
						if (!remoteFile.startsWith(session.getRemoteSeparator()))
							remoteFile = session.getRemoteSeparator() + remoteFile;
						remotePath = remoteDir + remoteFile;
						if (session.isExcluded(remotePath)) {
							localFiles.removeElementAt(i);
							i--;
						}
					}
				}
				// Remove remote files that already exist locally
				if (session.skipIdentical && mode == 0
						&& !cancelRequested) {
					localFiles = session.filterChangedFiles(localFiles);
					int startOfRemotePath = session.getWorkingDir().length();
					for (i = 0; i < remoteFiles.size() && !cancelRequested; i++) {
						remoteFile = remoteFiles.elementAt(i).toString();
						localFile = remoteFile.substring(startOfRemotePath,
								remoteFile.length());
						if (session.getLocalSeparator().compareTo("\\") == 0) {
							localFile = localFile.replace(session
									.getRemoteSeparator().charAt(0), '\\');
						}
						if (!localFile.startsWith(session.getLocalSeparator()))
							localFile = session.getLocalSeparator() + localFile;
						localDir = session.getLocalBaseDir();
						if (localDir.endsWith(session.getLocalSeparator())) {
							localDir = localDir.substring(0, localDir.length() - 1);
						}
						localFile = localDir + localFile;
						if (session.localFileExists(localFile)) {
							remoteFiles.removeElementAt(i);
							i--;
						}
					}
				}
				session.view.hideBusy();
				if (remoteFiles.size() == 0) {
					System.out.println("No files to be restored");
				} else if (session.isReady() && !session.busy && !cancelRequested) {
					TransferJob job = new TransferJob(session, remoteFiles);
					job.setOverwriteMode(mode);
					Thread thread = new Thread(job);
					thread.start();
					// The download finishes before the upload starts; the upload itself is not
					// waited for.
					thread.join();
				}
				if (localFiles.size() == 0) {
					System.out.println("No files to be transferred");
				} else if (!cancelRequested) {
					UploadWorker uw = new UploadWorker(session, localFiles);
					uw.setTransferMode(mode);
					new Thread(uw).start();
				}
				if (cancelRequested) {
					session.view.showMessage("Synchronization Cancelled.");
				}
			} catch (Exception e) {
				session.view.showError(e);
			}
		}
	}
}
