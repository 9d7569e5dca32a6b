package unlimited.model;

import java.util.Observable;

public abstract class FlagModel extends Observable {

	abstract public void setSelected(boolean v);
	abstract public boolean isVisible();
	abstract public boolean isRunning();
	abstract public boolean isEnabled();
	abstract public boolean isSelected();
	abstract public void reset();

}
