/*
 * Sends FTP-style commands as HTTP GET requests to the URL held in cgiUrl and reads back the text
 * replies. Each request is rebuilt by buildBaseUrl or buildUrl from state kept on the client:
 * session id, user, host, password, port, passive flag and current directory. User, host and
 * password are scrambled by encodeParam, keyed on the request's own timestamp. login must run
 * first; it stores the credentials, takes the session id and starting directory from the reply,
 * and asks the server whether resumed downloads work. Command methods collect the whole reply into
 * response and throw when its lines start with 5, while the list and open methods return the body
 * as a stream and set a fixed 150 line instead.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import netscape.security.PrivilegeManager;
import unlimited.crypto.Hasher;

public class HttpFtpClient implements FtpConnection
{
   /**
    * When true, every request URL and every reply line is printed to standard output.
    */
   boolean debug = false;
   /**
    * Both constructors append "?" to this, so each query built later starts directly with its
    * first parameter, as in "r=" or "c=".
    */
   public String cgiUrl = "";
   private boolean connected = false;
   private String host;
   private int port;
   /**
    * Sent as the d parameter on every session request. login sets it from the PWD line, changeDir
    * replaces it with its argument, and fetchCurrentDir refreshes it from the server.
    */
   private String currentDir = "";
   /**
    * Holds the last reply, one "\n"-terminated line per reply line. The stream-opening methods
    * overwrite it with a fixed 150 line, and getStatusLine empties it after returning it.
    */
   private String response = "Connection established.\n";
   /**
    * FTP-style label of the latest operation. It becomes the FtpCommandException message and is
    * what getLastReply returns.
    */
   public String lastCommand;
   /**
    * Chosen at login: "\\" when the starting directory contains a backslash, otherwise "/".
    * fetchCurrentDir uses it to drop a trailing separator.
    */
   String pathSeparator = "/";
   /**
    * Last URL built by buildUrl, openWriteStream or appendFile. getUrl returns it, and that is how
    * the upload URL prepared by the last two reaches a caller.
    */
   private java.net.URL url = null;
   private java.net.URLConnection connection = null;
   private String user = "";
   private String password = "";
   private String spare = "";
   /**
    * Either "1" or "0"; setMode chooses it and every request carries it as psv.
    */
   private String passiveValue = "1";
   /**
    * Sent as b on every session request; tryAcquire and release toggle it.
    */
   private boolean available = true;
   /**
    * Empty until login reads a SID line. It travels as sid and is cleared again by quit.
    */
   private String sessionId = "";
   /**
    * Sent as gz. When true, the streaming methods unwrap the body with GZIPInputStream, so the
    * server's reply must really be gzip data or reading fails.
    */
   boolean compressed = false;
   /**
    * Set by login from testResume and sent as frs in the upload URLs.
    */
   boolean resumeSupported = true;
   boolean proxyEnabled = false;
   /**
    * Hex text of a digest of the local address, computed in the constructor and sent in the IP
    * header.
    */
   String clientIp = "";
   /**
    * When true, each network method enables the five PrivilegeManager privileges before it opens a
    * connection.
    */
   private boolean privileged = false;
   /**
    * When false, testResume answers false without contacting the server.
    */
   private boolean resumeAllowed = true;
   /**
    * When true, command methods call disconnect on the HttpURLConnection once its reply has been
    * read.
    */
   private boolean keepAlive;

   public String toString()
   {
      return "HTTP";
   }

   public URL getUrl()
   {
      return url;
   }

   /**
    * This form leaves port at 0, so requests carry prt=0.
    */
   public HttpFtpClient(String host, String cgiUrl)
   {
      this.cgiUrl = cgiUrl + "?";
      this.host = host;

      // get the ip of this user
      try
      {
         // Resolves the local host name and keeps the first address. If any step throws, the stack
         // trace is printed and clientIp keeps whatever it held then: "" if the lookup failed, or
         // the plain address if hashing failed.
         clientIp = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName())[0].getHostAddress();
         Hasher enc = new Hasher();
         byte bytes[] = new byte[16];
         enc.update(clientIp.getBytes(), 0, clientIp.length());
         // From here on only the hex digest is kept; the raw address is replaced.
         clientIp = Hasher.toHex(enc.digest());
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }


   /**
    * Same setup as the two-argument constructor, but it also records the port sent as prt.
    */
   public HttpFtpClient(String host, int port, String cgiUrl)
   {
      this.cgiUrl = cgiUrl + "?";
      this.host = host;
      this.port = port;

      // get the ip of this user
      try
      {
         clientIp = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName())[0].getHostAddress();
         Hasher enc = new Hasher();
         byte bytes[] = new byte[16];
         enc.update(clientIp.getBytes(), 0, clientIp.length());
         clientIp = Hasher.toHex(enc.digest());
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
   }

   public void setPrivileged(boolean privileged)
   {
      this.privileged = privileged;
   }

   public boolean isPrivileged()
   {
      return privileged;
   }

   /**
    * Nothing is sent here. The new psv value takes effect on the next request, and lastCommand
    * records the label.
    */
   public void setMode(boolean isPassive)
   {
      if (isPassive)
      {
         passiveValue = "1";
         lastCommand = "PASSIVE";
      }
      else
      {
         passiveValue = "0";
         lastCommand = "PORT";
      }
   }

   public boolean isConnected()
   {
      return connected;
   }

   /**
    * Always returns 0; no numeric status is tracked.
    */
   public int getStatus()
      throws IOException
   {
      return 0;
   }

   public void setComment(String comment)
   {
   }

   public boolean isLoggedIn()
   {
      return connected;
   }

   /**
    * Returns the label of the last command, not reply text; the reply itself is in response.
    */
   public String getLastReply()
   {
      return lastCommand;
   }

   /**
    * Reading the status line consumes it: a second call returns "" until another reply arrives.
    */
   public String getStatusLine()
   {
      String resp = "";
      resp = response;
      response = "";
      return resp;
   }

   /**
    * Returns 1 whatever mode setMode chose.
    */
   public int getMode()
   {
      return 1;
   }

   public String getResponse()
   {
      return response;
   }

   /**
    * Looks only at the first character of the whole stored reply. For example, "226 ok\n550 no\n"
    * gives false.
    */
   public boolean hasError()
   {
      return response.startsWith("5");
   }

   // each reply is read whole: nothing waits unread
   public boolean hasPendingError()
   {
      return hasError();
   }

   /**
    * Sends c=QUIT and reads the full reply without checking for 5xx lines. sessionId and connected
    * are cleared only after the reply has been read, so an IOException leaves them as they were.
    */
   public void quit()
      throws IOException
   {
      // PrivilegeManager.enablePrivilege is called for each of these five names before any network
      // access; the same block opens every method here that makes a request.
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      lastCommand = "QUIT";
      String cmd = buildBaseUrl();
      cmd = cmd + "&c=QUIT";
      if (debug)
      {
         System.out.println(cmd);
      }
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         response = response + line + "\n";
      }
      // The cast requires cgiUrl to open an HttpURLConnection. With keepAlive on and a non-HTTP
      // URL, it throws ClassCastException.
      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }
      sessionId = "";
      connected = false;
   }

   /**
    * isPassive picks the command: TRIANGLE when true, FXP when false. dir and from are
    * URL-encoded; ip is appended as fxpsid exactly as given.
    */
   public void fxpTransfer(String ip, String dir, String from, boolean isPassive)
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      lastCommand = "FXP";
      String cmd = buildBaseUrl();
      if (!isPassive)
      {
         cmd = cmd + "&fxpsid=" + ip + "&f=" + URLEncoder.encode(dir) +
            "&fxpfile=" + URLEncoder.encode(from) + "&c=FXP";
      }
      else
      {
         cmd = cmd + "&fxpsid=" + ip + "&f=" + URLEncoder.encode(dir) +
            "&fxpfile=" + URLEncoder.encode(from) + "&c=TRIANGLE";
      }
      if (debug)
      {
         System.out.println(cmd);
      }
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      boolean isOK = true;
      // isOK is reset on every line, so only the final line decides. For example, "550 x" followed
      // by "200 y" passes.
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }

      // The stream is closed here; no disconnect is made, even with keepAlive on.
      dataIn.close();

      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   /**
    * Closing is the same as quitting: a QUIT request is sent.
    */
   public void close()
      throws IOException
   {
      quit();
   }

   public void setAccount(String account)
      throws IOException, java.net.UnknownHostException
   {
   }

   /**
    * No-op. Host and port come from the constructor, and each command opens its own HTTP request.
    */
   public void connect(String host, int port)
      throws IOException, java.net.UnknownHostException
   {
   }

   public void login(String user, String password)
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      // These fields must be set before buildUrl runs, because buildUrl reads user and password to
      // fill u and p.
      this.user = user;
      this.password = password;
      // buildUrl also stores this URL in the url field. The nd, f and st parameters are sent
      // empty.
      java.net.URL url = buildUrl("LOGIN", "", "", "");
      if (debug)
      {
         System.out.println(url.toString());
      }
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      con.setDoInput(true);
      con.setAllowUserInteraction(false);
      // Caching is disabled so the login reply is fetched from the server each time.
      con.setUseCaches(false);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line;
      response = "";
      boolean isOK = false;
      boolean isKO = true;
      while ((line = dataIn.readLine()) != null)
      {
         response += line + "\n";

         // A line starting with PWD means the next line holds the starting directory in double
         // quotes.
         if (line.indexOf("PWD") == 0)
         {
            currentDir = dataIn.readLine();
            response += currentDir + "\n";
            // For '257 "/home/u" is current' this yields "/home/u". With no quote on the line, the
            // bounds become 0 and -1, and substring throws StringIndexOutOfBoundsException.
            currentDir = currentDir.substring(currentDir.indexOf("\"") + 1, currentDir.lastIndexOf("\""));
            pathSeparator = currentDir.indexOf("\\") != -1 ? "\\" : "/";
            isOK = true;
         }
         else if (line.indexOf("SID") == 0)
         {
            // For "SID abc123" the start index is 0+4, giving "abc123"; the one character after
            // SID is skipped.
            sessionId = line.substring(line.indexOf("SID") + 4, line.length());
            isOK = true;
         }
         else if (line.startsWith("5"))
         {
            dataIn.close();
            // Any line starting with 5 aborts the login. Lines read before it are already in
            // response.
            throw new FtpLoginException("Can't login");
         }
      }

      // Reached whenever the reply ends without a 5 line, whether or not PWD or SID lines
      // appeared.
      connected = true;
      lastCommand = "LOGIN\n";

      // Read the headers
      int i = 0;
      String key = "";
      String headerKey = "";
      // getHeaderField(i) walks the headers by index until it returns null; the values are only
      // printed when debug is on.
      while ((headerKey = con.getHeaderField(i++)) != null)
      {
         if (debug)
         {
            System.out.println(headerKey);
         }
      }

      dataIn.close();

      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }

      // Test if resume is supported
      if (debug)
      {
         System.out.print("Testing if resume supported... ");
      }
      // Runs after sessionId is set, so the probe request already carries the session.
      resumeSupported = testResume();
      if (debug)
      {
         System.out.println(resumeSupported);
      }
   }

   public void loginUser(String user)
      throws IOException
   {
      // Logs in with an empty password.
      login(user, "");
   }

   /**
    * Requests a remote file and returns its content as a text reader
    */
   public BufferedReader openTextReader(String remoteFileName)
      throws IOException
   {
      // The returned reader wraps the connection's stream, and the caller must close it.
      // InputStreamReader decodes with the platform default charset.
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      String sUrl = buildBaseUrl();
      sUrl += "&c=GET&f=" + URLEncoder.encode(remoteFileName);
      if (debug)
      {
         System.out.println(sUrl);
      }
      URL url = new URL(sUrl);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = null;
      if (compressed)
      {
         dataIn = new DataInputStream(new GZIPInputStream(con.getInputStream()));
      }
      else
      {
         dataIn = new DataInputStream(con.getInputStream());
      }
      lastCommand = "GET " + remoteFileName;
      // No status reply is read here, so a fixed 150 line is stored for callers that expect one.
      response = "150 Opening data connection.\n";
      return new BufferedReader(new java.io.InputStreamReader(dataIn));
   }

   /**
    * Requests a remote file and returns its content as a byte stream
    */
   public BufferedInputStream openReadStream(String remoteFileName)
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      String sUrl = buildBaseUrl();
      // Same GET request as openTextReader, but the body is returned as raw bytes.
      sUrl += "&c=GET&f=" + URLEncoder.encode(remoteFileName);
      if (debug)
      {
         System.out.println(sUrl);
      }
      URL url = new URL(sUrl);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = null;
      if (compressed)
      {
         dataIn = new DataInputStream(new GZIPInputStream(con.getInputStream()));
      }
      else
      {
         dataIn = new DataInputStream(con.getInputStream());
      }
      lastCommand = "GET " + remoteFileName;
      response = "150 Opening data connection.\n";
      return new BufferedInputStream(dataIn);
   }

   public java.io.BufferedInputStream openResumeRead(String remoteFileName, long offset)
      throws java.io.IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      String sUrl = buildBaseUrl();
      // The offset is sent as o in decimal; for example, offset 1048576 appends "&o=1048576".
      sUrl += "&c=GETRESUME&f=" + URLEncoder.encode(remoteFileName) + "&o=" + offset;
      if (debug)
      {
         System.out.println(sUrl);
      }
      URL url = new URL(sUrl);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = null;
      if (compressed)
      {
         dataIn = new DataInputStream(new GZIPInputStream(con.getInputStream()));
      }
      else
      {
         dataIn = new DataInputStream(con.getInputStream());
      }
      lastCommand = "GETRESUME " + remoteFileName;
      response = "150 Opening data connection.\n";
      return new BufferedInputStream(dataIn);
   }

   public BufferedWriter openStoreWriter(String remoteFileName)
      throws IOException
   {
      // Returns null; no writer is offered.
      return null;
   }

   /**
    * Sends MOVE with no file or target beyond the shared session parameters.
    */
   public void move()
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      String cmd = buildBaseUrl();
      cmd = cmd + "&c=MOVE";
      if (debug)
      {
         System.out.println(cmd);
      }
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      lastCommand = "MOVE ";
      // isOK starts true and is only ever cleared, so a 5 line anywhere in the reply fails the
      // call.
      boolean isOK = true;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }

         response = response + line + "\n";
      }

      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }

      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   /**
    * Uses the same any-line rule as move, and closes no connection afterwards.
    */
   public void saveLocal()
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      String cmd = buildBaseUrl();
      cmd = cmd + "&c=SAVELOCAL";
      if (debug)
      {
         System.out.println(cmd);
      }
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      lastCommand = "SAVELOCAL ";
      boolean isOK = true;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }

         response = response + line + "\n";
      }

      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   public boolean isResumeSupported()
   {
      return resumeSupported;
   }

   private boolean testResume()
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      // Returns before any request when resume is switched off by setResumeAllowed.
      if (resumeAllowed == false)
      {
         return false;
      }
      String sUrl = buildBaseUrl();
      sUrl += "&c=TESTRESUME";
      if (debug)
      {
         System.out.println(sUrl);
      }
      URL url = new URL(sUrl);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      // Expects at least one line in the reply. On an empty body readLine returns null and the
      // trim call throws NullPointerException.
      String line = dataIn.readLine().trim();
      dataIn.close();

      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }

      // Only the exact text "true", after trimming, counts; "True" or "yes" gives false.
      if (line.equals("true"))
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * No request is made and null is returned. The upload URL is only stored in the url field for
    * the caller to fetch through getUrl.
    */
   public java.io.BufferedOutputStream openWriteStream(String remoteFileName)
      throws IOException
   {
      // Reset the response string
      lastCommand = "STOR " + remoteFileName;
      response = "150 Opening data connection.\n";
      String sUrl = buildBaseUrl();
      // For a file "a.txt" with resume supported, this appends "&frs=true&f=a.txt&c=PUT".
      sUrl += "&frs=" + resumeSupported + "&f=" + URLEncoder.encode(remoteFileName) + "&c=PUT";
      url = new URL(sUrl);
      if (debug)
      {
         System.out.println(sUrl);
      }
      return null;
   }

   public java.io.BufferedWriter openWriter(String remoteFileName)
      throws IOException
   {
      return null;
   }

   /**
    * Works like openWriteStream but builds c=APPE; it also returns null and leaves the URL in the
    * url field.
    */
   public java.io.BufferedOutputStream appendFile(String remoteFileName)
      throws IOException
   {
      lastCommand = "APPE " + remoteFileName;
      response = "150 Opening data connection.\n";
      String sUrl = buildBaseUrl();
      sUrl += "&frs=" + resumeSupported + "&f=" + URLEncoder.encode(remoteFileName) + "&c=APPE";
      url = new URL(sUrl);
      if (debug)
      {
         System.out.println(sUrl);
      }
      return null;
   }

   public java.io.BufferedInputStream listNames()
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      // NLST is sent with no path, so the listing follows the d parameter, which is currentDir.
      String cmd = buildBaseUrl();
      cmd = cmd + "&c=NLST";
      if (debug)
      {
         System.out.println(cmd);
      }
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = null;

      if (compressed)
      {
         dataIn = new DataInputStream(new GZIPInputStream(con.getInputStream()));
      }
      else
      {
         dataIn = new DataInputStream(con.getInputStream());
      }
      lastCommand = "NLST";
      response = "150 Opening ASCII data connection for file list.\n";
      return new BufferedInputStream(dataIn);
   }

   public java.io.BufferedInputStream list()
      throws IOException
   {
      // Lists with an empty directory argument.
      return listDetails("");
   }

   public java.io.BufferedInputStream listDetails(String dir)
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      // The dir argument is not placed in the URL; the listed directory comes from d.
      String cmd = buildBaseUrl();
      cmd = cmd + "&c=LIST";
      if (debug)
      {
         System.out.println(cmd);
      }
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = null;

      if (compressed)
      {
         dataIn = new DataInputStream(new GZIPInputStream(con.getInputStream()));
      }
      else
      {
         dataIn = new DataInputStream(con.getInputStream());
      }
      lastCommand = "LIST";
      response = "150 Opening ASCII data connection for file list.\n";
      return new BufferedInputStream(dataIn);
   }

   public void changeDir(String dirToJump)
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      lastCommand = "CWD " + dirToJump;
      String cmd = buildBaseUrl();
      cmd = cmd + "&c=CHDIR&nd=" + URLEncoder.encode(dirToJump);
      if (debug)
      {
         System.out.println(cmd);
      }
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";

      // isOK starts false, so an empty reply throws. Otherwise the last line decides, as in the
      // other command methods.
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }

      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }
      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
      else
      {
         // The argument is stored verbatim. A relative name such as "sub" becomes d=sub on later
         // requests and is not joined to the previous path.
         currentDir = dirToJump;
      }
   }

   public void rename(String fromName, String toName)
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      // Both FTP steps go into the label, joined by a newline, although only one RENAME request is
      // sent.
      lastCommand = "RNFR " + fromName + "\nRNTO " + toName;
      String cmd = buildBaseUrl();
      String of = URLEncoder.encode(fromName);
      String nf = URLEncoder.encode(toName);
      cmd = cmd + "&c=RENAME&of=" + of + "&nf=" + nf;
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }

      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }

      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   public void site(String parms)
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      lastCommand = "SITE " + parms;
      String cmd = buildBaseUrl();
      // The whole parameter string is URL-encoded into st.
      cmd = cmd + "&c=SITE&st=" + URLEncoder.encode(parms);
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }
      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }
      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   public void allocate(long size)
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      lastCommand = "ALLO " + size;
      String cmd = buildBaseUrl();
      // The size travels as o in decimal.
      cmd = cmd + "&c=ALLO&o=" + size;
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }

      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }

      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   public boolean tryAcquire()
      throws java.io.IOException
   {
      // Returns true only when available was false, setting it true. A second call in a row
      // therefore returns false.
      if (available == false)
      {
         available = true;
         return true;
      }
      else
      {
         return false;
      }
   }

   public boolean release()
      throws java.io.IOException
   {
      // The mirror of tryAcquire: it returns true only when available was true, and leaves it
      // false. The flag reaches the server as b.
      if (available == true)
      {
         available = false;
         return true;
      }
      else
      {
         return false;
      }
   }

   public void flush()
      throws java.io.IOException
   {
   }

   public String getCertInfo()
      throws java.io.IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      // Uses cgiUrl directly with no session parameters and sets no PS or IP header. The reply is
      // not checked for 5 lines and is returned as well as stored.
      String cmd = cgiUrl;
      cmd = cmd + "c=CERTINFO";
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      while ((line = dataIn.readLine()) != null)
      {
         response = response + line + "\n";
      }
      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }
      return response;
   }

   public void sendQuote(String command)
      throws java.io.IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      lastCommand = command;
      String cmd = buildBaseUrl();
      // The raw FTP command goes URL-encoded in qc. getSize and getModTime rely on the reply
      // staying in response afterwards.
      cmd = cmd + "&c=QUOTE&qc=" + URLEncoder.encode(command);
      if (debug)
      {
         System.out.println(cmd);
      }
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }

      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }

      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   public long getSize(String remoteFileName)
      throws IOException
   {
      sendQuote("TYPE I"); // some servers refuse SIZE in ASCII mode
      sendQuote("SIZE " + remoteFileName);
      // For a reply "213 1048576\n", substring(4) and trim give "1048576". A reply with a second
      // line leaves extra text, and parseLong throws NumberFormatException.
      return Long.parseLong(response.substring(4).trim());
   }

   public Date getModTime(String remoteFileName)
      throws IOException
   {
      sendQuote("MDTM " + remoteFileName);
      // The whole stored reply text is handed to PlainFtpConnection.parseTime.
      return PlainFtpConnection.parseTime(response);
   }

   public void changeToParent()
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      // currentDir is left unchanged here, so d keeps the old directory until fetchCurrentDir
      // refreshes it.
      lastCommand = "CDUP";
      String cmd = buildBaseUrl();
      cmd = cmd + "&c=CDUP";
      if (debug)
      {
         System.out.println(cmd);
      }
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }

      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }

      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   public void makeDirectory(String dirToMake)
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      lastCommand = "MKDIR " + dirToMake;
      String cmd = buildBaseUrl();
      // The new directory name goes in nd; the parent comes from d.
      cmd = cmd + "&nd=" + URLEncoder.encode(dirToMake) + "&c=MKDIR";
      if (debug)
      {
         System.out.println(cmd);
      }
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      con.setDoInput(true);
      con.setAllowUserInteraction(false);
      con.setUseCaches(false);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }
      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }
      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   public void removeDirectory(String dirToRemove)
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      if (debug)
      {
         System.out.println("RMD " + dirToRemove);
      }
      // buildUrl sends the name in nd with c=RMDIR, and it also overwrites the url field.
      java.net.URL url = buildUrl("RMDIR", dirToRemove, "", "");
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      lastCommand = "RMD " + dirToRemove;
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }
      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }

      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   public void deleteFile(String fileToDelete)
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      if (debug)
      {
         System.out.println("DELE " + fileToDelete);
      }
      // only the name after the last '/' is sent
      java.net.URL url = buildUrl("DELE", "", fileToDelete.substring(fileToDelete.
         lastIndexOf("/") + 1, fileToDelete.length()), "");
      // For "/pub/a.txt" only "a.txt" goes in f; a name with no slash is sent whole, since
      // lastIndexOf returns -1. The directory comes from d.
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      lastCommand = "DELE " + fileToDelete;
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }
      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }


      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   /**
    * No-op. A resume offset is passed straight to openResumeRead instead.
    */
   public void setOffset(long rf)
      throws IOException
   {
   }

   public String fetchCurrentDir()
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      lastCommand = "PWD";
      String cmd = "";
      cmd = buildBaseUrl();
      cmd = cmd + "&c=PWD";
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      con.setDoInput(true);
      con.setAllowUserInteraction(false);
      con.setUseCaches(false);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }

      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }
      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
      else
      {
         // For '257 "/pub/" is current', this takes "/pub/" and the step below trims it to "/pub".
         // A root of "/" ends up as "".
         currentDir = response.substring(response.indexOf("\"") + 1, response.lastIndexOf("\""));
         // strip a trailing separator
         if (currentDir.endsWith(pathSeparator))
         {
            currentDir = currentDir.substring(0, currentDir.length() - 1);
         }
      }
      return currentDir;
   }

   /**
    * The system type is only left in response; nothing is returned or parsed.
    */
   public void getSystemType()
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      lastCommand = "SYST";
      String cmd = buildBaseUrl();
      cmd = cmd + "&c=SYST";
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }
      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }
      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   public void noop()
      throws IOException
   {
      if (privileged)
      {
         PrivilegeManager.enablePrivilege("UniversalPropertyRead");
         PrivilegeManager.enablePrivilege("UniversalFileAccess");
         PrivilegeManager.enablePrivilege("UniversalConnect");
         PrivilegeManager.enablePrivilege("UniversalAccept");
         PrivilegeManager.enablePrivilege("UniversalExecAccess");
      }
      lastCommand = "NOOP";
      String cmd = buildBaseUrl();
      // Sends NOOP with the session parameters.
      cmd = cmd + "&c=NOOP";
      URL url = new URL(cmd);
      URLConnection con = url.openConnection();
      con.setRequestProperty("PS", "" + proxyEnabled);
      con.setRequestProperty("IP", "" + clientIp);
      DataInputStream dataIn = new DataInputStream(con.getInputStream());
      String line = "";
      response = "";
      boolean isOK = false;
      while ((line = dataIn.readLine()) != null)
      {
         if (debug)
         {
            System.out.println(line);
         }
         if (line.startsWith("5"))
         {
            isOK = false;
         }
         else
         {
            isOK = true;
         }

         response = response + line + "\n";
      }
      if (isKeepAlive())
      {
         ((HttpURLConnection) con).disconnect();
      }
      if (isOK == false)
      {
         throw new FtpCommandException(lastCommand);
      }
   }

   public java.net.URL buildUrl(String cmd, String nd, String file, String parms)
      throws java.net.MalformedURLException
   {
      // r is the current time in milliseconds. It is sent as r and also keys encodeParam, so the
      // scrambled credentials change from one request to the next.
      String r = "";
      r += new Date().getTime();
      String sUrl = cgiUrl + "r=" + r + "&sid=" + sessionId + "&gz=" + compressed + "&b=" + available + "&u=" +
         URLEncoder.encode(encodeParam(user, r)) + "&h=" + URLEncoder.encode(encodeParam(host, r)) + "&p=" + URLEncoder.encode(
         encodeParam(password, r)) + "&psv=" + passiveValue + "&prt=" + port +
         "&d=" + URLEncoder.encode(currentDir) +
         "&nd=" + URLEncoder.encode(nd) + "&f=" +
         URLEncoder.encode(file) + "&st=" + URLEncoder.encode(parms) + "&c=" + cmd;
      // Stored in the url field as well as returned; removeDirectory, deleteFile and login go
      // through here.
      url = new URL(sUrl);
      return url;
   }

   public String buildBaseUrl()
      throws java.net.MalformedURLException
   {
      String r = "";
      r += new Date().getTime();
      // Builds the same prefix as buildUrl minus nd, f, st and c. Callers append their own
      // "&c=..." and arguments.
      return cgiUrl + "r=" + r + "&sid=" + sessionId + "&gz=" + compressed + "&b=" + available + "&u=" +
         URLEncoder.encode(encodeParam(user, r)) + "&h=" + URLEncoder.encode(encodeParam(host, r)) + "&" +
         "p=" + URLEncoder.encode(encodeParam(password, r)) + "&" +
         "psv=" + passiveValue + "&prt=" + port + "&d=" +
         URLEncoder.encode(currentDir);
   }

   /**
    * Appends the 9-byte text "textfile " until the file reaches 2000000 bytes. Each write goes
    * straight to the file, so length grows after every call.
    */
   public static void main(String argv[])
      throws Exception
   {
      File newFile = new File("c:\\temp\\textfile.txt");
      FileOutputStream out = new FileOutputStream(newFile);
      while (newFile.length() < 2000000L)
      {
         out.write(new String("textfile ").getBytes());
      }

      out.close();
   }

   // Shifts each character by the key so the result stays printable and free of quotes
   private static String encodeParam(String str, String key)
   {
      // An empty key returns the input unchanged, which also keeps the modulo below from dividing
      // by zero.
      if (key.equals(""))
      {
         return str;
      }
      char keyArray[] = key.toCharArray();
      char strArray[] = str.toCharArray();
      for (int i = 0; i < strArray.length; i++)
      {
         // Key characters repeat cyclically; with a timestamp key they are the digits of r.
         int tmp = strArray[i] + keyArray[i % keyArray.length];
         // Repeats until the value is printable (33 to 126) and is neither a double nor a single
         // quote. For example, 'a'(97)+'1'(49)=146, and 146-94=52 gives '4'. For
         // 'P'(80)+'0'(48)=128, the first step gives 34 (a quote), and adding 48 gives 82, 'R'.
         while (tmp <= 32 || tmp > 126 || tmp == 34 || tmp == 39)
         {
            if (tmp <= 32)
            {
               // Folds low values back below 126; for example, 20 becomes 126-12=114.
               tmp = 126 - Math.abs(32 - tmp);
            }
            else if (tmp > 126)
            {
               tmp -= 94;
            }
            else
            {
               tmp += keyArray[i % keyArray.length];
            }
         }
         strArray[i] = (char) tmp;
      }

      return new String(strArray);
   }

   /**
    * No-op; a timeout is not applied to requests.
    */
   public void setTimeout(int milis)
   {
   }

   public void setBlockSize(int blocks)
   {
   }

   public void setLimit(int limit)
   {
   }

   /**
    * Always -1, as are getPosition and getProgress.
    */
   public int getTimeout()
   {
      return -1;
   }

   public int getPosition()
   {
      return -1;
   }

   public int getProgress()
   {
      return -1;
   }

   public boolean isProxyEnabled()
   {
      return proxyEnabled;
   }

   public void setProxyEnabled(boolean proxyEnabled)
   {
      this.proxyEnabled = proxyEnabled;
   }

   public boolean isCompressed()
   {
      return compressed;
   }

   public void setCompressed(boolean compressed)
   {
      this.compressed = compressed;
   }

   public void setResumeAllowed(boolean resumeAllowed)
   {
      this.resumeAllowed = resumeAllowed;
   }

   public boolean isResumeAllowed()
   {
      return resumeAllowed;
   }

   public void setDebug(boolean debug)
   {
      this.debug = debug;
   }

   public void setKeepAlive(boolean newkeepAlive)
   {
      // Takes effect on the next command; the streaming methods never disconnect.
      keepAlive = newkeepAlive;
   }

   public boolean isKeepAlive()
   {
      return keepAlive;
   }

   public String getSessionId()
   {
      // Empty before login and after quit.
      return sessionId;
   }
}
