/*
 * Backs the file selector's table with a filtered, sorted, flat list of a root node's direct
 * children and keeps a Swing list selection model in step with per-node selection flags. Each
 * change to the root, sort order, name pattern, file type, predicate or "selected only" mode goes
 * through updateNodes. updateNodes saves the selected rows as node marks, rebuilds the visible row
 * list with isVisible, tells the table its data changed, and maps the marks back onto new row
 * indices. Selection changes reach valueChanged, which fills in type, size and view information
 * for the selected nodes before notifying selection listeners. Filter changes notify filter
 * listeners, and root changes and refreshes send the whole row list to scroll page listeners as
 * one page.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.ui.general.pagination.BG_IScrollPageListener;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollPageEvent;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/** this class implements the underlying table model of the FileSelector */
class FS_TDataModel extends AbstractTableModel implements ListSelectionListener, BG_IFreeable
{
    /**
     * The empty string means "no filter" for both the name pattern and the file type; isVisible
     * skips a filter whose text has length zero.
     */
    private static final String sPatternAll = "";

    /**
     * Field names a predicate may ask for; NodeDictionary maps each of them to a value of the node
     * being tested.
     */
    public static final String sName = "Name";
    public static final String sType = "Type";
    public static final String sSize = "Size";
    public static final String sDate = "Date";
    public static final String sViewable = "Viewable";

    /**
     * Column indices used by getColumnName and getValueAt; sAntCols is their count.
     */
    private static final short sColName = 0;
    private static final short sColType = 1;
    private static final short sColSize = 2;
    private static final short sColDate = 3;
    private static final short sColView = 4;

    private static final short sAntCols = 5;

    private FS_TFileSelector iFS;
    private FS_IViewerHandler iViewerHandler;

    private DefaultListSelectionModel iSelModel;

    private FS_TNode iRoot;
    /**
     * Rows currently shown, in sorted order; index x here is the same row as index x in iSelModel,
     * so every selection loop depends on the two staying aligned.
     */
    private Vector iNodes;
    /**
     * When true, getNodes rebuilds the rows before returning them.
     */
    private boolean iDirty = true;
    private String iHost;

    private String iPattern = sPatternAll;
    /**
     * Compiled form of iPattern, built on first use in isVisible and reset to null whenever the
     * pattern changes.
     */
    private Pattern iRegEx = null;

    private String iFileType = sPatternAll;

    private BG_IPredicate iPredicate;
    private BG_TPredicateEvaluator iEvaluator = new BG_TPredicateEvaluator();
    private NodeDictionary iNodeDictionary = new NodeDictionary();

    /**
     * Compiled form of iFileType, cached and reset the same way as iRegEx.
     */
    private Pattern iFTRegEx = null;

    private boolean iSelectedOnly = false;

    private EventListenerList iListeners = new EventListenerList();
    private final java.util.List<BG_IScrollPageListener<FS_TNode>> iScrollPageListeners = new java.util.concurrent.CopyOnWriteArrayList<BG_IScrollPageListener<FS_TNode>>();
    private EventListenerList iFilterListeners = new EventListenerList();

    /**
     * While true, valueChanged ignores selection model events so that batch changes produce one
     * notification at the end rather than one per row.
     */
    private boolean iUpdating = false;
    /**
     * Selection last reported to listeners; valueChanged compares the new selection against it.
     */
    private Vector iSelection = new Vector();

    /**
     * Together with iTrueTypingMS, chooses how valueChanged works out the types of the selected
     * nodes.
     */
    private boolean iTrueTyping = true;
    private boolean iTrueTypingMS = false;

    private int iSortCriterium = 0;
    private boolean iSortInverted = false;

    FS_TDataModel( String pHost, BG_TURL pURL )
    {
        iHost = pHost;
        // FS_TNode is initialised with the host before setRoot creates the first node.
        FS_TNode.Initialize( iHost );

        iSelModel = new DefaultListSelectionModel();
        // The model hears every change of its own selection model through valueChanged.
        iSelModel.addListSelectionListener( this );

        setRoot( pURL );

        iNodes = new Vector();
    }

    void SetViewerHandler( FS_IViewerHandler pHandler )
    {
        iViewerHandler = pHandler;
    }

    void setViewerHandler( FS_IViewerHandler pHandler )
    {
        SetViewerHandler( pHandler );
    }

    void setTrueTyping( boolean pSet )
    {
        SetTrueTyping( pSet );
    }

    /**
     * The root whose children are being fetched: this model fetches the children of its root at
     * once, so it is the root.
     */
    FS_TNode getFetchingRoot()
    {
        return getRoot();
    }

    /**
     * The listeners hear of the children of the root as of one page: after a new root and after a
     * refresh, scrollPageFetched with all the rows.
     */
    public void addScrollPageListener( BG_IScrollPageListener<FS_TNode> pListener )
    {
        // Null and already registered listeners are ignored, so each listener gets each page once.
        if( pListener != null && !iScrollPageListeners.contains( pListener ) )
            iScrollPageListeners.add( pListener );
    }

