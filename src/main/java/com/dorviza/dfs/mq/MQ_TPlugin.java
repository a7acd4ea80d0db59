/*
 * Manages merge queues: the queue definitions are re-read from the config tree on every request,
 * while the images waiting in each queue are rows of the MQImgs database table. Process dispatches
 * each request by its method name, and AddImage, RemoveImages and the requeue helpers change queue
 * contents from outside. Changes to queue contents or to who is using a queue go out as events
 * through the event sender. iUsers is shared by all request threads and records which client holds
 * each queue; pauseMerging only blocks new claims. Initialize must run before any request that
 * touches images, and the config proxy must be set before anything reads the setup.
 */
package com.dorviza.dfs.mq;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TMQWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlateSepWrapper;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.dfs.aeclient.MQ_TEvent;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Observer;
import java.util.UUID;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The merge queue plug-in of Frip2JDF. The queues are read from the config tree,
 * Resources/PilotPlus/MergeQueueSetup (the settings the config editor's merge-queue plug-in writes:
 * OutputFolder, CustomField1..5 with GroupOnCustomField1..5, GroupOnCustomer, Frames), one child
 * of its MergeQueues per queue (keys as PL_IIF.sMQsCols: PlateType, OutputTicket, Rotation, ...).
 * The images the merge tasks put in a queue are kept in the MQImgs table of Frip2JDF's database.
 * It answers the "mq-" requests of the merge queue service (PL_IIF.sMQSvc*) and sends its events
 * (Type PL_IIF.sMQEventType) through the event sender it is given.
 */
public class MQ_TPlugin implements BGM_IHandler, EB_IHandler
{
	/**
	 * Setup() fetches this path fresh on each call, and ReplicateMQ writes the whole tree back to
	 * the same path.
	 */
	public static final String sKeyMergeQueueSetup="Resources/PilotPlus/MergeQueueSetup";
	/**
	 * Child of the setup that holds one subtree per queue, named by the queue.
	 */
	private static final String sKeyQueues="MergeQueues";
	/**
	 * Subfolder of the output folder that holds the cutting specification .xml files.
	 */
	private static final String sCuttingSpecFolder="CuttingSpecifications";
	/**
	 * The order matters: Query maps result column i+1 to the i-th name here, and AddImage's 21
	 * values follow this same order to match its 21 placeholders.
	 */
	private static final String sImgCols="Id,JobId,Creator,OnHold,CustomerId,MQName,Folder,FileName,State,"+
			"GroupingKey1,GroupingKey2,GroupingKey3,GroupingKey4,GroupingKey5,SubmitDate,DueDate,SizeV,SizeH,Device,GroupId,RotId";
	private static final Logger sLogger=Logger.getLogger(MQ_TPlugin.class);

	/**
	 * Used only as the first part of merge result file names; for example "M" and queue "Q" give
	 * M_Q_<uuid>.xml.
	 */
	private String iMaster;
	/**
	 * When false, Process answers only "debug" and AddImage throws.
	 */
	private boolean iLicensed;
	private EB_IHandler iEventSender;
	private EB_IHandler iPlateHandlingListener;
	private CFS_TProxy iCFSProxy;
	private J_TProxy iJProxy;
	private TM_TProxy iTMProxy;
	private AT_TProxy iATProxy;
	private DEV_TProxy iDEVProxy;
	private DB_TDB iDB;
	/**
	 * Null when table verification failed; column-length requests and filtered queries use it.
	 */
	private DB_TTableSchema iImgsSch;
	/**
	 * Receives a changed output folder as the update argument, with a null observable.
	 */
	private Observer iWebServerObserver;
	private Object iJettyServer;
	/**
	 * Last known output folder, compared in HandleEvent so the observer hears only about real
	 * changes.
	 */
	private BG_TURL iOutputFolder;
	/**
	 * Volatile so a pause set from one thread is seen by request threads; it only makes startUsing
	 * refuse new claims.
	 */
	private volatile boolean iPaused;
	/** queue name -> the client using it (startUsing) */
	private final Hashtable<String,String> iUsers=new Hashtable<String,String>();

	/**
	 * Stores only the two values; the proxies and event sender arrive later through the setters.
	 */
	public MQ_TPlugin(String pMaster,boolean pLicensed)
	{
		iMaster=pMaster;
		iLicensed=pLicensed;
	}

	/**
	 * None of the setters validate their argument: Setup() throws once iCFSProxy is used while
	 * unset, whereas SendEvent simply skips when no sender is set.
	 */
	public void SetEventSender(EB_IHandler pEventSender)
	{ iEventSender=pEventSender; }
	public void SetCFSProxy(CFS_TProxy pCFSProxy)
	{ iCFSProxy=pCFSProxy; }
	public void SetJProxy(J_TProxy pJProxy)
	{ iJProxy=pJProxy; }
	public void SetTMProxy(TM_TProxy pTMProxy)
	{ iTMProxy=pTMProxy; }
	public void SetATProxy(AT_TProxy pATProxy)
	{ iATProxy=pATProxy; }
	public void SetDEVProxy(DEV_TProxy pDEVProxy)
	{ iDEVProxy=pDEVProxy; }
	public void setPlateHandlingListener(EB_IHandler pListener)
	{ iPlateHandlingListener=pListener; }
	public void SetWebServerObserver(Observer pObserver)
	{ iWebServerObserver=pObserver; }
	public void setJettyServer(Object pJettyServer)
	{ iJettyServer=pJettyServer; }

	/**
	 * The config editor's merge-queue plug-in announces a saved setup with this event.
	 */
	public ArrayList getEBFilters()
	{
		// A single filter on type and operation; HandleEvent checks the same pair again, so any
		// other event passed to it is ignored.
		ArrayList r=new ArrayList(1);
		Hashtable f=new Hashtable(2);
		f.put(PL_IIF.sTypeKey,PL_IIF.sMQEventType);
		f.put(PL_IIF.sOpKey,PL_IIF.sMQConfigChanged);
		r.add(f);
		return r;
	}

