import com.novell.awt.nawt.NToolkit;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.FocusManager;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutFocusTraversalPolicy;

/**
 * Main frame; the text is drawn into the canvas window by the native layer, and the frame follows
 * ScreenList changes as an Observer.
 */
public class NTerm extends JFrame implements Observer
{
   // instance reference
   NTerm nterm;
   // reference to  locale dependent strings
   static ResourceBundle resources;
   int times = 0;
   // flag to indicate strings showld be translated
   static boolean translate = false;
   int screenWidth = 80;
   int screenHeight = 25;
   Dimension screenDim;
   // reference to self
   JFrame frame;
   JPanel mainPanel;
   MyCanvas screenCanvas;
   int uid;
   public static Debug db;
   public static Profile profile;
   // attributes of font used in canvas
   String fontName;
   int fontWidth;
   int fontHeight;
   int fontSize;
   byte[]  doubleByteFontImage;
   byte[]  singleByteFontImage;


   ScreenList screenList     ;
   int screenHandle;
   NTermMenu ntermMenu;
   StrFormat strFormat;

   /**
    * These bind to the library loaded in the constructor; calling any of them before loadLibrary
    * fails.
    */
   public native int SetActiveScreen( int screenHandle );
   public native int GetActiveScreen();
   public native int GetNetWareNextScreen( int contextHandle );
   public native String GetNetWareScreenName( int context,
      byte []   closeFlag, int len );

   public native void SetTargetXWindowInfo( int windowID, String fontName );
   public native int WaitForScreenOpenCloseEvent( int context );
   public native void WakeWaitForScreenOpenCloseEvent( int context );
   public native int WaitForFocusEvent( );
   public native void WakeWaitForFocusEvent( );
   public native void StopScreenUpdates( int flag );
   public native int IsInstanceRunning( String title );
   public native void ChangeFont( String fontName );
   public static native int GetOSLanguageID();
   public static native int GetOSCodePage();
   public static native int SetSBCSFontImage( byte[] fontImage, int fontHeight );
   /**
    * native - methods are called from C methods and define
    * bindings in the C module
    */

   public static native int SetRevertToFocusWindow  (  int focusWID );
   public static native int SetFocus();
   public static native boolean HasFocus();


   public NTerm()
   {
      super( "Server Console" );
      // Must come before IsInstanceRunning, the first native call.
      System.loadLibrary( "ntermj" );
      strFormat = new StrFormat();

      // check to see if this program is already running, if so, display
      // error message and exit.
      if( IsInstanceRunning( "NTerm" ) == 1 )
      {
         // resources is filled in by main, so the constructor needs it loaded before it runs.
         JOptionPane.showMessageDialog(
            null, strFormat.formatLine( resources.getString( "alreadyRunningStr" ) ),
            resources.getString( "titleStr" ) + " " +
            resources.getString( "errorStr" ), JOptionPane.ERROR_MESSAGE );
         System.exit( 0 );
      } // if
      // initialize the debug object used for logging events
      db = new Debug( "sys:\\java\\nwgfx\\tmp\\debug.log" );
      profile = new Profile();
      // reference to self
      frame = this;
      nterm = this;
      screenDim = Toolkit.getDefaultToolkit().getScreenSize();

      // add an adapter to deal with messages received at the top level
      addWindowListener( new NTermMainWindowListener( this ) );
      // Only these language IDs take the DBCS 8x16 font; any other ID loads an SBCS image, which
      // must be set in singleByteFontImage before it is handed to the native layer below.
      String localeNum =  String.valueOf( GetOSLanguageID() );
      if ( localeNum.equals("9") || localeNum.equals("16") ||
      localeNum.equals("1") || localeNum.equals("10") ||
      localeNum.equals("9999")  )
      {
         fontName = "DBCS";
         fontWidth = 8;
         fontHeight = 16;
         fontSize = 0;
      }
      else
      {
         RConsoleJFont.getFontImage(this);
         fontName = "SBCS";
         fontWidth = 8;
         fontHeight = 12;
         fontSize = 0;
      }

      mainPanel = new JPanel();
      mainPanel.setLayout( new BorderLayout() );
      javax.swing.FocusManager.disableSwingFocusManager();

      ntermMenu = new NTermMenu( this, true);
      screenCanvas = new MyCanvas(this);
      // 80x25 cells plus a 4-pixel margin, e.g. SBCS 80*8+4 by 25*12+4 = 644x304, DBCS 644x404.
      Dimension d = new Dimension(
         (screenWidth * fontWidth) + 4, (screenHeight * fontHeight) + 4);
      screenCanvas.setSize( d );
      mainPanel.add( ntermMenu.getPanel(), BorderLayout.NORTH );
      mainPanel.add( screenCanvas, BorderLayout.CENTER );
      getContentPane().add( mainPanel, BorderLayout.CENTER );

      addFocusListener(new FrameFocus());
      // The console canvas, not a toolbar button, takes the focus when the window is activated.
      setFocusTraversalPolicy( new LayoutFocusTraversalPolicy()
      {
         public Component getInitialComponent( Window w )
         {
            return screenCanvas;
         }
      } );

      // uid is still its default 0 at this point.
      screenList = new ScreenList( this, uid );
      screenHandle = screenList.getFirstScreen();
      loadChoices();
      setSelectedChoice( screenHandle );
      selectScreen( screenHandle );

      // Registered after the first menu load, so change notices only arrive once the menu exists.
      screenList.addObserver( this );

      setResizable( false );
      // The frame is packed and shown before the window IDs are read below.
      pack();
      show( );

      // Assumes the default toolkit is an NToolkit; any other toolkit throws ClassCastException
      // here.
      NToolkit toolkit = ( NToolkit )Toolkit.getDefaultToolkit();

      // pass the drawing window and font name to the native layer
      int xWin = toolkit.getXWinID( screenCanvas );  // screenCanvas is our drawing area

      SetRevertToFocusWindow( toolkit.getXWinID( this ) );


      if( fontName.equals("DBCS") )
         SetTargetXWindowInfo( xWin, fontName );
      else
      {
         // The SBCS font image is passed before the target window is set.
         SetSBCSFontImage( singleByteFontImage , fontHeight );
         SetTargetXWindowInfo( xWin, fontName );
      }
      // TAB on the console canvas gives the focus back to the terminal.
      screenCanvas.setFocusTraversalKeysEnabled( false );
      screenCanvas.addKeyListener( ntermMenu.new SetFocusKeyListener() );
      ntermMenu.setFocusComponent( -1 );
      SetFocus();
   }

