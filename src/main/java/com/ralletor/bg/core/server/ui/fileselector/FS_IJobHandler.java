/*
 * Declares the job operations a file selector hands off: properties, create (single or many),
 * remove, open, close current, restore job or data, import, export (single or many), share,
 * synchronize, unshare and move, plus task menus and updating the job menu. Most take the parent
 * Window and a BG_TURL naming the job. RestoreEnabled and ImportAndExportEnabled are boolean
 * queries paired with the restore and import/export groups.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JMenu;

public interface FS_IJobHandler {
    public void PropertiesJob(Window parent, BG_TURL aURL);

    public void CreateJob(Window parent, BG_TURL aURL);

    public void CreateJobs(Window parent, Vector<BG_TURL> aURLs);

    // return true if jobs are removed otherwise false
    public boolean RemoveJobs(Window parent, BG_TURL[] aURLs);

    public boolean JobWebSpace(BG_TURL aURL) throws Exception;

    public void OpenJob(Window parent, BG_TURL aURL) throws Exception;

    public void CloseCurrentJob() throws Exception;

    public JMenu[] GetJobTaskMenus(BG_TURL aURL);

    public void UpdateJobMenu(ArrayList<BG_TURL> aJobs);

    public boolean RestoreEnabled();

    public void RestoreJob(Window parent, BG_TURL aURL) throws Exception;

    public void RestoreData(Window parent, BG_TURL aURL) throws Exception;

    public boolean ImportAndExportEnabled();

    public void ImportJob(Window parent, BG_TURL aURL) throws Exception;

    public void ExportJob(Window parent, BG_TURL aURL) throws Exception;

    public void ExportJobs(Window parent, ArrayList<BG_TURL> aURLs) throws Exception;

    public void ShareJob(Window parent, BG_TURL aURL);

    public void SynchronizeJob(Window parent, BG_TURL aURL);

    public void UnshareJob(Window parent, BG_TURL aURL);

    public void MoveJob(Window parent, BG_TURL aURL);
}