	/**
	 * Checks (creates) the MQImgs table of the database.
	 */
	public void Initialize(DB_TDB pDB)
	{
		// Kept for every later query and update, so this must be called before requests that read
		// or write images.
		iDB=pDB;
		// If verification fails the problem is only logged, and iImgsSch stays null.
		iImgsSch=iDB.VerifyTable(PL_IIF.sMQImgsTable);
		if(iImgsSch==null)
			sLogger.error("Problem verifying table "+PL_IIF.sMQImgsTable);
	}

	/**
	 * Reads the queues and the output folder once at start.
	 */
	public Runnable Start()
	{
		// The caller decides when to run this; any failure, such as a missing setup, is logged
		// instead of stopping startup, and OutputFolder(false) gives null rather than throwing
		// when no folder is set.
		return new Runnable() {
			public void run()
			{
				try
				{
					iOutputFolder=OutputFolder(false);
					sLogger.info("Merge queues: "+ListQueues().keySet()+", output folder "+iOutputFolder);
				}
				catch(Throwable t) { sLogger.error("Problem reading the merge queues",t); }
			}
		};
	}

	public void Stop()
	{
		// Drops all claims without sending the stopped events that releaseAll sends.
		iUsers.clear();
	}

	/**
	 * Existing claims stay in place; only later startUsing calls are refused while paused.
	 */
	public void pauseMerging(boolean pPause)
	{ iPaused=pPause; }

	/**
	 * A new output folder in the saved setup goes to the web server observer.
	 */
	public void HandleEvent(Hashtable pEv)
	{
		// Both the type and the operation must match the config-changed event; anything else
		// returns at once.
		if(!PL_IIF.sMQEventType.equals(pEv.get(PL_IIF.sTypeKey))||!PL_IIF.sMQConfigChanged.equals(pEv.get(PL_IIF.sOpKey)))
			return;
		try
		{
			// A folder removed from the setup (null) does not replace the old value, and the
			// observer is not told.
			BG_TURL folder=OutputFolder(false);
			if(folder!=null&&!folder.equals(iOutputFolder))
			{
				iOutputFolder=folder;
				if(iWebServerObserver!=null) iWebServerObserver.update(null,folder);
			}
		}
		catch(Throwable t) { sLogger.error("Problem handling "+pEv,t); }
	}

	//------------------------------------------------------------------------- requests

