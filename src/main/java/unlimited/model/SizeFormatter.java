package unlimited.model;

import java.text.DecimalFormat;

/**
 * Writes a byte count as kilobytes ("12KB", at least 1) or, from a megabyte
 * on, as megabytes with one decimal ("1.5MB").
 */
public class SizeFormatter {

  public static String formatSize(long fileLen) {
    String sizeText = "";
    // Integer division truncates, and anything under 1024 bytes shows as 1KB. For example,
    // 1,572,864 bytes gives 1536 KB, which shows as "1.5MB".
    long size = fileLen / 1024;
    if(size == 0)
       size = 1;
    double s2 = size / 1024.0;

    if(s2 < 1)
       sizeText = new DecimalFormat().format(size) + "KB";
    else
       sizeText = new DecimalFormat("#.#").format(s2) + "MB";

    return sizeText;
  }

	/** The same for a count written in decimal */
	public static String formatSize(String fileLen) {
		// Text that is not a number throws NumberFormatException.
		return formatSize(Long.parseLong(fileLen.trim()));
	}
}
