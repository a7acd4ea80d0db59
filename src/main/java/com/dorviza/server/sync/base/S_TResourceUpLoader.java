package com.dorviza.server.sync.base;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Sends a resource type to another server: the producer of the type makes the content here, and
 * it is posted as a sync message to the other server's sync servlet
 * (http://&lt;host:port&gt;/sync&lt;type&gt;), whose consumer takes it in.
 */
public class S_TResourceUpLoader {

	private static Logger sLogger = Logger.getLogger(S_TResourceUpLoader.class);

	/** Where the web plug-in's configuration mounts the sync servlet. */
	public static final String SYNC_PATH = "/sync";

	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 600000;

	private S_TResourceProducerRepository iResourceProducerRepository;
	private File iTempDir;
	private String iUploadHost;

	public S_TResourceUpLoader() {
	}

	public void setResourceProducerRepository(S_TResourceProducerRepository pResourceProducerRepository) {
		iResourceProducerRepository = pResourceProducerRepository;
	}

	/** The folder the producer writes its files to while the message is sent. */
	public void setTempDir(File pTempDir) {
		iTempDir = pTempDir;
	}

	/** "host:port" of the receiving server. */
	public void setUploadHost(String pUploadHost) {
		iUploadHost = pUploadHost;
	}

	/**
	 * @return the HTTP status the receiver answered (200 when it took the content in)
	 */
	public int ExecSyncRequest(String pResourceType) throws Exception {
		return ExecSyncRequest(pResourceType, null);
	}

	/**
	 * @param pResource an object the producer is to send (e.g. a job), or null
	 * @return the HTTP status the receiver answered (200 when it took the content in)
	 */
	public int ExecSyncRequest(String pResourceType, Object pResource) throws Exception {
		if (iResourceProducerRepository == null) {
			throw new Exception("No ResourceProducer Repository in place.");
		}
		S_IResourceProducer producer = iResourceProducerRepository.getResourceProducer(pResourceType);
		if (producer == null) {
			throw new Exception("No producer for ResourceType in place:" + pResourceType);
		}

		Properties props = new Properties();
		props.setProperty(S_IResourceProducer.RESOURCE_TYPE, pResourceType);
		props.setProperty("Servlet", getClass().getName());
		try {
			props.setProperty("Origin", InetAddress.getLocalHost().getHostName());
		}
		catch (Exception e) {
			// the origin is for information only
		}
		if (pResource != null) {
			props.put(S_IResourceProducer.RESOURCE, pResource);
		}

		S_IResourceProducer.TRequest request = new S_IResourceProducer.TRequest(props, iTempDir);
		HttpURLConnection connection = null;
		try {
			MimeMultipart multipart = new MimeMultipart("mixed");
			multipart.addBodyPart(S_IResourceProducer.CreateRequestPart(props));
			ArrayList content = producer.getResource(request);
			if (content != null) {
				S_IResourceProducer.BuildUpMultipart(multipart, content);
			}

			URL url = new URL("http://" + iUploadHost + SYNC_PATH + pResourceType);
			sLogger.info("Posting " + pResourceType + " to " + url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setChunkedStreamingMode(65536);
			connection.setRequestProperty("Content-Type", multipart.getContentType().replaceAll("\\s+", " "));
			S_IResourceProducer.StreamMultipart(multipart, connection.getOutputStream(), true);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				sLogger.error("Posting " + pResourceType + " to " + url + " answered " + status + " " + connection.getResponseMessage());
			}
			return status;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
			request.CleanUp();
		}
	}
}
