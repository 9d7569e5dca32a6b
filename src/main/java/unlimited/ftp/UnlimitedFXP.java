/*
 * Extends the single-server FTP applet with a second server connection, fxpSession, which gets its
 * own pane, path field, host label and button column placed to the left of the main server's pane,
 * and moves files between the two sessions. initSession copies shared settings into fxpSession,
 * buildPanels (with createTrees and createButtons) lays out both sides, and start configures both
 * sessions and begins any automatic connections. User input arrives through handleAction,
 * actionPerformed and the key and mouse handlers, which route it to the FXP-side operations here
 * or to the inherited main-side ones. Connection tasks and transfers report back through update,
 * which swaps button commands and icons and ends by calling updateButtons.
 */
package unlimited.ftp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JScrollPane;

import unlimited.model.FlagModel;
import unlimited.model.SettingsModel;
import unlimited.model.SizeFormatter;
import unlimited.popup.RemoteFileTree;
import unlimited.ui.ConnectDialog;
import unlimited.ui.Dialogs;
import unlimited.filelist.Control;
import unlimited.filelist.FileListPanel;
import unlimited.ui.ImageCanvas;
import unlimited.filelist.FileItem;
import unlimited.filelist.ScrollContainer;
import unlimited.ui.WrapLayout;

public class UnlimitedFXP extends UnlimitedFTP {
   String productName = "UnlimitedFXP";
   /**
    * When this value starts with '#', initSession builds fullVersion from the product name and
    * version alone and leaves this value out.
    */
   String buildDate = "10/06/2004 1211";
   String version = "v1.0 beta";
   /**
    * Session for the second server; it is kept apart from the inherited session, and every
    * FXP-side operation in this class works on it.
    */
   FxpSession fxpSession = new FxpSession();
   /**
    * Task returned by fxpSession.connect in connectFxp; update compares the notifying Observable
    * with it to recognise the FXP connection's result.
    */
   FtpSession.ConnectionTask fxpConnection = null;
   SettingsModel fxpSettings = null;
   /**
    * Transfer most recently created by downloadSelected or uploadSelected; each new transfer
    * replaces it, and update matches notifications against it to show and hide the busy indicator.
    */
   FlagModel fxpTransfer = null;
   String fxpHost;
   String fxpUser;
   String fxpPassword;
   /**
    * Defaults to 21 and falls back to 21 when PORTFXP cannot be parsed; a value of 0 makes
    * connectFxp refuse to connect.
    */
   int fxpPort = 21;
   String fxpRemoteDir;
   boolean fxpPassive;
   /**
    * Read by start for fxpSession.setAutoReconnect and by update to decide whether a failed
    * automatic FXP connection is retried.
    */
   public boolean fxpReconnect;
   public boolean fxpAutoConnect;
   Label hostLabel;
   Label fxpSizeLabel;
   /**
    * When empty, updateFxpHostLabel shows fxpHost in the host label and pane caption instead.
    */
   String fxpTitle = "";
   TextField fxpPathField;
   FileItem fxpItemList;
   ImageCanvas fxpCdupButton = null;
   Control fxpBrowser;
   Panel fxpPanel = null;
   Button connectFxpButton;
   Button deleteButton;
   Button viewButton;
   Button dirInfoButton;
   Button refreshButton;
   Button renameButton;
   Button changeDirButton;
   Button makeDirButton;
   Button fxpSiteButton;
   /**
    * The four show flags decide which path rows, labels and panes buildPanels adds; a hidden side
    * adds nothing to the two-column grids.
    */
   public boolean showRemoteSide = true;
   public boolean showRemotePath = true;
   public boolean showFxpSide = true;
   public boolean showFxpPath = true;
   public boolean fxpExtended = false;
   /**
    * Becomes true once connectFxp has passed host, user and password through transformWithKey, so
    * the transform runs at most once; loadFxpCredentials then applies it to freshly read values
    * too.
    */
   boolean decrypted = false;
   /**
    * "true" shows all seven FXP-side buttons, "false" hides the column, and anything else is read
    * by buildPanels as a comma-separated list of 0/1 flags.
    */
   public String remoteOptionsFxp = "true";

   /**
    * The main session is created as an FxpSession as well; downloadSelected depends on this when
    * it casts session to FxpSession to call createTransfer.
    */
   void createSession() {
      this.session = new FxpSession();
   }

   /**
    * Reads the FXP-side settings with defaults. new Boolean(String) is true only for "true" in any
    * letter case, while the AUTOCONNECTFXP and PASSIVEFXP checks use equals, so they need exact
    * lowercase "true"; for example PASSIVEFXP "TRUE" gives passive off.
    */
   public void loadFxpSettings() {
      this.fxpSession.setPreserveModTime((new Boolean(this.getSetting("PreserveModificationTime", "false"))).booleanValue());
      this.fxpRemoteDir = this.getSetting("REMOTEDIRFXP", "");
      this.remoteOptionsFxp = this.getSetting("remoteOptionsFXP", "true");
      if(this.getSetting("AUTOCONNECTFXP", "false").equals("true")) {
         this.fxpAutoConnect = true;
      } else {
         this.fxpAutoConnect = false;
      }

      this.fxpHost = this.getSetting("SERVERFXP", "");

      // A non-numeric PORTFXP such as "abc" throws NumberFormatException and leaves the port at
      // 21; "0" parses and is later rejected by connectFxp.
      try {
         this.fxpPort = Integer.parseInt(this.getSetting("PORTFXP", "21"));
      } catch (Exception ex) {
         this.fxpPort = 21;
      }

      if(this.getSetting("PASSIVEFXP", "true").equals("true")) {
         this.fxpPassive = true;
      } else {
         this.fxpPassive = false;
      }

   }

