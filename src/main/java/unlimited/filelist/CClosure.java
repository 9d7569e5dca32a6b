package unlimited.filelist;

import unlimited.util.ui.TipWindow;

/**
 * Shows the tip window of an image canvas for a while, then hides it.
 */
class CClosure extends Thread
{
  private final TipWindow tip;

  CClosure(ImageCanvas owner)
  {
    tip = owner.tooltip;
  }

  public void run()
  {
    tip.showTemporarily();
  }
}
