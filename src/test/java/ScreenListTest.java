/*
 * Checks ScreenList on its own, built over the console that NTermTest.start opens. Its own
 * reloading is stopped, so every reload comes from the test rewriting the screens file. An
 * observer counts notices, showing that reload returns true and notifies only when a handle or
 * name changes. The snapshot test checks which handle was opened, whether the list shrank, and
 * each handle's next screen before the last reload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ScreenList rules the screen jobs rest on, over the stand-in's screens file.
 */
public class ScreenListTest
{
   ScreenList list;
   int notices;

   @Before
   public void open() throws Exception
   {
      list = new ScreenList( NTermTest.start(), 0 );
      // reloads come from the test alone
      list.stop();
      list.addObserver( ( o, arg ) -> notices++ );
   }

   @After
   public void close() throws Exception
   {
      new NTermTest().close();
   }

   boolean reloadWith( String screens ) throws Exception
   {
      Files.write( Paths.get( System.getenv( "NTERMJ_SCREENS" ) ), screens.getBytes() );
      return list.reload();
   }

   @Test
   public void reloadWalksTheRingOnceAndTellsChanges() throws Exception
   {
      assertEquals( 4, list.size() );
      assertEquals( 12, list.getLastScreen() );
      // With the file unchanged, reload returns false and sends no notice.
      assertFalse( list.reload() );
      assertEquals( 0, notices );
      assertTrue( reloadWith( "1 System Console\n4 Logger Screen\n9 Monitor 2\n12 Install\n" ) );
      assertEquals( "Monitor 2", list.getScreenName( 9 ) );
      assertTrue( reloadWith( "1 System Console\n4 Logger Screen\n9 Monitor 2\n13 Install\n" ) );
      assertEquals( 2, notices );
   }

   @Test
   public void snapshotTellsTheOpenedScreenAndTheOldNext() throws Exception
   {
      assertTrue( reloadWith( "1 System Console\n4 Logger Screen\n7 New\n9 Monitor\n12 Install\n" ) );
      assertFalse( list.isSmaller() );
      assertEquals( 7, list.getNewHandle() );
      list.reload();
      // The opened handle lasts only until the next reload that adds nothing.
      assertEquals( -1, list.getNewHandle() );
      assertTrue( reloadWith( "1 System Console\n7 New\n9 Monitor\n" ) );
      assertTrue( list.isSmaller() );
      // Before the last reload the list was 1, 4, 7, 9, 12. So 4 was followed by 7, 12 wraps to 1,
      // and a handle not in the list gives -1.
      assertEquals( 7, list.getOldNext( 4 ) );
      assertEquals( 1, list.getOldNext( 12 ) );
      assertEquals( -1, list.getOldNext( 99 ) );
   }
}
