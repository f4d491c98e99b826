/*
 * Turns the trace console into a query view. A header holds from and to date pickers, a numeric
 * limit and an Execute button; pressing Execute fetches stored traces for this application from
 * Shared.model and prints them with the inherited formatting. The parent is built with totalLines
 * 0, so listings are never trimmed. reload is left empty, so the inherited once-per-second timer
 * adds nothing, and the output changes only when listTraces runs.
 */
package art.servers.gui.components;

import art.library.gui.flat.FlatButton;
import art.library.gui.flat.FlatDatePicker;
import art.library.gui.flat.FlatLabel;
import art.library.gui.flat.FlatPanel;
import art.library.gui.flat.FlatTextField;
import art.library.gui.flat.FlatWindow;
import art.library.model.transactions.traces.Trace;
import art.servers.Shared;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.swing.SwingConstants;

public class PanelTracesHistorical extends PanelTraces {

    private FlatDatePicker datePickerFrom = null;
    private FlatDatePicker datePickerTo = null;

    private FlatButton buttonExecute = null;

    private FlatTextField textfieldLimit = null;

    /**
     * Default and fallback row limit sent to the query; the text field accepts 1 to 1000.
     */
    private int totalTraces = 100;

    public PanelTracesHistorical(FlatWindow window) {

        // Passing 0 turns off the paragraph trimming in newLine, so a full listing stays visible.
        super(window, 0);

        this.initialisePanelTracesHistorical();
    }

    protected void initialisePanelTracesHistorical() {

        // The default range runs from today's local midnight to the next midnight.
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis());

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        this.datePickerFrom = new FlatDatePicker((byte) 0, 2, true, false);
        this.datePickerFrom.setLocale(Shared.configuration.getLocale());
        this.datePickerFrom.setTimestamp(calendar.getTimeInMillis());

        // Adds one calendar day, so a daylight-saving change still lands on the next midnight.
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        this.datePickerTo = new FlatDatePicker((byte) 0, 2, true, false);
        this.datePickerTo.setLocale(Shared.configuration.getLocale());
        this.datePickerTo.setTimestamp(calendar.getTimeInMillis());

        // The header is one row split into three equal cells (from, to, limit) above a 44-pixel
        // Execute strip. It is 80 pixels tall and sits NORTH of the inherited scroll pane.
        FlatPanel panelHeader = new FlatPanel();

        FlatPanel panelFilters = new FlatPanel();

        FlatPanel panelFrom = new FlatPanel();
        panelFrom.setRaisedBorder(0, 0, 0, 1);
        panelFrom.setLayout(new java.awt.BorderLayout());
        panelFrom.add(this.datePickerFrom, java.awt.BorderLayout.CENTER);

        FlatPanel panelTo = new FlatPanel();
        panelTo.setRaisedBorder(0, 1, 0, 1);
        panelTo.setLayout(new java.awt.BorderLayout());
        panelTo.add(this.datePickerTo, java.awt.BorderLayout.CENTER);

        FlatPanel panelLimit = new FlatPanel();

        FlatPanel panelLimitField = new FlatPanel();

        FlatLabel labelLimit = new FlatLabel("Limit");
        this.textfieldLimit = new FlatTextField();
        this.textfieldLimit.setText("" + this.totalTraces);
        this.textfieldLimit.setNumeric(true, 1.0, 1000.0);

        panelLimitField.setLayout(new GridLayout(1, 2));
        panelLimitField.add(labelLimit);
        panelLimitField.add(this.textfieldLimit);

        panelLimit.setLayout(new BorderLayout());
        panelLimit.setPanelMargins(new Insets(4, 4, 4, 4));
        panelLimit.setRaisedBorder(0, 1, 0, 0);
        panelLimit.add(panelLimitField, java.awt.BorderLayout.CENTER);

        panelFilters.setLayout(new GridLayout(1, 3));
        panelFilters.add(panelFrom);
        panelFilters.add(panelTo);
        panelFilters.add(panelLimit);
        panelFilters.setRaisedBorder(0, 0, 1, 0);

        FlatPanel panelExecute = new FlatPanel();

        this.buttonExecute = new FlatButton(Shared.getMessage("Execute"));
        this.buttonExecute.getLook().horizontalAlignment = SwingConstants.CENTER;

        panelExecute.setPreferredSize(new Dimension(44, 44));
        panelExecute.setLayout(new java.awt.BorderLayout());
        panelExecute.add(this.buttonExecute, java.awt.BorderLayout.CENTER);
        panelExecute.setRaisedBorder(1, 0, 1, 0);
        panelExecute.setPanelMargins(new Insets(4, 4, 4, 4));

