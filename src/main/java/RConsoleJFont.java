import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The single-byte console font: 256 glyphs of 8x12 pixels, a byte a row, kept in the resource
 * rconsolej.fnt beside the classes.
 */
public class RConsoleJFont
{
   static final int FONT_IMAGE_SIZE = 256 * 12;

   public static void getFontImage( NTerm nterm )
   {
      byte[] image = new byte[FONT_IMAGE_SIZE];
      try
      {
         InputStream in = RConsoleJFont.class.getResourceAsStream( "rconsolej.fnt" );
         new DataInputStream( in ).readFully( image );
         in.close( );
      }
      catch( IOException e )
      {
         System.out.println( "Console font image not read: " + e );
      }
      nterm.setSingleByteFont( image );
   }
}
