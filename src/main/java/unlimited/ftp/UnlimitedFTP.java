/*
 * Runs a two-pane file transfer applet. Settings become fields and session options, buildPanels
 * lays out local and remote views with their button bars, and the listener methods turn mouse,
 * key, item and action events into calls on the shared session, followed by view refreshes.
 * initSession loads parameters, settings, credentials, the loadProSettings options and the custom
 * button entries, all of which buildPanels and start read afterwards. start sets up the local and
 * remote directories and may launch an automatic transfer or connection. localListing,
 * remoteListing, pendingCommands and history carry "caption|url[|target]" entries from
 * loadCustomOptions to createTrees, createCustomButtons and actionPerformed, which match them by
 * caption.
 */
package unlimited.ftp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import unlimited.ui.AboutDialog;
import unlimited.ui.Dialogs;
import unlimited.filelist.FileList;
import unlimited.filelist.FileListPanel;
import unlimited.ui.ImageCanvas;
import unlimited.filelist.ScrollContainer;
import unlimited.ui.WrapLabel;
import unlimited.ui.WrapLayout;
import unlimited.model.SizeFormatter;

/**
 * Listens to its own buttons, trees, fields and icons: buildPanels and createTrees register this
 * instance as mouse, motion, key, item and action listener, so each handler tells components apart
 * by comparing the event source or its action command.
 */
public class UnlimitedFTP extends UnlimitedFTPLite implements MouseMotionListener, MouseListener, KeyListener {

    /**
     * Drive selector built in buildPanels from session.listDrives(). Items are added and the
     * control is placed only on Windows or Mac OS, yet the object always exists, so start,
     * refreshLocalView and the handlers can call select on it; updateDriveList keeps its items in
     * step with the volumes present.
     */
    Choice driveChoice;

    /** The log area's popup menu, replaced at each right-click */
    PopupMenu logMenu = null;

    /**
     * Host names from the comma separated "hostsAllowed" setting, each trimmed; an empty setting
     * leaves the vector empty. initSession passes it to session.setHostsAllowed.
     */
    Vector allowedHosts = new Vector();

    /**
     * Used in fullVersion, built in initSession, and in the about dialog's title.
     */
    String productName = "UnlimitedFTP Pro";
    /**
     * Appended to the version string unless it still starts with '#'
     */
    String timestampMarker = "#datetimestamp#";

    // options read by loadProSettings
    boolean incremental;
    /**
     * Set from "incdatetime" and passed to session.setIncDateTime in start, together with
     * incremental.
     */
    boolean incDateTime;
    /**
     * Whole number from "timezonecomp"; a value Integer.parseInt rejects, such as "2.5", falls
     * back to 0. start hands it to session.setTimezoneComp.
     */
    int timezoneComp;
    /**
     * Set only when "lockinitialdir" is exactly "true". start passes it to session.setLockedDir,
     * and disconnect keeps the remote directory instead of emptying it while it is set.
     */
    boolean lockInitialDir;
    /**
     * Together with downloadEnabled or uploadEnabled, decides whether activating a plain file in a
     * tree starts a transfer; entries ending in a separator are opened as directories instead.
     */
    boolean doubleClickTransfer;
    /** "selectalllocal": the local files are selected at start */
    boolean selectAllLocal;
    /**
     * True only when enableResume is "auto"; see the three-way choice near the end of
     * loadProSettings.
     */
    boolean resumeAuto;
    /**
     * Set to true only when enableResume is "false"; no other branch assigns it.
     */
    boolean resumeDisabled;
    /**
     * From "showStatusBar"; when true, buildPanels adds buildStatusBar() after the main button
     * bar.
     */
    boolean statusBarOption;
    /**
     * From "showCustomButtons"; when true, buildPanels puts the panel from createCustomButtons(0)
     * first in the button area.
     */
    boolean customButtonsOption;
    /**
     * Set in start just before an AutoTransferThread is launched for autoupload or autodownload.
     */
    boolean autoTransferActive;
    /**
     * Passed to session.setCacheEnabled in start.
     */
    boolean cacheEnabled;
    /**
     * Handed to the session by initSession through setCharset; proxyConfig below goes through
     * setProxyConfig.
     */
    String charset = null;
    Object proxyConfig = null;
    /**
     * Remote "up one level" icon, created in buildPanels only when remoteLabelVisible is true.
     * mousePressed calls session.goUp for it, and mouseEntered and mouseExited switch the hand
     * cursor; while it is null, source comparisons against it simply fail.
     */
    ImageCanvas remoteUpIcon;

    /**
     * Loads settings from user preferences
     *
     */
    public void loadProSettings() {
        // Settings are read in a fixed order and most of them only assign fields, which
        // initSession, buildPanels and start use later, so this must run before those. new
        // Boolean(String) is true only for "true" in any letter case, so "yes" or "1" mean false.
        session.setPreserveModTime(new Boolean(getSetting("PreserveModificationTime", "false")).booleanValue());
        // new Integer parses the text. A non-numeric "bufsizeput" or "bufsizeget" throws
        // NumberFormatException out of this method, since only "timezonecomp" below is guarded.
        session.setPutBufferSize(new Integer(getSetting("bufsizeput", "512")));
        session.setBufferSize(new Integer(getSetting("bufsizeget", "256")).intValue());
        // equals is case sensitive, so "TRUE" leaves credentials unencrypted, unlike the
        // equalsIgnoreCase checks used for most flags.
        if (getSetting("encrypt", "false").equals("true")) {
            credsEncrypted = true;
        } else {
            credsEncrypted = false;
        }
        // Key for the encrypted credentials; defaults to the empty string.
        cryptoKey = getSetting("ek", "");
        // The classic flat list is used only when the setting is true and the applet is neither
        // restricted nor sandboxed. createTrees then builds FileList components, and mouseDragged
        // ignores drags.
        if (getSetting("CLASSICFILELIST", "false").equalsIgnoreCase("true") && !this.isRestricted() && !isSandboxed()) {
            classicFileList = true;
        } else {
            classicFileList = false;
        }

        // 1 stands for the "remote" setting and 0 for any other value; applySyncPriority passes it
        // to session.syncInBackground.
        if (getSetting("syncpriority", "local").equalsIgnoreCase("remote")) {
            syncPriority = 1;
        } else {
            syncPriority = 0;
        }
        if (getSetting("incremental", "false").equalsIgnoreCase("true")) {
            incremental = true;
        } else {
            incremental = false;
        }
        if (getSetting("incdatetime", "false").equalsIgnoreCase("true")) {
            incDateTime = true;
        } else {
            incDateTime = false;
        }
        // Example: "-5" gives -5; an empty or non-numeric string raises an exception that is
        // caught below, leaving 0.
        try {
            timezoneComp = Integer.parseInt(getSetting("timezonecomp", "0"));
        } catch (Exception e) {
            timezoneComp = 0;
        }

        // The key is spelled "strechButtons". Only the value "false" switches the side button bars
        // from one-column grids to WrapLayout in buildPanels.
        if (getSetting("strechButtons", "true").equalsIgnoreCase("false")) {
            useGridLayout = false;
        } else {
            useGridLayout = true;
        }

        // Controls the header panel from buildStatusPanel, and whether itemStateChanged fills the
        // size labels for the selected file.
        if (getSetting("showFileInfoBar", "false").equalsIgnoreCase("true")) {
            showHeaderPanel = true;
        } else {
            showHeaderPanel = false;
        }

        // Kept as raw strings. buildPanels reads "true", "false" or a comma list of 1/0 flags, one
        // per button, and showLog must equal "true" exactly for the log area to appear.
        localButtonOptions = getSetting("localoptions", "true");
        remoteButtonOptions = getSetting("remoteoptions", "true");
        showLog = getSetting("DISPLAY", "true");

        // Exact "true" comparison. The flag decides whether actionPerformed reconnects a dropped
        // session without asking, and whether mousePressed offers a reconnect at all.
        if (getSetting("autoreconnect", "true").equals("true")) {
            reconnectAllowed = true;
        } else {
            reconnectAllowed = false;
        }

        if (getSetting("lockinitialdir", "false").equals("true")) {
            lockInitialDir = true;
        } else {
            lockInitialDir = false;
        }

        // Each show*Button flag decides whether buildButtonBar places the button or an empty Label
        // in its slot; hiding put or get also turns off upload or download there.
        if (getSetting("showHelpButton", "true").equalsIgnoreCase("true")) {
            helpButtonVisible = true;
        } else {
            helpButtonVisible = false;
        }

        if (getSetting("showPutButton", "true").equalsIgnoreCase("true")) {
            putButtonVisible = true;
        } else {
            putButtonVisible = false;
        }

        if (getSetting("showGetButton", "true").equalsIgnoreCase("true")) {
            getButtonVisible = true;
        } else {
            getButtonVisible = false;
        }

        if (getSetting("showConnectButton", "true").equalsIgnoreCase("true")) {
            connectButtonVisible = true;
        } else {
            connectButtonVisible = false;
        }

        if (getSetting("showDisconnectButton", "true").equalsIgnoreCase("true")) {
            disconnectButtonVisible = true;
        } else {
            disconnectButtonVisible = false;
        }

        if (getSetting("showSyncButton", "true").equalsIgnoreCase("true")) {
            syncButtonVisible = true;
        } else {
            syncButtonVisible = false;
        }

        // the about button can only be hidden when licensed
        if ((getSetting("showAboutButton", "true").equalsIgnoreCase("true")) || !licensed) {
            aboutButtonVisible = true;
        } else {
            aboutButtonVisible = false;
        }

        // showLocalLabel and showRemoteLabel decide whether buildPanels adds each whole pane, its
        // address bar and its label. Both must be true for bothListsVisible to allow drag and
        // drop.
        if (getSetting("showLocalList", "true").equalsIgnoreCase("true")) {
            showLocalLabel = true;
        } else {
            showLocalLabel = false;
        }

        if (getSetting("showRemoteList", "true").equalsIgnoreCase("true")) {
            showRemoteLabel = true;
        } else {
            showRemoteLabel = false;
        }

        if (getSetting("doubleClickTransfer", "true").equalsIgnoreCase("true")) {
            doubleClickTransfer = true;
        } else {
            doubleClickTransfer = false;
        }

        // When set, start selects every local file right after the first local refresh.
        if (getSetting("selectalllocal", "false").equalsIgnoreCase("true")) {
            selectAllLocal = true;
        } else {
            selectAllLocal = false;
        }

        String selectAll = getSetting("selectallremote", "false");
        // The raw value is echoed to standard output each time settings load.
        System.out.println("select all " + selectAll);
        if (selectAll.equalsIgnoreCase("true")) {
            selectAllRemote = true;
        } else {
            selectAllRemote = false;
        }

        // Either flag makes start launch an AutoTransferThread after the local view is refreshed.
        if (getSetting("autoupload", "false").equalsIgnoreCase("true")) {
            uploadRequested = true;
        } else {
            uploadRequested = false;
        }

        if (getSetting("autodownload", "false").equalsIgnoreCase("true")) {
            downloadRequested = true;
        } else {
            downloadRequested = false;
        }

        // Passed straight to the session rather than kept in a field.
        if (getSetting("autoallo", "false").equalsIgnoreCase("true")) {
            session.setAutoAllOverwrite(true);
        } else {
            session.setAutoAllOverwrite(false);
        }

        if (getSetting("confirmOverwrite", "true").equalsIgnoreCase("true")) {
            confirmOverwrite = true;
        } else {
            confirmOverwrite = false;
        }
        // remoteheader is stored as given; createdirectoryonconnect is both kept in a field and
        // handed to the session.
        remoteHeader = getSetting("remoteheader", "");
        createDirOnConnect = getSetting("createdirectoryonconnect", "");
        session.setCreateDirOnConnect(createDirOnConnect);

        if (getSetting("enablerightclick", "true").equalsIgnoreCase("true")) {
            rightClickEnabled = true;
        } else {
            rightClickEnabled = false;
        }

        if (getSetting("showsizeanddate", "false").equalsIgnoreCase("true")) {
            showSizeAndDate = true;
        } else {
            showSizeAndDate = false;
        }

        // Each of these values is true only for "true" in any letter case.
        sizeInKb = new Boolean(getSetting("showSizeInKB", "true"));
        statusBarOption = new Boolean(getSetting("showStatusBar", "false"));
        customButtonsOption = new Boolean(getSetting("showCustomButtons", "false"));
        confirmTransfers = new Boolean(getSetting("confirmTransfer", "false"));
        session.setDeleteOnCancel(new Boolean(getSetting("deleteoncancel", "false")));
        localLabelVisible = new Boolean(getSetting("showlocaladdressbar", "true"));
        remoteLabelVisible = new Boolean(getSetting("showremoteaddressbar", "true"));
        doubleClickTransfersEnabled = new Boolean(getSetting("enabledoubleclicktransfers", "true"));

        // Also passed to FileListPanel.setKeyDeleteEnabled in createTrees, and it gates every key
        // handled by keyPressed.
        if (getSetting("enablekeyboardshortcuts", "true").equalsIgnoreCase("true")) {
            keyboardShortcutsEnabled = true;
        } else {
            keyboardShortcutsEnabled = false;
        }

        // Three outcomes: "auto" sets resumeAuto; "false" clears resumeAuto and sets
        // resumeDisabled; anything else, "true" included, clears resumeAuto and leaves
        // resumeDisabled as it was.
        String resume = getSetting("enableResume", "true");
        if (resume.equalsIgnoreCase("auto")) { // auto resume
            resumeAuto = true;
        } else if (resume.equalsIgnoreCase("false")) { // no resume at all
            resumeAuto = false;
            resumeDisabled = true;
        } else {
            resumeAuto = false;
        }

        // HTTP resume is a separate flag, given straight to the session.
        session.setHttpResume(new Boolean(this.getSetting("enableHTTPResume", "true")));

        // StringTokenizer skips empty tokens, so "zip,,exe " yields "zip" and "exe" after
        // trimming. Tokens are appended to a vector that is not cleared first, so a second call
        // adds them again.
        String ext = getSetting("extensions", "");
        StringTokenizer strtok = new StringTokenizer(ext, ",");
        while (strtok.hasMoreElements()) {
            extensions.addElement(strtok.nextToken().trim());
        }


        // Default text-mode extensions when "asciiExtensions" gives no value; the vector goes to
        // session.setAsciiExtensions in initSession.
        String asciiext = getSetting("asciiExtensions", "txt,html,htm,java,js,css,xml,wml,bas,pl,sh,hdml");
        StringTokenizer strtoklocal = new StringTokenizer(asciiext, ",");
        while (strtoklocal.hasMoreElements()) {
            this.asciiExtensions.addElement(strtoklocal.nextToken().trim());
        }


        // Same tokenizing as the extension lists: "a.com, b.org" gives two trimmed host entries.
        String allowed = this.getSetting("hostsAllowed", "");
        StringTokenizer strtokhosts = new StringTokenizer(allowed, ",");
        while (strtokhosts.hasMoreElements()) {
            this.allowedHosts.addElement(strtokhosts.nextToken().trim());
        }

    }

