package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.elm.ELM_TFW;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.LRUCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/** @layer(BG-Server)
 *
 * Aids TJobHandler in all ticket details
 * JFlyTicket "jft://jobid/ticketname"
*/
class J_TJobTicketHandler implements EB_IHandler {

  /**
   * Cache size comes from the system property "job.ticket.cachesize" and defaults to 20 stores;
   * the handler registers itself so job and container events can evict stores.
   */
  private static Logger sLogger = Logger.getLogger(J_TJobTicketHandler.class);
  private static final String sJFTicketPrefix = "jft://";
  // attribute keys:
  private static final String sAttPub = "Public";
  private static final String sAttDesc = "Description";
  private static final String sAttUsrDesc = "UsrDesc";
  private static final String sAttUsr = "UserName";
  private static final String sAttCreated = "CreationTime";

  /** empty hash table to use as a return value */
  private static final Hashtable sEmpty = new Hashtable(1);

  private ELM_TFW iFW;
  private J_TJobHandler iJobHandler;
  /** caching: jid --> data */
  private LRUCache<String, TJobTicketStore> iCache;

  /** monotonous ticket name generation */
  private static char[] sCodes = new char[36];
  private static char[] sID = new char[8];

  static {
    //sCodes is a 0,1,2,...,Z sequence
    for (int i = 0; i <= 9; i++)
      sCodes[i] = (char)('0'+i);
    for (int i = 10; i < sCodes.length; i++)
      sCodes[i] = (char)('A'+i-10);
    // init seed
    int i = (int)System.currentTimeMillis();
    // Seeds the name sequence from the clock, five bits per position. Each index is 0..31, so
    // seeded positions hold only '0'..'V'; for example, low bits 01011 (11) give 'B'. The last
    // position starts at '0'.
    sID[0] = sCodes[i & 0x1f];
    sID[1] = sCodes[(i>>5) & 0x1f];
    sID[2] = sCodes[(i>>10) & 0x1f];
    sID[3] = sCodes[(i>>15) & 0x1f];
    sID[4] = sCodes[(i>>20) & 0x1f];
    sID[5] = sCodes[(i>>25) & 0x1f];
    sID[6] = sCodes[(i>>30) & 0x1f];
    sID[7] = '0';
  }

  J_TJobTicketHandler (ELM_TFW aFW, J_TJobHandler aJobHandler) {
    int lCacheSize = Integer.getInteger("job.ticket.cachesize",20).intValue();
    iFW = aFW;
    iJobHandler = aJobHandler;
    iCache = new LRUCache<String,TJobTicketStore>(lCacheSize,lCacheSize);
    iFW.AddInternalEventListener(this);
  }

  /**
   * @param aJID job id
   */
  private TJobTicketStore GetJobTicketStore(String aJID) {
    TJobTicketStore s = null;
    // Lookup and insert happen under one lock, so concurrent callers for the same jid get the same
    // store instance while it stays cached.
    synchronized(iCache){
      s = iCache.get(aJID);
      if (s == null) {
       s = new TJobTicketStore(aJID);
       this.iCache.put(aJID,s);
      }
    }
    return s;
  }

  /**
   * retrieve ticket list: ticket name to description
   * @param aJID job id
   * @param aUrlHint job url, used if not known yet
   */
  Hashtable GetJobTickets (String aJID,BG_TURL aUrlHint) {
    Hashtable h = null;
    TJobTicketStore lStore = this.GetJobTicketStore(aJID);
    synchronized(lStore){
      // The hint must be set before the store's first initialisation to spare the lookup of the
      // job URL; afterwards it has no effect.
      lStore.SetURLHint(aUrlHint);
      h = lStore.GetTicketList();
    }
    return h;
  }

  /**
   * retrieve attributes of all tickets of a job
   * @param aJID job id
   */
  Hashtable GetJobTicketAttributes (String aJID) {
    Hashtable h = null;
    TJobTicketStore lStore = this.GetJobTicketStore(aJID);
    synchronized(lStore){
      h = lStore.GetTicketAttributes();
    }
    return h;
  }

