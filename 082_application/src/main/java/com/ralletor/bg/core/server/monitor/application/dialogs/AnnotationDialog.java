package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/** A Dialog intended to let the user edit a new annotation for this task.
 */
public class AnnotationDialog
   extends JDialog
{
   static private Dimension sStartUpsize = new Dimension( 500, 250 );
   /** Holds the Dialog as a Singleton
    */
   static private AnnotationDialog sInstance;
   /** Holds the new annotation iff the user saves the annotation, null otherwise
    */
   private String iNewAnnotation = null;

   /** The text area in the center of the Dialog
    */
   private JTextArea iTAnnotation;
   /** Click to close the Dialog
    */
   private JButton iBClose = new JButton( Loc.translate( "dialogs.button.close" ) );
   /** Click to save the Annotation
    */
   private JButton iBSave = new JButton( Loc.translate( "dialogs.button.save" ) );
   /**
    * @see MyButtonListener
    */
   private MyButtonListener iMyButtonListener = new MyButtonListener();

   static
   {
      // Runs once at class load, before any instance exists, so the button labels translated in
      // the field initializers can find the "dialogs" entries.
      Loc.addDatabase( "dialogs" );
   }

   /**
    * Creates the Dialog (if necessary) and centers it with respect to the parent component.
    * @param pParent    the parent object of this dialog. Is iterated until a parent Frame or 
    *                   Dialog is found, giving that item to the Dialog as the owner.
    * @param pTitle     the dialog title.
    * @return           the instance of this Dialog.
    * @throws Exception
    */
   static public AnnotationDialog getInstance( Component pParent, String pTitle )
      throws Exception
   {
      // The window is looked up on every call so the dialog is re-centred over the current caller.
      // The owner is still fixed by the first call.
      Window window = DialogUtil.getWindowForComponent( pParent );
      if( sInstance == null )
      {
         // Only the first call's window and title are used; titles passed later are ignored.
         sInstance = new AnnotationDialog( (Frame) window, pTitle );
      }
      BGUtilities.setLocationCentered( window, sInstance );
      return sInstance;
   }

   private AnnotationDialog( Frame pOwner, String pTitle )
      throws Exception
   {
      // The dialog is modal, so show() blocks until it is hidden, and getAnnotation() can be read
      // as soon as showDialog returns.
      super( pOwner, pTitle, true );
      this.Build();
      this.setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
      // Closing from the window frame clicks Close, so it clears the result exactly as the button
      // does. The dialog is only hidden and the singleton is reused.
      this.addWindowListener( new CloseWindowAdapter( iBClose ) );
   }

   public Dimension getPreferredSize()
   {
      // A fixed 500x250 is reported whatever the content, so pack() in Build always gives this
      // size.
      return sStartUpsize;
   }

   private void Build()
   {
      // create the Content panel and register as ButtonListener for both buttons
      JPanel mContentPanel = new JPanel( new BorderLayout( 5, 5 ) );
      mContentPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );

      BG_TGridPanel mTBGPanel = new BG_TGridPanel( 10, 2, true );

      iTAnnotation = new JTextArea();
      iTAnnotation.setBackground( new Color( 253, 252, 203 ) );
      JScrollPane mJSP = new JScrollPane( iTAnnotation );
      iBSave.addActionListener( iMyButtonListener );
      iBClose.addActionListener( iMyButtonListener );

      mTBGPanel.add( 0, 0, iBSave, 10, 2 );
      mTBGPanel.add( 0, 1, iBClose, 10, 2 );

      mContentPanel.add( mJSP, BorderLayout.CENTER );
      mContentPanel.add( mTBGPanel, BorderLayout.SOUTH );

      Container mContentPane = this.getContentPane();
      mContentPane.setLayout( new BorderLayout( 5, 5 ) );
      mContentPane.add( BorderLayout.CENTER, mContentPanel );

      this.pack();
   }

   /** Listens to both buttons, so that the correct parameter is set and the
    * dialog is quit.
    */
   private class MyButtonListener
      implements ActionListener
   {
      public void actionPerformed( ActionEvent pE )
      {
         Object o = pE.getSource();
         if( o == iBClose )
         {
            // Close discards any edits; getAnnotation() then returns null.
            iNewAnnotation = null;
            SetParInvisible();
         }
         else if( o == iBSave )
         {
            // Save keeps the text as typed, which may be an empty string. A caller can therefore
            // tell "saved empty" (empty string) from "closed" (null).
            iNewAnnotation = iTAnnotation.getText();
            SetParInvisible();
         }
      }
   }

   /** Return the new annotation; may be <code>null</code>
    * @return new annotation
    */
   public String getAnnotation()
   {
      return iNewAnnotation;
   }

   /** A private class extending the functionality of a WindowAdapter to implement
    * the behaviour needed by the AnnotationDialog.
    */
   private class CloseWindowAdapter
      extends WindowAdapter
   {
      JButton iCancelButton;

      CloseWindowAdapter( JButton pCancelButton )
      {
         this.iCancelButton = pCancelButton;
      }

      public void windowClosing( WindowEvent pE )
      {
         this.iCancelButton.doClick();
      }
   }

   /** Returns this Dialog.
    */
   JDialog CalcPar()
   {
      return this;
   }

   /** Hides the dialog.
    */
   void SetParInvisible()
   {
      CalcPar().setVisible( false );
   }

   /** Shows the dialog and writes the given string into the annotation field.
    * @param pExistingAnnotation the text that we want to write in the field
    *                            before letting the user edit the text.
    */
   public void showDialog( String pExistingAnnotation )
   {
      this.iTAnnotation.setText( pExistingAnnotation );
      // The result is cleared before showing, so closing the window cannot return text saved in an
      // earlier session.
      this.iNewAnnotation = null;
      this.show();
   }
}
