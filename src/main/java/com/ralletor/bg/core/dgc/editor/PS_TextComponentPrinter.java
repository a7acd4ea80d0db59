package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;

/**
 * Printing implementation for JTextPane documents (which implies then also for JEditorPane with text/html document type)
 */
public class PS_TextComponentPrinter implements Printable, Pageable
{
    private String mHeaderStr;
    private String mFooterStr;
    private Font mHeaderFooterFont = null;
    private int mPageNrOffset = 0;
    private boolean mIsLayoutedWithGraphics = false;

    private View mRoot;
    private PageFormat mUserSpecifiedPageFormat;
    private int mNumPages;
    private double mPrintX;
    private double mPrintY;
    private double mPrintWidth;
    private double mPrintHeight;
    private Rectangle mDocumentCompleteRectangle;
    private ArrayList<Double> mPageLengths = new ArrayList<Double>();
    private ArrayList<Double> mPageOffsets = new ArrayList<Double>();
    private double mPageStart = 0.0;

    // keep track of graphics for Html instances, for which
    // we're doing our own layout
    private final AtomicReference<Graphics2D> mCurrentGraphics2D = new AtomicReference<Graphics2D>(null);

    JTextComponent mTextComponentPrintReady;

    // keyword parameters
    static int OFFSET_TOP           = 5;
    static int OFFSET_BOTTOM        = 5;
    static int OFFSET_LOGO_TOP      = 10;
    static int OFFSET_LOGO_BOTTOM   = 5;
    static int PREF_HEIGHT_LOGO     = 28;
    
    // keyword parameters
	final static double MARGIN_ADJUST_KEEPWITHNEXT = 0.8;
	final static double MARGIN_ADJUST_KEEPWITHPREVIOUS = 0.97;

    /**
     * Creates a new PS_TextComponentPrinter which will print all of the document
     * displayed by textComponent.  The textComponent can
     * subsequently be changed, and its document will be reflected in the
     * printed output.
     */
    public PS_TextComponentPrinter(JTextComponent textComponent, String headerText, String footerText, Font headerFooterFont, PageFormat pageFormat, int pageNrOffset)
    {
        mHeaderStr = headerText;
        mFooterStr = footerText;
        mHeaderFooterFont = headerFooterFont;
        mPageNrOffset = pageNrOffset;
        
        // A PS_PrintableEditorPane is printed as it is. Any other component is replaced by a clone
        // sharing its document, so that print-time font metrics can be injected without touching
        // the on-screen component.
        if(textComponent instanceof PS_PrintableEditorPane){
        	mTextComponentPrintReady = textComponent;
        } else{
        	mTextComponentPrintReady = cloneToPrintableTextComponent(textComponent);
        }
        setPageFormat(pageFormat);
    }

    /**
     * Change the PageFormat used to layout the HTML body.
     * @param pageFormat the printing format for the document
     */
    public void setPageFormat(PageFormat pageFormat)
    {
    	// Layout here must use screen font metrics, because no print graphics exist yet.
    	// print_body redoes the layout once with the printer's graphics.
    	setGraphicsForTextComponent(null);
        
        mUserSpecifiedPageFormat = pageFormat;
        mPrintX = pageFormat.getImageableX();
        mPrintY = pageFormat.getImageableY();
        mPrintWidth = pageFormat.getImageableWidth();
        mPrintHeight = pageFormat.getImageableHeight();
        layoutPages();
    }
    
    /**
     * Prints the body of the page, followed by the header and footer.
     */
    public int print(Graphics g, PageFormat pageFormat, int page)
    throws PrinterException
    {
        Graphics2D g2d = (Graphics2D) g; // alias
        
        // print the page body
        int printResult;
        printResult = print_body(g2d, pageFormat, page);
        if (printResult == PAGE_EXISTS) {
            // The header, footer and logo lie above and below the imageable area, so the clip is
            // widened to the whole page before drawing them.
            g2d.setClip(0, 0, (int) pageFormat.getWidth(), (int) pageFormat.getHeight());
            // paint the page header and footer including logo
            drawHeaderAndFooter(page+1,g2d,pageFormat);
        }  
        return printResult;
    }
    