   /**
    * update( ) : is a required method of Observer. This method is called when
    * a change that is outside of the GUI has occured and the client oject
    * about the significance of this update, typically that is not much.
    * It is up to the Observable (ScreenList) to determine what the
    * actual change to the client Observer is.
    */
   public void update( Observable obj, Object arg )
   {
      // The active screen is resolved first, then the menu is rebuilt from the updated list.
      profile.enter( "update( ) Observable", nterm );
      updateChoices( );
      loadChoices( );
      setSelectedChoice( screenHandle );
      profile.leave( "update( ) Observable", nterm );
   }
   /**
    * Draws nothing from Java; overriding update as well as paint keeps AWT's default update from
    * clearing the background over what the native layer drew.
    */
   public static class MyCanvas extends Canvas
   {
      private final NTerm term;

    MyCanvas (NTerm term) {
        this.term = term;
    }

    public void paint(Graphics g)
      {
         profile.enter( "MyCanvas.paint( )", term.nterm );
         profile.leave( "MyCanvas.paint( )", term.nterm );
      }

      public void update(Graphics g)
      {
         profile.enter( "MyCanvas.update( )", term.nterm );
         profile.leave( "MyCanvas.update( )", term.nterm );
      }
   }
   /**
    * loadChoices( ) : initially creates the list of current screens
    */
   public void loadChoices( )
   {
      ntermMenu.loadScreenMenu( screenList );
   }

   /**
    * setSelectedChoice( )
    */
   public void setSelectedChoice( int screenHandle )
   {
   }

   /**
    * updateChoices( ) - reorganizes chlid menu items
    */
   public void updateChoices( )
   {
      profile.enter( "updateChoices( )", nterm );
      int tmpNext;
      int newHandle;
      // On a shrink, the current screen stays if it is still listed, otherwise moves to its old
      // next screen; with no old next it stays put.
      if( screenList.isSmaller( ) )   //  remove all old screens
      {
         // if the current screen is still  on the list, then leave it active
         if( screenList.getScreenIndex( screenHandle ) == -1 )
         {
            // current sceen not in updated list, check to see if old next use could be activated
            tmpNext = screenList.getOldNext( screenHandle );
            if( tmpNext != -1 )
            {
               screenHandle = tmpNext;
               selectScreen( screenHandle ); // move selection to the old next screen
               //  but if it's not there, then just sit on the
               // current screen, could be debugger
            }
         }
      } // if smaller
      // sort the new strings in, exludes the old, and maintains the current
      else
      {
         // -1 means no new screen to switch to, so the selection is left alone.
         newHandle = screenList.getNewHandle( );
         if( newHandle != -1 )
            selectScreen( newHandle );
      }
      profile.leave( "updateChoices( )", nterm );
   } // end void  updateChoices(

   /**
    * setScreen( ) - assigns a particular screen as the current one with focus
    */
   public void setScreen( int screenHandle )
   {
      // The native layer is switched first, then the field is updated.
      profile.enter( "NTerm.setScreen( )", nterm );
      SetActiveScreen( screenHandle );
      this.screenHandle = screenHandle;
      profile.leave( "NTerm.setScreen( )", nterm );
   }