   /**
    * Runs the inherited setup first, then gives fxpSession the same home, separator, system info,
    * view and shared fields (proxy, charset, debug, size units, extension lists, allowed hosts)
    * that the main side uses. Settings are loaded before credentials so both sets of FXP fields
    * are filled before connectFxp can run.
    */
   public void initSession() {
      if(this.session.getPlatform() != 2 && this.session.getPlatform() != 3) {
         ;
      }

      super.initSession();
      this.fxpSession.setHome(System.getProperty("user.home"));
      this.fxpSession.setFileSeparator(System.getProperty("file.separator"));
      this.fxpSession.setSystemInfo(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
      this.fxpSession.setView(this);
      this.loadFxpSettings();
      this.loadFxpCredentials();
      this.fxpSession.setProxyConfig(this.proxyConfig);
      this.fxpSession.setCharset(this.charset);
      this.fxpSession.setDebug(this.debug);
      this.fxpSession.setSizeInKb(this.sizeInKb);
      this.fxpSession.setExtensions(this.extensions);
      this.fxpSession.setAsciiExtensions(this.asciiExtensions);
      this.fxpSession.setHostsAllowed(this.allowedHosts);
      // Example: productName "UnlimitedFXP" and version "v1.0 beta" give "UnlimitedFXP v1.0 beta"
      // followed by the build value, or just the first two when the build value starts with '#'.
      if(!this.buildDate.startsWith("#")) {
         this.fullVersion = this.productName + " " + this.version + " " + this.buildDate;
      } else {
         this.fullVersion = this.productName + " " + this.version;
      }

   }

   boolean isLiteBuild() {
      return this.hasFeature("FXP");
   }

   /**
    * Fills a one-row, six-cell grid in the order help, FXP connect, put, get, main connect, about.
    * A hidden button is replaced by an empty Label so the remaining ones keep their cells.
    */
   public Panel buildButtonBar() {
      Panel panel = new Panel();
      panel.setLayout(new GridLayout(1, 6, 2, 2));
      if(this.helpButtonVisible) {
         panel.add(this.helpButton);
      } else {
         panel.add(new Label());
      }

      panel.add(this.connectFxpButton);
      if(this.putButtonVisible) {
         panel.add(this.putButton);
      } else {
         // Hiding the put button also clears uploadEnabled, which buildPanels later applies
         // through localTree.setFocusable and which gates double-click transfers in handleAction.
         panel.add(new Label());
         this.uploadEnabled = false;
      }

      if(this.getButtonVisible) {
         panel.add(this.getButton);
      } else {
         // Hiding the get button likewise clears downloadEnabled, later applied to
         // remoteTree.setFocusable.
         panel.add(new Label());
         this.downloadEnabled = false;
      }

      panel.add(this.connectButton);
      if(this.aboutButtonVisible) {
         panel.add(this.aboutButton);
      } else {
         panel.add(new Label());
      }

      return panel;
   }

   /**
    * Events whose source is fxpSession are handled here and never reach the inherited handler; the
    * two type checks are independent ifs, so each event type runs only its own branch.
    */
   public void onSessionEvent(FtpEvent e) {
      if(e.getSource().equals(this.fxpSession)) {
         if(e.getType() == FtpEvent.DISCONNECTED) {
            this.disconnectFxp();
         }

         if(e.getType() == FtpEvent.REMOTE_CHANGED) {
            this.refreshFxpListing();
         }
      } else {
         super.onSessionEvent(e);
      }

   }

   /**
    * Rereads the FXP listing into the pane. A busy session makes the call return silently; a
    * disconnected one shows the not-connected dialog.
    */
   public void refreshFxpListing() {
      if(this.fxpSession.isBusy()) {
         ;
      } else {
         if(!this.fxpSession.isConnected()) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
         } else {
            this.updateFxpHostLabel();
            // A null listing shows the listing error and leaves the path field and pane contents
            // as they were.
            Vector files = this.fxpSession.listRawEntries();
            String path = this.fxpSession.getRemoteDir(false);
            // An empty current directory is shown as the separator alone, for example "/" when the
            // remote separator is "/".
            if(path.equals("")) {
               path = this.fxpSession.getRemoteSeparator();
            }

            if(files == null) {
               this.showError(this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.FILELISTING"));
            } else {
               this.fxpPathField.setText(path);
               this.fxpBrowser.setItems(files);
            }

         }
      }
   }

   /**
    * Sets the header label and the pane caption from the same text, so both always show either
    * fxpTitle or, when it is empty, fxpHost.
    */
   public void updateFxpHostLabel() {
      if(!this.fxpTitle.equals("")) {
         this.hostLabel.setText(this.fxpTitle);
         this.fxpBrowser.setCaption(this.fxpTitle);
      } else {
         this.hostLabel.setText(this.fxpHost);
         this.fxpBrowser.setCaption(this.fxpHost);
      }

   }

   /**
    * Gathers FXP connection details, validates them and starts an asynchronous connect whose
    * result arrives in update. With auto-connect on and both user and host stored, the dialog is
    * skipped and only a missing password is prompted for; otherwise ConnectDialog is shown
    * prefilled with the current values and its edits are copied back even when it is cancelled.
    */
   public void connectFxp() {
      boolean confirmed = false;
      if(this.fxpAutoConnect && !this.fxpUser.equals("") && !this.fxpHost.equals("")) {
         if(this.fxpPassword == null || this.fxpPassword.compareTo("") == 0) {
            this.fxpPassword = this.promptText(this.getOwnerFrame(), this.messages.getProperty("DIALOG.PASSWORD.TITLE"), this.messages.getProperty("DIALOG.PASSWORD.MESSAGE"), true, true);
         }

         // promptText returning null on cancel keeps confirmed false, so the connect attempt ends
         // without any message.
         if(this.fxpPassword != null) {
            confirmed = true;
         }
      } else {
         ConnectDialog dialog = new ConnectDialog(this.getOwnerFrame());
         dialog.setUserName(this.fxpUser);
         dialog.setPassword(this.fxpPassword);
         dialog.setHost(this.fxpHost);
         dialog.setPort(this.fxpPort);
         dialog.setPassive(this.fxpPassive);
         dialog.setVisible(true);
         this.fxpUser = dialog.getUserName();
         this.fxpPassword = dialog.getPassword();
         this.fxpHost = dialog.getHost();
         this.fxpPort = dialog.getPort();
         this.fxpPassive = dialog.isPassive();
         confirmed = dialog.isConfirmed();
         dialog.dispose();
      }

      // Checks run in order user, host, port, and only the first failure is reported; a port of 0
      // counts as missing.
      if(confirmed) {
         if(this.fxpUser.compareTo("") == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.ENTERUSER"), true);
         } else if(this.fxpHost.compareTo("") == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.ENTERHOST"), true);
         } else if(this.fxpPort == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.ENTERPORT"), true);
         } else {
            // fxpSession is reset before any of the new host, port and mode values are applied.
            this.fxpSession.reset();
            // The transform runs only the first time, because decrypted is then set; later
            // connects reuse the already transformed fields.
            if(this.credsEncrypted && !this.decrypted) {
               this.fxpHost = FtpAppletBase.transformWithKey(this.fxpHost, this.cryptoKey);
               this.fxpUser = FtpAppletBase.transformWithKey(this.fxpUser, this.cryptoKey);
               this.fxpPassword = FtpAppletBase.transformWithKey(this.fxpPassword, this.cryptoKey);
               this.decrypted = true;
            }

            if(this.fxpHost.startsWith("ftp://")) {
               this.fxpHost = this.fxpHost.substring(6, this.fxpHost.length());
            }

            String dir;
            if(this.fxpHost.indexOf("/") != -1) {
               dir = this.fxpHost.substring(this.fxpHost.indexOf("/"), this.fxpHost.length());
               this.fxpSession.setRemoteDir(dir);
               this.fxpHost = this.fxpHost.substring(0, this.fxpHost.indexOf("/"));
            }

            this.fxpSession.setHost(this.fxpHost);
            this.fxpSession.setPort(this.fxpPort);
            this.fxpSession.setPassiveMode(this.fxpPassive);
            String loginName = this.fxpUser;
            // Through a non-direct proxy the login becomes user@host, the session dials the proxy
            // host instead, an unparsable proxy port falls back to 21, and passive mode is forced
            // off.
            if(this.useProxy && !this.proxyDirect) {
               loginName = this.fxpUser + "@" + this.fxpHost;
               this.fxpSession.setHost(this.proxyHost);

               try {
                  this.fxpSession.setPort(Integer.parseInt(this.proxyPort));
               } catch (Exception ex) {
                  this.fxpSession.setPort(21);
               }

               this.fxpSession.setPassiveMode(false);
            }

            // The task is observed by this object so update can react to success or failure.
            this.fxpConnection = this.fxpSession.connect(loginName, this.fxpPassword);
            this.fxpConnection.addObserver(this);
         }
      }

   }

   /**
    * Does nothing unless ready, except that a refused signed applet opens rejectUrl or shows an
    * error. Otherwise it mirrors the security, auto-transfer and cache settings onto both
    * sessions, writes version and runtime details to the console and log, seeds both sessions with
    * path components, and starts any automatic connections.
    */
   public void start() {
      if(this.ready) {
         if(this.session.getPlatform() != 2 && this.session.getPlatform() != 3) {
            ;
         }

         this.session.setSecure(this.secureMode);
         this.session.setHost(this.serverHost);
         // Auto-transfer is the inverse of showSizeAndDate on both sessions, so showing size and
         // date columns turns it off.
         this.session.setAutoTransfer(!this.showSizeAndDate);
         this.session.setCacheEnabled(this.cacheEnabled);
         this.fxpSession.setSecure(this.secureMode);
         this.fxpSession.setHost(this.fxpHost);
         this.fxpSession.setAutoTransfer(!this.showSizeAndDate);
         this.fxpSession.setCacheEnabled(this.cacheEnabled);
         System.out.println("Starting " + this.fullVersion + " on " + this.session.getSystemInfo());
         System.out.println("Executing with " + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));
         this.showMessage(this.fullVersion + "\n");
         this.showMessage(this.session.getSystemInfo() + "\n" + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));
         if(this.session.getPlatform() == 1) {
            this.showMessage(" build " + this.getBuildNumber());
         }

         if(this.session.getPlatform() == 3) {
            this.showMessage(" MRJ " + System.getProperty("mrj.version"));
         }

         this.showMessage("\n");
         if(this.siteName.equals("") && this.siteKind.equals("")) {
            this.showMessage("Running on local file system. ");
         } else {
            this.showMessage(this.siteName + "(" + this.siteKind + ") ");
         }

         if(!this.licensed) {
            this.showMessage("Un-Licensed.  Non-Commercial use only.\n");
         } else if(this.licensed) {
            this.showMessage("Licensed.\n");
         }

         // Each side starts from its own configured directory: remoteDir for the main session and
         // fxpRemoteDir for fxpSession.
         this.session.setRemoteDir(this.remoteDir);
         this.fxpSession.setRemoteDir(this.fxpRemoteDir);
         if(this.session.shouldListRoots()) {
            String emptyPath = "";
            String newPath;
            // The keywords HOME, DESKTOP and ROOT are looked up through getSpecialDir with 1, 0
            // and 2; any other value is used as a path as it is.
            if(this.localDir.equals("HOME")) {
               newPath = this.session.getSpecialDir(1);
            } else if(this.localDir.equals("DESKTOP")) {
               newPath = this.session.getSpecialDir(0);
            } else if(this.localDir.equals("ROOT")) {
               newPath = this.session.getSpecialDir(2);
            } else {
               newPath = this.localDir;
            }

            // The tokenizer splits on both '/' and '\\', so "C:\\Users\\me" yields "C:", "Users"
            // and "me"; each token is added to both sessions.
            StringTokenizer st = new StringTokenizer(newPath, "/\\");

            String tmpRoot;
            while(st.hasMoreElements()) {
               tmpRoot = st.nextElement().toString();
               String wildcard;
               // A two-character token ending in ':' is treated as a drive and added in both cases
               // with a wildcard, for example "C:" as "C:*" and "c:*".
               if(tmpRoot.length() == 2 && tmpRoot.endsWith(":")) {
                  wildcard = tmpRoot + "*";
                  this.session.addPath(wildcard.toUpperCase());
                  this.session.addPath(wildcard.toLowerCase());
                  this.fxpSession.addPath(wildcard.toUpperCase());
                  this.fxpSession.addPath(wildcard.toLowerCase());
               } else {
                  this.session.addPath(tmpRoot);
                  this.fxpSession.addPath(tmpRoot);
               }
            }

            // Components of the main remote directory go only to the main session, and those of
            // fxpRemoteDir only to fxpSession.
            st = new StringTokenizer(this.remoteDir, "/\\");

            while(st.hasMoreElements()) {
               tmpRoot = st.nextElement().toString();
               this.session.addPath(tmpRoot);
            }

            st = new StringTokenizer(this.fxpRemoteDir, "/\\");

            while(st.hasMoreElements()) {
               tmpRoot = st.nextElement().toString();
               this.fxpSession.addPath(tmpRoot);
            }
         }

         // Both sessions share the lockInitialDir setting, but each takes its own reconnect flag:
         // reconnectAllowed for the main side and fxpReconnect for the FXP side.
         this.session.setLockedDir(this.lockInitialDir);
         this.session.setAutoReconnect(this.reconnectAllowed);
         this.fxpSession.setLockedDir(this.lockInitialDir);
         this.fxpSession.setAutoReconnect(this.fxpReconnect);
         this.updateButtons();
         // The main connection is started first, and the FXP one follows after a 100 ms pause; an
         // interrupted sleep is ignored.
         if(this.autoConnect) {
            this.connectToServer();
         }

         try {
            Thread.sleep(100L);
         } catch (InterruptedException ex) {
            ;
         }

         if(this.fxpAutoConnect) {
            this.connectFxp();
         }

         this.repaint();
         // Cursor type 0 is Cursor.DEFAULT_CURSOR, restoring the normal pointer once startup
         // finishes.
         this.setCursor(new Cursor(0));
      } else if(!this.appAccepted) {
         if(!this.rejectUrl.equals("")) {
            this.openUrl(this.rejectUrl, "_self");
         } else {
            this.showError("Error", "Signed applet rejected by user.");
         }
      }

   }

   /**
    * Shuts down both connections and saves the log text; the Netscape check decides whether
    * destroy is also called here.
    */
   public void stop() {
      if(!this.ready) {
         return; // refused: the window was never built
      }

      if(this.session.getPlatform() != 2 && this.session.getPlatform() != 3) {
         ;
      }

      this.stopped = false;
      if(this.debug) {
         System.out.println("Destructor started...");
      }

      // The main side is disconnected before the FXP side, and the log area's text is read for
      // saving only after both disconnects have run.
      this.disconnect();
      this.disconnectFxp();
      this.saveLog(this.logArea.getText());
      if(this.isNetscape()) {
         this.destroy();
      }

   }

   /**
    * Platform 2 gets Swing trees for all three panes; every other platform keeps the inherited AWT
    * main panes and builds the FXP pane here as a FileListPanel inside a ScrollContainer.
    */
   public void createTrees() {
      if(this.session.getPlatform() == 2) {
         this.createSwingTrees();
      } else {
         super.createTrees();
         this.fxpBrowser = new FileListPanel();
         this.fxpBrowser.setFolderIcon(this.loadImage("/images/folder.gif"));
         ((FileListPanel)this.fxpBrowser).setFolderOpenIcon(this.loadImage("/images/folderopen.gif"));
         this.fxpBrowser.setSpecialIcon(this.loadImage("/images/computer.gif"));
         this.fxpBrowser.setFileIcon(this.loadImage("/images/file.gif"));
         ((FileListPanel)this.fxpBrowser).setLinkIcon(this.loadImage("/images/link.gif"));
         // Hint 2 is Image.SCALE_SMOOTH; the up icon is scaled to 18 by 15 pixels, the same as in
         // createSwingTrees.
         this.fxpBrowser.setUpIcon(this.loadImage("/images/cdup.gif").getScaledInstance(18, 15, 2));
         ((FileListPanel)this.fxpBrowser).setRightClickEnabled(this.rightClickEnabled);
         ((FileListPanel)this.fxpBrowser).setMultiSelect(true);
         ((FileListPanel)this.fxpBrowser).setKeyDeleteEnabled(this.keyboardShortcutsEnabled);
         ScrollContainer sp = new ScrollContainer();
         sp.setBackground(Color.white);
         sp.add((Component)this.fxpBrowser);
         ((FileListPanel)this.fxpBrowser).setScroller(sp);
         ((FileListPanel)this.fxpBrowser).setUnixMode(true);
         ((FileListPanel)this.fxpBrowser).setUploadMode(false);
         this.fxpBrowser.setHeaderVisible(this.showSizeAndDate);
         this.fxpBrowser.setMessages(this.messages);
         // Windows mode follows the local separator, so it turns on only when that separator is a
         // backslash.
         if(this.fxpSession.getLocalSeparator().equals("\\")) {
            ((FileListPanel)this.fxpBrowser).setWindowsMode(true);
         }

         this.fxpPanel = new Panel(new BorderLayout());
         this.fxpPanel.add(sp);
         this.fxpBrowser.setSeparator(this.fxpSession.getRemoteSeparator());
         // The pane reports actions, item changes, keys and mouse motion back to this object;
         // mouse motion drives mouseDragged.
         this.fxpBrowser.addActionListener(this);
         this.fxpBrowser.addItemListener(this);
         this.fxpBrowser.addKeyListener(this);
         this.fxpBrowser.addMouseMotionListener(this);
      }

   }

   /**
    * Builds the local, main-remote and FXP panes as RemoteFileTree components inside JScrollPanes
    * and wires them to this object. The local tree is set up for uploads with local-only icons and
    * the saved command and directory options; the two remote-style trees use unix mode with
    * uploads off.
    */
   public void createSwingTrees() {
      this.localTree = new RemoteFileTree();
      this.localTree.setFolderIcon(this.loadImage("/images/folder.gif"));
      ((RemoteFileTree)this.localTree).setFolderOpenIcon(this.loadImage("/images/folderopen.gif"));
      if(this.session.isMacOs()) {
         this.localTree.setSpecialIcon(this.loadImage("/images/finder.gif"));
      } else {
         this.localTree.setSpecialIcon(this.loadImage("/images/computer.gif"));
      }

      ((RemoteFileTree)this.localTree).setVolumeIcon(this.loadImage("/images/volume.gif"));
      this.localTree.setFileIcon(this.loadImage("/images/file.gif"));
      ((RemoteFileTree)this.localTree).setLinkIcon(this.loadImage("/images/link.gif"));
      this.localTree.setUpIcon(this.loadImage("/images/cdup.gif").getScaledInstance(18, 15, 2));
      this.localTree.setDesktopIcon(this.loadImage("/images/desktop.gif"));
      this.localTree.setMyDocsIcon(this.loadImage("/images/mydocs.gif"));
      this.localTree.setFloppyIcon(this.loadImage("/images/floppy.gif"));
      this.localTree.setHomeIcon(this.loadImage("/images/home.gif"));
      JScrollPane localScroll = new JScrollPane();
      localScroll.setBackground(Color.white);
      localScroll.getViewport().setView((RemoteFileTree)this.localTree);
      ((RemoteFileTree)this.localTree).setScrollPane(localScroll);
      ((RemoteFileTree)this.localTree).setRightClickEnabled(this.rightClickEnabled);
      ((RemoteFileTree)this.localTree).setKeyDeleteEnabled(this.keyboardShortcutsEnabled);
      ((RemoteFileTree)this.localTree).setUnixMode(false);
      ((RemoteFileTree)this.localTree).setUploadMode(true);
      this.localTree.setHeaderVisible(this.showSizeAndDate);
      this.localTree.setMessages(this.messages);
      // Renaming is disabled under the Java plugin in Netscape, and the same check is repeated for
      // the remote and FXP trees.
      if(this.isJavaPlugin() && this.isNetscape()) {
         this.localTree.setRenameAllowed(false);
      }

      if(this.session.isMacOs()) {
         this.localTree.setCaption(this.messages.getProperty("LABEL.FINDER"));
      } else {
         this.localTree.setCaption(this.messages.getProperty("LABEL.MYCOMPUTER"));
      }

      int index;
      String entry;
      StringTokenizer tokenizer;
      // For each saved entry only the text before the first '|' becomes an option; for example
      // "docs|extra" adds "docs". nextToken("|") also switches the delimiter set, and an entry
      // with no text outside '|' throws NoSuchElementException.
      for(index = 0; index < this.pendingCommands.size(); ++index) {
         entry = (String)this.pendingCommands.elementAt(index);
         tokenizer = new StringTokenizer(entry);
         ((FileListPanel)this.localTree).addFileOption(tokenizer.nextToken("|"));
      }

      for(index = 0; index < this.history.size(); ++index) {
         entry = (String)this.history.elementAt(index);
         tokenizer = new StringTokenizer(entry);
         ((RemoteFileTree)this.localTree).addDirOption(tokenizer.nextToken("|"));
      }

      this.remoteTree = new RemoteFileTree();
      this.remoteTree.setFolderIcon(this.loadImage("/images/folder.gif"));
      ((RemoteFileTree)this.remoteTree).setFolderOpenIcon(this.loadImage("/images/folderopen.gif"));
      this.remoteTree.setFileIcon(this.loadImage("/images/file.gif"));
      this.remoteTree.setSpecialIcon(this.loadImage("/images/computer.gif"));
      ((RemoteFileTree)this.remoteTree).setLinkIcon(this.loadImage("/images/link.gif"));
      this.remoteTree.setUpIcon(this.loadImage("/images/cdup.gif").getScaledInstance(18, 15, 2));
      ((RemoteFileTree)this.remoteTree).setRightClickEnabled(this.rightClickEnabled);
      ((RemoteFileTree)this.remoteTree).setKeyDeleteEnabled(this.keyboardShortcutsEnabled);
      if(this.isJavaPlugin() && this.isNetscape()) {
         this.remoteTree.setRenameAllowed(false);
      }

      JScrollPane rsp = new JScrollPane();
      rsp.getViewport().setView((RemoteFileTree)this.remoteTree);
      ((RemoteFileTree)this.remoteTree).setScrollPane(rsp);
      ((RemoteFileTree)this.remoteTree).setUnixMode(true);
      ((RemoteFileTree)this.remoteTree).setUploadMode(false);
      this.remoteTree.setHeaderVisible(this.showSizeAndDate);
      this.remoteTree.setMessages(this.messages);
      // On a backslash-separator system both the local and the remote tree switch to Windows mode.
      if(this.session.getLocalSeparator().equals("\\")) {
         ((RemoteFileTree)this.localTree).setWindowsMode(true);
         ((RemoteFileTree)this.remoteTree).setWindowsMode(true);
      }

      this.localPanel = new Panel(new BorderLayout());
      this.localPanel.add(localScroll);
      this.remotePanel = new Panel(new BorderLayout());
      this.remotePanel.add(rsp);
      this.localTree.setSeparator(this.session.getLocalSeparator());
      this.localTree.addActionListener(this);
      this.localTree.addItemListener(this);
      this.localTree.addKeyListener(this);
      this.remoteTree.setSeparator(this.session.getRemoteSeparator());
      this.remoteTree.addActionListener(this);
      this.remoteTree.addItemListener(this);
      this.remoteTree.addKeyListener(this);
      // The FXP tree repeats the remote tree's setup but takes its separators from fxpSession.
      this.fxpBrowser = new RemoteFileTree();
      this.fxpBrowser.setFolderIcon(this.loadImage("/images/folder.gif"));
      ((RemoteFileTree)this.fxpBrowser).setFolderOpenIcon(this.loadImage("/images/folderopen.gif"));
      this.fxpBrowser.setSpecialIcon(this.loadImage("/images/computer.gif"));
      this.fxpBrowser.setFileIcon(this.loadImage("/images/file.gif"));
      ((RemoteFileTree)this.fxpBrowser).setLinkIcon(this.loadImage("/images/link.gif"));
      this.fxpBrowser.setUpIcon(this.loadImage("/images/cdup.gif").getScaledInstance(18, 15, 2));
      ((RemoteFileTree)this.fxpBrowser).setRightClickEnabled(this.rightClickEnabled);
      ((RemoteFileTree)this.fxpBrowser).setKeyDeleteEnabled(this.keyboardShortcutsEnabled);
      if(this.isJavaPlugin() && this.isNetscape()) {
         this.fxpBrowser.setRenameAllowed(false);
      }

      JScrollPane sp = new JScrollPane();
      sp.getViewport().setView((RemoteFileTree)this.fxpBrowser);
      ((RemoteFileTree)this.fxpBrowser).setScrollPane(sp);
      ((RemoteFileTree)this.fxpBrowser).setUnixMode(true);
      ((RemoteFileTree)this.fxpBrowser).setUploadMode(false);
      this.fxpBrowser.setHeaderVisible(this.showSizeAndDate);
      this.fxpBrowser.setMessages(this.messages);
      if(this.fxpSession.getLocalSeparator().equals("\\")) {
         ((RemoteFileTree)this.fxpBrowser).setWindowsMode(true);
      }

      this.fxpPanel = new Panel(new BorderLayout());
      this.fxpPanel.add(sp);
      this.fxpBrowser.setSeparator(this.fxpSession.getRemoteSeparator());
      this.fxpBrowser.addActionListener(this);
      this.fxpBrowser.addItemListener(this);
      this.fxpBrowser.addKeyListener(this);
   }

   /**
    * Builds the whole interface and returns it for the caller to add. Fields, trees and buttons
    * are created first, then nested panels are assembled: a header with banner and host labels, a
    * path row, a two-column main area with the FXP side on the left and the main remote side on
    * the right, an options area, and a south area with log and buttons.
    */
   public Panel buildPanels() {
      if(this.session.getPlatform() != 2 && this.session.getPlatform() != 3) {
         ;
      }

      // The buttons vector must exist before createButtons runs, since that method appends every
      // button to it.
      this.buttons = new Vector();
      this.localPathField = new TextField(12);
      this.localPathField.setBackground(Color.white);
      this.localPathField.addActionListener(this);
      // Four rows by 95 columns; scrollbar policy 1 is TextArea.SCROLLBARS_VERTICAL_ONLY.
      this.logArea = new TextArea("", 4, 95, 1);
      this.logArea.setEditable(false);
      this.logArea.setBackground(Color.white);
      this.logArea.setFont(new Font("Courier", 0, 11));
      this.logArea.addMouseListener(this);
      // Label alignment 1 is Label.CENTER, and Font style 1 (used below) is Font.BOLD.
      this.remoteSizeLabel = new Label("", 1);
      this.fxpSizeLabel = new Label("", 1);
      this.remoteLabel = new Label(this.messages.getProperty("LABEL.NOHOST"), 1);
      this.hostLabel = new Label(this.messages.getProperty("LABEL.NOHOST"), 1);
      this.remoteLabel.setForeground(this.headerText);
      this.remoteLabel.setBackground(this.headerBackground);
      this.hostLabel.setForeground(this.headerText);
      this.hostLabel.setBackground(this.headerBackground);
      this.remoteLabel.setFont(new Font("helvetica", 1, 12));
      this.remotePathField = new TextField(12);
      this.remotePathField.setBackground(Color.white);
      this.remotePathField.addActionListener(this);
      this.remotePathField.addMouseListener(this);
      this.hostLabel.setFont(new Font("helvetica", 1, 12));
      this.fxpPathField = new TextField(12);
      this.fxpPathField.setBackground(Color.white);
      this.fxpPathField.addActionListener(this);
      this.fxpPathField.addMouseListener(this);
      // createTrees runs before the layout below because fxpPanel, remotePanel and the trees must
      // exist when they are added.
      this.createTrees();
      this.createButtons();
      Panel base = new Panel(new BorderLayout(5, 5));
      Panel headerPanel = new Panel(new BorderLayout());
      Panel mainPanel = new Panel(new GridLayout(1, 2, 5, 5));
      Panel pathPanel = new Panel(new GridLayout(1, 2, 5, 5));
      Panel localPanel = new Panel(new BorderLayout(5, 5));
      Object buttonPanel;
      // The FXP column's default grid holds seven rows for its seven buttons and the remote one
      // eight, one more for the site button; without grid layout both use WrapLayout.
      if(this.useGridLayout) {
         buttonPanel = new Panel(new GridLayout(7, 1, 5, 5));
      } else {
         buttonPanel = new Panel(new WrapLayout(5));
      }

      Panel remoteProfile = new Panel(new BorderLayout(5, 5));
      Object remoteButtons;
      if(this.useGridLayout) {
         remoteButtons = new Panel(new GridLayout(8, 1, 5, 5));
      } else {
         remoteButtons = new Panel(new WrapLayout(5));
      }

      Panel p1 = new Panel(new BorderLayout(2, 2));
      Panel p2 = new Panel(new BorderLayout(2, 2));
      Panel p3;
      GridBagConstraints constraints;
      Panel p4;
      // Fill 2 is GridBagConstraints.HORIZONTAL and weightx 1.0 lets the path field stretch across
      // the row, while the up icon sits in a centered FlowLayout at the east edge.
      if(this.showFxpPath) {
         constraints = new GridBagConstraints();
         constraints.fill = 2;
         constraints.weightx = 1.0D;
         p3 = new Panel(new GridBagLayout());
         p3.add(this.fxpPathField, constraints);
         p1.add(p3, "Center");
         this.fxpCdupButton = new ImageCanvas(this.loadImage("/images/cdup.gif"));
         this.fxpCdupButton.addMouseListener(this);
         p4 = new Panel(new FlowLayout(1));
         p4.add(this.fxpCdupButton);
         p1.add(p4, "East");
      }

      if(this.showRemotePath) {
         constraints = new GridBagConstraints();
         constraints.fill = 2;
         constraints.weightx = 1.0D;
         p3 = new Panel(new GridBagLayout());
         p3.add(this.remotePathField, constraints);
         p2.add(p3, "Center");
         this.remoteUpIcon = new ImageCanvas(this.loadImage("/images/cdup.gif"));
         this.remoteUpIcon.addMouseListener(this);
         p4 = new Panel(new FlowLayout(1));
         p4.add(this.remoteUpIcon);
         p2.add(p4, "East");
      }

      this.secureIcon.addMouseListener(this);

      // Every button collected by createButtons gets the same colours and listeners, whether or
      // not it is later placed in a panel.
      for(int index = 0; index < this.buttons.size(); ++index) {
         Button button = (Button)this.buttons.elementAt(index);
         if(this.session.usesCustomColors()) {
            button.setBackground(this.parseColor(this.background));
         } else {
            button.setBackground(this.buttonBackground);
         }

         button.setForeground(this.buttonText);
         button.addActionListener(this);
         button.addMouseListener(this);
         button.addMouseMotionListener(this);
      }

      // Each visible side contributes either its label or an empty Label, so the label columns
      // line up with the path row below; a hidden side contributes nothing.
      Panel labelPanel = new Panel(new GridLayout(1, 2));
      if(this.showFxpSide) {
         if(this.showFxpPath) {
            labelPanel.add(this.hostLabel);
         } else {
            labelPanel.add(new Label());
         }
      }

      if(this.showRemoteSide) {
         if(this.showRemotePath) {
            labelPanel.add(this.remoteLabel);
         } else {
            labelPanel.add(new Label());
         }
      }

      Panel topPanel = new Panel(new BorderLayout());
      // The banner appears only for unlicensed runs, and the label row is added only when at least
      // one path row is shown.
      if(!this.licensed) {
         topPanel.add(this.buildBanner(), "Center");
      }

      if(this.showFxpPath || this.showRemotePath) {
         topPanel.add(labelPanel, "South");
      }

      headerPanel.add(topPanel, "Center");
      if(this.showFxpSide) {
         pathPanel.add(p1);
      }

      if(this.showRemoteSide) {
         pathPanel.add(p2);
      }

      // a comma-separated list of 0/1 flags picks the FXP side buttons
      if(!this.remoteOptionsFxp.equals("true") && !this.remoteOptionsFxp.equals("false")) {
         // Tokens are read in the order delete, view, dir info, refresh, rename, change dir, make
         // dir. Example: "1,0,1,1,0,0,1" adds delete, dir info, refresh and make dir. With fewer
         // than seven tokens nextToken throws, the value falls back to "true" and the block below
         // adds all seven; buttons already placed are re-added to the same panel rather than
         // duplicated.
         try {
            if(this.useGridLayout) {
               int rows = UnlimitedFTPLite.countOccurrences(this.remoteOptionsFxp, "1");
               buttonPanel = new Panel(new GridLayout(rows, 1, 5, 5));
            }

            StringTokenizer tokenizer = new StringTokenizer(this.remoteOptionsFxp, ",");
            if(tokenizer.nextToken().equals("1")) {
               ((Panel)buttonPanel).add(this.deleteButton);
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)buttonPanel).add(this.viewButton);
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)buttonPanel).add(this.dirInfoButton);
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)buttonPanel).add(this.refreshButton);
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)buttonPanel).add(this.renameButton);
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)buttonPanel).add(this.changeDirButton);
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)buttonPanel).add(this.makeDirButton);
            }
         } catch (Exception ex) {
            this.remoteOptionsFxp = "true";
         }
      }

      // Either the configured "true" or the fallback from a malformed flag list lands here and
      // adds all seven FXP-side buttons.
      if(this.remoteOptionsFxp.equals("true")) {
         ((Panel)buttonPanel).add(this.deleteButton);
         ((Panel)buttonPanel).add(this.viewButton);
         ((Panel)buttonPanel).add(this.dirInfoButton);
         ((Panel)buttonPanel).add(this.refreshButton);
         ((Panel)buttonPanel).add(this.renameButton);
         ((Panel)buttonPanel).add(this.changeDirButton);
         ((Panel)buttonPanel).add(this.makeDirButton);
      }

      localPanel.add(this.fxpPanel, "Center");
      // Only "false" leaves the button column out; a flag list that selected no buttons still adds
      // its (empty) column.
      if(!this.remoteOptionsFxp.equals("false")) {
         localPanel.add((Component)buttonPanel, "West");
      }

      // same flag list for the remote side buttons
      if(!this.remoteButtonOptions.equals("true") && !this.remoteButtonOptions.equals("false")) {
         // The remote list takes eight tokens, with site last. A 0 for delete, view, rename or
         // site also clears remoteDeleteEnabled, remoteOpenEnabled, remoteRenameEnabled or
         // chmodEnabled, which are pushed into remoteTree further down.
         try {
            if(this.useGridLayout) {
               int rows = UnlimitedFTPLite.countOccurrences(this.remoteButtonOptions, "1");
               remoteButtons = new Panel(new GridLayout(rows, 1, 5, 5));
            }

            StringTokenizer tokenizer = new StringTokenizer(this.remoteButtonOptions, ",");
            if(tokenizer.nextToken().equals("1")) {
               ((Panel)remoteButtons).add(this.remoteDeleteButton);
            } else {
               this.remoteDeleteEnabled = false;
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)remoteButtons).add(this.remoteViewButton);
            } else {
               this.remoteOpenEnabled = false;
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)remoteButtons).add(this.remoteDirInfoButton);
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)remoteButtons).add(this.remoteRefreshButton);
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)remoteButtons).add(this.remoteRenameButton);
            } else {
               this.remoteRenameEnabled = false;
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)remoteButtons).add(this.remoteChangeDirButton);
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)remoteButtons).add(this.remoteMakeDirButton);
            }

            if(tokenizer.nextToken().equals("1")) {
               ((Panel)remoteButtons).add(this.siteButton);
            } else {
               this.chmodEnabled = false;
            }
         } catch (Exception ex) {
            // A malformed remote list falls back to all eight buttons, but any enabled flags
            // already cleared before the exception stay cleared.
            this.remoteButtonOptions = "true";
         }
      }

      if(this.remoteButtonOptions.equals("true")) {
         ((Panel)remoteButtons).add(this.remoteDeleteButton);
         ((Panel)remoteButtons).add(this.remoteViewButton);
         ((Panel)remoteButtons).add(this.remoteDirInfoButton);
         ((Panel)remoteButtons).add(this.remoteRefreshButton);
         ((Panel)remoteButtons).add(this.remoteRenameButton);
         ((Panel)remoteButtons).add(this.remoteChangeDirButton);
         ((Panel)remoteButtons).add(this.remoteMakeDirButton);
         ((Panel)remoteButtons).add(this.siteButton);
      } else if(this.remoteButtonOptions.equals("false")) {
         this.remoteDeleteEnabled = false;
         this.remoteRenameEnabled = false;
         this.chmodEnabled = false;
         this.remoteOpenEnabled = false;
      }

      remoteProfile.add(this.remotePanel, "Center");
      if(this.remoteButtonOptions.compareTo("false") != 0) {
         remoteProfile.add((Component)remoteButtons, "East");
      }

      // The main area is a one-row, two-column grid, so with both sides shown the FXP side is on
      // the left; with one hidden, the other fills the grid alone.
      if(this.showFxpSide) {
         mainPanel.add(localPanel);
      }

      if(this.showRemoteSide) {
         mainPanel.add(remoteProfile);
      }

      Panel typePanel = new Panel();
      this.transferTypeGroup = new CheckboxGroup();
      // On Mac OS without MacBinary the choices are labelled TEXT and DATA and the MACBINARY box
      // is added; elsewhere ASCII and BINARY are shown and the MACBINARY box is created but never
      // added.
      if(this.session.isMacOs() && !this.session.isMacBinary()) {
         this.asciiCheckbox = new Checkbox("TEXT", this.transferTypeGroup, false);
      } else {
         this.asciiCheckbox = new Checkbox("ASCII", this.transferTypeGroup, false);
      }

      this.asciiCheckbox.setForeground(this.ascBinText);
      if(this.session.isMacOs() && !this.session.isMacBinary()) {
         this.binaryCheckbox = new Checkbox("DATA", this.transferTypeGroup, true);
      } else {
         this.binaryCheckbox = new Checkbox("BINARY", this.transferTypeGroup, true);
      }

      this.binaryCheckbox.setForeground(this.ascBinText);
      this.macBinaryCheckbox = new Checkbox("MACBINARY", this.transferTypeGroup, false);
      this.macBinaryCheckbox.setForeground(this.ascBinText);
      typePanel.add(this.asciiCheckbox);
      typePanel.add(this.binaryCheckbox);
      if(this.session.isMacOs() && !this.session.isMacBinary()) {
         typePanel.add(this.macBinaryCheckbox);
      }

      this.asciiCheckbox.addMouseListener(this);
      this.binaryCheckbox.addMouseListener(this);
      // Exactly one box ends up selected because all three share transferTypeGroup; mode 3 selects
      // MacBinary only on platform 3, and every other unmatched mode selects binary.
      if(this.asciiBinMode == MODE_ASCII) {
         this.asciiCheckbox.setState(true);
      } else if(this.asciiBinMode == MODE_BINARY) {
         this.binaryCheckbox.setState(true);
      } else if(this.asciiBinMode == 3 && this.session.getPlatform() == 3) {
         this.macBinaryCheckbox.setState(true);
      } else {
         this.binaryCheckbox.setState(true);
      }

      this.statusIcon = new ImageCanvas(this.loadImage("/images/disconnected.gif"));
      Panel bottomButtons = new Panel(new WrapLayout());
      if(this.customButtonsOption) {
         bottomButtons.add(this.createCustomButtons(0));
      }

      bottomButtons.add(this.buildButtonBar());
      if(this.statusBarOption) {
         bottomButtons.add(this.buildStatusBar());
      }

      // The flags gathered from the button options are pushed into the trees here, after all
      // option parsing is done, so the panes allow only the actions whose buttons are configured.
      this.remoteTree.setChmodAllowed(this.chmodEnabled);
      this.remoteTree.setOpenAllowed(this.remoteOpenEnabled);
      this.remoteTree.setDeleteAllowed(this.remoteDeleteEnabled);
      this.remoteTree.setRenameAllowed(this.remoteRenameEnabled);
      this.remoteTree.setFocusable(this.downloadEnabled);
      this.localTree.setDeleteAllowed(this.localDeleteEnabled);
      this.localTree.setRenameAllowed(this.localRenameEnabled);
      this.localTree.setOpenAllowed(this.localOpenEnabled);
      this.localTree.setFocusable(this.uploadEnabled);
      // With mode 2 on any platform other than 3 the ASCII/binary chooser is hidden entirely.
      if(this.session.getPlatform() != 3 && this.asciiBinMode == 2) {
         this.showAscBin = false;
      }

      Panel optionsPanel = new Panel(new BorderLayout());
      if(this.showAscBin) {
         optionsPanel.add(typePanel, "South");
      }

      if(this.showHeaderPanel) {
         optionsPanel.add(this.showHeaderPanel(), "North");
      }

      Panel mainDisplayPanel = new Panel(new BorderLayout());
      mainDisplayPanel.add(pathPanel, "North");
      mainDisplayPanel.add(mainPanel, "Center");
      mainDisplayPanel.add(optionsPanel, "South");
      // Only the exact string "true" shows the log above the buttons; otherwise a single-cell grid
      // holds the buttons, and the "South" constraint is ignored by GridLayout.
      if(this.showLog.compareTo("true") == 0) {
         this.southPanel = new Panel(new BorderLayout());
         this.southPanel.add(this.logArea, "Center");
         this.southPanel.add(bottomButtons, "South");
      } else {
         this.southPanel = new Panel(new GridLayout(1, 1));
         this.southPanel.add(bottomButtons, "South");
      }

      base.add(headerPanel, "North");
      base.add(mainDisplayPanel, "Center");
      base.add(this.southPanel, "South");
      // The applet's own layout becomes BorderLayout; the assembled base panel is returned for the
      // caller to place.
      this.setLayout(new BorderLayout());
      base.setBackground(this.parseColor(this.background));
      return base;
   }

   /**
    * Puts the FXP size label on the left and the main remote size label on the right, matching the
    * order of the two panes.
    */
   public Panel showHeaderPanel() {
      Panel status = new Panel(new GridLayout(1, 2, 2, 2));
      status.add(this.fxpSizeLabel);
      status.add(this.remoteSizeLabel);
      return status;
   }

   /**
    * Creates every button and appends it to buttons, which buildPanels uses to style and wire
    * them. Both connect buttons show the same label, so their action commands, CONNECT and
    * CONNECTFXP, are what tell them apart; handleAction matches CONNECTFXP and MKDIR_REMOTE_FXP by
    * command rather than by source.
    */
   public void createButtons() {
      this.putButton = new Button(this.messages.getProperty("BUTTON.PUT"));
      this.buttons.addElement(this.putButton);
      this.syncButton = new Button(this.messages.getProperty("BUTTON.SYNC"));
      this.buttons.addElement(this.syncButton);
      this.connectButton = new Button(this.messages.getProperty("BUTTON.CONNECT"));
      this.connectButton.setActionCommand("CONNECT");
      this.buttons.addElement(this.connectButton);
      this.connectFxpButton = new Button(this.messages.getProperty("BUTTON.CONNECT"));
      this.connectFxpButton.setActionCommand("CONNECTFXP");
      this.buttons.addElement(this.connectFxpButton);
      this.disconnectButton = new Button(this.messages.getProperty("BUTTON.DISCONNECT"));
      this.buttons.addElement(this.disconnectButton);
      this.getButton = new Button(this.messages.getProperty("BUTTON.GET"));
      this.buttons.addElement(this.getButton);
      this.deleteButton = new Button(this.messages.getProperty("BUTTON.DELETE"));
      this.buttons.addElement(this.deleteButton);
      this.viewButton = new Button(this.messages.getProperty("BUTTON.VIEW"));
      this.buttons.addElement(this.viewButton);
      this.dirInfoButton = new Button(this.messages.getProperty("BUTTON.DIRINFO"));
      this.buttons.addElement(this.dirInfoButton);
      this.refreshButton = new Button(this.messages.getProperty("BUTTON.REFRESH"));
      this.buttons.addElement(this.refreshButton);
      this.renameButton = new Button(this.messages.getProperty("BUTTON.RENAME"));
      this.buttons.addElement(this.renameButton);
      this.changeDirButton = new Button(this.messages.getProperty("BUTTON.CHANGEDIR"));
      this.buttons.addElement(this.changeDirButton);
      this.makeDirButton = new Button(this.messages.getProperty("BUTTON.MAKEDIR"));
      this.makeDirButton.setActionCommand("MKDIR_REMOTE_FXP");
      this.buttons.addElement(this.makeDirButton);
      this.fxpSiteButton = new Button(this.messages.getProperty("BUTTON.SITE"));
      this.buttons.addElement(this.fxpSiteButton);
      this.remoteDeleteButton = new Button(this.messages.getProperty("BUTTON.DELETE"));
      this.buttons.addElement(this.remoteDeleteButton);
      this.remoteViewButton = new Button(this.messages.getProperty("BUTTON.VIEW"));
      this.buttons.addElement(this.remoteViewButton);
      this.remoteDirInfoButton = new Button(this.messages.getProperty("BUTTON.DIRINFO"));
      this.buttons.addElement(this.remoteDirInfoButton);
      this.remoteRefreshButton = new Button(this.messages.getProperty("BUTTON.REFRESH"));
      this.buttons.addElement(this.remoteRefreshButton);
      this.remoteRenameButton = new Button(this.messages.getProperty("BUTTON.RENAME"));
      this.buttons.addElement(this.remoteRenameButton);
      this.remoteChangeDirButton = new Button(this.messages.getProperty("BUTTON.CHANGEDIR"));
      this.buttons.addElement(this.remoteChangeDirButton);
      this.remoteMakeDirButton = new Button(this.messages.getProperty("BUTTON.MAKEDIR"));
      this.remoteMakeDirButton.setActionCommand("MKDIR_REMOTE");
      this.buttons.addElement(this.remoteMakeDirButton);
      this.siteButton = new Button(this.messages.getProperty("BUTTON.SITE"));
      this.buttons.addElement(this.siteButton);
      this.aboutButton = new Button(this.messages.getProperty("BUTTON.ABOUT"));
      this.buttons.addElement(this.aboutButton);

      // The help button's creation is guarded, yet it is appended to buttons either way.
      try {
         this.helpButton = new Button(this.messages.getProperty("BUTTON.HELP"));
      } catch (Exception ex) {
         ;
      }

      this.buttons.addElement(this.helpButton);
   }

   /**
    * Sets button states in two passes, first from the main session's access and the remote pane's
    * selection count, then from fxpSession's access and the FXP pane's count. Put, sync and get
    * are written in both passes, and the second pass's settings are the ones that remain.
    */
   public void updateButtons() {
      int rcount = this.remoteTree.getSelectedCount();
      int lcount = this.fxpBrowser.getSelectedCount();
      if(!this.session.hasAccess(false)) {
         this.putButton.setEnabled(false);
         this.syncButton.setEnabled(false);
         this.getButton.setEnabled(false);
         this.remoteDeleteButton.setEnabled(false);
         this.remoteViewButton.setEnabled(false);
         this.remoteDirInfoButton.setEnabled(false);
         this.remoteRefreshButton.setEnabled(false);
         this.remoteRenameButton.setEnabled(false);
         this.remoteChangeDirButton.setEnabled(false);
         this.remoteMakeDirButton.setEnabled(false);
         this.siteButton.setEnabled(false);
      } else {
         this.syncButton.setEnabled(true);
         if(lcount >= 1) {
            this.putButton.setEnabled(true);
         } else {
            this.putButton.setEnabled(false);
         }

         this.remoteMakeDirButton.setEnabled(true);
         this.siteButton.setEnabled(true);
         this.remoteDirInfoButton.setEnabled(true);
         this.remoteRefreshButton.setEnabled(true);
         this.remoteChangeDirButton.setEnabled(true);
         // With one remote item selected, get, delete, view and rename are enabled; with several,
         // view and rename turn off; with none, all four turn off.
         if(rcount == 1) {
            this.getButton.setEnabled(true);
            this.remoteDeleteButton.setEnabled(true);
            this.remoteViewButton.setEnabled(true);
            this.remoteRenameButton.setEnabled(true);
         } else if(rcount > 1) {
            this.getButton.setEnabled(true);
            this.remoteDeleteButton.setEnabled(true);
            this.remoteViewButton.setEnabled(false);
            this.remoteRenameButton.setEnabled(false);
         } else if(rcount == 0) {
            this.getButton.setEnabled(false);
            this.remoteDeleteButton.setEnabled(false);
            this.remoteViewButton.setEnabled(false);
            this.remoteRenameButton.setEnabled(false);
         }
      }

      if(!this.fxpSession.hasAccess(false)) {
         this.putButton.setEnabled(false);
         this.syncButton.setEnabled(false);
         this.getButton.setEnabled(false);
         this.deleteButton.setEnabled(false);
         this.viewButton.setEnabled(false);
         this.dirInfoButton.setEnabled(false);
         this.refreshButton.setEnabled(false);
         this.renameButton.setEnabled(false);
         this.changeDirButton.setEnabled(false);
         this.makeDirButton.setEnabled(false);
         this.fxpSiteButton.setEnabled(false);
      } else {
         this.syncButton.setEnabled(true);
         // In the FXP pass get depends on the remote selection and put on the FXP selection.
         // Example: fxpSession connected, two FXP items and no remote item selected gives put and
         // delete on, view, rename and get off.
         if(rcount >= 1) {
            this.getButton.setEnabled(true);
         } else {
            this.getButton.setEnabled(false);
         }

         this.makeDirButton.setEnabled(true);
         this.fxpSiteButton.setEnabled(true);
         this.dirInfoButton.setEnabled(true);
         this.refreshButton.setEnabled(true);
         this.changeDirButton.setEnabled(true);
         if(lcount == 1) {
            this.putButton.setEnabled(true);
            this.deleteButton.setEnabled(true);
            this.viewButton.setEnabled(true);
            this.renameButton.setEnabled(true);
         } else if(lcount > 1) {
            this.putButton.setEnabled(true);
            this.deleteButton.setEnabled(true);
            this.viewButton.setEnabled(false);
            this.renameButton.setEnabled(false);
         } else if(lcount == 0) {
            this.putButton.setEnabled(false);
            this.deleteButton.setEnabled(false);
            this.viewButton.setEnabled(false);
            this.renameButton.setEnabled(false);
         }
      }

   }

   /**
    * Copies the main server's selection to the FXP server. Both sessions must be idle and
    * connected: busy on either side returns silently, and a disconnected side shows the
    * not-connected dialog.
    */
   public void downloadSelected() {
      if(this.session.isBusy()) {
         ;
      } else if(!this.session.isConnected()) {
         Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
      } else {
         if(this.fxpSession.isBusy()) {
            return;
         }

         if(!this.fxpSession.isConnected()) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
            return;
         }

         // An empty selection shows the select dialog and no transfer is created.
         Vector files = this.collectRemoteSelection(true);
         if(files.size() == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.SELECT"), true);
            return;
         }

         try {
            // The main session, created as an FxpSession by createSession, builds the transfer
            // toward fxpSession; this is attached as observer before reset is called, and any
            // failure is only printed.
            this.fxpTransfer = ((FxpSession)this.session).createTransfer(files, this.fxpSession);
            this.fxpTransfer.addObserver(this);
            this.fxpTransfer.reset();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Mirror of downloadSelected in the other direction: the FXP pane's selection, resolved with
    * the download flag set, is sent from fxpSession to the main session.
    */
   public void uploadSelected() {
      if(this.session.isBusy()) {
         ;
      } else if(!this.session.isConnected()) {
         Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
      } else {
         if(this.fxpSession.isBusy()) {
            return;
         }

         if(!this.fxpSession.isConnected()) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
            return;
         }

         Vector files = this.getSelectedRemoteFiles(true);
         if(files.size() == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.SELECT"), true);
            return;
         }

         try {
            this.fxpTransfer = this.fxpSession.createTransfer(files, this.session);
            this.fxpTransfer.addObserver(this);
            this.fxpTransfer.reset();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Works only when keyboard shortcuts are enabled. Key code 116 is KeyEvent.VK_F5 and refreshes
    * the pane that has focus; 127 (VK_DELETE) and 8 (VK_BACK_SPACE) delete that pane's selection;
    * keys from other components are ignored.
    */
   public void keyPressed(KeyEvent event) {
      if(this.keyboardShortcutsEnabled) {
         if(event.getKeyCode() == 116) {
            if(event.getSource() == this.fxpBrowser) {
               this.refreshFxpListing();
            } else if(event.getSource() == this.remoteTree) {
               this.refreshRemoteListing();
            }
         } else if(event.getKeyCode() != 127 && event.getKeyCode() != 8) {
            ;
         } else if(event.getSource() == this.fxpBrowser) {
            this.deleteFxpSelected();
         } else if(event.getSource() == this.remoteTree) {
            this.deleteRemoteSelected();
         }
      }

   }

   /**
    * Only the FXP up icon is handled here, restoring the default cursor; every other source goes
    * to the inherited handler.
    */
   public void mouseExited(MouseEvent e) {
      if(e.getSource() == this.fxpCdupButton) {
         this.setCursor(new Cursor(0));
      } else {
         super.mouseExited(e);
      }

   }

   /**
    * Cursor type 12 is Cursor.HAND_CURSOR, shown while the pointer is over the FXP up icon.
    */
   public void mouseEntered(MouseEvent e) {
      if(e.getSource() == this.fxpCdupButton) {
         this.setCursor(new Cursor(12));
      } else {
         super.mouseEntered(e);
      }

   }

   /**
    * Tracks a drag between the two servers' panes: the folder under the
    * pointer in the other pane is marked, and a sign shows outside it.
    */
   public void mouseDragged(MouseEvent e) {
      // Drags are tracked only from the FXP pane or the main remote pane, and only while both
      // lists are visible.
      if(e.getSource() != this.fxpBrowser && e.getSource() != this.remoteTree || !this.bothListsVisible()) {
         return;
      }

      // dragging: a drag from the FXP pane (the main pane's drops are FXP's, not FTP's)
      this.dragging = e.getSource() == this.fxpBrowser;
      // The target is always the opposite pane; selectDropTarget marks the folder under the
      // pointer so a drop lands in it.
      this.cursorPoint = e.getPoint();
      Control target = this.dragging ? this.remoteTree : this.fxpBrowser;
      Panel targetPanel = this.dragging ? this.remotePanel : this.fxpPanel;
      target.selectDropTarget(this.cursorPoint);
      // The 24 by 24 window holding the no-entry image is created once per drag and reused until
      // the DROP handling in handleAction disposes it.
      if(this.mainWindow == null) {
         this.mainWindow = new Window(this.getOwnerFrame());
         this.mainWindow.setBackground(Color.white);
         this.mainWindow.add(new ImageCanvas(this.loadImage("/images/no.gif")));
         this.mainWindow.setSize(24, 24);
      }

      // Inside the target panel's on-screen rectangle the sign is hidden and type 11
      // (Cursor.MOVE_CURSOR) is shown; outside it the default cursor returns and the sign window
      // follows the pointer.
      if((new Rectangle(targetPanel.getLocationOnScreen(), targetPanel.getSize())).contains(this.cursorPoint)) {
         this.mainWindow.hide();
         this.setCursor(new Cursor(11));
      } else {
         this.setCursor(new Cursor(0));
         this.mainWindow.setLocation(this.cursorPoint);
         this.mainWindow.show();
      }
   }

   /**
    * A press on the FXP up icon moves fxpSession to the parent directory and relists it; the
    * inherited handler runs for every press afterwards.
    */
   public void mousePressed(MouseEvent e) {
      if(e.getSource() == this.fxpCdupButton) {
         this.fxpSession.goUp();
         this.refreshFxpListing();
      }

      super.mousePressed(e);
   }

   /** "Download" in the FXP pane's menu sends that pane's selection to the main server. */
   public void actionPerformed(ActionEvent e) {
      // GET and GETAS from the FXP pane's menu are redirected to uploadSelected, which sends the
      // FXP selection to the main server; all other actions take the inherited path.
      if(e.getSource() == this.fxpBrowser && (e.getActionCommand().equals("GET") || e.getActionCommand().equals("GETAS"))) {
         this.uploadSelected();
      } else {
         super.actionPerformed(e);
      }
   }

   /**
    * Dispatches FXP-side actions. The checks are independent ifs rather than one chain, so a
    * single event is tested against every block below.
    */
   public void handleAction(ActionEvent e) {
      // A click on the FXP connect button is ignored while fxpSession is still connecting.
      if(e.getActionCommand().equals("CONNECTFXP") && !this.fxpSession.connecting) {
         this.connectFxp();
      }

      if(e.getActionCommand().equals("DISCONNECTFXP")) {
         this.disconnectFxp();
      }

      // Enter in the FXP path field tries to change directory; on failure the field is reset to
      // the current directory, with an empty one shown as the separator.
      if(e.getSource() == this.fxpPathField) {
         if(this.fxpSession.changeDir(this.fxpPathField.getText())) {
            this.refreshFxpListing();
         } else {
            String current = this.fxpSession.getRemoteDir(false);
            if(current.equals("")) {
               current = this.fxpSession.getRemoteSeparator();
            }

            this.fxpPathField.setText(current);
         }
      }

      // Drag-and-drop notifications from the FXP pane are skipped; for other events the selected
      // entry's text, or "" when nothing is selected, decides navigation below.
      if(e.getSource() == this.fxpBrowser && !e.getActionCommand().equals("DND") && !e.getActionCommand().equals("DNDEXTERNAL")) {
         int selectedIndex = this.fxpBrowser.getSelectedIndex();
         String selected = "";
         if(selectedIndex != -1) {
            selected = this.fxpBrowser.getItem(selectedIndex);
         }

         if(e.getActionCommand().equals("DROP")) {
            // dropped on the main server's pane: copy there, into the folder under the pointer
            if(this.dragging && this.bothListsVisible() && this.putButtonVisible) {
               // The sign window is hidden, disposed and cleared so the next drag creates a fresh
               // one.
               this.mainWindow.hide();
               this.mainWindow.setVisible(false);
               this.mainWindow.dispose();
               this.mainWindow = null;
               // The drop point reported by the FXP pane is tested against the main remote panel's
               // on-screen rectangle; a drop outside it starts no transfer.
               Rectangle dropArea = new Rectangle(this.remotePanel.getLocationOnScreen(), new Dimension(this.remotePanel.getSize().width, this.remotePanel.getSize().height));
               Point dropPoint = this.fxpBrowser.getDropPoint();
               if(dropArea.contains(dropPoint)) {
                  this.remoteTree.selectDropTarget(dropPoint);
                  int localIndex = this.remoteTree.getSelectedIndex();
                  // The folder under the drop point becomes the main session's upload target; when
                  // none is selected the previous target is left unchanged.
                  if(localIndex != -1) {
                     this.session.setUploadTarget(this.remoteTree.getItem(localIndex));
                  }

                  this.uploadSelected();
               }

               // The drag flag is cleared only in this branch, which requires the drag to have
               // started in the FXP pane.
               this.dragging = false;
            }
         } else if(e.getActionCommand().equals("CHMOD")) {
            this.chmodFxpFiles();
         } else if(e.getActionCommand().equals("DELETE")) {
            this.deleteFxpSelected();
         } else if(e.getActionCommand().equals("PROPERTIES")) {
            this.showFxpProperties();
         } else if(e.getActionCommand().equals("SELECTALL")) {
            this.fxpBrowser.selectAllFiles();
         } else if(e.getActionCommand().equals("REFRESH")) {
            this.refreshFxpListing();
         } else if(e.getActionCommand().equals("MAKEDIR")) {
            this.makeFxpDirectory();
         } else if(e.getActionCommand().equals("CHANGEDIR")) {
            this.changeFxpDirectory();
         } else if(e.getActionCommand().equals("SITE")) {
            this.sendFxpSite();
         } else if(e.getActionCommand().equals("DIRINFO")) {
            this.showFxpDirInfo();
         } else if(e.getActionCommand().equals("NAME")) {
            this.fxpSession.setRemoteSort(SORT_NAME);
            this.refreshFxpListing();
         } else if(e.getActionCommand().equals("DATE")) {
            this.fxpSession.setRemoteSort(SORT_DATE);
            this.refreshFxpListing();
         } else if(e.getActionCommand().equals("SIZE")) {
            this.fxpSession.setRemoteSort(SORT_SIZE);
            this.refreshFxpListing();
         } else if(e.getActionCommand().equals("SHOWHIDDEN")) {
            this.fxpSession.setShowHidden(true);
            this.refreshFxpListing();
         } else if(e.getActionCommand().equals("SORTEXTENSION")) {
            this.fxpSession.setRemoteSort(3);
            this.refreshFxpListing();
         } else if(e.getActionCommand().equals("RENAME")) {
            this.renameFxpFile();
         } else if(e.getActionCommand().equals("OPEN")) {
            this.openFile(false);
         } else if(e.getActionCommand().equals("OPENWITH")) {
            this.openFile(true);
         } else if(e.getActionCommand().equals("EXPLORE")) {
            // An entry equal to ".." plus the separator moves up; an entry ending in the separator
            // is a directory and is entered with that separator removed, for example "docs/"
            // becomes "docs".
            if(selected.equals(".." + this.fxpSession.getRemoteSeparator())) {
               this.fxpSession.goUp();
               this.refreshFxpListing();
            } else if(selected.endsWith(this.fxpSession.getRemoteSeparator())) {
               String dir = selected.substring(0, selected.length() - 1);
               this.fxpSession.changeDir(dir);
               this.refreshFxpListing();
            }
         } else if(selected.startsWith("..")) {
            this.fxpSession.goUp();
            this.refreshFxpListing();
         } else if(selected.startsWith("|")) {
            // Every '|' becomes the remote separator, so "|pub|x" with "/" turns into "/pub/x".
            selected = selected.replace('|', this.fxpSession.getRemoteSeparator().charAt(0));
            this.fxpSession.changeDir(selected);
            this.refreshFxpListing();
         } else if(selected.endsWith(this.fxpSession.getRemoteSeparator())) {
            selected = selected.substring(0, selected.length() - 1);
            this.fxpSession.changeDir(selected);
            this.refreshFxpListing();
         } else if(selected.endsWith("*")) {
            // A trailing '*' is dropped before changing directory, so "link*" opens "link".
            selected = selected.substring(0, selected.length() - 1);
            this.fxpSession.changeDir(selected);
            this.refreshFxpListing();
         } else if(selected.endsWith(this.session.getRemoteSeparator() + "%")) {
            this.fxpSession.changeDir(selected);
            this.refreshFxpListing();
         } else if(e.getActionCommand().equals("") && this.doubleClickTransfer && this.uploadEnabled) {
            this.uploadSelected();
         }
      }

      // dropped from the main server's pane on the FXP pane
      if(e.getSource() == this.remoteTree && e.getActionCommand().equals("DROP") && this.bothListsVisible() && this.getButtonVisible) {
         // A drop from the main pane counts only if its point falls inside the FXP panel on
         // screen; the folder under it becomes fxpSession's upload target before the main-to-FXP
         // transfer starts.
         Point dropPoint = this.remoteTree.getDropPoint();
         if((new Rectangle(this.fxpPanel.getLocationOnScreen(), this.fxpPanel.getSize())).contains(dropPoint)) {
            this.fxpBrowser.selectDropTarget(dropPoint);
            if(this.fxpBrowser.getSelectedIndex() != -1) {
               this.fxpSession.setUploadTarget(this.fxpBrowser.getItem(this.fxpBrowser.getSelectedIndex()));
            }

            this.downloadSelected();
         }
      }

      if(e.getSource() == this.deleteButton) {
         this.deleteFxpSelected();
      }

      String current;
      // The cached listing for the current FXP directory is dropped first so the refresh reads the
      // server again; a null directory skips both steps.
      if(e.getSource() == this.refreshButton) {
         current = this.fxpSession.getRemoteDir(false);
         if(current != null) {
            this.fxpSession.forgetCachedEntry(current);
            this.refreshFxpListing();
         }
      }

      Vector items;
      if(e.getSource() == this.viewButton) {
         items = this.fxpBrowser.getSelectedFiles();
         // Viewing needs at least one selected item whose first entry does not end in the
         // separator, so a selected directory is not opened.
         if(items.size() > 0 && !items.elementAt(0).toString().endsWith(this.session.getRemoteSeparator())) {
            this.viewFxpFile();
         }
      }

      if(e.getSource() == this.renameButton) {
         this.renameFxpFile();
      }

      if(e.getSource() == this.dirInfoButton) {
         this.showFxpDirInfo();
      }

      if(e.getSource() == this.changeDirButton) {
         this.changeFxpDirectory();
      }

      if(e.getActionCommand().equals("MKDIR_REMOTE_FXP")) {
         this.makeFxpDirectory();
      }

      if(e.getSource() == this.fxpSiteButton) {
         this.sendFxpSite();
      }

   }

   /**
    * Resolves the FXP selection without the download flag, so no directory changes happen while
    * building the list.
    */
   public Vector getFxpSelection() {
      return this.getSelectedRemoteFiles(false);
   }

   /**
    * Turns the FXP pane's selection into full paths under the current directory, skipping "../"
    * and "./" entries and removing a trailing '*'. Example: current dir "/pub" with "a.txt" and
    * "b*" selected gives "/pub/a.txt" and "/pub/b". A null current directory returns null instead
    * of a list.
    */
   public Vector getSelectedRemoteFiles(boolean todownload) {
      Vector tmp = this.fxpBrowser.getSelectedFiles();
      Vector files = new Vector();
      String path = this.fxpSession.getRemoteDir(false);
      if(path == null) {
         return null;
      } else {
         // A trailing separator is added only when missing, so a root of "/" is used as is and
         // never becomes "//".
         if(!path.endsWith(this.fxpSession.getRemoteSeparator())) {
            path = path + this.fxpSession.getRemoteSeparator();
         }

         for(int i = 0; i < tmp.size(); ++i) {
            if(!tmp.elementAt(i).equals(".." + this.fxpSession.getRemoteSeparator()) && !tmp.elementAt(i).equals("." + this.fxpSession.getRemoteSeparator())) {
               String entry = tmp.elementAt(i).toString();
               if(entry.endsWith("*")) {
                  entry = entry.substring(0, entry.length() - 1);
               }

               if(entry.startsWith(this.fxpSession.getRemoteSeparator())) {
                  if(todownload) {
                     this.fxpSession.changeDir(entry);
                     this.fxpSession.goUp();
                  }

                  files.addElement(entry);
                  return files;
               }

               files.addElement(path + entry);
            }
         }

         return files;
      }
   }

   /**
    * Deletes the FXP selection after confirmation. A busy session returns silently, a null
    * selection returns without a message, and an empty one shows the select dialog.
    */
   public void deleteFxpSelected() {
      if(this.fxpSession.isBusy()) {
         ;
      } else if(!this.fxpSession.isConnected()) {
         Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
      } else {
         Vector files = this.getFxpSelection();
         if(files == null) {
            return;
         }

         if(files.size() == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.SELECT"), true);
         } else {
            boolean ansbool = Dialogs.showConfirm(this.getOwnerFrame(), this.messages.getProperty("DIALOG.DELETE.TITLE"), this.messages.getProperty("DIALOG.DELETE.MESSAGE"), true);
            if(files.size() != 0 && ansbool) {
               try {
                  // The cached listing for the current directory is dropped before the delete job
                  // is queued; any exception is only printed.
                  this.fxpSession.forgetCachedEntry(this.fxpSession.getRemoteDir(false));
                  this.fxpSession.newDeleteJob(files);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }

            }
         }
      }
   }

   /**
    * Shows name, size and date for the first selected FXP item. A trailing '/' marks a directory,
    * is removed, and suppresses the size line; the shown name is the last component after
    * splitting on '/' and '\\', so "/pub/a.txt" displays "a.txt".
    */
   public void showFxpProperties() {
      Vector files = this.getFxpSelection();
      if(files.size() != 0) {
         String filename = files.elementAt(0).toString();
         boolean isDir = false;
         if(filename.endsWith("/")) {
            isDir = true;
            filename = filename.substring(0, filename.length() - 1);
         }

         String message = "";
         String path = filename;
         String size = "" + this.fxpSession.getRemoteSize(filename);
         String sizeFmt = SizeFormatter.formatSize(size);
         // Dates are formatted with the pattern MM-dd-yy HH:mm from the server's modification
         // time, and the size appears both formatted and as a raw byte count.
         SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy HH:mm");
         String date = dateFormat.format(this.fxpSession.getRemoteModTime(filename));
         StringTokenizer pathTokenizer = new StringTokenizer(filename, "\\/");

         while(pathTokenizer.hasMoreTokens()) {
            path = pathTokenizer.nextToken();
         }

         if(!isDir) {
            message = this.messages.getProperty("HEADER.FILENAME") + ":  " + path + "\n" + this.messages.getProperty("HEADER.SIZE") + ":  " + sizeFmt + " (" + size + " bytes)\n" + this.messages.getProperty("HEADER.DATE") + ":  " + date;
         } else {
            message = this.messages.getProperty("HEADER.FILENAME") + ":  " + path + "\n" + this.messages.getProperty("HEADER.DATE") + ":  " + date;
         }

         Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("POPUP.PROPERTIES"), message, true);
      }
   }

   public void viewFxpFile() {
      this.openFile(false);
   }

   /**
    * Downloads the first selected FXP item for opening; a directory entry (ending in the
    * separator) does nothing. The prompt flag is passed to downloadFile, and the OPENWITH command
    * sets it.
    */
   public void openFile(boolean prompt) {
      if(this.fxpSession.isBusy()) {
         ;
      } else if(!this.fxpSession.isConnected()) {
         Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
      } else {
         Vector resp = this.getFxpSelection();
         if(resp == null) {
            return;
         }

         if(resp.size() == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.SELECT"), true);
         } else if(!this.fxpSession.isBusy() && resp.size() != 0) {
            String file = (String)resp.elementAt(0);
            if(!file.endsWith(this.fxpSession.getRemoteSeparator())) {
               this.fxpSession.downloadFile(file, prompt);
            }
         }
      }
   }

   /**
    * Creates a directory under the current FXP directory. If the session reports it has dropped,
    * nothing is asked; a cancelled prompt does nothing.
    */
   public void makeFxpDirectory() {
      if(this.fxpSession.isBusy()) {
         ;
      } else if(!this.fxpSession.isConnected()) {
         Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
      } else {
         String prefix = this.fxpSession.getRemoteDir(false);
         if(this.fxpSession.isDropped()) {
            return;
         }

         String name = this.promptText(this.getOwnerFrame(), this.messages.getProperty("DIALOG.MAKEDIR.REMOTE.TITLE"), this.messages.getProperty("DIALOG.MAKEDIR.MESSAGE"), false, true);
         // The name is joined to the prefix with exactly one separator, for example "/pub" and
         // "new" give "/pub/new".
         if(!prefix.endsWith(this.fxpSession.getRemoteSeparator())) {
            prefix = prefix + this.fxpSession.getRemoteSeparator();
         }

         if(name == null) {
            ;
         } else if(this.fxpSession.createRemoteDir(prefix + name)) {
            this.fxpSession.forgetCachedEntry(this.fxpSession.getRemoteDir(false));
            this.refreshFxpListing();
            this.fxpBrowser.selectByName(name + this.fxpSession.getRemoteSeparator());
         } else {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.MAKEDIR.ERROR"), true);
         }
      }
   }

   /**
    * Prompts with the current directory as the default. A failed change reports an error only when
    * the session has not dropped, and the listing is refreshed either way.
    */
   public void changeFxpDirectory() {
      if(this.fxpSession.isBusy()) {
         ;
      } else if(!this.fxpSession.isConnected()) {
         Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
      } else {
         String directory = this.promptTextWithDefault(this.getOwnerFrame(), this.messages.getProperty("DIALOG.CHANGEDIR.REMOTE.TITLE"), this.messages.getProperty("DIALOG.CHANGEDIR.MESSAGE"), this.fxpSession.getRemoteDir(false), false, true);
         if(directory == null) {
            ;
         } else {
            if(!this.fxpSession.changeDir(directory) && !this.fxpSession.isDropped()) {
               this.showError(this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.CHANGEDIR.ERROR") + " " + directory);
            }

            this.refreshFxpListing();
         }
      }
   }

   /**
    * Writes each line from fxpSession.listFiles into dirinfo.txt in the session's application data
    * directory, replacing any earlier file, then opens it.
    */
   public void showFxpDirInfo() {
      if(this.session.getPlatform() != 2 && this.session.getPlatform() != 3) {
         ;
      }

      if(this.fxpSession.isBusy()) {
         ;
      } else if(!this.fxpSession.isConnected()) {
         Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
      } else {
         try {
            // Cursor type 3 is Cursor.WAIT_CURSOR; both the normal and the exception path restore
            // the default cursor.
            this.setCursor(new Cursor(3));
            String fileName = this.fxpSession.getAppDataDir() + this.fxpSession.getLocalSeparator() + "dirinfo.txt";
            File dest = new File(fileName);
            Vector content = this.fxpSession.listFiles();
            PrintWriter writer = new PrintWriter(new FileWriter(dest));

            for(int x = 0; x < content.size(); ++x) {
               writer.println((String)content.elementAt(x));
            }

            writer.flush();
            writer.close();
            this.fxpSession.openFile(fileName);
            this.setCursor(new Cursor(0));
         } catch (Exception ex) {
            ex.printStackTrace();
            this.setCursor(new Cursor(0));
            // A failure shows an error only when the session has not dropped.
            if(!this.fxpSession.isDropped()) {
               this.showError(this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.DIRINFO.ERROR"));
            }
         }
      }

   }

   /**
    * Renames the first selected FXP item. The old name is the full path from getFxpSelection,
    * while the prompt's default is the entry's text as shown in the pane.
    */
   public void renameFxpFile() {
      if(this.fxpSession.isBusy()) {
         ;
      } else if(!this.fxpSession.isConnected()) {
         Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
      } else {
         Object oncancel = null;
         Vector files = this.getFxpSelection();
         if(files == null) {
            return;
         }

         if(files.size() == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.SELECT"), true);
         } else {
            if(files.size() == 0) {
               return;
            }

            String file = (String)files.elementAt(0);
            String altName = this.promptTextWithDefault(this.getOwnerFrame(), this.messages.getProperty("DIALOG.RENAME.REMOTE.TITLE"), this.messages.getProperty("DIALOG.RENAME.MESSAGE"), this.fxpBrowser.getSelectedFiles().elementAt(0).toString(), false, true);
            if(altName == null) {
               return;
            }

            // The new name is placed in the current directory, so "/pub" with "a.txt" renamed to
            // "b.txt" gives "/pub/b.txt"; a result dialog follows, and the cache is cleared and
            // the listing reread whether or not it worked.
            String path = this.fxpSession.getRemoteDir(false);
            if(!path.endsWith(this.fxpSession.getRemoteSeparator())) {
               path = path + this.fxpSession.getRemoteSeparator();
            }

            if(this.fxpSession.renameRemoteFile(file, path + altName)) {
               Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.SUCCESS.TITLE"), this.messages.getProperty("DIALOG.RENAME.SUCCESS"), true);
            } else {
               Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.RENAME.ERROR"), true);
            }

            this.fxpSession.forgetCachedEntry(this.fxpSession.getRemoteDir(false));
            this.refreshFxpListing();
         }
      }
   }

   /**
    * Each command sent switches to the wait cursor and echoes the command text to the log.
    */
   public void commandSent(String command) {
      this.setCursor(new Cursor(3));
      this.showMessage(command + "\n");
   }

   /**
    * Sends a typed SITE command to the FXP server; a cancelled prompt sends nothing.
    */
   public void sendFxpSite() {
      if(this.fxpSession.isBusy()) {
         ;
      } else if(!this.fxpSession.isConnected()) {
         Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
      } else {
         String command = this.promptText(this.getOwnerFrame(), this.messages.getProperty("DIALOG.SITE.TITLE"), this.messages.getProperty("DIALOG.SITE.MESSAGE"), false, true);
         if(command == null) {
            ;
         } else {
            this.fxpSession.siteCommand(command);
         }
      }
   }

   /**
    * Returns without any message when fxpSession is busy or disconnected; a cancelled or empty
    * mode string changes nothing.
    */
   public void chmodFxpFiles() {
      if(!this.fxpSession.isBusy() && this.fxpSession.isConnected()) {
         Vector files = this.getFxpSelection();
         if(files == null) {
            return;
         }

         if(files.size() == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("DIALOG.ERROR.TITLE"), this.messages.getProperty("DIALOG.ERROR.SELECT"), true);
         } else {
            String mode = Dialogs.showInput(this.getOwnerFrame(), this.messages.getProperty("DIALOG.CHMOD.TITLE"), this.messages.getProperty("DIALOG.CHMOD.MESSAGE"), false, true);
            if(files.size() != 0 && mode != null && !mode.equals("")) {
               try {
                  // The whole resolved selection and the typed mode go to chmodInBackground, and
                  // any exception is only printed.
                  this.fxpSession.chmodInBackground(files, mode);
               } catch (Exception ex) {
                  ex.printStackTrace();
               }

            }
         }
      }
   }

   /**
    * Reads the stored FXP user and password, defaulting to empty strings. When connectFxp has
    * already transformed the fields, the new values are transformed too, because connectFxp will
    * not run the transform again; the host is not touched here.
    */
   public void loadFxpCredentials() {
      this.fxpUser = this.getSetting("USERFXP", "");
      this.fxpPassword = this.getSetting("PASSFXP", "");
      if(this.decrypted) {
         this.fxpUser = FtpAppletBase.transformWithKey(this.fxpUser, this.cryptoKey);
         this.fxpPassword = FtpAppletBase.transformWithKey(this.fxpPassword, this.cryptoKey);
      }
   }

   /**
    * Resets the FXP side to its disconnected state: the connect button goes back to CONNECTFXP,
    * the session is cleared, the remote directory is emptied unless lockInitialDir is set, and the
    * label, path field and pane are emptied.
    */
   public void disconnectFxp() {
      if(this.session.getPlatform() != 2 && this.session.getPlatform() != 3) {
         ;
      }

      System.out.println("DisconnectedFXP");
      this.setCursor(new Cursor(0));
      this.connectFxpButton.setLabel(this.messages.getProperty("BUTTON.CONNECT"));
      this.connectFxpButton.setActionCommand("CONNECTFXP");
      this.fxpSession.clearSession();
      if(!this.lockInitialDir) {
         this.fxpSession.setRemoteDir("");
      }

      this.hostLabel.setText(this.messages.getProperty("LABEL.NOHOST"));
      this.fxpPathField.setText("");
      this.fxpBrowser.setItems(new Vector());
      // connected is shared with the main side, so an FXP disconnect also sets it false.
      this.connected = false;
      this.showMessage(this.messages.getProperty("MESSAGE.DISCONNECTED") + "\n");
   }

   /**
    * Resets the main side the same way and also puts back the secure and status icons and the
    * status label, which are shared with the FXP side.
    */
   public void disconnect() {
      if(this.session.getPlatform() != 2 && this.session.getPlatform() != 3) {
         ;
      }

      System.out.println("Disconnected");
      this.secureIcon.setImage(this.loadImage("/images/nonsecure.gif"));
      this.secureIcon.repaint();
      this.statusIcon.setImage(this.loadImage("/images/disconnected.gif"));
      this.statusIcon.repaint();
      this.remoteSizeLabel.setText("");
      this.statusLabel.setText(this.messages.getProperty("MESSAGE.DISCONNECTED"));
      this.setCursor(new Cursor(0));
      this.connectButton.setLabel(this.messages.getProperty("BUTTON.CONNECT"));
      this.connectButton.setActionCommand("CONNECT");
      this.session.clearSession();
      if(!this.lockInitialDir) {
         this.session.setRemoteDir("");
      }

      this.remoteLabel.setText(this.messages.getProperty("LABEL.NOHOST"));
      this.remotePathField.setText("");
      this.remoteTree.setItems(new Vector());
      this.connected = false;
      this.showMessage(this.messages.getProperty("MESSAGE.DISCONNECTED") + "\n");
   }

   /**
    * Observer callback for connection tasks and transfers from both sides; the checks are separate
    * ifs, and updateButtons runs at the end of every notification.
    */
   public void update(Observable o, Object arg) {
      if(o == this.fxpConnection) {
         if(!this.fxpConnection.isFailed()) {
            // The secure icon is set for protocol 1 with an https URL, or for protocols 3 and 4;
            // the status icon and label are shared with the main connection.
            if(this.fxpSession.getProtocol() == 1 && this.fxpSession.getUrl().startsWith("https")) {
               this.secureIcon.setImage(this.loadImage("/images/secure.gif"));
               this.secureIcon.repaint();
            }

            if(this.fxpSession.getProtocol() == 4 || this.fxpSession.getProtocol() == 3) {
               this.secureIcon.setImage(this.loadImage("/images/secure.gif"));
               this.secureIcon.repaint();
            }

            this.statusIcon.setImage(this.loadImage("/images/connected.gif"));
            this.statusIcon.repaint();
            this.statusLabel.setText(this.messages.getProperty("MESSAGE.CONNECTED"));
            // The FXP connect button switches to DISCONNECTFXP, so its next click reaches
            // disconnectFxp through handleAction.
            this.connectFxpButton.setLabel(this.messages.getProperty("BUTTON.DISCONNECT"));
            this.connectFxpButton.setActionCommand("DISCONNECTFXP");
            if(this.fxpSession.getConnectionState() == 2) {
               ((FileListPanel)this.fxpBrowser).setUnixMode(false);
            }
         } else if(this.fxpAutoConnect && this.fxpReconnect && this.fxpConnection.isFailed()) {
            this.loadFxpCredentials();
            if(!this.fxpPassword.equals("")) {
               this.fxpAutoConnect = false;
            }

            this.connectFxp();
         }
      } else if(o == this.fxpSettings) {
         this.hideBusy();
         if(this.transferTask.wasCancelled()) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("MESSAGE.CANCELLED"), this.messages.getProperty("MESSAGE.TRANSFERCANCELLED"), false);
         }
      }

      if(o == this.connectionTask) {
         if(!this.connectionTask.isFailed()) {
            if(this.session.getProtocol() == 1 && this.session.getUrl().startsWith("https")) {
               this.secureIcon.setImage(this.loadImage("/images/secure.gif"));
               this.secureIcon.repaint();
            }

            if(this.session.getProtocol() == 4 || this.session.getProtocol() == 3) {
               this.secureIcon.setImage(this.loadImage("/images/secure.gif"));
               this.secureIcon.repaint();
            }

            this.statusIcon.setImage(this.loadImage("/images/connected.gif"));
            this.statusIcon.repaint();
            this.statusLabel.setText(this.messages.getProperty("MESSAGE.CONNECTED"));
            this.connectButton.setLabel(this.messages.getProperty("BUTTON.DISCONNECT"));
            this.connectButton.setActionCommand("DISCONNECT");
            if(this.session.getConnectionState() == 2) {
               ((FileListPanel)this.remoteTree).setUnixMode(false);
            }

            // After a successful main connection the remote pane can be fully selected, and a
            // requested upload or download runs only when exactly one of the two was requested and
            // the run is licensed.
            if(this.selectAllRemote) {
               this.remoteTree.selectAllFiles();
            }

            if(this.uploadRequested && !this.downloadRequested && this.licensed) {
               this.uploadSelected();
            }

            if(this.downloadRequested && !this.uploadRequested && this.licensed) {
               this.downloadSelected();
            }
         } else if(this.autoConnect && this.reconnectAllowed && this.connectionTask.isFailed()) {
            this.loadCredentials();
            if(!this.password.equals("")) {
               this.autoConnect = false;
            }

            this.connectToServer();
         }
      } else if(o == this.transferTask) {
         this.hideBusy();
         if(this.transferTask.wasCancelled()) {
            Dialogs.showOkCancel(this.getOwnerFrame(), this.messages.getProperty("MESSAGE.CANCELLED"), this.messages.getProperty("MESSAGE.TRANSFERCANCELLED"), false);
         }
      }

      if(o == this.fxpTransfer) {
         System.out.println("******here");
         // The busy indicator follows the FXP transfer's active state; when it reports finished or
         // running, both listings are reread and the indicator is hidden.
         if(this.fxpTransfer.isActive()) {
            this.showBusy(this.fxpTransfer, "Performing FXP transfer");
         } else if(!this.fxpTransfer.isActive()) {
            this.hideBusy();
         }

         if(this.fxpTransfer.isFinished() || this.fxpTransfer.isRunning()) {
            this.refreshRemoteListing();
            this.refreshFxpListing();
            this.hideBusy();
         }
      }

      this.updateButtons();
   }
}
