package unlimited.browser;

import com.apple.mrj.MRJFileUtils;

import java.applet.AppletContext;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;

import unlimited.ui.TextViewer;

/**
 * Opens web pages and files in the default web browser or viewer of the
 * current platform.
 */
public class BrowserLauncher {

  private static final String WINDOWS_OS = "Windows";
  private static final String RUNDLL32 = "rundll32";
  private static final String FILE_HANDLER_ARG = "url.dll,FileProtocolHandler";
  private static final String NETSCAPE = "netscape";
  private static final String NETSCAPE_REMOTE_ARG = "-remote openURL";

  /**
   * Runs the shell's Open With dialog for the file through rundll32 and waits for it to exit.
   * Returns true only on exit code 0; any exception, including a missing rundll32, gives false.
   */
  public static boolean showOpenAsDialog(String file) {
    try {
      Process process =
          Runtime.getRuntime().exec(new String[] {RUNDLL32, "shell32.dll,OpenAs_RunDLL", file});
      if (process.waitFor() == 0) return true;
      else return false;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Open the specified path in whatever manner makes sense on this platform.
   * On Windows executables are run, web pages and images are shown through
   * the applet context if there is one, and anything else goes to the
   * default handler. On the Mac the path is opened as a file URL; elsewhere
   * small files are shown in a text viewer.
   *
   * @param path the path to the web page, file or executable to open
   * @param context the applet context, may be null
   * @param os the name of the operating system
   * @return true if successful
   */
  public static boolean openPath(String path, AppletContext context, String os) {
    boolean success = false;
    try {
      // An executable is run directly, and this call blocks until it exits. A non-zero exit is not
      // final: the path falls through to the branches below and ends up in openOnWindows.
      if (path.toLowerCase().endsWith(".exe")
          && os.startsWith(WINDOWS_OS)
          && Runtime.getRuntime().exec(new String[] {path}).waitFor() == 0) return true;
      // Other operating systems fall through to the file URL or text viewer branches, even when a
      // context is given.
      if (os.startsWith(WINDOWS_OS)
          && context != null
          && (path.toLowerCase().endsWith(".html")
              || path.toLowerCase().endsWith(".htm")
              || path.toLowerCase().endsWith(".gif")
              || path.toLowerCase().endsWith(".jpg")
              || path.toLowerCase().endsWith(".tif")
              || path.toLowerCase().endsWith(".tiff"))) {

        try {
          // The path is appended as is, so "C:\page.html" becomes "file:/C:\page.html".
          context.showDocument(new URL("file:/" + path), "_blank");
          return true;
        } catch (Exception e) {
          return false;
        }
      } else if (os.startsWith(WINDOWS_OS)) success = openOnWindows(path);
      else if (os.startsWith("Mac")) success = openMacUrl("file://" + path);
      else {
        // A missing file has length 0 and passes this check. The FileReader below then throws, and
        // the outer catch returns false.
        File file = new File(path);
        // Files over 550000 bytes are refused instead of being loaded into the viewer.
        if (file.length() > 550000) return false;
        FileReader fr = new FileReader(path);
        BufferedReader br = new BufferedReader(fr);
        String text = "";
        TextViewer tv = new TextViewer();
        // The file is read in 4096-character chunks with the platform default charset.
        char buf[] = new char[4096];
        int len;
        try {
          while ((len = br.read(buf)) != -1) tv.appendText(new String(buf, 0, len));
        } finally {
          br.close();
        }
        tv.show();
        success = true;
      }
    } catch (Exception e) {
      // A null path or os throws inside the try and lands here as well, so the result is false.
      e.printStackTrace();
    }
    return success;
  }

  /**
   * Try to open a file or web page using Windows specific methods.
   *
   * @param path a path or URL to open
   * @return true if successful
   */
  private static boolean openOnWindows(String path) {
    // cmd only labels the error messages. The process is always started from an argument array, so
    // spaces in the path need no quoting.
    String cmd = null;
    try {
      // On Windows the file protocol handler opens the page with the
      // default browser
      if (isWindows() == true) {
        // The system property is checked again here, independent of the os given to openPath.
        // Since openPath calls this only when its os starts with "Windows", the Netscape branch
        // runs only when the two disagree.
        cmd = RUNDLL32 + ' ' + FILE_HANDLER_ARG + ' ' + path;
        Runtime.getRuntime().exec(new String[] {RUNDLL32, FILE_HANDLER_ARG, path});
      }
      // Otherwise first ask an already running Netscape to open the page
      // by passing the -remote switch on the command line.
      else {
        cmd = NETSCAPE + ' ' + NETSCAPE_REMOTE_ARG + '(' + path + ')';
        // The remote switch and the openURL(...) call must be separate arguments, giving netscape
        // -remote openURL(path).
        String[] remoteArgs = NETSCAPE_REMOTE_ARG.split(" ");
        Process p =
            Runtime.getRuntime()
                .exec(new String[] {NETSCAPE, remoteArgs[0], remoteArgs[1] + '(' + path + ')'});

        // a non-zero exit value means a new Netscape has to be started
        try {
          // Only the remote attempt is waited for. The rundll32 call and the fresh Netscape start
          // are not waited for, so true means they were started.
          int exitCode = p.waitFor();
          if (exitCode != 0) {
            cmd = NETSCAPE + ' ' + path;
            Runtime.getRuntime().exec(new String[] {NETSCAPE, path});
          }
        } catch (InterruptedException ie) {
          System.err.println("Error bringing up browser, cmd='" + cmd + "'");
          System.err.println("Caught: " + ie);
          return false;
        }
      }

    } catch (IOException ioe) {
      System.err.println("Could not invoke browser, command=" + cmd);
      System.err.println("Caught: " + ioe);
      return false;
    }

    return true;
  }

  /*
   * Used to differentiate between "Windows" and other OS's.
   *
   * @return true if we're pretty sure this is a Windows OS
   *         implementation, false otherwise.
   */
  private static boolean isWindows() {

    String os = System.getProperty("os.name");

    if (os != null && os.startsWith(WINDOWS_OS)) return true;
    else return false;
  }

  /**
   * Try to open a URL with MRJFileUtils. If that fails, the user is asked
   * to locate a browser, which is then started with the URL.
   *
   * @param url a URI or URL to open
   */
  private static boolean openMacUrl(String url) {
    try {
      System.out.println("Opening " + url);
      // Catching the linkage errors lets a runtime without MRJFileUtils fall back to asking for a
      // browser.
      MRJFileUtils.openURL(url);
      return true;
    } catch (IOException | NoSuchMethodError | NoClassDefFoundError e) {
      // The dialog is modal, so getDirectory and getFile are read only after the user closes it.
      FileDialog dialog = new FileDialog((Frame) null);
      dialog.setMode(FileDialog.LOAD);
      dialog.setTitle("Find Browser:");
      dialog.setVisible(true);
      String directory = dialog.getDirectory();
      String file = dialog.getFile();
      // Cancelling leaves the file null, which gives false.
      if (directory == null || directory.length() == 0 || file == null || file.length() == 0)
        return false;
      File browser = new File(directory + file);
      if (browser != null) {
        String command = browser.getPath();
        try {
          // The chosen file is run with the URL as its only argument.
          Runtime.getRuntime().exec(new String[] {command, url});
          return true;
        } catch (IOException ioe) {
          ioe.printStackTrace();
          return false;
        }
      }
      return false;
    }
  }
}
