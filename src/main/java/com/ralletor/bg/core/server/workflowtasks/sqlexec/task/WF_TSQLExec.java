package com.ralletor.bg.core.server.workflowtasks.sqlexec.task;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TConnHandler;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.core.server.gen.db.DB_TRecordsObserver;
import com.ralletor.bg.core.server.gen.db.DB_TXMLImporter;
import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.workflowtasks.task.WF_TTask;
import com.dorviza.utl.bom.BOM;
import com.dorviza.utl.bom.BOMInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

/**
 * WF_TSQLExec implements the task executing SQL statements on a database
 */
public class WF_TSQLExec extends WF_TTask {
	
	/** the  designated name */
	public static final String sTaskName = "sqlexec";
	/**
	 * A database reference with this prefix is looked up in the config server instead of the
	 * connection handler.
	 */
	private static final String sCFSResource = "cfsresource://";
	private static final String sStmSelect = "select";
	private static final  String sStmImport = "import";
	
	/**
	 * The default and upper bound for records per select can be overridden at class load through
	 * the system properties sqlexec.maxrecs.def and sqlexec.maxrecs.max.
	 */
	private static int sMaxRecsDef = 5000;
	private static int sMaxRecsMax = 10000;
	static {
		sMaxRecsDef = Integer.getInteger("sqlexec.maxrecs.def", sMaxRecsDef);
		sMaxRecsMax = Integer.getInteger("sqlexec.maxrecs.max", sMaxRecsMax);
	}	
	
	private DB_TConnHandler iDBConnHandler;
	private DocumentBuilder iXMLParser;
	
	/**
	 * injection setter for metadata connection handling
	 * 
	 * @param pDBConnHandler conn handler
	 */
	public void setDBConnHandler(DB_TConnHandler pDBConnHandler){
		iDBConnHandler = pDBConnHandler;
	}
	
	/**
	 * inject dependency on xml parser
	 * @param pXMLParser parser for the job
	 */
	public void setXMLParser(DocumentBuilder pXMLParser){
		iXMLParser = pXMLParser;
	}

