/*
 * Stand-in for the server runtime's AWT toolkit: the JDK's X11 toolkit (made extendable by
 * UnfinalXToolkit) that also tells the X window id of a component, which NTerm hands to the
 * native console layer. Its premain, run as -javaagent, installs it as the default toolkit.
 */
package com.novell.awt.nawt;

import java.awt.Component;
import java.awt.Toolkit;
import java.lang.reflect.Field;

import sun.awt.AWTAccessor;
import sun.awt.X11.XBaseWindow;
import sun.awt.X11.XToolkit;

public class NToolkit extends XToolkit
{
   public int getXWinID( Component c )
   {
      XBaseWindow peer = AWTAccessor.getComponentAccessor().getPeer( c );
      return ( int )peer.getWindow();
   }

   public static void premain( String args ) throws Exception
   {
      Field toolkit = Toolkit.class.getDeclaredField( "toolkit" );
      toolkit.setAccessible( true );
      toolkit.set( null, new NToolkit() );
   }
}
