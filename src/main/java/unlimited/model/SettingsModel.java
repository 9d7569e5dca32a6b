/*
 * Abstract observable source of transfer progress: per-file and overall percentages, rates in
 * kbps, byte and file counts, and elapsed time for the current file, together with a settable
 * cancel flag and a wasCancelled query.
 */
package unlimited.model;

import java.util.Observable;

public abstract class SettingsModel extends Observable {

	abstract public int getFilePercent();
	abstract public int getTotalPercent();
	abstract public double getFileRateKbps();
	abstract public double getAverageRateKbps();
	abstract public String getFileName();
	abstract public long getFileBytesDone();
	abstract public boolean isCancelled();
	abstract public long getFileSize();
	abstract public void setCancelled(boolean v);
	abstract public double getFileElapsed();
	abstract public boolean wasCancelled();
	abstract public int getFileCount();
	abstract public int getFilesDone();
	abstract public long getTotalBytes();
	abstract public long getBytesDone();

}
