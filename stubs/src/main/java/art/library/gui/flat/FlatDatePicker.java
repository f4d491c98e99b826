// Stands in for the maker's library art.library: a date and time picker.
package art.library.gui.flat;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class FlatDatePicker extends JSpinner
{
	/**
	 * The arguments choose the look of the maker's picker; this stand-in always shows date and time
	 */
	public FlatDatePicker(byte type, int size, boolean time, boolean seconds)
	{
		super(new SpinnerDateModel());
		setEditor(new JSpinner.DateEditor(this, "dd/MM/yyyy HH:mm:ss"));
	}

	public void setTimestamp(long timestamp)
	{
		setValue(new Date(timestamp));
	}

	public Calendar getCalendar()
	{
		Calendar calendar = Calendar.getInstance(getLocale());
		calendar.setTime((Date) getValue());
		return calendar;
	}
}