	public Object Process(BGM_TServer pServerSide,Hashtable pRPCVils) throws Exception
	{
		// Requests carry the method name and the positional parameters P1 and P2; submit also
		// reads P4.
		String met=(String)pRPCVils.get(PL_IIF.sMeth);
		Object p1=pRPCVils.get(PL_IIF.sP1),p2=pRPCVils.get(PL_IIF.sP2);
		// Answered before the licence check; "inuse" holds a copy of the current queue-to-client
		// claims.
		if("debug".equals(met))
		{
			Hashtable r=new Hashtable(2);
			r.put("inuse",new Hashtable(iUsers));
			return r;
		}
		if(!iLicensed)
			throw new Exception("Merge queues are not licensed (aeautomerging)");
		// Gives null when no queue has that name.
		if(PL_IIF.sMQFetchMQ.equals(met))
		{ return ListQueues().get((String)p1); }
		if(PL_IIF.sMQListMQs.equals(met))
		{
			Hashtable<String,MQ_TMQWrapper> queues=ListQueues();
			// Only Boolean.TRUE asks for the queue wrappers; any other value, null included, gives
			// just the names.
			return Boolean.TRUE.equals(p1)?new Vector<Object>(queues.values()):new Vector<Object>(queues.keySet());
		}
		if(PL_IIF.sMQListActiveQs.equals(met)||PL_IIF.sMQImgsOnHoldCntPerMQ.equals(met))
		{
			// images per queue; those on hold for the second
			Hashtable<String,Integer> r=new Hashtable<String,Integer>();
			// Each queue's images are counted, counting only OnHold==1 for the on-hold request; a
			// queue with 3 images, 1 on hold, gives 3 or 1, and queues whose count is 0 are left
			// out.
			for(String mq:ListQueues().keySet())
			{
				int n=0;
				for(Hashtable<String,Object> img:FetchImages(mq))
					if(PL_IIF.sMQListActiveQs.equals(met)||((Number)img.get("OnHold")).intValue()==1) ++n;
				if(n>0) r.put(mq,Integer.valueOf(n));
			}
			return r;
		}
		if(PL_IIF.sMQImgsColInfo.equals(met))
		{
			// the text column lengths of MQImgs, which the entry wrappers truncate to
			int[] lens=new int[PL_IIF.sMQImgsCols.length];
			// Fills one length per MQImgs column; negative lengths are skipped, so only columns
			// with a known length appear in the answer.
			iImgsSch.FillColumnLengths(lens,PL_IIF.sMQImgsCols);
			Hashtable<String,Integer> r=new Hashtable<String,Integer>();
			for(int i=0;i<lens.length;++i) if(lens[i]>=0) r.put(PL_IIF.sMQImgsCols[i],Integer.valueOf(lens[i]));
			return r;
		}
		if(PL_IIF.sMQsColInfo.equals(met)||PL_IIF.sMQSizesColInfo.equals(met))
		{ return new Hashtable<String,Integer>(); } // the queues are in the config tree, no sizes are kept: no limits
		// A null filter selects every row of MQImgs.
		if(PL_IIF.sMQQueryAll.equals(met))
		{ return QueryEntries((DB_TFilterSet)p1); }
		if(PL_IIF.sMQSvcList.equals(met))
		{
			// Per queue: its name, how many images it holds, and whether some client currently
			// claims it.
			Vector<Hashtable<String,Object>> r=new Vector<Hashtable<String,Object>>();
			for(MQ_TMQWrapper mq:ListQueues().values())
			{
				Hashtable<String,Object> h=new Hashtable<String,Object>();
				h.put("Name",mq.getName());
				h.put("Count",Integer.valueOf(FetchImages(mq.getName()).size()));
				h.put("Busy",Boolean.valueOf(iUsers.containsKey(mq.getName())));
				r.add(h);
			}
			return r;
		}
		if(PL_IIF.sMQSvcGet.equals(met))
		{
			MQ_TMQWrapper mq=ListQueues().get((String)p1);
			// Unlike the fetch request, an unknown name throws here instead of returning null.
			if(mq==null) throw new Exception("No merge queue "+p1);
			return AsHashtable(mq);
		}
		// Claims queue P1 for client P2; the lock makes the check and the put one step, so two
		// clients cannot both pass the check. It refuses when paused, when the queue is unknown,
		// or when another client holds it, while the same client claiming again succeeds and sends
		// the started event again.
		if(PL_IIF.sMQSvcStartUsing.equals(met))
		{
			synchronized(iUsers)
			{
				String user=iUsers.get((String)p1);
				if(iPaused||!ListQueues().containsKey((String)p1)||(user!=null&&!user.equals(p2)))
					return Boolean.FALSE;
				iUsers.put((String)p1,(String)p2);
			}
			// Sent outside the lock so event delivery does not hold up other claims.
			SendEvent(PL_IIF.sMQMergingStarted,(String)p1,null);
			return Boolean.TRUE;
		}
		if(PL_IIF.sMQSvcStopUsing.equals(met))
		{
			// The two-argument remove drops the claim only if client P2 holds it, and only then is
			// the stopped event sent; TRUE is returned either way.
			if(iUsers.remove((String)p1,p2)) SendEvent(PL_IIF.sMQMergingStopped,(String)p1,null);
			return Boolean.TRUE;
		}
		if(PL_IIF.sMQSvcReleaseAll.equals(met))
		{
			// Iterates over a copy of the keys while removing; a non-null remove result means a
			// single stopped event per queue even if another thread removed the claim at the same
			// moment.
			for(String mq:new ArrayList<String>(iUsers.keySet()))
				if(iUsers.remove(mq)!=null) SendEvent(PL_IIF.sMQMergingStopped,mq,null);
			return Boolean.TRUE;
		}
		if(PL_IIF.sMQSvcImages.equals(met))
		{
			Vector<Hashtable<String,Object>> r=new Vector<Hashtable<String,Object>>();
			// With no group in P2 every image of queue P1 is returned; otherwise
			// MQ_TEvent.imageBelongsToGroup decides for each image.
			for(Hashtable<String,Object> img:FetchImages((String)p1))
				if(p2==null||MQ_TEvent.imageBelongsToGroup(img,(Hashtable<String,Object>)p2)) r.add(img);
			return r;
		}
		if(PL_IIF.sMQSvcImageInfo.equals(met))
		{
			Hashtable<String,Hashtable<String,Object>> r=new Hashtable<String,Hashtable<String,Object>>();
			// Keyed by image id; ids with no row are simply absent.
			for(Hashtable<String,Object> img:FetchImagesById((Vector<String>)p1)) r.put((String)img.get("Id"),img);
			return r;
		}
		if(PL_IIF.sMQSvcPreviews.equals(met))
		{ return Previews((Vector<String>)p1); }
		if(PL_IIF.sMQSvcGroupingKeys.equals(met))
		{ return GroupingKeys(); }
		if(PL_IIF.sMQSvcGroupingKeyValues.equals(met))
		{
			Hashtable<String,Vector<Object>> r=new Hashtable<String,Vector<Object>>();
			Vector<Hashtable<String,Object>> imgs=FetchImages((String)p1);
			// For each grouping key, the distinct non-null values in submit order; values
			// "A","B","A" give [A,B], and "" shows up because AddImage stores missing grouping
			// values as "".
			for(Hashtable<String,Object> key:GroupingKeys())
			{
				Vector<Object> values=new Vector<Object>();
				for(Hashtable<String,Object> img:imgs)
				{
					Object v=img.get(key.get("Name"));
					if(v!=null&&!values.contains(v)) values.add(v);
				}
				r.put((String)key.get("Name"),values);
			}
			return r;
		}
		if(PL_IIF.sMQSvcImageSets.equals(met))
		{ return ImageSets(); }
		if(PL_IIF.sMQSvcTargets.equals(met))
		{
			Vector<Hashtable<String,Object>> r=new Vector<Hashtable<String,Object>>();
			// A frame with no or empty MQName applies to every queue; a missing Device or Drum is
			// sent as "".
			Vector frames=(Vector)Setup().GetDataOfChild("Frames");
			if(frames!=null) for(Object o:frames)
			{
				Hashtable frame=(Hashtable)o;
				Object mq=frame.get("MQName");
				if(mq==null||"".equals(mq)||mq.equals(p1))
				{
					Hashtable<String,Object> t=new Hashtable<String,Object>();
					t.put("Device",frame.get("Device")!=null?frame.get("Device"):"");
					t.put("Drum",frame.get("Drum")!=null?frame.get("Drum"):"");
					r.add(t);
				}
			}
			return r;
		}
		if(PL_IIF.sMQSvcMergingConfig.equals(met))
		{
			Hashtable<String,Object> r=new Hashtable<String,Object>();
			BG_TTree setup=Setup();
			// Only leaf children with data are returned, so the MergeQueues subtree is not part of
			// the answer.
			for(String name:setup.GetChildrenList())
				if(setup.GetChild(name).IsLeaf()&&setup.GetDataOfChild(name)!=null) r.put(name,setup.GetDataOfChild(name));
			return r;
		}
		if(PL_IIF.sMQSvcCutSpecList.equals(met))
		{
			Vector<String> r=new Vector<String>();
			// A missing folder makes list() return null and gives an empty answer; "a.xml" is
			// listed as "a", and names are sorted.
			String[] names=CuttingSpecFolder().list();
			if(names!=null) for(String n:names) if(n.endsWith(".xml")) r.add(n.substring(0,n.length()-4));
			java.util.Collections.sort(r);
			return r;
		}
		if(PL_IIF.sMQSvcCutSpecGet.equals(met))
		{
			// Null when no such file; otherwise its lines are read as UTF-8.
			File f=CuttingSpecFile((String)p1);
			return f.isFile()?new Vector<String>(Files.readAllLines(f.toPath(),StandardCharsets.UTF_8)):null;
		}
		if(PL_IIF.sMQSvcCutSpecSave.equals(met))
		{
			File f=CuttingSpecFile((String)p1);
			// Creates the cutting specification folder on the first save.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(),(Vector<String>)p2,StandardCharsets.UTF_8);
			return Boolean.TRUE;
		}
		if(PL_IIF.sMQSvcCutSpecDelete.equals(met))
		{ return Boolean.valueOf(CuttingSpecFile((String)p1).delete()); }
		if(PL_IIF.sMQSvcSubmit.equals(met))
		{ return SubmitMergeResult((String)p1,(String)p2,(String)pRPCVils.get(PL_IIF.sP4)); }
		if(PL_IIF.sMQSvcVersion.equals(met))
		{
			Hashtable<String,Object> r=new Hashtable<String,Object>();
			r.put("Version",BG_TBuildInfo.GetMajorVersion());
			r.put("BuildNumber",BG_TBuildInfo.GetBuildNumber());
			return r;
		}
		// Unknown method names give null rather than an error.
		return null;
	}

