/*
 * Provides a dialog for picking one of three console font sizes, plus static state holding the
 * current size shared by every instance. The constructor builds one tab from createFontPanel. The
 * radio buttons record a choice only in the instance. OK copies that choice into the static size
 * and calls nterm.newFont. Apply copies it and writes it to the properties file without calling
 * the terminal. Cancel just closes. loadProperties fills the static fields from the file, and
 * getFontSize reads them.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;

/**
 * Properties dialog for the console font size.
 */
public class NTermProperties extends JDialog {

   NTerm      nterm;
   JPanel     fontPanel;
   JTabbedPane jtp;
   JComboBox  cb;
   JDialog    jd;

   JRadioButton       font10;
   JRadioButton       font16;
   JRadioButton       font20;

   /**
    * Static, so every dialog and every getFontSize caller share one value; it stays 10 until
    * loadProperties or an OK or Apply changes it.
    */
   static int         fontSize    = 10;
   /**
    * Kept in step with fontSize; createFontPanel compares it to "10", "16" and "20", so any other
    * stored value leaves no radio button selected.
    */
   static String      fontSizeStr = "10";


   /**
    * Set only by RadioListener; OkAction applies the picked size only when it is true.
    */
   boolean            consoleFontSizeChanged;

   // The size picked in this dialog; OK or Apply makes it the shared size, Cancel drops it.
   int                pickedSize;
   /**
    * Holds the action command text unchanged, so ApplyAction can store it in the file as it is.
    */
   String             pickedSizeStr;

   JButton            okButton;
   JButton            cancelButton;
   JButton            applyButton;


   /**
    * The same path is read by loadProperties and by ApplyAction, and written by ApplyAction.
    */
   static final String       PROP_FILE          = "sys:\\java\\nwgfx\\servconj.properties";
   static final String       CONSOLE_FONT_SIZE  = "ConsoleFontSize";
   JDialog           jDialog;


/*----------------------------------------------------------------------
 */
 public NTermProperties(final Frame parent, final NTerm nt) { 


    super(parent, NW_Mnemonic.cleanString(nt.resources.getString("propertiesStr")));


    nterm = nt;

    // The inner action classes use this as the source of the WINDOW_CLOSING event they dispatch.
    jDialog = this;

    consoleFontSizeChanged = false;

    // Must run before addTab, because it assigns fontPanel, which would otherwise still be null.
    createFontPanel();

    // Create the pages
    jtp = new JTabbedPane();

    jtp.addTab(nt.resources.getString("fontsTabStr"), fontPanel);

    getContentPane().add(jtp);
    pack();


  }





/*----------------------------------------------------------------------
 * static
 */
public static int getFontSize() {

  return fontSize;

}



public static void loadProperties() {

  final Properties props = new Properties();

  try (final FileInputStream in = new FileInputStream(PROP_FILE)) {

    props.load(in);

    // A missing key yields "10"; e.g. a stored "20" gives fontSize 20.
    fontSizeStr = props.getProperty(CONSOLE_FONT_SIZE, "10");

    fontSize = Integer.parseInt(fontSizeStr);

  } catch (IOException ioe) {

    // Any read failure, such as a missing file, resets both fields to 10.
    fontSize    = 10;
    fontSizeStr = "10";

  }



}





public void createFontPanel() {


  final JLabel label = new JLabel(nterm.resources.getString("consoleFontsStr"));

  final JPanel controlsPanel = new JPanel();


  final JPanel panel = new JPanel();



  final String mono_lang = nterm.resources.getString("monoSpaced");

  font10 = new JRadioButton( mono_lang + " 10" );
  font10.setActionCommand( "10" );

  // Preselects the button matching the current shared size; e.g. a loaded "16" selects font16.
  if (fontSizeStr.equals("10"))
    font10.setSelected(true);

  font16 = new JRadioButton( mono_lang + " 16" );
  font16.setActionCommand( "16" );

  if (fontSizeStr.equals("16"))
    font16.setSelected(true);

  font20 = new JRadioButton( mono_lang + " 20" );
  font20.setActionCommand( "20" );

  if (fontSizeStr.equals("20"))
    font20.setSelected(true);

  // Group the radio buttons.
  final ButtonGroup group = new ButtonGroup();
  // The group keeps at most one of the three buttons selected.
  group.add(font10);
  group.add(font16);
  group.add(font20);



  // Register a listener for the radio buttons.
  final RadioListener myListener = new RadioListener();
  font10.addActionListener(myListener);
  font16.addActionListener(myListener);
  font20.addActionListener(myListener);


 final GridBagLayout gbl         = new GridBagLayout();
  final GridBagConstraints gbc   = new GridBagConstraints();
  controlsPanel.setLayout (gbl);


  gbc.insets.top    = 10;
  gbc.insets.left   = 5;
  gbc.insets.right  = 5;
  gbc.insets.bottom = 0;
  // Add the label to the panel
  gbc.gridy     = 0;
  gbc.weightx   = 1.0;
  gbc.anchor    = GridBagConstraints.WEST;
  gbc.fill      = GridBagConstraints.HORIZONTAL;
  gbl.setConstraints(label, gbc);
  controlsPanel.add(label);



  final JPanel radioPanel = new JPanel();

  // Four rows for three buttons, so the last grid row stays empty.
  radioPanel.setLayout(new GridLayout(4,1));

  radioPanel.add(font10);
  radioPanel.add(font16);
  radioPanel.add(font20);

  gbc.insets.top    = 0;
  gbc.insets.left   = 25;
  gbc.insets.right  = 5;
  gbc.insets.bottom = 10;
  // Add the panel to the Content panel
  gbc.gridy     = 1;
  gbc.weightx   = 0.0;
  gbc.anchor    = GridBagConstraints.CENTER;
  gbc.fill      = GridBagConstraints.NONE;
  gbl.setConstraints(radioPanel, gbc);
  controlsPanel.add(radioPanel);


  // Add the controls panel to the main panel
  fontPanel = new JPanel();
  fontPanel.setLayout(new BorderLayout());

  final Box fontBox = Box.createHorizontalBox();
  fontBox.add(Box.createGlue());
  fontBox.add(controlsPanel);
  fontBox.add(Box.createGlue());
  fontBox.add(Box.createHorizontalStrut(10));
  fontPanel.add("Center", fontBox);


  // The buttons
  okButton = new JButton(nterm.resources.getString("okStr"));
  okButton.addActionListener(new OkAction());

  cancelButton = new JButton(nterm.resources.getString("cancelStr"));
  cancelButton.addActionListener(new CancelAction());

  applyButton = new JButton(nterm.resources.getString("applyStr"));
  applyButton.addActionListener(new ApplyAction());
  // Stays disabled until a radio button is picked, which guarantees that pickedSize and
  // pickedSizeStr are set before ApplyAction uses them.
  applyButton.setEnabled(false);

  final Box buttonBox = Box.createHorizontalBox();
  buttonBox.add(Box.createGlue());

  // These struts go into fontBox, after the glue and the strut added above, not into buttonBox.
  fontBox.add(Box.createVerticalStrut(10));
  buttonBox.add(okButton);
  buttonBox.add(Box.createGlue());
  
  fontBox.add(Box.createVerticalStrut(10));
  buttonBox.add(cancelButton);
  buttonBox.add(Box.createGlue());
  
  fontBox.add(Box.createVerticalStrut(10));
  buttonBox.add(applyButton);
  buttonBox.add(Box.createGlue());


  panel.setLayout(new BorderLayout());
  panel.setBorder(new BevelBorder(BevelBorder.RAISED));
  panel.add("Center", buttonBox);
  fontPanel.add("South", panel);

}




