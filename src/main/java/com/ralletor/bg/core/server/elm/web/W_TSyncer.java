/*
 * Runs sync transfers of resources and jobs to and from a remote host. The caller first supplies
 * the repositories, the pack and unpack directories and an XML parser through the setters, and
 * every transfer then builds a fresh uploader or downloader from those fields. Resource and job
 * uploads report success from the server's 200 acknowledgement, and a job upload also deletes the
 * job from the plug-in afterwards. Downloads report success once the request returns.
 */
package com.ralletor.bg.core.server.elm.web;

import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.dorviza.server.sync.base.S_TResourceConsumerRepository;
import com.dorviza.server.sync.base.S_TResourceDownLoader;
import com.dorviza.server.sync.base.S_TResourceProducerRepository;
import com.dorviza.server.sync.base.S_TResourceUpLoader;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;

final class W_TSyncer {
	
	private static Logger sLogger = Logger.getLogger(W_TSyncer.class);
	
	/**
	 * Set by the setters before any transfer: the uploader uses the producer repository and the
	 * pack dir, while the downloader uses the consumer repository, the unpack dir and the parser.
	 */
	private S_TResourceProducerRepository iResourceProducerRepository;
	private S_TResourceConsumerRepository iResourceConsumerRepository;
	private File iPackDir; //temp dir for uploads
	private File iUnPackDir; //temp dir for downloads
	private DocumentBuilder iXMLParser;

	W_TSyncer() {;}
			
	void setResourceProducerRepository(S_TResourceProducerRepository pResourceProducerRepository) {
		iResourceProducerRepository=pResourceProducerRepository;
	}

	void setResourceConsumerRepository(S_TResourceConsumerRepository pResourceConsumerRepository) {
		iResourceConsumerRepository=pResourceConsumerRepository;
	}

	void setXMLParser(DocumentBuilder pXMLParser) {
		iXMLParser=pXMLParser;
	}
	
	void setPackDir(File pPackDir) {
		iPackDir=pPackDir;
	}

	void setUnPackDir(File pUnpackDir) {
		iUnPackDir=pUnpackDir;
	}
	
	/**
	 * Builds an uploader bound to the current producer repository and pack dir. A host without a
	 * colon gets the default port, so "srv" becomes "srv:4415", while "srv:80" is kept as it is.
	 */
	private S_TResourceUpLoader CreateResourceUpLoader(String pUploadHost) {
		S_TResourceUpLoader uploader=new S_TResourceUpLoader();
		uploader.setResourceProducerRepository(iResourceProducerRepository);
		uploader.setTempDir(iPackDir);
		//if no port specified, append default
		String uploadHost=pUploadHost;
		if (uploadHost.indexOf(":")<0) {
			uploadHost+=":4415";
		}
		uploader.setUploadHost(uploadHost);
		return uploader;
	}

	/**
	 * Mirror of CreateResourceUpLoader for downloads, which also wires in the XML parser and
	 * applies the same default-port rule.
	 */
	private S_TResourceDownLoader CreateResourceDownLoader(String pDownloadHost) {
		S_TResourceDownLoader downloader=new S_TResourceDownLoader();
		downloader.setResourceConsumerRepository(iResourceConsumerRepository);
		downloader.setTempDir(iUnPackDir);
		downloader.setXMLParser(iXMLParser);
		//if no port specified, append default
		String downloadHost=pDownloadHost;
		if (downloadHost.indexOf(":")<0) {
			downloadHost+=":4415";
		}
		downloader.setDownloadHost(downloadHost);
		return downloader;
	}
	
	/**
	 * Accepts only sn, dgc, swft and customers, each sent as the request path of the same name;
	 * any other type throws before the host is contacted. Returns Boolean TRUE only when the
	 * acknowledgement is 200.
	 */
	Object UpLoadResources(String pResourceType,String pUploadHost) throws Exception {
		Boolean success=Boolean.FALSE;
		sLogger.info("Uploading "+pResourceType+" towards "+pUploadHost);
		S_TResourceUpLoader resourceUploader=CreateResourceUpLoader(pUploadHost);
		int serverAck=0;
		if ("sn".equals(pResourceType)) {
			serverAck=resourceUploader.ExecSyncRequest("/sn");
		} else if ("dgc".equals(pResourceType)) {
			serverAck=resourceUploader.ExecSyncRequest("/dgc");
		} else if ("swft".equals(pResourceType)) {
			serverAck=resourceUploader.ExecSyncRequest("/swft");
		} else if ("customers".equals(pResourceType)) {
			serverAck=resourceUploader.ExecSyncRequest("/customers");
		} else {
			//not acceptable
			throw new Exception("Uploading failed: unsupported resource type:"+pResourceType);
		}
		//evaluate resourceuploader status
		if (serverAck==200) {
			sLogger.info("Sucessfully uploaded "+pResourceType+" towards "+pUploadHost);
			success=Boolean.TRUE;
		} else {
			sLogger.error("Problem while uploading "+pResourceType+" towards "+pUploadHost+" : "+serverAck);
		}
		return success;
	}
	
