package com.dorviza.server.sync.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Produces the content of one resource type (e.g. "/sn" smart names, "/job" a job) for a sync
 * message. A sync message is a multipart/mixed MIME body: first the request part (the request's
 * properties), then one part per S_TDataSource the producer answered.
 */
public interface S_IResourceProducer {

	/** The file name of the request part, the first part of every sync message. */
	String REQUEST_PART = "sync-request.properties";

	/** The request property that holds the resource type, e.g. "/sn". */
	String RESOURCE_TYPE = "PathInfo";

	/** The request property that holds an object the producer is to send (e.g. a job's info); never streamed. */
	String RESOURCE = "Resource";

	/**
	 * @return the data to send: S_TDataSource objects (or ready MimeBodyPart objects)
	 */
	ArrayList getResource(TRequest pRequest) throws Exception;

	/**
	 * The request part: the String-valued properties, in Properties file format.
	 */
	static MimeBodyPart CreateRequestPart(Properties pProperties) throws MessagingException, IOException {
		Properties strings = new Properties();
		for (Enumeration<?> e = pProperties.propertyNames(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = pProperties.get(key);
			if (value instanceof String) {
				strings.put(key, value);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		strings.store(bytes, null);

		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes.toByteArray(), "text/plain; charset=ISO-8859-1")));
		part.setHeader("Content-Type", "text/plain; charset=ISO-8859-1");
		part.setFileName(REQUEST_PART);
		return part;
	}

	/**
	 * Appends one body part per element of pContent: an S_TDataSource becomes a part named after
	 * it, a MimeBodyPart is added as it is, null elements are left out.
	 */
	static void BuildUpMultipart(MimeMultipart pMultipart, List<?> pContent) throws MessagingException {
		for (Object o : pContent) {
			if (o == null) {
				continue;
			}
			if (o instanceof MimeBodyPart) {
				pMultipart.addBodyPart((MimeBodyPart) o);
			}
			else if (o instanceof S_TDataSource) {
				S_TDataSource ds = (S_TDataSource) o;
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(ds));
				// the part is written as it is (no saveChanges), so its type is set here
				part.setHeader("Content-Type", ds.getContentType());
				if (ds.getName() != null) {
					part.setFileName(ds.getName());
				}
				pMultipart.addBodyPart(part);
			}
			else {
				throw new MessagingException("Cannot send " + o.getClass().getName() + " in a sync message");
			}
		}
	}

	/**
	 * Writes the parts with their boundaries (not the headers of the multipart itself: the
	 * receiver finds the boundary in the body).
	 */
	static void StreamMultipart(MimeMultipart pMultipart, OutputStream pOut, boolean pClose) throws IOException, MessagingException {
		try {
			pMultipart.writeTo(pOut);
			pOut.flush();
		}
		finally {
			if (pClose) {
				pOut.close();
			}
		}
	}

	/**
	 * What a producer is asked for: the request's properties (the same object the caller fills,
	 * also after this request is made) and a folder of its own for the files it writes, under the
	 * temp folder given; CleanUp removes that folder.
	 */
	class TRequest {
		private final Properties iProperties;
		private final File iBaseDir;
		private File iTempDir;

		public TRequest(Properties pProperties, File pBaseDir) {
			iProperties = pProperties;
			iBaseDir = pBaseDir;
		}

		public Properties getProperties() {
			return iProperties;
		}

		public String getProperty(String pKey) {
			return iProperties.getProperty(pKey);
		}

		public String getResourceType() {
			return iProperties.getProperty(RESOURCE_TYPE);
		}

		/** The object under "Resource", or null. */
		public Object getResource() {
			return iProperties.get(RESOURCE);
		}

		/**
		 * The request's own folder, made on first use.
		 */
		public synchronized File getTempDir() throws IOException {
			if (iTempDir == null) {
				File base = iBaseDir != null ? iBaseDir : new File(System.getProperty("java.io.tmpdir"));
				base.mkdirs();
				iTempDir = java.nio.file.Files.createTempDirectory(base.toPath(), "rp").toFile();
			}
			return iTempDir;
		}

		public synchronized void CleanUp() {
			if (iTempDir != null) {
				S_TMimeInputParser.Delete(iTempDir);
				iTempDir = null;
			}
		}
	}
}
