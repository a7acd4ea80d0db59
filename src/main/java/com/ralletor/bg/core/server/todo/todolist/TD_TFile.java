package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;

/**
 * A file of a todo as the file table of the todo detail panel shows it: its URL, its file info
 * once the file server sent it, and its view state once the viewer handler checked it.
 * <p>
 * View states: -1 not known yet, 0 the file cannot be viewed, else the codes of
 * FS_IViewerHandler.VerifyViewFiles (sVFOK ... sDFVFOutdated).
 * </p>
 */
public class TD_TFile
{
	public static final byte sViewStateUnknown = -1;
	public static final byte sViewStateNotViewable = 0;

	private final BG_TURL mUrl;
	private BG_TFileInfo mFileInfo;
	private byte mViewState = sViewStateUnknown;

	public TD_TFile(BG_TURL aUrl)
	{
		mUrl = aUrl;
	}

	public BG_TURL getUrl()
	{
		return mUrl;
	}

	/**
	 * @return the file info, null until the file server answered
	 */
	public BG_TFileInfo getFileInfo()
	{
		return mFileInfo;
	}

	public void setFileInfo(BG_TFileInfo aFileInfo)
	{
		mFileInfo = aFileInfo;
	}

	/**
	 * @return the file type of the file info, null while it is not known
	 */
	public String getFileType()
	{
		return mFileInfo == null ? null : mFileInfo.GetFileType();
	}

	public byte getViewState()
	{
		return mViewState;
	}

	public void setViewState(byte aViewState)
	{
		mViewState = aViewState;
	}

	/**
	 * @return true when the viewer can show the file now or prepare its view data (states
	 *         sVFOK, sVFNone and sDFVFOK, the ones the table shows as a link)
	 */
	public boolean isViewable()
	{
		return mViewState == FS_IViewerHandler.sVFOK || mViewState == FS_IViewerHandler.sVFNone
			|| mViewState == FS_IViewerHandler.sDFVFOK;
	}

	@Override
	public String toString()
	{
		return String.valueOf(mUrl);
	}
}
