// Stands in for the maker's library art.library: a toggle button whose text marks its mnemonic with '&'.
package art.library.gui.flat;

import javax.swing.JToggleButton;

public class FlatToggleButton extends JToggleButton implements FlatComponent
{
	public FlatToggleButton(String text)
	{
		setText(text);
	}

	@Override
	public void setText(String text)
	{
		super.setText(FlatLook.text(text));
		setMnemonic(FlatLook.mnemonic(text));
	}
}
