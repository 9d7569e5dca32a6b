package unlimited.filelist;

import unlimited.util.ui.TipWindow;

/**
 * Shows the tip window of an image canvas for a while, then hides it.
 */
class TipThread extends Thread
{
  private final TipWindow tip;

  TipThread(ImageCanvas owner)
  {
    // Takes the window when the thread is created, so hideTooltip clearing the field later does
    // not affect it.
    tip = owner.tooltip;
  }

  public void run()
  {
    tip.showTemporarily();
  }
}
