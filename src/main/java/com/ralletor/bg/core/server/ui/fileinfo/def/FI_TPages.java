/*
 * Shows a file's page ranges as a tree in a file-info tab, with each range as a node and its inks
 * as child nodes, and can export the same content as XML. SetData stores the data source and sets
 * the PDF Plus flag. It then calls Fill, which reads Pages, Inks, NrPages and PageRanges from the
 * info hashtable, turns each range into a PageRange (which builds its label and resolves ink
 * numbers into Ink objects), and installs a new DataModel on the tree created once in the
 * constructor. MyRenderer draws the labels and colour swatches, and getInfoAsElement walks the
 * model Fill installed, so a successful Fill must come first.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FI_TPages extends com.ralletor.bg.core.server.ui.fileinfo.FI_ITab {
    DataModel iModel;
    JTree     iTree;
    /**
     * Page numbers, looked up by PageRange at a range's Start/End index plus one, so element 0 is
     * never read as a page.
     */
    Vector    iPages;
    /**
     * PageRange objects in input order; this list itself is the tree root.
     */
    ArrayList iPageRanges;
    Vector    iInks;
    /**
     * Page count from NrPages, used only to build the default range covering every page.
     */
    int       iNPages;
    FI_IData  iData;
    JPanel    iPanel;
    /**
     * True if data corresponds to a "PDF Plus" file.
     */
    boolean   isPDFPlus = false;

    public FI_TPages() {
        Build();
    }

    /**
     * isPDFPlus is reset and recomputed before Fill, because PageRange construction inside Fill
     * reads it to drop inks with repeated names; the return value is Fill's, false meaning the tab
     * has nothing to show.
     */
    public boolean SetData( FI_IData data ) {
        iData = data;
        this.isPDFPlus = false;
        if(this.iData != null){
            Hashtable info = (Hashtable) this.iData.getInfo();
            if(info != null){
                // PDF Plus needs all three conditions: Type equal to "PDF", ScreenSets present as
                // a Hashtable, and that Hashtable non-empty.
                if( "PDF".equals((String) info.get( "Type" ))
                        && info.containsKey( "ScreenSets" ) && (info.get( "ScreenSets" ) instanceof Hashtable) ){
                    @SuppressWarnings("unchecked") Hashtable<String, Object> screenSets = (Hashtable<String, Object>) info.get( "ScreenSets" );
                    if( !screenSets.isEmpty() ){
                        this.isPDFPlus = true;
                    }
                }
            }
        }
        return Fill();
    }

    public String getName() {
        return Loc.translate( "fi.name.PAGERANGES" );
    }

    public JPanel getPanel() {
        return iPanel;
    }

    public void SetUnit( int unit ) {
    }

    /**
     * Runs once from the constructor, so getPanel returns a usable panel before any data is set;
     * later data only swaps the tree model.
     */
    private void Build() {
        GridBagLayout grid = null;
        GridBagConstraints gbc = null;
        JScrollPane scroll = null;
        iPanel = new JPanel();
        iTree = new JTree();
        iTree.setCellRenderer( new MyRenderer() );
        // With the root list hidden and root handles shown, each page range looks like a top-level
        // node that can be expanded to its inks.
        iTree.setRootVisible( false );
        iTree.setShowsRootHandles( true );
        scroll = new JScrollPane( iTree );
        // Matching the viewport to the tree background keeps the empty area below short trees from
        // showing a different colour.
        scroll.getViewport().setBackground( iTree.getBackground() );
        // set the layout of the tabpanel
        grid = new GridBagLayout();
        iPanel.setLayout( grid );
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new java.awt.Insets( 0, 0, 0, 0 );
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        // A single cell with weight 1.0 and BOTH fill lets the scroll pane take all the space the
        // tab gives.
        iPanel.add( scroll, gbc );
    }

    /**
     * Returns false and leaves the previous model in place when Pages or Inks is missing or not a
     * Vector, when a DFVersion entry of type BG_TUInt32 is present, or when the ink list is empty.
     */
    @SuppressWarnings("unchecked")
    private boolean Fill() {
        Object rangeObj;
        Hashtable data = (Hashtable) iData.getInfo();
        if( !data.containsKey( "Pages" ) || !( data.get( "Pages" ) instanceof Vector ) ) {
            return false;
        }
        if( !data.containsKey( "Inks" ) || !( data.get( "Inks" ) instanceof Vector ) ) {
            return false;
        }
        if( data.containsKey( "DFVersion" ) && ( data.get( "DFVersion" ) instanceof BG_TUInt32 ) ) {
            return false;
        }

        Vector ranges;
        iPages = (Vector) data.get( "Pages" );

        iInks = (Vector) data.get( "Inks" );
        if( iInks.isEmpty() ) {
            // if no inkdata available return imediately
            return false;
        }

        // NrPages must be present as a Number once the earlier checks pass.
        iNPages = ( (Number) data.get( "NrPages" ) ).intValue();
        rangeObj = data.get( "PageRanges" );
        if( (rangeObj != null) && (rangeObj instanceof Vector) ) {
            ranges = (Vector) rangeObj;
        } else {
            ranges = null;
        }
        // Example: NrPages 4 and three inks with no PageRanges give one range with Start 0, End 3
        // and Inks [1, 2, 3]; ink aliases are 1-based because Ink is built with the alias minus
        // one.
        if( (ranges == null) || ranges.isEmpty() ){
            // no ranges given: one range over all pages using all inks
            ranges = new Vector( 1 );
            Hashtable pg = new Hashtable( 3 );
            pg.put( "Start", new BG_TUInt32( 0 ) );
            pg.put( "End", new BG_TUInt32( iNPages - 1 ) );
            Vector alias = new Vector( iInks.size() );
            BG_TUInt32 nr;
            for( int i = 1; i <= iInks.size(); i++ ) {
                nr = new BG_TUInt32( i );
                alias.add( nr );
            }
            pg.put( "Inks", alias );
            ranges.add( pg );
        }
        iPageRanges = new ArrayList( ranges.size() );
        PageRange rangeObject;
        Hashtable rangeInfo;
        // Each element must be a Hashtable holding BG_TUInt32 Start and End and a Vector of
        // BG_TUInt32 ink aliases, as the PageRange constructor reads them without checks.
        for( Iterator<Hashtable> nextRange = ranges.iterator(); nextRange.hasNext();) {
            rangeInfo = nextRange.next();
            rangeObject = new PageRange( rangeInfo );
            iPageRanges.add( rangeObject );
        }
        // A fresh model replaces the old one, so the tree rebuilds fully on each SetData instead
        // of relying on model events.
        iModel = new DataModel( iPageRanges );
        iTree.setModel( iModel );
        // expand the root also if it is not visible
        if( iTree.getRowCount() == 1 ){
            iTree.expandRow( 0 );
        }
        return true;
    }

    public void BGFree() {
    }

    class MyRenderer extends DefaultTreeCellRenderer {
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus ) {
            // The default call sets selection and focus colours; only text and icon are
            // overridden, and the root list keeps the default rendering.
            super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );
            if( value instanceof PageRange ) {
                setText( ( (PageRange) value ).GetName() );
                setIcon( null );
            } else if( value instanceof Ink ) {
                Ink ink = (Ink) value;
                setText( ink.GetName() );
                Icon icon = null;
                // getDouble defaults each component to -1, so a swatch is drawn only when R, G and
                // B were all present; otherwise a 20x20 empty icon keeps ink names aligned.
                if( ( ink.GetRValue() != -1 ) && ( ink.GetGValue() != -1 ) && ( ink.GetBValue() != -1 ) ) {
                    icon = new FI_TInks.RGBIcon( ink.GetRValue(), ink.GetGValue(), ink.GetBValue() );
                } else {
                    icon = new BG_TImageIcon.EmptyIcon( 20, 20 );
                }
                setIcon( icon );
            }
            return this;
        }
    }

    /**
     * Three-level tree: the ArrayList root holds PageRange nodes, and each PageRange holds Ink
     * leaves; any other object has no children.
     */
    public class DataModel implements TreeModel {
        ArrayList        iData;

        private Vector   treeModelListeners = new Vector();

        public DataModel( ArrayList data ) {
            super();
            iData = data;
        }

        public void addTreeModelListener( TreeModelListener l ) {
            treeModelListeners.addElement( l );
        }

        public void removeTreeModelListener( TreeModelListener l ) {
            treeModelListeners.removeElement( l );
        }

        public Object getChild( Object parent, int index ) {
            if( parent instanceof ArrayList ) {
                return ( (ArrayList) parent ).get( index );
            } else if( parent instanceof PageRange ) {
                return ( (PageRange) parent ).GetInk( index );
            }
            return null;
        }

        public Object getRoot() {
            return iData;
        }

        public int getChildCount( Object parent ) {
            if( parent instanceof ArrayList ) {
                return ( (ArrayList) parent ).size();
            } else if( parent instanceof PageRange ) {
                return ( (PageRange) parent ).GetInkCount();
            }
            return 0;
        }

        public int getIndexOfChild( Object parent, Object child ) {
            if( parent instanceof ArrayList ) {
                return ( (ArrayList) parent ).indexOf( child );
            } else if( parent instanceof PageRange ) {
                return ( (PageRange) parent ).IndexOfInk( child );
            }
            // Unknown parents report index 0, not -1.
            return 0;
        }

        public boolean isLeaf( Object node ) {
            if( (node instanceof ArrayList) || (node instanceof PageRange) ) {
                return false;
            }
            return true;
        }

        /**
         * Edits are ignored, so the tree is read-only.
         */
        public void valueForPathChanged( TreePath path, Object newValue ) {
        }
    }

    private class PageRange {
        String iName;

        Vector<Ink> iInkList;

        /**
         * Builds the label from page numbers. Example without spreads: Pages [x, 1, 2, 3, 5],
         * Start 0, End 3 gives pageFrom 1; pages 2 and 3 each follow by one and extend the run,
         * and 5 breaks it, so the label is the range prefix followed by "1 - 3, 5".
         */
        PageRange( Hashtable range ) {
            int end = ((BG_TUInt32) range.get("End")).intValue();
            int start = ((BG_TUInt32) range.get("Start")).intValue();
            int pageToAdd = ((Number) iPages.elementAt(end + 1)).intValue();
            int pageFrom = ((Number) iPages.elementAt(start + 1)).intValue();
            // check if it is one page
            if (pageToAdd == pageFrom) {
                // First and last page numbers are equal, so the range is labelled as one page.
                iName = Loc.translate( "fi.page.page", Integer.toString(pageFrom));
            } else {
                int pageNr, fromNr;
                StringBuffer buf = new StringBuffer(Loc.translate( "fi.page.pagerange") + " ");
                fromNr = pageFrom;
                pageNr = fromNr;
                buf.append(GetStringForPageNr( fromNr));
                boolean patch = false;
                // The data source must be an FI_TData here; a null readersSpread counts as no
                // spreads.
                Boolean bSpread = ((FI_TData) iData).readersSpread();
                boolean readersSpread = bSpread != null ? bSpread.booleanValue() : false;
                // Walks pages after the first up to End inclusive; patch records an open run that
                // still needs its " - last" suffix. With spreads, runs step by two: Pages [x, 1,
                // 3, 5], Start 0, End 2 gives "0/1 - 4/5".
                for( int j=start+1; j<end+1; j++){
                    pageToAdd = ((Number) iPages.elementAt(j + 1)).intValue();
                    // if spreads, we should check if +2. If not, no Spread and we should write the page
                    // Ex: readerspreak. 0 1 4 5 8 9
                    if (( !readersSpread && (pageToAdd == pageNr+1)) || (readersSpread && (pageToAdd == pageNr + 2))){
                        pageNr = pageToAdd;
                        patch = true;
                        // check if end
                        if( j == end ){
                            buf.append( " - ");
                            buf.append( GetStringForPageNr( pageNr ));
                        }
                    } else {
                        if( patch ){
                            buf.append( " - ");
                            buf.append( GetStringForPageNr( pageNr ));
                            patch = false;
                        }
                        buf.append( ", ");
                        buf.append( GetStringForPageNr( pageToAdd ));
                        pageNr = pageToAdd;
                    }
                }
                iName = buf.toString();
            }

            BG_TUInt32 ink;
            iInkList = new Vector<>(((Vector) range.get("Inks")).size());

            // Aliases are 1-based ink numbers; in PDF Plus mode an ink whose resolved name is
            // already in this range's list is skipped, so each name appears once.
            for (Iterator<BG_TUInt32> nextAlias = ((Vector<BG_TUInt32>) range.get("Inks"))
                    .iterator(); nextAlias.hasNext(); ) {
                ink = nextAlias.next();
                int inkNr = ink.intValue();
                try {
                    boolean if_add = true;
                    Ink _inks = new Ink( inkNr - 1 );
                    if( isPDFPlus ){
                        for(int j=0; j<iInkList.size(); j++){
                            if( _inks.GetName().equals( iInkList.elementAt( j ).GetName()) ){
                                if_add = false;
                                break;
                            }
                        }
                    }
                    if( if_add ){
                        iInkList.add( _inks );
                    }
                }catch (Exception e){
                    System.out.println(e.getMessage());
                }
            }
        }

        Ink GetInk( int i ) {
            return iInkList.elementAt( i );
        }

        int GetInkCount() {
            return iInkList.size();
        }

        int IndexOfInk( Object ink ) {
            return iInkList.indexOf( ink );
        }

        String GetName() {
            return iName;
        }
    }

    /**
     * In spread mode a page is shown as the pair ending at it, so 5 becomes "4/5"; otherwise the
     * number is shown as is.
     */
    private String GetStringForPageNr(int pageNr) {
        StringBuffer page = new StringBuffer();
        Boolean bSpread = ((FI_TData) iData).readersSpread();
        if( bSpread != null && bSpread.booleanValue()) {
            page.append(Integer.toString(pageNr - 1));
            page.append( "/");
            page.append( Integer.toString(pageNr));
        } else {
            page.append( Integer.toString(pageNr));
        }
        return page.toString();
    }

    /**
     * Resolves a 0-based index into the file's ink list into a display name and RGB components.
     */
    class Ink {
        String iName;

        /**
         * Each component is -1 when the ink entry lacks it; the renderer and the XML export read
         * these values as stored.
         */
        float iR, iB, iG;

        Ink( int nr ) throws Exception {
            if( (nr < 0) || (nr >= iInks.size()) )
                throw new Exception( "Ink " + nr + " not found! " );
            Hashtable ink = (Hashtable) iInks.elementAt( nr );
            String type,m;
            if( ink != null ) {
                iR = (float) FI_IData.getDouble( ink, "R", -1 );
                iG = (float) FI_IData.getDouble( ink, "G", -1 );
                iB = (float) FI_IData.getDouble( ink, "B", -1 );
            } else {
                throw new Exception( "Ink " + nr + " not found! " );
            }
            m = (String) ink.get( "Color" );
            type = (String) ink.get( "Type" );
            // Process inks C, K, Y and M get their own localized names, other process colours and
            // designer inks are wrapped in a localized template, and any other type goes to
            // translateInkName, whose failure leaves the raw Color value as the name.
            if( "process".equalsIgnoreCase( type ) ) {
                if( "C".equals( m ) ) {
                    m = Loc.translate( "fi.pages.ink.cyan");
                } else if( "K".equals( m ) ) {
                    m = Loc.translate( "fi.pages.ink.black");
                } else if( "Y".equals( m ) ) {
                    m = Loc.translate( "fi.pages.ink.yellow");
                } else if( "M".equals( m ) ) {
                    m = Loc.translate( "fi.pages.ink.magenta");
                } else {
                    m = Loc.translate( "fi.pages.ink.process", m);
                }
            } else if( "designer".equalsIgnoreCase( type ) ) {
                m = Loc.translate( "fi.pages.ink.designer", m);
            } else {
                try{
                    m = iDataProvider.translateInkName( type , m );
                } catch( Throwable t ){
                    t.printStackTrace();
                }
            }
            iName = m;
        }

        float GetRValue() {
            return iR;
        }

        float GetBValue() {
            return iB;
        }

        float GetGValue() {
            return iG;
        }

        String GetName() {
            return iName;
        }
    }

    /* (non-Javadoc)
     *  @see com.ralletor.bg.core.server.ui.fileinfo.FI_ITab#getInfoAsElement(org.w3c.dom.Document)
     */
    @Override
    public org.w3c.dom.Element getInfoAsElement( org.w3c.dom.Document doc ) {
        // Emits a pageranges element with the tab title and one pagerange per range, each holding
        // its name and one pagerange_ink per ink.
        org.w3c.dom.Element colorTabInfoElement = doc.createElement( "pageranges" );
        StringBuffer buffer = new StringBuffer( 40 );
        appendTextElement( doc, colorTabInfoElement, "title", getName() );
        DataModel dataModel = iModel;
        // Reads the model installed by the last successful Fill, so it reflects what the tree
        // shows.
        ArrayList data = (ArrayList) dataModel.getRoot();
        for( int i = 0, dataSize = data.size(); i < dataSize; i++ ) {
            org.w3c.dom.Element pageRangeElem = doc.createElement( "pagerange" );
            PageRange pageRange = (PageRange) data.get( i );
            appendTextElement( doc, pageRangeElem, "pagerange_name", pageRange.GetName() );
            for( int j = 0; j < pageRange.GetInkCount(); j++ ) {
                org.w3c.dom.Element inkElem = doc.createElement( "pagerange_ink" );
                Ink ink = pageRange.GetInk( j );
                // The buffer is reused for every ink and cleared first so earlier colours do not
                // carry over.
                buffer.setLength( 0 );
                // Components are scaled by 255 and printed as floats: R 0.5 gives "127.5", and a
                // missing component (-1) gives "-255.0".
                buffer.append( "rgb(" ).append( ink.GetRValue() * 255 ).append( "," ).append( ink.GetGValue() * 255 ).append( "," ).append( ink.GetBValue() * 255 ).append( ")" );
                appendTextElement( doc, inkElem, "rgb", buffer.toString() );
                appendTextElement( doc, inkElem, "name", ink.GetName() );
                pageRangeElem.appendChild( inkElem );
            }
            colorTabInfoElement.appendChild( pageRangeElem );
        }
        return colorTabInfoElement;
    }

    /**
     * Append a child dom element to an element.
     * 
     * @param doc org.w3c.dom.Document
     * @param parentNode org.w3c.dom.Element
     * @param elementName java.lang.String
     * @param value java.lang.String
     */
    private void appendTextElement( org.w3c.dom.Document doc, org.w3c.dom.Element parentNode, String elementName, String value ) {
        // The value goes into a single text node under a new element named elementName, which is
        // appended as the last child of parentNode.
        org.w3c.dom.Element elem = doc.createElement( elementName );
        org.w3c.dom.Text textNode = doc.createTextNode( value );
        elem.appendChild( textNode );
        parentNode.appendChild( elem );
    }
}
