/*
 * Root tree node for engine configuration. On construction it reads the engine-types tree from the
 * config server and adds one EngineNode child per entry. If that read throws, the stack trace is
 * printed and the node has no children. The node itself is fixed: it shows an image panel,
 * creates, copies, pastes and renames nothing, refuses removal and consolidates to null.
 */
package com.ralletor.bg.print.preflight.client.configtool;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

public class EnginesConfigNode
	extends DefaultMutableTreeNode
	implements CFS_IPlugIn,
	BG_IFreeable
{
	public EnginesConfigNode()
	{
		super(Loc.translate("EnginesConfigNode.name"), true);
		BG_TTree configTree;
		try
		{
			configTree = (BG_TTree) Finder.getConfigServer().Get(ConfigConstants.RESOURCE_ENGINE_TYPES);
			addEngineNodes(configTree);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// adds one EngineNode per child of the engine types tree
	private void addEngineNodes(BG_TTree tree)
	{
		// A leaf tree or a null child list adds no engine nodes.
		if (!tree.IsLeaf())
		{
			String[] children = tree.GetChildrenList();
			if (children != null)
			{
				for (int i = 0; i < children.length; i++)
				{
					BG_TTree child = tree.GetChild(children[i]);
					// The child key becomes the EngineNode's name, which it later uses to build
					// its write path.
					add(
						new EngineNode(children[i], child));
				}
			}
		}
	}

	public String GetLicense()
	{
		return "flpreflight";
	}

	public JPanel GetConfigPanel()
	{
		// Built once and reused on later calls until BGFree clears it, after which the next call
		// builds a new one.
		if (panel == null)
		{
			panel =
				CFS_TUtl.CreatePanelWithCenteredImage(
					"preflight");
		}
		return panel;
	}

	/**
	 * Nothing to recall, since the image panel holds no settings.
	 */
	public void RecallConfigPanel(JPanel jpanel)
	{
	}

	public CFS_IPlugIn CreateChild() throws Exception
	{
		return null;
	}

	public boolean RemoveFromParent() throws Exception
	{
		return false;
	}

	public boolean Rename(String s) throws Exception
	{
		return false;
	}

	public String Consolidate() throws Exception
	{
		return null;
	}

	public Object CopyTo() throws Exception
	{
		return null;
	}

	public boolean PasteFrom(Object obj) throws Exception
	{
		return false;
	}

	public void BGFree()
	{
		System.out.println("EnginesConfigNode - BGFree");
		panel = null;
	}

	/**
	 * Registers the same localization database as EngineNode, before the constructor translates
	 * the node name.
	 */
	static
	{
		Loc.addDatabase("cfsedt_preflight");
	}

	private JPanel panel;
}
