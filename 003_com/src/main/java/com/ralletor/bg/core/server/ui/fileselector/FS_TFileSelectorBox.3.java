package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSplitPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateDebouncer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TScopeBar;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

/**
 * Panel that pairs a folder tree (left) with a paged file list (right) in a split pane, with a
 * path bar under the file list and an optional toolbar on top. The file list sits in a card panel
 * so a text message can be shown in its place.
 */
public class FS_TFileSelectorBox extends JPanel implements BG_IFreeable {

    ////////////
    // INSTANCE
    ////////////

    // UI CONTAINERS
    private FS_TFolderSelector      iFolderSelector;
    private FS_TFileSelector        iFileSelector;

    private BG_TSplitPane           iSplitPane;
    private JPanel                  iFileCardPanel;
    private FS_TPathBar             iPathBar;
    private BG_TSearchField         iSearchField;
    private BG_TScopeBar            iScopeBar;

    // DRIVER
    private BG_TPredicateDebouncer  iPredicateDebouncer;

    // MISC
    private byte                    iRootMode;
    private Map<String, Action>     iActions;
    private MouseHandler            iMouseHandler;
    private FocusHandler            iFocusHandler;

    // CALLBACKS
    private FileSelectionHandler    iFileSelectionHandler   = new FileSelectionHandler();
    private TreeSelectionHandler    iTreeSelectionHandler   = new TreeSelectionHandler();
    private FS_IHFHandler           iHFHandler;
    private FilterChangeHandler     iFilterChangeHandler    = new FilterChangeHandler();
    private PL_TProxyProvider       iProxyProvider;

    // SCRAPING
    private FS_TTypeUpdater         iTypeUpdater;
    private FileUpdatedHandler      iFileTypeUpdatedHandler;

    // PREFERENCES
    private PreferenceHandler       iPreferenceHandler;

    ////////////
    // INTERNAL
    ////////////

    private class ForwardUndoableEditHandler implements UndoableEditListener {
        public void undoableEditHappened( UndoableEditEvent e ) {
            fireUndoableEditEvent(e);
    }
    }

    private class ListSelectionHandler implements ListSelectionListener {
        public void valueChanged( ListSelectionEvent e ) {
            // Skip intermediate events while the selection is still changing, so selected nodes
            // are resolved once per finished change.
            if ( e.getValueIsAdjusting() )
                return;
            iTypeUpdater.resolveSelectedNodes();
        }
    }

    private class FileScrollPageListener implements BG_IScrollPageListener<FS_TNode> {
        @Override
        public void scrollPageFetching( BG_TScrollPageEvent<FS_TNode> aEvent ) {
            // Nothing to do
        }
        @Override
        public void scrollPageFetched( BG_TScrollPageEvent<FS_TNode> aEvent ) {
            // The type updater is created near the end of build(), after this listener is
            // registered. A page fetched before then is skipped rather than failing.
            if (iTypeUpdater != null ) {
                // Scrape types
                iTypeUpdater.updateFileInfoForAllNodesAsync();
            }
            // File info is always scraped for a fetched page. Types are resolved only when auto
            // true typing is on or the scope bar filter depends on the true type, because
            // resolving is the costlier step.
            if ((iTypeUpdater != null) &&
                        (isAutoTrueTyping() ||
                         ((iScopeBar != null) && isTrueTypeDependent(iScopeBar.getPredicate())))) {
                // Resolve types
                iTypeUpdater.resolveAllNodesAsync();
            }
        }
    }

    /**
     * Registered only when auto true typing is on at build time. Every scroll or resize of the
     * file viewport re-resolves all nodes.
     */
    private class ViewportChangedHandler implements ChangeListener {
        @Override
        public void stateChanged( ChangeEvent e ) {
            // resolve types
            iTypeUpdater.resolveAllNodesAsync();
        }
    }

    // PREFERENCES

