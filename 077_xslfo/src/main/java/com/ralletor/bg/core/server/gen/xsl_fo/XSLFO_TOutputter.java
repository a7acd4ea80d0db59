package com.ralletor.bg.core.server.gen.xsl_fo;

import com.ralletor.bg.core.server.gen.Context.Context;

import java.awt.Image;
import java.awt.print.PrinterJob;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Driver;
import org.apache.fop.apps.Options;
import org.apache.fop.configuration.Configuration;
import org.apache.fop.layout.Page;
import org.apache.fop.render.awt.AWTRenderer;

/**
 * Applies an xsl stylesheet to xml data and prints or previews the result
 * with Apache FOP.
 *
 */

public class XSLFO_TOutputter {



    private static boolean       sIsPropsSet = false;
    private static Properties    sProps      = null;

    /** Source of xsl file */
    private Source              iXSLT;

    /** Actual input xml string */
    private String              iXML;



    /**
     * Static and synchronized so setup runs once per class; the flag is set first, so later calls
     * return even if the steps below throw.
     */
    private static final synchronized void SetupStyleSheetLoader() {

        if (sIsPropsSet) {
            return;
        }
        sIsPropsSet = true;
		
		
		

        Properties prop = Context.getContext().getBGProperties();
        // dev.dat.xsl_fo takes precedence; otherwise bg.client.root "/opt/bg" gives
        // "/opt/bg/dat/xsl_fo".
        String root = prop.getProperty("dev.dat.xsl_fo");
        if (root == null) {
            root = prop.getProperty("bg.client.root");
            if (root != null) {
                root += "/dat/xsl_fo";
            }
        }

        sProps = new Properties();
        sProps.setProperty("root", root);

        // It is mandatory that either one of the following property is
        // set. It is used to be able to find the basedir of the fonts, of
        // the images and external graphics.
        Configuration.put("baseDir", root);
        Configuration.put("fontBaseDir", root + "/fonts");
        // Load configuration file...
        try {
            String fopConfigFileStr = root + "/fop_config.xml";
            File fopConfigFile = new File(fopConfigFileStr);
            // Built only for its effect of loading the FOP configuration file; failures are
            // printed and setup carries on.
            new Options(fopConfigFile);
        } catch (Throwable t1) {
            t1.printStackTrace();
        }
    }

    /**
     *  The stylesheet is loaded from the stylesheets directory.  If an error occurs, for
     *  example, the xsl file does not exist, an error trace
     *  is displayed to the current console.
     *
     * @param aStylesheet   : given style sheet file for conversion (xsl)
     * @param xmlStream     : Actual XML data to be formatted.
     */
    
	private Image iIcon = null;
    
	public XSLFO_TOutputter(Image anIcon , String aStylesheet, String xmlStream) {
		this(aStylesheet,xmlStream);
		iIcon = anIcon; 
	}
    public XSLFO_TOutputter(String aStylesheet, String xmlStream) {
        // Unlocked check only skips the synchronized call; the method re-checks under its lock.
        if (!sIsPropsSet) {
            SetupStyleSheetLoader();
        }

        //----- read stylesheet data
        String root = sProps.getProperty("root");
        String sdir = root + "/stylesheets";
        File stylesheetFile = new File(sdir, aStylesheet);
        // iXSLT stays null when the stylesheet file is missing or cannot be opened.
        if (!stylesheetFile.exists()) {
            System.out.println("XSL file does not exist " + sdir + "\\" + aStylesheet);
        } else {
            try {
                this.iXSLT = new StreamSource(new File(stylesheetFile.getCanonicalPath()));
                System.out.println("Stylesheet  loaded : " + sdir + "\\" + aStylesheet);
            } catch (Exception t) {
                t.printStackTrace();
                System.out.println("ERROR: stylesheet not loaded : " + sdir + "\\" + aStylesheet);
            }
        }
        iXML = xmlStream;
 }
    
