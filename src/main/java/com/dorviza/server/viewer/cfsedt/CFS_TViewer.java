package com.dorviza.server.viewer.cfsedt;

import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TTreeModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The open views of the config editor, as the classic-mode page (PR_TClassic) sees them.
 */
public class CFS_TViewer
{
	private CFS_TViewer()
	{
	}

	/**
	 * Converts the open classic views to the non-classic mode, when the user switches classic mode
	 * off: every config editor open in this program (the tree of a CFS_TTreeModel) takes the classic plug-ins
	 * (CFS_IPlugIn.IsClassic) out of its tree, as its tree leaves them out without classic mode
	 * (CFS_TTreeModel), and an editor showing the page of one shows none.
	 */
	public static void forceNonClassic()
	{
		for (Window lWindow : Window.getWindows())
		{
			for (JTree lTree : collect(lWindow, JTree.class, new ArrayList<JTree>()))
			{
				if (!(lTree.getModel() instanceof CFS_TTreeModel))
				{
					continue;
				}
				CFS_TTreeModel lModel = (CFS_TTreeModel) lTree.getModel();
				TreeNode lRoot = (TreeNode) lModel.getRoot();
				for (int i = lRoot == null ? -1 : lRoot.getChildCount() - 1; i >= 0; i--)
				{
					TreeNode lNode = lRoot.getChildAt(i);
					if (lNode instanceof CFS_IPlugIn && ((CFS_IPlugIn) lNode).IsClassic())
					{
						TreePath lSelected = lTree.getSelectionPath();
						if (lSelected != null && lSelected.getPathCount() > 1 && lSelected.getPathComponent(1) == lNode)
						{
							// the editor keeps the page's edits (as on any change of page) and shows none
							lTree.clearSelection();
						}
						lModel.removeNodeFromParent((CFS_IPlugIn) lNode);
					}
				}
			}
		}
	}

	private static <T> List<T> collect(Container aContainer, Class<T> aType, List<T> aFound)
	{
		for (Component lEach : aContainer.getComponents())
		{
			if (aType.isInstance(lEach))
			{
				aFound.add(aType.cast(lEach));
			}
			if (lEach instanceof Container)
			{
				collect((Container) lEach, aType, aFound);
			}
		}
		return aFound;
	}
}
