package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class DB_TCFGRoot extends DefaultMutableTreeNode implements CFS_IPlugIn, BG_IFreeable
{
	static
	{
		try
		{
			Loc.addDatabase("cfshis");
		}

		catch (Exception aE)
		{
			aE.printStackTrace();
		}
	}

	public DB_TCFGRoot()
	{
		super(Loc.translate("cfshis.cap.DBConfig"));

		// read the class names of all child plug-ins
		//
		String[] list = null;

		try
		{
			BG_TTree tree = (BG_TTree)(Finder.getConfigServer().Get("Tools/CFGDBPlugIns"));
			list = tree.GetChildrenList();
		}
		catch (Throwable aE)
		{
			aE.printStackTrace();
		}

		for (int i = 0, j = 0; list != null && i < list.length; i++)
		{
			try
			{
				// instantiate the class
				//
				Class<?> clazz = this.getClass().getClassLoader().loadClass(list[i]);

				CFS_IPlugIn root = (CFS_IPlugIn)clazz.newInstance();

				String s = root.GetLicense();

				// add only plug-ins needing no license or having a granted one
				//
				if (s == null || BG_TPerm.FlexInfo(s) == true)
				{
					insert((MutableTreeNode)root, j++);
				}
			}

			catch (Throwable aTh)
			{
				aTh.printStackTrace();
			}
		}
	}

	public String GetLicense()
	{
		return null;
	} // GetLicense

	// implements abstract CFS_IPlugIn.BGFree()
	//
	public void BGFree()
	{
		iPanel = null;
	} // BGFree

	// implements abstract CFS_IPlugIn.GetConfigPanel()
	//
	public JPanel GetConfigPanel()
	{
		if (iPanel == null)
		{
			iPanel = CFS_TUtl.CreatePanelWithCenteredImage("backstage");
		}
		return iPanel;
	} // GetConfigPanel

	// implements abstract CFS_IPlugIn.RecallConfigPanel()
	//
	public void RecallConfigPanel(JPanel aPanel)
	{}

	// implements abstract CFS_IPlugIn.Consolidate()
	//
	public String Consolidate() throws Exception
	{
		return null;
	} // Consolidate

	// implements abstract CFS_IPlugIn.CreateChild()
	//
	public CFS_IPlugIn CreateChild() throws Exception
	{
		return null;
	} // CreateChild

	// implements abstract CFS_IPlugIn.RemoveFromParent()
	//
	public boolean RemoveFromParent() throws Exception
	{
		return false;
	} // RemoveFromParent

	// implements abstract CFS_IPlugIn.Rename()
	//
	public boolean Rename(String aName) throws Exception
	{
		return false;
	} // Rename

	// implements abstract CFS_IPlugIn.CopyTo()
	//
	public Object CopyTo() throws Exception
	{
		return this;
	} // CopyTo

	// implements abstract CFS_IPlugIn.PasteFrom()
	//
	public boolean PasteFrom(Object aData) throws Exception
	{
		// no pasting of another root
		//
		return false;
	} // PasteFrom

	private JPanel iPanel;

} // DB_TCFGRoot