   /**
    * NTerm.mainWinListener
    */
   static class NTermMainWindowListener extends WindowAdapter
   {
      private final NTerm term;

      public NTermMainWindowListener(NTerm term)
      {
         this.term = term;
      }

      public void windowClosing( WindowEvent e )
      {
         profile.enter( "NTermMainWindowListener.windowClosing( ) ", term.nterm );
         // Shutdown order: hide, stop the screen list, record and save the profile, close the
         // debug log, then exit.
         term.setVisible( false );



         // remove the screenlist observer
         if( term.screenList != null )
         {
            term.screenList.stop();
            // Cleared so the null check above skips this step on a second close.
            term.screenList = null;
         }

         profile.leave( "NTermMainWindowListener.windowClosing( ) ", term.nterm );
         profile.save( "sys:\\java\\nwgfx\\tmp\\profile.log" );

         db.debugClose( );

         System.exit( 0 );
      } // public void  windowClosing

   } // class NTermMainWindowListener

   /**
    * main public method used to execute program, static so now instance
    * needs to be created, but will actually create the instance
    */
   public static void main( String[] args )
   {
        translate = true;
      if( args.length > 0 && args[0].equals("translate") )
         translate = true;
      // Must be loaded before the constructor runs, since it reads resources.
      resources = ResourceBundle.getBundle( "ServConJStrings", Locale.getDefault() );
      NTermProperties.loadProperties();
      new NTerm();
   }                                                                                                  // end main

   public void stopScreenUpdates( boolean flag )
   {
      profile.enter( "stopScreenUpdates( )", nterm );
      // true (stop) is passed to the native call as 1 and false (resume) as 0.
      if( flag == true )
         StopScreenUpdates( 1 );
      else
         StopScreenUpdates( 0 );
      profile.leave( "stopScreenUpdates( )", nterm );
   }
   /**
    * Options 10, 16 and 20 pick a 6x10, 8x16 or 12x20 cell; any other value falls back to 6x10.
    * The canvas is resized before the native font changes, e.g. option 20 gives 80*12 by 25*20 =
    * 960x500.
    */
   public void newFont( int option )
   {
      if (option == 10)
      {
         fontName = "pc6x10";
         fontWidth = 6;
         fontHeight = 10;
      }
      else if (option == 16)
      {
         fontName = "vga";
         fontWidth = 8;
         fontHeight = 16;
      }
      else if (option == 20)
      {
         fontName = "pc12x20";
         fontWidth = 12;
         fontHeight = 20;
      }
          else
      {
         fontName = "pc6x10";
         fontWidth = 6;
         fontHeight = 10;

      }

      Dimension d = new Dimension(
         (screenWidth * fontWidth), (screenHeight * fontHeight));
      screenCanvas.setSize( d );
      pack();

      ChangeFont( fontName );
   }

   public void nextScreen( )
   {

      profile.enter( "nextScreen( )", nterm );
      // The next screen is taken relative to the native layer's active screen, not the stored
      // handle.
      screenHandle = screenList.getNextScreen( GetActiveScreen( ) );
      selectScreen( screenHandle );
      setSelectedChoice( screenHandle );
      profile.leave( "nextScreen( )", nterm );
   }
   public void prevScreen( )
   {
      profile.enter( "prevScreen( )", nterm );
      screenHandle = screenList.getPrevScreen( GetActiveScreen( ) );
      selectScreen( screenHandle );
      setSelectedChoice( screenHandle );
      profile.leave( "prevScreen( )", nterm );
   }
   public void selectScreen( int screenH )
   {
      profile.enter( "selectScreen( )", nterm );
      screenHandle = screenH;
      setScreen( screenHandle );
      setTitle(resources.getString("titleStr") + ": " + screenList.getScreenName( screenHandle ) );
      profile.leave( "selectScreen( )", nterm );
   }
   /**
    * Stores the array reference as given.
    */
   public  void setSingleByteFont( byte[] SBCSImage )
   {
      singleByteFontImage = SBCSImage;
   }
   public  void setDoubleByteFont( byte[] DBCSImage )
   {
      doubleByteFontImage = DBCSImage;
   }
   /**
    * Only these three code pages count as double-byte.
    */
   public boolean isDoubleByte()
   {
      switch (GetOSCodePage())
      { /* Cases of Code page ID */
         case 932: /* Japanese Shift-JIS */
         case 936: /* Chinese Simplified */
         case 950: /* Chinese Traditional */
                   return( true );
         default:
                   break;
      } /* switch */
      return( false );
   }

   public class FrameFocus implements FocusListener
   {
      public void focusGained( FocusEvent e )
      {

      }

      public void focusLost( FocusEvent e )
      {

      }

   }

} // end of NTerm class
