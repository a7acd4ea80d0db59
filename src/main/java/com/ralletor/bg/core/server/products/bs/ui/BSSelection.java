/*
 * Turns the current product selection into a list of file URLs and caches, for each selection
 * source, the list, whether it is complete, the file infos and the distinct file types. getFiles
 * builds the list from the selected rows or through the source's processSelection, which receives
 * this object as an Observer; update then adds to the list being built. File infos come from a
 * shared cache of 100 entries and otherwise from a file server query. The static getSmartNames
 * methods fill template names from job, product, customer and part data.
 */
package com.ralletor.bg.core.server.products.bs.ui;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.base.ISelectionSource;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.ui.Selection;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.locationselector.SPL_TLocationSelector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

public class BSSelection extends Selection implements Observer
{
  /**
   * These keys name the entries in each source's property map.
   */
  private static final String FILES = "Files";
  private static final String FILE_TYPES = "FileTypes";
  private static final String FILE_INFOS = "FileInfos";
  private static final String COMPLETE = "Complete";

  /**
   * Holds one property map for each selection source, created the first time any accessor asks for
   * that source.
   */
  private Map<ISelectionSource, Map<String, Object>> iSelectedFiles =
    new HashMap<ISelectionSource, Map<String, Object>>();

  /**
   * The list most recently built or fetched by getFiles; update appends to it.
   */
  private Vector<BG_TURL> iFiles; 

  /**
   * Shared by every instance and keyed by the URL's toString2 form.
   */
  private static final FileInfoCache sFileInfoCache = new FileInfoCache(100);


  /**
   * Empties only the shared file-info cache; the per-source lists and arrays stay as they are.
   */
  void refresh()
  {
    sFileInfoCache.clear();
  }


  /**
   * Adds the files of the observed element to the current file list.
   */
  public void update(Observable o, Object arg)
  {
    // The argument goes through the Object overload, so it can be a Product, a ProductPart or
    // anything else.
    addFile(iFiles, arg);
  }


  private void addFile(Vector<BG_TURL> aFiles, Part aPart)
  {
    aFiles.add(aPart.getURL());
  }


  /**
   * A Product adds one entry for each of its parts, and a ProductPart adds the URL of its Part.
   * Any other element adds nothing.
   */
  private void addFile(Vector<BG_TURL> aFiles, Object aProduct)
  {
    if (aProduct instanceof Product) 
    {
      Product lProduct = (Product)aProduct;
      for (ProductPart lProductPart : (List<ProductPart>)(List)lProduct.getParts())
      {
        addFile(aFiles, lProductPart);
      }
    }
    else if (aProduct instanceof ProductPart)
    {
      addFile(aFiles, ((ProductPart)aProduct).getPart());
    }
  }


  /**
   * Get the selected files
   */
  public synchronized Vector<BG_TURL> getFiles(boolean aComplete)
  {
    ISelectionSource lSource = getSource();   

    if (lSource == null)
      return null;

    // The same lazy creation of the source's map is repeated in every accessor below.
    Map<String, Object> lProperties = iSelectedFiles.get(lSource);
    if (lProperties == null)
    {
      lProperties = new HashMap<String, Object>();
      iSelectedFiles.put(lSource, lProperties);
    }

    iFiles = (Vector<BG_TURL>)lProperties.get(FILES);

    Boolean lComplete = (Boolean)lProperties.get(COMPLETE);
    // A complete request discards a list that was cached as incomplete. An incomplete request
    // reuses whatever is cached, so after getFiles(true), a call to getFiles(false) returns the
    // complete list.
    if (aComplete && Boolean.FALSE.equals(lComplete))
      iFiles = null;

    if (iFiles == null)
    {
      iFiles = new Vector<BG_TURL>();

      // The complete list comes from the source calling back into update; the partial list comes
      // from the selected elements, row by row.
      if (aComplete)
        lSource.processSelection(this);
      else
      {            
        Vector[] lSelectedElements = getSelectedElements();
        if (lSelectedElements != null) 
        {
          for (Vector lSelectedRowElements : lSelectedElements)
          {
            for (Object lProduct : lSelectedRowElements)
            {
              addFile(iFiles, lProduct);
            }
          }
        }
      }

      // A rebuilt list makes the old infos and types invalid, because they were indexed by
      // position in the previous list.
      lProperties.put(FILES, iFiles);
      lProperties.put(COMPLETE, aComplete);
      lProperties.remove(FILE_INFOS);
      lProperties.remove(FILE_TYPES);
    }

    return iFiles;
  }


  public BG_TURL getFile()
  {
    // Returns the first entry of the partial list, or null if there is no source or the list is
    // empty.
    Vector lFiles = getFiles(false);

    if (lFiles != null && ! lFiles.isEmpty() ) 
    { return (BG_TURL)lFiles.elementAt(0); }
    else 
    { return null; }
  }