	/**
	 * run the SQL execution
	 * @param pTicket ticket in
	 */
	public int Execute(AT_TTicket pTicket) throws Exception {
		int status = 0;
		
		BeginTask(pTicket, System.getProperty(sTaskName+".lic", "aeintdbase"));

		// fetch parameters
		if(NumberTaskInputs()>0) {
			GetTaskInputContext(0); 
		}
		if(Canceled()) {
			throw new TW_ETaskCanceled(sTaskName);
		}
		// Parameters used: extdb (required, since startsWith is called on it), stm (mode), sql
		// (statement text), selectmaxrecs, flushCaches, execperinput and outname-proposal.
		Hashtable params = pTicket.Parameters();
		String extdb = (String)params.get("extdb");
		String stm = (String)params.get("stm");
		Integer selectmaxrecs = (Integer)params.get("selectmaxrecs");
		// A missing value takes the default, a negative one becomes the literal 5000, and anything
		// above the maximum is clipped; with the defaults, 20000 becomes 10000.
		int maxrecs = selectmaxrecs!=null?selectmaxrecs.intValue():sMaxRecsDef;
		if(maxrecs<0){
			maxrecs = 5000;
		}
		if(maxrecs>sMaxRecsMax){
			maxrecs = sMaxRecsMax;
		}
		String flushCaches = (String)params.get("flushCaches");
		boolean execPerInput = Boolean.TRUE.equals(params.get("execperinput"));
		
		Connection con = null;
		String extDBName = extdb;
		DB_TDB db = null;
		ArrayList<BG_TURL> xmlOutputs = null;
		try{
			// The URI path names a config-server entry that holds a folder; folder + "/database"
			// gives the name shown in messages, and the internal database is started from that
			// folder before a connection is borrowed.
			if(extdb.startsWith(sCFSResource)){
				CFS_TProxy cfsProxy = GetCFSProxy();
				String cfsFolder = (String)cfsProxy.Get(new URI(extdb).getPath());
				extDBName = (String)cfsProxy.Get(cfsFolder+"/database");
				db = new DB_TFSDB(cfsFolder, 60000L, 3);
				db.EnableAlerting(false);
				db.DoSetup();
				db.WaitUntilStarted(4000L);
				String loginfo = db.GetDBUrl();
				// Log text is cut after "pass" when "passw" appears past its first character, so
				// "jdbc:x;user=a;password=s" is logged as "jdbc:x;user=a;pass...".
				int idx = loginfo!=null?loginfo.indexOf("passw"):-1;
				if(idx>0){
					loginfo = loginfo.substring(0, idx+4)+"..."; 
				}
				Log2(0, true, "Connecting to "+loginfo);
				con = db.BorrowConnection();
			}else{
				// ReInit lets the handler refresh from the config server; if no jdbcurl is known,
				// the log line is built from the dbms, host and database entries.
				iDBConnHandler.ReInit(GetCFSProxy());
				String loginfo = (String)iDBConnHandler.GetInfo(extdb, "jdbcurl");
				if(loginfo==null){
					loginfo = " "+(String)iDBConnHandler.GetInfo(extdb, "dbms");
					loginfo += " "+(String)iDBConnHandler.GetInfo(extdb, "host");
					loginfo += " "+(String)iDBConnHandler.GetInfo(extdb, "database");
				}
				int idx = loginfo!=null?loginfo.indexOf("passw"):-1;
				if(idx>0){
					loginfo = loginfo.substring(0, idx+4)+"..."; 
				}
				Log2(0, true, "Connecting to "+loginfo);
				con = iDBConnHandler.BorrowConnection(extdb);
			}
			// A null connection only sets status 2; the execution block below is skipped because
			// it tests con.
			if(con==null){
				status = 2;
				AddMessage("ERROR", "Problem establishing connection to "+ extDBName);
			}else{
				AddMessage("INFO", "Connection established towards "+ extDBName);
			}
		}catch(Throwable e){
			// The connection goes back to whichever source it came from, and con is cleared so no
			// SQL runs.
			status = 2;
			if(db!=null){
				db.ReturnConnection(con);
			}else{
				iDBConnHandler.GiveUpConnection(extdb, con);
			}
			con = null;
			AddMessage("ERROR", "Problem establishing connection to "+ extDBName);
			Log(e);
		}
        // The connection must be returned before the cancel exception leaves the method.
        if(Canceled()) {
            ReturnConnection(db, extdb, con);
            throw new TW_ETaskCanceled(sTaskName);
        }

        // execution of the command
		Exception exc = null;
		Statement sqlStm = null;
		try{
			if(con!=null){
				// Import mode applies when either stm or sql equals "import"; each task input is
				// parsed as XML and loaded into the database.
				if(sStmImport.equals(stm) || sStmImport.equals(params.get("sql"))){
					for(int i=0; i<NumberTaskInputs(); i++){
		    			if(Canceled()) {
		    				throw new TW_ETaskCanceled(sTaskName);
		    			}
						TW_TTaskInput tti = GetTaskInputContext(i);
						File xmlFile = new File(tti.InputFile().LocalName());
						AddMessage("INFO", "Processing "+xmlFile.getName());
						
						Document doc = File2XMLDocument(iXMLParser, xmlFile);
						String importInfo = null;
						// Without an internal database, the external one is wrapped as a DB_TDB
						// only when sql itself is "import"; otherwise the file is reported as not
						// mappable.
						if(db==null && sStmImport.equals(params.get("sql"))){
							db = iDBConnHandler.Wrap(extdb);
						}
						if(db!=null){
							importInfo = DBImportXMLDoc(db, con, doc, new TLogger());
						}else{
							importInfo = "import:no mapping to internal database";
						}
						if(importInfo!=null){
							AddMessage("ERROR", importInfo);
							// Import problems lift the status to 2 but do not stop the remaining
							// inputs.
							if(status<2){
								status = 2;
							}
						}
					}
				}else{
					T_TName tname = null;
					
					String toExec = (String)params.get("sql");
					Log2(0, true, "Executing sql command on "+extDBName);
					
					sqlStm = con.createStatement();
					TW_TTaskInput tti = null;
					// The loop body runs at least once even with no inputs (tti then stays null);
					// without execperinput it stops after the first pass.
					for(int currInput=0; currInput==0 || currInput<NumberTaskInputs(); currInput++){
		    			if(Canceled()) {
		    				throw new TW_ETaskCanceled(sTaskName);
		    			}
						if(currInput<NumberTaskInputs()){
							tti = GetTaskInputContext(currInput);
						}
						// do I want to execute this command (again?)
						String execItm = toExec;
						// Marked text is run with the marker removed, fully resolved text is run
						// as is, and anything else has its smart names resolved against the
						// current input.
						if(T_TName.IsMarked(execItm)){
							execItm = T_TName.OmitMarker(execItm);
						}else if(T_TName.IsFullyResolved(execItm) ){
							// no action
						}else {
								// do I have to subtitute tnames
								if(tname==null){
									tname = GetTName(true);
								}
								boolean toExecFromOut = true;
								// The current input file's bytes, decoded by BOM or else as UTF-8,
								// become the FileContents value; if that content is itself marked,
								// the resolution check below is skipped.
								if(toExec.indexOf("FileContents")>0){
									String fileContents = null;
									try{
										// Any failure reading or decoding the file is ignored, and
										// FileContents is then not set.
										fileContents = String2Bytes(ReadFileContents(new File(tti.InputFile().LocalName())), Charset.forName("UTF-8"));										
										tname.SetValue("FileContents", fileContents);
										if(T_TName.IsMarked(fileContents)){
											toExecFromOut = false;
										}
									}catch(Throwable e){
										// file contents are optional
									};
								}	
								execItm = ResolveSmartNames(toExec);

								// Unresolved SQL sets status 2 and leaves the input loop without
								// running any statement.
								if(toExecFromOut && !WasFullyResolved(execItm, toExec)){
									status = 2;
									try{
										AddMessage("ERROR", "Problem with resolving SQL command:"+execItm);
									}catch(Throwable e){
										
									}
									break;
								}
						}
						String[] stms = WF_TDBSmartName.Split(execItm);
						// In per-input mode, messages get a suffix such as " 2/5" for the second
						// of five inputs.
						String suff = execPerInput?
								" "+Integer.toString(currInput+1)+"/"+NumberTaskInputs():"";
						// execute the command(s)
						TXMLFileProducer xmlProd = null;
						for(int i=0; exc==null && i<stms.length; i++){
			    			if(Canceled()) {
			    				throw new TW_ETaskCanceled(sTaskName);
			    			}
			    			xmlProd = null;
			    			String stm2Exec = stms[i].trim();
			    			if(stm2Exec.length()==0){
			    				continue;
			    			}
			    			// Only stm "select" produces XML; in every other mode each statement,
			    			// queries included, goes through executeUpdate.
			    			if(sStmSelect.equals(stm)){
				    			String tableName = DB_TXMLImporter.CalcTabNamFromSelect(stm2Exec);
								if(tname==null){
									tname = GetTName();
								}
								if(tableName==null){
									tableName = "unknownTableName";
								}
								// The table name parsed from the query, or "unknownTableName", is
								// set as the TableName value before OutputName() is called.
								tname.SetValue("TableName", tableName);
								String outnameProp = (String)params.get("outname-proposal");
				        		String outName =  outnameProp!=null?outnameProp:OutputName();
								BG_TURL outDir = PrepareOutputDirectory();
								// From the second statement on, a name already used as a file-name
								// prefix gets the statement number: "out.xml" for statement 2
								// becomes "out-2.xml".
								if(i>0 && OutContains(xmlOutputs, outName)){
									outName = AdaptNameForMultiStm(outName, i+1);
								}
								xmlProd = new TXMLFileProducer(outDir, outName);
								
								Log2(0, false, "<"+stm2Exec+">    maxrecs="+maxrecs+suff);
								
								// The observer stops at maxrecs records and hands each generated
								// document to xmlProd, which writes it to a file.
								DB_TRecordsObserver dbRecsOvb = new DB_TRecordsObserver(sTaskName, iXMLParser, stm2Exec, maxrecs);
								dbRecsOvb.setXMLConsumer(xmlProd);
								ResultSet rs = sqlStm.executeQuery(stm2Exec);
								// Reading stops at the first recorded exception; that exception
								// also ends the statement loop.
								while(exc==null && rs.next()){
									dbRecsOvb.update(null, rs);
									exc = dbRecsOvb.isExcOccured();
									if(Canceled()) {
										throw new TW_ETaskCanceled(sTaskName);
									}
								}
								rs.close();
								// WhenDone receives the producer's exception so it can complete
								// the last document accordingly.
								dbRecsOvb.WhenDone(xmlProd.isExcOccured());
								
								if(exc==null){
									exc = xmlProd.isExcOccured();
								}

								Log2(0, true, "nbr of records found:"+dbRecsOvb.getRowsProcessed()+suff);
			    			}else {
			    				AddMessage("INFO", "<"+stm2Exec+">"+suff);		        		
			    				int nbr_rows = sqlStm.executeUpdate(stm2Exec);
			    				AddMessage("INFO", "adapted:"+nbr_rows+suff);
			    			}	
			    			// The first producer's list is adopted as the running list, and later
			    			// lists are appended to it.
			    			if(xmlProd!=null){
			    				if(xmlOutputs==null){
			    					xmlOutputs = xmlProd.getXMLOutputs();
			    				}else{
			    					xmlOutputs.addAll(xmlProd.getXMLOutputs());
			    				}
			    			}
						}
						if(!execPerInput){
							break;
						}
					}
					sqlStm.close();
					sqlStm = null;
				}
			}
			
		}catch(Throwable e){
			status = 2;
			AddMessage("ERROR", "Problem occured while executing SQL statements.");
			Log(e);
		}finally{
			if(sqlStm!=null){
				try{
					sqlStm.close();
				}catch(Throwable e){}
			}
			// Runs on every path, so the connection is returned or the internal database is closed
			// down.
			ReturnConnection(db, extdb, con);
		}
		// An XML generation failure is thrown only after the connection is back, and then skips
		// output registration and EndTask.
		if(exc!=null){
			throw new Exception("Problem during XML generation:", exc);
		}
    	// Each written file is added to one "XML" output context and registered with its file-name
    	// pattern.
    	if(xmlOutputs!=null){
    		TW_TTaskOutput cxt = new TW_TTaskOutput("XML");
    		AddTaskOutputContext(cxt);
    		for(BG_TURL xml : xmlOutputs){
    			cxt.AddOutputFile(xml);
    			AddOutputFileTypePattern(xml.FileNameAsPattern(), "XML");
    		}
    	}
    	// flushCaches "ElemServer" asks the proxy to flush its database caches; any failure there
    	// is ignored.
    	if("ElemServer".equals(flushCaches)){
    		try{
    			GetJProxy().FlushDBCaches();
    		}catch(Throwable e){}
    	}
		EndTask(pTicket);

		return status;
	}
	
