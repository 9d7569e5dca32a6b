package host;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import netscape.javascript.JSObject;
import org.junit.jupiter.api.Test;

/** The applet host stand-in: parameters, life cycle, and the page's cookies through JSObject. */
class AppletHostTest {
	@Test
	void opensRunsAndCloses() {
		StringBuilder calls = new StringBuilder();
		Applet applet = new Applet() {
			public void init() { calls.append("init "); }
			public void start() { calls.append(isActive() ? "start " : "inactive "); }
			public void stop() { calls.append("stop "); }
			public void destroy() { calls.append("destroy"); }
		};
		Frame frame = AppletHost.open(applet, "Server=ftp.example.org", "WIDTH=300");
		assertEquals("ftp.example.org", applet.getParameter("SERVER"));
		assertEquals("300", applet.getParameter("width"));
		assertNull(applet.getParameter("PORT"));
		assertEquals(300, applet.getWidth());
		assertEquals("init start ", calls.toString());

		JSObject document = (JSObject) JSObject.getWindow(applet).getMember("document");
		document.setMember("cookie", "UFTP.user=anna; expires=Sat Feb 01 10:00:00 UTC 2031");
		document.setMember("cookie", "UFTP.port=21");
		document.setMember("cookie", "UFTP.user=bob; expires=Sat Feb 01 10:00:00 UTC 2031");
		assertEquals("UFTP.user=bob; UFTP.port=21", document.getMember("cookie"));

		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		assertEquals("init start stop destroy", calls.toString());
		assertFalse(frame.isDisplayable());
	}
}
