/*
 * Handles approval-site instances on the config server: it reads a stored instance, picks an
 * unused instance name, and builds a default configuration tree. The site node calls readConfig
 * first and falls back to buildDefaultConfig when that yields null. CalcNameForNew checks each
 * candidate name against the keys under the instances directory.
 */
package com.ralletor.bg.print.publish.cfsedt;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.print.publish.utils.ConfigInstance;

import java.util.Enumeration;
import java.util.Vector;

public class CFS_TApprovalModel 
{
	public static final String sWebSite = "Website";
	public static final String sClass = "Class";
	public static final String sMethod = "Method";

	private static final String sBlankStr = "";
	// ================================================
	public ConfigInstance readConfig(String name,CFS_TProxy configServer){
		ConfigInstance retVal = null;
		try {
			// Any failure while reading is printed and gives a null result, which callers treat as
			// having no stored config.
			retVal = ConfigInstance.readFromCFS(configServer,name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	public void SetSiteName(String name,BG_TTree tree)
	{
	}
	// ================================================
	// return null if failed because of lack of sequence for name.
	public String CalcNameForNew(CFS_TProxy configServer,String prefix,String name)
	{
		String retVal = null;
		int prefixLen = 0;
		StringBuffer nameBuf = null;
		
		boolean again = true;
		Vector namesVector = new Vector();
		
		try
		{
			BG_TList instances = configServer.KeysAt(ConfigInstance.sInstancesDirKey);
			namesVector.setSize(instances.size());
			Enumeration names = instances.elements();
			while(names.hasMoreElements())
			{
				namesVector.addElement((String) names.nextElement());
			}
		}
		catch(Exception e)
		{
			// If the key read throws before any names are added, no names are checked, so the
			// first candidate is accepted.
			e.printStackTrace();
		}
		
		if (name == null)
		{
			nameBuf = new StringBuffer(20);
			nameBuf.append(prefix);
			prefixLen = nameBuf.length();
		}		
		
		// With no name given, the loop tries the prefix plus 1, 2, 3 and so on until one is
		// absent. For prefix "Site" and stored names Site1 and Site2, the result is Site3. With a
		// given name only one pass runs, returning the name if it is free and null otherwise.
		for(int i = 1;again;i++)
		{
			if (name != null)
			{
				retVal = name;
			}
			else
			{
				nameBuf.setLength(prefixLen);
				nameBuf.append(i);
				retVal = nameBuf.toString();
			}
			int j = 0;
			boolean clash = false;
			while(j < namesVector.size() && !clash)
			{
				if (retVal.equals(namesVector.elementAt(j)))
				{
					clash = true;					
				}
				else
				{
					j++;	
				}
			}
			
			if(!clash)
			{
				again = false;
			}
			else if(name != null)
			{
				retVal = null;
				again = false;
			}				    
		}
		
		return retVal;
	}
	//================================================
	public String getMethod(){
		// Supplies the Method value for the default tree, which is blank here.
		return sBlankStr;
	}
	//================================================
	public ConfigInstance buildDefaultConfig(String pInstance){
		CFS_TDBG.Type(3,"CFS_TApprovalModel.BuildDefTree");
		// The default tree has three entries: Class set to pInstance, an empty Website, and Method
		// taken from getMethod.
		BG_TTree configTree = new BG_TTree(4);

		// Add class to list
		configTree.Add(sClass,new BG_TTree(pInstance));
		// Add website to list
		configTree.Add(sWebSite,new BG_TTree(sBlankStr));
		// Add method to list	
		configTree.Add(sMethod,new BG_TTree(getMethod()));
		ConfigInstance configInstance = new ConfigInstance(configTree);
		configInstance.setID(configInstance.generateID());
		return configInstance;
	}

}