  public synchronized void clearFiles()
  {
    ISelectionSource lSource = getSource();   
    if (lSource == null) return;
    
    // The next call to getFiles rebuilds the list for this source.
    iSelectedFiles.remove(lSource);
    iFiles = null;

  }


  public synchronized BG_TFileInfo getFileInfo(int Index, BG_TURL aURL)
  {
    ISelectionSource lSource = getSource();   

    if (lSource == null)
      return null;

    Map<String, Object> lProperties = iSelectedFiles.get(lSource);
    if (lProperties == null)
    {
      lProperties = new HashMap<String, Object>();
      iSelectedFiles.put(lSource, lProperties);
    }

    // Create the cache
    BG_TFileInfo[] lFileInfos = (BG_TFileInfo[])lProperties.get(FILE_INFOS);
    if (lFileInfos == null)
    {
      // The array starts at the size of iFiles, or at Index + 1 when no list exists yet.
      lFileInfos = new BG_TFileInfo[(iFiles != null?iFiles.size():Index + 1)];
      lProperties.put(FILE_INFOS, lFileInfos);
    }

    // insure that the cache size is at least Index + 1
    if (Index >= lFileInfos.length)
    {
      // The array grows to exactly Index + 1 and keeps its old entries; for example, a length of 3
      // with Index 5 gives length 6 with entries 0 to 2 copied.
      BG_TFileInfo[] lDummyFileInfos = new BG_TFileInfo[Index + 1];
      System.arraycopy(lFileInfos, 0, lDummyFileInfos, 0, lFileInfos.length);

      lFileInfos = lDummyFileInfos;
      lProperties.put(FILE_INFOS, lFileInfos);
    }

    // Fill the cache
    BG_TFileInfo lFileInfo = lFileInfos[Index];
    // A null entry, whether never filled or a failed lookup, is queried again on the next call.
    if (lFileInfo == null)
    {
      lFileInfo = BSSelection.getFileInfo(aURL);
      lFileInfos[Index] = lFileInfo;
    }

    return lFileInfo;
  }


  public static BG_TFileInfo getFileInfo(BG_TURL aURL)
  {
    // A null URL gives null without touching the cache or the server.
    if (aURL == null)
      return null;      

    // Try the cache
    String lUrl = aURL.toString2();
    // A cache hit skips the file server query.
    BG_TFileInfo lFileInfo = sFileInfoCache.get(lUrl);     
    if (lFileInfo != null)
      return lFileInfo;

    try
    {
      // Query the file server
      Map lArgs = new HashMap(1);
      // The query asks for "Info", and the "Info" entry of the result is taken as the file info.
      lArgs.put("Info", "");
      lFileInfo = (BG_TFileInfo)Finder.getFileServer().Query(aURL, lArgs).get("Info");

      // Only non-null results are cached, so misses are queried again next time.
      if (lFileInfo != null) // add to cache
        sFileInfoCache.put(lUrl, lFileInfo); 
    }
    catch (Exception e)
    {
      // On any failure the stack trace is printed and null is returned.
      lFileInfo = null;
      e.printStackTrace();
    }

    return lFileInfo;
  }


  public synchronized String[] getFileTypes()
  {
    ISelectionSource lSource = getSource();
    // Returns null when there is no selection source.
    if (lSource == null) return null;

    Map<String, Object> lProperties = iSelectedFiles.get(lSource);
    if (lProperties == null)
    {
      lProperties = new HashMap<String, Object>();
      iSelectedFiles.put(lSource, lProperties);
    }

    String[] lFileTypes = (String[])lProperties.get(FILE_TYPES);

    if (lFileTypes == null)
    {
      Set<String> lDummyFileTypes = new HashSet<String>();
      // Each call to getFileInfo stores its result in FILE_INFOS, so this loop also fills the
      // per-source info array.
      Vector lFiles = getFiles(false);
      for (int i = 0; i < lFiles.size(); i++)
      {
        BG_TFileInfo lFileInfo = getFileInfo(i, (BG_TURL)lFiles.elementAt(i));
        if (lFileInfo != null)
          lDummyFileTypes.add(lFileInfo.GetFileType());
      }

      // Convert to an array and cache it
      lFileTypes = new String[lDummyFileTypes.size()];
      // The array comes from a HashSet, so its order is not defined; duplicate types appear once,
      // and an empty selection gives an empty array.
      lDummyFileTypes.toArray(lFileTypes);
      lProperties.put(FILE_TYPES, lFileTypes);
    }

    return lFileTypes;
  }


  public synchronized BG_TFileInfo[] getFileInfos()
  {
    ISelectionSource lSource = getSource();

    if (lSource == null) 
      return null;

    Map<String, Object> lProperties = iSelectedFiles.get(lSource);
    if (lProperties == null)
    {
      lProperties = new HashMap<String, Object>();
      iSelectedFiles.put(lSource, lProperties);
    }

    BG_TFileInfo[] lFileInfos = (BG_TFileInfo[])lProperties.get(FILE_INFOS);

    if (lFileInfos == null)
      getFileTypes();

    return (BG_TFileInfo[])lProperties.get(FILE_INFOS);
  }


