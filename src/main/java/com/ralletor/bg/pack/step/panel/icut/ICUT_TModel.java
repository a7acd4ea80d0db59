/*
 * A template-name model for a step. It fills its name from a config-server proxy and, when a job
 * id is set, merges that job's parameters into the name. SetJID removes the parameters it merged
 * before, then merges the new job's, so the name carries at most one job's parameters at a time.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;

import java.awt.Component;

/**
 * Template name model for the iCut step
 */
public class ICUT_TModel extends SN_TModel
{
	/**
	 * Constructor
	 */
	public ICUT_TModel()
	{
	}

	
	/*
	 * Ctor
	 */
	public ICUT_TModel(T_TName aTName)
	{
		SetTName(aTName);
	}

	/**
	 * The parameters last merged into the name, kept so the next SetJID can take them out again.
	 */
	private J_TJobParamWrapper[] iCurrentJobParams = null;
	private String iJID = null;

	/**
	 * Fill the template name from the config server proxy
	 */
	public void FillTName(CFS_TProxy aCFSProxy ) throws Exception
	{
		T_TName myTName = GetTName();
		// With no name yet, a new empty one is filled.
		if(myTName == null)
			myTName = new T_TName();
		
		T_TCFS.FillTempl(myTName,aCFSProxy,aCFSProxy.GetServerTreeName().toLowerCase(),null,null,null);
	
		SetTName(myTName);
	}
	
	/**
	 * Set the job id and merge its job parameters into the template name
	 */
	public void SetJID(String aId)
	{
		// Setting the same id again, including null twice, changes nothing.
		if(aId == null && iJID == null)
			return;
		if(aId != null && iJID != null && aId.equals(iJID))
			return;

		T_TName myTName = GetTName();
		iJID = aId;
		if(iCurrentJobParams != null) 
		{
			// The old job's parameters are removed before the new ones load.
			J_TProxy.UnJPFromTName(iCurrentJobParams,myTName);
		}
			
		if(iJID == null)
			iCurrentJobParams = null;
		else
		{
			try
			{
				// If the fetch fails, an error is shown and the name is left with no job
				// parameters.
				iCurrentJobParams = Finder.getJobServer().GetJobParameters(iJID);
			}
			catch(Exception ex) { ex.printStackTrace(); Msg.error((Component)null,Loc.translate("cp.err.jobparams",ex.getMessage()),ex); iCurrentJobParams = null;}
		}
		if(iCurrentJobParams != null) 
		{
			J_TProxy.JP2TName(iCurrentJobParams,myTName);
		}
		
		
		// The name is stored back even when it was changed in place.
		SetTName(myTName);
		
	}
	
		
}
