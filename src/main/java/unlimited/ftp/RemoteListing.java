/*
 * Keeps an ordered list of remote file entries for one directory path, together with the path
 * separator guessed from that path. Entries are added, inserted, removed and read by position in
 * one shared Vector, which the iterator and toString also walk in order.
 */
package unlimited.ftp;

import java.util.Iterator;
import java.util.Vector;

public class RemoteListing
{
	Vector entries = new Vector();
	String separator="/";
	String path="";

	public RemoteListing(String path) 
	{
		this.path=path;
		// A backslash in the path means a Windows-style server.
		separator = path.indexOf("\\") != -1 ? "\\" : "/";
	}

	public RemoteFileEntry entryAt(int index) 
	{
		return (RemoteFileEntry) entries.elementAt(index);
	}

	public void insertEntry(RemoteFileEntry entry, int index) 
	{
		entries.insertElementAt(entry, index);
	}

	public void insertAll(RemoteListing listing, int index) 
	{
		for (int j = 0; j < listing.count(); j++) {
			// Incrementing index keeps copied entries in source order: inserting two at index 1
			// places them at 1 and 2, shifting later entries down.
			entries.insertElementAt(listing.entryAt(j), index++);
		}
	}

	public void addEntry(RemoteFileEntry entry) 
	{
		entries.addElement(entry);
	}

	public void removeEntry(int index) 
	{
		entries.removeElementAt(index);
	}

	public int count() 
	{
		return entries.size();
	}

	public String toString() 
	{
		String result = "";
		for (int i = 0; i < count(); i++)
		{
			// Each entry ends with a newline, so an empty listing yields an empty string.
			result += entries.elementAt(i).toString() + "\n";
		}
		return result;
	}

	public String getSeparator() 
	{
		return separator;
	}
	
	public String getPath() 
	{
		return path;
	}
	
	public void setPath(String path) 
	{
		// The separator is not recomputed here.
		this.path = path;
	} 
	
	public void setSeparator(String separator) 
	{
		this.separator = separator;
	}
	
	public Iterator iterator() 
	{
	    return entries.iterator();
	}
}