    public void removeScrollPageListener( BG_IScrollPageListener<FS_TNode> pListener )
    {
        iScrollPageListeners.remove( pListener );
    }

    /**
     * Sends the current rows as one page starting at offset 0 with a count equal to the row count.
     * The rows are copied into a new vector so listeners do not hold the live row list, and
     * listeners are called from a copy of the list so one can remove itself while being called.
     */
    private void fireScrollPageFetched()
    {
        if( iScrollPageListeners.isEmpty() )
            return;
        Vector<FS_TNode> lHits = new Vector<FS_TNode>( getNodes() );
        BG_TScrollPageEvent<FS_TNode> lEvent = new BG_TScrollPageEvent<FS_TNode>( this, BG_TScrollPageEvent.SCROLL_PAGE_FETCHED, iRoot, 0, lHits.size(), lHits );
        for( BG_IScrollPageListener<FS_TNode> lListener : new java.util.ArrayList<BG_IScrollPageListener<FS_TNode>>( iScrollPageListeners ) )
            lListener.scrollPageFetched( lEvent );
    }

    /**
     * After this, valueChanged skips the view info steps and the view column gets a null handler.
     */
    public void BGFree()
    {
        iViewerHandler = null;
    }

    String getHost()
    {
        return( iHost );
    }

    void SetTrueTyping( boolean pSet )
    {
        iTrueTyping = pSet;
    }

    boolean isTrueTyping()
    {
        return( iTrueTyping );
    }

    void SetTrueTypingMS( boolean pWin )
    {
        iTrueTypingMS = pWin;
    }

    void SetSortCriterium( int pCriterium )
    {
        iSortCriterium = pCriterium;
    }

    void SetSortInverted( boolean pInverted )
    {
        iSortInverted = pInverted;
    }

    /**
     * Does nothing when the new root stands for the same place as the current one: both have equal
     * URLs, or the current root has a null URL and the argument is null. A null argument is
     * replaced by a fresh node built with (byte)3. The new root gets child fetch mode 2 and the
     * current sort settings, and then the rows are rebuilt and sent to scroll page listeners.
     */
    synchronized void setRoot( FS_TNode pRoot )
    {
        boolean lDiff = true;

        if( iRoot != null )
        {
            BG_TURL lCurRoot = iRoot.getURL();
            if( lCurRoot == null )
            {
                if( pRoot == null )
                {
                    lDiff = false;
                }
            }
            else if( pRoot != null && lCurRoot.equals( pRoot.getURL() ) )
            {
                lDiff = false;
            }
        }

        if( lDiff )
        {
            iRoot = pRoot != null ? pRoot : new FS_TNode( (byte)3 );
            iRoot.SetChildFetchMode( 2 );
            iRoot.sortBy( iSortCriterium, iSortInverted );
            updateNodes();
            fireScrollPageFetched();
        }
    }

    /**
     * Builds a node for the URL, or a node built with (byte)3 when the URL is null, and hands it
     * to setRoot(FS_TNode), which may discard it if the URL equals the current root's URL.
     */
    synchronized void setRoot( BG_TURL pURL )
    {
        FS_TNode lNode = null;

        if( pURL == null )
        {
            lNode = new FS_TNode( (byte)3 );
        }
        else
        {
            lNode = new FS_TNode( pURL );
        }

        setRoot( lNode );
    }

    void setFileSelector( FS_TFileSelector pFS )
    {
        iFS = pFS;
    }

    FS_TNode getRoot()
    {
        return( iRoot );
    }

    DefaultListSelectionModel getSelectionModel()
    {
        return( iSelModel );
    }

    /*** filtering ********************************************************************************/