	//------------------------------------------------------------------------- queues

	private BG_TTree Setup() throws Exception
	{
		// No caching: each call reads the current setup, so an edited queue is seen by the next
		// request.
		BG_TTree setup=(BG_TTree)iCFSProxy.Get(sKeyMergeQueueSetup);
		if(setup==null) throw new Exception("No "+sKeyMergeQueueSetup+" in the config");
		return setup;
	}

	/**
	 * The queues of MergeQueueSetup/MergeQueues, by name.
	 */
	Hashtable<String,MQ_TMQWrapper> ListQueues() throws Exception
	{
		// Keys missing from a queue's subtree leave the matching wrapper field null; the result
		// has no defined order.
		Hashtable<String,MQ_TMQWrapper> r=new Hashtable<String,MQ_TMQWrapper>();
		BG_TTree queues=Setup().GetChild(sKeyQueues);
		if(queues!=null) for(String name:queues.GetChildrenList())
		{
			BG_TTree q=queues.GetChild(name);
			MQ_TMQWrapper mq=new MQ_TMQWrapper();
			mq.setName(name);
			mq.setPlateType((String)q.GetDataOfChild(PL_IIF.sMQsCols[PL_IIF.sMQsColPlateType]));
			mq.setOutputTicket((String)q.GetDataOfChild(MQ_TMQWrapper.sOutputTicket));
			mq.setRotation((String)q.GetDataOfChild(MQ_TMQWrapper.sRotation));
			mq.setAutoplaceMode((String)q.GetDataOfChild(MQ_TMQWrapper.sAutoplaceMode));
			r.put(name,mq);
		}
		return r;
	}

	/**
	 * Null values are left out because a Hashtable refuses them; AutoplaceMode is not copied.
	 */
	private static Hashtable<String,Object> AsHashtable(MQ_TMQWrapper pMQ)
	{
		Hashtable<String,Object> h=new Hashtable<String,Object>();
		h.put("Name",pMQ.getName());
		if(pMQ.getPlateType()!=null) h.put(PL_IIF.sMQsCols[PL_IIF.sMQsColPlateType],pMQ.getPlateType());
		if(pMQ.getOutputTicket()!=null) h.put(MQ_TMQWrapper.sOutputTicket,pMQ.getOutputTicket());
		if(pMQ.getRotation()!=null) h.put(MQ_TMQWrapper.sRotation,pMQ.getRotation());
		return h;
	}

	public String findMQNameByPlateType(String pPlateType) throws Exception
	{
		// Returns the first match in the Hashtable's iteration order, so with several queues of
		// one plate type which one wins is unspecified; a null type gives null.
		for(MQ_TMQWrapper mq:ListQueues().values())
			if(pPlateType!=null&&pPlateType.equals(mq.getPlateType())) return mq.getName();
		return null;
	}

	/**
	 * Adds to the config tree, for each plate type, a copy of queue pMQ named
	 * &lt;pMQ&gt;_&lt;plate type&gt; with that plate type; returns how many were added.
	 */
	public int ReplicateMQ(String pMQ,List pTypes) throws Exception
	{
		// Queue "Q" with types [A,B] adds Q_A and Q_B; names that already exist are skipped and
		// not counted.
		int r=0;
		BG_TTree setup=Setup();
		BG_TTree queues=setup.GetChild(sKeyQueues);
		BG_TTree source=queues!=null?queues.GetChild(pMQ):null;
		if(source==null) throw new Exception("No merge queue "+pMQ);
		for(Object type:pTypes)
		{
			String name=pMQ+"_"+type;
			if(queues.GetChild(name)!=null) continue;
			BG_TTree copy=new BG_TTree();
			// Copies the data of each direct child of the source, then adds the plate type entry
			// with the new type.
			for(String key:source.GetChildrenList()) copy.Add(key,new BG_TTree(source.GetDataOfChild(key)));
			copy.Add(PL_IIF.sMQsCols[PL_IIF.sMQsColPlateType],new BG_TTree(type));
			queues.Add(name,copy);
			++r;
		}
		// The tree is written back only when at least one copy was added.
		if(r>0) iCFSProxy.SetAt(sKeyMergeQueueSetup,setup);
		return r;
	}