  /**
   * retrieve single ticket's detailed attributes
   * @param aJID job id
   * @param aTName ticket name
   */
  Hashtable<String,Object> Get1JobTicketAttributes (String aJID,String aTName) {
    Hashtable<String,Object> h = null;
    TJobTicketStore lStore = this.GetJobTicketStore(aJID);
    synchronized(lStore){
      h = lStore.GetTicketAttributes(aTName);
    }
    return h;
  }

  /**
   * @param aTName ticket name
   * @retval ticket
   */
  AT_TTicket LoadJobTicket (String aJID,String aTName) throws java.lang.Exception {
    AT_TTicket t = null;
    TJobTicketStore lStore = this.GetJobTicketStore(aJID);
    synchronized(lStore){
      t = lStore.GetTicket(aTName);
    }
    return t;
  }
  /**
   * @param aTName ticket name
   * @event TicketDeleted
   */
  boolean DeleteJobTicket (String aJID,String aTName) throws java.lang.Exception {
      Hashtable lKey = null;
      Hashtable  lAttr = null;
    boolean lRc = false;
    TJobTicketStore lStore = this.GetJobTicketStore(aJID);
    synchronized(lStore){
      // Attributes are read before deletion so the event can still carry them.
      lAttr = lStore.GetTicketAttributes(aTName);
      lRc = lStore.DeleteTicket(aTName);
    } // synchronized lStore
    if (lRc) {
      lKey = this.iFW.CreateEvent("TicketDeleted","ID",ToSpec(aJID,aTName));
      if (lAttr != null) lKey.put("Attributes",lAttr);
      // send out 2 events:
      this.iFW.BroadcastEvent(lKey);        // XML broadcast
      this.iFW.BroadcastInternalEvent(lKey);
    }
    return lRc;
  }

  /**
   * @throws Exception eg file create error
   * @param aT ticket to store under aName
   * @return true if the ticket was saved
   */
  boolean SaveJobTicket (String aJID,String aName,AT_TTicket aT) throws java.lang.Exception {
    boolean lRc=false;
    int lRcPre = 0;
    Hashtable  lAttr = null;
    Hashtable lKey = null;
    TJobTicketStore lStore = this.GetJobTicketStore(aJID);
    if (aName.startsWith("/")) aName = aName.substring(1);
    synchronized(lStore){
      lRcPre = lStore.SaveTicket(aName,aT);
      lAttr = lStore.GetTicketAttributes(aName);
    }
    if (lRcPre > 0) {
      // 0=nop,1=new,2=changed
      lKey = this.iFW.CreateEvent(lRcPre==1?"JobTicketCreated":"JobTicketUpdated","ID",ToSpec(aJID,aName));
      if (lAttr != null) lKey.put("Attributes",lAttr);
      this.iFW.BroadcastEvent(lKey);        // XML broadcast
      lRc = true;
    }
    return lRc;
  }

  boolean RenameJobTicket (String aJID,String aName,String aNewName) throws java.lang.Exception {
    int lRcPre = 0;
    boolean lRc = false;
    Hashtable  lAttr = null;
    Hashtable lKey = null,lKey3 = null;
    TJobTicketStore lStore = this.GetJobTicketStore(aJID);
    synchronized(lStore){
      // The ticket moves under the new name inside the old name's path, so the event names are
      // built with ReplaceName the same way.
      lRcPre = lStore.RenameTicket(aName,aNewName);
      lAttr = lStore.GetTicketAttributes(aName);
    }
    if (lRcPre > 0) {
      // 1=new,2=replaced
      lRc = true;
      lKey3 = null;
      aNewName = ToSpec(aJID,ReplaceName(aName,aNewName));
      // fire of 2 events
      lKey = this.iFW.CreateEvent("TicketRenamed","ID",ToSpec(aJID,aName));
      lKey.put("NewName",aNewName);
      if (lAttr != null) lKey.put("Attributes",lAttr);
      // A result of 2 means the rename overwrote an existing ticket. Listeners then get
      // JobTicketUpdated for the new name before TicketRenamed.
      if (lRcPre == 2) {
        lKey3 = this.iFW.CreateEvent("JobTicketUpdated","ID",aNewName);
        if (lAttr != null) lKey3.put("Attributes",lAttr);
      }
      if (lKey3 != null) this.iFW.BroadcastEvent(lKey3);
      this.iFW.BroadcastEvent(lKey);
    } // err
    return lRc;
  }

