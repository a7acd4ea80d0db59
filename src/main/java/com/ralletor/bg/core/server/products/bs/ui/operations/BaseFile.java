/*
 * Gives file-based operations typed access to the BSSelection behind getSel(). The getters turn
 * null vectors and arrays into empty ones, so callers can iterate without null checks.
 */
package com.ralletor.bg.core.server.products.bs.ui.operations;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.products.bs.ui.BSOperationManager;
import com.ralletor.bg.core.server.products.bs.ui.BSSelection;

import java.util.Vector;

public abstract class BaseFile extends BaseOperation
{

	public BaseFile(BSOperationManager iMgr)
	{
		super(iMgr);
	}

	protected synchronized Vector<BG_TURL> getFiles(boolean iRecursive)
	{
		Vector lol = ((BSSelection) getSel()).getFiles(iRecursive);
		if (lol == null)
			return new Vector();
		else
			return lol;
	}

	protected BG_TURL getFile()
	{
		return ((BSSelection) getSel()).getFile();
	}

	public void clearFiles()
	{
		((BSSelection) getSel()).clearFiles();
	}

	@Override
	public void BGFree()
	{
		// Files held by the selection are cleared before the base class frees its own resources.
		clearFiles();
		super.BGFree();
	}

	protected String[] getFileTypes()
	{
		String lol[] = ((BSSelection) getSel()).getFileTypes();
		return lol == null ? new String[0] : lol;
	}

	protected BG_TFileInfo[] getFileInfos()
	{
		BG_TFileInfo[] fis = ((BSSelection) getSel()).getFileInfos();
		if (fis == null)
			fis = new BG_TFileInfo[0];
		return fis;
	}

	protected BG_TFileInfo getFileInfo(int iFlags, BG_TURL iURL)
	{
		// Unlike the getters above, this passes the selection's result through as it is, with no
		// empty-value fallback.
		return ((BSSelection) getSel()).getFileInfo(iFlags, iURL);
	}
}
