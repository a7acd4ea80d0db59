/*
 * Shows a tree of ICPro_TNode items as a headerless, single-selection tree table and lets the user
 * edit, insert, remove and re-ink them. The constructor ties an ICPro_TDataModel to a tree
 * renderer column, a curve-name combo column and, when a feature is on, a file-type icon column.
 * One selection wrapper keeps table rows and tree paths in step and pushes the chosen node and
 * curve to the parent document. Expansion state is stored in the nodes: the expansion listener
 * writes it to the model, and Refresh replays it and then reselects the model's selected node
 * later on the event thread. Two int fields, both -1 when idle, carry a column 1 or 2 edit across
 * a structure change: stopCellEditing records the row, editCellAt records the column instead of
 * editing, and Refresh's deferred task opens that editor once.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.treetable.BG_ITreeTableModel;
import com.ralletor.bg.core.server.ui.general.treetable.BG_TTreeTableModelAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ICPro_TTreeTable extends JTreeTable
{
    /**
     * Parent document window: used to place dialogs, as the owner of error messages, and as the
     * target of tool-panel and selected-curve updates.
     */
    private ICPro_TDocument iDocParent;
    /**
     * Application window: gives the feature check and the ink info for the ink dialogs. The
     * constructor dereferences it, so it must not be null.
     */
    private ICPro_TApplWindow iApplParent;
    /**
     * Row whose node value was last committed by the column 0 editor, or -1. Only stopCellEditing
     * sets it, and resetDgcRequestAfterNodeChange clears it.
     */
    private int iRow_NodeTreeBeingEdited;
    /**
     * Column (1 or 2) that was asked to edit on the row above while that row was pending, or -1.
     * Only editCellAt sets it.
     */
    private int iFileOrTypeNodeEditRequest_AfterStructureChange;
    
    /**
     * True only when both halves are set. For example, row 3 with column 2 gives true, and row 3
     * with -1 gives false. While it is true, the selection wrapper leaves the model's selected
     * node ID alone.
     */
    public boolean isDgcRequestAfterNodeTreeChange()
    {
        return ( ( getRowNodeTreeBeingEdited() > -1 ) && ( getColEditRequestAfterNodeChange() > -1 ) );
    }
    /**
     * Clears both halves together. editCellAt calls this before any normal edit starts, and
     * Refresh calls it before replaying a deferred edit, so the request fires at most once.
     */
    public void resetDgcRequestAfterNodeChange()
    {
        iRow_NodeTreeBeingEdited = -1;
        iFileOrTypeNodeEditRequest_AfterStructureChange = -1;
    }
    
    public int getRowNodeTreeBeingEdited()
    {
        return ( iRow_NodeTreeBeingEdited );
    }
    private void setRowNodeTreeBeingEdited( int iRow_NodeTreeBeingEdited )
    {
        this.iRow_NodeTreeBeingEdited = iRow_NodeTreeBeingEdited;
    }
    public int getColEditRequestAfterNodeChange()
    {
        return ( iFileOrTypeNodeEditRequest_AfterStructureChange );
    }
    
    
    private void setColEditRequestAfterNodeChange( int iFileOrTypeNodeEditRequest_AfterStructureChange )
    {
        this.iFileOrTypeNodeEditRequest_AfterStructureChange = iFileOrTypeNodeEditRequest_AfterStructureChange;
    }
    
    
    /**
     * Initializes this instance
     */
    public ICPro_TTreeTable( ICPro_TDataModel aModel, ICPro_TDocument aDocParent, ICPro_TApplWindow aApplParent )
    {
        // Both request fields start idle, so the first editCellAt is never diverted.
        super();
        iRow_NodeTreeBeingEdited = -1; // flag for the node that is being edited
        iFileOrTypeNodeEditRequest_AfterStructureChange = -1; // Used for ( after a structural change to ) edit the file of type combos when the key enter is pressed
        
        iDocParent = aDocParent;
        iApplParent = aApplParent;
        
        // Add the tree
        ICPro_TDataModel tmpModel = aModel;
        // The tree itself is the renderer of column 0. The adapter exposes the same model to the
        // table, so the table's rows and the tree's rows come from one model.
        tree = new JTreeTable.TreeTableCellRenderer( tmpModel );
        super.setModel( new BG_TTreeTableModelAdapter( tmpModel, tree ) );
        // A single wrapper acts as the tree's selection model and supplies the table's list
        // selection model, so selecting a row and selecting a path change the same state. Its
        // override reports every change to the document.
        ICPro_ListToTreeSelectionModelWrapper tmpSelectionWrapper = new ICPro_ListToTreeSelectionModelWrapper();
        tree.setSelectionModel( tmpSelectionWrapper );
        setSelectionModel( tmpSelectionWrapper.getListSelectionModel() );
        
        // No header for the tree table
        setTableHeader( null );
        
        // Let's make some table aesthetics
        setShowGrid( true );
        setGridColor( new Color( 230, 230, 230 ) );
        setIntercellSpacing( new Dimension( 0, 0 ) );
        // Both models allow a single selection only, which lets the wrapper read just the first
        // entry of getSelectionRows.
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        getTree().getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        setRowHeight( 21 );
        
        // Make the name collumn use the tree renderer
        TableColumn tmpCol = getColumnModel().getColumn( 0 );
        // Column 0 is edited by a per-row editor that picks its widget from the node's class.
        tmpCol.setCellEditor( new ICProTreeCellEditor() );
        tmpCol.setCellRenderer( tree );
        
        //
        // Make the dgc combo
        //
        
        // Make sure there is something to show in the combo
        getTreeModel().UpdateCurveNamesLists();
        
        // With JTable's client property set to false, the table does not end an edit when focus
        // leaves it, so opening a combo popup or a dialog neither commits nor cancels the cell.
        this.putClientProperty( "terminateEditOnFocusLost", false );
        tmpCol = getColumnModel().getColumn( 1 );
        // The combo starts empty; updatePopupList fills it each time an edit begins.
        JComboBox tmpDgcCombo = new JComboBox<>();
        tmpDgcCombo.setEditable( false );
        // add a renderer/editor that is full width
        tmpDgcCombo.setRenderer( new MarginizedListCellRenderer() );
        tmpCol.setCellEditor( new ComboBoxCellEditor( tmpDgcCombo )
        {
            @Override
            protected void updatePopupList( Object aPopupListElementToFavor )
            {
                // Picks the items by the file type of the cell's current value. "Curve Set" gives
                // the sync names and "DGC" the dgc names; any other type makes no setPopupList
                // call. A value that is not an ICPro_TDgcName falls back to a name built from
                // sNoneDgcName, and the file type of that name decides instead.
                ICPro_TDgcName tmpSelectedDgcName = new ICPro_TDgcName( ICPro_TApplWindow.sNoneDgcName, true );
                if( aPopupListElementToFavor instanceof ICPro_TDgcName )
                {
                    tmpSelectedDgcName = (ICPro_TDgcName)aPopupListElementToFavor;
                }
                
                String tmpFileType = tmpSelectedDgcName.getFileType();
                if( tmpFileType.equals( "Curve Set" ) )
                {
                    setPopupList( getTreeModel().getListOfPrSyncNames() );
                }
                else if( tmpFileType.equals( "DGC" ) )
                {
                    setPopupList( getTreeModel().getListOfDgcNames() );
                }
            }
        } );
        // Paints names that are not valid in red.
        tmpCol.setCellRenderer( new DgcTableCellRenderer() );

        //
        // Make the filetype combo (only if the BG PressSync feature is available)
        //
        if ( iApplParent.GetFeaturesManager().getFeature( "PressSync" ) )
        {
            // Column 2 gets its combo and icon renderer only when the feature is on; otherwise it
            // keeps the table's defaults.
            tmpCol = getColumnModel().getColumn( 2 );
            // The key text is both the combo item and the icon lookup key that the list renderer
            // and the table renderer share. Because this is a HashMap, the combo shows the keys in
            // the map's iteration order, not in the order they were added.
            HashMap<String, Icon> tmpList = new HashMap<>();
            tmpList.put( "DGC", new BG_TImageIcon( "type_dgc_20x17.png" ) );
            tmpList.put( "Curve Set", new BG_TImageIcon( "type_prsync_20x17.png" ) );
            JComboBox tmpFileTypeCombo = new JComboBox( tmpList.keySet().toArray() );
            tmpFileTypeCombo.setEditable( false );
            tmpFileTypeCombo.setRenderer( new CurveTypeListCellRenderer( tmpList ) );
            tmpCol.setCellEditor( new ComboBoxCellEditor( tmpFileTypeCombo ) );
            tmpCol.setCellRenderer( new CurveTypeTableCellRenderer( tmpList ) );
            // Caps the width so the icon-only column stays narrow.
            tmpCol.setMaxWidth( 32 );
        }
        
        // Add a KeyListener to remove the node
        addKeyListener( new RemoveNodeListener() );

        // Rows are drawn by IconCellRenderer. Editing goes through the table's column 0 editor, so
        // the tree itself is not editable.
        tree.setCellRenderer( new IconCellRenderer() );
        tree.setEditable( false );
        // Every expand and collapse is written into the model, which is what
        // RestoreExpandedStateOfTree later reads back.
        tree.addTreeExpansionListener( new ICProTreeExpansionListener() );
        // A double click on column 0 already opens the node editor (isCellEditable) or the ink
        // dialog (InkListener), so toggling expansion by clicks needs three.
        tree.setToggleClickCount( 3 );
        
        // Handles a double click on an ink node to change its ink.
        addMouseListener( new InkListener() );
        
        // Applies the stored expansion state and selection once the table is fully built.
        Refresh();
    }

    /**
     * Replays the expansion state at once. If the model holds a non-empty selected node ID that
     * still matches a node, it defers selection, scrolling, focus and any pending column edit
     * through invokeLater, so they run after the current event and the model change it caused have
     * been processed.
     */
    public void Refresh()
    {
        // Make sure all sub nodes are expanded/collapsed appropriately
        RestoreExpandedStateOfTree();

        
        // Select the node that had the focus
        String tmpSelectedID = null;
        tmpSelectedID = getTreeModel().getSelectedNodeID();
        if (( tmpSelectedID != null ) && ( ! tmpSelectedID.equals( "" ) ) )
        {
            final DefaultMutableTreeNode tmpNode = searchNode( getTreeModel().getSelectedNodeID() );
            if( tmpNode != null )
            {
                // Make sure we edit after the change has been done
                SwingUtilities.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //
                        // Select the node
                        //
                        int tmpRow = tree.getRowForPath( new TreePath( getTreeModel().getPathToRoot( tmpNode ) ) );
                        Rectangle r = getCellRect( tmpRow, 0, true);
                        scrollRectToVisible( r );
                        // Selecting goes through the wrapper, which updates the tools panel and
                        // the curve display.
                        setSelectedNode( tmpNode );
                        
                        // Just in case a previous action stoled the focus
                        ICPro_TTreeTable.this.requestFocusInWindow();
                         
                        //
                        // Is it waiting to edit the Type or FileName combo?
                        // ( similar check could be done for the node even though it is not implemented as a combo box... )
                        //
                        if( isDgcRequestAfterNodeTreeChange() == true )
                        {
                            // The column is copied before the reset, and the reset comes before
                            // editCellAt. Without that order, editCellAt would see the pending row
                            // and store the column again instead of editing. The editor opens on
                            // the selected node's current row.
                            int tmpColEditRequestAfterNodeChange = getColEditRequestAfterNodeChange();
                            resetDgcRequestAfterNodeChange();
                            ICPro_TTreeTable.this.editCellAt( tmpRow, tmpColEditRequestAfterNodeChange );
                            ICPro_TTreeTable.this.getEditorComponent().requestFocusInWindow();
                        }
                    }
                });
            }
        }
    }

    public void Update()
    {
        // Delegates to the model.
        getTreeModel().Update();
    }
    
    public void UpdateDgcCombo()
    {
        // Reloads the name lists that the column 1 combo offers.
        getTreeModel().UpdateCurveNamesLists();
    }
    
    /**
     * Restores every descendant first and expands the root last, so the root is always open
     * whatever flag it holds.
     */
    void RestoreExpandedStateOfTree()
    {
        ICPro_TDataModel tmpModel = (ICPro_TDataModel)getTree().getModel();
        DefaultMutableTreeNode tmpRootNode = (DefaultMutableTreeNode)tmpModel.getRoot();
        RestoreExpandedStateOfChildren( tmpRootNode, tmpModel );
        getTree().expandPath( new TreePath( tmpModel.getPathToRoot( tmpRootNode ) ) );
    }

    /**
     * Post-order walk. Each child's subtree is restored before the child itself. JTree's
     * expandPath also opens the ancestors of a path, so a child whose flag is false gets collapsed
     * after its descendants and keeps its stored state. Every child's user object must be an
     * ICPro_TNode.
     */
    void RestoreExpandedStateOfChildren( DefaultMutableTreeNode aNode, ICPro_TDataModel aModel )
    {
        int tmpNbChildren = aModel.getChildCount( aNode );
        for( int i = 0; i < tmpNbChildren; i++ )
        {
            DefaultMutableTreeNode tmpChildNode = (DefaultMutableTreeNode)aModel.getChild( aNode, i );
            ICPro_TNode tmpICProNode = (ICPro_TNode)tmpChildNode.getUserObject();
            boolean tmpIsExpanded = tmpICProNode.isExpanded();
            RestoreExpandedStateOfChildren( tmpChildNode, aModel );
            if( tmpIsExpanded )
            {
                getTree().expandPath( new TreePath( aModel.getPathToRoot( tmpChildNode ) ) );
            }
            else
            {
                getTree().collapsePath( new TreePath( aModel.getPathToRoot( tmpChildNode ) ) );
            }
        }
    }
    
    /**
     * Searches node in tree using given nodeID.
     * @param aNodeID ID that unique for specific node.
     * @return DefaultMutableTreeNode found or null otherwise.
     */
    private DefaultMutableTreeNode searchNode( String aNodeID )
    {
        DefaultMutableTreeNode tmpRet = null;
        DefaultMutableTreeNode tmpRootNode = (DefaultMutableTreeNode)((ICPro_TDataModel) 
                                             getTree().getModel()).getRoot();
        // Breadth-first search, so when IDs repeat, the match nearest the root wins. Returns null
        // when no node carries the ID.
        Enumeration<?> tmpEnum = tmpRootNode.breadthFirstEnumeration();
        while( tmpEnum.hasMoreElements() )
        {
            DefaultMutableTreeNode tmpNode = (DefaultMutableTreeNode)tmpEnum.nextElement();
            if( ((ICPro_TNode)tmpNode.getUserObject()).getNodeID().equals( aNodeID ) )
            {
                tmpRet = tmpNode;
                break;
            }
        }
        return tmpRet;
    }
    
    private ICPro_TDataModel getTreeModel()
    {
        // The table's model is the tree's model, cast to the concrete type.
        return (ICPro_TDataModel) getTree().getModel();
    }
    
    /**
     * Passes the row to the tree as a tree row, without the hidden-root shift that
     * getMutableNodeForRow applies.
     */
    public void setSelectedRow(int aRow)
    {
        getTree().getSelectionModel().setSelectionPath(getTree().getPathForRow(aRow));
    }

    public void setSelectedNode(DefaultMutableTreeNode aNode)
    {
        TreeNode[] tmpPath = getTreeModel().getPathToRoot(aNode);
        TreePath tmpTreePath = new TreePath(tmpPath);
        getTree().getSelectionModel().setSelectionPath(tmpTreePath);
    }

    private DefaultMutableTreeNode getSelectedMutableNode()
    {
        return getMutableNodeForRow(getSelectedRow());
    }

    /**
     * Turns a table row into a tree row by subtracting 1 when the root is hidden. For example,
     * table row 4 becomes tree row 3 when the root is hidden and stays 4 when it is shown. A row
     * of -1 gives null.
     */
    private DefaultMutableTreeNode getMutableNodeForRow( int aSelectedRow )
    {
        if( aSelectedRow > -1 )
        {
            JTree tmpTree = getTree();
            int tmpRow = tmpTree.isRootVisible() ? aSelectedRow : aSelectedRow - 1;
            TreePath tmpPath = tmpTree.getPathForRow( tmpRow );
            return ( DefaultMutableTreeNode )tmpPath.getLastPathComponent();
        }
        return null;
    }

    private ICPro_TNode getICProNode( DefaultMutableTreeNode aMutableNode )
    {
        // Null-tolerant, so callers can pass the result of a lookup for row -1.
        if (aMutableNode != null)
        {
            return (ICPro_TNode) aMutableNode.getUserObject();
        }
        return null;
    }

    public ICPro_TNode getSelectedICProNode()
    {
        return getICProNode( getSelectedMutableNode() );
    }

    private ICPro_TNode getICProNodeForRow(int aSelectedRow)
    {
        return getICProNode(getMutableNodeForRow(aSelectedRow));
    }

    /**
     * Commits any open edit first and does nothing if the value is refused. For 'I', a modal ink
     * dialog opens 40 px right and 90 px below the document's top-left corner, and a node is made
     * only when the user answers YES, using that ink's book and name. Every other type is inserted
     * with empty ink names.
     */
    void InsertNode( char aType )
    {
        if( stopEditing() == false )
        {
            return;
        }
        
        // Ink node: let the user choose the ink first
        if( aType == 'I' )
        {
            // Position the dialog relative to the dgc editor window
            Point tmpLocation = ( iDocParent ).getLocation();
            Point tmpPos = new Point( (int)tmpLocation.getX() + 40, (int)tmpLocation.getY() + 90 );
            
            // Make the Ink selection dialog (the iApplParent cant be null: the ICPro application must have a parent)
            ICPro_TInksDialog tmpInksDialog = new ICPro_TInksDialog( iApplParent, iApplParent.GetInkInfoInterface(), true );
            tmpInksDialog.setModal( true );
            tmpInksDialog.setLocation( tmpPos );
            tmpInksDialog.setVisible( true );
            
            if( tmpInksDialog.getOption() == BG_TOptionPane.Option.YES )
            {
                Cms_TInk tmpSelectedInk = tmpInksDialog.getInk();
                // This overload calls stopEditing again; no edit is open by then, so it returns
                // true.
                InsertNode( aType, tmpSelectedInk.getBGInkBookName(), tmpSelectedInk.getBGInkName() );
            }
            return;
        }
        
        // Make a node that is not a ink
        InsertNode( aType, "", "" );
    }
    
    /**
     * The selected node becomes the parent of the new node; with no selection nothing is inserted.
     * Only type 'D' opens an editor on the new node afterwards.
     */
    void InsertNode( char aType, String aInkBookNickName, String aInkName )
    {
        if( stopEditing() == false )
        {
            return;
        }
        DefaultMutableTreeNode tmpParent = getSelectedMutableNode() ;
        if( tmpParent != null )
        {
            ICPro_TDataModel tmpModel = getTreeModel();
            String tmpNewNodeID = tmpModel.insertNode( tmpParent, aType, aInkBookNickName, aInkName );
            // A null ID means the model did not insert a node.
            if( ( tmpNewNodeID != null )  && ( aType == 'D' ) )
            {
                // Only in this case we want to edit the cell
                DefaultMutableTreeNode tmpNode = searchNode( tmpNewNodeID );
                int tmpRow = tree.getRowForPath( new TreePath( tmpModel.getPathToRoot( tmpNode ) ) );
                
                // Make sure that the cell is visible
                Rectangle r = getCellRect( tmpRow, 0, true);
                scrollRectToVisible( r );
                
                // edit it
                editCellAt( tmpRow, 0 );
                getEditorComponent().requestFocusInWindow();
            }
        }
    }
    
    void InsertCMYKNodes()
    {
        if( stopEditing() == false )
        {
            return;
        }
        // Inserts the model's CMYK nodes under the selected node; with no selection nothing
        // happens.
        DefaultMutableTreeNode tmpParent = getSelectedMutableNode() ;
        if( tmpParent != null )
        {
            ICPro_TDataModel tmpModel = (ICPro_TDataModel)tree.getModel();
            tmpModel.insertCMYKNodes( tmpParent );
        }
    }
    
    void RemoveSelectedNode()
    {
        int tmpSelectedRow = getSelectedRow();
        if( tmpSelectedRow != -1 )
        {
            // Drops the editor without committing, so an open edit is not written into the node
            // about to be removed. The selected node itself is the one removed.
            removeEditor();
        }
        DefaultMutableTreeNode tmpParent = getSelectedMutableNode() ;
        if( tmpParent != null )
        {
            getTreeModel().removeNode( tmpParent );
        }
    }
    
    /**
     * Returns true when no cell is being edited. Otherwise it returns the editor's result, which
     * is false when the value is refused, so callers abort instead of changing the tree under a
     * rejected edit.
     */
    boolean stopEditing()
    {
        final int tmpEditingRow = realEditingRow();
        if( ( tmpEditingRow > -1 ) && ( getEditingColumn() > -1 ) )
        {
            return getCellEditor().stopCellEditing();
        }
        return ( true );
    }
    
    /**
     * Editing is not allowed while a node type and/or the curves are being edited
     */
    @Override
    public boolean editCellAt( int aRow, int aColumn, EventObject aE )
    {
        // Is a node of type dgc name waiting for the combo box to be editable?
        int tmpRowNode_TypeOrNull = getRowNodeTreeBeingEdited();
        // A row whose value was just committed and that now asks for column 1 or 2 is not edited
        // yet. For example, if row 5 is pending and (5, 2) is requested, column 2 is stored and
        // false is returned; Refresh's deferred task later opens it on the node's new row.
        if( ( tmpRowNode_TypeOrNull > -1 ) && ( tmpRowNode_TypeOrNull == aRow ) && ( ( aColumn == 1 ) || ( aColumn == 2 ) ) )
        {
            // FileName or FileType requested to be edited after a node type change has been done and a reorganization is to take place
            setColEditRequestAfterNodeChange( aColumn );
            return( false );
        }
                
        // Allow to edit the filename and filetype only if this is 
        // - a node or 
        // - it is a file or type node that is selected to be edited
        if( ( getSelectedRow() == aRow ) || ( ( aColumn != 1 ) && ( aColumn != 2 ) ) )
        {
            resetDgcRequestAfterNodeChange();
            return( super.editCellAt( aRow, aColumn, aE ) );
        }
        return( false );
    }

    /**
     * Editor for column 0. It is built on a plain text field, but each edit swaps in a widget
     * chosen by node class: a dot-shape combo for dot nodes, and numeric fields for lpi and angle
     * nodes. Each widget is created on first use and reused, so its min and max come from the
     * first node of that kind to be edited.
     */
    public class ICProTreeCellEditor extends DefaultCellEditor implements ActionListener
    {
        private TreeTableNumericEdit iAngleEdit = null;
        private TreeTableNumericEdit iLpiEdit = null;
        private TreeTableDotCombo iDotCombo = null;

        public ICProTreeCellEditor()
        {
            super( new TreeTableTextField() );
        }

        /**
         * Every widget reports actions to this method, so picking a combo item or pressing Enter
         * in a field commits at once.
         */
        public void actionPerformed( ActionEvent aActionEvent )
        {
            // Do not wait to press the <enter> key to notify the node value changes
            stopCellEditing();
        }

        @Override
        public Component getTableCellEditorComponent( JTable aTable, Object aValue, boolean aIsSelected, int aRow, int aColumn )
        {
            // Rows without a node get no editor.
            ICPro_TNode tmpNode = getICProNodeForRow( aRow );

            if( tmpNode != null )
            {
                if( tmpNode instanceof ICPro_TDotNode )
                {
                    String tmpStrValue = (String)ICPro_TTreeTable.this.getModel().getValueAt( aRow, aColumn );
                    // The placeholder "undefined" is shown as an empty choice.
                    if( tmpStrValue.equalsIgnoreCase( "undefined" ) )
                    {
                        tmpStrValue = "";
                    }
                    if( iDotCombo == null )
                    {
                        iDotCombo = new TreeTableDotCombo();
                        iDotCombo.setSelectedItem( tmpStrValue );
                        iDotCombo.addActionListener( this );
                    }
                    else
                    {
                        iDotCombo.setSelectedItem( tmpStrValue );
                    }
                    // DefaultCellEditor's getComponent returns this field, so replacing it makes
                    // the chosen widget the one the table shows.
                    editorComponent = iDotCombo;
                }
                else if( tmpNode instanceof ICPro_TLpiNode )
                {
                    if( iLpiEdit == null )
                    {
                        iLpiEdit = new TreeTableNumericEdit();
                        iLpiEdit.setMargin( new Insets( 0, 2, 0, 0 ) );
                        iLpiEdit.setMin( ( (ICPro_TLpiNode)tmpNode ).getMin() );
                        iLpiEdit.setMax( ( (ICPro_TLpiNode)tmpNode ).getMax() );
                        iLpiEdit.setValue( ICPro_TTreeTable.this.getModel().getValueAt( aRow, aColumn ) );
                        iLpiEdit.addActionListener( this );
                    }
                    else
                    {
                        iLpiEdit.setValue( ICPro_TTreeTable.this.getModel().getValueAt( aRow, aColumn ) );
                    }
                    editorComponent = iLpiEdit;
                }
                else if( tmpNode instanceof ICPro_TAngleNode )
                {
                    if( iAngleEdit == null )
                    {
                        iAngleEdit = new TreeTableNumericEdit();
                        iAngleEdit.setMargin( new Insets( 0, 2, 0, 0 ) );
                        iAngleEdit.setMin( ( (ICPro_TAngleNode)tmpNode ).getMin() );
                        iAngleEdit.setMax( ( (ICPro_TAngleNode)tmpNode ).getMax() );
                        iAngleEdit.setValue( ICPro_TTreeTable.this.getModel().getValueAt( aRow, aColumn ) );
                        iAngleEdit.addActionListener( this );
                    }
                    else
                    {
                        iAngleEdit.setValue( ICPro_TTreeTable.this.getModel().getValueAt( aRow, aColumn ) );
                    }
                    editorComponent = iAngleEdit;
                }
                else
                {
                    /* must not happen */
                    return null;
                }

                // Offset of the editor's left edge: the row's indent, plus the icon gap and icon
                // width when IconCellRenderer draws an icon. For example, row x 36, gap 4 and icon
                // 20 give 60, so the editor starts right of the icon.
                JTree tmpTree =  getTree();
                // Applies the same hidden-root shift as getMutableNodeForRow.
                int tmpRow = tmpTree.isRootVisible() ? aRow : aRow - 1;
                Rectangle rect = tmpTree.getRowBounds( tmpRow );
                int tmpOffset = rect.x;
                TreeCellRenderer tcr = tmpTree.getCellRenderer();
                if( tcr instanceof IconCellRenderer )
                {
                    Icon icon = tmpNode.getIcon();
                    if( icon != null )
                    {
                        tmpOffset += ( (IconCellRenderer)tcr ).getIconTextGap() + icon.getIconWidth();
                    }
                }
                ( (ITreeTableEditor)getComponent() ).setOffset( tmpOffset );

                return getComponent();
            }
            return null;
        }

        /**
         * Plain or left-button mouse events are also forwarded to the tree so it can handle its
         * own clicks. Only a double click or more starts an edit. A null event, as sent by a
         * programmatic editCellAt, is always allowed, and keys and other events are refused.
         */
        @Override
        public boolean isCellEditable( EventObject anEvent )
        {
            if( anEvent instanceof MouseEvent )
            {
                MouseEvent ev = (MouseEvent)anEvent;
                // only plain or left button mouse events are dispatched to the tree
                if( ev.getModifiers() == 0 || ev.getModifiers() == InputEvent.BUTTON1_MASK )
                {
                    // find the column that contains the tree
                    for( int i = getColumnCount() - 1; i >= 0; i-- )
                    {
                        if( getColumnClass( i ) == BG_ITreeTableModel.class )
                        {
                            // Shifts x by the tree column's left edge so the tree gets its own
                            // coordinates. y is kept because tree rows line up with table rows.
                            MouseEvent newME = new MouseEvent( tree, ev.getID(), ev.getWhen(), ev.getModifiers(),
                                                               ev.getX() - getCellRect( 0, i, true ).x, ev.getY(),
                                                               ev.getClickCount(), ev.isPopupTrigger() );
                            tree.dispatchEvent( newME );
                            break;
                        }
                    }
                }
                if( ev.getClickCount() >= 2 )
                {
                    return ( true );
                }
                return ( false );
            }
            else if( anEvent == null )
            {
                return ( true );
            }
            return ( false );
        }

        @Override
        public Object getCellEditorValue()
        {
            // Numeric widgets give their parsed value and the combo gives its editor's item. Any
            // other component yields null.
            Object tmpValue = null;
            if( editorComponent instanceof TreeTableNumericEdit )
            {
                TreeTableNumericEdit tmpTextField = (TreeTableNumericEdit)editorComponent;
                String tmpStr = tmpTextField.getText();
                tmpValue = tmpTextField.getValue();
            }
            else if( editorComponent instanceof TreeTableDotCombo )
            {
                TreeTableDotCombo tmpTextCombo = (TreeTableDotCombo)editorComponent;
                tmpValue = tmpTextCombo.getEditor().getItem();
            }

            return tmpValue;
        }

        @Override
        public boolean stopCellEditing()
        {
            // This method is called when the cell editing is stopped. 
            // The value is only validated if a node can be got from the row being edited
            int tmpRowInEdit = realEditingRow();
            // Validates only when the editing row maps to a node; otherwise it just ends the edit.
            ICPro_TNode tmpNode = getICProNodeForRow( tmpRowInEdit );
            if( tmpNode != null )
            {
                // Test that the new value have been correctly set to the node
                Object tmpValue = getCellEditorValue();
                if( tmpValue instanceof String )
                {
                    String tmpStr = (String)tmpValue;
                    // An empty or "undefined" string is refused with an error message and editing
                    // continues. Returning false keeps the editor open under JTable's contract.
                    if( ( tmpStr.equals( "" ) == true ) || ( tmpStr.equalsIgnoreCase( "undefined" ) == true ) )
                    {
                        Msg.error( iDocParent, "dgceditor.icpro.ERR_NOVALIDDOTNAME", new Object[0] );
                        return( false );
                    }
                }
                // The model checks and applies the value. If it refuses, focus goes back to the
                // widget and the edit stays open.
                if( getTreeModel().TestAndChangeNodeValue( tmpValue, tmpNode ) == false )
                {
                    // may happen if the format is not correct
                    final Component component = getComponent();
                    component.requestFocus();
                    return( false );
                }
                // On success the row is marked as pending, so a column 1 or 2 request on it before
                // the next Refresh is deferred by editCellAt.
                setRowNodeTreeBeingEdited( realEditingRow() );
            }
            return super.stopCellEditing();
        }
    }

    /**
     * Text field that never starts left of its offset. setBounds keeps the right edge and moves
     * the left edge. For example, x 0, width 200 and offset 60 give x 60 and width 140. An offset
     * at or below x leaves the bounds unchanged.
     */
    static class TreeTableTextField extends JTextField implements ITreeTableEditor
    {
        private int offset;

        public void setOffset( int anOffset )
        {
            offset = anOffset;
        }

        public void setBounds( int x, int y, int w, int h )
        {
            int newX = Math.max( x, offset );
            super.setBounds( newX, y, w - ( newX - x ), h );
        }
    }

    /**
     * Numeric editor using the default locale's number format, cast to DecimalFormat. It applies
     * the same left-edge clamping.
     */
    @SuppressWarnings("serial")
    static class TreeTableNumericEdit extends BG_TNumericTextField implements ITreeTableEditor
    {
        public int iOffset;

        public TreeTableNumericEdit()
        {
            super( (DecimalFormat)NumberFormat.getInstance() );
        }

        public void setOffset( int anOffset )
        {
            iOffset = anOffset;
        }

        public void setBounds( int x, int y, int w, int h )
        {
            int newX = Math.max( x, iOffset );
            super.setBounds( newX, y, w - ( newX - x ), h );
        }
    }

    /**
     * Dot-shape combo with the same left-edge clamping, so it sits right of the node's icon.
     */
    @SuppressWarnings("serial")
    static class TreeTableDotCombo extends ICPro_TDotshapeCombo implements ITreeTableEditor
    {
        public int iOffset;

        public TreeTableDotCombo()
        {
        }

        public void setOffset( int anOffset )
        {
            iOffset = anOffset;
        }

        public void setBounds( int x, int y, int w, int h )
        {
            int newX = Math.max( x, iOffset );
            super.setBounds( newX, y, w - ( newX - x ), h );
        }
    }

    /**
     * Lets the column 0 editor pass the icon offset to whichever widget is active.
     */
    static interface ITreeTableEditor
    {
        public void setOffset( int newOffset );
    }
    
    /**
     * One label is reused for every tree row. Its colours are read from look-and-feel keys once,
     * at construction. It is not opaque, so the label does not fill itself; paintComponent fills
     * only behind the text.
     */
    class IconCellRenderer extends JLabel implements TreeCellRenderer 
    {
        protected Color iTextSelectionColor;
        protected Color iTextNonSelectionColor;
        protected Color iBkSelectionColor;
        protected Color iBkNonSelectionColor;
        protected Color iBorderSelectionColor;

        protected boolean iSelected;

        public IconCellRenderer() 
        {
            iTextSelectionColor = UIManager.getColor("Tree.selectionForeground" );
            iTextNonSelectionColor = UIManager.getColor("Tree.textForeground" );
            iBkSelectionColor = UIManager.getColor("Tree.selectionBackground" );
            iBkNonSelectionColor = UIManager.getColor("Tree.textBackground" );
            iBorderSelectionColor = UIManager.getColor("Tree.selectionBorderColor" );
            setOpaque(false);
        }

        /**
         * 
         * @param aTree JTree
         * @param aValue Object
         * @param aSelected boolean
         * @param aExpanded boolean
         * @param aLeaf boolean
         * @param aRow int
         * @param aHasFocus boolean
         * @return Component
         */
        public Component getTreeCellRendererComponent(JTree aTree, Object aValue, boolean aSelected,
                                                      boolean aExpanded, boolean aLeaf, int aRow, boolean aHasFocus) 
        {
            // Every node's user object must be an ICPro_TNode; its toString gives the label text.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)aValue;
            ICPro_TNode userObject = (ICPro_TNode)node.getUserObject();
            
            // Trailing spaces widen the label text
            String tmpTreeTableSpacing = "                                                                                                                                                                                                                                                        ";
            // The padding makes the text area, and the background filled behind it, wider than the
            // name alone.
            setText(" " + userObject.toString() + tmpTreeTableSpacing );
            setIcon(userObject.getIcon());
            setFont(aTree.getFont());
            setForeground(aSelected ? iTextSelectionColor : iTextNonSelectionColor );
            setBackground(aSelected ? iBkSelectionColor : iBkNonSelectionColor );
            iSelected = aSelected;
            
            // On the root item: draw some margin
            if( node.isRoot() )
            {
                setBorder( new EmptyBorder( 1, 2, 1, 1 ) );
            }
            else
            {
                setBorder( null );
            }
            return this;
        }
        
        /**
         * Fills the background behind the text (not behind the icon) before
         * letting the label paint itself.
         * @param aGraphics Graphics
         */
        @Override
        public void paintComponent( Graphics aGraphics )
        {
            Color bColor = getBackground();
            Icon icon = getIcon();
            aGraphics.setColor( bColor );
            // The fill starts after the icon. For example, a 20 px icon with a 4 px gap fills from
            // x 24 to width-1. The label then paints the icon and text over it without filling,
            // because it is not opaque.
            int offset = 0;
            if( icon != null && getText() != null ) 
            {
              offset = ( icon.getIconWidth() + getIconTextGap() );
            }
             aGraphics.fillRect( offset, 0, getWidth() - 1 - offset, getHeight() - 1);
            
             super.paintComponent( aGraphics );
        }
    }

    class ICPro_ListToTreeSelectionModelWrapper extends ListToTreeSelectionModelWrapper 
    {
        /**
         * Constructor for the wrapper
         */
        ICPro_ListToTreeSelectionModelWrapper() 
        {
            super();
        }
        
        /**
         * Keeps the document's selected node, tools panel and curve display in sync with the selection
         */
        @Override
        protected void updateSelectedPathsFromSelectedRows() 
        {
            // The base class runs first so that getSelectionPath reflects the newly selected row.
            super.updateSelectedPathsFromSelectedRows();
            TreePath tmpSelectedPath = getSelectionPath();
            if( tmpSelectedPath != null )
            {
                Object tmpLastPathComponent = tmpSelectedPath.getLastPathComponent();
                if ( tmpLastPathComponent instanceof DefaultMutableTreeNode )
                {
                    DefaultMutableTreeNode tmpNode = ( (DefaultMutableTreeNode)tmpLastPathComponent );
                    ICPro_TNode tmpICProNode = (ICPro_TNode)tmpNode.getUserObject();
                    
                    // While a deferred column edit is pending, the model keeps its selected ID, so
                    // Refresh reselects the node that asked for the edit.
                    if( isDgcRequestAfterNodeTreeChange() == false )
                    {
                        // We do not change the selected node if we have to set an edit at the next call back
                        getTreeModel().setSelectedNodeID( tmpICProNode.getNodeID() );
                    }

                    // Make sure the tools panels are enbled/disabled depending on the node type
                    iDocParent.UpdateToolsPanelForSelectedNode( tmpICProNode );

                    // Refresh the curve display depending on the file name and the dot number
                    int[] tmpSelectedRow = getSelectionRows();
                    // Reads column 1 of the only selected row. A null or empty name, or the
                    // sNoneDgcName placeholder, becomes null, so the document shows no curve.
                    if( ( tmpSelectedRow != null ) && ( tmpSelectedRow[ 0 ] >= 0 ) )
                    {
                        ICPro_TDgcName tmpDgcName = (ICPro_TDgcName)getValueAt( tmpSelectedRow[ 0 ], 1 );
                        String tmpSelectedCurveName = null;
                        if( tmpDgcName != null )
                        {
                            tmpSelectedCurveName = tmpDgcName.getDgcName();
                            if( ( tmpSelectedCurveName == null ) || 
                                ( tmpSelectedCurveName.equals( "" ) ) || 
                                ( tmpSelectedCurveName.equals( ICPro_TApplWindow.sNoneDgcName ) ) )
                            {
                                tmpSelectedCurveName = null;
                            }
                        }
                        
                        iDocParent.setSelectedCurve( tmpSelectedCurveName );
                    }
                }
            }
            else
            {
                // The tool panel must be disabled in this case
                iDocParent.UpdateToolsPanelForSelectedNode( null );
                iDocParent.setSelectedCurve( null );
            }
        }
    }
    
    /**
     * This renderer indicate in red when the item is not a valid dgc
     */
    public class DgcTableCellRenderer extends MarginizedTableCellRenderer
    {
        /**
         * Sets the colors of the rendered cell depending on the selection and the dgc validity
         * @param aJTabe JTabe
         * @param aValue Object
         * @param aIsSelected boolean
         * @param aHasFocus boolean
         * @param aRow int
         * @param aColumn int
         * @return Component
         */
        @Override
        public Component getTableCellRendererComponent( JTable aJTabe, Object aValue, boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn )
        {
            // Colours are reset on every call because the renderer component is reused. An invalid
            // name turns red even on the selected row, overriding the selection colour.
            Component tmpRenderer = super.getTableCellRendererComponent( aJTabe, aValue, aIsSelected, aHasFocus, aRow, aColumn );
            MarginizedTableCellRenderer tmpMarginizedTableCellRenderer = (MarginizedTableCellRenderer)tmpRenderer;
            
            if( aIsSelected )
            {
                tmpMarginizedTableCellRenderer.setForeground( aJTabe.getSelectionForeground() );
                tmpMarginizedTableCellRenderer.setBackground( aJTabe.getSelectionBackground() );
            }
            else
            {
                tmpMarginizedTableCellRenderer.setForeground( aJTabe.getForeground() );
                tmpMarginizedTableCellRenderer.setBackground( aJTabe.getBackground() );
            }
            
            if( aValue instanceof ICPro_TDgcName )
            {
                ICPro_TDgcName tmpDgcName = (ICPro_TDgcName)aValue;
                if( tmpDgcName.isValid() == false )
                {
                    tmpMarginizedTableCellRenderer.setForeground( Color.red );
                }
            }
            return( tmpMarginizedTableCellRenderer );
        }
    }

    /**
     * Builds a new icon-only label per item, with the icon looked up by the item's text. A null
     * item returns null. Selected items get a 2 px border in the selection colour and others a 2
     * px top and bottom gap, so both have the same height.
     */
    class CurveTypeListCellRenderer implements ListCellRenderer
    {
        private HashMap<String, Icon> mItems;
        
        public CurveTypeListCellRenderer( HashMap<String, Icon> aItems )
        {
            mItems = aItems;
        }

        @Override
        public Component getListCellRendererComponent( JList aList, Object aValue, 
                                                       int aIndex, boolean aIsSelected, boolean aCellHasFocus )
        {
            JLabel rendererComp = null;
            if( aValue != null )
            {
                Icon tmpIcon = mItems.get( aValue.toString() );
                rendererComp = new JLabel( tmpIcon );
                rendererComp.setHorizontalAlignment( SwingConstants.LEFT );
                if ( aIsSelected )
                {
                    rendererComp.setBackground( aList.getSelectionBackground() );
                    rendererComp.setForeground( aList.getSelectionForeground() );
                    rendererComp.setBorder( new LineBorder( aList.getSelectionBackground(), 2 ) );
                }
                else
                {
                    rendererComp.setBackground( aList.getBackground() );
                    rendererComp.setForeground( aList.getForeground() );
                    rendererComp.setBorder( new EmptyBorder( 2, 0, 2, 0 ) );
                }
            }
            return( rendererComp );
        }
    }

    /**
     * Draws an opaque label with the icon that matches the cell text. A null value or an unknown
     * key gets a fresh MarginizedTableCellRenderer that has not been given the value.
     */
    class CurveTypeTableCellRenderer implements TableCellRenderer
    {

        private HashMap<String, Icon> mCurveTypes;
        
        public CurveTypeTableCellRenderer( HashMap<String, Icon> aCurveTypes )
        {
            mCurveTypes = aCurveTypes;
        }
        
        @Override
        public Component getTableCellRendererComponent( JTable aTable, Object aValue,
                                                        boolean aIsSelected, boolean aHasFocus, int aRow, int aColumn )
        {
            Component rendererComp = null;
            
            if( aValue != null )
            {
                Icon tmpIcon = mCurveTypes.get( aValue.toString() );
                if( tmpIcon != null )
                {
                    rendererComp = new JLabel( tmpIcon );
                    JLabel tmpLabel = (JLabel)rendererComp;
                    tmpLabel.setOpaque( true );
                    
                    if( aIsSelected )
                    {
                        tmpLabel.setBackground( aTable.getSelectionBackground() );
                        tmpLabel.setForeground( aTable.getSelectionForeground() );
                    }
                    else
                    {
                        tmpLabel.setBackground( aTable.getBackground() );
                        tmpLabel.setForeground( aTable.getForeground() );
                    }
                    return( rendererComp );
                }
            }

            // In case we can't create a special label use a standard component
            rendererComp = new MarginizedTableCellRenderer();
            return( rendererComp );
        }
    }
    
    /**
     * Delete, or Ctrl+D, removes the selected node while the table has keyboard focus.
     */
    private class RemoveNodeListener implements KeyListener
    {
        @Override
        public void keyPressed( KeyEvent aKeyEvent )
        {
            int tmpKeyCode = aKeyEvent.getKeyCode();
            if( ( tmpKeyCode == KeyEvent.VK_DELETE ) || ( ( tmpKeyCode == KeyEvent.VK_D ) && ( aKeyEvent.isControlDown() == true ) ) )
            {
                RemoveSelectedNode();
            }
        }

        @Override
        public void keyReleased( KeyEvent aKeyEvent )
        {
        }

        @Override
        public void keyTyped( KeyEvent aKeyEvent )
        {
        }
    }
    
    /**
     * Writes every expansion change into the model. Expansions caused by
     * RestoreExpandedStateOfTree come back through here as well and store the state they just
     * applied.
     */
    class ICProTreeExpansionListener implements TreeExpansionListener 
    {

        @Override
        public void treeExpanded( TreeExpansionEvent aTreeExpansionEvent ) 
        {
            DefaultMutableTreeNode tmpNode = (DefaultMutableTreeNode)aTreeExpansionEvent.getPath().getLastPathComponent();
            ICPro_TDataModel tmpModel = (ICPro_TDataModel)getTree().getModel();
            tmpModel.expandNode( tmpNode );
        }

        @Override
        public void treeCollapsed( TreeExpansionEvent aTreeExpansionEvent ) 
        {
            DefaultMutableTreeNode tmpNode = (DefaultMutableTreeNode)aTreeExpansionEvent.getPath().getLastPathComponent();
            ICPro_TDataModel tmpModel = (ICPro_TDataModel)getTree().getModel();
            tmpModel.collapseNode(tmpNode);
        }
    }
    
    /**
     * Only mouseReleased acts, and only for a plain left button with exactly two clicks on column
     * 0 over an ink node. A point outside any row gives row -1, and so no node.
     */
    class InkListener implements MouseListener
    {
        @Override
        public void mouseClicked( MouseEvent aEvent ) 
        {
        }

        @Override
        public void mouseEntered( MouseEvent aEvent )
        {
        }

        @Override
        public void mouseExited( MouseEvent aEvent )
        {
        }

        @Override
        public void mousePressed( MouseEvent aEvent )
        {
        }

        @Override
        public void mouseReleased( MouseEvent aEvent )
        {
            if( aEvent.getModifiers() == InputEvent.BUTTON1_MASK )
            {
                // left click
                if( aEvent.getClickCount() == 2 )
                {
                    int tmpColumn = columnAtPoint( aEvent.getPoint() );
                    
                    // Double left click on the name column
                    if( tmpColumn == 0 )
                    {
                        int tmpRow = rowAtPoint( aEvent.getPoint() );
                        DefaultMutableTreeNode tmpMutNode = getMutableNodeForRow( tmpRow );
                        ICPro_TNode tmpNode = getICProNodeForRow( tmpRow );
                        if( tmpNode instanceof ICPro_TInkNode )
                        {
                            ICPro_TInkNode tmpInkNode = (ICPro_TInkNode)tmpNode;
                            
                            // Open the color change dialog
                            Point tmpLocation = iDocParent.getLocation();
                            Point tmpPos = new Point( (int)tmpLocation.getX() + 40, (int)tmpLocation.getY() + 90 );

                            // Make the Ink selection dialog (the iApplParent cant be null: the ICPro application must have a parent)
                            ICPro_TInksDialog tmpInksDialog = new ICPro_TInksDialog( iApplParent, iApplParent.GetInkInfoInterface(), true );
                            // The dialog opens with the node's current ink already chosen; only a
                            // YES answer changes the node's ink in the model.
                            tmpInksDialog.setSelectedInk( tmpInkNode.geCMSInk() );
                            tmpInksDialog.setModal( true );
                            tmpInksDialog.setLocation( tmpPos );
                            tmpInksDialog.setVisible( true );
                            
                            if( tmpInksDialog.getOption() == BG_TOptionPane.Option.YES )
                            {
                                Cms_TInk tmpSelectedInk = tmpInksDialog.getInk();
                                ICPro_TDataModel tmpModel = getTreeModel();
                                tmpModel.ChangeInkNode( tmpMutNode, tmpSelectedInk.getBGInkBookName(), tmpSelectedInk.getBGInkName() );
                            }
                        }
                    }
                }
            }
        }
    }
}