	/* (non-Javadoc)
	 * @see java.awt.print.Pageable#getNumberOfPages()
	 */
	public int getNumberOfPages()
	{
		return mNumPages;
	}

	/* (non-Javadoc)
	 * @see java.awt.print.Pageable#getPrintable(int)
	 */
	public Printable getPrintable(int pageIndex)
	{
		return this;
	}
	
	
    
    /**
     * Create and return a PageFormat instance to be associated with a page
     * of the document.  The page will be an exact copy of the user-specified
     * PageFormat, except that the page length may be different.  This will be
     * due to the fact that we need to make sure that components of the document
     * are not split across multiple pages, which requires that some pages will
     * have less content than normal.
     *
     * @param pageIndex index of the page (starting at zero)
     * @return the PageFormat to be used with the page
     */
	public PageFormat getPageFormat(int pageIndex)
	{
        // Are we returning the pageFormat as specified by the user, or a modified
        // clone to allow for varying page lengths?  If we're past the last page, where
        // (presumably) we're just printing the bottom end-of-document notes, don't
        // mess around with it.
		if (pageIndex >= mNumPages-1) {
            // mPageLengths has one entry fewer than mNumPages, because the last page is the
            // remainder after the final break. That page, and any index beyond it, uses the
            // unmodified format.
            return mUserSpecifiedPageFormat;
		}
            
        // Find the length of the current page
        double pageLength = mPageLengths.get(pageIndex);

        // Create a clone to the user-specified PageFormat
        PageFormat modifiedPageFormat = (PageFormat) mUserSpecifiedPageFormat.clone();
            
        // Get a copy of the printable area as specified by the user.  Reset
        // its height to the modified value, then modify the pageFormat
        // object to reflect the changes.
        Paper paper = modifiedPageFormat.getPaper();
        // Paper coordinates are always portrait, so for landscape the x/y origin and width/height
        // pairs are swapped.
        if (modifiedPageFormat.getOrientation() == PageFormat.PORTRAIT) {
    		paper.setImageableArea(mPrintX, mPrintY, mPrintWidth, pageLength);
        }
        else {
    		paper.setImageableArea(mPrintY, mPrintX, pageLength, mPrintWidth);
        }
        modifiedPageFormat.setPaper(paper);
		return modifiedPageFormat;
	}
	
