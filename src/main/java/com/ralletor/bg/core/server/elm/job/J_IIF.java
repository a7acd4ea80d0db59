package com.ralletor.bg.core.server.elm.job;

/** Job Interface. Contains a set of constants used by the various job packages */
public interface J_IIF
{
   /** Constant element type "job" */
   public final static String sElemTyp = "job";

   // These constants serves as up-stream member parameter constants: 

   /** Sub-command str-> "GRS320" */ 
   public static final String sScModGRS320 = "GRS320";

   /** Sub-command str-> "PDF" */ 
   public static final String sScModPDF = "PDF";

   // These constants serves as up-stream event type constants: 

   /** Job has been archived in current instance of BG */
   public final static String sJobArchived = "JobArchived";

   /** Job icon has been set in current instance of BG */
   public final static String sJobIconSet = "JobIconSet";

   /** Job URL has been changed in current instance of BG */
   public final static String sJobURL = "JobURL";

   /** Old Job URL when it has been changed in current instance of BG */
   public final static String sJobURLOld = "JobURLOld";

   /** New customer created in current instance of BG */
   public final static String sCustomerCreated = "CustomerCreated";

   /** Customer deleted in current instance of BG */
   public final static String sCustomerDeleted = "CustomerDeleted";

   /** Customer object has been changed in current instance of BG */
   public final static String sCustomerUpdated = "CustomerUpdated";

   /** New order created in current instance of BG */
   public final static String sOrderCreated = "OrderCreated";

   /** Order deleted in current instance of BG */
   public final static String sOrderDeleted = "OrderDeleted";

   /** Order object has been changed in current instance of BG */
   public final static String sOrderUpdated = "OrderUpdated";

   /** New job ticket has been created in current instance of BG */
   public final static String sJobTicketCreated = "JobTicketCreated";

   /** Job ticket has been updated in current instance of BG */
   public final static String sJobTicketUpdated = "JobTicketUpdated";

   /**  A category has been created in current instance of BG */
   public final static String sCatCreated = "CatCreated";

   /** A category has been deleted in current instance of BG */
   public final static String sCatDeleted = "CatDeleted";

   /** A location has been created in current instance of BG */
   public final static String sLocationCreated = "LocationCreated";

   /** A location has been deleted in current instance of BG */
   public final static String sLocationRemoved = "LocationRemoved";

   // These constants serves as service command constants:

   /** Drop job relevant tables service command str-> "jdroptables" */  
   public final static String sJDropTables = "jdroptables";

   /** create job command str-> "jcrea" */  
   public final static String sJCreate = "jcrea";

   /* Apply a template to a job */
   /** str-> "japplytempl" */ public static final String sJApplyTempl = "japplytempl";

   /*========================================================================
    * Performs simple db operations on the j_JOB table, which holds just the
    * core items of a job. No attached sub tables such as job params or
    * process steps or past milestones are touched nor created. Sub tables must
    * be handled via other commands. Some functions like "update" do/can not
    * operate directly but are employing helperfunctions from the j_JOB db
    * class and hence work in a two step manner.
    */
   /* Get info on job command str-> "jinfo" */
   public final static String sJInfo = "jinfo";
   /**
    * Starts with "jinfo" like sJInfo and sJInfo_cpp; the three values differ only after that
    * prefix, so compare whole strings.
    */
   public final static String sJInfoByCloudId = "jinfobycloudid";
   /* Remove job command str-> "jdel" */
   public final static String sJDelete = "jdel";
   /* Demote job command str-> "jdem" */
   public final static String sJDemote = "jdem";
   /* Relocate job to other location command str-> "jrel" */
   public final static String sJReLocate = "jrel";
   /* Archive job command str-> "jarch" */
   public final static String sJArchive = "jarch";
   /* Update job command str-> "jupd" */
   public final static String sJUpdate = "jupd";
   /* Update job cloud invited flag */
   public final static String sJSetInvited = "jsetinvited";
   /* Reset the fwd paths of all attached components to the empty string */
   public final static String sJUncloudify = "juncloudify";

   /*========================================================================
    * Performs complex/db query related operations on the j_JOB table, which
    * holds just the core items of a job. No attached sub tables such as job
    * params or process steps or past milestones are touched nor created. Sub
    * tables must be handled via other commands. Some functions like "update" do
    * not operate directly but are employing helperfunctions from the j_JOB db
    * class.
    */