	/** hands a borrowed connection back to the internal database or to the external one's handler */
	private void ReturnConnection(DB_TDB db, String extdb, Connection con){
		// Connections from the internal database also close that database down; a null connection
		// does nothing.
		if(con!=null){
			if(db!=null){
				db.ReturnConnection(con);
				db.CloseDown(false);
			}else{
				iDBConnHandler.ReturnConnection(extdb, con);
			}
		}
	}
	
	/** creates a new name in case of multiple select-statements field by an export-task */
	private static String AdaptNameForMultiStm(String pName, int pIdx){
		// The index goes before the extension: ("data.xml", 3) gives "data-3.xml" and ("data", 3)
		// gives "data-3".
		String name = pName;
		if(pName==null){
			return name;
		}
		name = pName;
		int extPoint = pName.lastIndexOf(".");
		if(extPoint>=0){
			name = pName.substring(0, extPoint)+"-"+pIdx+pName.substring(extPoint);
		}else{
			name = pName+"-"+pIdx;
		}
		return name;
	}
	
	/** checks that at least one output already inside (happens in case of multiple select-statements fed into an export */
	private boolean OutContains(ArrayList<BG_TURL> pXMLOutputs, String pOutName){
		// A match is a file-name prefix, so "out.xml" counts as present once "out.xml" or
		// "out.xml_2" exists.
		boolean res = false;
		if(pXMLOutputs!=null){
			Iterator<BG_TURL> iter = pXMLOutputs.iterator();
			while(!res && iter.hasNext()){
				BG_TURL turl = iter.next();
				res = turl.FileName().startsWith(pOutName);
			}
		}
		return res;
	}
	/** dump document to file */
	private BG_TURL DumpDoc2File(BG_TURL pOutputDir, String pOutName, Document pDoc, int pIdx) throws Exception {
		
		if(Canceled()) {
			throw new TW_ETaskCanceled(sTaskName);
		}	
		// The index is appended only from 2 on, and names without an extension get ".xml": ("out",
		// 2) gives "out_2.xml" and ("out.xml", 1) stays "out.xml".
		String outName = pOutName;
		int extPoint = pOutName.lastIndexOf(".");
		if(extPoint<0){
			if(pIdx>1){
				outName = outName+"_"+pIdx;
			}
			outName = outName+".xml";
		}else{
			if(pIdx>1){
				outName = pOutName.substring(0, extPoint)+"_"+pIdx+pOutName.substring(extPoint);
			}
		}
		BG_TURL destFile = new BG_TURL(pOutputDir, outName);
		File f = new File(destFile.LocalName());
		AddMessage("INFO", "Dumping XML doc into "+f);
		XMLDoc2File(pDoc, f);
		return destFile;
	}