	/**
	 * Grouping keys: GroupingKey&lt;i&gt; for each CustomField&lt;i&gt; grouped on, and CustomerId when
	 * GroupOnCustomer is set.
	 */
	private Vector<Hashtable<String,Object>> GroupingKeys() throws Exception
	{
		// Scans CustomField1 to CustomField5 in order; CustomField2 "Paper" with
		// GroupOnCustomField2 set gives {Name GroupingKey2, Label Paper}. Boolean.TRUE.equals
		// means a missing flag or a text "true" does not count.
		Vector<Hashtable<String,Object>> r=new Vector<Hashtable<String,Object>>();
		BG_TTree setup=Setup();
		for(int i=1;i<=5;++i)
		{
			Object label=setup.GetDataOfChild("CustomField"+i);
			if(label!=null&&Boolean.TRUE.equals(setup.GetDataOfChild("GroupOnCustomField"+i)))
			{
				Hashtable<String,Object> k=new Hashtable<String,Object>();
				k.put("Name","GroupingKey"+i);
				k.put("Label",label);
				r.add(k);
			}
		}
		if(Boolean.TRUE.equals(setup.GetDataOfChild("GroupOnCustomer")))
		{
			Hashtable<String,Object> k=new Hashtable<String,Object>();
			k.put("Name","CustomerId");
			k.put("Label","CustomerId");
			r.add(k);
		}
		return r;
	}

	/**
	 * Images grouped by queue and grouping key values, with their count, surface (width times
	 * height / 1000000), earliest due date, customers and file names.
	 */
	private Vector<Hashtable<String,Object>> ImageSets() throws Exception
	{
		// Each image is matched against the sets built so far by queue and by the text of every
		// grouping value, so a missing value compares as "null"; the search is linear in the
		// number of sets.
		Vector<Hashtable<String,Object>> keys=GroupingKeys();
		Vector<Hashtable<String,Object>> r=new Vector<Hashtable<String,Object>>();
		for(String mq:ListQueues().keySet())
			for(Hashtable<String,Object> img:FetchImages(mq))
			{
				Hashtable<String,Object> set=null;
				for(Hashtable<String,Object> s:r)
				{
					boolean same=mq.equals(s.get("MQ"));
					for(Hashtable<String,Object> k:keys)
						same=same&&String.valueOf(img.get(k.get("Name"))).equals(String.valueOf(s.get(k.get("Name"))));
					if(same) { set=s; break; }
				}
				if(set==null)
				{
					set=new Hashtable<String,Object>();
					set.put("MQ",mq);
					for(Hashtable<String,Object> k:keys)
						if(img.get(k.get("Name"))!=null) set.put((String)k.get("Name"),img.get(k.get("Name")));
					set.put("C-Count",Integer.valueOf(0));
					set.put("C-Surface",Double.valueOf(0));
					set.put("C-Customers",new Vector<String>());
					set.put("C-FileNames",new Vector<String>());
					r.add(set);
				}
				set.put("C-Count",Integer.valueOf(((Integer)set.get("C-Count")).intValue()+1));
				// Width and Height come from SizeH and SizeV as mapped by Query; an image of 2000
				// by 1500 adds 3.0.
				set.put("C-Surface",Double.valueOf(((Double)set.get("C-Surface")).doubleValue()
						+((Number)img.get("Width")).doubleValue()*((Number)img.get("Height")).doubleValue()/1000000.0));
				// C-Due holds the earliest due date and is absent while no image in the set has
				// one.
				Date due=(Date)img.get("DueDate"),setDue=(Date)set.get("C-Due");
				if(due!=null&&(setDue==null||due.before(setDue))) set.put("C-Due",due);
				Object customer=img.get("CustomerId");
				// Customers are kept distinct; file names are added for every image, duplicates
				// included.
				if(customer!=null&&!((Vector)set.get("C-Customers")).contains(customer)) ((Vector)set.get("C-Customers")).add(customer);
				((Vector)set.get("C-FileNames")).add(img.get("FileName"));
			}
		return r;
	}

	//------------------------------------------------------------------------- images

	/**
	 * Puts an image file into queue pMQ: its size is read from the file where Java can read it
	 * (0 otherwise), its grouping keys and job data come from pInfo (keys as PL_IIF.sMQImgsCols).
	 * Sends the MQEntryCreated event and returns the image.
	 */
	public Hashtable<String,Object> AddImage(String pMQ,BG_TURL pFile,Hashtable<String,Object> pInfo) throws Exception
	{
		if(!iLicensed)
			throw new Exception("Merge queues are not licensed (aeautomerging)");
		if(!ListQueues().containsKey(pMQ))
			throw new Exception("No merge queue "+pMQ);
		// The image file is the local form of the given URL; Folder and FileName are stored from
		// it.
		File file=new File(pFile.LocalName());
		double w=0,h=0;
		try
		{
			// ImageIO.read returns null for formats it cannot decode, leaving the size 0; read
			// errors are logged at info and the image is still queued.
			BufferedImage img=ImageIO.read(file);
			if(img!=null) { w=img.getWidth(); h=img.getHeight(); }
		}
		catch(Throwable t) { sLogger.info("No size read from "+file+": "+t); }
		// A caller-given Id is reused, as ReturnSepsIntoMerger and CloneImgData do; otherwise a
		// random UUID is used.
		String id=pInfo.get("Id")!=null?(String)pInfo.get("Id"):UUID.randomUUID().toString();
		// grouping values not given are empty, so that every image has one for each grouping key
		Object[] vals={id,pInfo.get("JobId"),pInfo.get("Creator"),Short.valueOf((short)0),Or(pInfo.get("CustomerId")),pMQ,
				file.getParent(),file.getName(),PL_IIF.sStateMQ,Or(pInfo.get("GroupingKey1")),Or(pInfo.get("GroupingKey2")),
				Or(pInfo.get("GroupingKey3")),Or(pInfo.get("GroupingKey4")),Or(pInfo.get("GroupingKey5")),new Date(),pInfo.get("DueDate"),
				Double.valueOf(h),Double.valueOf(w),pInfo.get("Device"),pInfo.get("GroupId"),pInfo.get("RotId")};
		// New entries start with OnHold 0, state sStateMQ and the current time as SubmitDate;
		// SizeV gets the height and SizeH the width.
		Update("insert into "+PL_IIF.sMQImgsTable+" ("+sImgCols+") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",vals);
		// Re-read so that the event and the return value carry the stored row, with Width/Height
		// added and dates as Date.
		Hashtable<String,Object> img=FetchImagesById(new Vector<String>(java.util.Collections.singletonList(id))).get(0);
		Vector<Hashtable<String,Object>> imgs=new Vector<Hashtable<String,Object>>();
		imgs.add(img);
		SendEvent(PL_IIF.sMQEntryCreated,pMQ,imgs);
		return img;
	}

