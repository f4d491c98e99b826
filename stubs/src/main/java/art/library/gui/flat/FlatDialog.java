// Stands in for the maker's library art.library: a modal message or question.
package art.library.gui.flat;

import java.awt.Component;

import javax.swing.JOptionPane;

public class FlatDialog
{
	/**
	 * @param question yes and no buttons, else one OK button
	 * @param type JOptionPane message type: 0 error, 1 information, 2 warning, 3 question
	 * @return 0 for yes (or OK), 1 for no, -1 when closed
	 */
	public static int showDialog(Component parent, String title, String message, boolean question, byte type)
	{
		return JOptionPane.showConfirmDialog(parent, message, title, question ? JOptionPane.YES_NO_OPTION : JOptionPane.DEFAULT_OPTION, type);
	}
}
