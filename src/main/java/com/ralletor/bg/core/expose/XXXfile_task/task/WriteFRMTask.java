/*
 * Turns the output of an earlier rip step into engraving input: it finds the per-colour separation
 * TIFFs of every tile, moves them into a job subfolder under short side/head/colour names, and
 * writes a sectioned text .FRM file that describes channels, sizes and page names. Execute drives
 * the work in a fixed order: extractXXXInfo_NoResultsDict, then getExtraInfo, then
 * renameOutputFiles, then writeXXXfiles. Each step consumes the colour vectors produced by the one
 * before. Session data comes from ancestor task tickets, the file server and the configuration
 * server. The static foundC..foundK flags, set during extraction, later decide which colour set
 * the FRM file declares.
 */
package com.ralletor.bg.core.expose.XXXfile_task.task;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Task wrapper worker whose Execute returns 0 on success and 2 on any failure, after adding an
 * ERROR or INFO message to the task.
 */
public class WriteFRMTask extends TW_TTask
{
	/**
	 * Interned property names, used both as keys in the file server size query and to read the
	 * sizes back from its reply.
	 */
	public static final String VSizeSTRING	=	new String("VSize").intern();
	public static final String HSizeSTRING	=	new String("HSize").intern();

	/**
	 * Count of "_Dempty" placeholder files already matched for the current tile. FindFile reads it
	 * to build the next placeholder name and bumps it after each match; the extraction loops reset
	 * it to 0 at the start of every tile.
	 */
	static int number;
	/**
	 * Each of these four flags is 1 when every tile has a file for that colour and 0 otherwise.
	 * They are static, so all instances of this class share them: extractXXXInfo_NoResultsDict
	 * writes them and writeXXXfiles reads them.
	 */
	static int foundC;
	static int foundM;
	static int foundY;
	static int foundK;


  	/**
  	 * Process entry point; the class name becomes the application name given to the task wrapper.
  	 */
  	public static void main(String[] args)
  	{
    	Initialize(WriteFRMTask.class.getName(), args);
  	}
//====================================================================

	protected static void Initialize(String appName, String[] options)
	{
    	// Passes the command-line options through PropertyCatcher, then reads the server name from
    	// the bgm.servername system property. The worker thread limit comes from the
    	// task.maxthreads property and defaults to 1 when that property is absent.
    	String[] opt = PropertyCatcher.CatchProperties(options);

    	String bgServerName = System.getProperty("bgm.servername");
    	// The thread limit is set before TW_TTask.Init so it is already in place when the wrapper
    	// starts.
    	TW_TTask.SetMaxWorkerThreads(Integer.getInteger("task.maxthreads",1).intValue());

    	TW_TTask.Init(opt,appName,bgServerName);
  	}
//====================================================================

    protected void Log2 (int severity, boolean bWriteTime, String txt, AT_TTicket ticket) throws Exception
    {
    	SimpleDateFormat dfm = null;
    	StringBuffer sb = null;
    	// Only severity 0 or below is logged; any positive severity drops the message.
    	if (severity > 0)
    		return;	// No info

    	if (dfm == null)
    		dfm = new SimpleDateFormat("ddMM'-'HH:mm:ss'::'");

    	if (sb == null)
    		sb = new StringBuffer(400);

    	// Builds one line as the task id, a colon, an optional ddMM-HH:mm:ss:: timestamp, then the
    	// text. For example, task 17 at 3 March 14:05:09 gives "17:0303-14:05:09::text".
    	sb.setLength(0);
    	sb.append(TaskID()).append(":");

    	if (bWriteTime)
    		sb.append(dfm.format(new Date()));


    	sb.append (txt);
    	sb.append ("\n");
    	Log ( sb.toString() );
    	// When a ticket is passed, its human-readable dump is logged as a separate entry after the
    	// message.
    	if (ticket != null)
    		Log (BG_THumanReadableOutputStream.AsString(ticket)+"\n");
    }


    protected void Log2 (int severity, boolean bWriteTime, String txt) throws Exception
    {
    	// Same severity filter as the four-argument form, which it calls with no ticket.
    	if (severity > 0)
    		return;	// No info

    	Log2 (severity,bWriteTime,txt,null);
    }

