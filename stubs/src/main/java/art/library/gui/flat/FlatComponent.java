// Stands in for the maker's library art.library: what the flat components with a text and an icon share.
package art.library.gui.flat;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface FlatComponent
{
	String getText();

	Icon getIcon();

	void setIcon(Icon icon);

	default void setIcon(URL url)
	{
		setIcon(FlatLook.icon(url));
	}

	// Width of the text and icon with their margins
	default int getStringWidth()
	{
		JComponent component = (JComponent) this;
		int width = (getText() == null) ? 0 : component.getFontMetrics(component.getFont()).stringWidth(getText());
		return width + ((getIcon() == null) ? 0 : getIcon().getIconWidth() + 4) + 24;
	}
}
