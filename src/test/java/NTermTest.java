/*
 * Drives the console through its menus, buttons, keyboard and the files it watches, and checks the
 * screens, title, canvas, font, focus and saved properties that result. Most tests start a console
 * in this JVM with start(), which writes the screens file named by NTERMJ_SCREENS, calls
 * NTerm.main and records the new NTerm frame in the static started list. close() runs after every
 * test: it stops those consoles, removes every window and deletes the properties file, so each
 * test begins from the same four screens and no saved size. Jobs that end the process, need a
 * second instance or read the console's stderr run ConsoleChild in a separate JVM through child(),
 * then read its out and err files. Changes that arrive on other threads are awaited with waitFor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The console's jobs, each through the console that NTerm.main builds on the stand-ins.
 */
public class NTermTest
{
   /**
    * Handle and name per line, in menu order. The handles are not consecutive, so the menu index
    * and the screen handle differ: item 2 is handle 9.
    */
   static final String SCREENS = "1 System Console\n4 Logger Screen\n9 Monitor\n12 Install\n";
   /**
    * The properties dialog saves here. The path is relative, so it resolves against the working
    * directory, and close deletes it after each test.
    */
   static final Path PROPS = Paths.get( NTermProperties.PROP_FILE );
   /**
    * It is static, so ScreenListTest's close, called through a new NTermTest, still sees the
    * consoles its start opened.
    */
   static List<NTerm> started = new ArrayList<NTerm>();

   /** Writes the stand-in's screens file and starts a console as its main does. */
   static NTerm start() throws Exception
   {
      // The screens file is rewritten before main, so the new console reads these four screens and
      // not a list an earlier test left.
      Files.write( Paths.get( System.getenv( "NTERMJ_SCREENS" ) ), SCREENS.getBytes() );
      // Frames open before main are recorded, so only the frame this call creates is added to
      // started.
      List<Frame> before = Arrays.asList( Frame.getFrames() );
      NTerm.main( new String[0] );
      for( Frame f : Frame.getFrames() )
         if( f instanceof NTerm && !before.contains( f ) )
            started.add( ( NTerm )f );
      NTerm nterm = started.get( started.size() - 1 );
      // An empty task run with invokeAndWait returns only after the event queue has handled
      // everything queued before it, so the frame is laid out when the test reads it.
      SwingUtilities.invokeAndWait( () -> { } );
      return nterm;
   }

   @After
   public void close() throws Exception
   {
      // stop is called on both the screen list and the menu of every console started, before any
      // window is hidden or disposed.
      for( NTerm nterm : started )
      {
         nterm.screenList.stop();
         nterm.ntermMenu.stop();
      }
      // It is cleared so that a later start in the same test picks only its own console.
      // nextStartPreselectsTheSavedSizeOrTen calls close itself in the middle of the test.
      started.clear();
      // hidden first, so that the buttons lose the focus while they can still paint
      for( Window w : Window.getWindows() )
         w.setVisible( false );
      // Lets the focus and paint events queued by hiding run before dispose removes the windows.
      SwingUtilities.invokeAndWait( () -> { } );
      for( Window w : Window.getWindows() )
         w.dispose();
      // the stand-in's wake flags are shared: let the old watchers end before the next console
      waitFor( () -> Thread.getAllStackTraces().keySet().stream().noneMatch(
         t -> t.getName().startsWith( "Wait_" ) ) );
      // Deleting the file makes the next start preselect size 10, which
      // nextStartPreselectsTheSavedSizeOrTen relies on.
      Files.deleteIfExists( PROPS );
   }

   /**
    * Polls up to 50 times, 100 ms apart, so about 5 s. The condition is checked once more after
    * the loop, so one that becomes true on the last sleep still passes.
    */
   static void waitFor( BooleanSupplier condition ) throws InterruptedException
   {
      for( int i = 0; i < 50 && !condition.getAsBoolean(); i++ )
         Thread.sleep( 100 );
      assertTrue( "condition not met in 5 s", condition.getAsBoolean() );
   }

   /**
    * Searches depth first: each child is tested before the search descends into it, and the first
    * match wins. Returns null when nothing matches. ConsoleChild uses it to find a dialog's OK
    * button.
    */
   static Component find( Container c, Class<?> type )
   {
      for( Component child : c.getComponents() )
      {
         // A match is returned without searching inside it. A child that neither matches nor is a
         // container yields null, and the loop moves on.
         Component found = type.isInstance( child ) ? child
            : child instanceof Container ? find( ( Container )child, type ) : null;
         if( found != null )
            return found;
      }
      return null;
   }

