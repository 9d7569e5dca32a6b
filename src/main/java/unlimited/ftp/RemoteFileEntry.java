package unlimited.ftp;

import java.util.StringTokenizer;

/**
 * One line of a remote directory listing: a file, a directory or a link,
 * with its size and date as the server gives them.
 */
public class RemoteFileEntry {
	String name;
	String size;
	String date;
	boolean directory;
	boolean link;

	/**
	 * Reads a line of a Unix ("drwxr-xr-x 2 u g 4096 Jan 1 12:00 name") or
	 * DOS ("01-01-24 12:00PM <DIR> name") listing; returns null for any other
	 * line (a "total" line, say).
	 */
	public static RemoteFileEntry parse(String line) {
		StringTokenizer st = new StringTokenizer(line);
		// A line with fewer than four tokens, such as "total 12", is never an entry.
		if (st.countTokens() < 4)
			return null;
		RemoteFileEntry entry = new RemoteFileEntry();
		String first = st.nextToken();
		int fields;
		if (Character.isDigit(first.charAt(0))) {
			// DOS: date, time, <DIR> or size, name
			entry.date = first + " " + st.nextToken();
			entry.size = st.nextToken();
			entry.directory = entry.size.equals("<DIR>");
			if (entry.directory)
				entry.size = "0";
			fields = 4;
		} else if (st.countTokens() >= 8 && "-dl".indexOf(first.charAt(0)) != -1) {
			// Unix: mode, links, owner, group, size, month, day, time or year, name
			entry.directory = first.charAt(0) == 'd';
			entry.link = first.charAt(0) == 'l';
			st.nextToken();
			st.nextToken();
			st.nextToken();
			entry.size = st.nextToken();
			entry.date = st.nextToken() + " " + st.nextToken() + " " + st.nextToken();
			fields = 9;
		} else
			return null;
		// the name is the rest of the line, spaces included
		StringTokenizer skip = new StringTokenizer(line);
		// Walks past the fields before the name (3 for DOS, 8 for Unix) to find where the name
		// starts.
		int at = 0;
		for (int i = 0; i < fields - 1; i++) {
			String token = skip.nextToken();
			// Searching from the previous end keeps repeated values, such as equal owner and
			// group, in order.
			at = line.indexOf(token, at) + token.length();
		}
		entry.name = line.substring(at).trim();
		// A link keeps only the part before " -> ", not its target.
		if (entry.link && entry.name.indexOf(" -> ") != -1)
			entry.name = entry.name.substring(0, entry.name.indexOf(" -> "));
		if (entry.name.equals(".") || entry.name.equals(".."))
			return null;
		return entry;
	}

	/** Compares by name (0), size (1), date (2) or extension (3); the names decide ties. */
	int compareTo(RemoteFileEntry other, int key) {
		int c = 0;
		if (key == 1)
			c = Long.compare(bytes(), other.bytes());
		else if (key == 2)
			c = Long.compare(time(), other.time());
		else if (key == 3)
			c = extension().compareTo(other.extension());
		return c != 0 ? c : name.compareToIgnoreCase(other.name);
	}

	long bytes() {
		try {
			return Long.parseLong(size);
		} catch (NumberFormatException e) {
			// A size that is not a number sorts as 0.
			return 0;
		}
	}

	String extension() {
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	/** The date as milliseconds, for "Jan 1 12:00" (this year), "Jan 1 2024" or "01-01-24 12:00PM" */
	long time() {
		String[] formats = { "MMM d HH:mm yyyy", "MMM d yyyy", "MM-dd-yy hh:mmaa" };
		// Unix listings give a time instead of a year for recent files, so the current year is
		// appended. DOS dates start with a digit and are left as they are.
		String text = date.indexOf(':') != -1 && Character.isLetter(date.charAt(0))
				? date + " " + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) : date;
		for (int i = 0; i < formats.length; i++) {
			try {
				return new java.text.SimpleDateFormat(formats[i], java.util.Locale.US).parse(text).getTime();
			} catch (java.text.ParseException e) {
			}
		}
		// A date that fits none of the formats sorts as 0.
		return 0;
	}

	/** The entry as the file lists take it: name (directories end in "/", links in "*"), size and date. */
	public String toString() {
		return name + (directory ? "/" : link ? "*" : "") + "<" + size + "<" + date;
	}
}
