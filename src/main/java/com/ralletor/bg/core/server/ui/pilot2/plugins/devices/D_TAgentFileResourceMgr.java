package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceCompare;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.utl.SortVector;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Resource Mgr serving IResource objects for a specific agent
 * 
 */
public class D_TAgentFileResourceMgr extends FileResourceMgr {
	/**
	 * Looked up lazily on first use, see getDEVProxy.
	 */
	private DEV_TProxy iDEVProxy;
	private String iAgent;

	/**
	 * Constructor, creating a new instance of this resource manager.
	 *       
	 * @param agent the agent name
	 * @throws Exception
	 */
	public D_TAgentFileResourceMgr (String agent) throws Exception {
		super();
		iAgent = agent;
	}
	
	/**
	 * Returns the IResource objects that sit below iResource in the hierarchy
	 * 
	 * @param resource the parent IResource
	 * @param refresh boolean indicating whether hard refresh or a cached snapshot is wanted
	 * @return array containing IResource objects
	 */
	public IResource[] getResources (IResource resource, boolean refresh) {
		//there is nothing that hangs below files
		if (resource.isLeaf()) return new IResource[0];

		//blocking read of the children from the agent
		FileResource parent = (FileResource)resource;
		IResource[] resources;
		try {
			// The refresh flag is not used; every call reads from the agent. Any failure is
			// printed and gives an empty array, so an empty folder and a failed read look the
			// same.
			resources = infosToResources(getDEVProxy().getAgentFileChildren (iAgent,parent.getURL()));
		} catch (Exception e) {
			e.printStackTrace();
			resources = new IResource[0];
		}
		return resources;
	}

	/**
	 * Returns an IResource object representing the file described by url.
	 * 
	 * @param url URL pointing to a root
	 * @return the Resource object; a plain FileResource for the url when the file info cannot be obtained
	 */
	public IResource getResourceForUrl (BG_TURL url) {
		FileResource res = null;
		
		// First try to get a LocalResource for a Root folder
		try {
			// Known roots are answered locally before the agent is asked.
			IResource root = getLocIfRoot(url);
			if (root != null) return root;
			BG_TFileInfo fi = getDEVProxy().getAgentFileInfo(iAgent,url);
			res = new FileResource(fi);
		} catch (Exception e) {
			res = null;
		}
		
		if (res != null) return res;
		// When the agent lookup throws, a FileResource built from the URL alone is returned, so
		// this never returns null.
		return new FileResource(url); 
	}   

	/**
	 * Creating a folder without a name is not supported.
	 * 
	 * @param parent the parent resource
	 * @return always null
	 */
	public IResource createNewFolder (IResource parent) throws  Exception {
		return null;
	}

	
	/**
	 * Create a new folder under a location with the provided name provided.
	 * 
	 * @param parent the parent resource
	 * @param name the name of the new folder
	 * @return a new IResource object, or null when creation fails
	 */
	public IResource createNewFolder (IResource parent, String name) throws Exception {
		FileResource parentFR = (FileResource) parent;
		if (parent == null) {
			throw new Exception ("Cannot create new folder: FileResource not defined");
		}
		BG_TURL parentURL = parentFR.getURL();
		if (parentURL == null) {
			throw new Exception ("Cannot create new folder: URL not defined");
		}
		BG_TURL childURL = parentURL.Child(name);
		
		try{
			String answer = getDEVProxy().getAgentCreateFolder(iAgent,childURL);
			// Only the exact answer "OK" counts as success; any other answer or exception is
			// printed and the method returns null instead of throwing.
			if ("OK".equals(answer)) {
				return new FileResource(childURL,false);
			}
			else {
				throw new Exception ("Cannot create new folder on Agent");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	//helper methods
	
	/** 
	 * (Re)load the roots. This implementation gets the roots from the agent via the device proxy
	 * 
	 * @throws Exception when something goes wrong
	 */
	protected void findRoots () throws Exception {
		try {
			Hashtable containers =	getDEVProxy().getAgentFileContainers(iAgent);
			// A container whose values are missing or of the wrong type fails the cast and is
			// skipped by the empty catch below.
			iRoots = new SortVector (new ResourceCompare(), containers.size());
	
			// containers that cannot be read are skipped
			
			Enumeration localsEnum = containers.elements();
			while (localsEnum.hasMoreElements()) {
				Hashtable container = (Hashtable) localsEnum.nextElement();
				try {
					String name = (String)container.get("Name");
					BG_TURL url = (BG_TURL)container.get("URL");
					String status = (String)container.get("status");
					iRoots.addElement(new FileResource(name,url,status));
				} catch (Exception e) {
				}
			}
			iRoots.Sort();
		} finally {
			// If the agent call throws before the new vector is assigned, the previous roots stay;
			// if there were none, an empty list is set so iRoots is not left null, while the
			// exception still propagates.
			if (iRoots == null) iRoots = new SortVector(new ResourceCompare(),1);
		}
	}
	
	
	private DEV_TProxy getDEVProxy () throws Exception {
		// Cached after the first lookup; a failing lookup throws and is retried on the next call.
		if (iDEVProxy == null) iDEVProxy = BG_TResourceContainer.getInstance().getResource(DEV_TProxy.class);
		return iDEVProxy;
	}
}