  /**
   * copy a single ticket into another job; the source path is kept, the name replaced
   */
  boolean CopyJobTicket (String aSJID,String aSName,String aDJID,String aDName) throws java.lang.Exception {
    AT_TTicket t = null;
    int lRcPre = 0;
    Hashtable  lAttr = null;
    Hashtable lKey = null;
    boolean lRc = false;
    TJobTicketStore lSrc = this.GetJobTicketStore(aSJID);
    TJobTicketStore lDst = this.GetJobTicketStore(aDJID);
    // The source and destination locks are taken one after the other, never nested.
    synchronized(lSrc){
      t = lSrc.GetTicket(aSName);
    }
    // The destination keeps the source's path part and takes aDName as its last segment.
    aDName = ReplaceName(aSName,aDName);
    synchronized(lDst){
      lRcPre = lDst.SaveTicket(aDName,t);
      lAttr = lDst.GetTicketAttributes(aDName);
    }
    if (lRcPre > 0) {
      lRc = true;
      lKey = this.iFW.CreateEvent(lRcPre==1?"JobTicketCreated":"JobTicketUpdated",
                                  "ID",ToSpec(aDJID,aDName));
      if (lAttr != null) lKey.put("Attributes",lAttr);
      this.iFW.BroadcastEvent(lKey);        // XML broadcast
    }
    return lRc;
  } // CP

  /**
   * copy all tickets of the source job to the destination job
   * @fires JobTicketCreated or JobTicketUpdated per saved ticket
   * @return number of copied tickets, -1 if no destination url is given
   */
  int CopyJobTickets (String aSrcJID,BG_TURL aSrcURL,String aDstJID,BG_TURL aDstURL) {
      TJobTicketStore lSrc = null;
    TJobTicketStore lDst = null;
    AT_TTicket lTicket = null;
    int lRc = 0;
    // Without a destination URL nothing is copied and -1 is returned.
    if (aDstURL == null) return -1;
    lSrc = this.GetJobTicketStore(aSrcJID);
    lDst = this.GetJobTicketStore(aDstJID);
    Hashtable  as = null;
    synchronized(lSrc) {
      // Both hints are set before the first access, so neither store needs the URL lookup.
      lSrc.SetURLHint(aSrcURL);
      as = lSrc.GetTicketList();
    } // synch src
    synchronized(lDst) {
      lDst.SetURLHint(aDstURL);
    }
    Hashtable lKey = null;
    Enumeration e = as.keys();
    // The source and destination locks are taken one after the other, never nested.
    while (e.hasMoreElements()) {
      String lName = (String)e.nextElement();
      try {
        synchronized(lSrc) {
          lTicket = lSrc.GetTicket(lName);
        }
        int lRcPre;
        Hashtable  lAttr;
        synchronized(lDst) {
          lRcPre = lDst.SaveTicket(lName,lTicket);
          lAttr = lDst.GetTicketAttributes(lName);
        }
        // The count includes saves that stored nothing (result 0). A ticket whose read or save
        // throws is skipped and not counted.
        lRc++;
        // 0=nop,1=new,2=changed
        if (lRcPre > 0) {
          lKey = this.iFW.CreateEvent(lRcPre==1?"JobTicketCreated":"JobTicketUpdated",
                "ID",ToSpec(aDstJID,lName));
          if (lAttr != null) lKey.put("Attributes",lAttr);
          this.iFW.BroadcastEvent(lKey);        // XML broadcast
        }
      } catch (Throwable t) {;} // skip tickets that cannot be copied
    } // while
    return lRc;
  } // cp ticks

  /**
   * @param aSpecOld existing name, its path part is kept
   * @param aSpecNew new simple name
   * @retval new spec
   */
  private static String ReplaceName (String aSpecOld,String aSpecNew) {
     // scan name
     int lP = aSpecOld.lastIndexOf('/');
     // Keeps everything up to and including the last '/': ("a/b/old", "new") gives "a/b/new". With
     // no '/', lP is -1 and the result is just "new".
     return aSpecOld.substring(0,lP+1) + aSpecNew;
  } // rg

