/*
 * Adapts either one fixed job or a job table's current selection to the PL_IJobSelection
 * interface, so callers get the selected job, a count, an iterator, and arrays of file infos or
 * URLs without knowing which source is behind it. Each selection query checks the fixed job first
 * and consults the table only when there is none. File infos come from queries to the file server
 * proxy, which has to be supplied through SetFSProxy first. The two array getters turn a null
 * result into an empty array.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.pilot2.PL_IJobSelection;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PL_TJobSelection implements PL_IJobSelection
{
    /**
     * Set only by the single-job constructor; when non-null it takes precedence over the table in
     * every selection query.
     */
    private PL_TJobElement iSelectedJob;
    /**
     * Set only by the table constructor and consulted only while no fixed job exists.
     */
    private PL_TJobTable iJobTable;
    /**
     * Optional; while it is unset, getFileInfo returns null, so getSelectedFInfos yields an empty
     * array.
     */
    private FS_TProxy iFsProxy;



    public PL_TJobSelection(final PL_TJobElement selectedJob)
    {
        iSelectedJob = selectedJob;
    }

    public PL_TJobSelection(final PL_TJobTable jobTable)
    {
        iJobTable = jobTable;
    }

    /**
     * Must be called before getSelectedFInfos for any file info to be resolved.
     */
    public void SetFSProxy(final FS_TProxy fsProxy)
    {
        iFsProxy = fsProxy;
    }

    @Override
    public PL_TJobElement getSelectedJob()
    {
        PL_TJobElement job = iSelectedJob;
        // Falls back to whatever job the table reports as selected.
        if (job == null && iJobTable != null)
        {
            job = iJobTable.getSelectedJob();
        }
        return job;
    }

    @Override
    public int getSelectedCount()
    {
        int count = 0;
        if (iSelectedJob != null)
        {
            count = 1;
        }
        else if (iJobTable != null)
        {
            // Reports the table's highlighted row count, for example 3 when three rows are
            // selected.
            count = iJobTable.getSelectedRowCount();
        }

        return count;
    }

    @Override
    public Iterator<PL_TJobElement> iterator()
    {
        Iterator<PL_TJobElement> it = null;
        if (iSelectedJob != null)
        {
            // Wraps the single job in a one-element list so callers iterate the same way in both
            // modes.
            final List<PL_TJobElement> list = new ArrayList<PL_TJobElement>(1);
            list.add(iSelectedJob);
            it = list.iterator();
        }
        else if (iJobTable != null)
        {
            it = iJobTable.getSelectedJobs().iterator();
        }
        return it;
    }

    @Override
    public BG_TFileInfo[] getSelectedFInfos()
    {
        BG_TFileInfo[] fInfos = null;
        if (iSelectedJob != null)
        {
            fInfos = getSelectedFInfo(iSelectedJob);
        }
        else if (iJobTable != null)
        {
            // When the table yields a selected job, only that job's folder is queried; when it
            // yields null, every job from getSelectedJobs is queried by its wrapper URL instead.
            final PL_TJobElement job = getSelectedJob();
            if (job != null)
            {
                fInfos = getSelectedFInfo(job);
            }
            else
            {
                final List<PL_TJobElement> jobs = iJobTable.getSelectedJobs();
                fInfos = getFileInfos(jobs);
            }
        }

        // Null from any branch becomes an empty array, so callers never receive null.
        if (fInfos == null)
        {
            fInfos = new BG_TFileInfo[0];
        }

        return fInfos;
    }

    @Override
    public BG_TURL[] getSelectedURLs()
    {
        BG_TURL[] url = null;
        if (iSelectedJob != null)
        {
            url = getUrl(iSelectedJob);
        }
        else if (iJobTable != null)
        {
            // Uses the same split as getSelectedFInfos: the job folder when the table gives one
            // job, otherwise the wrapper URLs of all selected jobs.
            final PL_TJobElement job = getSelectedJob();
            if (job != null)
            {
                url = getUrl(job);
            }
            else
            {
                final List<PL_TJobElement> jobs = iJobTable.getSelectedJobs();
                url = getUrls(jobs);
            }
        }

        if (url == null)
        {
            url = new BG_TURL[0];
        }

        return url;
    }

    @Override
    public void setCanceled(boolean b)
    {
    }

    /**
     * Returns a one-element array for the job folder, or null when the folder is absent or its
     * lookup yields nothing.
     */
    private BG_TFileInfo[] getSelectedFInfo(final PL_TJobElement job)
    {
        BG_TFileInfo[] fInfos = null;
        final BG_TURL url = job.GetJobFolder();
        if (url != null)
        {
            final BG_TFileInfo fInfo = getFileInfo(url);
            if (fInfo != null)
            {
                fInfos = new BG_TFileInfo[1];
                fInfos[0] = fInfo;
            }
        }
        return fInfos;
    }

    private BG_TFileInfo getFileInfo(final BG_TURL url)
    {
        if (iFsProxy == null)
        {
            return null;
        }

        // Requests the "Info" key with an empty value, and the reply map's "Info" entry is cast to
        // BG_TFileInfo.
        final Hashtable<String, String> query = new Hashtable<String, String>(1);
        query.put("Info", "");
        BG_TFileInfo fInfo = null;
        try
        {
            fInfo = (BG_TFileInfo) iFsProxy.Query(url, query).get("Info");
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return fInfo;
    }

    private BG_TFileInfo[] getFileInfos(final List<PL_TJobElement> jobs)
    {
        BG_TFileInfo[] fInfos = null;
        if (jobs != null && !jobs.isEmpty())
        {
            // A job whose lookup returns null or throws is skipped, so the result can be shorter
            // than the input; for example, three jobs with one failing give an array of two.
            final List<BG_TFileInfo> fileInfos = new ArrayList<BG_TFileInfo>(jobs.size());
            BG_TFileInfo fInfo = null;
            for (final PL_TJobElement job : jobs)
            {
                try
                {
                    fInfo = getFileInfo(job.GetWrapper().getUrl());
                    if (fInfo != null)
                    {
                        fileInfos.add(fInfo);
                    }
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }
            }

            // An empty result stays null here, and getSelectedFInfos turns that into an empty
            // array.
            if (!fileInfos.isEmpty())
            {
                fInfos = new BG_TFileInfo[fileInfos.size()];
                fileInfos.toArray(fInfos);
            }
        }

        return fInfos;
    }

    /**
     * Uses the job folder, not the wrapper URL that getUrls uses for multiple jobs.
     */
    private BG_TURL[] getUrl(final PL_TJobElement job)
    {
        BG_TURL[] url = null;
        final BG_TURL jobUrl = job.GetJobFolder();
        if (jobUrl != null)
        {
            url = new BG_TURL[1];
            url[0] = jobUrl;
        }
        return url;
    }

    /**
     * Jobs whose wrapper URL is null or throws are skipped, so the array only holds the URLs that
     * resolved.
     */
    private BG_TURL[] getUrls(final List<PL_TJobElement> jobs)
    {
        BG_TURL[] urls = null;
        if (jobs != null && !jobs.isEmpty())
        {
            final List<BG_TURL> fileInfos = new ArrayList<BG_TURL>(jobs.size());
            BG_TURL url = null;
            for (final PL_TJobElement job : jobs)
            {
                try
                {
                    url = job.GetWrapper().getUrl();
                    if (url != null)
                    {
                        fileInfos.add(url);
                    }
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (!fileInfos.isEmpty())
            {
                urls = new BG_TURL[fileInfos.size()];
                fileInfos.toArray(urls);
            }
        }

        return urls;
    }
}
