/*
 * Fills a test database with randomly generated dies, order materials, customers, jobs with print
 * runs, and products, or deletes the ones it generated earlier, driven by a properties file named
 * on the command line. main builds one instance, whose constructor opens the remote proxies, then
 * runs either clean or the create methods, and finally destroy. The create methods record
 * generated names and IDs in the instance's sets and lists, which the random pickers read later,
 * so customers, order materials and dies must be created before jobs, and jobs before products.
 * Die, order-material, customer and job names end with SUFFIX, as do product names, and the clean
 * methods select on that ending.
 */
package com.ralletor.bg.core.server.products.bs.test.db;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.products.bs.entity.Customer;
import com.ralletor.bg.core.server.products.bs.entity.Job;
import com.ralletor.bg.core.server.products.bs.entity.LazyCustomer;
import com.ralletor.bg.core.server.products.bs.entity.LazyJob;
import com.ralletor.bg.core.server.products.bs.entity.LazyOrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.OrderMaterial;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.products.bs.entity.PartParameter;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductParameter;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.products.bs.session.ProductManager;
import com.ralletor.bg.core.server.products.bs.session.ProductQuery;
import com.dorviza.server.die.clt.DIE_IIF;
import com.dorviza.server.die.clt.DIE_TDieWrapper;
import com.dorviza.server.die.clt.DIE_TGridWrapper;
import com.dorviza.server.die.clt.DIE_TProxy;
import com.dorviza.server.ordermaterial.clt.OMAT_IIF;
import com.dorviza.server.ordermaterial.clt.OMAT_TOrderMaterialWrapper;
import com.dorviza.server.ordermaterial.clt.OMAT_TProxy;
import com.dorviza.server.printrun.clt.PR_IIF;
import com.dorviza.server.printrun.clt.PR_TProxy;
import com.dorviza.server.printrun.clt.PR_TWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

public class CreateData {
	
	private static final int PRODUCT_COUNT = 1000;
	private static final int CUSTOMER_COUNT = 20; 
	private static final int DIE_COUNT = 100; 
	private static final int ORDERMATERIAL_COUNT = 30; 
	private static final int JOB_COUNT = 50;
	
	/**
	 * Appended to generated names so clean can find them again; main replaces it with the
	 * "entity_suffix" property after the constructor runs but before any create or clean call.
	 */
	private static String SUFFIX = "_BT";

	private static final double PRODUCT_CUSTOMER_PROB = .9;
	private static final double PRODUCT_ORDERMATERIAL_PROB = .9;
	/**
	 * Chance that a product gets a parent job; products with a parent are stored under that job's
	 * URL and get no random usages.
	 */
	private static final double PRODUCT_PARENT_PROB = .025;
	/**
	 * Not final because main divides it by the product count, so it becomes a per product-and-job
	 * chance: with 1000 products, 5/1000 = .005, which links each job to about five products
	 * overall.
	 */
	private static double PRODUCT_LINKED_PROB = 5.;
	/**
	 * Cumulative thresholds for the part count: a draw below .95 gives one part, below .999 two
	 * parts, otherwise three, i.e. 95%, 4.9% and 0.1%.
	 */
	private static final double [] PRODUCT_PART_COUNT = new double[] {.95, .999};
	
	/**
	 * Means and deviations feed Math.round(mean + gaussian * deviation); a negative result makes
	 * the fill loop run zero times, e.g. inks with a draw of -1.5 give round(4 - 6) = -2, so no
	 * inks.
	 */
	private static final double PART_PARAMETER_MEAN = 15.;
	private static final double PART_PARAMETER_DEVIATION = 7.5;
	private static final double PRODUCT_PARAMETER_MEAN = 15.;
	private static final double PRODUCT_PARAMETER_DEVIATION = 7.5;
	private static final double PART_INK_MEAN = 4.;
	private static final double PART_INK_DEVIATION = 4.;
	
	/**
	 * Chance that a product reuses an existing data-zone folder instead of getting a new one.
	 */
	private static final double PRODUCT_OVERLAP_PROB = .05;
	
	/**
	 * Part names are drawn without repetition per product, so this list must hold at least as many
	 * names as the largest part count, three.
	 */
	private static String [] PART_NAMES = new String [] {"Front", "Back", "Left", "Right", "Top", "Bottom", "Up", "Down"};
				
	private static final String ALPHA_NUM = "abcdefghijklmnopqrstuvwxyz0123456789";
	
