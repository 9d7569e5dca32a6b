/*
 * Extracts a target path from a shortcut file by reading its first 4096 bytes and picking a
 * zero-terminated byte run, chosen by which fixed-offset pattern the bytes match. One branch
 * rebuilds a path by appending fragments to a prefix for as long as the growing path exists on
 * disk. Any exception, a result shorter than four characters or a result that does not exist as a
 * file all make resolveTarget return the shortcut path it was given.
 */
package unlimited.util.system;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.util.StringTokenizer;

/**
 * A resolver that extracts the target path
 * of a Windows LNK shortcut
 */
public class ShortcutResolver
{
    /**
     * Prints the resolved target of a sample shortcut path;
     * the arguments are ignored
     */
    public static void main(String[] args)
    {
        System.out.println(ShortcutResolver.resolveTarget(
                "C:\\Documents and Settings\\User\\NetHood\\c on Workstation\\target.lnk"));
    }

    /**
     * Reads the shortcut file and returns the target path found in it,
     * or the shortcut path itself when no valid existing target is found
     */
    public static String resolveTarget(String jLNK)
    {

        String target = "";

        try
        {

            FilterInputStream in =
                new BufferedInputStream(new FileInputStream(jLNK));
            // Bytes not filled by the read stay zero, so a short file still leaves zero
            // terminators for the scans below.
            byte[] content = new byte[4096];
            in.read(content);
            in.close();

            // ISO-8859-1 maps each byte to exactly one char, so indexes found in contentStr are
            // also valid offsets into content.
            String contentStr = new String(content, "ISO-8859-1");
            int i;
            int loc, readstrlen;
            String readstr;

            // two ways to get the start of target info
            if (content[187] == ':' && content[188] == '\\')
            {
                // The run starts one byte before the ':' found at offset 187 and ends at the next
                // zero byte; if no zero byte follows, the length is negative, new String throws,
                // and the catch returns jLNK.
                loc = 186;
                readstrlen = 0;
                for (i = loc; i < content.length; i++)
                {
                    if (content[i] == 0){
                        readstrlen = i;
                        break;
                    }

                }
                target = new String(content, loc, readstrlen - loc);
            }

            else if (contentStr.indexOf("\\\\") !=
                     contentStr.lastIndexOf("\\\\"))
            {
                // With two or more occurrences of a double backslash, the target is the run from
                // the last occurrence up to the next zero byte.
                loc = contentStr.lastIndexOf("\\\\");
                readstrlen = 0;
                for (i = loc; i < content.length; i++)
                {
                    if (content[i] == 0){
                        readstrlen = i;
                        break;
                    }

                }
                target = new String(content, loc, readstrlen - loc);
            }

            else if (contentStr.indexOf("\\\\") == contentStr.lastIndexOf("\\\\"))
            {
                // Reached with exactly one occurrence, or none, since indexOf and lastIndexOf both
                // return -1 then.
                if (contentStr.indexOf("\\\\") != -1)
                {
                    // Finds the next repeat of the three characters at offsets 101-103, searching
                    // from 104; if there is none, loc is -1, content[-1] throws, and the catch
                    // returns jLNK.
                    loc = contentStr.indexOf(new String(content, 101, 3, "ISO-8859-1"), 104);

                        readstrlen = 0;
                        for (i = loc; i < content.length; i++)
                        {
                            if (content[i] == 0){
                                readstrlen = i;
                                break;
                            }

                        }
                        String pathFrag = new String(content, loc, readstrlen - loc);
                        // Grows a prefix from the first fragment token while each longer path
                        // exists; for the fragment C:\a\b, where only C:\a exists, gen ends as
                        // C:\a\ and the loop stops.
                        StringTokenizer tok = new StringTokenizer(pathFrag,"\\");
                        String gen = new StringBuffer().append(tok.nextToken()).append("\\").toString();
                        while (tok.hasMoreTokens())
                        {
                            String next = tok.nextToken();
                            if (new File((new StringBuffer()).append(gen).append(next).toString()).exists()){
                                   gen = (new StringBuffer()).append(gen).append(next).append(new StringBuffer().append("\\").toString()).toString();
                            }
                            else
                            break;
                       }
                        loc = 0;
                       // Scans backward for two adjacent bytes of value 92; starting at length - 3
                       // keeps i + 1 in range, and loc stays 0 when none is found.
                       for (i = content.length - 3; i >= 0; i--)
                       {
                            if ((content[i] == 92) && (content[i+1] == 92)){
                                loc = i;
                                break;
                            }
                        }
                        readstrlen = 0;
                        for (i = loc; i < content.length; i++)
                        {
                            if (content[i] == 0){
                                readstrlen = i;
                                break;
                            }
                        }
                        // Skips the zero that ends that run and takes the following
                        // zero-terminated run as the tail appended to gen.
                        loc = readstrlen + 1;
                        readstrlen = 0;
                        for (i = loc; i < content.length; i++)
                        {
                            if (content[i] == 0){
                                readstrlen = i;
                                break;
                            }
                        }
                        target = (new StringBuffer())
                                    .append(gen).append(new String(content, loc, readstrlen - loc))
                                    .toString();
                    }

                else
                {
                    if (content[102] ==':' && content[103] =='\\')
                    {
                        int[] startcheck = {content[101],content[102],content[103]};
                        byte[] startcheckstr = new byte[3];
                        loc = 0;
                        // Looks from offset 120 for a repeat of the three bytes at 101-103;
                        // stopping at length - 2 keeps i + 2 in range, and with no repeat the run
                        // is read from offset 0.
                        for (i = 120; i < content.length - 2 ; i++)
						{
							if ((content[101] == content[i]) && (content[102] == content[i+1]) && (content[103] == content[i+2])) {
								loc = i;
								break;
							}
						}
	                    readstrlen = 0;
                        for (i = loc; i < content.length; i++)
                        {
                            if (content[i] == 0){
                                readstrlen = i;
                                break;
                            }
                        }
                        target = (new String(content,loc , readstrlen - loc));
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            target = jLNK;
        }
        //this means that the file path is too short to be valid
        //so we return the original .lnk path
        if (target.length() < 4)
        {
            // Also covers the empty string left when no branch assigned a target.
            target = jLNK;
        }

        // this means that the file doesn't exist and so its probably not valid
        // so we return the original .lnk path
        if (!new File(target).exists())
        {
            // The result is therefore either a path that existed when checked or jLNK itself.
            target = jLNK;
        }

        return target;
    }
}
