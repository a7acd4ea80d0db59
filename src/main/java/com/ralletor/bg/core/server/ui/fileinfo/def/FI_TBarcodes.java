/*
 * Shows a file's barcode entries as a tree in a tab, and exports the same entries as a DOM
 * element. SetData stores the FI_IData source, and Fill reads the "BarCodes" Vector from its info
 * Hashtable. Fill wraps each Hashtable entry in a Barcode and installs a new DataModel: the root
 * is that Vector, the next level is the barcodes, and the leaves are localized strings built on
 * demand. Barcode is an inner class, so its formatters read the tab's current iUnit and
 * iDistanceFractionDigits, and changing either one rebuilds the model. getInfoAsElement walks the
 * same model, so it needs a successful Fill first.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class FI_TBarcodes extends FI_ITab {

    /**
     * Model from the most recent successful Fill; getInfoAsElement reads its root.
     */
    DataModel iModel;
    JTree iTree;
    FI_IData iData;
    JPanel iPanel;
    /**
     * Display unit for the bar width reduction. Values are stored in IOB_cMM and converted to this
     * unit each time a leaf is built.
     */
    private int iUnit = FI_IData.IOB_cMM;
    /**
     * Maximum fraction digits for the bar width reduction. A negative value, the default, keeps
     * the locale's default number format.
     */
    private int iDistanceFractionDigits = -1;

    /**
     * The panel and tree exist from construction on, but they hold no barcode model until SetData
     * runs.
     */
    public FI_TBarcodes() {
        Build();
    }

    @Override
    public boolean SetData(FI_IData pData) {
        iData = pData;
        // Fill(true) installs the model and expands every barcode, because this is the first data
        // the tree shows.
        return Fill( true );
    }

    @Override
    public String getName() {
        return Loc.translate( "fi.name.BARCODES");
    }

    @Override
    public JPanel getPanel() {
        return iPanel;
    }

    @Override
    public void SetUnit(int pUnit) {
        // Refills only on a real change. Fill(false) keeps the rows the user expanded and
        // selected. Fill reads iData, so SetData must have run first.
        if ( iUnit != pUnit ) {
            iUnit = pUnit;
            Fill( false );
        }
    }

    @Override
    public void setDistanceFractionDigits(int digits) {
        // Same pattern as SetUnit: a new digit limit changes only the leaf text, so the tree's
        // layout is restored after the refill.
        if ( iDistanceFractionDigits != digits ) {
            iDistanceFractionDigits = digits;
            Fill( false );
        }
    }

    private void Build() {
        iPanel = new JPanel();

        iTree = new JTree();
        // The root is the raw Vector, so it is hidden and each barcode shows as a top-level row
        // with its own handle.
        iTree.setRootVisible( false );
        iTree.setShowsRootHandles( true );
        iTree.setCellRenderer( new MyRenderer() );

        JScrollPane aTreeView = new JScrollPane( iTree );
        // Matches the viewport to the tree's background so the empty area below the last row
        // doesn't show a different colour.
        aTreeView.getViewport().setBackground( iTree.getBackground() );

        GridBagLayout aGB = new GridBagLayout();
        iPanel.setLayout( aGB );

        // A single cell with both weights at 1.0 and fill BOTH makes the scroll pane take the
        // whole tab.
        GridBagConstraints aGBC = new GridBagConstraints();
        aGBC.anchor = GridBagConstraints.NORTHWEST;
        aGBC.insets = new Insets( 0, 0, 0, 0 );
        aGBC.gridx = 0;
        aGBC.gridy = 0;
        aGBC.weightx = 1.0;
        aGBC.weighty = 1.0;
        aGBC.fill = GridBagConstraints.BOTH;
        iPanel.add( aTreeView, aGBC );
    }

    /**
     * Returns true only if the info has a "BarCodes" entry that is a Vector. Otherwise the tree
     * and iModel keep their previous model and nothing changes.
     */
    private boolean Fill( boolean pInit ) {
        Hashtable aInfo = ( Hashtable ) iData.getInfo();
        Object obj = aInfo.get( "BarCodes" );
        if ( obj != null && obj instanceof Vector ) {
            // A new model is built even when only the unit or digits changed. Setting it makes the
            // tree fetch and lay out fresh leaf strings instead of keeping cached text.
            iModel = new DataModel( ( Vector ) obj );
            if ( pInit ) {
                iTree.setModel( iModel );
                // Walks backwards because expanding a row inserts its children below it. Going
                // from the highest index down keeps every lower row number pointing at the same
                // barcode.
                for ( int cnt = iTree.getRowCount()
                        ; cnt >= 0
                        ; cnt-- ) {
                    iTree.expandRow( cnt );
                }
            } else {
                // Records expanded row numbers in the current layout, which is lost when the model
                // is replaced. The rows still line up afterwards because the new model keeps the
                // same barcode order.
                ArrayList aExpanded = new ArrayList();
                for ( int cnt = 0
                        ; cnt < iTree.getRowCount()
                        ; cnt++ ) {
                    if ( iTree.isExpanded( cnt ) ) {
                        aExpanded.add( cnt );
                    }
                }
                int[] aSel = iTree.getSelectionRows();
                iTree.setModel( iModel );
                // Replays in ascending order: each expansion inserts rows below it, so each later
                // recorded number again matches the row it had before.
                for ( Iterator it = aExpanded.iterator()
                        ; it.hasNext() ; ) {
                    iTree.expandRow( ( Integer ) it.next() );
                }
                iTree.setSelectionRows( aSel );
            }
            return true;
        }
        return false;
    }

    public void BGFree() {
    }

    /**
     * Drops the default folder and leaf icons. Rows show only text.
     */
    class MyRenderer extends DefaultTreeCellRenderer {

        @Override
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus ) {
            super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );
            setIcon( null );
            // Hashtable nodes show their "Type" entry. Any other node uses toString: a Barcode
            // gives its type, and a leaf is already the formatted string.
            if ( value instanceof Hashtable ) {
                setText( ( String ) ( ( Hashtable ) value ).get( "Type" ) );
            } else {
                setText( value.toString() );
            }
            return this;
        }
    }

    /**
     * Read-only TreeModel with three levels: the Vector root, Barcode children and String leaves.
     * Any node that is not a Vector or a Barcode has no children.
     */
    public class DataModel implements TreeModel {

        Vector iData;

        /**
         * Copies the entries into a new Vector of Barcode. Every element of pData must be a
         * Hashtable, or the cast throws ClassCastException.
         */
        public DataModel( Vector pData ) {
            iData = new Vector( pData.size() );
            Iterator iter = pData.iterator();
            while ( iter.hasNext() ) {
                iData.add( new Barcode( ( Hashtable ) iter.next() ) );
            }
        }

        private Vector treeModelListeners = new Vector();

        @Override
        public void addTreeModelListener( TreeModelListener l ) {
            treeModelListeners.addElement( l );
        }

        @Override
        public void removeTreeModelListener( TreeModelListener l ) {
            treeModelListeners.removeElement( l );
        }

        @Override
        public Object getChild( Object parent, int index ) {
            if ( parent instanceof Vector ) {
                // At the root level, the child index is the barcode's position in the Vector.
                return ( ( Vector ) parent ).get( index );
            } else if ( parent instanceof Barcode ) {
                // Delegates to the barcode, which maps the visible index onto its non-null fields.
                return( ( Barcode ) parent ).getChild( index );
            }
            return null;
        }

        @Override
        public Object getRoot() {
            return iData;
        }

        @Override
        public int getChildCount( Object parent ) {
            if ( parent instanceof Vector ) {
                return ( ( Vector ) parent ).size();
            } else if ( parent instanceof Barcode ) {
                return( ( Barcode ) parent ).getChildCount();
            }
            return 0;
        }

        @Override
        public int getIndexOfChild( Object parent, Object child ) {
            if ( parent instanceof Vector ) {
                return ( ( Vector ) parent ).indexOf( child );
            } else if ( parent instanceof Barcode ) {

            }
            return 0;
        }

        @Override
        public boolean isLeaf( Object node ) {
            // Only the root Vector and the Barcode nodes can expand. Every formatted String is a
            // leaf.
            return ( ( node instanceof Vector ) || ( node instanceof Barcode ) ) ? false : true;
        }

        @Override
        public void valueForPathChanged( TreePath path, Object newValue ) {
        }
    }

    /**
     * Holds one barcode's fields from its Hashtable. A field that is absent, or read as "no
     * value", stays null and produces no leaf.
     */
    class Barcode {

        String iType = null;
        String iSymbolType = null;
        String iCode = null;
        String iCode2 = null;
        Double iResolution = null;
        Double iBarWidthRed = null;
        Double iDeviceComp = null;
        Double iMagnification = null;
        Double iNarrow = null;
        Double iRatio = null;

        /**
         * Only keys that are present are read. The values must be String or Double as cast, or the
         * constructor throws ClassCastException.
         */
        Barcode( Hashtable pSrc ) {
            if ( pSrc.containsKey( "Type" ) ) {
                iType = ( String ) pSrc.get( "Type" );
            }
            if ( pSrc.containsKey( "SymbolType" ) ) {
                iSymbolType = ( String ) pSrc.get( "SymbolType" );
                // An empty symbol type counts as absent, so no empty leaf is shown for it.
                if ( iSymbolType.equals( "" ) ) {
                    iSymbolType = null;
                }
            }
            if ( pSrc.containsKey( "Code" ) ) {
                iCode = ( String ) pSrc.get( "Code" );
            }
            if ( pSrc.containsKey( "Code2" ) ) {
                iCode2 = ( String ) pSrc.get( "Code2" );
                if ( iCode2.equals( "" ) ) {
                    iCode2 = null;
                }
            }
            if ( pSrc.containsKey( "Resolution" ) ) {
                iResolution = ( Double ) pSrc.get( "Resolution" );
                // Unboxes and compares numerically, so a resolution of 0.0 is treated as missing,
                // the same as no key.
                if ( iResolution == 0.0 ) {
                    iResolution = null;
                }
            }
            if ( pSrc.containsKey( "BarWidthRed" ) ) {
                iBarWidthRed = ( Double ) pSrc.get( "BarWidthRed" );
            }
            if ( pSrc.containsKey( "DeviceComp" ) ) {
                iDeviceComp = ( Double ) pSrc.get( "DeviceComp" );
            }
            if ( pSrc.containsKey( "Magnification" ) ) {
                iMagnification = ( Double ) pSrc.get( "Magnification" );
            }
            if ( pSrc.containsKey( "Narrow" ) ) {
                iNarrow = ( Double ) pSrc.get( "Narrow" );
            }
            if ( pSrc.containsKey( "Ratio" ) ) {
                iRatio = ( Double ) pSrc.get( "Ratio" );
            }
        }

        public String GetType() {
            return iType;
        }

        public String GetSymbolType() {
            if ( iSymbolType == null ) {
                return null;
            }

            return Loc.translate("fi.barcode.symbolType", iSymbolType );
        }

        public String GetCode() {
            if ( iCode == null ) {
                return null;
            }
            return Loc.translate("fi.barcode.code", iCode );
        }

        public String GetCode2() {
            if ( iCode2 == null ) {
                return null;
            }
            return Loc.translate("fi.barcode.code2", iCode2 );
        }

        public String GetBarWidthReduction() {
            if ( iBarWidthRed == null ) {
                return null;
            }

            // NumberFormat for the default locale. It is created on each call so that the current
            // iDistanceFractionDigits applies; for example, 0.12345 with 2 digits gives "0.12".
            NumberFormat cFormat = DecimalFormat.getInstance();
            if ( iDistanceFractionDigits >= 0 ) {
                cFormat.setMaximumFractionDigits( iDistanceFractionDigits );
            }
            // Converts from IOB_cMM to iUnit before formatting, then appends the unit label. iUnit
            // must be a valid index into IOB_TLocMUnits.
            return Loc.translate( "fi.barcode.barwidthred",
                    cFormat.format ( FI_TData.IOB_Size2Size(iBarWidthRed, FI_TData.IOB_cMM, iUnit ) )
                    + " "
                    + FI_TData.IOB_TLocMUnits[iUnit] );
        }

        public String GetDeviceCompensation() {
            if ( iDeviceComp == null ) {
                return null;
            }
            // Formatted with the default locale's number format, without unit conversion and
            // without the fraction digit limit. The same holds for the other numeric getters
            // below.
            return Loc.translate("fi.barcode.devcompensation",
                    DecimalFormat.getInstance().format( iDeviceComp ) );
        }

        public String GetMagnification() {
            if ( iMagnification == null ) {
                return null;
            }
            return Loc.translate("fi.barcode.magnification",
                    DecimalFormat.getInstance().format( iMagnification ) );
        }

        public String GetNarrowBar() {
            if ( iNarrow == null ) {
                return null;
            }
            return Loc.translate("fi.barcode.narrowbar",
                    DecimalFormat.getInstance().format( iNarrow ) );
        }

        public String GetRatio() {
            if ( iRatio == null ) {
                return null;
            }
            return Loc.translate("fi.barcode.ratio",
                    DecimalFormat.getInstance().format( iRatio ) );
        }

        public String GetResolution() {
            if ( iResolution == null ) {
                return null;
            }
            return Loc.translate("fi.barcode.resolution",
                    DecimalFormat.getInstance().format( iResolution ) );
        }
        @Override
        public String toString() {
            return iType;
        }

        /**
         * Counts one leaf per non-null field, except that magnification and narrow bar share a
         * single slot, so the count is at most 8. It must agree with getChild's slot order.
         */
        int getChildCount() {
            int aCnt = 0;
            if ( iCode != null) {
                aCnt++;
            }
            if ( iCode2 != null) {
                aCnt++;
            }
            if ( iSymbolType != null) {
                aCnt++;
            }
            if ( iBarWidthRed != null) {
                aCnt++;
            }
            if ( iDeviceComp != null) {
                aCnt++;
            }
            if ( iMagnification != null
                    ||
                    iNarrow != null
                    ) {
                aCnt++;
            }
            if ( iRatio != null) {
                aCnt++;
            }
            if ( iResolution != null) {
                aCnt++;
            }
            return aCnt;
        }

        /**
         * Maps a visible index onto slot positions 0 to 7: code, code2, symbol type, bar width
         * reduction, device compensation, magnification or narrow bar, ratio and resolution. For
         * each missing slot k, taken in order, an index that has reached k is moved up by one.
         */
        Object getChild(int pIndex) {
            int index = pIndex;

            // Slot 0 missing shifts every index. For example, with only Code2 and BarWidthRed set,
            // index 0 becomes 1 (Code2) and index 1 becomes 2, then 3 after the missing symbol
            // type (BarWidthRed).
            if ( iCode == null ) {
              index++;
            }
            if ( iCode2 == null ) {
                if ( index > 0 ) {
                    index++;
                }
            }
            if ( iSymbolType == null ) {
                if ( index > 1 ) {
                    index++;
                }
            }
            if ( iBarWidthRed == null ) {
                if ( index > 2 ) {
                    index++;
                }
            }
            if ( iDeviceComp == null ) {
                if ( index > 3 ) {
                    index++;
                }
            }
            // The shared slot counts as missing only when both values are null.
            if ( iMagnification == null
                    &&
                 iNarrow == null
                    ) {
                if ( index > 4 ) {
                    index++;
                }
            }
            if ( iRatio == null ) {
                if ( index > 5 ) {
                    index++;
                }
            }
            if ( iResolution == null ) {
                if ( index > 6 ) {
                    index++;
                }
            }

            switch ( index ) {
                case 0:
                    return GetCode();
                case 1:
                    return GetCode2();
                case 2:
                    return GetSymbolType();
                case 3:
                    return GetBarWidthReduction();
                case 4:
                    return GetDeviceCompensation();
                case 5:
                    // When both are set, only magnification appears in the tree. The shift above
                    // never yields 5 when both are null, because any index reaching 5 was moved to
                    // 6.
                    if ( iMagnification != null ) {
                        return GetMagnification();
                    } else if ( iNarrow != null ) {
                        return GetNarrowBar();
                    }
                case 6:
                    return GetRatio();
                case 7:
                    return GetResolution();
                default:
                    return null;
            }
        }
    }
    private static final short sColSymbolType = 0;
    private static final short sColCode = 1;
    private static final short sColCode2 = 2;
    private static final short sColResolution = 3;
    private static final short sColBarWidthRed = 4;
    private static final short sColDeviceComp = 5;
    private static final short sColMagnification = 6;
    /**
     * Magnification and narrow bar share index 6, so the set holds eight distinct indices, which
     * matches sColCnt.
     */
    private static final short sColNarrow = 6;
    private static final short sColRatio = 7;
    private static final short sColCnt = 8;

    /* (non-Javadoc)
     * @see com.ralletor.bg.core.server.ui.fileinfo.FI_ITab#getInfoAsElement(org.w3c.dom.Document)
     */
    @Override
    public Element getInfoAsElement( Document pDoc ) {
        // Builds a barcodes element holding a tree element with a title and one tree_element per
        // barcode. The result is not attached to pDoc; the caller places it.
        Element aResult = pDoc.createElement( "barcodes" );

        // Tree
        Element aTree = pDoc.createElement( "tree" );

        // tree title
        appendTextElement( pDoc, aTree, "title", getName() );

        // Reads from the model of the last successful Fill, so the export shows the same barcodes
        // and units as the tree.
        Vector aTopNodes = ( Vector ) iModel.getRoot();

        int aNumberTopNodes = aTopNodes.size();

        // Tree elements
        for ( int aNodesIndex = 0; aNodesIndex < aNumberTopNodes; aNodesIndex++ ) {
            Element aTreeEl = pDoc.createElement( "tree_element" );

            // Unlike the tree, the export lists symbol type first and includes both magnification
            // and narrow bar when both are set. Absent fields add no info element.
            Barcode bc = (Barcode)aTopNodes.elementAt( aNodesIndex );
            // Barcode name
            appendTextElement( pDoc, aTreeEl, "name", bc.GetType() );

            // Barcode symbol type
            appendInfoElement( pDoc, aTreeEl, bc.GetSymbolType() );

            // Barcode Code
            appendInfoElement( pDoc, aTreeEl, bc.GetCode() );

            // Barcode Code2
            appendInfoElement( pDoc, aTreeEl, bc.GetCode2() );

            // Barcode BarWidthReduction
            appendInfoElement( pDoc, aTreeEl, bc.GetBarWidthReduction() );

            // Barcode DeviceCompensation
            appendInfoElement( pDoc, aTreeEl, bc.GetDeviceCompensation() );

            // Barcode Magnification
            appendInfoElement( pDoc, aTreeEl, bc.GetMagnification() );

            // Barcode NarrowBar
            appendInfoElement( pDoc, aTreeEl, bc.GetNarrowBar() );

            // Barcode Ratio
            appendInfoElement( pDoc, aTreeEl, bc.GetRatio() );

            // Barcode Resolution
            appendInfoElement( pDoc, aTreeEl, bc.GetResolution() );

            aTree.appendChild( aTreeEl );
        }
        aResult.appendChild( aTree );

        return aResult;
    }

    /**
     * @param pDoc the XML doco
     * @param pParent the parent element
     * @param pName the element name
     * @param pTitle the title to show
     */
    private void appendTextElement(Document pDoc, Element pParent, String pName, String pTitle) {
        // Wraps pTitle in a single text node inside a new element named pName, appended as the
        // last child of pParent.
        Element aTextElement = pDoc.createElement( pName );
        Text aTextNode = pDoc.createTextNode( pTitle );
        aTextElement.appendChild( aTextNode );
        pParent.appendChild( aTextElement );
    }

    /**
     * @param pDoc the XML doco
     * @param pParent the parent element
     * @param pInfo the Info
     */
    private void appendInfoElement(Document pDoc, Element pParent, String pInfo) {
        // A null value means the field is absent, so no empty info element is written.
        if ( pInfo == null ) {
            return;
        }

        // Each value becomes an info element with one val child holding the localized text.
        Element aInfoElement = pDoc.createElement( "info" );
        appendTextElement( pDoc, aInfoElement, "val", pInfo );
        pParent.appendChild( aInfoElement );
    }
}
