/*
 * Shared string and index constants for the job element: event subtype names, command identifiers,
 * column-info keys, copy and delete option indexes, info-record file names, table names, and
 * column-name arrays, each array paired with short index constants. An index constant's value is
 * the position of its column in the array, so code reads a column name as, for example,
 * sJobCols[sJobColName]. J_TCatHandler uses this pattern to name the keys of its category events.
 */
package com.ralletor.bg.core.server.elm.job;

/**
 * Fields of an interface are implicitly public, static and final; these are compile-time
 * constants, which Java copies into every class that uses them, so changing a value requires
 * recompiling those classes as well.
 */
public interface J_IIF
{
  // element identifiers
  public static final String sElemTyp = "job";
  
  // scopeelemodes
  public static final String sScModGRS320 = "GRS320";
  public static final String sScModPDF = "PDF";
  
  // element subtypes
  // events
  public static final String sJobArchived = "JobArchived";
  /**
   * J_TCatHandler passes sCatCreated and sCatDeleted to ELM_TFW.CreateEvent, the first after every
   * AddCategory and the second only when DeleteCategory reports success.
   */
  public static final String sJobIconSet = "JobIconSet";
  public static final String sJobURL = "JobURL";
  public static final String sJobURLOld = "JobURLOld";
  public static final String sCustomerCreated = "CustomerCreated";
  public static final String sCustomerDeleted = "CustomerDeleted";
  public static final String sCustomerUpdated = "CustomerUpdated";
  public static final String sOrderCreated = "OrderCreated";
  public static final String sOrderDeleted = "OrderDeleted";
  public static final String sOrderUpdated = "OrderUpdated";
  public static final String sJobTicketCreated = "JobTicketCreated";
  public static final String sJobTicketUpdated = "JobTicketUpdated";
  public static final String sCatCreated = "CatCreated";
  public static final String sCatDeleted = "CatDeleted";
  // commands
  public static final String sJDropTables = "jdroptables";    // clear db, only for debugging
  /**
   * Only the string value exists at run time, so a command is identified by it and not by the
   * constant name; giving a new constant a value already in use here would make the two commands
   * identical.
   */
  public static final String sJCreate = "jcrea";
  public static final String sJApplyTempl = "japplytempl";
  public static final String sJInfo = "jinfo";
  public static final String sJDelete = "jdel";
  public static final String sJDemote = "jdem";		// demotes the job to a subjob of another job
  public static final String sJReLocate = "jrel";
  public static final String sJArchive = "jarch";
  public static final String sJUpdate = "jupd";
  public static final String sJQueryStart = "jqs";
  public static final String sJQueryJCStart = "jqjcs";       // new jqs, uses the client name on the cur connection to spec the job container
  public static final String sJQueryClose = "jqc";
  public static final String sJQueryGet = "jqg";
  public static final String sJQueryJCGet = "jqjcg";         // new jqg, returns a bin. representation of the job info
  public static final String sJQueryAll = "jqa";             // return all jobs
  public static final String sJCopyFiles = "jcf";            // copy job infos and files
  // cpp
  public static final String sJCreate_cpp = "jcrea_cpp";
  public static final String sJInfo_cpp = "jinfo_cpp";

  public static final String sJIcSet = "jic_s";             // icon
  public static final String sJIcGet = "jic_g";
  public static final String sJIcHas = "jic_h";

  public static final String sJIcCand = "jic_c";             // icon candidate, for PS preview icon

  public static final String sJPUpdate = "jpupd";           // job param
  public static final String sJPDelete = "jpdel";
  public static final String sJPAdd = "jpadd";
  public static final String sJPGet = "jpget";
  public static final String sJPNamesGet = "jpgetn";
  public static final String sJPGet1 = "jpget1";
  public static final String sJPRepl = "jprepl";
  
  public static final String sJInkGet = "jiget";            // job ink
  public static final String sJInkSet = "jiset";
  public static final String sJInkDel = "jidel";

  /**
   * These cpp values append cpp without the underscore used by sJCreate_cpp and sJInfo_cpp, while
   * sAPJP_cpp, sJPDefs_cpp and sCInfo_cpp keep it, so a cpp value cannot be derived from its base
   * value by one rule.
   */
  public static final String sJInkGet_cpp = "jigetcpp";
  public static final String sJPGet_cpp = "jpgetcpp";
  public static final String sJPUpdate_cpp = "jpupdcpp";
  public static final String sJPAdd_cpp = "jpaddcpp";
  public static final String sAPJP_cpp = "apjp_cpp";        // "Add params to job"/"Job Params"
  public static final String sJPDefs_cpp = "jpdefs_cpp";
  public static final String sJQueryAll_cpp = "jqacpp";
  
  public static final String sCInfo_cpp = "cinfo_cpp";      // container info