   /* open query on table job, str-> "jqs" */
   public final static String sJQueryStart = "jqs";
   /* open query on table job joined with customer, str-> "jqjcs" */
   public final static String sJQueryJCStart = "jqjcs";
   /* close table job query, str-> "jqc" */
   public final static String sJQueryClose = "jqc";
   /* fetch query result from table job, str-> "jqg" */
   public final static String sJQueryGet = "jqg";
   /* fetch query(join job-customer) result from table job, str-> "jqjcg" */
   public final static String sJQueryJCGet = "jqjcg";
   /* fetch query(join job-customer-order) result from table job, str-> "jqa" */
   public final static String sJQueryAll = "jqa"; 
   /* get list of job names or folders, str -> "lj" */
   public final static String sListJobs = "lj";
   /* get list of job names or folders with customer related data, str -> "ljc" */
   public final static String sListJobsJoinCus = "ljc";
   /* find jobs by name criteria */
   public final static String sFindJob = "fj";
   /* get job info by id or name */
   public final static String sGetJobByName = "gjbn";

   /*========================================================================
    * Performs the job copy service
    */

   /* copy job, str-> "jcf" */
   public final static String sJCopyFiles = "jcf";

   /*------------------------------------------------------------------------
    * Performs the C++ job copy service
    */

   /* Create job str-> "jcrea_cpp" */
   public final static String sJCreate_cpp = "jcrea_cpp";

   /* Get job info's by JID request str-> "jinfo_cpp" */
   public final static String sJInfo_cpp = "jinfo_cpp";

   /*========================================================================
    * Performs simple db operations on the j_JOB_INK table, which holds the
    * inks of jobs.
    */
   /* Set inks of a job command str-> "jic_s" */
   public final static String sJIcSet = "jic_s";
   /* Get inks of a job command str-> "jic_g" */
   public final static String sJIcGet = "jic_g";
   /* Check if a job has inks command str-> "jic_h" */
   public final static String sJIcHas = "jic_h";
   /* Look for job candidates which could qualify as master for given inks */
   public final static String sJIcCand = "jic_c";

   /*========================================================================
    * Performs simple db operations on the j_JOB_PARAMS table, which holds just
    * the parameters of a job
    *
    * all commands are prefixed with 'jp' (for the moment) to avoid confusion
    * or doubling with element db commands
    */
   /* update job param command str-> "jpupd" */ 
   public final static String sJPUpdate = "jpupd";
   /* delete job param by name command str-> "jpdel" */ 
   public final static String sJPDelete = "jpdel";
   /* add new job param to job set command str-> "jpadd" */ 
   public final static String sJPAdd = "jpadd";
   /* get one or more job param(s) by name patterns command str-> "jpget" */ 
   public final static String sJPGet = "jpget";
   /* get specific job param names command str -> "jpgetn" */ 
   public final static String sJPNamesGet = "jpgetn";
   /* get one job param by name command str-> "jpget1" */ 
   public final static String sJPGet1 = "jpget1";
   /* replicate/copy job params to multiple jobs  command str-> "jprepl" */
   public final static String sJPRepl = "jprepl";
   /*========================================================================
    * Performs simple db operations to get/set job icon id
    */
   public final static String sJInkGet = "jiget";
   /**
    * "jiget" and "jiset" differ by one letter, unlike "jic_g" and "jic_s", which carry an
    * underscore.
    */
   public final static String sJInkSet = "jiset";
   /*========================================================================
    * Performs simple db operations on the j_JOB_INK table, which holds the
    * inks of jobs.
    */
   public final static String sJInkDel = "jidel";
   /* command str-> "jigetcpp" */
   public final static String sJInkGet_cpp = "jigetcpp";

   /*------------------------------------------------------------------------
    * Performs the C++ job params access service
    */
   /* get one or more job param(s) by name patterns command str-> "jpgetcpp" */
   public final static String sJPGet_cpp = "jpgetcpp";
   /* update one or more job param(s) by name patterns command str-> "jpupdcpp" */
   public final static String sJPUpdate_cpp = "jpupdcpp";
   /* add new job param to job set command str-> "jpaddcpp" */
   public final static String sJPAdd_cpp = "jpaddcpp";
   /**
    * Uses the same _cpp suffix as the C++ job param commands around it.
    */
   public final static String sAPJP_cpp = "apjp_cpp";
   /* get job param defs for several jobs command str-> "jpdefs_cpp" */
   public final static String sJPDefs_cpp = "jpdefs_cpp";
   /* get job info's request for CMbServ/CMbJob/CloudSrv, str-> "jqacpp" */
   public final static String sJQueryAll_cpp = "jqacpp";

