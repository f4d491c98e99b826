/*
 * Builds and drives the main server window. The constructor assembles the menu bar, the toolbar
 * buttons, the tabbed ArticPanel content and a clock footer, then reloads them and starts a
 * one-second Swing timer. That timer refreshes the clock and the panels while the window is
 * showing. Closing the window, the Exit menu item and the Exit button all ask for confirmation
 * before calling Shared.exit, while the tray icon's Exit quits without asking. Hide actions only
 * make the window invisible, and the tray's Show item brings it back, while addTrace routes
 * incoming objects to the logger and traces tabs.
 */
package art.servers.gui;

import art.library.gui.flat.FlatButton;
import art.library.gui.flat.FlatDialog;
import art.library.gui.flat.FlatMenu;
import art.library.gui.flat.FlatMenuBar;
import art.library.gui.flat.FlatMenuItem;
import art.library.gui.flat.FlatToggleButton;
import art.library.gui.flat.FlatWindow;
import art.library.model.transactions.traces.Trace;
import art.library.utils.resources.Resources;
import art.servers.Shared;
import art.servers.gui.components.PanelClock;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Objetivo
 * <br>
 * Venatana principal <p>
 *
 *
 */
@SuppressWarnings("deprecation")
public class ArticWindow extends FlatWindow {
	
