package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Dialog for selecting source packed file for unpacking.
 *
 */

public class ICPro_TUnpackDialog extends JDialog
{
   /**
    * Application parent window
    */
   private ICPro_TApplWindow iApplParent;


    /**
     * Replaced by a new packer on every OK click.
     */
    private ICPro_TPackerHandle     iFilePacker = null;

   /**
    * BrowseDialog for selecting the packed file to unpack.
    */
   private JFileChooser iBrowseDialog;

   /**
    * Edit box which contains a name of a file we want to unpack
    */
   private JTextField  iPackedFileNameEdit;

   /**
    * Overwrite existing files (check box)
    */
   private JCheckBox   iOverwriteCheckBox;

   /**
    * Unpack buttons
    */
   private JButton       iBrowseButton,
                        iUnpackButton,
                        iCancelButton;

   /**
    * Constructor
    * @param a_parent Application window where this dialog will belong.
    */
   public ICPro_TUnpackDialog(ICPro_TApplWindow a_parent)
   {
       // Modal (true): showing the dialog blocks input to the parent until it is hidden.
       super( a_parent, Loc.translate( "dgceditor.title.UNPACK" ), true );

       iApplParent = a_parent;

       // create the Browse Dialog for selecting the packed file
       iBrowseDialog = new JFileChooser();
       iBrowseDialog.setMultiSelectionEnabled(false);
       iBrowseDialog.setDialogTitle( Loc.translate( "dgceditor.title.SELECT_ICPACK" ) );
       iBrowseDialog.addChoosableFileFilter( new ICPro_TFileFilter("icpack", "Packed Files (*.icpack)", true ) );

       // set the initial location
       this.setLocation( 300, 200 );
       // set the initial dialog size.
       this.setSize( 400, 170 );

       // Starts empty, so Update disables OK at construction.
       iPackedFileNameEdit = new JTextField("");

       // register only 1 listener for both events.
       TextFieldListener myListener = new TextFieldListener();
       // preferred width of the packed file name edit
       iPackedFileNameEdit.setPreferredSize( new Dimension( 200, iPackedFileNameEdit.getPreferredSize().height ) );
       // Enter fires the action event. The caret event fires on each edit, so OK tracks the typed
       // text.
       iPackedFileNameEdit.addActionListener( myListener );
       iPackedFileNameEdit.addCaretListener( myListener );

       iBrowseButton = new JButton( Loc.translate( "dgceditor.label.BROWSE" ) );
       iBrowseButton.addActionListener( new BrowseListener() );


       iOverwriteCheckBox = new JCheckBox( Loc.translate( "dgceditor.label.OVERWRITE" ), false );
       iOverwriteCheckBox.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

       iCancelButton = new JButton( Loc.translate( "dgceditor.label.CANCEL" ) );
       iCancelButton.addActionListener( new CancelListener() );

       iUnpackButton = new JButton( Loc.translate( "dgceditor.label.OK" ) );
       iUnpackButton.addActionListener( new UnpackListener() );

       // We need to set the same size for OK and Cancel
       int widthCancel = iCancelButton.getPreferredSize().width;
       // The narrower of OK and Cancel is widened to the wider one. For example, Cancel 75 and OK
       // 50 sets OK to 75. Both take Cancel's height.
       int widthOK = iUnpackButton.getPreferredSize().width;
       int height = iCancelButton.getPreferredSize().height;
       if( widthCancel > widthOK )
       {
           iUnpackButton.setPreferredSize( new Dimension( widthCancel, height ) );
       }
       else
       {
           iCancelButton.setPreferredSize( new Dimension( widthOK, height ) );
       }

       // Layout all componenets
       LayoutOnPanel();
       // Must come after LayoutOnPanel, because only then does the preferred size reflect the
       // content. The dialog then cannot shrink below it.
       this.setMinimumSize( this.getPreferredSize() );

       // Show Initial state of the dialog
       Update();
   }