    private class PreferenceHandler implements PL_IPreferenceListener {
        public void preferenceChanged( String aPrefId, Object aNewValue, Object aOldValue ) {
            // A null new value is ignored, so no dialog is touched.
            if (aNewValue == null) {
                return;
            }
            // Pushes the new precision to every open info dialog. The value is cast to Integer, so
            // any other type throws ClassCastException here.
            if ("DIST_PREC".equals(aPrefId)) {
                FI_TDialog[] lDialogArray = FI_TDialog.getInfoDialogs();
                for (FI_TDialog lDialog : lDialogArray) {
                    lDialog.setDistanceFractionDigits((Integer)aNewValue);
                }
            }
        }
    }

    // ACTIONS

    private class FileSelectorMoveAction extends AbstractAction {
        public void actionPerformed( ActionEvent e ) {
            Transferable lTransferable;
            try {
                // The system clipboard can be unavailable, and getContents then throws
                // IllegalStateException. The user only hears a beep and nothing is moved.
                lTransferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents( null );
            }
            catch(java.lang.IllegalStateException ise){
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            // Only a BG_TURL list flavor is handled. Any other clipboard content is ignored
            // without feedback.
            if ( ( lTransferable != null ) &&
                     ( lTransferable.isDataFlavorSupported( FS_TTransferHandler.BG_TURL_LIST_FLAVOR ) ) ) {
                try {
                    List lFileList  =
                        ( List ) lTransferable.getTransferData( FS_TTransferHandler.BG_TURL_LIST_FLAVOR );
                    // An empty list gives an empty array to MoveFiles. An element that is not a
                    // BG_TURL makes toArray throw ArrayStoreException, which the catch below
                    // prints.
                    BG_TURL lURLArr[]   =   new BG_TURL[lFileList.size()];
                    lFileList.toArray( lURLArr );
                    iFileSelector.MoveFiles( lURLArr );

                } catch( Exception lEx ) {
                    // Failures are only printed, and the user sees nothing.
                    lEx.printStackTrace();
                }
            }
        }
    }

    private class NavigateToFolderAction extends AbstractAction {
        public void actionPerformed( ActionEvent e ) {
            iFolderSelector.requestFocusInWindow();
        }
    }

    private class FileSelectorPopupMenu extends BG_TPopupMenu {
        public FileSelectorPopupMenu() {
            super();
            setAutoSelect( true );
        }
        /**
         * Runs before every show. Focus moves to the file list, then the menu is emptied and
         * rebuilt from the current selection, so items never carry over from the previous opening.
         */
        protected void preShow( Component aComponent, int aX, int aY ) {
            iFileSelector.requestFocusInWindow();
            removeAll();
            createPopupMenuForFileSelector( this, iFileSelector.getSelectedNodes() );
        }
    }

    ////////////
    // METHODS
    ////////////

    ////////////////
    // Construction
    ////////////////

    private void registerAction( String aID, Action aAction ) {
        // Stored both in the lookup map and in this panel's ActionMap. Registering an existing ID
        // replaces the earlier action in both.
        iActions.put( aID, aAction );
        this.getActionMap().put( aID, aAction );
    }

    private Action getAction( String aID ) {
        // Returns null for an ID that was never registered. Callers that call setEnabled directly
        // rely on createActions having registered that ID.
        if ( iActions.containsKey( aID ) )
            return( iActions.get( aID) );
        else
            return( null );
    }

