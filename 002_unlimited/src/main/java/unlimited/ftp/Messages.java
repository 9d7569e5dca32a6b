package unlimited.ftp;

import java.util.Properties;

/**
 * What the dialogs and the session ask of the program that shows them.
 */
public interface Messages {
	public Properties getMessages();
}