	/**
	 * Every part's PDF is a copy of this file; main replaces it from the "label" property before
	 * products are created.
	 */
	private static File LABEL = new File ("test.pdf");
	
	/**
	 * One generator shared by every random helper; it is unseeded, so each run produces different
	 * data.
	 */
	Random rand = new Random ();

	private final HashSet <String> jobnames = new HashSet <String> ();
	/**
	 * Maps each created job ID to the container URL of that job; products iterate its keys to add
	 * usages.
	 */
	private final Hashtable <String, BG_TURL> jobids = new Hashtable <String, BG_TURL> ();
	/**
	 * The same job IDs in creation order, so randomJob can pick one by index.
	 */
	private final ArrayList <String> jobidsIdx = new ArrayList <String> ();
	private final HashSet <String> cusnames = new HashSet <String> ();
	/**
	 * Customer names double as customer IDs, so this list serves randomCustomer directly.
	 */
	private final ArrayList <String> cusnamesIdx = new ArrayList <String> ();
	private final HashSet <String> iDieNames = new HashSet <String> ();
	/**
	 * Die and order-material IDs returned by the server, picked by index for print runs and
	 * products.
	 */
	private final ArrayList <String> iDieIndices = new ArrayList <String> ();
	private final HashSet <String> iOrderMaterialNames = new HashSet <String> ();
	private final ArrayList <String> iOrderMaterialIndices = new ArrayList <String> ();
	private final HashSet<String> joborders = new HashSet<> ();
	private final HashSet<String> prodnames = new HashSet<> ();
	private final HashSet<String> prodids = new HashSet<> ();
	private final HashSet<String> partpaths = new HashSet<> ();
	/**
	 * Data-zone names in a list for random reuse, with datazoneNames keeping new ones unique.
	 */
	private final ArrayList <String> datazones = new ArrayList<> ();
	private final HashSet <String> datazoneNames = new HashSet<> ();
	/**
	 * These three sets are cleared at the start of each addParameters or addInks call, so keys are
	 * unique only within one product or part.
	 */
	private final HashSet <String> pppnames = new HashSet<> ();
	private final HashSet <String> ppnames = new HashSet<> ();
	private final HashSet <String> inknames = new HashSet<> ();

	private final ELM_TProxy iELMProxy;
	private final DIE_TProxy iDieProxy;
	private final OMAT_TProxy iOMATProxy;
	private final PR_TProxy iPRProxy;
	private final J_TProxy iJProxy;
	private final P_TProxy iPProxy;
	private final ProductManager iProductManager;
	private final BG_TURL iContainer;

	public static void PrintHelp () {
		System.out.println ("DBTester [-clean] propertiesFile");
	}
	
	/**
	 * The properties file is always the last argument; "-clean" is recognised only as the first.
	 */
	public static void main (String [] args) throws Exception {
		boolean clean = false;
		if(args.length<1){
			PrintHelp ();
			return;
		}
		
		if(args[0].equals ("-clean")){
			clean = true;
		}
		Properties props = new Properties ();
		props.load (new FileInputStream (args[args.length-1]));
						
		CreateData iCreator = new CreateData (props);
		
		SUFFIX = props.getProperty ("entity_suffix", SUFFIX);
		
		if(clean){
			iCreator.clean ();
		}
		else{
			// With CreatePPAndInks set to true nothing is created; only the parameters and inks of
			// all existing products are regenerated.
			boolean addPartPropertiesAndInks = Boolean.valueOf(props.getProperty ("CreatePPAndInks", "false"));
			
			// Each count is read and parsed even when its create call is skipped; a non-numeric
			// value throws NumberFormatException.
			String lLine = props.getProperty ("customer_count", Integer.valueOf (CUSTOMER_COUNT).toString ());
			if(!addPartPropertiesAndInks){
                iCreator.createCustomers (Integer.parseInt (lLine));
            }

			lLine = props.getProperty ("die_count", Integer.valueOf (DIE_COUNT).toString ());
			if(!addPartPropertiesAndInks){
				iCreator.createDies (Integer.parseInt ( lLine));
			}

			lLine = props.getProperty ("ordermaterial_count", Integer.valueOf (ORDERMATERIAL_COUNT).toString ());
			if(!addPartPropertiesAndInks){
				iCreator.createOrderMaterials (Integer.parseInt (lLine));
			}

			lLine = props.getProperty ("job_count", Integer.valueOf (JOB_COUNT).toString ());
			if(!addPartPropertiesAndInks)
				{
				iCreator.createJobs (Integer.parseInt ( lLine));
			}

			lLine = props.getProperty ("product_count", Integer.valueOf (PRODUCT_COUNT).toString ());
			int count = Integer.parseInt ( lLine);
			// Turns the expected number of linked products per job into a per-product chance; see
			// PRODUCT_LINKED_PROB.
			PRODUCT_LINKED_PROB /= count;

			// For testing purposes we use the same pdf output for all parts
			lLine = props.getProperty ("label", "test.pdf");
			LABEL = new File (lLine);
			if(!addPartPropertiesAndInks){
				iCreator.createProducts (count);
			}
			else{
				iCreator.addPartInks();
			}
		}
		iCreator.destroy ();
	}
	
