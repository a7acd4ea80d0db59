package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.task;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.ImagingPostRIPTask;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.TIFF2CIP3JNI.TIFF2CIP3JNI;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
* Server Task that takes the separations produced by the RIP and generates CIP3 (PPF) files
* 
* 
*/
public class CIP3PostRIPTask extends ImagingPostRIPTask
{
	private static final long serialVersionUID = 1L;
	private AT_TTicket iTicket;
	private TW_TTask iParentTask;
	private String iCompression;
	private String iEncoding;
	private String iOutputFolder;
	/**
	 * Index into iOutputFileNames. It advances once per generateCIP3File call, even when that call
	 * writes nothing, so each planned file keeps its name.
	 */
	private int iOutputFileNum = 0;
	private Vector<String> iOutputFileNames;
	private Hashtable<String, Object> iOptionalCIP3Params;
	private Hashtable<String, Object> iRequiredCIP3Params;
	private Vector<BG_TURL> iCIP3Outputs;
	private Vector<String> iCIP3SheetNames;

	/**
	* ServerTask constructor for use with serialization
	*
	*/
	public CIP3PostRIPTask()
	{

	}

	public CIP3PostRIPTask(AT_TTicket aTicket)
	{
		iTicket = aTicket;
	}

	/**
	* Main body of CIP3PostRIPTask. Takes the RIP output and generates the correct amount of CIP3 files.
	*
	* @param aTaskManager Task manager proxy class
	*/
	@Override
	public boolean Execute(TM_TProxy aTaskManager) throws ImagingException
	{
		// iParentTaskID is inherited and used for logging, messages and temp-file registration.
		iParentTask = new TW_TTask(iParentTaskID);

		iCIP3Outputs = new Vector<BG_TURL>();

		try
		{
			// All ticket parameters are read here. A missing or wrongly typed entry fails with an
			// unchecked exception, which the catch below reports.
			iOutputFolder = (String)iTicket.OutputDir();
			Hashtable params = iTicket.Parameters();
			iCompression = (String)params.get("CIP3Compression");
			iEncoding = (String)params.get("CIP3Encoding");
			iOutputFileNames = (Vector<String>)params.get("OutputCIP3Files");
			iOptionalCIP3Params = (Hashtable<String,Object>)params.get("CIP3Params");
			iCIP3SheetNames = (Vector<String>)params.get("CIP3SheetNames");

			String cip3JobName = (String) params.get("CIP3JobName");

			/* Set the CIP3 job name. */
			iRequiredCIP3Params = new Hashtable<String, Object>();
			iRequiredCIP3Params.put("CIP3AdmJobName", cip3JobName);

			String fileAssembly = (String)params.get("FileAssembly");
			Vector sheets = (Vector)params.get("Sheets");

			/* If the file assembly is not FilePerJob, then execute the processSingleSheet method
			 * for each sheet. Else process all the sheets in one file. */
			if (fileAssembly.equalsIgnoreCase("FilePerJob") == false)
			{
				// Each sheet is a Vector of separation Hashtables. Its index is passed as
				// sheetIndex.
				for (int i = 0; i < sheets.size(); i++)
				{
					Vector surfaces = (Vector)sheets.get(i);
					processSingleSheet(fileAssembly, i, surfaces);
				}
			}
			else
			{
				processAllSheetsAtOnce(sheets, iRequiredCIP3Params);
			}

			/* Register all outputs as temp files. */
			for ( BG_TURL f : iOutputs )
			{
				aTaskManager.RegisterTempFile(iParentTaskID, f, false);				
			}

			return true;
		}
		catch (Exception e)
		{
			// Every failure, including the specific ImagingExceptions from the helpers, is
			// rethrown as the generic CIP3.PostRIPTaskFailed. Helpers add their own message before
			// throwing.
			iParentTask.Log(e.getMessage());
			iParentTask.AddMessage("ERROR", "CIP3.PostRIPTaskFailed");
			throw new ImagingException("CIP3.PostRIPTaskFailed");
		}

	}

