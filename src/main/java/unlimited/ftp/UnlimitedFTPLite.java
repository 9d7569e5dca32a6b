/*
 * Runs a two-pane file transfer applet. The left pane lists local files and the right pane lists
 * remote files, each with a column of buttons, above a transfer-mode checkbox row, a log and a
 * button bar; an FtpSession does the directory, listing and transfer work. init creates the
 * session, reads settings and credentials from applet parameters or browser cookies, configures
 * the session and builds the AWT panels unless permission is refused; start then logs environment
 * details, opens the starting local directory and may connect at once. Every button, path field
 * and list reports to actionPerformed, which dispatches to the handlers below and ends by
 * recomputing button states in updateButtons. Connecting runs as a ConnectionTask and transfers
 * report through a SettingsModel; this object observes both and update reacts when either
 * finishes, so the order of init's steps and of these callbacks is what keeps the shared fields
 * consistent.
 */
package unlimited.ftp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Vector;

import netscape.javascript.JSObject;

import unlimited.browser.Cipher;
import unlimited.browser.StringCodec;
import unlimited.model.FlagModel;
import unlimited.model.SettingsModel;
import unlimited.ui.AboutDialog;
import unlimited.ui.ConnectDialog;
import unlimited.ui.Dialogs;
import unlimited.filelist.Control;
import unlimited.filelist.FileListPanel;
import unlimited.ui.ImageCanvas;
import unlimited.ui.MessageDialog;
import unlimited.filelist.FileItem;
import unlimited.filelist.ScrollContainer;
import unlimited.ui.SettingsList;
import unlimited.filelist.TransferDialog;
import unlimited.ui.WrapLayout;

/**
 * Serves as the action listener for every button, both path fields and both file lists, and as
 * item listener for the lists so selection changes re-enable buttons. It is also registered with
 * the session as its view, and as observer of the connection and transfer tasks it starts.
 */
