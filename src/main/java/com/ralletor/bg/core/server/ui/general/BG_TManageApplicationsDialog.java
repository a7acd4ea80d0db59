/*
 * Shows a modal list of registered application names, sorted case-insensitively, and lets the user
 * register, rename, re-point or delete entries and pick one to open. Edits go straight into the
 * name-to-path map passed to the constructor and are mirrored into a private list model that
 * drives the visible list. A nested modal dialog collects a name and a path, and the add and edit
 * handlers apply what it returns to both the map and the model. The selection listener keeps
 * iSelection and the button states in line with the list. After the dialog closes, the caller
 * reads getSelectedApplication and getApplications, which return null when nothing was chosen or
 * changed.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * BG_TManageApplicationsDialog
 * Dialog to manage the registered applications.
 * @see BG_TOptionDialog
 */

public class BG_TManageApplicationsDialog extends BG_TOptionDialog {

    // Static members

    static {
        // Runs once when the class is loaded, so it comes before every Loc.translate call made by
        // this dialog and its nested dialog.
        Loc.addDatabase("applications");
    }

    // Constants

    private final static Dimension                DEFAULT_SIZE                  = new Dimension( 400, 300 );

    // Members

    private Map<String, String>                   iApplications                 = null;
    /**
     * List view over iModel; its selection decides which buttons are enabled and what iSelection
     * holds.
     */
    private BG_TList<String>                      iApplicationNames             = null;
    /**
     * Wraps the scrolled list with the add, remove and edit buttons whose handlers are attached in
     * the constructor.
     */
    private BG_TAddRemovePane                     iAddRemovePane                = null;

    /**
     * Holds the sorted names shown in the list; it must be updated together with iApplications so
     * the two never disagree.
     */
    private ApplicationListModel                  iModel                        = null;

    /**
     * Set by any add, edit or remove, even one that leaves the map as it was; getApplications
     * returns the map only when this is true.
     */
    private boolean                               iChanges                      = false;
    /**
     * Name of the single selected application, or null when zero or several rows are selected or
     * the dialog was cancelled.
     */
    private String                                iSelection                    = null;

    // Constructor & destructor

    /**
     * Create a dialog interface for managing the different registered applications.
     * @param aWindow parent window.
     * @param aApplications map of applications.
     */
    public BG_TManageApplicationsDialog( final Window aWindow, final Map<String, String> aApplications ) {
        // The parent window and the translated title are passed up; the content is built below.
        super( aWindow, Loc.translate( "applications.APPMANAGER" ) );
        this.setModal( true );
        this.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

        // create members
        this.iApplications = aApplications;
        // The model copies the map's keys once, so later edits must be applied to both the map and
        // the model by the handlers.
        this.iModel = new ApplicationListModel( aApplications );
        this.iApplicationNames = new BG_TList<String>( this.iModel );
        this.iApplicationNames.setCellRenderer( new BG_TComboBoxRenderer() );
        this.iAddRemovePane = new BG_TAddRemovePane( new BG_TScrollPane( this.iApplicationNames ) );

        // All three buttons are made visible explicitly; captions are set next only off macOS.
        this.iAddRemovePane.getAddButton().setVisible( true );
        this.iAddRemovePane.getRemoveButton().setVisible( true );
        this.iAddRemovePane.getEditButton().setVisible( true );

        // On macOS the buttons keep whatever captions the pane gives them; elsewhere they get
        // translated register, delete and modify captions.
        if ( !BG_TSystem.MAC_OS_X ) {
            this.iAddRemovePane.getAddButton().setText( Loc.translate( "applications.caption.REGISTER" ) );
            this.iAddRemovePane.getRemoveButton().setText( Loc.translate( "applications.caption.DELETE" ) );
            this.iAddRemovePane.getEditButton().setText( Loc.translate( "applications.caption.MODIFY" ) );
        }

        this.setContent( this.iAddRemovePane );
        // The yes button is relabelled as the open action that confirms the selected application.
        this.getYesButton().setText( Loc.translate( "applications.caption.OPEN" ) );
        this.getYesButton().setVisible( true );
        this.getCancelButton().setVisible( true );

        // Packed once here and again after the listeners are added.
        this.pack();

        // Nothing is selected at start, so remove, edit and open stay disabled until
        // ListSelectionHandler enables them.
        this.iAddRemovePane.getRemoveButton().setEnabled( false );
        this.iAddRemovePane.getEditButton().setEnabled( false );
        this.getYesButton().setEnabled( false );

        // add listener.
        this.iApplicationNames.addListSelectionListener( new ListSelectionHandler() );
        this.iApplicationNames.addMouseListener( new MouseHandler() );
        this.iAddRemovePane.getAddButton().addActionListener( new AddButtonHandler() );
        this.iAddRemovePane.getRemoveButton().addActionListener( new RemoveButtonHandler() );
        this.iAddRemovePane.getEditButton().addActionListener( new EditButtonHandler() );

        this.pack();

        // A null argument centres the dialog on the screen rather than over the parent window.
        this.setLocationRelativeTo( null );
    }