	/**
	 * Each failure path adds an ERROR message and returns 2, and only the full pipeline ending in
	 * writeXXXfiles returns 0.
	 */
	@Override
  	public int Execute(AT_TTicket ticket) throws Exception
    {
        // check License
        if(!CheckLicense("FLHEFRMTASK")){
            AddMessage("ERROR", "Execution failed, No License");
            return 2;
        }

    	// The task id is needed later by getExtraInfo to look up ancestor tasks through the task
    	// manager.
    	String id = (String)ticket.TaskInfo().get("ID");					// Get id of this task
		Hashtable prevResultHT = (Hashtable)ticket.TaskInfo().get("ResultsFromPreviousTask");	// Get the results of the previous task
		Vector XXXinfo;

		try
		{
			// Only the presence of this table is checked here; extractXXXInfo_NoResultsDict counts
			// its PCCR_ keys to learn the tile count.
			if(prevResultHT == null)													    // If there are no results
    		{
    			AddMessage("ERROR", "Execution failed, There are no results from the rip");
    			return 2;
    		}

    		//-----------------------------------------------------------------
    		// Get the information about the session from the previous ticket
    		//-----------------------------------------------------------------
    		XXXinfo = extractXXXInfo_NoResultsDict(ticket);				// Extract the results from the XXX before

    		// A null result means extraction threw; colours with no file for some tile are simply
    		// dropped and are not an error here.
    		if(XXXinfo == null)
    		{
    			AddMessage("ERROR", "Execution failed, Could not extract the rip results from the ticket");
    			return 2;
    		}

	    	// These defaults are overwritten below from the getExtraInfo table before any of them
	    	// is used.
	    	String sizeH = "Not available";
	    	String sizeV = "Not available";
	    	String side = "0";
	    	String sizeMinMarging = "0.0";
	    	String sizeplusMarging = "0.0";
	    	String overlap = "0";
	    	String sides = "0";
	    	String titleName = "0";
	    	Hashtable ht = new Hashtable(3);

			//-------------------------------------------
			// Get side, sizeH and sizeV from the images
			//-------------------------------------------
		    try {
		    	// getExtraInfo catches its own exceptions and returns null. In that case the
		    	// lookups below throw, and the outer handler ends the task with code 2; the same
		    	// happens if any expected key is missing.
		    	ht = getExtraInfo(XXXinfo, id);
		    }catch(Exception e)
		    {
	    		Log ("Could not fetch sizes or side from table \n");
		    }

			//------------------------------------------
			// Get the extra information on the session
			//------------------------------------------
			Object tmp1 = ht.get("side");
			Object tmp2 = ht.get("vSize");
			Object tmp3= ht.get("hSize");
			Object tmp4 = ht.get("overlap");
			Object tmp5= ht.get("impName");
			Object tmp7= ht.get("sidesSelection");

			side = tmp1.toString();
			sizeV = tmp2.toString();
			sizeH = tmp3.toString();
			overlap = tmp4.toString();
			titleName = tmp5.toString();
			sides = tmp7.toString();

			//----------------------------------------------
			// Get all extra information from the ticket
			//----------------------------------------------

			BG_TURL outputfolder =  (BG_TURL)ticket.TaskInfo().get("JobFolderURL");
			// The job folder becomes a local path ending in a backslash, so the folder names below
			// are joined with Windows separators.
			String outputPath = outputfolder.LocalName(true)+"\\";

			// Create the output directiory for the tiff files
 			String tiffPathName = titleName + "_" + sides;
			// TIFF subfolder name, for example impName "Box" with sidesSelection "01" gives
			// "Box_01".
			String tiffPath = outputPath + tiffPathName;

			Log("Writing TIF files to path: "+tiffPath+"\n");

			//----------------------------------------------------------
			// write the tiff files to the found path
			//----------------------------------------------------------
			String f = tiffPath+ "\\hallo";
			File fee = new File(f);
			// A dummy child file name is used only to obtain the folder as a parent. Plain mkdir
			// creates just that last level, so the job folder itself must already exist.
			fee.getParentFile().mkdir();


	  		// The FRM base name pairs the graphic name with the side code, for example "Box_0".
	  		String fileName = titleName+"_"+side;
	  		// The FRM destination comes from the task parameter "Path"; when it is absent,
	  		// toString throws and the task ends with code 2.
	  		Object fPath = ticket.Parameters().get("Path");
			Log ("Writing FRM files to path: " + fPath.toString() +"\n");
            //----------------------------------------------------------
	        // Create the output directory for the FRM files
            //----------------------------------------------------------
            String g = fPath.toString()+"\\hallo";
            File gee = new File(g);
            // Creates the FRM folder in the same way as the TIFF folder, one level only.
            gee.getParentFile().mkdir();

            //----------------------------------------------------------
	        // Rename the rip outputfiles to the correct filenames
            //----------------------------------------------------------
            XXXinfo = renameOutputFiles(XXXinfo, tiffPath);

            // After this call the colour vectors hold plain new file names ordered by head number
            // instead of URL and letter pairs. writeXXXfiles depends on that layout.
            if(XXXinfo == null)
            {
            	AddMessage("ERROR", "Execution failed, Could not rename the outputfiles");
            	return 2;
            }

            //----------------------------------------------------------
	        // Write the FRM-files to the outputfolder
            //----------------------------------------------------------
            if(!writeXXXfiles(XXXinfo, fPath.toString(),fileName, outputPath, tiffPathName, overlap, sizeV, sizeH))
            {
            	AddMessage("ERROR", "Execution failed, Could not write the FRM files");
            	return 2;
            }

	  		// Success is only reported after the FRM file was written and closed.
	  		AddMessage("INFO", "Execution was succesfull");
            return 0;
		}
		catch(Exception e)
		{
			AddMessage("ERROR", "Execution failed, an exception occured");
			return 2;
		}
    }


    //*****************************************************************
	//*****************************************************************
	//**
	/** Pads the number with leading zeros to three characters
	*/
	private String getThreeCharacterString(int i)
	{
		// Zero-pads to three characters, for example 7 gives "007", 42 gives "042", and 123 or
		// larger is returned unchanged.
		String result="";
		if(i < 10)
    		result = "00";
    	else if(i < 100)
    		result = "0";

        return result+i;
	}

	/**
	 * Resolves the file for tile i and colour t, or returns null when neither the colour file nor
	 * a placeholder exists, or when anything throws.
	 */
	private String FindFile(String prefix, String suffix, int i, char t)
	{
		try{
		int empty= 0;
		String key="";
		String e = "";
		String result="";
    	// Tile numbers below 10 get one leading zero, so names always carry at least two digits,
    	// for example tile 3 becomes "03".
    	if(i<10)
    		key = "0";
		// Base candidate, for example prefix "Sample", tile 3, colour 'K' gives "Sample03_K.tif".
		e = prefix + key + i + "_" + t + suffix;
		result=e;
		String local = new BG_TURL(e).LocalName(true);
		// When the colour file is absent, an empty placeholder stands in for it. The first
		// placeholder in a tile is "_Dempty" and later ones are "_Dempty_c001", "_Dempty_c002" and
		// so on, according to number.
		if(!new File(local).exists())
		{
			empty=1;
			if(number==0)
				e = prefix + key + i + "_Dempty" + suffix;
			else
				e = prefix + key + i + "_Dempty_c"+getThreeCharacterString(number)+ suffix;

			result=e;
			local = new BG_TURL(e).LocalName(true);
			// With no placeholder either, the tile lacks this colour, and the caller clears that
			// colour's found flag.
			if(!new File(local).exists())
			{
				return null;
			}
		}
		else
		{
			// Take the last existing numbered copy
			int c = 0;
			// Walks the numbered copies "_K_c001", "_K_c002", and so on until one is missing.
			// result trails one step behind e, so it ends on the last name that exists, for
			// example "Sample03_K_c001.tif" when "_c002" is absent.
			while(new File(local).exists())
			{
				c++;
				result=e;
				e = prefix + key + i + "_" + t + "_c"+getThreeCharacterString(c)+ suffix;
				local = new BG_TURL(e).LocalName(true);
			}
		}


		// number advances only after a placeholder match, so each further empty colour within the
		// same tile looks for the next numbered placeholder.
		if(empty==1)
			number++;


		return result;
		}catch(Exception e)
		{
			return null;
		}
	}

