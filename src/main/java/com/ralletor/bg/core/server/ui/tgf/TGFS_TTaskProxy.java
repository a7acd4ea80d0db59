package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.dorviza.wf.ui.WFE_TApplication;
import com.dorviza.wf.ui.WFE_TApplicationHandler;

import javax.swing.ImageIcon;

/**
 * This class is used by the TGFS_TTaskTransferHandler and TGFS_TTaskTransferable.
 * It wraps a task-ID and caches the category name of the task.
 *
 */
public class TGFS_TTaskProxy  implements TGFS_ITaskProxy
{
	private static final long serialVersionUID = 1L;
	private String mCategoryName;
	private String mTaskID;	
	private boolean mIsWorkflowNode;
	
	/**
	 * @param pTaskID the full task-name + variant, eg 'sysInputClientTI/JPG/NTS_Euphora-8bpc-ANPAorDC'
	 */
	public TGFS_TTaskProxy(String pTaskID)
	{
		mTaskID = pTaskID;
		// Decided once here; later calls pick the workflow or TGF lookup from this flag and do not
		// re-check it.
		mIsWorkflowNode = WFE_TApplicationHandler.getApplication(mTaskID) != null;
	}

	/**
	 * Gives the task icon.
	 * @return BG_TImageIcon - the task icon
	 */
	public ImageIcon getIcon()
	{
		// Null when the application is not found or its icon lookup throws; the exception is only
		// printed.
		BG_TImageIcon result = null;
		if (mIsWorkflowNode) {
			WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
			if (app != null) {
				result = app.getIcon();
			}
		} else {
			TGF_TApplication app = null;
			app = TGFS_TActions.GetApplication(mTaskID);
			if (app != null) {
				try {
					result = app.GetIcon();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Gives the small task icon.
	 * @return BG_TImageIcon - the task icon
	 */
	public ImageIcon getSmallIcon()
	{
		BG_TImageIcon result = null;
		if (mIsWorkflowNode) {
			WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
			if (app != null) {
				result = app.getSmallIcon();
			}
		} else {
			TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
			if (app != null) {
				try {
					result = app.GetSmallIcon();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * @return the fully qualified task-name
	 */
	public String getID()
	{
		return mTaskID;
	}
	
	/**
	 * Gives the translated task name.
	 * @return the translated task name, eg. "Convert+Scale+Scan v6(Photoshop)"
	 */
	public String getName()
	{
		String result = null;
		if (mIsWorkflowNode) {
			// Unlike the other getters, this branch does not check the looked-up application for
			// null.
			result = WFE_TApplicationHandler.getApplication(mTaskID).getLocalizedName();
		} else {
			result = TGFS_TTicketSelectionModel.GetLocalizedTaskName(mTaskID);
		}
		return result;
	}
	
	/**
	 * @return the internal category id, eg "otCutOff"
	 */
	public String getCategoryID()
	{
		String result = null;		
		if (mIsWorkflowNode) {
			WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
			if (app != null) {
				result = app.getCategory();
			}
		} else {
			TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
			if (app != null) {
				try {
					result = app.getCategory();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * @return the translated category name
	 */
	public String getCategoryName()
	{
		// Only a non-null name is cached, so a failed lookup is retried on every call.
		if (mCategoryName == null) {
			if (mIsWorkflowNode) {
				WFE_TApplication app = WFE_TApplicationHandler.getApplication(mTaskID);
				if (app != null) {
					mCategoryName = app.getLocalizedCategory();
				}
			} else {
				TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
				if (app != null) {
					try {
						mCategoryName = app.getLocalizedCategory();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return mCategoryName;
	}
	
	public String getDefaultTicketID()
	{
		
		// A workflow node's ticket ID is its task ID; other tasks get a ticket named "Default"
		// built from the task ID.
		if (mIsWorkflowNode) {
			return getID();
		} else {
			return TGFS_TTicket.MakeFullTicketName(null, getID(), "Default");
		}
	}
	
	/**
	 * @return true if the task-ID is deprecated
	 */
	public boolean isDeprecated() {
		// Workflow nodes are never deprecated; an unknown task or a throwing IsDeprecated also
		// gives false.
		if (mIsWorkflowNode) {
			return false;
		} else {
			TGF_TApplication app = TGFS_TActions.GetApplication(mTaskID);
			if (app != null)
				try {
					return app.IsDeprecated();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		return false;
	}
}