   /**
    * These three values carry no j prefix, unlike most job commands here.
    */
   public final static String sJPListXML = "listxml";
   public final static String sCleanDanglingJobs = "cdj";
   public final static String sFlushDBCaches = "fdbc";

   /*------------------------------------------------------------------------
    * Performs the C++ first level Customer/Order setup, insert and modify service
    */
   /* get customer info related to a job, str-> "cinfo_cpp" */
   public final static String sCInfo_cpp = "cinfo_cpp";

   /* Customer CRUD and query */
   public final static String sCCreate = "ccrea";
   /**
    * The C++ variant of this command is sCInfo_cpp, with the same _cpp suffix.
    */
   public final static String sCInfo = "cinfo";
   public final static String sCInfoViaCloudId = "cinfovcid";
   /**
    * "cdel" deletes a customer, while the shorter "cd" below is sDelCategory; both must stay
    * distinct.
    */
   public final static String sCDelete = "cdel";
   public final static String sCUpdate = "cupd";
   /**
    * Customer queries use cqs, cqg and cqc for start, get and close, like jqs, jqg and jqc for
    * jobs; cqf has no job counterpart.
    */
   public final static String sCQueryStart = "cqs";
   public final static String sCQueryClose = "cqc";
   public final static String sCQueryGet = "cqg";
   public final static String sCQueryFind = "cqf";

   // Same with legacy commands from GUI/GeneralColl
   public final static String sListCustomers = "lc";
   /**
    * "fc" and "lc" are the customer counterparts of "fj" and "lj" for jobs.
    */
   public final static String sFindCustomer = "fc";

   /* Order CRUD and query */
   public final static String sOCreate = "ocrea";
   public final static String sOInfo = "oinfo";
   public final static String sODelete = "odel";
   public final static String sOUpdate = "oupd";
   /**
    * Order codes follow the customer set with o in place of c, but there is no order find command.
    */
   public final static String sOQueryStart = "oqs";
   public final static String sOQueryClose = "oqc";
   public final static String sOQueryGet = "oqg";

   /* Get dynamic job resource information command str-> "GetJobResourceURL" */
   public final static String sGetJobResourceURL = "GetJobResourceURL";

   // These constants serve as column-info command constants:
   public final static String sJobColInfo  = "jci";
   /**
    * All these codes end in "ci"; "cci" is for categories while "cuci" is for customers.
    */
   public final static String sOrdColInfo  = "oci";
   public final static String sCatColInfo  = "cci";
   public final static String sLocColInfo  = "lci";
   public final static String sCusColInfo  = "cuci";
   public final static String sJobParamColInfo  = "jpci";
   public final static String sInkColInfo = "inkci";

   // Operations related to partial jobs and subjobs
   public final static String sSwitchJob = "switchj";
   /**
    * "ij" and "cj" sit next to "fj" and "lj" in this short-code space; all four must stay
    * different.
    */
   public final static String sInsideJob = "ij";
   public final static String sContainsJob = "cj";
   public final static String sListSubJobNames = "lsjn";
   public final static String sIsFolderOfJob = "ifoj";
   // === JOB TICKET COMMANDS =========================================================
   /* Save a job ticket */
   public final static String sSaveJobTicket = "jts";
   /* Delete a job ticket. */
   public final static String sDeleteJobTicket = "jtd";
   /* Load a job ticket */
   public final static String sLoadJobTicket = "jtl";
   /* Copy a job ticket. */
   public final static String sCopyJobTicket = "jtc";
   /* Rename a job ticket. */
   public final static String sRenameJobTicket = "jtr";
   /* Get a list of job tickets. */
   public final static String sGetJobTickets = "jtg";
   /* Get the attributes of a job ticket. */
   public final static String sGetJobTicketAttributes = "jtag";
   /* Get the attributes of a Job out of 1 Job Ticket Rec. */
   public final static String sGet1JobTicketAttributes = "j1tag";
   // === CATEGORIES COMMANDS =========================================================
   /* Get the stored categories. */
   public final static String sGetCategories = "cga";   
   /* Get a stored category. */
   public final static String sGetCategory = "cg";   
   /* Add a category. */
   public final static String sAddCategory = "ca";   
   /* Remove a category. */
   public final static String sDelCategory = "cd";   
   /* (Re)load all categories from the DB. */
   public final static String sLoadCategories = "cgl";   
   // === LOCATIONS COMMANDS ==========================================================
   /* Add a Location. */
   public final static String sAddLocation = "al";   
   /* Remove a Location. */
   public final static String sDelLocation = "dl";   
   /* List all locations. */
   public final static String sListLocations = "ll";   

