// Stands in for the maker's library art.library: a text field that may take only numbers in a range.
package art.library.gui.flat;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class FlatTextField extends JTextField
{
	/**
	 * While numeric, the field keeps the focus until its text is a number from minimum to maximum
	 */
	public void setNumeric(boolean numeric, double minimum, double maximum)
	{
		setInputVerifier(!numeric ? null : new InputVerifier()
		{
			@Override
			public boolean verify(JComponent input)
			{
				try
				{
					double value = Double.parseDouble(getText());
					return value >= minimum && value <= maximum;
				}
				catch (Exception exception)
				{
					return false;
				}
			}
		});
	}
}