	/**
	 * Builds the ELM and job proxies from the "host" property, wrapping their failures in
	 * RuntimeException; the die, order-material and print-run proxies reuse the ELM proxy and the
	 * product proxy uses its BGM client.
	 */
	public CreateData (Properties props) throws Exception {
		String lHost = props.getProperty ("host", "localhost");
		try {
			iELMProxy = new ELM_TProxy(lHost, true);
			iJProxy = new J_TProxy (lHost, true);
		} catch (Exception e) {
			throw new RuntimeException (e);
		}
		iDieProxy = new DIE_TProxy (iELMProxy);
		iOMATProxy = new OMAT_TProxy (iELMProxy);
		iPRProxy = new PR_TProxy (iELMProxy);
		iPProxy = new P_TProxy (iELMProxy.GetBGMClient ());
		
		iProductManager = iPProxy.createProductManager ();
		// Root URL under which job and product folders are created.
		iContainer = new BG_TURL (props.getProperty ("container", "file://fileserver.example/TestContainer"));
	}
	
	/**
	 * The ELM proxy, which the die, order-material, print-run and product proxies were built on,
	 * is cancelled last.
	 */
	private void destroy () {
		iPProxy.CancelConnection ();
		iPRProxy.CancelConnection ();
		iOMATProxy.CancelConnection ();
		iDieProxy.CancelConnection ();
		iJProxy.CancelConnection ();
		iELMProxy.CancelConnection ();
	}
	
	private void clean(){
		System.out.println ("Cleaning Dies");
		cleanDies ();
		System.out.println ("Cleaning OrderMaterials");
		cleanOrderMaterials ();
		System.out.println ("Cleaning PrintRuns");
		cleanPrintRuns ();
		System.out.println ("Cleaning Customers");
		cleanCustomers ();
		System.out.println ("Cleaning Jobs");
		cleanJobs ();
		System.out.println ("Cleaning Products");
		cleanProducts ();		
	}
	
	/**
	 * Opens a query for dies whose name ends in SUFFIX, then removes them in pages of 50 using
	 * 1-based inclusive ranges: 120 matches give 1-50, 51-100 and 101-120. Any exception ends the
	 * whole pass after printing it; the query is closed in finally either way.
	 */
	private void cleanDies () {
		DB_TFilter lFilter = new DB_TFilter(DIE_IIF.DieCol.Name.toString (), " like ", "%"+SUFFIX);
		DB_TFilterSet lFilterSet = new DB_TFilterSet ();
		lFilterSet.Add (lFilter);
		
		try {
			int count = iDieProxy.QueryDiesOpen (lFilterSet, null);
			int step = 50;
			for(int lIdx = 0; lIdx<count; lIdx+=step){
				int first = lIdx+1;
				int last = first+step-1;
				if(last>count){
					last=count;
				}
				Collection <DIE_TDieWrapper> dies = iDieProxy.QueryDies (first, last);
				int i = 0;
				for(DIE_TDieWrapper die : dies){
					// Prints the row position within the query, not the die ID.
					System.out.println (first + i++);
					iDieProxy.removeDie (die.getID ());					
				}
			}
		} catch (Exception lE) {
			lE.printStackTrace ();
		}
		finally{
			try {
				iDieProxy.QueryDiesClose ();
			} catch (Exception lE) {
				// ignore
			}
		}
	}
	