    // Overridden methods

    /**
     * Override BG_TOptionDialog's cancel method.  If the user choose cancel, no application must be executed.
     */
    @Override
    public void cancel() {
        // Clearing the selection before closing makes getSelectedApplication return null, so a
        // cancelled dialog never reports a choice.
        this.iSelection = null;
        super.cancel();
    }

    /**
     * Always reports 400 by 300 whatever the content, so both pack calls size the dialog to that
     * fixed size.
     */
    @Override
    public Dimension getPreferredSize() {
        return DEFAULT_SIZE;
    }

    // Public methods

    /**
     * Return the modified map of applications.
     * @return map of modified applications.
     */
    public Map<String, String> getApplications() {
        // Returns the same map object given to the constructor, now holding the edits; null tells
        // the caller there is nothing to save.
        if ( this.iChanges ) {
            return this.iApplications;
        } else {
            return null;
        }
    }

    /**
     * Returns the selected application, with index 0 for the name of the application and index 1 for the path to the
     * application.
     * @return the name and path to the selected application.
     */
    public String[] getSelectedApplication() {
        // The path is looked up in the map at call time, so after a rename (which also updates
        // iSelection) it returns the new name and its path.
        if ( this.iSelection != null ) {
            return new String[] { this.iSelection, this.iApplications.get( this.iSelection ) };
        } else {
            return null;
        }
    }

    // Private classes

    private class ApplicationListModel extends AbstractListModel<String> {

        // Members

        private List<String> iApplicationNames = null;

        // Constructor & destructor

        public ApplicationListModel( Map<String, String> aMap ) {
            // Takes a snapshot of the keys and sorts it case-insensitively; for example, zeta,
            // Alpha and beta are listed as Alpha, beta, zeta.
            this.iApplicationNames = new ArrayList<String>( aMap.keySet() );
            // sort applications
            Collections.sort( this.iApplicationNames, String.CASE_INSENSITIVE_ORDER );
        }

        // Overridden methods

        public String getElementAt( final int aIndex ) {
            return this.iApplicationNames.get( aIndex );
        }

        public int getSize() {
            return this.iApplicationNames.size();
        }

        // public methods

        public void remove( final String aName ) {
            // The index is taken before removal so the change event reports the row the name
            // occupied.
            int index = this.iApplicationNames.indexOf( aName );
            this.iApplicationNames.remove( aName );
            this.fireIntervalRemoved( this, index, index );
        }

        public int add( final String aName ) {
            // A name already listed is not added twice; its row is returned so the caller can
            // select it.
            int existing = this.iApplicationNames.indexOf( aName );
            if ( existing != -1 ) {
                return existing;
            }
            this.iApplicationNames.add( aName );
            // Re-sorts after appending so the new name takes its case-insensitive place; its index
            // is then found again for the event and the return value.
            Collections.sort( this.iApplicationNames, String.CASE_INSENSITIVE_ORDER );
            int index = this.iApplicationNames.indexOf( aName );
            this.fireIntervalAdded( this, index, index );
            return index;
        }

        public void replace( final String aOldName, final String aNewName ) {
            // Does nothing when the name is unchanged, for example when only the path was edited;
            // otherwise it swaps the name and reports the whole range as changed.
            if ( !aOldName.equals( aNewName ) ) {
                this.iApplicationNames.remove( aOldName );
                this.iApplicationNames.add( aNewName );
                this.fireContentsChanged( this, 0, this.getSize() );
            }
        }

    }

    /**
     * Modal form with a name field, a browse button and a path field; showDialog opens it and
     * returns the entered pair, or null.
     */
    private static class EditApplicationInfoDialog extends BG_TOptionDialog {

        // Members

        private BG_TTextField iApplicationName = null;
        private BG_TTextField iApplicationPath = null;

        // Constructor & destructor