    /**
     * Create Panel for Button Bar
     *
     * @return   Panel
     */
    public Panel buildButtonBar() {
        // One row of seven equal cells: help, connect, put, sync, get, disconnect, about. A hidden
        // button is replaced by an empty Label so the others keep their positions.
        Panel buttonBar = new Panel();
        buttonBar.setLayout(new GridLayout(1, 7, 2, 2));
        if (!autoConnect) {
            if (helpButtonVisible) {
                buttonBar.add(helpButton);
            } else {
                buttonBar.add(new Label());
            }
            if (connectButtonVisible) {
                buttonBar.add(connectButton);
            } else {
                buttonBar.add(new Label());
            }
            if (putButtonVisible) {
                buttonBar.add(this.putButton);
            } else {
                buttonBar.add(new Label());
                // Hiding put also disables upload. buildPanels calls this before it sets tree
                // focusability, so the local tree becomes unfocusable and double-click uploads
                // stop.
                uploadEnabled = false;
            }
            if (syncButtonVisible) {
                buttonBar.add(this.syncButton);
            } else {
                buttonBar.add(new Label());
            }
            if (getButtonVisible) {
                buttonBar.add(this.getButton);
            } else {
                buttonBar.add(new Label());
                downloadEnabled = false;
            }
            if (disconnectButtonVisible) {
                buttonBar.add(this.disconnectButton);
            } else {
                buttonBar.add(new Label());
            }
            if (aboutButtonVisible) {
                buttonBar.add(this.aboutButton);
            } else {
                buttonBar.add(new Label());
            }
        } else {
            // With autoConnect, the connect and disconnect slots are always empty Labels, so the
            // bar offers no way to start or end a session.
            if (helpButtonVisible) {
                buttonBar.add(helpButton);
            } else {
                buttonBar.add(new Label());
            }
            buttonBar.add(new Label());
            if (putButtonVisible) {
                buttonBar.add(this.putButton);
            } else {
                buttonBar.add(new Label());
                uploadEnabled = false;
            }
            if (syncButtonVisible) {
                buttonBar.add(this.syncButton);
            } else {
                buttonBar.add(new Label());
            }
            if (getButtonVisible) {
                buttonBar.add(this.getButton);
            } else {
                buttonBar.add(new Label());
                downloadEnabled = false;
            }
            buttonBar.add(new Label());
            if (aboutButtonVisible) {
                buttonBar.add(this.aboutButton);
            } else {
                buttonBar.add(new Label());
            }
        }
        return buttonBar;
    }

    /**
     * Build GUI Panels
     *
     * @return   the root panel
     */
    public Panel buildPanels() {
        if ((session.getPlatform() != 2) && (session.getPlatform() != 3)) {

        }
        // A fresh vector for each build; the loop further down styles and wires every Button it
        // holds after createButtons.
        buttons = new Vector();

        localPathField = new TextField(12);
        localPathField.setBackground(Color.white);
        localPathField.addActionListener(this);

        // Four rows by 95 columns, vertical scrollbar only, read-only. Its mouse listener drives
        // the right-click popup in mousePressed.
        logArea = new TextArea("", 4, 95, TextArea.SCROLLBARS_VERTICAL_ONLY);
        logArea.setEditable(false);
        logArea.setBackground(Color.white);
        logArea.setFont(new Font("Courier", Font.PLAIN, 11));
        logArea.addMouseListener(this);

        // The size labels are filled by itemStateChanged when the header panel is on; the two
        // header labels take the configured header colours.
        localSizeLabel = new Label("", Label.CENTER);
        remoteSizeLabel = new Label("", Label.CENTER);
        localPathLabel = new Label(messages.getProperty("LABEL.LOCALFILESYSTEM"), Label.CENTER);
        remoteLabel = new Label(messages.getProperty("LABEL.NOHOST"), Label.CENTER);
        localPathLabel.setForeground(headerText);
        remoteLabel.setForeground(headerText);
        localPathLabel.setBackground(headerBackground);
        remoteLabel.setBackground(headerBackground);

        localPathLabel.setFont(new Font("helvetica", Font.BOLD, 12));
        remoteLabel.setFont(new Font("helvetica", Font.BOLD, 12));

        remotePathField = new TextField(12);
        remotePathField.setBackground(Color.white);
        remotePathField.addActionListener(this);

        // Both fields also send actions to actionPerformed, which changes directory on Enter and
        // restores the old path when the change fails.
        localPathField.addMouseListener(this);
        remotePathField.addMouseListener(this);

        // Must come before the layout code, because it creates localTree, remoteTree, localPanel
        // and remotePanel, which are used below.
        createTrees();
        createButtons();
        Panel rootPanel = new Panel(new BorderLayout(5, 5));

        Container centerPanel = new Panel(new BorderLayout());
        Container viewPaneDeck = new Panel(new GridLayout(1, 2, 5, 5));

        Container centerViewPanel = new Panel(new GridLayout(1, 2, 5, 5));

        Container localPanelGroup = new Panel(new BorderLayout(5, 5));

        Container localButtonBar;
        // Seven rows hold the seven local buttons, and the remote grid below has eight for the
        // extra site button. Either grid is rebuilt with a counted number of rows when a flag list
        // is given.
        if (useGridLayout) {
            localButtonBar = new Panel(new GridLayout(7, 1, 5, 5));
        } else {
            localButtonBar = new Panel(new WrapLayout(5));
        }

        Container remotePanelGroup = new Panel(new BorderLayout(5, 5));

        Container remoteButtonBar;

        if (useGridLayout) {
            remoteButtonBar = new Panel(new GridLayout(8, 1, 5, 5));
        } else {
            remoteButtonBar = new Panel(new WrapLayout(5));
        }
        Container localAddressPanel = new Panel(new BorderLayout(2, 2));
        Container remoteAddressPanel = new Panel(new BorderLayout(2, 2));

        // buttons - local
        String[] drWiz = session.listDrives();
        // Drives are listed in every case, but the choice is filled and placed only on Windows or
        // Mac OS; elsewhere it stays empty and outside the layout.
        driveChoice = new Choice();
        driveChoice.setBackground(drivesBackground);
        driveChoice.setForeground(drivesText);

        if (session.isWindows() || session.isMacOs()) {
            for (int i = 0; i < drWiz.length; i++) {
                driveChoice.add(drWiz[i]);
            }

            // Selects the item equal to the path text, if there is one; start and refreshLocalView
            // later select the session's current drive.
            driveChoice.select(localPathField.getText());
            driveChoice.addItemListener(this);
            driveChoice.addMouseListener(this);
            if (localLabelVisible) {
                localAddressPanel.add(driveChoice, BorderLayout.WEST);
            }
        }

        if (localLabelVisible) {
            // GridBag with horizontal fill and weightx 1.0 lets the path field stretch across the
            // address bar.
            GridBagConstraints hc = new GridBagConstraints();
            hc.fill = GridBagConstraints.HORIZONTAL;
            hc.weightx = 1.0;
            Container textPanel = new Panel(new GridBagLayout());
            textPanel.add(localPathField, hc);
            localAddressPanel.add(textPanel, BorderLayout.CENTER);

            // remoteIcon here is the local pane's up icon: mousePressed calls goLocalParent for
            // it.
            remoteIcon = new ImageCanvas(loadImage("/images/cdup.gif"));

            remoteIcon.addMouseListener(this);
            Container localPathIcon = new Panel(new FlowLayout(FlowLayout.CENTER));
            localPathIcon.add(remoteIcon);

            localAddressPanel.add(localPathIcon, BorderLayout.EAST);
        }

        if (remoteLabelVisible) {
            GridBagConstraints hc = new GridBagConstraints();
            hc.fill = GridBagConstraints.HORIZONTAL;
            hc.weightx = 1.0;
            Container textPanel = new Panel(new GridBagLayout());
            textPanel.add(remotePathField, hc);
            remoteAddressPanel.add(textPanel, BorderLayout.CENTER);

            remoteUpIcon = new ImageCanvas(loadImage("/images/cdup.gif"));

            remoteUpIcon.addMouseListener(this);
            Container remotePathIcon = new Panel(new FlowLayout(FlowLayout.CENTER));
            remotePathIcon.add(remoteUpIcon);

            remoteAddressPanel.add(remotePathIcon, BorderLayout.EAST);

        }

        // Clicking this icon while secureMode is 1 opens the certificate dialog in mousePressed.
        secureIcon.addMouseListener(this);

        // Every registered button gets the configured colours and this instance as action, mouse
        // and motion listener; mouseEntered and mouseExited use that for hover colours.
        for (int i = 0; i < buttons.size(); i++) {
            Button b = (Button) buttons.elementAt(i);

            // With custom colours the buttons take the parsed page background; otherwise they take
            // buttonBackground.
            if (session.usesCustomColors()) {
                b.setBackground(parseColor(background));
            } else {
                b.setBackground(buttonBackground);
            }

            b.setForeground(buttonText);
            b.addActionListener(this);
            b.addMouseListener(this);
            b.addMouseMotionListener(this);
        }

        // labels
        Container labelPanel = new Panel(new GridLayout(1, 2));
        // The label row has two cells. A pane whose address bar is hidden gets an empty Label, so
        // the other label keeps its side.
        if (showLocalLabel) {
            if (localLabelVisible) {
                labelPanel.add(localPathLabel);
            } else {
                labelPanel.add(new Label());
            }
        }

        if (showRemoteLabel) {
            if (remoteLabelVisible) {
                labelPanel.add(remoteLabel);
            } else {
                labelPanel.add(new Label());
            }
        }

        // Log Panel
        Container centerSouthPanel = new Panel(new BorderLayout());
        // The banner appears only when licensed is false.
        if (!licensed) {
            centerSouthPanel.add(buildBanner(), BorderLayout.CENTER);
        }

        if (localLabelVisible || remoteLabelVisible) {
            centerSouthPanel.add(labelPanel, BorderLayout.SOUTH);
        }

        centerPanel.add(centerSouthPanel, BorderLayout.CENTER);

        // Address bars are added local first, so if the local pane is hidden, the remote bar takes
        // the left cell.
        if (showLocalLabel) {
            centerViewPanel.add(localAddressPanel);
        }

        if (showRemoteLabel) {
            centerViewPanel.add(remoteAddressPanel);
        }

        // Row count for a grid rebuilt from a flag list, reused for the remote bar.
        int remoteCount;
        // local panel buttons: "true", "false" or a comma separated list of 1/0 flags
        if ((localButtonOptions.equals("true")) || (localButtonOptions.equals("false"))) {
        } else {
            // Flags come in fixed order: delete, view, dir info, refresh, rename, change dir, make
            // dir. Example: "1,0,1,1,1,1,0" holds five "1" digits, so the grid gets five rows;
            // view and make dir are left out, and localOpenEnabled becomes false.
            try {
                if (useGridLayout) {
                    remoteCount = UnlimitedFTPLite.countOccurrences(localButtonOptions, "1");
                    localButtonBar = new Panel(new GridLayout(remoteCount, 1, 5, 5));
                }
                StringTokenizer st = new StringTokenizer(localButtonOptions, ",");
                String temp = st.nextToken();
                if (temp.equals("1")) {
                    localButtonBar.add(this.localDeleteButton);
                } else {
                    localDeleteEnabled = false;
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    localButtonBar.add(this.localViewButton);
                } else {
                    localOpenEnabled = false;
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    localButtonBar.add(this.localDirInfoButton);
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    localButtonBar.add(this.localRefreshButton);
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    localButtonBar.add(this.localRenameButton);
                } else {
                    localRenameEnabled = false;
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    localButtonBar.add(this.localChangeDirButton);
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    localButtonBar.add(this.localMakeDirButton);
                }

            } catch (Exception ex) {
                // Fewer than seven tokens make nextToken throw. The catch falls back to "true",
                // which adds the full set below, while flags cleared by earlier tokens stay
                // cleared.
                localButtonOptions = "true";
            }
        }

        // "true" adds all seven buttons in the same order as the flag positions.
        if (localButtonOptions.equals("true")) {
            localButtonBar.add(this.localDeleteButton);
            localButtonBar.add(this.localViewButton);
            localButtonBar.add(this.localDirInfoButton);
            localButtonBar.add(this.localRefreshButton);
            localButtonBar.add(this.localRenameButton);
            localButtonBar.add(this.localChangeDirButton);
            localButtonBar.add(this.localMakeDirButton);
        } else {
            localDeleteEnabled = false;
            localRenameEnabled = false;
            localOpenEnabled = false;
        }

        // Classic mode places the FileList directly; otherwise localPanel holds the scroll
        // container made in createTrees.
        if (classicFileList) {
            localPanelGroup.add((Component) localTree, BorderLayout.CENTER);
        } else {
            localPanelGroup.add(localPanel, BorderLayout.CENTER);
        }

        // The bar is left out only for "false". Local buttons sit to the west and remote ones to
        // the east, on the outer edges.
        if (!localButtonOptions.equals("false")) {
            localPanelGroup.add(localButtonBar, BorderLayout.WEST);
        }

        // remote panel buttons: "true", "false" or a comma separated list of 1/0 flags
        if ((remoteButtonOptions.equals("true")) || (remoteButtonOptions.equals("false"))) {
        } else {
            // Same parsing as the local bar, but with eight flags; the last is the site button,
            // whose absence turns off chmod. Example: "1,1,1,1,1,1,1,0" adds seven buttons in a
            // seven-row grid.
            try {
                if (useGridLayout) {
                    remoteCount = UnlimitedFTPLite.countOccurrences(remoteButtonOptions, "1");
                    remoteButtonBar = new Panel(new GridLayout(remoteCount, 1, 5, 5));
                }

                StringTokenizer st = new StringTokenizer(remoteButtonOptions, ",");
                String temp = st.nextToken();
                if (temp.equals("1")) {
                    remoteButtonBar.add(this.remoteDeleteButton);
                } else {
                    remoteDeleteEnabled = false;
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    remoteButtonBar.add(this.remoteViewButton);
                } else {
                    remoteOpenEnabled = false;
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    remoteButtonBar.add(this.remoteDirInfoButton);
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    remoteButtonBar.add(this.remoteRefreshButton);
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    remoteButtonBar.add(this.remoteRenameButton);
                } else {
                    remoteRenameEnabled = false;
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    remoteButtonBar.add(this.remoteChangeDirButton);
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    remoteButtonBar.add(this.remoteMakeDirButton);
                }
                temp = st.nextToken();
                if (temp.equals("1")) {
                    remoteButtonBar.add(this.siteButton);
                } else {
                    chmodEnabled = false;
                }

            } catch (Exception ex) {
                remoteButtonOptions = "true";
            }
        }

        if (remoteButtonOptions.equals("true")) {
            remoteButtonBar.add(this.remoteDeleteButton);
            remoteButtonBar.add(this.remoteViewButton);
            remoteButtonBar.add(this.remoteDirInfoButton);
            remoteButtonBar.add(this.remoteRefreshButton);
            remoteButtonBar.add(this.remoteRenameButton);
            remoteButtonBar.add(this.remoteChangeDirButton);
            remoteButtonBar.add(this.remoteMakeDirButton);
            remoteButtonBar.add(this.siteButton);
        } else if (remoteButtonOptions.equals("false")) {
            // Only the exact value "false" clears these four remote permissions; a parsed flag
            // list keeps whatever its own flags left.
            remoteDeleteEnabled = false;
            remoteRenameEnabled = false;
            chmodEnabled = false;
            remoteOpenEnabled = false;
        }

        if (classicFileList) {
            remotePanelGroup.add((Component) this.remoteTree, BorderLayout.CENTER);
        } else {
            remotePanelGroup.add(getRemotePanel(), BorderLayout.CENTER);
        }

        if (remoteButtonOptions.compareTo("false") != 0) {
            remotePanelGroup.add(remoteButtonBar, BorderLayout.EAST);
        }

        // A GridLayout with one row computes its columns from the component count, so a single
        // visible pane fills the full width.
        if (showLocalLabel) {
            viewPaneDeck.add(localPanelGroup);
        }

        if (showRemoteLabel) {
            viewPaneDeck.add(remotePanelGroup);
        }

        // Ascii Bin panel
        Panel asciiBinPanel = new Panel();
        // One CheckboxGroup makes the transfer-mode checkboxes act as exclusive radio buttons.
        transferTypeGroup = new CheckboxGroup();

        // On Mac OS without MacBinary the labels are TEXT and DATA and a MACBINARY choice is
        // added. Elsewhere they read ASCII and BINARY, and the MacBinary box exists but is never
        // shown.
        if (session.isMacOs() && !session.isMacBinary()) {
            asciiCheckbox = new Checkbox("TEXT", transferTypeGroup, false);
        } else {
            asciiCheckbox = new Checkbox("ASCII", transferTypeGroup, false);
        }
        asciiCheckbox.setForeground(ascBinText);
        if (session.isMacOs() && !session.isMacBinary()) {
            binaryCheckbox = new Checkbox("DATA", transferTypeGroup, true);
        } else {
            binaryCheckbox = new Checkbox("BINARY", transferTypeGroup, true);
        }
        binaryCheckbox.setForeground(ascBinText);
        macBinaryCheckbox = new Checkbox("MACBINARY", transferTypeGroup, false);
        macBinaryCheckbox.setForeground(ascBinText);
        asciiBinPanel.add(asciiCheckbox);
        asciiBinPanel.add(binaryCheckbox);
        if (session.isMacOs() && !session.isMacBinary()) {
            asciiBinPanel.add(macBinaryCheckbox);
        }

        asciiCheckbox.addMouseListener(this);
        binaryCheckbox.addMouseListener(this);

        // Mode 3 selects MacBinary only on platform 3; every other unmatched mode falls back to
        // binary.
        if (asciiBinMode == MODE_ASCII) {
            asciiCheckbox.setState(true);
        } else if (asciiBinMode == MODE_BINARY) {
            binaryCheckbox.setState(true);
        } else if ((asciiBinMode == 3) && (session.getPlatform() == 3)) {
            macBinaryCheckbox.setState(true);
        } else { // default is binary
            binaryCheckbox.setState(true);
        }

        // Starts with the disconnected image, which disconnect restores later.
        statusIcon = new ImageCanvas(loadImage("/images/disconnected.gif"));

        Panel buttonPanel = new Panel(new WrapLayout());

        // Custom Buttons
        if (customButtonsOption) {
            buttonPanel.add(this.createCustomButtons(0));
        }

        buttonPanel.add(buildButtonBar());
        if (statusBarOption) {
            buttonPanel.add(buildStatusBar());
        }

        // The permissions decided above are copied into the trees only now, after every button bar
        // is built. Focus follows the upload and download flags, which buildButtonBar may have
        // cleared.
        remoteTree.setChmodAllowed(chmodEnabled);
        remoteTree.setOpenAllowed(remoteOpenEnabled);
        remoteTree.setDeleteAllowed(remoteDeleteEnabled);
        remoteTree.setRenameAllowed(remoteRenameEnabled);
        remoteTree.setFocusable(downloadEnabled);

        localTree.setDeleteAllowed(localDeleteEnabled);
        localTree.setRenameAllowed(localRenameEnabled);
        localTree.setOpenAllowed(localOpenEnabled);
        localTree.setFocusable(uploadEnabled);

        // The selector is hidden only when the platform is not 3 and asciiBinMode equals 2;
        // otherwise showAscBin keeps its value.
        if ((session.getPlatform() == 3) || (asciiBinMode != 2)) {
        } else {
            showAscBin = false;
        }


        // radio button transfer mode selector panel
        Container asciiBinContainer = new Panel(new BorderLayout());
        if (showAscBin) {
            asciiBinContainer.add(asciiBinPanel, BorderLayout.SOUTH);
        }

        // Tools Header
        if (this.showHeaderPanel) {
            asciiBinContainer.add(buildStatusPanel(), BorderLayout.NORTH);
        }

        // Enclose View and Labels
        Panel viewPanel = new Panel(new BorderLayout());
        // View panel: address bars on top, the panes in the centre, and the transfer-mode selector
        // with the optional header at the bottom.
        viewPanel.add(centerViewPanel, BorderLayout.NORTH);
        viewPanel.add(viewPaneDeck, BorderLayout.CENTER);
        viewPanel.add(asciiBinContainer, BorderLayout.SOUTH);

        // Exact comparison with "true". Without the log, a one-cell GridLayout holds the button
        // panel, and the SOUTH constraint has no effect there.
        if (showLog.compareTo("true") == 0) {
            southPanel = new Panel(new BorderLayout());
            southPanel.add(logArea, BorderLayout.CENTER);
            southPanel.add(buttonPanel, BorderLayout.SOUTH);
        } else {
            southPanel = new Panel(new GridLayout(1, 1));
            southPanel.add(buttonPanel, BorderLayout.SOUTH);
        }

        rootPanel.add(centerPanel, BorderLayout.NORTH);
        rootPanel.add(viewPanel, BorderLayout.CENTER);
        rootPanel.add(southPanel, BorderLayout.SOUTH);

        // The applet gets a BorderLayout here, but the root panel is only returned, not added.
        this.setLayout(new BorderLayout());
        rootPanel.setBackground(parseColor(background));

        return rootPanel;
    }