  public static final String sJPListXML = "listxml";        // list job params for xml export

  public static final String sCleanDanglingJobs = "cdj";
  public static final String sFlushDBCaches = "fdbc";

  public static final String sCCreate = "ccrea";            // create container
  public static final String sCInfo = "cinfo";
  public static final String sCDelete = "cdel";
  public static final String sCUpdate = "cupd";
  public static final String sCQueryStart = "cqs";
  public static final String sCQueryClose = "cqc";
  public static final String sCQueryGet = "cqg";
  public static final String sCQueryFind = "cqf";

  /**
   * Despite the comment saying customers, this group uses the o prefix and the same crea, info,
   * del, upd, qs, qc and qg endings as the container commands above, without a find command.
   */
  public static final String sOCreate = "ocrea";            // customers
  public static final String sOInfo = "oinfo";
  public static final String sODelete = "odel";
  public static final String sOUpdate = "oupd";
  public static final String sOQueryStart = "oqs";
  public static final String sOQueryClose = "oqc";
  public static final String sOQueryGet = "oqg";

  public static final String sGetJobResourceURL = "GetJobResourceURL";      // returns the job path for a given job name
                                                                            // includes history ids and silent flag
  // columns
  public static final String sJobColInfo = "jci";
  /**
   * Column-info keys are named after the column-name arrays below (job, order, category, customer,
   * job parameter and ink); sJob2Cols has no key of its own.
   */
  public static final String sOrdColInfo = "oci";
  public static final String sCatColInfo = "cci";
  public static final String sCusColInfo = "cuci";
  public static final String sJobParamColInfo = "jpci";
  public static final String sInkColInfo = "inkci";

  public static final String sInsideJob = "ij";
  public static final String sContainsJob = "cj";
  public static final String sListSubJobNames = "lsjn";
  public static final String sIsFolderOfJob = "ifoj";         // is container a folder of a job (or the job itself)

  /**
   * The job ticket commands share the jt prefix, except sGet1JobTicketAttributes, whose value
   * starts with j1.
   */
  public static final String sSaveJobTicket = "jts";
  public static final String sDeleteJobTicket = "jtd";
  public static final String sLoadJobTicket = "jtl";
  public static final String sCopyJobTicket = "jtc";
  public static final String sRenameJobTicket = "jtr";
  public static final String sGetJobTickets = "jtg";
  public static final String sGetJobTicketAttributes = "jtag";
  public static final String sGet1JobTicketAttributes = "j1tag";
  
  // categories
  public static final String sGetCategories = "cga";        // returns the categories for a given type
  public static final String sGetCategory = "cg";           // returns the category for a given type & cat. id
  public static final String sAddCategory = "ca";           // adds one category to the db
  public static final String sDelCategory = "cd";           // deletes one category from the db
  public static final String sLoadCategories = "cgl";       // loads a sorted col of categories into the db

  // stores the JDF XML doc. as a resource
  // Returns the DocMgr's description hash
  public static final String sStoreJobJDF = "storejdf";     

  public static final String sGetStreamedInfo = "gstinfo";

  // returns the job & its history ids for a job folder, job's resource path, ...
  public static final String sResurrectJob = "rsj";         // java 
  public static final String sResurrectJob_cpp = "rsj_cpp"; // cpp, only returns a descr. string 
  
  public static final String sContainerRelocated = "creloc"; 
  public static final String sContainerRelocated2 = "creloc2";     // returns the iDB's return hash, too
  
  public static final String sPrepCpJob = "prepcpjob";

  
  // copy job
  public static final int sCopyFolderStruct = 0;		  // folder structure, archive/inbox/outbox setting
  /**
   * Copy option indexes run from 0 to 8 without gaps, one per option; overwriting and not
   * overwriting files are two separate options, 2 and 3, rather than one option with two values.
   */
  public static final int sCopyTickets = 1;
	public static final int sCopyFilesOverWrite = 2;
	public static final int sCopyFilesNoOverWrite = 3;
	public static final int sCopyHotFolders = 4;
	public static final int sCopyJobParams = 5;
	public static final int sCopyMileStones = 6;
	public static final int sCopyJobInks = 7;
	public static final int sCopyCategories = 8;
	
	/**
	 * sCopyLength is the option count, one more than the highest index 8, so an array of this
	 * length has a slot for every option; adding an option means giving it index 9 and raising
	 * sCopyLength to 10.
	 */
	public static final int sCopyLength = 9;
 
  // del job
  public static final int sDelJobFiles = 0;
  /**
   * The delete options start again at 0, so sDelJobFiles and sCopyFolderStruct share the value 0
   * and the two sets must not be mixed.
   */
  public static final int sDelJobM2His = 1;
    