  /** @param aJID job id @param aName simple ticket name, not prefixed */
  private static String ToSpec (String aJID,String aName) {
    return sJFTicketPrefix + aJID + "/" + aName;
  } // specify

  // -------------------- where and how info about job files arrive ---------------- 

  @Override
  public void HandleEvent (Hashtable aObj) {
    String lOp;
    String lID;
    lOp = (String)aObj.get("Operation");
    if ( lOp == null) return;
    lID = (String)aObj.get("ID");
    if ("JobDeleted".equals(lOp)) {
      this.WhenJobDeleted(lID);
    }
    else {
      if ("JobUpdated".equals(lOp)) {
        // A JobUpdated event evicts the store only when it carries JobURLOld, so the next access
        // re-reads tickets from the job's location.
        if (aObj.get("JobURLOld") != null) this.WhenFolderForJobChanged(lID);
      }
      else
        if ("ContainerRelocated".equals(lOp)) {
          sLogger.info("TJobTicketHandler: clearing cache due to ContainerRelocation");
          // A relocation drops every store, and each one is rebuilt from disk on next use.
          this.iCache.clear();          
        }
    }
  } // fwd

  /**
   * -> remove job id from cache
   * @param aJID jid of the job as a string
   */
  private void WhenJobDeleted (String aJID) {
    this.iCache.remove(aJID);
  } // deleted

  /**
   * flush the cache entry belonging to job
   * @param aJID jid of the job as a string
   */
  private void WhenFolderForJobChanged (String aJID) {
    this.iCache.remove(aJID);
  } // upslash

  //---------------------- our private mediums ----------------------

  /**
   * ticket storage of a single job
   */
  private class TJobTicketStore {
    private String iJID;
    private BG_TURL iUrl;
    private String iLocalTopDirName;
    private File iLocalTopDir;
    private File iTicketDir;

    /** master index file: t-name to file-name */
    private File iRootFile;
    /** file map: t-name to file on disk */
    private Hashtable<String,String> iTicketIndex;

    private File iListFile;
    /** ticket attribute hash table */
    private Hashtable<String,Object> iTicketAttributes;

    private TJobTicketStore(String aJID) {
      this.iJID = aJID;
    } // GTS

    /**
     * in case location lookup from jid takes a long time
     */
    private void SetURLHint(BG_TURL aURL) {
      // Only the first URL is kept; later hints never replace one that is already set or already
      // resolved.
      if (this.iUrl == null)
        this.iUrl = aURL;
    } // su



    Hashtable GetTicketAttributes() {
      this.Initi();
      return this.iTicketAttributes;
    } // ga

    Hashtable GetTicketAttributes(String aName) {
      Hashtable   a = null;
      this.Initi();
      Object attr = this.iTicketAttributes.get(aName);
      // A String entry is a plain description. It is upgraded to a table by reading the ticket,
      // and the table is cached. If reading fails, a table with only the description is returned
      // and not cached, so the read is tried again next time.
      if (attr instanceof String) {
        a = new Hashtable(4);
        try {
          // Extract creation time etc.
          this.T2H(a,this.GetTicket(aName));
          // Replace String by Hashtable to avoid conversion next time
          this.iTicketAttributes.put(aName,a);
        }
        catch (Throwable e) {
          // The String is the internal description
          a.put(sAttDesc,attr);
        }
      }
      else {
        a = (Hashtable)attr;
      }
      return a;
    } // GetTicketAttributes


    /**
     * ticket name to description
     */
    Hashtable<String,String> GetTicketList() {
      Initi();
      return BuildOldTicketList();
    } // GetTicketList() {

    /**
     * Maps name to description. String entries pass through unchanged, and table entries without a
     * Description are left out.
     */
    private Hashtable<String,String> BuildOldTicketList() {
      Hashtable a = new Hashtable(10);
      synchronized(this.iTicketAttributes) {
        for (Map.Entry<String,Object> e : this.iTicketAttributes.entrySet()) {
          Object attr = e.getValue();
          if (attr instanceof Hashtable) {
            attr = ((Hashtable)attr).get(sAttDesc);
            if (attr == null) continue;
          }
          a.put(e.getKey(),attr);
        }          // while entryset
      } // synch idx
      return a;
    }