	//*****************************************************************
	//*****************************************************************
	//**
	/** Extracts all the usefull information from the previous task

	*/
	private Vector extractXXXInfo_NoResultsDict(AT_TTicket ticket)
	{
		int nmbrOfTiles;

		String key;
		int pos;
		try
		{
			// Builds four colour vectors in the order cyan, magenta, yellow, black. Each one
			// alternates a file URL with its colour letter, one pair per tile. Colours missing in
			// any tile are removed, and null is returned on any exception.
			Log ("Getting the number of tiles \n");

			Hashtable mrResults = (Hashtable)ticket.TaskInfo().get("ResultsFromPreviousTask");
			Enumeration keyEnum = mrResults.keys();

			nmbrOfTiles =0;
			// The number of PCCR_ keys is taken as the tile count, and tiles are probed as 1 to
			// that count.
			while(keyEnum.hasMoreElements())
			{
				String values = keyEnum.nextElement().toString();
				if(values.startsWith("PCCR_"))
				{
					nmbrOfTiles++;
				}
			}

			// The first input file name is used only to derive the common name prefix of all tile
			// files.
			BG_TURL bgT = ticket.Inputs().elementAt(0);

			Log ("finding all files \n");
			Vector separatedName= new Vector();
			separatedName.addElement(new Vector());	// Cyan
			separatedName.addElement(new Vector());	// Magenta
			separatedName.addElement(new Vector());	// Yellow
			separatedName.addElement(new Vector());	// Black
			Vector cVector = (Vector)separatedName.elementAt(0);
			Vector mVector = (Vector)separatedName.elementAt(1);
			Vector yVector = (Vector)separatedName.elementAt(2);
			Vector kVector = (Vector)separatedName.elementAt(3);

			String tmpName = bgT.toString();
			// The character two places before the last underscore tells which naming form the
			// input has. "Sample01_K.tif" finds '0' and cuts 2 characters, and
			// "Sample01_K_c001.tif" finds '_' and cuts 4 ("01_K"). "Sample01_Dempty_c001.tif"
			// finds 't' and cuts 9 ("01_Dempty"). Each of these yields "Sample".
			pos = tmpName.lastIndexOf('_');
			key =  tmpName.substring(pos-2,pos-1);

			String name;
			if(key.equals("_"))
				name = tmpName.substring(0,pos-4);
			else if(key.equals("t"))
				name = tmpName.substring(0,pos-9);
			else
				name = tmpName.substring(0,pos-2);

			String ext = ".tif";

			Log ("In total, "+nmbrOfTiles+" files,\n starting with "+name+" and\n ending with "+ext+"\n");

			// The flags start set and are cleared by the probing pass below, so a colour survives
			// only if every tile has it.
			foundC = 1;
			foundM = 1;
			foundY = 1;
			foundK = 1;

			for(int j=1;j<=nmbrOfTiles;j++)
			{
				// Each tile restarts the placeholder count. Both passes probe colours in the same
				// K, C, M, Y order, so the second pass resolves the same placeholders as the
				// first.
				number=0;
				if(FindFile(name,ext,j,'K') == null)
					foundK=0;
				if(FindFile(name,ext,j,'C')==null)
					foundC=0;
				if(FindFile(name,ext,j,'M')==null)
					foundM=0;
				if(FindFile(name,ext,j,'Y')==null)
					foundY=0;
			}

			// The second pass collects the files only for colours that passed the first one, so
			// every kept vector has exactly one pair per tile.
			for(int j=1;j<=nmbrOfTiles;j++)
			{
				number=0;
				if(foundK==1)
				{
					String e=FindFile(name,ext,j,'K');
					Log("Found file (K):"+e+"\n");
					kVector.addElement(new BG_TURL(e));
					kVector.addElement("K");
				}

				if(foundC==1)
				{
					String e=FindFile(name,ext,j,'C');
					Log("Found file (C):"+e+"\n");
					cVector.addElement(new BG_TURL(e));
					cVector.addElement("C");
				}
				if(foundM==1)
				{
					String e=FindFile(name,ext,j,'M');
					Log("Found file (M):"+e+"\n");
					mVector.addElement(new BG_TURL(e));
					mVector.addElement("M");
				}
				if(foundY==1)
				{
					String e=FindFile(name,ext,j,'Y');
					Log("Found file (Y):"+e+"\n");
					yVector.addElement(new BG_TURL(e));
					yVector.addElement("Y");
				}
			}

			// Removing empty colours keeps the relative C, M, Y, K order. Element 0 is therefore
			// the first surviving colour, which the later steps use as the reference.
			if(foundC==0)
				separatedName.removeElement(cVector);
			if(foundM==0)
				separatedName.removeElement(mVector);
			if(foundY==0)
				separatedName.removeElement(yVector);
			if(foundK==0)
				separatedName.removeElement(kVector);


			return separatedName;

		}catch(Exception e)
		{
			return null;
		}
	}

	// Extracts the separation files per process color from the rip results
  	private Vector extractXXXInfo(Hashtable mrResults)
  	{
  		// Builds the same four-vector cyan, magenta, yellow, black layout of URL and letter pairs
  		// as extractXXXInfo_NoResultsDict, but reads it from the rip result tables. Returns null
  		// if any lookup or cast fails.
  		Vector vec = null;

  		Vector pages;
		Vector pccrResults;
		Vector seperations;

		Hashtable pccrResult;
		Hashtable pageHT=null;
		Hashtable separationsHT;
		Hashtable inkHT;


		String group;
		String name;
		BG_TURL filename;

		try
		{
			vec = new Vector();

			pccrResults = new Vector();
			Enumeration keyEnum = mrResults.keys();
			vec.addElement(new Vector());	// Cyan
			vec.addElement(new Vector());	// Magenta
			vec.addElement(new Vector());	// Yellow
			vec.addElement(new Vector());	// Black
			Vector cVector = (Vector)vec.elementAt(0);
			Vector mVector = (Vector)vec.elementAt(1);
			Vector yVector = (Vector)vec.elementAt(2);
			Vector kVector = (Vector)vec.elementAt(3);

			Log ("Parsing the results from the riptask \n");
			// Only the PCCR_ entries of the result table are treated as per-tile rip results.
			while(keyEnum.hasMoreElements())
			{
				String values = keyEnum.nextElement().toString();
				if(values.startsWith("PCCR_"))
				{
					pccrResults.addElement(mrResults.get(values));
				}
			}

			// Each PCCR_ result adds its own process separations, so a colour vector gains one
			// pair per tile.
			for(int k=0;k<pccrResults.size();k++)
			{

			pccrResult = (Hashtable)pccrResults.elementAt(k);
			pages = (Vector)pccrResult.get("Pages");
			seperations= null;
			//---------------------------------------
			// find the seperations
			//---------------------------------------
			for(int i=0;i<pages.size();i++)
				{
				// Takes the separations of the first page with exactly four, by forcing the loop
				// index to the end. Otherwise the last page's separations are kept.
				pageHT = (Hashtable)pages.elementAt(i);
				seperations = (Vector)pageHT.get("Seps");
				if(seperations.size()==4)
					i=pages.size();	// leave the first loop
				}

			// Null is only possible when the Pages list is empty.
			if(null == seperations)
			{
				AddMessage("ERROR", "Execution failed, this output does not contains enough info");
				return null;
			}

			//---------------------------------------
			// get the separated filenames
			//---------------------------------------
			for(int j=0;j<seperations.size();j++)
			{
				separationsHT = (Hashtable)seperations.elementAt(j);
				// Only the first ink and the first separation name of each separation are used.
				inkHT = (Hashtable)((Vector)separationsHT.get("Inks")).elementAt(0);
				group = inkHT.get("Group").toString();
				name = inkHT.get("Name").toString();
				filename = (BG_TURL)((Vector)separationsHT.get("SepNames")).elementAt(0);

				Log("Found file: "+filename.toString()+"\n");
				// Inks outside the "process" group, or with other names, are skipped, so spot
				// colours never reach the colour vectors.
				if(group.toLowerCase().equals("process") && name.toLowerCase().equals("cyan"))
				{
					cVector.addElement(filename);
					cVector.addElement("C");
				}
				else if(group.toLowerCase().equals("process") && name.toLowerCase().equals("magenta"))
				{
					mVector.addElement(filename);
					mVector.addElement("M");
				}
				else if(group.toLowerCase().equals("process") && name.toLowerCase().equals("yellow"))
				{
					yVector.addElement(filename);
					yVector.addElement("Y");
				}
				else if(group.toLowerCase().equals("process") && name.toLowerCase().equals("black"))
				{
					kVector.addElement(filename);
					kVector.addElement("K");
				}
			}

			}
		}catch(Exception e)
		{
			return null;
		}

		return vec;
  	}

