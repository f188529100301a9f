import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug log of the console: the file is created when the console starts and closed when it ends.
 */
public class Debug
{
   FileWriter log;

   public Debug( String path )
   {
      try
      {
         log = new FileWriter( path );
      }
      catch( IOException e )
      {
         System.out.println( "Debug log not created: " + e );
      }
   }

   public void debugClose( )
   {
      try
      {
         if( log != null )
            log.close( );
      }
      catch( IOException e )
      {
      }
   }
}
