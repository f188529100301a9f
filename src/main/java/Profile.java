import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts the calls of each label and the time spent between its enter and leave; save writes a
 * line a label.
 */
public class Profile
{
   // label -> { calls, total milliseconds, start of the open call }
   Map<String, long[]> labels = new LinkedHashMap<String, long[]>();

   public synchronized void enter( String label )
   {
      long[] entry = labels.get( label );
      if( entry == null )
         labels.put( label, entry = new long[3] );
      entry[0]++;
      entry[2] = System.currentTimeMillis( );
   }

   public void enter( String label, NTerm nterm )
   {
      enter( label );
   }

   public synchronized void leave( String label )
   {
      long[] entry = labels.get( label );
      if( entry != null )
         entry[1] += System.currentTimeMillis( ) - entry[2];
   }

   public void leave( String label, NTerm nterm )
   {
      leave( label );
   }

   public synchronized void save( String path )
   {
      try
      {
         PrintWriter out = new PrintWriter( new FileWriter( path ) );
         for( Map.Entry<String, long[]> e : labels.entrySet( ) )
            out.println( e.getKey( ) + "\t" + e.getValue( )[0] + " calls\t" + e.getValue( )[1] + " ms" );
         out.close( );
      }
      catch( IOException e )
      {
         System.out.println( "Profile not saved: " + e );
      }
   }
}