  // for silent location operations, file names of info records in job folders
  public static final String sSIJob = "job.bin";
  public static final String sSIJobParams = "jobparams.bin";
  public static final String sSIJobInks = "jobinks.bin";
  public static final String sSIJobPreview = "jobprvw.bin";
  public static final String sSIJobHFs = "jobhfs.bin";
  
  // stuff for query db()
  public static final String sOrderTable = "Orders";
  public static final String sJobTable = "Jobs";
  public static final String sJob2Table = "Jobs2";
  public static final String sJobParamTable = "JobParams";
  public static final String sCategoryTable = "Categories";
  public static final String sCustomerTable = "Customers";
  public static final String sInkTable = "JobInks";
  
  /**
   * Column names of the job table in order; the trailing numbers are the positions that the
   * sJobCol constants below hold, 27 entries from 0 to 26. Inserting a name anywhere but at the
   * end shifts every later position, so each following index constant would have to be raised by
   * one to keep matching.
   */
  public static final String[] sJobCols = {
    "JID",              // 0
    "OrderId",          // 1
    "SubOrderId",       // 2
    "Name",             // 3
    "Url",              // 4
    "CreationDate",     // 5
    "DueDate",          // 6
    "Description",      // 7
    "Category",         // 8
    "Customer",         // 9
    "ArchivedDate",     // 10
    "Actor",            // 11
    "ActorDate",        // 12
    "CustomerRef",      // 13
    "Category2",        // 14
    "Category3",        // 15
    "ScopeMode",        // 16
    "CSR",              // 17
    "CSREMail",         // 18
    "CreatedFrom",      // 19
    "ProjectId",        // 20
    "Category4",        // 21
    "Category5",        // 22
    "Category6",        // 23
    "Category7",         // 24
    "UTemplTic1",        // 25   user template ticket
    "UTemplTic2"         // 26
  };

  /**
   * Indexes into sJobCols: sJobCols[sJobColName] is sJobCols[3], which is "Name". The short values
   * widen to int when used as array indexes.
   */
  public static final short sJobColJID = 0;
  public static final short sJobColOrderId = 1;
  public static final short sJobColSubOrderId = 2;
  public static final short sJobColName = 3;
  public static final short sJobColUrl = 4;
  public static final short sJobColCreationDate = 5;
  public static final short sJobColDueDate = 6;
  public static final short sJobColDescription = 7;
  public static final short sJobColCategory = 8;
  public static final short sJobColCustomer = 9;
  /**
   * This index name drops a word of its column: position 10 holds "ArchivedDate".
   */
  public static final short sJobColArchived = 10;
  public static final short sJobColActor = 11;
  public static final short sJobColActorDate = 12;
  public static final short sJobColCustomerRef = 13;
  public static final short sJobColCategory2 = 14;
  public static final short sJobColCategory3 = 15;
  public static final short sJobColScopeMode = 16;
  public static final short sJobColCSR = 17;
  public static final short sJobColCSREMail = 18;
  public static final short sJobColCreatedFrom = 19;
  public static final short sJobColProjectId = 20;
  public static final short sJobColCategory4 = 21;
  public static final short sJobColCategory5 = 22;
  public static final short sJobColCategory6 = 23;
  public static final short sJobColCategory7 = 24;
  public static final short sJobColUTemplTic1 = 25;
  /**
   * Index 26 is the last valid one, one less than the sJobCols length of 27.
   */
  public static final short sJobColUTemplTic2 = 26;

  /**
   * JID sits at index 0 here as in sJobCols, sJobParamCols and sInkCols, so index 0 reads the job
   * id in all four arrays.
   */
  public static final String[] sJob2Cols = {
    "JID",              // 0
    "Icon"              // 1
  };

  public static final short sJob2ColJID = 0;
  public static final short sJob2ColIcon = 1;
  
  /**
   * Eight names, 0 to 7; "ID" is last at 7 while "JID" is first at 0, so the two id columns sit at
   * opposite ends.
   */
  public static final String[] sJobParamCols = 
  {
    "JID",              // 0
    "Name",             // 1
    "Type",             // 2
    "TaskName",         // 3
    "Value",            // 4
    "Created",          // 5
    "ValueCLOB",        // 6
    "ID"               // 7
  };

  public static final short sJobParamColJID = 0;
  public static final short sJobParamColName = 1;
  public static final short sJobParamColType = 2;
  public static final short sJobParamColTaskName = 3;
  public static final short sJobParamColValue = 4;
  public static final short sJobParamColCreated = 5;
  public static final short sJobParamColValueCLOB = 6;
  public static final short sJobParamColID = 7;

  
  /**
   * Fifteen ink columns, 0 to 14; sInkColPrintingMethod = 14 is the last valid index.
   */
  public static final String[] sInkCols = 
  {
    "JID",              // 0
    "SepNr",            // 1
    "SepName",          // 2
    "ColorName",        // 3
    "ColorType",        // 4
    "ColorBook",        // 5
    "ColorBookEntry",    // 6
    "ColorsRGB",        // 7
    "ColorsCMYK",       // 8
    "ScreeningType",    // 9
    "ScreeningFamily",  // 10
    "SpotFunction",     // 11
    "Angle",            // 12
    "Frequency",        // 13
    "PrintingMethod"    // 14
  };

