package unlimited.ftp;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.AbstractCommand;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An Apache FtpServer on 127.0.0.1 at a free port, user joe with password
 * secret at <i>home</i>; it also takes "SITE CHMOD mode name" (octal mode).
 */
public class TestServer {
	public final int port;
	private final FtpServer server;
	private final UserManager manager;
	private final Path home;

	public TestServer(Path home) throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			// The probe socket is closed here, and the server binds the port it reported.
			port = probe.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// Passwords are compared in clear text, so the plain password set in addUser() matches
		// what a client sends.
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		manager = users.createUserManager();
		this.home = home;
		addUser("joe");
		factory.setUserManager(manager);
		CommandFactoryFactory commands = new CommandFactoryFactory();
		// Registered under this name so that "SITE CHMOD ..." requests reach the handler.
		commands.addCommand("SITE_CHMOD", new AbstractCommand() {
			public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) {
				// The argument "CHMOD mode name" splits into at most three parts, so a name with
				// spaces stays whole in args[2].
				String[] args = request.getArgument().split(" ", 3);
				try {
					File file = (File) session.getFileSystemView().getFile(args[2]).getPhysicalFile();
					// For example, 640 octal is 416; OR with 01000 gives 928, binary "1110100000".
					// Dropping the guard bit leaves "110100000", with any leading zeros kept, and
					// the loop below turns that into "rw-r-----".
					String mode = Integer.toBinaryString(Integer.parseInt(args[1], 8) | 01000).substring(1);
					StringBuilder perms = new StringBuilder();
					for (int i = 0; i < 9; i++)
						perms.append(mode.charAt(i) == '1' ? "rwx".charAt(i % 3) : '-');
					Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(perms.toString()));
					session.write(new DefaultFtpReply(200, "SITE CHMOD command successful."));
				} catch (Exception e) {
					session.write(new DefaultFtpReply(550, "SITE CHMOD failed: " + e));
				}
			}
		});
		factory.setCommandFactory(commands.createCommandFactory());
		server = factory.createServer();
		server.start();
	}

	/** Adds a user with password secret and the same home (e.g. "joe@host", as an FTP proxy passes it on). */
	public void addUser(String name) throws Exception {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		// WritePermission lets the user upload, rename, delete and make or remove directories.
		user.setAuthorities(List.of(new WritePermission()));
		manager.save(user);
	}

	public void stop() {
		server.stop();
	}
}
