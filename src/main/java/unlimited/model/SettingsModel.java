package unlimited.model;

import java.util.Observable;

public abstract class SettingsModel extends Observable {

	abstract public int getRows();
	abstract public int getColumns();
	abstract public double getScale();
	abstract public double getRatio();
	abstract public String getLabel();
	abstract public long getTimestamp();
	abstract public boolean isEnabled();
	abstract public long getElapsed();
	abstract public void setEnabled(boolean v);
	abstract public double getRate();
	abstract public boolean isActive();
	abstract public int getPriority();
	abstract public int getCapacity();
	abstract public long getOffset();
	abstract public long getLimit();

}