	/**
	 * Same paging and removal as cleanDies, applied to order materials whose name ends in SUFFIX.
	 */
	private void cleanOrderMaterials () {
		DB_TFilter lFilter = new DB_TFilter(OMAT_IIF.OrderMaterialCol.Name.toString (), " like ", "%"+SUFFIX);
		DB_TFilterSet lFilterSet = new DB_TFilterSet ();
		lFilterSet.Add (lFilter);
		
		try {
			int count = iOMATProxy.QueryOrderMaterialsOpen (lFilterSet, null);
			int step = 50;
			for (int lIdx = 0; lIdx < count; lIdx += step) {
				int first = lIdx + 1;
				int last = first + step - 1;
				if (last > count) {
					last = count;
				}
				Collection <OMAT_TOrderMaterialWrapper> omats = iOMATProxy.QueryOrderMaterials (first, last);
				int i = 0;
				for (OMAT_TOrderMaterialWrapper omat : omats) {
					System.out.println (first + i++);
					iOMATProxy.removeOrderMaterial (omat.getID ());
				}
			}
		} catch (Exception lE) {
			lE.printStackTrace ();
		}
		finally{
			try {
				iOMATProxy.QueryOrderMaterialsClose ();
			} catch (Exception lE) {
				// ignore
			}
		}
	}
	
	/**
	 * Same paging and deletion as cleanDies, applied to print runs; these carry the job names,
	 * which end in SUFFIX.
	 */
	private void cleanPrintRuns () {
		DB_TFilter lFilter = new DB_TFilter(PR_IIF.PrintRunCol.Name.toString (), " like ", "%"+SUFFIX);
		DB_TFilterSet lFilterSet = new DB_TFilterSet ();
		lFilterSet.Add (lFilter);
		
		try {
			int count = iPRProxy.QueryPrintRunsOpen (lFilterSet, null);
			int step = 50;
			for(int lIdx = 0; lIdx<count; lIdx+=step){
				int first = lIdx+1;
				int last = first+step-1;
				if(last>count){
					last=count;
				}
				Collection <PR_TWrapper> prs = iPRProxy.QueryPrintRuns (first, last);
				int i = 0;
				for(PR_TWrapper pr : prs){
					System.out.println (first + i++);
					iPRProxy.DeletePrintRun (pr.getId ());					
				}
			}
		} catch (Exception lE) {
			lE.printStackTrace ();
		}
		finally{
			try {
				iPRProxy.QueryPrintRunsClose ();
			} catch (Exception lE) {
				//Ignore
			}
		}
	}
	
	/**
	 * Pages through customers whose first customer column ends in SUFFIX; a null page array is
	 * skipped.
	 */
	private void cleanCustomers () {
		DB_TFilter lFilter = new DB_TFilter(J_IIF.sCusCols [0], " like ", "%"+SUFFIX);
		DB_TFilterSet lFilterSet = new DB_TFilterSet ();
		lFilterSet.Add (lFilter);
		
		try {
			int count = iJProxy.QueryCustomersOpen (lFilterSet, null);
			int step = 50;
			for(int lIdx = 0; lIdx<count; lIdx+=step){
				int first = lIdx+1;
				int last = first+step-1;
				if(last>count){
					last=count;
				}
				J_TCustomerWrapper [] omats = iJProxy.QueryCustomers (first, last);
				if(omats != null){
					int i = 0;
					for(J_TCustomerWrapper cus : omats){
						System.out.println (first + i++);
						iJProxy.DeleteCustomer (cus.getId ());					
					}
				}
			}
		} catch (Exception lE) {
			lE.printStackTrace ();
		}
		finally{
			try {
				iJProxy.QueryCustomersClose ();
			} catch (Exception lE) {
				// ignore
			}
		}		
	}
	
	/**
	 * Pages through jobs matching SUFFIX on the fourth job column and deletes each by its job ID.
	 */
	private void cleanJobs () {
		DB_TFilter lFilter = new DB_TFilter(J_IIF.sJobCols [3], " like ", "%"+SUFFIX);
		DB_TFilterSet lFilterSet = new DB_TFilterSet ();
		lFilterSet.Add (lFilter);
		
		try {
			int count = iJProxy.QueryJobsOpen (lFilterSet, null);
			int step = 50;
			for(int lIdx = 0; lIdx<count; lIdx+=step){
				int first = lIdx+1;
				int last = first+step-1;
				if(last>count){
					last=count;
				}
				J_TJobWrapper [] Jobs = iJProxy.QueryJobs (first, last);
				if(Jobs != null){
					int i = 0;
					for(J_TJobWrapper job : Jobs){
						System.out.println (first + i++);
						iJProxy.DeleteJob (job.getJID (), new boolean [] {false, false});
					}
				}				
			}
		} catch (Exception lE) {
			lE.printStackTrace ();
		}
		finally{
			try {
				iJProxy.QueryJobsClose ();
			} catch (Exception lE) {
				// ignore
			}
		}		
	}
	
