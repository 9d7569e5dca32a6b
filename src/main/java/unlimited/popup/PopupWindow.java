package unlimited.popup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import unlimited.filelist.FileItem;

public class PopupWindow extends Window{
    int offsetX = 10;
    int offsetY = 5;
    public PopupWindow(Frame f,MouseEvent e,String text){
        super(f);
        //Create a popup window at this item's Location + offset
        Point p = ((Component)e.getSource()).getLocationOnScreen();
        // The event point is relative to its source, so the source's screen position is added. The
        // offsets put the window 10 pixels right of and 5 below the pointer.
        Point loc = new Point(e.getPoint().x+p.x+offsetX,e.getPoint().y+p.y+offsetY);
        //The component to display
        FileItem l = new FileItem(text,true);
        l.setBackground(new Color(255,255,220));
        this.add(l);
        // Packing before placing sizes the window to the label.
        this.pack();
        this.setLocation(loc);
    }
    public void showLater(){
        // shows the window from a separate thread
        new PopupTimer(this).start();
    }
}
