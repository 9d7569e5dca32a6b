/*
 * Abstract observable flag set for a job: a settable cancel flag, running, active and finished
 * states, and a reset.
 */
package unlimited.model;

import java.util.Observable;

public abstract class FlagModel extends Observable {

	abstract public void setCancelled(boolean v);
	abstract public boolean isCancelled();
	abstract public boolean isRunning();
	abstract public boolean isActive();
	abstract public boolean isFinished();
	abstract public void reset();

}