	/**
	 * Finds products through a quick search on SUFFIX and removes them page by page; if the query
	 * cannot be created it returns after printing the error.
	 */
	private void cleanProducts () {
		ProductQuery lQuery = null;
		try {
			lQuery = iPProxy.createProductQuery ();
		} catch (Exception e) {
			e.printStackTrace ();
		}
		
		if (lQuery == null) {
			return;
		}
		ProductFilter lFilter = new ProductFilter ();
		lFilter.setQuickSearch (SUFFIX);
		lQuery.execute (lFilter);
        
        final int lSize = lQuery.size ();
		int step = 50;
        for(int pi = 0; pi< lSize; pi+=step)        {
			int first = pi+1;
			int last = first + step -1;
			if(last > lSize){
				last = lSize;
			}
			Collection<Product> lProductCollection = lQuery.list (first, step, 0);
			int i = 0;
            for(Product lProduct : lProductCollection){
				System.out.println (first + i++);
				// Each removal is caught on its own, so one failed product does not stop the rest.
				try {
					iProductManager.removeProduct (lProduct.getId ());
				} catch (Exception e) {
					e.printStackTrace ();
				}
			}
		}
		iPProxy.removeProductQuery (lQuery);		
	}

	/**
	 * Runs over every product with an empty filter, fetching one row at a time, replaces the
	 * product's parameters and each part's parameters and inks with new random ones, and saves the
	 * product; the query is removed in finally.
	 */
	private void addPartInks() throws Exception{
		ProductQuery lQuery = iPProxy.createProductQuery ();
		try {
			ProductFilter lFilter = new ProductFilter ();
			// No filter.
			lQuery.execute (lFilter);
			int lCount = lQuery.size ();
			System.out.println ("Adding Inks for " + lCount + " Products...");
			for (int lRow = 0; lRow < lCount; lRow++) {
				System.out.println("#" + lRow);
				Collection<Product> lProductCollection = lQuery.list (lRow, 1, 1);
				for(Product lProduct: lProductCollection){
					addParameters(lProduct);
					for(ProductPart lPP: lProduct.getParts()){
						addInks(lPP.getPart());
					}
					iProductManager.modifyProduct(lProduct,true);
				}
			}
		} finally {
			iPProxy.removeProductQuery(lQuery);
		}
	}
	/**
	 * For each die, stores a named die of type 0 first, because the grid needs the ID the server
	 * returns, then adds one grid and records the ID for randomDie.
	 */
	private void createDies (int aCount) throws Exception {
		System.out.println ("Create " + aCount + " dies...");
		for(int lIdx = 0; lIdx<aCount; lIdx++){
			System.out.println("#" + lIdx);
			DIE_TDieWrapper lDieWrap = new DIE_TDieWrapper ();
			lDieWrap.setName (generate (ALPHA_NUM, 3, 8, iDieNames, SUFFIX));
			lDieWrap.setType ((short) 0);
			lDieWrap = iDieProxy.addDie (lDieWrap);
					
			DIE_TGridWrapper lGrid = new DIE_TGridWrapper ();
			lGrid.setDieID (lDieWrap.getID ());
			lGrid.setGridName ("Grid 1");
			lGrid.setStationName ("Station 1");
			// Columns range over 1-9 and rows over 1-100; dividing 300 and 900 by them keeps the
			// whole grid at 300 by 900, e.g. 4 columns and 100 rows give stations of 75 by 9.
			int lNCols = rand (1, 9);
			int lNRows = rand (1, 100);
			lGrid.setNCols (lNCols);
			lGrid.setNRows (lNRows);
			lGrid.setStationHSize (300./lNCols);
			lGrid.setStationVSize (900./lNRows);
			iDieProxy.addGrid (lGrid);
			
			iDieIndices.add (lDieWrap.getID ());
		}
	}
	
	private void createOrderMaterials (int aCount) throws Exception {
		System.out.println ("Create " + aCount + " ordermaterials...");
		for(int lIdx = 0; lIdx<aCount; lIdx++){
			System.out.println("#" + lIdx);
			OMAT_TOrderMaterialWrapper lWrap = new OMAT_TOrderMaterialWrapper ();
			String lName = generate (ALPHA_NUM, 3, 8, iOrderMaterialNames, SUFFIX);
			lWrap.setName (lName);
			// A weight in the range [0, 10).
			lWrap.setWeight (10*rand ());
			lWrap.setDescription (lName + " - desc");
			lWrap = iOMATProxy.addOrderMaterial (lWrap);
			// Records the server-returned ID, which randomOrderMaterial later wraps.
			iOrderMaterialIndices.add (lWrap.getID ());
		}
	}
	
