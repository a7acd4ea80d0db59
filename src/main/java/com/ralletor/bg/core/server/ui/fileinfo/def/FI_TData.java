/*
 * Holds the file information for one file URL. On construction it asks the data provider for a
 * fixed set of info fields, keeps the returned table, and sizes the per-page icon and label arrays
 * from the page count. Page thumbnails load lazily: getIcon returns a blank placeholder and queues
 * the page with an inner worker thread, which fetches the icon from the provider and notifies
 * listeners on the Swing event thread. The icon array is both the lock and the per-page state
 * shared by caller threads and the worker. For proxy files, a second instance flagged as a
 * production file can be built for the base document, and the data can be rendered with its info
 * tabs into an XML string for printing.
 */
package com.ralletor.bg.core.server.ui.fileinfo.def;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IDataProvider;
import com.ralletor.bg.core.server.ui.fileinfo.FI_ITab;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDataProviderAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;


public class FI_TData extends FI_IData
{
    public static int F_RSP = 512;
    private static int sSVGFileCounter = 0;

    public static final String sInfoSARS = "SARS";

    /**
     * Maps info field names to the values the provider returned, plus the "URL" entry that GetInfo
     * adds; each accessor checks it for null before reading.
     */
    Hashtable iInfo = null;
    private String iMacName;
    private BG_TURL iURL;
    /**
     * One slot per page: null means not yet requested, the string "retrieving" means a worker
     * fetch is under way, and any other value is the Icon. The array object is also the monitor
     * used by getIcon, StopIconRetriever and the worker.
     */
    Object[] iIcons ;
    String[] iIconLabels;
    Boolean iReaderSpread = null;
    /**
     * Taken from the "Pages" info entry, or null; GetIcons reads entry i+1 to label icon i.
     */
    Vector iPageNumbers;
    int iIconCount = 0;
    boolean iProductionFile = false;
    BG_TURL  iProductionFileURL;
    IconRetriever iIconRetriever = null;
    /**
     * Edge length in pixels for fetched thumbnails and blank placeholders; 64 unless the provider
     * supplies a size.
     */
    int iIconSize = 64;

public  FI_TData (BG_TURL p_fileURL, FI_IDataProvider p_dataProvider) throws java.lang.Exception
  {
      this (p_fileURL, null, false, p_dataProvider);
 }

private  FI_TData (BG_TURL p_fileURL,  String p_macName, boolean p_productionFile, FI_IDataProvider p_dataProvider) throws java.lang.Exception
  {
    // The constructor wraps the provider in an adapter, and every later query and icon request
    // goes through that wrapper.
    this.iDataProvider = new FI_TDataProviderAdapter ( p_dataProvider);
    // get optional iconSize property from the provider
    Integer lIconSizeProperty = p_dataProvider.getIconSize();
    if ( lIconSizeProperty != null ) {
        iIconSize = lIconSizeProperty;
    }

    iURL = p_fileURL;
    iMacName = p_macName;
    iProductionFile = p_productionFile;
    // GetInfo runs last because it reads iURL and iProductionFile, which must already be set.
    GetInfo();
  }

