package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.task;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TManager;
import com.ralletor.bg.core.lotus.Workflow.Imaging.task.PM_TResourcePool;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflow;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflowManager;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.ContoneProofing.task.ContoneProofingTask;
import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Generates the JDF file for a simple proofing device and hands it over, through a
 * ProofToSimpleDevicePostRIPTask, to a submitproof task on the proof server.
 * <p>
 * Extends the ContoneProofingTask to reuse its proofing logic.
 * */
public class ProofToSimpleDeviceTask extends ContoneProofingTask {
	protected ProofWorkflowManager iProofWorkflowManager;

	static {
		try {
			// Registers the post-task type by name and package. A failure here is only printed, so
			// the class still loads.
			BG_TBGTypes.RegisterBGType("ProofToSimpleDevicePostRIPTask", "com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.task.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ProofToSimpleDeviceTask(PM_TResourcePool in_ResourcePool, PM_TManager in_PMManager) {
		super(in_ResourcePool, in_PMManager);
		iGiveWarningForUnregisteredInk = false;
	}

	@Override
	public int Execute(AT_TTicket in_Ticket) throws Exception {
		// 2 means error and 127 means running; with no inputs the task returns 2.
		int status = 2; // error
		// The flag is set before the copy below, so iImagingTicket carries it too.
		in_Ticket.TaskInfo().put("PICO", true);// mark the output ticket as PICO mode
		iImagingTicket = new AT_TTicket(in_Ticket, true);

		try {
			initializeComponents();

			try {
				// Any failure to reach the proof server is reported as NoProofServer, and the
				// original cause is dropped.
				iProofWorkflowManager = new ProofWorkflowManager(BGServerHost(), true);
			}
			catch (Exception e) {
				throw new ImagingException("Imaging.Proof.NoProofServer");
			}

			setDefaultParameters();

			// the output goes to the proof folder of the device host
			iTicketParams.put("OutputPath", getProofFolder().toString());

			// The workflow is resolved and checked again for every input. The status reflects the
			// last input only, so a later failed createJDF turns an earlier 127 back into 2.
			for (int i = 0; i < iTicketInputs.size(); i++) {
				ProofWorkflow workflow = getWorkflow(); // get the workflow and check its content
				checkProofWorkflow(workflow);

				updateTicketWithWorkflowSettings(workflow);

				BG_TURL input = iTicketInputs.elementAt(i);    
				ticket2JDFFromAE(input, false);
				ticket2JDFProof();
				if (createJDF()) {
					// The Submit proof task will be created in the Imaging Post Task and so we do not do it here.
					AT_TTicket ticket = new AT_TTicket();
					ticket.SetUserName(iImagingTicket.UserName());
					ticket.SetTaskName("submitprooftask");

					Hashtable<String, Object> parameters = new Hashtable<String, Object>();
					// Now set some submitproof parameters
					setTicketParameters(parameters, input.FilePart(), workflow);
					ticket.SetParameters(parameters);

					// The ticket is packed with the post task, which creates the submitproof task
					// after imaging.
					ProofToSimpleDevicePostRIPTask ap = createPostRipTask(ticket);
					// proof to proof server share if proofing server is remote
					String pm_host = iPMManager.getHost(iDevice);// proofing client host
					String ps_host = getProofServer(); // proofing server name
					// Host names are compared ignoring case. Only when the proofing client and
					// proof server differ must the share exist and be writable, and outputs are
					// then moved to it.
					if (!StringUtils.equalsIgnoreCase(pm_host, ps_host)) {
						Hashtable<String, Object> shareInfo = iPMManager.getProofServerShareInfo(ps_host);
						String shareName = (String) shareInfo.get("folderName");
						if (!(Boolean) shareInfo.get("exists"))
							throw new ImagingException("Imaging.Proof.ShareNotAvailable", shareName);
						if (!(Boolean) shareInfo.get("isWritable"))
							throw new ImagingException("Imaging.Proof.ShareNotWritabe", shareName);
						ap.setProofServerShare(shareName);
					}

					submitJDFWithPriority(iEndTaskInWarning, ap);
					status = 127; // running
				} else {
					status = 2;
				}
			}
		} catch (ImagingException e) {
			if (e.containsParameters()) {
				AddMessage("ERROR", e.getMessage(), e.getParameters());
			} else {
				AddMessage("ERROR", e.getMessage());
			}
			status = 2;
		} catch (Exception e) {
			Log(e);
			AddMessage("ERROR", "Imaging.Exception", e.getMessage());
			status = 2;
		}

		return status;
	}

	
	/**
	 * Create post task instance. Override to create a post task other than ProofToSimpleDevicePostRIPTask.
	 */
	protected ProofToSimpleDevicePostRIPTask createPostRipTask(AT_TTicket ticket) {
		return new ProofToSimpleDevicePostRIPTask(ticket);
	}
	
	/**
	 * Set some parameters that should always be present or set to some default value in subclasses.
	 * Can be overridden by subclasses.
	 */
	protected void setDefaultParameters() {
		// empty by default. Fill in by overriding in subclasses.
	}
	
	/**
	 * Check the workflow: 1) it should only have process links 2) a profile is ignored and gives a warning 3) a
	 * recalibration is not supported and is ignored with a warning
	 */
	protected void checkProofWorkflow(ProofWorkflow inWorkflow) throws ImagingException {
		// Any ink book other than "process" (case ignored) rejects the workflow; an empty book
		// list passes.
		Vector<String> bookNames = inWorkflow.getSupportedInks().get(ProofWorkflow.BOOKNAMES);
		for (String bookName : bookNames) {
			if (!bookName.equalsIgnoreCase("process")) {
				throw new ImagingException("Imaging.Proof.InvalidWorkflow", smartNameInfo("ProofWorkflow"));
			}
		}
		
		String profile = inWorkflow.getProfile();
		if (!CMSUtils.isEmptyProfile(profile)) 
			AddMessage("WARNING", "Imaging.Proof.ProfileIgnored", profile);

		String recalibration = inWorkflow.getRecalibration();
		if (!CMSUtils.isEmptyRecalibration(recalibration)) {
			AddMessage("WARNING", "Imaging.Proof.RecalibrationNotSupported");
			addLogging(Category_Proofing, String.format("%-30s: %S\n", "Recalibration", getRefinementDate(recalibration) + " IGNORED"));
		}
	}

	protected static String getRefinementDate(String recalibration) {
		// Takes the text after the last underscore, expected as yyyyMMdd-hhmmss. If there is no
		// underscore this is "", the parse fails and "" is returned; any unparsable suffix is
		// returned unchanged.
		String strDate = StringUtils.substringAfterLast(recalibration, "_");
		try {
			DateFormat format1 = new SimpleDateFormat("yyyyMMdd-hhmmss");
			Date date = format1.parse(strDate);
			DateFormat format2 = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
			strDate = format2.format(date);
		} catch (ParseException e) {
			// keep the raw suffix
		}
		return strDate;
	}

	/**
	 * Returns a 2 values array with the total margins size.  This is basically the sum of device and job margins.
	 * <p>
	 * Return null if the method fails to get the margins from the given workflow.
	 * 
	 * @param inWorkflow
	 *            - a valid ProofWorkflow object.
	 */
	private double[] getWorkflowMarginSizes(ProofWorkflow inWorkflow)
	{
		try {
			double[] out = new double[] {0.0, 0.0};
			ProofWorkflow.Margins margins = inWorkflow.getMargins();
			// Width margin is the job margin plus both device margins, e.g. 5 + 3 + 3 = 11; height
			// is summed the same way.
			out[0] = margins.iHorizontalJob + margins.iLeftDevice + margins.iRightDevice;
			out[1] = margins.iVerticalJob + margins.iTopDevice + margins.iBottomDevice;
			
			return out;
		} 
		catch (Exception ex) {
			return null;
		}
	}
	
	@Override
	protected boolean clipBoxFitsOnSubstrate(double[] in_ClipBox) throws Exception {
		double deviceWidth;
		double deviceHeight;
		
		boolean return_val = true;
		
		// clip box size converted from points to mm
		double deviceX = (in_ClipBox[2] - in_ClipBox[0]) / 72. * 25.4;
		double deviceY = (in_ClipBox[3] - in_ClipBox[1]) / 72. * 25.4;
		
		ProofWorkflow workflow = null;

		try 
		{
			workflow = getWorkflow();
			if (workflow == null)
			{
				throw new Exception("cannot get current proof server workflow");
			}
		}
		catch (Exception e) 
		{
			throw new Exception("cannot get current proof server workflow");
		}	
		double[] margins = getWorkflowMarginSizes(workflow);
		double tolerance = 0.00001; // mm
		// The tolerance lets a clip box that equals the usable size up to rounding still fit; e.g.
		// media 210 with margins 10 gives 200.00001.
		deviceHeight = workflow.getMediaHeight()-margins[1]+tolerance;
		deviceWidth = workflow.getMediaWidth()-margins[0]+tolerance+tolerance;
		if ((deviceX > deviceWidth) || (deviceY > deviceHeight + tolerance))
		{
			return_val = false;
		}
		return return_val;
	}

	protected ProofWorkflow getWorkflow() throws Exception {
		ProofWorkflow workflow = null;
		String name = resolve("ProofWorkflow");
		
		if (StringUtils.isEmpty(name)) 
			throw new ImagingException("Imaging.Proof.InvalidWorkflow", smartNameInfo("ProofWorkflow"));
		
		// Only workflows of type Normal are accepted; any other type is rejected as invalid.
		workflow = iProofWorkflowManager.getProofWorkflow(name, true);
		if (null == workflow) {
			// if it exists in the back-end, we have identical names
			workflow = iProofWorkflowManager.getProofWorkflow(name, false);
			if (null == workflow) {
				throw new ImagingException("Imaging.Proof.NoWorkflow", name);
			} else {
				throw new ImagingException("Imaging.Proof.IdenticalWorkflowNames", name);
			}
		}
		else if (workflow.getWorkflowType() != ProofWorkflow.WorkflowType.Normal) {
			throw new ImagingException("Imaging.Proof.InvalidWorkflow", smartNameInfo("ProofWorkflow"));
		}
		

		return workflow;
	}
	
	protected void updateTicketWithWorkflowSettings(ProofWorkflow inWorkflow) throws Exception {
		double[] margins = getWorkflowMarginSizes(inWorkflow);
		// Substrate size is media size minus total margins, e.g. width 330 minus 11 gives "319.0".
		iTicketParams.put("SubstrateWidth", String.valueOf(inWorkflow.getMediaWidth() - margins[0]));
		iTicketParams.put("SubstrateHeight", String.valueOf(inWorkflow.getMediaHeight() - margins[1]));
		iTicketParams.put("Resolution", String.valueOf(inWorkflow.getResolution()));
	}

	/**
	 * Defines the ticket paramaters. 
	 * Can be overridden if default settings do not suit.
	 */
	protected void setTicketParameters(Hashtable<String, Object> in_ParametersToModify, String basename, ProofWorkflow inWorkflow) throws Exception {
		addLogging(Category_Proofing, String.format("%-30s: %S\n", "Proof Server Workflow", inWorkflow.getWorkflowName()));

		// ==== Set Parameters for Proof Server, overriding our defaults
		in_ParametersToModify.put("stripTiffName", new String(""));
		in_ParametersToModify.put("workflow", inWorkflow.getWorkflowName());
		in_ParametersToModify.put("DeviceName", getProofServer());

		in_ParametersToModify.put("ResetJobMargins", Boolean.FALSE);

		in_ParametersToModify.put("Left", Boolean.FALSE);

		in_ParametersToModify.put("MinimalPaperConsumption", Boolean.FALSE);

		// Keep job option: "true" or "false", defaults to "false"
		String keepXFJob = resolve("KeepXFJob");
		// A missing or empty KeepXFJob counts as false. Only "true" or "false" (case ignored) are
		// accepted, and they map to 1 and 0.
		if (StringUtils.isEmpty(keepXFJob))
			keepXFJob = "false";
		addLogging(Category_Proofing, String.format("%-30s: %S\n", "Keep job files for relaunch", keepXFJob));
		if (keepXFJob.equalsIgnoreCase("true")) {
			in_ParametersToModify.put("keepXFJob", 1);
		} else if (keepXFJob.equalsIgnoreCase("false")) {
			in_ParametersToModify.put("keepXFJob", 0);
		} else {
			throw new ImagingException("Imaging.Proof.InvalidKeepXFJobOption");
		}

		String nr_of_copies = resolve("Copies");
		int nrCopies = 0;
		try {
			// A null or non-numeric value throws NumberFormatException and gives
			// CopiesParameterError; zero or less gives NegativeCopiesParameterError.
			nrCopies = Integer.parseInt(nr_of_copies);
		} catch (NumberFormatException e) {
			throw new ImagingException("Imaging.Proof.CopiesParameterError", nr_of_copies);
		}
		if (nrCopies <= 0) {
			throw new ImagingException("Imaging.Proof.NegativeCopiesParameterError", nr_of_copies);
		}
		in_ParametersToModify.put("nrCopies", nrCopies);
		addLogging(Category_Proofing, String.format("%-30s: %S\n", "Copies", nr_of_copies));

		in_ParametersToModify.put("origin", "ImagingEngine");
	}

	// the proof folder on the device host; must exist
	protected BG_TURL getProofFolder() throws ImagingException, Exception {  
		String host = iPMManager.getHost(iDevice);
		BG_TURL folder = new BG_TURL("file://" + host + "/" + "ProofFolder");
		File proof_folder = new File(folder.ToURI());

		if (!proof_folder.exists())
			throw new ImagingException("Imaging.Proof.NoShare", host);
		return folder;
	}

	protected String getProofServer() throws Exception {
		String workflowName = resolve("ProofWorkflow"); 
		return iProofWorkflowManager.getProofServer(workflowName).getProofServer();
	}


	@Override
	protected String convertOutputFile(Object out) {
		// Every % in the output name becomes an underscore, e.g. "a%b" becomes "a_b".
		return super.convertOutputFile(out).replaceAll("%", "_");
	}
}
