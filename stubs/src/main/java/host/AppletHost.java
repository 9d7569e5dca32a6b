/*
 * Stands in for the browser page that hosts an applet (the JDK's appletviewer is gone):
 *   java ... host.AppletHost <applet class> [NAME=VALUE ...]
 * puts the applet in a Frame of WIDTH x HEIGHT (default 800 x 600), gives it the NAME=VALUE
 * arguments as its parameters (names case-insensitive) and an AppletContext, calls init() and
 * start(), and on closing the window stop() and destroy(). The page's JavaScript window, with its
 * cookies, is the netscape.javascript stand-in.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class AppletHost implements AppletStub, AppletContext {
	private static final Vector<AppletHost> page = new Vector<AppletHost>();
	private final Map<String, String> parameters = new HashMap<String, String>();
	private Applet applet;
	private Frame frame;
	private boolean active;

	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		open(applet, Arrays.copyOfRange(args, 1, args.length)).addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
	}

	/** Shows the applet in a new Frame and starts it; closing the Frame stops, destroys and disposes. */
	public static Frame open(Applet applet, String... nameValues) {
		AppletHost host = new AppletHost();
		for (String nameValue : nameValues) {
			int eq = nameValue.indexOf('=');
			if (eq > 0)
				host.parameters.put(nameValue.substring(0, eq).toUpperCase(Locale.ROOT), nameValue.substring(eq + 1));
		}
		host.applet = applet;
		host.frame = new Frame(applet.getClass().getName());
		host.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				host.active = false;
				applet.stop();
				applet.destroy();
				page.remove(host);
				host.frame.dispose();
			}
		});
		page.add(host);
		applet.setStub(host);
		host.frame.add(applet);
		host.appletResize(size(host.getParameter("WIDTH"), 800), size(host.getParameter("HEIGHT"), 600));
		host.frame.setVisible(true);
		applet.init();
		host.active = true;
		applet.start();
		host.frame.validate();
		return host.frame;
	}

	private static int size(String value, int otherwise) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		try {
			return new File(System.getProperty("user.dir")).toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public URL getCodeBase() {
		return getDocumentBase();
	}

	public String getParameter(String name) {
		return parameters.get(name.toUpperCase(Locale.ROOT));
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setPreferredSize(new Dimension(width, height));
		frame.pack();
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		for (AppletHost host : new Vector<AppletHost>(page))
			if (name.equalsIgnoreCase(host.getParameter("NAME")))
				return host.applet;
		return null;
	}

	public Enumeration<Applet> getApplets() {
		Vector<Applet> applets = new Vector<Applet>();
		for (AppletHost host : new Vector<AppletHost>(page))
			applets.add(host.applet);
		return applets.elements();
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(url.toURI());
				return;
			}
		} catch (Exception e) {
			System.out.println("showDocument: " + e);
		}
		System.out.println("showDocument: " + url + " (" + target + ")");
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	/* the page keeps no streams */
	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
