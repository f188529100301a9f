import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

/**
 * Panel holding the menu bar and the stop, previous and next buttons. The buttons keep their own
 * focus order in cfm, so TAB moves between them and back to the terminal rather than through
 * normal traversal.
 */
public class NTermMenu extends JPanel {

	NTerm			nterm;
	JPanel			panel;
	JPanel			fillerPanel;
	NTJMenu 		fileMenu;
	JMenuItem		propMenuItem;
	JMenuItem		exitMenuItem;
	NTJMenu 		helpMenu;
	JMenuItem		aboutMenuItem;
	JMenuItem		helpContentMenuItem;
	NTJMenu			screenMenu;
	ScreenList		screenList;
	NTJButton		prevButton;
	NTJButton		nextButton;
	NTJButton		stopButton;
	ImageIcon		greenImageIcon;
	ImageIcon		redImageIcon;
	
	static final String HELPSET_FILE = "ServConJ.hs";
	static final String VERSION_STR	= "1.00";	// Version string

	CustomFocusManager cfm;
	WaitForFocusEvents focusWait;


	// Create a JMenuBar Object
	public NTermMenu(final NTerm parent, final boolean showProperties) {

		nterm = parent;		// nterm object

		cfm = new CustomFocusManager();	// Custom focus manager

		// Disable the LightWeightPopup Property which is enabled, by default
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		panel = new JPanel();		// The main panel
		panel.setBorder(new BevelBorder(BevelBorder.RAISED));

		// The menubar
		final JMenuBar 		menu 			= new JMenuBar();

		// Get rid of that funny border under the menu bar
		menu.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));

		final GridBagLayout 		gbl = new GridBagLayout();
		final GridBagConstraints 	gbc = new GridBagConstraints();

		panel.setLayout(gbl);

		// The file menu, exit, view
		fileMenu = new NTJMenu(this, NW_Mnemonic.cleanString
				(nterm.resources.getString("fileStr")));
		fileMenu.setMnemonic(NW_Mnemonic.getMnemonic(nterm.resources.
				 getString("fileStr")));



		// Exit menu item
		exitMenuItem = new JMenuItem(NW_Mnemonic.cleanString(
				nterm.resources.getString("exitStr")));
		exitMenuItem.setMnemonic(NW_Mnemonic.getMnemonic(nterm.resources.
				getString("exitStr")));

		// Create the event listener class
		final ExitAction exit = new ExitAction();

		// Instruct JMenuItem what to do on selection
		exitMenuItem.addActionListener(exit);


		// Properties menu item
		propMenuItem = new JMenuItem(NW_Mnemonic.cleanString(
				nterm.resources.getString("propertiesStr")));
		propMenuItem.setMnemonic(NW_Mnemonic.getMnemonic(nterm.resources.
				getString("propertiesStr")));

		// Create the event listener class
		final PropAction props = new PropAction();

		// Instruct JMenuItem what to do on selection
		propMenuItem.addActionListener(props);


		if (showProperties)						 // Show properties menu ? ( load / unload)
			fileMenu.add(propMenuItem);

		// Add the file menu to the JMenuItem bar
		fileMenu.add(exitMenuItem);
		menu.add(fileMenu);


		// Screen menu
		// The JMenuItems will get added to this when we load the screen list.
		screenMenu = new NTJMenu(this, NW_Mnemonic.cleanString(
				nterm.resources.getString("screensStr")));
		screenMenu.setMnemonic(NW_Mnemonic.getMnemonic(nterm.resources.
				 getString("screensStr")));

		menu.add(screenMenu);


		// Help menu item.
		helpMenu = new NTJMenu(this, NW_Mnemonic.cleanString(
				nterm.resources.getString("helpStr")));
		helpMenu.setMnemonic(NW_Mnemonic.getMnemonic(nterm.resources.
				 getString("helpStr")));

		// The "about" menu item
		aboutMenuItem = new JMenuItem(NW_Mnemonic.cleanString(
				nterm.resources.getString("aboutHelpStr")));
		aboutMenuItem.setMnemonic(NW_Mnemonic.getMnemonic(nterm.resources.
				getString("aboutHelpStr")));

		// Instruct JMenuItem what to do on selection
		aboutMenuItem.addActionListener(new AboutAction());


		// The "help content" menu item
		helpContentMenuItem = new JMenuItem(NW_Mnemonic.cleanString(
				nterm.resources.getString("contentsHelpStr")));
		helpContentMenuItem.setMnemonic(NW_Mnemonic.getMnemonic(nterm.resources.
				getString("contentsHelpStr")));

		// Instruct JMenuItem what to do on selection
		helpContentMenuItem.addActionListener(new HelpAction());

		// Create the help menu.
		helpMenu.add(helpContentMenuItem);
		helpMenu.add(aboutMenuItem);
		menu.add(helpMenu);




		// Must run before the stop button is built, because its icon is set from greenImageIcon.
		loadImages();								// Read in image files



		// Buttons on the menu bar
		stopButton = new NTJButton(this);
		stopButton.addActionListener(new StopAction());	// Add action listener
		stopButton.setIcon(greenImageIcon);
				

		prevButton = new NTJButton(this, "<<");
		prevButton.addActionListener(new PrevAction());	// Add action listener

		nextButton = new NTJButton(this, ">>");
		nextButton.addActionListener(new NextAction());	// Add action listener


		// Set up the focus manager code. The ordering of the buttons is the
		// order in which they will get the focus.
		cfm.add(stopButton);
		cfm.add(prevButton);
		cfm.add(nextButton);


		gbc.fill = GridBagConstraints.BOTH;	// Expand menu bar to fill space

		gbc.weightx = 0.0;						// Lower it

		gbl.setConstraints(menu, gbc);	// Set the constraints
		panel.add(menu);					// Add to panel



		// The filler takes all spare width, which keeps the menu bar at the left and pushes the
		// three buttons to the right edge.
		gbc.weightx = 1.0;
		fillerPanel = new JPanel();
		gbl.setConstraints(fillerPanel, gbc);
		panel.add(fillerPanel);



		// The constraints object is reused, so the weight is set back to zero to keep the buttons
		// at their preferred width.
		gbc.weightx = 0.0;
		gbl.setConstraints(stopButton, gbc);
		panel.add(stopButton);

		gbl.setConstraints(prevButton, gbc);
		panel.add(prevButton);

		gbl.setConstraints(nextButton, gbc);
		panel.add(nextButton);



		// Create the background thread here.
		focusWait = new WaitForFocusEvents();
		// Started last, so cfm and all three buttons exist before the thread can call
		// cfm.setFocus().
		focusWait.start();

	}





	// Return the panel
	public JPanel getPanel() {			

		return panel;									

	} 

	/**
	 * First and last buttons of the focus order, matching the order of the cfm.add calls.
	 */
	public Component getFirst() {

		return stopButton;
	
	}

	public Component getLast() {


		return nextButton;
	
	}

	/**
	 * Rebuilds the screen menu by walking the screens as a ring from getFirstScreen until
	 * getNextScreen returns the start again. The do-while always adds the first screen, even when
	 * it is the only one, and the walk ends only if the ring leads back to the start.
	 */
	public void loadScreenMenu(ScreenList scrl) {

		screenList = scrl;

		int handle, firstHandle;

    	nterm.profile.enter("loadScreenMenu( )");

		handle = firstHandle = scrl.getFirstScreen();

		ScreenMenuChoiceAction smca = new ScreenMenuChoiceAction();

		// Clearing first means a reload replaces the items rather than appending to them.
		screenMenu.removeAll();
		int i = 0;

		// Re-build the screen menu.
		do {

			JMenuItem menuItem = new JMenuItem(scrl.getScreenName(handle));

			// Instruct JMenuItem what to do on selection
			menuItem.addActionListener(smca);		// smca is defined below
			// The action command is the item's zero-based position in the order added.
			menuItem.setActionCommand(Integer.toString(i));
			screenMenu.add(menuItem);

			i++;

		} while ((handle = scrl.getNextScreen(handle)) != firstHandle);

    	nterm.profile.leave("loadScreenMenu( )");

	}


	public class ScreenMenuChoiceAction implements ActionListener {

	   public void actionPerformed(ActionEvent e)
	   {

			JMenuItem mnu		= (JMenuItem) e.getSource();
			int screen			= -1;

			// The screen is found by the item's text, which is the name set in loadScreenMenu.
			screen				= screenList.getScreen(mnu.getLabel());
			nterm.selectScreen					(screen);

	   }

	}




	// Exit the application. Do not save anything ok
	public class ExitAction implements ActionListener {

		/**
		 * Posting WINDOW_CLOSING sends exit through the frame's own close handling.
		 */
		public void actionPerformed(ActionEvent e) {


			// Just like clicking on the X!
			nterm.dispatchEvent(new WindowEvent(nterm,
					WindowEvent.WINDOW_CLOSING));
					
	
		}


	}


	/**
	 * Toggles screen updates. State starts false to match the green icon set in the constructor,
	 * and the red icon shows while updates are stopped.
	 */
	public class StopAction implements ActionListener {

    boolean state = false;

    StopAction() {}
		
		public void actionPerformed(ActionEvent e) {


    	nterm.profile.enter("StopAction.actionPerformed( )");

      if ( state == false )
        {
        state = true;
        stopButton.setIcon(redImageIcon);
        }
      else
        {
        state = false;
        stopButton.setIcon(greenImageIcon);
        }
      nterm.stopScreenUpdates ( state );

    	nterm.profile.leave("StopAction.actionPerformed( )");
	
		}

	}

	public class PrevAction implements ActionListener {

		PrevAction() {}

		public void actionPerformed(ActionEvent e) {

    	nterm.profile.enter("PrevAction.actionPerformed( )");

      nterm.prevScreen();

    	nterm.profile.leave("PrevAction.actionPerformed( )");
	
		}

	}

	public class NextAction implements ActionListener {

		NextAction() {}

		public void actionPerformed(ActionEvent e) {

    	nterm.profile.enter("NextAction.actionPerformed( )");

      nterm.nextScreen();

    	nterm.profile.leave("NextAction.actionPerformed( )");
	
		}

	}

	public class PropAction implements ActionListener {

		PropAction() {}

		public void actionPerformed(ActionEvent e) {

			(new NTermProperties(nterm, nterm)).show();

    }


	}



	// Display a Help Contents Panel
	public class HelpAction implements ActionListener {

		HelpAction() {}

		public void actionPerformed(ActionEvent e) {
	   
			if (Help.launchHelp(HELPSET_FILE, null) == false)

				JOptionPane.showMessageDialog(null,
          nterm.resources.getString("fileErrorStr") + " " + HELPSET_FILE,
						nterm.resources.getString("errorStr"),
						JOptionPane.ERROR_MESSAGE);

		}

	}



	// Display the About Box
	public class AboutAction implements ActionListener {

		AboutAction() {}

		public void actionPerformed(ActionEvent e) {

			AboutBox ab;

			// Create the about box and set size relative to the app
			ab = new AboutBox(nterm);

			final Dimension abSize = ab.getPreferredSize();
			final Dimension appSize = nterm.getSize();
			final Point appOrigin = nterm.getLocation();

			// Centres the box on the application. For example, an app at (100,50) sized 800x600
			// and a box of 300x200 give (350,250). A box larger than the app gets a smaller or
			// negative offset.
			ab.setLocation(appOrigin.x + (appSize.width - abSize.width)  / 2,
			appOrigin.y + (appSize.height - abSize.height) / 2);

			// Set before show, so show blocks until the box is closed.
			ab.setModal(true);
			ab.show();


		}

	}







	// Load the two button images
	private void loadImages() {



		// Read in the green ball
		final Image 			greenImage = Toolkit.getDefaultToolkit().
											getImage(getClass().getResource("greenball.gif"));
		
		// Read in the red ball
		final Image 			redImage = Toolkit.getDefaultToolkit().
											getImage(getClass().getResource("redball.gif"));

		// Wait for the green image to load
		final MediaTracker greenTracker 		= new MediaTracker(this);
		
	    // Each image is waited on so the icon has its size when it is built. An interrupt just
	    // ends the wait.
	    greenTracker.addImage(greenImage, 0);

		try {

			greenTracker.waitForID(0);

		} catch (final InterruptedException e) { }

		// Wait for the red image to load
		final MediaTracker redTracker 		= new MediaTracker(this);
		
	    redTracker.addImage(redImage, 0);

		try {

			redTracker.waitForID(0);

		} catch (final InterruptedException e) { }
	
		greenImageIcon = new ImageIcon(greenImage);
		redImageIcon   = new ImageIcon(redImage);


	}



	// Gives the focus back to the terminal when TAB is pressed.
	public class SetFocusKeyListener implements KeyListener {



		public void keyPressed(KeyEvent e) {

			// TAB is recognised by key code or by character.
			if (e.getKeyCode() == KeyEvent.VK_TAB || e.getKeyChar() == '\t') {

				nterm.SetFocus();

			}

  	}

		public void keyReleased(KeyEvent e){}

		public void keyTyped(KeyEvent e)

    {


		}


	}






	// Custom menu
	public static class NTJMenu
			extends JMenu {

		private final NTermMenu	menu;

		/**
		 * Menus stay out of focus traversal, so TAB only visits the buttons.
		 */
		public NTJMenu(final NTermMenu m, final String s) {
			super(s);							// Create the parents codes

			menu		= m;
		}



		// Tell the focus manage not to bother with this component
		public boolean isFocusTraversable() {
		
			return false;
			
		}


	}





	// A custom JButton
	public static class NTJButton
			extends JButton {

		/**
		 * Button that draws its own focus mark and hands TAB to the custom focus manager.
		 */
		private final NTermMenu	menu;

		public NTJButton(final NTermMenu m, final String s) {
			super(s);							// Create the parents codes

			menu		= m;


			// Disable double buffering
			super.setDoubleBuffered(false);
			// TAB and CTRL+TAB reach processKeyEvent instead of moving the focus.
			setFocusTraversalKeysEnabled(false);

		}

		public NTJButton(final NTermMenu m) {		// No string option

			menu		= m;


			// Disable double buffering
			super.setDoubleBuffered(false);
			// TAB and CTRL+TAB reach processKeyEvent instead of moving the focus.
			setFocusTraversalKeysEnabled(false);

		}


		// Overwrite paint() routine. Draw border if
		// we have the focus.
		public void paint(final Graphics g) {	
		
			super.paint(g);

			// only print selected border if selected
			if (menu.cfm.hasFocus(this)) {

				// Get width and height for the cursor
				final int			w = getWidth();
				final int			h = getHeight();

				// Black rectangle inset 2 pixels. For a 40x20 button, drawRect(2,2,36,16) spans x
				// 2 to 38 and y 2 to 18.
				g.setColor(Color.black);
				g.drawRect(2, 2, w - 4, h - 4);

			}

		}



		// Focusable, so the custom focus manager can give it the focus.
		public boolean isFocusTraversable() {
		
			return true;
			
		}




		// TAB is handled by the custom focus manager instead of the
		// normal key processing.
		protected void processKeyEvent(final KeyEvent e) {



			// On release of TAB move the focus forward, on release of
			// CTRL+TAB move it back. Other keys are processed as normal.
			if (e.getKeyCode() == KeyEvent.VK_TAB || e.getKeyChar() == '\t') {

				// Only the release moves focus. Press and typed events for TAB are swallowed, so
				// one keystroke moves focus once.
				if (e.getID() == KeyEvent.KEY_RELEASED) {

					if (!e.isControlDown()) {

						menu.cfm.focusNextComponent(this);

					} else {

						menu.cfm.focusPreviousComponent(this);

					}

				}

			} else {

				super.processKeyEvent(e);						// Normal processing

			}


		}


		protected void processFocusEvent(final FocusEvent e) {

			if (e.getID() == FocusEvent.FOCUS_GAINED)
				menu.cfm.setHasFocus(this);

			// Repaint on any focus event so the rectangle appears or disappears at once.
			update(this.getGraphics());

		}




		// Overwrite this routine to stop the TAB key from receiving focus
		// events when moving away from this NTJButton.
		public boolean isManagingFocus() {

			return true;
			
		}


		/**
		 * Focus painting is reported off and the setter ignores changes, so the rectangle from
		 * paint is the only focus mark.
		 */
		public boolean isFocusPainted() {

			return false;

		}

		public void setFocusPainted(final boolean b) {
		}

	}






	// Give the focus to the component at the given index.
	public void setFocusComponent(int n) {

		// An index of -1 records that no button holds focus.
		cfm.setFocusComponent(n);
	}


	/**
	 * focusIndex is the position in focusList of the button holding focus, or -1 when the terminal
	 * has it. List order is the TAB order.
	 */
	public class CustomFocusManager {

		Vector focusList;
		int focusIndex = -1;			// Index into list; at the start the terminal has the focus


		CustomFocusManager() {
		
			focusList = new Vector();
		
		}



		// Add to the list. The components are added in the order that
		// they will get focus.
		public void add(final Component c) {


			focusList.add(c);

		}



		// Restore the focus to whichever component has it
		public void setFocus() {



			// Runs on the event thread. Without window focus, focus goes to the first button.
			// Otherwise the buttons give up focus, and the previous holder is repainted to erase
			// its rectangle.
			if (!nterm.HasFocus()) {	// If we do not have global focus, get it

				setFocusComponent(0);		
				((Component)focusList.elementAt(0)).requestFocus();

			} else if (focusIndex != -1) {

				Component comp = (Component)focusList.elementAt(focusIndex);
				focusIndex = -1;

				comp.paint(comp.getGraphics());	// Remove any cursor, if any
			
			}

		}




		// Set a specific component to have focus
		public void setFocusComponent(final int n) {


			// A negative index only records that no button holds focus, without requesting it.
			if (n >= 0)	
				((Component)focusList.elementAt(n)).requestFocus();
			
			focusIndex = n;

		}








		// This component has focus.
		public void setHasFocus(final Component c) {


			final int oldIndex = focusIndex;
			// indexOf gives -1 for a component that is not in the list.
			focusIndex = focusList.indexOf(c);

			// Repainted after focusIndex changes, so hasFocus is already false and the old
			// rectangle is erased.
			if (oldIndex != -1) {

				Component comp = (Component)focusList.elementAt(oldIndex);

				comp.paint(comp.getGraphics());	// Remove any cursor, if any
			
			}

		}



		public boolean hasFocus(final Component c) {


			if (focusList.indexOf(c) == focusIndex) {

				return true;

			} else {

				return false;

			}


		}




		// Duplicate the win32 for moving focus.
		public void focusNextComponent(final Component c) {


			// Moving past the last button hands focus back to the terminal.
			if (focusList.lastElement() == c) {
			
				// We are now not at a Swing Component
				nterm.SetFocus();
				focusIndex = -1;

			} else {
		
				final int n = focusList.indexOf(c) + 1;
	
				((Component)focusList.elementAt(n)).requestFocus();

				focusIndex = n;

			}


			// immediate action
			c.paint(c.getGraphics());

		}





		// Duplicate the win32 for moving focus.
		public void focusPreviousComponent(final Component c) {

			// Moving before the first button hands focus back to the terminal.
			if (focusList.firstElement() == c) {

				// We are now not at a Swing Component
				nterm.SetFocus();

				focusIndex = -1;

			} else {
		
				final int n = focusList.indexOf(c) - 1;
				
				((Component)focusList.elementAt(n)).requestFocus();
	
				focusIndex = n;

			}

			// immediate action
			c.paint(c.getGraphics());

		}




	}



  
  // Stop the background thread that waits for focus events.

  public void stop() {

    // Ends the background thread, see WaitForFocusEvents.stop.
    focusWait.stop();

  }


  // Background thread that waits for the terminal to ask for the focus.
  private class WaitForFocusEvents implements Runnable {


    volatile Thread waitThread 		  = null;



    WaitForFocusEvents() {

    }


    public void stop() {

      // Cleared before waking the wait, so the woken loop sees null and exits without calling
      // setFocus.
      waitThread = null;
      nterm.WakeWaitForFocusEvent();

    }


		// Start the thread if it is not running yet.
		public void start() {
		
			// Does nothing if the thread is already running.
			if (waitThread == null) {

				waitThread = new Thread(this, "Wait_Focus");
				waitThread.start();

			}

		}





    public void run() {



      while (waitThread != null) {

        // A result of 0 means the terminal asks for focus. Any other result waits 250 ms before
        // polling again.
        if (nterm.WaitForFocusEvent() == 0) {

          // Checked again because stop may have run during the wait.
          if (waitThread != null) {
    
            // The focus and the marks are Swing's: they change on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() { cfm.setFocus(); }
            });

          }

        } else {

          try {

      		  Thread.sleep(250);

          } catch (InterruptedException e) { }



        }

      }


    }


  }

}
