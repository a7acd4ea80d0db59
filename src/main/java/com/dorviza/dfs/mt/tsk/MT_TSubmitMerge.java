package com.dorviza.dfs.mt.tsk;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * imgset.merge: the ticket's input files are the images.
 */
public class MT_TSubmitMerge extends MT_TBaseTask
{
	public MT_TSubmitMerge(AT_TTicket pTicket)
	{ super(pTicket); }

	protected Vector<BG_TURL> ImageFiles(AT_TTicket pTicket)
	{ return pTicket.Inputs(); }

	/**
	 * A ticket, copied from pTicket, that puts the separations (PL_TPlateSepWrapper) back into
	 * queue pMQ under their own ids.
	 */
	public List PrepareForRelaunch(AT_TTicket pTicket,String pMQ,List pPlateSeps) throws Exception
	{
		AT_TTicket t=new AT_TTicket(pTicket,true);
		Vector<BG_TURL> inputs=new Vector<BG_TURL>();
		Vector<String> ids=new Vector<String>();
		for(Object o:pPlateSeps)
		{
			PL_TPlateSepWrapper psW=(PL_TPlateSepWrapper)o;
			inputs.add(BG_TURL.LocalToBG_TURL(new File(psW.getFolderUrl().LocalName(),psW.getFileName()).getPath()));
			ids.add(psW.getId());
		}
		t.SetInputs(inputs);
		t.Parameters().put("MQ",pMQ);
		t.Parameters().put("Ids",ids);
		List r=new ArrayList(1);
		r.add(t);
		return r;
	}
}
