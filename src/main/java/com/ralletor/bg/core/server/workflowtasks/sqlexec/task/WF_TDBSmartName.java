/*
 * Runs one SQL query against a named external database and turns its first row into a single
 * string, with the column values joined by a separator. Callers set the connection handler,
 * database name, separator and statement before calling Calculate. Calculate checks that the
 * statement is marked or fully resolved, borrows a connection, feeds the first row to
 * TRecordsObserver and rethrows any conversion error it recorded. The connection is handed back in
 * a finally block. The static Split method breaks SQL text into statements without splitting
 * inside quotes, and WF_TSQLExec uses it too.
 */
package com.ralletor.bg.core.server.workflowtasks.sqlexec.task;

import com.ralletor.bg.core.server.gen.db.DB_TConnHandler;
import com.ralletor.bg.core.server.gen.db.DB_TRecordsObserver;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.dorviza.utl.mime.Base64;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

import javax.xml.datatype.DatatypeFactory;

/**
 * smart names for  database interaction
 */
public class WF_TDBSmartName {

	private DB_TConnHandler iDBConnHandler;
	private String iExtDB;
	private String iSelectStm;
	private String iSeparator;
	
	public void setDBConnHandler(DB_TConnHandler pDBConnHandler){
		iDBConnHandler = pDBConnHandler;
	}

	public void setExtDB(String pExtDB){
		iExtDB = pExtDB;
	}
	public void setSeparator(String pSeparator){
		iSeparator = pSeparator;
	}
	public void setStm(String pStm){
		// pStm must not be null, because Split calls endsWith on it; only the first statement is
		// kept, so "select a from t; select b from u" stores "select a from t".
		String[] stms = Split(pStm);
		if (stms != null && stms.length>=1){
			iSelectStm = stms[0];
		}
	}

	/** core calculation */
	public String Calculate() throws Exception {
		// Stays null when the query returns no row, because the observer is then never updated.
		String result = null;
		
		if(iExtDB==null){
			throw new Exception("db unspecified");
		}
		if(iSelectStm==null){
			throw new Exception("missing sql statement");
		}
		// A marked statement is used after its marker is stripped, and the stripped text replaces
		// iSelectStm; an unmarked statement is accepted only when fully resolved.
		if(T_TName.IsMarked(iSelectStm)){
			iSelectStm = T_TName.OmitMarker(iSelectStm);
		}else if(!T_TName.IsFullyResolved(iSelectStm)){
			throw new Exception("unresolved sql statement: "+iSelectStm);
		}
		Connection con = null;
		
		try{
			// If borrowing throws, the handler is told to give up the connection for this
			// database, and the error is rethrown with the database name.
			con = iDBConnHandler.BorrowConnection(iExtDB);
		}catch(Throwable e){
			iDBConnHandler.GiveUpConnection(iExtDB, con);
			throw new Exception("Problem connecting to "+iExtDB, e);
		}
		if(con==null){
			throw new Exception("Problem connecting to "+iExtDB);
		}
		Statement sqlStm = null;
		try{	
			sqlStm = con.createStatement();
			TRecordsObserver recsObsvr = new TRecordsObserver(iSeparator);

			// Only the first row is read; any further rows are ignored.
			ResultSet rs = sqlStm.executeQuery(iSelectStm);
			if(rs.next()){	
				recsObsvr.update(null, rs);		
			}
			rs.close();

			// update catches its own failures and only records them, so they must be fetched and
			// rethrown here; the catch below wraps them with the statement text.
			Exception exc = recsObsvr.isExcOccured();
			if(exc!=null){
				throw exc;
			}
			result = recsObsvr.WhenDone();
			sqlStm.close();
			sqlStm = null;

		}catch(Throwable e){
			throw new Exception("Problem during execution of: "+iSelectStm, e);
		}finally{
			if(sqlStm!=null){
				try{
					sqlStm.close();
				}catch(Throwable e){}
			}
			// Runs on success and on failure, so the borrowed connection always goes back to the
			// handler for iExtDB.
			if(con!=null){
				iDBConnHandler.ReturnConnection(iExtDB, con);
			}
		}

		return result;
	}	


	/**
	 * Builds the joined text for one result row when called as update(null, resultSet); metadata
	 * and the datatype factory are fetched lazily on first use and kept for later calls.
	 */
	private static class TRecordsObserver implements Observer{

		private ResultSetMetaData iRSMD;
		private DatatypeFactory iDatatypeFactory;
		private Exception iExc;
		private String iSeparator;
		private String iResult;

		/** creates observer for sql result sets */
		TRecordsObserver(String pSeparator){
			iSeparator = pSeparator;
		}

		/**
		 * @return the exception raised while processing the record, or null
		 */
		Exception isExcOccured(){
			return iExc;
		}

		/** when done call this (post) */
		String WhenDone(){
			return iResult;
		}

		/** stores the result */
		private void update(String pResult){
			iResult = pResult;
		}