   /**
    * Puts all the components in a dialog and layouts them according to specification
    */
    private void LayoutOnPanel()
    {
        // Info icon and text on one row, 5 px apart.
        JPanel labelPanel = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets( 0, 0, 0, 5 );

        JLabel iconLabel = new JLabel( new BG_TImageIcon( "info_14x14" ) );
        JLabel textLabel = new JLabel( Loc.translate( "dgceditor.label.UNPACK_IN_DGC_FOLDER" ) );

        labelPanel.add( iconLabel, gbc );
        labelPanel.add( textLabel, gbc );

        // --------------------------------------------------------------------------------------------
        // Panel for file name edit and brows button
        JPanel upperPanel = new JPanel( new GridBagLayout() );
        upperPanel.setBorder( new EmptyBorder( 8, 8, 8, 8 ) );

        JSeparator sep = new JSeparator( SwingConstants.HORIZONTAL );
        // Minimum equals preferred, so GridBagLayout keeps the separator's height when the dialog
        // is small.
        sep.setMinimumSize( sep.getPreferredSize() );

        // constraint for a label, goes at the beggining of every line
        GridBagConstraints labelLine = new GridBagConstraints();
        labelLine.gridwidth = GridBagConstraints.REMAINDER; // as it goes in multiple panels, put it in multiple columns
        labelLine.anchor    = GridBagConstraints.WEST;
        labelLine.insets    = new Insets( 5, 0, 0, 0 );

       // line layout for the packed file name edit
       GridBagConstraints iccFileLine = new GridBagConstraints();
       iccFileLine.fill               = GridBagConstraints.BOTH;
       iccFileLine.weightx            = 1.0;


       // use the base layout for the browse buttons.
       GridBagConstraints buttonsLine = new GridBagConstraints();
       buttonsLine.gridwidth          = GridBagConstraints.REMAINDER;
       buttonsLine.fill               = GridBagConstraints.HORIZONTAL;
       buttonsLine.anchor = GridBagConstraints.NORTH;
       buttonsLine.insets = new Insets( 0, 5, 0, 0 );


       // line with separator has a bit of space above it
       GridBagConstraints lineWithSeparator = (GridBagConstraints) buttonsLine.clone();
       lineWithSeparator.insets = new Insets( 8, 0, 0, 0 );


       // Row layout: the label takes a full row. The edit has no REMAINDER, so the Browse button
       // (REMAINDER) ends the same row. The edit alone gets extra width (weightx 1).
       upperPanel.add( new JLabel( Loc.translate( "dgceditor.label.FILE" ) ), labelLine );

       upperPanel.add( iPackedFileNameEdit, iccFileLine );
       upperPanel.add( iBrowseButton, buttonsLine );

       upperPanel.add( iOverwriteCheckBox, labelLine );
       upperPanel.add( labelPanel, labelLine );

       // The clone keeps REMAINDER and horizontal fill from buttonsLine, but swaps in an 8 px top
       // gap.
       upperPanel.add( sep, lineWithSeparator );

       // make that area exactly as big as needed
       upperPanel.setSize( upperPanel.getPreferredSize() );
       upperPanel.setMinimumSize( upperPanel.getPreferredSize() );


       // --------------------------------------------------------------------------------------------
       // Create panel for OK and Cancel buttons

       JPanel buttonPanel = new JPanel( new GridBagLayout() );
       buttonPanel.setBorder( new EmptyBorder( 0, 8, 8, 8 ) );

        GridBagConstraints oKCanButtonsLine = new GridBagConstraints();
       oKCanButtonsLine.fill = GridBagConstraints.HORIZONTAL;
       oKCanButtonsLine.insets = new Insets( 0, 0, 0, 5 );

       GridBagConstraints end = new GridBagConstraints();
       end.fill = GridBagConstraints.HORIZONTAL;
       end.gridwidth = GridBagConstraints.REMAINDER;

       buttonPanel.add( iUnpackButton, oKCanButtonsLine );
       buttonPanel.add( iCancelButton, end );


       // same as for the upper panel
       buttonPanel.setSize( buttonPanel.getPreferredSize() );
       buttonPanel.setMinimumSize( buttonPanel.getPreferredSize() );

       // --------------------------------------------------------------------------------------------
       // put all panels in dialog

       getContentPane().setLayout( new GridBagLayout() );

       GridBagConstraints contentLine = new GridBagConstraints();
       contentLine.gridwidth          = GridBagConstraints.REMAINDER;
       contentLine.fill = GridBagConstraints.BOTH;
       contentLine.weightx            = 1.0;


       GridBagConstraints contentButtonLine = new GridBagConstraints();
       contentButtonLine.gridwidth          = GridBagConstraints.REMAINDER;
       // No fill, anchored east, so OK and Cancel stay at their equal preferred widths on the
       // right.
       contentButtonLine.anchor = GridBagConstraints.EAST;

       getContentPane().add( upperPanel, contentLine );
       getContentPane().add( buttonPanel, contentButtonLine );
   }

