/*
 * Launches a task from a ticket and a file list, with a caption and extra data, and returns a
 * String.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;

public interface TGFS_ITaskLauncher
{
    public static final String sHoldUntil= "HU";

    public String LaunchTask(AT_TTicket aTicket, BG_TList aFiles, boolean aLaunch, String aCaption, Hashtable aData) throws Exception;
}
