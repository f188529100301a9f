/*
 * Looks up the named help set through the class loader of Help and shows it in the JavaHelp
 * viewer, returning false when it is missing or cannot be loaded.
 */
import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;

/**
 * Opens a help set found on the class path in the JavaHelp viewer.
 */
public class Help
{
   public static boolean launchHelp( String helpSetName, String id )
   {
      ClassLoader loader = Help.class.getClassLoader( );
      URL url = HelpSet.findHelpSet( loader, helpSetName );
      if( url == null )
         return false;
      try
      {
         HelpBroker broker = new HelpSet( loader, url ).createHelpBroker( );
         // With a null id no topic is set, so the broker opens at its current one.
         if( id != null )
            broker.setCurrentID( id );
         broker.setDisplayed( true );
         return true;
      }
      catch( HelpSetException e )
      {
         return false;
      }
   }
}