	/**
	 * Null becomes "", any other value is kept.
	 */
	private static Object Or(Object pValue)
	{ return pValue!=null?pValue:""; }

	/**
	 * Removes the images with the given ids and sends the MQEntryDeleted event per queue.
	 */
	int RemoveImages(List<String> pIds) throws Exception
	{
		// Ids with no row are skipped, and the count returned is of rows found; one deleted event
		// is sent per removed image, carrying that image.
		Vector<Hashtable<String,Object>> imgs=FetchImagesById(new Vector<String>(pIds));
		for(Hashtable<String,Object> img:imgs)
		{
			Update("delete from "+PL_IIF.sMQImgsTable+" where Id=?",new Object[]{img.get("Id")});
			Vector<Hashtable<String,Object>> one=new Vector<Hashtable<String,Object>>();
			one.add(img);
			SendEvent(PL_IIF.sMQEntryDeleted,(String)img.get("MQName"),one);
		}
		return imgs.size();
	}

	/**
	 * Puts the separations back into queue pMQ; those whose rotation id is in pSeps4Rot keep
	 * their rotation.
	 */
	public void ReturnSepsIntoMerger(String pMQ,List pPlateSeps,List pSeps4Rot) throws Exception
	{
		// Each separation's entry is removed and re-added under the same id. RotId is kept only
		// when listed in pSeps4Rot, and since the info holds no grouping keys or due date, the new
		// entry gets empty grouping values.
		for(Object o:pPlateSeps)
		{
			PL_TPlateSepWrapper psW=(PL_TPlateSepWrapper)o;
			Hashtable<String,Object> info=new Hashtable<String,Object>();
			info.put("Id",psW.getId());
			if(psW.getJobId()!=null) info.put("JobId",psW.getJobId());
			if(psW.getCustomerId()!=null) info.put("CustomerId",psW.getCustomerId());
			if(psW.getGroupId()!=null) info.put("GroupId",psW.getGroupId());
			if(psW.getRotId()!=null&&pSeps4Rot!=null&&pSeps4Rot.contains(psW.getRotId())) info.put("RotId",psW.getRotId());
			RemoveImages(java.util.Collections.singletonList(psW.getId()));
			AddImage(pMQ,SepFile(psW),info);
		}
	}

	/**
	 * The separation's file is its folder's local path joined with its file name.
	 */
	static BG_TURL SepFile(PL_TPlateSepWrapper pPsW) throws Exception
	{ return BG_TURL.LocalToBG_TURL(new File(pPsW.getFolderUrl().LocalName(),pPsW.getFileName()).getPath()); }

	/**
	 * The separations cloned for a resubmit (old id -> new separation) get a copy of the queue
	 * entry of the old id.
	 */
	public void CloneImgData(Hashtable pPlateSeps) throws Exception
	{
		// Keys are old ids and values the new separations; other values and old ids with no entry
		// are skipped. The new entry copies the old row's columns, but AddImage sets OnHold to 0
		// and SubmitDate to now.
		for(Object key:pPlateSeps.keySet())
		{
			Object o=pPlateSeps.get(key);
			if(!(o instanceof PL_TPlateSepWrapper)) continue;
			Vector<Hashtable<String,Object>> old=FetchImagesById(new Vector<String>(java.util.Collections.singletonList(String.valueOf(key))));
			if(old.isEmpty()) continue;
			Hashtable<String,Object> info=new Hashtable<String,Object>(old.get(0));
			info.put("Id",((PL_TPlateSepWrapper)o).getId());
			AddImage((String)info.get("MQName"),BG_TURL.LocalToBG_TURL(new File((String)info.get("Folder"),(String)info.get("FileName")).getPath()),info);
		}
	}

	/**
	 * Sets the device of the images of the given separation groups; returns how many changed.
	 */
	public int AdaptTargetDeviceAfterRequeued(String pDevice,List pGroupIds) throws Exception
	{
		// One update per group id; the result is the sum of rows changed.
		int r=0;
		for(Object g:pGroupIds)
			r+=Update("update "+PL_IIF.sMQImgsTable+" set Device=? where GroupId=?",new Object[]{pDevice,g});
		return r;
	}

	//------------------------------------------------------------------------- merge results

	/**
	 * The merge result for another device: its root names the device, and the frame configured
	 * for it (Frames of the setup) is written as its margins.
	 */
	public Document AdaptForRequeueMP2Dev(Document pDoc,String pDevice,BG_TURL pOutDir,Vector pFrames)
	{
		// Changes pDoc in place and returns it; only the first frame whose Device matches is used,
		// and only margins present in it are written.
		Element root=pDoc.getDocumentElement();
		root.setAttribute("Device",pDevice);
		if(pFrames!=null) for(Object o:pFrames)
		{
			Hashtable frame=(Hashtable)o;
			if(pDevice.equals(frame.get("Device")))
			{
				for(String m:new String[]{"TopMargin","BottomMargin","LeftMargin","RightMargin"})
					if(frame.get(m)!=null) root.setAttribute(m,String.valueOf(frame.get(m)));
				break;
			}
		}
		return pDoc;
	}

	/**
	 * Names the cloned separations (old id -> new separation) in the merge result.
	 */
	public void AdaptForDuplPlSeps(Document pDoc,Hashtable pPlateSeps)
	{
		// Each entry id is looked up as an old id and replaced by the new separation's id; ids
		// with no mapped separation stay as they are.
		NodeList ids=pDoc.getElementsByTagName("MergeQueueEntryID");
		for(int i=0;i<ids.getLength();++i)
		{
			Object psW=pPlateSeps.get(ids.item(i).getTextContent());
			if(psW instanceof PL_TPlateSepWrapper) ids.item(i).setTextContent(((PL_TPlateSepWrapper)psW).getId());
		}
	}