public class UnlimitedFTPLite extends FtpAppletBase implements ActionListener,
		ItemListener {
	/**
	 * When true, showMessage echoes log text to standard output and stop prints a trace line;
	 * initSession also passes the value to session.setDebug.
	 */
	boolean debug = false;

	String appName = "UnlimitedFTP Lite";

	String appVersion = "v2.8.2 beta";

	/**
	 * Appended to fullVersion only when it does not start with "#".
	 */
	String buildStamp = "#datetimestamp#";

	/**
	 * Built in initSession from appName, appVersion and possibly buildStamp; start prints it to
	 * the console and the log.
	 */
	String fullVersion = "";

	/**
	 * Set from isLiteBuild in initSession. When false, buildPanels adds a banner and start logs a
	 * non-commercial notice; when true, update may run a requested upload or download right after
	 * connecting.
	 */
	boolean licensed = false;

	/**
	 * Cleared by init when isPermitted fails; start then opens rejectUrl or shows an error instead
	 * of running.
	 */
	boolean appAccepted = true;

	/**
	 * Read from the rejectPermissionURL setting only on the refused path; an empty value makes
	 * start show an error dialog instead of navigating.
	 */
	String rejectUrl = "";

	// sort constants
	public static final int SORT_NAME = 0;

	/**
	 * SORT_ values are handed to session.setLocalSort by the NAME, DATE and SIZE list commands in
	 * actionPerformed.
	 */
	public static final int SORT_SIZE = 1;

	public static final int SORT_DATE = 2;

	/**
	 * MODE_ values are the two fixed states of asciiBinMode; loadSettings also stores 2 for
	 * "auto", and getViewMode can report 3 from the mac binary checkbox.
	 */
	public static final int MODE_ASCII = 0;

	public static final int MODE_BINARY = 1;

	// vars for ui options

	public int syncPriority = 0;

	/**
	 * Holds the dialog opened by the last showBusy call; each call replaces the reference and
	 * hideBusy clears it.
	 */
	MessageDialog busyDialog = null;

	public String remoteButtonOptions = "true";

	public String localButtonOptions = "true";

	/**
	 * Chooses fixed GridLayout button columns (7 rows local, 8 remote, the extra one for the site
	 * button) instead of WrapLayout in buildPanels.
	 */
	public boolean useGridLayout = true;

	public String defaultBackground = "255,255,255";

	public String defaultForeground = "0,0,0";

	public String defaultButtonHover = "200,200,200";

	public String defaultShadow = "125,125,125";

	/**
	 * Read when a session has dropped: true reconnects without asking, false asks first. In update
	 * it also permits a retry after a failed automatic connect.
	 */
	public boolean reconnectAllowed;

	/**
	 * Set from AUTOCONNECT. When true, cookies are not used to fill user and server, the connect
	 * and disconnect buttons are left out of the button bar, start connects at once and
	 * connectToServer skips the connect dialog if user and host are known.
	 */
	public boolean autoConnect;

	/**
	 * Compared as text with "true"; any other value leaves the log area out of the layout, though
	 * showMessage still writes to it.
	 */
	public String showLog = "true";

	/**
	 * Holds 0 for ASCII, 1 for binary or 2 for "auto", taken from the ASCBIN setting; getViewMode
	 * returns 2 directly while it holds 2.
	 */
	public int asciiBinMode;

	/**
	 * Controls whether the ASCII/binary checkbox row is added; buildPanels also forces it false
	 * for auto mode on platforms other than 3.
	 */
	boolean showAscBin = true;

	/**
	 * Kept as raw "r,g,b" text and turned into a Color by parseColor where it is used, so one
	 * string serves the panel background, the custom button colors and the default header
	 * background.
	 */
	public String background;

	public boolean showHelpButton = false;

	/**
	 * Enables both reading user, server and port from cookies in loadSettings and loadCredentials
	 * and writing them back after the connect dialog.
	 */
	public boolean enableCookies = true;

	/**
	 * When true, USER and PASS settings are passed first through StringCodec.decode and then
	 * through codec.decrypt.
	 */
	public boolean encryptParameters = false;

	/**
	 * Opened in a new browser window ("_blank") by the help button; filled from helpLocation.
	 */
	public String helpUrl = "";

	public boolean connected = false;

	/**
	 * The color fields below are parsed in loadSettings from settings with fixed "r,g,b" defaults,
	 * except headerBackground, whose default is the background string.
	 */
	public Color buttonBackground;

	public Color buttonHoverBackground;

	public Color buttonHoverText;

	public Color buttonText;

	public Color headerText;

	public Color headerBackground;

	public Color drivesText;

	public Color drivesBackground;

	public Color ascBinText;

	// vars for ui display options
	public boolean helpButtonVisible = true;

	public boolean putButtonVisible = true;

	public boolean getButtonVisible = true;

	public boolean connectButtonVisible = true;

	public boolean disconnectButtonVisible = true;

	public boolean syncButtonVisible = true;

	public boolean aboutButtonVisible = true;

	/**
	 * showLocalLabel and showRemoteLabel decide whether a side gets a cell in the label row and
	 * the path field row at all.
	 */
	public boolean showLocalLabel = true;

	public boolean showRemoteLabel = true;

	/**
	 * localLabelVisible and remoteLabelVisible only decide between the real label and a blank
	 * placeholder in that side's cell; the label row is added when either is true.
	 */
	public boolean localLabelVisible = true;

	public boolean remoteLabelVisible = true;

	/**
	 * When true, buildPanels puts the two size labels from buildStatusPanel above the checkbox
	 * row.
	 */
	public boolean showHeaderPanel = false;

	public boolean enableExtra = true;

	public boolean enableBackup = false;

	public boolean enableMisc = false;

	public boolean enableOther = false;

	/**
	 * Checked first by chooseOverwrite, so it wins over skipOverwrite and makes the method return
	 * 0 without a dialog.
	 */
	boolean silentMode = false;

	/**
	 * Makes chooseOverwrite return 3 without a dialog when silentMode is false.
	 */
	boolean skipOverwrite = false;

	boolean started = true;

	int counter = 0;

	ImageCanvas statusIcon = null;

	Label localLabel;

	Label localPathLabel;

	Label remoteLabel;

	Label localSizeLabel;

	Label remoteSizeLabel;

	/**
	 * When non-empty it replaces serverHost as the remote caption and as the host part of the
	 * upload confirmation text.
	 */
	String remoteHeader = "";

	String overrideDir = "";

	TextField remotePathField;

	FileItem remoteItems;

	TextField localPathField;

	FileItem localItems;

	ImageCanvas remoteIcon = null;

	ImageCanvas localIcon = null;

	/**
	 * Starts with a fixed English text; buildStatusBar replaces it with the localized disconnected
	 * message and update with the connected one.
	 */
	Label statusLabel = new Label("Disconnected.");

	Choice transferModeChoice;

	boolean classicFileList = false;

	/**
	 * start passes the negation of this flag to session.setAutoTransfer.
	 */
	boolean showSizeAndDate = false;

	// ui components
	Control localTree;

	/**
	 * Holds the scroll container of the local list built by createTrees; buildPanels declares a
	 * local variable of the same name, so this field is reached there only as this.localPanel.
	 */
	Panel localPanel = null;

	/**
	 * Declared as Control but always built as FileListPanel in createTrees, which is why both
	 * lists are cast to FileListPanel for the extra setters.
	 */
	Control remoteTree;

	Panel remotePanel = null;

	boolean rightClickEnabled = true;

	boolean keyboardShortcutsEnabled = true;

	/**
	 * These permission flags are copied onto the lists in buildPanels; uploadEnabled and
	 * downloadEnabled become the focusable state of the local and remote list.
	 */
	boolean remoteDeleteEnabled = true;

	boolean remoteRenameEnabled = true;

	boolean remoteOpenEnabled = true;

	boolean chmodEnabled = true;

	boolean uploadEnabled = true;

	boolean downloadEnabled = true;

	boolean localDeleteEnabled = true;

	boolean localRenameEnabled = true;

	boolean localOpenEnabled = true;

	boolean sizeInKb = false;

	/**
	 * Each button is created in createButtons and appended to buttons; buildPanels then colors
	 * them and adds this as listener.
	 */
	Button putButton;

	Button syncButton;

	Button getButton;

	Button connectButton;

	Button disconnectButton;

	Button localDeleteButton;

	Button localViewButton;

	Button localDirInfoButton;

	Button localRefreshButton;

	Button localRenameButton;

	Button localChangeDirButton;

	Button localMakeDirButton;

	Button spareButton;

	Button remoteDeleteButton;

	Button remoteViewButton;

	Button remoteDirInfoButton;

	Button remoteRefreshButton;

	Button remoteRenameButton;

	Button remoteChangeDirButton;

	Button remoteMakeDirButton;

	Button siteButton;

	Button aboutButton;

	Button helpButton;

	/**
	 * Created with 4 rows and 95 columns, read-only; showMessage keeps its text under about 25000
	 * bytes.
	 */
	TextArea logArea;

	CheckboxGroup transferTypeGroup;

	Checkbox asciiCheckbox;

	Checkbox binaryCheckbox;

	/**
	 * getViewMode checks this for null before reading its state.
	 */
	Checkbox macBinaryCheckbox;

	SettingsList settings;

	/**
	 * Lists every button created by createButtons; actionPerformed uses membership to reset a
	 * clicked button's colors.
	 */
	Vector buttons;

	Panel southPanel;

	Vector extensions = new Vector();

	Vector asciiExtensions = new Vector();

	boolean confirmOverwrite = false;

	/**
	 * When true, update selects all remote files right after a successful connect.
	 */
	boolean selectAllRemote = false;

	// pending transfers to run once connected
	boolean uploadRequested = false;

	/**
	 * With uploadRequested, decides which transfer update starts after connecting: exactly one of
	 * the two must be set, and licensed must be true.
	 */
	boolean downloadRequested = false;

	/**
	 * When false, askYesNo answers 0 without opening a dialog.
	 */
	boolean yesNoEnabled = false;

	/**
	 * When true, uploadSelected and downloadSelected ask for confirmation, naming the target,
	 * before starting.
	 */
	boolean confirmTransfers = false;

	String createDirOnConnect = "";

	/**
	 * Created by createSession at the start of init; every handler below reads or changes state
	 * through it.
	 */
	FtpSession session;

	// variables to handle pending operations

	FtpSession.ConnectionTask connectionTask = null;

	/**
	 * The transfer model passed to showBusy(SettingsModel); update identifies its notifications by
	 * comparing against this reference.
	 */
	SettingsModel transferTask = null;

	// encryption support
	Cipher codec = new Cipher();

	/**
	 * Cleared when permission is refused; start and stop check it so they do not touch UI that was
	 * never built.
	 */
	boolean ready = true;

	/**
	 * When credsEncrypted is true and credsDecrypted false, connectToServer runs host, user and
	 * password through transformWithKey once and then sets credsDecrypted.
	 */
	boolean credsEncrypted = false;

	/**
	 * Once true, loadCredentials also runs freshly loaded user and password through
	 * transformWithKey with cryptoKey.
	 */
	boolean credsDecrypted = false;

	/**
	 * The key given to transformWithKey for both connectToServer and loadCredentials.
	 */
	String cryptoKey = "";

	boolean sessionActive = true;

	boolean dragging = false;

	Point cursorPoint = new Point();

	Window mainWindow = null;

	boolean stopped = false;

	boolean doubleClickTransfersEnabled = true;

	Window ownerWindow = null;

	boolean uploadActive = false;

	Vector localListing = new Vector();

	Vector remoteListing = new Vector();

	Vector pendingCommands = new Vector();

	Vector history = new Vector();

	Hashtable settingsCache = new Hashtable();

	/**
	 * Create the session helper
	 */

	void createSession() {
		// Must run before anything else in init, since the platform checks and all later setup
		// call into this session.
		session = new FtpSession();
	}

	boolean isLiteBuild() {
		// The licensed flag is derived from this feature check in initSession.
		return hasFeature("FTPLITE");
	}

	public void init() {
		createSession();
		// Checks run in this order and the first true one sets the server type, so a system
		// matching several checks gets the earliest one's value; no match leaves the session's own
		// default.
		if (isMacOs()) {
			session.setServerType(2);
		} else if (isMrj()) {
			session.setServerType(3);
		} else if (isWindows()) {
			session.setServerType(1);
		} else if (isUnix()) {
			session.setServerType(0);
		}

		// Runs before the permission check, whose rejection branch itself reads a setting.
		readParameters();
		initResources();
		if (session.getPlatform() != 2
				&& session.getPlatform() != 3) {

		}

		// On refusal nothing is built and ready is cleared, so start takes its reject path and
		// stop returns at once.
		if (!isPermitted()) {
			rejectUrl = getSetting("rejectPermissionURL", "");
			appAccepted = false;
			ready = false;
		} else {
			// initBuild runs only on platform 1; initSession later calls checkBuild under the same
			// condition.
			if (session.getPlatform() == 1) {
				initBuild();
			}
			initSession();
			buildUi();
		}
	}



	/**
	 * load creds if possible
	 */
	public void loadCredentials() {
		this.userName = getSetting("USER", "");
		// The cookie is consulted only when the USER setting is empty, cookies are enabled and
		// auto-connect is off; loadSettings must have run first to set those two flags.
		if (this.userName.compareTo("") == 0 && enableCookies == true
				&& autoConnect == false) {
			this.userName = this.getCookie("UFTP.user");
		}
		// Decoding runs after the cookie fallback, so a user name taken from the cookie is decoded
		// too when encryptParameters is true.
		if (encryptParameters) {
			this.userName = StringCodec.decode(this.userName);
			this.userName = codec.decrypt(this.userName);
		}

		// Unlike the user name, the password has no cookie fallback.
		password = getSetting("PASS", "");
		if (encryptParameters) {
			password = StringCodec.decode(password);
			password = codec.decrypt(password);
		}
		// Applied after the parameter decoding, so both transforms stack when both are enabled.
		if (credsDecrypted) {
			userName = FtpAppletBase.transformWithKey(userName, cryptoKey);
			password = FtpAppletBase.transformWithKey(password, cryptoKey);
		}
	}

	public void loadSettings() {
		// Every flag here is compared case-sensitively with "true", so a value such as "TRUE" or
		// "yes" sets the flag false.
		if (getSetting("ENCRYPTPARAMETERS", "false").equals("true")) {
			encryptParameters = true;
		} else {
			encryptParameters = false;
		}
		// set autoconnect
		if (getSetting("AUTOCONNECT", "false").equals("true")) {
			autoConnect = true;
		} else {
			autoConnect = false;
		}

		// set cookies
		if (getSetting("enableCookies", "true").equals("true")) {
			enableCookies = true;
		} else {
			enableCookies = false;
		}

		// load server info
		serverHost = getSetting("SERVER", "");
		// try cookie
		if (serverHost.compareTo("") == 0 && enableCookies == true
				&& autoConnect == false) {
			serverHost = this.getCookie("UFTP.server");
		}

		remoteDir = getSetting("REMOTEDIR", "");
		localDir = getSetting("LOCALDIR", "");
		try {
			// Port resolution: a numeric PORT wins; otherwise the UFTP.port cookie when cookies
			// are enabled, else 21. An empty or non-numeric cookie also gives 21, since getCookie
			// returns "" when absent and parseInt throws on it.
			port = Integer.parseInt(getSetting("PORT", ""));
		} catch (Exception e) {
			try {
				if (enableCookies == true) {
					port = Integer.parseInt(this.getCookie("UFTP.port"));
				} else {
					port = 21;
				}
			} catch (Exception ee) {
				port = 21;
			}
		}

		// Passive mode defaults to true when PASSIVE is not given.
		if (getSetting("PASSIVE", "true").equals("true")) {
			passive = true;
		} else {
			passive = false;
		}

		// Stored unparsed; buildPanels parses it for the main panel and for buttons when the
		// session reports custom colors.
		background = getSetting("BACKGROUND", "255,255,255");
		buttonBackground = parseColor(getSetting("BUTTONBACKGROUND", "220,220,220"));
		buttonHoverBackground = parseColor(getSetting("buttonColorOnMouseOver", "200,200,200"));
		buttonText = parseColor(getSetting("buttonTextColor", "0,0,0"));
		buttonHoverText = parseColor(getSetting("buttonTextColorOnMouseOver", "0,0,0"));
		headerText  = parseColor(getSetting("headerTextColor", "0,0,255"));
		// Defaults to the background string, so an unset header color follows the page background.
		headerBackground = parseColor(getSetting("headerBackgroundColor", background));
		drivesText = parseColor(getSetting("drivesForegroundColor", "0,0,0"));
		drivesBackground =  parseColor(getSetting("drivesBackgroundColor", "255,255,255"));
		ascBinText = parseColor(getSetting("ascBinTextColor", "0,0,0"));

		// set the ascii bin mode
		String mode = getSetting("ASCBIN", "bin");
		// Mapping of ASCBIN: "asc" gives 0, "bin" gives 1, "auto" gives 2, and any other text
		// falls back to binary, so "ASC" gives 1.
		if (mode.equals("asc")) {
			asciiBinMode = MODE_ASCII;
		} else if (mode.equals("bin")) {
			asciiBinMode = MODE_BINARY;
		} else if (mode.equals("auto")) {
			// automatic mode
			asciiBinMode = 2;
		} else {
			asciiBinMode = MODE_BINARY;
		}

		// show ascbin panel
		if (getSetting("showascbin", "true").equals("true")) {
			showAscBin = true;
		} else {
			showAscBin = false;
		}


		// set misc options
		helpUrl = getSetting("helpLocation", "");
	}

	/**
	 * Handle init
	 */
	public void initSession() {
		if (session.getPlatform() != 2
				&& session.getPlatform() != 3) {
		}

		// licensed has to be set here, before buildUi, because buildPanels decides on the banner
		// from it.
		licensed = isLiteBuild();
		// Example: with appName "X", appVersion "v1" and a stamp "0101" the result is "X v1 0101";
		// a stamp starting with "#" gives "X v1".
		if (!buildStamp.startsWith("#")) {
			fullVersion = appName + " " + appVersion + " " + buildStamp;
		} else {
			fullVersion = appName + " " + appVersion;
		}

		session.setHome(System.getProperty("user.home"));
		session.setFileSeparator(System.getProperty("file.separator"));
		session.setSystemInfo(System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " "
				+ System.getProperty("os.arch"));

		// Registers this applet as the session's view before any connection is made.
		session.setView(this);
		// set buffer size
		session.setPutBufferSize(new Integer(
				this.getSetting("bufsizeput", "512")));
		session.setBufferSize(new Integer(this.getSetting("bufsizeget", "256"))
				.intValue());


		// loadSettings must precede loadCredentials, because credentials depend on
		// encryptParameters, enableCookies and autoConnect set there.
		loadSettings();
		loadCredentials();

		// The session is configured from the base-class login profile and secure mode after
		// credentials are loaded, then initState and reset run last on the configured session.
		prepareSession();
		session.applyDefaults(loginProfile);
		session.setSecure(secureMode);
		session.setDebug(debug);
		session.initState();
		session.reset();

		// set so linger param
		try {
			// A missing or non-numeric solinger setting falls back to -1 through the catch.
			session
					.setSoLinger(Integer.parseInt(getSetting("solinger",
							"-1")));
		} catch (Exception e) {
			session.setSoLinger(-1);
		}

		// set so timeout param
		try {
			// Same fallback to -1 for a missing or non-numeric sotimeout.
			session
					.setSoTimeout(Integer.parseInt(getSetting("sotimeout",
							"-1")));
		} catch (Exception e) {
			session.setSoTimeout(-1);
		}

		// set connect timeout param
		try {
			// Defaults to 20000; a non-numeric value is swallowed and setConnectTimeout is not
			// called.
			session.setConnectTimeout(Integer.parseInt(getSetting(
					"connecttimeout", "20000")));
		} catch (Exception e) {
		}
		// Pairs with the initBuild call in init for platform 1.
		if (session.getPlatform() == 1) {
			checkBuild();
		}
	}

	/**
	 * Build the user interface
	 */
	public void buildUi() {
		if (session.getPlatform() != 2
				&& session.getPlatform() != 3) {
		}
		Panel container = buildPanels();
		// buildPanels sets the applet's layout to BorderLayout before returning, so the "Center"
		// constraint here applies to that layout.
		add(container, "Center");
	}

	/**
	 * Build the core panels of the ui
	 */

	public Panel buildPanels() {
		if (session.getPlatform() != 2
				&& session.getPlatform() != 3) {
		}

		// build components

		buttons = new Vector();

		// Both path fields fire actionPerformed when Enter is pressed, which tries to change to
		// the typed directory.
		localPathField = new TextField(12);
		localPathField.setBackground(Color.white);
		localPathField.addActionListener(this);

		// Monospaced 11-point text with only a vertical scrollbar, so long log lines wrap instead
		// of scrolling sideways.
		logArea = new TextArea("", 4, 95, TextArea.SCROLLBARS_VERTICAL_ONLY);
		logArea.setEditable(false);
		logArea.setBackground(Color.white);
		logArea.setFont(new Font("Courier", Font.PLAIN, 11));

		localSizeLabel = new Label("", Label.CENTER);
		remoteSizeLabel = new Label("", Label.CENTER);
		localPathLabel = new Label(messages.getProperty("LABEL.LOCALFILESYSTEM"), Label.CENTER);
		remoteLabel = new Label(messages.getProperty("LABEL.NOHOST"), Label.CENTER);
		localPathLabel.setForeground(headerText);
		remoteLabel.setForeground(headerText);
		localPathLabel.setBackground(headerBackground);
		remoteLabel.setBackground(headerBackground);
		localPathLabel.setFont(new Font("helvetica", Font.BOLD, 12));
		remoteLabel.setFont(new Font("helvetica", Font.BOLD, 12));

		remotePathField = new TextField(12);
		remotePathField.setBackground(Color.white);
		remotePathField.addActionListener(this);

		// createTrees must run first because it fills this.localPanel and the remotePanel field
		// used below; createButtons must run after buttons is created because it appends to it.
		createTrees();
		createButtons();

		Panel main = new Panel(new BorderLayout(5, 5));
		Panel topPanel = new Panel(new BorderLayout());
		Panel topBar = new Panel(new GridLayout(1, 2, 5, 5));
		Panel topBar2 = new Panel(new GridLayout(1, 2, 5, 5));

		// This local variable shadows the field of the same name; the field, holding the local
		// list, is placed inside it later through this.localPanel.
		Panel localPanel = new Panel(new BorderLayout(5, 5));
		Panel localButtonPanel = null;
		if (useGridLayout) {
			localButtonPanel = new Panel(new GridLayout(7, 1, 5, 5));
		} else {
			localButtonPanel = new Panel(new WrapLayout(5));
		}

		Panel remotePanel = new Panel(new BorderLayout(5, 5));
		Panel remoteButtonPanel = null;
		if (useGridLayout) {
			remoteButtonPanel = new Panel(new GridLayout(8, 1, 5, 5));
		} else {
			remoteButtonPanel = new Panel(new WrapLayout(5));
		}

		Panel localTopBar = new Panel(new BorderLayout(2, 2));
		Panel remoteTopBar = new Panel(new BorderLayout(2, 2));

		// One constraint object is shared by both grids: horizontal fill with weight 1.0 makes a
		// path field stretch across its cell.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;

		Panel localGrid = new Panel(new GridBagLayout());
		localGrid.add(localPathField, gbc);
		localTopBar.add(localGrid, "Center");

		Panel remoteGrid = new Panel(new GridBagLayout());
		remoteGrid.add(remotePathField, gbc);
		remoteTopBar.add(remotePathField, "Center");


		// Buttons get the parsed page background when the session reports custom colors, otherwise
		// buttonBackground; actionPerformed later resets a clicked button to buttonBackground and
		// buttonText.
		for (int i = 0; i < buttons.size(); i++) {
			Button b = (Button) buttons.elementAt(i);
			if (session.usesCustomColors() == true) {
				b.setBackground(parseColor(background));
			} else {
				b.setBackground(buttonBackground);
			}
			b.setForeground(buttonText);
			b.addActionListener(this);
		}

		// Two columns, one per side; when a side is hidden its cell is not added, and the other
		// side's label then takes the first column.
		Panel labelPanel = new Panel(new GridLayout(1, 2, 5, 5));
		Panel remoteLabels = new Panel(new BorderLayout());
		remoteLabels.add(remoteLabel, "Center");

		// A blank Label fills the cell when a side is shown but its label is not, so the remote
		// label stays in the right column.
		if (showLocalLabel == true) {
			if (localLabelVisible == true) {
				labelPanel.add(localPathLabel);
			} else {
				labelPanel.add(new Label());
			}
		}

		if (showRemoteLabel == true) {
			if (remoteLabelVisible == true) {
				labelPanel.add(remoteLabels);
			} else {
				labelPanel.add(new Label());
			}
		}

		Panel top2 = new Panel(new BorderLayout());
		// The banner sits in the center of top2 with the label row to its south.
		if (licensed == false) {
			// show banner only if not licensed
			top2.add(buildBanner(), "Center");
		}

		if (localLabelVisible == true || remoteLabelVisible == true) {
			top2.add(labelPanel, "South");
		}

		topPanel.add(top2, "Center");

		if (showLocalLabel == true) {
			topBar2.add(localTopBar);
		}

		if (showRemoteLabel == true) {
			topBar2.add(remoteTopBar);
		}

		// Order of adding sets the top-to-bottom order of the local button column; the remote
		// column below adds the site button as an eighth row.
		localButtonPanel.add(localDeleteButton);
		localButtonPanel.add(localViewButton);
		localButtonPanel.add(localDirInfoButton);
		localButtonPanel.add(localRefreshButton);
		localButtonPanel.add(localRenameButton);
		localButtonPanel.add(localChangeDirButton);
		localButtonPanel.add(localMakeDirButton);

		localPanel.add(this.localPanel, "Center");
		localPanel.add(localButtonPanel, "West");

		remoteButtonPanel.add(remoteDeleteButton);
		remoteButtonPanel.add(remoteViewButton);
		remoteButtonPanel.add(remoteDirInfoButton);
		remoteButtonPanel.add(remoteRefreshButton);
		remoteButtonPanel.add(remoteRenameButton);
		remoteButtonPanel.add(remoteChangeDirButton);
		remoteButtonPanel.add(remoteMakeDirButton);
		remoteButtonPanel.add(siteButton);

		remotePanel.add(getRemotePanel(), "Center");
		remotePanel.add(remoteButtonPanel, "East");

		topBar.add(localPanel);
		topBar.add(remotePanel);

		Panel tBottomBar = new Panel();
		transferTypeGroup = new CheckboxGroup();
		// On Mac OS without MacBinary the choices are captioned TEXT and DATA, otherwise ASCII and
		// BINARY; both are colored with ascBinText and binary starts checked.
		if (session.isMacOs() == true && session.isMacBinary() == false) {
			asciiCheckbox = new Checkbox("TEXT", transferTypeGroup, false);
		} else {
			asciiCheckbox = new Checkbox("ASCII", transferTypeGroup, false);
		}

		asciiCheckbox.setForeground(ascBinText);

		if (session.isMacOs() == true && session.isMacBinary() == false) {
			binaryCheckbox = new Checkbox("DATA", transferTypeGroup, true);
		} else {
			binaryCheckbox = new Checkbox("BINARY", transferTypeGroup, true);
		}
		binaryCheckbox.setForeground(ascBinText);

		tBottomBar.add(asciiCheckbox);
		tBottomBar.add(binaryCheckbox);

		// Auto mode (2) reaches the final else and leaves binary checked; getViewMode still
		// returns 2 in that mode without reading the checkboxes.
		if (asciiBinMode == MODE_ASCII) {
			asciiCheckbox.setState(true);
		} else if (asciiBinMode == MODE_BINARY) {
			binaryCheckbox.setState(true);
		} else if (asciiBinMode == 3 && session.getPlatform() == 3) {
			macBinaryCheckbox.setState(true);
		} else {
			binaryCheckbox.setState(true);
		}

		// Starts with the disconnected image; update swaps in the connected image after a
		// successful connect.
		statusIcon = new ImageCanvas(loadImage("/images/disconnected.gif"));
		Panel statusBar = new Panel(new WrapLayout());
		statusBar.add(buildButtonBar());


		// Copies the permission flags onto the two lists; these calls need the lists from
		// createTrees.
		remoteTree.setChmodAllowed(chmodEnabled);
		remoteTree.setOpenAllowed(remoteOpenEnabled);
		remoteTree.setDeleteAllowed(remoteDeleteEnabled);
		remoteTree.setRenameAllowed(remoteRenameEnabled);
		remoteTree.setFocusable(downloadEnabled);

		localTree.setDeleteAllowed(localDeleteEnabled);
		localTree.setRenameAllowed(localRenameEnabled);
		localTree.setOpenAllowed(localOpenEnabled);
		localTree.setFocusable(uploadEnabled);

		// automatic mode is only offered on MRJ
		if (session.getPlatform() != 3
				&& asciiBinMode == 2) {
			// Only the checkbox row is hidden; asciiBinMode stays 2, so getViewMode keeps
			// reporting auto mode.
			showAscBin = false;
		}

		Panel centerPanel = new Panel(new BorderLayout());
		if (showAscBin == true) {
			centerPanel.add(tBottomBar, "South");
		}

		if (showHeaderPanel == true) {
			centerPanel.add(buildStatusPanel(), "North");
		}

		// The path field row goes above the two file panes, and the checkbox row and optional size
		// panel go below them.
		Panel topPanel2 = new Panel(new BorderLayout());
		topPanel2.add(topBar2, "North");
		topPanel2.add(topBar, "Center");
		topPanel2.add(centerPanel, "South");

		// With the log off, a one-cell GridLayout holds only the status bar; GridLayout ignores
		// the "South" constraint.
		if (showLog.compareTo("true") == 0) {
			southPanel = new Panel(new BorderLayout());
			southPanel.add(logArea, "Center");
			southPanel.add(statusBar, "South");
		} else {
			southPanel = new Panel(new GridLayout(1, 1));
			southPanel.add(statusBar, "South");
		}

		main.add(topPanel, "North");
		main.add(topPanel2, "Center");
		main.add(southPanel, "South");

		// Sets the applet's own layout, which buildUi relies on when adding the returned panel.
		setLayout(new BorderLayout());
		main.setBackground(parseColor(background));
		return main;
	}

	public Panel buildStatusPanel() {
		// Both labels start empty; the code shown here never sets their text.
		Panel p = new Panel(new GridLayout(1, 2, 2, 2));
		p.add(localSizeLabel);
		p.add(remoteSizeLabel);
		return p;
	}

	/**
	 * Create the status area
	 */
	public Panel buildStatusBar() {
		// Resets statusLabel to the localized disconnected text each time the bar is built;
		// secureIcon comes from the base class.
		Panel p = new Panel(new FlowLayout(FlowLayout.LEFT));
		statusLabel.setText(messages.getProperty("MESSAGE.DISCONNECTED"));
		p.add(secureIcon);
		p.add(statusIcon);
		p.add(statusLabel);
		return p;
	}

	/**
	 * Panel with buttons
	 */

	public Panel buildButtonBar() {
		Panel buttonBar = new Panel();
		buttonBar.setLayout(new GridLayout(1, 6, 2, 2));
		// In auto-connect mode blank Labels take the connect and disconnect slots, so all six
		// cells stay filled and put and get keep their positions.
		if (autoConnect == false) {
			buttonBar.add(helpButton);
			buttonBar.add(connectButton);
			buttonBar.add(putButton);
			buttonBar.add(getButton);
			buttonBar.add(disconnectButton);
			buttonBar.add(aboutButton);
		} else {
			buttonBar.add(helpButton);
			buttonBar.add(new Label());
			buttonBar.add(putButton);
			buttonBar.add(getButton);
			buttonBar.add(new Label());
			buttonBar.add(aboutButton);
		}

		return buttonBar;
	}

	/**
	 * The remote panel
	 */
	public Panel getRemotePanel() {
		// Returns the panel built by createTrees, or null if createTrees has not run yet.
		return remotePanel;
	}

	/**
	 * Create the button elements
	 */

	public void createButtons() {
		// Buttons without setActionCommand report their label text as their action command;
		// actionPerformed identifies most of them by comparing the event source instead.
		putButton = new Button(messages.getProperty("BUTTON.PUT"));
		buttons.addElement(putButton);

		syncButton = new Button(messages.getProperty("BUTTON.SYNC"));
		buttons.addElement(syncButton);

		connectButton = new Button(messages.getProperty("BUTTON.CONNECT"));
		// CONNECT, DISCONNECT, MKDIR_LOCAL and MKDIR_REMOTE are the only commands set explicitly,
		// and actionPerformed tests these strings rather than the sources.
		connectButton.setActionCommand("CONNECT");
		buttons.addElement(connectButton);

		disconnectButton = new Button(messages.getProperty("BUTTON.DISCONNECT"));
		disconnectButton.setActionCommand("DISCONNECT");
		buttons.addElement(disconnectButton);

		getButton = new Button(messages.getProperty("BUTTON.GET"));
		buttons.addElement(getButton);

		localDeleteButton = new Button(messages.getProperty("BUTTON.DELETE"));
		buttons.addElement(localDeleteButton);

		localViewButton = new Button(messages.getProperty("BUTTON.VIEW"));
		buttons.addElement(localViewButton);

		localDirInfoButton = new Button(messages.getProperty("BUTTON.DIRINFO"));
		buttons.addElement(localDirInfoButton);

		localRefreshButton = new Button(messages.getProperty("BUTTON.REFRESH"));
		buttons.addElement(localRefreshButton);

		localRenameButton = new Button(messages.getProperty("BUTTON.RENAME"));
		buttons.addElement(localRenameButton);

		localChangeDirButton = new Button(messages.getProperty("BUTTON.CHANGEDIR"));
		buttons.addElement(localChangeDirButton);

		localMakeDirButton = new Button(messages.getProperty("BUTTON.MAKEDIR"));
		localMakeDirButton.setActionCommand("MKDIR_LOCAL");
		buttons.addElement(localMakeDirButton);

		remoteDeleteButton = new Button(messages.getProperty("BUTTON.DELETE"));
		buttons.addElement(remoteDeleteButton);

		remoteViewButton = new Button(messages.getProperty("BUTTON.VIEW"));
		buttons.addElement(remoteViewButton);

		remoteDirInfoButton = new Button(messages.getProperty("BUTTON.DIRINFO"));
		buttons.addElement(remoteDirInfoButton);

		remoteRefreshButton = new Button(messages.getProperty("BUTTON.REFRESH"));
		buttons.addElement(remoteRefreshButton);

		remoteRenameButton = new Button(messages.getProperty("BUTTON.RENAME"));
		buttons.addElement(remoteRenameButton);

		remoteChangeDirButton = new Button(messages.getProperty("BUTTON.CHANGEDIR"));
		buttons.addElement(remoteChangeDirButton);

		remoteMakeDirButton = new Button(messages.getProperty("BUTTON.MAKEDIR"));
		remoteMakeDirButton.setActionCommand("MKDIR_REMOTE");
		buttons.addElement(remoteMakeDirButton);

		siteButton = new Button(messages.getProperty("BUTTON.SITE"));
		buttons.addElement(siteButton);

		aboutButton = new Button(messages.getProperty("BUTTON.ABOUT"));
		buttons.addElement(aboutButton);

		try {
			helpButton = new Button(messages.getProperty("BUTTON.HELP"));
		} catch (Exception e) {
		}
		buttons.addElement(helpButton);
	}

	/**
	 * Create the file tree areas
	 */
	public void createTrees() {

		// Both lists are built as FileListPanel and fitted with icons from the applet's resources
		// before any listing is shown.
		localTree = new FileListPanel();
		this.localTree.setFolderIcon(loadImage("/images/folder.gif"));
		((FileListPanel) this.localTree).setFolderOpenIcon(loadImage("/images/folderopen.gif"));
		if (session.isMacOs() == true) {
			this.localTree.setSpecialIcon(loadImage("/images/finder.gif"));
		} else {
			this.localTree.setSpecialIcon(loadImage("/images/computer.gif"));
		}
		((FileListPanel) this.localTree).setVolumeIcon(loadImage("/images/volume.gif"));
		this.localTree.setFileIcon(loadImage("/images/file.gif"));
		((FileListPanel) this.localTree).setLinkIcon(loadImage("/images/link.gif"));
		// The up-folder icon is scaled to 18 by 15 pixels with SCALE_FAST for both lists.
		this.localTree.setUpIcon(loadImage("/images/cdup.gif").getScaledInstance(18, 15, Image.SCALE_FAST));
		this.localTree.setDesktopIcon(loadImage("/images/desktop.gif"));
		this.localTree.setMyDocsIcon(loadImage("/images/mydocs.gif"));
		this.localTree.setFloppyIcon(loadImage("/images/floppy.gif"));
		this.localTree.setHomeIcon(loadImage("/images/home.gif"));

		// The list gets a scroll container, and the list is told about it through setScroller.
		ScrollContainer sp = new ScrollContainer();
		sp.setBackground(Color.white);
		sp.add((Component) this.localTree);

		sp.add((Component)this.localTree);
		((FileListPanel) this.localTree).setScroller(sp);

		((FileListPanel) this.localTree).setRightClickEnabled(false);
		((FileListPanel) this.localTree).setKeyDeleteEnabled(false);
		((FileListPanel) this.localTree).setUnixMode(false);
		((FileListPanel) this.localTree).setUploadMode(true);
		this.localTree.setMessages(messages);
		// The local caption follows the host system: a Finder label on Mac OS, a My Computer label
		// elsewhere.
		if (session.isMacOs()) {
			this.localTree.setCaption(messages.getProperty("LABEL.FINDER"));
		} else {
			this.localTree.setCaption(messages.getProperty("LABEL.MYCOMPUTER"));
		}

		((FileListPanel) this.localTree).setMultiSelect(false);
		this.localTree.setHeaderVisible(true);

		// create the remote tree
		this.remoteTree = new FileListPanel();
		this.remoteTree.setFolderIcon(loadImage("/images/folder.gif"));
		((FileListPanel) this.remoteTree).setFolderOpenIcon(loadImage("/images/folderopen.gif"));
		this.remoteTree.setSpecialIcon(loadImage("/images/computer.gif"));
		this.remoteTree.setFileIcon(loadImage("/images/file.gif"));
		((FileListPanel) this.remoteTree).setLinkIcon(loadImage("/images/link.gif"));
		this.remoteTree.setUpIcon(loadImage("/images/cdup.gif").getScaledInstance(18, 15, Image.SCALE_FAST));
		((FileListPanel) this.remoteTree).setRightClickEnabled(false);
		this.remoteTree.setSortMenuEnabled(false);
		((FileListPanel) this.remoteTree).setMultiSelect(false);
		((FileListPanel) this.remoteTree).setKeyDeleteEnabled(false);
		ScrollContainer rsp = new ScrollContainer();
		rsp.setBackground(Color.white);
		rsp.add((Component)this.remoteTree);

		((FileListPanel) this.remoteTree).setScroller(rsp);
		((FileListPanel) this.remoteTree).setUnixMode(true);
		((FileListPanel) this.remoteTree).setUploadMode(false);
		this.remoteTree.setHeaderVisible(false);
		this.remoteTree.setMessages(messages);

		// A backslash local separator switches both lists into Windows mode, the remote one
		// included.
		if (session.getLocalSeparator().equals("\\")) {
			((FileListPanel) this.localTree).setWindowsMode(true);
			((FileListPanel) this.remoteTree).setWindowsMode(true);
		}


		// Kept in fields so buildPanels can place the scroll containers without rebuilding them.
		localPanel = new Panel(new BorderLayout());
		localPanel.add(sp);

		remotePanel = new Panel(new BorderLayout());
		remotePanel.add(rsp);

		// Each list gets its own side's separator, which actionPerformed and the selection
		// collectors also use to tell directories from files.
		this.localTree.setSeparator(session.getLocalSeparator());
		this.localTree.addActionListener(this);
		this.localTree.addItemListener(this);
		this.remoteTree.setSeparator(session.getRemoteSeparator());
		this.remoteTree.addActionListener(this);
		this.remoteTree.addItemListener(this);
	}


	public String getHost2() {
		// Returns the remoteDir field set from REMOTEDIR, not the session's current remote
		// directory.
		return remoteDir;
	}

	/**
	 * Start method
	 */

	public void start() {
		// When init refused permission, the UI was never built, so only the reject branch at the
		// end runs.
		if (ready) {
			if (session.getPlatform() != 2
					&& session.getPlatform() != 3) {
			}

			// Auto transfer is on unless sizes and dates are to be shown.
			session.setAutoTransfer(!showSizeAndDate);

			System.out.println("Starting " + fullVersion + " on " + session.getSystemInfo());
			System.out.println("Executing with " + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));

			showMessage(fullVersion + "\n");
			showMessage(session.getSystemInfo() + "\n" + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));

			if (session.getPlatform() == 1) {
				showMessage(" build " + this.getBuildNumber());
			}

			if (session.getPlatform() == 3) {
				showMessage(" MRJ " + System.getProperty("mrj.version"));
			}

			showMessage("\n");


			// An empty siteName and siteKind make the log report a local file system; otherwise it
			// names the site and its kind.
			if (siteName.equals("") && siteKind.equals("")) {
				showMessage("Running on local file system. ");
			} else {
				showMessage(siteName + "(" + siteKind + ") ");
			}

			if (licensed == false) {
				showMessage("Un-Licensed.  Non-Commercial use only.\n");
			} else if (licensed == true) {
				showMessage("Licensed.\n");
			}

			// The configured remote directory is handed to the session before any connect, so the
			// first listing can start there.
			session.setRemoteDir(remoteDir);

			// set local dir
			int type = 1;
			// Keywords select special directories: HOME gives 1, DESKTOP 0, ROOT 2, MYDOCS 3; any
			// other non-empty text is tried as a path, and an empty value keeps the session's
			// default.
			if (localDir.equals("HOME")) {
				session.setSpecialDir(1);
			} else if (localDir.equals("DESKTOP")) {
				session.setSpecialDir(0);
			} else if (localDir.equals("ROOT")) {
				session.setSpecialDir(2);
			} else if (localDir.equals("MYDOCS")) {
				session.setSpecialDir(3);
			} else if (!localDir.equals("")) {
				session.changeLocalDirectory(localDir);
			}

			// show path
			localPathField.setText(session.getLocalPath());

			// init local view
			refreshLocalView();
			updateButtons();

			// Runs after the local view and buttons are ready, so a connect dialog or password
			// prompt opens over a complete window.
			if (autoConnect == true) {
				connectToServer();
			}

			repaint();
			// remove busy just in case
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} else {
			// ready is false only through the refusal in init, so appAccepted is false here in the
			// shown code; an empty rejectUrl gives an error dialog instead of navigation.
			if (appAccepted == false) {
				if (!rejectUrl.equals("")) {
					openUrl(rejectUrl, "_self");

				} else {
					showError("Error", "Signed applet rejected by user.");
				}
			}
		}
	}

	/**
	 * Stop
	 */

	public void stop() {
		if (!ready) {
			return; // refused: the window was never built
		}
		if (session.getPlatform() != 2
				&& session.getPlatform() != 3) {

		}
		stopped = false;
		if (debug == true) {
			System.out.println("Destructor started...");
		}
		// Disconnects before reading the log, so the disconnected message is part of the saved log
		// text.
		disconnect();
		String logData = logArea.getText();
		saveLog(logData);

		// On that browser the applet also destroys itself when stopped.
		if (isNetscape() == true) {
			destroy();
		}
	}

	/**
	 * Session callback
	 */

	public void onSessionEvent(FtpEvent e) {
		// Only three event types are handled: remote and local changes refresh that side's
		// listing, and a dropped connection runs disconnect; any other type is ignored.
		if (e.getType() == FtpEvent.REMOTE_CHANGED) {
			this.refreshRemoteListing();
		} else if (e.getType() == FtpEvent.LOCAL_CHANGED) {
			this.refreshLocalView();
		} else if (e.getType() == FtpEvent.DISCONNECTED) {
			this.disconnect();
		}
	}

	/**
	 * Button ui handler and dispatcher
	 */

	public void actionPerformed(ActionEvent ae) {
		// While the session is busy every event is dropped, including the cursor change and the
		// button refresh at the end.
		if (session.isBusy() == true) {
			return;
		}
		String command = ae.getSource().toString();

		// Restores the normal colors on the clicked button, since the hover colors from
		// loadSettings may still be on it.
		if (buttons.contains(ae.getSource())) {
			Component c = (Component) ae.getSource();
			c.setBackground(buttonBackground);
			c.setForeground(buttonText);
		}


		// The wait cursor stays up while handlers run and is reset near the end; the handlers
		// return into this method, so their early exits do not skip the reset.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// These checks are independent ifs rather than one chain, so an event is tested against
		// every branch in turn.
		if (ae.getSource() == helpButton) {
			openHelp();
		}
		if (ae.getSource() == aboutButton) {
			CloseWindowButton okButton = new CloseWindowButton(this, messages.getProperty("DIALOG.OK"));

			new AboutDialog(getOwnerFrame(),
					messages.getProperty("DIALOG.ABOUT.TITLE") + " "
							+ appName + " ", appName, appVersion, okButton,
					getAppletContext());
		}

		// On failure the field is reset to the session's current local path rather than left with
		// the typed text.
		if (ae.getSource() == localPathField) {
			if (session.changeLocalDirectory(localPathField.getText())) {
				refreshLocalView();
			} else {
				// return to current if no exist
				localPathField.setText(session.getLocalPath());
			}
		}

		// Same pattern for the remote field; an empty current directory is shown as the remote
		// separator, e.g. "/".
		if (ae.getSource() == remotePathField) {
			if (session.changeDir(remotePathField.getText())) {
				refreshRemoteListing();
			} else {
				// return to current if no exist
				String currentDir = session.getRemoteDir(false);
				if (currentDir.equals("")) {
					currentDir = session.getRemoteSeparator();
				}
				remotePathField.setText(currentDir);
			}
		}

		// download
		if (ae.getActionCommand().equals("GET")) {
			// A GET command downloads whatever is selected, whatever the source.
			downloadSelected();
		} else if (ae.getSource() == remoteTree) {
			// handle context menu events
			int index = remoteTree.getSelectedIndex();
			// With no selection the item is "", which matches none of the markers below and falls
			// to downloadSelected, where the empty selection produces the select-a-file error.
			String currItem = "";
			if (index != -1) {
				currItem = remoteTree.getItem(index);
			}
			// Context menu commands are matched first; otherwise the item's markers decide: ".."
			// goes up, a leading "|" is a drive, a trailing separator or "*" is a directory, a
			// trailing separator plus "%" is passed as is, and anything else is downloaded.
			if (ae.getActionCommand().equals("DELETE")) {
				deleteRemoteSelected();
			} else if (ae.getActionCommand().equals("RENAME")) {
				renameRemote();
			} else if (ae.getActionCommand().equals("OPEN")) {
				// open the file
				openRemoteItem(false);
			} else if (currItem.startsWith("..")) {
				// handle remote parent
				session.goUp();
				refreshRemoteListing();
			} else if (currItem.startsWith("|")) {
				// handle drive
				currItem = currItem.replace('|',
						session.getRemoteSeparator().charAt(0));
				// Example with separator "/": item "|pub" becomes "/pub" before changeDir.
				session.changeDir(currItem);
				refreshRemoteListing();
			} else if (currItem.endsWith(session.getRemoteSeparator())) {
				// handle directories
				currItem = currItem.substring(0, currItem.length() - 1);
				// Example: item "docs/" becomes "docs", a name relative to the current remote
				// directory.
				session.changeDir(currItem);
				refreshRemoteListing();
			} else if (currItem.endsWith("*")) {
				// handle directories
				currItem = currItem.substring(0, currItem.length() - 1);
				session.changeDir(currItem);
				refreshRemoteListing();
			} else if (currItem.endsWith(session.getRemoteSeparator() + "%")) {
				// handle desktop
				session.changeDir(currItem);
				refreshRemoteListing();
			} else {
				// A plain file activated in the remote list is downloaded.
				downloadSelected();
			}
		}

		// Mirrors the remote block for the local list: PUT uploads, otherwise the local list's
		// commands and markers decide.
		if (ae.getActionCommand().equals("PUT")) {
			uploadSelected();

		} else if (ae.getSource() == localTree) {
			// With no selection the item stays "", which reaches the final else and calls
			// uploadSelected, where the empty selection shows an error.
			String currItem = "";
			int index = localTree.getSelectedIndex();
			if (index > -1) {
				currItem = localTree.getItem(index);
			}

			// handle context menu options
			if (ae.getActionCommand().equals("DELETE")) {
				deleteLocalSelected();
			} else if (ae.getActionCommand().equals("RENAME")) {
				renameLocal();
			} else if (ae.getActionCommand().equals("NAME")) {
				// Each sort command sets the session's local sort key and redraws the list.
				session.setLocalSort(SORT_NAME);
				this.refreshLocalView();
			} else if (ae.getActionCommand().equals("DATE")) {
				session.setLocalSort(SORT_DATE);
				this.refreshLocalView();
			} else if (ae.getActionCommand().equals("SIZE")) {
				session.setLocalSort(SORT_SIZE);
				this.refreshLocalView();
			} else if (ae.getActionCommand().equals("OPEN")) {
				openLocalItem(false);
			} else if (ae.getActionCommand().equals("EXPLORE")) {
				// EXPLORE on the parent entry goes up; on an item ending in the separator it opens
				// that directory; on a file it does nothing.
				if (currItem.equals("..".concat(session.getLocalSeparator()))) {
					session.goLocalParent();
					this.refreshLocalView();
				} else if (currItem.endsWith(session.getLocalSeparator())) {
					// Builds the full path by joining the current path, minus any trailing
					// separator, with the name: path "C:\" and item "docs\" give "C:\docs".
					currItem = currItem.substring(0, currItem.length() - 1);
					String path = session.getLocalPath();
					if (path.endsWith(session.getLocalSeparator())) {
						path = path.substring(0, path.length() - 1);
					}
					path = path + session.getLocalSeparator() + currItem;
					session.changeLocalDirectory(path);
					this.refreshLocalView();
				}
			} else if (currItem.equals("DESKTOP")) {
				// DESKTOP, MYDOCS and HOME are special entries mapped to the same numbers start
				// uses.
				session.setSpecialDir(0);
				this.refreshLocalView();
			} else if (currItem.equals("MYDOCS")) {
				session.setSpecialDir(3);
				this.refreshLocalView();
			} else if (currItem.equals("HOME")) {
				session.setSpecialDir(1);
				this.refreshLocalView();
			} else if (currItem.startsWith(session.getLocalSeparator())) {
				// An item starting with the separator is an absolute entry such as a drive and is
				// used as the path directly.
				session.changeLocalDirectory(currItem);
				this.refreshLocalView();
			} else if (currItem.endsWith(session.getLocalSeparator())) {
				// Same join as the EXPLORE case, for a directory activated directly in the list.
				currItem = currItem.substring(0, currItem.length() - 1);
				String path = session.getLocalPath();
				if (path.endsWith(session.getLocalSeparator())) {
					path = path.substring(0, path.length() - 1);
				}
				path = path + session.getLocalSeparator() + currItem;
				session.changeLocalDirectory(path);
				this.refreshLocalView();
			} else {
				// this will be a file
				uploadSelected();
			}
		}

		// if disconnected, and try, run connect
		if (ae.getActionCommand().equals("CONNECT") && !session.connected) {
			// Connect is attempted only while the session reports no connection, so repeated
			// clicks do not reconnect.
			connectToServer();
		}

		if (ae.getActionCommand().equals("DISCONNECT")) {
			disconnect();
		}

		// The button branches below are matched by source identity; path fields and lists never
		// equal these buttons.
		if (ae.getSource() == putButton) {
			uploadSelected();
		}

		if (ae.getSource() == getButton) {
			downloadSelected();
		}

		if (ae.getSource() == localDeleteButton) {
			deleteLocalSelected();
		}

		if (ae.getSource() == localViewButton) {
			openLocalSelected();
		}
		if (ae.getSource() == localDirInfoButton) {
			writeLocalDirInfo();
		}
		if (ae.getSource() == localRefreshButton) {
			this.refreshLocalView();
		}
		if (ae.getSource() == localRenameButton) {

			renameLocal();
		}
		if (ae.getSource() == localChangeDirButton) {
			changeLocalDir();
		}
		// Local and remote make-dir buttons are matched by their explicit action commands.
		if (ae.getActionCommand().equals("MKDIR_LOCAL")) {
			makeLocalDir();
		}
		if (ae.getSource() == remoteDeleteButton) {

			deleteRemoteSelected();
		}
		if (ae.getSource() == remoteRefreshButton) {
			// refresh remote must try and re-list the dir
			String dir = session.getRemoteDir(false);
			// Forgetting the session's cached entry for the directory makes the next listing fetch
			// fresh data instead of reusing it.
			if (dir != null) {
				session.forgetCachedEntry(dir);
				this.refreshRemoteListing();
			}
		}
		if (ae.getSource() == remoteViewButton) {
			// view the item
			Vector listing = remoteTree.getSelectedFiles();
			// View acts only on the first selected remote item and skips it when it ends with the
			// separator, i.e. a directory.
			if (listing.size() > 0) {
				if (!listing.elementAt(0).toString().endsWith(
						session.getRemoteSeparator())) {
					openRemoteSelected();
				}
			}
		}

		if (ae.getSource() == remoteRenameButton) {
			renameRemote();
		}
		if (ae.getSource() == remoteDirInfoButton) {
			writeRemoteDirInfo();
		}
		if (ae.getSource() == remoteChangeDirButton) {
			changeRemoteDir();
		}
		if (ae.getActionCommand().equals("MKDIR_REMOTE")) {
			makeRemoteDir();
		}
		if (ae.getSource() == siteButton) {
			siteCommand();
		}

		// Reached after every dispatch branch above, so a handler that returned early still gets
		// the cursor reset.
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		// Checked after every handled event: a dropped session is reconnected to its current
		// remote directory, silently when reconnectAllowed is true, otherwise after a yes/no
		// dialog.
		if (session.isDropped()) {
			if (reconnectAllowed == true) {
				session.setRemoteDir(session.getRemoteDir(false));
				connectToServer();
			} else if (reconnectAllowed == false) {
				boolean reconnect = confirmReconnect(messages.getProperty("DIALOG.RECONNECT.TITLE"),
						messages.getProperty("DIALOG.RECONNECT.MESSAGE"));
				if (reconnect) {
					session.setRemoteDir(session.getRemoteDir(false));
					connectToServer();
				}
			}
		}
		// Runs last so button states match whatever connection and selection changes the handlers
		// made.
		updateButtons();
	}

	/**
	 * Handle item selection changes
	 */
	public void itemStateChanged(ItemEvent ie) {
		// Selection changes in either list only need the button enabling recomputed.
		updateButtons();
	}

	/**
	 * Callback for connection thread and observer for transfer thread
	 */

	public void update(Observable obj, Object arg) {
		// Notifications are told apart by identity: the current connection task or the current
		// transfer model; anything else only refreshes the buttons.
		if (obj == connectionTask) {
			if (!connectionTask.isFailed()) {
				// Protocol 1 counts as secure only when the session URL starts with "https", while
				// protocols 3 and 4 always show the secure icon.
				if (session.getProtocol() == 1 &&
						session.getUrl().startsWith("https")){
					secureIcon.setImage(loadImage("/images/secure.gif"));
					secureIcon.repaint();
				}
				// show secure connected
				if (session.getProtocol() == 4
						|| session.getProtocol() == 3) {
					secureIcon.setImage(loadImage("/images/secure.gif"));
					secureIcon.repaint();
				}

				// The status icon and label switch to connected only on success; disconnect does
				// not change them back.
				statusIcon.setImage(loadImage("/images/connected.gif"));
				statusIcon.repaint();
				statusLabel.setText(messages.getProperty("MESSAGE.CONNECTED"));

				// Connection state 2 turns off Unix mode on the remote list, so its entries are
				// shown with the non-Unix format.
				if (session.getConnectionState() == 2) {
					((FileListPanel) remoteTree).setUnixMode(false);
				}

				if (selectAllRemote) {
					remoteTree.selectAllFiles();
				}
				// Exactly one of the two requests must be set and the applet licensed; with both
				// set neither transfer starts.
				if (uploadRequested && !downloadRequested && licensed) {
					uploadSelected();
				}
				if (downloadRequested && !uploadRequested && licensed) {
					downloadSelected();
				}
			} else {
				// connect failed - in autoconnect mode reload the
				// credentials and try again

				if (autoConnect && reconnectAllowed) {
					if (connectionTask.isFailed()) {
						// Failure retry: credentials are reloaded from settings; a non-empty
						// password turns auto-connect off so connectToServer shows the connect
						// dialog, while an empty one keeps auto-connect on so it prompts for a
						// password.
						loadCredentials();
						if (!password.equals("")) {
							autoConnect = false;
						}
						connectToServer();
					}
				}
			}
		} else if (obj == transferTask) {
			// A finished transfer closes any busy dialog first; a cancelled one then also gets a
			// notice.
			hideBusy();
			if (transferTask.wasCancelled()) {
				Dialogs.showOkCancel(getOwnerFrame(),
						messages.getProperty("MESSAGE.CANCELLED"),
						messages.getProperty("MESSAGE.TRANSFERCANCELLED"), false);
			}
		}
		updateButtons();
	}

	/**
	 * Connect to a new server or existing server (dispatches task)
	 */
	public void connectToServer() {
		boolean confirm = false;
		// The auto path needs a known user and host; without them the connect dialog opens even in
		// auto-connect mode.
		if (autoConnect && !this.userName.equals("") && !serverHost.equals("")) {
			// Only an empty or null password is prompted for; cancelling the prompt leaves
			// password null, confirm false and nothing connects.
			if (password == null || password.compareTo("") == 0) {
				password = promptText(getOwnerFrame(), messages.getProperty("DIALOG.PASSWORD.TITLE"),
						messages.getProperty("DIALOG.PASSWORD.MESSAGE"), true, true);
			}
			if (password != null) {
				confirm = true;
			}
		} else {
			// The dialog is filled from the current fields and, after it closes, every value is
			// copied back even when the user cancelled.
			ConnectDialog dialog = new ConnectDialog(this.getOwnerFrame());
			dialog.setUserName(this.userName);
			dialog.setPassword(password);
			dialog.setHost(serverHost);
			dialog.setPort(port);
			dialog.setPassive(passive);
			dialog.setVisible(true);

			userName = dialog.getUserName();
			password = dialog.getPassword();
			serverHost = dialog.getHost();
			port = dialog.getPort();
			// Cookies are written only with cookies enabled, on platforms other than 3 and outside
			// auto-connect mode.
			if (enableCookies == true && session.getPlatform() != 3
					&& autoConnect == false) {
				this.setCookie("UFTP.user", userName);
				this.setCookie("UFTP.server", serverHost);
				this.setCookie("UFTP.port", "" + port);
			}
			passive = dialog.isPassive();
			confirm = dialog.isConfirmed();
			dialog.dispose();
		}

		if (confirm) {
			// Validation shows one error for the first missing value: user, then host, then a port
			// of 0.
			if (userName.compareTo("") == 0) {
				Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
						messages.getProperty("DIALOG.ERROR.ENTERUSER"), true);
			} else if (serverHost.compareTo("") == 0) {
				Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
						messages.getProperty("DIALOG.ERROR.ENTERHOST"), true);
			} else if (port == 0) {
				Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
						messages.getProperty("DIALOG.ERROR.ENTERPORT"), true);
			} else {
				// The session is reset before new connection data is set on it.
				session.reset();
				// credsDecrypted makes this transform run at most once, so later connects do not
				// transform the values again.
				if (credsEncrypted && !credsDecrypted) {
					serverHost = FtpAppletBase.transformWithKey(serverHost, cryptoKey);
					userName = FtpAppletBase.transformWithKey(userName, cryptoKey);
					password = FtpAppletBase.transformWithKey(password, cryptoKey);
					credsDecrypted = true;
				}

				// strip the ftp:// prefix and take any path as the remote dir
				if (serverHost.startsWith("ftp://")) {
					serverHost = serverHost.substring(6, serverHost.length());
				}
				// Any path after the host becomes the remote directory: host text "srv/pub/in"
				// gives host "srv" and remote dir "/pub/in".
				if (serverHost.indexOf("/") != -1) {
					String dir = serverHost.substring(serverHost.indexOf("/"),
							serverHost.length());
					session.setRemoteDir(dir);
					serverHost = serverHost.substring(0, serverHost.indexOf("/"));
				}

				// These direct-connection values are overwritten just below when a non-direct
				// proxy is in use.
				session.setHost(serverHost);
				session.setPort(port);
				session.setPassiveMode(passive);


				String loginName = userName;
				// With a proxy the login becomes "user@host" and the session connects to the proxy
				// host instead; a non-numeric proxy port gives 21 and passive mode is turned off.
				if (useProxy && !proxyDirect) {
					loginName = userName.concat("@").concat(serverHost);
					session.setHost(proxyHost);
					try {
						session.setPort(Integer.parseInt(proxyPort));
					} catch (Exception ee) {
						session.setPort(21);
					}
					session.setPassiveMode(false);

				}
				// The observer is added after connect returns the task, and update reacts to that
				// task when it notifies.
				connectionTask = session.connect(loginName,
						password);
				connectionTask.addObserver(this);

			}
		}
	}

	/**
	 * Disconnect
	 */

	public void disconnect() {
		if (session.getPlatform() != 2
				&& session.getPlatform() != 3) {
		}
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		// Clears session state and the remote directory, then empties the remote caption, path
		// field and list so no stale listing stays visible.
		session.clearSession();
		// clear the remote path
		session.setRemoteDir("");
		remoteLabel.setText(messages.getProperty("LABEL.NOHOST"));
		remotePathField.setText("");
		remoteTree.setItems(new Vector());
		connected = false;
		showMessage(messages.getProperty("MESSAGE.DISCONNECTED") + "\n");
	}

	/**
	 * Get the local selection
	 */
	public Vector getLocalSelection() {
		// The non-sync form: it never changes the session's local directory.
		return collectLocalSelection(false);
	}

	/**
	 * Collect the local selection
	 */
	public Vector collectLocalSelection(boolean sync) {

		// Returns full paths built from the current local directory plus each selected name; with
		// sync true a drive entry also moves the session's local directory.
		Vector selection = localTree.getSelectedFiles();
		Vector selected = new Vector();
		// A trailing separator is ensured so "/home/u" and item "a.txt" join as "/home/u/a.txt".
		String dir = session.getLocalPath();
		if (!dir.endsWith(session.getLocalSeparator())) {
			dir = dir + session.getLocalSeparator();
		}
		// navigate selection for actual selections;
		// a drive entry ends the selection
		for (int i = 0; i < selection.size(); i++) {
			// The parent and current-directory entries are skipped.
			if (!selection.elementAt(i).equals(
					"..".concat(session.getLocalSeparator()))
					&& !selection.elementAt(i).equals(
							".".concat(session.getLocalSeparator()))) {
				String file = selection.elementAt(i).toString();
				// Special entries and a bare backslash are skipped instead of being treated as
				// files.
				if (file.equals("MYDOCS") || file.equals("HOME")
						|| file.equals("DESKTOP") || file.equals("\\")) {
					continue;
				}
				if (file.startsWith(session.getLocalSeparator())) {
					// handle drives
					if (file.endsWith(session.getLocalSeparator())) {
						// A drive entry ends the loop: it is added as is after trimming, and the
						// method returns what was gathered so far plus that drive.
						file = file.substring(0, file.length() - 1);
					}
					// On Windows the leading separator is removed too: "\C:\" becomes "\C:" and
					// then "C:".
					if (session.isWindows() == true) {
						// strip the leading
						file = file.substring(1, file.length());
					}
					// In sync mode the session enters the drive and then moves to its parent.
					if (sync == true) {
						session.changeLocalDirectory(file);
						session.goLocalParent();
					}
					selected.addElement(file);
					return selected;
				} else {
					selected.addElement(dir + file);
				}
			}
		}
		return selected;
	}

	/**
	 * Return the remote selection
	 */
	public Vector getRemoteSelection() {
		return collectRemoteSelection(false);
	}

	/**
	 * Return the selection for sync and other purposes
	 */
	public Vector collectRemoteSelection(boolean sync) {

		// Same shape as collectLocalSelection for the remote list, except that null is returned
		// when the session has no remote directory.
		Vector selection = remoteTree.getSelectedFiles();
		Vector selected = new Vector();
		String dir = session.getRemoteDir(false);
		if (dir == null) {
			return null;
		}
		// Example: remote dir "/pub" and item "a.txt" give "/pub/a.txt".
		if (!dir.endsWith(session.getRemoteSeparator())) {
			dir = dir + session.getRemoteSeparator();
		}
		for (int i = 0; i < selection.size(); i++) {
			if (!selection.elementAt(i).equals(
					"..".concat(session.getRemoteSeparator()))
					&& !selection.elementAt(i).equals(
							".".concat(session.getRemoteSeparator()))) {
				String file = selection.elementAt(i).toString();
				// A trailing "*" marker is dropped from the name before it is used.
				if (file.endsWith("*")) {
					file = file.substring(0, file.length() - 1);
				}
				// An entry starting with the separator is absolute; it is added unchanged and ends
				// the collection, changing into it and back up first in sync mode.
				if (file.startsWith(session.getRemoteSeparator())) {
					// handle drives
					if (sync == true) {
						session.changeDir(file);
						session.goUp();
					}
					selected.addElement(file);
					return selected;
				} else {
					selected.addElement(dir + file);
				}// end if
			}// end if
		}// end for
		return selected;
	}

	/**
	 * Upload the selected files
	 */
	public void uploadSelected() {
		// A busy session ignores the request without a message, while a missing connection gets an
		// error dialog.
		if (session.isBusy()) {
			return;
		}
		if (!session.isConnected()) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
			return;
		}
		// Uses the sync form, so a selected drive can change the session's local directory before
		// the upload starts.
		Vector selected = collectLocalSelection(true);

		if (selected.size() == 0) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.SELECT"), true);
			return;
		}

		// show confirm
		if (confirmTransfers) {
			String message = "";
			String local = "";
			String remote = "";
			// The confirmation names the target as host label plus local separator, plus remote
			// separator and upload target when one is set.
			if (!remoteHeader.equals("")) {
				local = remoteHeader;
			} else {
				local = serverHost;
			}
			if (!session.getUploadTarget().equals("")) {
				remote = local + session.getLocalSeparator() + session.getRemoteSeparator()
						+ session.getUploadTarget();
			} else {
				remote = local + session.getLocalSeparator();
			}

			boolean confirm = Dialogs.showConfirm(this.getOwnerFrame(), messages.getProperty("DIALOG.COMFIRMUPLOAD.TITLE"),
					messages.getProperty("DIALOG.COMFIRMUPLOAD.MESSAGE1") + " '"
							+ remote + "'  "
							+ messages.getProperty("DIALOG.COMFIRMUPLOAD.MESSAGE2"), true);
			// Declining clears the session's upload target, so it does not carry over to the next
			// upload.
			if (!confirm) {
				session.setUploadTarget("");
				return;
			}
		}

		try {
			// Exceptions from the upload are only printed; the user gets no dialog for them.
			session.uploadFiles(selected);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Download the selected files
	 */
	public void downloadSelected() {
		if (session.isBusy()) {
			return;
		}
		if (!session.isConnected()) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
			return;
		}
		// A null result means the session had no remote directory; the method then returns without
		// a message.
		Vector selected = collectRemoteSelection(true);
		if (selected == null) {
			return;
		}

		if (selected.size() == 0) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.SELECT"), true);
			return;
		}

		// show confirm
		if (confirmTransfers) {
			String local = session.getLocalPath();
			// The confirmation names the pending directory when one is set, otherwise the current
			// local path.
			if (!session.getPendingDirectory().equals("")) {
				local = session.getPendingDirectory();
			}
			boolean confirm = true;
			// On Windows a bare "\" is shown as "C:\" in the dialog only; the selection itself is
			// unchanged.
			if (session.isWindows() && local.equals("\\")) {
				local = "C:\\";
			}

			confirm = Dialogs.showConfirm(this.getOwnerFrame(), messages.getProperty("DIALOG.COMFIRMDOWNLOAD.TITLE"),
					messages.getProperty("DIALOG.COMFIRMDOWNLOAD.MESSAGE1") + " '" +
							local + "'  " +
							messages.getProperty("DIALOG.COMFIRMDOWNLOAD.MESSAGE2"), true);
			// Declining clears the pending directory so it does not apply to the next download.
			if (!confirm) {
				session.setPendingDirectory("");
				return;
			}
		}
		try {
			// The download is handed to the session's background transfer; exceptions are only
			// printed.
			session.getInBackground(selected);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getViewMode() {
		// automatic mode
		if(asciiBinMode == 2){
			// Auto mode returns 2 without consulting any checkbox.
			return 2;
		}
		if (macBinaryCheckbox != null && macBinaryCheckbox.getState()) {
			return 3;
		}
		// With the optional mac binary checkbox absent or unchecked, the mode follows the ASCII
		// checkbox: checked gives 0, otherwise 1.
		if (asciiCheckbox.getState() == true) {
			return MODE_ASCII;
		} else {
			return MODE_BINARY;
		}
	}


	/**
	 * Open the selected item in the viewer
	 */
	public void openRemoteSelected() {
		// Same as openRemoteItem with edit false.
		openRemoteItem(false);
	}


	public void openRemoteItem(boolean edit) {
		if (session.isBusy()) {
			return;
		}

		if (!session.isConnected()) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
			return;
		}

		// Uses the non-sync selection, so opening never changes the remote directory.
		Vector selected = getRemoteSelection();
		if (selected == null) {
			return;
		}
		if (selected.size() == 0) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.SELECT"), true);
		} else {
			// handle opening a file

			if (session.isBusy() || selected.size() == 0) {
				return;
			}

			Object obj = null;
			// Only the first selected item is opened; a directory (trailing separator) is ignored.
			String selection = (String) selected.elementAt(0);

			if (selection.endsWith(session.getRemoteSeparator())) {
				return;
			}
			// The session fetches the file, passing the edit flag through.
			session.downloadFile(selection, edit);
		}
	}



	public void openLocalItem(boolean edit) {
		// No busy or connection check here, since only local files are involved.
		Vector selected = getLocalSelection();
		if (selected.size() == 0) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.SELECT"), true);
		} else {
			// handle opening a file
			Object obj = null;
			String file = "";

			if (selected != null && selected.size() > 0) {
				file = (String) selected.elementAt(0);
				// The first selected full local path goes to session.openRemoteFile with the edit
				// flag.
				session.openRemoteFile(file, edit);
			}
		}
	}

	/**
	 * Open the selected local item
	 */
	public void openLocalSelected() {
		// Same as openLocalItem with edit false.
		openLocalItem(false);
	}

	public void refreshRemotePath() {
		// The same caption text goes to both the remote label and the remote list.
		if (!remoteHeader.equals("")) {

			remoteLabel.setText(remoteHeader);
			remoteTree.setCaption(remoteHeader);

		} else {
			remoteLabel.setText(serverHost);
			remoteTree.setCaption(serverHost);
		}
	}

	/**
	 * Change local dir
	 */
	public void changeLocalDir() {
		String localDir = promptText(getOwnerFrame(), messages.getProperty("DIALOG.CHANGEDIR.LOCAL.TITLE"),
				messages.getProperty("DIALOG.CHANGEDIR.MESSAGE"), false, true);
		if (localDir == null) {
			return;
		}
		// Relative input is resolved against the session's current path: with current "/home/u"
		// and input "docs" that does not exist as given, the path tried is "/home/u/docs".
		File attempt = new File(localDir);
		if (!attempt.exists()) {
			localDir = session.getLocalPath() + session.getLocalSeparator()
					+ localDir;
		}
		// On failure the error names the resolved path; the view is refreshed either way.
		if (!session.changeLocalDirectory(localDir)) {
			showError(
					messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.CHANGEDIR.ERROR") + " "
							+ localDir);
		}
		refreshLocalView();
	}

	/**
	 * Change remote dir
	 */
	public void changeRemoteDir() {
		if (session.isBusy()) {
			return;
		}
		if (!session.isConnected()) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
			return;
		}

		// The prompt is prefilled with the current remote directory; a cancelled prompt returns
		// null and nothing changes.
		String remoteDir = promptTextWithDefault(getOwnerFrame(), messages.getProperty("DIALOG.CHANGEDIR.REMOTE.TITLE"),
				messages.getProperty("DIALOG.CHANGEDIR.MESSAGE"),
				session.getRemoteDir(false), false, true);
		if (remoteDir == null) {
			return;
		}

		if (!session.changeDir(remoteDir)) {
			// The error is suppressed when the session has dropped, since actionPerformed deals
			// with the reconnect afterward.
			if (!session.isDropped()) {
				showError(
						messages.getProperty("DIALOG.ERROR.TITLE"),
						messages.getProperty("DIALOG.CHANGEDIR.ERROR") + " "
								+ remoteDir);
			}
		}

		refreshRemoteListing();
	}

	/**
	 * Make remote directory
	 */
	public void makeRemoteDir() {
		if (session.isBusy()) {
			return;
		}
		if (!session.isConnected()) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
			return;
		}


		// Read before the dropped check, because that call may be what reveals the dropped
		// connection.
		String remoteDir = session.getRemoteDir(false);
		if (session.isDropped()) {
			return;
		}

		String newDir = promptText(getOwnerFrame(), messages.getProperty("DIALOG.MAKEDIR.REMOTE.TITLE"),
				messages.getProperty("DIALOG.MAKEDIR.MESSAGE"), false, true);
		// A trailing separator is added, so "/pub" and "new" give "/pub/new".
		if (!remoteDir.endsWith(session.getRemoteSeparator())) {
			remoteDir = remoteDir + session.getRemoteSeparator();
		}
		if (newDir == null) {
			return;
		}

		// On success the cached listing is dropped, the list reloaded and the new entry selected
		// by name plus separator, the form directories take in the list.
		if (session.createRemoteDir(remoteDir + newDir)) {
			session.forgetCachedEntry(session.getRemoteDir(false));
			refreshRemoteListing();
			remoteTree.selectByName(newDir + session.getRemoteSeparator());
		} else {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.MAKEDIR.ERROR"), true);
		}
	}

	/**
	 * Refresh the remote listing
	 */
	public void refreshRemoteListing() {
		if (session.isBusy()) {
			return;
		}
		if (!session.isConnected()) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
			return;
		}

		// update the remote header
		refreshRemotePath();

		// A null listing shows an error and leaves the old path text and items in place.
		Vector listing = session.listRawEntries();
		String dir = session.getRemoteDir(false);
		// An empty remote directory is shown as the bare separator.
		if (dir.equals("")) {
			dir = session.getRemoteSeparator();
		}
		if (listing == null) {
			showError(messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.FILELISTING"));
		} else {
			remotePathField.setText(dir);
			remoteTree.setItems(listing);
		}

	}


	public void siteCommand() {
		if (session.isBusy()) {
			return;
		}
		if (!session.isConnected()) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
			return;
		}
		String command = promptText(getOwnerFrame(), messages.getProperty("DIALOG.SITE.TITLE"), messages
				.getProperty("DIALOG.SITE.MESSAGE"), false, true);
		if (command == null) {
			return;
		}

		// The prompted text is sent as a site command; any reply is left to the session.
		session.siteCommand(command);

	}

	public void showMessage(String msg) {
		String currContent = logArea.getText();
		// The cap is measured in bytes of the platform's default encoding but trimmed in
		// characters: a 26000-byte ASCII log loses its first 5000 characters and keeps 21000
		// before the append.
		if (currContent.getBytes().length >= 25000) {
			//reduce the log
			currContent = currContent.substring(5000, currContent.length());
			logArea.setText(currContent);
		}
		// The new text is appended after any trimming, so the newest message is never cut.
		logArea.append(msg);
		if (debug == true) {
			System.out.print(msg);
		}
	}

	public void showError(Throwable e) {

	}

	public void openHelp() {
		// Uses helpUrl as set by loadSettings, in a new browser window.
		openUrl(helpUrl, "_blank");
	}

	/**
	 * Handlers and callbacks
	 * @param title
	 * @param message
	 */
	public boolean confirmReconnect(String title, String message) {
		// Modal confirmation whose result decides the reconnect in actionPerformed.
		return Dialogs.showConfirm(this.getOwnerFrame(), title, message, true);
	}

	public int chooseOverwrite(String title, String message) {
		// Fixed answers bypass the dialog: silentMode gives 0, then skipOverwrite gives 3;
		// otherwise the dialog's choice is returned.
		if (silentMode == true) {
			return 0;
		}
		if (skipOverwrite) {
			return 3;
		}

		return Dialogs.showYesNoAllFrame(this.getOwnerFrame(),
				title, message, true);
	}

	public int askYesNo(String title, String message) {
		// When yes/no prompts are disabled the answer is 0 without asking.
		if (yesNoEnabled) {
			return Dialogs.showYesNoAll(this.getOwnerFrame(),
					title, message, true);
		} else {
			return 0;
		}
	}

	public void showError(String title, String message) {
		// Single place for error dialogs raised by the handlers above.
		Dialogs.showOkCancel(this.getOwnerFrame(), title, message, false);
	}

	/**
	 * Transfer monitor methods
	 *
	 */

	public void showBusy(String message) {
		// Sets the wait cursor and replaces the busyDialog reference; hideBusy restores the
		// cursor.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		busyDialog = new MessageDialog(getOwnerFrame(), loadImage("/images/busy.gif"),
				getMessages()
				.getProperty("DIALOG.BUSY.TITLE"), message);

	}

	public void showBusy(FlagModel flagger, String message) {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// Same as showBusy(String) but with a cancel button wired to the given flag model.
		busyDialog = new MessageDialog(flagger, getOwnerFrame(), loadImage("/images/busy.gif"),
				getMessages()
				.getProperty("DIALOG.BUSY.TITLE"), message, true, getMessages()
				.getProperty("DIALOG.CANCEL"));
	}

	public void hideBusy() {
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		// A null busyDialog means nothing is open, and the cursor reset above still runs.
		if (busyDialog != null) {
			// closed on the event thread: a job's thread and a Cancel may close it at once
			final MessageDialog closing = busyDialog;
			// Cleared before queuing, so a second call arriving before the queued close finds null
			// and queues nothing.
			busyDialog = null;
			// The close is queued on the AWT event thread with invokeLater; the local final copy
			// keeps the dialog reachable after the field is cleared.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					closing.setVisible(false);
					closing.dispose();
				}
			});
		}
	}

	public void showBusy(SettingsModel model) {
		// The dialog is shown before transferTask is set and the observer added, so update can
		// tell this model's notifications apart afterward.
		TransferDialog transferDialog = new TransferDialog(model, this,
				getOwnerFrame(), showProgressDialog);
		transferDialog.setVisible(true);
		transferTask = model;
		model.addObserver(this);
	}

	public void writeRemoteDirInfo() {
		if (session.getPlatform() != 2
				&& session.getPlatform() != 3) {
		}
		if (session.isBusy()) {
			return;
		}

		if (!session.isConnected()) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
			return;
		}
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Both dir-info methods write the same dirinfo.txt in the application data directory,
			// so each run overwrites the last.
			String fn = session.getAppDataDir() + session.getLocalSeparator()
					+ "dirinfo.txt";

			File f = new File(fn);

			// Each entry of the remote listing becomes one line; FileWriter without append
			// truncates any existing file.
			Vector listing = session.listFiles();

			PrintWriter outputStream = new PrintWriter(new FileWriter(f));
			for (int i = 0; i < listing.size(); i++) {
				outputStream.println((String) listing.elementAt(i));
			}
			outputStream.flush();
			outputStream.close();

			// The written file is opened through the session, and the cursor is restored on both
			// success and failure.
			session.openFile(fn);
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} catch (Exception e) {
			e.printStackTrace();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			// A failure caused by a dropped session shows no dialog, leaving that to the reconnect
			// logic in actionPerformed.
			if (!session.isDropped()) {
				showError(messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.DIRINFO.ERROR"));
			}
		}
	}

	public void writeLocalDirInfo() {
		if (session.getPlatform() != 2
				&& session.getPlatform() != 3) {
		}
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			String fn = session.getAppDataDir() + session.getLocalSeparator()
					+ "dirinfo.txt";

			File f = new File(fn);

			// Uses the session's detailed local entries instead of the remote listing; otherwise
			// the same steps as the remote version, and its error dialog is always shown.
			Vector listing = session.listDetailedEntries();

			PrintWriter outputStream = new PrintWriter(new FileWriter(f));
			for (int i = 0; i < listing.size(); i++) {
				outputStream.println((String) listing.elementAt(i));
			}
			outputStream.flush();
			outputStream.close();
			session.openFile(fn);
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		} catch (Exception e) {
			e.printStackTrace();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			showError(messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.DIRINFO.ERROR"));
		}

	}

	public void deleteLocalSelected() {
		boolean confirmed = false;

		Vector selected = getLocalSelection();
		if (selected.size() == 0) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.SELECT"), true);
		} else {
			// The session can skip the confirmation; otherwise a modal dialog must be accepted.
			confirmed = session.skipsDeleteConfirm();

			if (!confirmed) {
				confirmed = Dialogs.showConfirm(this.getOwnerFrame(), messages.getProperty("DIALOG.DELETE.TITLE"),
						messages.getProperty("DIALOG.DELETE.MESSAGE"),
						true);
			}
			if (selected.size() == 0 || confirmed == false) {
				return;
			}
			try {
				// No busy check here; exceptions from the delete are only printed.
				session.deleteFiles(selected);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteRemoteSelected() {
		if (session.isBusy()) {
			return;
		}
		if (!session.isConnected()) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.NOTCONNECTED"),
					true);
			return;
		}


		boolean confirmed = true;
		Vector selected = getRemoteSelection();
		if (selected == null) {
			return;
		}
		if (selected.size() == 0) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.SELECT"),
					true);
		} else {
			// Remote deletes always ask, unlike local deletes.
			confirmed = Dialogs.showConfirm(this.getOwnerFrame(), messages.getProperty("DIALOG.DELETE.TITLE"),
					messages.getProperty("DIALOG.DELETE.MESSAGE"), true);

			if (selected.size() == 0 || confirmed == false) {
				return;
			}
			try {
				// The directory's cached listing is forgotten before the delete job starts, so the
				// next listing reflects the deletion.
				session.forgetCachedEntry(session.getRemoteDir(false));
				session.newDeleteJob(selected);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void refreshLocalView() {
		if (session.getPlatform() != 2
				&& session.getPlatform() != 3) {
		}
		// Reads a fresh listing, updates the path field and list, then validates the panel so the
		// layout picks up the new contents.
		Vector listing = session.listLocalFiles();
		localPathField.setText(session.getLocalPath());
		localTree.setItems(listing);
		localPanel.validate();
	}

	public void renameLocal() {
		Vector selection = null;
		selection = getLocalSelection();
		if (selection.size() == 0) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.SELECT"),
					true);
		} else {

			if (selection.size() == 0) {
				return;
			}
			// The old name is the full path from the selection, while the prompt is prefilled with
			// the raw list entry.
			String fileName = (String) selection.elementAt(0);
			String newName = promptTextWithDefault(getOwnerFrame(),messages.getProperty("DIALOG.RENAME.LOCAL.TITLE"),
					messages.getProperty("DIALOG.RENAME.MESSAGE"),
					localTree.getSelectedFiles().elementAt(0).toString(), false, true);
			if (newName == null) {
				return;
			}
			// The new name is joined onto the current local directory, so typing a plain name
			// renames within the same directory.
			String dir = session.getLocalPath();
			if (!dir.endsWith(session.getRemoteSeparator())) {
				dir = dir + session.getLocalSeparator();
			}
			// Success and failure each show a dialog, and the view is refreshed in both cases.
			if (session.renameLocalFile(fileName, dir + newName) == true) {
				Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.SUCCESS.TITLE"),
						messages.getProperty("DIALOG.RENAME.SUCCESS"),
						true);
			} else {
				Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
						messages.getProperty("DIALOG.RENAME.ERROR"),
						true);
			}
			refreshLocalView();
		}
	}

	public void renameRemote() {
		if (session.isBusy()) {
			return;
		}
		if (!session.isConnected()) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.NOTCONNECTED"),
					true);
			return;
		}

		String fileName = "";
		Vector selection = null;

		selection = getRemoteSelection();
		if (selection == null) {
			return;
		}
		if (selection.size() == 0) {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"),
					messages.getProperty("DIALOG.ERROR.SELECT"),
					true);
		} else {
			if (selection.size() == 0) {
				return;
			}
			// Same steps as renameLocal against the remote side: full old path, new name joined
			// onto the current remote directory.
			fileName = (String) selection.elementAt(0);
			String newName = promptTextWithDefault(getOwnerFrame(), messages.getProperty("DIALOG.RENAME.REMOTE.TITLE"),
					messages.getProperty("DIALOG.RENAME.MESSAGE"),
					remoteTree.getSelectedFiles().elementAt(0).toString(), false, true);
			if (newName == null) {
				return;
			}
			String dir = session.getRemoteDir(false);
			if (!dir.endsWith(session.getRemoteSeparator())) {
				dir = dir + session.getRemoteSeparator();
			}
			if (session.renameRemoteFile(fileName, dir + newName) == true) {
				Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.SUCCESS.TITLE"), messages.getProperty("DIALOG.RENAME.SUCCESS"),
						true);
			} else {
				Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.RENAME.ERROR"),
						true);
			}
			// The cached listing is dropped and the list reloaded after either outcome.
			session.forgetCachedEntry(session.getRemoteDir(false));
			this.refreshRemoteListing();
		}
	}

	public String promptText(Frame parentFrame, String title, String message, boolean hideText, boolean modal) {
		// Same as promptTextWithDefault with an empty default.
		return promptTextWithDefault(parentFrame, title, message, "", hideText, modal);
	}

	public String promptTextWithDefault(Frame owner, String title, String message, String defaultText, boolean hideText, boolean modal) {
		// Callers treat a null return as a cancelled prompt.
		return Dialogs.showInputWithValue(owner, title, message, defaultText, hideText, modal);
	}


	public void makeLocalDir() {
		String currentDir = session.getLocalPath();
		String newDir = promptText(getOwnerFrame(), messages.getProperty("DIALOG.MAKEDIR.LOCAL.TITLE"),
				messages.getProperty("DIALOG.MAKEDIR.MESSAGE"), false, true);
		// Example: current "/home/u" and input "tmp" give "/home/u/tmp"; on success the new entry
		// is selected by name plus separator.
		if (!currentDir.endsWith(session.getLocalSeparator())) {
			currentDir = currentDir + session.getLocalSeparator();
		}
		if (newDir == null) {
			return;
		}

		if (session.createLocalDir(currentDir + newDir)) {
			refreshLocalView();
			localTree.selectByName(newDir + session.getLocalSeparator());
		} else {
			Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.MAKEDIR.ERROR"),
					true);
		}
	}



	/**************************
	 *  Transfer state stubs
	 */

	public boolean isCancelable() {
		// Constant answers for the transfer state queries: none of these four reports any state.
		return false;
	}

	public boolean isPaused() {
		return false;
	}

	public boolean isRunning() {
		return false;
	}

	public boolean isOverwriting() {
		return false;
	}


	public void setCookie(String name, String value) {
		// Cookies are touched only outside platforms 2 and 3; on any error the message is printed
		// and nothing else happens.
		if (session.getPlatform() != 2 && session.getPlatform() != 3) {
			try {
				//just add a month to current
				Calendar c = Calendar.getInstance();
				// The expiry is one month from now, written with Date.toString.
				c.add(Calendar.MONTH, 1);
				String expires = "; expires=" + c.getTime().toString();
				JSObject window = JSObject.getWindow(this);
				JSObject document = (JSObject) window.getMember("document");
				// Assigning document.cookie through JSObject sets one cookie per call in the page.
				document.setMember("cookie", name + "=" + value + expires);
			} catch (Exception e) {
				System.out.println("Error setting cookie");
			}
		}
	}

	public String getCookieString() {
		// Returns the page's cookie text, "?" when it is empty or unreadable, and "" on platforms
		// 2 and 3.
		if (session.getPlatform() != 2 && session.getPlatform() != 3) {
			try {
				JSObject window = JSObject.getWindow(this);
				JSObject document = (JSObject) window.getMember("document");
				String cookie = (String) document.getMember("cookie");

				if (cookie.length() > 0) {
					return cookie;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "?";
		} else {
			return "";
		}
	}

	/**
	 * Get a cookie
	 * @param name
	 * @return the cookie value, or an empty string
	 */
	public String getCookie(String name) {
		// A "?" or "" from getCookieString contains no "name=", so those cases return "".
		String cookie = this.getCookieString();
		String prefix = name + "=";
		if (cookie.length() > 0) {
			// The value runs from after the first "name=" to the next ";" or the end: for "a=1;
			// UFTP.user=x" and name "UFTP.user" the result is "x".
			int begin = cookie.indexOf(prefix);
			if (begin != -1) {
				begin += prefix.length();
				int end = cookie.indexOf(";", begin);
				if (end == -1) {
					end = cookie.length();

				}
				return cookie.substring(begin, end);
			}
		}
		return "";
	}

	public String getLocalPathsJoined() {
		String props = "";

		Vector listing = session.listLocalFiles();
		// Each entry gets backslashes turned into slashes and a "|" appended: entries "a\b" and
		// "c" give "a/b|c|"; an empty listing gives "".
		for (int i = 0; i < listing.size(); i++) {
			props = props
					+ listing.elementAt(i).toString().replace('\\', '/') + "|";
		}
		return props;
	}

	public int setLocalDir(String newDir) {
		// On backslash systems forward slashes are converted and whitespace trimmed, then one
		// trailing separator is removed: "C:/data/" becomes "C:\data".
		if (session.getLocalSeparator().compareTo("\\") == 0) {
			newDir = newDir.replace('/', '\\').trim();
		}
		if (newDir.endsWith(session.getLocalSeparator())) {
			newDir = newDir.substring(0, newDir.length() - 1);
		}
		// Returns 1 when the session accepted the directory and 0 otherwise.
		if (!session.changeLocalDirectory(newDir)) {
			return 0;
		} else {
			return 1;
		}
	}

	public String getLocalPathUnix() {
		// The current local path with backslashes turned into forward slashes.
		return session.getLocalPath().replace('\\', '/');
	}

	public void clearSession() {
		// Only moves the session's local directory up one level.
		session.goLocalParent();
	}

	public void openFile(String file) {
		// Passes the path straight to the session's openFile.
		session.openFile(file);
	}

	public void updateButtons() {
		// The counts from both lists drive every enabling rule below.
		int remote = remoteTree.getSelectedCount();
		int local = localTree.getSelectedCount();

		// Without access, connect is the only remote-side action left enabled, and put, get and
		// sync are disabled too.
		if (session.hasAccess(false) == false) {
			disconnectButton.setEnabled(false);
			connectButton.setEnabled(true);
			putButton.setEnabled(false);
			syncButton.setEnabled(false);
			getButton.setEnabled(false);

			remoteDeleteButton.setEnabled(false);
			remoteViewButton.setEnabled(false);
			remoteDirInfoButton.setEnabled(false);
			remoteRefreshButton.setEnabled(false);
			remoteRenameButton.setEnabled(false);
			remoteChangeDirButton.setEnabled(false);
			remoteMakeDirButton.setEnabled(false);
			siteButton.setEnabled(false);
		} else {
			syncButton.setEnabled(true);
			// Put needs at least one local selection; sync and the directory-level remote buttons
			// only need access.
			if (local >= 1) {
				putButton.setEnabled(true);
			} else {
				putButton.setEnabled(false);
			}
			connectButton.setEnabled(false);

			disconnectButton.setEnabled(true);
			remoteMakeDirButton.setEnabled(true);
			siteButton.setEnabled(true);

			remoteDirInfoButton.setEnabled(true);
			remoteRefreshButton.setEnabled(true);
			remoteChangeDirButton.setEnabled(true);

			// Get and delete work on any non-empty remote selection, but view and rename need
			// exactly one item.
			if (remote == 1) {
				getButton.setEnabled(true);
				remoteDeleteButton.setEnabled(true);
				remoteViewButton.setEnabled(true);
				remoteRenameButton.setEnabled(true);
			} else if (remote > 1) {
				getButton.setEnabled(true);
				remoteDeleteButton.setEnabled(true);
				remoteViewButton.setEnabled(false);
				remoteRenameButton.setEnabled(false);
			} else if (remote == 0) {
				getButton.setEnabled(false);
				remoteDeleteButton.setEnabled(false);
				remoteViewButton.setEnabled(false);
				remoteRenameButton.setEnabled(false);
			}
		}


		// The local directory buttons stay enabled whatever the connection state.
		localDirInfoButton.setEnabled(true);
		localRefreshButton.setEnabled(true);
		localChangeDirButton.setEnabled(true);
		localMakeDirButton.setEnabled(true);

		// Same rule on the local side: three selected items enable delete but not rename or view.
		if (local == 1) {
			localRenameButton.setEnabled(true);
			localDeleteButton.setEnabled(true);
			localViewButton.setEnabled(true);
		} else if (local > 1) {
			localRenameButton.setEnabled(false);
			localDeleteButton.setEnabled(true);
			localViewButton.setEnabled(false);
		} else if (local == 0) {
			localRenameButton.setEnabled(false);
			localDeleteButton.setEnabled(false);
			localViewButton.setEnabled(false);
		}
	}

	// count how many times text appears in src
	static int countOccurrences(String src, String text) {
		int count = 0;
		int startpoint = 0;
		while (true) {
			int index = src.indexOf(text, startpoint);
			if (index == -1) {
				break;
			}
			count++;
			// The search restarts after the whole match, so matches never overlap: "aaaa" with
			// "aa" counts 2.
			startpoint = index + text.length();
		}
		return count;
	}
}
