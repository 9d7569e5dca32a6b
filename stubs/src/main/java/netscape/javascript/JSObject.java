/*
 * Stands in for netscape.javascript.JSObject, the browser's JavaScript bridge (JDK module
 * jdk.jsobject, left out by --limit-modules). The page is one per JVM: a window whose
 * "document" member has a "cookie" member that behaves like a browser's document.cookie,
 * with the cookies kept in memory.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSObject {
	private static final JSObject window = new JSObject();
	private final Map<String, Object> members = new HashMap<String, Object>();

	static {
		window.setMember("document", new Document());
	}

	JSObject() {
	}

	/** @return the window of the page, the same for every applet */
	public static JSObject getWindow(Applet applet) {
		return window;
	}

	public synchronized Object getMember(String name) {
		return members.get(name);
	}

	public synchronized void setMember(String name, Object value) {
		members.put(name, value);
	}

	/* reading "cookie" gives "name=value; name2=value2"; writing "name=value; expires=..." sets one */
	static class Document extends JSObject {
		private final Map<String, String> cookies = new LinkedHashMap<String, String>();

		public synchronized Object getMember(String name) {
			if (!name.equals("cookie"))
				return super.getMember(name);
			StringBuilder s = new StringBuilder();
			for (Map.Entry<String, String> cookie : cookies.entrySet())
				s.append(s.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
			return s.toString();
		}

		public synchronized void setMember(String name, Object value) {
			if (!name.equals("cookie")) {
				super.setMember(name, value);
				return;
			}
			String pair = String.valueOf(value).split(";")[0];
			int eq = pair.indexOf('=');
			cookies.put(pair.substring(0, Math.max(eq, 0)).trim(), pair.substring(eq + 1).trim());
		}
	}
}