    /**
     *  Performs the process of converting and printing
     *
     */
    public void           Print() throws XSLFO_EOutputException {
        try {
        		
			
				CharArrayWriter lCharArrayWriter = new CharArrayWriter();
				lCharArrayWriter.write(iXML, 0, iXML.length());
				
				CharArrayReader lCharArrayReader = new CharArrayReader(lCharArrayWriter.toCharArray());
						
				// Step 2: Setup Driver
				Driver           driver           = new Driver();
				PrinterJob       printerJob       = java.awt.print.PrinterJob.getPrinterJob();
				
				
				// printDialog returns false when the user cancels, and nothing is transformed or
				// printed then.
				if (!printerJob.printDialog()) {
					throw new XSLFO_EOutputException("Printing cancelled by operator", null);
				}
				// Step 3: Setup Renderer (output)
				// Setup output
				driver.setRenderer(new PrintRenderer(printerJob));
				// The transformer's output goes as SAX events straight into FOP, so the XSL-FO is
				// never written out.
				Result res = new SAXResult(driver.getContentHandler());
				
				// Step 4: Setup input and output for XSLT transformation
				// Setup input stream
				Source src = new StreamSource(lCharArrayReader);
				// Step 5: Start XSLT transformation and FOP processing
				// That's where the XML is first transformed to XSL-FO and then
				// rendered to the printer
				Transformer transformer = TransformerFactory.newInstance().newTransformer(iXSLT);
				transformer.transform(src, res);
				
			
		} catch (javax.xml.transform.TransformerException t) {
			t.printStackTrace();
			throw new XSLFO_EOutputException("Error while printing bundle", t);
		}
        
   }
   
	/**
	 *  Performs the process of converting and diplaying
	 *
	 */
   public void           Preview(java.awt.print.PrinterJob iPrinterJob ) throws XSLFO_EOutputException {
       
 
			XSLFO_TPreviewDialog lXSLFO_TPreviewDialog = new XSLFO_TPreviewDialog(iIcon, iXSLT, iXML, iPrinterJob);
			lXSLFO_TPreviewDialog.ShowDialog(); 
   
   }


    class          PrintRenderer extends AWTRenderer {
        private static final int EVEN_AND_ALL = 0;
        private static final int EVEN = 1;
        private static final int ODD  = 2;
        
        private int startNumber;
        private int endNumber;
                
        private int mode = EVEN_AND_ALL;
        
        private int copies;

        private PrinterJob printerJob;

        PrintRenderer(PrinterJob job) {
            super(null);
            copies = 1;
            printerJob = job;
            startNumber = 0;
            endNumber = -1;
            // The renderer is the job's Pageable, so printerJob.print() in stopRenderer takes its
            // pages from here.
            printerJob.setPageable(this);
            mode = EVEN_AND_ALL;
        }

        public void stopRenderer(java.io.OutputStream stream) throws java.io.IOException {
            super.stopRenderer(stream);

            // endNumber -1 means "through the last page"; with 5 pages it becomes 5, and indices
            // 0..4 then all pass the range test.
            if (endNumber == -1) {
                endNumber = getPageCount();
            }

            // remove all unwanted pages (even if all pages are selected, in order
            // to handle even and odd pages in a PageRange)
            ArrayList invalidPages = getInvalidPageNumbers();

            // remove the selected Pages
            for (int i = invalidPages.size() - 1; i > -1; --i) {
                // The list is ascending, so the highest page numbers go first, and a shift of
                // later pages after a removal cannot change the ones still to be removed.
                removePage(Integer.parseInt((String)invalidPages.get(i)));
            }

            try {
                // PrinterException is turned into IOException to fit the stopRenderer signature.
                printerJob.print();
            } catch (java.awt.print.PrinterException e) {
                e.printStackTrace();
                throw new java.io.IOException("Unable to print: " + e.getClass().getName() +
                                              ": " + e.getMessage());
            }
        }

        /**
         * Set correct pagesize  before rendering any page to the Graphics2D context
         * of the PrinterJob
         */
        public void renderPage(Page page) {
            // FOP page sizes are in millipoints; 595275 becomes 595 points, truncated.
            pageWidth = (int)(page.getWidth() / 1000.0F);
            pageHeight = (int)(page.getHeight() / 1000.0F);

            super.renderPage(page);
        }

        //--- Collect the page numbers that are out of range or excluded by the mode
        private ArrayList     getInvalidPageNumbers() {
            ArrayList invalidPages = new ArrayList();
            int totalPages = getPageCount();
            boolean invalidPage;

            for (int i = 0; i < totalPages; ++i) {
                //--- Check if the page number is out of range
                // page 0 == first page
                invalidPage = (i < startNumber) || (i > endNumber);

                if (mode != EVEN_AND_ALL) {
                    // Modes test 1-based page numbers: in EVEN, index 0 (page 1) is dropped and
                    // index 1 (page 2) is kept.
                    if ((mode == EVEN) && ((i + 1) % 2 != 0)) {
                        invalidPage = true;
                    } else if ((mode == ODD) && ((i + 1) % 2 == 0)) {
                        invalidPage = true;
                    }
                }

                if (invalidPage) {
                    // Stored as strings and parsed back when pages are removed.
                    invalidPages.add(i + "");
                }
            }

            return invalidPages;
        }
    }    //--- End of PrintRenderer

}
