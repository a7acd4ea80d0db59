/*
 * Options model that decides how selected files become launch tickets, stores the workflow
 * definition option in zipped form, and can let a delegate supply the inputs. TicketsToLaunch
 * either defers to the parent once per file, hands all files to GroupedLaunching, or groups files
 * by path name and then by the job the job proxy places them in, making one ticket per job group.
 * setOption and getOption work as a pair: the workflow definition is written as zipped UTF-8 bytes
 * and read back by unzipping it into a String.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

class SWFT_TOptionsModel extends TGF_TDefaultOptionsModel 
{
    /**
     * Optional source of inputs consulted by getInputs before the parent; null means the parent's
     * inputs are used.
     */
    private InputsDelegate  iInputsDelegate = null;
    /**
     * When true, TicketsToLaunch skips grouping by path and by job and returns GroupedLaunching's
     * result directly.
     */
    private boolean iFile2JobLinkerEnabled = false;

    @SuppressWarnings("unchecked")
	@Override
    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aFiles, AT_TTicket aTicket, TGFS_ITaskLaunchOptionsModel aModel)
    {
        // A missing launch option counts as false, so the grouping path is taken by default.
        boolean launchTaskPerFile = false;
        Boolean _launchTaskPerFile = (Boolean) aModel.GetLaunchOption(TGFS_ITaskLaunchOptionsModel.sLaunchOneTaskPerFile);
        if (_launchTaskPerFile != null)
        	launchTaskPerFile = _launchTaskPerFile.booleanValue();
        if (launchTaskPerFile)
        	return super.TicketsToLaunch(aFiles, aTicket, aModel);

        // for grouped launching:
        // [file key] -> ArrayList<BG_TFileInfo>
        LinkedHashMap jobgroups = new LinkedHashMap();

        // Checked before the path grouping is built, so the map is never filled in this case.
        if (this.iFile2JobLinkerEnabled) {
            return this.GroupedLaunching(aFiles, aTicket, aModel);
        }
        
        // Groups files by URL path name in first-seen order; three files with path names P, Q, P
        // give two groups, P holding the first and third file and Q the second.
        for (int i=0; i<aFiles.length; i++)
        {
            BG_TFileInfo file= aFiles[i];
            String pathname= file.GetURL().PathName();

            ArrayList g= (ArrayList) jobgroups.get(pathname);
            if (g == null)
            {
                g= new ArrayList();
                g.add(file);
                jobgroups.put(pathname, g);
            }
            else
            {
                g.add(file);
            }
        }
        // Returned as is when there is one path group or none, and also when an exception is
        // thrown before the job-grouped array is created.
        AT_TTicket [] tickets = this.GroupedLaunching(aFiles, aTicket, aModel);

        if (jobgroups.size() > 1)
        {
            try {
                J_TProxy pr = this.getJobProxy();
                LinkedHashMap pagegroups= new LinkedHashMap();

                Collection col= jobgroups.values();
                for (Iterator iter= col.iterator(); iter.hasNext();)
                {
                    ArrayList v= (ArrayList) iter.next();
                    BG_TFileInfo file= (BG_TFileInfo) v.get(0);
                    // Only the first file of each path group is looked up, and the whole group
                    // follows it. A true first element makes element 2 the job id; any other
                    // result files the group under "<NotInsideJob>", so every group outside a job
                    // shares one ticket.
                    Vector r= pr.InsideJob(file.GetURL(), true);
                    String id= (r != null && r.size() >= 1 && ((Boolean) r.get(0)).booleanValue() 
                            ? (String) r.get(2)
                            : "<NotInsideJob>");

                    ArrayList g= (ArrayList) pagegroups.get(id);
                    if (g == null)
                    {
                        // A copy of the list is stored, so later addAll calls do not change the
                        // path group held in jobgroups.
                        pagegroups.put(id, new ArrayList(v));
                    }
                    else
                    {
                        g.addAll(v);
                    }
                }

                // One ticket per job id, in the order the ids were first seen.
                tickets= new AT_TTicket[pagegroups.size()];
                int index= 0;
                col= pagegroups.values();
                for (Iterator iter= col.iterator(); iter.hasNext();)
                {
                    ArrayList v= (ArrayList) iter.next();
                    BG_TFileInfo [] pfs = (BG_TFileInfo[]) v.toArray(new BG_TFileInfo[v.size()]); 
                    AT_TTicket pt= this.GroupedLaunching2(pfs, aTicket, aModel);
                    tickets[index++]= pt;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return tickets;
    }

    /**
     * Clears the inputs of a ticket copied from aTicket by UTL_TObjectCopier, then adds the URLs
     * of the non-null files in array order.
     */
    private AT_TTicket GroupedLaunching2(BG_TFileInfo[] aFiles, AT_TTicket aTicket, TGFS_ITaskLaunchOptionsModel aModel)
    {
        AT_TTicket ticket = null;

        int i=0;
        int size= aFiles.length;
        ticket = (AT_TTicket) UTL_TObjectCopier.Copy(aTicket);

        Vector l = ticket.Inputs();
        l.removeAllElements();
        l.ensureCapacity(aFiles.length + 1);
        for (i= 0; i<size; i++)
        {
            if (aFiles[i] != null)
                l.addElement(aFiles[i].GetURL());
        }  // for

        return ticket;
    }

    private J_TProxy getJobProxy() throws Exception {
        return this.GetProxyProvider().getResource(J_TProxy.class);
    }

    /**
     * This model always reports the output section as disabled and always allows public
     * parameters.
     */
    public boolean IsOutputSectionDisabled() { return true; }
    
    public boolean getAllowPublicParameters() { return true; }
    

    // The first task that needs an input section must have input files.
	@Override
	public boolean OKToLaunch() throws Exception
	{
		if (this.IsFirst() && this.NeedInputSection()) {
			TGF_IMain main = this.getMain();
			// A missing main is treated like an empty input list, so the launch is refused with
			// the no-input message.
			BG_TFileInfo[] inputs = main == null ? null : main.getInputs();
			if (inputs == null || inputs.length == 0)
				throw new TGFS_ELaunchException(Loc.translate("tgf.msg.noinput")); 
		}
		return true;
	}
	
	@Override
	public Object setOption(String aKey, Object aValue)
    {
		Object oldValue = null;
		// Zipping is used only when the swft.wfdef.gzip setting is 1, which is also the default.
		int gzip = BGUtilities.GetInteger("swft.wfdef.gzip", 1);

		if (aKey.equals("WorkFlowDefinition") && aValue != null && aValue instanceof String && gzip == 1) 
        {
			try {
				byte[] bytes = ((String)aValue).getBytes("UTF-8");
				oldValue = AT_TTicket.putZipped(getOptions(), aKey, bytes);
			} catch (Throwable e) {
				// continue with non zipped
				e.printStackTrace();	
				oldValue = super.setOption(aKey, aValue);
			}
        } 
		else
		{
			oldValue = super.setOption(aKey, aValue);
		}

		// Listeners are notified on every path, with the old value returned by whichever store was
		// used.
		this.firePropertyChange(aKey, oldValue, aValue);
		return oldValue;
    }

	@Override
	public Object getOption(String aKey) 
    {
		Object result = null;
		if (aKey.equals("WorkFlowDefinition")) {
			try{
				// If getUnZipped returns null, the parent's stored value is returned; if it
				// throws, the trace is printed and null is returned.
				byte [] bytes = AT_TTicket.getUnZipped(getOptions(), aKey);
				if (bytes != null)
					result = new String (bytes, 0, bytes.length, "UTF-8");
				else
					result = super.getOption(aKey);
			}catch(Throwable t){
				t.printStackTrace();
			}
        } else {
        	result = super.getOption(aKey);
		}
		return result;
    }

	@Override
	public BG_TFileInfo[] getInputs() 
	{
		if (this.iInputsDelegate != null)
		{
			try {
				BG_TFileInfo[] r = this.iInputsDelegate.getInputs();
				// if non-null is returned then return the result. Otherwise fall to super.getInputs().
				if (r != null)
					return r;
			}
			catch (Throwable e) {
				// A throwing delegate is treated like one that returned null.
				e.printStackTrace();
			}
		}
		return super.getInputs();
	}
	
	public void setInputsDelegate(InputsDelegate aDelegate)
	{
		this.iInputsDelegate = aDelegate;
	}
 
	/**
	 * When this is set, files are launched grouped without being split per job.
	 */
	public void setFile2JobLinkerEnabled(boolean aFlag)
	{
		this.iFile2JobLinkerEnabled  = aFlag;
	}
	
	/**
	 * Supplies inputs in place of the parent's; returning null, or throwing, makes the model use
	 * the parent's inputs.
	 */
	static public interface InputsDelegate {
		public BG_TFileInfo[] getInputs() throws Throwable;
	} 
}
