// Stands in for the maker's library art.library: a label whose text marks its mnemonic with '&'.
package art.library.gui.flat;

import java.net.URL;

import javax.swing.JLabel;

public class FlatLabel extends JLabel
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

	public void setIcon(URL url)
	{
		setIcon(FlatLook.icon(url));
	}

	public int getStringWidth()
	{
		return FlatLook.width(this, getText(), getIcon());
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
