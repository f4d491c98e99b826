// Stands in for the maker's library art.library: a button whose text marks its mnemonic with '&'.
package art.library.gui.flat;

import javax.swing.JButton;

public class FlatButton extends JButton implements FlatComponent
{
	private FlatLook look = new FlatLook(CENTER);

	public FlatButton()
	{
	}

	public FlatButton(String text)
	{
		setText(text);
	}

	@Override
	public void setText(String text)
	{
		super.setText(FlatLook.text(text));
		setMnemonic(FlatLook.mnemonic(text));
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