  /**
   * A picked size is kept in this dialog; the shared static size changes only on OK or Apply.
   */
  class RadioListener implements ActionListener {

    public void actionPerformed(final ActionEvent e) {


      applyButton.setEnabled(true);

      // The action command is the size as text, e.g. "16" gives 16, and the same text is kept for
      // saving.
      pickedSize    = Integer.parseInt(e.getActionCommand());
      pickedSizeStr = e.getActionCommand();

      consoleFontSizeChanged = true;

    }

  }




  // Exit this dialog OK. Apply everything.
public class OkAction implements ActionListener {

	OkAction() { super(); }

	public void actionPerformed(final ActionEvent e) {

      // Apply the new font size.

      if (consoleFontSizeChanged) {
        // Runs only after a pick; the shared size changes, and the terminal is told to switch
        // fonts.
        fontSize    = pickedSize;
        fontSizeStr = pickedSizeStr;
        nterm.newFont(fontSize);
      }


    // Close this dialog
    dispatchEvent(new WindowEvent(jDialog, WindowEvent.WINDOW_CLOSING));

	}



}




  // Exit this dialog. DO NOT APPLY ANTHING.
  public class CancelAction implements ActionListener {

    CancelAction() { super(); }

    public void actionPerformed(final ActionEvent e) {

      // Close this dialog
      dispatchEvent(new WindowEvent(jDialog, WindowEvent.WINDOW_CLOSING));

    }

  }



  // Apply all settings, store them in the properties file
  public class ApplyAction implements ActionListener {

    ApplyAction() { super(); }

    public void actionPerformed(final ActionEvent e) {
    
      final Properties props = new Properties();

      // Existing properties are read first, so that keys other than the font size survive the
      // rewrite; if the read fails, props stays empty and the file is rewritten with only the font
      // key.
      try (final FileInputStream in = new FileInputStream(PROP_FILE)) {

        props.load(in);

      } catch (IOException ioe) {
      }
      
      try {

        // Update the font size property and save
        fontSize    = pickedSize;
        // Apply updates the shared size but does not call newFont and does not close the dialog.
        fontSizeStr = pickedSizeStr;
        props.put(CONSOLE_FONT_SIZE, fontSizeStr);
        final FileOutputStream fo = new FileOutputStream(PROP_FILE);
        // Writes the whole table; an IOException here is swallowed, so the static size is already
        // changed even if the file is not.
        props.save(fo,null);

        // good practice always to close files
        fo.flush();
        fo.close();

      } catch (IOException ioe) {
      }

    }



  }

}