   static Window showing( Class<?> type ) throws InterruptedException
   {
      // The one-element array lets the lambda pass out the window it found, since a lambda can
      // only capture effectively final locals.
      Window[] found = new Window[1];
      waitFor( () -> ( found[0] = Arrays.stream( Window.getWindows() )
         .filter( w -> type.isInstance( w ) && w.isShowing() ).findFirst().orElse( null ) ) != null );
      return found[0];
   }

   static void click( javax.swing.AbstractButton b ) throws Exception
   {
      // The click runs on the event thread and is waited for, so its effects are in place when
      // click returns.
      SwingUtilities.invokeAndWait( () -> b.doClick() );
   }

   static List<String> menuItems( JMenu menu )
   {
      List<String> items = new ArrayList<String>();
      for( int i = 0; i < menu.getItemCount(); i++ )
         items.add( menu.getItem( i ).getText() );
      return items;
   }

   /** Runs ConsoleChild in a JVM of its own in dir; its stdout and stderr end up in dir/out, dir/err. */
   static int child( File dir, String tmpDir, String language, String... steps ) throws Exception
   {
      List<String> command = new ArrayList<String>();
      // The child uses the same java binary, this JVM's own command-line options and the same
      // class path, so it starts with the options this test JVM was given.
      command.add( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString() );
      command.addAll( ManagementFactory.getRuntimeMXBean().getInputArguments() );
      command.addAll( Arrays.asList( "-cp", System.getProperty( "java.class.path" ), "ConsoleChild" ) );
      command.addAll( Arrays.asList( steps ) );
      // The working directory is dir, so files the console writes under relative names, such as
      // the profile and debug logs, land there. Each run overwrites out and err.
      ProcessBuilder pb = new ProcessBuilder( command ).directory( dir )
         .redirectOutput( new File( dir, "out" ) ).redirectError( new File( dir, "err" ) );
      // Most tests give the child its own temp dir. secondConsoleIsRefused passes this JVM's
      // TMPDIR, or /tmp, instead and expects the child to be refused.
      pb.environment().put( "TMPDIR", tmpDir );
      // As the language test shows, code 4 gets the 3072-byte single-byte image, while 9 gets a
      // double-byte font and a 644x404 canvas with no image.
      pb.environment().put( "NTERMJ_LANGUAGE", language );
      Process p = pb.start();
      // Fails if the child has not ended within 60 s. A console that does not end the process
      // itself leaves ConsoleChild to exit with 3.
      assertTrue( "child console still running", p.waitFor( 60, java.util.concurrent.TimeUnit.SECONDS ) );
      return p.exitValue();
   }

   static String read( File dir, String name ) throws IOException
   {
      return new String( Files.readAllBytes( new File( dir, name ).toPath() ) );
   }

   @Test
   public void startShowsTheFirstScreenAndHandsOverTheFontImage() throws Exception
   {
      NTerm nterm = start();
      assertEquals( "Server Console: System Console", nterm.getTitle() );
      assertEquals( Arrays.asList( "System Console", "Logger Screen", "Monitor", "Install" ),
         menuItems( nterm.ntermMenu.screenMenu ) );
      assertEquals( 1, nterm.GetActiveScreen() );
      assertEquals( new Dimension( 644, 304 ), nterm.screenCanvas.getSize() );
      // 3072 = 256 glyphs x 12 one-byte rows, the image RConsoleJFont reads.
      assertEquals( 3072, nterm.singleByteFontImage.length );
   }

   @Test
   public void languageChoosesTheFontHandedOverAndTheCanvas() throws Exception
   {
      File dir = Files.createTempDirectory( "dbcs" ).toFile();
      // The second child overwrites out and err in the same dir, so each check reads the run just
      // made.
      child( dir, dir.getPath(), "4", "report" );
      assertTrue( read( dir, "err" ).contains( "SetSBCSFontImage image of 3072 bytes, fontHeight 12" ) );
      child( dir, dir.getPath(), "9", "report" );
      assertTrue( read( dir, "out" ).contains( "canvas 644x404 image none" ) );
      // With language 9 no single-byte image is handed over: report prints none, and no
      // SetSBCSFontImage line reaches stderr.
      assertFalse( read( dir, "err" ).contains( "SetSBCSFontImage" ) );
      assertTrue( read( dir, "err" ).contains( "font DBCS" ) );
   }

