/*
 * Non-modal dialog that shows an icon beside a message line, optionally with one cancel button
 * that sets the cancel flag on a FlagModel job. The full constructor lays out the parts, packs,
 * centres itself and makes itself visible, so constructing the dialog is enough to show it.
 * setMessage can change the text later and repacks the dialog to fit.
 */
package unlimited.ui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import unlimited.model.FlagModel;

public class MessageDialog extends Dialog 
                           implements ActionListener,
                                      WindowListener {

  private Dimension size;
  FlagModel job = null;
  Button cancelButton = null;
  String message = "";
  Image icon = null;
  Frame parent = null;
  boolean showCancel = false;
  String cancelLabel = "";
  Label messageLabel = null;

  /**
   * Plain message form: there is no job and no cancel button, so nothing in the dialog calls
   * cancel.
   */
  public MessageDialog( 
          Frame parent,
          Image image,
          String title,
          String message) {

      this( 
          null,
          parent,
          image,
          title,
          message,
          false,
          "");
  }

  public MessageDialog(
          FlagModel job,
          Frame parent,
          Image image,
          String title,
          String message,
          boolean showCancel,
          String cancelLabel) { 
    super(parent,false);
    this.job = job;
    this.setTitle(title);
    this.message = message;
    this.parent = parent;
    this.icon = image;
    this.showCancel = showCancel;
    this.cancelLabel = cancelLabel;
    // Must come before the centring below, since the pack done here gives the size that the
    // position is computed from.
    this.layoutComponents();
    this.addWindowListener(this);
    /* center on the parent, or on the screen if the parent is at x = 0 */
    if(parent.getLocation().x != 0)
      this.setLocation(
          parent.getLocation().x + 
              (parent.getSize().width/2 - this.getSize().width/2),
          parent.getLocation().y + 
              (parent.getSize().height/2 - this.getSize().height/2)
          );
    else
      this.setLocation(
          parent.getToolkit().getScreenSize().width/2 - this.getSize().width/2,
          parent.getToolkit().getScreenSize().height/2 - this.getSize().height/2
          );
    this.setVisible(true);

  }

  public void layoutComponents() {

    // Empty labels fill the North, East and West sides, and South when there is no button, acting
    // as margins around the message panel.
    Panel panel = new Panel(new BorderLayout(20,10));
    Panel mPanel = createMessagePanel();

    panel.add("North",new Label());
    if(!showCancel) {
      panel.add("South",new Label());
    }
    else { // create panel and place cancel button
      Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
      this.cancelButton = new Button(this.cancelLabel);
      this.cancelButton.setActionCommand("CANCEL");
      this.cancelButton.addActionListener(this);
      buttonPanel.add(this.cancelButton);
      panel.add("South",buttonPanel);
    }
    panel.add("East",new Label());
    panel.add("West",new Label());
    panel.add("Center",mPanel);
    this.add("Center",panel);
    this.pack();
  }

  public Panel createMessagePanel() {

    Panel panel = new Panel(new FlowLayout(FlowLayout.CENTER, 20, 0));
    // ImageCanvas waits for the icon to load, so the panel's preferred size includes the icon
    // before pack runs.
    ImageCanvas iImg = new ImageCanvas(this.icon);
    this.messageLabel = new Label(this.message);
    this.messageLabel.setForeground(Color.black);
    panel.add(iImg);
    panel.add(this.messageLabel);
    return panel;
  }

  /**
   * Needs messageLabel, which the constructor always creates; pack resizes the dialog to the new
   * text but does not recentre it.
   */
  public void setMessage(String message) {

    this.messageLabel.setText(message);
    this.pack();
  }

  public void actionPerformed(ActionEvent ae) {

    if(ae.getActionCommand() == "CANCEL") {
      cancel();
      this.setVisible(false);
    }
  }

  public void cancel() {
    this.job.setCancelled(true);
  }
  public void windowActivated(WindowEvent e) {

  }
  public void windowClosed(WindowEvent e) {
  }
  /**
   * Closing only hides the dialog; it is not disposed and the job is not cancelled.
   */
  public void windowClosing(WindowEvent e) {
    this.setVisible(false);
  }
  public void windowDeactivated(WindowEvent e) {

  }
  public void windowDeiconified(WindowEvent e) {

  }
  public void windowIconified(WindowEvent e) {

  }
  public void windowOpened(WindowEvent e) {
 
  }
}
