/*
 * Build step of the stand-in for the server runtime's AWT toolkit (see NToolkit): writes a copy of
 * the JDK's sun.awt.X11.XToolkit class file with its ACC_FINAL flag cleared into the folder named
 * by the first argument, so that NToolkit can extend it under --patch-module java.desktop=<folder>.
 */
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UnfinalXToolkit
{
   public static void main( String[] args ) throws Exception
   {
      byte[] classFile = Files.readAllBytes( FileSystems.getFileSystem( URI.create( "jrt:/" ) )
         .getPath( "modules", "java.desktop", "sun/awt/X11/XToolkit.class" ) );
      ByteBuffer in = ByteBuffer.wrap( classFile );
      // skip magic and version, then the constant pool, to reach the class's access flags
      in.position( 8 );
      int count = in.getShort() & 0xffff;
      for( int i = 1; i < count; i++ )
      {
         switch( in.get() )
         {
            case 1:  int length = in.getShort() & 0xffff; in.position( in.position() + length ); break;
            case 5: case 6: in.position( in.position() + 8 ); i++; break;
            case 7: case 8: case 16: case 19: case 20: in.position( in.position() + 2 ); break;
            case 15: in.position( in.position() + 3 ); break;
            default: in.position( in.position() + 4 ); break;
         }
      }
      int flags = in.position();
      in.putShort( flags, ( short )( in.getShort( flags ) & ~0x0010 ) );
      Path out = Paths.get( args[0], "sun", "awt", "X11", "XToolkit.class" );
      Files.createDirectories( out.getParent() );
      Files.write( out, classFile );
   }
}