  	// Returns a single base-36 character for a two digit number.
  	private String convertToHex(String hex)
	{
		// Maps "00" to "35" onto one character: 0 to 9, then a to z. For example "12" gives "c"
		// and "35" gives "z". Any other text, including one-digit input such as "3", gives "0".
		if(hex.equals("00"))
			return "0";
		else if(hex.equals("01"))
			return "1";
		else if(hex.equals("02"))
			return "2";
		else if(hex.equals("03"))
			return "3";
		else if(hex.equals("04"))
			return "4";
		else if(hex.equals("05"))
			return "5";
		else if(hex.equals("06"))
			return "6";
		else if(hex.equals("07"))
			return "7";
		else if(hex.equals("08"))
			return "8";
		else if(hex.equals("09"))
			return "9";
		else if(hex.equals("10"))
			return "a";
		else if(hex.equals("11"))
			return "b";
		else if(hex.equals("12"))
			return "c";
		else if(hex.equals("13"))
			return "d";
		else if(hex.equals("14"))
			return "e";
		else if(hex.equals("15"))
			return "f";
		else if(hex.equals("16"))
			return "g";
		else if(hex.equals("17"))
			return "h";
		else if(hex.equals("18"))
			return "i";
		else if(hex.equals("19"))
			return "j";
		else if(hex.equals("20"))
			return "k";
		else if(hex.equals("21"))
			return "l";
		else if(hex.equals("22"))
			return "m";
		else if(hex.equals("23"))
			return "n";
		else if(hex.equals("24"))
			return "o";
		else if(hex.equals("25"))
			return "p";
		else if(hex.equals("26"))
			return "q";
		else if(hex.equals("27"))
			return "r";
		else if(hex.equals("28"))
			return "s";
		else if(hex.equals("29"))
			return "t";
		else if(hex.equals("30"))
			return "u";
		else if(hex.equals("31"))
			return "v";
		else if(hex.equals("32"))
			return "w";
		else if(hex.equals("33"))
			return "x";
		else if(hex.equals("34"))
			return "y";
		else if(hex.equals("35"))
			return "z";
		else
			return "0";
	}

  	/**
  	 * True when tocheck begins with the upper-cased form of any entry. "SHEET2" matches "SHEET"
  	 * and "Front" matches "F", but "front" matches nothing because tocheck itself is not
  	 * upper-cased.
  	 */
  	private boolean isOneOf(String tocheck, Vector tocompare)
	{
		for(int i = 0; i < tocompare.size();i++)
		{
			// The length check keeps substring in range when tocheck is shorter than the entry.
			if(tocheck.length()>= tocompare.elementAt(i).toString().length() && tocheck.substring(0,tocompare.elementAt(i).toString().length()).equals(tocompare.elementAt(i).toString().toUpperCase()))
				return true;
		}

		return false;
	}

  	/**
  	 * Rounds half up to the given number of decimals and still returns a double. For example
  	 * round(210.456, 2) gives 21045.6, then 21046, then 210.46, and round(320.6, 0) gives 321.0.
  	 */
  	private static double round(double val, int places)
	{
  		long factor = (long)Math.pow(10,places);

  		// Shift the decimal the correct number of places
  		// to the right.
  		val = val * factor;

  		// Round to the nearest integer.
  		long tmp = Math.round(val);

  		// Shift the decimal the correct number of places
  		// back to the left.
  		return (double)tmp / factor;
	}

