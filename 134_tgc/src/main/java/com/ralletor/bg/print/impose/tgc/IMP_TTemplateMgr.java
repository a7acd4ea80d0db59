/*
 * Manages imposition templates by extending FileResourceMgr with a central template folder chosen
 * by mode, either GRS320 or PDF. changeMode moves that folder to the front of the root list: it
 * removes the old central root, reads the new folder from the configuration server or builds it
 * from the master server name, and inserts it at index 0. The class also lists the leaf templates
 * in that folder and checks whether a URL lies directly inside it. It turns a URL into a
 * FileResource after checking the template's type and version, either through a file server query
 * or by the file extension, depending on iTrueType.
 */
package com.ralletor.bg.print.impose.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPlugInDoesNotKnowException;

import java.util.Hashtable;
import java.util.Vector;

public class IMP_TTemplateMgr
		extends FileResourceMgr
		implements IMP_ITemplateMgr {

	private static final String sTypeKey = "Type";

	private static final String sInfoKey = "Info";

	private static final String sVersionKey = "Version";

	/**
	 * These keys are shared by all instances and passed to the file server Query to request type,
	 * info and version. The BG_TAnyNull values act only as placeholders.
	 */
	private static final Hashtable sTable = new Hashtable(2);

	private static final String sGRSTemplates = "Resources/Impose/Templates";

	private static final String sPDFTemplates = "Resources/Impose/ScopeTemplates";
	
	public static final String sSGRS320 = "GRS320";

	public static final String sSPDF = "PDF";


	private IResource iCentralTemplateLocation;

	private String iMode;

	/**
	 * When true, which is the default, getTemplateResource queries the file server. When false, it
	 * checks only the file extension.
	 */
	private boolean iTrueType = true;

	static {
		sTable.put(sTypeKey, BG_TAnyNull.sInstance);
		sTable.put(sInfoKey, BG_TAnyNull.sInstance);
		sTable.put(sVersionKey, BG_TAnyNull.sInstance);
	}

	public IMP_TTemplateMgr()
		throws Exception
		{
		changeMode(sSPDF);
		}

	public boolean getTrueType() {
		return iTrueType;
	}
	
	public void setTrueType(boolean pTrueType) {
		iTrueType = pTrueType;
	}
	
	public String getMode() {
		return iMode;
	}
	
	public void setMode(String pMode) {
		changeMode(pMode);
	}
	
	/**
	 * Returns true only when the mode really changes. A null mode counts as PDF, so calling this
	 * with null while already in PDF returns false.
	 */
	public boolean changeMode(String pMode) 
		{
		if(pMode == null) 
			{
			pMode = sSPDF;
			}

		if (!pMode.equals(iMode)) 
			{
			// The identity check on index 0 makes sure only the root this class inserted is
			// removed, and never a root added by someone else.
			if (getCentralTemplateLocation() 
					!= null
				&& !iRoots.isEmpty()
				&& iRoots.get(0) == getCentralTemplateLocation()) 
				{
				removeTemplateDirAsRoot();
			}

			iMode = pMode;
				
			BG_TURL templateDir =
				readTemplateDir(iMode);
			// A location object is created even when templateDir is null, but it is added as a
			// root only when a folder is known. A non-null location therefore does not guarantee a
			// usable URL.
			setCentralTemplateLocation(
					createCentralTemplateLocation(templateDir));
			if (templateDir != null) 
				{
				addTemplateDirAsRoot();
				}

			return true;
			}

		return false;
		}

	private BG_TURL readTemplateDir(String pMode) {
		String folderPath = null;

		if(pMode.equals(sSGRS320)) {
			folderPath = sGRSTemplates;
		}
		if(pMode.equals(sSPDF)) {
			folderPath = sPDFTemplates;
		}

		if (folderPath == null) {
			return null;
		}
		
		CFS_TProxy cfs = Finder.getConfigServer();
		if(cfs == null) {
			return null;
		}
		
		try {
			return (BG_TURL) cfs.Get(folderPath);
		} catch(BG_EException ex) {
			try {
				String host = Finder.getHost();
				System.out.println("Host = " + host);
				String masterName = new BGM_TProxy(host).MasterServerName();
				System.out.println("MasterServerName = " + masterName);
				folderPath 
					= "file://" + masterName + "/Impose/";
				if(pMode.equals(sSGRS320)) {
					folderPath += "Templates";
				}
				if(pMode.equals(sSPDF)) {
					folderPath += "ScopeTemplates";
				}
				System.out.println("FolderSpec = " + folderPath);
				return new BG_TURL(folderPath);
			} catch(Exception exe) {
				exe.printStackTrace();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;		
	}

	private FileResource createCentralTemplateLocation(
			BG_TURL pTemplateDir) {
		String name =
			Loc.translate("imptgc.caption.MyTemplates");
		return new FileResource(name, pTemplateDir, "ACC");
	}

	protected void addTemplateDirAsRoot() {
		iRoots.insertElementAt(iCentralTemplateLocation, 0);
	}

	protected void removeTemplateDirAsRoot() {
		iRoots.remove(0);
	}

	private void setCentralTemplateLocation(IResource pFResource) 
		{
	
		iCentralTemplateLocation = pFResource;
	
		}
	
	public IResource getCentralTemplateLocation() 
		{
	
		return iCentralTemplateLocation;
	
		}
	
	/**
	 * Returns an empty array when there is no central location. A null or empty listing is
	 * returned as it is. Otherwise only the leaf entries are kept, so subfolders are dropped.
	 */
	public IResource[] getCentralTemplates() throws Exception 
		{
		IResource[] result = null;
		IResource centralTemplateLocation =
			getCentralTemplateLocation();
		if (centralTemplateLocation == null) 
			{
			return new IResource[0];
			}
	
		IResource[] oneLevelTemplates =
			getResources(centralTemplateLocation, false);
	
	
		result = oneLevelTemplates;
		if (oneLevelTemplates == null) 
			{
			return result;
			}
	
		if (oneLevelTemplates.length <= 0) 
			{
			return result;
			}
	
		Vector centralTemplates =
			new Vector(oneLevelTemplates.length);
		for (int i = 0; i < oneLevelTemplates.length; i++) 
			{
			IResource resource = oneLevelTemplates[i];
			if (resource.isLeaf()) 
				{
				centralTemplates.addElement(resource);
				}
			}
	
		result = new IResource[centralTemplates.size()];
		centralTemplates.copyInto(result);
	
		return result;
		}
	
	/**
	 * Only direct children count, because the template's parent URL must equal the folder's URL. A
	 * template in a subfolder returns false, and exceptions are printed and also give false.
	 */
	public boolean isCentralTemplate(BG_TURL pTemplateURL) 
		{
	
		if (pTemplateURL == null) 
			{
			return false;
			}
	
		FileResource centralTemplateLocation =
			(FileResource)
				getCentralTemplateLocation();
	
		if (centralTemplateLocation == null) 
			{
			return false;
			}
	
		try 
			{
			BG_TURL templateDir = pTemplateURL.Parent();
			if (centralTemplateLocation
				.getURL()
				.equals(templateDir)) 
					{
					return true;
					}
			} 
		catch (Exception ex) 
			{
			ex.printStackTrace();
			}
	
		return false;
		}
	
	public IResource getTemplateResource(
		BG_TURL pTemplateURL,
		String pTemplateType)
		throws
			Exception
		{
		// A minimum version of 0 accepts any template whose version parses to a number of at least
		// 0.
		return getTemplateResource(
					pTemplateURL, 
					pTemplateType,
					0);
		}
		
	public IResource getTemplateResource(
		BG_TURL pTemplateURL,
		String pTemplateType,
		float pMinTemplateVersion)
		throws
			Exception
		{
		try 
			{
			if (getTrueType())
				{
				Hashtable templateInfo =
					Finder
						.getFileServer()
						.Query(pTemplateURL, sTable);
			
				String templateVersion =
					(String) templateInfo.get(sVersionKey);
				if (templateVersion == null) 
					{
					throw new TGC_TPlugInDoesNotKnowException(
							"imptgc.error.UnknownFileVersion");
			
					}

				// The version string is parsed with Float. For example, "2.1" passes a minimum of
				// 2.0. A string that is not numeric throws NumberFormatException, which the
				// general catch prints before returning null.
				if (new Float(templateVersion).floatValue()
					< pMinTemplateVersion)
						{
						throw new TGC_TPlugInDoesNotKnowException(
								"imptgc.error.UnsupportedVersion");
				
						}
					
				String templateType =
					(String) templateInfo.get(sTypeKey);
				if (templateType == null) 
					{
					throw new TGC_TPlugInDoesNotKnowException(
						"imptgc.error.UnknownFileType");
			
					} 
		
		
				// The type comparison ignores case, and only a matching type builds a resource
				// from the returned file info.
				if (templateType.equalsIgnoreCase(pTemplateType)) 
					{
					BG_TFileInfo info =
						(BG_TFileInfo)
							templateInfo.get(sInfoKey);
					return new FileResource(info);
					}
				else 
					{
					throw new TGC_TPlugInDoesNotKnowException(
						"imptgc.error.UnsupportedFileType");
					}	
				}
			else
				{
				// For example, "x.PDF" matches the type "pdf". A name without a dot gives
				// lastIndexOf -1, plus 1 makes 0, so the whole file name is compared with the
				// type.
				if (pTemplateURL
						.FileName()
						.substring(
								pTemplateURL.FileName().lastIndexOf('.') 
									+ 1)
						.equalsIgnoreCase(pTemplateType) == false)
					{
					return null;
					}
				else
					{		
					return new FileResource(pTemplateURL);
					}		
				}	
			} 
		catch (TGC_TPlugInDoesNotKnowException ex) 
			{
			throw ex;
			} 
		catch (BG_EException ex) 
			{
			throw ex;
			} 
		catch (Exception ex) 
			{
			ex.printStackTrace();
			}
			
		return null;
		}
	
	
	
}
