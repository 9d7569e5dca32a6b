/*
 * Canvas that draws multi-line text, wrapping at spaces to the component width and breaking at
 * explicit newlines, aligned by Component alignment floats. paint loads the font metrics, asks
 * wrapText for the lines and picks a starting y from the vertical alignment. It then hands each
 * line to drawAlignedLine and clears the metrics again. getPreferredSize estimates the size the
 * text needs from the current width.
 */
package unlimited.ui;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class WrapLabel extends Canvas {
    protected String text;
    protected float horizontalAlignment;
    protected float verticalAlignment;
    protected int ascent;
    protected FontMetrics metrics;
    
    public WrapLabel() {
	this("");
    }
    public WrapLabel(String text) {
	this(text,Component.LEFT_ALIGNMENT,Component.CENTER_ALIGNMENT);
    }
    public WrapLabel(String text,
		     float horizontalAlignment,
		     float verticalAlignment) {
	this.setText(text);
	this.setHorizontalAlignment(horizontalAlignment);
	this.setVerticalAlignment(verticalAlignment);
    }
    public float getHorizontalAlignment() {
	return horizontalAlignment; 
    }
    public float getVerticalAlignment() {
	return verticalAlignment;   
    }
    public String getText() {
	return text;
    }
    public void setHorizontalAlignment(float alignment) {
	this.horizontalAlignment = alignment;
	invalidate();
    }    
    public void setVerticalAlignment(float alignment) {
	verticalAlignment = alignment;
        invalidate();
    }
    public void setText(String text) {
	this.text = text;
	repaint();
    }
    public String paramString() {
	return "";
    }	    
    /**
     * Height counts the non-empty newline-separated lines plus extra wraps; for example, a
     * 250-pixel line in a 100-pixel-wide label adds 250 / 100 = 2. Width is the pixel width of the
     * line with the most characters, plus 10, and 20 is added to the height; a zero current width
     * adds no wrap lines.
     */
    public Dimension getPreferredSize() {
	if(text == null) {
	    return super.getPreferredSize();
	} else { 
	    metrics = getFontMetrics(getFont());
	    Dimension d = getSize();
	    String longString = "";
	    StringTokenizer tokenizer = new StringTokenizer(text,"\n");
	    int height = tokenizer.countTokens();
	    while(tokenizer.hasMoreTokens()) {
		String token = tokenizer.nextToken();
		if(token.length() > longString.length()) {
		    longString = token;
		} 
		if ((metrics.stringWidth(token) > d.width) && d.width != 0) {
		    height = height + (metrics.stringWidth(token))/d.width; 
		}
	    } 
	    int preferredHeight = height * metrics.getHeight();	    
	    int width = metrics.stringWidth(longString);

	    // pad the preferred size a little

	    return new Dimension(width + 10, preferredHeight + 20);
	}
    }    
    public void paint(Graphics g) {
	int y = 0;	

	if(text != null) {
	  	metrics = getFontMetrics(getFont()); 
		ascent = metrics.getMaxAscent(); 
		Dimension d = getSize();  
		Vector lines = wrapText(text, d.width);
		// Top alignment keeps y at 0
	  
		if(verticalAlignment == Component.CENTER_ALIGNMENT) {	
		    // Example: a 100-pixel height with 3 lines of 15 pixels gives y = (100 - 45) / 2 = 27.
		    y = (d.height - 
			lines.size() * 
			metrics.getHeight()) / 2;
		} else if (verticalAlignment == Component.BOTTOM_ALIGNMENT) {
		    y = d.height - lines.size() * metrics.getHeight();
		}
		Enumeration lineEnum = lines.elements();
		while(lineEnum.hasMoreElements()) { 
		    String linetext =(String)(lineEnum.nextElement());
		    if(linetext != null) {
		        drawAlignedLine(g, linetext, 0, y, d.width);
		        y += metrics.getHeight();			
		    }

		} 
		// wrapText and drawAlignedLine read metrics, so they work only while paint has it set.
		metrics = null;   
	}
    }
    
    // Wraps the label's text into lines that fit into the given width.
    protected Vector wrapText(String s,int width) {
	// Each outer pass skips leading spaces, then grows a candidate up to successive spaces until
	// it no longer fits, stopping early at a newline, whose index is stepped past. Example: for
	// "ab cd ef" where the whole string is too wide, "ab" and then "ab cd" fit, so "ab cd" is kept
	// and the next pass starts at the space before "ef". Index -1 ends the loop once the rest of
	// the text fits.
	int index = 0;
	int next = 0;
	Vector v = new Vector();
	
	while(index != -1) {
	    while(index < text.length() && text.charAt(index) == ' ') 
	    { 
		index++; 
		if(index >= text.length()) break; 
	    }

	    int nextCR = -1;
	    int nextSpace = -1;
	    next = -1;
	    String tempString = null;
	    for(int i=index; i>= index; i++) { 
		nextCR = text.indexOf('\n',i); 
		nextSpace = text.indexOf(' ',i); 

		boolean done = false;
		if((nextCR != -1) && // there are more newlines AND
		   ((nextSpace == -1) || // (no more spaces
		    ((nextSpace != -1) && (nextCR < nextSpace))))
		                    // or the newline comes first)
 		{
		    i = nextCR;
		    done = true;
		} else {
		    i = nextSpace;
		}

		String candidate;
		if(i == -1) {
		    candidate = text.substring(index);
		} else {
		    candidate = text.substring(index, i);
		}
		
		// The fit test is strict, so a candidate exactly as wide as the label does not fit.
		if(metrics.stringWidth(candidate) < width) {
		    tempString = candidate;
		    next = i;
		    if(done) { next++; }
		    if(i == -1 || done) { break; }
		} else if(width != -1) { // the line is full
		    break;
		}
		
	    }

	    // When not even one word fits, characters are taken while their summed width stays under
	    // the width, always at least one so that index advances; for example, 8-pixel characters
	    // in 20 pixels give 2 per line.
	    if(tempString == null) { // not even one word fits
		int width_sum = 0;
		int char_width = 0;
		int break_index = index;
		// break at a character boundary instead
		for(; break_index < text.length(); break_index++) {
		    char_width=metrics.charWidth(text.charAt(break_index));
		    if(width_sum + char_width < width || break_index == index) {
			width_sum += char_width;
		    } else {
			break;
		    }
		}
		v.addElement(text.substring(index,break_index));
		index=(break_index < text.length()) ? break_index : -1;
		continue;
	    }
	    v.addElement(tempString);
	    index = next;
	}
	return v;
    
    }

    protected void drawAlignedLine(
							   Graphics g, 
							   String line, 
							   int x,
							   int y, 
							   int width) {
	// NOTE: graphics starts upper left corner
	int line_x = x;
	
	// drawString takes the baseline, so the top y is moved down by the max ascent.
	int line_y = y + ascent;
	
	// Any value other than center or right alignment is drawn at x, the same as left.
	if(horizontalAlignment != Component.LEFT_ALIGNMENT) { 
	    int length_x = metrics.stringWidth(line);
	    if(horizontalAlignment == Component.CENTER_ALIGNMENT) {
		line_x =  x + (width - length_x)/2;
	    } else if(horizontalAlignment == Component.RIGHT_ALIGNMENT) {
		line_x =  x + width - length_x;
	    }
	} 
	g.drawString(line, line_x, line_y);
    }	
}
