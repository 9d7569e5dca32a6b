package unlimited.ftp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import unlimited.browser.SortIndexer;

/**
 * The state of a session: the control connection and how it is made, the
 * remote directory and its listings with their caches, the local directory,
 * the transfer settings and the resume bookkeeping. FtpSession adds the jobs.
 */
public abstract class FtpClient {

	Messages view;
	FtpConnection connection;

	/** A command or a job is running */
	boolean busy = false;
	boolean connected = false;
	/** The connection broke */
	boolean failed = false;
	/** 0 direct, 4 through an FTP proxy, others through SOCKS */
	int proxyType = 0;
	/** The local platform: 0 Unix, 1 Windows, 2 Mac OS, 3 Mac OS with MRJ */
	int serverType = 0;
	/** The data connections are passive */
	boolean passiveMode = true;

	String host = "";
	int port = 21;
	String userName = "";
	String password = "";
	/** The remote directory to go to after connecting */
	String remotePath = "";
	/** Rename and delete are refused outside this directory */
	String rootDir = "";
	int connectTimeout = -1;
	int soTimeout = -1;
	int soLinger = -1;
	/** 0 plain FTP; 1 through an HTTP gateway, 3 and 4 secured (as the applet's secure mode) */
	int protocol = 0;
	/** The remote folder below the working directory that uploads go to ("" for the working directory) */
	String uploadTarget = "";
	int putBufferSize = 512;
	/** Transfers choose text or binary by extension */
	boolean autoTransfer = true;
	String home = System.getProperty("user.home");
	String localSeparator = File.separator;
	String systemInfo = "";
	/** The order of the local listing: 0 name, 1 size, 2 date, 3 extension */
	int localSort = 0;
	/** The order of the remote listing, the same way */
	int remoteSort = 0;
	/** Remote names starting with "." are listed */
	boolean showHidden = false;
	boolean cacheEnabled = true;
	/** When not empty, connecting is refused to other hosts */
	Vector hostsAllowed = new Vector();
	/** A remote directory made (if missing) after connecting */
	String createDirOnConnect = "";
	/** Browsing stays below the directory of the connect */
	boolean lockedDir = false;
	/** Sizes are shown in KB and MB */
	boolean sizeInKb = true;
	/** A connect is under way */
	boolean connecting = false;
	// settings of the page kept with the session
	boolean preserveModTime = false;
	boolean autoAllOverwrite = false;
	boolean httpResume = true;
	String charset = null;
	Object proxyConfig = null;
	/** The remote working directory, null before connecting */
	String workingDir = null;

	File currentDir = new File(System.getProperty("user.home"));
	/**
	 * The hash code keeps the temporary files of two sessions apart.
	 */
	File tempFile = new File(getTempDir(), "unlimitedftp" + hashCode() + ".tmp");

	Hashtable listingCache = new Hashtable();
	Hashtable knownDirs = new Hashtable();
	Hashtable dateCache = new Hashtable();
	Hashtable sizeCache = new Hashtable();
	Hashtable renames = new Hashtable();
	Hashtable resumeOffsets = new Hashtable();
	/** When not empty, only files with these extensions are collected */
	Vector fileFilter = new Vector();
	/** Extensions transferred as text in the automatic mode */
	Vector textExtensions = new Vector();
	/** Patterns of the paths left out of synchronisation */
	Vector excludes = new Vector();
	boolean invertExclude = false;

	boolean debugEnabled = false;
	boolean compareDates = false;
	boolean skipIdentical = false;
	boolean deleteOnCancel = false;
	boolean reconnectOnError = false;
	int timezoneComp = 0;

	public abstract String getPendingDirectory();

	public abstract OutputStream openOutputStream(String outputName) throws IOException;

	// ---------------------------------------------------------------- settings

