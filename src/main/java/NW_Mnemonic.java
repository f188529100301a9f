/**
 * Menu labels mark their mnemonic letter with a leading '&', e.g. "E&xit".
 */
public class NW_Mnemonic
{
   public static String cleanString( String s )
   {
      int i = s.indexOf( '&' );
      return ( i == -1 ) ? s : s.substring( 0, i ) + s.substring( i + 1 );
   }

   public static char getMnemonic( String s )
   {
      int i = s.indexOf( '&' );
      return ( i == -1 || i + 1 == s.length( ) ) ? 0 : s.charAt( i + 1 );
   }
}