	/**
	 * Writes the merge result to pOutDir/pFileName and makes it the input of the queue's output
	 * ticket, with the queue, plate type, device and grouping constraints as its parameters.
	 */
	public void PrepareMQOutputTicketForLaunch(AT_TTicket pTicket,Document pDoc,BG_TURL pOutDir,String pFileName,String pJDFJobId,
			Hashtable pConstraints,String pMQ,String pPlateType,String pDevice,Hashtable pParams) throws Exception
	{
		// The result is written first so that its file can become the ticket's single input.
		File out=new File(pOutDir.LocalName(),pFileName);
		out.getParentFile().mkdirs();
		// An identity transform with default settings serialises the document to the file.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(pDoc),new StreamResult(out));
		Vector<BG_TURL> inputs=new Vector<BG_TURL>();
		inputs.add(BG_TURL.LocalToBG_TURL(out.getPath()));
		pTicket.SetInputs(inputs);
		Hashtable<String,Object> par=pTicket.Parameters();
		par.put("MQ",pMQ);
		if(pPlateType!=null) par.put("PlateType",pPlateType);
		if(pDevice!=null) par.put("Device",pDevice);
		if(pJDFJobId!=null) par.put("JDFJobId",pJDFJobId);
		if(pConstraints!=null) par.put("Constraints",pConstraints);
		// Put last, so these override same-named parameters set above.
		if(pParams!=null) par.putAll(pParams);
	}

	/**
	 * A merge result from the service: written into the output folder, its images leave the
	 * queue, and the queue's output ticket (swft/&lt;OutputTicket&gt;) is launched on it when the
	 * queue names one. Returns the result's file.
	 */
	private String SubmitMergeResult(String pMQ,String pXML,String pUser) throws Exception
	{
		// Order of steps: parse, collect the entry ids, write the result and prepare the ticket,
		// then remove the images and launch. A failure while writing or loading the ticket
		// therefore leaves the images in the queue.
		MQ_TMQWrapper mq=ListQueues().get(pMQ);
		if(mq==null) throw new Exception("No merge queue "+pMQ);
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
		// These turn off external entities, external DTD loading and XInclude, so parsing reads
		// only the given text.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
		dbf.setXIncludeAware(false);
		Document doc=dbf.newDocumentBuilder().parse(new InputSource(new StringReader(pXML)));
		Vector<String> ids=new Vector<String>();
		NodeList nodes=doc.getElementsByTagName("MergeQueueEntryID");
		for(int i=0;i<nodes.getLength();++i) ids.add(nodes.item(i).getTextContent());
		BG_TURL outDir=OutputFolder(true);
		// A random UUID keeps results of the same queue apart, for example M_Q_<uuid>.xml.
		String fileName=iMaster+"_"+pMQ+"_"+UUID.randomUUID()+".xml";
		AT_TTicket ticket=new AT_TTicket();
		// Without an output ticket or ticket proxy a blank ticket is used; it is only prepared,
		// never launched.
		if(mq.getOutputTicket()!=null&&iATProxy!=null) ticket=iATProxy.Load("swft/"+mq.getOutputTicket());
		// The device is the root's Device attribute; DOM gives "" when it is absent.
		PrepareMQOutputTicketForLaunch(ticket,doc,outDir,fileName,null,null,pMQ,mq.getPlateType(),doc.getDocumentElement().getAttribute("Device"),null);
		RemoveImages(ids);
		if(mq.getOutputTicket()!=null&&iTMProxy!=null)
		{
			// A task is created only when the queue names an output ticket and a task manager
			// proxy is set.
			ticket.SetPriority(50);
			sLogger.info("Merge result of "+pMQ+" by "+pUser+": task "+iTMProxy.CreateTask(ticket));
		}
		return new File(outDir.LocalName(),fileName).getPath();
	}

	//------------------------------------------------------------------------- folders

	private BG_TURL OutputFolder(boolean pNeeded) throws Exception
	{
		// With pNeeded a missing folder throws; otherwise null is returned.
		BG_TURL r=(BG_TURL)Setup().GetDataOfChild("OutputFolder");
		if(r==null&&pNeeded) throw new Exception("No OutputFolder in "+sKeyMergeQueueSetup);
		return r;
	}

	private File CuttingSpecFolder() throws Exception
	{ return new File(OutputFolder(true).LocalName(),sCuttingSpecFolder); }

	private File CuttingSpecFile(String pName) throws Exception
	{
		// getName keeps only the last path part and ".xml" is added when missing, so "specs/a"
		// becomes a.xml in the cutting specification folder.
		String name=new File(pName).getName();
		return new File(CuttingSpecFolder(),name.endsWith(".xml")?name:name+".xml");
	}

	/**
	 * PNG previews, at most 256 pixels wide or high, of the images Java can read.
	 */
	private Hashtable<String,byte[]> Previews(Vector<String> pIds) throws Exception
	{
		Hashtable<String,byte[]> r=new Hashtable<String,byte[]>();
		for(Hashtable<String,Object> img:FetchImagesById(pIds))
		{
			// Images ImageIO cannot decode give null and get no preview.
			BufferedImage bi=ImageIO.read(new File((String)img.get("Folder"),(String)img.get("FileName")));
			if(bi==null) continue;
			// The scale never exceeds 1, so small images are not enlarged; 1024x512 gives f 0.25
			// and 256x128, with each side at least 1 pixel.
			double f=Math.min(1.0,256.0/Math.max(bi.getWidth(),bi.getHeight()));
			int w=Math.max(1,(int)(bi.getWidth()*f)),h=Math.max(1,(int)(bi.getHeight()*f));
			// TYPE_INT_RGB has no alpha, so transparency is not kept in the preview.
			BufferedImage small=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
			small.getGraphics().drawImage(bi.getScaledInstance(w,h,Image.SCALE_SMOOTH),0,0,null);
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			ImageIO.write(small,"png",bytes);
			r.put((String)img.get("Id"),bytes.toByteArray());
		}
		return r;
	}

	//------------------------------------------------------------------------- database