	public void setView(Messages view) {
		this.view = view;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setConnectTimeout(int millis) {
		connectTimeout = millis;
	}

	public void setSoTimeout(int millis) {
		soTimeout = millis;
	}

	public void setSoLinger(int seconds) {
		soLinger = seconds;
	}

	public void setSecure(int mode) {
		protocol = mode;
	}

	public int getProtocol() {
		return protocol;
	}

	public String getUrl() {
		return "ftp://" + host + ":" + port;
	}

	public void setDebug(boolean debug) {
		debugEnabled = debug;
	}

	public void setAutoTransfer(boolean automatic) {
		autoTransfer = automatic;
	}

	public void setPutBufferSize(Integer size) {
		putBufferSize = size.intValue();
	}

	public void setServerType(int platform) {
		serverType = platform;
	}

	public void setHome(String home) {
		this.home = home;
	}

	public void setFileSeparator(String separator) {
		localSeparator = separator;
	}

	public void setSystemInfo(String info) {
		systemInfo = info;
	}

	public void setRemoteSort(int key) {
		remoteSort = key;
		// Cached listings were sorted in the old order, so they are dropped.
		listingCache.clear();
	}

	public void setShowHidden(boolean show) {
		showHidden = show;
		// Cached listings were filtered under the old setting, so they are dropped.
		listingCache.clear();
	}

	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
	}

	public void setHostsAllowed(Vector hosts) {
		hostsAllowed = hosts;
	}

	public void setCreateDirOnConnect(String dir) {
		createDirOnConnect = dir;
	}

	public void setLockedDir(boolean locked) {
		lockedDir = locked;
	}

	public void setIncremental(boolean incremental) {
		skipIdentical = incremental;
	}

	public void setIncDateTime(boolean compare) {
		compareDates = compare;
	}

	public void setTimezoneComp(int minutes) {
		timezoneComp = minutes;
	}

	public void setAutoReconnect(boolean reconnect) {
		reconnectOnError = reconnect;
	}

	public void setDeleteOnCancel(Boolean delete) {
		deleteOnCancel = delete.booleanValue();
	}

	public void setExtensions(Vector extensions) {
		fileFilter = extensions;
	}

	public void setAsciiExtensions(Vector extensions) {
		textExtensions = extensions;
	}

	/** Adds a pattern (* and ?) of the names left out of synchronisation. */
	public void addPath(String pattern) {
		excludes.addElement(pattern);
	}

	public void setInvertExclude(boolean invert) {
		invertExclude = invert;
	}

	public void setUploadNames(Hashtable names) {
		renames = names;
	}

	public void setSizeInKb(boolean kb) {
		sizeInKb = kb;
	}

	public boolean isFormatSizes() {
		return sizeInKb;
	}

	public void setPreserveModTime(boolean preserve) {
		preserveModTime = preserve;
	}

	public void setAutoAllOverwrite(boolean overwrite) {
		autoAllOverwrite = overwrite;
	}