	//*****************************************************************
	/**	Collects the extra information on the session
	*	return: Hashtable 	- 'sidesSelection' = String with the selected sides
	*						- 'overlap' = String with the overlap margin
	*						- 'impName' = String with the name part of the graphic
	*						- 'vSize' = String with the vertical size
	*						- 'hSize' = String with the horizontal size
	*						- 'side' = String with the side of the graphic
	*			or null if something goes wrong
	*/
	private Hashtable getExtraInfo(Vector vBgTurls, String id)
	{
		Hashtable extraHT;

		try
		{
			// Any exception, such as a missing ancestor, parameter or result entry, abandons the
			// whole table and returns null.
			extraHT = new Hashtable(10);

  			//-----------------------------------------------
  			// Finding the correct ancestor of the task
  			//-----------------------------------------------
  			String sAllHosts = TW_TTask.BGServerHost();
  			Log("Working on host: "+sAllHosts+" \n");
  			TM_TProxy tmProxy = new TM_TProxy(sAllHosts);
  			// Takes the first ancestor of type batchbrix.imp2grs; its ticket supplies the side
  			// selection and the layer names.
  			String tmp = tmProxy.FindAncestorHavingTaskType(id, "batchbrix.imp2grs")[0];
			AT_TTicket imp2grsTicket = TW_TTask.GetTaskticket(tmp);

			//-----------------------------------------------
			// Get the side selection from the imp2grs task
			//-----------------------------------------------
  			String imp2grsRecVers = imp2grsTicket.Parameters().get("RectoVerso").toString();
  			String sides;
  			// RectoVerso "R" maps to "0" and "V" to "1". Anything else is treated as both sides,
  			// "01".
  			if(imp2grsRecVers.equals("R"))
  				sides="0";
  			else if(imp2grsRecVers.equals("V"))
  				sides="1";
  			else
  				sides ="01";
  			extraHT.put("sidesSelection", sides);

			//-----------------------------------------------
			// Get overlap margin from the generic task
			//-----------------------------------------------
			AT_TTicket imp2grsGenericTicket = TW_TTask.GetTaskticket(tmProxy.FindAncestorHavingTaskType(id, "batchbrix.generic")[0]);

			// Searches the generic ancestor's command line, split on "/", for a "forcerightmargin"
			// option. The text after the 16-letter keyword and one separator character is taken as
			// the overlap, so "forcerightmargin:5 " yields "5 ". The last match wins, and "0" is
			// used when none is found.
			String overlap_str = imp2grsGenericTicket.Parameters().get("CmdLine").toString();
			String[] overlap_strA = overlap_str.split("/");
			overlap_str = "0";
			for(int i=0; i<overlap_strA.length; i++)
			{
				if(overlap_strA[i].length() > 17 && overlap_strA[i].substring(0,16).equals("forcerightmargin"))
				{
					overlap_str = overlap_strA[i].substring(17,overlap_strA[i].length());
				}
			}

			// Keeps only the text before the first space, so "5 " becomes "5".
			overlap_strA = overlap_str.split(" ");
			extraHT.put("overlap",overlap_strA[0]);

			//-----------------------------------------------
			// Get name of graphic and extract it from JI
			// Information
			//-----------------------------------------------
			// Extract the name of graphic from JI
			Vector avoidList = new Vector();
			// Filename parts starting with these prefixes, or with any layer name, end the graphic
			// name.
			avoidList.addElement("~");
			avoidList.addElement("F");
			avoidList.addElement("B");
			avoidList.addElement("SHEET");

			// Layer names come from the first Contents entry of the imp2grs results.
			Hashtable jiResults = (Hashtable)imp2grsTicket.Results();
			Vector jiContents = (Vector)jiResults.get("Contents");
			Hashtable jiContentsHT =(Hashtable)jiContents.elementAt(0);
			Vector layerVper = (Vector)jiContentsHT.get("Layers");

			// Add all layers to avoid for setting the name;
			for(int i=0; i<layerVper.size();i++)
			{
				Log("NAMES TO BE AVOIDED " + layerVper.elementAt(i).toString() + "\n");
				avoidList.addElement(layerVper.elementAt(i).toString());
			}

			// The reference file is the first file of the first surviving colour vector.
			BG_TURL bgT = (BG_TURL)(((Vector)vBgTurls.elementAt(0)).elementAt(0));
			String str = bgT.FilePart();
			String[] parts_str = str.split("_");

			String name = parts_str[0];
			// The first part is always kept, then parts are added until an empty part or an
			// avoided prefix appears. For example "Box_Lid_F_01.tif" gives "Box_Lid", stopping at
			// "F".
			for(int i = 1; i< parts_str.length && !parts_str[i].equals("")&& !isOneOf(parts_str[i], avoidList);i++)
				name = name + "_" + parts_str[i];


			extraHT.put("impName", name);

			//-----------------------------------------------
			// Get the size of the graphic from the file server
			//-----------------------------------------------
			String sizeH = "Not available";
			String sizeV = "Not available";

			FS_TProxy FSTP= GetFSProxy();
			Hashtable request = new Hashtable(2);
			request.put(VSizeSTRING,BG_TAnyNull.sInstance);
			request.put(HSizeSTRING,BG_TAnyNull.sInstance );
			// Asks the file server for the vertical and horizontal size of the reference file. A
			// missing reply or a missing key leaves "Not available", which later makes
			// writeXXXfiles fail to parse.
			Hashtable hashtable = FSTP.Query(bgT,request);

			if(null != hashtable){

				Object sizeVobject = null;
				Object sizeHobject = null;

				try{
					sizeVobject = hashtable.get(VSizeSTRING);
					sizeHobject = hashtable.get(HSizeSTRING);
				}catch(Exception e)
				{
					Log ("Could not fetch sizes from fileServer \n");
				}
				if(null != sizeVobject)
					sizeV =sizeVobject.toString();
				if(null != sizeHobject)
					sizeH =sizeHobject.toString();

			}

			extraHT.put("vSize",sizeV);
			extraHT.put("hSize",sizeH);


			//----------------------------------------------
			// Get the side from the name of one of the
			// XXX images from the imagelist (in dirVector)
			//----------------------------------------------


			String side = "Not available";

			//----------------------------------------------
			// Separator for writing the FRM file
			//----------------------------------------------
			String separator="$";
			try
			{
				// The separator comes from the configuration server. If the key is missing,
				// toString throws and the catch falls back to "$".
				String sALLServers = BGServerHost();
				CFS_TProxy cfg = new CFS_TProxy(sALLServers);
				String key =  "Tasks/Instances/frmfile_task/Separator";
				separator = cfg.Get(key).toString();

				if(separator == null)
					separator = "$";
			}catch(Exception e)
			{
				separator = "$";
			}

			//---------------------------------------
			// Split the name and find the correct
			// side indicator
			//---------------------------------------
			int sidePart =0;
			// The separator is quoted so that "$" and other regex characters split literally.
			String[] side_strA = str.split(Pattern.quote(separator));
			int s_count = 0;
			int side_sideposition = -1;

			// Only the first part exactly equal to "side" counts; the loop stops there.
			while(sidePart < side_strA.length && s_count != 2)
			{
				if(side_strA[sidePart].equals("side"))
				{
					s_count++;
					side_sideposition = sidePart;
					break;
				}

				sidePart++;
			}

			// The part after "side" must contain an underscore, and its text before the first
			// underscore is the side letter. For example "K_x.tif" gives "K", which maps to "0".
			// Any other letter, or an unparsed side, maps to "1". With no "side" part at all the
			// value stays "Not available".
			if(s_count == 1)
			{
				if(sidePart <= side_strA.length)	{
					if(side_sideposition == -1)	{
						// not found
					}
					else if(side_strA[side_sideposition+1].lastIndexOf("_") >= 0)	{
						side_strA = side_strA[side_sideposition+1].split("_");
						side = side_strA[0];
					}
				}

				if(side.equals("K"))
					side ="0";
				else
	        		side ="1";
			}

			extraHT.put("side", side);
		}catch(Exception e)
		{
			return null;
		}

		return extraHT;
	}