	/**
	 * If the file assembly is not file per job then this method will decide which kind of assembly 
	 * the file is and handel it correctly by calling the method generateCIP3File
	 * 
	 * @param fileAssembly FileAssembly attribute (FilePerSheet, FilePerSurface, FilePerSeparation)
	 * @param sheetIndex The index of the sheet that needs to be processed
	 * @param separations Vector of the separations (CMYK or Spot colors) with the Side attached
	 * @throws Exception 
	 */
	private void processSingleSheet(String fileAssembly, long sheetIndex, Vector<Hashtable<String, Object>> separations) throws Exception
	{
		// No file is produced and iOutputFileNum is not advanced, so the next sheet's file takes
		// the name this sheet would have used.
		if (separations.size() == 0)
		{
			iParentTask.AddMessage("WARNING", "CIP3.NoSurfacesDefinedForPostRIP");
			return;
		}

		/* Generate a ppf file for this entire sheet. */
		Hashtable ppParams = (Hashtable)iRequiredCIP3Params.clone();

		iParentTask.SetStage("CIP3.GeneratingCIP3File");

		/* Set the CIP3 sheet name of this sheet. FilePerSurface has a Front and a Back name per sheet,
		 * FilePerSeparation one name for the job. */
		String sheetName = iCIP3SheetNames.get(fileAssembly.equalsIgnoreCase("FilePerSeparation") ? 0 : fileAssembly.equalsIgnoreCase("FilePerSurface") ? 2 * (int)sheetIndex : (int)sheetIndex);

		ppParams.put("CIP3AdmSheetName", sheetName);

		// One file holding both sides of the sheet.
		if (fileAssembly.equalsIgnoreCase("FilePerSheet") == true)
		{
			Vector<BG_TURL> frontSeps = new Vector<BG_TURL>();
			Vector<BG_TURL> backSeps = new Vector<BG_TURL>();

			Vector<String> frontSpotNames = new Vector<String>();
			Vector<String> backSpotNames = new Vector<String>();


			/* For each surface, parse the information stored there and place it into the correct containers. */
			for (int i = 0; i < separations.size(); i++)
			{
				Hashtable<String, Object> sep = separations.get(i);

				parseSeparationDict(sep, frontSeps, backSeps, frontSpotNames, backSpotNames);
			}

			generateCIP3File(frontSpotNames, frontSeps, backSpotNames, backSeps, ppParams);
		}
		else if (fileAssembly.equalsIgnoreCase("FilePerSurface") == true)
		{
		    Vector<BG_TURL> frontSeps = new Vector<BG_TURL>();
		    Vector<BG_TURL> backSeps = new Vector<BG_TURL>();
		    
		    Vector<String> frontSpotNames = new Vector<String>();
		    Vector<String> backSpotNames = new Vector<String>();
		    
		    /* For each surface, parse the information stored there and place it into the correct containers. */
		    for (int i = 0; i < separations.size(); i++)
		    {
			Hashtable<String, Object> sep = separations.get(i);
			parseSeparationDict(sep, frontSeps, backSeps, frontSpotNames, backSpotNames);
		    }
		    
		    //Empty containers for the side that is left out of each file.
		    Vector<BG_TURL> emptyVec = new Vector<BG_TURL>();
		    Vector<String> emptyStrVec = new Vector<String>();
		    
		    //Create first CIP3 file with frontsides
		    generateCIP3File(frontSpotNames, frontSeps, emptyStrVec, emptyVec, ppParams); 
		    
		    //If there is a back side, make a second ppf file.
		    if (backSeps.size() != 0)
		    {
			ppParams.put("CIP3AdmSheetName", iCIP3SheetNames.get(2 * (int)sheetIndex + 1));
			generateCIP3File(emptyStrVec,emptyVec,backSpotNames, backSeps, ppParams);
		    }
		    
		}
		else if (fileAssembly.equalsIgnoreCase("FilePerSeparation") == true)
		{
			/* For every single separation, call generate ppf using that separation only. */
			for (int i = 0; i < separations.size(); i++)
			{
			    	/* Clear and reset values for next file creation */
				Vector<String> frontSpotNames = new Vector<String>();
				Vector<String> backSpotNames = new Vector<String>();
				
				Vector<BG_TURL> frontSeps = new Vector<BG_TURL>();
				Vector<BG_TURL> backSeps = new Vector<BG_TURL>();

				Hashtable<String, Object> sep = separations.get(i);

				parseSeparationDict(sep, frontSeps, backSeps, frontSpotNames, backSpotNames);

				generateCIP3File(frontSpotNames, frontSeps, backSpotNames, backSeps, ppParams);
			}
		}
		else
		{
			iParentTask.AddMessage("ERROR", "CIP3.UnknownCommandFileAssemblyType");
			throw new ImagingException("CIP3.UnknownCommandFileAssemblyType");
		}
	}

