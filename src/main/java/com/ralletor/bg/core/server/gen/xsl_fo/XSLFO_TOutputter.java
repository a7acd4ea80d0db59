/*
 * Renders an XML string to the printer, or hands it to a preview dialog, by applying a named XSL
 * stylesheet whose result is laid out by FOP. Stylesheets, fonts and the FOP configuration come
 * from a class-wide setup that runs once per class load. That setup uses either a resource loader
 * named in a META-INF/services/xslfo properties file on the classpath or a directory taken from
 * the application's BG properties. The static loader, directory properties and setup flag are
 * shared by every instance. Print chains a printer dialog, an XSLT transform into FOP's content
 * handler and the inner PrintRenderer, which drops unwanted pages and starts the print job when
 * rendering stops.
 */
package com.ralletor.bg.core.server.gen.xsl_fo;

import com.ralletor.bg.core.server.gen.Context.Context;

import java.awt.Image;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.Driver;
import org.apache.fop.apps.Options;
import org.apache.fop.configuration.Configuration;
import org.apache.fop.layout.Page;
import org.apache.fop.render.awt.AWTRenderer;

public class XSLFO_TOutputter
{
    /**
     * Set to true at the very start of setup, so the setup runs once even if every step in it
     * fails.
     */
    private static boolean sIsPropsSet = false;
	/**
	 * Only filled when no service loader is found; it then carries the directory under the key
	 * "root" that getXslSource reads.
	 */
	private static Properties sProps;
    private static XSLFO_IResourceLoader sResourceLoader;

    private String iXml;
    private String iXslName;
    private Image iIcon;