   @Test
   public void secondConsoleIsRefused() throws Exception
   {
      start();
      File dir = Files.createTempDirectory( "second" ).toFile();
      // Exit 0 means the child ended itself after its dialog was answered, not through
      // ConsoleChild's exit 3.
      assertEquals( 0, child( dir, System.getenv().getOrDefault( "TMPDIR", "/tmp" ), "4", "answer" ) );
      // The expected text is the resource string broken at 60 characters by StrFormat.
      // answerDialog prints the title line first and then this message.
      String message = new StrFormat().formatLine( NTerm.resources.getString( "alreadyRunningStr" ) );
      assertEquals( "dialog Server Console Error\n" + message + "\n", read( dir, "out" ) );
   }

   @Test
   public void screensMenuItemMakesItsScreenActive() throws Exception
   {
      NTerm nterm = start();
      // Item 2 is Monitor, whose handle is 9.
      click( nterm.ntermMenu.screenMenu.getItem( 2 ) );
      assertEquals( 9, nterm.GetActiveScreen() );
      assertEquals( "Server Console: Monitor", nterm.getTitle() );
   }

   @Test
   public void previousAndNextButtonsWrapAtBothEnds() throws Exception
   {
      NTerm nterm = start();
      // From the first screen, previous wraps to the last, handle 12. From 9, two clicks of next
      // go to 12 and then wrap to 1.
      click( nterm.ntermMenu.prevButton );
      assertEquals( 12, nterm.GetActiveScreen() );
      assertEquals( "Server Console: Install", nterm.getTitle() );
      click( nterm.ntermMenu.prevButton );
      assertEquals( 9, nterm.GetActiveScreen() );
      click( nterm.ntermMenu.nextButton );
      click( nterm.ntermMenu.nextButton );
      assertEquals( 1, nterm.GetActiveScreen() );
      assertEquals( "Server Console: System Console", nterm.getTitle() );
   }

   @Test
   public void followsScreensOpeningAndClosing() throws Exception
   {
      NTerm nterm = start();
      Path screens = Paths.get( System.getenv( "NTERMJ_SCREENS" ) );
      Files.write( screens, ( SCREENS + "20 New Screen\n" ).getBytes() );
      // The fifth menu item and active screen 20 appear only once the console has picked up the
      // rewritten file, so the test waits for both.
      waitFor( () -> nterm.ntermMenu.screenMenu.getItemCount() == 5 && nterm.GetActiveScreen() == 20 );
      assertEquals( "Server Console: New Screen", nterm.getTitle() );
      // Item 1 makes Logger Screen, handle 4, the active screen just before it is dropped from the
      // file.
      click( nterm.ntermMenu.screenMenu.getItem( 1 ) );
      // the active screen closes: its old next screen becomes active
      Files.write( screens, "1 System Console\n9 Monitor\n12 Install\n20 New Screen\n".getBytes() );
      // In the list before the reload, 9 came after 4, so 9 becomes active.
      waitFor( () -> nterm.ntermMenu.screenMenu.getItemCount() == 4 && nterm.GetActiveScreen() == 9 );
      assertEquals( "Server Console: Monitor", nterm.getTitle() );
      // another screen closes: the active one stays
      Files.write( screens, "1 System Console\n9 Monitor\n20 New Screen\n".getBytes() );
      waitFor( () -> nterm.ntermMenu.screenMenu.getItemCount() == 3 );
      assertEquals( Arrays.asList( "System Console", "Monitor", "New Screen" ), menuItems( nterm.ntermMenu.screenMenu ) );
      assertEquals( 9, nterm.GetActiveScreen() );
   }

   @Test
   public void stopButtonStopsAndResumesScreenUpdates() throws Exception
   {
      File dir = Files.createTempDirectory( "stop" ).toFile();
      // The first stop click turns the icon red and sends StopScreenUpdates 1. The second turns it
      // green and sends 0, and stderr must show them in that order.
      child( dir, dir.getPath(), "4", "stop", "stop" );
      assertTrue( read( dir, "out" ).contains( "icon red\nicon green\n" ) );
      String err = read( dir, "err" );
      int stop = err.indexOf( "StopScreenUpdates 1 (stop)" );
      assertTrue( err, stop > 0 && err.indexOf( "StopScreenUpdates 0 (resume)" ) > stop );
   }