	/**
	 * Each document received through update becomes one file numbered by how many were written
	 * before; a failed write is recorded, and later documents are still attempted.
	 */
	private class TXMLFileProducer implements Observer{
		private BG_TURL iOutDir;
		private String iOutName;
		private ArrayList<BG_TURL> iXMLOutputs;
		private Exception iExc;
		
		TXMLFileProducer(BG_TURL pOutDir, String pOutName){
			iOutDir = pOutDir;
			iOutName = pOutName;
		}
		ArrayList<BG_TURL> getXMLOutputs(){
			return iXMLOutputs;
		}
		public void update(Observable pOvb, Object pDoc) {
			if(iXMLOutputs==null){
				iXMLOutputs = new ArrayList<BG_TURL>(10);
			}
			BG_TURL xmlout = null;
			try{
				xmlout = DumpDoc2File(iOutDir, iOutName, (Document)pDoc, 1+iXMLOutputs.size());
			}catch(Exception e){
				iExc = e;
			}
			if(xmlout!=null){
				iXMLOutputs.add(xmlout);
			}
		}
		Exception isExcOccured(){
			return iExc;
		}
	}

	/** (exec) as in import xml document */
	private static String DBImportXMLDoc(DB_TDB pDB, Connection pConnection, Document pDoc, Observer pLogger) throws Exception {			
		// Returns null on success, or a message when the importer reports any failed items.
		String result = null;
		DB_TXMLImporter xmlImporter = new DB_TXMLImporter(pDB, pConnection, pLogger);
		xmlImporter.setDoc(pDoc);
		int failures = xmlImporter.LoopDoc();
		if(failures>0){
			result = "Problems occured during import.";
		}
		return result;
	}	
	/** nested class prints directly to Tasks Logs */
	private class TLogger implements Observer{
		TLogger(){
		}
		public void update(Observable observable, Object o) {
			try{
				String msg = o.toString();
				Log2(0, true, msg);
			}catch(Exception e){
			}
		}
	}	
	

