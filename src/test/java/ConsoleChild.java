import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs the console in a JVM of its own, for the jobs that end the process or need the
 * stand-in's stderr. Each argument names a step: report, stop, next, exit; answer first makes it
 * print and close the message dialog that a refused start shows.
 */
public class ConsoleChild
{
   public static void main( String[] args ) throws Exception
   {
      if( args[0].equals( "answer" ) )
         new Thread( ConsoleChild::answerDialog ).start();
      NTerm.main( new String[0] );
      NTerm nterm = null;
      for( Frame f : Frame.getFrames() )
         if( f instanceof NTerm )
            nterm = ( NTerm )f;
      System.out.println( "started" );
      for( String step : args )
      {
         NTermMenu menu = nterm.ntermMenu;
         if( step.equals( "report" ) )
            System.out.println( "canvas " + nterm.screenCanvas.getWidth() + "x" + nterm.screenCanvas.getHeight()
               + " image " + ( nterm.singleByteFontImage == null ? "none" : "" + nterm.singleByteFontImage.length ) );
         else if( step.equals( "stop" ) )
         {
            SwingUtilities.invokeAndWait( () -> menu.stopButton.doClick() );
            System.out.println( "icon " + ( menu.stopButton.getIcon() == menu.redImageIcon ? "red" : "green" ) );
         }
         else if( step.equals( "next" ) )
            SwingUtilities.invokeAndWait( () -> menu.nextButton.doClick() );
         else if( step.equals( "exit" ) )
            SwingUtilities.invokeAndWait( () -> menu.exitMenuItem.doClick() );
      }
      // the console did not end the process itself
      System.exit( 3 );
   }

   static void answerDialog()
   {
      try
      {
         while( true )
         {
            for( Window w : Window.getWindows() )
               if( w instanceof JDialog && w.isShowing() )
               {
                  JOptionPane pane = ( JOptionPane )( ( JDialog )w ).getContentPane().getComponent( 0 );
                  System.out.println( "dialog " + ( ( JDialog )w ).getTitle() );
                  System.out.println( pane.getMessage() );
                  JButton ok = ( JButton )NTermTest.find( pane, JButton.class );
                  SwingUtilities.invokeLater( () -> ok.doClick() );
                  return;
               }
            Thread.sleep( 100 );
         }
      }
      catch( InterruptedException e )
      {
      }
   }
}
