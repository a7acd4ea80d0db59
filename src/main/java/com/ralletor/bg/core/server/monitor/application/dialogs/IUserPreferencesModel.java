package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

/**
 * Gives access to the current user and to saving and restoring the views of a user.
 */
public interface IUserPreferencesModel 
{
	/**
	 * Views are saved and restored per user name.
	 */
	public void RestoreViews(String userName);
	public void SaveViews(String userName);
	public BG_TUserInfo GetUser();
}
