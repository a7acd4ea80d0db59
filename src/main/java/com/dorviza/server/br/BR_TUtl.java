package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.mail.M_IMailSender;
import com.ralletor.bg.core.server.gen.mail.M_TMailSenderSMTP;
import com.dorviza.utl.cloader.EG_TClassLoaderFac;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class BR_TUtl{
	private final static String sSMTPInfo="Resources/Notification/SMTP";
	private static Logger sLogger=Logger.getLogger(BR_TUtl.class);
	
	private BR_TUtl(){};

	static String getLocalHostName() throws Exception{
		InetAddress lAdr;
		// Throws when the local host name cannot be resolved.
		lAdr=InetAddress.getLocalHost();
		return CanoniHost(lAdr.getHostName());
	}
	
	/**
	 * brings down the hostname to a canonical value.
     * <ul>
     * <li>shorten with '.'</li>
     * <li>convert to lowercase</li>
     * </ul>
	 * Used for comparison purposes only. Local value is not affected.
	 */
	static String CanoniHost(String aValue){
		String result=aValue;
		int ndx;
		if(result==null) 
			return result;
		// ndx>0 keeps a name that starts with '.' whole; "Build01.Example.com" becomes "build01".
		ndx=result.indexOf('.');
		if(ndx>0)
			result=result.substring(0,ndx);
		result=result.toLowerCase();
		return result;
	}

    /**
     * @param aValue can be null
     */
    static String HostWithoutInstance(String aValue){
        String result=aValue;
        int ndx;
        if(result==null)
            return result;
        // "srv\inst" becomes "srv"; a leading backslash keeps the value unchanged.
        ndx=result.indexOf('\\');
        if(ndx>0)
            result=result.substring(0,ndx);
        return result;
    }

	/**
	 * constructs a 'mailer' object from the SMTP settings in the configuration tree.
	 * @param aConfig
	 * @return null if no SMTP settings are found
	 */
	static M_IMailSender CreateMailer(BG_TTree aConfig){
		M_TMailSenderSMTP result=null;
		//get SMTP_properties
		BG_TTree pSMTPInfo=null;
		// Null when aConfig is null or has no SMTP subtree.
		if(aConfig!=null)
			pSMTPInfo=aConfig.GetChild(sSMTPInfo,47);
		if(pSMTPInfo!=null)
			result=new M_TMailSenderSMTP(pSMTPInfo);
		return result;
	}

	/**
	 * provides system administrator mail address
	 * @param aConfig
	 * @return null if something went wrong
	 */
	static String CalcMailAddrSysAdmin(BG_TTree aConfig){
		String result=null;
		BG_TTree pSMTPInfo=null;
		if(aConfig!=null)
			pSMTPInfo=aConfig.GetChild(sSMTPInfo,47);
		if(pSMTPInfo!=null)
			result=(String)pSMTPInfo.GetDataOfChild("SystemAddress",47);
		return result;
	}

	/**
	 * replaces some node
	 * @param aConfig
     * @param aNodeName e.g. "Misc/TablePersistStore", "Resources/SHOBJPaths/HOMEPATH".
     *        Trailing '/' characters are ignored.
	 * @return The node that is replaced, maybe empty.
	 */
	static BG_TTree ReplaceTree(BG_TTree aConfig, String aNodeName, BG_TTree aNew){
		BG_TTree result=null, pNode;
        String childName;
        int ndx;
        // aNodeName must contain a char other than '/'; for an empty name charAt throws. For
        // example "Misc/TablePersistStore/" gives parent "Misc" and child "TablePersistStore"; a
        // single leading '/' leaves the whole name as a child of aConfig.
        for(;;){
            if(aNodeName.charAt(aNodeName.length()-1)!='/')
                break;
            aNodeName=aNodeName.substring(0,aNodeName.length()-1);
        }
        childName=aNodeName;
        pNode=aConfig;
        ndx=aNodeName.lastIndexOf('/');
        if(ndx>0){
            String s; 
            s=aNodeName.substring(0,ndx);
            childName=aNodeName.substring(ndx+1);
            pNode=aConfig.GetChild(s,47/*aAccessRights*/);
        }
        // The old child is removed before the new one is added under the same name; the removed
        // node is returned.
        result=pNode.Remove(childName);
		pNode.Add(childName, aNew);
		return result;
	}

    /**
     * merges data into a tree at some specified location. if location doesn't exist, the relevant subtree is added instead.
     * @param aConfig
     * @param aNodeName e.g. "Misc/TablePersistStore", "Resources/SHOBJPaths/HOMEPATH".
     *        Trailing '/' characters are ignored.
     * @return the node that is updated, never null
     */
    static BG_TTree MergeTree(BG_TTree aConfig, String aNodeName, BG_TTree aNew){
        BG_TTree result=null,pNode,pTree;
        String childName;
        int ndx;

        for(;;){
            if(aNodeName.charAt(aNodeName.length()-1)!='/')
                break;
            aNodeName=aNodeName.substring(0,aNodeName.length()-1);
        }
        pNode=aConfig.GetChild(aNodeName,47/*aAccessRights*/);
        if(pNode!=null){
            // Only one level deep: each top-level child of aNew replaces the same-named child, and
            // other existing children are kept.
            for(Iterator it=java.util.Arrays.asList(aNew.GetChildrenList()).iterator();it.hasNext();){
               childName=(String)it.next();
               pNode.Remove(childName);
                pTree=aNew.GetChild(childName);
                pNode.Add(childName,pTree);
            }
            result=pNode;
        }
        else{
            pNode=aConfig;
            childName=aNodeName;
            ndx=aNodeName.lastIndexOf('/');
            if(ndx>0){
                String s;
                s=aNodeName.substring(0,ndx);
                childName=aNodeName.substring(ndx+1);
                pNode=aConfig.GetChild(s,47/*aAccessRights*/);
            }
            pNode.Add(childName,aNew);
            // When the path did not exist, the parent it was added to is returned, not aNew.
            result=pNode;
        }
        return result;
    }

	/**
	 * deletes a file or a folder and all its contents and subfolders
	 */
	static void DeleteFile(File aFile){
		try{
			//in case it is a file
			// delete will succeed also for empty folders
			if(!aFile.delete()){
				File[] files;
				files=aFile.listFiles();
				if(files!=null){
					for(int i=0;i<files.length;i++)
						DeleteFile(files[i]);
					aFile.delete();
				}
			}
		}
		catch(Throwable e){
			//nothing
		}
	}

    public static DocumentBuilder GetXMLParser(){
        DocumentBuilder result=null;
        try{
            DocumentBuilderFactory lFac;
            lFac=DocumentBuilderFactory.newInstance();
            lFac.setValidating(false);
            lFac.setNamespaceAware(true);
            // no resolution of external entities or DTDs
            try{
                lFac.setFeature("http://xml.org/sax/features/external-general-entities",false);
                lFac.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
                lFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
            }
            catch(ParserConfigurationException e){
                //feature not supported by this parser
            }

            result = lFac.newDocumentBuilder();
        }
        catch(Throwable e){
            sLogger.error("Problem creating XML parser.", e);
        }
        // Null when the parser cannot be created; callers must check.
        return result;
    }

    // ==========================================================================
    //                               XML support
    // ==========================================================================
    /**
     * saves a Document into a file
     * @throws Exception with description of the problem
     */
    static void Doc2XMLFile(Document aDoc, File aTgt) throws Exception{
        FileOutputStream lOS=null;
        try{
            lOS=new FileOutputStream(aTgt); //the target file
            OutputFormat lFormat;
            lFormat=new OutputFormat(aDoc);
            XMLSerializer lOutPut =new XMLSerializer(lOS,lFormat);
            lOutPut.serialize(aDoc);
            lOS.flush();
        }
        finally{
            if(lOS!=null){
                try{
                    lOS.close();
                }
                catch(Throwable e){
                    //nothing
                }
            }
        }
    }

    public static void DumpObject(File aTgt,Object aObj) throws Exception{
        FileOutputStream lFOS=null;
        BufferedOutputStream lBOS=null;
        try{
            lFOS=new FileOutputStream(aTgt); //the target file
            lBOS=new BufferedOutputStream(lFOS);
            BG_THumanReadableOutputStream lOS;
            lOS=new BG_THumanReadableOutputStream(lBOS);
            lOS.WriteObject(aObj);
        }
        finally{
            // The buffered bytes are flushed into lFOS before it is closed, also when WriteObject
            // has thrown.
            if(lBOS!=null){
                try{
                    lBOS.flush();
                }
                catch(Throwable e){
                    //nothing
                }
            }
            if(lFOS!=null){
                try{
                    lFOS.close();
                }
                catch(Throwable e){
                    //nothing
                }
            }
        }
    }

   	/**
   	 * creates some object that is read from file, in 'human readable' format
   	 */
	public static Object ReadObjectFromFile(File aFile) throws Exception{
		Object result=null;
		FileInputStream fis=null;
		try{
			fis=new FileInputStream(aFile);
			BG_THumanReadableInputStream lIS;
			lIS=new BG_THumanReadableInputStream(fis);
			result=lIS.ReadObject();
		}
		finally{
			if(fis!=null){
				try{
					fis.close();
				}
				catch(Throwable e){
					//nothing
				}
			}
		}
		return result;
	}
	
	/**
	 * creates some object that is read from file in 'binary' format
	 */
	static Object ReadBinObjectFromFile(File aFile) throws Exception{
		Object result=null;
		FileInputStream fis=null;
		try{
			fis = new FileInputStream(aFile);
			BufferedInputStream lBIS;
			lBIS=new BufferedInputStream(fis);
			BG_TInputStream ois2=new BG_TInputStream(lBIS);
			result=ois2.ReadObject();
		}
		finally{
			if(fis!=null){
				try{
					fis.close();
				}
				catch(Throwable e){
					//nothing
				}
			}
		}
		return result;
	}

	/**
	 * @precondition aElem isn't null
	 * @param aElem
	 * @param aName
	 * @return the text of the first matching descendant, or null if none found
	 */
	static String GetTextOfChild(Element aElem, String aName){
		return GetElText(GetChildEl(aElem,aName,true/*aDeep*/));
	}

	/**
	 * @param aDeep true to search descendants regardless of nestedness
	 * @return the first matching el, or null if none found
	 */
	static Element GetChildEl(Element aElem, String aName, boolean aDeep){
		Element result=null;
		if(!aDeep)
			return GetChildEl(aElem,aName,null,null);
		else{
			NodeList lChilds;
			// Searches all descendants in document order, so the first match may be nested deeper
			// than a later direct child.
			lChilds=aElem.getElementsByTagName(aName);
			if(lChilds!=null && lChilds.getLength()>0)
				result=(Element)lChilds.item(0);
		}
		return result;
	}

	/**
	 * searches descendants regardless of nestedness
	 * @return the first matching el, or null if none found
	 */
	static Element GetChildEl(Element aElem, String aName){
		return GetChildEl(aElem,aName,true/*aDeep*/);
	}

	/**
	 * finds direct child by name, narrowed to an attribute name & value
	 * @return null if none found
	 */
	static Element GetChildEl(Node aNode, String aName, String aAtt, String aAttVal){
		Node n;
		Element result=null;
		for(n=aNode.getFirstChild();n!=null;n=n.getNextSibling()){
			if(n.getNodeType()!=Node.ELEMENT_NODE)
				continue;
			if(!aName.equals(n.getNodeName()))
				continue;
			// aAttVal must not be null when aAtt is given; a null aAtt skips the attribute test.
			if(aAtt!=null && !aAttVal.equals(((Element)n).getAttribute(aAtt)))
				continue;
			result=(Element)n;
			break;
		}
		return result;
	}

	/**
	 * returns text of an XML element
	 * @return the contents of the first immediate text child, or null if there is none
	 */
	static String GetElText(Element aEl){
		Text pText;
		pText=GetElTextAsEl(aEl);
		return pText!=null? pText.getNodeValue():null;
	}

    /**
     * returns text of an XML element, wrapped into XML using a Text element
     * @param aEl can be null
     * @return the first immediate text child, or null if there is none, or aEl is null
     */
    static Text GetElTextAsEl(Element aEl){
        Text result=null;
        Node c;
        if(aEl!=null){
            // Only the first text node counts: text split over several nodes, or held in CDATA
            // sections, is not fully returned.
            for(c=aEl.getFirstChild();result==null && c!=null;c=c.getNextSibling()){
                if(c.getNodeType()==Node.TEXT_NODE)
                    result=(Text)c;
            }
        }
        return result;
    }

	/**
	 * @param aEl not null
	 * @param aName not null
	 * @return the content of the attribute, or empty string if there is no such
	 */
	static String GetElAttr(Element aEl, String aName){
		return aEl.getAttribute(aName);
	}

	/**
	 * @param aEl can be null
	 * @return the first element child, or null if none found.
	 */
	static Element GetFirstElement(Element aEl){
	    Element result=null;
	    Node n;
	    NodeList lC;
        if(aEl==null)
            return result;

        lC=aEl.getChildNodes();
        if(lC!=null){
            for(int i=0;result==null && i<lC.getLength();i++){
                n=lC.item(i);
                if(n.getNodeType()==Node.ELEMENT_NODE)
                    result=(Element)n;
            }
        }
	    return result;
	}
	
	/**
	 * sets the content of an XML element.
	 * if the element doesn't exists, it will be created.
	 * @param aElemName must be a direct child of the root.
	 * @return true if something is modified
	 */
	static boolean AdaptTextEl(Document aDoc, String aElemName, String aContent){
		Element pChild;
		boolean result=false;
		// The search is deep, so a matching element nested anywhere is updated; a new one is only
		// ever appended directly under the root.
		pChild=GetChildEl(aDoc.getDocumentElement(), aElemName, true/*aDeep*/);
		if(pChild==null){
			pChild=aDoc.createElement(aElemName);
			pChild.appendChild(aDoc.createTextNode(aContent));
			aDoc.getDocumentElement().appendChild(pChild);
			result=true;
		}
		else{
			String s;
			s=GetElText(pChild);
			// aContent must not be null; an element without text counts as modified and gets a new
			// text node.
			result=!aContent.equals(s);
			if(result){
				Text pText=GetElTextAsEl(pChild);
				if(pText!=null)
					pText.setData(aContent);
				else
					pChild.appendChild(aDoc.createTextNode(aContent));
			}
		}
		return result;
	}

	// ==========================================================================
	//                        legacy stuff:Hashtable <-> XML
	// ==========================================================================
	/**
	 * converts a flat XML element structure into a Hashtable with
	 * the relevant element names as key
	 */
	public static Hashtable<String,String> El2Hashtable(Element aSrc){
		Node n;
		Element pE;
		String key,s;
		Hashtable<String,String> result=new Hashtable<String,String>(10);
		for(n=aSrc.getFirstChild();n!=null;n=n.getNextSibling()){
			if(n.getNodeType()!=Node.ELEMENT_NODE)
				continue;
			pE=(Element)n;
			key=n.getNodeName();
			s=GetElText(pE); // returns null if none found
			// Only direct children with a text child are taken; for repeated names the last one
			// wins.
			if(s!=null)
				result.put(key,s);
		}
		return result;
	}
	
	/**
	 * converts a hashtable with String values into flat XML:
	 * text value of key K is added as text content of element named K
	 */
	static void Hashtable2El(Hashtable<String,Object> aHT,Document aTgtDoc, Element aParent){
		Enumeration<String> keys=aHT.keys();
		while(keys.hasMoreElements()){
			String key=keys.nextElement();
			Element pNode;
			pNode=aTgtDoc.createElement(key);
			// Every value must be a String or the cast throws; elements follow the Hashtable's key
			// order, not insertion order.
			pNode.appendChild(aTgtDoc.createTextNode((String)aHT.get(key)));
			aParent.appendChild(pNode);
		}
	}

	

	/**
	 * @return null if aDbInfo is null
	 * @throws Exception if some needed database info is missing
	 */
	static String CalcJDBCUrl(BG_TTree aDbInfo, BG_TTree aDbmsList, BG_TTree aResources) throws Exception{
		String result=null;
		if(aDbInfo==null)
			return result;
		String dbms,database,host,port,user,url;
		Object oPw;
		String pw=null;
		dbms=(String)aDbInfo.GetDataOfChild("dbms",47);
		database=(String)aDbInfo.GetDataOfChild("database",47);
		host=(String)aDbInfo.GetDataOfChild("host",47);
		port=(String)aDbInfo.GetDataOfChild("port",47);
		user=(String)aDbInfo.GetDataOfChild("user",47);
		// The password may be a plain String or a data block; anything else, including a missing
		// value, throws before the database and host are checked.
		oPw=aDbInfo.GetDataOfChild("password",47);
		if(oPw instanceof String)
			pw=(String)oPw;
		else if(oPw instanceof BG_TDataBlock)
			pw=DataBlock2Str((BG_TDataBlock)oPw);
		else
			throw new Exception("Database password unspecified.");
			
		if(database==null)
			throw new Exception("Database name unspecified.");
		if(host==null)
			throw new Exception("Database host unspecified.");
		// A bare port is prefixed with ':', so "1433" becomes ":1433" and fits a template such as
		// "@host@@port@"; a value that already starts with ':' is used as is.
		if(port!=null && port.trim().length()>0 && !port.startsWith(":"))
			port=":"+port.trim();
		// now fill a url template and replace elements
		url=(String)aResources.GetChild((String)aDbmsList.GetChild(dbms).GetDataOfChild("JDBC",47)).GetDataOfChild("url",47);
		if(url==null)
			throw new Exception("JDBC url unspecified.");
			String hostPlaceHolder="@host@";//placeholder for the db host name in the url
			String suffix=null;
			// With an "@hostinst@" placeholder the host goes in whole, instance part included.
			// Otherwise, for MSSQLServer only, "srv\inst" is split into host "srv" and a trailing
			// ";instance=inst". This happens only when the backslash is not the first char and
			// something follows it.
			if(url.indexOf("@hostinst@")>=0)
				hostPlaceHolder="@hostinst@";
			else if(dbms.equals("MSSQLServer")){
				int b=host.indexOf('\\');
				if(b>0 && host.length()>b+1){
					suffix=";instance="+host.substring(b+1);
					host=host.substring(0,b);
				}
			}
			String dbMarker="@database@";
			String portPalHolder="@port@";
			int pos;
			String work,work2;

			// Each placeholder is replaced at its first occurrence only, in the order host, port,
			// database, user, password.
			work=url;
			pos=url.indexOf(hostPlaceHolder);
			if(pos>=0)
				work=url.substring(0,pos)+host+url.substring(pos+hostPlaceHolder.length());

			work2=work;
			pos=work.indexOf(portPalHolder);
			if(pos>=0)
				work=work2.substring(0,pos)+(port!=null? port:"")+work2.substring(pos+portPalHolder.length());
			work2=work;
			pos=work.indexOf(dbMarker);
			if(pos>=0)
				work=work2.substring(0,pos)+database+work2.substring(pos+dbMarker.length());
			// User and password are substituted only when a user is given; otherwise their
			// placeholders stay in the url.
			if(user!=null){
				String userPlaceHolder="@user@";//placeholder for the db user name in the url
				work2=work;
				pos=work.indexOf(userPlaceHolder);
				if(pos>=0)
					work=work2.substring(0,pos)+user+work2.substring(pos+userPlaceHolder.length());
				if(pw!=null){
					String pwPlaceHolder="@password@";//placeholder for the db password in the url
					work2=work;
					pos=work.indexOf(pwPlaceHolder);
					if(pos>=0)
						work=work2.substring(0,pos)+pw+work2.substring(pos+pwPlaceHolder.length());
				}
			}
			if(suffix!=null)
				work+=suffix;
		return work;
	}


    /**
     * Decodes the block's first GetSize() bytes as UTF-8, then inverts every char; the result is
     * never null.
     */
    private static String DataBlock2Str(BG_TDataBlock aDB){
        String result=null;
        try{
            result=new String(aDB.GetData(),0,aDB.GetSize(),"UTF8");
        }
        catch(Exception e){
            //won't occur
        }
        // Each char of the decoded text is bitwise inverted, so 'A' (0x0041) becomes 0xFFBE;
        // applying the same step twice gives back the original text.
        char[] buf=new char[result.length()];
        result.getChars(0,buf.length,buf,0);
        for(int i=0;i<buf.length;i++){
            short s=(short)buf[i];
            s=(short)~s;
            s&=0xFFFF;
            buf[i]=(char)s;
        }
        return new String(buf);
    }

    static class TFilenamePrefixFilter implements FilenameFilter{
		private String iPrefix;

		TFilenamePrefixFilter(String aPrefix){
			iPrefix=aPrefix;
		}

		public boolean accept(File aDir,String aFilename){
			return aFilename.startsWith(iPrefix);
		}
	}

	/**
	 * copies a folder and all its descendants, into a destination folder
	 * @param aSrcFolder the folder that is to be copied into the tgt folder
	 * @param aTgtFolder
	 * @param aUpdateOnly true if only to be done when src is newer than tgt
	 * @param aErrorHandler receives the problem descriptions, can be null
	 * @return <0 error code, >=0 number of files copied.
	 *  -10 when src folder can't be listed from.
	 */
	static int CopyFolder(File aSrcFolder, File aTgtFolder, boolean aUpdateOnly, Observer aErrorHandler){
		int result=0;
		File[] children;
		String issue="",lFName;

		children=aSrcFolder.listFiles();
		if(children==null)
			return -10;
		for(int i=0;i<children.length;i++){
			 File dest=new File(aTgtFolder, children[i].getName());
			 String sAPath=null;
			 if(children[i].isDirectory()){
				 BG_TUtils.CreateDirectoryEx(dest,children[i]);
				 if(dest.exists() && dest.isDirectory())
					 result+=CopyFolder(children[i],dest,aUpdateOnly,aErrorHandler);
				 else{
					 sAPath=null;
					 try{sAPath=dest.getParentFile().getCanonicalPath();}
					 catch(Throwable e){}
					 issue="Problem creating folder "+dest.getName()+" in "+sAPath;
					 if(aErrorHandler!=null)
						 aErrorHandler.update(null,issue);
				 }
			 }
			 else{
				 sAPath=null;
				 // CopyFile returns null on success and a description otherwise. Only copied files
				 // are counted; failed files and folders go to aErrorHandler only.
				 lFName=BG_TUtils.CopyFile(children[i],dest,!aUpdateOnly);
				 if(lFName!=null){
					 try{sAPath=dest.getParentFile().getCanonicalPath();}
					 catch(Throwable e){}
					 issue="Problem copying file "+dest.getName()+" towards "+sAPath+"("+lFName+")";
					 if(aErrorHandler!=null)
						 aErrorHandler.update(null,issue);
				 }
				 else
					 result++;
			 }
		}
		return result;
	}

	/**
	 * relays error notification from mssql package to a logger. It doesn't
	 *	raise exceptions.
	 */
	static class TMSSQLTasksObserver implements Observer{
		private Logger iLogger;
		
		TMSSQLTasksObserver(Logger aLogger){
			iLogger=aLogger;
		}

		/**
		 * Null is ignored, a Throwable is logged as an error with its stack trace, and anything
		 * else is logged at debug level.
		 */
		public void update(Observable aM_dbmaint_SqlCTL,Object aSrc){
			if(aSrc==null)
				return;
			else if(aSrc instanceof Throwable){
				iLogger.error("MSSQLTasks:",(Throwable)aSrc);
			}
			else
				iLogger.debug("MSSQLTasks:"+aSrc);
		}
	}

	/**
	 * establishes the JDBC driver.
	 * @param aFilename the name of needed jar.
	 * @throws Exception if any problem loading the driver
	 * @return the driver class
	 */
	static Class SetupJDBCDriver(String aFilename,String aJDBCDriverClassName) throws Exception{
		Class driver=null;
		ClassLoader cl=null;
		// we first try to see if the needed driver is already on our classpath
		try{
			// The default class path is tried first; any failure, including class not found, only
			// leads to the second attempt with a dedicated loader.
			driver=LoadJDBCDriver(null,aJDBCDriverClassName);
		}
		catch(Throwable e){
			//nothing
		}
		if(driver==null){
			cl=EG_TClassLoaderFac.MakeClassLoaderForList("mail.jar", aFilename, null);
            // logs the entries of the class path
            try{
                URL[] urls;
                // Only for logging: if the loader is not a URLClassLoader the cast fails, the
                // listing is skipped, and loading still goes on.
                urls=((URLClassLoader)cl).getURLs();
                for (int i=0; i < urls.length; i++) {
                    if(new File(urls[i].toURI()).exists())
                        sLogger.info("added to classpath(jdbc-1):"+urls[i].toString());
                    else
                        sLogger.error("problems expected on add to classpath(jdbc-1) for "+urls[i].toString());
                }
            }
            catch(Throwable e){
                //nothing
            }
        	// invoke the class loading process (if not done yet)
        	driver=LoadJDBCDriver(cl,aJDBCDriverClassName);
        }

        return driver;
	}

	private static Class LoadJDBCDriver(ClassLoader aParent, String aJDBCDriverClassName) throws Exception{
		Class result=null;
		if(aParent==null)
			result=Class.forName(aJDBCDriverClassName);
		else
			result=Class.forName(aJDBCDriverClassName,true,aParent);
        return result;
	}

	/**
	 * recollect that JDBC driver may have been wrapped by the corresponding Class
	 * Loader but maybe this is not enough: they may have to be explicitly added
	 * to the static line up of registered JDBC drivers.....
	 * @return the registered JDBC driver, or null if any problem (e.g. no corresponding JDBC driver)
	 * @param aJDBCDriverClass
	 * @param aJDBCConnString (pw will be blackened in the log)
	 */
	static Driver RegisterJDBCDriver(Class aJDBCDriverClass, String aJDBCConnString) throws Exception{
		Driver result=null;
		try {
			// getDriver throws SQLException when no registered driver accepts the url; only then
			// is a new instance registered, wrapped in BR_TDynJDBCDriver, and the lookup repeated.
			result=DriverManager.getDriver(aJDBCConnString);
		} 
		catch (SQLException e) {
			sLogger.info("Explicitly registering wrapped JDBC driver:"+aJDBCDriverClass.getName());
			try{
				Driver theDriver = (Driver) aJDBCDriverClass.newInstance();
				DriverManager.registerDriver(new BR_TDynJDBCDriver(theDriver));
				result=DriverManager.getDriver(aJDBCConnString);
			}
			catch(Throwable ee){
				// A null from CutPwStr means no "password=" was found, so the string is logged as
				// given.
				String lSafeConnString=CutPwStr(aJDBCConnString);
				sLogger.error("Problem instantiating jdbc-driver for "+(lSafeConnString!=null? lSafeConnString:aJDBCConnString),ee);
			}
		}
		return result;
	}
	
	/**
	 * recursively visits the children of a folder. Will only forward
	 *   contents to observer but not itself.
	 * @param aFolder  may not exist but shouldn't be a file
	 * @param aObserver which 'update' method will be able to use the File objects.
	 */
	static void VisitFolder(File aFolder,FileFilter aFileFilter,Observer aObserver) throws Exception{
		File[] lFiles;
		// The filter is applied to folders as well, so a rejected folder is never descended.
		// Folders themselves are never passed to the observer.
		lFiles=aFileFilter!=null? aFolder.listFiles(aFileFilter):aFolder.listFiles();
		if(lFiles!=null){
			for(int i=0;i<lFiles.length;i++){
				if(lFiles[i].isDirectory())
					VisitFolder(lFiles[i],aFileFilter,aObserver);
				else
					aObserver.update(null,lFiles[i]);
			}
		}
	}


	static class TFileFilter implements FileFilter{
		private File iTop;
		private String iTopPath;
		private ArrayList<String> iDirs1;
		private ArrayList<Matcher> iDirs2;
		private ArrayList<Matcher> iFiles1;		

		TFileFilter(File aTop,ArrayList<String> aDirs1,ArrayList<Matcher> aDirs2,ArrayList<Matcher> aFiles1){
			iTop=aTop;
			iTopPath=aTop.getPath();
			iDirs1=aDirs1;
			iDirs2=aDirs2;
			iFiles1=aFiles1;
		}

		private String FileToString(File aFile){
			String s;
			// Assumes aFile lies under iTop: the top path plus one separator is cut off, so top
			// "C:\data" and file "C:\data\a\b" give "a/b".
			s=aFile.getPath().substring(iTopPath.length()+1);
			if(File.separator.equals("\\"))
				s=ToFwdSlash(s);
			return s;
		}

		/**
		 * Directories are rejected by exact name (ignoring case) or by a full regex match on their
		 * relative path; files are rejected only by iFiles1, which may be null. iDirs1 and iDirs2
		 * must not be null. The matchers are reset on each call, so one instance must not be used
		 * by several threads at once.
		 */
		public boolean accept(File aFile){
			Iterator it;
			boolean result=true;
			if(aFile.isDirectory()){
				String s;
				s=FileToString(aFile);
				for(it=iDirs1.iterator();it.hasNext();){
					String s1;
					s1=(String)it.next();
					if(s.equalsIgnoreCase(s1))
						return false;
				}
				for(it=iDirs2.iterator();it.hasNext();){
					Matcher m;
					m=(Matcher)it.next();
					m.reset(s);
					if(m.matches())
						return false;
				}
			}
			else if(iFiles1!=null){
				for(it=iFiles1.iterator();it.hasNext();){
					Matcher m;
					m=(Matcher)it.next();
					m.reset(FileToString(aFile));
					if(m.matches())
						return false;
				}
			}
			return result;
		}
	}	

	static class TZipFileFilter implements FilenameFilter{
		private String iPrefix;

		TZipFileFilter(String aPrefix){
			iPrefix=aPrefix;
		}

		/**
		 * Needs both the prefix and a ".zip" ending, case-sensitive.
		 */
		public boolean accept(File aDir,String aFilename){
			if(aFilename.startsWith(iPrefix))
				return aFilename.endsWith(".zip");
			else
				return false;
		}
	}
	
	static class TFileNamePatternFilter implements FileFilter{
		ArrayList<Matcher> iMatchers=new ArrayList<Matcher>(10); 

		void addPattern(String aPattern){
			Pattern lPattern;
			lPattern=Pattern.compile(aPattern,Pattern.CASE_INSENSITIVE);
			iMatchers.add(lPattern.matcher(""));
		}
	
		/**
		 * Matches the bare name, case-insensitive and in full; with no patterns nothing is
		 * accepted. Folders must match too to be visited through VisitFolder.
		 */
		public boolean accept(File aFile){
			Matcher lMatcher;
			Iterator it;
			String fName;
			fName=aFile.getName();
			for(it=iMatchers.iterator();it.hasNext();){
				lMatcher=(Matcher)it.next();
				lMatcher.reset(fName);
				if(lMatcher.matches())
					return true;
			}
			return false;
		}
	}

	static String ToBackSlash(String aPath){
		return ReplCh(aPath,'/','\\');
	}

	static private String ToFwdSlash(String aPath){
		return ReplCh(aPath,'\\','/');
	}

	static private String ReplCh(String aPath,char aPattern,char aReplacement){
		int n;
		char[] buf=new char[aPath.length()];
		aPath.getChars(0,buf.length,buf,0);
		n=0;
		for(int i=0;i<buf.length;i++){
			if(buf[i]==aPattern){
				buf[i]=aReplacement;
				n++;
			}
		}
		// Returns aPath itself when nothing was replaced.
		return n>0? new String(buf,0,buf.length):aPath;
	}

	/**
	 * attempts to cut out the password from a connection string
	 */
	static String CutPwStr(String aConnStr){
		return CutStr(aConnStr,"password=",";");
	}

	/**
	 * Removes aStart up to, but not including, the next aEnd. For example "a;password=x;b" gives
	 * "a;;b", and "a;password=x" gives "a;". Returns null when aStart is absent, and aString
	 * itself if anything throws.
	 */
	private static String CutStr(String aString, String aStart, String aEnd){
		String result=null;
		int b;
		try{
			b=aString.indexOf(aStart);
			if(b>=0){
				String s,s1;
				s=aString.substring(0,b);
				b=aString.indexOf(aEnd,b+aStart.length());
				if(b<0)
					result=s;
				else{
					s1=aString.substring(b);
					result=s+s1;
				}
			}
		}
		catch(Throwable e){
			result=aString;
		}
		return result;
	}
	
	static class TZipper implements Observer{
		private ZipOutputStream iZOut;
		private int iPathLength;
		private byte[] iBuffer=new byte[16384];
		private Exception iExc;
		
		TZipper(ZipOutputStream aZipFile, int aPathLength){
			iZOut=aZipFile;
			iPathLength=aPathLength;
		}

		Exception getExc(){
			return iExc;
		}
		
		public void update(Observable aOberservable, Object aArg){
			// After the first failure later files are ignored; the caller has to check getExc()
			// once the visit is done.
			if(iExc==null){
				try{
					File f=(File)aArg;
					// iPathLength chars are cut off each path to form the entry name. For example
					// "C:\src\a\b.txt" with iPathLength 7 gives "a/b.txt"; a length that leaves
					// the separator in yields a name starting with '/'.
					AddZipEntry(ToFwdSlash(f.getPath().substring(iPathLength)), f);
				}
				catch(Exception e){
					iExc=e;
				}
			}
		}

		private void AddZipEntry(String aPath, File aFile) throws Exception{
			// .DS_Store files are never added, whatever their case.
			if(".DS_STORE".equals(aFile.getName().toUpperCase()))
			    return;
			sLogger.debug("adding to zip:"+aFile);
			ZipEntry entry = new ZipEntry(aPath);
			entry.setTime(aFile.lastModified());
			// putNextEntry closes the previous entry, so entries need no explicit closeEntry
			// between files.
			iZOut.putNextEntry(entry);
			FileInputStream fis=null;
			int bytesRead;
			try{
				fis = new FileInputStream(aFile);
				BufferedInputStream origin = new BufferedInputStream(fis);
				do {
					bytesRead = origin.read(iBuffer, 0, 4096);
					if (bytesRead != -1)
						iZOut.write(iBuffer, 0, bytesRead);
				} while (bytesRead != -1);
			}
			finally{
				if(fis!=null){
					try{
						fis.close();
					}
					catch(Throwable e){}
				}
			}
		}
	}

	/**
	 * unzips a file into some specified folder
	 * @param aZipFile must exist
	 * @param aTgtFolder may exist (not removed yet)
	 */
	static class TUnZipper{
		private File iZipFile;
		private File iTgtFolder;
		private byte[] iBuffer=new byte[16384];
		private ArrayList<Matcher> iExclMatchers;		
		
		TUnZipper(File aZipFile, File aTgtFolder, ArrayList<Matcher> aExclMatchers){
			iZipFile=aZipFile;
			iTgtFolder=aTgtFolder;
			iExclMatchers=aExclMatchers;
		}

		void DoUnZip() throws Exception{
			ZipFile zf = null;
			BufferedOutputStream os = null;
			BufferedInputStream bis;
			InputStream is;
			ArrayList<String> lFailedFiles=null;

			try {
				zf = new ZipFile(iZipFile);
				FileChannel fc=null;
				FileLock lock=null;
				for (Enumeration entries = zf.entries(); entries.hasMoreElements();) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					String name=entry.getName();
					fc=null;
					lock=null;

					{
						boolean lPassExcluded=false;
						if(iExclMatchers!=null){
							// An entry is skipped as soon as one matcher fully matches its name;
							// the shared matchers are reset for each entry.
							for(Iterator it=iExclMatchers.iterator();it.hasNext() && !lPassExcluded;){
								Matcher m=(Matcher)it.next();
								m.reset(name);
								lPassExcluded=m.matches();
							}
						}
						if(lPassExcluded){
							sLogger.debug(" Skipping(excluded) "+name);
							continue;
						}
					}
					
					File destFile = new File(iTgtFolder,name);
					// entries must stay inside the target folder
					if(!destFile.getCanonicalPath().startsWith(iTgtFolder.getCanonicalPath()+File.separator)){
						sLogger.error(" Skipping entry outside target folder "+name);
						continue;
					}
					if (entry.isDirectory()) {
						destFile.mkdirs();
					} 
					else if(destFile.exists() && !destFile.canWrite()){
						sLogger.debug(" Skipping read-only file "+name);
					}
					else{
						File parent = destFile.getParentFile();
						if (!parent.exists())
							parent.mkdirs();

						int bytesRead=0;
						is = zf.getInputStream(entry);
                        if(is!=null){
							sLogger.debug(" extracting into "+destFile);
							// Read the entry from the zip file and write it to the filesystem
							bis=new BufferedInputStream(is,8192);
							os=null;
							try{
								FileOutputStream lFOS=new FileOutputStream(destFile);
								os=new BufferedOutputStream(lFOS,iBuffer.length);
								fc=lFOS.getChannel();
								lock=fc.lock();
								while((bytesRead = bis.read(iBuffer, 0, iBuffer.length)) != -1) {  
									os.write(iBuffer, 0, bytesRead);
								}
							}
							catch(Throwable e){
								sLogger.error("Problem unzipping to "+destFile+" : "+e.getMessage());
									String sPName;
									sPName=destFile.getName();
									// Names starting with '.' are logged but left out of the
									// failure list.
									if(sPName!=null && sPName.length()>0){
										if(sPName.charAt(0)!='.'){
											if(lFailedFiles==null)
												lFailedFiles=new ArrayList<String>(20);
											lFailedFiles.add(sPName);
										}
									}
								// Nulling destFile marks the failure, so the timestamp below is
								// set only for completely written files.
								destFile=null;
							}
							finally{
								try{
									bis.close();
								}
								catch(Throwable e){}
								if(os!=null){
									try{
										os.flush();
										os.close();
									}
									catch(Throwable e){}
									os=null;
								}
								try{
									if(fc!=null)
										fc.close();
								}
								catch(Throwable e){}
								try{
									if(lock!=null)
										lock.release();
								}
								catch(Throwable e){}
							}
							// getTime() is -1 when the entry carries no time, and then the file
							// keeps its current time.
							if(entry.getTime()>=0 && destFile!=null)
								destFile.setLastModified(entry.getTime());
                        }
                        else{
                            sLogger.error("Problem extracting entry "+name);
                        }
					}
				}
			} 
			finally {	//close resources
				if(zf!=null){
					try {
						// specifically needed to not to block the zip file
						zf.close();
					} 
					catch(Throwable e){ }
				}
			}
			// Thrown only after the zip is closed; it names at most 6 failed files, followed by
			// "..." when there are more.
			if(lFailedFiles!=null){
				StringBuffer lS;
				lS=new StringBuffer(400);
				lS.append("Problems occured while unzipping some files:");
				int i;
				Iterator it;
				for(it=lFailedFiles.iterator(),i=0;it.hasNext() && i<6;i++){
					lS.append((String)it.next());
					lS.append(",");
				}
				if(it.hasNext())
					lS.append("...");
				throw new Exception(lS.toString());
			}
		}
	}

	/**
	 * a grouping of 'JarFile' functionnalities. It is currently used as a way to read 
	 *    content of zip files.
	 */
	static class TZipFileReader{
		private JarFile iZipFile;

		TZipFileReader(File aFile) throws ZipException, IOException{
			// Opened read-only and without signature checks.
			iZipFile=new JarFile(aFile,false/*aVerify*/,ZipFile.OPEN_READ);
		}

		/**
		 * idempotent diposal of underlying object
		 */
		void dispose(){
			if(iZipFile!=null){
				try{iZipFile.close();}
				catch(Throwable e){} // will succeed unless zipfile is already closed.
			}
		}
		
		/**
		 * creates an inputStream of some uninflated item in the Zip file
		 * @return the stream, or null if entry not found.
		 */
		InputStream getInputStream(String aNameKey) throws Exception{
			InputStream result=null;
			BufferedInputStream lIS;
			ZipEntry lEntry=iZipFile.getEntry(aNameKey);
			if(lEntry!=null){
				lIS=new BufferedInputStream(iZipFile.getInputStream(lEntry),8192);
				result=lIS;
			}
			return result;
		}

		/**
		 * extracts some uninflated item in the Zip file to a target.
		 * @param aNameKey the name
		 * @param aTgt the target file
		 * @throws Exception if entry is not found or other IO failure
		 */
		void extractFile(String aNameKey, File aTgt) throws Exception{
			// Overwrites aTgt; the entry stream is closed on both success and failure.
			InputStream lIS;
			lIS=getInputStream(aNameKey);
			if(lIS!=null){
				FileOutputStream lFOS=null;
		        byte[] buffer=new byte[8192];
		        int len;
		        try{
		        	lFOS=new FileOutputStream(aTgt);
		        	while ((len =lIS.read(buffer,0,buffer.length)) != -1){
		        		lFOS.write(buffer,0,len);
			        }
		        }
		        finally{
		            try{lIS.close();}
		            catch(Throwable e){}
					if(lFOS!=null){
				        try{
				            lFOS.flush();
				            lFOS.close();
				        }
				        catch(Throwable e){}
					}
		        }
			}
			else
				throw new Exception("InputStream to Zip entry not established:<"+aNameKey+">");
		}
	}
}
