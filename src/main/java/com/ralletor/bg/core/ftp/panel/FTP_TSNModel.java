/*
 * Builds the name table behind the FTP smartname fields. It fills a T_TName from the config server
 * tree's TemplateNames "global" and "user" entries, adds the job's parameters when an ID is given,
 * then installs it through SetTName.
 */
package com.ralletor.bg.core.ftp.panel;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;

public class FTP_TSNModel extends SN_TModel
{
	public void update(String anId)
	{	
		T_TName tname = new T_TName();	
		
	    try {
	    	CFS_TProxy cfs = Finder.getConfigServer();
	    	String tree = cfs.GetServerTreeName().toLowerCase();
	    	T_TCFS.FillTempl(tname, cfs, tree, "TemplateNames", "global", null, "job"); 
	    	T_TCFS.FillTempl(tname,cfs,tree,"TemplateNames","user",null);
	    	
	    	if ( anId != null ) {
	    		J_TProxy.JP2TName( Finder.getJobServer().GetJobParameters(anId), tname);
			} else {
				System.out.println("JID is null");
			}
		} catch (Throwable e) {
			 e.printStackTrace();
		}
		
		 
		// Runs even after a caught failure, so the model gets whatever entries were filled before
		// the error.
		SetTName(tname);
	}
}
