/*
 * Represents one engine type as a node in the configuration editor tree, backed by the BG_TTree
 * child stored under the engine-types resource. The constructor reads the display name and
 * file-filter settings from the node's Hashtable. GetConfigPanel builds a fresh
 * EngineNodeCustomizer, RecallConfigPanel hands the tree to it to fill its controls, and
 * Consolidate lets that panel write its values back into the same Hashtable before storing it on
 * the config server under the engine's key. After each consolidation, the preflight task's input
 * formats are recomputed from the Enabled flags of all engine types.
 */
package com.ralletor.bg.print.preflight.client.configtool;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;

import java.util.Hashtable;

import javax.swing.JPanel;

public class EngineNode extends CFS_TDefaultDummyPlugIn
{
	//engine type name
	private String m_name;
	//localized name
	private String localizedName;
	//resource name
	private String filter;
	//localized filter name
	private String filterName;
	//data of the tree
	private BG_TTree data;
	//panel
	private EngineNodeCustomizer panel;
	
	//localization
	static
	{
		// Registers the localization database used for this module's texts once, when the class is
		// loaded.
		Loc.addDatabase("cfsedt_preflight");
	}
		
	public EngineNode(String localized_name,BG_TTree data)
	{
		super(localized_name);
		// m_name keeps the tree key unchanged because Consolidate uses it to build the
		// config-server path, while localizedName may be replaced below by the stored display name
		// shown by toString.
		this.localizedName=localized_name;
		this.m_name=localized_name;
		this.data=data;
		//get relevant info
		Hashtable table=(Hashtable)data.GetData();
		// A node without data keeps its key as the label and has no filter, so its panel offers
		// the engine chooser without a file filter.
		if(table!=null)
		{
			String tmp;
			tmp=(String)table.get(ConfigConstants.PROP_LOCALIZED_NAME);
			if(tmp!=null)
				this.localizedName=tmp;
			tmp=(String)table.get(ConfigConstants.PROP_FILTER);
			if(tmp!=null)
				this.filter=tmp;
			tmp=(String)table.get(ConfigConstants.PROP_FILTER_NAME);
			if(tmp!=null)
				this.filterName=tmp;			
		}
	}

	public final JPanel GetConfigPanel()
	{
		System.out.println("getconfig panel called..");
		// A new panel is built on every call; it shows no engine data until RecallConfigPanel
		// passes the tree to it.
		return EngineNodeCustomizer.createPanel(filter,filterName);
	}

	public String toString()
	{
		return localizedName;
	}

	public void RecallConfigPanel(JPanel iPanel)
	{
		System.out.println("recall...."+iPanel.getName());
		super.RecallConfigPanel(iPanel);
		// Only a customizer panel is remembered, so Consolidate writes nothing back until such a
		// panel has been recalled.
		if (iPanel instanceof EngineNodeCustomizer)
		{
			panel=(EngineNodeCustomizer)iPanel;
			System.out.println("recalled="+data.GetData());
			panel.recalled(data);
		}
	}

	public String Consolidate() throws Exception
	{
		String error=null;
		System.out.println("consolidate..");
		error=super.Consolidate();
		if(panel!=null)
		{
			// The panel fills this Hashtable in place, and that same object is what gets stored
			// below.
			Hashtable oTable=(Hashtable)data.GetData();
			System.out.println("table before="+oTable);
			error=panel.consolidated(oTable);
			System.out.println("table after="+oTable);
			System.out.println("consolidated..");
			System.out.println("data="+data.GetData());
			//save
			try
			{
				CFS_TProxy config_server=Finder.getConfigServer();
				// For an engine key K the stored path is Resources/Tasks/Preflight/EngineTypes/K.
				String path=ConfigConstants.RESOURCE_ENGINE_TYPES+"/"+m_name;
				System.out.println("path="+path);
				config_server.SetAt(path,oTable);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// A save failure is returned as a message string instead of an exception, and the
				// task check below is then skipped.
				return "Error:"+e.getMessage();
			}
		}
		
		// Runs even when no panel was recalled, so the task state is refreshed on every
		// consolidation that gets this far.
		checkIfTaskEnabled();
		
		return error;
	}

	/**
	 * check if the preflighttask should be enabled or disabled
	 * depending on at least one engine is available or not
	 * @throws Exception
	 */
	private void checkIfTaskEnabled() throws Exception
	{
		boolean activateTask=false;
		System.out.println("CHECKIF TASK START ----------------------------------------");
		CFS_TProxy config_server=Finder.getConfigServer();
		//check if at least one engine is active
		BG_TTree tree=(BG_TTree)config_server.Get(ConfigConstants.RESOURCE_ENGINE_TYPES);
		// A leaf tree holds no engine types, which leaves activateTask false and empties the input
		// formats below.
		if(!tree.IsLeaf())
		{
			String childList[]=tree.GetChildrenList();
			if(childList!=null)
			{
				for(int i=0;i<childList.length;i++)
				{
					Hashtable table=(Hashtable)tree.GetChild(childList[i]).GetData();
					Boolean enabled=table!=null?(Boolean)table.get(ConfigConstants.PROP_ENABLED):null;
					// A missing table or missing Enabled entry counts as disabled; the first
					// enabled engine ends the scan.
					if(enabled!=null&&enabled)
					{
						activateTask=true;
						System.out.println("found one..");
						break;
					}
				}
			}
		}
		
		BG_TTree taskDefinitionTree=(BG_TTree)config_server.Get(ConfigConstants.RESOURCE_TASK_DEFINITION);
		BG_TList inputFormatsList=(BG_TList)taskDefinitionTree.GetDataOfChild(ConfigConstants.TASK_PROP_INPUT_FORMAT,1);
		// With at least one enabled engine, PDF is added only if it is not already present; with
		// none, the whole list is emptied, which is how the task is switched off.
		if(activateTask)
		{
			//make sure the task has PDF as input format
			if(inputFormatsList.indexOf2("PDF")==-1)
			{
				inputFormatsList.addElement("PDF");
				System.out.println("addign element..");
			}
		}
		else
		{
			//task should notbe active
			inputFormatsList.removeAllElements();
			System.out.println("removing element..");
		}
		// The whole task definition tree is written back, so the edited input-format list reaches
		// the server only through this call.
		config_server.SetAt(ConfigConstants.RESOURCE_TASK_DEFINITION,taskDefinitionTree);

		System.out.println("CHECKIF TASK END ----------------------------------------");
	}
}
