// Stands in for the maker's library art.library: a menu bar.
package art.library.gui.flat;

import javax.swing.JMenuBar;

public class FlatMenuBar extends JMenuBar
{
}