   @Test
   public void propertiesDialogAppliesSavesAndCancelsTheFontSize() throws Exception
   {
      // A key the console does not own, used to check that saving the font size keeps other keys.
      Files.write( PROPS, "Other=kept\n".getBytes() );
      NTerm nterm = start();
      assertEquals( nterm.ntermMenu.propMenuItem, nterm.ntermMenu.fileMenu.getItem( 0 ) );
      click( nterm.ntermMenu.fileMenu.getItem( 0 ) );
      NTermProperties dialog = ( NTermProperties )showing( NTermProperties.class );
      assertEquals( "Properties", dialog.getTitle() );
      // With no saved size, 10 is preselected and Apply starts disabled.
      assertTrue( dialog.font10.isSelected() && !dialog.applyButton.isEnabled() );
      click( dialog.font16 );
      click( dialog.okButton );
      assertFalse( dialog.isShowing() );
      // OK applies 16 and closes the dialog. The canvas becomes 640x400, against 644x304 at start.
      assertEquals( new Dimension( 640, 400 ), nterm.screenCanvas.getSize() );

      click( nterm.ntermMenu.fileMenu.getItem( 0 ) );
      dialog = ( NTermProperties )showing( NTermProperties.class );
      click( dialog.font20 );
      // Apply writes ConsoleFontSize=20 and keeps Other while the dialog stays open. Cancel then
      // closes it, and the canvas keeps the size it had.
      click( dialog.applyButton );
      Properties saved = new Properties();
      saved.load( new FileInputStream( PROPS.toFile() ) );
      assertEquals( "20", saved.getProperty( "ConsoleFontSize" ) );
      assertEquals( "kept", saved.getProperty( "Other" ) );
      click( dialog.cancelButton );
      assertFalse( dialog.isShowing() );
      assertEquals( new Dimension( 640, 400 ), nterm.screenCanvas.getSize() );

      // a size picked and cancelled is dropped: the applied one stays preselected
      click( nterm.ntermMenu.propMenuItem );
      dialog = ( NTermProperties )showing( NTermProperties.class );
      click( dialog.font10 );
      click( dialog.cancelButton );
      click( nterm.ntermMenu.propMenuItem );
      assertTrue( ( ( NTermProperties )showing( NTermProperties.class ) ).font20.isSelected() );
   }

   @Test
   public void nextStartPreselectsTheSavedSizeOrTen() throws Exception
   {
      // A saved 20 is preselected. After close deletes the file, a fresh start falls back to 10.
      Files.write( PROPS, "ConsoleFontSize=20\n".getBytes() );
      click( start().ntermMenu.propMenuItem );
      assertTrue( ( ( NTermProperties )showing( NTermProperties.class ) ).font20.isSelected() );
      // close is called directly so the second console starts with no properties file. The After
      // close then runs again for the second console.
      close();
      click( start().ntermMenu.propMenuItem );
      assertTrue( ( ( NTermProperties )showing( NTermProperties.class ) ).font10.isSelected() );
   }

   @Test
   public void helpContentsOpensTheHelpSet() throws Exception
   {
      click( start().ntermMenu.helpContentMenuItem );
      // The viewer opens as a frame of its own, titled by the help set.
      waitFor( () -> Arrays.stream( Frame.getFrames() ).anyMatch(
         f -> f.isShowing() && f.getTitle().equals( "Server Console Help" ) ) );
   }

   @Test
   public void aboutBoxShowsItsLinesCentredAndCloses() throws Exception
   {
      NTerm nterm = start();
      AboutBox about = openAbout( nterm );
      // with no window manager the X server may give a new window back the place it had before it
      // was moved (0,0): such a box is shut and opened again
      for( int i = 0; i < 5 && about.getX() != nterm.getX() + ( nterm.getWidth() - about.getWidth() ) / 2; i++ )
      {
         click( about.ok );
         about = openAbout( nterm );
      }
      // The box is centred on the console: x = console x + (console width - box width) / 2, e.g.
      // 100 + (660 - 300) / 2 = 280. y is worked out the same way.
      assertEquals( nterm.getX() + ( nterm.getWidth() - about.getWidth() ) / 2, about.getX() );
      assertEquals( nterm.getY() + ( nterm.getHeight() - about.getHeight() ) / 2, about.getY() );
      List<String> lines = new ArrayList<String>();
      for( Component c : about.getComponents() )
         if( c instanceof JLabel )
            lines.add( ( ( JLabel )c ).getText() );
      assertEquals( Arrays.asList( "", "Server Console", "Version 1.00",
         "Copyright (c) the Server Console authors.", "All rights reserved." ), lines );
      // The first label carries only the icon, which is why its text is the empty first line.
      assertNotNull( ( ( JLabel )about.getComponent( 0 ) ).getIcon() );
      click( about.ok );
      assertFalse( about.isShowing() );

      AboutBox again = openAbout( nterm );
      // A WINDOW_CLOSING event, as the window's close box sends, also hides the box.
      SwingUtilities.invokeAndWait( () -> again.dispatchEvent( new WindowEvent( again, WindowEvent.WINDOW_CLOSING ) ) );
      assertFalse( again.isShowing() );
   }

