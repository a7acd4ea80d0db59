/*
 * Shows HTML text in modal option dialogs. One is a report dialog that can print its page or save
 * it to a file, and the other is a simpler info box for HTML or plain text. showReport and
 * doShowInfoBox both walk up the component tree to the owning Frame or Dialog, build the dialog,
 * pack it, size it and show it. The report dialog uses an editor kit whose view factory turns
 * jcomponent tags into live Swing components; it looks each one up by key in the table that
 * showReport stores, then draws it scaled inside the text. The instance's single editor pane is
 * filled by the report dialog and later handed to the printer, and static helpers lay out
 * component trees and render a component into an image.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrintQuality;
import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class PS_InfoBox
{
	public static BG_TImageIcon kEskoLogo = new BG_TImageIcon("esko_logo.png");

	/**
	 * One pane per PS_InfoBox instance: initReportDialog fills it and apply prints it, so a second
	 * showReport on the same instance replaces the content of the first.
	 */
	private PS_PrintableEditorPane mInfoTextPane;
	/**
	 * Key-to-component table read by PS_AppletView when it meets a jcomponent tag. It must be
	 * stored before the dialog is built, because the views are created while initReportDialog
	 * calls setText.
	 */
	private Hashtable<String,JComponent> mComponentsToInsert = null ;

	PS_InfoBox()
	{
		mInfoTextPane = new PS_PrintableEditorPane();
	}
	
	/**
	 * prefedSize must not be null, since its height is read directly, while the width comes from
	 * the packed dialog.
	 */
	public void showReport(Component inParentComponent, String inTitle, String inText,Dimension prefedSize, String inHeaderTitle, String mCurveSetName,Hashtable<String,JComponent> tmpComponentsToInsert)
	{
		mComponentsToInsert = tmpComponentsToInsert;
		PS_HTMLReportDialog report;
		Window parentWindow = getWindowForComponent(inParentComponent);
	    // BG_TOptionDialog is built either on a Frame or on a Dialog; for any other window the
	    // frame for the component is used instead.
	    if (parentWindow instanceof Frame) 
	       report = new PS_HTMLReportDialog((Frame) parentWindow,inTitle, inText,prefedSize , inHeaderTitle, mCurveSetName);
	    else if (parentWindow instanceof Dialog)
	       report = new PS_HTMLReportDialog((Dialog) parentWindow,inTitle, inText,prefedSize, inHeaderTitle, mCurveSetName);
	    else
	       report = new PS_HTMLReportDialog(JOptionPane.getFrameForComponent(inParentComponent),inTitle, inText,prefedSize,inHeaderTitle, mCurveSetName);

	    report.pack();
	    Dimension dim = report.getPreferredSize();
		// The height comes from the caller and the width is the packed width plus 20 pixels; for
		// example, packed 600x300 with prefedSize 500x700 gives 620x700.
		dim.height = prefedSize.height;
		dim.width += 20;
		
		// Setting the minimum to the same size keeps the user from shrinking the dialog below its
		// opening size.
		report.setMinimumSize(dim);
		report.setSize(dim);

	    report.setLocationRelativeTo(inParentComponent);
	    report.setVisible(true);
	}
	/**
	 * Editor kit that differs from HTMLEditorKit only in its view factory, so the text parses as
	 * normal HTML except for jcomponent elements.
	 */
	private class PS_JPanelAppletEditorKit extends HTMLEditorKit
	{
   
	//factory method to get the factory to deal with tags
	@Override
	public ViewFactory getViewFactory () 
	{
		return new PS_HTMLViewFactory ();
	}
	
	//factory method to deal with tags
	class PS_HTMLViewFactory extends HTMLFactory 
	{
	
		/**
		 * An element becomes a PS_AppletView only when three things hold: its name attribute is an
		 * unknown tag, its element name is "jcomponent", and it carries a code attribute. Every
		 * other element goes to the standard HTML factory.
		 */
		@Override
		public View create (Element elem)
		{
			//are we in HTML and the attribute is unknown
			if (((HTML.Tag) 
			(elem.getAttributes ().getAttribute 
			(StyleConstants.NameAttribute)) instanceof HTML.UnknownTag &&
				//is it our tag, jcomponent
				elem.getName ().equals ("jcomponent")) &&
				//need this attribute to know what to embed
				(String) elem.getAttributes ().getAttribute (HTML.Attribute.CODE) != null) {
			
			//create our custom view
			return new PS_AppletView (elem);
			}

			//otherwise act as normal
			return super.create (elem);
		}
	}
	
	/**
	 * View that draws an embedded Swing component; mWidth and mHeight hold the component's
	 * preferred size, and mScale multiplies both for layout and for painting.
	 */
	class PS_AppletView extends View
	{
		JComponent mComponent;
		double mWidth, mHeight, mScale;
		
		public PS_AppletView (Element elem)
		{
			super (elem);
			
			// If the code key is not in the table, the scale stays 1 but the width and height stay
			// 0, so the view takes no space.
			mScale = 1.0;
			
			//get the attribute that holds the key of the component to embed
			String className = (String) elem.getAttributes ().getAttribute
			(HTML.Attribute.CODE);
			
			if (className != null) {
			//look up the component
			mComponent = mComponentsToInsert.get(className);
			if (mComponent!=null)
			{
				Dimension dim = mComponent.getPreferredSize();
				mWidth = dim.getWidth();
				mHeight = dim.getHeight();
				// Sizing the component to its preferred size and laying out its tree lets it be
				// printed without ever sitting in a visible window.
				mComponent.setSize (mComponent.getPreferredSize());
				layoutComponent(mComponent);
				double width = getIntAttr (HTML.Attribute.WIDTH, -1);
				double height = getIntAttr (HTML.Attribute.HEIGHT, -1);
				// Only the width attribute sets the scale; the height attribute just has to be
				// positive. For example, preferred width 800 with width="400" height="300" gives
				// mScale 0.5. A missing, zero or unparseable attribute gives 0.5.
				if (width > 0 && height > 0)
				{
					mScale = width/mWidth;
				}
				else
				{
					mScale = .5;
				}
			}
			}
		}
		
		/**
		 * Returns the preferred size times mScale; with 800x600 and scale 0.5 that is 400 by 300.
		 * Any axis other than X or Y throws.
		 */
		@Override
		public float getPreferredSpan(int axis)
		{
			//only do heights and widths
			if (axis == View.X_AXIS) 
				return (float) (mWidth * mScale);
			else if (axis == View.Y_AXIS) 
				return (float) (mHeight * mScale);
			else 
				throw new IllegalArgumentException ("Invalid axis: " + axis);
		}
		@Override
		public void paint(Graphics g, Shape allocation)
		{
			Rectangle bounds = (allocation instanceof Rectangle) 
				? (Rectangle) allocation : allocation.getBounds ();
			// The component gets the allocation's unscaled bounds before the rectangle is divided
			// below.
			mComponent.setBounds (bounds);
	
			// The child graphics is translated to the allocation origin and clipped to it, so the
			// component draws from 0,0 inside its slot.
			Graphics2D g2d = (Graphics2D) g.create (bounds.x, bounds.y,
			bounds.width, bounds.height);
	  		g2d.setRenderingHint(
	  				RenderingHints.KEY_ANTIALIASING,
	  				RenderingHints.VALUE_ANTIALIAS_ON);
	  		g2d.setRenderingHint(
	  				RenderingHints.KEY_STROKE_CONTROL,
	  				RenderingHints.VALUE_STROKE_PURE);
	  		g2d.setRenderingHint(
	  				RenderingHints.KEY_COLOR_RENDERING,
	  				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
	  		g2d.setRenderingHint(
	  				RenderingHints.KEY_RENDERING,
	  				RenderingHints.VALUE_RENDER_QUALITY);
	  		g2d.setRenderingHint(
	  				RenderingHints.KEY_DITHERING,
	  				RenderingHints.VALUE_DITHER_DISABLE);
	  		g2d.setRenderingHint(
	  				RenderingHints.KEY_FRACTIONALMETRICS,
	  				RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
	  		g2d.setRenderingHint(
	  				RenderingHints.KEY_INTERPOLATION,
	  				RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			// We may have to scale the graphics object so that
			// we can print very large graphs onto one page.
			// However, the bounds for the paint method above
			// still need to be the original size of the graph
			// or else it will paint to a sub-region of the 
			// scaled size.
			bounds.width /= mScale;
			// At scale 0.5, a 400-pixel-wide allocation becomes 800 here, which is the component's
			// full width.
			bounds.height /= mScale;
			bounds.x /= mScale;
			bounds.y /= mScale;
			// Scaling the graphics maps the component's full-size drawing into the allocation; for
			// example, 800 pixels drawn at 0.5 fill 400.
			g2d.scale(mScale, mScale);

			try {
			// print is used rather than paint to render the component, and the finally block
			// disposes the copied graphics even if printing throws.
			mComponent.print (g2d);
			} finally {
			g2d.dispose ();
			}
		}
	
		/**
		 * A position inside the element maps to a zero-width caret rectangle at the view's left
		 * edge, or at its right edge for the end offset; positions outside the element give null.
		 */
		@Override
		public Shape modelToView (int pos, Shape a, Position.Bias bias)
		throws BadLocationException
		{
			int startOffset = getStartOffset ();
			int endOffset = getEndOffset ();
			if (pos >= startOffset && pos <= endOffset) {
				Rectangle r = a.getBounds ();
				if (pos == endOffset)
				r.x += r.width;
				r.width = 0;
				return r;
		}

			return null;
		}

		/**
		 * A point left of the allocation's right edge maps to the start offset with forward bias,
		 * and any other point maps to the end offset with backward bias; a must be a Rectangle.
		 */
		public int viewToModel (float x, float y, Shape a, Position.Bias[] bias)
		{
			Rectangle alloc = ((Rectangle) a);
			if (x < alloc.x + alloc.width) {
				bias[0] = Position.Bias.Forward;
				return getStartOffset ();
			}
		
			bias[0] = Position.Bias.Backward;
			return getEndOffset ();
		}
	
		
		/**
		 * Returns the attribute as a non-negative int. An absent, null or non-numeric value gives
		 * deflt, and a negative number is clamped to 0; for example, "-5" gives 0 and "abc" gives
		 * -1 here.
		 */
		private int getIntAttr (HTML.Attribute name, int deflt)
		{
			int val = deflt;
			
			//get the bounds for the set attribute
			AttributeSet attr = getElement ().getAttributes ();
			
			if (attr.isDefined (name)) {
			String val_str = (String) attr.getAttribute (name);
			
			if (val_str == null) {
			val = deflt;
			} else {
			try {
			val = Math.max (0, Integer.parseInt (val_str));
			} catch (NumberFormatException x) {
			val = deflt;
			      }
			   }
			}
			
			return val;
		}
	}
	}

	/**
	 * Report dialog that keeps the full HTML source for saving, the header title for the printed
	 * header, and the curve set name for the saved file's name.
	 */
	private class PS_HTMLReportDialog extends BG_TOptionDialog
	{
		private String mSourceHTMLText;
		private String mHeaderTitle;
		private String mCurveSetName;

		PS_HTMLReportDialog(Frame parentFrame, String inTitle, String inText, Dimension prefMinsize, String inHeaderTitle, String curveSetName)
		{
			super(parentFrame);
			initReportDialog(inTitle, inText, prefMinsize, inHeaderTitle, curveSetName);
		}

		PS_HTMLReportDialog(Dialog parentFrame, String inTitle, String inText, Dimension prefMinsize, String inHeaderTitle,String curveSetName)
		{
			super(parentFrame);
			initReportDialog(inTitle, inText, prefMinsize,inHeaderTitle, curveSetName);
			
			
		}

		/**
		 * The title is the header title, plus ": " and inTitle when inTitle is given. The
		 * stylesheet is read from the product data folder first. If that file is unreadable, a
		 * path under the folder named by the environment variable for the product tree name is
		 * tried as a file URL.
		 */
		void initReportDialog(String inTitle, String inText, Dimension prefsize, String  inHeaderTitle, String curveSetName)
		{

			String lTitle = inHeaderTitle;
			if (inTitle != null) lTitle += ": " +inTitle;
			setTitle(lTitle);
			
			mHeaderTitle = inHeaderTitle;
			mCurveSetName = curveSetName;
			// Create the info text edit box
			mInfoTextPane.setEditable(false); 
			// The kit is installed before any document or text is set, so parsing uses the custom
			// view factory.
			HTMLEditorKit tmpKit = new PS_JPanelAppletEditorKit();
			mInfoTextPane.setEditorKit(tmpKit);

			StyleSheet styleSheet = new StyleSheet();
			
			
			String path = ICPro_SystemEnvirs.getProductDataFolderPath();
			String stylesName = path+"/CurvePilot_MeasReport.css";
			File cssFile = new File(stylesName);
			if ( !cssFile.canRead() ) {
				System.out.printf("Cannot read CSS style sheet in dat folder:%s [%s]\n", path, cssFile.getPath());
				String productName = BG_TBuildInfo.GetProductTreeName();
				stylesName = System.getenv(productName)+"/dat/automeas/CurvePilot_MeasReport.css";
				stylesName = "file:///"+stylesName;
				try {
					styleSheet.importStyleSheet(new URL(stylesName));
					// The stylesheet goes onto the kit before createDefaultDocument, because the
					// new document takes its styles from the kit.
					tmpKit.setStyleSheet(styleSheet);
				} catch (MalformedURLException e) {
					Msg.error(this, "dgceditor.resource.ERR_COULDNOTOPEN", new Object[] {stylesName});
				} 
			} else {
				try {
					styleSheet.importStyleSheet(cssFile.toURI().toURL());	
					tmpKit.setStyleSheet(styleSheet);
				} 
				catch (MalformedURLException e) {
					Msg.error(this, "dgceditor.resource.ERR_COULDNOTOPEN", new Object[] {cssFile.getPath()});
				}
			} 

			// The document is created after the stylesheet has been attached, so the report picks
			// up the loaded styles.
			Document tmpDoc = tmpKit.createDefaultDocument();
			mInfoTextPane.setDocument(tmpDoc);
			String tmpStyleDecl = "<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01//EN' 'http://www.w3.org/TR/html4/strict.dtd'>"+
					"<HTML><HEAD><LINK href='CurvePilot_MeasReport.css' rel='stylesheet' type='text/css'></HEAD>";
			
			inText = inText.replace("__DeltaChar__", "\u0394"); // placeholder for the Delta character
			// Each lowercase <h2> gets an empty paragraph of class page-break-before in front of
			// it, which the stylesheet can style to mark where a section starts.
			inText = inText.replace("<h2>", "<p class=page-break-before></p>"+
					  				"<h2>");
			// This wrapped source is also what apply writes to a file, so the file gets the same
			// substitutions as the screen.
			mSourceHTMLText = tmpStyleDecl + "<body>"+ inText+"</body></html>";
			mInfoTextPane.setText(mSourceHTMLText);
			
			mInfoTextPane.setCaretPosition(0); // scroll up
			JScrollPane tmpScrollPane3 = new JScrollPane(mInfoTextPane);
			tmpScrollPane3.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			tmpScrollPane3.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			
			// Create the info bitmap
			JPanel panel = new JPanel();
			// The icon sits in column 0, anchored top-left; the scroll pane in column 1 takes all
			// extra width and height.
			panel.setLayout(new GridBagLayout());
			GridBagConstraints tmpConstraints = new GridBagConstraints();
			tmpConstraints.gridx = 0;
			tmpConstraints.gridy = 0;
			tmpConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
			tmpConstraints.insets = new Insets(10, 10, 10, 10);
			Icon tmpIcon = UIManager.getIcon("OptionPane.informationIcon");
			JLabel locIconLbl = new JLabel(tmpIcon);
			panel.add(locIconLbl, tmpConstraints);

			// Add the scroll pane to the dialog panel
			tmpConstraints.gridy = 0;
			tmpConstraints.gridx = 1;
			tmpConstraints.weightx = 1.0;
			tmpConstraints.weighty = 1.0;
			tmpConstraints.fill = GridBagConstraints.BOTH;
			tmpConstraints.insets = new Insets(10, 0, 10, 10);
			panel.add(tmpScrollPane3, tmpConstraints);
			

			// Show the OK and print buttons
			getYesButton().setVisible(true);
			// The yes button is relabeled OK and the apply button becomes the print button that
			// runs apply.
			getYesButton().setText(Loc.translate("dgceditor.label.OK"));
			
			getApplyButton().setVisible(true);
			getApplyButton().setText(Loc.translate("dgceditor.label.prsync.REPORT.BTN_PRINT"));

			setContent(panel);
		}

		@Override
		public void cancel()
		{
			super.cancel();
		}

		@Override
		public void yes()
		{
			super.yes();
		}

		/**
		 * With no report path configured, apply prints the pane through the system print dialog.
		 * Otherwise it writes the HTML source into the report folder instead. Print errors go to
		 * Msg, and file errors go to standard error.
		 */
		public void apply()
		{
			String reportPath = ICPro_SystemEnvirs.getPressSyncReportPath();
			if( reportPath == null ){	
				try
				{
					PrinterJob lPrinterJob = PrinterJob.getPrinterJob();
					if (lPrinterJob.printDialog()) // Display a printing dialog.
					{
						// The header falls back to "Report" when no header title was given.
						String lHeader = mHeaderTitle == null ? "Report" : mHeaderTitle;
						// The footer joins the major version, the letter B and the build number;
						// for example, version 12 with build 345 gives "...12B345".
						String lFooter = "\u00a9 Acme - CurvePilot" + BG_TBuildInfo.GetMajorVersion() + 'B'
								+ BG_TBuildInfo.GetBuildNumber();
						Font lFont = new Font("Arial", Font.PLAIN, 11);
						int initialPageIndex = 0;
						PrintRequestAttributeSet reqAttrSet = new HashPrintRequestAttributeSet();
						reqAttrSet.add(PrintQuality.HIGH);
						// The page format comes from the printer job with high print quality
						// requested; the pageable starts at page index 0.
						PageFormat lPageFormat = lPrinterJob.getPageFormat(reqAttrSet);
						lPrinterJob.setPageable(new PS_TextComponentPrinter(mInfoTextPane, lHeader, lFooter, lFont, lPageFormat,
								initialPageIndex));
						lPrinterJob.print();
					}
				} catch (Exception ex)
				{
					Msg.error(this, "Print Error: {0}", new Object[]{ex.getLocalizedMessage()});
				}
			}else{
				
				String fileName;
				// The file name uses a backslash separator. An empty curve set name gives
				// untitled.html, and otherwise ".prsync" is swapped for ".html", so Press1.prsync
				// becomes Press1.html.
				if( mCurveSetName.isEmpty() ){
					fileName = reportPath+"\\"+"untitled.html";
				}else{
					fileName = reportPath+"\\"+mCurveSetName.replace(".prsync", ".html");
				}
				
				try {
		            // Create file
		            FileWriter fstream = new FileWriter(fileName);
		            BufferedWriter out = new BufferedWriter(fstream);
		            out.write(mSourceHTMLText);
		            //Close the output stream
		            out.close();
		        }catch (Exception e){//Catch exception if any
		            System.err.println("Error: " + e.getMessage());
		        }
			}
				
		}
	}
	/**
	 * Walks up the parent chain until it reaches a Window; a null component, or a chain that ends
	 * without one, returns the JOptionPane root frame.
	 */
	static Window getWindowForComponent(Component parentComponent)
	{
	    if (parentComponent == null)
	       return JOptionPane.getRootFrame();
	    if ( parentComponent instanceof Window)
	        return (Window)parentComponent;
	   return getWindowForComponent(parentComponent.getParent());
	}

	public static void showInfoBox(Component inParentComponent, String inTitle, String inText,Dimension prefSize)
	{
		doShowInfoBox(inParentComponent, inTitle, inText, prefSize);
	
	}
	
	/**
	 * Same window lookup as showReport, but with no component table and no print button.
	 */
	private static void doShowInfoBox(Component inParentComponent, String inTitle, String inText,Dimension prefSize)
	{
		PS_HTMLInfoBox infoBox;
		Window parentWindow = getWindowForComponent(inParentComponent);
	    if (parentWindow instanceof Frame) 
	       infoBox = new PS_HTMLInfoBox((Frame) parentWindow,inTitle, inText,prefSize);
	    else if (parentWindow instanceof Dialog)
	       infoBox = new PS_HTMLInfoBox((Dialog) parentWindow,inTitle, inText,prefSize);
	    else
	       infoBox = new PS_HTMLInfoBox(JOptionPane.getFrameForComponent(inParentComponent),inTitle, inText,prefSize);

	    infoBox.pack();
	    // With prefSize given, it sets both the minimum and the current size; with null, the
	    // dialog keeps its packed preferred size and cannot shrink below it.
	    if( prefSize != null){
	    	infoBox.setMinimumSize(prefSize);
			infoBox.setSize(prefSize);
	    }else{
	  	  infoBox.setMinimumSize(infoBox.getPreferredSize());
		  infoBox.setSize(infoBox.getPreferredSize());
	    }
	    
	    infoBox.setLocationRelativeTo(inParentComponent);
	    infoBox.setVisible(true);
	}
	
	/**
	 * Static nested dialog, so it uses no state from the PS_InfoBox instance.
	 */
	static class PS_HTMLInfoBox extends BG_TOptionDialog
	{
		PS_HTMLInfoBox(Frame parentFrame, String inTitle, String inText,Dimension prefSize)
		{
			super(parentFrame);
			initInfoDialog(inTitle, inText,prefSize);
		}

		PS_HTMLInfoBox(Dialog parentFrame, String inTitle, String inText,Dimension prefSize)
		{
			super(parentFrame);
			initInfoDialog(inTitle, inText,prefSize);
		}

		void initInfoDialog(String inTitle, String inText,Dimension prefSize)
		{
			// The title is the localized info title, plus ": " and inTitle when inTitle is given.
			String lTitle = Loc.translate("dgceditor.title.INFO");
			if (inTitle != null) lTitle += ": " +inTitle;
			setTitle(lTitle);

			// Create the info text pane
			JEditorPane tmpInfoTextPane = new JEditorPane();
			tmpInfoTextPane.setEditable(false);

			Font font = UIManager.getFont("Label.font");
			// Text whose first character is "<" is treated as HTML; for example, "<table
			// class=lbl>" renders as HTML, while " <b>" with a leading space shows as plain text.
			if (inText.toUpperCase().startsWith("<"))
			{
				tmpInfoTextPane.setContentType("text/html");
				HTMLDocument tmpDoc = (HTMLDocument)tmpInfoTextPane.getDocument();
				// The body font follows the look and feel's label font, and the table.lbl, td.lbl
				// and td.val rules style label and value tables in the text.
				String tmpBodyStyle = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize()
						+ "pt; }";
				String tmpTableStyle = "table.lbl { font-size: 11pt; font-family: verdana,arial,'sans serif'; "
						+ "font-weight: normal;border-width: 0;" + "cellspacing: 0;cellpadding: 0;}";
				String tmpLabelStyle = "td.lbl{text-align: left;padding-left: 4px;padding-right: 0;padding-top: 0;"
						+ "padding-bottom: 0;border-bottom: 0;}";
				String tmpValueStyle = "td.val{text-align: left;padding-left: 4px;padding-right: 0;padding-top: 0;"
						+ "padding-bottom: 0;border-bottom: 0;}";
				tmpDoc.getStyleSheet().addRule(tmpBodyStyle);
				tmpDoc.getStyleSheet().addRule(tmpTableStyle);
				tmpDoc.getStyleSheet().addRule(tmpLabelStyle);
				tmpDoc.getStyleSheet().addRule(tmpValueStyle);
				tmpInfoTextPane.setDocument(tmpDoc);
			}
			else
			{
				tmpInfoTextPane.setContentType("text/plain");
				tmpInfoTextPane.setFont(font);
			}
			tmpInfoTextPane.setText(inText);
			tmpInfoTextPane.setCaretPosition(0);

			// Create the info bitmap
			JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());
			GridBagConstraints tmpConstraints = new GridBagConstraints();
			tmpConstraints.gridx = 0;
			tmpConstraints.gridy = 0;
			tmpConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
			tmpConstraints.insets = new Insets(10, 10, 10, 10);
			Icon tmpIcon = UIManager.getIcon("OptionPane.informationIcon");
			JLabel locIconLbl = new JLabel(tmpIcon);
			panel.add(locIconLbl, tmpConstraints);

			// Add the text pane to the dialog panel
			tmpConstraints.gridy = 0;
			tmpConstraints.gridx = 1;
			tmpConstraints.weightx = 1.0;
			tmpConstraints.weighty = 1.0;
			tmpConstraints.fill = GridBagConstraints.BOTH;
			tmpConstraints.insets = new Insets(10, 0, 10, 10);
			
			// if prefsize is null, don't create JscrollPane
			if (prefSize != null) {
				JScrollPane pane = new JScrollPane(tmpInfoTextPane);
				pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				panel.add(pane, tmpConstraints);
			}else{
				// Without a scroll pane, the transparent pane lets the panel background show
				// around the text.
				tmpInfoTextPane.setOpaque(false);
				panel.add(tmpInfoTextPane, tmpConstraints);
			}

			// Show only the OK button
			getYesButton().setVisible(true);
			getYesButton().setText(Loc.translate("dgceditor.label.OK"));
			
			setContent(panel);
		}

	}
	
	// Renders the component into an image, enlarged by inFactor when it is above 1
	public static BufferedImage CreateImageFromComponent(Component toDraw, double inFactor)
	{
		// The component is laid out before its width and height are read, and a size of zero makes
		// the BufferedImage constructor throw.
		layoutComponent(toDraw);
		BufferedImage img = new BufferedImage(toDraw.getWidth(), toDraw.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// CellRendererPane lets the component be painted outside any visible window; adding the
		// component moves it out of any parent it had.
		CellRendererPane consentHolder = new CellRendererPane();
		consentHolder.add(toDraw);
		Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(
				RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(
				RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(
				RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(
				RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_DISABLE);
        g2.setRenderingHint(
				RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

		consentHolder.paintComponent(g2, toDraw, consentHolder, toDraw.getBounds());
		img.flush();
		g2.dispose();
		// A factor of 1 or below returns the image as rendered. For example, 200x100 with factor
		// 1.5 is redrawn bilinearly at 300x150, and the fractional sizes are truncated by the int
		// casts.
		if (inFactor>1.0)
		{
			double width = img.getWidth()*inFactor;
			double height = img.getHeight()*inFactor;
			BufferedImage resizedImg = new BufferedImage((int)width, (int)height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = resizedImg.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.drawImage(img, 0, 0, (int)width, (int)height, null);
			resizedImg.flush();
			g2d.dispose();
			img = resizedImg;
		}
		return img;
	}

	// Lays out the component and all of its children recursively
	public static void layoutComponent(Component toLayout)
	{
	  // The layout runs under the AWT tree lock and goes parent first, so each child already has
	  // its bounds when its own doLayout runs.
	  synchronized (toLayout.getTreeLock())
	  {
	     toLayout.doLayout();
	     if (toLayout instanceof Container) 
	     {
	        Container container = (Container) toLayout;
	        Component[] components = container.getComponents();
	        for (Component component : components) { layoutComponent(component); }
	     }
	  }
	}
	
}
