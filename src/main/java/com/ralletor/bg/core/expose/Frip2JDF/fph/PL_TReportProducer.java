package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PL_TReportProducer
{
	private static Logger sLogger = Logger.getLogger(PL_TReportProducer.class);
	private static final String sXML10Pattern = "[^"
			+ "\u0009\r\n" + "\u0020-\uD7FF" + "\uE000-\uFFFD"
			+ "\ud800\udc00-\udbff\udfff" + "]";
	static final String
		sUnit = "unit", sSqMM = "sqmm", sMM = "mm",
		sSeconds = "sec", sPPI = "ppi";
	public static final String sReportFolder = "reports", sReportFPL = "report_fpl_";
	private static final String sReportJob = "report_job_";
	private PL_TDB iPlateDB;
	private TransformerFactory iTransformerFactory;
	private DocumentBuilder iXMLParser;
	private J_TProxy iJobProxy;
	private CFS_TProxy iCFSProxy;
	private BG_TTree iMQConfigTree;
	private SimpleDateFormat iSimpleDateFmt = new SimpleDateFormat("yyyyMMddHHmmss"),
		iXMLDateFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
	private PL_IReportListener iReportListener;
	private URI iStaticWebURI;

	// c-xtor
	PL_TReportProducer()
	{
	}

	// dep-inj
	void setDB(PL_TDB iPlateDB)
	{
		this.iPlateDB = iPlateDB;
	}
	void setXMLParser(DocumentBuilder iXMLParser)
	{
		this.iXMLParser = iXMLParser;
	}
	void setJobProxy(J_TProxy iJobProxy)
	{
		this.iJobProxy = iJobProxy;
	}
	void setCFSProxy(CFS_TProxy iCFSProxy)
	{
		this.iCFSProxy = iCFSProxy;
	}
	void setMQConfigTree(BG_TTree iMQConfigTree)
	{
		this.iMQConfigTree = iMQConfigTree;
	}
	void setTransformerFactory(TransformerFactory iTransformerFactory)
	{
		this.iTransformerFactory = iTransformerFactory;
	}
	void setReportListener(PL_IReportListener iReportListener)
	{
		this.iReportListener = iReportListener;
	}
	void setStaticWebURI(URI iStaticWebURI)
	{
		this.iStaticWebURI = iStaticWebURI;
	}

	// ***** CENTRAL *****
	Element CreateDocumentRoot(String szDocTypeName)
	{
		Element root = null;
		synchronized (iXMLParser)
		{
			Document doc = iXMLParser.newDocument();
			root = doc.createElement(szDocTypeName);
			doc.appendChild(root);
			synchronized (iXMLDateFmt)
			{
				root.setAttribute("Generated", iXMLDateFmt.format(new Date()));
			}
		}
		return root;
	}

	Element addXMLInfo(Element parent,
	String szTag, String szValue, String szAName, String szAVal)
	{
		if ((szValue != null) && (szValue.length() > 0))
		{
			Document doc = parent.getOwnerDocument();
			Element child = doc.createElement(szTag);
			parent.appendChild(child);
			child.appendChild(doc.createTextNode(szValue));
			if ((szAName != null) && (szAVal != null))
			{
				child.setAttribute(szAName, szAVal);
			}
			return child;
		}
		return null;
	}

	void WhenFlexoPlateHandled(PL_TFlexoPlateWrapper FlexoPlate,
	String szState, boolean bWriteFile, boolean bITerSepFile,
			boolean bWriteJob, Observer extraObserver)
		throws Exception
	{
		boolean bFakeOrderToAdd = false;
		String szQID = FlexoPlate.getFlexoId();
		Date thenDate = new Date(); // snapshot time
		BG_TTree merger = iMQConfigTree != null ? iMQConfigTree
				: (BG_TTree)iCFSProxy.Get("Resources/PilotPlus/MergeQueueSetup");
		String[] szaGroupingKeys = fetchGroupingKeys(merger);
		BG_TURL baseFolder = (BG_TURL)merger.GetDataOfChild("OutputFolder");
		File sep5BaseDir = new File(baseFolder.LocalName());

		TPlateCollector qp = new TPlateCollector(szQID);
		qp.setBaseFldStr(baseFolder.ToURI().toString());
		TIdCollector id = new TIdCollector(szQID);
		qp.setNxtObserver(id);
		id.setNxtObserver(extraObserver);
		iPlateDB.IteratePlateSeps(qp.getFilter(), qp);

		BG_TURL reportFolder = new BG_TURL(baseFolder, sReportFolder);
		File qpDir = new File(sep5BaseDir, sReportFolder);
		if (!qpDir.exists()) qpDir.mkdirs();

		if (bWriteFile)
		{
			Document report = null;
			String szSpecs = "";
			if ("E".equals(szState))
			{
				szSpecs = "_exposedoncdi";
			}
			else if ("C".equals(szState))
			{
				szSpecs = "_cut";
			}
			File xmlFile = new File(qpDir, sReportFPL + szQID + szSpecs + ".xml");
			int numTries = 1;
			while (xmlFile.exists())
			{
				xmlFile = new File(qpDir, sReportFPL + szQID + szSpecs + "_" + (numTries++) + ".xml");
			}
			report = qp.CreateReport(FlexoPlate, szaGroupingKeys);
			Document2File(xmlFile, report);
			if (iReportListener != null)
			{
				BG_TURL xmlFileURI = new BG_TURL(reportFolder, xmlFile.getName());
				iReportListener.WhenReportGenerated(xmlFileURI, szState, merger, null);
			}
		}

		if (bITerSepFile)
		{
			for (String szGID : id.iGrpList)
			{
				TGroupCollector group = new TGroupCollector(szGID);
				iPlateDB.IteratePlateSeps(group.getFilter(), group);
			}
		}

		if (bWriteJob && "E".equals(szState))
		{
			// produce 1 report per associated job
			for (String szJID : id.iJIDList)
			{
				J_TJobWrapper job = iJobProxy.GetJob(szJID);
				if (job == null)
				{
					sLogger.error("Problem reporting(flexoplates) for job, job not found for " + szJID);
					continue; // error
				}
				TJobCollector oJob = new TJobCollector(szJID);
				oJob.setBaseFldStr(baseFolder.ToURI().toString());
				iPlateDB.IteratePlateSeps(oJob.getFilter(), oJob);
				if (oJob.isComplete())
				{
					Document report = oJob.CreateReport(job, szaGroupingKeys, false);
					// write file in output-folder
					File xmlFile = new File(qpDir, sReportJob + job.getJID() + ".xml");
					int numTries = 1;
					while (xmlFile.exists())
					{
						xmlFile = new File(qpDir, sReportJob + job.getJID() + "_v" + (numTries++) + ".xml");
					}
					Document2File(xmlFile, report);
					if (iReportListener != null)
					{
						BG_TURL xmlFileURI = new BG_TURL(reportFolder, xmlFile.getName());
						iReportListener.WhenReportGenerated(xmlFileURI, "J", merger, null);
					}
					if (bFakeOrderToAdd)
					{
						// write again in order-notification-folder
						BG_TURL folder = job.getUrl();
						if (folder != null)
						{
							File ordNFolder = new File(folder.LocalName(), "Notification");
							if (!ordNFolder.exists()) ordNFolder.mkdirs();
							if (ordNFolder.exists()) // just to be sure ...
							{
								File ordNF = new File(ordNFolder,
										"flexoplates_" + iSimpleDateFmt.format(thenDate) + ".xml");
								Document2File(ordNF, report);
							}
							else
							{
								sLogger.error("Problem reporting(flexoplates) for job, folder not existing for " + ordNFolder);
							}
						}
					}
				}
			}
		}
	}
	/** Produce per job-id. */
	private Document ProduceJobReportViaJID(boolean bIncludeAll, String szJID)
		throws Exception
	{
		J_TJobWrapper JW = iJobProxy.GetJob(szJID);
		return JW != null ? ProduceJobReport(JW, bIncludeAll) : null;
	}
	Document ProduceJobReportViaName(boolean bIncludeAll, String szJobName)
		throws Exception
	{
		J_TJobWrapper JW = iJobProxy.GetJobByIDOrName(szJobName);
		return JW != null ? ProduceJobReport(JW, bIncludeAll) : null;
	}
	Document ProduceJobReportViaOrderId(boolean bIncludeAll,
	String szOrderId, String szSubOrderId)
		throws Exception
	{
		J_TJobWrapper JW = null;
		if (szSubOrderId==null)
		{
			// pick the first one
			J_TJobWrapper[] all = iJobProxy.GetJobsByOrder(szOrderId);
			if ((all != null) && (all.length >= 1)) JW = all[0];
		}
		else
		{
			JW = iJobProxy.GetJobByOrder(szOrderId, szSubOrderId);
		}
		return JW != null ? ProduceJobReport(JW, bIncludeAll) : null;
	}
	private Document ProduceJobReport(J_TJobWrapper JW, boolean bIncludeAll)
		throws Exception
	{
		TJobCollector oJob = createJobCollector(JW.getJID());
		iPlateDB.IteratePlateSeps(oJob.getFilter(), oJob);
		return oJob.CreateReport(JW, fetchGroupingKeys(), bIncludeAll);
	}

	public void WhenFlexoPlatesReconsidered(List<String> aIds)
		throws Exception
	{
		Element root = CreateDocumentRoot("FlexoPlatesReport");
		Document doc = root.getOwnerDocument();
		Element mps = doc.createElement("Plates");
		root.appendChild(mps);
		String szReportBase = null;
		for (String szId : aIds)
		{
			Element mp = doc.createElement("Plate");
			mps.appendChild(mp);
			mp.setAttribute("id", szId);
			addXMLInfo(mp, "ExposeState",
					"MP:RECONSIDERED", null, null);
			if (szReportBase == null)
			{
				szReportBase = szId;
			}
			else
			{
				if (szReportBase.length() < 40)
				{
					szReportBase += " " + szId;
				}
			}
		}
		BG_TTree merger = iMQConfigTree != null ? iMQConfigTree
				: (BG_TTree)iCFSProxy.Get("Resources/PilotPlus/MergeQueueSetup");
		BG_TURL baseFolderUrl = (BG_TURL)merger.GetDataOfChild("OutputFolder");
		File baseFolder = new File(baseFolderUrl.LocalName());
		BG_TURL reportFolderUrl = new BG_TURL(baseFolderUrl, sReportFolder);
		File reportFolder = new File(baseFolder, sReportFolder);
		if (!reportFolder.exists()) reportFolder.mkdirs();
		File reportFile = new File(reportFolder, sReportFPL + szReportBase + "_reconsidered.xml");
		Document2File(reportFile, doc);
		if (iReportListener != null)
		{
			BG_TURL reportFileUrl = new BG_TURL(reportFolderUrl, reportFile.getName());
			iReportListener.WhenReportGenerated(reportFileUrl, "E", merger, null);
		}
	}

	// ***** PRODUCE *****
	public Document ProducePlateReport(String szId, String szRequeueId)
		throws Exception
	{
		PL_TFlexoPlateWrapper flexo = iPlateDB.FetchFlexoPlate(szId);
		if (flexo == null) return null;
		TPlateCollector oPlate = createPlateCollector(szId);
		oPlate.setRequeueId(szRequeueId);
		iPlateDB.IteratePlateSeps(oPlate.getFilter(), oPlate);
		return oPlate.CreateReport(flexo, fetchGroupingKeys());
	}
	void IncludePlateReport(Element parent, PL_TFlexoPlateWrapper flexo,
			boolean bIterate)
		throws Exception
	{
		TPlateCollector oPlate = createPlateCollector(flexo.getFlexoId());
		oPlate.iInclWFID = false;
		if (bIterate) iPlateDB.IteratePlateSeps(oPlate.getFilter(), oPlate);
		oPlate.InsertReport(parent, flexo, fetchGroupingKeys(), false);
	}

	private TPlateCollector createPlateCollector(String id)
			throws Exception
	{
		TPlateCollector oPlate = new TPlateCollector(id);
		iniPlSepCollector(oPlate);
		return oPlate;
	}
	private TJobCollector createJobCollector(String id)
			throws Exception
	{
		TJobCollector job = new TJobCollector(id);
		iniPlSepCollector(job);
		return job;
	}
	private void iniPlSepCollector(TPlSepCollector oPlSep)
		throws Exception
	{
		BG_TTree merger = iMQConfigTree != null ? iMQConfigTree
				: (BG_TTree)iCFSProxy.Get("Resources/PilotPlus/MergeQueueSetup");
		BG_TURL baseFolder = (BG_TURL)merger.GetDataOfChild("OutputFolder");
		oPlSep.setBaseFldStr(baseFolder.ToURI().toString());
	}
	private String[] fetchGroupingKeys()
		throws Exception
	{
		BG_TTree merger = iMQConfigTree != null ? iMQConfigTree
				: (BG_TTree)iCFSProxy.Get("Resources/PilotPlus/MergeQueueSetup");
		return fetchGroupingKeys(merger);
	}
	private static String[] fetchGroupingKeys(BG_TTree merger)
	{
		String[] groupKeys = new String[5];
		for (int i = 0; i < groupKeys.length; i++)
		{
			String alias = (String)merger.GetDataOfChild("CustomField" + (i + 1));
			if (alias != null)
			{
				boolean bGrouped = Boolean.TRUE.equals(merger.GetDataOfChild("GroupOnCustomField" + (i + 1)));
				groupKeys[i] = (bGrouped ? "1" : "0") + alias;
			}
		}
		return groupKeys;
	}

	// ********************** Utility Classes **********************
	private static class TIdCollector
		implements Observer
	{
		private String iQID;
		private ArrayList<String> iGrpList, iJIDList;
		protected Observer iNxtObserver;

		TIdCollector(String szOrderId)
		{
			iQID = szOrderId;
			iGrpList = new ArrayList(15);
			iJIDList = new ArrayList(15);
		}
		void setNxtObserver(Observer oObserver)
		{
			this.iNxtObserver = oObserver;
		}

		DB_TFilterSet getFilter()
		{
			DB_TFilterSet bfl = new DB_TFilterSet();
			bfl.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[19],
					" = ", iQID));
			return bfl;
		}

		@Override
		public void update(Observable source, Object arg)
		{
			if (iNxtObserver != null)
			{
				iNxtObserver.update(source, arg);
			}
			if (arg instanceof PL_TPlateSepWrapper)
			{
				PL_TPlateSepWrapper oWrap = (PL_TPlateSepWrapper)arg;
				String szJID = oWrap.getJobId();
				if ((szJID != null) && (szJID.length() > 0))
				{
					if (!iJIDList.contains(szJID))
					{
						iJIDList.add(szJID);
					}
				}
				String szGrpID = oWrap.getGroupId();
				if ((szGrpID != null) && (szGrpID.length() > 0))
				{
					if (!iGrpList.contains(szGrpID))
					{
						iGrpList.add(szGrpID);
					}
				}
			}
		}
	}

	private abstract class TPlSepCollector
		implements Observer
	{
		protected Observer iNxtObserver;
		protected String iId; // job-id, group-id. etc. ...
		protected int iFinished = 0, iUnFinished = 0;
		protected ArrayList<PL_TPlateSepWrapper> iList;
		protected ArrayList<String> iMPlates;
		private String iBaseFldStr;

		TPlSepCollector(String iId)
		{
			this.iId = iId;
			this.iList = new ArrayList(15);
			this.iMPlates = new ArrayList(15);
		}
		void setNxtObserver(Observer oObserver)
		{
			this.iNxtObserver = oObserver;
		}
		void setBaseFldStr(String iBaseFldStr)
		{
			this.iBaseFldStr = iBaseFldStr;
		}

		boolean isComplete()
		{
			if (iUnFinished > 0) return false;
			return iFinished > 0;
		}

		abstract DB_TFilterSet getFilter();

		@Override
		public void update(Observable source, Object arg)
		{
			if (iNxtObserver != null)
			{
				iNxtObserver.update(source, arg);
			}
			if (arg instanceof PL_TPlateSepWrapper)
			{
				PL_TPlateSepWrapper oWrap = (PL_TPlateSepWrapper)arg;
				if (oWrap.getImages() >= 100) return; // skipped, not reported
				iList.add(oWrap);
				if (oWrap.getExpFinished() != null) iFinished++;
				else iUnFinished++;
				String szFPlID = oWrap.getFlexoId();
				if ((szFPlID != null) && (!iMPlates.contains(szFPlID)))
				{
					iMPlates.add(szFPlID);
				}
			}
		}

		// ***** GENERIC *****
		protected void IncludeElementPerImage(Element parent,
				String[] szaGroupingKeys, boolean bFull)
		{
			Document doc = null;
			Element imgs = null;
			for (PL_TPlateSepWrapper nt : iList)
			{
				if (imgs == null)
				{
					doc = parent.getOwnerDocument();
					imgs = doc.createElement("Images");
					parent.appendChild(imgs);
					imgs.setAttribute("count", Integer.toString(iList.size()));
				}
				Element oImg = doc.createElement("Image");
				imgs.appendChild(oImg);
				oImg.setAttribute("id", nt.getId());
				ExpandImage(doc, oImg, nt, szaGroupingKeys, bFull);
			}
		}

		void ExpandImage(Document doc, Element parent,
				PL_TPlateSepWrapper nt, String[] szaGroupingKeys, boolean bFull)
		{
			addXMLInfo(doc, parent, "File", nt.getFileName());
			if (!bFull) return;
			addXMLInfo(doc, parent, "OrderId", nt.getOrderId());
			addXMLInfo(doc, parent, "Folder", nt.getFolderStr());
			addXMLInfo(doc, parent, "Preview", nt.getMergerPreviewF());
			addXMLInfo(doc, parent, "ExposeState", nt.getExpState());
			addXMLInfo(doc, parent, "Ink", nt.getInk());
			addXMLInfo(doc, parent, "Height",
				Double.toString(nt.getHeight()), sUnit, sMM);
			addXMLInfo(doc, parent, "Width",
				Double.toString(nt.getWidth()), sUnit, sMM);
			addXMLInfo(doc, parent, "Rotate",
				Short.toString(nt.getRotate()));
			addXMLInfo(doc, parent, "Resolution",
				Integer.toString(nt.getResolution()), sUnit, sPPI);
			addXMLInfo(doc, parent, "IdOnPlate", nt.getIdOnPlate());
			addXMLInfo(doc, parent, "Submitted", nt.getRequestDate());
			addXMLInfo(doc, parent, "Due", nt.getDueDate());
			addXMLInfo(doc, parent, "Exposed", nt.getExpFinished());
			addXMLInfo(doc, parent, "Used",
				Double.toString(nt.getUsedArea()), sUnit, sSqMM);
			addXMLInfo(doc, parent, "Waste",
				Double.toString(nt.getWaste()), sUnit, sSqMM);
			addXMLInfo(doc, parent, "PlateId", nt.getFlexoId());
			String szVal = null;
			for (int i = 0; i < szaGroupingKeys.length; i++)
			{
				if (szaGroupingKeys[i] != null)
				{
					if (szaGroupingKeys[i].charAt(0) == '1') continue; // grouped fields are reported per plate
					if (i == 0)
					{
						szVal = nt.getGroupingKey1();
					}
					else if (i == 1)
					{
						szVal = nt.getGroupingKey2();
					}
					else if (i == 2)
					{
						szVal = nt.getGroupingKey3();
					}
					else if (i == 3)
					{
						szVal = nt.getGroupingKey4();
					}
					else if (i == 4)
					{
						szVal = nt.getGroupingKey5();
					}
					if (szVal != null)
					{
						addXMLInfo(doc, parent, "CustomField" + (i + 1), szVal,
							"alias", szaGroupingKeys[i].substring(1));
					}
				}
			}
		}

		protected void IncludeMPlates(Element parent,
			String[] oGroupingKeys)
			throws Exception
		{
			Document doc = parent.getOwnerDocument();
			Element mps = doc.createElement("Plates");
			parent.appendChild(mps);
			for (String szId : iMPlates)
			{
				Element mp = doc.createElement("Plate");
				mps.appendChild(mp);
				mp.setAttribute("id", szId);
				PL_TFlexoPlateWrapper flexo =
						iPlateDB.FetchFlexoPlate(szId);
				if (flexo != null)
				{
					ExpandPlate(doc, mp, flexo, oGroupingKeys);
				}
			}
		}

		void ExpandPlate(Document doc, Element parent, PL_TFlexoPlateWrapper fl,
				String[] oGroupingKeys)
		{
			String szVal = null;
			addXMLInfo(doc, parent, "Created", fl.getCreated());
			addXMLInfo(doc, parent, "Name", fl.getFlexoName());
			addXMLInfo(doc, parent, "Due", fl.getDue());
			addXMLInfo(doc, parent, "Started", fl.getStarted());
			addXMLInfo(doc, parent, "Exposed", fl.getExpFinished());
			addXMLInfo(doc, parent, "ExposeState", fl.getExpState());
			addXMLInfo(doc, parent, "Manufacturer", fl.getManufacturer());
			addXMLInfo(doc, parent, "Brand", fl.getBrand());
			addXMLInfo(doc, parent, "Thickness",
				Double.toString(fl.getThickness()), sUnit, sMM);
			addXMLInfo(doc, parent, "Device", fl.getDevice());
			addXMLInfo(doc, parent, "Drum", fl.getDrum());
			addXMLInfo(doc, parent, "Circumference",
				Double.toString(fl.getDrumCircumference()), sUnit, sMM);
			addXMLInfo(doc, parent, "Height",
				Double.toString(fl.getHeight()), sUnit, sMM);
			addXMLInfo(doc, parent, "Width",
				Double.toString(fl.getWidth()), sUnit, sMM);
			for (int i = 0; i < PL_IIF.sGroupingKeys2.length; i++)
			{
				addXMLInfo(doc, parent, PL_IIF.sGroupingKeys2ForReporting[i],
					fl.getGroupingKey(PL_IIF.sGroupingKeys2[i]));
			}
			for (int i = 0; i < oGroupingKeys.length; i++)
			{
				if (oGroupingKeys[i] != null)
				{
					if (oGroupingKeys[i].charAt(0)== '0') continue; // only grouped fields
					szVal = fl.getGroupingKey(i + 1);
					if (szVal != null)
					{
						addXMLInfo(doc, parent, "GroupingKey" + (i + 1), szVal,
							"alias", oGroupingKeys[i].substring(1));
					}
				}
			}
			// DISK-URI
			String szDiskURI = null;
			if ((iBaseFldStr != null) && (iStaticWebURI != null))
			{
				try
				{
					szDiskURI = fl.calcDiskURI(iBaseFldStr, iStaticWebURI);
				}
				catch (Throwable tExc)
				{
					sLogger.error("Problem calculating disk-uri for MP " + fl.getFlexoId());
				}
			}

			addXMLInfo(doc, parent, "TotalArea", Double.toString(fl.getTotalArea()),
					sUnit, sSqMM);
			addXMLInfo(doc, parent, "ToalUsedArea", Double.toString(fl.getTotalUsedArea()),
					sUnit, sSqMM);
			addXMLInfo(doc, parent, "Waste", Double.toString(fl.getWaste()),
					sUnit, sSqMM);
			szVal = fl.getMergedBy();
			if (szVal!=null)
			{
				String[] szaManual = parseMergedBy(szVal);
				Element userE = addXMLInfo(doc, parent, "MergedBy",
					szVal, "manual", szaManual[0]);
				if ("1".equals(szaManual[0]))
				{
					if (szaManual[1] != null)
					{
						userE.setAttribute("user", szaManual[1]);
					}
				}
			}
			if (fl.getEstimated()>0)
			{
				addXMLInfo(doc, parent, "Estimated", Integer.toString(fl.getEstimated()),
					sUnit, sSeconds);
			}
			if (fl.getExposingTime() > 0)
			{
				addXMLInfo(doc, parent, "ExposingTime", Integer.toString(fl.getExposingTime()),
					sUnit, sSeconds);
			}
			addXMLInfo(doc, parent, "Laser-Energy", Double.toString(fl.getEnergy()),
					sUnit, "J/sqcm");
			addXMLInfo(doc, parent, "URI", fl.getFolder(),
					"protocol", "http");
			addXMLInfo(doc, parent, "URI", szDiskURI,
					"protocol", "file");
			addXMLInfo(doc, parent, "Preview", fl.getMergerPreviewF());
			addXMLInfo(doc, parent, "CuttingFile", fl.getCutF());
			addXMLInfo(doc, parent, "CuttingState", fl.getCutState());
			addXMLInfo(doc, parent, "CuttingFinished", fl.getCutFinished());
		}

		protected Element addXMLInfo(Document doc, Element parent,
				String szTag, String szValue)
		{
			if ((szValue != null) && (szValue.length() > 0))
			{
				Element child = doc.createElement(szTag);
				parent.appendChild(child);
				child.appendChild(doc.createTextNode(szValue));
				return child;
			}
			return null;
		}
		protected Element addXMLInfo(Document doc, Element parent,
				String szTag, String szValue, String szAName, String szAVal)
		{
			Element child = addXMLInfo(doc, parent, szTag, szValue);
			if ((szAName != null) && (szAVal != null) && (child != null))
			{
				child.setAttribute(szAName, szAVal);
			}
			return child;
		}
		protected void addXMLInfo(Document doc, Element parent,
				String szTag, Date oDate)
		{
			String szDate = null;
			if (oDate == null) return;
			synchronized (iXMLDateFmt)
			{
				szDate = iXMLDateFmt.format(oDate);
			}
			addXMLInfo(doc, parent, szTag, szDate);
		}
		private String removeIllegalXMLChars(String szVal)
		{
			if (szVal != null)
			{
				szVal = szVal.replaceAll(sXML10Pattern, "");
			}
			return szVal;
		}
		private String[] parseMergedBy(String szVal)
		{
			String[] szaRes = new String[2];
			szaRes[0] = "0";
			if (szVal.startsWith("Manual"))
			{
				szaRes[0] = "1";
				try
				{
					// user name sits between the first '-' and the last '_'
					Pattern p = Pattern.compile(".*-(.*)_.*");
					Matcher matcher = p.matcher(szVal);
					if (matcher.matches())
					{
						szaRes[1] = matcher.group(1);
					}
				}
				catch (Throwable tExc)
				{
					// just catch it ...
				}
			}
			return szaRes;
		}
	}

	private class TJobCollector
		extends TPlSepCollector
	{
		TJobCollector(String iId)
		{
			super(iId);
		}

		@Override
		DB_TFilterSet getFilter()
		{
			DB_TFilterSet bfl = new DB_TFilterSet();
			bfl.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[2],
					" = ", iId));
			return bfl;
		}

		Document CreateReport(J_TJobWrapper JW, String[] oGroupingKeys, boolean bOptions)
				throws Exception
		{
			Element root = CreateDocumentRoot("FlexoPlatesReport");
			IncludeJobElement(root, JW);
			if (!bOptions)
			{
				IncludeElementPerImage(root, oGroupingKeys, true);
			}
			else
			{
				IncludeElementPerImageGrouped(root, oGroupingKeys);
			}
			IncludeMPlates(root, oGroupingKeys);
			return root.getOwnerDocument();
		}

		private void IncludeJobElement(Element parent, J_TJobWrapper JW)
		{
			Document doc = parent.getOwnerDocument();
			Element oJE = doc.createElement("Job");
			parent.appendChild(oJE);
			oJE.setAttribute("id", JW.getJID());
			addXMLInfo(doc, oJE, "ORDERID", JW.getOrderId());
			addXMLInfo(doc, oJE, "SUBORDERID", JW.getSubOrderId());
			addXMLInfo(doc, oJE, "JOBNAME", JW.getName());
			addXMLInfo(doc, oJE, "CUSTOMER", JW.getCustomer());
			addXMLInfo(doc, oJE, "CREATED",JW.getCreationDate());
			addXMLInfo(doc, oJE, "DUE", JW.getDueDate());
		}

		@Override
		void ExpandImage(Document doc, Element parent,
				PL_TPlateSepWrapper nt, String[] szaGroupingKeys, boolean bFull)
		{
			super.ExpandImage(doc, parent, nt, szaGroupingKeys, bFull);
			addXMLInfo(doc, parent, "WFID", nt.getGroupId());
		}

		private void IncludeElementPerImageGrouped(Element parent,
				String[] szaGroupingKeys)
		{
			if ((iList == null) || (iList.size() <= 0)) return;
			Document doc = parent.getOwnerDocument();
			Element imgs = doc.createElement("Images");
			parent.appendChild(imgs);
			imgs.setAttribute("count", Integer.toString(iList.size()));
			// ***** SET UP *****
			ArrayList<String> aGroups = new ArrayList(10);
			Hashtable oList = new Hashtable(5);
			for (PL_TPlateSepWrapper nt : iList)
			{
				String szGID = nt.getGroupId();
				if (szGID == null) szGID = "NULL";
				List<PL_TPlateSepWrapper> oGrp = (List)oList.get(szGID);
				if (oGrp == null)
				{
					oGrp = new ArrayList(8);
					oList.put(szGID, oGrp);
					aGroups.add(szGID);
				}
				oGrp.add(nt);
			}
			// ***** PRODUCE *****
			aGroups.sort(String.CASE_INSENSITIVE_ORDER); // sort alpha-numerical
			Collections.reverse(aGroups); // reverse identifiers ...
			for (String szID : aGroups)
			{
				List<PL_TPlateSepWrapper> oGrp = (List<PL_TPlateSepWrapper>)oList.get(szID);
				Element iSet = doc.createElement("ImageSet");
				imgs.appendChild(iSet);
				iSet.setAttribute("id", szID);
				iSet.setAttribute("count", Integer.toString(oGrp.size()));
				for (PL_TPlateSepWrapper nt : oGrp)
				{
					Element oImg = doc.createElement("Image");
					iSet.appendChild(oImg);
					oImg.setAttribute("id", nt.getId());
					ExpandImage(doc, oImg, nt, szaGroupingKeys, true);
				}
			}
		}
	}

	private class TPlateCollector
		extends TPlSepCollector
	{
		private boolean iInclWFID = true;
		private String iRequeueId;

		TPlateCollector(String szOrderId)
		{
			super(szOrderId);
		}

		void setRequeueId(String szId)
		{
			this.iRequeueId = szId;
		}

		@Override
		DB_TFilterSet getFilter()
		{
			DB_TFilterSet bfl = new DB_TFilterSet();
			bfl.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[19], " = ", iId));
			return bfl;
		}

		Document CreateReport(PL_TFlexoPlateWrapper fl, String[] szaGroupingKeys)
				throws Exception
		{
			Element root = CreateDocumentRoot("FlexoPlateReport");
			InsertReport(root, fl, szaGroupingKeys, true);
			return root.getOwnerDocument();
		}

		/** abstracting plate & siblings */
		void InsertReport(Element parent, PL_TFlexoPlateWrapper fl,
				String[] szaGroupingKeys, boolean bFull)
				throws Exception
		{
			IncludePlateElement(parent, fl, szaGroupingKeys);
			IncludeElementPerImage(parent, szaGroupingKeys, bFull);
		}

		private void IncludePlateElement(Element parent, PL_TFlexoPlateWrapper fl,
				String[] szaGroupingKeys)
		{
			Document doc = parent.getOwnerDocument();
			Element flNT = doc.createElement("Plate");
			parent.appendChild(flNT);
			flNT.setAttribute("id", fl.getFlexoId());
			if (iRequeueId!=null)
			{
				flNT.setAttribute("requeueId", iRequeueId);
			}
			ExpandPlate(doc, flNT, fl, szaGroupingKeys);
		}

		@Override
		void ExpandImage(Document doc, Element parent,
				PL_TPlateSepWrapper nt, String[] szaGroupingKeys, boolean bFull)
		{
			super.ExpandImage(doc, parent, nt, szaGroupingKeys, bFull);
			if (iInclWFID)
			{
				addXMLInfo(doc, parent, "WFID", nt.getGroupId());
			}
		}
	}

	private class TGroupCollector
		extends TPlSepCollector
	{
		TGroupCollector(String iId)
		{
			super(iId);
		}

		@Override
		DB_TFilterSet getFilter()
		{
			DB_TFilterSet bfl = new DB_TFilterSet();
			bfl.Add(new DB_TFilter(PL_IIF.sPlateSepsCols[1],
					" = ", iId));
			return bfl;
		}

		@Override
		void ExpandImage(Document doc, Element parent,
				PL_TPlateSepWrapper nt, String[] szaGroupingKeys, boolean bFull)
		{
			super.ExpandImage(doc, parent, nt, szaGroupingKeys, bFull);
			addXMLInfo(doc, parent, "JID", nt.getJobId());
		}
	}

	// ***** OUTPUT *****
	void streamOn(Document doc, OutputStream ostr)
			throws Exception
	{
		Transformer trans = iTransformerFactory.newTransformer();
		trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		trans.transform(new DOMSource(doc), new StreamResult(ostr));
	}

	public void Document2File(File fl, Document doc)
		throws Exception
	{
		Transformer trans = iTransformerFactory.newTransformer();
		trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		trans.transform(new DOMSource(doc), new StreamResult(fl));
	}
}
