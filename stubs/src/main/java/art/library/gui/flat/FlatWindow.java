// Stands in for the maker's library art.library: a window with a menu, a bar of buttons, a content and a footer.
package art.library.gui.flat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JToolBar;

public class FlatWindow extends JFrame
{
	private JToolBar buttons = new JToolBar();

	public FlatWindow()
	{
		getContentPane().setLayout(new BorderLayout());
		setMenuButtons(buttons);
	}

	public void setIcon(URL url)
	{
		if (url != null)
		{
			setIconImage(new ImageIcon(url).getImage());
		}
	}

	public void setMenuBar(FlatMenuBar menuBar)
	{
		setJMenuBar(menuBar);
	}

	/**
	 * The bar has a height of its own: buttons with no preferred height take the height they need
	 */
	public void setMenuButtons(JToolBar toolbar)
	{
		getContentPane().remove(buttons);
		buttons = toolbar;
		buttons.setFloatable(false);
		buttons.setPreferredSize(new Dimension(0, 44));
		getContentPane().add(buttons, BorderLayout.NORTH);
	}

	public void addButtonMenu(Component[] components)
	{
		for (Component component : components)
		{
			buttons.add(component);
		}
		buttons.revalidate();
		buttons.repaint();
	}

	public void addButtonSeparator()
	{
		buttons.addSeparator();
	}

	public void removeComponentMenu(Component[] components)
	{
		for (Component component : components)
		{
			buttons.remove(component);
		}
		buttons.revalidate();
		buttons.repaint();
	}

	public void setContent(Component content)
	{
		getContentPane().add(content, BorderLayout.CENTER);
	}

	/**
	 * @param size the height of the footer is that of size
	 */
	public void setFooter(Component footer, Dimension size)
	{
		footer.setPreferredSize(new Dimension(0, size.height));
		getContentPane().add(footer, BorderLayout.SOUTH);
	}
}