	//*****************************************************************
	/**	Renames the XXX output files to the side, head and color
	*	naming convention
	*	return: Vector of the new filenames,
	*			in the same configuration as the inputVector
	*/
	private Vector renameOutputFiles(Vector ripOutVec, String tiffPath)
	{
		Vector newRipOutVec;
		Vector vColumn;				// One color represented by subvector
		Vector vColumn2;
		String temp;					// For Temporarily usage
		BG_TURL filename;
		String head = null;						// Head represented by a two digit number
		String side = null;						// The side indicator from the filename
		String color = null;					// The ink
		Integer intHead;
		String separator;

		try
		{
			// Get the separator used in the rip output filenames
			separator="$";
			// Same configured-separator lookup as in getExtraInfo, with "$" as the fallback.
			try
			{
				String sALLServers = BGServerHost();
				CFS_TProxy cfg = new CFS_TProxy(sALLServers);
				String key =  "Tasks/Instances/frmfile_task/Separator";
				separator = cfg.Get(key).toString();

				if(separator == null){
					Log("No separator found using default: $ \n");
					separator = "$";
				}else
					Log("Found separator: "+separator+"\n");

			}catch(Exception e)
			{
				Log("No separator found using default: $ \n");
				separator = "$";
			}

			// Create the Vector with the new Stringnames
			newRipOutVec = new Vector();
			// Each output colour vector is indexed by head number minus one and holds only new
			// file names. The input holds URL and letter pairs, so it has half as many slots,
			// pre-filled with empty strings.
			for(int i = 0;i < ripOutVec.size(); i++)
			{
				vColumn = (Vector)ripOutVec.elementAt(i);
				vColumn2 = new Vector(vColumn.size());
				newRipOutVec.addElement(vColumn2);

				for(int h=0 ;h < vColumn.size(); h=h+2)
					vColumn2.addElement(new String(""));

				// Itterate through one vector of color
				for(int j = 0; j < vColumn.size(); j=j+2)
				{
					// extract the filepath and the name with extension
					filename = (BG_TURL)vColumn.elementAt(j);

					// Only the file name part is parsed, never the folder.
					String fname = filename.FilePart();

					// Sample1_ignore0$head0$ignore1$side0_ignore2.tif
					head = null;
					side = null;
					color = null;
					String[] strA;

					// The configured separator is quoted, so String.split treats it as a literal
					// string.
					strA = fname.split(Pattern.quote(separator));
					int h=0;
					int found=0;
					int pos1 =-1;
					int pos2 =-1;

					// Scans for parts exactly equal to "head" and "side" and stops once both are
					// seen. The value of each is the following part up to its first underscore.
					while(h < strA.length && found != 2)
					{
						if(strA[h].equals("head"))
						{
							found++;
							pos1 = h;
						}
						else if(strA[h].equals("side"))
						{
							found++;
							pos2 = h;
						}
						h++;
					}

					// A file without both markers is not moved, and its slot stays empty;
					// writeXXXfiles later writes "?" for such slots.
					if(found == 2)
					{
						if(h <= strA.length)
						{
							// For example "Job$head$03_x$side$K_y.tif" splits into "Job", "head",
							// "03_x", "side", "K_y.tif", giving head "03" and side "K".
							if(pos1 != -1 && strA[pos1+1].lastIndexOf("_") >= 0)
								head = strA[pos1+1].split("_")[0];

							if(pos2 != -1 && strA[pos2+1].lastIndexOf("_") >= 0)
								side = strA[pos2+1].split("_")[0];
						}
						else
						{
							head = strA[pos1+1];
						}

						// The head must be an integer, because it picks the target slot; otherwise
						// the whole rename fails.
						try{
							intHead = new Integer(head);
						}catch(Exception e)
						{
							AddMessage("ERROR", "Execution failed, Could not determine the gravure head");
							return null;
						}

						// Two-digit heads become one character, so "03" gives "3" and "12" gives
						// "c".
						head = convertToHex(head);
						color = (String)vColumn.elementAt(j+1);

						// Place the string in the newly created Vector
						String sideCode;
						// Side "K" is recto "0"; every other side value is "1".
						if(side.equals("K"))
							sideCode="0";
						else
			        		sideCode="1";// verso
						// New name is the side code, head character, lower-case colour letter and
						// ".tif". For example side "K", head "03" and colour "K" give "03k.tif".
						temp = sideCode + head + color.toLowerCase() + ".tif";

						// A head of 0, or one past the slot count, throws here, and the outer
						// catch returns null.
						vColumn2.setElementAt(temp, intHead.intValue() - 1);

						temp = tiffPath + "\\" + temp;

						filename = (BG_TURL)vColumn.elementAt(j);

						String outputPathAndName = temp;
						String inputPathAndName = filename.LocalName(true);

						// Move the file to its new name
						try
						{
							File foutputFile = new File(outputPathAndName);
							File finputFile = new File(inputPathAndName);
							// Any existing file with the target name is removed first, so the
							// rename can replace output from an earlier run.
							if(foutputFile.exists())
							{
								Log("File: "+outputPathAndName+" exists allready, deleting ... \n");
								foutputFile.delete();
							}

							Log("Renaming: "+inputPathAndName+" To: "+outputPathAndName+"\n");
							// A failed move aborts with null, and files already moved for earlier
							// heads stay in the TIFF folder.
							if(!finputFile.renameTo(foutputFile))
							{
								AddMessage("ERROR", "Execution failed, Could not rename the rip outputfiles to the apropriate filename");
								return null;
							}


						}catch(Exception e)
						{
							AddMessage("ERROR", "Execution failed, Could not rename the rip outputfiles to the apropriate filename");
							return null;
						}
					}
				}
			}

		}catch(Exception e)
		{
			return null;
		}

		return newRipOutVec;
	}

