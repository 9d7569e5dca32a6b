package unlimited.ftp;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.security.AllPermission;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;

import unlimited.browser.Cipher;
import unlimited.ui.ImageCanvas;

/**
 * What the three editions share with the page that holds them: the
 * parameters, the message texts, the images, the connection values, the
 * platform, the trust and licence tests, and the log file.
 */
public abstract class FtpAppletBase extends Applet implements Observer, Messages {

	Properties messages = new Properties();

	// the connection, from the parameters, the cookies or the connect dialog
	String serverHost = "";
	String userName = "";
	String password = "";
	int port = 21;
	boolean passive = true;
	String remoteDir = "";
	String localDir = "";
	/** The connection values handed to the session as its defaults */
	Properties loginProfile = new Properties();

	// FTP proxy: log in as user@server at proxyHost:proxyPort
	boolean useProxy = false;
	boolean proxyDirect = false;
	String proxyHost = "";
	String proxyPort = "21";

	/** 0: plain FTP, the only mode this client speaks */
	int secureMode = 0;
	boolean showProgressDialog = true;
	/** The host and protocol of the page, both empty for a local file */
	String siteName = "";
	String siteKind = "";
	ImageCanvas secureIcon;
	String buildNumber = "";

	private Frame ownerFrame = null;

	/** The value of parameter <i>name</i>, or <i>dflt</i> when it is missing or empty */
	String getSetting(String name, String dflt) {
		String value = getParameter(name);
		// An empty parameter counts as missing.
		if (value == null || value.equals(""))
			return dflt;
		return value;
	}

	/** Reads the parameters of the base: the FTP proxy and the progress dialog. */
	void readParameters() {
		// Only the exact text "true" switches these on. "TRUE" or "yes" read as false.
		useProxy = getSetting("useProxy", "false").equals("true");
		proxyDirect = getSetting("proxyDirect", "false").equals("true");
		proxyHost = getSetting("proxyHost", "");
		proxyPort = getSetting("proxyPort", "21");
		showProgressDialog = getSetting("showProgressDialog", "true").equals("true");
		URL page = getDocumentBase();
		// A page loaded from a local file leaves both values empty.
		if (page != null && !page.getProtocol().equals("file")) {
			siteName = page.getHost();
			siteKind = page.getProtocol();
		}
	}

	/**
	 * Loads the message texts for the "language" parameter (English when
	 * there are none for it) and makes the padlock icon.
	 */
	void initResources() {
		try {
			// For language "de" this looks for "/lang_de.txt".
			InputStream in = getClass().getResourceAsStream("/lang_" + getSetting("language", "en") + ".txt");
			if (in == null)
				in = getClass().getResourceAsStream("/lang_en.txt");
			// If even the English file is missing, in is null and load throws. The error is logged
			// and the texts stay empty.
			messages.load(in);
			in.close();
		} catch (Exception e) {
			System.out.println("Cannot load the messages: " + e);
		}
		// Built after the texts are loaded. loadImage never returns null.
		secureIcon = new ImageCanvas(loadImage("/images/nonsecure.gif"));
	}

	/** The connection values become the session's defaults. */
	void prepareSession() {
		loginProfile.setProperty("host", serverHost);
		// Properties values are strings, so the numbers and flags are converted.
		loginProfile.setProperty("port", "" + port);
		loginProfile.setProperty("user", userName);
		loginProfile.setProperty("passive", "" + passive);
	}

	public Properties getMessages() {
		return messages;
	}

	/** Loads an image of the program; a missing one is a blank 16 x 16 image. */
	Image loadImage(String path) {
		URL url = getClass().getResource(path);
		// A missing resource gives a blank, transparent image, so callers never receive null.
		if (url == null)
			return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Image image = Toolkit.getDefaultToolkit().getImage(url);
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try {
			// Waits so the size is known. An interrupt ends the wait early.
			tracker.waitForID(0);
		} catch (InterruptedException e) {
		}
		return image;
	}

