// Stands in for the maker's library art.library: the look of the flat components.
package art.library.gui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class FlatGUI
{
	public static LookDesign lookDesign = new LookDesign();

	public static class LookDesign
	{
		private Map<String, Color> colors = new HashMap<String, Color>(Map.of("button.color.rollover.background", new Color(225, 230, 240)));

		/**
		 * @return the color of that name, gray for a name it does not know
		 */
		public Color getColor(String name)
		{
			return colors.getOrDefault(name, Color.gray);
		}
	}
}