  public static T_TName getSmartNames(String aJobNumber)
  {
    // With a null job number, the base template name is returned without change.
    T_TName lTName = SPL_TLocationSelector.GetTName(false);

    try
    {
      if (aJobNumber != null)
      {
	// get job information
	J_TProxy lJobProxy = Finder.getJobServer();
	// Parameters, job and customer are all fetched from the job server.
	J_TJobParamWrapper[] lJobParams = lJobProxy.GetJobParameters(aJobNumber);
	J_TJobWrapper lJob = lJobProxy.GetJob(aJobNumber);
	J_TCustomerWrapper lCustomer = lJobProxy.GetCustomer(lJob.getCustomer());

	// put info in tname
	J_TProxy.JP2TName(lJobParams, lTName);
	// The customer fills the template only when the server returns one. Any exception is printed,
	// and whatever was filled before it stays.
	lJob.FillTemplate(lTName, true);
	if (lCustomer != null)
	  lCustomer.FillTemplate(lTName);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
      
    return lTName;
  }


  public static T_TName getSmartNames(T_TName aTName, String aJobNumber, Product aProduct)
  {
    // A given template is filled in place; otherwise a new one is built from the job number.
    T_TName lTName = aTName != null ? aTName : getSmartNames(aJobNumber);

    // Each key is set only if the template defines it. An exception ends the filling, but values
    // already set remain.
    try
    {
      // product
      if (lTName.IsDefined("bstpr:productname"))
	lTName.SetValue
	  ("bstpr:productname", aProduct.getName());
      if (lTName.IsDefined("bstpr:productid"))
	lTName.SetValue
	  ("bstpr:productid", aProduct.getProdid());

      // customer
      Customer lCustomer = aProduct.getCustomer();
      // The three customer keys are skipped when the product has no customer.
      if (lCustomer != null)
      {
        if (lTName.IsDefined("bstpr:productcusname"))
          lTName.SetValue
            ("bstpr:productcusname", lCustomer.getName());
        if (lTName.IsDefined("bstpr:productcusdesc"))
          lTName.SetValue
            ("bstpr:productcusdesc", lCustomer.getDescr());
        if (lTName.IsDefined("bstpr:productcusid"))
          lTName.SetValue
            ("bstpr:productcusid", lCustomer.getId());
      }

      // customer reference
      if (lTName.IsDefined("bstpr:productcusref"))
        lTName.SetValue
          ("bstpr:productcusref", aProduct.getCusref());

      // categories
      if (lTName.IsDefined("bstpr:productcat1"))
        lTName.SetValue
          ("bstpr:productcat1", aProduct.getCategory1());
      if (lTName.IsDefined("bstpr:productcat2"))
        lTName.SetValue
          ("bstpr:productcat2", aProduct.getCategory2());
      if (lTName.IsDefined("bstpr:productcat3"))
        lTName.SetValue
          ("bstpr:productcat3", aProduct.getCategory3());

      // description
      if (lTName.IsDefined("bstpr:productdesc"))
        lTName.SetValue
          ("bstpr:productdesc", aProduct.getDescr());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return lTName;
  }


  public static T_TName getSmartNames(T_TName aTName, String aJobNumber, Part aProductFile)
  {
    T_TName lTName = aTName != null ? aTName : getSmartNames(aJobNumber);
    // The URL is read outside the try block, so a failure here is not caught by it.
    BG_TURL lProductFile = aProductFile.getURL();

    try
    {
            // filename
      if (lTName.IsDefined("filefolder"))
        lTName.SetValue("filefolder", lProductFile.toString());
      if (lTName.IsDefined("fileurl"))
        lTName.SetValue("fileurl", lProductFile);
      if (lTName.IsDefined("filespec"))
        lTName.SetValue("filespec", lProductFile);
      if (lTName.IsDefined("file"))
        lTName.SetValue("file", lProductFile.FilePart());
      if (lTName.IsDefined("filetype"))
        lTName.SetValue("filetype", lProductFile.Extension());

      // product file name
      if (lTName.IsDefined("bstpr:productpartname"))
        lTName.SetValue
          ("bstpr:productpartname", aProductFile.getName());

      // categories
      if (lTName.IsDefined("bstpr:productpartcat1"))
        lTName.SetValue
          ("bstpr:productpartcat1", 
           aProductFile.getCategory1());
      if (lTName.IsDefined("bstpr:productpartcat2"))
        lTName.SetValue
          ("bstpr:productpartcat2", 
           aProductFile.getCategory2());
      if (lTName.IsDefined("bstpr:productpartcat3"))
        lTName.SetValue
          ("bstpr:productpartcat3", 
           aProductFile.getCategory3());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return lTName;
  }
}
