/*
 * Supplies the chooser with resources backed by the file server. The roots are containers, loaded
 * lazily and kept sorted; everything below them is fetched on demand by URL. The current resource
 * starts at the first root and falls back to it on refresh when its parent chain no longer reaches
 * a root. Upward walks rely on getParentDirectory returning a root itself, and isRoot recognises
 * roots by URL.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.monitor.CW_TContainerMonitor;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_IResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.utl.SortVector;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class FileResourceMgr implements IResourceMgr
{
    /**
     * Null until the first lookup; each findRoots call replaces it with a fresh sorted vector.
     */
    protected SortVector iRoots; // Vector with elements of type FileResource
    protected FileResource iCurrentResource;
    /**
     * Default name for new folders, stored and returned as set.
     */
    protected String iNewFolder;

    public FileResourceMgr()
    {
    }

    public FileResourceMgr(String prmJobID)
    {
    }

    private SortVector getRootsVector() throws Exception
    {
        // If the roots have not been found yet then try to find them.
        if(iRoots == null || iRoots.isEmpty())
        {
            findRoots();
            if(!iRoots.isEmpty())
            {
                iCurrentResource = (FileResource)iRoots.elementAt(0);
            } else
            {
                throw new RuntimeException("There are no containers");
            }
        }

        return iRoots;
    }

    public void setDefaultNewFolder(String prmNewFolderName)
    {
        iNewFolder = prmNewFolderName;
    }

    public String getDefaultNewFolder()
    {
        return iNewFolder;
    }

    public void refresh()
        throws Exception
    {
        // Reloads every time. An empty result makes getRootsVector load once more and throw before
        // the check below is reached.
        findRoots();

        if(getRootsVector().isEmpty())
            throw new RuntimeException("There are no containers");

        if(iCurrentResource == null)
            return;

        // Keeps the current resource only if its parent chain still reaches one of the newly
        // loaded roots.
        if(isDescendantOfRoots(iCurrentResource) == false)
        {
            // Set the current dir to the first root in the vector
            iCurrentResource = (FileResource)getRootsVector().elementAt(0);
            
        }
    }


    protected boolean isDescendantOfRoots(IResource prmResource)
    {
         IResource anchestor = prmResource;
         
         // Stops at a root, which isRoot matches by URL. A null parent, which comes from a failed
         // lookup, means no root can be reached.
         while(isRoot(anchestor) == false)
         {
            anchestor = getParentDirectory(anchestor);
            if(anchestor == null)
                return false;
         }
         
         return true;
    }
    
    protected void findRoots()
        throws Exception
    {
        try
        {
            Hashtable roots = getContainers();

            iRoots = new SortVector(new ResourceCompare(), roots.size());

            String name;
            BG_TURL url;
            String status;
            
            // Each value describes one container and is read by the keys Name, URL and status; the
            // outer keys are not read.
            for(Hashtable containerInfo : (Collection<Hashtable>)roots.values())
            {
                name = (String)containerInfo.get("Name");
                url = (BG_TURL)containerInfo.get("URL");
                status = (String)containerInfo.get("status");            
                
                iRoots.addElement( new FileResource(name, url, status) );
            }

            iRoots.Sort();
        } finally
        {
            // Leaves an empty vector in place even when getContainers throws, so later callers
            // find a non-null vector; the exception still propagates.
            if(iRoots == null)
                iRoots = new SortVector(new ResourceCompare(), 1);
        }
    }

    public IResource getCurrentResource()
    {
        return iCurrentResource;
    }

    /**
     * Set the current resource to prmResource; null selects the first root.
     */
    public void setCurrentResource(IResource prmResource)
    {
        if(prmResource == null)
        {
            try
            {
                iCurrentResource = (FileResource)getRootsVector().elementAt(0);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
            iCurrentResource = (FileResource)prmResource;
    }

    public void rename(IResource prmResource, String prmNewName)
        throws Exception
    {
        throw new Exception("FileResourceMgr - rename not allowed");
    }

    public IResource[] getResources(IResource prmDirectory, boolean prmFilesOnly)
    {
        IResource directories[] = new IResource[0];

        // Leaves have no children, so they get an empty array without a call to the file server.
        if(prmDirectory.isLeaf())
            return directories;

        FileResource filedir = (FileResource)prmDirectory;
        try
        {
            // Children come back in the file server's order, not sorted. Any failure is printed
            // and yields an empty array.
            IResource resources[] = infosToResources(com.ralletor.bg.core.server.gen.Finder.Finder.getFileServer().Children(filedir.getURL()));
            return resources;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return new IResource[0];
    }
    
    public IResource getResourceForUrl(BG_TURL prmURL) {
    	FileResource resource = null;
    	
    	try {
    		// Roots are returned as the stored objects, so they keep their container names and
    		// status.
    		IResource root = getLocIfRoot(prmURL);
    		if (root != null) {
    			return root;
    		}
    		FS_TProxy fileServer = com.ralletor.bg.core.server.gen.Finder.Finder.getFileServer();

    		Map thePars = new Hashtable(1);
    		thePars.put("Info", "");
    		// Only the Info entry is queried. If it is missing, the FileResource constructor fails
    		// on the null info and the fallback below is used.
    		BG_TFileInfo fi = (BG_TFileInfo)fileServer.Query(prmURL, thePars).get("Info");
    		resource = new FileResource( fi );
    	}
    	catch(Exception ex) {
    		resource = null;
    	}
    	if (resource != null) {
   		    return resource;
    	}

		// Fallback when the query fails: a bare URL resource, which counts as a leaf that does not
		// exist.
		return new FileResource( prmURL );
    }

    protected FileResource[] infosToResources(BG_TList<BG_TFileInfo> prmInfos)
    {
        // One resource per info, in the list's order.
        FileResource returnvalue[] = new FileResource[prmInfos.size()];
        int i = 0;
        for(Enumeration enum2 = prmInfos.elements(); enum2.hasMoreElements();)
        {
            BG_TFileInfo info = (BG_TFileInfo)enum2.nextElement();
            returnvalue[i++] = new FileResource(info);
        }

        return returnvalue;
    }

    public IResource createFileObject(String prmPath)
    {
            // Resolved relative to the current resource, which stays null until the roots are
            // first loaded.
            return createFileObject(iCurrentResource, prmPath);
    }

    public IResource createFileObject(IResource prmBaseDirectory, String prmPath)
    {
        IResource returnvalue = null;
        try
        {
            BG_TURL url = ((FileResource)prmBaseDirectory).getURL();
            // BG_TURL resolves the path against the base URL. Any failure, including a null base,
            // is printed and returns null.
            returnvalue = getResourceForUrl(new BG_TURL(url, prmPath));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return returnvalue;
    }

    public IResource[] getRoots()
    {
        try
        {
            // A fresh array, so changes to it leave the stored vector alone. Null is returned when
            // the roots cannot be loaded, including when there are none.
            IResource resources[] = new IResource[getRootsVector().size()];
            getRootsVector().copyInto(resources);

            return resources;
        } catch(Exception ex)
        {
            ex.printStackTrace();
            
            return null;
        }
    }

    public boolean isRoot(IResource prmResource)
    {
        FileResource dir = (FileResource)prmResource;
        if(prmResource == null)
            return false;

        BG_TURL prmURL = dir.getURL();

        if(prmURL == null)
            return false;

        try
        {
            FileResource aFileResource;
            for(Enumeration enum2 = getRootsVector().elements(); enum2.hasMoreElements();)
            {
                aFileResource = (FileResource)enum2.nextElement();
                // Matches by URL only. On a hit it copies the root's info and name onto the given
                // resource, so a URL-built resource for a container takes the container's name.
                if(prmURL.equals(aFileResource.getURL()))
                {
                    dir.setInfo(aFileResource.getInfo());
                    dir.setName(aFileResource.getName());
                    return true;
                }
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public IResource getParentDirectory(IResource prmResource)
    {
        IResource p = null;
        if(prmResource == null)
            return null;

        // A root is its own parent; callers that walk upward rely on this to stop.
        if(isRoot(prmResource))
            return prmResource;

        try
        {
            // Other parents are resolved through getResourceForUrl, so a parent that is a root
            // comes back as the stored root object. Any failure gives null.
            p = getResourceForUrl( ((FileResource)prmResource).getURL().Parent() );
        } catch(Exception e)
        {
            p = null;
        }

        return p;
    }

    protected IResource getLocIfRoot(BG_TURL prmURL)
    {
        IResource root;
        try
        {
            for(Enumeration enum2 = getRootsVector().elements(); enum2.hasMoreElements();)
            {
                root = (IResource)enum2.nextElement();
                if(((FileResource)root).getURL().equals(prmURL))
                            return root;
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public IResource createNewFolder(IResource prmParentDir) throws Exception
    {
        return null;
    }

    public IResource createNewFolder(IResource prmParentDir, String prmNewFolderName)
        throws Exception
    {
        FileResource dir = (FileResource)prmParentDir;
        if(prmParentDir == null)
            throw new Exception("Cannot create new folder");
        BG_TURL prmURL = dir.getURL();
        if(prmURL == null)
            throw new Exception("Cannot create new folder");

        // The file server creates the folder and returns its URL. The result is marked as a
        // directory but not as existing.
        BG_TURL url = com.ralletor.bg.core.server.gen.Finder.Finder.getFileServer().CreateFolderX(prmURL, prmNewFolderName);
        return new FileResource(url, false);
    }

    private Hashtable<String, Hashtable<String, Object>> getContainers() 
        throws Exception {
    	
    	BG_IResourceContainer cont = BG_TResourceContainer.getInstance();
    	
		// Without a resource container, the job's containers come from the container server;
		// otherwise the container monitor resource supplies them.
		if (cont == null)
		{
			return com.ralletor.bg.core.server.gen.Finder.Finder.getContainerServer().GetJobContainers();
		}

    	return cont.getResource(CW_TContainerMonitor.class).getContainers();
    }

}
