// Stands in for netscape.security.PrivilegeManager, the privilege API of Netscape's browser for signed applets.
package netscape.security;

/**
 * Never throws, unlike Netscape's, which throws when refused.
 */
public class PrivilegeManager {

	/**
	 * The browser asked the user to grant <i>target</i>. No security manager
	 * runs here, so the code already has every privilege: nothing to enable.
	 */
	public static void enablePrivilege(String target) {
	}
}