	/**
	 * (after calling <code>print</code>) draw the appropriate header and
	 * footer on the supplied <code>Graphics</code> object
	 */
	private void drawHeaderAndFooter(int pageNumber, Graphics g, PageFormat pageFormat)
	{
		// Use the user-specified pageFormat, unless the supplied pageFormat
		// has a taller imageable area.
		PageFormat headerPageFormat = mUserSpecifiedPageFormat;
    	// Pages shortened by getPageFormat report a smaller imageable height. Using the user
    	// format keeps the footer at the same height on every page.
    	if(pageFormat.getImageableHeight() > mUserSpecifiedPageFormat.getImageableHeight()) {
            headerPageFormat = pageFormat;
    	}
	
        // Draw any headers or footers
        int iX = (int) headerPageFormat.getImageableX();
        int iY = (int) headerPageFormat.getImageableY();
        int iWidth = (int) headerPageFormat.getImageableWidth();
        int iHeight = (int) headerPageFormat.getImageableHeight();

		Graphics2D g2d = (Graphics2D) g; // alias methodes + setting color
		g2d.setColor(Color.black);

		
		// plak het logo
		Image img = PS_InfoBox.kEskoLogo.getImage();
		if (img != null)
		{
			// determine fit - maintain aspect ratio
			double W = (double)img.getWidth(null);
			double H = (double)img.getHeight(null);
			double finalW = W, finalH = H;
			double pref_H = PREF_HEIGHT_LOGO;
			// Room above the imageable area for the logo. For example, iY=72 gives 72-5-10-5=52,
			// so the preferred 28 is used. The logo then spans y=34..62, ending 10 above the
			// header line at 67.
			double max_H = (float)(iY-OFFSET_TOP-OFFSET_LOGO_TOP-OFFSET_LOGO_BOTTOM);
			if(max_H < pref_H){
				finalH = max_H;
			}else{
				finalH = pref_H;
			}
			// Skips the logo when there is no room, or when the image height is not yet known
			// (getHeight returns -1 until loaded).
			if(finalH > 1.0 && H > 1.0){
				double ratio = finalH/H;
				finalW = W * ratio;
				finalH = H * ratio;
				g2d.drawImage(img,iX, iY-OFFSET_TOP-OFFSET_LOGO_BOTTOM-(int)finalH, (int)finalW, (int)finalH,null, null);
			}
		}
		g2d.setFont(mHeaderFooterFont);
		FontMetrics   fm = g2d.getFontMetrics();

        g2d.drawLine(iX, iY-OFFSET_TOP, iX+iWidth, iY-OFFSET_TOP);
		// Header text is right-aligned, with its descenders 3 units above the header line.
		g2d.drawString(mHeaderStr,iX+iWidth-fm.stringWidth(mHeaderStr),iY - fm.getMaxDescent() - 3-OFFSET_TOP);
		
	 	fm       = g2d.getFontMetrics();
	 	Rectangle2D r  = fm.getMaxCharBounds(g2d);
        g2d.drawLine(iX, iY+iHeight+OFFSET_BOTTOM, iX+iWidth, iY+iHeight+OFFSET_BOTTOM);
	 	// Footer baseline sits one maximum character height plus 3 below the footer line.
	 	g2d.drawString(mFooterStr, iX, iY+iHeight+(int)r.getHeight()+3+OFFSET_BOTTOM);

	 	// plak de paginanummers op de footer
	 	// the printed page number is +1 (base=0) compared to the supplied pagenumber
        String pageNumberStr = "p." + (pageNumber+mPageNrOffset);

        g2d.drawString(pageNumberStr, iX+(iWidth-fm.stringWidth(pageNumberStr))/2, iY+iHeight+(int)r.getHeight()+3+OFFSET_BOTTOM);
		
	}
	
