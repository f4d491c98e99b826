// Stands in for the maker's library art.library: a scroll pane.
package art.library.gui.flat;

import javax.swing.JScrollPane;

public class FlatScrollPane extends JScrollPane
{
}