	/**
	 * Self-reference that MyActionListener uses to reach getMenuListener.
	 */
	protected ArticWindow window = null;
    protected MenuListener menuListener;
    protected MyActionListener myActionListener;
    /**
     * Fires timer() every 1000 ms on the Swing event thread.
     */
    protected Timer secondTimer = null;
    private FlatButton buttonExit = null;
    private FlatButton buttonHide = null;
    private FlatMenuItem menuExit = null;
    private FlatMenuItem menuHide = null;
    private  PanelClock panelReloj;
    private  ArticPanel articPanel;
        
         
    /**
     * Constructor
     */ 
    public ArticWindow() {        
    	setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        window = this;
        myActionListener = new MyActionListener();
        setIcon(Resources.getResourceURL(Shared.configuration.general.windowIcon));
        setTitle(Shared.configuration.general.windowTitle);
    	// This later call replaces the EXIT_ON_CLOSE set above, so closing the window goes through
    	// the confirmation handler registered at the end of the constructor.
    	setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    	
		secondTimer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				timer();
			}
		});
	     
	    // Order matters here: ArticPanel's constructor calls addButtonMenu, so content runs after
	    // menuButtons has set up the toolbar, and reload needs both articPanel from content and
	    // panelReloj from footer.
	    menuWindow();
		menuBar();
        menuButtons();
        content();
        footer();
	    reload();
	    secondTimer.start();
    			
        // If the platform has no system tray, or setting one up throws, the window simply runs
        // without a tray icon.
        systemTray();
		
		addWindowListener(new WindowAdapter() {
		     public void windowClosing(WindowEvent evt) {
		         int answer  = FlatDialog.showDialog(ArticWindow.this, 
		         									Shared.getMessage("Closing"), 
		         									Shared.getMessage("Do you really want to close?"), true, (byte) 1);
				 // Index 0 is taken as the confirming answer; any other answer leaves the window
				 // open.
				 if (answer==0) {
					Shared.exit();
			    }						
		     }
		});
    }	    


	/**
	 * addTrace
	 */
	public void addTrace(Object object) {
		// Trace objects reach both the traces tab and the logger tab; any other object is shown in
		// the logger only.
		if (object instanceof Trace) {
			articPanel.panelTraces.addTrace(object);
		}
		articPanel.panelLogger.addTrace(object);
	}

    
	/**
	 * getArticPanel
	 */
	public ArticPanel getArticPanel() {
		return articPanel;
	}

	/**
	 * menuWindow
	 */
    private void menuWindow() {
    }
    
    
	/**
	 * menuBar
	 */
	private void menuBar() {
		FlatMenuBar menuBar = new FlatMenuBar();
		FlatMenu menu;
		
		menu = new FlatMenu();
		menu.setText(Shared.getMessage("&File"));
		menuExit = new FlatMenuItem();
		menuExit.setText(Shared.getMessage("E&xit"));
		menuExit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				salir(true);
			}
		});
		menuHide = new FlatMenuItem();
		menuHide.setText(Shared.getMessage("&Hide"));
		menuHide.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setVisible(false);
			}
		});
		menu.add(menuHide);
		menu.addSeparator();
		menu.add(menuExit);
		menuBar.add(menu);
		setMenuBar(menuBar);
	}

    
	/**
	 * menuButtons
	 */
    private void menuButtons() {
    	JToolBar toolbar = new JToolBar(); 
	    setMenuButtons(toolbar);
	            
	    buttonExit = new FlatButton(Shared.getMessage("E&xit"));
		buttonExit.setIcon(Resources.getResourceURL("data/art.library.server/icons/24x24/exit10.png"));
		buttonExit.setPreferredSize(new Dimension(buttonExit.getStringWidth(), 0));
	    buttonExit.addActionListener(new java.awt.event.ActionListener() {
	        public void actionPerformed(java.awt.event.ActionEvent evt) {
	    		salir(true);
	        }
	    });
	    buttonHide = new FlatButton(Shared.getMessage("&Hide"));
		buttonHide.setIcon(Resources.getResourceURL("data/art.library.server/icons/24x24/hide.png"));
		buttonHide.setPreferredSize(new Dimension(buttonHide.getStringWidth(), 0));
	    buttonHide.addActionListener(new java.awt.event.ActionListener() {
	        public void actionPerformed(java.awt.event.ActionEvent evt) {
	        	setVisible(false);
	        }
	    });
	    addButtonMenu(new FlatButton[]{buttonExit});
	    addButtonMenu(new FlatButton[]{buttonHide});
	    addButtonSeparator();
	}


	
    /**
     * footer
     */
    private void footer() {
        panelReloj = new PanelClock(); 
    	setFooter(panelReloj, new Dimension(24,24));
	}

    
    /**
     * messageFooter
     */
    public void messageFooter(String text) {
    	// Needs footer() to have run first, since panelReloj is null until then.
    	panelReloj.message(text);
    }
    
    
    /**
     * content
     */
    private void content() {
        articPanel = new ArticPanel(this);
        setContent(articPanel);
        articPanel.selection();
	}

    
    /**
     * salir
     */
    private void salir(boolean ask) {
		// ask is false only for the tray menu's Exit; the File menu and the toolbar button both
		// pass true and show the dialog.
		if (ask) {
	         int answer  = FlatDialog.showDialog(this, 
								         		Shared.getMessage("Closing"), 
								         		Shared.getMessage("Do you really want to close?"), true, (byte) 1);
			 if (answer!=0) {
			 	return;
	    	}
		}						
    	// Records the shutdown as an information trace before the process exits.
    	Shared.traceInformation(Shared.getMessage("Graphic interface"), "Finishing");
    	Shared.exit();
    }
    

    /**
     * reload
     */
    public void reload() {
    	// Refreshes every tab and the clock; the constructor also runs it once, before the timer
    	// starts.
    	articPanel.reload();
    	panelReloj.reload();
    }


    /**
     * grants
     */
    public void grants() {
    }


    /**
     * help
     */
    public void help() {
    }

    
    /**
     * timer
     */ 
    public void timer() {     
    	// Skipped while the window is hidden, so no per-second refresh work is done until it is
    	// shown again.
    	if (isShowing()==true) {
        	panelReloj.timer();    	    	
        	articPanel.timer();
    	}
    }

    
    /** 
     * edit
     */ 
    public void edit(boolean value) {
    }
	    
    
    
    public MenuListener getMenuListener() {
        return menuListener;
    }

    public abstract class MenuListener {
        public abstract void menuSelection(String action);
    }    

    //---------------------------------------------------------------------------------------------------------------------------------
    
    private class MyActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            String action = null; 
        	// The action string is the source component's name, so a component meant to reach the
        	// menu listener needs a name set; any other source yields null and is ignored.
        	if (e.getSource() instanceof FlatMenuItem) {
            	FlatMenuItem menuItem = (FlatMenuItem)e.getSource();
                action = menuItem.getName();               
        	} else if (e.getSource() instanceof FlatButton) {
            	FlatButton button = (FlatButton)e.getSource();
                action = button.getName();               
        	}  else if (e.getSource() instanceof FlatToggleButton) {
            	FlatToggleButton button = (FlatToggleButton)e.getSource();
                action = button.getName();               
        	}  
            MenuListener listener = window.getMenuListener();
            if (action!=null && listener!=null) {
                if (listener!=null) {
                    listener.menuSelection(action);
                }    
            }
        }    
    }


    /**
     * startGUI
     */ 
	public void startGUI() {
		Runnable runnable = new Runnable() {
			public void run() {
				showGUI(true);
			}
		};
		// Defers showing to the Swing event thread and leaves the window's placement to the
		// platform.
		SwingUtilities.invokeLater(runnable);
	}

    
    /**
     * showGUI
     */ 
	public void showGUI(int x, int y, int w, int h, boolean resizable, boolean automaticSystemLocation) {
		setLocation(x, y );
	    if (automaticSystemLocation) {
		    setLocationByPlatform(true);
	    }
		setPreferredSize(new Dimension(w, h));
		setResizable(resizable);
	    setVisible(true);
		// pack runs after setVisible and sizes the frame to the preferred size just set.
		pack();
	}
    
    /**
     * showGUI
     * 
     *  x, y = mouse pointer location 
     *  w, h = space left on the screen from the pointer to the right and bottom edges  
     */ 
	public void showGUI(boolean automaticSystemLocation) {
	    PointerInfo pointerInfo = MouseInfo.getPointerInfo();
	    GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
	    int x = (int)pointerInfo.getLocation().getX();
	    int y = (int)pointerInfo.getLocation().getY();
	    int screenWidth = gd.getDisplayMode().getWidth();
	    int screenHeight = gd.getDisplayMode().getHeight(); 
	    // The modulo maps pointer coordinates onto a single screen width, so on a 1920-pixel
	    // screen a pointer at x=500 and one at x=2420 both give w=1420.
	    int w = screenWidth-x%screenWidth;
	    int h = screenHeight-y%screenHeight;
		setLocation(x, y);
	    // When requested, platform placement takes over from the pointer position set just above.
	    if (automaticSystemLocation) {
		    setLocationByPlatform(true);
	    }
		setPreferredSize(new Dimension(w, h));
		setResizable(true);
	    setVisible(true);
		pack();
	}
    
    
	private SystemTray tray = null;
	private TrayIcon trayIcon = null;
	/**
	 * The tray image is loaded when the window is constructed, from a folder named after
	 * Shared.getApplicationName().
	 */
	private Image icon_STATUS = Resources.getResourceImage("data/"+Shared.getApplicationName()+"/icons/16x16/status-white.png");

	/**
	 * systemTray
	 */
	private void systemTray() {

		try{
	        if(!SystemTray.isSupported()){
	            return;
	        }
	
	        // create a popup menu
	        PopupMenu popup = new PopupMenu();
	
	        // construct a trayIcon
	        trayIcon = new TrayIcon(icon_STATUS, Shared.configuration.general.windowTitle);
	
	        // set the trayIcon properties
	        trayIcon.setPopupMenu(popup);

	        // obtain the system tray
	        tray = SystemTray.getSystemTray();

	        // info
	        MenuItem aboutItem = new MenuItem(Shared.configuration.general.windowTitle);
	        // The first item, the window title in bold, serves as a caption and has no action
	        // listener.
	        aboutItem.setFont(getFont().deriveFont(Font.BOLD));
	        MenuItem showItem = new MenuItem(Shared.getMessage("Show"));
	        MenuItem hideItem = new MenuItem(Shared.getMessage("Hide"));
	        MenuItem exitItem = new MenuItem(Shared.getMessage("Exit"));
	
	        popup.add(aboutItem);
	        popup.addSeparator();
	        popup.add(showItem);
	        popup.add(hideItem);
	        popup.addSeparator();
	        popup.add(exitItem);

	        showItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	// Restores a minimized frame to its normal state before showing it again.
	            	setExtendedState(ArticWindow.NORMAL);
	                setVisible(true);
	            }
	        });

	        hideItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	setVisible(false);
	            }
	        });

	        exitItem.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	                salir(false);
	            }
	        });
	        
	        // add the trayIcon to the system tray
	        tray.add(trayIcon);


		}	catch (Exception e) {
		}  

	} 
     
}
