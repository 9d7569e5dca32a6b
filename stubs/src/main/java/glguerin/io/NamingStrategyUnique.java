/*
 * Stand-in for Gregory Guerin's MacBinary Toolkit (no registry serves it).
 * Written from the MacBinary format; only what FtpSession.decodeMacBinary uses.
 */
package glguerin.io;

import java.io.File;
import java.io.IOException;

/**
 * Names a new file in a directory: the wanted name when no file has it yet,
 * otherwise the first free one of "name.1", "name.2", ...
 */
public class NamingStrategyUnique {

	/** Creates the file, empty, under the first free name and returns it. */
	public File createUnique(File dir, String name) throws IOException {
		File file = new File(dir, name);
		for (int i = 1; !file.createNewFile(); i++)
			file = new File(dir, name + "." + i);
		return file;
	}
}
