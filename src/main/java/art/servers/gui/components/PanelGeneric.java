package art.servers.gui.components;

import art.library.gui.flat.FlatPanel;

/**
 * A panel of the window, told when to reload, when a second passes and when it is selected or deselected
 */
public class PanelGeneric extends FlatPanel {

    public void reload() {
    }

    public void timer() {
    }

    public void selection() {
    }

    public void deselection() {
    }

}