    /**
     * @param aTName ticket name
     * @return the ticket, null if unknown
     * @exception   file or content errors
     */
    AT_TTicket GetTicket(String aTName) throws java.lang.Exception {
      AT_TTicket lTicket = null;
      this.Initi();
      String lFName = this.iTicketIndex.get(aTName);
      // Returns null when the name is unknown or no ticket directory could be set up.
      if (lFName != null && this.iTicketDir != null) {
        lTicket = (AT_TTicket)this.ReadBGObject(new File(this.iTicketDir,lFName));
      }
      return lTicket;
    } // GetTicket


    /**
     * upd in mem cache, don't care if gone already
     */
    boolean DeleteTicket (String aTName) throws java.lang.Exception {
      boolean lRc = false;
      Initi();
      // Memory entries are removed even when the name is unknown. Only a known name removes the
      // file, rewrites ROOT and returns true.
      if ("tickets".equals(aTName)) return lRc;  // reserved index key
      String lFName  = this.iTicketIndex.remove(aTName);    // del name
      this.iTicketAttributes.remove(aTName);
      if (lFName != null) {
        lRc = true;
        if (this.iTicketDir != null) {
          new File(this.iTicketDir,lFName).delete();
        }
        this.SaveROOT();
      }
      return lRc;
    } // DeleteTicket

    /**
     * @param aName ticket name
     * @throws Exception if the ticket is unknown
     * @retval 1 - new name, 2 - an existing ticket was replaced
     */
    int RenameTicket (String aName,String aNewName) throws java.lang.Exception {
      Object lAttr;
      String fname;
      int lRc = 0;
      Initi();
      if ("tickets".equals(aName) || "tickets".equals(ReplaceName(aName,aNewName)))
        throw new Exception("reserved ticket name");

      fname          = this.iTicketIndex.remove(aName);    // del name
      lAttr          = this.iTicketAttributes.remove(aName);
      if (fname == null || lAttr == null)
        throw new Exception("unknown ticket");

      aNewName = ReplaceName(aName,aNewName);
      // 2 when the new name was already in use; that entry's index and attributes are overwritten.
      lRc = iTicketIndex.containsKey(aNewName)?2:1;
      iTicketIndex.put(aNewName,fname);
      iTicketAttributes.put(aNewName,lAttr);
      SaveROOT();
      // Rewrites the ticket file so its stored name matches the new full spec. Failures here are
      // only printed, and the rename itself stands.
      TicketNameChangedFor(aNewName);

      return lRc;
    } // RenameTicket

    /**
     * store the new full name inside the renamed ticket
     */
    private void TicketNameChangedFor( String n ) {
      try {
        AT_TTicket t = this.GetTicket(n);
        t.SetName(this.MakeFullTicketName(n));
        this.SaveTicket(n,t);
      } catch (Throwable e) {
        // Could not read ticket from disk or could not write it to new location
        e.printStackTrace();
      }
    } // TicketNameChangedFor

    /**
     * @retval 0 - nothing stored, 1 - new ticket, 2 - existing ticket updated
     */
    int SaveTicket( String aName,AT_TTicket aT) throws java.lang.Exception {
      String fname = null;
      boolean lExistsDisk = false;
      Object lAttr;
      Hashtable a=null;
      Initi();
      if ("tickets".equals(aName))
        throw new Exception("reserved ticket name");
      int lRc = 0;            // nop
      // With no ROOT file (job location unresolved, directories not creatable or existing index
      // unreadable), nothing is stored and 0 is returned.
      if (this.iRootFile != null) {
        if ((lAttr = this.iTicketAttributes.get(aName)) == null ||
            (lAttr instanceof String)) {
          // ticket does not exist yet.
          a = new Hashtable(4);
        }
        else {
          // Old ticket. Update attributes in any case
          a = (Hashtable)lAttr;
        }
        // Attributes and index are updated in memory before the file is written, so a failed write
        // leaves them ahead of disk.
        this.T2H(a,aT);
        this.iTicketAttributes.put(aName,a);
        fname  = this.iTicketIndex.get(aName);
        if (fname == null) {
          lRc = 1;
          lExistsDisk = true;
          // Draws names from the sequence until one does not exist in the ticket directory.
          while (lExistsDisk) {
            fname = this.CalcUniID();
            lExistsDisk = new File(this.iTicketDir,fname).exists();
          }
          this.iTicketIndex.put(aName,fname);
        }
        else
          lRc = 2;

        // All existing task elements get full Ticket Name including
        // JID and TicketName
        aT.SetName(this.MakeFullTicketName(aName));
        this.WriteBGObject(new File(this.iTicketDir,fname),aT);
        this.SaveROOT();
      }
      return lRc;
    } // st/

