package com.dorviza.server.sync.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.SharedFileInputStream;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

/**
 * Reads a sync message (see S_IResourceProducer) and gives its request properties and parts to
 * the resource handler. The stream holds the parts with their boundaries; the boundary is found
 * in the body, so no Content-Type header is needed. The message and its file parts are kept in a
 * folder of their own under the unpack folder, removed once the handler has returned.
 * Received parts become: text/plain a TString, text/xml (with an XML parser set) a
 * TXMLDocument, anything else a TDataFile.
 */
public class S_TMimeInputParser {

	private S_TMimeResourceHandler iResourceHandler;
	private File iUnPackDir;
	private DocumentBuilder iXMLParser;

	public S_TMimeInputParser() {
	}

	public void setResourceHandler(S_TMimeResourceHandler pResourceHandler) {
		iResourceHandler = pResourceHandler;
	}

	public void setUnPackDir(File pUnPackDir) {
		iUnPackDir = pUnPackDir;
	}

	/**
	 * Used from several threads at once, the parser is locked while it parses.
	 */
	public void setXMLParser(DocumentBuilder pXMLParser) {
		iXMLParser = pXMLParser;
	}

	public void Parse(InputStream pIn) throws Exception {
		if (iResourceHandler == null) {
			throw new Exception("No resource handler in place.");
		}
		File base = iUnPackDir != null ? iUnPackDir : new File(System.getProperty("java.io.tmpdir"));
		base.mkdirs();
		File workDir = Files.createTempDirectory(base.toPath(), "sync").toFile();
		try {
			final File message = new File(workDir, "message.mime");
			Copy(pIn, message);

			SharedFileInputStream shared = new SharedFileInputStream(message);
			try {
				MimeMultipart multipart = new MimeMultipart(new TMessageSource(shared));
				Properties request = new Properties();
				ArrayList<S_TDataSource> parts = new ArrayList<S_TDataSource>();
				HashSet<String> fileNames = new HashSet<String>();

				int count = multipart.getCount();
				for (int i = 0; i < count; i++) {
					MimeBodyPart part = (MimeBodyPart) multipart.getBodyPart(i);
					String name = part.getFileName();
					if (i == 0 && S_IResourceProducer.REQUEST_PART.equals(name)) {
						InputStream is = part.getInputStream();
						try {
							request.load(is);
						}
						finally {
							is.close();
						}
						continue;
					}
					if (name == null || name.isEmpty()) {
						name = "part" + i;
					}
					parts.add(ToDataSource(part, name, workDir, fileNames));
				}
				iResourceHandler.HandleResource(request, parts);
			}
			finally {
				shared.close();
			}
		}
		finally {
			Delete(workDir);
		}
	}

	private S_TDataSource ToDataSource(MimeBodyPart pPart, String pName, File pWorkDir, HashSet<String> pFileNames) throws Exception {
		ContentType type = new ContentType(pPart.getContentType() != null ? pPart.getContentType() : "application/octet-stream");
		InputStream is = pPart.getInputStream();
		try {
			if (type.match("text/plain")) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				Copy(is, bytes);
				String charset = type.getParameter("charset");
				return new S_TDataSource.TString(pName, bytes.toString(charset != null ? charset : "UTF-8"));
			}
			if (iXMLParser != null && (type.match("text/xml") || type.match("application/xml"))) {
				Document document;
				synchronized (iXMLParser) {
					document = iXMLParser.parse(is);
				}
				return new S_TDataSource.TXMLDocument(pName, document);
			}
			// only the last path element of the name is used, made unique within the message
			String fileName = new File(pName.replace('\\', '/')).getName();
			if (fileName.isEmpty() || fileName.equals("..") || fileName.equals(".")) {
				fileName = "part";
			}
			String unique = fileName;
			for (int n = 2; !pFileNames.add(unique) || unique.equals("message.mime"); n++) {
				unique = n + "_" + fileName;
			}
			File file = new File(pWorkDir, unique);
			OutputStream out = new FileOutputStream(file);
			try {
				Copy(is, out);
			}
			finally {
				out.close();
			}
			return new S_TDataSource.TDataFile(type.getBaseType(), pName, file);
		}
		finally {
			is.close();
		}
	}

	private static void Copy(InputStream pIn, File pFile) throws IOException {
		OutputStream out = new FileOutputStream(pFile);
		try {
			Copy(pIn, out);
		}
		finally {
			out.close();
		}
	}

	private static void Copy(InputStream pIn, OutputStream pOut) throws IOException {
		byte[] buffer = new byte[65536];
		int n;
		while ((n = pIn.read(buffer)) > 0) {
			pOut.write(buffer, 0, n);
		}
	}

	/** Removes a file, or a folder with all it holds. */
	static void Delete(File pFile) {
		File[] children = pFile.listFiles();
		if (children != null) {
			for (File child : children) {
				Delete(child);
			}
		}
		pFile.delete();
	}

	/** The stored message; no boundary given, so the parser takes the body's first one. */
	private static final class TMessageSource implements DataSource {
		private final SharedFileInputStream iStream;

		TMessageSource(SharedFileInputStream pStream) {
			iStream = pStream;
		}

		public String getContentType() {
			return "multipart/mixed";
		}

		public InputStream getInputStream() {
			return iStream.newStream(0, -1);
		}

		public String getName() {
			return "sync message";
		}

		public OutputStream getOutputStream() throws IOException {
			throw new IOException("read-only");
		}
	}
}
