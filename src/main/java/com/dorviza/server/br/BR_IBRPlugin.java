package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TLink;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * class of plugins interested in doing something with <c>Backup</c> or <c>Restore</c> data
 */
abstract class BR_IBRPlugin
{
    // important keys
    public static final String sCtxCFSTree = "CFSTree"; // value type = BG_TTree
    
    // possible return values
    public static final String sReport = "Report";
    /**
     * Keys under which a plugin's outcome is returned.
     */
    public static final String sError = "Error";
    public static final String sWarning = "Warning";
    public static final String sException = "Exception";
    

    // keys into config resources map
    public static final String sDatabases = "Databases";

    // plugin settings
    private String iName;    // name of plugin (for reporting to user)
    private java.io.File iDataRoot;
    private Element iConfig;
    private Hashtable<String, Element> iConfigResources;
    private String iLocalHostName;
    private Hashtable iContext;
    private BR_IJDBCDriverHandler iJDBCDriverHandler;

    public void setName(String aName) {
		this.iName = aName;
	}

	/**
	 * @return Returns the name.
	 */
	protected String getName() {
		return iName;
	}

    protected void setLocalHostName(String aLocalHostName) {
		this.iLocalHostName = aLocalHostName;
	}

	/**
	 * @return Returns the localHostName.
	 */
	protected String getLocalHostName() {
		// A lookup failure leaves the field null, so the lookup is retried on the next call.
		if (iLocalHostName==null) {
			try {
				iLocalHostName = BR_TUtl.getLocalHostName();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return iLocalHostName;
	}

    /**
     * "localhost" counts as local, whether given as is or once the instance part is stripped. A
     * host that cannot be canonicalised counts as remote.
     */
    protected boolean isRemoteHost(String aHost) {
    	boolean remote = false;
    	if (!"localhost".equalsIgnoreCase(aHost)) {
	    	String oosHostName = BR_TUtl.HostWithoutInstance(aHost);
			if (!"localhost".equalsIgnoreCase(oosHostName)) {
		    	oosHostName = BR_TUtl.CanoniHost(oosHostName);
		    	if (null!=oosHostName)
		    		remote = !oosHostName.equals(getLocalHostName());
		    	else 
		    		remote = true;
			}
    	}
    	return remote;
    }

    public void setConfig(Element aConfig) {
		this.iConfig = aConfig;
    	
	}

	/**
	 * @return Returns the config.
	 */
	protected Element getConfig() {
		return iConfig;
	}

    public void setConfigResources(Hashtable<String, Element> aConfig) {
		this.iConfigResources = aConfig;
	}

	/**
	 * @return Returns the config.
	 */
	protected Hashtable<String, Element> getConfigResources() {
		return iConfigResources;
	}

    public void setJDBCDriverHandler(BR_IJDBCDriverHandler aJDBCDriverHandler) {
		this.iJDBCDriverHandler = aJDBCDriverHandler;
	}

	/**
	 * @return Returns the jDBCDriverHandler.
	 */
	protected BR_IJDBCDriverHandler getJDBCDriverHandler() {
		return iJDBCDriverHandler;
	}

    public void setContext(Hashtable aContext) {
		this.iContext = aContext;
	}

	/**
	 * @return Returns the context.
	 */
	protected Hashtable getContext() {
		return iContext;
	}

	public void setDATAROOT(java.io.File aDataRoot) {
		this.iDataRoot = aDataRoot;

	}
	/**
	 * @return Returns the DATAROOT folder.
	 */
	protected java.io.File getDATAROOT() {
		return iDataRoot;
	}
	/****** end of setters and getters ***/


	protected java.io.File CalcConfigDbFile()
	throws Exception
	{
		// Resolves to DATAROOT/CFS/Config.db and fails early if that file is missing.
		java.io.File cfsDir = new java.io.File(getDATAROOT(),"CFS");
		java.io.File configDb = new java.io.File(cfsDir,"Config.db");
		if (!configDb.exists()) throw new Exception("Could not find file "+configDb);
		return configDb;
	}
	protected BG_TTree ReadCFSTree() throws Exception {
    	return ReadTreeFromFile(CalcConfigDbFile());
    
	}
    
	/**
	 * A tree already put in the context under sCtxCFSTree wins. Otherwise the file is read again
	 * on every call, and the result is not stored in the context.
	 */
	protected BG_TTree FetchCFSTree() throws Exception {
    	BG_TTree rTree = null;
    	if (iContext!=null) 
    		rTree = (BG_TTree)iContext.get(sCtxCFSTree);
    	
    	if (rTree==null) 
    		rTree = ReadCFSTree();
    	
    	return rTree;
	}
	
	protected BG_TTree ReadTreeFromFile(java.io.File aTreeFile) throws Exception {
		return (BG_TTree)BR_TUtl.ReadBinObjectFromFile(aTreeFile);
	}
	
    static class TDBDesc {
        String iDesc;
        String iOldDesc;
        String iKey;

        boolean iEnabled;
    }
    
    /**
     * Returns null when no config resources were set. When they are set, a "Databases" entry must
     * be present.
     */
    protected ArrayList<TDBDesc> getResourceDatabases() {
    	ArrayList<TDBDesc> rDescs = null;
    	if (null!=iConfigResources) {
	    	rDescs = new ArrayList<TDBDesc>(10);
	    	Element e = iConfigResources.get(sDatabases);
	    	ExtractDBs(rDescs,e);
    	} 
    	return rDescs;
    }

    private void ExtractDBs(ArrayList<TDBDesc> aDescs, Element aElem) {
    	for (Node n = aElem.getFirstChild();n!=null;n=n.getNextSibling())
    		if (n.getNodeType()==Node.ELEMENT_NODE
    		&& ((Element)n).getNodeName().equals("db"))
    			ExtractDB(aDescs,(Element)n);
    }

    private void ExtractDB(ArrayList<TDBDesc> aDescs, Element aElem) {
        TDBDesc desc = new TDBDesc();

        desc.iDesc = BR_TUtl.GetTextOfChild(aElem,"desc");
        desc.iOldDesc = BR_TUtl.GetTextOfChild(aElem,"olddesc");
        desc.iKey = BR_TUtl.GetTextOfChild(aElem,"key");
        // Only the exact text "1" enables a database.
        desc.iEnabled = "1".equals(BR_TUtl.GetTextOfChild(aElem,"enabled"));

        aDescs.add(desc);
    }

    /**
     * Matches either the current or the former description and returns the first hit in list
     * order. aDBDesc must not be null.
     */
    protected TDBDesc findByDesc(ArrayList<TDBDesc> aKnownDBs,String aDBDesc) {
    	Iterator<TDBDesc> iter = aKnownDBs.iterator();
    	TDBDesc rDBDesc = null;
    	while (iter.hasNext() && rDBDesc==null) {
    		TDBDesc desc = iter.next();
    		if (aDBDesc.equals(desc.iDesc)
    		|| aDBDesc.equals(desc.iOldDesc))
    			rDBDesc = desc;
    	}
    	return rDBDesc;
    }

    /**
     * @return full path to resource as found in tree, null if not found
     * e.g. Resources/AR_03000F0001/REDisttools
     * @throws Exception 
     */
    private static String FetchResourceKeyHighestVersion(BG_TTree aTree,String aShortName) throws Exception {
    	String rResult = null;
    	BG_TTree node = aTree.GetChild("Resources",'/');
    	
    	String children[] = null!=node? node.GetChildrenList(): null;
    	if(null!=children) {
    		// Scanning from the end returns the last child, in GetChildrenList order, whose name
    		// starts with the short name.
    		for (int idx=children.length-1;null==rResult && idx>=0;idx--) {
    			if (children[idx].startsWith(aShortName)) {
    				rResult = "Resources" + Character.toString('/') + children[idx];
    			}
    		}
    	}
    	// if we did not find it, but shortname contains "ipldata" try again with "ipl" instead
    	if (null==rResult && aShortName.indexOf("ipldata")>0) {
    		String aSubShortName = aShortName.replace("ipldata","ipl");
    		rResult = FetchResourceKeyHighestVersion(aTree,aSubShortName);
    	}
    	return rResult;
    }

    /**
     * @return resource tree, null if not found
     * @throws Exception 
     */
    private static BG_TTree FetchResourceHighestVersion(BG_TTree aTree,String aShortName) throws Exception {
    	BG_TTree rResult = null;
    	String fullPath = FetchResourceKeyHighestVersion(aTree,aShortName);
    	
    	if(null!=fullPath)
    		rResult = aTree.GetChild(fullPath,'/');
    	
    	return rResult;
    }

	/**
	 * Fetch the info from the info tree if available, fall back
	 * to installation-time info from the environment if necessary.
	 * 
	 * @return URL of latest installed version of resource as found in tree, null if not found
	 * @throws Exception 
	 */
	protected BG_TURL FetchResourceURLHighestVersion(String aShortName, String aSRX )
	throws Exception {
		BG_TTree cfsTree = FetchCFSTree();
		String localHost = getLocalHostName();
		return FetchResourceURLHighestVersion(cfsTree, aShortName,aSRX, localHost);
	}
	
	/**
	 * Fetch the info from the info tree if available, fall back
	 * to installation-time info from the environment if necessary.
	 * 
	 * @return URL of latest installed version of resource as found in tree, null if not found
	 * @throws Exception 
	 */
	static private BG_TURL FetchResourceURLHighestVersion(BG_TTree tree, String aShortName, String aSRX, String aLocalHost )
	throws Exception {
		BG_TURL rResult = null;
		BG_TTree resTree = FetchResourceHighestVersion(tree, aShortName);

		if(null!=resTree) { // found it
			rResult = ResourceTree2URL(resTree,aLocalHost);
		}
		// if all else fails. - fall back to installation-time info
		if (null==rResult) {
			// get value from shell environment
			if (null==aSRX)
				aSRX = "010";
			// The environment variable name is the upper-cased short name plus the SRX, e.g. "foo"
			// with no SRX gives FOO010.
			String pathLocal = System.getenv(aShortName.toUpperCase()+aSRX);
			if (null!=pathLocal) {
				rResult = BG_TURL.LocalToBG_TURL(pathLocal);
			}
		}
		return rResult;
	}

    private static BG_TURL ResourceTree2URL(BG_TTree aResTree,String aLocalHost) throws Exception{
    	BG_TURL url = null;
    	
    	if(null!=aResTree) {
	    	Object rootDir = aResTree.GetDataOfChild("RootDirectory",'/');
	    	if(null!=rootDir) {
	    		if (rootDir instanceof BG_TURL) {
					url = (BG_TURL)rootDir;
				} else if (rootDir instanceof CFS_TLink ) { // old style
					CFS_TLink lnk = (CFS_TLink)rootDir;
					Object linkObj = lnk.getOptions();
					BG_TURL rootDirUrl = null;
					String rootDirString = null;
					if (linkObj!=null && linkObj instanceof String) {
						// Builds a UNC path from the link's share name, e.g. host "srv1" and
						// options "data" give \\srv1\data. Any other RootDirectory type yields
						// null.
						rootDirString = "\\\\"+aLocalHost+"\\"+(String)linkObj;
						url = BG_TURL.LocalToBG_TURL(rootDirString);
					}
				}
	    	}
    	}
    	
    	return url;
    }

	/**
	 * Collect the AE resources listed in the config resources, each mapped by name
	 * to its highest version key, resource tree and root directory URL.
	 */
    protected Hashtable<String,Vector> FetchResourcesSetup()
	throws Exception
	{
    	BG_TTree rTree = FetchCFSTree();
    	String localHost = getLocalHostName();
    	return FetchResourcesSetup(rTree, localHost);
	}
    
    /**
	 * Collect the AE resources listed in the config resources, each mapped by name
	 * to its highest version key, resource tree and root directory URL.
	 */
    protected Hashtable<String,Vector> FetchResourcesSetup(BG_TTree aTree, String aLocalHost)
	throws Exception
	{

    	// Each value is a Vector of versioned key, resource tree and root URL; the URL may be
    	// null. Resources missing from the tree are left out, and a repeated name keeps the last
    	// entry.
    	Hashtable<String,Vector> rResources = new Hashtable<String,Vector>(5);
    	
    	// get RE resources from the config doc
    	Element AEResNode = iConfigResources.get("AEResources");

        for (Node n2 = AEResNode.getFirstChild();n2!=null;n2=n2.getNextSibling())
            if (n2.getNodeType()==Node.ELEMENT_NODE 
            && ((Element)n2).getNodeName().equals("AEResource")
            ) {
		
		    Element e = (Element)n2;
		    String nam = BR_TUtl.GetTextOfChild(e,"nam");
		    String key = BR_TUtl.GetTextOfChild(e,"key");
		    
		    String versionedKey = FetchResourceKeyHighestVersion(aTree, key);
		    if (null != versionedKey) {
	    		BG_TTree resNode = aTree.GetChild(versionedKey,'/');
	    		BG_TURL rootDirUrl = ResourceTree2URL(resNode, aLocalHost);
	    		Vector<Object> valTriplet = new Vector<Object>(3);
	    		valTriplet.add(versionedKey);
	    		valTriplet.add(resNode);
	    		valTriplet.add(rootDirUrl);
	    		rResources.put(nam,valTriplet);
		    }
	     }

		return rResources;
	}

}
