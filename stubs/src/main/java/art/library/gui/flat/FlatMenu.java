// Stands in for the maker's library art.library: a menu whose text marks its mnemonic with '&'.
package art.library.gui.flat;

import javax.swing.JMenu;

public class FlatMenu extends JMenu
{
	@Override
	public void setText(String text)
	{
		super.setText(FlatLook.text(text));
		setMnemonic(FlatLook.mnemonic(text));
	}
}
