package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class TD_TDebug
{

  /**
   * Starts at 0, so at first only messages of level 0 or lower are logged.
   */
  protected static int sLevel = 0;

  /**
   * Parent of the error dialog in show, and the component used to find the owning frame in
   * display.
   */
  private static JPanel sContentPane = new JPanel();

  /**
   * Width to which thread names are padded in print.
   */
  private static int sColumn1= 17;

  /**
   * Holds at most 101 messages; the oldest is dropped first.
   */
  private static Vector<String> sMessages = new Vector<String>( 101 );

  /**
   * sTALog is written only while this is true.
   */
  private static boolean sVisible = false;

  private static JTextArea sTALog;

  public static void setLevel( int l )
  {
    // The change is logged against the old level before it is replaced.
    print(0, "TD_TDebug\t\t: setLevel = "+l);
    sLevel = l;
  }

  public static void setPanel( JPanel contentPane )
  {
    sContentPane = contentPane;
  }

  public static void show( int level, String msg )
  {
    try
    {
      if( level <= sLevel )
      {
        System.err.println( msg );
        addMessage( msg );
        // Besides logging, shows a modal error dialog; any exception on the way is swallowed.
        JOptionPane.showMessageDialog(sContentPane, msg, "Error", JOptionPane.ERROR_MESSAGE );
      }
    }
    catch( Exception ex )
    {
      // do nothing
    }
  }

  public static void print( int level, String msg )
  {
    try
    {
      if( level <= sLevel )
      {
        Thread t = Thread.currentThread();
        // Pads the thread name to 17 characters before the '>' marker; for example "main" (4
        // characters) gets 13 spaces, while names of 17 or more characters get none.
        int i = t.getName().length();
        StringBuffer sb = new StringBuffer( t.getName() );
        while( i++ < sColumn1 ) { sb.append( " " ); }
        sb.append( ">" );
        sb.append( msg );
        System.err.println( sb.toString() );
        addMessage( sb.toString() );
      }
    }
    catch( Exception ex )
    {
      // do nothing
    }
  }

  public static void print( int level, String msg, Exception ex )
  {
    try
    {
      if( level <= sLevel )
      {
        System.err.println( msg );
        // The stack trace goes only to standard error; the buffer gets just the exception's
        // toString.
        ex.printStackTrace();
        addMessage( msg );
        addMessage( ex.toString() );
      }
    }
    catch( Exception e )
    {
      // do nothing
    }
  }

  private static void addMessage( String msg )
  {
    // The size is checked before adding: at 101 entries the oldest is removed and the new one is
    // added, so the size stays at 101.
    if( sMessages.size() > 100 ) sMessages.removeElementAt( 0 );
    sMessages.addElement( msg );
    if( sVisible )
    {
      sTALog.append( msg );
      sTALog.append( "\n" );
    }
  }


  public static void display( )
  {
    try
    {
      // f is null when the content pane is not inside a JFrame; the dialog then has no owner and
      // is not centred.
      JFrame f = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, sContentPane );
      final JDialog fenster = new JDialog( f, "TaskMonitor log", false );

      WindowListener wndLsnr = new WindowListener()
      {
        public void windowOpened(WindowEvent e) {}

        public void windowClosing(WindowEvent e) {}

        public void windowClosed(WindowEvent e)
        {
            // Only closing the window clears sVisible; the Cancel button just hides the dialog, so
            // messages keep going to the hidden text area.
            sVisible = false;
            fenster.dispose();
        }

        public void windowIconified(WindowEvent e) {}

        public void windowDeiconified(WindowEvent e) {}

        public void windowActivated(WindowEvent e) {}

        public void windowDeactivated(WindowEvent e) {}
      };

      fenster.addWindowListener( wndLsnr );

      JPanel content = new JPanel( new BorderLayout(5, 5) );
      content.setBorder(new EmptyBorder(5, 5, 5, 5));
      sTALog = new JTextArea( );

      // The buffered messages are copied in first; later ones arrive through addMessage.
      JScrollPane spLog = new JScrollPane( sTALog );
      // to dump the existing messages

      for( int j=0; j<sMessages.size(); j++ )
      {
        sTALog.append( sMessages.elementAt(j) );
        sTALog.append( "\n" );
      }

      // action button
      BG_TGridPanel buttonPanel = new BG_TGridPanel( 10, 1, true );

      JButton b2 = new JButton( "Cancel" );
      b2.addActionListener(
        new java.awt.event.ActionListener()
        {
          public void actionPerformed(java.awt.event.ActionEvent e)
          {
            fenster.setVisible( false );
          }
        }
      );

      buttonPanel.add( 0, 0, b2, 10, 2 );

      JPanel configPanel = new JPanel( new GridBagLayout() );
      JLabel l1 = new JLabel( "Change debug level : " );
      Vector<Integer> dbgNrs = new Vector<Integer>();
      // Offers levels 0 to 9.
      for( int i=0; i<10; i++ )
      {
        dbgNrs.addElement( new Integer( i ) );
      }
      final JComboBox cb = new JComboBox( dbgNrs );
      // Preselects the current level; a level outside 0 to 9 matches no entry.
      cb.setSelectedItem( new Integer( sLevel ) );
      cb.addActionListener(
        new java.awt.event.ActionListener()
        {
          public void actionPerformed(java.awt.event.ActionEvent e)
          {
            Integer theNr = (Integer)cb.getSelectedItem();
            // Choosing an entry sets the level at once through setLevel, which also logs the
            // change.
            setLevel( theNr.intValue() );
          }
        }
      );

      GridBagConstraints gbc = new GridBagConstraints( );
      gbc.insets = new Insets( 5, 5, 5, 5 );
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      configPanel.add( l1, gbc );
      gbc.gridx = 1;
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      configPanel.add( cb, gbc );

      // action panel
      content.add( configPanel, BorderLayout.NORTH );
      content.add(  spLog, BorderLayout.CENTER );
      content.add(  buttonPanel, BorderLayout.SOUTH );
      fenster.getContentPane().setLayout( new BorderLayout( 5, 5 ) );
      fenster.getContentPane().add( content, BorderLayout.CENTER );
      fenster.pack();
      // The fixed 800 by 500 size replaces the packed size.
      fenster.setSize( new Dimension( 800, 500 ) );

      if( f != null )
      {
        Point parentLocation = f.getLocation();
        Dimension parentSize = f.getSize();
        Dimension mySize = fenster.getSize();
        // Centres the dialog on its parent; for example a parent at x 100 and 1000 wide with an
        // 800-wide dialog gives 100 + 500 - 400 = 200.
        int screenX = parentLocation.x + parentSize.width / 2 - mySize.width / 2;
        int screenY = parentLocation.y + parentSize.height / 2 - mySize.height / 2;
        // Keeps the dialog at least 2 pixels from the left and top screen edges.
        if( screenX < 2 ) screenX = 2;
        if( screenY < 2 ) screenY = 2;
        fenster.setLocation( screenX, screenY );
      }
      fenster.setVisible( true );
      // Set only after the dialog is shown, so messages start going to the text area from then on.
      sVisible = true;
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
    }
  }
}
