package unlimited.ui;

import unlimited.popup.PopupWindow;

/**
 * Shows the popup window of an image canvas for a while, then hides it.
 */
class CClosure extends Thread {
    private final PopupWindow popup;

    CClosure(ImageCanvas owner) {
      this.popup = owner.popup;
    }
    public void run() {
      popup.showLater();
    }
  }
