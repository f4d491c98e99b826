/*
 * Displays a rolling console of traces, notes and other objects in a dark text pane, colouring
 * each entry with ANSI-style escape sequences that it builds and then parses back. Producers call
 * addTrace; a java.util.Timer started in initialise calls reload once a second, which drains the
 * shared list under the mutex and formats each item. newLine splits each formatted string at its
 * escapes with getMessages and nextMessage, turns each control sequence into colours on the shared
 * style, appends the text, autoscrolls and trims old paragraphs beyond totalLines. The toolbar
 * buttons are added to and removed from the window by selection and deselection.
 */
package art.servers.gui.components;

import art.library.gui.FlatGUI;
import art.library.gui.flat.FlatButton;
import art.library.gui.flat.FlatScrollPane;
import art.library.gui.flat.FlatToggleButton;
import art.library.gui.flat.FlatWindow;
import art.library.model.transactions.traces.Note;
import art.library.model.transactions.traces.Trace;
import art.library.utils.resources.Resources;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class PanelTraces extends PanelGeneric {

    /**
     * Attribute codes and colour indexes passed to color(); a colour index n becomes 30+n for the
     * foreground and 40+n for the background in the escape sequence.
     */
    public static final int SCREEN_RESET = 0;
    public static final int SCREEN_BRIGHT = 1;
    public static final int SCREEN_DIM = 2;
    public static final int SCREEN_BLINK = 3;
    public static final int SCREEN_UNDERLINE = 4;
    public static final int SCREEN_REVERSE = 7;
    public static final int SCREEN_HIDDEN = 8;
    public static final int SCREEN_BLACK = 0;
    public static final int SCREEN_RED = 1;
    public static final int SCREEN_GREEN = 2;
    public static final int SCREEN_YELLOW = 3;
    public static final int SCREEN_BLUE = 4;
    public static final int SCREEN_MAGENTA = 5;
    public static final int SCREEN_CYAN = 6;
    public static final int SCREEN_WHITE = 7;

    /**
     * Dark grey used for the pane and style background, and as the fallback colour in
     * Message.color.
     */
    protected Color myblack = new Color(35, 35, 35);

    /**
     * Scroll.
     */
    protected FlatScrollPane scrollPane = new FlatScrollPane();

    /**
     * Document.
     */
    protected DefaultStyledDocument document = new DefaultStyledDocument();
    protected JTextPane textpane = new JTextPane(document);

    /**
     * Style.
     */
    protected StyleContext context = new StyleContext();
    /**
     * Shared, mutable style: newLine overwrites its colours per segment, so a segment without a
     * control sequence inherits the last colours set.
     */
    protected Style style = context.getStyle("default");

    /**
     * Autoscroll.
     */
    protected boolean autoscroll = true;

    /**
     * Total lines.
     */
    protected int totalLines = 1000;

    protected FlatToggleButton buttonView = null;
    protected FlatButton buttonCopy = null;
    protected FlatButton buttonTrash = null;
    protected FlatToggleButton buttonAutoscroll = null;

    protected FlatWindow window = null;

    /**
     * Pending items queued by addTrace and drained by reload; every access goes through mutex.
     */
    protected List<Object> traces = new ArrayList<>();
    protected Mutex mutex = new Mutex();

    /**
     * totalLines caps the number of document paragraphs kept; 0 or less turns off the trimming in
     * newLine.
     */
    public PanelTraces(FlatWindow window, int totalLines) {

        super();

        this.window = window;
        this.totalLines = totalLines;

        this.initialise();
    }

    public PanelTraces(FlatWindow window) {

        super();

        this.window = window;

        this.initialise();
    }

    /**
     * Adds the four toolbar buttons to the window after a separator when this panel is selected; a
     * failure is ignored and leaves whichever buttons were already added.
     */
    @Override
    public void selection() {

        try {

            this.window.addButtonSeparator();

            this.window.addButtonMenu(new FlatToggleButton[]{this.buttonView});
            this.window.addButtonMenu(new FlatButton[]{this.buttonCopy});
            this.window.addButtonMenu(new FlatButton[]{this.buttonTrash});
            this.window.addButtonMenu(new FlatToggleButton[]{this.buttonAutoscroll});

        } catch (Exception exc) {

        }
    }

    /**
     * Reverses selection by removing the same four buttons; exceptions are ignored.
     */
    @Override
    public void deselection() {

        try {

            this.window.removeComponentMenu(new Component[]{this.buttonView});
            this.window.removeComponentMenu(new Component[]{this.buttonCopy});
            this.window.removeComponentMenu(new Component[]{this.buttonTrash});
            this.window.removeComponentMenu(new Component[]{this.buttonAutoscroll});

        } catch (Exception exc) {

        }
    }

    /**
     * Builds the buttons, the text pane and the style, hides the scroll pane until View is
     * toggled, and starts the once-per-second refresh timer. Both constructors run it after
     * totalLines is set.
     */
    protected void initialise() {

        this.buttonView = new FlatToggleButton(Shared.getMessage("&View"));
        this.buttonView.setIcon(Resources.getResourceURL("data/art.library.server/icons/24x24/list.png"));
        this.buttonView.setPreferredSize(new Dimension(this.buttonView.getStringWidth(), 0));
        this.buttonView.setPreferredSize(new Dimension(this.buttonView.getStringWidth(), 0));
        this.buttonView.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                view(PanelTraces.this.buttonView.isSelected());
            }
        });

        this.buttonCopy = new FlatButton(Shared.getMessage("&Copy"));
        this.buttonCopy.setIcon(Resources.getResourceURL("data/art.library.server/icons/24x24/copy.png"));
        this.buttonCopy.setPreferredSize(new Dimension(this.buttonCopy.getStringWidth(), 0));
        this.buttonCopy.setPreferredSize(new Dimension(this.buttonCopy.getStringWidth(), 0));
        this.buttonCopy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                copyToClipboard();
            }
        });

        this.buttonTrash = new FlatButton(Shared.getMessage("Clea&r"));
        this.buttonTrash.setIcon(Resources.getResourceURL("data/art.library.server/icons/24x24/clear.png"));
        this.buttonTrash.setPreferredSize(new Dimension(this.buttonTrash.getStringWidth(), 0));
        this.buttonTrash.setPreferredSize(new Dimension(this.buttonTrash.getStringWidth(), 0));
        this.buttonTrash.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clear();
            }
        });

        this.buttonAutoscroll = new FlatToggleButton(Shared.getMessage("&Autoscroll"));
        // Starts selected to match the autoscroll field's initial value of true.
        this.buttonAutoscroll.setSelected(true);
        this.buttonAutoscroll.setIcon(Resources.getResourceURL("data/art.library.server/icons/24x24/escalator-down.png"));
        this.buttonAutoscroll.setPreferredSize(new Dimension(this.buttonAutoscroll.getStringWidth(), 0));
        this.buttonAutoscroll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                autoscroll(buttonAutoscroll.isSelected());
            }
        });

        // Replaces the pane and document made by the field initialisers; clear(),
        // copyToClipboard() and newLine() all work on these new instances.
        this.document = new DefaultStyledDocument();
        this.textpane = new JTextPane(document);

        this.textpane.setEditable(false);
        this.textpane.setEditable(false);
        this.textpane.setBackground(myblack);
        this.textpane.setMargin(new Insets(10, 10, 10, 10));

        StyleConstants.setSpaceAbove(style, 10F);
        StyleConstants.setSpaceBelow(style, 10F);
        StyleConstants.setFontSize(style, 12);
        StyleConstants.setFontFamily(style, "Monospaced");
        StyleConstants.setForeground(style, Color.white);
        StyleConstants.setBackground(style, myblack);

        this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.scrollPane.getViewport().setBackground(Color.black);
        this.scrollPane.getViewport().add(textpane);

        this.getLook().background = FlatGUI.lookDesign.getColor("button.color.rollover.background");

        this.setLayout(new java.awt.BorderLayout());

        this.add(this.scrollPane, java.awt.BorderLayout.CENTER);

        // Stays hidden until the View toggle, which starts unselected, is pressed.
        this.scrollPane.setVisible(false);

        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {

                reload();

            }
        };

        // The timer starts at once and repeats every 1000 ms on the Timer's own thread, not the
        // Swing event thread. The Timer object is not kept, so nothing here cancels it: its thread
        // is a daemon, which does not keep the program from exiting.
        Timer timer = new Timer(true);

        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * Only queues the item; it appears on screen at the next timer-driven reload.
     */
    public void addTrace(Object trace) {

        this.mutex.lockWrite();

        traces.add(trace);

        this.mutex.releaseWrite();
    }

    @Override
    public void reload() {

        try {

            List<Object> localtraces = new ArrayList<Object>();

            // Copies and empties the queue under the lock, then formats outside it, so producers
            // wait only for the copy.
            this.mutex.lockWrite();

            localtraces.addAll(this.traces);
            this.traces.clear();

            this.mutex.releaseWrite();

            SimpleDateFormat dateFormat = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss.SSS"));

            for (Object object : localtraces) {

                String result = "";

                if (object instanceof Trace) {

                    Trace trace = (Trace) object;

                    // A trace renders as a white timestamp line, then a colour chosen by type,
                    // then a brace block listing only its non-null fields. Types 0 to 3 map to
                    // white, cyan, yellow and red; any other type adds no escape, so the block
                    // stays white.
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

                } else if (object instanceof Note) {

                    Note note = (Note) object;

                    result += PanelTraces.color(0, PanelTraces.SCREEN_WHITE, 0);

                    result += dateFormat.format(note.timestamp) + " : ";

                    switch (note.type) {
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

                    result += note.message;

                    this.newLine(result);

                } else {

                    result += PanelTraces.color(0, PanelTraces.SCREEN_WHITE, 0);

                    result += dateFormat.format(System.currentTimeMillis()) + " : ";

                    result += PanelTraces.color(0, PanelTraces.SCREEN_CYAN, 0);

                    result += object.toString().trim();

                    this.newLine(result);
                }
            }

        } catch (Exception exc) {

        }

    }

    /**
     * Shows or hides only the text area; entries keep accumulating in the document while it is
     * hidden.
     */
    public void view(boolean view) {

        this.scrollPane.setVisible(view);
    }

    /**
     * The flag is read by newLine; turning it off leaves the caret, and so the view, where it is.
     */
    public void autoscroll(boolean choice) {

        this.autoscroll = choice;
    }

    /**
     * Copies the document's plain text; the colours are not carried over.
     */
    public void copyToClipboard() {

        try {

            Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();

            clpbrd.setContents(new StringSelection(textpane.getDocument().getText(0, textpane.getDocument().getLength())), null);

        } catch (Exception exc) {

        }
    }

    /**
     * Empties the document only; items still queued are printed at the next reload.
     */
    public void clear() {

        try {

            this.document.remove(0, document.getLength());

        } catch (Exception exc) {

        }

    }

    /**
     * Appends one entry: each segment sets the style's colours, where it has any, before its text
     * is inserted, and a newline then ends the entry. Any exception, such as one from a truncated
     * escape, abandons the rest of the entry without notice.
     */
    public void newLine(String text) {

        try {

            List<Message> lmessage = this.getMessages(text);

            for (Message message : lmessage) {

                if (message.foreground != null) {
                    StyleConstants.setForeground(style, message.foreground);
                }
                if (message.background != null) {
                    StyleConstants.setBackground(style, message.background);
                }

                document.insertString(document.getLength(), message.text, style);
            }

            document.insertString(document.getLength(), "\n", style);

            if (autoscroll) {

                // Moving the caret to the end makes the pane scroll to the newest text.
                this.textpane.setCaretPosition(this.textpane.getDocument().getLength());
            }

            // Each paragraph is one element of the root, so a multi-line trace adds several
            // elements. The loop drops element 0 until the count is within totalLines.
            if (this.totalLines > 0) {

                Element root = this.textpane.getDocument().getDefaultRootElement();

                while (root.getElementCount() > this.totalLines) {

                    Element first = root.getElement(0);

                    this.textpane.getDocument().remove(first.getStartOffset(), first.getEndOffset());
                }
            }

        } catch (Exception exc) {

        }

    }

    /**
     * Builds ESC [ attributes ; 30+fg ; 40+bg m. For example, color(0, SCREEN_WHITE, 0) gives
     * ESC[0;37;40m, which is ten characters, the length that Message and nextMessage assume.
     */
    protected static String color(int attributes, int foreground, int background) {

        return (char) 27 + "[" + attributes + ";" + (30 + foreground) + ";" + (40 + background) + "m";
    }

    /**
     * One run of text with its colours; a null colour means the style keeps its current colour.
     */
    protected class Message {

        public String text;
        public Color foreground = null;
        public Color background = null;

        public Message(String control, String text) {

            this.text = text;

            // Only a 10-character control is decoded; the empty control from text without escapes,
            // or any other length, leaves both colours null. Characters 4 and 5 hold the
            // foreground code: for ESC[0;36;40m they read 36, and 36 minus 30 gives 6, cyan. The
            // same 36 minus 40 gives -4, which falls to the default, myblack.
            if (control.length() == 10) {

                this.foreground = this.color(Integer.parseInt(control.substring(4, 6)) - 30);
                this.background = this.color(Integer.parseInt(control.substring(4, 6)) - 40);
            }
        }

        /**
         * Maps indexes 0 to 7 in SCREEN_* order; any other value yields myblack.
         */
        protected Color color(int color) {

            switch (color) {
                case 0:
                    return myblack;
                case 1:
                    return Color.red;
                case 2:
                    return Color.green;
                case 3:
                    return Color.yellow;
                case 4:
                    return Color.blue;
                case 5:
                    return Color.magenta;
                case 6:
                    return Color.cyan;
                case 7:
                    return Color.white;
                default:
                    return myblack;
            }
        }
    }

    /**
     * Walks the text one escape at a time until nextMessage returns -1. It works on the
     * default-charset bytes, where ESC is the single byte 27.
     */
    protected List getMessages(String text) {

        int position = 0;

        byte[] data = text.getBytes();

        List<Message> lmessage = new ArrayList<Message>();

        while (position >= 0) {

            position = this.nextMessage(data, position, lmessage);
        }

        return lmessage;
    }

    /**
     * Reads one segment from position: the 10-byte control at the next ESC, and the text up to the
     * following ESC or the end of the data. It returns the index of the next ESC, or -1 when the
     * data is used up. With no ESC at all, the whole data becomes one uncoloured message; empty
     * data yields no message. Bytes before the first ESC are not copied, so the text must begin
     * with a control sequence to be kept whole.
     */
    protected int nextMessage(byte[] data, int position, List<Message> lmessage) {

        int i = 0;

        if (i < data.length) {

            int controlPosition = this.getCharacter(data, position, (byte) 27);
            // The search starts past the 10-byte control, so the control's own ESC is not found
            // again.
            int nextPosition = this.getCharacter(data, (controlPosition + 10), (byte) 27);

            if (nextPosition == -1) {
                nextPosition = data.length;
            }

            if (controlPosition == -1) {

                byte[] control = new byte[0];

                Message message = new Message(new String(control), new String(data));

                lmessage.add(message);

                return -1;
            }

            byte[] control = new byte[10];
            // If fewer than 10 bytes follow the ESC, this size is negative and the resulting
            // exception ends the entry in newLine.
            byte[] text = new byte[(nextPosition - controlPosition - 10)];

            System.arraycopy(data, controlPosition, control, 0, control.length);

            System.arraycopy(data, (controlPosition + 10), text, 0, text.length);

            Message message = new Message(new String(control), new String(text));

            lmessage.add(message);

            if (nextPosition == data.length) {

                return -1;
            }

            return nextPosition;
        }

        return -1;
    }

    /**
     * Linear search for byte c from position onwards; a negative start, or no match, returns -1.
     */
    protected int getCharacter(byte[] data, int position, byte c) {

        if (position < 0) {
            return -1;
        }

        int i = position;

        while (i < data.length) {

            if (data[i] == c) {

                return i;
            }

            i++;
        }

        return -1;
    }
}