    /**
     * @param a hash attributes to add to
     * @param aTicket ticket to extract attributes from
     */
    private void T2H(Hashtable a,AT_TTicket aTicket) {
      a.put(sAttDesc,this.CalcChainDesc(aTicket));
      a.put(sAttPub,aTicket.Public()?Boolean.TRUE:Boolean.FALSE);
      a.put(sAttUsrDesc,aTicket.GetUsrDescription());
      BG_TUserInfo ui = aTicket.UserName();
      // User and creation time are only put when present. On an update, an older value therefore
      // stays if the new ticket has none.
      if (ui != null) a.put(sAttUsr,ui);
      Date lTimeStamp = aTicket.CreationTime();
      if (lTimeStamp != null) a.put(sAttCreated,lTimeStamp);
    } // t2h

    /**
     * ensure cache is fully set up
     */
    private void Initi() {
      // Runs the setup only while no attributes are loaded. Once empty tables are created, even
      // after a failed setup, it is not retried until the store is evicted from the cache.
      if (this.iTicketAttributes == null) {
        if (this.iUrl == null) {
          try {
            this.iUrl = J_TJobTicketHandler.this.iJobHandler.GetUrlOfJob(this.iJID);
          }
          catch (Throwable t) {;}
        }
        if (this.iUrl != null) {
          try {
            this.iLocalTopDirName = this.iUrl.LocalName();
          }
          catch (Throwable t) {;}
          boolean lT = false;
          if (this.iLocalTopDirName != null) {
            this.iLocalTopDir = new File(this.iLocalTopDirName);
            lT = this.iLocalTopDir.isDirectory();
          }
          if (lT) {
            File lCfgDir = new File(this.iLocalTopDir,"config");
            // The assignment records whether "config" exists; mkdir is tried only when it does
            // not.
            if (!(lT = lCfgDir.exists()))
              lT = lCfgDir.mkdir();
            if (lT) {
              BG_TUtils.SetFileAttribute(lCfgDir,(short)6,true);
              this.iTicketDir = new File(lCfgDir,"tickets");
              if (!(lT = this.iTicketDir.exists())){
                lT = this.iTicketDir.mkdir();
              }
            }
          } // isDir
          // The ROOT file is only set when "config/tickets" exists or was created.
          if (lT) {
            this.iRootFile = new File(this.iTicketDir,"ROOT");
            this.ReadROOT();
          }
        } // got url
      }
      if (this.iTicketIndex == null) {
        this.iTicketIndex = new Hashtable<String,String>(4);
      }
      if (this.iTicketAttributes == null) {
        this.iTicketAttributes = new Hashtable<String,Object>(4);
      }
    } // i

    private void ReadROOT() {
      Object lO = null;
      try {
        lO = this.ReadBGObject(this.iRootFile);
        this.iTicketIndex = (Hashtable)lO;
        // Besides ticket names, the index holds the key "tickets", whose value names the attribute
        // list file.
        lO = this.iTicketIndex.get("tickets"); // name of the attribute list file
        this.iListFile = new File(this.iTicketDir,(String)lO);
        lO = this.ReadBGObject(this.iListFile);
        this.iTicketAttributes = this.AutoConvert((Hashtable)lO);
      }
      catch (Throwable t) {
        // an existing but unreadable index must not be overwritten
        if (this.iRootFile.exists()) this.iRootFile = null;
        return;
      }
      finally {
        if (this.iTicketIndex == null)
          this.iTicketIndex = new Hashtable<String,String>(4);
        if (this.iTicketAttributes == null)
          this.iTicketAttributes = new Hashtable<String,Object>(4);
      }
    } // rr/

