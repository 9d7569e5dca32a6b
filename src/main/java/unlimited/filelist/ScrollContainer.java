package unlimited.filelist;

import java.awt.ScrollPane;

/**
 * The scroll pane a file list sits in.
 */
public class ScrollContainer extends ScrollPane
{
}
