/*
 * Thread that, once started, shows a popup menu over a RemoteFileTree at the given x, y position,
 * so the show call runs on that new thread rather than on the caller's.
 */
package unlimited.popup;

import java.awt.PopupMenu;

class ShowMenuThread extends Thread {

    private final PopupMenu pumOptions;
    private final RemoteFileTree list;
    private final int x,y;
    private final RemoteFileTree owner;

    ShowMenuThread(RemoteFileTree owner, PopupMenu pumOptions, RemoteFileTree list, int x, int y) {
      this.owner = owner;
      this.pumOptions = pumOptions;
      this.list = list;
      this.x = x;
      this.y = y;
    }
    public void run() {
      pumOptions.show(list,x,y);
    }
  }