   /** Store a job JDF on disk and return the job JDFs name */
   public final static String sStoreJobJDF = "storejdf";

   // === StreamingInfo
   public final static String sGetStreamedInfo = "gstinfo"; // Get streaming info

   // Cloud-production specific commands 
   public final static String sResurrectJob = "rsj";
   /**
    * C++ counterpart of sResurrectJob, using the _cpp suffix.
    */
   public final static String sResurrectJob_cpp = "rsj_cpp";
   public final static String sContainerRelocated = "creloc";
   /**
    * The trailing 2 makes this a separate command from "creloc", not an alias.
    */
   public final static String sContainerRelocated2 = "creloc2";
   public final static String sPrepCpJob = "prepcpjob";

   // === Copy/Move Selective constants for external users
   //     Used by j_CLJob and/or c_CONTAINER
   public final static int sCopyFolderStruct  = 0;
   /**
    * The options run from 0 without gaps, so each can index an array of sCopyLength entries.
    */
   public final static int sCopyTickets       = 1; // Copies j_T_JOB_TICKETS
   public final static int sCopyFilesOverWrite= 2; // *HF_Jobstyles + AD_FILES
   /**
    * Differs from sCopyFilesOverWrite only in leaving files alone that already exist at the
    * destination base.
    */
   public final static int sCopyFilesNoOverWrite=3;//Only if Dst base doesnt contain
   public final static int sCopyHotFolders    = 4; // only *HF_Jobstyles 
   public final static int sCopyJobParams     = 5; // Copies j_T_JOB_PARAMS
   public final static int sCopyMileStones    = 6; // Copies j_T_MM_PASTJOBS
   public final static int sCopyJobInks       = 7;
   public final static int sCopyCategories    = 8; // Copies j_T_CATEGORIES + j_T_CUSTOMERS + j_T_ORDERS and sets the catregories (not customer+orders)
   /**
    * Count of the options above, 0 to 8; a new option must take 9 and raise this to 10.
    */
   public final static int sCopyLength        = 9;

   /**
    * A separate numbering; 0 and 1 collide in value with sCopyFolderStruct and sCopyTickets, so
    * the two sets must not be mixed.
    */
   public final static int sDelJobFiles =   0;
   public final static int sDelJobM2His =  1;

   // These constants serve as binary file name constants:
   public final static String sSIJob = "job.bin";
   /**
    * Every name here starts with "job" and ends in ".bin", so matching on that prefix alone
    * selects all five.
    */
   public final static String sSIJobParams = "jobparams.bin";
   public final static String sSIJobInks = "jobinks.bin";
   public final static String sSIJobPreview = "jobprvw.bin";
   public final static String sSIJobHFs = "jobhfs.bin";

   // These constants serve as db table related constants:
   public final static String sOrderTable = "Orders";
   /**
    * "Jobs" and "Jobs2" differ only by the trailing 2.
    */
   public final static String sJobTable = "Jobs";
   public final static String sJob2Table = "Jobs2";
   public final static String sJobParamTable = "JobParams";
   public final static String sCategoryTable = "Categories";
   public final static String sLocationTable = "Locations";
   public final static String sCustomerTable = "Customers";
   public final static String sInkTable = "JobInks";

   // These constants serve as table column name constants:
   public final static String[]  sJobCols = 
   {
      "JID",
      "OrderId",
      "SubOrderId",
      "Name",
      "Url",
      "CreationDate",
      "DueDate",
      "Description",
      "Category",
      "Customer",
      "ArchivedDate",
      "Actor",
      "ActorDate",
      "CustomerRef",
      "Category2",
      "Category3",
      "ScopeMode",
      "CSR",
      "CSREMail",
      "CreatedFrom",
      "ProjectId",
      "Category4",
      "Category5",
      "Category6",
      "Category7",
      "UTemplTic1",
      "UTemplTic2",
      "CloudId",
      "CloudBy",
      "CloudAt",
      "CloudML",
      "CloudPath",
      "CloudCL",
      "CloudSync",
      "LocationCategory",
   };

