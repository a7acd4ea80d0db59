package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

//== CLASS DECLARATION ========================================================
public class DB_TConfigurator { // NO_UCD
  private static Logger sLogger =Logger.getLogger(DB_TConfigurator.class);
  private String        iBSResource;
  private Hashtable     iDBInfo;
  private T_TName       iTmpl;
  protected DB_TDB      iDB;
  private BG_TUInt8     iDBConnectAttempts; // Number of times that we've tried to make a connection.
  private DB_IAlerter   iAlerter;

//=== Constructor(s) / destructor =============================================

  public DB_TConfigurator(T_TName xiTmpl)
  {
    iTmpl =xiTmpl;

    iDBConnectAttempts  =new BG_TUInt8(0); // We specifically don't init this to 1 because
                                           // then we couldn't check to see whether we've
                                           // failed establishing a connection to the DB.
  } // DB_TConfigurator
  
//=== public methods ==========================================================

  public void SetBSResource(String pBSResource)
  {
    iBSResource =pBSResource;
  } // SetBSResource
  
  private void SetDBInfo(Hashtable pDBInfo)
  {
    iDBInfo =pDBInfo;
  } // SetDBInfo

  public void setAlerter(DB_IAlerter xiAlerter)
  {
    iAlerter =xiAlerter;
  }

  /**
   * iDB is not cleared here, so later Link2DB calls return this same object rather than building a
   * new one.
   */
  public void UnLinkDB()
  {
    if (iDB!=null)
    {
      iDB.CloseDown(false);
    }
  } // UnLinkDB

  public void SanityCheck() throws Exception
  {
    // Before any Link2DB call the counter is 0, so this only throws once an attempt has been made
    // and left iDB null.
    if ((iDBConnectAttempts.intValue() > 0) && (iDB ==null))  // Error, all instances of DB_TConfigurator should have called Link2DB
    {
      throw new Exception("No connection established.");
    }
  } // SanityCheck

  public DB_TDB Link2DB() throws Exception
  {
    // The timeout is 60 * 60 * 1000 = 3,600,000 ms, one hour. The connection limit comes from the
    // system property db.maxconn, defaulting to 5 when it is absent or not a number.
    return (Link2DB(60 * 60 * 1000,
                    Integer.getInteger("db.maxconn",5).intValue(),
                    null, null /* user, password */));
  } // Link2DB


  public DB_TDB Link2DB(long pTimeout, int pMaxNrConnections) throws Exception
  {
    return (Link2DB(pTimeout, pMaxNrConnections,
                    null, null)); /* user, password */
  } // Link2DB


  // user and password override values provided on property line.
  public DB_TDB Link2DB(long pTimeout, int pMaxNrConnections,
                        String iUser, char[] iPassword) throws Exception