	/**
	 * First look for the xslfo-service.
	 * If available use the loader from the stylesheets-jarfile.
	 * If not available, use the loader from a file-directory.
     *
	 */
    private final static synchronized void SetupStyleSheetLoader()
    {
        // Rechecked inside this synchronized method, so two threads that both saw the flag unset
        // in getXslSource still run the setup once.
        if (!sIsPropsSet)
        {
            sIsPropsSet = true;
            try
            {
                // The service file is a properties file whose "class" key names the loader
                // implementation; the whole property set is then handed to that loader, so keys
                // such as "root" live in the same file.
                InputStream aRuntimeStream = GetResourceStream("META-INF/services/xslfo");

                // the xslfo-service was found
                if (aRuntimeStream != null)
                {
					// Read the service's properties.
					Properties aProperties = new Properties();
					aProperties.load(aRuntimeStream);
					aRuntimeStream.close();
					
					// Instantiate the loader's class and ...
					sResourceLoader = (XSLFO_IResourceLoader)Class.forName(aProperties.getProperty("class")).newInstance();
					// ... use the service's properties as our own.
					sResourceLoader.SetProperties(aProperties);
					
					System.out.println("xslfo-service: instantiated " + sResourceLoader.getClass().getName());
				}
                else
                	System.out.println("Problem loading xslfo-service from jarfile");
            }
            catch(Throwable t)
            {
                // Any failure here is only logged; sResourceLoader stays null and the directory
                // branch below is used instead.
                t.printStackTrace();
            }

			// If a loader existed, set some FOP-properties
            if (sResourceLoader != null)
			{
				try
				{
                    // Any failure here, including a fonts URL that cannot be resolved, ends in the
                    // catch below and is only logged.
                    String f = sResourceLoader.getResourceURL("fonts/").toString();
                    // Turns the fonts URL inside a jar into the jar root, e.g. "…jar!/fonts/"
                    // becomes "…jar!/"; a URL without "!/fonts/" is left unchanged.
                    String b = f.replace("!/fonts/", "!/");

                    System.out.println("Setting fop.config fontBaseDir to " + f);
					Configuration.put("fontBaseDir", f);
                    System.out.println("Setting fop.config baseDir to " + b);
                    Configuration.put("baseDir",  b);

				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
                try
                {
                    InputStream aStream = sResourceLoader.getResourceStream("config/fop_config.xml");
                    if (aStream != null)
                    {
                        // Built only for its effect of loading the FOP configuration from the
                        // stream; the object itself is not kept.
                        new Options(aStream);
                        System.out.println("fop_config.xml loaded from jarfile");
                    }
                    else
                    	System.out.println("Problem loading fop_config.xml from jarfile:");
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                }
			}

            else // no xslfo-service found: use the directory as our propertylist.
            {
                Properties p = Context.getContext().getBGProperties();
                // A development path takes precedence; otherwise the path is derived from the
                // client root, e.g. "/opt/bg" gives "/opt/bg/dat/xsl_fo".
                String s = p.getProperty("dev.dat.xsl_fo");
                if (s==null)
                {
                    s = p.getProperty("bg.client.root");
                    if (s!=null)
                        s += "/dat/xsl_fo";
                }
                sProps = new Properties();
                sProps.setProperty("root", s);
                // baseDir is the directory itself and fonts are expected in its "fonts"
                // subdirectory, mirroring the jar layout used by the service branch.
                Configuration.put("baseDir",  s);
                Configuration.put("fontBaseDir",  s + "/fonts");
				try
				{
                    File fop_conf = new File(s + "/fop_config.xml");
                    new Options(fop_conf);

				}
				catch(Throwable t)
				{
					 t.printStackTrace();
				}
            }

       }
    }

    /**
     * Tries this class's loader first and falls back to the system loader; with a null (bootstrap)
     * class loader it goes straight to the system loader. Returns null when neither finds the
     * resource.
     */
    private static InputStream GetResourceStream(String inResource) throws Exception
    {
        InputStream aStream=null;

        ClassLoader aCL = XSLFO_TOutputter.class.getClassLoader();
        if (aCL == null)
            aStream = ClassLoader.getSystemResourceAsStream(inResource);
        else
        {
            aStream = aCL.getResourceAsStream(inResource);
            if (aStream == null)
            {
                aStream = ClassLoader.getSystemResourceAsStream(inResource);
            }
        }
        return aStream;
    }


	/**
	 * The icon is only passed on to the preview dialog; the two-argument constructor leaves it
	 * null.
	 */
	public XSLFO_TOutputter(Image inIcon,  String inXslName, String inXML)
    {
        this(inXslName, inXML);
        iIcon = inIcon;
    }

    public XSLFO_TOutputter(String inXslName, String inXML)
    {
        iXslName = inXslName;
        iXml = inXML;
    }



    /**
     * Shows the printer dialog first, so nothing is transformed or rendered unless the operator
     * confirms.
     */
    public void Print() throws XSLFO_EOutputException
    {
        try
        {
            CharArrayWriter aWriter = new CharArrayWriter();
            // Copies the XML into a character buffer so the transform can read it through a
            // Reader-based StreamSource.
            aWriter.write(iXml, 0, iXml.length());
            CharArrayReader aReader = new CharArrayReader(aWriter.toCharArray());
            Driver driver = new Driver();

            PrinterJob aPrinterJob = PrinterJob.getPrinterJob();
            // display a printer dialog
            if (!aPrinterJob.printDialog())
            {
                // Thrown with no cause, so its toString gives only the message; it is not a
                // TransformerException, so it passes the catch below unchanged.
                throw new XSLFO_EOutputException("Printing cancelled by operator", null);
            }

            // The renderer must be set before the content handler is taken; when FOP finishes the
            // document it calls stopRenderer, which sends the pages to this printer job.
            driver.setRenderer(new PrintRenderer(aPrinterJob));

            SAXResult result = new SAXResult(driver.getContentHandler());

            StreamSource aStreamSource = new StreamSource(aReader);

            TransformerFactory aFactory = TransformerFactory.newInstance();
            Source aXslSource =  getXslSource();
            // The setup and stylesheet lookup happen here, on the first transform, rather than
            // when the outputter is constructed.
            Transformer transformer = aFactory.newTransformer(aXslSource);
            transformer.transform(aStreamSource, result);
        }
        catch(TransformerException e )
        {
            e.printStackTrace();
			// Only transform errors are wrapped; other runtime failures propagate as they are.
			throw new XSLFO_EOutputException("Error while printing bundle", e);
        }
    }




    public void Preview(PrinterJob inPrinterJob) throws XSLFO_EOutputException
    {
        // The dialog gets a provider instead of a ready Source, so it fetches the stylesheet
        // through getXslSource whenever it asks for it.
        XSLFO_TPreviewDialog aDialog = new XSLFO_TPreviewDialog(iIcon, new XslSourceProvider(), iXml, inPrinterJob);
        aDialog.ShowDialog();
    }




    private Source getXslSource()
    {
       if (!sIsPropsSet)
       {
           // Lazily runs the one-time setup that decides between the service loader and the
           // directory.
           SetupStyleSheetLoader();
       }


        // first look in the service loader !!!
        if (sResourceLoader !=null)
        {
            try
            {
                 // The loader prefixes its own root, so a name "a.xsl" is looked up as root +
                 // "stylesheets/a.xsl".
                 InputStream aBackgroundStream = sResourceLoader.getResourceStream("stylesheets/" + iXslName);
                 StreamSource aXSLStream = new StreamSource(aBackgroundStream);
                 System.out.println("XSLT loaded via jarloader:" + iXslName);
                 return  aXSLStream;
            }
            catch (Throwable t)
            {
                System.out.println("XSLT loaded via jarloader:" + iXslName);
                t.printStackTrace();
                // On failure the caller gets null rather than an exception.
                return null;
            }
        }
        // otherwise look in the stylesheet directory
        else
        {

            // Example: root "/opt/bg/dat/xsl_fo" with name "a.xsl" resolves to
            // "/opt/bg/dat/xsl_fo/stylesheets/a.xsl".
            String aPath = sProps.getProperty("root") + "/stylesheets";
            File aFile = new File(aPath, iXslName);
            if (aFile.exists())
            {
                try
                {
                    // The canonical path resolves any "." or ".." segments before the file is
                    // handed to the transformer.
                    StreamSource aXSLStream = new StreamSource(new File(aFile.getCanonicalPath()));
                    System.out.println("Stylesheet  loaded : " + aPath + "\\" + iXslName);
                    return aXSLStream;
                }
                catch (Throwable t)
                {
                    System.out.println("ERROR: stylesheet not loaded : " + aPath + "\\" + iXslName);
                    t.printStackTrace();
                    return null;
                }
            }
            else
            {
                System.out.println("XSL file does not exist " + aPath + "\\" + iXslName);
                return null;
            }
        }
    }




    /**
     * Inner class so the preview dialog can reach this outputter's stylesheet name and the shared
     * loader.
     */
    private class XslSourceProvider implements XSLFO_ISourceProvider
    {
        public Source getSource()
        {
            return getXslSource();
        }
    }


   /**
    *  Renderer specific towards printing.
    */
    private class PrintRenderer extends AWTRenderer
    {
        /**
         * EVEN_AND_ALL means every page in range; EVEN and ODD refer to one-based page numbers.
         */
        private static final int EVEN_AND_ALL = 0;
        private static final int EVEN = 1;
        private static final int ODD = 2;

        /**
         * PrinterJob instance from the Java printing API.
         * This is the object used to drive the printing process
         * using the printer.
         */
        private PrinterJob printerJob;

        /**
         * First page to print.
         */
        private int startNumber;

        /**
         * Last page to print.
         */
        private int endNumber;

        /**
        * Which pages to print (all pages,
        * even pages only, odd pages only).
        */
        private int mode = 0;

        /**
         * Constructor to initialise the PrintRenderer with
         * the current PrinterJob instance.
         *
         * @param inPrinterJob the current PrinterJob instance
         */
        PrintRenderer(PrinterJob inPrinterJob)
        {
            super(null); // no MessageHandler
            printerJob = inPrinterJob;
            startNumber = 0;
            // -1 means "up to the last page"; it is replaced by the page count once rendering has
            // finished.
            endNumber = -1;
            // The renderer itself is registered as the Pageable, so the pages it holds are what
            // the job prints.
            printerJob.setPageable(this);
            mode = EVEN_AND_ALL;
        }

        /**
         * Cleanly stops the renderer and sends the job
         * through to the print API.
         *
         * @throws IOException if any problems occur.
         */
        public void stopRenderer(OutputStream stream) throws IOException
        {
            // The parent is stopped first so all pages are rendered and counted before any are
            // filtered out.
            super.stopRenderer(stream);

            if (endNumber == -1)
                endNumber = getPageCount();

            ArrayList aInvalidPageNumbers = getInvalidPageNumbers();
            // Pages are removed from the highest index downwards, so each removal does not shift
            // the indices still waiting to be removed.
            for (int i = aInvalidPageNumbers.size() - 1; i > -1; i--)
            {
                removePage(((Integer)aInvalidPageNumbers.get(i)));
            }
            try
            {
                printerJob.print();
            }
            catch (PrinterException e)
            {
                e.printStackTrace();
                // The PrinterException is rewrapped because this override may only throw
                // IOException.
                throw new IOException("Unable to print: "
                                      + e.getClass().getName() + ": " + e.getMessage());
            }
        }

        /**
         * Renders a page and sets the size of the current
         * page based upon the size on the page.
         *
         * @param page the page to render
         */
        public void renderPage(Page page)
        {
            // FOP gives page sizes in millipoints; dividing by 1000 gives points, e.g. a width of
            // 595000 becomes 595.
            pageWidth = (int)(page.getWidth() / 1000.0F);
            pageHeight = (int)(page.getHeight() / 1000.0F);
            super.renderPage(page);
        }


        /**
         * Returns zero-based indices of pages outside startNumber..endNumber or of the wrong
         * parity; e.g. five pages in ODD mode give [1, 3], keeping pages 1, 3 and 5.
         */
        private ArrayList<Integer> getInvalidPageNumbers()
        {
            ArrayList<Integer> aInvalidPageNumbers = new ArrayList<Integer>();

            int aPageCount = getPageCount();
            for (int i = 0; i < aPageCount; i++)
            {
                boolean aIsPrintable = true;

                // see if the page is in the range of printable pages
                if (i < startNumber || i > endNumber)
                {
                    aIsPrintable = false;
                }
                else
                {
                    // Parity is tested on i + 1, the one-based page number, so EVEN keeps indices
                    // 1, 3, … and ODD keeps 0, 2, ….
                    if (mode != EVEN_AND_ALL)
                    {
                        if (mode == EVEN &&
                        (i + 1) % 2 != 0)
                        {
                            aIsPrintable = false;
                        }
                        else if (mode == ODD &&
                                 (i + 1) % 2 != 1)
                        {
                            aIsPrintable = false;
                        }
                    }
                }
                if (! aIsPrintable)
                {
                    aInvalidPageNumbers.add(Integer.valueOf(i));
                }
            }
            return aInvalidPageNumbers;
        }
    }
}
