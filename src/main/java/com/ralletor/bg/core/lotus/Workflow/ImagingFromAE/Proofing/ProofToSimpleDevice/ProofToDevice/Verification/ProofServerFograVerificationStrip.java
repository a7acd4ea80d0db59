/*
 * Produces a rippable verification strip file and sets up the reference chart for a proof-server
 * strip. getFile copies the local strip file into the working directory and then takes one of two
 * routes, chosen by the measuring device. For inline devices the TIFF header is patched in place
 * and the file is wrapped into a PDF. Other devices get the file rewritten as EPS text and
 * normalized to PDF by a launched "batchbrix.psin" subtask. Both routes end in ripWrappedFile,
 * each null step result becomes an ImagingException with its own key, and intermediate files go
 * into the inherited iTemporaryFiles list.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.Verification;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofServer;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflowManager;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

public class ProofServerFograVerificationStrip extends ProofServerVerificationStrip {


	public ProofServerFograVerificationStrip(VerificationInputJobParameters verificationInputJobParameters,
											 ProofServer proofServer, VerificationMeasuringDevice iMeasuringDevice,
											 String strPSPath, ProofWorkflowManager proofWorkflowManager, CMSUtils cmsUtils,
											 BG_TURL strFWPath, String reportReferenceData, Double stripTilingVal) throws Exception {
		super(verificationInputJobParameters, proofServer, iMeasuringDevice, strPSPath, proofWorkflowManager, cmsUtils, strFWPath, reportReferenceData, stripTilingVal);
	}


	/**
	 * Returns the ripped file's path as a string; subPage and pagesPerSheet are not read here. The
	 * steps must run in this order, since each one takes the URL produced by the step before it.
	 */
	@Override
	public String getFile(int subPage, int pagesPerSheet, TW_TTask inTask) throws Exception {
		BG_TURL fileToRip = null;
		try {
			fileToRip = copyLocalFileToWorkingDir();
			if( fileToRip == null )
				throw new ImagingException("Imaging.Verification.CouldNotCopyLocalFile");

			if (iMeasuringDevice.isInline())	{
				BG_TURL patchedTIFFile = patchTIFFile(fileToRip);
				if (patchedTIFFile == null)
					throw new ImagingException("Imaging.Verification.CouldNotPatchTIFF");
				fileToRip = wrapFileIntoPDF(patchedTIFFile, inTask);
				if( fileToRip == null )
					throw new ImagingException("Imaging.Verification.CouldNotWrapIntoPDF");
			} else {
				BG_TURL epsFile = convertTIFIntoEPS(fileToRip);
				if (epsFile == null)
					throw new ImagingException("Imaging.Verification.CouldNotConvertToEPS");
				fileToRip = normalizeIntoPDF(epsFile, inTask);
				if( fileToRip == null )
					throw new ImagingException("Imaging.Verification.CouldNotNormalizeIntoPDF");
			}
		    File rippedFile = ripWrappedFile(fileToRip, inTask);
			if( rippedFile == null )
				throw new ImagingException("Imaging.Verification.CouldNotRipWrappedFile");
			return rippedFile.toString();
		} finally {
			// Runs on every exit, including when an ImagingException is thrown above, so
			// finalize() is reached after both success and failure.
			finalize();
		}
	}

	/**
	 * Edits the file in place and returns the same URL it was given, so the caller keeps using the
	 * original path. The first two bytes are rewritten only when the text up to the first line
	 * break begins with "PP"; any other file is left unchanged.
	 */
	private static BG_TURL patchTIFFile (BG_TURL inFileURL) throws Exception {
		File file = new File (inFileURL.ToURI());
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rw");
			String firstline = raf.readLine();
			if( firstline.startsWith("PP") )	{ // fix big endian, little endian issue
				raf.seek(0);
				raf.write("II".getBytes());
			};
		} finally {
			if( raf != null )
				raf.close();
			raf = null;
		}
		return inFileURL;
	}

    /**
     * Copies the strip file line by line as text into the working directory under its file part
     * plus ".eps", making two edits on the way, and returns null when the target cannot be
     * created. Any earlier file with that name is deleted first so createNewFile can succeed.
     */
    private BG_TURL convertTIFIntoEPS(BG_TURL fileToRip) throws Exception {
		BG_TURL patchedFileURL = BG_TURL.FromString2(iWorkingDir + "/" +  fileToRip.FilePart() + ".eps");
    	File patchedFile = new File(patchedFileURL.ToURI());
    	if( patchedFile.exists() )
    		patchedFile.delete();
		if( patchedFile.createNewFile() ) {
			File tiffFile = new File(fileToRip.ToURI());
			java.io.FileReader tiffFileReader = null;
			java.io.FileWriter epsFileWriter = null;
			java.io.BufferedReader tiffBufferedReader = null;
			java.io.BufferedWriter epsBufferedWriter = null;
			try {
				tiffFileReader = new java.io.FileReader(tiffFile);
				epsFileWriter = new java.io.FileWriter(patchedFile);
				tiffBufferedReader = new java.io.BufferedReader(tiffFileReader);
				epsBufferedWriter = new java.io.BufferedWriter(epsFileWriter);
				String curLine = null;
				boolean bboxPatched = false;
				boolean vppatched = false;
				boolean epsprolog = false;
				// The first line containing "BoundingBox:" gets a space after the colon, and the
				// first line after the one containing "BeginProlog" gets "mark gsave " put in
				// front. The prolog flag is set only after the prefix check, so for
				// "%%BeginProlog" then "x" the marker line is copied unchanged and "x" becomes
				// "mark gsave x".
				while ((curLine = tiffBufferedReader.readLine()) != null) {
					if( !bboxPatched && curLine.contains("BoundingBox:") ) {
						bboxPatched = true;
						curLine = curLine.replace("BoundingBox:", "BoundingBox: ");
					}
					if( !vppatched && epsprolog )	{
						vppatched = true;
						curLine = "mark gsave " + curLine;
					}
					if( !epsprolog && curLine.contains("BeginProlog") ) {
						epsprolog = true;
					}
					epsBufferedWriter.write(curLine);
					epsBufferedWriter.newLine();
				}
			} finally {
				if (tiffBufferedReader != null)
					tiffBufferedReader.close();
				if (epsBufferedWriter != null)
					epsBufferedWriter.close();
				if (tiffFileReader != null)
					tiffFileReader.close();
				if (epsFileWriter != null)
					epsFileWriter.close();
			}			
		} else
			patchedFileURL = null;
		// The EPS file is recorded even when createNewFile failed and null is returned.
		iTemporaryFiles.add(patchedFile);
		return patchedFileURL;
	}


	/**
	 * Returns the first output URL of the "batchbrix.psin" subtask only if that file exists on
	 * disk. It returns null when there are no outputs, when the first output is not a URL, or when
	 * that file is missing.
	 */
	private BG_TURL normalizeIntoPDF(BG_TURL fileToRip, TW_TTask inTask) throws Exception {
		BG_TURL unbundledFileURL = null;
		File unbundledFile;
		AT_TTicket batchbrixEPS2PDFTicket = new AT_TTicket();
        batchbrixEPS2PDFTicket.SetTaskName("batchbrix.psin");
		Vector atStringInputSet = new Vector();
		atStringInputSet.add(fileToRip);
		batchbrixEPS2PDFTicket.SetInputs(atStringInputSet);
		batchbrixEPS2PDFTicket.SetOutputName("normalized_< file/>");
		batchbrixEPS2PDFTicket.SetOutputDir(iWorkingDir);
		// Each ink screen entry holds seven values in fixed order: a per-ink number (Black 45,
		// Magenta 75, Yellow 90, Cyan 15), then 150, "R", true, the ink name, "process" and
		// "normal".
		Vector DefaultScreenBlack = new Vector();
		DefaultScreenBlack.add(new Double(45.0));
		DefaultScreenBlack.add(new Double(150));
		DefaultScreenBlack.add("R");
		DefaultScreenBlack.add(new Boolean(true));
		DefaultScreenBlack.add("Black");
		DefaultScreenBlack.add("process");
		DefaultScreenBlack.add("normal");
		Vector DefaultScreenMagenta = new Vector();
		DefaultScreenMagenta.add(new Double(75.0));
		DefaultScreenMagenta.add(new Double(150));
		DefaultScreenMagenta.add("R");
		DefaultScreenMagenta.add(new Boolean(true));
		DefaultScreenMagenta.add("Magenta");
		DefaultScreenMagenta.add("process");
		DefaultScreenMagenta.add("normal");
		Vector DefaultScreenYellow = new Vector();
		DefaultScreenYellow.add(new Double(90.0));
		DefaultScreenYellow.add(new Double(150));
		DefaultScreenYellow.add("R");
		DefaultScreenYellow.add(new Boolean(true));
		DefaultScreenYellow.add("Yellow");
		DefaultScreenYellow.add("process");
		DefaultScreenYellow.add("normal");
		Vector DefaultScreenCyan = new Vector();
		DefaultScreenCyan.add(new Double(15.0));
		DefaultScreenCyan.add(new Double(150));
		DefaultScreenCyan.add("R");
		DefaultScreenCyan.add(new Boolean(true));
		DefaultScreenCyan.add("Cyan");
		DefaultScreenCyan.add("process");
		DefaultScreenCyan.add("normal");
		// The "Default" entry repeats the first four Black values and stops there, with no ink
		// name or type.
		Vector DefaultScreenNA = new Vector();
		DefaultScreenNA.add(new Double(45.0));
		DefaultScreenNA.add(new Double(150));
		DefaultScreenNA.add("R");
		DefaultScreenNA.add(new Boolean(true));
		Hashtable DefaultScreens = new Hashtable();
		DefaultScreens.put("Black", DefaultScreenBlack);
		DefaultScreens.put("Magenta", DefaultScreenMagenta);
		DefaultScreens.put("Yellow", DefaultScreenYellow);
		DefaultScreens.put("Cyan", DefaultScreenCyan);
		DefaultScreens.put("Default", DefaultScreenNA);
		Hashtable batchbrixEPS2PDFTicketParams = new Hashtable();
		batchbrixEPS2PDFTicketParams.put("HOffset", new Double(0.0));
		batchbrixEPS2PDFTicketParams.put("VOffset", new Double(0.0));
		batchbrixEPS2PDFTicketParams.put("SaveIcon", new BG_TUInt32(2L));
		batchbrixEPS2PDFTicketParams.put("PageSize", new BG_TUInt32(0L));
		batchbrixEPS2PDFTicketParams.put("ReadersSpread", new BG_TUInt32(0L));
		batchbrixEPS2PDFTicketParams.put("DefaultScreen", DefaultScreens);
		batchbrixEPS2PDFTicketParams.put("HSize", new Double(0.0));
		batchbrixEPS2PDFTicketParams.put("VSize", new Double(0.0));
		batchbrixEPS2PDFTicket.SetParameters(batchbrixEPS2PDFTicketParams);
		Vector outputs = inTask.LaunchSubTask(batchbrixEPS2PDFTicket).Outputs();
		if (!outputs.isEmpty()) {
			Object atFileArr = outputs.get(0);
			if (atFileArr != null && atFileArr instanceof BG_TURL) {
				BG_TURL normalizedFileURL = (BG_TURL)atFileArr;
				unbundledFile = new File(normalizedFileURL.ToURI());
				if( unbundledFile.exists() ) {
					iTemporaryFiles.add(unbundledFile);
					unbundledFileURL = normalizedFileURL;
				}
			}
		}
		return unbundledFileURL;
	}	
	

	/**
	 * Switches this strip to IT8 verification before anything can fail, so those fields stay set
	 * even when false is returned. Returns true only when the chart file built from the proof
	 * server's reference file exists on disk; its path then becomes both reference names. Any
	 * exception yields false, and finalize() runs either way.
	 */
	@Override
	public boolean setReference(String reportReferenceData, String referenceName) {
		iDoVerify = true;
		iVerifyWorkflow = VerifyWorkflow.IT8;
		iReportReferenceData = reportReferenceData;
		boolean setReferenceRetVal = false;
		try	{
			BG_TURL referenceFile = iProofServer.getLocalReferenceFile(referenceName, iStripType, reportReferenceData);
			initializeChart(referenceFile.PathName(), referenceFile.FilePart(), true);
			iChart.addLayout(this, iMeasuringDevice);
			BG_TURL chartFile = iChart.getFile();
			File iProofServerIT8ReferenceFile = new File(chartFile.ToURI());
			if( iProofServerIT8ReferenceFile.exists() ) {
				iStripReferenceName = iProofServerIT8ReferenceFile.toString();
				iStripReferenceName2 = iProofServerIT8ReferenceFile.toString();
				setReferenceRetVal = true;
			};
		} catch (Exception e)	{
			setReferenceRetVal = false;
		} finally {
			finalize();
		}
		return setReferenceRetVal;
	}

}