	/**
	 * The queue entries matching the filter (on the columns of MQImgs), all columns kept.
	 */
	private Vector<MQ_TQEntryWrapper> QueryEntries(DB_TFilterSet pFilter) throws Exception
	{
		Vector<MQ_TQEntryWrapper> r=new Vector<MQ_TQEntryWrapper>();
		// The borrowed connection is returned in the finally block, also when the query fails.
		Connection con=iDB.BorrowConnection();
		// The filter becomes the WHERE clause, and its values are then bound using the MQImgs
		// schema.
		try(PreparedStatement st=con.prepareStatement("select "+sImgCols+" from "+PL_IIF.sMQImgsTable+" "
				+(pFilter!=null?iDB.AsWhereClauseString(pFilter):"")))
		{
			if(pFilter!=null) DB_TDB.ResolveWhereClause(st,pFilter,iImgsSch);
			try(ResultSet rs=st.executeQuery())
			{
				while(rs.next())
				{
					MQ_TQEntryWrapper e=new MQ_TQEntryWrapper();
					e.setId(rs.getString("Id"));
					e.setJobId(rs.getString("JobId"));
					e.setCreator(rs.getString("Creator"));
					// Only OnHold 1 counts as on hold.
					e.setOnHold(rs.getShort("OnHold")==1);
					e.setCustomerId(rs.getString("CustomerId"));
					e.setMQName(rs.getString("MQName"));
					e.setFolder(BG_TURL.LocalToBG_TURL(rs.getString("Folder")));
					e.setFile(rs.getString("FileName"));
					e.setState(rs.getString("State"));
					e.setGroupingKey1(rs.getString("GroupingKey1"));
					e.setGroupingKey2(rs.getString("GroupingKey2"));
					e.setGroupingKey3(rs.getString("GroupingKey3"));
					e.setGroupingKey4(rs.getString("GroupingKey4"));
					e.setGroupingKey5(rs.getString("GroupingKey5"));
					e.setSubmitDate(rs.getTimestamp("SubmitDate"));
					// The due date is set only when the row has one.
					if(rs.getTimestamp("DueDate")!=null) e.setDueDate(rs.getTimestamp("DueDate"));
					e.setSizeV(rs.getDouble("SizeV"));
					e.setSizeH(rs.getDouble("SizeH"));
					e.setDevice(rs.getString("Device"));
					e.setGroupId(rs.getString("GroupId"));
					e.setRotId(rs.getString("RotId"));
					r.add(e);
				}
			}
		}
		finally { iDB.ReturnConnection(con); }
		return r;
	}

	/**
	 * Oldest first, by SubmitDate.
	 */
	private Vector<Hashtable<String,Object>> FetchImages(String pMQ) throws Exception
	{ return Query("select "+sImgCols+" from "+PL_IIF.sMQImgsTable+" where MQName=? order by SubmitDate",new Object[]{pMQ}); }

	private Vector<Hashtable<String,Object>> FetchImagesById(Vector<String> pIds) throws Exception
	{
		Vector<Hashtable<String,Object>> r=new Vector<Hashtable<String,Object>>();
		// One query per id; results follow the id order, and a repeated id gives its row again.
		for(String id:pIds)
			r.addAll(Query("select "+sImgCols+" from "+PL_IIF.sMQImgsTable+" where Id=?",new Object[]{id}));
		return r;
	}

	/**
	 * Rows as images: the columns by name (null ones left out), FileName the file's path, and
	 * Width/Height its size.
	 */
	private Vector<Hashtable<String,Object>> Query(String pSQL,Object[] pVals) throws Exception
	{
		Vector<Hashtable<String,Object>> r=new Vector<Hashtable<String,Object>>();
		Connection con=iDB.BorrowConnection();
		try(PreparedStatement st=con.prepareStatement(pSQL))
		{
			Bind(st,pVals);
			try(ResultSet rs=st.executeQuery())
			{
				// Columns are read by position, which matches sImgCols because every statement
				// passed here selects sImgCols; null values are left out since a Hashtable refuses
				// them.
				String[] cols=sImgCols.split(",");
				while(rs.next())
				{
					Hashtable<String,Object> img=new Hashtable<String,Object>();
					for(int i=0;i<cols.length;++i)
					{
						Object v=rs.getObject(i+1);
						if(v instanceof Timestamp) v=new Date(((Timestamp)v).getTime());
						if(v!=null) img.put(cols[i],v);
					}
					img.put("Width",img.get("SizeH"));
					img.put("Height",img.get("SizeV"));
					r.add(img);
				}
			}
		}
		finally { iDB.ReturnConnection(con); }
		return r;
	}

	private int Update(String pSQL,Object[] pVals) throws Exception
	{
		// Returns the number of rows the statement changed.
		Connection con=iDB.BorrowConnection();
		try(PreparedStatement st=con.prepareStatement(pSQL))
		{
			Bind(st,pVals);
			return st.executeUpdate();
		}
		finally { iDB.ReturnConnection(con); }
	}

	private static void Bind(PreparedStatement pSt,Object[] pVals) throws Exception
	{
		for(int i=0;i<pVals.length;++i)
		{
			Object v=pVals[i];
			// Dates are bound as Timestamps; nulls get setNull with the SQL type taken from the
			// parameter metadata.
			if(v instanceof Date) v=new Timestamp(((Date)v).getTime());
			if(v==null) pSt.setNull(i+1,pSt.getParameterMetaData().getParameterType(i+1));
			else pSt.setObject(i+1,v);
		}
	}

	//------------------------------------------------------------------------- events

	private void SendEvent(String pOperation,String pMQ,Vector<Hashtable<String,Object>> pImages)
	{
		// Without an event sender, events are dropped silently.
		if(iEventSender==null) return;
		Hashtable<String,Object> ev=new Hashtable<String,Object>();
		ev.put(PL_IIF.sTypeKey,PL_IIF.sMQEventType);
		ev.put(PL_IIF.sOpKey,pOperation);
		ev.put(PL_IIF.sMQId,pMQ);
		// Images are attached only for entry events; start and stop events carry just the queue.
		if(pImages!=null) ev.put("Images",pImages);
		iEventSender.HandleEvent(ev);
	}
}