    boolean isVisible( FS_TNode pNode )
    {

        if( "hidden".equals( pNode.getType() ) )
        {
            return( false );
        }

        if( iSelectedOnly && !pNode.containsSelected() )
        {
            return( false );
        }

        if( pNode.isLeaf() )
        {
            if( iPattern.length() > 0 )
            {
                if( iRegEx == null )
                {
                    // Compiled once and reused for every node until setPattern clears iRegEx;
                    // matching ignores case, including non-ASCII letters.
                    String lToken = Convert2RegEx( iPattern );

                    iRegEx = Pattern.compile( lToken, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
                }

                String lName = pNode.toString();

                Matcher lM = iRegEx.matcher( lName );
                // matches() needs the whole name to fit, which is why Convert2RegEx wraps each
                // part in wildcards.
                if( !lM.matches() )
                {
                    return( false );
                }

            }

            if( iFileType.length() > 0 )
            {
                if( iFTRegEx == null )
                {
                    String lToken = Convert2RegEx( iFileType );

                    iFTRegEx = Pattern.compile( lToken, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE );
                }

                String lName = pNode.getType();
                Matcher lM = iFTRegEx.matcher( lName );
                if( !lM.matches() )
                {
                    return( false );
                }

            }

            // The predicate reads node fields through iNodeDictionary, for example "Size" as a
            // byte Measure.
            if( iPredicate != null && !iEvaluator.evaluate( pNode, iPredicate, iNodeDictionary ) )
            {
               return( false );
            }


        }
        else
        {
            return( false );
        }

        return( true );
    }

    /**
     * Turns a semicolon separated wildcard list into one regex of alternatives. Each trimmed part
     * gets a leading and a trailing "*" unless it already has one. Example: "*.txt; log" becomes
     * "*.txt*|*log*", then after escaping "." and expanding "*" it becomes ".*\.txt.*|.*log.*", so
     * a.txt, a.txt.bak and catalog all match. Returns null for null or empty input.
     */
    private String Convert2RegEx( String pIn )
    {
        String lTokens = null;

        if( pIn != null && !sPatternAll.equals( pIn ) )
        {
            StringBuffer lTmp = new StringBuffer( pIn.length() + 10 );

            StringTokenizer lST = new StringTokenizer( pIn, ";" );
            int lCount = 0;
            while( lST.hasMoreElements() )
            {
                String lP = ( (String)lST.nextElement() ).trim();

                if( lCount > 0 )
                {
                    lTmp.append( "|" );
                }
                if( !lP.startsWith( "*" ) )
                {
                    lTmp.append( "*" );
                }
                lTmp.append( lP );
                if( !lP.endsWith( "*" ) )
                {
                    lTmp.append( "*" );
                }

                lCount++;
            }
            lTokens = lTmp.toString();

            //special characters
            char[] lCs = new char[]{'(',')','[',']','+','^','?','$'};
            for( int x=0; x<lCs.length; x++ )
            {
                String lS = "\\x"+Integer.toHexString( lCs[x] );
                lTokens = lTokens.replaceAll( lS, "\\"+lS );
            }


            // Dots must be escaped before stars are expanded; otherwise the dots in the ".*"
            // produced next would be escaped as well and stop acting as wildcards.
            lTokens = lTokens.replaceAll( "\\.", "\\\\." );
            lTokens = lTokens.replaceAll( "\\*", "\\.\\*" );
        }

		return( lTokens );
    }

    /**
     * Scans the children of an expanded node from the end and returns the first visible one found,
     * which is the last visible child. Returns null for a null or collapsed node or when no child
     * is visible; setting x to -1 ends the loop.
     */
    FS_TNode lastVisibleChild( FS_TNode pN )
    {
        FS_TNode lChild = null;

        if( pN != null )
        {
            if( pN.isExpanded() )
            {
                Vector lChildren = pN.getChildren();
                int x = lChildren.size();
                while( x-- > 0 )
                {
                    lChild = (FS_TNode)lChildren.elementAt( x );
                    if( isVisible( lChild ) )
                    {
                        x = -1;
                    }
                    else
                    {
                        lChild = null;
                    }
                }
            }
        }

        return( lChild );
    }

    /*** selection **************************************************************************/

    synchronized Vector getSelectedNodes()
    {
        return( getSelectedNodes( false ) );
    }

    /**
     * Collects the nodes at selected indices between the model's lowest and highest selected
     * index, reading them from iNodes by the same index. With no selection the result is an empty
     * vector. When pUpdateTypes is true, FS_TNode.updateTypes runs on the collected nodes before
     * they are returned.
     */
    synchronized Vector<FS_TNode> getSelectedNodes( boolean pUpdateTypes)
    {
        int lFirst = iSelModel.getMinSelectionIndex();
        int lLast = iSelModel.getMaxSelectionIndex();

        Vector lSel = null;

        if( lFirst != -1 )
        {
            lSel = new Vector( lLast - lFirst + 2 );

            for( int x=lFirst; x<=lLast; x++ )
            {
                FS_TNode lN = (FS_TNode)iNodes.elementAt( x );
                if( iSelModel.isSelectedIndex( x ) )
                {
                    lSel.addElement( lN );
                }
            }

            if( pUpdateTypes)
            {
              FS_TNode.updateTypes( lSel );
            }
        }
        else
        {
            lSel = new Vector(1);
        }

        return( lSel );
    }

    /**
     * Records the selection in each node's persistent select flag after clearing the root's flags.
     * setSelectedOnly uses this so that the "selected only" filter, which tests containsSelected,
     * keeps those nodes, and so that restoreSelection can bring the selection back afterwards.
     */
    private synchronized void storeSelection()
    {
        iRoot.deselectAll();
        int lFirst = iSelModel.getMinSelectionIndex();
        int lLast = iSelModel.getMaxSelectionIndex();
        if( lFirst != -1 )
        {
            for( int x=lFirst; x<=lLast; x++ )
            {
                FS_TNode lN = (FS_TNode)iNodes.elementAt( x );
                if( iSelModel.isSelectedIndex( x ) )
                {
                    lN.select();
                }
            }
        }
    }

    /**
     * Marks every row whose node flag is set. iUpdating is not raised here, so each added interval
     * reaches valueChanged on its own.
     */
    private synchronized void restoreSelection()
    {
        Vector lNodes = getNodes();
        iSelModel.clearSelection();
        for( int x=0; x<lNodes.size(); x++ )
        {
            FS_TNode lN = (FS_TNode)lNodes.elementAt( x );
            if( lN.isSelected() )
            {
                iSelModel.addSelectionInterval( x, x );
            }
        }
    }

    /**
     * Saves the selection in temporary node marks so that updateNodes can map it from old row
     * indices to new ones. It must run while iNodes still holds the old rows.
     */
    private synchronized void storeSel()
    {
        iRoot.tmpDeselectAll();
        int lFirst = iSelModel.getMinSelectionIndex();
        int lLast = iSelModel.getMaxSelectionIndex();
        if( lFirst != -1 )
        {
            for( int x=lFirst; x<=lLast; x++ )
            {
                FS_TNode lN = (FS_TNode)iNodes.elementAt( x );
                if( iSelModel.isSelectedIndex( x ) )
                {
                    lN.tmpSelect();
                }
            }
        }
    }

    /**
     * Puts back the temporary marks by node identity, not by index. Example: rows [a, b, c] with b
     * selected at 1; a new filter hides a, so the rows become [b, c] and b is selected at 0.
     * Events are held back while this runs, and valueChanged(null) then reports the result once as
     * a non-adjusting change.
     */
    private synchronized void restoreSel()
    {
        Vector lNodes = getNodes();
        iUpdating = true;
        iSelModel.clearSelection();
        for( int x=0; x<lNodes.size(); x++ )
        {
            FS_TNode lN = (FS_TNode)lNodes.elementAt( x );
            if( lN.isTmpSelected() )
            {
                iSelModel.addSelectionInterval( x, x );
            }
        }
        iUpdating = false;
        valueChanged( null );
    }

    /**
     * Same as storeSel but with a third, separate set of node marks, so callers can keep a
     * selection across their own rebuilds without touching the temporary marks that updateNodes
     * uses.
     */
    synchronized void storeHiddenSel()
    {
        iRoot.hiddenDeselectAll();
        int lFirst = iSelModel.getMinSelectionIndex();
        int lLast = iSelModel.getMaxSelectionIndex();
        if( lFirst != -1 )
        {
            for( int x=lFirst; x<=lLast; x++ )
            {
                FS_TNode lN = (FS_TNode)iNodes.elementAt( x );
                if( iSelModel.isSelectedIndex( x ) )
                {
                    lN.hiddenSelect();
                }
            }
        }
    }

    synchronized void restoreHiddenSel()
    {
        Vector lNodes = getNodes();
        iUpdating = true;
        iSelModel.clearSelection();
        for( int x=0; x<lNodes.size(); x++ )
        {
            FS_TNode lN = (FS_TNode)lNodes.elementAt( x );
            if( lN.isHiddenSelected() )
            {
                iSelModel.addSelectionInterval( x, x );
            }
        }
        iUpdating = false;
        valueChanged( null );
    }

    /*** table model ************************************************************************/

    synchronized void refresh()
    {
        // Invalidates the root's children so they are fetched again, then rebuilds the rows and
        // sends them to scroll page listeners.
        iRoot.invalidate();
        updateNodes();
        fireScrollPageFetched();
    }

    synchronized void updateNodes()
    {
        // Cleared first so that getNodes, called from restoreSel, sees a clean model and does not
        // enter updateNodes again.
        iDirty = false;
        storeSel();

        Vector lSrc = iRoot.getChildren();
        // A root whose children were not fetched yet (FS_TNode keeps them null) has no rows.
        if( lSrc == null ) lSrc = new Vector();
        Vector lDst = new Vector( lSrc.size() + 1 );
        Enumeration lEls = lSrc.elements();
        while( lEls.hasMoreElements() )
        {
            FS_TNode lN = (FS_TNode)lEls.nextElement();
            if( isVisible( lN ) )
            {
                lDst.addElement( lN );
            }
        }
        // The row list is replaced as a whole; the old vector is not modified.
        iNodes = lDst;
        this.fireTableDataChanged();
        // Runs after the table was told of the new data so that the restored indices refer to the
        // new rows.
        restoreSel();
    }

    /**
     * Rebuilds the rows lazily when iDirty is set; the row count and cell lookups go through here.
     */
    Vector getNodes()
    {
        if( iDirty )
        {
            updateNodes();
        }

        return( iNodes );
    }

    public int getColumnCount()
    {
        return( sAntCols );
    }

    /**
     * Captions come from localisation keys; a column outside 0 to 4 gets null.
     */
    public String getColumnName( int pCol )
    {
        String lRet = null;

        switch( pCol )
        {
            case sColName: lRet = Loc.translate("applications.caption.Name"); break;
            case sColType: lRet = Loc.translate("applications.caption.Type"); break;
            case sColSize: lRet = Loc.translate("applications.caption.Size"); break;
            case sColDate: lRet = Loc.translate("applications.caption.Date"); break;
            case sColView: lRet = Loc.translate("appl.cap.View"); break;
        }

        return( lRet );
    }

    public int getRowCount()
    {
        return( getNodes().size() );
    }

    /**
     * Returns null for a row outside the current rows or an unknown column. The name column
     * returns the node itself, and the view column needs the current viewer handler, which may be
     * null after BGFree.
     */
    public Object getValueAt( int pRow, int pCol )
    {
        Object lRet = null;

        FS_TNode lNode = getNodeAt( pRow );
        if( lNode != null )
        {
            switch( pCol )
            {
                case sColName: lRet = lNode; break;
                case sColType: lRet = lNode.GetTypeString(); break;
                case sColSize: lRet = lNode.GetSizeString(); break;
                case sColDate: lRet = lNode.getFormattedDate(); break;
                case sColView: lRet = lNode.getViewInfo( iViewerHandler ); break;
            }

        }

        return( lRet );
    }

    /**
     * Bounds checked, so -1 or an index past the end gives null instead of an exception.
     */
    FS_TNode getNodeAt( int pRow )
    {
        Vector lNodes = getNodes();
        FS_TNode lNode = null;
        if( pRow >= 0 && pRow < lNodes.size() )
        {
            lNode = (FS_TNode)lNodes.elementAt( pRow );
        }
        return( lNode );
    }

    /**
     * Compares by identity, not equality; returns -1 if the node is not a current row.
     */
    int getNodeRow( FS_TNode pNode )
    {
        Vector lNodes = getNodes();
        int lRet = 0;
        Enumeration lEm = lNodes.elements();
        while( lEm.hasMoreElements() )
        {
            FS_TNode lTmp = (FS_TNode)lEm.nextElement();
            if( pNode == lTmp )
            {
                return( lRet );
            }
            lRet++;
        }

        return( -1 );
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return( false );
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
    }

    /*** selection ************************************************************************/

    protected synchronized void doSelect( FS_TNode pNode )
    {
        pNode.select();
        int x = iNodes.size();
        while( x-->0 && iNodes.elementAt( x) != pNode )
        {
            ;
        }

        if (x != -1)
        {
            iSelModel.addSelectionInterval( x, x );
        }
    }

    /**
     * Mirror of doSelect: clears the node flag always, and removes the row from the selection
     * model only when the node is a current row.
     */
    protected synchronized void doDeselect( FS_TNode pNode )
    {
        pNode.deselect();

        int x = iNodes.size();
        while( x-->0 && iNodes.elementAt( x) != pNode )
        {
            ;
        }

        if (x != -1)
        {
            iSelModel.removeSelectionInterval( x, x );
        }
    }

    /**
     * Reads iNodes directly rather than through getNodes, so it checks the rows as they are right
     * now without rebuilding them.
     */
    boolean isSelected( FS_TNode pNode )
    {
        int x = iNodes.size();
        while( x-->0 && iNodes.elementAt( x) != pNode )
        {
            ;
        }

        return( x != -1 && iSelModel.isSelectedIndex( x ) );
    }

    /**
     * Acts only when the state changes. The selection model change triggers valueChanged, and
     * updateNodes then re-applies the filters, which matters in "selected only" mode.
     */
    synchronized void select( FS_TNode pNode )
    {
        if( !isSelected( pNode ) )
        {
            doSelect( pNode );
            updateNodes();
        }
    }

    synchronized void deselect( FS_TNode pNode )
    {
        if( isSelected( pNode ) )
        {
            doDeselect( pNode );
            updateNodes();
        }
    }

    /**
     * Batch form: iUpdating blocks the per-row valueChanged calls and the selection model is
     * marked as adjusting. iUpdating is cleared before adjusting is switched off, so the final
     * event from the selection model reaches valueChanged as one summary. Rows are rebuilt only if
     * at least one node changed.
     */
    synchronized void select( Vector pNodes )
    {
        iUpdating = true;
        iSelModel.setValueIsAdjusting( true );

        boolean lRefresh = false;
        for( int x=0; x<pNodes.size(); x++ )
        {
            FS_TNode lN = (FS_TNode)pNodes.elementAt( x );
            if( !isSelected( lN ) )
            {
                doSelect( lN );
                lRefresh = true;
            }
        }

        iUpdating = false;
        iSelModel.setValueIsAdjusting( false );

        if( lRefresh )
        {
            updateNodes();
        }
    }

    /**
     * Batch deselect with the same event handling and single rebuild as select(Vector).
     */
    synchronized void deselect( Vector pNodes )
    {
        iUpdating = true;
        iSelModel.setValueIsAdjusting( true );

        boolean lRefresh = false;
        for( int x=0; x<pNodes.size(); x++ )
        {
            FS_TNode lN = (FS_TNode)pNodes.elementAt( x );
            if( isSelected( lN ) )
            {
                doDeselect( lN );
                lRefresh = true;
            }
        }

        iUpdating = false;
        iSelModel.setValueIsAdjusting( false );

        if( lRefresh )
        {
            updateNodes();
        }
    }

    boolean isVisuallySelected( FS_TNode pNode )
    {
        int x = iNodes.size();
        while( x-->0 && iNodes.elementAt( x) != pNode )
        {
            ;
        }

        return( x != -1 && iSelModel.isSelectedIndex( x ) );
    }

    /**
     * Changes only the selection model, not the node's select flag, and does nothing if the node
     * is not a current row.
     */
    synchronized void visuallySelect( FS_TNode pNode )
    {
        int x=iNodes.size();
        while( x-->0 )
        {
            if( iNodes.elementAt( x ) == pNode )
            {
                iSelModel.addSelectionInterval( x, x );
                return;
            }
        }
    }

    synchronized void visuallyDeselect( FS_TNode pNode )
    {
        int x=iNodes.size();
        while( x-->0 )
        {
            if( iNodes.elementAt( x ) == pNode )
            {
                iSelModel.removeSelectionInterval( x, x );
                return;
            }
        }
    }


    /**
     * Looks only at the current rows and selects the first node whose URL equals the given one;
     * nothing happens when none matches.
     */
    synchronized void selectByURL( BG_TURL pURL )
    {
        Enumeration lEnum = iNodes.elements();
        while( lEnum.hasMoreElements() )
        {
            FS_TNode lNode = (FS_TNode)lEnum.nextElement();
            if( lNode.getURL().equals( pURL ) )
            {
                select( lNode );
                return;
            }
        }
    }
	
    /**
     * Like selectByURL, but when no current row has the URL it refetches the root's children with
     * refresh and searches once more. Returns the node that was selected, or null if it is still
     * not among the rows.
     */
    synchronized FS_TNode selectByURL2( BG_TURL pURL )
    {
        FS_TNode lRet = null;
        lRet = SearchNode( pURL );
        if( lRet == null )
        {
            refresh();
            lRet = SearchNode( pURL );
        }

        if( lRet != null )
        {
            select( lRet );
        }

        return( lRet );
    }

    /**
     * Linear search of the current rows by URL equality; returns the first match or null.
     */
    private FS_TNode SearchNode( BG_TURL pURL )
    {
        FS_TNode lNode = null;
        Enumeration lEnum = iNodes.elements();
        while( lEnum.hasMoreElements() )
        {
            lNode = (FS_TNode)lEnum.nextElement();
            if( lNode.getURL().equals( pURL ) )
            {
                return( lNode );
            }
            lNode = null;
        }
        return( lNode );
    }
	
    synchronized void deselectByURL( BG_TURL pURL )
    {
        Enumeration lEnum = iNodes.elements();
        while( lEnum.hasMoreElements() )
        {
            FS_TNode lNode = (FS_TNode)lEnum.nextElement();
            if( lNode.getURL().equals( pURL ) )
            {
                deselect( lNode );
                return;
            }
        }
    }

    /**
     * Gathers every current row whose URL is in the vector, compared with equals, and selects them
     * in one batch so listeners get a single update.
     */
    synchronized void selectByURL( Vector pURLs )
    {
        Vector lS = new Vector();
        Enumeration lEnum = iNodes.elements();
        while( lEnum.hasMoreElements() )
        {
            FS_TNode lNode = (FS_TNode)lEnum.nextElement();
            if( pURLs.contains( lNode.getURL() ) )
            {
                lS.addElement( lNode );
            }
        }
        select( lS );
    }

    synchronized void deselectByURL( Vector pURLs )
    {
        Vector lS = new Vector();
        Enumeration lEnum = iNodes.elements();
        while( lEnum.hasMoreElements() )
        {
            FS_TNode lNode = (FS_TNode)lEnum.nextElement();
            if( pURLs.contains( lNode.getURL() ) )
            {
                lS.addElement( lNode );
            }
        }
        deselect( lS );
    }

    /**
     * Goes through the info's URL, so only a file shown as a current row can be selected this way.
     */
    void selectByInfo( BG_TFileInfo pInfo )
    {
        selectByURL( pInfo.GetURL() );
    }

    void deselectByInfo( BG_TFileInfo pInfo )
    {
        deselectByURL( pInfo.GetURL() );
    }

    /**
     * Converts the infos to URLs and uses the batch URL selection.
     */
    void selectByInfo( Vector pInfos )
    {
        Vector lVec = new Vector();
        for( int x=0; x<pInfos.size(); x++ )
        {
            lVec.addElement( ( (BG_TFileInfo)pInfos.elementAt( x ) ).GetURL() );
        }
        selectByURL( lVec );
    }

    void deselectByInfo( Vector pInfos )
    {
        Vector lVec = new Vector();
        for( int x=0; x<pInfos.size(); x++ )
        {
            lVec.addElement( ( (BG_TFileInfo)pInfos.elementAt( x ) ).GetURL() );
        }
        deselectByURL( lVec );
    }

    /*** types ************************************************************************/

    void overrideType( Vector pNodes, String pType )
    {
        int x = pNodes.size();
        while( x-->0 )
        {
            FS_TNode lN = (FS_TNode)pNodes.elementAt( x );
            lN.overrideType( pType );
        }

        iSelection = getSelectedNodes();
        fireSelectionChanged( iSelection, false );

    }

    /*** sorting ********************************************************************************/

    synchronized void sortBy( int pCriterium, boolean pInverted )
    {
        // Stored as well as applied, so a later setRoot sorts the new root the same way.
        iSortCriterium = pCriterium;
        iSortInverted = pInverted;
        iRoot.sortBy( iSortCriterium, iSortInverted );
        updateNodes();
    }

    int getCriterium()
    {
        return( iSortCriterium );
    }

    boolean getInverted()
    {
        return( iSortInverted );
    }

    String getPattern()
    {
        return( iPattern );
    }

    String getFileType()
    {
        return( iFileType );
    }

    /**
     * Ignored when unchanged; otherwise the cached regex is dropped so isVisible compiles the new
     * pattern, and filter listeners are told after the rows are rebuilt.
     */
    synchronized void setPattern( String pPattern )
    {
        if( !pPattern.equals( iPattern ) )
        {
            iPattern = pPattern;

            iRegEx = null;
            updateNodes();
            firePatternChanged( iPattern );
        }
    }

    synchronized void setFileType( String pFileType )
    {
        if( !pFileType.equals( iFileType ) )
        {
            iFileType = pFileType;
            iFTRegEx = null;
            updateNodes();
            fireFileTypeChanged( iFileType );
        }
    }

    /**
     * Always rebuilds the rows. Filter listeners are told through fileTypeChanged with the current
     * file type, since there is no separate predicate event.
     */
    void setPredicate( BG_IPredicate pPredicate )
    {
        iPredicate = pPredicate;
        updateNodes();
        fireFileTypeChanged( iFileType );
    }

    /*** selected only *****************************************************************************/

    boolean getSelectedOnly()
    {
        return( iSelectedOnly );
    }

    /**
     * Turning the mode on saves the selection in node flags and clears the table selection before
     * the rebuild, so the rows shown are the nodes that contain a selection. Turning it off
     * rebuilds all rows first and then restores the saved selection onto their new indices.
     */
    synchronized void setSelectedOnly( boolean pSelectedOnly )
    {
        if( pSelectedOnly != iSelectedOnly )
        {
            iSelectedOnly = pSelectedOnly;
            if( iSelectedOnly )
            {
                storeSelection();
                iSelModel.clearSelection();
                updateNodes();
            }
            else
            {
                updateNodes();
                restoreSelection();
            }
        }
    }

    void addListener( FS_IListener pLis )
    {
        iListeners.add( FS_IListener.class, pLis );
    }

    void removeListener( FS_IListener pLis )
    {
        iListeners.remove( FS_IListener.class, pLis );
    }

    /**
     * EventListenerList stores pairs of class and listener, so odd indices hold listeners. Walking
     * from the end calls the most recently added listener first, and one event object is created
     * lazily and shared by all listeners.
     */
    protected void fireSelectionChanged( Vector pSel, boolean pAdjusting )
    {
        Object[] lListeners = iListeners.getListenerList();
        FS_TSelectionEvent lEvent = null;
        for( int x=lListeners.length-2; x>=0; x-=2)
        {
            if( lEvent == null )
            {
                lEvent = new FS_TSelectionEvent( this, pSel, pAdjusting );
            }
            ( (FS_IListener)lListeners[ x + 1 ] ).selectionChanged( lEvent );
        }
    }

    void addFilterListener( FS_IFilterChangeListener pLis )
    {
        iFilterListeners.add( FS_IFilterChangeListener.class, pLis );
    }

    void removeFilterListener( FS_IFilterChangeListener pLis )
    {
        iFilterListeners.remove( FS_IFilterChangeListener.class, pLis );
    }

    /**
     * Same pair walk as fireSelectionChanged, for name pattern changes.
     */
    protected void firePatternChanged( String pPattern )
    {
        Object[] lListeners = iFilterListeners.getListenerList();
        FS_TFilterEvent lEvent = null;
        for( int x=lListeners.length-2; x>=0; x-=2)
        {
            if( lEvent == null )
            {
                lEvent = new FS_TFilterEvent( this, pPattern );
            }
            ( (FS_IFilterChangeListener)lListeners[ x + 1 ] ).patternChanged( lEvent );
        }
    }

    protected void fireFileTypeChanged( String pFileType )
    {
        Object[] lListeners = iFilterListeners.getListenerList();
        FS_TFilterEvent lEvent = null;
        for( int x=lListeners.length-2; x>=0; x-=2)
        {
            if( lEvent == null )
            {
                lEvent = new FS_TFilterEvent( this, pFileType );
            }
            ( (FS_IFilterChangeListener)lListeners[ x + 1 ] ).fileTypeChanged( lEvent );
        }
    }

    /**
     * Ignored while iUpdating is set. A null event, as sent by restoreSel and restoreHiddenSel,
     * counts as not adjusting.
     */
    public synchronized void valueChanged(ListSelectionEvent pEvent)
    {
        if( iUpdating )
        {
            return;
        }

        Vector lPrevSelection = iSelection;
        iSelection = getSelectedNodes();

        boolean lAdjusting = pEvent == null ? false : pEvent.getValueIsAdjusting();

        // During a drag with an unchanged count, the selections are compared by URL text. Matched
        // entries are removed from the previous vector, which is no longer referenced by
        // iSelection. The first node with no match sends a light adjusting event. If all nodes
        // match, nothing is sent and the slower work below is skipped.
        if( lAdjusting && lPrevSelection.size() == iSelection.size() )
        {
            int x=iSelection.size();
            FS_TNode lNode;
            boolean lEq = false;
            String lReq;

            while( x-->0 )
            {
                lNode = (FS_TNode)iSelection.elementAt( x );
                lReq = lNode.getURL().toString();

                //sequential search
                lEq = false;
                for( int y=0; y<lPrevSelection.size(); y++ )
                {
                    lEq = lReq.equals( ( (FS_TNode)lPrevSelection.elementAt( y ) ).getURL().toString() );
                    if( lEq )
                    {
                        lPrevSelection.removeElementAt( y );
                        break;
                    }
                }

                if( !lEq )
                {
                    fireSelectionChanged( iSelection, lAdjusting );
                    return;
                }
            }
        }
        else
        {

            // Full path for a final change or a changed count: it shows a busy indicator on the
            // file selector, fills in node information, repaints, notifies listeners and clears
            // the busy indicator.
            if( iFS != null )
            {
                BGUtilities.setGlobalBusyOn( iFS );
            }

            if( iTrueTyping )
            {
                // Full type detection runs when iTrueTypingMS is set or at most 200 nodes are
                // selected. Example: 250 selected with true typing on and iTrueTypingMS off uses
                // updateTypesForNoExt.
                if( iTrueTypingMS || iSelection.size() <= 200)
                {
                    FS_TNode.updateTypes( iSelection );
                }
                else
                {
                    FS_TNode.updateTypesForNoExt( iSelection );
                }
            }
            else
            {
              FS_TNode.updateTypesForNoExt( iSelection );
            }

            // Sizes are filled in before listeners are told, and view info is purged and checked
            // only while a viewer handler is present.
            FS_TNode.CheckForUnfilledSizeInfo( iSelection );
            if( iViewerHandler != null )
            {
                FS_TNode.PurgeViewInfo( iSelection, iViewerHandler );
                FS_TNode.CheckForIncompleteViewInfo( iSelection, iViewerHandler );
            }

            if( iFS != null )
            {
                iFS.repaint();
            }

            fireSelectionChanged( iSelection, lAdjusting );

            if( iFS != null )
            {
                BGUtilities.setGlobalBusyOff( iFS );
            }
        }
    }

    /**
     * Supplies node values to the predicate evaluator by field name: the display name, the type,
     * the size as a Measure in bytes, the date, and whether a view can be started with the current
     * handler. Any other name gives null.
     */
    private class NodeDictionary implements BG_IDictionary
    {
        public Object get( Object pItem, String pName )
        {
            Object lRes = null;
            FS_TNode lNode = (FS_TNode)pItem;

            if( sName.equals( pName ) )
            {
                lRes = lNode.toString();
            }
            else if( sType.equals( pName ) )
            {
                lRes = lNode.getType();
            }
            else if( sSize.equals( pName ) )
            {
                lRes = new Measure( lNode.getSize(), Unit.getByteUnit() );
            }
            else if( sDate.equals( pName ) )
            {
                lRes = lNode.getDate();
            }
            else if( sViewable.equals( pName ) )
            {
                lRes = lNode.IsViewStartable( iViewerHandler );
            }

            return( lRes );
        }
    }
}