	/** The colour of "r,g,b", white when it cannot be read */
	Color parseColor(String rgb) {
		try {
			StringTokenizer st = new StringTokenizer(rgb, ",");
			// "255, 128,0" gives (255,128,0). Fewer than three parts, non-numbers or values
			// outside 0-255 give white. Extra parts are ignored.
			return new Color(Integer.parseInt(st.nextToken().trim()), Integer.parseInt(st.nextToken().trim()),
					Integer.parseInt(st.nextToken().trim()));
		} catch (Exception e) {
			return Color.white;
		}
	}

	/** The frame the applet sits in, the owner of its dialogs */
	public Frame getOwnerFrame() {
		for (Container c = getParent(); c != null; c = c.getParent())
			if (c instanceof Frame)
				return (Frame) c;
		// Without a frame ancestor, one hidden frame is made once and reused, so dialogs always
		// have an owner.
		if (ownerFrame == null)
			ownerFrame = new Frame();
		return ownerFrame;
	}

	boolean isMacOs() {
		return System.getProperty("os.name").startsWith("Mac OS X");
	}

	/** Apple's MRJ on the classic Mac OS */
	boolean isMrj() {
		return System.getProperty("mrj.version") != null && !isMacOs();
	}

	boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	boolean isUnix() {
		// True on every system with '/' as separator, Mac OS X included.
		return File.separatorChar == '/';
	}

	/** Netscape's own Java, which has to be destroyed on stop */
	boolean isNetscape() {
		return System.getProperty("java.vendor").startsWith("Netscape");
	}

	/** The applet is trusted: it may read files and connect anywhere. */
	boolean isPermitted() {
		SecurityManager security = System.getSecurityManager();
		try {
			// With no security manager, everything is permitted.
			if (security != null)
				security.checkPermission(new AllPermission());
			return true;
		} catch (SecurityException e) {
			return false;
		}
	}

	/** The applet may not read and write local files */
	boolean isRestricted() {
		return !isPermitted();
	}

	/** The applet runs under a security manager */
	boolean isSandboxed() {
		return System.getSecurityManager() != null;
	}

	/**
	 * Whether the licence covers the product <i>code</i>. The program has no
	 * licence keys, so it never does: every edition runs unlicensed.
	 */
	boolean hasFeature(String code) {
		return false;
	}

	/** Notes the build of the Windows Java VM. */
	void initBuild() {
		buildNumber = System.getProperty("java.vm.version");
	}

	/** Logs the Windows VM when it is not the one the program was built for. */
	void checkBuild() {
		// Only logs a message. A different vendor does not stop the program.
		if (!System.getProperty("java.vendor").startsWith("Microsoft"))
			showMessage("Not running in Microsoft's Java VM: " + System.getProperty("java.vendor") + "\n");
	}

	String getBuildNumber() {
		return buildNumber;
	}

	/** The banner of an unlicensed copy */
	Component buildBanner() {
		Panel banner = new Panel(new BorderLayout());
		banner.setBackground(new Color(255, 255, 220));
		banner.add(new Label(messages.getProperty("LABEL.UNLICENSED"), Label.CENTER), "Center");
		return banner;
	}

	/** Keeps the log of the session in "UnlimitedFTP.log" in the temporary directory. */
	void saveLog(String text) {
		try {
			// Each call overwrites the file rather than appending to it.
			FileWriter out = new FileWriter(new File(System.getProperty("java.io.tmpdir"), "UnlimitedFTP.log"));
			try {
				out.write(text);
			} finally {
				// Closed even when the write fails.
				out.close();
			}
		} catch (Exception e) {
			System.out.println("Cannot save the log: " + e);
		}
	}

	/** Shows <i>url</i>, taken relative to the applet's code base, in the browser window <i>target</i>. */
	void openUrl(String url, String target) {
		try {
			// A relative name such as help.html resolves against the code base's directory. A full
			// URL is used as it stands.
			getAppletContext().showDocument(new URL(getCodeBase(), url), target);
		} catch (Exception e) {
			showMessage(e.getMessage() + "\n");
		}
	}

	/** Decrypts a value encrypted with the page's key */
	static String transformWithKey(String value, String key) {
		return Cipher.decrypt(value, key);
	}

	public boolean isApplet() {
		return true;
	}

	/** The Sun Java Plug-in, which names its version in "javaplugin.version" */
	boolean isJavaPlugin() {
		return System.getProperty("javaplugin.version") != null;
	}
}