    /**
     * Order matters. createActions() must run before anything that calls getAction (the toolbar
     * items and installKeyboardActions). iProxyProvider must already be set, since the host is
     * read first.
     */
    private void build( BG_TURL aStartURL, byte aRootMode, boolean aMultiple, boolean aShowToolBar ) {
        String lHost = iProxyProvider.GetHost();
        iRootMode   =   aRootMode;
        createActions();
        JLabel lSelectorLabel = new JLabel(Loc.translate("applications.label.FILES_AND_FOLDERS_ON"));
        if (BG_TSystem.MAC_OS_X) {
            lSelectorLabel.setForeground( new Color(0x5C5C5C) );
        } else if (BG_TTheme.WINDOWS_7) {
            // The UI color is copied into a plain Color. A UIResource foreground would be replaced
            // by the look and feel on the next UI update.
            lSelectorLabel.setForeground( new Color(UIManager.getColor("textInactiveText").getRGB()) );
        }
        iMouseHandler = new MouseHandler();
        iFocusHandler = new FocusHandler();
        iSearchField = new BG_TSearchField();
        iSearchField.setToolTipText(Loc.translate("applications.tooltip.pattern"));
        iScopeBar = createScopeBar( iSearchField );
        iPredicateDebouncer = new BG_TPredicateDebouncer();
        iPredicateDebouncer.addPropertyChangeListener( "predicate", iFilterChangeHandler );
        // One handler is shared by both selectors, so undo edits from either are forwarded through
        // this panel.
        ForwardUndoableEditHandler lUndoHandler =
		    new ForwardUndoableEditHandler();

        iFolderSelector =
            new FS_TFolderSelector( lHost,
									aStartURL,
									aRootMode );

        iFolderSelector.addFocusListener( iFocusHandler );
        iFolderSelector.addTreeSelectionListener( iTreeSelectionHandler );
        iFolderSelector.addUndoableEditListener( lUndoHandler );

        // Menu-shortcut+Alt+V triggers "move" while the tree has focus. The file list binds the
        // same key to its own move action below.
        iFolderSelector
                .getInputMap()
                .put( KeyStroke.getKeyStroke( KeyEvent.VK_V,
                                              Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK ),
                      "move" );
        iFolderSelector.getActionMap().put( "move", new FolderSelectorMoveAction() );

        iFileSelector   =
            new FS_TFileSelector( lHost,
			                      aStartURL );
        iFileSelector.addFocusListener( iFocusHandler );
        iFileSelector.addListener( iFileSelectionHandler );
        iFileSelector.addScrollPageListener( new FileScrollPageListener() );
        iFileSelector.addUndoableEditListener( lUndoHandler );
        iFileSelector
                .getInputMap()
                .put( KeyStroke.getKeyStroke( KeyEvent.VK_V,
                                              Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK ),
                      "move" );
        iFileSelector.getActionMap().put( "move", new FileSelectorMoveAction() );
        iPathBar = new FS_TPathBar();
        BG_TScrollPane lFileScrollPane = new BG_TScrollPane( iFileSelector );
        if (BG_TSystem.MAC_OS_X) {
            lFileScrollPane.setBorder( BorderFactory.createEmptyBorder() );
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            lFileScrollPane.setBorder( BorderFactory.createEmptyBorder() );
        }
        JTextArea lTextArea = new JTextArea( Loc.translate("fs.txt.openjob"));
        lTextArea.setEditable(false);
        lTextArea.setWrapStyleWord(true);
        lTextArea.setLineWrap(true);
        if (BG_TSystem.MAC_OS_X) {
            lTextArea.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
            lTextArea.setFont(lTextArea.getFont().deriveFont(Font.BOLD));
            lTextArea.setForeground(new Color(0x808080));
        }
        JScrollPane lTextPane = new JScrollPane( lTextArea );
        lTextPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
        lTextPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
        lTextPane.setBorder( BorderFactory.createEmptyBorder() );
        JPanel lBorderPanel = new JPanel( new BorderLayout() );
        lBorderPanel.setBackground(UIManager.getColor("ScrollPane.background"));
        lBorderPanel.add( lTextPane, BorderLayout.CENTER );

        // Card "f" shows the file list and card "t" shows the message text. Code that switches
        // cards must use these same names.
        iFileCardPanel = new JPanel( new CardLayout() );
        iFileCardPanel.add( lFileScrollPane, "f" );
        iFileCardPanel.add( lBorderPanel, "t" );

        // Must run after both selectors exist, since one handler instance is set on each.
        installTransferHandler();
        BG_TScrollPane lFolderScrollPane = new BG_TScrollPane( iFolderSelector );
        if (BG_TSystem.MAC_OS_X) {
            lFolderScrollPane.setBorder( BorderFactory.createEmptyBorder() );
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            lFolderScrollPane.setBorder( BG_TTheme.createZeroWidthDividerBorder(4) );
        }
        JPanel lFolderPanel = new JPanel();
        lFolderPanel.setLayout( new BorderLayout() );
        lFolderPanel.add( lFolderScrollPane, BorderLayout.CENTER );

        JPanel lFileSelectorPanel = new JPanel();
        lFileSelectorPanel.setLayout( new BorderLayout() );

        lFileSelectorPanel.add( iFileCardPanel, BorderLayout.CENTER );
        lFileSelectorPanel.add( iPathBar, BorderLayout.SOUTH );
        if (BG_TSystem.MAC_OS_X) {
            iPathBar.setBorder( new CompoundBorder(
                    new MatteBorder(1, 0, 0, 0, BG_TZeroWidthSplitPaneUI.DEFAULT_COLOR),
                    new EmptyBorder(3, 3, 3, 3)
            ) );
        } else {
            iFileCardPanel.setBorder( BG_TTheme.createTitleUnderlineBorder() );
        }

        iSplitPane = new BG_TSplitPane( JSplitPane.HORIZONTAL_SPLIT,
                                lFolderPanel,
                                lFileSelectorPanel );

        iSplitPane.setBorder( BorderFactory.createEmptyBorder() );

        iSplitPane.setContinuousLayout( true );
        iSplitPane.setPreserveDividerLocation( true );
        if (BG_TSystem.MAC_OS_X) {
            iSplitPane.setUI( new BG_TZeroWidthSplitPaneUI() );
        } else if (BG_TSystem.useWindows7LookAndFeel()) {
            iSplitPane.setUI( new BG_TZeroWidthSplitPaneUI() );
        }

        // initial divider position
        iSplitPane.setPreferredDividerLocation( 300 );

        this.setLayout( new BorderLayout() );
        if( aShowToolBar ) {
            JToolBar lToolBar = new JToolBar();
            // Toolbar items: null adds a separator, an Action adds a button, a Component is added
            // as is, and other types are ignored. The toolbar is attached only if something was
            // added.
            Object lItems[] = getToolbarItems();
            for( int i = 0; i < lItems.length; i++ ) {
                Object o = lItems[i];
                if( o == null )
                    lToolBar.addSeparator();
                else if( o instanceof Action )
                    lToolBar.add( (Action) o );
                else if( o instanceof Component )
                    lToolBar.add( (Component) o );
            }
            validate();
            if ( lToolBar.getComponentCount() != 0 ) {
                this.add( lToolBar, BorderLayout.NORTH );
            }
        }

        this.add( iSplitPane, BorderLayout.CENTER );
        // Only create one mouse handler
        if( iMouseHandler == null ) {
            iMouseHandler = new MouseHandler();
        }

        iFileSelector.addMouseListener( iMouseHandler );
        iFolderSelector.addMouseListener( iMouseHandler );
        iFileSelector.setComponentPopupMenu( new FileSelectorPopupMenu() );
        iFolderSelector.setComponentPopupMenu( new FolderSelectorPopupMenu() );
        this.setBorder( null );
        iPathBar.addLevelListener( new OpenContainerFolderHandler() );
        iFileTypeUpdatedHandler = new FileUpdatedHandler();
        // Created after the file selector and its page listener. Handlers above check it for null
        // for that reason.
        iTypeUpdater = new FS_TTypeUpdater( iFileSelector, lHost );
        iTypeUpdater.addUpdaterListener( iFileTypeUpdatedHandler );
        // Decided once at build time. A later change of the auto true typing setting does not add
        // or remove this listener.
        if (isAutoTrueTyping()) {
            lFileScrollPane.getViewport().addChangeListener( new ViewportChangedHandler() );
        }
        iFileSelector.getSelectionModel().addListSelectionListener( new ListSelectionHandler() );
        installEventBrokerHandler();

        // listen to preference changes
        iPreferenceHandler = new PreferenceHandler();
        // The preference model singleton holds this handler, and through it this panel, until the
        // listener is removed.
        PL_TPreferenceModel.getInstance().addPreferenceListener( iPreferenceHandler );

        // install keyboard actions
        installKeyboardActions();
    }

