/*
 * Sends JDF image-setting work on to a device controller. Execute splits the ticket inputs by the
 * .mjm extension. Plain inputs go through DoSendBitMap or ProduceAndHandleJDF, and the resulting
 * JDF reaches HandleProducedJDF, which broadcasts a plate-handling event and submits the JDF. MIME
 * packages are unpacked by DoSendMimePackage, which pairs each unpacked bitmap with the
 * ImageSetting node that references its cid. It then launches one task per bitmap, carrying a
 * reduced JDF as a string parameter. With no controller address, the unpacked bitmaps become this
 * task's output files, and the lifetime option decides at the end how the unpack folder is
 * registered.
 */
package com.ralletor.bg.core.expose.Frip2JDF.task;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_ENoLic;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;
import com.dorviza.jdf.core.JDF_TMimeHandler;
import com.dorviza.jdf.core.JDF_TUtl;
import com.dorviza.jdf.mod.JDFPImageSetting;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.node.JDFNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/******************************************************************************
 * A task to send JDF orers to a Device Controller,
 * optionally from mime packaged input
 *
 ******************************************************************************/

class F2J_TDevCtrlTask extends F2J_TBaseTask
  {
  /**
   * The input extension is lowercased before the comparison, so .MJM and .mjm inputs are both
   * treated as MIME packages.
   */
  private final static String sMimeExt=".mjm";
  /**
   * Parameter key that holds a whole JDF document as a string: DoSendBitMap parses it instead of
   * producing one, and DoSendMimePackage sets it on each per-bitmap ticket.
   */
  private final static String sOptJDFFile=  "JDFFileStr";
  private final static String sOptUnPackFolder= "MJM_UnPackFolder";
  private final static String sOptUseUnPackFolder= "MJM_UseUnPackFolder";
  /**
   * Lifetime option for the unpack folder: T registers it through RegisterTempFile(..., false), H
   * through RegisterTempFile(..., true), and K skips registration; any other value also leads to
   * no registration.
   */
  private final static String sOptBitMapLifeTime="MJM_BitMapLifeTime";
  private final static String sBitMapLifeTimeTemp="T";
  private final static String sBitMapLifeTimeHis="H";
  private final static String sBitMapLifeTimeKeep="K";

  /******************************************************************************
   * Default/only application constructor
   * @param ticket  used to determine behaviour
   ******************************************************************************/
  F2J_TDevCtrlTask(AT_TTicket ticket)
    {
    super(ticket);
    }

  public int Execute(AT_TTicket ticket) throws Exception
    {
  	// The licence is checked before the try block, so TW_ENoLic reaches the caller without being
  	// mapped to a return code and without SetTransparency.
  	if (!CheckLicense("bscdilinkjdf"))
  	  {
  	  throw new TW_ENoLic("bscdilinkjdf");
  		}

    // Return codes used here: 0 OK, 1 retry, 2 error, 127 failure.
    int rc=127;    // default return code => failure
    Vector asInputs = ticket.Inputs();
    // Capacity is 1 + size, so it is never zero even for a ticket without inputs.
    Vector mjmInputs = new Vector(1+asInputs.size());
    Vector otherInputs = new Vector(1+asInputs.size());
    try
      {
      for (int i = 0; i < asInputs.size(); i++)
        {
        BG_TURL url = (BG_TURL)asInputs.elementAt(i);
        if (sMimeExt.equals(url.Extension().toLowerCase()))
          mjmInputs.addElement(url);
        else
          otherInputs.addElement(url);
        }

      // A ticket with no inputs at all also takes the first branch, because mjmInputs is then
      // empty.
      if (mjmInputs.size() <= 0)
        rc = DoSendBitMap(ticket);
      else if (otherInputs.size() <= 0)
        rc = DoSendMimePackage(ticket);
      else // device control using both approaches
        {
        // Each copy gets one subset of the inputs through SetInputs, so each path sees only its
        // own files.
        AT_TTicket ticketPart1 = (AT_TTicket)UTL_TObjectCopier.Copy(ticket);
        AT_TTicket ticketPart2 = (AT_TTicket)UTL_TObjectCopier.Copy(ticket);
        ticketPart1.SetInputs(mjmInputs);
        ticketPart2.SetInputs(otherInputs);
        int rc1 = DoSendMimePackage(ticketPart1);
        // In the mixed case, the plain inputs go straight to ProduceAndHandleJDF, so a JDFFileStr
        // parameter is not consulted for them.
        int rc2 = ProduceAndHandleJDF(ticketPart2);
        // Combines the codes with priority 127 > 2 > 1 > 0; for example, rc1=0 and rc2=1 give 1,
        // while rc1=2 and rc2=127 give 127.
        if (rc1 == 127 || rc2 == 127)
          rc = 127; // remain pessimistic..
        else if (rc1 == 2 || rc2 == 2)
          rc = 2;
        else if (rc1 == 1 || rc2 == 1 ) // had retry from either
          rc = 1;
        else
          rc = 0;
        }
      }
    catch (Throwable th)
      {
      Log(th);
      // Anything thrown by the branches is logged and becomes error code 2 rather than
      // propagating.
      rc = 2;
      }
    ticket.SetTransparency(true);
    return rc;
    }

  /**
   * BitMap to jobqueue submission
   * override with default handling
   * tak plate name as jmfcontroller..
   */
  protected int HandleProducedJDF(JDFDoc thejdf, AT_TTicket ticket, String localName) throws Exception
    {
    // broadcasting the event
    Hashtable hshTmp = CreatePlateHandlingEvent("NEW", ticket);
    // The event is broadcast even without a JDF; only the "JDF" entry is left out.
    if (thejdf != null)
      hshTmp.put("JDF", thejdf);
    // Add the JMFController
    Object ctrls[] = Frip2JDFTask.GetJMFControllerAddr(ticket.Parameters());
  	// Controller addresses come from the ticket parameters first; the device-configuration lookup
  	// by localName is the fallback, and DoSendBitMap passes null, so it never uses that fallback.
  	if (ctrls==null && localName!=null)
  	  ctrls = GetJMFControllerAddr(localName);

    // Only the first controller entry is put into the event, as a string.
    if (ctrls != null && ctrls.length > 0 && ctrls[0] != null)
  	  hshTmp.put("JMFController", ctrls[0].toString());
    
    // The event goes out before submission, so listeners already see "NEW" when
    // SubmitTowardsJDFController then throws or fails.
    BroadcastPlateHandlingEvent(hshTmp);

    // ctrls may still be null here when neither source produced an address.
    int rc = SubmitTowardsJDFController(thejdf,ticket,ctrls);
    // checking queue task - only single id entry
    Hashtable ht = ticket.Results();
    if (ht != null)
      {
      String qe = (String)ht.get("QueueEntry");
      }
    return rc;
    }

  /******************************************************************************
   * send the bitmap to the controller, using the JDF passed in the
   * ticket parameters or else producing one.
   *
   * @param ticket
   * @return result code
   * @throws Exception whenever
   *****************************************************************************/
  private int DoSendBitMap(AT_TTicket ticket) throws Exception
    {
    int rc = 2;
    String sJDF = (String)ticket.Parameters().get(sOptJDFFile);
    // Without a JDF string in the parameters, a JDF is produced from the ticket instead.
    if (sJDF == null)
      {
      rc = ProduceAndHandleJDF(ticket);
      }
    else
      {
    	JDFDoc ijDoc = new JDFParser().parseString(sJDF);
      // Stamps the parsed JDF with this task's ID as its JobPartID before it is handed on.
      ijDoc.getJDFRoot().setJobPartID(TaskID());
  	  rc = HandleProducedJDF(ijDoc, ticket, null);
      }
    return rc;
    }

  /**
   * unpack the mimepackaged mjm inputs and launch a task per bitmap
   * towards the device controller, or output the bitmaps when no
   * controller is specified.
   * @param ticket
   * @return result code
   * @throws Exception whenever
   */
  private int DoSendMimePackage(AT_TTicket ticket) throws Exception
    {
    int rc = 2;
    // H is the default lifetime when no option is given.
    String sBitMapLifeSpanMthd=sBitMapLifeTimeHis;
    BG_TURL urlUnPackDir = null;
    // Set only in the no-controller branch; it lists the bitmaps to publish as this task's
    // outputs.
    ArrayList alFromLaterTasks=null;
    try
      {
      Hashtable ht = ticket.Parameters();
      String sDevCtrl = (String)ht.get("WebAddr");
      Boolean bUseUnPackDir=(Boolean)ht.get(sOptUseUnPackFolder);
      String sUnpackFolder = (String)ht.get(sOptUnPackFolder);
      String sTmpOption=(String)ht.get(sOptBitMapLifeTime);
      if (sTmpOption != null)
        sBitMapLifeSpanMthd = sTmpOption;
      if (sDevCtrl!=null && (sDevCtrl.length()<=0 || sDevCtrl.equals("http://")))
        sDevCtrl = null;

      // dont use temp option, no way to signal..
      if (sDevCtrl == null && sBitMapLifeTimeTemp.equals(sBitMapLifeSpanMthd))
        sBitMapLifeSpanMthd = sBitMapLifeTimeHis;  // dont use temp option, no way to signal..

      File fUnpackDir = null;
      // Boolean.TRUE.equals treats a missing parameter as false.
      if (Boolean.TRUE.equals(bUseUnPackDir)) //Check for existence of Unpack directory
        {
        try
          {
          urlUnPackDir = GetTName().ResolveAsURL(sUnpackFolder);
          if (urlUnPackDir != null)
            {
            fUnpackDir = new File(urlUnPackDir.LocalName());
            if (!fUnpackDir.exists())
              fUnpackDir.mkdirs();
            }
          }
        catch (Exception ex)
          {
          // A folder that cannot be resolved or created is only reported; the code below then
          // falls back to a temporary folder.
          AddMessage("ERROR","Problem using UnPackFolder "+sUnpackFolder);
          Log(ex);
          }
        }
      if (fUnpackDir == null || !fUnpackDir.exists()) // if no unpackfolder specified, or cannot be created
        {
        // The fallback folder is a directory named by TaskID() inside the parent of the location
        // TempFile returns.
        BG_TURL urlBase = TempFile("");
        urlUnPackDir = new BG_TURL(urlBase.Parent(), TaskID());
        if (sBitMapLifeTimeKeep.equals(sBitMapLifeSpanMthd)) // dont use keep option, we own the destination
          sBitMapLifeSpanMthd = sBitMapLifeTimeHis;
        fUnpackDir = new File(urlUnPackDir.LocalName());
        if (!fUnpackDir.exists())
          fUnpackDir.mkdirs();
        }
      JDFDoc theJDF = null;
      Object[] parmpack = null;
      // If mkdirs failed, nothing is unpacked, parmpack stays null and rc stays 2.
      if (fUnpackDir.exists())
        {
        // mime
        Vector vFiles = ticket.Inputs();
        for (int i=0; i<vFiles.size(); i++)
          {
          BG_TURL url = (BG_TURL)vFiles.elementAt(i);
          File fInput = new File(url.LocalName());

          AddMessage("INFO","Mime-unpacking using temp folder " + fUnpackDir);
          // parmpack is reassigned for each input, so the loops after this one see only the
          // entries of the last input, while theJDF keeps the last .jdf parsed from any input.
          parmpack = UnPackMimeFile(fInput, fUnpackDir);
          if (parmpack != null && parmpack.length > 0)
            {
            for (int j = 0; j < parmpack.length; j++)
              {
              // Each entry is an Object[] holding the unpacked File at index 0 and its cid string
              // at index 1.
              File fUnpacked = (File)((Object[])parmpack[j])[0];
              AddMessage("INFO","  unpacked:"+fUnpacked.getName());
              if (fUnpacked.getName().toLowerCase().endsWith(".jdf"))
                {
                AddMessage("INFO","Parsing JDF "+fUnpacked.getName());
                theJDF =JDF_TUtl.File2JDF(fUnpacked);
                // Nulling the JDF entry keeps it out of both the task launch loop and the output
                // list below.
                parmpack[j] = null;
                }
              }
            }
          else
            AddMessage("ERROR","No content found in "+fInput.getName());
          }
        }
      else
        AddMessage("ERROR","Problem creating temp folder "+urlUnPackDir.toString2());
      if (parmpack != null)
        {
        if (sDevCtrl != null)
          {
          // Without a JDF in the package no task is launched and rc stays 2.
          if (theJDF != null)
            {
            // register imgset with task..
            BG_TList docList = new BG_TList();
            // The first element is this task's ID; the same list goes to every CreateTask call.
            docList.addElement(TaskID());
            for (int i = 0; i < parmpack.length; i++)
              {
              Object[] oFileDesc = (Object[])parmpack[i];
              if (oFileDesc != null)
                {
                File fImg = (File)oFileDesc[0];
                String sImgCID = (String)oFileDesc[1];

                BG_TURL imgURL = BG_TURL.LocalToBG_TURL(fImg.getCanonicalPath());
                JDFDoc imgJDF = MakeJDFDoc(JDFNode.EnumType.ImageSetting);

                JDFPImageSetting PIS = null;
                JDFNode imgsetNode = null;
                // The bitmap is matched against run-list URLs in the cid: form; for example, cid
                // "sep1" looks for "cid:sep1".
                String imgCID = "cid:" + sImgCID;
                JDFNode theJDFRoot = theJDF.getJDFRoot();

                // When no ImageSetting node references the cid, imgJDF is sent without a merged
                // node and without the URL replacement.
                PIS = FindNodeForSep(theJDF, imgCID);
                if (PIS != null)
                  imgsetNode = PIS.getNode();

                if (imgsetNode != null) // replace url with relative file reference
                  {
                  // Points the FileSpec that held the cid at the unpacked bitmap file instead.
                  ReplaceFileSpecURL(imgsetNode, imgCID, BGTURL2FileRef(imgURL));
                  imgJDF.getJDFRoot().mergeNode(imgsetNode, false);
                  }

                // set the Related info in JMF also.
                imgJDF.getJDFRoot().setRelatedJobID(theJDFRoot.getRelatedJobID(true));
                imgJDF.getJDFRoot().setRelatedJobPartID(theJDFRoot.getRelatedJobPartID(true));

                // The per-bitmap ticket has the bitmap as its only input and the reduced JDF under
                // JDFFileStr, so Execute on such a ticket takes the DoSendBitMap branch and parses
                // that string.
                AT_TTicket imgTicket = (AT_TTicket)UTL_TObjectCopier.Copy(ticket);
                imgTicket.Inputs().clear();
                imgTicket.Inputs().addElement(imgURL);
                imgTicket.Parameters().put(sOptJDFFile, imgJDF.write2String(2));
                CreateTask(imgTicket, docList, false);
                AddMessage("INFO","Launched task for " + fImg.getName());
                }
              }
            // rc is 0 even when no bitmap entry remained, for example with a package that held
            // only a JDF.
            rc = 0;
            }
          else
            AddMessage("ERROR","No JDF file found in mime package.");
          } // wip for local..
        else
        	{
          AddMessage("INFO","No JMF Device Controller specified.");
        	rc=0;
          alFromLaterTasks = new ArrayList(1+parmpack.length);
          for (int i=0; i<parmpack.length; i++)
            {
            Object[] oFileDesc = (Object[])parmpack[i];
            if (oFileDesc != null)
              {
              File f = (File)oFileDesc[0];
              alFromLaterTasks.add(BG_TURL.LocalToBG_TURL(f.getCanonicalPath()));
              }
            }
        	}
        }
      }
    catch (Throwable ex)
      {
      // After a failure the folder is still registered below, with T downgraded to H.
      rc = 2;
      AddMessage("ERROR","Processing aborted. "+ex.getMessage());
      ex.printStackTrace();
      }
    if (urlUnPackDir != null)
      {
      // A failed run never keeps the T lifetime; its folder is registered as H.
      if (rc != 0 && sBitMapLifeTimeTemp.equals(sBitMapLifeSpanMthd))
        sBitMapLifeSpanMthd = sBitMapLifeTimeHis;
      if (sBitMapLifeTimeTemp.equals(sBitMapLifeSpanMthd))
        RegisterTempFile(urlUnPackDir,false);
      else if (sBitMapLifeTimeHis.equals(sBitMapLifeSpanMthd))
        RegisterTempFile(urlUnPackDir,true);
      else if (sBitMapLifeTimeKeep.equals(sBitMapLifeSpanMthd))
      	; // keep: the unpacked bitmaps stay in place
      }
    // Outputs are added only when the no-controller branch completed its loop.
    if (alFromLaterTasks != null)
      {
    	TW_TTask.TW_TTaskOutput to = new TW_TTask.TW_TTaskOutput();
      for (Iterator it=alFromLaterTasks.iterator();it.hasNext();)
        to.AddOutputFile((BG_TURL)it.next());
      AddTaskOutputContext(to);
      }
    return rc;
    }

  /******************************************************************************
   * extract MP contents to provided folder.
   *
   * @param fMP
   * @param fFolder target folder
   * @return 2d array Object[] {file,cid}...
   * @throws Exception whenever
   ******************************************************************************/
  private static Object[] UnPackMimeFile(File fMP, File fFolder) throws Exception
    {
    JDF_TMimeHandler mimeObj = new JDF_TMimeHandler();
    mimeObj.SetUnPackDir(fFolder);
    FileInputStream fis = new FileInputStream(fMP);
    // Parse writes the parts into the unpack directory and returns one entry per part; callers
    // treat null or empty as no content.
    Object[] parmpack = mimeObj.Parse(fis, null);
    fis.close();
    fis=null;
    return parmpack;
    }

  /******************************************************************************
   * for provided cid reference finds the imgsetpro with that input..
   * @param doc JDF_DOC
   * @param sID cid referenced by finishing process
   * @return the image setting process having that input, or null
   ******************************************************************************/
  private JDFPImageSetting FindNodeForSep(JDFDoc doc, String sID) throws Exception
    {
    JDFPImageSetting retval = null;

    JDFAttributeMap map = new JDFAttributeMap();
    map.put("Type", JDFNode.EnumType.ImageSetting.getName());
    // Collects the ImageSetting JDF nodes below the root by matching their Type attribute.
    Vector imgSetVector = doc.getJDFRoot().getChildElementVector("JDF", "", map, true, 0, false);
    // Both loops stop at the first hit, so the first ImageSetting whose input run list holds sID
    // exactly is returned.
    for (int i = 0; retval == null && i < imgSetVector.size(); i++)
      {
      JDFNode imgSet = (JDFNode)imgSetVector.elementAt(i);
      JDFPImageSetting PIS = (JDFPImageSetting)(Object)iJDFEnv.MakeProcess(imgSet);
      Vector vIDs = PIS.GetInputRunList().iURLVector;
      for (int j = 0; retval == null && j < vIDs.size(); j++)
        {
        String sRunID = (String)vIDs.elementAt(j);
        if (sID.equals(sRunID))
          {
          retval = PIS;
          }
        }
      }
    return retval;
    }

  /******************************************************************************
   * get JMF parameters for the specified device
   * @param device name
   * @return {uri, queuename} or null
   ******************************************************************************/
  private Object[] GetJMFControllerAddr(String sDevice)
    {
    Object oRslt[] = null;
    try
      {
      // Reads the "Devices/Instances/<device>/JDF" configuration tree; a missing entry ends in the
      // catch below, which logs it and returns null.
      BG_TTree tDevice = (BG_TTree)((TW_TTask.GetCFSProxy()).Get("Devices/Instances/"+sDevice+"/JDF"));
      oRslt = Frip2JDFTask.ConstrDestination((String)tDevice.GetDataOfChild("JMFURL", '/'),(String)tDevice.GetDataOfChild("Queue", '/'));
      }
    catch(Exception ex)
      {
      // Logging sits in its own try, so a failing Log cannot escape this method.
      try
        {
        Log(ex);
        }
      catch(Exception ex2)
        {}
      }
    return oRslt;
    }

  private static void ReplaceFileSpecURL(Element elemJDF, String sOldURL, String sNewURL)
    {
    // getElementsByTagName searches all descendants, not only direct children.
    NodeList nlEl = elemJDF.getElementsByTagName("FileSpec");
    if (nlEl == null)
      return;
    for (int i = 0; i < nlEl.getLength(); i++)
      {
      Node nTemp = nlEl.item(i);
      if (nTemp instanceof Element)
        {
        Element elTemp = (Element)nTemp;
        if (sOldURL.equals(elTemp.getAttribute("URL")))
          {
          elTemp.setAttribute("URL", sNewURL);
          // Only the first FileSpec whose URL matches is changed.
          break;
          }
        }
      }
    }
  }