   /**
    * Each index must equal the position of its name in sJobCols; for example,
    * sJobCols[sJobColName] is "Name" at 3. Inserting a name shifts every later index.
    */
   public final static short sJobColJID = 0;
   public final static short sJobColOrderId = 1;
   public final static short sJobColSubOrderId = 2;
   public final static short sJobColName = 3;
   public final static short sJobColUrl = 4;
   public final static short sJobColCreationDate = 5;
   public final static short sJobColDueDate = 6;
   public final static short sJobColDescription = 7;
   public final static short sJobColCategory = 8;
   public final static short sJobColCustomer = 9;
   /**
    * Index 10 is the "ArchivedDate" column; the constant name drops the Date part.
    */
   public final static short sJobColArchived = 10;
   public final static short sJobColActor = 11;
   public final static short sJobColActorDate = 12;
   public final static short sJobColCustomerRef = 13;
   public final static short sJobColCategory2 = 14;
   public final static short sJobColCategory3 = 15;
   public final static short sJobColScopeMode = 16;
   public final static short sJobColCSR = 17;
   public final static short sJobColCSREMail = 18;
   public final static short sJobColCreatedFrom = 19;
   public final static short sJobColProjectId = 20;
   public final static short sJobColCategory4 = 21;
   public final static short sJobColCategory5 = 22;
   public final static short sJobColCategory6 = 23;
   public final static short sJobColCategory7 = 24;
   public final static short sJobColUTemplTic1 = 25;
   public final static short sJobColUTemplTic2 = 26;
   /**
    * The cloud columns run from 27 to 33; inserting one among them shifts every index from that
    * point on.
    */
   public final static short sJobColCloudId = 27;
   public final static short sJobColCloudBy = 28;
   public final static short sJobColCloudAt = 29;
   public final static short sJobColCloudML = 30;
   public final static short sJobColCloudPath = 31;
   public final static short sJobColCloudCL = 32;
   public final static short sJobColCloudSync = 33;
   /**
    * 34 is the last of the 35 names in sJobCols; a new column needs both an array entry and a new
    * index here.
    */
   public final static short sJobColLocationCategory = 34;

   public final static String[]  sJob2Cols = 
   {
      "JID",
      "Icon"
   };
   /**
    * Positions in sJob2Cols: "JID" is at 0 and "Icon" is at 1.
    */
   public final static short sJob2ColJID = 0;
   public final static short sJob2ColIcon = 1;

   public final static String[]  sJobParamCols = 
   {
      "JID",
      "Name",
      "Type",
      "TaskName",
      "Value",
      "Created",
      "ValueCLOB",
      "ID"
   };
   /**
    * Positions in sJobParamCols, from 0 to 7, in array order.
    */
   public final static short sJobParamColJID = 0;
   public final static short sJobParamColName = 1;
   public final static short sJobParamColType = 2;
   public final static short sJobParamColTaskName = 3;
   public final static short sJobParamColValue = 4;
   public final static short sJobParamColCreated = 5;
   /**
    * "ValueCLOB" sits before "ID" in the array, so ID is last at 7 of 8 names.
    */
   public final static short sJobParamColValueCLOB = 6;
   public final static short sJobParamColID = 7;

   public final static String[]  sInkCols = 
   {
      "JID",
      "SepNr",
      "SepName",
      "ColorName",
      "ColorType",
      "ColorBook",
      "ColorBookEntry",
      "ColorsRGB",
      "ColorsCMYK",
      "ScreeningType",
      "ScreeningFamily",
      "SpotFunction",
      "Angle",
      "Frequency",
      "PrintingMethod"
   };
   /**
    * Positions in sInkCols; 15 names give 0 to 14, with "JID" first as in the other job arrays.
    */
   public final static short sInkColJID = 0;
   public final static short sInkColSepNr = 1;
   public final static short sInkColSepName = 2;
   public final static short sInkColColorName = 3;
   public final static short sInkColColorType = 4;
   public final static short sInkColColorBook = 5;
   public final static short sInkColColorBookEntry = 6;
   public final static short sInkColColorsRGB = 7;
   public final static short sInkColColorsCMYK = 8;
   public final static short sInkColScreeningType = 9;
   public final static short sInkColScreeningFamily = 10;
   public final static short sInkColSpotFunction = 11;
   public final static short sInkColAngle = 12;
   public final static short sInkColFrequency = 13;
   /**
    * 14 is the last index of the 15 names; a new ink column goes at 15 unless every later index is
    * renumbered.
    */
   public final static short sInkColPrintingMethod = 14;