        public EditApplicationInfoDialog( final Dialog aDialog ) {
            super( aDialog, Loc.translate( "applications.SELECTAPP" ) );
            this.setModal( true );
            this.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

            // The name field is given 40 columns, which drives the width that pack computes below.
            this.iApplicationName = new BG_TTextField( 40 );
            this.iApplicationPath = new BG_TTextField();
            BG_TButton browseButton = new BG_TButton( Loc.translate( "applications.caption.Browse" ) );
            BG_TLineBox nameBox = new BG_TLineBox();

            // The name field takes the horizontal stretch.
            nameBox.add( this.iApplicationName, "Horizontal" );
            nameBox.add( Box.createHorizontalStrut( 6 ) );
            nameBox.add( browseButton );

            BG_TParameterGroup group = new BG_TParameterGroup( true );

            BG_TPageBox panel = new BG_TPageBox();
            panel.add( new BG_TParameterContainer( group, nameBox, new JLabel( Loc.translate( "applications.lab.NAME" ) ),
                    1 ) );
            panel.add( new BG_TParameterContainer( group, this.iApplicationPath, new JLabel( Loc
                    .translate( "applications.lab.LOCATION" ) ), 1 ) );

            DocumentHandler textFieldhandler = new DocumentHandler();
            this.iApplicationName.getDocument().addDocumentListener( textFieldhandler );
            this.iApplicationPath.getDocument().addDocumentListener( textFieldhandler );

            browseButton.addActionListener( new BrowseButtonHandler() );

            this.setContent( panel );
            this.getYesButton().setVisible( true );
            this.getCancelButton().setVisible( true );

            this.pack();
            // Packing first and then fixing the minimum size stops the user from shrinking the
            // form below its laid-out size.
            this.setMinimumSize( this.getPreferredSize() );
        }

        // public methods