	/**
	 * Each customer's generated name is also set as its ID, which is why randomCustomer can build
	 * a LazyCustomer from the name alone.
	 */
	private void createCustomers (int aCount) throws Exception{
		System.out.println ("Create " + aCount + " customers...");
		for(int lIdx = 0; lIdx<aCount; lIdx++){
			System.out.println("#" + lIdx);
			String lCusName = generate (ALPHA_NUM, 3, 8, cusnames, SUFFIX);
			cusnamesIdx.add (lCusName);
			J_TCustomerWrapper lCus = new J_TCustomerWrapper ();
			lCus.setName (lCusName);
			lCus.setId (lCusName);
			iJProxy.CreateCustomer (lCus);
		}
	}
	
	/**
	 * Creates each job with a folder under the container, records its ID, then creates a print run
	 * for it that references a random customer, order material and die.
	 */
	private void createJobs (int aCount) throws Exception{
		System.out.println ("Create " + aCount + " jobs...");
		for(int lIdx = 0; lIdx<aCount; lIdx++){
			System.out.println("#" + lIdx);
			J_TJobWrapper lJob = new J_TJobWrapper ();

			String lJobName = generate (ALPHA_NUM, 3, 8, jobnames, SUFFIX);

			lJob.setName (lJobName);
			// Order IDs are unique within this run but carry no suffix.
			lJob.setOrderId (generate (ALPHA_NUM, 3, 8, joborders));
			
			// The job's folder is container/Jobs<SUFFIX>/<job name>; the local directory is made
			// before the job is created so the URL points at an existing path.
			BG_TURL lURL = getContainer ().Child ("Jobs"+SUFFIX).Child (lJobName);

			// create the container
			String lName = lURL.LocalName ();
			File lFile = new File (lName);
			lFile.mkdirs ();
			lJob.setUrl (lURL);
			
			String lJobId = iJProxy.CreateJob (lJob, true);
			jobids.put (lJobId, lURL);
			jobidsIdx.add (lJobId);
			
			PR_TWrapper lPR = new PR_TWrapper ();
			lPR.setName (lJobName);
			lPR.setJid (lJobId);
			Customer lCus = randomCustomer (PRODUCT_CUSTOMER_PROB);
			lPR.setCustomerID ( lCus == null ? null : lCus.getId ());
			OrderMaterial lOm = randomOrderMaterial (PRODUCT_ORDERMATERIAL_PROB);
			lPR.setOrderMaterialID ( lOm == null ? null : lOm.getId ());
			// A probability of 1 always hits, since nextDouble is below 1, so every print run gets
			// a die; iDieIndices must therefore be non-empty.
			lPR.setDie (randomDie (1.));
			iPRProxy.CreatePrintRun (lPR);			
		}
	}
	
	private BG_TURL getContainer () {		
		return iContainer;
	}

