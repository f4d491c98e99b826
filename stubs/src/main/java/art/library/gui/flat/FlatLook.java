// Stands in for the maker's library art.library: the look of a flat component, and the text with '&' before its mnemonic.
package art.library.gui.flat;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class FlatLook
{
	// SwingConstants: 0 center, 2 left, 4 right
	public int horizontalAlignment = 0;

	// Null keeps the background of the component
	public Color background = null;

	public FlatLook(int horizontalAlignment)
	{
		this.horizontalAlignment = horizontalAlignment;
	}

	static String text(String text)
	{
		return (text == null) ? null : text.replaceFirst("&(?=.)", "");
	}

	static int mnemonic(String text)
	{
		int index = (text == null) ? -1 : text.indexOf('&');
		return (index < 0 || index + 1 >= text.length()) ? 0 : KeyEvent.getExtendedKeyCodeForChar(text.charAt(index + 1));
	}

	static Icon icon(URL url)
	{
		return (url == null) ? null : new ImageIcon(url);
	}
}
