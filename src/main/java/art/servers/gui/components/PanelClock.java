/*
 * Shows a status strip with a free-text message on the left and a clock on the right. The clock
 * text is rebuilt on each timer() call, which only runs reload(), so the shown time advances only
 * as often as the caller ticks the panel.
 */
package art.servers.gui.components;

import art.library.gui.flat.FlatLabel;
import art.library.utils.resources.Resources;
import art.servers.Shared;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.SimpleDateFormat;

import javax.swing.SwingConstants;

public class PanelClock extends PanelGeneric {

    private FlatLabel message = null;
    private FlatLabel clock = null;

    public PanelClock() {

        this.setLayout(new BorderLayout());

        this.message = new FlatLabel();
        this.clock = new FlatLabel();
        // Starting size only; reload() replaces it with one fitted to the formatted text.
        this.clock.setPreferredSize(new Dimension(224, 25));

        this.clock.getLook().horizontalAlignment = SwingConstants.RIGHT;
        this.message.getLook().horizontalAlignment = SwingConstants.LEFT;

        this.message.setIcon(Resources.getResourceURL("data/art.library.server/icons/16x16/group2.png"));
        this.clock.setIcon(Resources.getResourceURL("data/art.library.server/icons/16x16/schedule2.png"));

        this.clock.revalidate();
        this.message.revalidate();

        this.add(this.message, java.awt.BorderLayout.CENTER);
        this.add(this.clock, java.awt.BorderLayout.EAST);

    }

    @Override
    public void reload() {

        // The pattern gives the full weekday, day of month, full month name, year and 24-hour
        // time, using the configured locale.
        SimpleDateFormat format = new SimpleDateFormat("EEEE, d MMMM yyyy HH:mm:ss", Shared.configuration.getLocale());

        String text = format.format(System.currentTimeMillis());

        this.clock.setText(text);
        // The width is the measured text plus 8 pixels, so the clock cell grows or shrinks with
        // the length of the day and month names.
        this.clock.setPreferredSize(new Dimension(this.clock.getStringWidth() + 8, 21));

    }

    @Override
    public void timer() {

        this.reload();

    }

    /**
     * Null clears the message; any other string, empty included, is shown as given.
     */
    public void message(String text) {

        if (text != null) {

            if (text.length() > 0) {

                this.message.setText(text);

            } else {

                this.message.setText(text);
            }

        } else {

            this.message.setText("");
        }
    }

}
