package unlimited.ftp;

import java.util.Properties;

import unlimited.model.FlagModel;
import unlimited.model.SettingsModel;

/**
 * What the dialogs and the session ask of the program that shows them: the
 * message texts, the log, the busy and progress dialogs and the questions.
 */
public interface Messages {
	public Properties getMessages();

	public void showMessage(String text);

	public void showError(Throwable e);

	public void showError(String title, String message);

	public boolean isApplet();

	/** 0 ASCII, 1 binary, 2 automatic (by extension), 3 MacBinary */
	public int getViewMode();

	public void showBusy(String message);

	public void showBusy(FlagModel job, String message);

	public void showBusy(SettingsModel transfer);

	public void hideBusy();

	/**
	 * Callers pass their own title and text, so this yes/no question also serves prompts other
	 * than reconnecting, such as a new volume.
	 */
	public boolean confirmReconnect(String title, String message);

	/** 0 yes, 1 no, 2 yes to all, 3 no to all */
	public int chooseOverwrite(String title, String message);

	public void onSessionEvent(FtpEvent e);
}
