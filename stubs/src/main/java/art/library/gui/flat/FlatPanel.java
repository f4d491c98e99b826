// Stands in for the maker's library art.library: a panel with a raised border and margins.
package art.library.gui.flat;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class FlatPanel extends JPanel
{
	private FlatLook look = new FlatLook(0);

	private Border raised = null;

	private Border margins = null;

	public FlatLook getLook()
	{
		return look;
	}

	@Override
	public Color getBackground()
	{
		return (look == null || look.background == null) ? super.getBackground() : look.background;
	}

	/**
	 * Lines of those widths on the top, left, bottom and right
	 */
	public void setRaisedBorder(int top, int left, int bottom, int right)
	{
		raised = BorderFactory.createMatteBorder(top, left, bottom, right, Color.lightGray);
		setBorder(BorderFactory.createCompoundBorder(raised, margins));
	}

	public void setPanelMargins(Insets insets)
	{
		margins = BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right);
		setBorder(BorderFactory.createCompoundBorder(raised, margins));
	}
}