	public void setHttpResume(Boolean resume) {
		httpResume = resume.booleanValue();
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setProxyConfig(Object params) {
		proxyConfig = params;
	}

	/** The server's certificate: none, plain FTP is not secured */
	public String getCertificate() {
		return "The connection is not secured: there is no certificate.";
	}

	/** The system the program runs on */
	public String getSystemInfo() {
		return systemInfo;
	}

	/** Takes host, port, user and passive mode from <i>profile</i>. */
	public void applyDefaults(Properties profile) {
		host = profile.getProperty("host", host);
		// A port that is not a number throws NumberFormatException.
		port = Integer.parseInt(profile.getProperty("port", "" + port));
		userName = profile.getProperty("user", userName);
		// Any value other than "true" turns passive mode off.
		passiveMode = profile.getProperty("passive", "" + passiveMode).equals("true");
	}

	/** Starts in the home directory. */
	public void initState() {
		currentDir = new File(home);
	}

	/** Before a connect: forgets the listings and a broken connection. */
	public void reset() {
		// The upload names and the resume offsets are kept across connects.
		listingCache.clear();
		knownDirs.clear();
		sizeCache.clear();
		dateCache.clear();
		failed = false;
	}

	/** The start directory, or the one to come back to */
	public void setRemoteDir(String dir) {
		remotePath = dir;
	}

	public void setUploadTarget(String folder) {
		uploadTarget = folder;
	}

	public String getUploadTarget() {
		return uploadTarget;
	}

	public void setLocalSort(int key) {
		localSort = key;
	}

	/** Buttons take the page's background on the Mac */
	public boolean usesCustomColors() {
		return isMacOs();
	}

	/** Local files are deleted after the user confirms it */
	public boolean skipsDeleteConfirm() {
		return false;
	}

	/** The folder the program keeps its files in (the directory listings it shows) */
	public String getAppDataDir() {
		return getTempDir();
	}

	/** Returns <i>a</i> with the elements of <i>b</i> added. */
	public static Vector mergeVectors(Vector a, Vector b) {
		for (int i = 0; i < b.size(); i++)
			a.addElement(b.elementAt(i));
		return a;
	}

	/** Matches <i>name</i> against a pattern in which * stands for any text and ? for one character. */
	public static boolean matchesPattern(String name, String pattern) {
		// A recursive match, case-insensitive. For each "*" every split is tried, the empty
		// remainder included. For example, "a*.txt" matches "ab.TXT" and "a.txt".
		if (pattern.length() == 0)
			return name.length() == 0;
		char c = pattern.charAt(0);
		if (c == '*')
			for (int i = 0; i <= name.length(); i++)
				if (matchesPattern(name.substring(i), pattern.substring(1)))
					return true;
		// A "*" whose splits all failed ends the match here, as does a name that ran out before
		// the pattern.
		if (name.length() == 0 || c == '*')
			return false;
		return (c == '?' || Character.toLowerCase(c) == Character.toLowerCase(name.charAt(0)))
				&& matchesPattern(name.substring(1), pattern.substring(1));
	}

	// ---------------------------------------------------------------- connection

	/**
	 * Connects and logs in as <i>user</i> in the background; the task tells its
	 * observers when it is done.
	 */
	public ConnectionTask connect(String user, String password) {
		this.userName = user;
		this.password = password;
		ConnectionTask task = new ConnectionTask();
		connecting = true;
		new Thread(task).start();
		return task;
	}

	/** Connects in the background, tells the view the remote listing changed and its observers that it is done. */
	public class ConnectionTask extends Observable implements Runnable {
		private boolean done = false;
		private boolean failedConnect = false;

		public void run() {
			try {
				open(remotePath);
				refreshView();
			} catch (Exception e) {
				view.showMessage(e.getMessage() + "\n");
				view.showError(e);
				failedConnect = true;
				handleConnectFailure();
			}
			// Cleared on success and on failure alike, before the observers are told.
			connecting = false;
			// Both done and the notification are set under the task's lock, which addObserver also
			// takes. An observer added at any time is therefore told exactly once: either through
			// notifyObservers or at once by addObserver.
			synchronized (this) {
				done = true;
				setChanged();
				notifyObservers();
			}
		}

		/** True when the connect failed */
		public boolean isFailed() {
			return failedConnect;
		}

		/** An observer added after the task is done is told at once. */
		public synchronized void addObserver(Observer o) {
			super.addObserver(o);
			if (done)
				o.update(this, null);
		}
	}

	/**
	 * Opens the control connection, logs in, sets the data connection mode and
	 * goes to <i>dir</i> (the server's start directory when it is empty).
	 */
	void open(String dir) throws IOException {
		// The allowed hosts are checked before any old connection is closed or any new one opened.
		if (!hostsAllowed.isEmpty() && !hostsAllowed.contains(host))
			throw new IOException("Connecting to " + host + " is not allowed.");
		// If anything below throws, busy stays set until handleConnectFailure clears it.
		busy = true;
		connected = false;
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
		if (getProxyType() == 0) {
			connectDirect();
		} else if (getProxyType() == 4) {
			connectViaProxy();
		} else {
			connectViaSocks();
		}
		view.showMessage(connection.getStatusLine());
		connection.login(userName, password);
		view.showMessage(connection.getStatusLine());
		connection.setMode(passiveMode);
		connected = true;
		failed = false;
		// A directory already seen in a listing is not made again. A refusal, for example because
		// the directory exists, is ignored.
		if (!createDirOnConnect.equals("") && !knownDirs.containsKey(createDirOnConnect)) {
			try {
				connection.makeDirectory(createDirOnConnect);
			} catch (FtpProtocolException e) {
			}
			view.showMessage(connection.getStatusLine());
		}
		// If the start directory is empty or refused, the server's own start directory is used.
		if (dir.equals("") || !changeDir(dir))
			changeDir(".");
		// Taken after the change, so the lock holds browsing to the directory reached by the
		// connect.
		if (lockedDir)
			rootDir = getRemoteDir(false);
		busy = false;
	}

	/** Opens the control connection to host and port. */
	void connectDirect() throws IOException {
		connection = new PlainFtpConnection(host, port, connectTimeout, soTimeout, soLinger);
	}

	/** Through an FTP proxy: host and port name the proxy, the user name is user@server. */
	void connectViaProxy() throws IOException {
		connectDirect();
	}

	/** Through the SOCKS proxy named by the socksProxyHost and socksProxyPort properties, which sockets follow. */
	void connectViaSocks() throws IOException {
		connectDirect();
	}

	int getProxyType() {
		return proxyType;
	}

	public boolean isPassiveMode() {
		return passiveMode;
	}

	public void setPassiveMode(boolean passive) {
		passiveMode = passive;
	}

	/** Connected and able to take a command */
	boolean isReady() {
		return connected && !failed && connection != null;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isBusy() {
		return busy;
	}

	/** The connection broke */
	public boolean isDropped() {
		return failed;
	}

	/** Ready, and with <i>idle</i> also not busy */
	public boolean hasAccess(boolean idle) {
		// With idle set, a running command or job also denies access.
		return isReady() && !(idle && busy);
	}

	/** 0 not connected, 1 connected */
	public int getConnectionState() {
		return connected ? 1 : 0;
	}

	/** Disconnects: QUIT, and the remote state forgotten. */
	public void clearSession() {
		close(connection);
		connected = false;
		busy = false;
		failed = false;
		workingDir = null;
		reset();
	}

	/** The connect or the login failed: the connection is closed. */
	void handleConnectFailure() {
		connected = false;
		busy = false;
		close(connection);
	}

	/** The connection broke during a job: it is closed and the view told. */
	void handleFailure() {
		// Closes the connection as a failed connect does, then tells the view that the session is
		// disconnected.
		handleConnectFailure();
		fireEvent(FtpEvent.DISCONNECTED);
	}

	/** Connects again and goes back to <i>dir</i>; true when that worked. */
	boolean reconnect(String dir) {
		try {
			open(dir);
			return true;
		} catch (IOException e) {
			view.showError(e);
			handleConnectFailure();
			return false;
		}
	}

	static void close(FtpConnection connection) {
		try {
			if (connection != null)
				connection.close();
		} catch (IOException e) {
		}
	}

	/** Logs a failed command; an error that is not the server's refusal means the connection broke. */
	void commandFailed(IOException e) {
		view.showMessage(connection.getLastReply() + "\n");
		view.showMessage(connection.getStatusLine());
		// A server refusal leaves the connection usable. Any other I/O error marks it broken.
		if (!(e instanceof FtpProtocolException)) {
			view.showError(e);
			failed = true;
		}
	}

	void fireEvent(int type) {
		view.onSessionEvent(new FtpEvent(this, type));
	}

	/** The remote listing changed */
	void refreshView() {
		fireEvent(FtpEvent.REMOTE_CHANGED);
	}

	/**
	 * A job ended: the local listing may have changed, and the names of
	 * "download as" are used. A cancel ends the job on the event thread while
	 * the transfer thread ends it too: one refresh waits for the other.
	 */
	synchronized void finishJob() {
		busy = false;
		// A new table is set instead of clearing the old one, because the table given to
		// setUploadNames belongs to the caller.
		renames = new Hashtable();
		fireEvent(FtpEvent.LOCAL_CHANGED);
	}

	// ---------------------------------------------------------------- remote side

	public String getRemoteSeparator() {
		return "/";
	}

	/** The remote working directory, null before connecting */
	String getWorkingDir() {
		return workingDir;
	}

	/**
	 * The remote working directory, "" for the root; when <i>refresh</i> is
	 * set it is asked of the server and becomes the directory to come back to.
	 */
	String getRemoteDir(boolean refresh) {
		if (refresh && isReady()) {
			try {
				workingDir = connection.fetchCurrentDir();
				// An empty PWD answer is taken as the root.
				if (workingDir.equals(""))
					workingDir = getRemoteSeparator();
				// Any directory read from the server becomes the one a reconnect goes back to.
				remotePath = workingDir;
			} catch (IOException e) {
				commandFailed(e);
			}
		}
		if (workingDir == null || workingDir.equals(getRemoteSeparator()))
			return "";
		return workingDir;
	}

	/** Changes the remote directory; true when the server took it. */
	boolean changeDir(String dir) {
		if (!isReady())
			return false;
		try {
			connection.changeDir(dir);
			view.showMessage(connection.getStatusLine());
			// The directory is forgotten before it is asked of the server. If PWD fails it stays
			// null, and listRawEntries returns null instead of caching a listing under the old
			// directory.
			workingDir = null;
			getRemoteDir(true);
			if (workingDir != null)
				knownDirs.put(workingDir, workingDir);
			return true;
		} catch (IOException e) {
			commandFailed(e);
			return false;
		}
	}

	/** Goes to the parent of the remote directory. */
	void goUp() {
		if (!isReady())
			return;
		try {
			connection.changeToParent();
			view.showMessage(connection.getStatusLine());
			getRemoteDir(true);
		} catch (IOException e) {
			commandFailed(e);
		}
	}

	/** The server's listing lines of the remote directory, null on an error. */
	Vector listEntries() {
		if (!isReady())
			return null;
		Vector lines = new Vector();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.list()));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine())
					lines.addElement(line);
			} finally {
				in.close();
			}
			connection.hasPendingError();
			view.showMessage(connection.getStatusLine());
			return lines;
		} catch (IOException e) {
			commandFailed(e);
			return null;
		}
	}

	/**
	 * The entries of the remote directory for the file lists, null on an
	 * error or while that directory is unknown: the root ("?"), the way up ("???../") below the root, then each
	 * file, directory ("name/") and link ("name*") as "|name&lt;size&lt;date".
	 */
	Vector listRawEntries() {
		String dir = getWorkingDir();
		if (dir == null)
			return null;
		// The listing is cached per directory, already filtered and sorted. For this reason the
		// sort and hidden settings clear the cache.
		if (cacheEnabled && listingCache.containsKey(dir))
			return (Vector) listingCache.get(dir);
		Vector lines = listEntries();
		if (lines == null)
			return null;
		RemoteListing listing = new RemoteListing(dir);
		for (int i = 0; i < lines.size(); i++) {
			RemoteFileEntry entry = RemoteFileEntry.parse(lines.elementAt(i).toString());
			if (entry != null && (showHidden || !entry.name.startsWith(".")))
				listing.insertEntry(entry, sortedPlace(listing, entry));
		}
		Vector entries = new Vector();
		// The first entry always stands for the root. The way up is left out only at "/".
		entries.addElement("?< < ");
		if (!dir.equals(getRemoteSeparator()))
			entries.addElement("???.." + getRemoteSeparator() + "< < ");
		// Keeps the separator from being doubled at the root: "/" and "a" give "/a", and "/pub"
		// and "a" give "/pub/a".
		String prefix = dir.endsWith(getRemoteSeparator()) ? dir : dir + getRemoteSeparator();
		for (int i = 0; i < listing.count(); i++) {
			RemoteFileEntry entry = listing.entryAt(i);
			if (entry.directory) {
				// Directories seen here count as existing for createDirOnConnect. Their dates fill
				// dateCache, so no MDTM is sent for them.
				knownDirs.put(prefix + entry.name, prefix + entry.name);
				// servers give no MDTM for a directory: its date is the listing's
				dateCache.put(prefix + entry.name, new Date(entry.time()));
			}
			entries.addElement("|" + entry);
		}
		// Stored even with the cache off. The setting only decides whether the stored listing is
		// read.
		listingCache.put(dir, entries);
		return entries;
	}

	/** Where <i>entry</i> goes in <i>listing</i> in the remote sort order (after its equals) */
	int sortedPlace(RemoteListing listing, RemoteFileEntry entry) {
		// Insertion from the end places an entry after all entries it equals, so equal entries
		// keep the server's order.
		int i = listing.count();
		while (i > 0 && entry.compareTo(listing.entryAt(i - 1), remoteSort) < 0)
			i--;
		return i;
	}

	/** The size of a remote file (SIZE), -1 when the server does not give it */
	long getRemoteSize(String name) {
		// The -1 of an unknown size is cached too, so SIZE is not sent again for that name until
		// reset.
		if (sizeCache.containsKey(name))
			return ((Long) sizeCache.get(name)).longValue();
		long size = -1;
		if (isReady()) {
			try {
				size = connection.getSize(name);
			} catch (IOException e) {
				// A refused SIZE is normal for some files and does not mark the connection as
				// broken.
				if (!(e instanceof FtpProtocolException))
					commandFailed(e);
			}
			connection.getStatusLine();
		}
		sizeCache.put(name, Long.valueOf(size));
		return size;
	}

	/** The modification time of a remote file (MDTM), the epoch when the server does not give it */
	Date getRemoteModTime(String name) {
		// The epoch of an unknown date is cached as well, until reset.
		if (dateCache.containsKey(name))
			return (Date) dateCache.get(name);
		Date date = new Date(0);
		if (isReady()) {
			try {
				date = connection.getModTime(name);
			} catch (IOException e) {
				if (!(e instanceof FtpProtocolException))
					commandFailed(e);
			}
			connection.getStatusLine();
		}
		dateCache.put(name, date);
		return date;
	}

	/** The bytes of the files (not the directories) among <i>remoteFiles</i> */
	long sumSizes(Vector remoteFiles) {
		long total = 0;
		for (int i = 0; i < remoteFiles.size(); i++) {
			String name = remoteFiles.elementAt(i).toString();
			if (!name.endsWith(getRemoteSeparator()))
				total += Math.max(0, getRemoteSize(name));
		}
		return total;
	}

	/** Sends SITE <i>command</i> and logs the answer. */
	public void siteCommand(String command) {
		try {
			connection.site(command);
			view.showMessage(connection.getStatusLine());
		} catch (IOException e) {
			commandFailed(e);
		}
	}

	/** MKD <i>path</i>; false when the server refuses it. */
	public boolean createRemoteDir(String path) {
		try {
			connection.makeDirectory(path);
			view.showMessage(connection.getStatusLine());
			return true;
		} catch (IOException e) {
			commandFailed(e);
			return false;
		}
	}

	/**
	 * Uploads the local files and folders (full paths, folders ending in the
	 * separator) with all they hold, in the background.
	 */
	public void uploadFiles(Vector localFiles) {
		Vector files = new Vector();
		for (int i = 0; i < localFiles.size(); i++)
			mergeVectors(files, collectLocalFiles(localFiles.elementAt(i).toString()));
		new Thread(new UploadWorker(this, files)).start();
	}

	/** SITE CHMOD <i>mode</i> <i>path</i>; false when the server refuses it. */
	boolean chmodFile(String path, String mode) {
		try {
			connection.site("CHMOD " + mode + " " + path);
			view.showMessage(connection.getStatusLine());
			return true;
		} catch (IOException e) {
			commandFailed(e);
			return false;
		}
	}

	/** True when <i>path</i> matches an exclude pattern (or none, if the list is inverted). */
	boolean isExcluded(String path) {
		// Only the last part of the path is matched. The first matching pattern decides.
		String name = path.substring(path.lastIndexOf(getRemoteSeparator()) + 1);
		for (int i = 0; i < excludes.size(); i++)
			if (matchesPattern(name, excludes.elementAt(i).toString()))
				return !invertExclude;
		return invertExclude;
	}

	/** The lower-case extension of <i>name</i>, as the extension lists hold it */
	String getExtension(String name) {
		// A name without a dot gives the whole name in lower case: "README" gives "readme", and
		// "a.TXT" gives "txt".
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	// ---------------------------------------------------------------- resume bookkeeping

	static String transferKey(int direction, String host, String user, String local, String remote) {
		// For example, direction 1, host "h", user "u", local "/a" and remote "/b" give
		// "1|h|u|/a|/b".
		return direction + "|" + host + "|" + user + "|" + local + "|" + remote;
	}

	/** A partial transfer of this file is recorded */
	boolean hasResumeOffset(int direction, String host, String user, String local, String remote) {
		return resumeOffsets.containsKey(transferKey(direction, host, user, local, remote));
	}

	long getResumeOffset(int direction, String host, String user, String local, String remote) {
		Long offset = (Long) resumeOffsets.get(transferKey(direction, host, user, local, remote));
		return offset == null ? 0 : offset.longValue();
	}

	void clearResumeOffset(int direction, String host, String user, String local, String remote) {
		resumeOffsets.remove(transferKey(direction, host, user, local, remote));
	}

	void recordResumeOffset(int direction, String host, String user, String local, String remote, long bytes) {
		resumeOffsets.put(transferKey(direction, host, user, local, remote), Long.valueOf(bytes));
	}

	/** "2.5 s at " for 2500 ms, to stand before a rate */
	String formatElapsed(long millis) {
		// Integer division cuts the time to tenths: 2599 ms gives "2.5 s at ".
		return (millis / 100) / 10.0 + " s at ";
	}

	// ---------------------------------------------------------------- local side

	public String getLocalSeparator() {
		return localSeparator;
	}

	int getPlatform() {
		return serverType;
	}

	/** The Mac OS, with or without MRJ */
	boolean isMacOs() {
		return serverType == 2 || serverType == 3;
	}

	/** MRJ, which takes MacBinary files */
	boolean isMacBinary() {
		return serverType == 3;
	}

	boolean isWindows() {
		return File.separatorChar == '\\';
	}

	String getOsName() {
		return System.getProperty("os.name");
	}

	/** ASCII transfers */
	boolean isTextMode() {
		return view.getViewMode() == 0;
	}

	/** Downloaded ".bin" files are decoded when the view is in MacBinary mode */
	boolean shouldDecodeMacBinary() {
		return true;
	}

	/** Where downloads go: the pending directory if one is set, else the local directory */
	String getLocalBaseDir() {
		if (getPendingDirectory().equals(""))
			return currentDir.getPath();
		return getPendingDirectory();
	}

	/** The downloads into the pending directory are done: it becomes the local directory. */
	void applyPendingDirectory() {
		currentDir = new File(getPendingDirectory());
	}

	boolean isDirectoryValid(String dir) {
		return new File(dir).isDirectory();
	}

	void ensureDirectory(String dir) {
		new File(dir).mkdirs();
	}

	/** Makes way for a file about to be renamed to <i>path</i>. */
	void prepareLocalFile(String path) {
		new File(path).delete();
	}

	public String getLocalPath() {
		return currentDir.getPath();
	}

	/** Goes to the local directory <i>path</i> (absolute, or below the current one); false if there is none. */
	public boolean changeLocalDirectory(String path) {
		File dir = new File(path);
		if (!dir.isAbsolute())
			dir = new File(currentDir, path);
		if (!dir.isDirectory())
			return false;
		try {
			// The canonical path resolves ".." and links. When it cannot be had, the absolute path
			// is used instead.
			currentDir = dir.getCanonicalFile();
		} catch (IOException e) {
			currentDir = dir.getAbsoluteFile();
		}
		return true;
	}

	public void goLocalParent() {
		if (currentDir.getParentFile() != null)
			currentDir = currentDir.getParentFile();
	}

	/** Goes to the desktop (0), the home directory (1), the root (2) or the documents (3). */
	public void setSpecialDir(int which) {
		// Falls back to the home directory when the special directory is missing.
		if (!changeLocalDirectory(getSpecialDir(which)))
			changeLocalDirectory(home);
	}

	/** The path of a special directory: desktop (0), home (1), root (2) or documents (3) */
	public String getSpecialDir(int which) {
		// Entry 2 is the first of the file system roots. An index outside 0 to 3 throws.
		String[] dirs = { home + localSeparator + "Desktop", home, listRoots()[0], home + localSeparator + "Documents" };
		return dirs[which];
	}

	/** The start path is shown from the drive roots (Windows) */
	public boolean shouldListRoots() {
		return isWindows();
	}

	/** The drive roots */
	public String[] listDrives() {
		return listRoots();
	}

	/** Goes to the root of <i>drive</i>; false if it cannot be read. */
	public boolean selectDrive(String drive) {
		return changeLocalDirectory(drive);
	}

	/** The root of the local directory */
	public String getCurrentDrive() {
		File root = currentDir.getAbsoluteFile();
		while (root.getParentFile() != null)
			root = root.getParentFile();
		return root.getPath();
	}

	public boolean createLocalDir(String path) {
		return new File(path).mkdir();
	}

	/** Deletes the local files and folders (full paths) with all they hold. */
	public void deleteFiles(Vector paths) {
		for (int i = 0; i < paths.size(); i++) {
			Vector files = collectLocalFiles(paths.elementAt(i).toString());
			for (int j = files.size() - 1; j >= 0; j--)
				new File(files.elementAt(j).toString()).delete();
		}
		fireEvent(FtpEvent.LOCAL_CHANGED);
	}

	String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	long getFileSize(String path) {
		return new File(path).length();
	}

	Date getLocalModTime(String path) {
		return new Date(new File(path).lastModified());
	}

	String[] listRoots() {
		File[] roots = File.listRoots();
		String[] names = new String[roots.length];
		for (int i = 0; i < roots.length; i++)
			names[i] = roots[i].getPath();
		return names;
	}

	String[] listLocalNames(String dir) {
		String[] names = new File(dir).list();
		return names == null ? new String[0] : names;
	}

	/**
	 * The entries of the local directory for the file lists: the computer
	 * ("?"), the home directory ("?HOME"), the way up ("???../") below the
	 * root, then each file and directory as "|name&lt;size&lt;date".
	 */
	Vector listLocalFiles() {
		Vector entries = new Vector();
		entries.addElement("?< < ");
		entries.addElement("?HOME< < ");
		// At a root getParentFile is null, so the way up is left out.
		if (currentDir.getParentFile() != null)
			entries.addElement("???.." + getLocalSeparator() + "< < ");
		String[] names = listLocalNames(currentDir.getPath());
		// Files are first ordered by name. Arrays.sort on objects is stable, so files of equal
		// size, date or extension keep their name order.
		int[] byName = SortIndexer.sortOrder(names);
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++)
			files[i] = new File(currentDir, names[byName[i]]);
		if (localSort != 0)
			java.util.Arrays.sort(files, new java.util.Comparator() {
				public int compare(Object a, Object b) {
					File f = (File) a, g = (File) b;
					if (localSort == 1)
						return Long.compare(f.length(), g.length());
					if (localSort == 2)
						return Long.compare(f.lastModified(), g.lastModified());
					return getExtension(f.getName()).compareTo(getExtension(g.getName()));
				}
			});
		java.text.DateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			// Directories end in the separator and are shown with size 0.
			entries.addElement("|" + file.getName() + (file.isDirectory() ? getLocalSeparator() : "")
					+ "<" + (file.isDirectory() ? 0 : file.length())
					+ "<" + format.format(new Date(file.lastModified())));
		}
		return entries;
	}

	/** <i>path</i> (up to a "&lt;") and, for a directory ("dir/"), all below it */
	Vector collectLocalFiles(String path) {
		Vector files = new Vector();
		// Only the name before the first "<" is used, so a list entry of the form "name<size<date"
		// gives its path.
		path = new StringTokenizer(path, "<").nextToken();
		File file = new File(path);
		if (file.isDirectory()) {
			if (!path.endsWith(getLocalSeparator()))
				path += getLocalSeparator();
			// A directory comes before everything it holds. deleteFiles walks the list backwards,
			// so each directory is deleted only after its contents.
			files.addElement(path);
			String[] names = listLocalNames(path);
			for (int i = 0; i < names.length; i++)
				mergeVectors(files, collectLocalFiles(path + names[i]));
		} else if (fileFilter.size() == 0 || fileFilter.contains(getExtension(path)))
			files.addElement(path);
		return files;
	}

	/**
	 * Removes local files whose remote copy has the same size, unless dates
	 * are compared and the local copy is newer.
	 */
	Vector filterChangedFiles(Vector localFiles) {
		String localDir = getLocalBaseDir();
		String remoteDir = getRemoteDir(false);
		for (int i = 0; i < localFiles.size(); i++) {
			String localFile = localFiles.elementAt(i).toString();
			// Folders, and files that are not below the base directory, are always kept.
			if (localFile.endsWith(getLocalSeparator()) || !localFile.startsWith(localDir))
				continue;
			// Maps the local path below the base directory onto the remote directory. With the
			// base "/home/u/up", the local "/home/u/up/docs/a.txt" and the remote directory
			// "/pub", it gives "/docs/a.txt" and then "/pub/docs/a.txt". At the remote root
			// getRemoteDir gives "", so the result is "/docs/a.txt".
			String remoteFile = localFile.substring(localDir.length()).replace(
					getLocalSeparator().charAt(0), getRemoteSeparator().charAt(0));
			// A base directory that ends in the separator leaves no leading separator, so one is
			// added here.
			if (!remoteFile.startsWith(getRemoteSeparator()))
				remoteFile = getRemoteSeparator() + remoteFile;
			// The remote path is built from the remote directory as last known, without asking the
			// server again.
			remoteFile = remoteDir + remoteFile;
			if (getRemoteSize(remoteFile) != getFileSize(localFile))
				continue;
			// The remote copy counts as older only when the local time, moved back by timezoneComp
			// minutes, is later than it. With timezoneComp 60, a local file of 14:30 is compared
			// as 13:30. An unknown remote date is the epoch, so with dates compared such a file is
			// always kept.
			if (compareDates && getLocalModTime(localFile).getTime() - 60000L * timezoneComp
					> getRemoteModTime(remoteFile).getTime())
				continue;
			// Only a file whose remote size equals its local size gets here. It is dropped, and i
			// steps back so that the element moved into its place is not skipped.
			localFiles.removeElementAt(i);
			i--;
		}
		return localFiles;
	}
}
