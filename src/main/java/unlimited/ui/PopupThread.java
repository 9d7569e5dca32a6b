package unlimited.ui;

import unlimited.popup.PopupWindow;

/**
 * Shows the popup window of an image canvas for a while, then hides it.
 */
class PopupThread extends Thread {
    private final PopupWindow popup;

    /**
     * The popup is taken now; a later change of owner.popup is not seen.
     */
    PopupThread(ImageCanvas owner) {
      this.popup = owner.popup;
    }
    public void run() {
      popup.showLater();
    }
  }