  // synchronized on the iIcons directly.
public void StopIconRetriever()
  {
    // Locking the icon array keeps a stop from interleaving with getIcon, which creates and feeds
    // the retriever under the same lock.
    synchronized (iIcons)
    {
    if (iIconRetriever != null)
      iIconRetriever.Stop();
    }
  }

public Icon getIcon(int p_iconNr) {
    if ( iIcons == null) return null;
    
    synchronized (iIcons){
        // SetIcon replaces the array with an empty one when no icon is available, so a page index
        // that was valid earlier can now be out of range.
        if (p_iconNr >= iIcons.length) return null; // maybe the number of icons has now decreased.
        Object iconObj = iIcons[p_iconNr];
        if (iconObj == null) {
            // icon not found => start thread
            if ( iIconRetriever == null) {
                // create instance
                iIconRetriever = new IconRetriever();
            }
            iIconRetriever.AddIconToRetrieve(p_iconNr);
            // return blank intermediate icon
            return BG_TImageIcon.GetEmptyIcon( iIconSize, iIconSize );
        } else if (iconObj instanceof String) {
            if ( "retrieving".equals( iconObj ) ) {
                // loading an async. icon -> return a blank icon
                return BG_TImageIcon.GetEmptyIcon( iIconSize, iIconSize );
            } else {
                // no icon was found for this page -> return nothing
                return null;
            }
        } else {
            return (Icon) iconObj;
        }
    }
}

public int getIconCount()
  {
    return iIconCount;
  }

public boolean IsImageType()
{
  if (iInfo == null) return false;
  // Only a String value is compared, and the match is exact and case-sensitive against the three
  // codes.
  if (iInfo.get("IOB.$ImageSubtype")  instanceof java.lang.String)
  {
    String s = (String) iInfo.get("IOB.$ImageSubtype");
    if ("CT".equals(s) || "LP".equals(s) || "HC".equals(s))
      return true;
  }
  return false;
}

public String getIconLabel(int p_iconNr)
  {
    // There is no bounds check, so an index past the label count throws; after SetIcon finds no
    // icon, the array is empty.
    return iIconLabels[p_iconNr];
  }

public Object getInfo()
  {
    return iInfo;
  }

public String getType()
  {
    return "File";
  }

public String getMacName()
  {
    if (iMacName != null)
      return iMacName;
    // Without an explicit name, the URL's own string form is used.
    return iURL.toString2(false);
  }

public boolean IsProxy()
{
  if (iInfo == null) return false;
  if (iInfo.containsKey("IsProxy"))
  {
    Object o = iInfo.get("IsProxy");
    if (o instanceof Boolean)
    { 
        return ((Boolean) o).booleanValue();
    }
  }
  return false;
}

public boolean IsProductionFile()
  {
    return iProductionFile;
  }

public FI_IData getProductionFileData() throws Exception
{
    FI_TData fID = null;
    if (iInfo == null) return fID;
    if (IsProxy())
    {
        // The new instance re-queries the same URL with the production flag set, so it also
        // requests IOBProductionInfo and SmartIDStr. It returns null when this file is not a
        // proxy.
        fID = new FI_TData(iURL, null, true , iDataProvider);
        if (iInfo.containsKey("BaseDoc") &&
            iInfo.get("BaseDoc") instanceof BG_TURL)
        {
            // Only the info table's "URL" entry is replaced by BaseDoc. The new object's own URL
            // field, which is used by getFileURL, getMacName and icon fetching, stays the proxy's
            // URL.
            Hashtable h = (Hashtable) fID.getInfo();
            h.put("URL", iInfo.get("BaseDoc"));
        }
    }
    return fID;
}

public BG_TURL getProductionFileURL()
{
    // A BaseDoc URL is cached once it is found. When none is found, the result stays null and the
    // info table is checked again on the next call.
    if (iProductionFileURL != null)
      return iProductionFileURL;
    if (iInfo == null) return null;
    if (IsProxy())
    {
        if (iInfo.containsKey("BaseDoc") &&
            iInfo.get("BaseDoc") instanceof BG_TURL)
        {
            iProductionFileURL = (BG_TURL) iInfo.get("BaseDoc");
        }
    }
    return iProductionFileURL;
}

public boolean XMPEnabled()
{
  if (iInfo == null) return false;
  if (iInfo.containsKey("XMPInfo") && iInfo.get("XMPInfo") instanceof Boolean)
    return ((Boolean) iInfo.get("XMPInfo")).booleanValue();
  return false;
}

/**
 * Builds the request table, queries the provider once, then derives the reader-spread flag and the
 * icon arrays from the result.
 */
private void GetInfo() throws java.lang.Exception
  {
    Hashtable requestedfileinfofields = new Hashtable();

    // Each key names a field to fetch. BG_TAnyNull.sInstance is the value for every field except
    // SmartIDStr.
    requestedfileinfofields.put("XMPInfo", BG_TAnyNull.sInstance);

    requestedfileinfofields.put("Type", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("TypeVariant", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("TemplateType", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("PDFN", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("Info", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("VSize", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("HSize", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("HScale", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("VScale", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("LeftMargin", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("RightMargin", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("TopMargin", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("BottomMargin", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("Document", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("Creator", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("PageRanges", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("Annotation", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("IsProxy", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("Inks", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("DependenciesEx", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("CADFiles", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("Pages", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("Fonts", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("BarCodes", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("Layers", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("LayersTree", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("Job", BG_TAnyNull.sInstance);

    requestedfileinfofields.put("ReaderSpread", BG_TAnyNull.sInstance);

    requestedfileinfofields.put("IsTrapped", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("NrPages", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("IOB.VResolution", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("IOB.HResolution", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("IOB.$MeasurementUnits", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("IOB.$ImageSubtype", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("IOB.#ChannelEncoding", BG_TAnyNull.sInstance);

    requestedfileinfofields.put("DFVersion", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("ScreenReg", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("DFDimension", BG_TAnyNull.sInstance);

    requestedfileinfofields.put("ColorSpace", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("BaseDoc", BG_TAnyNull.sInstance);

    if (iProductionFile)
    {
        requestedfileinfofields.put("IOBProductionInfo", BG_TAnyNull.sInstance);
        // These two fields are requested only for production-file instances built by
        // getProductionFileData.
        requestedfileinfofields.put("SmartIDStr", new BG_TUInt32 (36L));
    }

    // request SARS info // 
    requestedfileinfofields.put (sInfoSARS, BG_TAnyNull.sInstance);
    requestedfileinfofields.put ("ScreenSetsEx", BG_TAnyNull.sInstance);
    // film-handling info // 
    requestedfileinfofields.put ("ProcessingSteps", BG_TAnyNull.sInstance);
    requestedfileinfofields.put("XMPMM", BG_TAnyNull.sInstance);

        // The result is used without a null check, so the provider must return a table.
        iInfo = iDataProvider.queryFile(iURL.ToURI(), requestedfileinfofields);

    iInfo.put("URL", iURL);
    
    // avoid exceptions in GetIcons when "ReaderSpread" is not a Boolean
    Object readerSpread  = iInfo.get("ReaderSpread");
    // Any non-Boolean value, including a missing entry, leaves the flag null, which GetIcons
    // treats as not spread.
    if ( !(readerSpread instanceof Boolean) ){
        iReaderSpread = null;
    }else { 
        iReaderSpread = (Boolean) readerSpread;
    }
    GetIcons();
  }

public Boolean readersSpread(){
    return iReaderSpread;    
}

/**
 * Sizes the icon and label arrays from "NrPages", which is 0 when the entry is missing or not a
 * Number. All icon slots start empty, and a label is built for each page.
 */
private void GetIcons()
  {
    if (iInfo == null) return;

    Object o = iInfo.get("Pages");
    if (o instanceof Vector)
      iPageNumbers = (Vector) o;
    else
      iPageNumbers = null;

    int nrPages = 0;
    o = iInfo.get("NrPages");
    if (o instanceof java.lang.Number)
      nrPages =  ((Number)o).intValue();

    iIconCount = nrPages;
    // The array is allocated before the lock is taken because it is the lock object itself.
    iIcons = new Object[iIconCount];
    synchronized( iIcons ) {
        iIconLabels = new String[iIconCount];
        for(int i=0;i<iIconCount;i++)
        {
          iIcons[i] = null;
    // reader spread support
          if (iReaderSpread != null && iReaderSpread.booleanValue())
          {
            int page1;
            int page2;
            if (iPageNumbers != null)
            {
              // This expects "Pages" to have at least NrPages+1 entries. For example, if entry i+1
              // is 5, the label reads "… 4-5".
              int page2Nr = ((Number)iPageNumbers.elementAt(i+1)).intValue();
              page1 = page2Nr - 1;
              page2 = page2Nr;
            }
            else
            {
              // Without page numbers, the spread index is doubled: i=2 gives the label range 3-4.
              page1 = 2 * i - 1;
              page2 = 2 * i;
            }
            iIconLabels[i] = Loc.translate("fi.page") + " " + page1 + "-" + page2;
          }
          else
          {
            int number;
            if (iPageNumbers != null)
            {
              number = ((Number)iPageNumbers.elementAt(i+1)).intValue();
            }
            else
            {
              // Without page numbers, labels count from 1, so icon 0 is page 1.
              number = i + 1;
            }
            iIconLabels[i] = Loc.translate("fi.page") + " " + number;
          }
        }
    }
  }

public String GetXSL_FOStyleSheet()
  {
    return "fileinfo.xsl";
  }

/**
 * Builds a "fileinfo" DOM with the page size, margins, file name, optional icon path and one
 * element per info tab. It then serialises the DOM with an identity transform, and returns null
 * after any failure.
 */
public String GetXMLStreamForPrint(PageFormat p_pageformat, FI_ITab[] p_infotabs)
  {
    try
    {
      DocumentBuilder builder     = (DocumentBuilderFactory.newInstance()).newDocumentBuilder();
      Document        document    = builder.newDocument();
      Element         root        = document.createElement("fileinfo");
      document.appendChild(root);

      // PageFormat sizes are in points (1/72 inch) and are converted to centimetres. For example,
      // 595 pt / 72 × 2.54 ≈ 20.99 cm.
      double mmpageheight  = p_pageformat.getHeight()/72.0*2.54;  
      appendTextElement(document, root, "pageheight",   mmpageheight + "cm");

      double mmpagewidth  = p_pageformat.getWidth()/72.0*2.54;
      appendTextElement(document, root, "pagewidth",    mmpagewidth + "cm");

      // Half the unprintable height is used as the margin, which assumes equal margins on both
      // sides. For example, (842 − 770) / 72 × 2.54 / 2 = 1.27 cm.
      double mmtopmargin   = (p_pageformat.getHeight() - p_pageformat.getImageableHeight())/72.0*2.54/2.0;  
      appendTextElement(document, root, "marginheight", mmtopmargin + "cm");

      double mmleftmargin  = (p_pageformat.getWidth() - p_pageformat.getImageableWidth())/72.0*2.54/2.0;  
      appendTextElement(document, root, "marginwidth",  mmleftmargin + "cm");

      appendTextElement(document, root, "file",  iURL.FileName());

      // The icon element is left out when no SVG file could be written.
      String strIconPath = GetIconPath();
      if (strIconPath != null)
        appendTextElement(document, root, "icon", strIconPath);

      for (int tab = 0; tab < p_infotabs.length ; tab++)
      {
        Element tabAsElement = p_infotabs[tab].getInfoAsElement(document);
        // Tabs that return no element are skipped.
        if (tabAsElement != null)
          root.appendChild(tabAsElement);
      }

      Transformer transformer = TransformerFactory.newInstance().newTransformer();

      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(document), new StreamResult(writer));

      return writer.toString();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      return null;
    }
 }

private void appendTextElement(Document document, Element parent, String p_tagName, String p_text)
{
  Element element     = document.createElement(p_tagName);
  Text text= document.createTextNode(p_text);
  element.appendChild(text);
  parent.appendChild(element);
}
/**
 * Fetches a 120-pixel icon for page 0, draws it into a Batik SVG canvas of the icon's size, and
 * writes the result to a UTF-8 file in the user's home directory. It returns the file's canonical
 * path, or null if any step fails.
 */
private String GetIconPath()
{
  File tempfile = null;
  Icon icon = null;
  try {
    icon = iDataProvider.createIcon (iURL.ToURI(), 0, 120);
  } catch (Exception e) {
      e.printStackTrace();
  }

  Image image = null;
  // Only an ImageIcon exposes an Image, so any other Icon type yields no path.
  if (icon != null && icon instanceof ImageIcon)
    image = ((ImageIcon) icon).getImage();

  if (image == null)
    return null;
  try
  {
    // Use batik API to generate SVG
    DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();

    //Create an instance of org.w3c.dom.Document
    Document document = domImpl.createDocument(null, "svg", null);

    //Create an instance of the SVG Generator
    SVGGraphics2D ig2 = new SVGGraphics2D(document);
    ig2.setSVGCanvasSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));

    //Render the image into the SVG Graphics2D implementation
    ig2.drawImage(image, null, null);
    String tmpdir = System.getProperty("user.home");

    StringBuffer fileName = new StringBuffer("fileinfo_");
    // A static counter gives each call in this process a distinct file name: fileinfo_0.svg,
    // fileinfo_1.svg, and so on.
    fileName.append(sSVGFileCounter++);
    fileName.append(".svg");
    tempfile = new File(tmpdir, fileName.toString());
    // The temporary SVG files are removed when the JVM exits, not after printing.
    tempfile.deleteOnExit();
    FileOutputStream iconStream = new FileOutputStream(tempfile);
    Writer out = new OutputStreamWriter(iconStream, "UTF-8");

    // The second argument false makes Batik write styling as plain SVG attributes rather than CSS
    // style properties.
    ig2.stream(out, false);
    out.close();
  }
  catch (java.lang.Throwable t)
  {
    t.printStackTrace();
    tempfile = null;
  }
  if (tempfile != null)
  {
    try
    {
      return tempfile.getCanonicalPath();
    }
    catch (IOException e1)
    {
      e1.printStackTrace();
    }
  }
  return null;
}

public boolean PrintEnabled()
{
  return true;
}

/**
 * A background worker that takes page numbers from a queue and fetches their icons one at a time.
 * It shares the outer iIcons array, and its lock, with getIcon.
 */
class IconRetriever implements Runnable {    
    private SimpleQueue iQueue;
    private Thread iThread;
    private int iThreadCount = 0;
    private boolean iContinu = true;
    
    IconRetriever() {
        iQueue = new SimpleQueue(60,10);
    }

     
    void AddIconToRetrieve(int p_page) {
        boolean addToQueue;
        synchronized( iIcons ){
            // Only a still-empty slot is queued. A page requested twice before the worker reaches
            // it is queued twice, and ProcessRequest's own check drops the second entry.
            addToQueue = ( iIcons[p_page] == null );
        }
        if( addToQueue) {
            Object[] task = new Object[1];
            task[0] = p_page;
            synchronized (iQueue) {
                iQueue.AddQueueEntry(new SimpleQueueEntry(task));
            }
            // Each add calls Start, which creates the thread only if none is running.
            Start();
        } else {
            // task already present in the queue // 
            System.out.println("Pagenr" + p_page + " is already being retrieved -> don't add to queue");
        }
    }

    void Start()
    {
      if (iThread != null)
        return;
      synchronized (this)
      {
        iQueue.StartWorking();
        iThread = new Thread(this, "IconReader" + (iThreadCount++));
        // As a daemon, the worker thread does not keep the JVM alive.
        iThread.setDaemon(true);
        iThread.start();
      }
    }
    
    /**
     * Stopping is final for this retriever: iContinu never becomes true again, so a thread started
     * later leaves its loop at once.
     */
    synchronized void Stop() {
      if (iQueue != null)
        iQueue.StopWorking();
      iContinu = false;
      iThread = null;
    }

    public void run() {
        SimpleQueueEntry entry = null;
        while (iContinu)
        {
          try
          {
            // The worker keeps only the newest requests. With 10 entries queued, it takes entries
            // 1 to 7 in turn, processes entry 7, and leaves entries 8 to 10. The skipped pages
            // stay null, so getIcon queues them again when they are asked for.
            entry = iQueue.GetHeadEntry();
                while (iQueue.NbrOfEntries() > 3)
                  entry = iQueue.GetHeadEntry();  //flush // 
                if ((iQueue.NbrOfEntries() <= 3) && (null != entry))
                  ProcessRequest( (Object[]) entry.GetTaskDescription());
          }
          catch (SimpleQueueNotActiveException sqnae)
          {
            // A queue that is no longer active ends the loop, and any other error ends it as well.
            iContinu = false;
          }
          catch (java.lang.Throwable t)
          {
            t.printStackTrace();
            iContinu = false;
          }
        }
        // Clearing the thread reference lets Start create a new thread later.
        iThread = null;
        return;
    }

    private void ProcessRequest(Object[] p_task)
    {
        // Fetch request details // 
        int page = ((Integer)p_task[0]).intValue();
        synchronized( iIcons ) {
            if( iIcons[page] != null) {
                return;
            } else {
                // The slot is marked before the lock is released, so getIcon returns a placeholder
                // and a duplicate request returns early. The slow provider call below then runs
                // without holding the lock.
                iIcons[page] = "retrieving";
            }
        }
        try {
            Icon icon = iDataProvider.createIcon (iURL.ToURI(),page, iIconSize);
            SetIcon( page, icon);
        } catch (Exception e) {
            // After a failed fetch, the slot stays "retrieving", so getIcon keeps returning the
            // blank placeholder and never queues the page again.
            e.printStackTrace();
        }
    }

    void SetIcon( final int p_pagenr, final Icon p_icon)
    {
      synchronized (iIcons)
      {
        // A null icon for any single page is treated as meaning that the file has no icons at all.
        // The arrays become empty, listeners are told through fireNoIconFound on the Swing event
        // thread, and the retriever stops.
        if (p_icon == null)
        {
          // no icon available: clear all icons and stop retrieving
          iIconCount = 0;
          iIcons = new Object[0];
          iIconLabels = new String[0];
          final int prevsize = iIconCount;
          try  { SwingUtilities.invokeLater(new Runnable() {public void run() {
              fireNoIconFound (prevsize);
          } }); } catch (Throwable t) {}

          Stop();
        } else {

            // The icon is stored under the lock before listeners are notified, so a getIcon call
            // triggered by the notification finds it.
            iIcons[p_pagenr] = p_icon;

            // icon succesfully set // 
            final int pagenr = p_pagenr;
            try  { SwingUtilities.invokeLater(new Runnable() {public void run() {
                fireIconRetrieved (pagenr);
            } }); } catch (Throwable t) {}
        } 

      }
    }

  } // end class IconRetriever // 

    /**
     * For an instance from getProductionFileData, this returns the proxy's URL, not the BaseDoc
     * stored in the info table.
     */
    @Override
    public BG_TURL getFileURL() {
        return iURL;
    }
    
}
