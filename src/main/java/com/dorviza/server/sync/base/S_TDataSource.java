package com.dorviza.server.sync.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.activation.DataSource;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * One named piece of a sync message: producers answer a list of these, S_IResourceProducer
 * turns each into a body part of the MIME message (its name becomes the part's file name), and
 * S_TMimeInputParser turns the received parts back into these for the consumers.
 * The data sources are read-only.
 */
public abstract class S_TDataSource implements DataSource {

	private final String iContentType;
	private final String iName;

	protected S_TDataSource(String pContentType, String pName) {
		iContentType = pContentType;
		iName = pName;
	}

	public String getContentType() {
		return iContentType;
	}

	public String getName() {
		return iName;
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("S_TDataSource " + iName + " is read-only");
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + iName + ", " + iContentType + ")";
	}

	/**
	 * A text, sent as UTF-8 plain text.
	 */
	public static class TString extends S_TDataSource {
		private final String iText;

		public TString(String pName, String pText) {
			super("text/plain; charset=UTF-8", pName);
			iText = pText != null ? pText : "";
		}

		public String getText() {
			return iText;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(iText.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The content of a file. A received part is a file in the parser's unpack folder, which
	 * exists only while the consumer runs.
	 */
	public static class TDataFile extends S_TDataSource {
		private final File iFile;

		public TDataFile(String pContentType, String pName, File pFile) {
			super(pContentType, pName);
			iFile = pFile;
		}

		public File getFile() {
			return iFile;
		}

		public InputStream getInputStream() throws IOException {
			return new FileInputStream(iFile);
		}
	}

	/**
	 * An XML document, sent as UTF-8 text/xml. Received text/xml parts become these when the
	 * parser has an XML parser.
	 */
	public static class TXMLDocument extends S_TDataSource {
		private final Document iDocument;

		public TXMLDocument(String pName, Document pDocument) {
			super("text/xml; charset=UTF-8", pName);
			iDocument = pDocument;
		}

		public Document getDocument() {
			return iDocument;
		}

		public InputStream getInputStream() throws IOException {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				transformer.transform(new DOMSource(iDocument), new StreamResult(bytes));
				return new ByteArrayInputStream(bytes.toByteArray());
			}
			catch (Exception e) {
				throw new IOException("Cannot serialize XML document " + getName(), e);
			}
		}
	}
}
