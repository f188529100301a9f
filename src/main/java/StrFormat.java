/**
 * Breaks a message into lines for a message dialog.
 */
public class StrFormat
{
   static final int LINE_LEN = 60;

   /**
    * Breaks the text at spaces into lines of at most 60 characters; a longer word keeps a line of
    * its own.
    */
   public String formatLine( String text )
   {
      StringBuffer lines = new StringBuffer( );
      int lineStart = 0;
      String[] words = text.split( " " );
      for( int i = 0; i < words.length; i++ )
      {
         if( lines.length( ) > lineStart )
         {
            if( lines.length( ) - lineStart + 1 + words[i].length( ) > LINE_LEN )
            {
               lines.append( '\n' );
               lineStart = lines.length( );
            }
            else
               lines.append( ' ' );
         }
         lines.append( words[i] );
      }
      return lines.toString( );
   }
}