	/**
	 * For each product, builds name, ID, text fields, random references, parameters, usages and
	 * parts in memory, creating part folders and PDF files on disk, and stores the whole product
	 * with one addProduct call at the end.
	 */
	private void createProducts (int aCount) throws Exception{
		System.out.println ("Create " + aCount + " products...");
		for(int lIdx = 0; lIdx<aCount; lIdx++){
			System.out.println("#" + lIdx);
			// Only the name carries SUFFIX, which is what cleanProducts searches for; IDs are
			// unique within this run only.
			String lProdName = generate (ALPHA_NUM, 6, 12, prodnames) + SUFFIX;
			String lProdID = generate (ALPHA_NUM, 6, 8, prodids);
			Product lProd = new Product (lProdID,lProdName);
			// Description and customer reference are random with no uniqueness check, since a
			// fresh set is used.
			String lDescr = generate (ALPHA_NUM, 10, 64);
			lProd.setDescr (lDescr);
			String lCusRef = generate (ALPHA_NUM, 3, 12);
			lProd.setCusref (lCusRef);
			// Each picker needs its list filled earlier in the same run whenever the draw hits, so
			// products depend on the customer, order-material and job steps.
			lProd.setCustomer (randomCustomer (PRODUCT_CUSTOMER_PROB));
			lProd.setOrderMaterial (randomOrderMaterial (PRODUCT_ORDERMATERIAL_PROB));
			lProd.setParentJob (randomJob (PRODUCT_PARENT_PROB));					
			
			addParameters(lProd);
				
			if(lProd.getParentJob ()==null){
				// No parent job: randomly link the product to existing jobs
				for(Object lKey : jobids.keySet ()){
					String lJobID = (String)lKey;
					if(PRODUCT_LINKED_PROB > rand ()){
						ProductUsage lUsage = new ProductUsage (lProd, new LazyJob (lJobID));
						lUsage.setAmount (rand (1, 10000));
						lProd.getProductUsage ().add (lUsage);
					}
				}
			}
			// Chosen once per product, so all of a product's parts share one data-zone folder.
			String lDataZone = randomDataZone (PRODUCT_OVERLAP_PROB);
			// Set of part names.
			HashSet<String> lSet = new HashSet<> ();
			
			// Pick the part count from the cumulative probability thresholds.
			double lVal = rand ();
			int i = 0;
			for (; i < PRODUCT_PART_COUNT.length; ++i) {
				if (lVal < PRODUCT_PART_COUNT [i]) {
					break;
				}
			}
			int lPartCount = i + 1;
			
			for(i=0;i<lPartCount; i++){
				String lPartName = randomPartName (lSet);
				// Parts of unparented products go under the container; otherwise the URL is looked
				// up in jobids by the product's parent value.
				BG_TURL lURL = ((lProd.getParentJob () == null)) ? getContainer () : jobids.get (lProd.getParent ());
				// The part is named product name plus part name, its folder is
				// <base>/Products<SUFFIX>/<data zone>, and its file is a unique random name ending
				// in .pdf.
				Part lPart = new Part (lProd.getName () + lPartName, lURL.Child ("Products"+SUFFIX).Child (lDataZone), generate (ALPHA_NUM, 3, 10, partpaths)+".pdf", null);
				
				BG_TURL lFolder = lPart.getFolder ();
				File lFolderFile = new File(lFolder.LocalName ());
				lFolderFile.mkdirs ();
				File lFile = new File (lPart.getURL ().LocalName ());
				// A non-null return is an error message, which is printed; the part is still
				// added.
				String lError = BG_TUtils.CopyFile (LABEL, lFile, false);
				if (lError != null) {
					System.out.println (lError);
				}
				
				ProductPart lPP = new ProductPart (lProd, lPart);
				lProd.getParts ().add (lPP);
				
				addParameters (lPart);
				addInks (lPart);
			}
			iProductManager.addProduct (lProd,true);
		}
	}
	
	/**
	 * Replaces the part's parameters with a new set of Gaussian-sized count, using keys unique
	 * within this part and random values of 6-30 characters.
	 */
	private void addParameters (Part aPart) {
		pppnames.clear ();
		long lPPCount = Math.round (PART_PARAMETER_MEAN + rand.nextGaussian () * PART_PARAMETER_DEVIATION);
		aPart.setParameters (new HashSet<PartParameter> ());
		for(long lIdx = 0; lIdx<lPPCount; lIdx++){
			String lKey = generate (ALPHA_NUM, 6, 12, pppnames);
			String lParam = generate (ALPHA_NUM, 6, 30);
			aPart.addParameter (new PartParameter (lKey, lParam));
		}		
	}
	
	/**
	 * Replaces the part's inks with a Gaussian-sized list; each ink uses its unique random key for
	 * both of its first two values.
	 */
	private void addInks (Part aPart) {
		inknames.clear ();
		long lcount = Math.round (PART_INK_MEAN + rand.nextGaussian () * PART_INK_DEVIATION);
		aPart.setInks (new ArrayList<PartInk> ());
		for (long lIdx = 0; lIdx < lcount; lIdx++) {
			String lKey = generate (ALPHA_NUM, 6, 12, inknames);
			aPart.addInk (new PartInk (lKey, lKey, "designer"));			
		}
	}

	/**
	 * Same scheme as the Part overload, applied to the product's own parameters.
	 */
	private void addParameters (Product aProduct) {
		ppnames.clear ();
		long lPPCount = Math.round (PRODUCT_PARAMETER_MEAN + rand.nextGaussian () * PRODUCT_PARAMETER_DEVIATION);
		aProduct.setParameters (new HashSet<ProductParameter> ());
		for(long lIdx = 0; lIdx<lPPCount; lIdx++){
			String lKey = generate (ALPHA_NUM, 6, 12, ppnames);
			String lParam = generate (ALPHA_NUM, 6, 30);
			aProduct.addParameter (new ProductParameter (lKey, lParam));
		}
	}
	
