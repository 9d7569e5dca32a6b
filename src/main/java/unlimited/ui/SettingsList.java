package unlimited.ui;

/**
 * Type of UnlimitedFTPLite's field "settings", which nothing assigns or reads:
 * the settings live in the applet parameters and the SettingsModel.
 */
public class SettingsList {
}