	/**
	 * Reads the information out of the Hashtable of a single separation and adds it
	 * to the front or back containers.
	 * 
	 * @param separation The Hashtable with all the information needed for a single separation on a single side 
	 */
	private void parseSeparationDict(Hashtable<String, Object> separation, Vector<BG_TURL> frontSeps, Vector<BG_TURL> backSeps, Vector<String> frontSpotNames, Vector<String> backSpotNames) throws Exception
	{
		/* Check for the existance of the tiff, if it is not there, dont do anything. */
		BG_TURL fn = (BG_TURL)separation.get("FileURL");

		// A missing TIFF is skipped with no message. A null FileURL throws.
		if (new File(fn.ToURI()).exists() == true)
		{
			String separationName = (String)separation.get("SeparationName");

			if (StringUtils.isEmpty(separationName) == false)
			{
				//add the surface to the list
				if (((String)separation.get("Side")).equalsIgnoreCase("Front"))
				{
					/* Front Side */
					frontSeps.add(fn);
					// Names and URLs are appended together, so index i of the name list matches
					// index i of the path list.
					frontSpotNames.add(separationName);	

				}
				else
				{
					/* Back Side */
					backSeps.add(fn);
					backSpotNames.add(separationName);
				}
			}
			else
			{
				iParentTask.AddMessage("WARNING", "CIP3.EmptySeparationEntry");
			}
		}

	}

	/**
	 * Only the .ppf files actually written, in creation order.
	 */
	@Override
	public Vector<BG_TURL> getModifiedOutputsList() {
	    return iCIP3Outputs;
	}

	/**
	 * Only the ticket is serialized. All other fields are rebuilt in Execute.
	 */
	@Override
	public void BG_Pack(BG_IOutputStream aStream) throws IOException
	{
		aStream.WriteObject(iTicket);
	}

	@Override
	public void BG_UnPack(BG_IInputStream aStream) throws IOException
	{
		iTicket = (AT_TTicket)aStream.ReadObject();
	}

