/*
 * Checks the server window on a real display: its title, menu, toolbar buttons and tabs, what the
 * logger, traces and historical traces panels show, the clock, and the Exit and Hide buttons.
 * Components are found by walking the Swing tree by type and button text. Buttons are clicked on
 * the event thread, and background updates are awaited with Program.waitFor. The exit test is
 * ordered last because answering Yes stops the controllers and ends the program, which would leave
 * nothing for the other tests.
 */
package art.servers.gui;

import art.library.gui.flat.FlatTextField;
import art.library.model.transactions.traces.Trace;
import art.servers.Program;
import art.servers.Shared;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ArticWindowTest {

    @BeforeAll
    public static void start() throws Exception {
        // Without a DISPLAY variable the whole class is skipped rather than failed. Headless mode
        // is turned off before the program starts so that its window can be created.
        assumeTrue(System.getenv("DISPLAY") != null, "The window needs a display (xvfb-run)");
        System.setProperty("java.awt.headless", "false");
        Program.start();
        Program.waitFor(() -> Shared.window.isShowing());
    }

    /**
     * Depth-first search that returns every component of the given type at any depth inside the
     * container, each parent before its children.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component))
                result.add(type.cast(component));
            if (component instanceof Container)
                result.addAll(find((Container) component, type));
        }
        return result;
    }

    private static AbstractButton button(Container container, String text) {
        // Returns the first button whose text matches exactly; get throws when none does.
        return find(container, AbstractButton.class).stream().filter(button -> text.equals(button.getText())).findFirst().get();
    }

    private static String text(Container panel) throws Exception {
        // Reads the whole document of the first text pane in the panel.
        JTextPane pane = find(panel, JTextPane.class).get(0);
        return pane.getDocument().getText(0, pane.getDocument().getLength());
    }

    private static void click(AbstractButton button) throws Exception {
        // invokeAndWait runs the click on the event thread and returns only after its listeners
        // have run, so the checks that follow see its effect.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static JDialog dialog() throws Exception {
        // Waits for a showing dialog, then returns the first one found; the Exit confirmation
        // opens as such a dialog.
        Program.waitFor(() -> List.of(Window.getWindows()).stream().anyMatch(window -> window instanceof JDialog && window.isShowing()));
        return (JDialog) List.of(Window.getWindows()).stream().filter(window -> window instanceof JDialog && window.isShowing()).findFirst().get();
    }

    @Test
    public void windowOpensWithItsMenuButtonsAndTabs() {
        ArticWindow window = Shared.window;
        assertEquals("ART server", window.getTitle());
        assertEquals("File", window.getJMenuBar().getMenu(0).getText());
        assertEquals("Hide", window.getJMenuBar().getMenu(0).getItem(0).getText());
        assertEquals("Exit", window.getJMenuBar().getMenu(0).getItem(2).getText());

        JToolBar toolbar = find(window.getContentPane(), JToolBar.class).get(0);
        // A height above 10 shows that each button is laid out, not only created.
        for (String text : new String[] { "Exit", "Hide", "Reload", "View", "Copy", "Clear", "Autoscroll" })
            assertTrue(button(toolbar, text).getHeight() > 10, text);

        JTabbedPane tabs = find(window.getArticPanel(), JTabbedPane.class).get(0);
        assertEquals(List.of("Logger", "Traces", "Traces historical"), List.of(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2)));
    }

    @Test
    public void loggerShowsNotesAndTracesTracesShowsTraces() throws Exception {
        ArticPanel panel = Shared.window.getArticPanel();
        Shared.println("Window", "window note");
        Shared.traceInformation("Window agent", "Starting");
        Program.waitFor(() -> text(panel.panelLogger).contains("window note") && text(panel.panelLogger).contains("Service : Window agent"));
        Program.waitFor(() -> text(panel.panelTraces).contains("Service : Window agent"));
        // A plain note reaches only the logger, while a trace reaches both panels.
        assertFalse(text(panel.panelTraces).contains("window note"));

        JToolBar toolbar = find(Shared.window.getContentPane(), JToolBar.class).get(0);
        JTextPane pane = find(panel.panelLogger, JTextPane.class).get(0);
        click(button(toolbar, "View"));
        // View makes the scroll area holding the logger pane visible, two levels above the pane.
        assertTrue(pane.getParent().getParent().isVisible());

        click(button(toolbar, "Copy"));
        // Copy puts the logger text on the system clipboard.
        assertTrue(((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)).contains("window note"));

        click(button(toolbar, "Autoscroll"));
        click(button(toolbar, "Clear"));
        assertEquals("", text(panel.panelLogger));
        Shared.println("Window", "after clear");
        Program.waitFor(() -> text(panel.panelLogger).contains("after clear"));
        // With autoscroll toggled by the earlier click, new text leaves the caret at 0.
        assertEquals(0, pane.getCaretPosition());
    }

    @Test
    public void clockShowsTheDateAndTimeInTheConfiguredLanguage() throws Exception {
        // The clock is taken to be the first label whose text holds a colon.
        JLabel clock = find(Shared.window.getContentPane(), JLabel.class).stream().filter(label -> label.getText() != null && label.getText().contains(":")).findFirst().get();
        // The text starts with the day name, day, month and year, formatted with the UK locale to
        // match the en-GB language. The wait below sees the text change as time passes.
        assertTrue(clock.getText().startsWith(new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.UK).format(System.currentTimeMillis())));
        String before = clock.getText();
        Program.waitFor(() -> !clock.getText().equals(before));
    }

    @Test
    public void tracesHistoricalListsTheStoredTracesAtMostLimit() throws Exception {
        for (int i = 0; i < 3; i++)
            Shared.println(Trace.getTraceInformation("art.servers", "Historical agent", "Action", "Success"), true);
        // Waits until all three traces are stored and read back through Shared.model, so the
        // historical panel has them to list.
        Program.waitFor(() -> Shared.model.getTraces("en-GB", 0, Long.MAX_VALUE, "art.servers", 1000).stream().filter(trace -> "Historical agent".equals(trace.service)).count() == 3);

        ArticPanel panel = Shared.window.getArticPanel();
        FlatTextField limit = find(panel.panelTracesHistorical, FlatTextField.class).get(0);
        AbstractButton execute = button(panel.panelTracesHistorical, "Execute");

        limit.setText("not a number");
        click(execute);
        // A limit that is not a number is replaced by 100 before the query runs.
        assertEquals("100", limit.getText());
        assertTrue(text(panel.panelTracesHistorical).contains("Service : Historical agent"));

        limit.setText("1");
        click(execute);
        // The count of opening braces stands for the count of traces listed; with a limit of 1 it
        // is one.
        assertEquals(1, text(panel.panelTracesHistorical).split("\\{").length - 1);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    public void exitAsksAndEndsTheProgramOnYesHideHides() throws Exception {
        ArticWindow window = Shared.window;
        JToolBar toolbar = find(window.getContentPane(), JToolBar.class).get(0);

        // invokeLater is needed because the click opens a modal dialog that does not return until
        // answered, so invokeAndWait would block the test thread that must answer it.
        SwingUtilities.invokeLater(button(toolbar, "Exit")::doClick);
        JDialog dialog = dialog();
        assertEquals("Do you really want to close?", find(dialog.getContentPane(), JOptionPane.class).get(0).getMessage());
        // No closes the dialog, and the controllers keep running.
        click(button(dialog.getContentPane(), "No"));
        Program.waitFor(() -> !dialog.isShowing());
        assertTrue(Shared.controllerStatus.isAlive());

        click(button(toolbar, "Hide"));
        // Hide only hides the window; the program goes on.
        assertFalse(window.isVisible());

        // Shared.exit ends the program 5 seconds after closing the controllers: the first System.exit is stopped here
        AtomicBoolean exited = new AtomicBoolean();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // getAndSet returns false only on the first exit, which is refused by throwing;
                // any later exit goes through.
                if (!exited.getAndSet(true))
                    throw new SecurityException();
            }
        });
        SwingUtilities.invokeLater(button(toolbar, "Exit")::doClick);
        click(button(dialog().getContentPane(), "Yes"));
        // Yes closes the controllers first; the next wait then sees the exit attempt made after
        // them.
        Program.waitFor(() -> !Shared.controllerStatus.isAlive() && !Shared.controllerTransactions.isAlive());
        Program.waitFor(exited::get);
    }
}
