/*
 * A modal-style AWT progress dialog for a file transfer, with a percent title, a drawn progress
 * bar, size/speed/remaining-time labels, the current file name and a Cancel button. It can be fed
 * directly through the update and set methods, or attached to a SettingsModel as an Observer. In
 * that case each model notification pulls the current file's figures into updateProgress, and the
 * dialog disposes itself once the model is cancelled or every file and byte is done. A negative
 * percent is treated throughout as unknown progress.
 */
package unlimited.filelist;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;
import unlimited.ftp.Messages;
import unlimited.model.SettingsModel;
import unlimited.model.SizeFormatter;

public class TransferDialog extends Dialog implements Observer
{
   /**
    * Negative means unknown: the title then reads "Transferring" and the bar reads "unknown".
    */
   int percent = 0;
   String message = "";
   /**
    * Shown by updatePercent and updatePercentSpeed; updateProgress uses its own byte argument
    * instead.
    */
   long bytesCount = 0;
   /**
    * String form of the last speed in KB/s, also tested for "Infinity", "NaN" and "0.0" when
    * picking labels.
    */
   String speedText = "0";
   String extraText = "";
   long totalBytes = 0;
   /**
    * Stored and returned here only; nothing in this class reads it otherwise.
    */
   int retryCount = 0;
   int mode = 0;

   Label remainingLabel;
   Label sizeLabel;
   Label speedLabel;
   Label messageLabel;

   Canvas progressCanvas = new Canvas();

   Messages client = null;
   Button cancelButton = null;

  public void addCancelListener(ActionListener l) {
    // Works only after a constructor has run, since the button is created in the three-argument
    // constructor.
    cancelButton.addActionListener(l);
  }

  /**
   * Shows the progress of <i>model</i>, and closes when it is done;
   * Cancel cancels it.
   */
  public TransferDialog(final SettingsModel model, Messages frame, Frame parentFrame, boolean showDetails) {
      this(frame, parentFrame, showDetails);
      // Cancel only sets the model's flag; the dialog closes later, when update next runs and sees
      // isCancelled.
      model.addObserver(this);
      addCancelListener(new ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          model.setCancelled(true);
        }
      });
  }

  /** The model's transfer went on, or it is done: all files begun and all bytes in, or cancelled. */
  public void update(Observable o, Object arg) {
      // Assumes every observed object is a SettingsModel; any other Observable fails this cast.
      SettingsModel model = (SettingsModel) o;
      setTotalBytes(model.getFileSize());
      setMessage(model.getFileName());
      updateProgress(model.getFilePercent(), model.getFileBytesDone(), model.getFileRateKbps());
      if (model.isCancelled() || (model.getFilesDone() >= model.getFileCount() && model.getBytesDone() >= model.getTotalBytes())) {
        // Unregistering before disposal keeps further notifications from reaching a disposed
        // dialog.
        o.deleteObserver(this);
        // on the event thread: Cancel may be closing it there at the same time
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            dispose();
          }
        });
      }
  }

  public TransferDialog(Messages frame,Frame parentFrame) {
      this(frame, parentFrame, true);
  }

  public TransferDialog(Messages frame,Frame parentFrame, boolean showDetails)
  {
   super(parentFrame);

   client = frame;
   // Four rows, top to bottom: size/speed/time details, progress bar, file name, Cancel button.
   setLayout(new GridLayout(4, 1));
   setBackground(Color.lightGray);
   setResizable(false);

   setTitle("0%");

   cancelButton = new Button(client.getMessages().getProperty("DIALOG.CANCEL"));
   cancelButton.setActionCommand("CANCEL");

   sizeLabel = new Label(bytesCount + "", Label.CENTER);
   speedLabel = new Label(speedText + ".0 KB/s", Label.CENTER);
   messageLabel = new Label("", Label.CENTER);
   remainingLabel = new Label("", Label.CENTER);

   Panel messagePan = new Panel(new GridLayout(2, 1));
   messagePan.add(messageLabel);
   Panel cPan = new Panel(new FlowLayout(FlowLayout.CENTER));
   cPan.add(cancelButton);
   messagePan.add(cPan);

   Panel detailPan = null;
   if(showDetails) {
     detailPan = new Panel(new GridLayout(1, 3));
     detailPan.add(sizeLabel);
     detailPan.add(speedLabel);
     detailPan.add(remainingLabel);
   }
else {
     // shows only size
     detailPan = new Panel(new GridLayout(1, 1));
     detailPan.add(sizeLabel);

}
   progressCanvas.setSize(215, 25);
   Panel barPan = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 0));
   barPan.add(progressCanvas);

   add(detailPan);
   add(barPan);
   add(messageLabel);
   add(cPan);

   pack();
   // Keeps the packed height but fixes the width at 350, the same base width that updateProgress
   // restores.
   setSize(350, getSize().height);


   // center the dialog
   if(parentFrame.getLocation().x != 0)
      this.setLocation(parentFrame.getLocation().x + ((parentFrame.getSize().width / 2) - 150),
            parentFrame.getLocation().y + ((parentFrame.getSize().height / 2) - (getSize().height / 2)));
   else
      this.setLocation((parentFrame.getToolkit().getScreenSize().width / 2) - 150,
               (parentFrame.getToolkit().getScreenSize().height / 2) - (getSize().height / 2));

   // When the parent sits at x 0 the dialog is centred on the screen, otherwise on the parent.
   setResizable(false);
   }

    public void updateProgress(int p, long byteCount, double speed)
    {
         // Values above 100 are clipped so the title, bar and isComplete never exceed 100;
         // negatives pass through as unknown.
         percent = p;
         if(percent > 100)
            percent = 100;

         messageLabel.setText(message);

         if(percent < 0)
        	 setTitle("Transferring");
         else
        	 setTitle(percent + "%");

         sizeLabel.setText(formatSize(byteCount) + " of " + formatSize(totalBytes));

         speedText = speed + ""; //KBps not KBit
         // Cuts to one decimal, e.g. 12.345 becomes "12.3 KB/s".
         if(speedText.indexOf(".") > -1)
             speedLabel.setText(speedText.substring(0, (speedText.indexOf(".") + 2)) + " KB/s");
         else if(speed != 0 && !speedText.equals("Infinity") && !speedText.equals("NaN"))
             speedLabel.setText(speedText + " KB/s");
         else
             speedLabel.setText("unknown");

         // remaining time in seconds from the bytes still to transfer and the speed
         int totalSec = (int)((totalBytes - byteCount)/1024.0/speed);
         // E.g. total 2097152, done 1048576, speed 100 gives 1024 KB / 100 = 10 seconds, shown as
         // "0 min 10 sec"; 4000 seconds would give "1 hour 6 min".
         int minutes = totalSec / 60;
         int seconds = totalSec % 60;
         int hours = minutes / 60;
         int mins = minutes % 60;

         if(speedText.equals("Infinity") || speedText.equals("0.0") || totalBytes <= 0 || speedText.equals("NaN"))
            remainingLabel.setText("unknown");
         else
         {
            if(hours > 0)
               remainingLabel.setText(hours + " hour " + mins + " min");
            else if(hours == 0 && mins == 0 && seconds < 1)
               remainingLabel.setText(" < 1 sec");
            else
               remainingLabel.setText(mins + " min " + seconds + " sec");
         }

         int size = messageLabel.getFontMetrics(messageLabel.getFont()).stringWidth(message);
         // Widens the dialog to fit long file names with a 20-pixel margin, e.g. a 400-pixel name
         // gives width 420, and returns to 350 for shorter names.
         if(size > 350 && getSize().width != (size + 20))
         {
            setSize(size + 20, getSize().height);
            validate();
         }
         else if(size <= 350 && getSize().width != 350)
         {
            setSize(350, getSize().height);
            validate();
         }

         // Draws straight onto the canvas rather than waiting for a repaint.
         paint(progressCanvas.getGraphics());
    }

   public void updatePercentSpeed(int p, double speed)
   {
      // Unlike updateProgress, the percent is stored without clipping.
      percent = p;
      messageLabel.setText(message);

      if(percent < 0)
    	  setTitle("Transferring");
      else
    	  setTitle(percent + "%");

      sizeLabel.setText(bytesCount + "");

      speedText = speed + ""; //KBps not KBit
      if(speedText.indexOf(".") > -1)
         speedLabel.setText(speedText.substring(0, (speedText.indexOf(".") + 2)) + " KB/s");
      else
         speedLabel.setText(speedText + " KB/s");

      this.paint(progressCanvas.getGraphics());
   }

   public void updatePercent(int p)
   {
      percent = p;
      messageLabel.setText(message);
      if(percent < 0)
    	  setTitle("Transferring");
      else
    	  setTitle(percent + "%");

      sizeLabel.setText(bytesCount + "");
      // Reuses the speed from the last setSpeed or update call, since this method gets no speed.
      if(speedText.indexOf(".") > -1)
         speedLabel.setText(speedText.substring(0, (speedText.indexOf(".") + 2)) + " KB/s");
      else
         speedLabel.setText(speedText + " KB/s");

      this.paint(progressCanvas.getGraphics());
   }

   public void setBytesCount(long count)
   {
      bytesCount = count;
   }

   public void setSpeed(double speed)
   {
      speedText = speed + "";
   }

   public void setTotalBytes(long count)
   {
      totalBytes = count;
   }

   public boolean isComplete()
   {
      // Only exactly 100 counts; updateProgress clips larger values to 100 first.
      if(percent == 100)
         return true;
      else
         return false;
   }