  {
    DB_TDB result;
    DB_TDB tmpDB;

    if (iDB==null) // If connection to DB exists then just reuse it
    {
      String tmpDB2Info =null;
      // The lock object is never reassigned, only updated through setValue, so every caller locks
      // on the same monitor.
      synchronized (iDBConnectAttempts) // Synchronize to ensure that both properties and DB_TSQLs
                                        // always use the same DB object if we're aware of
                                        // info changes in BS file.
      {
        int lDBConnectAttempt =iDBConnectAttempts.intValue();
        // The counter is bumped before it is checked, so only the first call ever tries to build a
        // database. If that attempt leaves iDB null, the second call moves the counter from 1 to
        // 2, only logs the fatal message and returns null.
        iDBConnectAttempts.setValue(++lDBConnectAttempt);
        if (lDBConnectAttempt > 1)
        {
          // We already tried to establish a connection, we've failed -> fatal.
          sLogger.fatal("Unable to establish connection to " + this.toString());
        }
        else
        {
          // Check again to see if we already have an instance of this DB
          // (might be created in one of the attempts above)
          if (iDB==null)
          {
            // No DB object yet, check which one should be instantiated
            tmpDB =null;
            
            // A BSResource takes precedence; the DB element info is used only when no BSResource
            // is set.
            if (iBSResource!=null)
            {
              tmpDB =new DB_TFSDB(iBSResource, pTimeout, pMaxNrConnections);
              if (iAlerter!=null)
              {
                ((DB_TFSDB)tmpDB).SetAlerter(iAlerter);
              }
              tmpDB2Info =iBSResource;

              // Override default user and pwd, if provided:
              if (iUser!=null)
              {
                tmpDB.AddDBProp("user", iUser);
              } // if
              if (iPassword!=null)
              {
                tmpDB.AddDBProp("password", new String(iPassword));
              } // if
            } // if
            else  if (iDBInfo!=null)
            {
              String lJDBCDriver =(String)iDBInfo.get("jdbc-driver");
              String lJDBCJars =(String)iDBInfo.get("jdbc-jars");
              String lJDBCurl  =(String)iDBInfo.get("jdbc-url");

              if ((lJDBCurl!=null) && (iTmpl!=null))
              {
                // The URL is resolved through the template before it serves as description and as
                // the driver setup argument.
                lJDBCurl =iTmpl.Resolve(lJDBCurl);
              } // if

              String lDbms     =(String)iDBInfo.get("Dbms");
              String lHost     =(String)iDBInfo.get("Host");
              String lName     =(String)iDBInfo.get("Name");
              String lUsr      =(String)iDBInfo.get("User");
              String lPwd      =(String)iDBInfo.get("Password");

              // Override default user and pwd, if provided:
              if (iUser!=null)
              {
                lUsr =iUser;
              } // if
              if (iPassword!=null)
              {
                lPwd =new String(iPassword);
              } // if

              if ((lHost!=null) && (iTmpl!=null))
              {
                lHost =iTmpl.Resolve(lHost);
              } 

              tmpDB =new DB_TSADB(lJDBCurl, lDbms, pTimeout, pMaxNrConnections, lHost, lName);

              if (lUsr!=null)
              {
                tmpDB.AddDBProp("user", lUsr);
              } // if

              if (lPwd!=null)
              {
                tmpDB.AddDBProp("password", lPwd);
              } // if

              DB_TDB.SetupJDBCDriver (lJDBCJars, lJDBCDriver, lJDBCurl);

              tmpDB2Info =lJDBCurl;
            } // else

            if (tmpDB!=null)
            {
              tmpDB.SetDescription (tmpDB2Info);
              // Setup must run before the waits, which poll the configured database.
              tmpDB.DoSetup();

              // We now wait for 1 minute for the database to be accepting connections,
              // this gracelessly for the very unprobable case that our own threads were
              // so slow to get started that they were still waiting for the database
              // to get up.
              if (tmpDB.WaitUntilStarted(60 * 1000))
              {
                // iDB is set only when both waits succeed. Otherwise it stays null and every later
                // call takes the fatal branch above.
                if (tmpDB.WaitUntilReachable(1000))
                {
                  result =iDB =tmpDB;
                } // if
                else
                {
                  sLogger.error("Problem establishing first connection(2) within timeout to database " + tmpDB2Info);
                } // else
              } // if
              else
              { // Didn't get out of the start operation within the timeout... unexpected.
                sLogger.error("Problem establishing first connection(1) within timeout to database " + tmpDB2Info);
              } // else
            } // if
            else
            {
              // Neither source was configured; the details are logged to help find the gap.
              sLogger.error("Problem determining which database to use.");
              sLogger.error("   BSResource: "+iBSResource);

              if (iDBInfo==null)
              {
                sLogger.error("   DBInfo: null");
              }
              else
              {
                sLogger.error("   DBInfo: ");

                Enumeration keyGnr =iDBInfo.keys();
                while (keyGnr.hasMoreElements())
                {
                  Object lKey =keyGnr.nextElement();
                  // Never write the password to the log
                  Object lVal ="password".equalsIgnoreCase(String.valueOf(lKey)) ? "****" : iDBInfo.get(lKey);
                  sLogger.error("   DBInfo-"+lKey+ " : "+lVal);
                } // while
              } // if
            } // else
          } // if (iDB==null)
        } // else
      } // synchronized
    } // if (iDB==null)

    // Reading iDB here replaces the value set above. It is the shared object on success or reuse,
    // and null after a failed attempt.
    result =iDB;

    return (result);
  } // Link2DB