   public final static String[]  sOrdCols = 
   {
      "OrderId",
      "Name",
      "Description",
      "CreationDate",
      "DueDate",
      "CustomerId",
      "CustomerName"
   };
   /**
    * Positions in sOrdCols, 0 to 6 for its 7 names; "OrderId" is at 0 here but at 1 in sJobCols.
    */
   public final static short sOrdColOrderId = 0;
   public final static short sOrdColName = 1;
   public final static short sOrdColDescription = 2;
   public final static short sOrdColCreationDate = 3;
   public final static short sOrdColDueDate = 4;
   /**
    * The two customer columns of the order array sit at 5 and 6, after "DueDate".
    */
   public final static short sOrdColCustomerId = 5;
   public final static short sOrdColCustomerName = 6;

   public final static String[]  sCusCols = 
   {
      "Id",
      "Name",
      "Description",
      "Info1",
      "Info2",
      "Info3",
      "Info4",
      "Info5",
      "Contact1",
      "Contact2",
      "Contact3",
      "EMail1",
      "EMail2",
      "EMail3",
      "Street1",
      "Street2",
      "Zip",
      "City",
      "Country",
      "JobLocation",
      "PrdLocation",
      "UplLocation",
      "CloudId",
      "CloudBy",
      "CloudAt"
   
   };
   /**
    * Positions in sCusCols, 0 to 24 for its 25 names; "Id" and "Name" come first.
    */
   public final static short sCusColId = 0;
   public final static short sCusColName = 1;
   public final static short sCusColDescription = 2;
   public final static short sCusColInfo1 = 3;
   public final static short sCusColInfo2 = 4;
   public final static short sCusColInfo3 = 5;
   public final static short sCusColInfo4 = 6;
   public final static short sCusColInfo5 = 7;
   public final static short sCusColContact1 = 8;
   public final static short sCusColContact2 = 9;
   public final static short sCusColContact3 = 10;
   public final static short sCusColEMail1 = 11;
   public final static short sCusColEMail2 = 12;
   public final static short sCusColEMail3 = 13;
   public final static short sCusColStreet1 = 14;
   public final static short sCusColStreet2 = 15;
   public final static short sCusColZip = 16;
   public final static short sCusColCity = 17;
   public final static short sCusColCountry = 18;
   /**
    * The three location columns, 19 to 21, come before the cloud columns.
    */
   public final static short sCusColJobLocation = 19;
   public final static short sCusColPrdLocation = 20;
   public final static short sCusColUplLocation = 21;
   public final static short sCusColCloudId = 22;
   public final static short sCusColCloudBy = 23;
   /**
    * Last index, 24; "CloudAt" closes the array just as "CloudSync" and "LocationCategory" follow
    * the cloud columns in sJobCols.
    */
   public final static short sCusColCloudAt = 24;

   public final static String[]  sCatCols = 
   {
      "Type",
      "Category"
   };
   /**
    * Positions in sCatCols: "Type" at 0 and "Category" at 1.
    */
   public final static short sCatColType = 0;
   public final static short sCatColCategory = 1;
   /**
    * Seven type strings, CAT1 to CAT7, follow one pattern; the two IMPORT12 values below do not.
    */
   public final static String sCatType1 = "CAT1";
   public final static String sCatType2 = "CAT2";
   public final static String sCatType3 = "CAT3";
   public final static String sCatType4 = "CAT4";
   public final static String sCatType5 = "CAT5";
   public final static String sCatType6 = "CAT6";
   public final static String sCatType7 = "CAT7";
   public final static String sCatImport12_JF = "IMPORT12_JF";
   /**
    * Unlike the other values this one is mixed-case and contains a space, so it must be compared
    * exactly.
    */
   public final static String sCatImport12_Templ = "Template Job";

   public final static String[]  sLocationCols = 
   {
      "Location"
   };
   /**
    * The single column of sLocationCols, at index 0.
    */
   public final static short sLocationColLocation = 0;
}
