// Stands in for the maker's library art.library: tabs, whose titles the user cannot edit in this stand-in.
package art.library.gui.flat;

import javax.swing.JTabbedPane;

public class FlatTabbedPane extends JTabbedPane
{
	public void allowTitleChange(boolean allow)
	{
	}
}