   /**
    * Updates dialog according to actual parameters.
    */
   private void Update()
   {
       // if we don't have name of a file to unpack
       // user shouldn't be allowed to click OK
       if( isExistingFile( iPackedFileNameEdit.getText() ) )
       {
           iUnpackButton.setEnabled( true );
       }
       else
       {
           iUnpackButton.setEnabled( false );
       }
   }

   /**
    * Sets this dialog visible or invisible as specified with a parameter
    * @param enabled
    */
   public void setVisible( boolean enabled )
   {
       if( enabled )
       {
           // Each time the dialog is shown, a path from a previous use is cleared.
           this.iPackedFileNameEdit.setText( "" );
       }
       super.setVisible( enabled );
   }

   /**
    * Checks whether the given name denotes an existing file (not a directory)
    * @param fileName - name of the file to check
    * @return - true if the file exists and is not a directory
    */
   private boolean isExistingFile( String fileName )
   {
       // Empty or space-only names fail before the file system is asked. Only the space character
       // is matched here, not tabs.
       if( fileName.compareTo( "" ) == 0 || fileName.matches( "[ ]+" ) )
           return false;

       File file = null;

       try
       {
           file = new File( fileName );
           if( file.exists() && !file.isDirectory() )
               return true;
           else
               return false;
       }
       catch( java.lang.NullPointerException e )
       {
           return false;
       }

   }

   /////////////////////////////////////////////////////////////////////////////////////////////////////
   // Listeners
   class TextFieldListener implements ActionListener, CaretListener
   {
       public void actionPerformed( ActionEvent event )
       {
           Update();
       }

       public void caretUpdate( CaretEvent event )
       {
           Update();
       }
   }