		/** when called, the values of the current record are joined by the separator */
		public void update(Observable pOvb, Object pO) {
			StringBuffer sb = new StringBuffer(100);
			try{
				ResultSet rs = (ResultSet)pO;
				if(iRSMD==null){
					iRSMD = rs.getMetaData();
				}
				int nr_cols = iRSMD.getColumnCount();
				String label = "";
				for(int i=1; i<=nr_cols; i++){
					label = iRSMD.getColumnLabel(i);
					int enterIndx = label.indexOf((int)'\n');
					if(enterIndx>0){
						label = label.substring(0, enterIndx);
					}
					int valIndx = label.indexOf((int)' ');
					if(valIndx>0){
						label = label.substring(0, valIndx);
					}
					String val = "";
					// Dates become xs:dateTime text in the default time zone, or plain toString
					// text if no DatatypeFactory can be created; Blobs become Base64 of their
					// whole content.
					Object o = rs.getObject(i);
					if(o!=null){
						if(o instanceof Date){
							try{
								if(iDatatypeFactory==null){
									iDatatypeFactory = DatatypeFactory.newInstance();
								}
							}catch(Throwable e){
								e.printStackTrace();
							}
							if(iDatatypeFactory!=null){
								GregorianCalendar gc = new GregorianCalendar();
								gc.setTime((Date)o);
								val = iDatatypeFactory.newXMLGregorianCalendar(gc).toXMLFormat();

							}else{
								val = o.toString();
							}

						}else if(o instanceof Blob){		
							Blob blob = (Blob)o;
							val = Base64.encodeBytes(blob.getBytes(1, (int)blob.length()));

						}else if(o instanceof NClob){
							NClob nclob = (NClob)o;
							val = DB_TRecordsObserver.ReadStringFromReader(nclob.getCharacterStream(), true);

						}else if(o instanceof Clob){
							Clob clob = (Clob)o;
							val = DB_TRecordsObserver.ReadStringFromReader(clob.getCharacterStream(), true);

						}else if(o instanceof Double || o instanceof Float){
							val = Double2Txt((Number)o);

						}else{
							val = o.toString();
						}
					}else{
						// SQL NULL is written as the four letters null, so it can't be told apart
						// from a stored string "null".
						val = "null";
					}
					// The separator goes only between values: the values 1, x and NULL with
					// separator "|" give "1|x|null".
					if(i>1){
						sb.append(iSeparator);
					}
					sb.append(val);
				}
			}catch(Exception e){
				// Partial text is still stored below, but Calculate throws before it reads it.
				iExc = e;
			}
			update(sb.toString());
		}	
		
		/** converts double to string where integer without fraction is not printed as coming from scientific expr */
		private String Double2Txt(Number pDbl){
			String val = null;
			// Whole numbers print without a fraction or exponent: 3.0 gives "3" and 1.0E10 gives
			// "10000000000", while 2.5 stays "2.5"; values outside the long range saturate
			// longValue, fail the test and keep toString.
			if(Math.abs(pDbl.doubleValue()-pDbl.longValue())<1e-8){
				val = String.valueOf(pDbl.longValue());
			}else{
				val = pDbl.toString();
			}
			return val;
		}
	}

	/** (multiline) SQL string to array of one line entities */
	static String [] Split(String pSql){
		String [] stms = null;
		// Trailing semicolons are stripped one at a time by recursion, so "a;b;;" is handled as
		// "a;b".
		if(pSql.endsWith(";")){
			stms = Split(pSql.substring(0, pSql.length()-1));
		}
		else if(pSql.indexOf(";")>=0){	
			stms = pSql.split(";");			
			// a ';' inside single or double quotes does not end a statement
			ArrayList<String> tmpStms = new ArrayList<String>(1+stms.length);
			StringBuffer sb = new StringBuffer(200);
			// The quote counts run across all pieces; while either count is odd, the semicolon
			// removed by split is put back, and the next piece continues the same statement.
			int sngQuotesCount = 0;
			int dbQuotesCount = 0;
			for(int i=0; i<stms.length; i++){
				char [] chars = stms[i].toCharArray();
				for(int j=0; j<chars.length; j++){
					if(chars[j]=='\''){
						sngQuotesCount++;
					}else if(chars[j]=='\"'){
						dbQuotesCount++;
					}
					sb.append(chars[j]);
				}
				// Example: "insert into t values('a;b');select 1" splits into "insert into t
				// values('a", "b')" and "select 1"; after the first piece the count is 1, so ";"
				// is appended, and the joined statement is emitted after the second piece.
				if((sngQuotesCount%2)!=0 || (dbQuotesCount%2!=0)){
					sb.append(';');
				}else{
					String str = sb.toString().trim();
					if(str.length()>0){
						tmpStms.add(str);
					}
					sb.setLength(0);
				}
			}
			// Whatever remains when quotes are unbalanced at the end is emitted as the last
			// statement.
			if(sb.length()>0){
				String str  = sb.toString().trim();
				if(str.length()>0){
					tmpStms.add(str);
				}
			}
			stms = new String[tmpStms.size()];
			tmpStms.toArray(stms);
		}
		// Text without any semicolon comes back as a one-element array, untrimmed.
		if(stms==null){
			stms = new String[1];
			stms[0] = pSql;
		}
		return stms;
	}
}
