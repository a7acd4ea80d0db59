package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Vector;

/**
 * Options model for the fast variants checker task; the template names are loaded once, when the
 * model is built.
 */
public class FastVariantsChecker_TOptionsModel extends TGF_TDefaultOptionsModel {

	private T_TName iTName =  new T_TName();
	
	public boolean getAllowPublicParameters () {
		return true;
	}
	
	public boolean IsOutputSectionDisabled () {
		return false;
	}

	public FastVariantsChecker_TOptionsModel () {
		super ();
		try {
			CFS_TProxy lConfigServer = Finder.getConfigServer ();
	        String lServerTreeName = lConfigServer.GetServerTreeName ();
	        // The names tree lives under the server's own tree; when it is null no templates are
	        // added.
	        BG_TTree lNamesTree = (BG_TTree)lConfigServer.Get ("Resources/" + lServerTreeName + "/TemplateNames");
	        
	        if (lNamesTree!=null) {
	            String[] lChildren = lNamesTree.GetChildrenList ();
	            for (int i=0;i<lChildren.length;i++) {
	                // 47: data type id of the child entry holding the template resource path
	                String lUrlStr = (String)lNamesTree.GetDataOfChild (lChildren[i], 47);
	                // Each child holds a resource path that is looked up under /Resources and
	                // added to iTName.
	                iTName.Define ((BG_TTree)lConfigServer.Get ("/Resources/" + lUrlStr));
	            }
	        }
			System.out.println("FastVariantsChecker_TOptionsModel - nr of added templates=" + iTName.GetAllKeys().length);
			
		} catch (Exception e) {
            // A failure here is printed and ignored, so the model is still built, keeping any
            // templates defined before the failure.
            e.printStackTrace ();
        }
	}

	/*
	 * Returns the inputs of this task, falling back to the chain inputs
	 * when there are no direct inputs.
	 */
	BG_TFileInfo[] getFileInfos () {
		BG_TFileInfo[] lInputs = getInputs ();
		if (lInputs==null || lInputs.length==0) {
			lInputs = getChainInputs ();
		}
		return (lInputs);
	}
	
	public T_TName getTName () {
		return (iTName);
	}
	
	/**
	 * Called to perform additional checks before actually starting the task.
	 *
	 * Throw a translated message if there's a problem.
	 */
    public boolean OKToLaunch () throws Exception {
		Number ivar = (Number)getOptions ().get ("ignorevariant");
		String inkvar = (String)getOptions ().get ("inkvariant");
		// Launch is refused only when ignorevariant is 1 and no ink variant name was entered.
		if (ivar.intValue ()==1 && inkvar.length ()==0) {
			System.out.println ("variant ink not specified!");
			throw new Exception (Loc.translate ("fastvariantschecker.launch.error.NoInkVariant"));
		}
		return super.OKToLaunch ();
    }

/**
 * Creates one ticket per input file, each a copy of the given ticket
 * with that file as its only input.
 *
 * @param pInputs  	List of file Info's for all input pdf files
 * @param pTicket  	The ticket to copy
 * @param pOptionsModel The options model
 *
 * @return list of tickets, or null when there are no inputs
 */
	public AT_TTicket[] TicketsToLaunch (BG_TFileInfo[] pInputs, AT_TTicket pTicket, TGFS_ITaskLaunchOptionsModel pOptionsModel) {
		if (pInputs==null) {
			System.out.println("FastVariantsChecker_TOptionsModel::TicketsToLaunch - Inputs = NULL");
			return null;
		}
		// pass the template output name on as a ticket parameter
		pTicket.Parameters().put("template_outputname", pTicket.TaskInfo().get("OutputName_TE"));
		// One ticket per input: three inputs give three tickets, and an empty array gives an empty
		// array, not null.
		AT_TTicket[] lTickets = new AT_TTicket[pInputs.length];
		// create one ticket for each input file !
		for (int i=0;i<pInputs.length;i++) {
			// create a copy ticket
			// to proceed with the input file (pInputs[i])
			// having filename :  pInputs[i].GetURL ()
			lTickets[i] = (AT_TTicket)UTL_TObjectCopier.Copy (pTicket);
			Vector lInputs = new Vector (1);
			lInputs.addElement (pInputs[i].GetURL ());
			lTickets[i].SetInputs (lInputs);
		}
		return lTickets;
	}

}