	// static helper methods
	/** writes the xml representation to file */
	private static void XMLDoc2File(Document pDoc, File pFile) throws Exception {
		FileOutputStream fileOs = new FileOutputStream(pFile);
		BufferedOutputStream bufOs = new BufferedOutputStream(fileOs);
    	// The document is serialized with an indent of 3 and the buffered stream is flushed before
    	// the file is closed.
    	OutputFormat format  = new OutputFormat(pDoc);
    	format.setIndent(3);
    	XMLSerializer serializer = new XMLSerializer(bufOs, format);
    	serializer.serialize(pDoc);
		bufOs.flush();
		fileOs.flush();
		fileOs.close();
	}
	
	/** (exec) decodes bytes into a string, honouring a BOM if present */
	private static String String2Bytes(byte[] pBytes, Charset pDfltCharset) throws Exception {
		// Decodes bytes into text: a detected BOM is skipped and its charset used, otherwise the
		// given default applies; null input gives null.
		String content = null;
		if(pBytes!=null){
			BOMInputStream bomIStm = new BOMInputStream(new ByteArrayInputStream(pBytes));
			BOM bom = bomIStm.getBOM();
			if(bom!=null){
				content = new String(pBytes, bom.getByteCount(), pBytes.length-bom.getByteCount(), bom.getCharsetName());
			}else{
				content = new String(pBytes, pDfltCharset);
			}
		}
		return content;
	}

	/** (exec) read contents of a file and return its bytes */
	private static byte[] ReadFileContents(File pFile) throws Exception{
		byte[] bytes = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try{
			fis = new FileInputStream(pFile);
			bis = new BufferedInputStream(fis, 4096);
			ByteArrayOutputStream os = new ByteArrayOutputStream(16384);
			byte[] buffer = new byte[2048];
			{
				int nread = 1;
				// Reads in 2048-byte chunks until read returns -1 or 0, collecting them in memory.
				while(nread>0){
					nread = bis.read(buffer);
					if(nread>0){
						os.write(buffer, 0, nread);
					}
				}
			}
			bytes = os.toByteArray();
		}finally{
			if(fis!=null){
				try{
					fis.close();
				}catch(Throwable e){}
			}
		}
		return bytes;
	}

}