	/**
	 * The first call always creates a new zone because the list starts empty; later calls reuse a
	 * random existing zone with the given probability, otherwise generate and record a new unique
	 * one.
	 */
	private String randomDataZone (double aProbability) {
		if(datazones.size ()>0 && aProbability > rand ()){
			int lIdx = rand (0, datazones.size ()-1);
			return datazones.get (lIdx);
		}
		else{
			String lDZName = generate (ALPHA_NUM, 3, 10, datazoneNames);
			datazones.add (lDZName);
			return lDZName;
		}
	}

	/**
	 * Returns a lazy reference to a random created customer with the given probability, else null;
	 * a hit needs at least one customer name in cusnamesIdx.
	 */
	private Customer randomCustomer (double aProbability) {
		if(aProbability > rand ()){
			int lIdx = rand (0, cusnamesIdx.size ()-1);
			return new LazyCustomer (cusnamesIdx.get (lIdx));
		}
		else{
			return null;
		}
	}

	/**
	 * With the given probability wraps a random recorded order-material ID, else returns null.
	 */
	private OrderMaterial randomOrderMaterial (double aProbability) {
		if(aProbability > rand ()){
			int lIdx = rand (0, iOrderMaterialIndices.size ()-1);
			return new LazyOrderMaterial (iOrderMaterialIndices.get (lIdx));
		}
		else{
			return null;
		}
	}

	/**
	 * Returns a bare die ID rather than an entity, since the print run stores only the ID.
	 */
	private String randomDie (double aProbability) {
		if(aProbability > rand ()){
			int lIdx = rand (0, iDieIndices.size ()-1);
			return iDieIndices.get (lIdx);
		}
		else{
			return null;
		}
	}

	/**
	 * With the given probability wraps a random recorded job ID, else returns null.
	 */
	private Job randomJob (double aProbability) {
		if(aProbability > rand ()){
			int lIdx = rand (0, jobidsIdx.size ()-1);
			return new LazyJob (jobidsIdx.get (lIdx));
		}
		else{
			return null;
		}
	}

	/**
	 * Draws names until one is not yet in aUsed; the add both tests and reserves it, and rand(1,
	 * length) minus one gives an index of 0-7.
	 */
	private String randomPartName (HashSet <String> aUsed) {		
		while(true){
			int lIdx = rand (1, PART_NAMES.length);
			if(aUsed.add (PART_NAMES[lIdx-1])){
				return PART_NAMES[lIdx-1];
			}
		}
	}

	/**
	 * Uses a fresh set, so the result is random but never checked against earlier calls.
	 */
	private String generate (String aChars, int aMinLen, int aMaxLen) {
		return generate (aChars, aMinLen, aMaxLen, new HashSet<String> ());
	}

	private String generate (String aChars, int aMinLen, int aMaxLen, HashSet<String> aExisting) {
		return generate (aChars, aMinLen, aMaxLen, aExisting, "");
	}
	
	/**
	 * Builds a string of random length between aMinLen and aMaxLen from aChars, appends aSuffix,
	 * and retries until aExisting accepts it; the accepted string stays in aExisting, and the
	 * suffix is part of what must be unique.
	 */
	private String generate (String aChars, int aMinLen, int aMaxLen, HashSet<String> aExisting, String aSuffix) {
		while(true){
			int lSize = rand (aMinLen, aMaxLen);
			StringBuilder sb = new StringBuilder (lSize+aSuffix.length ());
			for (int i = 0; i < lSize; i++)
				sb.append (aChars.charAt (rand.nextInt (aChars.length ())));
			
			sb.append (aSuffix);
			String lRet = sb.toString ();
			if(aExisting.add (lRet))
				return lRet;
		}
	}
		
	/**
	 * Both bounds are inclusive: rand(1, 9) is 1 + nextInt(9), i.e. 1-9; nextInt needs a positive
	 * bound, so aMax must not be below aMin.
	 */
	private int rand (int aMin, int aMax) {
		return aMin + rand.nextInt (aMax - aMin + 1);
	}
	
	/**
	 * Returns a value in [0, 1), so a test "p > rand()" succeeds with probability p.
	 */
	private double rand () {
		return rand.nextDouble ();
	}
}
