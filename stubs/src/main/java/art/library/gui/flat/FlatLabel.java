// Stands in for the maker's library art.library: a label whose text marks its mnemonic with '&'.
package art.library.gui.flat;

import javax.swing.JLabel;

public class FlatLabel extends JLabel implements FlatComponent
{
	private FlatLook look = new FlatLook(LEADING);

	public FlatLabel()
	{
	}

	public FlatLabel(String text)
	{
		setText(text);
	}

	@Override
	public void setText(String text)
	{
		super.setText(FlatLook.text(text));
		setDisplayedMnemonic(FlatLook.mnemonic(text));
	}


	public FlatLook getLook()
	{
		return look;
	}

	@Override
	public int getHorizontalAlignment()
	{
		return (look == null) ? super.getHorizontalAlignment() : look.horizontalAlignment;
	}
}