    /**
     * The information associated with starting the applet.
     *
     */
    public void start() {
        // The startup sequence runs only when ready is set. Otherwise, if the user did not accept
        // the applet, it redirects to rejectUrl in the same frame or shows an error.
        if (ready) {
            if ((session.getPlatform() != 2) && (session.getPlatform() != 3)) {

            }
            // Secure mode and host go to the session first; auto transfer is on only when sizes
            // and dates are not shown.
            session.setSecure(secureMode);
            session.setHost(serverHost);
            session.setAutoTransfer(!this.showSizeAndDate);
            session.setCacheEnabled(cacheEnabled);

            // inform user
            System.out.println("Starting " + fullVersion + " on " + session.getSystemInfo());
            // The same version and Java details go to standard output and, through showMessage, to
            // the log area.
            System.out.println("Executing with " + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));
            showMessage(fullVersion + "\n");
            showMessage(session.getSystemInfo() + "\n" + System.getProperty("java.vendor") + " -- Java(tm) " + System.getProperty("java.version"));

            // The build number is shown only on platform 1, and the MRJ version only on platform
            // 3.
            if (session.getPlatform() == 1) {
                showMessage(" build " + getBuildNumber());
            }

            if (session.getPlatform() == 3) {
                showMessage(" MRJ " + System.getProperty("mrj.version"));
            }
            showMessage("\n");

            // Without a site name and kind, the log says the applet runs on the local file system.
            if (siteName.equals("") && siteKind.equals("")) {
                showMessage("Running on local file system. ");
            } else {
                showMessage(siteName + "(" + siteKind + ") ");
            }

            if (!licensed) {
                showMessage("Un-Licensed.  Non-Commercial use only.\n");
            } else if (licensed) {
                showMessage("Licensed.\n");
            }

            // The configured remote directory reaches the session before connectToServer is called
            // further down.
            session.setRemoteDir(this.remoteDir);

            // Each path element of the starting local directory goes to session.addPath, after
            // keyword directories are mapped through getSpecialDir. A two-character element ending
            // in ':' is a drive, so "C:\Users\me" adds "C:*", "c:*", "Users" and "me" and
            // refreshes the drive list without a prompt. The remote directory's elements follow.
            if (session.shouldListRoots()) {
                String t = "";
                if (this.localDir.equals("HOME")) {
                    t = session.getSpecialDir(1);
                } else if (this.localDir.equals("DESKTOP")) {
                    t = session.getSpecialDir(0);
                } else if (this.localDir.equals("ROOT")) {
                    t = session.getSpecialDir(2);
                } else {
                    t = this.localDir;
                }
                StringTokenizer st = new StringTokenizer(t, "/\\");
                while (st.hasMoreElements()) {

                    t = st.nextElement().toString();
                    if ((t.length() == 2) && t.endsWith(":")) {
                        t += "*";
                        session.addPath(t.toUpperCase());
                        session.addPath(t.toLowerCase());
                        updateDriveList(false);
                    } else {
                        session.addPath(t);
                    }
                }

                // add remainder of path
                st = new StringTokenizer(this.remoteDir, "/\\");
                while (st.hasMoreElements()) {
                    session.addPath(st.nextElement().toString());
                }
            }
            int count = 1;
            // Keywords map to special-directory codes: HOME 1, DESKTOP 0, ROOT 2, MYDOCS 3, the
            // same codes actionPerformed uses. Any other non-empty value is a path, and an empty
            // one keeps the session's current directory.
            if (this.localDir.equals("HOME")) {
                session.setSpecialDir(1);
            } else if (this.localDir.equals("DESKTOP")) {
                session.setSpecialDir(0);
            } else if (this.localDir.equals("ROOT")) {
                session.setSpecialDir(2);
            } else if (this.localDir.equals("MYDOCS")) {
                session.setSpecialDir(3);
            } else if (!this.localDir.equals("")) {
                session.changeLocalDirectory(localDir);
            }

            // A backslash separator marks Windows, where the drive choice follows the current
            // drive.
            if (session.getLocalSeparator().equals("\\")) {
                driveChoice.select(session.getCurrentDrive());
            }

            // Options read by loadProSettings are given to the session only after its directories
            // are set.
            session.setLockedDir(lockInitialDir);
            session.setIncremental(incremental);
            session.setIncDateTime(incDateTime);
            session.setTimezoneComp(timezoneComp);
            session.setAutoReconnect(reconnectAllowed);

            // The path field and listing are filled before auto transfer and select-all, which
            // need a populated local view.
            localPathField.setText(session.getLocalPath());
            refreshLocalView();
            if ((uploadRequested || downloadRequested)) {
                autoTransferActive = true;
                new AutoTransferThread(this).start();
            }

            if (selectAllLocal) {
                localTree.selectAllFiles();
            }

            // Button states are refreshed before the optional automatic connect.
            updateButtons();

            if (this.autoConnect) {
                connectToServer();
            }

            repaint();
            // Restores the normal cursor once startup finishes.
            this.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        } else if (!appAccepted) {

            if (!rejectUrl.equals("")) {
                openUrl(rejectUrl, "_self");
            } else {
                showError("Error", "Signed applet rejected by user.");
            }
        }

    }

    boolean isLiteBuild() {
        // True when the "FTP" feature is present. initSession stores this in licensed, which
        // controls the banner, whether the about button may be hidden, and the licence line in the
        // log.
        return (hasFeature("FTP"));
    }

    /**
     * Initialises the session and loads settings, messages and custom options
     *
     */
    public void initSession() {
        if ((session.getPlatform() != 2) && (session.getPlatform() != 3)) {

        }
        // Must be set before loadProSettings, because the about-button rule there reads licensed.
        licensed = isLiteBuild();

        // The marker counts only once its '#' placeholder has been replaced. With the marker
        // unchanged, fullVersion is productName, a space, and appVersion.
        if (!timestampMarker.startsWith("#")) {
            fullVersion = productName + " " + appVersion + " " + timestampMarker;
        } else {
            fullVersion = productName + " " + appVersion;
        }

        // System properties describe the local machine to the session, and setView links the
        // session back to this instance.
        session.setHome(System.getProperty("user.home"));

        String sep = System.getProperty("file.separator");
        session.setFileSeparator(sep);

        session.setSystemInfo(System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
        session.setView(this);
        // Order matters: parameters first, then settings, credentials and loadProSettings, whose
        // fields the setters below forward to the session.
        readParameters();
        loadSettings();
        loadCredentials();
        loadProSettings();

        session.setProxyConfig(proxyConfig);
        session.setCharset(charset);
        session.setDebug(debug);
        session.setSizeInKb(sizeInKb);
        session.setExtensions(extensions);
        session.setAsciiExtensions(asciiExtensions);
        session.setHostsAllowed(allowedHosts);

        // Each trimmed entry of "exclude" goes through addPath, the same call start uses for
        // directory elements; "invertexclude" is forwarded as a boolean.
        String ex = getSetting("exclude", "");
        StringTokenizer strtok = new StringTokenizer(ex, ",");
        while (strtok.hasMoreElements()) {
            session.addPath(strtok.nextToken().trim());
        }
        session.setInvertExclude((new Boolean(getSetting("invertexclude", "false"))).booleanValue());

        // reset and initState run only after every option above is set.
        session.reset();
        session.initState();

        // load messages for language
        String locale = getSetting("language", "en");
        // Messages come from "/lang_<language>.txt", e.g. "/lang_de.txt". A missing class resource
        // gives null, so load throws and the same file is fetched from the code base; if that
        // fails too, only a stack trace is printed, and messages keeps its earlier entries.
        String lang = "/lang_" + locale + ".txt";
        try {
            DataInputStream ds = new DataInputStream(this.getClass().getResourceAsStream(lang));
            messages.load(ds);
            ds.close();
        } catch (Exception e) {
            try {
                String loc = this.getCodeBase().toString() + lang;
                URL url = new URL(loc);
                InputStream in = url.openConnection().getInputStream();
                messages.load(in);
                in.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // Unparsable linger or socket timeout values fall back to -1. An unparsable connect
        // timeout leaves the session's value untouched; "20000" is the default text.
        try {
            session.setSoLinger(Integer.parseInt(getSetting("solinger", "-1")));
        } catch (Exception ex2) {
            session.setSoLinger(-1);
        }
        try {
            session.setSoTimeout(Integer.parseInt(getSetting("sotimeout", "-1")));
        } catch (Exception ex2) {
            session.setSoTimeout(-1);
        }
        try {
            session.setConnectTimeout(Integer.parseInt(getSetting("connecttimeout", "20000")));
        } catch (Exception ex2) {
        }
        // MKDIR_LOCAL and MKDIR_REMOTE are registered before the custom options are read, so
        // custom entries can name them as actions.
        prepareSession();
        registerMkdirCommands();
        loadCustomOptions();

        // checkBuild runs only on platform 1.
        if (session.getPlatform() == 1) {
            checkBuild();
        }

    }

    /**
     * Hides the drag indicator window
     *
     */
    public void mouseMoved(MouseEvent p1) {
        // Any plain mouse move hides the "no drop" window left by mouseDragged; both hide and
        // setVisible(false) are called.
        if (this.mainWindow != null) {
            mainWindow.hide();
            mainWindow.setVisible(false);
        }
    }

    /**
     * Tracks dragging between the local and remote trees
     *
     */
    public void mouseDragged(MouseEvent p1) {
        // Drag feedback applies only to the tree views, and only when both panes are visible.
        if (this.classicFileList) {
            return;
        }

        if (!bothListsVisible()) {
            return;
        }

        // Any drag starting in either tree sets dragging, which the DROP branches of
        // actionPerformed require.
        if ((p1.getSource() == localTree) || (p1.getSource() == remoteTree)) {
            dragging = true;
        } else {
            return;
        }

        this.cursorPoint = p1.getPoint();

        Rectangle contained = null;

        // A drag from one pane highlights the drop target in the other and measures that pane's
        // rectangle on screen.
        if (p1.getSource() == localTree) {
            remoteTree.selectDropTarget(cursorPoint);
            contained = new Rectangle(remotePanel.getLocationOnScreen(), new Dimension(remotePanel.getSize().width, remotePanel.getSize().height));
        } else {
            localTree.selectDropTarget(cursorPoint);
            contained = new Rectangle(localPanel.getLocationOnScreen(), new Dimension(localPanel.getSize().width, localPanel.getSize().height));
        }

        // The 24×24 indicator window is created once and reused until a DROP disposes of it.
        if (mainWindow == null) {
            // "no drop" indicator window
            mainWindow = new Window(this.getOwnerFrame());
            mainWindow.setBackground(Color.white);
            mainWindow.add(new ImageCanvas(loadImage("/images/no.gif")));
            mainWindow.setSize(24, 24);
        }
        // Inside the target pane the indicator hides and a resize cursor shows; outside it, the
        // window moves to the cursor point.
        if (contained.contains(cursorPoint)) {
            mainWindow.hide();
            this.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
        } else {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            mainWindow.setLocation(cursorPoint);
            if (!mainWindow.isShowing()) {
                mainWindow.show();
            }
        }
    }

    /**
     * Keyboard shortcuts: F5 refreshes, Delete or Backspace deletes the selection
     *
     */
    public void keyPressed(KeyEvent p1) {
        // With shortcuts off, every key is ignored.
        if (this.keyboardShortcutsEnabled) {
        } else {
            return;
        }

        // F5 refreshes the tree that sent the key; Delete and Backspace delete its selection.
        if (p1.getKeyCode() == java.awt.event.KeyEvent.VK_F5) {
            if (p1.getSource() == localTree) {
                refreshLocalView();
            } else if (p1.getSource() == remoteTree) {
                refreshRemoteListing();
            }
        } else if ((p1.getKeyCode() == java.awt.event.KeyEvent.VK_DELETE) || (p1.getKeyCode() == java.awt.event.KeyEvent.VK_BACK_SPACE)) {
            if (p1.getSource() == localTree) {
                deleteLocalSelected();
            } else if (p1.getSource() == remoteTree) {
                deleteRemoteSelected();
            }
        }
    }

    public void keyReleased(KeyEvent p1) {
    }

    public void keyTyped(KeyEvent p1) {

    }

    /**
     * Upload file with new name
     *
     */
    public void uploadAs() {
        // A busy session is ignored without a message; a missing connection or an empty selection
        // shows an error dialog.
        if (session.isBusy()) {
            return;
        }

        if (!session.isConnected()) {
            Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
            return;
        }

        Vector files = getLocalSelection();
        if (files.size() == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
            return;
        }
        // Only the first selected file gets a new name. The default name is the text after the
        // last local separator, so "C:\work\a.txt" suggests "a.txt".
        String f = files.elementAt(0).toString();
        String defName = f.substring(f.lastIndexOf(session.getLocalSeparator()) + 1);
        String name = Dialogs.showInputWithValue(this.getOwnerFrame(), messages.getProperty("POPUP.UPLOADAS"), messages.getProperty("HEADER.FILENAME"), defName, false, true);

        // null or empty input means the dialog was cancelled.
        if ((name == null) || name.equals("")) { // cancel
            return;
        }

        // The map from the original entry to the new name goes to the session before uploadFiles,
        // which receives every selected file.
        Hashtable uploadNames = new Hashtable();
        uploadNames.put(files.elementAt(0), name);
        session.setUploadNames(uploadNames);
        try {
            session.uploadFiles(files);
        } catch (Exception ex) {
            ex.printStackTrace();
            showError(messages.getProperty("DIALOG.ERROR.TITLE"), ex.toString());
        }
    }

    /**
     * Determine if the given command string is registered for custom buttons
     *
     * @param cmd  the command
     * @return     whether it is registered
     */
    public boolean hasCommand(String cmd) {
        // True for any key in settingsCache. registerMkdirCommands adds MKDIR_LOCAL and
        // MKDIR_REMOTE, so createCustomButtons keeps those as action commands instead of rewriting
        // them.
        return settingsCache.containsKey(cmd);
    }

    /**
     * Called last by actionPerformed with every event that passes its busy check; it does nothing
     * here.
     */
    public void handleAction(ActionEvent p1) {
    }

    /**
     * Reloads local file listing display
     *
     */
    public void refreshLocalView() {
        if ((session.getPlatform() != 2) && (session.getPlatform() != 3)) {

        }
        // The session lists the current local directory, and the path field, the list items and
        // the drive choice are then brought in line with it. validate re-lays out the pane after
        // its items change.
        Vector listing = session.listLocalFiles();
        localPathField.setText(session.getLocalPath());
        localTree.setItems(listing);
        localPanel.validate();
        if (session.isWindows() || session.isMacOs()) {
            driveChoice.select(session.getCurrentDrive());
        }
    }

    /**
     * Registers local & remote directory creation commands.
     *
     */
    public void registerMkdirCommands() {
        // Key and value are the same text; only the key matters to hasCommand.
        settingsCache.put("MKDIR_LOCAL", "MKDIR_LOCAL");
        settingsCache.put("MKDIR_REMOTE", "MKDIR_REMOTE");
    }

    /**
     * Show Properties for Local Item
     *
     */
    public void showLocalProperties() {
        if ((session.getPlatform() != 2) && (session.getPlatform() != 3)) {

        }
        // Only the first selected entry is described; with no selection, nothing happens.
        Vector selected = getLocalSelection();
        if (selected.size() == 0) {
            return;
        }

        String fileName = selected.elementAt(0).toString(); // just one
        boolean isDirectory = false;

        String owner = "";
        String group = "";
        String permissions = "";
        String length;
        // The byte count is kept as text for both the formatted size and the raw "(n bytes)" part.
        length = "" + session.getFileSize(fileName);
        String formattedSize = SizeFormatter.formatSize(length);

        // determine if folder
        if (fileName.endsWith("\\")) {
            isDirectory = true;
        } else {
            // An entry without a trailing backslash counts as a directory only if the file system
            // reports one.
            File localFile = new File(fileName);
            if (localFile.isDirectory()) {
                isDirectory = true;
            }
        }

        // The date is shown as two-digit month, day and year followed by 24-hour time.
        String date = (new SimpleDateFormat("MM-dd-yy HH:mm")).format(session.getLocalModTime(fileName));

        // Keeps the last element after splitting on either separator: "C:\docs\a.txt" becomes
        // "a.txt".
        StringTokenizer st = new StringTokenizer(fileName, "\\/");
        while (st.hasMoreTokens()) {
            fileName = st.nextToken();
        }

        // Directories show name and date only; files add the formatted and raw size.
        if (isDirectory) {
            Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("POPUP.PROPERTIES"), messages.getProperty("HEADER.FILENAME") + ":  " + fileName + "\n" + messages.getProperty("HEADER.DATE") + ":  " + date, true);
        } else {
            Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("POPUP.PROPERTIES"), messages.getProperty("HEADER.FILENAME") + ":  " + fileName + "\n" + messages.getProperty("HEADER.SIZE") + ":  " + formattedSize + " (" + length + " bytes)" + "\n" + messages.getProperty("HEADER.DATE") + ":  " + date, true);
        }

    }

    /**
     * Show Properties for Remote Item
     *
     */
    public void showRemoteProperties() {
        // Same layout as the local properties, using remote size and time lookups.
        Vector selected = getRemoteSelection();
        if (selected.size() == 0) {
            return;
        }

        String fileName = selected.elementAt(0).toString(); // just one
        boolean isDirectory = false;

        String owner = "";
        String group = "";
        String permissions = "";
        String length;
        // A trailing "/" marks a directory and is cut off before the size and date lookups, so
        // "/pub/" is queried as "/pub".
        if (fileName.endsWith("/")) {
            isDirectory = true;
            fileName = fileName.substring(0, fileName.length() - 1);
        }
        length = "" + session.getRemoteSize(fileName);
        String formattedSize = SizeFormatter.formatSize(length);

        String date = (new SimpleDateFormat("MM-dd-yy HH:mm")).format(session.getRemoteModTime(fileName));

        StringTokenizer st = new StringTokenizer(fileName, "\\/");
        while (st.hasMoreTokens()) {
            fileName = st.nextToken();
        }

        if (isDirectory) {
            Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("POPUP.PROPERTIES"), messages.getProperty("HEADER.FILENAME") + ":  " + fileName + "\n" + messages.getProperty("HEADER.DATE") + ":  " + date, true);
        } else {
            Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("POPUP.PROPERTIES"), messages.getProperty("HEADER.FILENAME") + ":  " + fileName + "\n" + messages.getProperty("HEADER.SIZE") + ":  " + formattedSize + " (" + length + " bytes)" + "\n" + messages.getProperty("HEADER.DATE") + ":  " + date, true);
        }

    }

    /**
     * Restores button colours and the cursor when the mouse leaves a component
     *
     */
    public void mouseExited(MouseEvent p1) {
        String evt = "";
        evt = p1.getSource().toString();

        // Only registered buttons get their normal colours back; a cast failure ends the handler
        // early.
        if (buttons.contains(p1.getSource())) {
            Component c = (Component) p1.getSource();

            try {
                ((Button) c).setBackground(buttonBackground);
                ((Button) c).setForeground(buttonText);
            } catch (Exception ex) {
                return;
            }
        }

        // Leaving any clickable icon restores the default cursor.
        if (p1.getSource() == remoteIcon) {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        if (p1.getSource() == remoteUpIcon) {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        if (p1.getSource() == secureIcon) {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        // The status bar returns to the version text.
        getAppletContext().showStatus(this.appVersion);
    }

    /**
     * Handles the log popup menu, the directory-up icons and the certificate icon
     *
     */
    public void mousePressed(MouseEvent p1) {
        if (p1.getSource() == logArea) {
            // The modifiers must equal BUTTON3_MASK exactly, so a right click with Shift held
            // shows no menu.
            if (p1.getModifiers() == InputEvent.BUTTON3_MASK) {
                PopupMenu resOptions = new PopupMenu(messages.getProperty("POPUP.OPTIONS"));
                // The previous popup is removed first, so only one stays attached to the log area.
                // Its CLEARDISPLAY command empties the log in actionPerformed.
                if (logMenu != null) {
                    logArea.remove(logMenu);
                }
                logMenu = resOptions;
                logArea.add(resOptions);

                MenuItem mi = new MenuItem(messages.getProperty("POPUP.CLEARFTPMESSAGES"));
                mi.setFont(new Font("Arial", Font.PLAIN, 12));
                mi.setActionCommand("CLEARDISPLAY");
                mi.addActionListener(this);
                resOptions.add(mi);
                resOptions.show(logArea, p1.getX(), p1.getY());
            }
        }

        // The local up icon moves to the parent directory; the drive choice and local view then
        // follow.
        if (p1.getSource() == remoteIcon) {
            session.goLocalParent();
            if (session.isWindows() || session.isMacOs()) {
                String drive = session.getCurrentDrive();
                driveChoice.select(drive);
            }
            refreshLocalView();
        } else if (p1.getSource() == remoteUpIcon) {
            session.goUp();
            refreshRemoteListing();
        } else if ((p1.getSource() == secureIcon) && (secureMode == 1)) {
            // Certificate details appear only in secure mode 1, with the session's certificate
            // text in a wrapping label.
            Dialog certificateDetails = new Dialog(this.getOwnerFrame(), "Certificate Information");
            certificateDetails.setLayout(new BorderLayout());
            WrapLabel cert = new WrapLabel(session.getCertificate());
            certificateDetails.add(cert, BorderLayout.CENTER);

            // Closing is left to CertificateOkButton, which receives this instance and the OK
            // label.
            CertificateOkButton okButton = new CertificateOkButton(this, messages.getProperty("DIALOG.OK"));

            Container buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(okButton);
            certificateDetails.add(buttonPanel, BorderLayout.SOUTH);
            certificateDetails.setSize(200, 150);
            int x = 0;
            int y = 0;
            // Centres the 200×150 dialog: on a 1280×1024 screen it sits at (640 − 100, 512 − 75) =
            // (540, 437).
            certificateDetails.setLocation((this.getToolkit().getScreenSize().width / 2) - (certificateDetails.getSize().width / 2),
                    (this.getToolkit().getScreenSize().height / 2) - (certificateDetails.getSize().height / 2));

            certificateDetails.show();
        }

        // Every mouse press checks for a dropped session. When reconnecting is allowed the user is
        // asked first, and on yes the remote directory is kept and connectToServer runs.
        if (reconnectAllowed && session.isDropped()) {
            // prompt user first
            if (confirmReconnect(messages.getProperty("DIALOG.RECONNECT.TITLE"), messages.getProperty("DIALOG.RECONNECT.MESSAGE"))) {
                session.setRemoteDir(session.getRemoteDir(false));
                connectToServer();
            }
        }

    }

    /**
     * Highlights buttons and shows a hand cursor over clickable icons
     *
     */
    public void mouseEntered(MouseEvent p1) {
        // Hovering a registered button shows its label in the status bar and swaps in the hover
        // colours; anything else shows the version.
        if (buttons.contains(p1.getSource())) {
            Component c = (Component) p1.getSource();
            try {
                getAppletContext().showStatus(((Button) c).getLabel());
            } catch (Exception ex) {
                return;
            }
            c.setBackground(buttonHoverBackground);
            c.setForeground(buttonHoverText);
        } else {
            getAppletContext().showStatus(appVersion);
        }

        // Hand cursor over the two up icons, and over the lock icon only in secure mode 1.
        if (p1.getSource() == this.remoteIcon) {
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));
        }
        if (p1.getSource() == this.remoteUpIcon) {
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));
        }
        if ((p1.getSource() == this.secureIcon) && (secureMode == 1)) {
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));

        }

    }

    /**
     * Hides the drag indicator window
     *
     */
    public void mouseReleased(MouseEvent p1) {
        // Releasing the mouse hides the drop indicator; dragging itself is reset only in the DROP
        // branches.
        if (this.mainWindow != null) {
            mainWindow.hide();
            mainWindow.setVisible(false);
        }

    }

    public void mouseClicked(MouseEvent p1) {
    }

    /**
     * Opens the selected local file/directory in Windows Explorer
     *
     */
    public void openInExplorer() {

        if ((session.getPlatform() != 2) && (session.getPlatform() != 3)) {
        }
        // An empty selection shows an error dialog; otherwise the first selected path becomes the
        // argument of the explorer command.
        Vector files = getLocalSelection();
        if (files.size() == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        } else {
            Process proc = null;

            if ((files != null) && files.size() > 0) {
                String file = (String) files.elementAt(0);
                try {
                    // The array form of exec passes the path as one argument, so spaces in it need
                    // no quoting. A failure to start is shown as an error dialog.
                    proc = Runtime.getRuntime().exec(new String[] {"explorer", file});
                } catch (Exception ex) {
                    showError(messages.getProperty("DIALOG.ERROR.TITLE"), ex.toString());
                }
            }
        }
    }

    /**
     * Handles drive selection and updates the file info labels
     *
     */
    public void itemStateChanged(ItemEvent p1) {
        // Ignored while the session is busy; otherwise a wait cursor shows until updateButtons has
        // run at the end.
        if (session.isBusy()) {
            return;
        }

        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        // A drive change the session accepts refreshes the view. A refused one reverts the choice
        // to the current drive, with an error dialog only on Windows.
        if (p1.getItemSelectable() == driveChoice) {
            boolean success = session.selectDrive(driveChoice.getSelectedItem());
            if (success) {
                refreshLocalView();
                localPathField.setText(session.getLocalPath());
            } else {
                if (session.isWindows()) {
                    driveChoice.select(session.getCurrentDrive());
                    showError(messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.DRIVE"));
                } else if (session.isMacOs()) {
                    driveChoice.select(session.getCurrentDrive());
                }
            }
        } else if ((p1.getItemSelectable() == localTree) && showHeaderPanel) {
            // Relative names are joined to the current directory after a trailing separator is
            // dropped. Example: path "C:\data" and item "pics\" give "C:\data\pics"; the label
            // then shows "pics", the size and the date, three spaces apart.
            try {
                Vector selection = localTree.getSelectedFiles();
                String currentDir = session.getLocalPath();
                if (!currentDir.endsWith(session.getLocalSeparator())) {
                    currentDir += session.getLocalSeparator();
                }

                // An empty selection leaves the label as it was.
                if (selection.size() == 0) {
                } else {
                    String fileName = selection.elementAt(0).toString();

                    if (fileName.endsWith(session.getLocalSeparator())) {
                        fileName = fileName.substring(0, fileName.length() - 1);
                    }

                    if (!fileName.startsWith(session.getLocalSeparator())) {
                        fileName = currentDir + fileName;
                    }

                    String permissions = "";
                    String owner = "";

                    String formattedSize;

                    // isFormatSizes chooses between SizeFormatter output and the plain number.
                    if (session.isFormatSizes()) {
                        formattedSize = SizeFormatter.formatSize(session.getFileSize(fileName));
                    } else {
                        formattedSize = "" + session.getFileSize(fileName);
                    }

                    String date = (new SimpleDateFormat("MM-dd-yy HH:mm")).format(session.getLocalModTime(fileName));

                    StringTokenizer st = new StringTokenizer(fileName, "\\/");
                    while (st.hasMoreTokens()) {
                        fileName = st.nextToken();
                    }

                    localSizeLabel.setText(fileName + "   " + formattedSize + "   " + date);
                }
            } catch (Exception ex) {
                // Any failure while gathering details blanks the label instead of leaving old
                // data.
                localSizeLabel.setText("");
            }
        } else if ((p1.getItemSelectable() == remoteTree) && showHeaderPanel) {
            // Same steps with remote separators, plus removal of a trailing "*" after joining.
            // Example: directory "/pub" and item "docs*" give "/pub/docs*", then "/pub/docs".
            try {
                Vector selection = remoteTree.getSelectedFiles();
                String currentDir = session.getRemoteDir(false);
                if (!currentDir.endsWith(session.getRemoteSeparator())) {
                    currentDir += session.getRemoteSeparator();
                }

                if (selection.size() == 0) {
                } else {
                    String fileName = selection.elementAt(0).toString();

                    if (fileName.endsWith(session.getRemoteSeparator())) {
                        fileName = fileName.substring(0, fileName.length() - 1);
                    }

                    if (!fileName.startsWith(session.getRemoteSeparator())) {
                        fileName = currentDir + fileName;
                    }

                    if (fileName.endsWith("*")) {
                        fileName = fileName.substring(0, fileName.length() - 1);
                    }

                    String permissions = "";
                    String owner = "";

                    String formattedSize;

                    if (session.isFormatSizes()) {
                        formattedSize = SizeFormatter.formatSize(session.getRemoteSize(fileName));
                    } else {
                        formattedSize = "" + session.getRemoteSize(fileName);
                    }

                    String date = (new SimpleDateFormat("MM-dd-yy HH:mm")).format(session.getRemoteModTime(fileName));

                    StringTokenizer st = new StringTokenizer(fileName, "\\/");
                    while (st.hasMoreTokens()) {
                        fileName = st.nextToken();
                    }

                    remoteSizeLabel.setText(fileName + "   " + formattedSize + "   " + date);
                }
            } catch (Exception ex) {
                remoteSizeLabel.setText("");
            }
        }

        updateButtons();
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Dispatches button, menu, tree and custom command actions
     *
     */
    public void actionPerformed(ActionEvent p1) {
        // Every action is dropped while the session is busy.
        if (session.isBusy()) {
            return;
        }

        String evt = "";
        evt = p1.getSource().toString();

        // A clicked button loses its hover colours at once.
        if (buttons.contains(p1.getSource())) {
            Component c = (Component) p1.getSource();
            c.setBackground(buttonBackground);
            c.setForeground(buttonText);
        }

        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        if (p1.getSource() == helpButton) {
            openHelp();
        }

        // CLEARDISPLAY comes from the log area's popup built in mousePressed.
        if (p1.getActionCommand().equals("CLEARDISPLAY")) {
            logArea.setText("");
        }

        // custom buttons: command is "CUSTOMxx|name", the option entry is "name|url[|target]"
        if (p1.getActionCommand().startsWith("CUSTOMRD")) {
            int selectIndex = remoteTree.getSelectedIndex();
            String currentFileName = "";
            // With nothing selected, the file name stays empty and only the directory part is
            // sent.
            if (selectIndex != -1) {
                currentFileName = remoteTree.getItem(selectIndex);
            }

            // The command's second part is the caption. The last remoteListing entry starting with
            // "caption|" wins; its second part is the URL, and its optional third part is the
            // browser target.
            StringTokenizer token = new StringTokenizer(p1.getActionCommand(), "|");
            String tok = token.nextToken(); // skip to second
            tok = token.nextToken(); // get name
            String entry = "";
            String temp = "";
            for (int i = 0; i < remoteListing.size(); i++) {
                temp = remoteListing.elementAt(i).toString();
                if (temp.startsWith(tok + "|")) {
                    entry = temp;
                }
            }
            token = new StringTokenizer(entry, "|");
            tok = token.nextToken(); // skip first
            String action = token.nextToken();
            String target = "_self";
            if (token.hasMoreTokens()) {
                target = token.nextToken();
            }

            // construct file
            if (!currentFileName.startsWith(session.getRemoteSeparator())) {
                // A relative name gets the remote directory and separator in front. Example:
                // action "/tools/view.php?x=1", directory "/pub" and item "a.txt" give
                // "/tools/view.php?x=1&uftpdiritem=%2Fpub%2Fa.txt".
                currentFileName = session.getRemoteDir(false) + session.getRemoteSeparator() + currentFileName;
            }
            // The one-argument URLEncoder.encode uses the platform's default charset; "/" becomes
            // %2F and spaces become "+".
            currentFileName = URLEncoder.encode(currentFileName);
            if (action.indexOf("?") != -1) {
                action += "&uftpdiritem=" + currentFileName;
            } else {
                action += "?uftpdiritem=" + currentFileName;
            }

            openUrl(action, target);
        } else if (p1.getActionCommand().startsWith("CUSTOMRF")) {
            // CUSTOMRF handles remote file buttons, looked up in localListing, which
            // loadCustomOptions fills from CUSTOMFILEOPTIONS and CUSTOMREMOTEFILEOPTIONS.
            int selectIndex = remoteTree.getSelectedIndex();
            String currentFileName = "";
            if (selectIndex != -1) {
                currentFileName = remoteTree.getItem(selectIndex);
            }

            StringTokenizer token = new StringTokenizer(p1.getActionCommand(), "|");
            String tok = token.nextToken(); // skip to second
            tok = token.nextToken(); // get name
            String entry = "";
            String temp = "";
            for (int i = 0; i < localListing.size(); i++) {
                temp = localListing.elementAt(i).toString();
                if (temp.startsWith(tok + "|")) {
                    entry = temp;
                }
            }
            token = new StringTokenizer(entry, "|");
            tok = token.nextToken(); // skip first
            String action = token.nextToken();
            String target = "_self";
            if (token.hasMoreTokens()) {
                target = token.nextToken();
            }

            // construct file
            currentFileName = session.getRemoteDir(false) + session.getRemoteSeparator() + currentFileName;
            currentFileName = URLEncoder.encode(currentFileName);
            if (action.indexOf("?") != -1) {
                action += "&uftpfileitem=" + currentFileName;
            } else {
                action += "?uftpfileitem=" + currentFileName;
            }

            openUrl(action, target);
        } else if (p1.getActionCommand().startsWith("CUSTOMLD")) {
            // CUSTOMLD handles local directory buttons, looked up in history, which holds the
            // CUSTOMLOCALDIROPTIONS entries.
            String currentFileName = "";
            int selectIndex = localTree.getSelectedIndex();

            if (selectIndex > -1) {
                currentFileName = localTree.getItem(selectIndex);
            }
            StringTokenizer token = new StringTokenizer(p1.getActionCommand(), "|");
            String tok = token.nextToken(); // skip to second
            tok = token.nextToken(); // get name
            String entry = "";
            String temp = "";
            for (int i = 0; i < history.size(); i++) {
                temp = history.elementAt(i).toString();
                if (temp.startsWith(tok + "|")) {
                    entry = temp;
                }
            }
            token = new StringTokenizer(entry, "|");
            tok = token.nextToken(); // skip first
            String action = token.nextToken();
            String target = "_self";
            if (token.hasMoreTokens()) {
                target = token.nextToken();
            }

            // construct file
            if (!currentFileName.startsWith(session.getLocalSeparator()) && !currentFileName.equals("MYDOCS") && !currentFileName.equals("DESKTOP")) {
                // The special entries MYDOCS and DESKTOP, like absolute paths, are sent as they
                // are; other names get the local path and separator in front.
                currentFileName = session.getLocalPath() + session.getLocalSeparator() + currentFileName;
            }
            currentFileName = URLEncoder.encode(currentFileName);
            if (action.indexOf("?") != -1) {
                action = action + "&uftpdiritem=" + currentFileName;
            } else {
                action = action + "?uftpdiritem=" + currentFileName;
            }

            openUrl(action, target);
        } else if (p1.getActionCommand().startsWith("CUSTOMLF")) {
            // CUSTOMLF handles local file buttons, looked up in pendingCommands
            // (CUSTOMLOCALFILEOPTIONS); the local path is always put in front.
            String currentFileName = "";
            int selectIndex = localTree.getSelectedIndex();
            if (selectIndex > -1) {
                currentFileName = localTree.getItem(selectIndex);
            }
            StringTokenizer token = new StringTokenizer(p1.getActionCommand(), "|");
            String tok = token.nextToken(); // skip to second
            tok = token.nextToken(); // get name
            String entry = "";
            String temp = "";
            for (int i = 0; i < pendingCommands.size(); i++) {
                temp = pendingCommands.elementAt(i).toString();
                if (temp.startsWith(tok + "|")) {
                    entry = temp;
                }
            }
            token = new StringTokenizer(entry, "|");
            tok = token.nextToken(); // skip first
            String action = token.nextToken();
            String target = "_self";
            if (token.hasMoreTokens()) {
                target = token.nextToken();
            }

            // construct file
            currentFileName = session.getLocalPath() + session.getLocalSeparator() + currentFileName;
            currentFileName = URLEncoder.encode(currentFileName);
            if (action.indexOf("?") != -1) {
                action += "&uftpfileitem=" + currentFileName;
            } else {
                action += "?uftpfileitem=" + currentFileName;
            }

            openUrl(action, target);
        }


        if (p1.getSource() == aboutButton) {
            // The about dialog gets the OK button, the applet context and the product name and
            // version.
            AboutOkButton okButton = new AboutOkButton(this, messages.getProperty("DIALOG.OK"));

            new AboutDialog(this.getOwnerFrame(), messages.getProperty("DIALOG.ABOUT.TITLE") + " " + this.productName + " ", this.productName, this.appVersion, okButton, this.getAppletContext());
        }

        // Enter in the local path field changes directory; when that fails, the field shows the
        // session's current path again.
        if (p1.getSource() == localPathField) {
            if (session.changeLocalDirectory(localPathField.getText())) {
                if (session.isWindows() || session.isMacOs()) {
                    driveChoice.select(session.getCurrentDrive());
                }
                refreshLocalView();
            } else {
                localPathField.setText(session.getLocalPath());
            }
        }

        // Enter in the remote path field changes directory. When that fails, the field shows the
        // current remote directory, or the bare separator when that is empty.
        if (p1.getSource() == remotePathField) {
            if (session.changeDir(remotePathField.getText())) {
                refreshRemoteListing();
            } else {
                String dir = session.getRemoteDir(false);
                if (dir.equals("")) {
                    dir = session.getRemoteSeparator();
                }
                remotePathField.setText(dir);
            }

        }

        // GET and GETAS are handled whatever their source. Other remote tree actions go below,
        // unless they are drag commands or the CUSTOM ones handled above.
        if (p1.getActionCommand().equals("GET")) {
            downloadSelected();
        } else if (p1.getActionCommand().equals("GETAS")) {
            downloadAs();
        } else if ((p1.getSource() == remoteTree) && !p1.getActionCommand().equals("DND") && !p1.getActionCommand().equals("DNDEXTERNAL") && !p1.getActionCommand().startsWith("CUSTOM")) {
            // For a plain activation, the item text decides what happens. ".." goes up; a leading
            // "|" marks a path whose bars become separators ("|pub|incoming" becomes
            // "/pub/incoming" with "/"); a trailing separator or "*" is stripped before changing
            // into the directory; a trailing separator plus "%" is passed as it is. Only what
            // remains is a file, downloaded when double-click transfer and download are both
            // enabled.
            int selectIndex = remoteTree.getSelectedIndex();
            String currentFileName = "";
            if (selectIndex != -1) {
                currentFileName = remoteTree.getItem(selectIndex);
            }

            if (p1.getActionCommand().equals("DROP")) {
                // dropped onto the local pane: download into the folder under the cursor
                if (dragging && bothListsVisible() && getButtonVisible) {
                    // The indicator window is disposed of and cleared, so the next drag creates a
                    // fresh one.
                    mainWindow.hide();
                    mainWindow.setVisible(false);
                    mainWindow.dispose();
                    mainWindow = null;

                    // Downloads only when the drop point lies inside the local pane. The item
                    // under it loses its last character, its trailing separator: local path
                    // "C:\data\" and item "pics\" give the pending directory "C:\data\pics". With
                    // no item there, no pending directory is set before downloadSelected.
                    Rectangle contained = new Rectangle(localPanel.getLocationOnScreen(), new Dimension(localPanel.getSize().width, localPanel.getSize().height));
                    Point target = remoteTree.getDropPoint();
                    if (contained.contains(target)) {
                        localTree.selectDropTarget(target);
                        selectIndex = localTree.getSelectedIndex();
                        if (selectIndex != -1) {
                            String currentLocalItem = localTree.getItem(selectIndex);
                            currentLocalItem = currentLocalItem.substring(0, currentLocalItem.length() - 1);
                            String currentDir = session.getLocalPath();
                            if (currentDir.endsWith(session.getLocalSeparator())) {
                                currentDir = currentDir.substring(0, currentDir.length() - 1);
                            }

                            session.setPendingDirectory(currentDir + session.getLocalSeparator() + currentLocalItem);
                        }
                        downloadSelected();
                    }

                    // dragging is cleared only after a handled drop.
                    dragging = false;
                }
            } else if (p1.getActionCommand().equals("CHMOD")) {
                changePermissions();
            } else if (p1.getActionCommand().equals("DELETE")) {
                deleteRemoteSelected();
            } else if (p1.getActionCommand().equals("PROPERTIES")) {
                showRemoteProperties();
            } else if (p1.getActionCommand().equals("SELECTALL")) {
                remoteTree.selectAllFiles();
            } else if (p1.getActionCommand().equals("REFRESH")) {
                refreshRemoteListing();
            } else if (p1.getActionCommand().equals("MAKEDIR")) {
                makeRemoteDir();
            } else if (p1.getActionCommand().equals("CHANGEDIR")) {
                changeRemoteDir();
            } else if (p1.getActionCommand().equals("SITE")) {
                siteCommand();
            } else if (p1.getActionCommand().equals("DIRINFO")) {
                writeRemoteDirInfo();
            } else if (p1.getActionCommand().equals("NAME")) {
                // Each sort change re-reads the listing; code 3 is the extension order, also used
                // for the local pane.
                session.setRemoteSort(SORT_NAME);
                refreshRemoteListing();
            } else if (p1.getActionCommand().equals("DATE")) {
                session.setRemoteSort(SORT_DATE);
                refreshRemoteListing();
            } else if (p1.getActionCommand().equals("SIZE")) {
                session.setRemoteSort(SORT_SIZE);
                refreshRemoteListing();
            } else if (p1.getActionCommand().equals("SHOWHIDDEN")) {
                session.setShowHidden(true);
                refreshRemoteListing();
            } else if (p1.getActionCommand().equals("SORTEXTENSION")) {
                session.setRemoteSort(3);
                refreshRemoteListing();
            } else if (p1.getActionCommand().equals("RENAME")) {
                renameRemote();
            } else if (p1.getActionCommand().equals("OPEN")) {
                openRemoteItem(false);
            } else if (p1.getActionCommand().equals("OPENWITH")) {
                openRemoteItem(true);
            } else if (p1.getActionCommand().equals("EXPLORE")) {
                // EXPLORE opens ".." plus the separator as the parent, and any name ending in a
                // separator as a subdirectory; other names are ignored.
                if (currentFileName.equals(".." + session.getRemoteSeparator())) {
                    session.goUp();
                    refreshRemoteListing();
                } else if (currentFileName.endsWith(session.getRemoteSeparator())) {
                    currentFileName = currentFileName.substring(0, currentFileName.length() - 1);
                    session.changeDir(currentFileName);
                    refreshRemoteListing();
                }
            } else if (currentFileName.startsWith("..")) {
                session.goUp();
                refreshRemoteListing();
            } else if (currentFileName.startsWith("|")) {
                currentFileName = currentFileName.replace('|', session.getRemoteSeparator().charAt(0));
                session.changeDir(currentFileName);
                refreshRemoteListing();
            } else if (currentFileName.endsWith(session.getRemoteSeparator())) {
                currentFileName = currentFileName.substring(0, currentFileName.length() - 1);
                session.changeDir(currentFileName);
                refreshRemoteListing();
            } else if (currentFileName.endsWith("*")) {
                currentFileName = currentFileName.substring(0, currentFileName.length() - 1);
                session.changeDir(currentFileName);
                refreshRemoteListing();
            } else if (currentFileName.endsWith(session.getRemoteSeparator() + "%")) {
                session.changeDir(currentFileName);
                refreshRemoteListing();
            } else if (doubleClickTransfer && downloadEnabled) {
                downloadSelected();
            }

        }

        if (p1.getActionCommand().equals("PUT")) {
            uploadSelected();
        } else if (p1.getActionCommand().equals("PUTAS")) {
            uploadAs();
        } else if ((p1.getSource() == localTree) && !p1.getActionCommand().equals("DND") && !p1.getActionCommand().equals("DNDEXTERNAL") && !p1.getActionCommand().startsWith("CUSTOM")) {
            // Local tree actions mirror the remote ones, with local separators and the special
            // names DESKTOP, MYDOCS and HOME.
            String currentFileName = "";
            int selectIndex = localTree.getSelectedIndex();
            if (selectIndex > -1) {
                currentFileName = localTree.getItem(selectIndex);
            }

            if (p1.getActionCommand().equals("DROP")) {
                // dropped onto the remote pane: upload into the folder under the cursor
                if (dragging && bothListsVisible() && putButtonVisible) {
                    // Uploads only when the drop lands inside the remote pane. A remote item under
                    // the drop point becomes the upload target only if it ends with the remote
                    // separator; otherwise no target is set here.
                    mainWindow.hide();
                    mainWindow.setVisible(false);
                    mainWindow.dispose();
                    mainWindow = null;

                    Rectangle contained = new Rectangle(remotePanel.getLocationOnScreen(), new Dimension(remotePanel.getSize().width, remotePanel.getSize().height));
                    Point target = localTree.getDropPoint();
                    if (contained.contains(target)) {
                        remoteTree.selectDropTarget(target);
                        selectIndex = remoteTree.getSelectedIndex();
                        if (selectIndex != -1) {
                            String currentRemoteItem = remoteTree.getItem(selectIndex);
                            if (currentRemoteItem.endsWith(session.getRemoteSeparator())) {
                                session.setUploadTarget(currentRemoteItem);
                            }
                        }
                        uploadSelected();
                    }

                    dragging = false;
                }
            } else if (p1.getActionCommand().equals("DELETE")) {
                deleteLocalSelected();
            } else if (p1.getActionCommand().equals("RENAME")) {
                renameLocal();
            } else if (p1.getActionCommand().equals("PROPERTIES")) {
                showLocalProperties();
            } else if (p1.getActionCommand().equals("SELECTALL")) {
                localTree.selectAllFiles();
            } else if (p1.getActionCommand().equals("REFRESH")) {
                refreshLocalView();
            } else if (p1.getActionCommand().equals("MAKEDIR")) {
                makeLocalDir();
            } else if (p1.getActionCommand().equals("CHANGEDIR")) {
                changeLocalDir();
            } else if (p1.getActionCommand().equals("DIRINFO")) {
                writeLocalDirInfo();
            } else if (p1.getActionCommand().equals("NAME")) {
                session.setLocalSort(SORT_NAME);
                refreshLocalView();
            } else if (p1.getActionCommand().equals("DATE")) {
                session.setLocalSort(SORT_DATE);
                refreshLocalView();
            } else if (p1.getActionCommand().equals("SIZE")) {
                session.setLocalSort(SORT_SIZE);
                refreshLocalView();
            } else if (p1.getActionCommand().equals("SORTEXTENSION")) {
                session.setLocalSort(3);
                refreshLocalView();
            } else if (p1.getActionCommand().equals("OPEN")) {
                openLocalItem(false);
            } else if (p1.getActionCommand().equals("OPENWITH")) {
                openLocalItem(true);
            } else if (p1.getActionCommand().equals("WINDOWSEXPLORE")) {
                openInExplorer();
            } else if (p1.getActionCommand().equals("COMMANDPROMPT")) {
                openCommandPrompt();
            } else if (p1.getActionCommand().equals("EXPLORE")) {
                if (currentFileName.equals(".." + session.getLocalSeparator())) {
                    session.goLocalParent();
                    refreshLocalView();
                } else if (currentFileName.endsWith(session.getLocalSeparator())) {
                    currentFileName = currentFileName.substring(0, currentFileName.length() - 1);
                    String currentDir = session.getLocalPath();
                    if (currentDir.endsWith(session.getLocalSeparator())) {
                        currentDir = currentDir.substring(0, currentDir.length() - 1);
                    }

                    session.changeLocalDirectory(currentDir + session.getLocalSeparator() + currentFileName);
                    if (session.isWindows() || session.isMacOs()) {
                        driveChoice.select(session.getCurrentDrive());
                    }

                    refreshLocalView();
                }
            } else if (currentFileName.equals("DESKTOP")) {
                // The special names map to the same directory codes as start: DESKTOP 0, MYDOCS 3,
                // HOME 1.
                session.setSpecialDir(0);
                if (session.isWindows() || session.isMacOs()) {
                    driveChoice.select(session.getCurrentDrive());
                }
                refreshLocalView();
            } else if (currentFileName.equals("MYDOCS")) {
                session.setSpecialDir(3);
                if (session.isWindows() || session.isMacOs()) {
                    driveChoice.select(session.getCurrentDrive());
                }
                refreshLocalView();
            } else if (currentFileName.equals("HOME")) {
                session.setSpecialDir(1);
                if (session.isWindows() || session.isMacOs()) {
                    driveChoice.select(session.getCurrentDrive());
                }
                refreshLocalView();
            } else if (currentFileName.startsWith(session.getLocalSeparator())) {
                // A name that begins with the separator is an absolute path and is entered as it
                // is.
                session.changeLocalDirectory(currentFileName);
                if (session.isWindows() || session.isMacOs()) {
                    driveChoice.select(session.getCurrentDrive());
                }
                refreshLocalView();
            } else if (currentFileName.endsWith(session.getLocalSeparator())) {
                // A relative directory is joined to the current path after both trailing
                // separators are trimmed: "/home/u/" and "docs/" give "/home/u/docs".
                currentFileName = currentFileName.substring(0, currentFileName.length() - 1);
                String currentDir = session.getLocalPath();
                if (currentDir.endsWith(session.getLocalSeparator())) {
                    currentDir = currentDir.substring(0, currentDir.length() - 1);
                }

                session.changeLocalDirectory(currentDir + session.getLocalSeparator() + currentFileName);
                if (session.isWindows() || session.isMacOs()) {
                    driveChoice.select(session.getCurrentDrive());
                }
                refreshLocalView();
            } else if (doubleClickTransfer && uploadEnabled) {
                // Anything else is a file, uploaded when double-click transfer and upload are both
                // enabled.
                uploadSelected();
            }

        }

        // CONNECT is ignored while a connection attempt is already running.
        if (p1.getActionCommand().equals("CONNECT") && !session.connecting) {
            connectToServer();
        }
        if (p1.getActionCommand().equals("DISCONNECT")) {
            disconnect();
        }

        // Toolbar and side buttons are matched by source. MKDIR_LOCAL and MKDIR_REMOTE are matched
        // by command, so custom buttons can trigger them too.
        if (p1.getSource() == putButton) {
            uploadSelected();
        }
        if (p1.getSource() == getButton) {
            downloadSelected();
        }
        if (p1.getSource() == localDeleteButton) {
            deleteLocalSelected();
        }
        if (p1.getSource() == localViewButton) {
            openLocalSelected();
        }
        if (p1.getSource() == localDirInfoButton) {
            writeLocalDirInfo();
        }
        if (p1.getSource() == localRefreshButton) {
            refreshLocalView();
        }
        if (p1.getSource() == localRenameButton) {
            renameLocal();
        }
        if (p1.getSource() == this.localChangeDirButton) {
            changeLocalDir();
        }
        if (p1.getActionCommand().equals("MKDIR_LOCAL")) {
            makeLocalDir();
        }
        if (p1.getSource() == remoteDeleteButton) {
            deleteRemoteSelected();
        }
        if (p1.getSource() == remoteRefreshButton) {
            // The cached entry for the current directory is dropped first, so the refresh does not
            // reuse it; a null directory skips the refresh.
            String dir = session.getRemoteDir(false);
            if (dir != null) {
                session.forgetCachedEntry(dir);
                refreshRemoteListing();
            }
        }
        if (p1.getSource() == remoteViewButton) {
            // View opens the selection only when its first entry is not a directory.
            Vector selection = remoteTree.getSelectedFiles();
            if (selection.size() > 0) {
                if (!selection.elementAt(0).toString().endsWith(session.getRemoteSeparator())) {
                    openRemoteSelected();
                }
            }

        }
        if (p1.getSource() == remoteRenameButton) {
            renameRemote();
        }
        if (p1.getSource() == remoteDirInfoButton) {
            writeRemoteDirInfo();
        }
        if (p1.getSource() == this.remoteChangeDirButton) {
            changeRemoteDir();
        }
        if (p1.getActionCommand().equals("MKDIR_REMOTE")) {
            makeRemoteDir();
        }
        if (p1.getSource() == siteButton) {
            siteCommand();
        }
        if (p1.getSource() == syncButton) {
            applySyncPriority();
        }

        // The extension hook runs for every action that passed the busy check.
        handleAction(p1);

        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        // The drop indicator is hidden after every action.
        if (this.mainWindow != null) {
            mainWindow.hide();
            mainWindow.setVisible(false);
        }

        // A dropped session reconnects at once when reconnectAllowed is true. When it is false the
        // user is asked, and a yes reconnects; either way the remote directory is kept for the new
        // connection.
        if (session.isDropped() && (reconnectAllowed || (!reconnectAllowed && confirmReconnect(messages.getProperty("DIALOG.RECONNECT.TITLE"), messages.getProperty("DIALOG.RECONNECT.MESSAGE"))))) {
            session.setRemoteDir(session.getRemoteDir(false));
            connectToServer();
        }

        // Button states are refreshed last, after any action or reconnect.
        updateButtons();

    }

    /**
     * Builds the panel of custom local and remote directory buttons
     */
    public Panel createCustomButtons(int type) {
        // Builds buttons from history (local directory entries), then from remoteListing (remote
        // directory entries), each "caption|action". Type 0 sets a centred FlowLayout with 5-pixel
        // gaps; other types keep the Panel's default layout.
        Panel customPanel = new Panel();

        if (type == 0) {
            customPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        }
        for (int i = 0; i < history.size(); i++) {
            String tok = (String) history.elementAt(i);
            StringTokenizer token = new StringTokenizer(tok);
            // Each entry needs at least two bar-separated parts, or nextToken throws. A registered
            // action such as "MKDIR_LOCAL" becomes the command; any other, e.g. "Docs|/docs.php",
            // becomes "CUSTOMLD|Docs", which actionPerformed resolves back to the URL by caption.
            String caption = token.nextToken("|");
            String action = token.nextToken("|");

            Button directoryButton = new Button(caption);
            if (!hasCommand(action)) {
                action = "CUSTOMLD|" + caption;
            }

            directoryButton.setActionCommand(action);
            directoryButton.addActionListener(this);
            // Same colours and listeners as the standard buttons. These are not added to buttons,
            // and mouseEntered applies hover colours only to members of that vector.
            directoryButton.setBackground(buttonBackground);
            directoryButton.setForeground(buttonText);
            directoryButton.addMouseListener(this);
            directoryButton.addMouseMotionListener(this);
            customPanel.add(directoryButton);
        }

        for (int i = 0; i < remoteListing.size(); i++) {
            String tok = (String) remoteListing.elementAt(i);
            StringTokenizer token = new StringTokenizer(tok);
            String caption = token.nextToken("|");
            String action = token.nextToken("|");

            Button directoryButton = new Button(caption);
            // Remote directory entries become "CUSTOMRD|caption" unless their action is
            // registered.
            if (!hasCommand(action)) {
                directoryButton.setActionCommand("CUSTOMRD|" + caption);
            } else {
                directoryButton.setActionCommand(action);
            }

            directoryButton.addActionListener(this);
            directoryButton.setBackground(buttonBackground);
            directoryButton.setForeground(buttonText);
            directoryButton.addMouseListener(this);
            directoryButton.addMouseMotionListener(this);
            customPanel.add(directoryButton);
        }
        return customPanel;
    }

    /**
     * Opens a command prompt in the selected local directory through a batch file
     */
    public void openCommandPrompt() {
        if ((session.getPlatform() != 2) && (session.getPlatform() != 3)) {

        }
        // An empty selection shows an error dialog; otherwise the first selected entry is the
        // directory to open.
        Vector files = getLocalSelection();
        if (files.size() == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        } else {
            Process proc = null;

            if ((files != null) && (files.size() > 0)) {
                String currentFile = (String) files.elementAt(0);
                if (session.isWindows()) {
                    // a bare drive such as "C:" needs a trailing backslash
                    if (currentFile.length() == 2) {
                        currentFile += "\\";
                    }
                }
                try {
                    // "command.bat" in the app data directory is rewritten each time with cmd.exe
                    // /k pushd and the quoted path, in the platform's default encoding. It is then
                    // opened through rundll32 with url.dll's FileProtocolHandler, which launches
                    // it with its associated program; failures only print a stack trace.
                    String pathToBatch = session.getAppDataDir() + session.getLocalSeparator() + "command.bat";
                    FileOutputStream fout = new FileOutputStream(pathToBatch);
                    fout.write(new String("cmd.exe /k pushd \"" + currentFile + "\"").getBytes());
                    fout.close();
                    proc = Runtime.getRuntime().exec(new String[] {"rundll32.exe", "url.dll,FileProtocolHandler", pathToBatch});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Changes permissions of the selected remote files
     */
    public void changePermissions() {
        // Returns without a message when busy, disconnected or given a null selection; an empty
        // selection shows an error.
        if (session.isBusy()) {
            return;
        }
        if (!session.isConnected()) {
            return;
        }
        Vector files = getRemoteSelection();
        if (files == null) {
            return;
        }
        if (files.size() == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
        } else {
            // The typed mode text goes as given to chmodInBackground for all selected files; null
            // or empty input cancels.
            String permissions = Dialogs.showInput(this.getOwnerFrame(), messages.getProperty("DIALOG.CHMOD.TITLE"), messages.getProperty("DIALOG.CHMOD.MESSAGE"), false, true);
            if ((files.size() == 0) || (permissions == null) || permissions.equals("")) {
                return;
            }
            try {
                session.chmodInBackground(files, permissions);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Whether both file panes are shown and dragging between them is possible
     *
     * @return   true if drag and drop between the panes is allowed
     */
    public boolean bothListsVisible() {
        // Drag and drop needs both panes and an active session; mouseDragged and the DROP branches
        // check this.
        return (this.showLocalLabel && this.showRemoteLabel && sessionActive);
    }

    /**
     * Applies the configured sync priority when connected
     *
     */
    public void applySyncPriority() {
        // Runs only while connected and idle. syncPriority is 1 for the "remote" setting and 0
        // otherwise.
        if (!session.isBusy() && session.isConnected()) {
            session.syncInBackground(syncPriority);
        }
    }

    /**
     * Checks for added or removed volumes, asking before showing a new one
     */
    public void refreshVolumes() {
        // Same as updateDriveList with the new-volume prompt enabled.
        updateDriveList(true);
        return;
    }

    /**
     * Synchronises the drive list with the volumes currently available
     */
    public void updateDriveList(boolean showDialog) {

        // Only Windows and Mac OS keep a drive list.
        if ((!(session.isWindows() || session.isMacOs()))) {
            return;
        }

        String dWiz1[] = session.listDrives();
        // With more drives than items, the new one is found by comparing against the current
        // items. If several are new, only the last one found is added on this call.
        if (dWiz1.length > driveChoice.countItems()) {
            String drvNameFound = "";
            Vector drivesFound = new Vector();
            for (int i = 0; i < driveChoice.countItems(); i++) {
                drivesFound.addElement(driveChoice.getItem(i));
            }
            for (int i = 0; i < dWiz1.length; i++) {
                if (!drivesFound.contains(dWiz1[i])) {
                    drvNameFound = dWiz1[i];
                }
            }
            driveChoice.add(drvNameFound);
            validate();
            // With showDialog true and a yes answer, the new volume becomes current; otherwise the
            // choice shows the current drive in upper case.
            if (showDialog && confirmReconnect(messages.getProperty("DIALOG.NEWVOLUME.TITLE"), messages.getProperty("DIALOG.NEWVOLUME.MESSAGE"))) {
                driveChoice.select(drvNameFound);
                session.selectDrive(drvNameFound);
                refreshLocalView();
            } else {
                driveChoice.select(session.getCurrentDrive().toUpperCase());
            }
        } else if (dWiz1.length < driveChoice.countItems()) {
            // With fewer drives, the list is rebuilt and a fallback drive chosen.
            driveChoice.removeAll();
            for (int i = 0; i < dWiz1.length; i++) {
                driveChoice.add(dWiz1[i]);
            }
            this.validate();
            if (session.isWindows()) {
                // Index 1 is used on Windows and 0 elsewhere, so Windows needs at least two listed
                // drives here, or the array access throws.
                driveChoice.select(dWiz1[1]);
                session.selectDrive(dWiz1[1]);
            } else {
                driveChoice.select(dWiz1[0]);
                session.selectDrive(dWiz1[0]);
            }
            refreshLocalView();
        }
    }

    /**
     * Creates the local and remote file views: trees, or plain lists in classic mode
     */
    public void createTrees() {
        // Tree mode builds FileListPanel views with icons, scroll containers and custom options;
        // classic mode uses plain FileList components. Both end with the same separator and
        // listener wiring.
        if (!classicFileList) { // create trees

            localTree = new FileListPanel();

            localTree.setFolderIcon(loadImage("/images/folder.gif"));
            ((FileListPanel) localTree).setFolderOpenIcon(loadImage("/images/folderopen.gif"));
            if (session.isMacOs()) {
                localTree.setSpecialIcon(loadImage("/images/finder.gif"));
            } else {
                localTree.setSpecialIcon(loadImage("/images/computer.gif"));
            }
            ((FileListPanel) localTree).setVolumeIcon(loadImage("/images/volume.gif"));
            localTree.setFileIcon(loadImage("/images/file.gif"));
            ((FileListPanel) localTree).setLinkIcon(loadImage("/images/link.gif"));
            // The up icon is scaled to 18×15 pixels.
            localTree.setUpIcon(loadImage("/images/cdup.gif").getScaledInstance(18, 15, Image.SCALE_FAST));
            localTree.setDesktopIcon(loadImage("/images/desktop.gif"));
            localTree.setMyDocsIcon(loadImage("/images/mydocs.gif"));
            localTree.setFloppyIcon(loadImage("/images/floppy.gif"));
            localTree.setHomeIcon(loadImage("/images/home.gif"));
            ScrollContainer treeScrollPanel = new ScrollContainer();
            treeScrollPanel.setBackground(Color.white);
            treeScrollPanel.add((Component) localTree);
            treeScrollPanel.add((Component) localTree);
            ((FileListPanel) localTree).setScroller(treeScrollPanel);
            ((FileListPanel) localTree).setRightClickEnabled(rightClickEnabled);
            ((FileListPanel) localTree).setKeyDeleteEnabled(keyboardShortcutsEnabled);
            ((FileListPanel) localTree).setUnixMode(false);
            ((FileListPanel) localTree).setUploadMode(true);
            // The local tree works in upload mode and without Unix listing mode. The remote tree
            // below is set the opposite way and allows multiple selection.
            localTree.setMessages(messages);
            if (session.isMacOs()) {
                localTree.setCaption(messages.getProperty("LABEL.FINDER"));
            } else {
                localTree.setCaption(messages.getProperty("LABEL.MYCOMPUTER"));
            }
            localTree.setHeaderVisible(this.showSizeAndDate);

            // Local custom options take file entries from pendingCommands and directory entries
            // from history; only the caption before the first "|" reaches the tree.
            for (int i = 0; i < pendingCommands.size(); i++) {
                String tok = (String) pendingCommands.elementAt(i);
                StringTokenizer token = new StringTokenizer(tok);
                ((FileListPanel) localTree).addFileOption(token.nextToken("|"));
            }

            for (int i = 0; i < history.size(); i++) {
                String tok = (String) history.elementAt(i);
                StringTokenizer token = new StringTokenizer(tok);
                ((FileListPanel) localTree).addDirOption(token.nextToken("|"));
            }

            remoteTree = new FileListPanel();
            remoteTree.setFolderIcon(loadImage("/images/folder.gif"));
            ((FileListPanel) remoteTree).setFolderOpenIcon(loadImage("/images/folderopen.gif"));
            remoteTree.setSpecialIcon(loadImage("/images/computer.gif"));
            remoteTree.setFileIcon(loadImage("/images/file.gif"));
            ((FileListPanel) remoteTree).setLinkIcon(loadImage("/images/link.gif"));
            remoteTree.setUpIcon(loadImage("/images/cdup.gif").getScaledInstance(18, 15, Image.SCALE_FAST));
            ((FileListPanel) remoteTree).setRightClickEnabled(rightClickEnabled);
            ((FileListPanel) remoteTree).setMultiSelect(true);
            ((FileListPanel) remoteTree).setKeyDeleteEnabled(keyboardShortcutsEnabled);
            ScrollContainer rTreeScrollPanel = new ScrollContainer();
            rTreeScrollPanel.setBackground(Color.white);
            rTreeScrollPanel.add((Component) remoteTree);
            ((FileListPanel) remoteTree).setScroller(rTreeScrollPanel);
            ((FileListPanel) remoteTree).setUnixMode(true);
            ((FileListPanel) remoteTree).setUploadMode(false);
            remoteTree.setHeaderVisible(this.showSizeAndDate);
            remoteTree.setMessages(messages);

            // Remote file options come from localListing and directory options from remoteListing,
            // the vectors that the CUSTOMRF and CUSTOMRD branches of actionPerformed search.
            for (int i = 0; i < localListing.size(); i++) {
                String tok = (String) localListing.elementAt(i);
                StringTokenizer token = new StringTokenizer(tok);
                ((FileListPanel) remoteTree).addFileOption(token.nextToken("|"));
            }

            for (int i = 0; i < remoteListing.size(); i++) {
                String tok = (String) remoteListing.elementAt(i);
                StringTokenizer token = new StringTokenizer(tok);
                ((FileListPanel) remoteTree).addDirOption(token.nextToken("|"));
            }

            // A backslash local separator switches both trees to Windows mode.
            if (session.getLocalSeparator().equals("\\")) {
                ((FileListPanel) localTree).setWindowsMode(true);
                ((FileListPanel) remoteTree).setWindowsMode(true);
            }

            localPanel = new Panel(new BorderLayout());
            localPanel.add(treeScrollPanel);

            remotePanel = new Panel(new BorderLayout());
            remotePanel.add(rTreeScrollPanel);
        } else {
            // Classic mode gets no icons or custom options, only captions and messages.
            localTree = new FileList();
            remoteTree = new FileList();
            localPanel = new Panel(new BorderLayout());
            localPanel.add((Component) localTree);
            remotePanel = new Panel(new BorderLayout());
            remotePanel.add((Component) remoteTree);

            if (session.isMacOs()) {
                localTree.setCaption(messages.getProperty("LABEL.FINDER"));
            } else {
                localTree.setCaption(messages.getProperty("LABEL.MYCOMPUTER"));
            }
            localTree.setMessages(messages);
            remoteTree.setMessages(messages);
        }

        // Each view gets its separator and reports actions, item changes, keys and drags to this
        // instance.
        localTree.setSeparator(session.getLocalSeparator());
        localTree.addActionListener(this);
        localTree.addItemListener(this);
        localTree.addKeyListener(this);
        localTree.addMouseMotionListener(this);

        remoteTree.setSeparator(session.getRemoteSeparator());
        remoteTree.addActionListener(this);
        remoteTree.addItemListener(this);
        remoteTree.addKeyListener(this);
        remoteTree.addMouseMotionListener(this);

    }

    /**
     * Disconnects the current FTP session
     *
     */
    public void disconnect() {

        if ((session.getPlatform() != 2) && (session.getPlatform() != 3)) {
        }
        // Icons, the size label and the status text return to the disconnected state before the
        // session is cleared.
        secureIcon.setImage(loadImage("/images/nonsecure.gif"));
        secureIcon.repaint();

        statusIcon.setImage(loadImage("/images/disconnected.gif"));
        statusIcon.repaint();

        remoteSizeLabel.setText("");
        statusLabel.setText(messages.getProperty("MESSAGE.DISCONNECTED"));

        this.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        session.clearSession();
        // The remote directory is kept when lockInitialDir is set and emptied otherwise.
        if (!lockInitialDir) {
            session.setRemoteDir("");
        }

        // The remote header, path field and listing are emptied, and connected is cleared.
        remoteLabel.setText(messages.getProperty("LABEL.NOHOST"));
        remotePathField.setText("");
        remoteTree.setItems(new Vector());

        connected = false;
        showMessage(messages.getProperty("MESSAGE.DISCONNECTED") + "\n");
    }

    /**
     * Download file with new name
     *
     */
    public void downloadAs() {
        // Same checks as uploadAs, applied to the remote selection.
        if (session.isBusy()) {
            return;
        }

        if (!session.isConnected()) {
            Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.NOTCONNECTED"), true);
            return;
        }

        Vector files = getRemoteSelection();
        if (files.size() == 0) {
            Dialogs.showOkCancel(this.getOwnerFrame(), messages.getProperty("DIALOG.ERROR.TITLE"), messages.getProperty("DIALOG.ERROR.SELECT"), true);
            return;
        }
        String f = files.elementAt(0).toString();
        // The default name is the text after the last remote separator: "/pub/a.txt" suggests
        // "a.txt".
        String defName = f.substring(f.lastIndexOf(session.getRemoteSeparator()) + 1);
        String name = Dialogs.showInputWithValue(this.getOwnerFrame(), messages.getProperty("POPUP.DOWNLOADAS"), messages.getProperty("HEADER.FILENAME"), defName, false, true);

        if ((name == null) || name.equals("")) { // cancel
            return;
        }

        // The rename map goes through setUploadNames for downloads too. getInBackground receives
        // every selected file, and only the first is renamed.
        Hashtable uploadNames = new Hashtable();
        uploadNames.put(files.elementAt(0), name);

        session.setUploadNames(uploadNames);
        try {
            session.getInBackground(files);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Loads the comma separated custom file and directory options
     */
    public void loadCustomOptions() {
        // Six comma separated settings feed four vectors. CUSTOMFILEOPTIONS and
        // CUSTOMREMOTEFILEOPTIONS go to localListing, CUSTOMDIROPTIONS and CUSTOMREMOTEDIROPTIONS
        // to remoteListing, CUSTOMLOCALFILEOPTIONS to pendingCommands, and CUSTOMLOCALDIROPTIONS
        // to history. Because commas split entries, no "caption|url|target" entry can contain one.
        String tok = getSetting("CUSTOMFILEOPTIONS", "");
        {
            StringTokenizer token = new StringTokenizer(tok, ",");
            while (token.hasMoreTokens()) {
                tok = token.nextToken();
                localListing.addElement(tok);
            }
        }

        tok = getSetting("CUSTOMDIROPTIONS", "");
        {
            StringTokenizer token = new StringTokenizer(tok, ",");
            while (token.hasMoreTokens()) {
                tok = token.nextToken();
                remoteListing.addElement(tok);
            }
        }

        // Remote file entries share localListing with CUSTOMFILEOPTIONS, so both sets appear as
        // remote file options.
        tok = getSetting("CUSTOMREMOTEFILEOPTIONS", "");
        {
            StringTokenizer token = new StringTokenizer(tok, ",");
            while (token.hasMoreTokens()) {
                tok = token.nextToken();
                localListing.addElement(tok);
            }
        }

        tok = getSetting("CUSTOMREMOTEDIROPTIONS", "");
        {
            StringTokenizer token = new StringTokenizer(tok, ",");
            while (token.hasMoreTokens()) {
                tok = token.nextToken();
                remoteListing.addElement(tok);
            }
        }

        tok = getSetting("CUSTOMLOCALFILEOPTIONS", "");
        {
            StringTokenizer token = new StringTokenizer(tok, ",");
            while (token.hasMoreTokens()) {
                tok = token.nextToken();
                pendingCommands.addElement(tok);
            }
        }

        tok = getSetting("CUSTOMLOCALDIROPTIONS", "");
        {
            StringTokenizer token = new StringTokenizer(tok, ",");
            while (token.hasMoreTokens()) {
                tok = token.nextToken();
                history.addElement(tok);
            }
        }
    }

    /**
     * Handles opening web addresses, resolving relative ones against the code base
     *
     */
    void openUrl(String url, String target) {
        try {
            URL u = null;
            // Text starting with "http", which includes "https", is used as it is. A leading "/"
            // is resolved against the code base, keeping its host but replacing its path; anything
            // else is appended to the code base text after "//".
            if (url.startsWith("http")) {
                u = new URL(url);
            } else if (url.startsWith("/")) {
                u = new URL(this.getCodeBase(), url);
            } else {
                u = new URL(this.getCodeBase().toString() + "//" + url);
            }

            // The resolved address is printed to standard output.
            System.out.println(u.toString());

            // Opens in the named frame; the callers in this class pass "_self" when an entry names
            // no target.
            getAppletContext().showDocument(u, target);
        } catch (Exception ex) {
            // Failures go to the log area and a stack trace.
            showMessage(ex.getMessage());
            ex.printStackTrace();
        }
    }

}