    private void installKeyboardActions() {
        // Bound in the ancestor-of-focused map, so these keys work while any child of the panel
        // has focus.
        InputMap lInputMap = this.getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
        ActionMap lActionMap = this.getActionMap();

        // register <refresh>
        lInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "refresh");
        if (BG_TSystem.WINDOWS) {
            lInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "refresh");
        }
        // If "refresh" was never registered, getAction returns null, and putting null removes the
        // binding instead of adding one.
        lActionMap.put("refresh", getAction("refresh"));

        if (BG_TSystem.MAC_OS_X) {
            lInputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "rename" );
        } else {
            lInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "rename");
        }
        lActionMap.put( "rename", getAction( "rename" ) );

        // <navigateToFolder>
        iFileSelector
                .getInputMap()
                .put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask () ),
                      "navigateToFolder" );
        iFileSelector.getActionMap().put( "navigateToFolder", new NavigateToFolderAction() );

        // <navigateToFiles>
        iFolderSelector.getInputMap().put(
				KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask () ),
						"navigateToFiles");
        iFolderSelector.getActionMap().put( "navigateToFiles", new NavigateToFilesAction() );

        // <openFile>
        iFileSelector.getInputMap().put(
				KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit ().getMenuShortcutKeyMask () ),
						"openFile");
        iFileSelector.getActionMap().put( "openFile", getAction( "open" ) );
    }

    /**
     * Installs a shared transfer handler on the file and folder selectors
     * to enable drag and drop.
     */
    private void installTransferHandler() {
        // One handler instance serves both selectors. DropMode.ON makes drops target the item
        // under the cursor rather than a position between items.
        FS_TTransferHandler lHandler = new FS_TTransferHandler();
        iFileSelector.setTransferHandler( lHandler );
        iFileSelector.setDropMode( DropMode.ON );
        iFileSelector.setDragEnabled( true );

        iFolderSelector.setTransferHandler( lHandler );
        iFolderSelector.setDropMode( DropMode.ON );
        iFolderSelector.setDragEnabled( true );
    }

    //////////
    // ACTIONS
    //////////

    private void reviewFolderActions() {

        // Enables or disables actions to match the folder tree selection.
        Vector<FS_TNode> lSelectedNodes = iFolderSelector.getSelectedNodes();

        // fetch one selected node for use in some predicates
        FS_TNode lFirstNode = ((lSelectedNodes.size() == 1) ? lSelectedNodes.get( 0 ) : null);
        // rootmode home?
        boolean isRootModeHome = ((lFirstNode != null) && (lFirstNode.getRootMode() == 3));
        // accessible?
        boolean lNodeIsAccessible = ((lFirstNode != null) && (lFirstNode.isAccessible()));
        // getproperty works?
        boolean lPropertyAPISupported = ((lFirstNode != null) && (lFirstNode.getInfo() != null));
        // folder?
        boolean lSelectionIsFolder = ((lFirstNode != null) && "folder".equalsIgnoreCase( lFirstNode.getType() ));
        // hot folder?
        boolean lSelectionIsHotFolder =
            ((lFirstNode != null) && "hotfolder".equalsIgnoreCase( lFirstNode.getType() ));
        // job folder?
        boolean lSelectionIsJobFolder =
            ((lFirstNode != null) && "jobfolder".equalsIgnoreCase( lFirstNode.getType() ));

        // job folder list?
        ArrayList<BG_TURL> lAppURLList     = new ArrayList<BG_TURL>();
        // Collects URLs only if every selected node is a job folder. Any other type clears the
        // list. Example: [jobfolder A, jobfolder B] gives [A, B], while [jobfolder A, folder C] or
        // an empty selection gives null.
        for( FS_TNode lFileNode : lSelectedNodes ) {
            if( !"jobfolder".equalsIgnoreCase( lFileNode.getType() ) ){
                lAppURLList.clear();
                break;
            }
            lAppURLList.add( lFileNode.getURL() );
        }
        if( lAppURLList.isEmpty() ) lAppURLList = null;
        // check for at least one node which is not accessible
        boolean lHasNotAccessibleNode = false;
        // Delete is refused if even one selected node is inaccessible or lacks info.
        for (FS_TNode lSelNode : lSelectedNodes) {
            if (!lSelNode.isAccessible()) {
                lHasNotAccessibleNode = true;
                break;
            }
        }
        // check for at least one node which has no info
        boolean lHasNodeWithoutPermissions = false;
        for (FS_TNode lSelNode : lSelectedNodes) {
            if (lSelNode.getInfo() == null) {
                lHasNodeWithoutPermissions = true;
                break;
            }
        }
        if ( iJobHandler != null ) {
            iJobHandler.UpdateJobMenu( lAppURLList );
        }

        // These IDs must be registered, since setEnabled is called without a null check.
        // "synchronizejob", "sharejob" and "explorer" below are optional and checked.
        getAction( "properties" ).setEnabled( !isRootModeHome && !lSelectedNodes.isEmpty() );
        getAction( "summary" ).setEnabled( !isRootModeHome && lSelectedNodes.size() > 1 );

        getAction( "resethotfolder" )
                .setEnabled( !isRootModeHome && (iHFHandler != null) && lSelectionIsHotFolder );

        getAction( "2hf" )
                .setEnabled( !isRootModeHome && (iHFHandler != null) && lSelectionIsFolder );

        getAction( "jwebspace" ).setEnabled( !isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder );
        getAction( "newfolder" ).setEnabled( !isRootModeHome && (lSelectedNodes.size() == 1) );
        getAction( "rename" ).setEnabled( !isRootModeHome && lNodeIsAccessible && lPropertyAPISupported &&
                !lSelectionIsJobFolder && !lSelectionIsHotFolder );
        getAction( "duplicate" ).setEnabled( !isRootModeHome && lNodeIsAccessible && lPropertyAPISupported &&
                !lSelectionIsJobFolder && !lSelectionIsHotFolder );
        // Opening and saving apply to files, so they stay off for a folder selection.
        getAction( "open" ).setEnabled( false );
        getAction( "saveToDownloadsFolder" ).setEnabled( false );
        getAction( "upload" ).setEnabled( !isRootModeHome && (lSelectedNodes.size() == 1) );
        getAction( "uploadfromftp" ).setEnabled( !isRootModeHome && (lSelectedNodes.size() == 1) );
        getAction( "exportjob" ).setEnabled( !isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder );
        getAction( "movejob" ).setEnabled( !isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder );
        getAction( "delete" ).setEnabled( !isRootModeHome && !lSelectedNodes.isEmpty() && !lHasNotAccessibleNode && !lHasNodeWithoutPermissions);
        iRemoveJobAction.setEnabled( !isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder );

        Action lSynchronizeAction = getAction( "synchronizejob" );
        if ( lSynchronizeAction != null ) {
            lSynchronizeAction.setEnabled(!isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder &&
                                                  BG_TPerm.FlexInfo( "aecloudenable" ));
        }

        Action lShareJobAction = getAction( "sharejob" );
        if ( lShareJobAction != null ) {
            lShareJobAction.setEnabled(!isRootModeHome && (iJobHandler != null) && lSelectionIsJobFolder &&
                                               BG_TPerm.FlexInfo( "aecloudenable" ));
        }

        Action lExplorerAction = getAction( "explorer" );
        if (lExplorerAction != null) {
            lExplorerAction.setEnabled(!isRootModeHome && lNodeIsAccessible && BGUtilities.isSiteLocalServerHost());
        }

        // Viewer actions are only changed when a viewer license exists. Without one they keep
        // their previous state.
        if( HasViewerLicense() ){
            getAction( "cleanview1F" ).setEnabled( false );
            getAction( "viewerframe" ).setEnabled( false );
            getAction( "compare" ).setEnabled( false );

            getAction( "useSelectionForCompare" ).setEnabled( false );
            getAction( "autoviewfiles" ).setEnabled( lSelectedNodes.size() == 1 );
            getAction( "cleanviewfiles" ).setEnabled( lSelectedNodes.size() == 1 );
        }

        iOpenWithMenu.setEnabled( false );
    }

}