	//*****************************************************************
	/**	Write the XXX file(s) ...
	*	return: false if something goes wrong
	*/
	private boolean writeXXXfiles(Vector outputFileVector, String path, String titlename, String outputPathC, String outputPathNameC, String overlap, String Vsize, String Hsize)
	{
		Vector vector_tmp;

		String size = "";
		String date = "";
		String run = "";
		String cylinder;							// The cylinder size in mm

		double net;							// The size of the print minus the overlap

		String temp = "";					// String that is used to write to the output file

		//------------------------------------------------
		// Get the date to write in the file
		//------------------------------------------------
		Calendar cal = new GregorianCalendar();
		// Calendar months are zero-based, hence the +1. Month and day are padded to two digits, so
		// the result reads like "2024-03-07".
		String year = cal.get(Calendar.YEAR)+"";
		String month = cal.get(Calendar.MONTH)+1+"";
		if(month.length() == 1)
			month = "0"+month;
		String day = cal.get(Calendar.DAY_OF_MONTH)+"";
		if(day.length() < 2)
			day = "0"+day;

		date = year+"-"+month+"-"+day;

		//------------------------------------------------
		// Cylinder size
		//------------------------------------------------
		// The run size is the vertical size minus the overlap.
		cylinder = Hsize;
		// The overlap must be a whole number and the vertical size numeric. These parses are
		// outside the try below, so a failure propagates to Execute, which ends with code 2.
		int x = Integer.parseInt(overlap);

		// Run length is the vertical size minus the overlap, for example 640.5 and 5 give 635.5.
		net = Double.valueOf(Vsize) - x;

		// The segment size is the horizontal size
		size = Hsize;
		// Segment size and cylinder both come from the horizontal size.
		run = net + "";

		//------------------------------------------------
		// Set the name for the header
		//------------------------------------------------
		String outputName = titlename;

		try
		{
			//------------------------------------------------
			// Get the number of channels
			//------------------------------------------------

			vector_tmp = (Vector)outputFileVector.elementAt(0);
			// The channel count is the slot count of the first colour vector, which is the number
			// of heads.
			int maxChannels = vector_tmp.size();

			String outputFileName;						// The full pathname of the output file
			String outputPath = new String();

			// Make the name of the FRM file
			int extPos = vector_tmp.elementAt(0).toString().lastIndexOf(".");

			// An empty path falls back to the root of drive C. Any other path gets a trailing
			// backslash if it lacks one.
			if(path.equals(""))
				outputPath = "c:\\";
			else
			{
				if(path.lastIndexOf('\\') == path.length()-1)
					outputPath = path;
				else
					outputPath = path + "\\";
			}

			// For example path "D:\out" and titlename "Box_0" give "D:\out\Box_0.FRM".
			outputFileName = outputPath + outputName + ".FRM";

			// Test if the file with the full pathname exists, if exists then
			// delete it and and generate a new file, if not exists, create new file
			try
			{
				File outputFile = new File(outputFileName);

				// Existing output is deleted and recreated, so each run overwrites the whole file.
				// Lines end with CR LF.
				if(outputFile.exists())
					outputFile.delete();

				outputFile.createNewFile();

				Log("creating file: "+outputFileName+" \n");

				// Initialize the writer
	            FileWriter outputWriter = new FileWriter(outputFile);

				// Header
				outputWriter.write("[Header]\r\n");
	            outputWriter.write("Date    \t = "+date+"\t\t\t\t ; The date in the format yyyy-mm-dd\r\n");
				outputWriter.write("Name    \t = " +outputName+"\t\t\t ; The name\r\n");
				outputWriter.write("Product \t = \t\t\t\t\t ; The empty string\r\n");
				outputWriter.write("Object  \t = \r\n");
				outputWriter.write("Order   \t = \r\n");
				outputWriter.write("Creator \t = Esko Scope \r\n");
				outputWriter.write("\r\n");

				//Data
				outputWriter.write("["+outputName+"] \t\t\t\t\t ; The name from above \r\n");

				// The cylinder is rounded to whole millimetres and the ".0" is stripped, so
				// "320.6" becomes "321".
				Double cylindersize = Double.parseDouble(cylinder);
				cylinder = round(cylindersize.doubleValue(),0)+"";
				if(cylinder.lastIndexOf(".") > 0)
					cylinder = cylinder.substring(0,cylinder.lastIndexOf("."));
				outputWriter.write("Cylinder   \t = "+cylinder+" \t\t\t\t\t ; The cylinder circumference in mm \r\n");

				outputWriter.write("Orientation\t = H \r\n");
				outputWriter.write("Binding    \t = S \r\n");
				// Channels and Pages both equal the head count.
				outputWriter.write("Channels   \t = "+maxChannels+"\t\t\t\t\t\t ; Nr of engraving heads \r\n");
				outputWriter.write("Segments   \t = 1 \r\n");

				Double overlapsize = Double.parseDouble(overlap);
				// The padding loop appends zeros until there are at least two decimals, so 5 gives
				// "5.00" and 635.5 gives "635.50". Values already with two decimals, such as
				// "12.34", are left as they are.
				temp = round(overlapsize.doubleValue(),2)+"";

				while(temp.lastIndexOf(".")+2 >= temp.length())
					temp = temp + "0";

				outputWriter.write("Overlap    \t = "+temp+"\r\n");

				Double sizesize = Double.parseDouble(size);
				size = round(sizesize.doubleValue(),2)+"";

				while(size.lastIndexOf(".")+2 >= size.length())
					size = size + "0";

				Double runsize = Double.parseDouble(run);
				run = round(runsize.doubleValue(),2)+"";

				while(run.lastIndexOf(".")+2 >= run.length())
					run = run + "0";

				// Size and Repro size both list run length first and segment size second.
				outputWriter.write("Size       \t = "+run+", "+size+"\t\t\t ; Size of 1 segment in mm \r\n");
				outputWriter.write("Repro size \t = "+run+", "+size+"\t\t\t ; Like size\r\n");
				outputWriter.write("; Skive    \t = 0 \r\n");
				outputWriter.write("; Skive cut-off\t = 0 \r\n");
				outputWriter.write("Cut-off    \t = 0, 0, 0, 0, 0, 0, 0, 0 : 0, 0, 0, 0, 0, 0, 0, 0  \r\n");
				// All four colours are declared only if cyan, magenta and yellow were each found
				// for every tile, otherwise only C. The same test repeats in the Form and Proof
				// sections.
				if( foundC == 1 && foundM == 1 && foundY == 1)
					outputWriter.write("Colors     \t = Y,M,C,K \t\t\t\t\t ; Either YMCK or C (= K)\r\n");
				else
					outputWriter.write("Colors     \t = C \t\t\t\t\t ; Either YMCK or C (= K)\r\n");
				outputWriter.write("Screen     \t = 60 \t\t\t\t\t ; Engraving raster\r\n");
				outputWriter.write("Screen angle\t = 3, 0, 2, 0 \t\t\t ; Engraving angle\r\n");
				outputWriter.write("Web shrink compensation\t = 0.000, 0.000, 0.000, 0.000 \t ; Y,M,C,K in mm \r\n");
				outputWriter.write("Gradation  \t = 1, 1, 1, 1 \t\t\t\t ; Engraving gradation \r\n");
				outputWriter.write("; Interpolation parametersY = GP3690\r\n");
				outputWriter.write("; Interpolation parametersM = GP2690\r\n");
				outputWriter.write("; Interpolation parametersC = GP0690\r\n");
				outputWriter.write("; Interpolation parametersK = GP4690\r\n");
				outputWriter.write("; Symbol layoutY = \r\n");
				outputWriter.write("; Symbol layoutM = \r\n");
				outputWriter.write("; Symbol layoutC = \r\n");
				outputWriter.write("; Symbol layoutK = \r\n");

				int i=1;
				try
				{
					// Channel lines number heads from 1 to the slot count. Channel1 carries the
					// descriptive comment, and later lines carry a ditto mark.
					outputWriter.write("Channel"+i+"\t = "+i+"     \t\t\t\t\t ; Enumeration of segments \r\n");
				}catch(Exception e)
				{
					outputWriter.write("?\r\n");
				}

				for(int j=2;j<=vector_tmp.size(); j++)
				{
					try
					{
						outputWriter.write("Channel"+j+"\t = "+j+"     \t\t\t\t\t ;         -''- \r\n");
					}catch(Exception e)
					{
						outputWriter.write("?\r\n");
					}
				}
				outputWriter.write(" \r\n");
				outputWriter.write("Pages      \t = "+maxChannels+" \t\t\t\t\t\t ; Nr of Channels \r\n");
				outputWriter.write("Page offset\t = 0, 0 \r\n");

				i=1;
				try
				{

					// Dropping the last five characters leaves side and head, so "03k.tif" gives
					// "03". An empty slot makes substring throw, and "?" is written for that page
					// instead.
					String name2 = (vector_tmp.elementAt(i-1)).toString().substring(0,(vector_tmp.elementAt(i-1)).toString().length() -5);
					outputWriter.write(i+" = "+outputPathNameC+","+name2+",0,0 \t\t\t\t\t\t ; Folder and image name \r\n");
				}catch(Exception e)
				{
					outputWriter.write("?\r\n");
				}

				for(int j=2;j<=vector_tmp.size(); j++)
				{
					try
					{
						String name2 = (vector_tmp.elementAt(j-1)).toString().substring(0,(vector_tmp.elementAt(j-1)).toString().length() -5);
						outputWriter.write(j+" = "+outputPathNameC+","+name2+",0,0 \t\t\t\t\t\t ;         -''- \r\n");
					}catch(Exception e)
					{
						outputWriter.write("?\r\n");
					}
				}
				outputWriter.write(" \r\n \r\n \r\n");

				// Main
				outputWriter.write("[Form] \r\n");
				// The Form section repeats the name and colour set and points its server path at
				// the job folder.
				outputWriter.write("Name    \t = " +outputName+"\t\t\t ; Name in the header section \r\n");
				if( foundC == 1 && foundM == 1 && foundY == 1)
					outputWriter.write("Colors     \t = Y,M,C,K \t\t\t\t\t ; Either YMCK or C (= K)\r\n");
				else
					outputWriter.write("Colors     \t = C \t\t\t\t\t ; Either YMCK or C (= K)\r\n");
				outputWriter.write("Serverlist\t = Server1 \r\n");
				outputWriter.write("[Server1] \r\n");
				// outputPathC is the job folder, which already ends in a backslash, and the
				// template is resolved beneath it.
				outputWriter.write("Path    \t = "+outputPathC+" \r\n");
				outputWriter.write("SubDirTemplate\t = \\@J\\@E@C.tif \t\t\t; Complete Path \r\n");
				outputWriter.write("; SubDirTemplateText\t = \\@J\\@E.lw \r\n");
				outputWriter.write("Pages   \t = Pages1 \r\n");
				outputWriter.write("Entries \t = "+maxChannels+" \t\t\t\t\t\t ; Same as pages \r\n");
				outputWriter.write(" \r\n");

				// Lists each page as side and head with the "H" flag, using the same trimming and
				// "?" fallback as above.
				outputWriter.write("[Pages1] \r\n");

				i=1;
				try
				{

					String name2 = (vector_tmp.elementAt(i-1)).toString().substring(0,(vector_tmp.elementAt(i-1)).toString().length() -5);
					outputWriter.write(i+" = "+name2+",H \t\t\t\t\t\t ; Folder and image name \r\n");
				}catch(Exception e)
				{
					outputWriter.write("?\r\n");
				}

				for(int j=2;j<=vector_tmp.size(); j++)
				{
					try
					{
						String name2 = (vector_tmp.elementAt(j-1)).toString().substring(0,(vector_tmp.elementAt(j-1)).toString().length() -5);
						outputWriter.write(j+" = "+name2+",H \t\t\t\t\t\t ;         -''- \r\n");
					}catch(Exception e)
					{
						outputWriter.write("?\r\n");
					}
				}

				outputWriter.write(" \r\n \r\n \r\n");

				outputWriter.write("[Proof]\r\n");
				// Proof section reuses the rounded cylinder value.
				outputWriter.write("Cylinder    \t = "+cylinder+" \t\t\t\t  ; The cylinder circumference in mm\r\n");
				outputWriter.write("ScaleFactor \t = 1\r\n");
				outputWriter.write("OutputDevice\t = \r\n");
				outputWriter.write("NumberOfCopies\t= 1\r\n");
				if( foundC == 1 && foundM == 1 && foundY == 1)
					outputWriter.write("Colors     \t = Y,M,C,K \t\t\t\t\t ; Either YMCK or C (= K)\r\n");
				else
					outputWriter.write("Colors     \t = C \t\t\t\t\t ; Either YMCK or C (= K)\r\n");
				// Close the file
				outputWriter.close();

 				// An INFO message records the written path for the task result.
 				Log("File: "+outputFileName+" closed. \n");
 				AddMessage("INFO", "wrote file: " + outputFileName);
 			}catch(Exception e)
 			{
 				// Any write failure reports the file name and returns false, which Execute turns
 				// into code 2.
 				AddMessage("ERROR", "Execution failed, Could not write the FRM-file: "+outputFileName);
				return false;
	  		}
		}catch(Exception e)
		{
			return false;
		}

			// Reached only when the file was written and closed without exception.
			return true;
	}

}
