package unlimited.ftp;

import java.util.EventObject;

/**
 * Tells the view of a session that the remote or the local listing changed,
 * or that the connection dropped. The source is the session.
 */
public class FtpEvent extends EventObject {
	/**
	 * The event kinds. getType() returns whichever of these was passed to the constructor.
	 */
	public static final int REMOTE_CHANGED = 1;
	public static final int LOCAL_CHANGED = 2;
	public static final int DISCONNECTED = 3;

	private final int type;

	public FtpEvent(Object session, int type) {
		super(session);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
