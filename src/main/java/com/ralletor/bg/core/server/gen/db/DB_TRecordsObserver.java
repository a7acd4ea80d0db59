/*
 * Turns result-set rows, one per update call, into XML documents. Each document has a root "rows"
 * element that carries the producer name, the SQL text, the first record number and the creation
 * time. Under it is one "row" per record, with a "c" child per column. When a document is full,
 * the next row starts a new document and the full one goes to the consumer observer. The consumer
 * must be set before the first rollover or the final WhenDone call, which hands over the last
 * document. Errors are stored rather than thrown and are read back through isExcOccured.
 */
package com.ralletor.bg.core.server.gen.db;

import com.dorviza.utl.mime.Base64;

import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DB_TRecordsObserver implements Observer {

	private DocumentBuilder iXMLParser;
	private Observer iXMLConsumer;
	private ResultSetMetaData iRSMD;
	private int iRecsProcessed = 0;
	private int iMaxRecs; // max recs per XML doc
	private int iCurrDocBeg = 0; // rec nbr of the current processed doc
	private String iProducerName;
	private Exception iExc;
	private String iSQL;
	private Document iCurrDoc;
	private DatatypeFactory iDatatypeFactory;
	private XMLGregorianCalendar iCreationDate;

	public DB_TRecordsObserver(String aProducerName, DocumentBuilder aXMLParser,
			String aSQL, int aMaxRecs) {
		super();
		iProducerName = aProducerName;
		iXMLParser = aXMLParser;
		iSQL = aSQL;
		iMaxRecs = aMaxRecs;
		try {
			iDatatypeFactory = DatatypeFactory.newInstance();
		} catch (Throwable th) {
			th.printStackTrace(); //not fatal.
		}
		// The first document starts at record 1. No consumer is called yet, because there is no
		// earlier document to hand over.
		PrepareXMLDoc(1);
	}

	public void setXMLConsumer(Observer aXMLConsumer) {
		iXMLConsumer = aXMLConsumer;
	}
	/**
	 * @return exception found while running this observer, or null when no exception occured
	 */
	public Exception isExcOccured() {
		return iExc;
	}

	public int getRowsProcessed() {
		return iRecsProcessed;
	}

	/**
	 * @param aDisposeExc exception to dispose or null to dispose nothing.
	 */
	public void WhenDone(Exception aDisposeExc) {
		// Hands over the pending document once and then clears it, so a repeated call sends
		// nothing. The given exception is kept only when a document was still pending.
		if (iCurrDoc != null) {
			iXMLConsumer.update(null, iCurrDoc);
			if (aDisposeExc != null)
				iExc = aDisposeExc;
		}
		iCurrDoc = null;
	}

	private void PrepareXMLDoc(int aCurrDocBeg) {
		WhenDone(null);
		DocumentBuilder b = iXMLParser;
		//
		synchronized (b) {
			// Use of the shared DocumentBuilder is serialized because DocumentBuilder instances
			// are not thread-safe.
			iCurrDoc = b.newDocument();
			// The creation time is fixed when the first document is made and is reused for every
			// later one.
			if (iCreationDate==null && iDatatypeFactory != null) {
				iCreationDate = iDatatypeFactory.newXMLGregorianCalendar(new GregorianCalendar());
			}
			Element e = iCurrDoc.createElement("rows");
			e.setAttribute("producer", iProducerName);
			e.setAttribute("select", iSQL);
			e.setAttribute("startrec", "" + aCurrDocBeg);
			if (iCreationDate!=null)
				e.setAttribute("created", iCreationDate.toXMLFormat());
			iCurrDoc.appendChild(e);
		}
		iCurrDocBeg = aCurrDocBeg;
	}
	
	public void update(Observable o, Object arg) {
		iRecsProcessed++;
		// With iMaxRecs 100, the first document holds records 1 to 100. Record 101 meets 101 >= 1
		// + 100, so it starts the next document with startrec 101.
		if (iRecsProcessed >= iCurrDocBeg + iMaxRecs) {
			PrepareXMLDoc(iRecsProcessed);
		}
		String aC = null;
		try {
			ResultSet rs = (ResultSet) arg;
			Element eROT = iCurrDoc.getDocumentElement();
			Element eRow = iCurrDoc.createElement("row");
			eROT.appendChild(eRow);
			//
			if (iRSMD == null)
				iRSMD = rs.getMetaData();
			// iRSMD comes from the first row's result set and is reused for all later rows, so
			// every row must share the same columns.
			int colCount = iRSMD.getColumnCount();
			Object aV;
			String aVS = "";
			Blob aB;
			Element eCol;
			for (int i = 1; i <= colCount; i++) {
				aC = iRSMD.getColumnLabel(i);
				// Column labels are cut at the first newline or space unless it is the first
				// character, so "AMOUNT total" becomes "AMOUNT".
				int p = aC.indexOf('\n');
				if (p > 0) aC = aC.substring(0, p);
				p = aC.indexOf(' ');
				if (p > 0) aC = aC.substring(0, p);
			
				eCol = iCurrDoc.createElement("c");
				eRow.appendChild(eCol);
				eCol.setAttribute("n", aC);

				aV = rs.getObject(i);
				if (aV != null) {
					if (aV instanceof Date) {
						if (iDatatypeFactory != null) {
							GregorianCalendar aCal = new GregorianCalendar();
							aCal.setTime((Date) aV);
							XMLGregorianCalendar aXGC = iDatatypeFactory.newXMLGregorianCalendar(aCal);
							aVS = aXGC.toXMLFormat();
						} else {
						 aVS = aV.toString();
						}
					} else if (aV instanceof Blob) {
						aB = (Blob) aV;
						aVS = Base64.encodeBytes(aB.getBytes(1, (int) aB.length()));
					} else if (aV instanceof NClob) {
						// NClob is tested before Clob because NClob extends Clob. Both are read
						// fully and trimmed.
						aVS = ReadStringFromReader(
								((NClob) aV).getCharacterStream(), true);
					} else if (aV instanceof Clob) {
						aVS = ReadStringFromReader(
								((Clob) aV).getCharacterStream(), true);
					} else {
						aVS = aV.toString();
					}
					eCol.appendChild(iCurrDoc.createTextNode(aVS));
				} else {
					// A null value gets isNull="1" and no text, which keeps it apart from an empty
					// string.
					eCol.setAttribute("isNull", "1");
				}
			}
			// for cols
		} catch (Throwable th) {
			// The failure is recorded with the last column label reached, and the row stays partly
			// filled. Later rows are still processed.
			iExc = new Exception("Problem retrieving data from ResultSet." + aC,
					th);
		}
	}

	public static String ReadStringFromReader(Reader anRdr, boolean aTrim)
			throws Exception {
		String res = null;
		char[] buf = new char[1024];
		StringBuffer aSBuff = null;
		int i = 0;
		while ((i = anRdr.read(buf, 0, buf.length)) >= 0) {
			if (aSBuff == null) {
				// Sets the buffer's starting size from the first read: 300 characters give 301,
				// and a full 1024 give 2049. An empty reader never creates the buffer, so the
				// method returns null.
				int n = 2 * buf.length + 1;
				if (i < buf.length)
					n = i + 1;
				aSBuff = new StringBuffer(n);
			}
			aSBuff.append(buf, 0, i);
		}
		if (aSBuff != null) {
			res = aSBuff.toString();
			if (aTrim)
				res = res.trim();
			aSBuff = null;
		}
		return res;
	}

}
