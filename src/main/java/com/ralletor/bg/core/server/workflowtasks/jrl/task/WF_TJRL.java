package com.ralletor.bg.core.server.workflowtasks.jrl.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
Run List

Waits until the files referenced by the FileSpec elements of a runlist are available.
 The "location" parameter is either "orig" (use the URLs as given in the runlist) or a url template
 for the folder in which the files are searched by name.
 */
public class WF_TJRL extends WF_TTask
  {
  /**
   * Installs this task's own feedback and output-type interceptors in place of the defaults.
   */
  public WF_TJRL()
    {
    super();
    iFeedbackInterceptor = new TFeedbackInterceptor();
    iOutputTypeInterceptor = new TOutputTypeInterceptor();
    }

  public static final String sTaskName = "jrl";
  private static final String sFileProto = "file:";
  private DocumentBuilder iXMLParser;

  /**
   * CalcWaitItems hands this parser to File2XMLDocument to read the runlist.
   */
  public void setXMLParser(DocumentBuilder xparser)
    {
    iXMLParser = xparser;
    }

  public int Execute(AT_TTicket iTicket) throws Exception
    {
    int status = 0;
    BeginTask(iTicket, "aewaitrlst");
    status = DoExecute(iTicket, true, false);
    return status;
    }

  /**
   * Returns 0 when output was produced. Returns 0x7f when files are still missing; if waiting, the
   * ticket is also registered with iWOFHandler.
   */
  public int DoExecute(AT_TTicket iTicket, boolean iIsWaiting, boolean iIsImmediate) throws Exception
    {
    int status = 0;
    TW_TTask.TW_TTaskOutput output = DoSearch(iTicket, iIsWaiting, iIsImmediate);
    if (output != null)
      DoFinish(output, iTicket);
    else //rerun
      {
      if (iIsWaiting)
        {
        SetStage("Waiting...");
        iWOFHandler.AddWOF(iTicket);
        }
      status = 0x7f;
      }
    return status;
    }

  private TW_TTask.TW_TTaskOutput DoSearch(AT_TTicket iTicket, boolean iIsWaiting, boolean iIsImmediate) throws Exception
    {
    // 1. preliminary
    SetSCIF();

    // 2. open uri or get inputfile
    BG_TURL runListURL = GetTaskInputContext(0).InputFile();
    File runList = new File(runListURL.LocalName());

    // 2. processing
    if (Canceled())
      throw new TW_ETaskCanceled("JRL");
    Hashtable parms = iTicket.Parameters();
    String location = (String) parms.get("location"); // "orig" or a url template for the folder to search in
    BG_TURL locationURL = null;

    // locationURL is set for any location other than "orig" that gives a URL. Otherwise it stays null and
    // filespec URLs are used as written.
    if (!"orig".equals(location) && !T_TName.IsFullyResolved(location))
      {
      SetLogID("L_OFF"); // logging off while fetching the name resolver
      T_TName tname = GetTName();
      SetLogID("L_ON");
      locationURL = tname.ResolveAsURL(location);
      }
    else if (location != null && !"orig".equals(location))
      locationURL = T_TName.AsURL2(location);

    // 3. Read filespecs from runlist
    if (Canceled())
      throw new TW_ETaskCanceled("JRL");
    ArrayList<String> waitItems = CalcWaitItems(runList, locationURL);
    // A runlist without usable FileSpec URLs still completes, with only the runlist as output.
    boolean missingInfo = waitItems== null || waitItems.size()<=0;
    
    // 4. log the items to wait on
    if (Canceled())
      throw new TW_ETaskCanceled("JRL");
    if (iIsWaiting)
      {
      if (!missingInfo)
        {
        if (locationURL != null)
          Log2(0, true, ":waiting on the following files in " + locationURL.toString2());
        else
          Log2(0, true, ":waiting on the following files (as derived from runlist)");
        for (String waitItem : waitItems)
          Log2(0, false, waitItem);
        }
      else
        {
        Log2(0, true, "no filespecs found in runlist");
        }
      }
    // 5. resolve the wait items to existing files
    if (Canceled())
      throw new TW_ETaskCanceled("JRL");
    ArrayList<BG_TURL> foundItems = null;
    if (!missingInfo)
      {
      foundItems = new ArrayList<BG_TURL>(waitItems.size() + 1);
      File locationDir = (locationURL != null) ? new File(locationURL.LocalName()) : null;
      for (String waitItem : waitItems)
        try
          {
          File resolvedFile = null;
          if (locationDir == null)
            resolvedFile = FileURL2File(waitItem);
          else
            resolvedFile = TestFile(new File(locationDir, BG_TURL.FromHex(waitItem, true)));
          if (resolvedFile == null)
            {
            // Immediate mode logs each missing file and goes on; otherwise the first missing file
            // ends the search. Either way foundItems ends up shorter than waitItems.
            if (iIsImmediate)
              Log2(0, true, "unavailable file:" + waitItem);
            else
              break;
            }
          // The canonical path makes the output URL name the file actually found.
          BG_TURL foundURL = BG_TURL.LocalToBG_TURL(resolvedFile.getCanonicalPath());
          foundItems.add(foundURL);
          }
        catch (Throwable ex)
          {
          //item rejected, e.g. wrongly encoded url's
          }
      // All or nothing: one missing or rejected item discards every found file, so the task waits
      // or reruns.
      if (foundItems.size() < waitItems.size())
        foundItems = null;
      }

    // 6. return
    TW_TTask.TW_TTaskOutput result = null;
    if (missingInfo || foundItems != null)
      {
      result = new TW_TTask.TW_TTaskOutput("file");
      // The runlist is always the first output, followed by the found files in runlist order.
      result.AddOutputFile(runListURL); //always send the runlist back

      AddOutputFileTypePattern(runListURL.FileNameAsPattern(), "JDF");
      if (foundItems != null)
        for (BG_TURL foundItem : foundItems) //the found files
          result.AddOutputFile(foundItem);
      }
    return result;
    }

  /**
   * Returns distinct wait items in document order from every FileSpec at any depth. Empty URL
   * attributes are skipped.
   */
  private ArrayList<String> CalcWaitItems(File iRunList, BG_TURL iLocation) throws Exception
    {
    ArrayList<String> result = null;
    Element runListElement = File2XMLDocument(iXMLParser, iRunList).getDocumentElement();

    String location = null; //the folder of the runlist, for relative filespecs
    int delim;

    NodeList fileSpecs = runListElement.getElementsByTagName("FileSpec");
    if (fileSpecs != null)
      {
      result = new ArrayList<String>(fileSpecs.getLength() + 1);
      for (int i = 0; i < fileSpecs.getLength(); i++)
        {
        Element fileSpec = (Element) fileSpecs.item(i);
        String fileName2Wait = fileSpec.getAttribute("URL");
        if (fileName2Wait != null && fileName2Wait.length() > 0)
          {
          if (iLocation == null)
            {
            //check if it can be handled
            delim = fileName2Wait.indexOf("://");
            // delim > 0 requires a non-empty scheme before "://".
            if (delim > 0)
              {
              String protocol = fileName2Wait.substring(0, delim);
              // Without a location folder only file URLs can be checked locally, so any other
              // protocol fails the task.
              if (!protocol.equalsIgnoreCase("file"))
                throw new Exception("Protocol not supported:" + protocol);
              }
            else
              {
              if (location == null)
                location = iRunList.getParentFile().toURI().toString() + "/";
              fileName2Wait = location + fileName2Wait;
              }
            // Duplicates are dropped so each file is counted once in the all-found check.
            if (!result.contains(fileName2Wait))
              result.add(fileName2Wait);
            }
          else
            {
            delim = fileName2Wait.lastIndexOf('/');
            if (delim >= 0 && delim < fileName2Wait.length())
              fileName2Wait = fileName2Wait.substring(delim + 1);
            if (!result.contains(fileName2Wait))
              result.add(fileName2Wait);
            }
          }
        }
      }
    return result;
    }
  
  private static File TestFile(File iResolvedFile)
    { // check exists, returns null if not
    File returnValue = null;
    if (iResolvedFile != null && iResolvedFile.exists())
      returnValue = iResolvedFile;
    return returnValue;
    }

  /**
   * Tries several readings of a "file:" URL in order; the first that names an existing file wins.
   * Every failure is swallowed, and null means no reading found a file.
   */
  private static File FileURL2File(String iURL)
    {
    if (iURL != null && iURL.startsWith(sFileProto))
      {
      File findExits = null;
      URI testURI = null;
      File queryFile = null;
      try
        {// try as proper URI
          testURI = new URI(iURL);
          queryFile = URI2File(testURI);
          if (queryFile != null)
            findExits = TestFile(queryFile);
        }
      catch (Throwable ex)
        {
          //ignore this one
        }
      if (findExits == null)
        try
          {// try as BG-url
            BG_TURL testBGURL = new BG_TURL(iURL);
            queryFile = new File(testBGURL.LocalName());
            findExits = TestFile(queryFile);
          }
        catch (Throwable ex)
          {
          //ignore this one
          }
      // Retries with the URI's own string form, only when URI parsing succeeded.
      if (findExits == null && testURI != null)
        try
          {// try as file:/ BG-url
            BG_TURL testBGURL = new BG_TURL(testURI.toString());
            queryFile = new File(testBGURL.LocalName());
            findExits = TestFile(queryFile);
          }
        catch (Throwable ex)
          {
          //ignore this one
          }
      if (findExits == null)
        try
          {// try as hexified url-> local file name
            BG_TURL testBGURL = new BG_TURL(BG_TURL.FromHex(iURL, true));
            queryFile = new File(testBGURL.LocalName());
            findExits = TestFile(queryFile);
          }
        catch (Throwable ex)
          {
          //ignore this one
          }
      if (findExits == null)
        try
          {// try as hexified url after file:/ -> local file name
            // Re-encodes everything after "file:" with ToHex before parsing it as a BG_TURL.
            BG_TURL testBGURL = new BG_TURL(sFileProto + BG_TURL.ToHex(iURL.substring(sFileProto.length())));
            queryFile = new File(testBGURL.LocalName());
            findExits = TestFile(queryFile);
          }
        catch (Throwable ex)
          {
          //ignore this one
          }
      return findExits;
      }
    else
      {
      return null;
      }
    }

  /**
   * File(URI) does not accept a query, fragment or authority. A query or fragment gives null; an
   * authority is rebuilt into the URI before conversion. Any failure also gives null.
   */
  private static File URI2File(URI iTestURI)
    {
    File findExits = null;
    try
      { //care for queries and fragments
        String auth = iTestURI.getAuthority();
        String query = iTestURI.getQuery();
        String frag = iTestURI.getFragment();
        if (query != null || frag != null)
          iTestURI = null;
        else
          {
            //rebuild the uri with the authority in front of the path
            if (auth != null)
              iTestURI = new URI(iTestURI.getScheme(), "//"+auth, iTestURI.getPath(), null);
          }
        if (iTestURI != null)
          {
            findExits = new File(iTestURI);
          }
      }
    catch (Throwable ex)
      {
      //ignore this one
      }
    return findExits;
    }
  }