  /**
   * Only direct element children are read. A repeated BSResource or DB element overwrites the
   * earlier one, and unknown names are only warned about.
   */
  public void ExtractElementInfo(Element pHijackedRoot)
  {
    Node lNode;

    lNode =pHijackedRoot.getFirstChild();
    while (lNode!=null)
    {
      if (lNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String lFldName =lNode.getNodeName();

        if (lFldName.equals("BSResource"))
        {
           // This is null when the element has no text child.
           SetBSResource (GetElText ((Element)lNode));
        } // if
        else if (lFldName.equals("DB"))
        {
           // Get all info in the DB Element without checking validity of the fields.
           SetDBInfo (El2Hashtable ((Element)lNode));
        } // if
        else
        {
          sLogger.warn("not supported:"+lFldName);
        } // else
      } // if

      lNode =lNode.getNextSibling();
    } // while
  } // ExtractElementInfo

  @Override
  public String toString()
  {
    // Entries are separated by "\n\r", the same separator H2String uses.
    StringBuffer lBuf =new StringBuffer(300);

    if (iBSResource!=null)
    {
      lBuf.append("BSResource:"); lBuf.append(iBSResource); lBuf.append("\n\r");
    } // if

    if (iDBInfo!=null)
    {
      lBuf.append("DB:"); lBuf.append("\n\r");
      H2String (lBuf, iDBInfo, "   ");
      lBuf.append("\n\r");
    } // if

    if (iDB!=null)
    {
      lBuf.append("Database instantiated:"); lBuf.append("\n\r");
      H2String (lBuf, iDB.GetDebugInfo(), "   ");
      lBuf.append("\n\r");
    } // if

    return (lBuf.toString());
  } // toString

//=== Client-Side Helper Methods
  private static String GetElText(Element pEl)
  {
    String  result;
    Text   tmpText =GetElTextAsEl(pEl);

    if (tmpText!=null)
    {
        result =tmpText.getNodeValue();
    } // if
    else
    {
        result =null;
    } // if

    return (result);
  } // GetElText

  private static Text GetElTextAsEl(Element pEl)
  {
    Text  result;

    result =null;

    if (pEl!=null)
    {
      Node aNode =pEl.getFirstChild();

      // Only the first text child is returned, so text split over several nodes is truncated.
      while ((result==null) && (aNode!=null))
      {
          if (aNode.getNodeType() == Node.TEXT_NODE)
          {
            result =(Text)aNode;
          } // if
          else
          {
            aNode =aNode.getNextSibling();
          } // else
      } // while
    } // if

    return (result);
  } // GetElTextAsEl



  /**
   * Child elements without text are left out, because a Hashtable cannot hold null values. For a
   * repeated child name, the last one wins.
   */
  private static Hashtable El2Hashtable(Element pEl)
  {
    Hashtable         result =new Hashtable(5);
    Node              lNode =pEl.getFirstChild();
    
    while (lNode!=null)
    {
      if (lNode.getNodeType() == Node.ELEMENT_NODE)
      {
        String lName =lNode.getNodeName();
        String lVal =GetElText ((Element)lNode);
        
        if (lVal!=null)
        {
          result.put(lName, lVal);
        } // if
      } // if

      lNode =lNode.getNextSibling();
    } // while

    return (result);
  } // El2Hashtable


  /**
   * Nested tables are written recursively, indented by three more spaces per level. Password keys
   * are masked regardless of case. Entry order follows the Hashtable enumeration, not document
   * order.
   */
  private static void H2String(StringBuffer pBuf, Hashtable pTable, String pI)
  {
    Enumeration keyGnr;

    keyGnr =pTable.keys();

    while (keyGnr.hasMoreElements())
    {
      Object lKey =keyGnr.nextElement();

      pBuf.append(pI); pBuf.append(lKey); pBuf.append(" : ");

      Object lObj =pTable.get(lKey);
      if (lObj instanceof Hashtable)
      {
        pBuf.append("\n\r");

        H2String(pBuf, (Hashtable)lObj, pI+"   ");
      } // if
      else if ("password".equalsIgnoreCase(String.valueOf(lKey)))
      {
        // Never expose the password in the text representation
        pBuf.append("****");
      } // else if
      else
      {
        pBuf.append(lObj);
      } // else

      pBuf.append("\n\r");
    } // while
  } // H2String

} // DB_TConfigurator