        panelHeader.setPreferredSize(new Dimension(0, 80));
        panelHeader.setLayout(new java.awt.BorderLayout());
        panelHeader.add(panelFilters, java.awt.BorderLayout.CENTER);
        panelHeader.add(panelExecute, java.awt.BorderLayout.SOUTH);

        this.buttonExecute.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                listTraces();
            }
        });

        this.add(panelHeader, java.awt.BorderLayout.NORTH);
    }

    /**
     * Queues the trace as the parent does; with reload empty here, the queue is never printed.
     */
    @Override
    public void addTrace(Object trace) {

        this.mutex.lockWrite();

        traces.add(trace);

        this.mutex.releaseWrite();
    }

    /**
     * Left empty so the inherited timer neither prints nor drains queued items; listTraces prints
     * directly.
     */
    @Override
    public void reload() {

    }

    @Override
    public void view(boolean view) {

        this.scrollPane.setVisible(view);
    }

    /**
     * Clears the pane, reads the limit, and queries traces between the two picker times. It prints
     * each trace with the same layout as PanelTraces.reload, then returns to the top and forces
     * the pane visible with View selected.
     */
    private void listTraces() {

        this.clear();

        SimpleDateFormat dateFormat = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss.SSS"));

        try {

            // A non-numeric or empty limit falls back to 100 and is written back into the field,
            // so the field shows the limit actually used.
            this.totalTraces = Integer.parseInt(this.textfieldLimit.getText());

        } catch (Exception exc) {

            this.totalTraces = 100;
            this.textfieldLimit.setText("" + this.totalTraces);
        }

        try {

            long from = this.datePickerFrom.getCalendar().getTimeInMillis();
            long to = this.datePickerTo.getCalendar().getTimeInMillis();

            // A failure of the query or of printing is shown after whatever was printed before it.
            List<Trace> ltrace
                    = Shared.model.getTraces(Shared.getLanguage(), from, to,
                            Shared.getApplicationName(), this.totalTraces);

            for (Trace trace : ltrace) {

                String result = "";

                result += PanelTraces.color(0, PanelTraces.SCREEN_WHITE, 0);

                result += dateFormat.format(trace.timestamp) + "\n";

                switch (trace.type) {
                    case 0:
                        result += PanelTraces.color(0, PanelTraces.SCREEN_WHITE, 0);
                        break;
                    case 1:
                        result += PanelTraces.color(0, PanelTraces.SCREEN_CYAN, 0);
                        break;
                    case 2:
                        result += PanelTraces.color(0, PanelTraces.SCREEN_YELLOW, 0);
                        break;
                    case 3:
                        result += PanelTraces.color(0, PanelTraces.SCREEN_RED, 0);
                        break;
                }

                result += "{\n";
                if (trace.sourceComputer != null) {
                    result += "   " + Shared.getMessage("Source") + " : " + trace.sourceComputer + "\n";
                }
                if (trace.username != null) {
                    result += "   " + Shared.getMessage("Username") + " : " + trace.username + "\n";
                }
                if (trace.profile != null) {
                    result += "   " + Shared.getMessage("Profile") + " : " + trace.profile + "\n";
                }
                if (trace.service != null) {
                    result += "   " + Shared.getMessage("Service") + " : " + trace.service + "\n";
                }
                if (trace.action != null) {
                    result += "   " + Shared.getMessage("Action") + " : " + trace.action + "\n";
                }
                if (trace.resource != null) {
                    result += "   " + Shared.getMessage("Resource") + " : " + trace.resource + "\n";
                }
                if (trace.result != null) {
                    result += "   " + Shared.getMessage("Result") + " : " + trace.result + "\n";
                }
                if (trace.stack != null) {
                    result += "   " + Shared.getMessage("Stack") + " : " + trace.stack + "\n";
                }
                result += "}\n";

                this.newLine(result);
                // Also queues the trace through addTrace; it is not shown a second time because
                // reload is empty.
                this.addTrace(trace);
            }

        } catch (Exception exc) {

            this.newLine(exc.toString());
        }

        // Returns the view to the top of the listing.
        this.scrollPane.getViewport().setViewPosition(new Point(0, 0));

        // Keeps the toggle in step with the now visible pane, so the next View click hides it.
        this.buttonView.setSelected(true);
        this.scrollPane.setVisible(true);
    }
}
