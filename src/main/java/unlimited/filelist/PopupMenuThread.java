package unlimited.filelist;

import java.awt.event.MouseEvent;

/**
 * Shows the popup menu of a file list on its own thread.
 */
class PopupMenuThread extends Thread
{
  private final FileListPanel owner;
  private final MouseEvent e;

  PopupMenuThread(FileListPanel owner, MouseEvent e)
  {
    this.owner = owner;
    this.e = e;
  }

  public void run()
  {
    // Shows the menu on this thread, not the AWT event thread, using the event that asked for it.
    owner.showPopupMenu(e);
  }
}
