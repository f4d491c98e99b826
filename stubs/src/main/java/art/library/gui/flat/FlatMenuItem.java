// Stands in for the maker's library art.library: a menu item whose text marks its mnemonic with '&'.
package art.library.gui.flat;

import javax.swing.JMenuItem;

public class FlatMenuItem extends JMenuItem
{
	@Override
	public void setText(String text)
	{
		super.setText(FlatLook.text(text));
		setMnemonic(FlatLook.mnemonic(text));
	}
}