	/**
	 * This is the method that calls the native CreateCIP3File method with all the necessary parameters converted 
	 * to the correct array formats.
	 * 
	 * @param frontSpotColNames Vector of the names of the spot colors on the front side of the sheet
	 * @param frontSepPaths Vector of the BG_TURLs to the seperations on the front side of the sheet
	 * @param backSpotColNames Vector of the names of the spot colors on the back side of the sheet
	 * @param backSepPaths Vector of the BG_TURLs to the seperations on the back side of the sheet
	 * @param ppParams Hashtable with the required CIP3 parameters that are needed by the JNI code
	 */
	private void generateCIP3File(Vector<String> frontSpotColNames, Vector<BG_TURL> frontSepPaths, Vector<String> backSpotColNames, Vector<BG_TURL> backSepPaths, Hashtable<String, Object> ppParams) throws Exception
	{
		// Nothing to write, so the native call is skipped. The counter is still advanced so later
		// files keep their planned names.
		if (frontSepPaths.size() == 0 && backSepPaths.size() == 0)
		{
			iOutputFileNum++;
			return;
		}

		// Plain concatenation, so iOutputFolder must already end with a separator: "out/" +
		// "job_1" + ".ppf" gives "out/job_1.ppf". Fewer names than files makes get throw.
		String outputPath = iOutputFolder + iOutputFileNames.get(iOutputFileNum) + ".ppf";

		// The outer dimension is 1 because the native side takes one row per sheet and this file
		// covers a single sheet.
		String[][] frontSpotColorNames = new String[1][frontSpotColNames.size()]; /* array of 1x n */
		if (frontSpotColNames.size() != 0)
		{
			frontSpotColNames.copyInto( frontSpotColorNames[0]);
		}

		String[][] frontSepurl = new String[1][frontSepPaths.size()]; /* array of 1 x n */
		for (int i = 0; i < frontSepPaths.size(); i++)
		{
			frontSepurl[0][i] = frontSepPaths.get(i).toString();
		}

		String[][] backSpotColorNames = new String[1][backSpotColNames.size()]; /* array of 1 x n */
		if (backSpotColNames.size() != 0)
		{
			backSpotColNames.copyInto( backSpotColorNames[0]);
		}

		String[][] backSepurl = new String[1][backSepPaths.size()]; /* array of 1 x n */
		for (int i = 0; i < backSepPaths.size(); i++)
		{
			backSepurl[0][i] = backSepPaths.get(i).toString();
		}

		/* Convert the PPF parameters (value pairs) to [] arrays. */
		String[][] ppKeys = new String[1][ppParams.size()];
		String[][] ppValues = new String[1][ppParams.size()];

		// Key and value are written at the same index so the rows stay paired. The order is the
		// Hashtable's iteration order. A non-String required value throws ClassCastException.
		Set ppParamEntries = ppParams.keySet();
		Iterator ki = ppParamEntries.iterator();
		int currentIndex = 0;

		while (ki.hasNext())
		{
			String key = (String)ki.next();
			ppKeys[0][currentIndex] = key;
			ppValues[0][currentIndex] = (String)ppParams.get(key);
			currentIndex++;
		}

		String[][] optionalKeys = new String[1][iOptionalCIP3Params.size()];
		Object[][] optionalValues = new Object[1][iOptionalCIP3Params.size()];
		Set optParamEntries = iOptionalCIP3Params.keySet();
		ki = optParamEntries.iterator();

		currentIndex = 0;
		while (ki.hasNext())
		{
			String key = (String)ki.next();
			optionalKeys[0][currentIndex] = key;

			/* If the value is a hastable with value pairs, then the value has units attached to it and needs to be
			 * parsed accordingly. */
			Object val = iOptionalCIP3Params.get(key);
			// A HashMap value becomes a two-element Object[] of value then units; a missing key
			// gives a null element. Values of any other type, including Hashtable, are passed
			// through unchanged.
			if (val instanceof HashMap)
			{
				val = (HashMap)val;
				Object[] value = new Object[2];
				value[0] = ((HashMap)val).get("value");
				value[1] = ((HashMap)val).get("units");
				optionalValues[0][currentIndex] = value;
			}
			else
			{
				optionalValues[0][currentIndex] = val;
			}

			currentIndex++;
		}

		int result = TIFF2CIP3JNI.CreateCIP3File(outputPath, iCompression, iEncoding, frontSpotColorNames, frontSepurl, backSpotColorNames, backSepurl, ppKeys, ppValues, optionalKeys, optionalValues);

		if (result != TIFF2CIP3JNI.kResultOK)
		{
			iParentTask.AddMessage("ERROR", "CIP3.ErrorGeneratingCIP3File");
			throw new ImagingException("CIP3.ErrorGeneratingCIP3File");
		}

		// Recorded only after the native call reports success.
		iCIP3Outputs.add(new BG_TURL(outputPath));
		iOutputFileNum++;
	}