public void reset()
{
   percent = 0;
   if(percent < 0)
	   setTitle("Transferring");
   else
	   setTitle(percent + "%");
   setBytesCount(0);
   // Leaves speedText as "0.0", which updateProgress treats as an unknown remaining time.
   setSpeed(0);
   messageLabel.setText("");

   this.paint(progressCanvas.getGraphics());
}


public void setMessage(String message)
   {
      this.message = message;
      messageLabel.setText(message);
   }


   public void paint(Graphics g)
   {
      // Draws off-screen first and copies the finished image, with its top-left at 5,5 on the
      // given Graphics.
      Image off = createImage(203, 16);
      Graphics g2 = off.getGraphics();

      g2.setColor(Color.white);

      g2.fill3DRect(0, 0, 204, 16, false);
      g2.setColor(Color.black);
      Font f = g2.getFont();
      g2.setFont(new Font(f.getName(), Font.PLAIN, 14));
      if(percent < 0)
         g2.drawString("unknown", 96, 12);
else
    	 g2.drawString(percent + "%", 96, 12);

      // In XOR mode the blue bar inverts the percent text where the two overlap, so the text stays
      // readable.
      g2.setXORMode(Color.white);
      g2.setColor(Color.blue);
      // Two pixels per percent, so 100% fills 200 pixels starting at x 2.
      g2.fillRect(2, 1, (percent * 2), 14);
      g.drawImage(off, 5,5, this);
      g2.dispose();
   }

  public int getRetryCount() {
    return retryCount;
  }
  public void setRetryCount(int count) {
    retryCount = count;
  }
  public int getMode() {
    return mode;
  }
  public void setMode(int mode) {
    this.mode = mode;
  }

  public String formatSize(long fileLen) {
    // Delegates entirely to SizeFormatter, so both size figures in updateProgress share one
    // format.
    return SizeFormatter.formatSize(fileLen);
  }

}