    /**
     * Clone a text component so the text component can be substituted
     * for printing.
     */
    private JTextComponent cloneToPrintableTextComponent(final JTextComponent textComponent) {
        JTextComponent clone = null;
        if (textComponent instanceof JTextField) {
            clone = new JTextField() {
                {
                    setHorizontalAlignment(((JTextField) textComponent).getHorizontalAlignment());
                }
                @Override
                public FontMetrics getFontMetrics(Font font) {
                    // The atomic reference itself is final and never null, so only its content
                    // matters. While printing, text is measured with the printer graphics, so line
                    // breaks in layout match what is painted.
                    if ((mCurrentGraphics2D == null) || (mCurrentGraphics2D.get() == null)) {
                        return super.getFontMetrics(font);
                    }
                    else {
                        return mCurrentGraphics2D.get().getFontMetrics(font);
                    }
                }
            };
        } 
        else if (textComponent instanceof JTextArea) {
            clone = new JTextArea() {
                {
                    JTextArea textArea = (JTextArea) textComponent;
                    setLineWrap(textArea.getLineWrap());
                    setWrapStyleWord(textArea.getWrapStyleWord());
                    setTabSize(textArea.getTabSize());
                }
                @Override
                public FontMetrics getFontMetrics(Font font) {
                    if ((mCurrentGraphics2D == null) || (mCurrentGraphics2D.get() == null)) {
                        return super.getFontMetrics(font);
                    }
                    else {
                        return mCurrentGraphics2D.get().getFontMetrics(font);
                    }
                }
            };
        } 
        else if (textComponent instanceof JTextPane) {
            clone = new JTextPane() {
                @Override
                public FontMetrics getFontMetrics(Font font) {
                    if ((mCurrentGraphics2D == null) || (mCurrentGraphics2D.get() == null)) {
                        return super.getFontMetrics(font);
                    }
                    else {
                        return mCurrentGraphics2D.get().getFontMetrics(font);
                    }
                }
                @Override
                public EditorKit getEditorKit() {
                    // While the clone shares the original's document, the original's editor kit is
                    // returned. This keeps the original's view factory (for example for HTML).
                    // Before setDocument runs, the documents differ and the default kit is used.
                    if (getDocument() == textComponent.getDocument()) {
                        return ((JTextPane) textComponent).getEditorKit();
                    }
                    else {
                        return super.getEditorKit();
                    }
                }
            };
        } 
        else if (textComponent instanceof JEditorPane) {
            clone = new JEditorPane() {
                @Override
                public FontMetrics getFontMetrics(Font font) {
                    if ((mCurrentGraphics2D == null) || (mCurrentGraphics2D.get() == null)) {
                        return super.getFontMetrics(font);
                    }
                    else {
                        return mCurrentGraphics2D.get().getFontMetrics(font);
                    }
                }
                @Override
                public EditorKit getEditorKit() {
                    if (getDocument() == textComponent.getDocument()) {
                        return ((JEditorPane) textComponent).getEditorKit();
                    }
                    else {
                        return super.getEditorKit();
                    }
                }
            };
        }
        
        // No border, so border insets do not shift the content away from the imageable origin.
        clone.setBorder(null);
        clone.setOpaque(textComponent.isOpaque());
        clone.setEditable(textComponent.isEditable());
        clone.setEnabled(textComponent.isEnabled());
        clone.setFont(textComponent.getFont());
        clone.setBackground(textComponent.getBackground());
        clone.setForeground(textComponent.getForeground());
        clone.setComponentOrientation(textComponent.getComponentOrientation());
        if (clone instanceof JEditorPane) {
            clone.putClientProperty(
                    JEditorPane.HONOR_DISPLAY_PROPERTIES,
                    textComponent.getClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES));
            clone.putClientProperty(
                    JEditorPane.W3C_LENGTH_UNITS,
                    textComponent.getClientProperty(JEditorPane.W3C_LENGTH_UNITS));
            clone.putClientProperty("charset", textComponent.getClientProperty("charset"));
        }
        // The document is set last, after fonts and client properties, and is shared rather than
        // copied. Later edits to the original therefore show up in the printout.
        clone.setDocument(textComponent.getDocument());
        return clone;
    }

    /**
     * Set/unset the current graphics for the printable document.
     */
    private void setGraphicsForTextComponent(Graphics2D graphics) {
        mCurrentGraphics2D.set(graphics);
        if(mTextComponentPrintReady instanceof PS_PrintableEditorPane){
        	((PS_PrintableEditorPane)mTextComponentPrintReady).setGraphics2D(graphics);
        }
    }
    /**
     * Lays out the document into pages.  The business logic defining
     * layout occurs in this method.
     */
    private void layoutPages()
    {
        // start from a fresh pagination
        mPageLengths.clear();
        mPageOffsets.clear();
        mPageStart = 0.0;

        Element e = mTextComponentPrintReady.getDocument().getDefaultRootElement();
        // A separate view tree is built from the document. Resizing it to the page width does not
        // disturb the views shown on screen.
        ViewFactory f = mTextComponentPrintReady.getUI().getEditorKit(mTextComponentPrintReady).getViewFactory();
        mRoot = f.create(e);

        // we pretend the root View has a parent, so
        // to allow the text component to access its container
        final ViewFactory vf = f;
        final Container mContainer = mTextComponentPrintReady;
        mRoot.setParent(new ParentView(mRoot, vf, mContainer));

        // the view returned by editor kit will create a root view with length zero,
        // so set it now
        mRoot.setSize((float) mPrintWidth,(float) mPrintHeight);

        // find the complete size of the layed out document when there are no page breaks.
        double height = mRoot.getPreferredSpan(View.Y_AXIS);
        // Child allocations derived from this rectangle include mPrintY, which breakPage subtracts
        // again.
        mDocumentCompleteRectangle = new Rectangle((int) mPrintX, (int) mPrintY, (int)mPrintWidth, (int) height);

        // if the document needs to be broken into pages, then do so
        if (height > mPrintHeight) {
            paginate(mRoot, mDocumentCompleteRectangle);
        }

        // The getNumberOfPages() method returns the number of pages in the document
        mNumPages = mPageLengths.size() + 1;
    }

    /**
     * The print body method. This is where the contents of the document are actually drawn onto the graphics context 
     */
    public int print_body(Graphics g, PageFormat pageFormat, int pageIndex)
    {
        // A copy is used so the translation below does not leak into the header and footer drawing
        // in print(). The copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        setGraphicsForTextComponent(g2d);
        
        // The first print call re-lays out with printer metrics. A page count read before it may
        // therefore differ from the final one.
        if (!mIsLayoutedWithGraphics) {
            layoutPages();
            mIsLayoutedWithGraphics = true;
        }
        
        if (pageIndex >= mNumPages) {
            return NO_SUCH_PAGE;
        }

        // The graphics have already been translated to the origin of the
        // drawable bounds.  Translate to the origin of this page
        // by subtracting the start of the page from the current position
        double yTranslate = 0.0;
        // Page n shows the document starting from the n-th break offset. For example, offset 700
        // gives a translate of -700.
        if (pageIndex > 0) {
            double previousPageBottom = mPageOffsets.get(pageIndex-1);
            yTranslate -= previousPageBottom;
        }
        g2d.translate(0.0, yTranslate);
        mRoot.paint(g2d, mDocumentCompleteRectangle);
        g2d.dispose();
        setGraphicsForTextComponent(null);
        return PAGE_EXISTS;
    }

    /**
     * Intelligently splits the document into pages.
     * @param The view to paginate
     * @param The screen rectangle for the view
     */
    private void paginate(View view, Rectangle2D allocation)
    {
        // Find the preferred height of the view, and set its size internally
        double preferredHeight = view.getPreferredSpan(View.Y_AXIS);
        // Sizing the view to its preferred height makes getChildAllocation report real child
        // positions.
        view.setSize((float) mPrintWidth, (float) preferredHeight);

        // get a count of the children
        int childCount = view.getViewCount();

        // iterate over all of the children
        for (int i=0; i<childCount; i++)
        {
            // get the child view
            View childView = view.getView(i);

            // get the screen rectangle of this child view
            Shape childAllocation = view.getChildAllocation(i, allocation);

            // get the bounting rectangle
            if (childAllocation == null) {
                continue;
            }
            Rectangle2D childRect = childAllocation.getBounds2D();

            // Check for a page break
            if (childView.getElement().getName().equalsIgnoreCase("p")) {
                String pageBreakAttr = (String) childView.getElement().getAttributes().getAttribute(HTML.Attribute.CLASS);
                if ((pageBreakAttr != null) && pageBreakAttr.equalsIgnoreCase("page-break-before")) {
                    double childStart = childRect.getY();
                    if ((childStart - mPageStart - mPrintY) > 1.0) {
                        breakPage(childStart);
                        continue;
                    }
                }
            }
            
            // find out the position of this child relative to the current page start
            double childStart = childRect.getY();
            // childStart is absolute, but childEnd is relative to the current page start, so it is
            // compared against mPrintY + mPrintHeight. For example, with mPrintY=72, height 700
            // and mPageStart 700, a child at 1400 of height 50 ends at 750 < 772 and fits.
            double childEnd = childStart + childRect.getHeight() - mPageStart;

			// Verify not at the top of the page ...
            if ((childCount > 1) && (i == 0) && (childRect.getHeight() < mPrintHeight)
                    && ((allocation.getY() - mPageStart - mPrintY) > 1.0)) {
            	// The first childview in the parent view is at the top of the page,
            	// so essentially this childview should not be splitted on page breaks.
            	// - If it spans up to the end of the page, assume that is may split and continue splitting,
            	// - If not allig with the bottom of page, assume that is starts at the top of the page
            	//   (Now!) and force page break, no point of doing magic.
            	if(!(childEnd < (mPrintY + (mPrintHeight * MARGIN_ADJUST_KEEPWITHNEXT)))){
            		breakPage(allocation.getY());
            	}
            } 
			// Aligeren ...
            else {
            	// The last childview may span some pixels across the bottom of the page (slightly below mPrintHeight)
            	// In such a case, skip the childview and align on previous page ...
            	// Also avoid breaking page for the last view child since it is a small content
	        	// eg. signature block, signature picture, initials, ...
            	if((childCount > 1) && (i == (childCount-1))){
            		// The upper threshold is 700/0.97 ≈ 721.6, giving 793.6. A last child ending
            		// between 772 and 793.6 ends the page at the parent's bottom instead of
            		// splitting it.
            		if(childEnd < (mPrintY + (mPrintHeight))){
            			// fits well, do nothing
            		}else if(childEnd < (mPrintY + (mPrintHeight /MARGIN_ADJUST_KEEPWITHPREVIOUS))){
            			// slightly over the bottom, but fits on page, skip to previous page
                		breakPage(allocation.getY()+allocation.getHeight());
            		}else{
            			// continue as before
                		if (childEnd >= (mPrintY + mPrintHeight))
                		{
                			// check if it has children ...
                			if(childView.getViewCount() == 0){
                				// a break is necessary
                				breakPage(childRect.getY());
                			}else{
        		                // the child should be broken into seperate pieces, so recurse
        		                paginate(childView, childRect);
                			}
                		}
            		}
            	}
            	// can not decide. continue as before
            	else{
            		// A leaf that crosses the bottom breaks at its own top. A child with views of
            		// its own is split by recursing into it.
            		if (childEnd >= (mPrintY + mPrintHeight))
            		{
            			// check if it has children ...
            			if(childView.getViewCount() == 0){
            				// a break is necessary
            				breakPage(childRect.getY());
            			}else{
    			                // the child should be broken into separate pieces, so recurse
    			                paginate(childView, childRect);
            			}
            		}
            	}
            }
        }
    }

    /**
     * Breaks the page and appropriately computes the
     * page heights.
     */
    private void breakPage(double position)
    {
        // position includes mPrintY. For example, mPageStart 0, position 772 and mPrintY 72 give a
        // page length of 700 and a new page start of 700. Lengths are per page; offsets are
        // cumulative.
        double pageHeight =  (position - mPageStart) - mPrintY;
        mPageStart = position - mPrintY;
        mPageLengths.add(new Double(pageHeight));
        mPageOffsets.add(new Double(mPageStart));
    }
    
    
    /**
     * Inner class to create a pseudo parent view
     */
    static class ParentView extends View
    {
        ViewFactory viewFactory;
        Container container;

        public ParentView(View v, ViewFactory vf, Container c)
        {
            // Shares the root's element, so lookups through the parent see the same document root.
            super(v.getElement());
            viewFactory = vf;
            container = c;
        }

        public ViewFactory getViewFactory()
        {
            return viewFactory;
        }

        public Container getContainer()
        {
            return container;
        }

        public void paint(Graphics g, Shape allocation) { }
        public float getPreferredSpan(int axis) { return 0.0f; }
        public int viewToModel(float x, float y, Shape a, Position.Bias[]  biasReturn) { return 0; }
        public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException { return a; }
    }
}