        /**
         * Display the dialog.  If dialog is given an array of string, it will fill in the corresponding text fields
         * with the data in the array.
         * @param aData application information (name and path).
         * @return new information to add, or <code>null</code> if cancelled or unchanged.
         */
        public String[] showDialog( final String[] aData ) {
            // When editing, the fields are pre-filled with the current name and path; when adding,
            // aData is null and the fields start empty.
            if ( aData != null ) {
                this.iApplicationName.setText( aData[0] );
                this.iApplicationPath.setText( aData[1] );
            }
            // Sets the initial enabled state, since DocumentHandler only reacts to later text
            // changes.
            this.getYesButton().setEnabled( this.checkTextFields() );

            this.setLocationRelativeTo( null );
            // Because the dialog is modal, this call blocks until the dialog is hidden; the code
            // below reads what the user left in the fields.
            this.setVisible( true );

            // get name and path
            String name = this.iApplicationName.getText();
            String path = this.iApplicationPath.getText();

            // Cancel empties both fields, so a cancelled form fails this test and returns null.
            if ( name != null && path != null && !name.equals( "" ) && !path.equals( "" ) ) {
                // While editing, an unchanged pair returns null; for example, editing editor with
                // path /bin/ed and confirming both unchanged returns null, but changing only the
                // path returns the new pair.
                if ( aData == null || !name.equals( aData[0] ) || !path.equals( aData[1] ) ) {
                    return new String[] { name, path };
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Override super's yes method.  Check if given information is acceptable and quit the dialog if it is.  Else, notify
         * user.
         */
        public void yes() {
            // Checks the path before the name, so with both fields empty only the location error
            // is shown; the dialog stays open until both are filled.
            String path = this.iApplicationPath.getText();
            String name = this.iApplicationName.getText();

            if ( path == null || path.equals( "" ) ) {
                Msg.error( this, Loc.translate( "applications.err.GIVEAPPLOCATION" ) );
            } else if ( name == null || name.equals( "" ) ) {
                Msg.error( this, Loc.translate( "applications.err.GIVEAPPNAME" ) );
            } else {
                super.yes();
            }
        }

        /**
         * Override previous method.  Reset the dialog's state to when nothing was filled in in order to indicate that
         * this window was cancelled.
         */
        public void cancel() {
            // Empties the fields so showDialog, which reads them after the dialog closes, sees no
            // data and returns null.
            this.iApplicationName.setText( null );
            this.iApplicationPath.setText( null );
            super.cancel();
        }

        // Private methods

        private boolean checkTextFields() {
            boolean fillIn = false;
            // True only when both fields hold text; this drives the yes button's enabled state.
            if ( !this.isPathEmpty() && !this.isNameEmpty() ) {
                fillIn = true;
            }
            return fillIn;
        }

        private boolean isPathEmpty() {
            return ( this.iApplicationPath.getText() == null || this.iApplicationPath.getText().equals( "" ) );
        }

        private boolean isNameEmpty() {
            return ( this.iApplicationName.getText() == null || this.iApplicationName.getText().equals( "" ) );
        }

        // Private classes

        /**
         * EditApplicationInfoDialog::BrowseButtonHandler
         */

        private class BrowseButtonHandler implements ActionListener {

            public void actionPerformed( final ActionEvent aEvent ) {
                // Finds the nearest Frame among the owners to parent the application chooser; the
                // result may be null when no Frame is in that chain.
                Frame parent = ( Frame )SwingUtilities.getAncestorOfClass( Frame.class, EditApplicationInfoDialog.this );
                String path = BGUtilities.SelectApplication( parent );

                if ( path != null ) {
                    EditApplicationInfoDialog.this.iApplicationPath.setText( path );
                    // A name is suggested only when the user has not typed one, so an existing
                    // name is never overwritten.
                    if ( ( EditApplicationInfoDialog.this.iApplicationName.getText() == null ) ||
                            ( EditApplicationInfoDialog.this.iApplicationName.getText().equals( "" ) ) ) {
                        String name;
                        int seperatorPosition = -1;
                        // The last separator is searched for by trying a double slash, then a
                        // backslash, then a slash; the first kind found wins.
                        seperatorPosition = path.lastIndexOf( "//" );
                        if ( seperatorPosition == -1 ) {
                            seperatorPosition = path.lastIndexOf( "\\" );
                        }
                        if ( seperatorPosition == -1 ) {
                            seperatorPosition = path.lastIndexOf( "/" );
                        }
                        if ( seperatorPosition != -1 ) {
                            // For example, C:\Tools\editor.exe yields editor.exe and then editor;
                            // a file name without a dot leaves the name field unset.
                            name = path.substring( seperatorPosition + 1, path.length() );
                            int suffixPosition = name.lastIndexOf( "." );
                            if ( suffixPosition != -1 ) {
                                String modifiedName = name.substring( 0, suffixPosition );
                                EditApplicationInfoDialog.this.iApplicationName.setText( modifiedName );
                            }
                        }
                    }
                    // The focus request is queued to run after the current event is handled;
                    // selecting all the text lets typing replace the suggested name.
                    SwingUtilities.invokeLater( new Runnable() {

                        public void run() {
                            EditApplicationInfoDialog.this.iApplicationName.grabFocus();
                            EditApplicationInfoDialog.this.iApplicationName.selectAll();
                        }
                    } );
                }
            }
        }

        /**
         * EditApplicationInfoDialog::DocumentHandler
         */

        private class DocumentHandler implements DocumentListener {

            /**
             * All three document events do the same check, so typing, deleting or pasting into
             * either field updates the yes button at once.
             */
            public void changedUpdate( final DocumentEvent aE ) {
                EditApplicationInfoDialog.this.getYesButton().setEnabled( EditApplicationInfoDialog.this.checkTextFields() );
            }

            public void insertUpdate( final DocumentEvent aE ) {
                EditApplicationInfoDialog.this.getYesButton().setEnabled( EditApplicationInfoDialog.this.checkTextFields() );
            }

            public void removeUpdate( final DocumentEvent aE ) {
                EditApplicationInfoDialog.this.getYesButton().setEnabled( EditApplicationInfoDialog.this.checkTextFields() );
            }
        };

    }

    /**
     * BG_TManageApplicationsDialog::AddButtonHandler
     */

    private class AddButtonHandler implements ActionListener {

        /**
         * The nested dialog returns null on cancel or empty input, in which case nothing is
         * changed.
         */
        public void actionPerformed( final ActionEvent aEvent ) {
            // ask user for an application name and a path to the program
            String[] data = new EditApplicationInfoDialog( BG_TManageApplicationsDialog.this ).showDialog( null );

            if ( data != null ) {

                // get name and path
                String name = data[0];
                String path = data[1];

                // register
                BG_TManageApplicationsDialog.this.iApplications.put( name, path );
                // put replaces the path of an existing name, and add returns that name's existing
                // row instead of adding it again; in both cases the row is selected.
                int item = BG_TManageApplicationsDialog.this.iModel.add( data[0] );
                BG_TManageApplicationsDialog.this.iApplicationNames.setSelectedIndex( item );
                // Marks the map as changed even when the same name and path were re-entered.
                BG_TManageApplicationsDialog.this.iChanges = true;

            }
        }

    }

    /**
     * BG_TManageApplicationsDialog::EditButtonHandler
     */

    private class EditButtonHandler implements ActionListener {

        /**
         * Edit is enabled only with exactly one row selected, so the selected value is never null
         * here.
         */
        public void actionPerformed( final ActionEvent aEvent ) {
            // ask user for an application name and a path to the program
            String originalName = BG_TManageApplicationsDialog.this.iApplicationNames.getSelectedValue();
            String[] originalData = new String[] { originalName, BG_TManageApplicationsDialog.this.iApplications.get( originalName ) };
            String[] data = new EditApplicationInfoDialog( BG_TManageApplicationsDialog.this ).showDialog( originalData );

            if ( data != null ) {

                // get name and path
                String name = data[0];
                String path = data[1];

                // replace old version
                BG_TManageApplicationsDialog.this.iModel.replace( originalName, name );
                // Removing before putting matters: when only the path changed the old and new
                // names are equal, and putting first and then removing would drop the entry.
                BG_TManageApplicationsDialog.this.iApplications.remove( originalName );
                BG_TManageApplicationsDialog.this.iApplications.put( name, path );
                BG_TManageApplicationsDialog.this.iApplicationNames.setSelectedValue( name, true );
                // Set directly so getSelectedApplication returns the new name even if setting the
                // selection produces no selection event.
                BG_TManageApplicationsDialog.this.iSelection = name;

                BG_TManageApplicationsDialog.this.iChanges = true;
            }
        }

    }

    /**
     * BG_TManageApplicationsDialog::RemoveButtonHandler
     */

    private class RemoveButtonHandler implements ActionListener {

        /**
         * Works with a multi-row selection; each name is removed from the map and the model, and
         * iChanges is set once per name.
         */
        public void actionPerformed( final ActionEvent aEvent ) {
            // get selected application names
            List<String> nameList = BG_TManageApplicationsDialog.this.iApplicationNames.getSelectedValuesList();

            // delete
            for ( String name : nameList ) {
                BG_TManageApplicationsDialog.this.iApplications.remove( name );
                BG_TManageApplicationsDialog.this.iModel.remove( name );
                BG_TManageApplicationsDialog.this.iChanges = true;
            }
        }

    }

    /**
     * BG_TManageApplicationsDialog::ListSelectionHandler
     */

    private class ListSelectionHandler implements ListSelectionListener {

        public void valueChanged( final ListSelectionEvent aEvent ) {

            // Intermediate events during a drag selection are ignored; the buttons are updated
            // only when the selection settles.
            if ( aEvent.getValueIsAdjusting() ) {
                return;
            }

            // get selected applications
            List<String> selectedValues = BG_TManageApplicationsDialog.this.iApplicationNames.getSelectedValuesList();
            // No selection disables edit, remove and open.
            if ( selectedValues.isEmpty() ) {
                BG_TManageApplicationsDialog.this.iSelection = null;
                BG_TManageApplicationsDialog.this.iAddRemovePane.getEditButton().setEnabled( false );
                BG_TManageApplicationsDialog.this.iAddRemovePane.getRemoveButton().setEnabled( false );
                BG_TManageApplicationsDialog.this.getYesButton().setEnabled( false );
            } else if ( selectedValues.size() == 1 ) {
                BG_TManageApplicationsDialog.this.iSelection = selectedValues.get( 0 );
                BG_TManageApplicationsDialog.this.iAddRemovePane.getEditButton().setEnabled( true );
                BG_TManageApplicationsDialog.this.iAddRemovePane.getRemoveButton().setEnabled( true );
                BG_TManageApplicationsDialog.this.getYesButton().setEnabled( true );
            } else {
                BG_TManageApplicationsDialog.this.iSelection = null;
                BG_TManageApplicationsDialog.this.iAddRemovePane.getEditButton().setEnabled( false );
                BG_TManageApplicationsDialog.this.iAddRemovePane.getRemoveButton().setEnabled( true );
                BG_TManageApplicationsDialog.this.getYesButton().setEnabled( false );
            }
        }

    }

    /**
     * BG_TManageApplicationsDialog::MouseHandler
     */

    private class MouseHandler extends MouseAdapter {
        
        @Override
        public void mouseClicked( final MouseEvent aEvent ) {
            // A left double-click opens the clicked application only when open is enabled, which
            // the selection handler allows only with exactly one row selected.
            if ( BG_TManageApplicationsDialog.this.getYesButton().isEnabled() && aEvent.getClickCount() == 2
                    && aEvent.getButton() == MouseEvent.BUTTON1 ) {
                BG_TManageApplicationsDialog.this.yes();
            }
        }
    }

}