  public static final short sInkColJID = 0;
  public static final short sInkColSepNr = 1;
  public static final short sInkColSepName = 2;
  public static final short sInkColColorName = 3;
  public static final short sInkColColorType = 4;
  public static final short sInkColColorBook = 5;
  public static final short sInkColColorBookEntry = 6;
  public static final short sInkColColorsRGB = 7;
  public static final short sInkColColorsCMYK = 8;
  public static final short sInkColScreeningType = 9;
  public static final short sInkColScreeningFamily = 10;
  public static final short sInkColSpotFunction = 11;
  public static final short sInkColAngle = 12;
  public static final short sInkColFrequency = 13;
  public static final short sInkColPrintingMethod = 14;  

  /**
   * Order columns start with OrderId at 0 instead of JID; CustomerId at 5 and CustomerName at 6
   * close the array.
   */
  public static final String[] sOrdCols = {
    "OrderId",          // 0
    "Name",             // 1
    "Description",      // 2
    "CreationDate",     // 3
    "DueDate",          // 4
    "CustomerId",       // 5
    "CustomerName"      // 6
  };

  public static final short sOrdColOrderId = 0;
  public static final short sOrdColName = 1;
  public static final short sOrdColDescription = 2;
  public static final short sOrdColCreationDate = 3;
  public static final short sOrdColDueDate = 4;
  public static final short sOrdColCustomerId = 5;
  public static final short sOrdColCustomerName = 6;

  public static final String[] sCusCols = {
    "Id",               // 0
    "Name",             // 1
    "Description",      // 2
    "Info1",            // 3
    "Info2",            // 4
    "Info3",            // 5
    "Info4",            // 6
    "Info5",            // 7
    "Contact1",         // 8
    "Contact2",         // 9
    "Contact3",         // 10
    "EMail1",           // 11
    "EMail2",           // 12
    "EMail3",           // 13
    "Street1",          // 14
    "Street2",          // 15
    "Zip",              // 16
    "City",             // 17
    "Country",          // 18
    "JobLocation",      // 19
    "PrdLocation",      // 20
    "UplLocation"       // 21
    };

  /**
   * Example: sCusCols[sCusColZip] is sCusCols[16], which is "Zip"; the 22 customer columns run
   * from 0 to 21.
   */
  public static final short sCusColId = 0;
  public static final short sCusColName = 1;
  public static final short sCusColDescription = 2;
  public static final short sCusColInfo1 = 3;
  public static final short sCusColInfo2 = 4;
  public static final short sCusColInfo3 = 5;
  public static final short sCusColInfo4 = 6;
  public static final short sCusColInfo5 = 7;
  public static final short sCusColContact1 = 8;
  public static final short sCusColContact2 = 9;
  public static final short sCusColContact3 = 10;
  public static final short sCusColEMail1 = 11;
  public static final short sCusColEMail2 = 12;
  public static final short sCusColEMail3 = 13;
  public static final short sCusColStreet1 = 14;
  public static final short sCusColStreet2 = 15;
  public static final short sCusColZip = 16;
  public static final short sCusColCity = 17;
  public static final short sCusColCountry = 18;
  public static final short sCusColJobLocation = 19;
  public static final short sCusColPrdLocation = 20;
  public static final short sCusColUplLocation = 21;

  /**
   * J_TCatHandler.SendEv reads sCatCols[sCatColCategory], which is "Category", as the key for the
   * category id and sCatCols[sCatColType], which is "Type", as the key for the category type.
   */
  public static final String[] sCatCols = {
    "Type",           // 0
    "Category"        // 1
  };

  public static final short sCatColType = 0;
  public static final short sCatColCategory = 1;

  /**
   * Seven category type strings, CAT1 to CAT7, each ending in its own digit.
   */
  public static final String sCatType1 = "CAT1";
  public static final String sCatType2 = "CAT2";
  public static final String sCatType3 = "CAT3";
  public static final String sCatType4 = "CAT4";
  public static final String sCatType5 = "CAT5";
  public static final String sCatType6 = "CAT6";
  public static final String sCatType7 = "CAT7";

  // category name for imported templates
  public static final String sCatImport12_JF = "IMPORT12_JF";   // job of orig. job file, otherwise tmpl2... id
  /**
   * This value is a phrase with a space, unlike the upper-case sCatImport12_JF value above it.
   */
  public static final String sCatImport12_Templ = "Template Job";
  
}