	/**
	 * This method is only needed when the file assembly option is FilePerJob. It will grab all the info from
	 * all the sheets and surfaces and generate one .ppf file.
	 * @param sheets Vector of all the sheets that need to be in the .ppf
	 * @param ppParams Hashtable with the required ppf parameters
	 * @throws Exception
	 */
	private void processAllSheetsAtOnce( Vector<Vector<Hashtable<String, Object>>> sheets, Hashtable<String, Object> ppParams ) throws Exception
	{
		// No sheets means no file and no name used.
		if(sheets.size() == 0)
		{
			iParentTask.AddMessage("WARNING", "CIP3.NoSheetsDefinedForPostRIP");
			return;
		}

		iParentTask.SetStage("CIP3.GeneratingCIP3File");

		// The whole job is written under the current name, which is the first one when called from
		// Execute.
		String ppfOutputPath = iOutputFolder + iOutputFileNames.get(iOutputFileNum) + ".ppf";

		// Jagged arrays with one row per sheet. Row i of every array describes sheet i.
		String[][] fsc = new String[sheets.size()][];
		String[][] bsc = new String[sheets.size()][];
		String[][] fs = new String[sheets.size()][];
		String[][] bs = new String[sheets.size()][];

		String[][] ppKeys = new String[sheets.size()][];
		String[][] ppValues = new String[sheets.size()][];

		String[][] optionalKeys = new String[sheets.size()][];
		Object[][] optionalValues = new Object[sheets.size()][];

		for (int i = 0; i < sheets.size(); i++)
		{
			Vector<String> frontSpotnames = new Vector<String>();
			Vector<String> backSpotnames = new Vector<String>();

			Vector<BG_TURL> frontSeps = new Vector<BG_TURL>();
			Vector<BG_TURL> backSeps = new Vector<BG_TURL>();

			Hashtable<String, Object> sheetppParams = (Hashtable)iRequiredCIP3Params.clone();

			/* Set the CIP3 sheet name using the CIP3 sheet name of this sheet. */
			String newSheetName = iCIP3SheetNames.get(i);

			sheetppParams.put("CIP3AdmSheetName", newSheetName);

			Vector<Hashtable<String, Object>> sheet = sheets.get(i);
			for (int j = 0; j < sheet.size(); j++)
			{
				Hashtable<String, Object> surf = sheet.get(j);
				parseSeparationDict(surf, frontSeps, backSeps, frontSpotnames , backSpotnames);
			}

			/* convert vectors to arrays so the information can be sent to the JNI code */

			/* Front Separation Names */
			fsc[i] = new String[frontSpotnames.size()];
			/* Back Separation Names */
			bsc[i] = new String[backSpotnames.size()];

			// A sheet with no usable separations still gets empty rows, and they are passed to the
			// native call.
			if(frontSpotnames.size() > 0)
			{
				//Front Spot Names
				frontSpotnames.copyInto( fsc[i]);
			}
			if(backSpotnames.size() > 0)
			{
				//Back Spot Names
				backSpotnames.copyInto( bsc[i]);
			}

			/* Front seps paths */
			fs[i] = new String[frontSeps.size()];
			/* back sep paths */
			bs[i] = new String[backSeps.size()];

			//Front sep paths
			for(int k=0; k< frontSeps.size(); k++)
			{
				fs[i][k] = frontSeps.get(k).toString();
			}
			//Back sep paths
			for(int k=0; k < backSeps.size(); k++ )
			{
				bs[i][k] = backSeps.get(k).toString();
			}

			/* Convert the PPF parameters (value pairs) to [] arrays. */
			ppKeys[i] = new String[sheetppParams.size()];
			ppValues[i] = new String[sheetppParams.size()];

			Set ppParamEntries = sheetppParams.keySet();
			Iterator ki = ppParamEntries.iterator();

			int currentIndex = 0;
			while (ki.hasNext())
			{
				String key = (String)ki.next();
				ppKeys[i][currentIndex] = key;
				ppValues[i][currentIndex] = (String)sheetppParams.get(key);
				currentIndex++;
			}

			optionalKeys[i] = new String[iOptionalCIP3Params.size()];
			optionalValues[i] = new Object[iOptionalCIP3Params.size()];
			Set optParamEntries = iOptionalCIP3Params.keySet();

			ki = optParamEntries.iterator();

			currentIndex = 0;
			while (ki.hasNext())
			{
				String key = (String)ki.next();
				optionalKeys[i][currentIndex] = key;

				/* If the value is a hastable with value pairs, then the value has units attached to it and needs to be
				 * parsed accordingly. */
				Object val = iOptionalCIP3Params.get(key);
				if (val instanceof HashMap)
				{
					val = (HashMap)val;
					Object[] value = new Object[2];
					value[0] = ((HashMap)val).get("value");
					value[1] = ((HashMap)val).get("units");
					optionalValues[i][currentIndex] = value;
				}
				else
				{
					optionalValues[i][currentIndex] = val;
				}

				currentIndex++;
			}
		}

		// A single native call writes the whole job.
		int result = TIFF2CIP3JNI.CreateCIP3File(ppfOutputPath, iCompression, iEncoding, fsc, fs, bsc, bs, ppKeys, ppValues, optionalKeys, optionalValues);

		if (result != TIFF2CIP3JNI.kResultOK)
		{
			iParentTask.AddMessage("ERROR", "CIP3.ErrorGeneratingCIP3File");
			throw new ImagingException("CIP3.ErrorGeneratingCIP3File");
		}

		/* Add the generated ppf file to the output URLs */
		iCIP3Outputs.add(new BG_TURL(ppfOutputPath));
		iOutputFileNum++;
	}
}
