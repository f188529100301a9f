import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

public class AboutBox extends Dialog implements ActionListener
{
   JButton ok;

   public AboutBox( Frame parent )
   {
      super( parent );

      // Need to allow window events, so closing the dialog
      //  reaches processWindowEvent.
      enableEvents( AWTEvent.WINDOW_EVENT_MASK );

      try
      {
         // If jbInit throws, for example on a missing resource key, the trace is printed and the
         // dialog is still packed with whatever was added before the failure.
         jbInit(parent);
      }
      catch( Exception e )
      {
         e.printStackTrace();
      }

      pack();
   }

   private void jbInit(Frame parent) throws Exception
   {
      setTitle( NTerm.resources.getString( "aboutDlgStr" ) );
      setResizable( false );
      GridBagLayout gb = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.ipady = 5;
      gbc.insets = new Insets( 3, 10, 3, 10 );
      setLayout(gb);
      JLabel productName =
      new JLabel( NTerm.resources.getString( "productStr" ) );

      JLabel version =
      new JLabel( NTerm.resources.getString( "versionStr" ) );

      JLabel copyright =
      new JLabel( NTerm.resources.getString( "copyrightStr" ) );

      JLabel copyright2 =
      new JLabel( NTerm.resources.getString( "copyright2Str" ) );

      ok = new JButton( NTerm.resources.getString( "okStr" ) );
      JLabel logo = new JLabel();
      // logo.jpg is resolved relative to the NTerm class.
      URL newImageURL = NTerm.class.getResource( "logo.jpg" );
      ImageIcon image = new ImageIcon( newImageURL );
      logo.setIcon( image );
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.gridwidth = 1;
      // The logo is one column wide and two rows tall, so productName and version stack to its
      // right; REMAINDER ends each of their rows.
      gbc.gridheight = 2;
      gbc.weighty = 1.0;
      gbc.weightx = 1.0;

      gb.setConstraints( logo, gbc );
      add( logo );
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weighty = 1;
      gbc.weightx = 1;
      gbc.gridheight = 1;
      gbc.gridwidth = GridBagConstraints.REMAINDER;

      gb.setConstraints( productName, gbc );
      add( productName );
      gb.setConstraints( version, gbc );
      add( version );
      gbc.weightx = 0;
      gbc.gridheight = 1;

      gb.setConstraints( copyright, gbc );
      add( copyright );

      gb.setConstraints( copyright2, gbc );
      add( copyright2 );

      gb.setConstraints( ok, gbc );
      add( ok );

      ok.addActionListener( this );
   }

   protected void processWindowEvent( WindowEvent w )
   {
      // when the window is being closed, exit via cancel
      if( w.getID( ) == WindowEvent.WINDOW_CLOSING )
         cancel( );
      // The super call still passes the event on to any window listeners after cancel has disposed
      // the dialog.
      super.processWindowEvent( w );
   }

   void cancel( )
   {
      dispose( );
   }

   public void actionPerformed( ActionEvent e )
   {
      if( e.getSource( ) == ok )
         {
            cancel( );
         }
   }
}
