package unlimited.popup;

/**
 * Shows a popup window for three seconds, then hides it.
 */
class PopupTimer extends Thread {
    private final PopupWindow popup;

    PopupTimer(PopupWindow popup) {
      this.popup = popup;
    }
    public void run() {
      popup.setVisible(true);
      try {
        // An interrupt cuts the wait short and hides the popup at once.
        Thread.sleep(3000);
      } catch (InterruptedException e) {
      }
      popup.setVisible(false);
    }
  }
