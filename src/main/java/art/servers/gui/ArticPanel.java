/*
 * Hosts the server GUI's tabbed content: a logger tab, a live traces tab and a historical traces
 * tab, plus any panels added later through addTab. Every tab panel is also kept in lPanel, and
 * reload and timer walk that list to refresh each panel in turn, so the tabs and the list must
 * change together. On a tab switch, every panel is deselected, and then only the visible one is
 * selected and reloaded.
 */
package art.servers.gui;

import art.library.gui.flat.FlatButton;
import art.library.gui.flat.FlatPanel;
import art.library.gui.flat.FlatTabbedPane;
import art.library.utils.resources.Resources;
import art.servers.Shared;
import art.servers.gui.components.PanelGeneric;
import art.servers.gui.components.PanelTraces;
import art.servers.gui.components.PanelTracesHistorical;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ArticPanel extends PanelGeneric {

    private FlatTabbedPane flatTabbedPane = null;
    /**
     * Mirrors the tab contents in insertion order; index 0 is the logger panel, which the
     * constructor selects at the end.
     */
    private List<PanelGeneric> lPanel = new ArrayList<PanelGeneric>();
    private FlatButton buttonReload = null;
    private ArticWindow window = null;
    public PanelTraces panelLogger = null;
    public PanelTraces panelTraces = null;
    public PanelTracesHistorical panelTracesHistorical = null;
    

	public ArticPanel(ArticWindow window) {
	    this.window = window;
        flatTabbedPane = new FlatTabbedPane();
		flatTabbedPane.allowTitleChange(false);
        panelLogger = new PanelTraces(window);
        lPanel.add(panelLogger);
        flatTabbedPane.addTab(Shared.getMessage("Logger"), panelLogger);
        flatTabbedPane.addChangeListener(new MyChangeListener());
		flatTabbedPane.allowTitleChange(false);
        panelTraces = new PanelTraces(window);
        lPanel.add(panelTraces);
        flatTabbedPane.addTab(Shared.getMessage("Traces"), panelTraces);
        flatTabbedPane.addChangeListener(new MyChangeListener());
        flatTabbedPane.allowTitleChange(false);
        panelTracesHistorical = new PanelTracesHistorical(window);
        lPanel.add(panelTracesHistorical);
        flatTabbedPane.addTab(Shared.getMessage("Traces historical"), panelTracesHistorical);
        flatTabbedPane.addChangeListener(new MyChangeListener());
		// The Reload button goes on the owning window's toolbar rather than inside this panel, and
		// it refreshes every tab at once.
		buttonReload = new FlatButton(Shared.getMessage("&Reload"));
		buttonReload.setIcon(Resources.getResourceURL("data/art.library.server/icons/24x24/arrows.png"));
		buttonReload.setPreferredSize(new Dimension(buttonReload.getStringWidth(), 0));
		buttonReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
			    reload();
			}
		});
		buttonReload.revalidate();
		window.addButtonMenu(new FlatButton[]{buttonReload});
        window.addButtonSeparator();
	    setLayout(new BorderLayout());
		FlatPanel panel = new FlatPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(new EmptyBorder(10, 5, 5, 5));
		panel.add(flatTabbedPane, BorderLayout.CENTER);
	    this.add(panel, BorderLayout.CENTER);
	    // Marks the first tab, the logger, as selected, because no tab switch has happened yet to
	    // do it.
	    lPanel.get(0).selection();
	}

    public void addTab(String name, PanelGeneric panel) {
        lPanel.add(panel);
	    flatTabbedPane.addTab(name, panel);
	}
	
    public void removeTab(String name) {
		for (int i=0;i<flatTabbedPane.getTabCount();i++) {
			if (flatTabbedPane.getTitleAt(i).equalsIgnoreCase(name)) {
				Component component = flatTabbedPane.getComponentAt(i);
				flatTabbedPane.removeTabAt(i);	
				// Drops the same panel from lPanel so that reload and timer stop refreshing a
				// panel that is no longer shown as a tab.
				lPanel.remove(component);
				// The next tab has moved to this index
				i--;
			}
		}		
	}		

	public ArticWindow getWindow() {
		return window;
	}
	
    /**
     * A failure in one panel is swallowed, so a panel that throws does not stop the rest from
     * reloading.
     */
    public void reload() { 
        for (PanelGeneric panel:lPanel) {
            try {
                panel.reload();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Driven once a second by the window's timer while the window is showing; as with reload, an
     * exception from one panel is ignored and the loop moves on.
     */
    public void timer() {             
        for (PanelGeneric panel:lPanel) {
            try {
                panel.timer();
            } catch (Exception e) {
            } 
        }
    }

    private class MyChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            for (PanelGeneric panel:lPanel) {
                panel.deselection();
            } 
            // The selected component is null when the pane has no tabs; the cast holds because the
            // constructor and addTab only ever add PanelGeneric instances.
            if (flatTabbedPane.getSelectedComponent()!=null) {
	            ((PanelGeneric)flatTabbedPane.getSelectedComponent()).selection();
	            ((PanelGeneric)flatTabbedPane.getSelectedComponent()).reload();
            }
        }
    } 
          
}
