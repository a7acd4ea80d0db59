/*
 * Implements PV_IURLSelector with the pick dialog in mode 1. SelectURLs makes the dialog require
 * viewable files and accept a selection only while the selector box's viewerframe action is
 * enabled. The dialog starts at the folder of the previous pick, kept in the static sPrevURL,
 * which all instances share and which is updated with the parent of the first selected file. When
 * a job proxy is set and that folder lies inside a job, the dialog opens on that job.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.fileselector.FS_IFilter;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileSelectorBox;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.pilotviewer.PV_IURLSelector;

import java.net.URI;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class TGFS_TURLSelector implements PV_IURLSelector
{
	private TGFS_TURLPickDialog2 iDlg;
	private PL_TProxyProvider iProxyProvider;
	private FS_IViewerHandler iViewerHandler;
	private J_TProxy iJobProxy;
	private String iTitle;
	private JFrame iParent;

	/**
	 * Parent folder of the first file from the last successful selection, or null before any
	 * selection.
	 */
	private static BG_TURL sPrevURL = null;

	public static void SetPrevURL(BG_TURL aURL)
	{
		sPrevURL = aURL;
	}

	// //////////////////////////////////////////////////////////////////////////
	// constructors
	// //////////////////////////////////////////////////////////////////////////

	public TGFS_TURLSelector(PL_TProxyProvider aProxyProvider, JFrame aParent, String aTitle)
	{
		iProxyProvider = aProxyProvider;
		iParent = aParent;
		iTitle = aTitle;
	}

	public void SetViewerHandler(FS_IViewerHandler aViewerHandler)
	{
		iViewerHandler = aViewerHandler;
	}

	/**
	 * @param aJobProxy can be null !!!
	 */
	public void SetJobProxy(J_TProxy aJobProxy)
	{
		iJobProxy = aJobProxy;
	}

	// //////////////////////////////////////////////////////////////////////////
	// public interface
	// //////////////////////////////////////////////////////////////////////////

	public JDialog GetDialog()
	{
		// Builds the dialog lazily under the instance lock, so concurrent calls share one instance
		// until SelectURLs clears it.
		synchronized(this)
		{
			if (iDlg == null)
				iDlg = new TGFS_TURLPickDialog2(iProxyProvider, iParent, (byte) 1);

			return iDlg;
		}
	}

	/**
	 * Returns an empty array when the user cancels. Otherwise it returns one URI per selected
	 * file, in order, with null for any file whose URL fails to convert.
	 */
	@Override
	public URI[] SelectURLs()
	{
		URI[] lURIs = null;

		TGFS_TURLPickDialog2  lDlg = (TGFS_TURLPickDialog2) GetDialog();

		FS_TFileSelectorBox lFileSelectorBox = lDlg.GetFileSelectorBox();

		if (iTitle != null)
			lDlg.setTitle(iTitle);

		lDlg.setViewableRequired(true);

		lDlg.SetFilter(new TFSFilter(lFileSelectorBox.GetActionForMenuItem("viewerframe")));

		lFileSelectorBox.SetViewerHandler(iViewerHandler);

		lFileSelectorBox.SetAcViewerEnableable(false);
		
		BG_TJFRef lJobFolder = null;

		// InsideJob2 answers with a vector whose element 0 is a Boolean; when it is true, elements
		// 1, 4 and 2 fill the job folder reference, with sTypeJF as its type. Any failure falls
		// back to an empty reference.
		if (sPrevURL != null && iJobProxy != null)
		{
			try
			{
				Vector jp = iJobProxy.InsideJob2(sPrevURL, true);

				if (((Boolean)jp.elementAt(0)).booleanValue())
				{
					lJobFolder = new BG_TJFRef(new Object[] { jp.elementAt(1), jp.elementAt(4),
					        BG_TJFRef.sTypeJF, jp.elementAt(2), null });
				}
			}
			catch(Throwable aThr){};
		}
		
		if (lJobFolder == null)
			lJobFolder = new BG_TJFRef();

		lDlg.SetJobFolder(lJobFolder, sPrevURL);

		BG_TFileInfo[] lFiles = lDlg.Show();
		
		// Drops the cached dialog so the next call builds a new one.
		iDlg = null;

		if (lFiles == null)
			lURIs = new URI[0];
		else
		{
			lURIs = new URI[lFiles.length];

			BG_TFileInfo[] bgFiles = lFiles;

			for (int i = 0; i < bgFiles.length; i++ )
			{
				try
				{
					// Only the first file updates sPrevURL.
					if (i == 0)
						SetPrevURL(bgFiles[i].GetURL().Parent());

					lURIs[i] = bgFiles[i].GetURL().ToURI();
				}
				catch(Throwable aThr)
				{
					aThr.printStackTrace();
					lURIs[i] = null;
				}
			}
		}

		return lURIs;
	}

	// //////////////////////////////////////////////////////////////////////////
	// private classes
	// //////////////////////////////////////////////////////////////////////////

	private class TFSFilter implements FS_IFilter
	{
		private Action iAc;

		TFSFilter(Action aAc)
		{
			iAc = aAc;
		}

		/**
		 * Ignores the files and mirrors the enabled state of the viewerframe action; with no such
		 * action, nothing is accepted.
		 */
		@Override
		public boolean accept(BG_TFileInfo[] aFiles)
		{
			if (iAc != null)
				return iAc.isEnabled();

			return false;
		}
	}
}