   static AboutBox openAbout( NTerm nterm ) throws Exception
   {
      // invokeLater returns at once, so even if opening the box does not return until the box
      // closes, the test is not held up. showing then waits for the box.
      SwingUtilities.invokeLater( () -> nterm.ntermMenu.aboutMenuItem.doClick() );
      AboutBox about = ( AboutBox )showing( AboutBox.class );
      // The short pause lets the box reach its final place before its position is read.
      Thread.sleep( 300 );
      return about;
   }

   @Test
   public void exitSavesTheProfileAndEndsTheProcess() throws Exception
   {
      File dir = Files.createTempDirectory( "exit" ).toFile();
      // Exit must end the child with 0, before ConsoleChild's exit 3, after one next click and one
      // stop click.
      assertEquals( 0, child( dir, dir.getPath(), "4", "next", "stop", "exit" ) );
      // The console writes its logs under names with backslashes and a colon. On a file system
      // where those are ordinary characters, each is a single file in dir.
      String profile = read( dir, "sys:\\java\\nwgfx\\tmp\\profile.log" );
      assertTrue( profile, profile.contains( "nextScreen( )\t1 calls" ) );
      assertTrue( profile, profile.contains( "StopAction.actionPerformed( )\t1 calls" ) );
      assertTrue( new File( dir, "sys:\\java\\nwgfx\\tmp\\debug.log" ).exists() );
   }

   @Test
   public void focusMovesAlongTheToolbarAndBackToTheConsole() throws Exception
   {
      NTerm nterm = start();
      NTermMenu menu = nterm.ntermMenu;
      // Robot sends real key events through the platform, so focus traversal runs as it does for a
      // user.
      Robot robot = new Robot();
      robot.setAutoDelay( 50 );
      waitFor( () -> nterm.screenCanvas.isFocusOwner() );
      // focusIndex is -1 while the canvas holds the focus: no toolbar button is current.
      assertEquals( -1, menu.cfm.focusIndex );
      // Creating the file named by NTERMJ_FOCUS hands the focus to the toolbar, where it lands on
      // the stop button.
      Files.createFile( Paths.get( System.getenv( "NTERMJ_FOCUS" ) ) );
      waitFor( () -> menu.stopButton.isFocusOwner() && menu.cfm.hasFocus( menu.stopButton ) );
      assertFalse( NTerm.HasFocus() );
      // Two TABs move the focus from stop to next. One more TAB from next gives it back to the
      // console, and focusIndex returns to -1.
      for( int i = 0; i < 2; i++ )
      {
         robot.keyPress( KeyEvent.VK_TAB );
         robot.keyRelease( KeyEvent.VK_TAB );
      }
      waitFor( () -> menu.nextButton.isFocusOwner() && menu.cfm.hasFocus( menu.nextButton ) );
      robot.keyPress( KeyEvent.VK_TAB );
      robot.keyRelease( KeyEvent.VK_TAB );
      waitFor( () -> NTerm.HasFocus() );
      assertEquals( -1, menu.cfm.focusIndex );
      // Ctrl+TAB from the console lands on the previous button.
      robot.keyPress( KeyEvent.VK_CONTROL );
      robot.keyPress( KeyEvent.VK_TAB );
      robot.keyRelease( KeyEvent.VK_TAB );
      robot.keyRelease( KeyEvent.VK_CONTROL );
      waitFor( () -> menu.prevButton.isFocusOwner() && menu.cfm.hasFocus( menu.prevButton ) );

      // handed to the toolbar again, then the console clicked: TAB there gives the focus back to it
      Files.createFile( Paths.get( System.getenv( "NTERMJ_FOCUS" ) ) );
      waitFor( () -> menu.stopButton.isFocusOwner() && !NTerm.HasFocus() );
      // Requesting focus for the canvas stands in for a click on the console. TAB there must
      // return the focus to the console instead of moving along the toolbar.
      SwingUtilities.invokeAndWait( () -> nterm.screenCanvas.requestFocus() );
      waitFor( () -> nterm.screenCanvas.isFocusOwner() );
      robot.keyPress( KeyEvent.VK_TAB );
      robot.keyRelease( KeyEvent.VK_TAB );
      waitFor( () -> NTerm.HasFocus() );
      assertTrue( nterm.screenCanvas.isFocusOwner() );
   }
}