	/**
	 * Accepts the same four types as UpLoadResources and throws for any other. The download result
	 * is not checked, so TRUE is returned whenever the request does not throw.
	 */
	Object DownLoadResources(String pResourceType,String pDownloadHost) throws Exception {
		Boolean success=Boolean.FALSE;
		sLogger.info("Downloading "+pResourceType+" from "+pDownloadHost);
		S_TResourceDownLoader resourceDownLoader=CreateResourceDownLoader(pDownloadHost);
		if ("sn".equals(pResourceType)) {
			resourceDownLoader.ExecSyncRequest("/sn",false);
		} else if ("dgc".equals(pResourceType)) {
			resourceDownLoader.ExecSyncRequest("/dgc",false);
		} else if ("swft".equals(pResourceType)) {
			resourceDownLoader.ExecSyncRequest("/swft",false);
		} else if ("customers".equals(pResourceType)) {
			resourceDownLoader.ExecSyncRequest("/customers",false);
		} else {
			//not acceptable
			throw new Exception("Uploading failed: unsupported resource type:"+pResourceType);
		}
		//not evaluating resourceDownLoader !
		return Boolean.TRUE;
	}
	
	/**
	 * Order matters: the job must be known to the plug-in, and the prepcpjob RPC must return TRUE
	 * before the upload starts. Only after a 200 acknowledgement is the job removed, through a
	 * jdel RPC on the same message map.
	 */
	Object UpLoadJob(ELM_IPlugIn PI,String pId,String pUploadHost) throws Exception {
		Object success=Boolean.FALSE;
		J_TJobWrapper job=(J_TJobWrapper)PI.GetJobInfo(pId);
		//return FALSE when unknown
		if (job==null) {
			return success;
		}
		Vector params;
		Hashtable jmsg=new Hashtable(5);
		jmsg.put("ElemType","job");
		jmsg.put("M","prepcpjob");
		jmsg.put("P1",pId);
		// The reply is cast to Boolean, so the plug-in must answer this RPC with a Boolean.
		if ((Boolean)PI.DoDirectRPC(jmsg)) {
			sLogger.info("Uploading job("+job.getName()+") towards "+pUploadHost);
			S_TResourceUpLoader resourceUploader=CreateResourceUpLoader(pUploadHost);
			int serverAck=resourceUploader.ExecSyncRequest("/job",job);
			//evaluate resourceuploader status
			if (serverAck==200) {
				sLogger.info("Sucessfully uploaded job towards "+pUploadHost);
				//remove from workflow-plugin, keep files
				params=new Vector(3);
				params.addElement(Boolean.FALSE);
				params.addElement(Boolean.TRUE);
				// Reuses jmsg, overwriting M and P1 and adding P2, while ElemType stays job.
				jmsg.put("M","jdel");
				jmsg.put("P1",pId);
				jmsg.put("P2",params);
				// The method's result is the reply of the delete RPC, not the upload
				// acknowledgement.
				success=PI.DoDirectRPC(jmsg);
				sLogger.info("Sucessfully removed(kept files) job.");
			} else {
				sLogger.error("Problem while uploading job towards "+pUploadHost+" : "+serverAck);
			}
		}
		return success;
	}
	
	/**
	 * Requests the job with a jid query. serverAck stays 200, so success is reported whenever
	 * ExecSyncRequest returns without throwing.
	 */
	Object DownLoadJob(String pJobId,String pDownLoadHost) throws Exception {
		Boolean success=Boolean.FALSE;
		sLogger.info("Downloading job("+pJobId+") from "+pDownLoadHost);
		S_TResourceDownLoader resourceDownLoader=CreateResourceDownLoader(pDownLoadHost);
		int serverAck=200;
		resourceDownLoader.ExecSyncRequest("/job","jid="+pJobId,false);
		if (serverAck==200) {
			sLogger.info("Sucessfully downloaded job from "+pDownLoadHost);
			success=Boolean.TRUE;
		} else {
			sLogger.error("Problem while downloading job from "+pDownLoadHost+" : "+serverAck);
		}
		return success;
	}

}
