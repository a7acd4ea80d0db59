/*
 * Group node in the configuration editor that holds one EngineNode for each engine type found
 * under the engine-types resource on the config server. The children are created lazily the first
 * time getChildCount is called, and the flag is set before creation, so a failed load is not
 * retried. The group's own panel is an empty page box that is created once and then reused.
 */
package com.ralletor.bg.print.preflight.client.configtool;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultGroupPlugIn;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;

import javax.swing.JPanel;

public class EnginesConfigNode extends CFS_TDefaultGroupPlugIn
{
	/** Panel that is used to enter ConfigServer options */
	private JPanel mPanel;

	// Only load the engine nodes when they are really needed
	private boolean mInitialized = false;
	
	//localization
	static
	{
		Loc.addDatabase("cfsedt_preflight");
	}
	
	public EnginesConfigNode()
	{
		super(Loc.translate("EnginesConfigNode.name"),true);
	}
	
	public int getChildCount()
	{
		if (!mInitialized)
		{
			mInitialized = true;
			createEngineNodes();
		}
		
		return super.getChildCount();
	}

	public String GetLicense()
	{
		return("flpreflight");
	}

	public JPanel GetConfigPanel()
	{
		if (mPanel == null)
		{
			mPanel = new BG_TPageBox();
		}

		return(mPanel);
	}
	
	public void BGFree()
	{
	}
	
	private void createEngineNodes()
	{
		try
		{
			CFS_TProxy config_server=Finder.getConfigServer();
			// A leaf tree or a null child list means there are no engine types, so no children are
			// added.
			BG_TTree tree=(BG_TTree)config_server.Get(ConfigConstants.RESOURCE_ENGINE_TYPES);
			//for every engine tree add engine node
			if(!tree.IsLeaf())
			{
				String childList[]=tree.GetChildrenList();
				if(childList!=null)
				{
					for(int i=0;i<childList.length;i++)
					{
						BG_TTree child=tree.GetChild(childList[i]);
						// Each tree key becomes the node's name and its save path, and the child
						// tree supplies its data.
						this.add(new EngineNode(childList[i],child));
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
