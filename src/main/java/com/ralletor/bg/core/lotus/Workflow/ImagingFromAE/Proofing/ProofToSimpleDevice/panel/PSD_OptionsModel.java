/*
 * Holds the ticket options for proofing to a simple device and links them to the proof workflows
 * of the imaging host through a ProofWorkflowManager. The panel first calls
 * getValidProoferWorkflows, which caches the sorted names of "normal" workflows. It then copies
 * the chosen workflow's media size, margins, orientation, copies and scaling into the ticket.
 * Before launch, OKToLaunch checks the chosen name against that cache. checkTransformedJobSizes
 * then checks that the transformed job fits the media.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.panel;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingException;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflow;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofWorkflow.ProofWorkflowManager;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel.IEPrf_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingAccessLogonServer;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TStringComparator;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.awt.Component;
import java.util.Collections;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class PSD_OptionsModel extends IEPrf_OptionsModel {
	
	/**
	 * Cache of valid workflow names, filled by getValidProoferWorkflows; null means not loaded yet
	 * or cleared after a device change.
	 */
	protected Vector<String> iProoferWorkflows = null;
	
	/**
	 * Null if the constructor could not create it; the callers that check for it then return null
	 * or false.
	 */
	protected ProofWorkflowManager iProofWorkflowManager;
	
	protected Vector<String> iSubmitMethods = null;
	/**
	 * getSubmitMethods copies these into a new Vector on each call, so callers can change the
	 * result without touching this array.
	 */
	protected static String[] sSubmitMethods = new String[] { "Default", "Hold", "Print" };
	

	public PSD_OptionsModel() {
		super();
		
		try {
			// A failure here leaves the manager null and shows up later as empty results instead
			// of an exception from the constructor.
			iProofWorkflowManager = new ProofWorkflowManager(GetHost(), false);
		} 
		catch (Exception ex) {
			iProofWorkflowManager = null;
			System.out.println("PSD_OptionsModel: Could not get proof workflow manager from " + GetHost());
			ex.printStackTrace();
		}
	}

	// #########################################################################
	// Overrides
	// #########################################################################

	@Override
	public boolean OKToLaunch() {
		boolean retVal = true;
		// The non-short-circuit &= runs checkProofWorkflow even when the parent check failed, so
		// the user can get both messages at once.
		retVal &= super.OKToLaunch();
		retVal &= checkProofWorkflow();

		return retVal;
	}

	@Override
	protected boolean reloadOptionsFromServerOnDeviceChange() {
		boolean retVal = super.reloadOptionsFromServerOnDeviceChange();
		// Drops the cached list; until getValidProoferWorkflows runs again, checkProofWorkflow
		// reports no proof server and validProofWorkflowSelected returns false.
		iProoferWorkflows = null;
		return retVal;
	}
	
	@Override
	protected boolean checkOutputLicense()
	{
		boolean retVal = true;
		Logon_TProxy logonServer = Finder.getLogonServer();
		ImagingAccessLogonServer server = new ImagingAccessLogonServer(logonServer);
		// Asks the logon server for an unlimited-size "contentproof" license; without it an error
		// is shown and launch is refused.
		if (!server.hasUnlimitedSizeLicense("contentproof")) {
			Msg.error((Component) null, Loc.translate("ie.model.error.MissingLicProof"));
			retVal = false;
		}
		return retVal;
	}
	
	@Override
	protected boolean checkInkSelection()
	{
		return true;
	}


	public void updateProofServers() {
		if (iProofWorkflowManager != null)
			iProofWorkflowManager.updateProofServers();
	}

	// #########################################################################
	// Public methods
	// #########################################################################

	public Vector<String> getValidProoferWorkflows() throws ImagingException, Exception {
		iProoferWorkflows = getListOfValidProoferWorkflows();
		return iProoferWorkflows;
	}

	public Vector<String> getUniqueValidProoferWorkflows() {
		Vector<String> names = null;
		if (iProofWorkflowManager != null) {
			// Same filtering and natural sort as getListOfValidProoferWorkflows, but starting from
			// the manager's unique names and leaving the cache unchanged.
			names = iProofWorkflowManager.getUniqueProofWorkflowsNames();
			names = filterOutInvalidWorkflowsByName(names);
			Collections.sort(names, BG_TStringComparator.NATURAL_ORDER);
		}
		return names;
	}
	
	// #########################################################################
	
	/**
	 * Returns the size of all the margins of the device in the workflow unit with
	 * index 0 the size horizontally and 1 the size vertically
	 * @return <code>null</code> if there is no current workflow selected, else an array of 2 values
	 */
	private double[] getWorkflowMarginSizes() {
		ProofWorkflow workflow = getCurrentProofWorkflow();
		if (workflow != null) {
			double retVal[] = {0.0, 0.0};
			
			ProofWorkflow.Margins margins = workflow.getMargins();
			// Example: job margin 5, left device 3 and right device 2 give a horizontal total of
			// 10.
			retVal[0] = margins.iHorizontalJob + margins.iLeftDevice + margins.iRightDevice;
			retVal[1] = margins.iVerticalJob + margins.iTopDevice + margins.iBottomDevice;
			return retVal;
		}
		return null;
	}

	public void updateTicketForSelectedProofWorkflow() {
		ProofWorkflow workflow = getCurrentProofWorkflow();
		if (workflow != null) {
			
			double width = workflow.getMediaWidth();
			double height = workflow.getMediaHeight();
			
			double margins[] = getWorkflowMarginSizes();
			if (margins != null) {
				// Substrate size is the media minus all margins; with media width 300 and
				// horizontal margins 10, SubstrateWidth becomes "290.0".
				width -= margins[0];
				height -= margins[1];
			}
			
			setOption("SubstrateWidth", String.valueOf(width));
			setOption("SubstrateHeight", String.valueOf(height));
			
			setOption("Left", workflow.getMirror());
			setOption("Reverse", workflow.getReading());
			setOption("Rotate", workflow.getRotate());

			setOption("Copies", workflow.getCopies());
			
			ProofWorkflow.ScaleType scaleType = workflow.getScaleType();
			setOption("Scale", scaleType.toString());
			
			// leave HScale and VScale untouched for these scale modes
			if (scaleType == ProofWorkflow.ScaleType.FitSize || scaleType == ProofWorkflow.ScaleType.FitWidth)
				return;
			
			Double vScale = workflow.getVScale();
			Double hScale = workflow.getHScale();
			
			// With no scale values in the workflow, both scales reset to 100 unless the mode is
			// ByPercent, which keeps the percentages already in the ticket.
			if (vScale == null && hScale == null) {
				if (scaleType != ProofWorkflow.ScaleType.ByPercent) {
					setOption("VScale", "100");
					setOption("HScale", "100");
				}
				setOption("KeepAspectRatio", true);
			}
			else {
				// Equal scales, for example both 80, give KeepAspectRatio true and only VScale
				// "80"; HScale is left as it was.
				if (vScale.doubleValue() == hScale.doubleValue()) {
					setOption("KeepAspectRatio", true);
					setOption("VScale", vScale.toString());
				}
				else {
					setOption("KeepAspectRatio", false);
					setOption("VScale", vScale.toString());
					setOption("HScale", hScale.toString());
				}
			}
		}
	}
	
	/**
	 * Refreshes only the substrate size and keeps the ticket's own orientation, copies and
	 * scaling; the panel uses it for tickets that are not the default.
	 */
	public void updateTicketForSelectedProofWorkflowMedia() {
		ProofWorkflow workflow = getCurrentProofWorkflow();
		if (workflow != null) {
			
			double width = workflow.getMediaWidth();
			double height = workflow.getMediaHeight();
			
			double margins[] = getWorkflowMarginSizes();
			if (margins != null) {
				width -= margins[0];
				height -= margins[1];
			}
			
			setOption("SubstrateWidth", String.valueOf(width));
			setOption("SubstrateHeight", String.valueOf(height));
		}
	}

	// #########################################################################
	// Private methods ProofWorkflow
	// #########################################################################

	private Vector<String> getListOfValidProoferWorkflows() throws ImagingException, Exception {
		Vector<String> workflows = iProofWorkflowManager.getProofWorkflowsNames();
		workflows = filterOutInvalidWorkflowsByName(workflows);
		
		// Natural order decides which workflow comes first, and the panel selects that one for a
		// default ticket.
		Collections.sort(workflows, BG_TStringComparator.NATURAL_ORDER);
		
		return workflows;
	}
	
	/**
	 * Checks the type of each name and only returns those workflow names that are from a proofer workflows group ("normal") type
	 */
	private Vector<String> filterOutInvalidWorkflowsByName(Vector<String> workflows) {
		Vector<String> valids = new Vector<String>();
		for (String wf: workflows) {
			// Asks the manager for each name's type one by one; only Normal workflows are kept, in
			// their input order.
			if (iProofWorkflowManager.getWorkflowType(wf) == ProofWorkflow.WorkflowType.Normal)
				valids.add(wf);
		}
		return valids;
	}

	protected boolean checkProofWorkflow() {
		boolean retVal = false;
		String workflowName = (String) getOption("ProofWorkflow");

		// The checks run in order, and the first failing one shows its single message and returns
		// false.
		if (iProoferWorkflows == null) // null when can't get proof server
			Msg.error((Component) null, Loc.translate("ie.model.warning.NoProofServer"), getImagingEngineHostName());
		else if (iProoferWorkflows.isEmpty())
			Msg.error((Component) null, Loc.translate("ie.model.warning.NoWorkflows"));
		else if (workflowName.isEmpty())
			Msg.error((Component) null, Loc.translate("ie.model.warning.EmptyWorkflow"));
		else if (SmartName.ContainsTemplates(workflowName))
			retVal = true;
		else {
			retVal = iProoferWorkflows.contains(workflowName);
			if (!retVal)
				Msg.error((Component) null, Loc.translate("ie.model.warning.UnknownWorkflow"), workflowName);
		}

		return retVal;
	}

	protected ProofWorkflow getCurrentProofWorkflow() {
		String workflowName = (String) getOption("ProofWorkflow");
		// Returns null for an empty or templated name, so the ticket-update methods leave the
		// ticket unchanged in those cases.
		if (iProofWorkflowManager != null && !StringUtils.isEmpty(workflowName) && !SmartName.ContainsTemplates(workflowName))
			return iProofWorkflowManager.getProofWorkflow(workflowName, true);
		return null;
	}
	
	@Override
	protected boolean checkTransformedJobSizes() {
		boolean retVal = true;
		
		double jobZize[] = getTransformedJobSizes();
		if (jobZize != null) {
			
			double mediaSize[] = getSizesOfMedia();
			// A zero in either media dimension skips the check and allows launch.
			if (mediaSize[0] == 0 || mediaSize[1] == 0)
				return retVal; // can't compare without valid media size
			
			double epsilon = 0.001;
			// Example: a job 210.0005 mm wide passes on 210 mm media, because the limit becomes
			// 210.001.
			mediaSize[0] = mediaSize[0] + epsilon; 
			mediaSize[1] = mediaSize[1] + epsilon; // to not create problems with rounding errors
			
			if (jobZize[0] > mediaSize[0] || jobZize[1] > mediaSize[1]) {

				
				String jobSizeStr = String.format("%.3f", jobZize[0]) + " x " + String.format("%.3f", jobZize[1]) + " mm";
				// The epsilon is taken off again so the message shows the real media size.
				String mediaSizeStr = String.format("%.3f", mediaSize[0]-epsilon) + " x " + String.format("%.3f", mediaSize[1]-epsilon) + " mm";
				String rotate =(String)getOption("Rotate");
				// With minimal or templated rotation, a job that fits after swapping width and
				// height is accepted. For example, 297 x 210 fits on 210 x 297 media.
				if (SmartName.ContainsTemplates(rotate) || rotate.equalsIgnoreCase("minimal")) {
					// for minimal rotation, test if a rotation of +-90 can place it inside
					if (jobZize[1] <= mediaSize[0] && jobZize[0] <= mediaSize[1])
						return retVal;
				}
				
				Msg.error((Component) null, Loc.translate("ie.model.warning.transformations", jobSizeStr, mediaSizeStr));
				retVal = false;
			}
		}
		
		return retVal;
	}
		
	@Override
	public boolean getAllowPublicParameters() {
		return true;
	}

	/**
	 * @return The list of possible submit methods
	 */
	public Vector<String> getSubmitMethods() {
		Vector<String> methods = new Vector<String>();
		for (String method: sSubmitMethods)
			methods.add(method);
		return methods;
	}
	
	/**
	 * Tests if the given proof workflow belongs to a proof server 32
	 */
	public boolean belongToProofServer32(String wfName) {
		if (iProofWorkflowManager == null)
			return false;
			
		return iProofWorkflowManager.belongToProofServer32(wfName);
	}
	
	/**
	 * Tests if all books of the given proof workflow are "process" books
	 */
	protected boolean isSelectableWorkflow(String wfName) {
		
		if (iProofWorkflowManager == null)
			return false;
		
		// A null book list counts as not selectable, while an empty list returns true because the
		// loop finds no non-"process" book.
		Vector<String> bookNames = iProofWorkflowManager.getProofWorkflowBookNames(wfName);
		if (bookNames != null) {
			for (String bookName: bookNames) {
				if (!bookName.equalsIgnoreCase("process"))
					return false;
			}
			
			return true;
			
		}

		return false;
	}

	public boolean validProofWorkflowSelected() {
		if (iProofWorkflowManager == null)
			return false;

		String workflowName = (String) getOption("ProofWorkflow");
		if (!StringUtils.isEmpty(workflowName)) {
			// A templated name is accepted as is; any other name must be in the cached list and
			// pass isSelectableWorkflow.
			if (SmartName.ContainsTemplates(workflowName))
				return true;
			else if (iProoferWorkflows != null && iProoferWorkflows.contains(workflowName)) {
				return isSelectableWorkflow(workflowName);
			}
		}

		return false;
	}


} // end PSD_OptionsModel