    private void SaveROOT() {
      try {
        if (this.iListFile == null) {
          // On the first save of a store, the attribute file is named "ROOT2" and registered in
          // the index.
          this.iTicketIndex.put("tickets","ROOT2");
          this.iListFile = new File(this.iTicketDir,"ROOT2");
        }
        // The attribute file is written before the index that names it. Write errors are
        // swallowed.
        this.WriteBGObject(this.iListFile,this.iTicketAttributes);
        this.WriteBGObject(this.iRootFile,this.iTicketIndex);
      }
      catch (Throwable t) {;}
    } // sr

    /**
     * convert legacy string descriptions into ticket attribute tables
     */
    private Hashtable<String,Object> AutoConvert(Hashtable tickets) {
      Hashtable<String,Object> tit = tickets;
      if (tickets != null) {
        for (Map.Entry<String,Object> we: (Set<Map.Entry<String,Object>>)tickets.entrySet()) {
          Object attr = we.getValue();
          if (attr instanceof String) {
            Hashtable<String,Object> ith = new Hashtable<String,Object>(4);
            ith.put(sAttDesc,attr);
            ith.put(sAttPub,Boolean.FALSE);
            ith.put(sAttUsrDesc,"");
            // Only the value of an existing key is replaced, which is not a structural change, so
            // iterating the entry set continues safely.
            tit.put(we.getKey(),ith);
          }
        } // automatic conversion
      }      // if not null
      return tit;
    } // convert

    /** @param aFName file of a BG serialized object */
    private Object ReadBGObject(File aFName) throws java.lang.Exception {
      BufferedInputStream f = 
                   new BufferedInputStream(new FileInputStream(aFName));
      Object obj = (new BG_TInputStream(f)).ReadObject();
      f.close();
      return obj;
    } // rd bgo

    /** @param aFName file to write the BG serialized object to */
    private void WriteBGObject(File aFName,Object aObj) throws java.lang.Exception {
      BufferedOutputStream o = 
                   new BufferedOutputStream(new FileOutputStream(aFName));
      (new BG_TOutputStream(o)).WriteObject(aObj);
      o.flush();
      o.close();
    } // wr bgo

    /**
     * task names of the ticket chain, separated by ";"
     */
    String CalcChainDesc(AT_TTicket aT) {
        AT_TTicket currNode = null;
        AT_TTicket nextNode = null;
        StringBuffer lSB = new StringBuffer(80);
        int counter = 0;
        nextNode = aT;

        while (nextNode != null) {
            //append ";" if not the first node
            if (counter > 0)  lSB.append(";");
            currNode = nextNode;
            lSB.append(currNode.TaskName());
            counter++;

            // get successor, if any
            Hashtable al = currNode.TicketChain();
            if (al != null && al.size() > 0){
                // Follows only the first element of each chain table. For a chain A -> B -> C the
                // result is "A;B;C".
                nextNode = (AT_TTicket)al.elements().nextElement();
            }
            else
                nextNode = null;
        } // while
        return lSB.toString();
    } // calc chain

    /**
     * next id of the monotonous 0-9A-Z ticket file name sequence
     */
    String CalcUniID () {
      int p = sID.length - 1;
      while (p >= 0) {
        // Counts in base 36 from the last position: 'Z' wraps to '0' and carries left, '9' steps
        // to 'A'. So "…09" becomes "…0A" and "…AZ" becomes "…B0". All 'Z' wraps to all '0'.
        if (sID[p] == 'Z') {
          sID[p] = '0';
        }
        else
          if (sID[p] == '9') {
            sID[p] = 'A';
            break;
          }
          else {
            sID[p] = (char)(sID[p]+1);
            break;
          }
        p--;
      } // while
      return new String(sID);
    } // cid

    /**
     * @retval full ticket spec "jft://jid/name"
     */
    private String MakeFullTicketName (String aName) {
      if (aName.startsWith("/")) {
        aName = aName.substring(1);
      }
      aName = sJFTicketPrefix + this.iJID + "/" + aName;
      return aName;
    } // mftn

  } // mfi

} // J_TJobTicketHandler
