package com.dorviza.server.sync.base;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;

/**
 * Fetches a resource type from another server: its sync servlet
 * (http://&lt;host:port&gt;/sync&lt;type&gt;?&lt;query&gt;) answers a sync message made by its
 * producer, and the consumer of the type takes it in here.
 */
public class S_TResourceDownLoader {

	private static Logger sLogger = Logger.getLogger(S_TResourceDownLoader.class);

	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 600000;

	private S_TResourceConsumerRepository iResourceConsumerRepository;
	private File iTempDir;
	private DocumentBuilder iXMLParser;
	private String iDownloadHost;

	public S_TResourceDownLoader() {
	}

	public void setResourceConsumerRepository(S_TResourceConsumerRepository pResourceConsumerRepository) {
		iResourceConsumerRepository = pResourceConsumerRepository;
	}

	/** The folder the received message is unpacked in while the consumer runs. */
	public void setTempDir(File pTempDir) {
		iTempDir = pTempDir;
	}

	public void setXMLParser(DocumentBuilder pXMLParser) {
		iXMLParser = pXMLParser;
	}

	/** "host:port" of the sending server. */
	public void setDownloadHost(String pDownloadHost) {
		iDownloadHost = pDownloadHost;
	}

	public int ExecSyncRequest(String pResourceType, boolean pAsync) throws Exception {
		return ExecSyncRequest(pResourceType, null, pAsync);
	}

	/**
	 * @param pQuery the request parameters, e.g. "jid=123", or null
	 * @param pAsync true to fetch on a thread of its own: the answer is then 0 at once, and the
	 *               outcome is only logged
	 * @return the HTTP status the sender answered; the content was taken in when it is 200
	 */
	public int ExecSyncRequest(final String pResourceType, final String pQuery, boolean pAsync) throws Exception {
		if (!pAsync) {
			return Fetch(pResourceType, pQuery);
		}
		Thread thread = new Thread("SyncDownload" + pResourceType) {
			@Override
			public void run() {
				try {
					Fetch(pResourceType, pQuery);
				}
				catch (Throwable t) {
					sLogger.error("Problem downloading " + pResourceType + " from " + iDownloadHost, t);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return 0;
	}

	private int Fetch(String pResourceType, String pQuery) throws Exception {
		if (iResourceConsumerRepository == null) {
			throw new Exception("No ResourceConsumer Repository in place.");
		}
		String address = "http://" + iDownloadHost + S_TResourceUpLoader.SYNC_PATH + pResourceType;
		if (pQuery != null && !pQuery.isEmpty()) {
			address += "?" + pQuery;
		}
		URL url = new URL(address);
		sLogger.info("Fetching " + url);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				sLogger.error("Fetching " + url + " answered " + status + " " + connection.getResponseMessage());
				return status;
			}
			S_TMimeResourceHandler handler = new S_TMimeResourceHandler();
			handler.setResourceConsumerRepository(iResourceConsumerRepository);
			S_TMimeInputParser parser = new S_TMimeInputParser();
			parser.setResourceHandler(handler);
			parser.setUnPackDir(iTempDir);
			parser.setXMLParser(iXMLParser);
			InputStream in = connection.getInputStream();
			try {
				parser.Parse(in);
			}
			finally {
				in.close();
			}
			return status;
		}
		finally {
			connection.disconnect();
		}
	}
}
