package com.dorviza.dfs.mt.tsk;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.dfs.mq.MQ_TPlugin;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The merge tasks of Frip2JDF (imgset.merge, imgset.merge.xml): put a ticket's images into its
 * merge queue, the ticket parameter "MQ" (else the queue of its "PlateType"). The ticket
 * parameters Ids (one per image), CustomerId, DueDate and GroupingKey1..5 go with the images.
 */
public abstract class MT_TBaseTask extends TW_TTask
{
	protected static final Logger sLogger=Logger.getLogger(MT_TBaseTask.class);
	private static final String[] sInfoParams={"CustomerId","DueDate","GroupingKey1","GroupingKey2","GroupingKey3","GroupingKey4","GroupingKey5"};

	protected MQ_TPlugin iMQPlugin;
	protected CMS_TProxy iCMSProxy;
	protected NTF_TProxy iNTFProxy;
	protected boolean iJobEnabled;

	/**
	 * An image refused by a merge task; its Type and Error travel as the data of the exception
	 * the caller receives (the config editor reads them: CFS_TMQTestStripsTable).
	 */
	public static class MT_TBaseTaskException extends BG_EException
	{
		public static final String sType="MT_TBaseTask.MT_TBaseTaskException";

		public MT_TBaseTaskException(String pError,String pMessage)
		{
			SetMessage(pMessage);
			Hashtable<String,String> data=new Hashtable<String,String>(2);
			data.put("Type",sType);
			data.put("Error",pError);
			SetData(data);
		}
	}

	public MT_TBaseTask(AT_TTicket pTicket)
	{ super(pTicket); }

	public void setMQPlugin(MQ_TPlugin pPlugin)
	{ iMQPlugin=pPlugin; }
	public void setCMSProxy(CMS_TProxy pProxy)
	{ iCMSProxy=pProxy; }
	public void setNTFProxy(NTF_TProxy pProxy)
	{ iNTFProxy=pProxy; }
	public void setJobEnabled(boolean pJobEnabled)
	{ iJobEnabled=pJobEnabled; }

	/**
	 * The image files of the ticket, in order.
	 */
	protected abstract Vector<BG_TURL> ImageFiles(AT_TTicket pTicket) throws Exception;

	public int Execute(AT_TTicket pTicket) throws Exception
	{
		Hashtable<String,Object> par=pTicket.Parameters();
		String mq=(String)par.get("MQ");
		if(mq==null) mq=iMQPlugin.findMQNameByPlateType((String)par.get("PlateType"));
		Vector ids=(Vector)par.get("Ids");
		Vector<BG_TURL> files=ImageFiles(pTicket);
		for(int i=0;i<files.size();++i)
		{
			BG_TURL file=files.get(i);
			if(!new File(file.LocalName()).isFile())
				throw new MT_TBaseTaskException("MissingFileError","No image file "+file.LocalName());
			Hashtable<String,Object> info=new Hashtable<String,Object>();
			for(String p:sInfoParams) if(par.get(p)!=null) info.put(p,par.get(p));
			if(ids!=null&&i<ids.size()) info.put("Id",ids.get(i));
			if(iJobEnabled&&pTicket.JID()!=null) info.put("JobId",pTicket.JID());
			BG_TUserInfo user=pTicket.UserName();
			if(user!=null&&user.GetUserId()!=null) info.put("Creator",user.GetUserId());
			Hashtable<String,Object> img=iMQPlugin.AddImage(mq,file,info);
			sLogger.info("Image "+img.get("Id")+" ("+file.FileName()+") put into merge queue "+mq);
		}
		return sStatus_OK;
	}
}