   class BrowseListener implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
          // Browsing starts in the folder of the last chosen pack.
          String lastDir = (String)iApplParent.GetPreferencesManager().getPreference( ICPro_TPreferencesManager.sLastUsedUnpackDir );
          iBrowseDialog.setCurrentDirectory( new File( lastDir ) );
          if ( iBrowseDialog.showOpenDialog(ICPro_TUnpackDialog.this) == JFileChooser.APPROVE_OPTION)
          {
             File iccFile = iBrowseDialog.getSelectedFile();

             // Remembers the chosen file's folder for the next Browse.
             iApplParent.GetPreferencesManager().setPreference( ICPro_TPreferencesManager.sLastUsedUnpackDir, iccFile.getParent() );

             if(iccFile != null)
             {
                 // update text in the edit box.
                 iPackedFileNameEdit.setText( iccFile.toString() );
             }
             // Re-evaluate OK for the newly filled-in path.
             Update();
          }
      }
   }

   class CancelListener implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
          // do nothing special but hide the dialog
          setVisible( false );
      }
   }

   // main part, does all the unpacking
   class UnpackListener implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
        String[] newFiles = null;
        StringBuffer sb;
        String packedFileName = iPackedFileNameEdit.getText();

        int result = 0;

        // remember the folder of the chosen packed file
        File packedFile = new File( packedFileName );
        // A typed path also updates the remembered folder, not only a browsed one.
        iApplParent.GetPreferencesManager().setPreference( ICPro_TPreferencesManager.sLastUsedUnpackDir, packedFile.getParent() );

        // Unpacks into the library's root directory. Failure is reported through the library's
        // GetLastError, not by an exception.
        iFilePacker = new ICPro_TPackerHandle( iApplParent.GetLibraryHandle(),
                                                  iPackedFileNameEdit.getText(),
                                                  iApplParent.GetLibraryHandle().GetRootDir() );

        int nError = iApplParent.GetLibraryHandle().GetLastError();

        // Negative means failure and ends the handler. The invalid-pack code gets its own message.
        if ( nError < 0 )
        {
            if ( nError == ICPro_TCCurveLibraryHandle.CCURVE_ERR_NO_VALID_ARCHIVE )
            {
                Msg.error( ICPro_TUnpackDialog.this, "dgceditor.pack.ERR_INVALIDPACKFILE", new Object[]{iPackedFileNameEdit.getText()} );
                return;
            }

            Msg.error( ICPro_TUnpackDialog.this, "dgceditor.pack.ERR_COULDNOTOPEN", new Object[]{iPackedFileNameEdit.getText()} );
            return;
        }

        newFiles = iFilePacker.ListAllResourcesInPack();

        String[] existingFiles = iFilePacker.ListExistingResources();
        // When some resources already exist, newFiles is narrowed to those not yet present. For
        // example, pack {a, b, c} with b existing gives {a, c}. If all exist, newFiles becomes
        // null.
        if ( existingFiles != null && existingFiles.length > 0 )
        {
            // list all non-existing files and zero that list
            // if the list of existing files is null, all files will be unpacked
            Vector vNewFiles = new Vector();
            // Vector.contains compares with equals, so names must match exactly, including case.
            Vector vExistingFiles = new Vector( existingFiles.length );
            for ( int i = 0; i < existingFiles.length; i++ )
                vExistingFiles.add( existingFiles[i] );

            for( int i = 0; i < newFiles.length; i++ )
            {
                if ( !vExistingFiles.contains( newFiles[ i ]  ) )
                {
                    vNewFiles.add( newFiles[ i ] );
                }
            }


            if ( vNewFiles.size() > 0)
            {
                newFiles = new String[ vNewFiles.size() ];
                for( int i = 0; i < vNewFiles.size(); i++ )
                {
                    newFiles[ i ] = (String)vNewFiles.elementAt( i );
                }
            }
            else
                newFiles = null;
        }

        // The report is built before unpacking. The success line is inserted at its front only
        // when Unpack returns 0.
        sb = new StringBuffer();

        if ( newFiles != null && newFiles.length > 0 )
        {
            sb.append( "Following files were added to the DGC Folder:\n\n" );
            for( int i = 0; i < newFiles.length; i++ )
            {
                sb.append( "        " + newFiles[ i ] + "\n" );
            }
        }
        else
            sb.append( "No files were added to the DGC Folder.\n\n" );

        if ( existingFiles != null && existingFiles.length > 0 )
        {
            sb.append( "Following files already existed on the DGC Folder " );
            // The wording follows the same checkbox that decides the flag passed to Unpack.
            if ( iOverwriteCheckBox.isSelected() )
                sb.append( "and were overwritten:\n\n" );
            else
                sb.append( "and were NOT overwritten:\n\n" );

            for( int i = 0; i < existingFiles.length; i++ )
            {
                sb.append( "        " + existingFiles[ i ] + "\n" );
            }
        }

        // overwrite existing files only when requested
        boolean overwrite = false;


        if ( iOverwriteCheckBox.isSelected() )
            overwrite = true;

        // Unpack takes the flag as an int (1 = overwrite, 0 = keep); a result of 0 means success.
        result = iFilePacker.Unpack( overwrite?1:0 );

        if( result == 0 )
        {
            sb.insert( 0, "The packed file \"" + iPackedFileNameEdit.getText() + "\" was succesfully unpacked to the DGC Folder.\n\n" );

            ICPro_TPackInfoDialog dlg = new ICPro_TPackInfoDialog( iApplParent, Loc.translate( "dgceditor.title.UNPACK_INFO" ), sb );
            // Offsets the info dialog by 150 px right and 100 px down from this one.
            dlg.setLocation( ICPro_TUnpackDialog.this.getLocation().x + 150, ICPro_TUnpackDialog.this.getLocation().y + 100 );
            dlg.setVisible( true );

            // Hidden only on success; after an error the dialog stays open with the same path.
            ICPro_TUnpackDialog.this.setVisible(false);
        }
        else
        {
            Msg.error( ICPro_TUnpackDialog.this, "dgceditor.pack.ERR_COULDNOTUNPACK", new Object []{ iPackedFileNameEdit.getText() } );
        }
      }
   }
}
