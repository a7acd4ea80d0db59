package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpGeneralPanel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.lotus.EFIConnect.javaproxy32.EFIConnect32_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRotatePanel;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A proof general panel that keeps one EFI XF session per device host. It adjusts scale, fit,
 * rotation, reverse and reading from the XF workflow of the selected conf.
 */
public class FRPProof_TExpGeneralPanel extends FRPGen_TExpGeneralPanel implements BG_IFreeable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * This class checks for property changes on the Conf parameter
	 */
	class ConfsPropertyChangeListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			try
			{
				// Warnings are muted while update() runs and switched back on before
				// updateFromXFServer(). A failed connection then warns at most from the second
				// call. Every exception here is swallowed.
				iEFIShouldGiveWarning = false;
				FRPProof_TExpGeneralPanel.this.update();
				iEFIShouldGiveWarning = true;
				FRPProof_TExpGeneralPanel.this.updateFromXFServer();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	
	class FitPropertyChangeListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event) {
			try {
				Hashtable partsForConf;
				
				try {
					partsForConf = ((FRPProof_IOptionsModel)iOptionsModel)
							.getInfoForConfig();
				} catch (Exception e) {
					partsForConf = new Hashtable();
					iShowFit = false;
				}

				// Disable fit option when there are multiple parts on one paper / when sourcetype=job, and enable when there is no merging
				try
				{
					// Fit is disabled when merging is on, or when the paper format is "job"
					// without merging. An absent "Paper Format" entry throws, and the catch below
					// then enables Fit.
					if ((iOptionsModel.mergingEnabled() && partsForConf != null) || (partsForConf.get("Paper Format").toString().toLowerCase().equals("job") && !iOptionsModel.mergingEnabled()))
					{
						iFitOnPaper.setEnabled(false);
					}
					else if (!iOptionsModel.mergingEnabled())
					{
						iFitOnPaper.setEnabled(true);
					}
					else
					{
						iFitOnPaper.setEnabled(false);
					}
				} catch (Exception e)
				{
					iFitOnPaper.setEnabled(true);
				}
				
				iFitOnPaper.update();
							
				// With Fit on and merging off, both scales come from calcscaling() and rotation is
				// locked to Auto. Otherwise Fit is cleared, both scales are reset to 1.0 and
				// rotation is unlocked at "0".
				if (!(iOptionsModel.mergingEnabled()) && (iOptionsModel.getOption("Fit")!=null && (Boolean)(iOptionsModel.getOption("Fit")))) {
					Vector scale= calcscaling(iOptionsModel.getOption("Conf").toString());
									
					iOptionsModel.setOption("VScale",scale.elementAt(0));
					iOptionsModel.setOption("HScale",scale.elementAt(1));
					updateVScale();
					updateHScale();
					iRotateContainer.setEnabled(false);
					
					iRotatePanel.setAuto(true);
					iRotatePanel.selectRotation("Auto");
					iRotatePanel.setEnabled(false);
					
					iRotatePanel.update();
				}
				else
				{
					// When fit is not enabled, unlock VScale/HScale and rotation
					iOptionsModel.setOption("Fit", false);
					iOptionsModel.setOption("VScale", new Double(1));
					iOptionsModel.setOption("HScale", new Double(1));
					updateVScale();
					updateHScale();
					iRotateContainer.setEnabled(true);
					iRotatePanel.setAuto(false);
					iRotatePanel.selectRotation("0");
					iRotatePanel.setEnabled(true);
					iRotatePanel.update();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Filters out the proofserver mode from a dispatcherQueue Settings hashtable (since it's retrieved using that method)
	 * @return proofserver mode as a String
	 */
	private String getProofMode()
	{
		String proofMode = "NOPROOFSERVER";
		Hashtable dispatcherQueueSettings = new Hashtable();
		
		try
		{
			dispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
			if (dispatcherQueueSettings.containsKey("proofserver_mode"))
			{
				// A value that is not a String throws here. The catch then returns the
				// "NOPROOFSERVER" default.
				proofMode = (String)dispatcherQueueSettings.get("proofserver_mode");
			}
		} catch (TGC_EFripInfoException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
		}
		
		return proofMode;
	}
	
	/**
	 * Checks which host it must connect to
	 * @return host name as a String
	 */
	private String getDeviceHost()
	{
		if (iOptionsModel == null)
			return "NONE";
		
		String device = iOptionsModel.getDevice();

		CFS_TProxy configServer = Finder.getConfigServer();

		String deviceHost = "NONE";

		try
		{
			// Any failure in this lookup yields "NONE".
			deviceHost = (String)configServer.Get("Devices/Instances/"+device+"/Rip/Dispatcher/RipNodeName");
		}
		catch (Exception e)
		{
		}
		
		return deviceHost;
	}
	
	/**
	 * Makes sure it connects to the right host (the one it's configured for)
	 */
	private void updateEFIProxy(boolean showWarning)
	{	
		String mode = getProofMode();
		
		// No connection when NOPROOFSERVER or VERIFICATION selected
		if (mode.equals("NOPROOFSERVER") || mode.equals("VERIFICATION"))
			return;
		
		
		// If the host is changed, update the connection (close and reopen)
		if (!Objects.equals(getDeviceHost(), iEFIProxyHost))
		{
			// Cleanup current connection
			try
			{
				iEFIProxy.XF_End(iEFIProxyHost);
			}
			catch (Exception e)
			{
			}

			iEFIProxy = null;
		}
		
		// Create a new connection/reopen connection (when it was changed)
		if (iEFIProxy == null)
		{
			// getDeviceHost() is read again here, so the device configuration is queried a second
			// time on a reconnect.
			iEFIProxyHost = getDeviceHost();
			try
			{
				// The proxy object is built on Finder.getHost(), while the session inside it is
				// opened for the device host.
				iEFIProxy = new EFIConnect32_TProxy(Finder.getHost());
				// A result of 0 from XF_Init counts as a failed connection. The proxy stays null,
				// so the next call tries again.
				if (iEFIProxy.XF_Init(iEFIProxyHost).intValue() == 0)
                {
                	// Show warning that there is no connection to server (when it's not already given)
                	iEFIProxy = null;
					
                	// Both the caller and iEFIShouldGiveWarning must allow a warning before one is
                	// shown.
                	if (showWarning && iEFIShouldGiveWarning)
						Msg.warning(this, Loc.translate("frpproof.general.eficonnectionfailed"));
                }
			}
			catch (Exception e)
			{
				// Show warning that there is no connection to server (when it's not already given)
				iEFIProxy = null;

				if (showWarning && iEFIShouldGiveWarning)
					Msg.warning(this, Loc.translate("frpproof.general.eficonnectionfailed"));
			}
		}
	}
	
	protected EFIConnect32_TProxy iEFIProxy = null;
	/**
	 * Starts equal to the "NONE" fallback of getDeviceHost(). An unresolvable host therefore
	 * causes no close and reopen, only a connection attempt to "NONE".
	 */
	protected String iEFIProxyHost = "NONE";
	protected boolean iEFIShouldGiveWarning = true;
	
	public FRPProof_TExpGeneralPanel(FRPGen_TExpOptionsModel model,
			boolean fullDisplay, boolean hasHelpParameter) {
		super(model, fullDisplay, hasHelpParameter);
		iEFIProxy = null;
		iEFIShouldGiveWarning = true;
		
		// "Conf" changes re-run update() and reload XF values. "Fit" changes recompute scales and
		// rotation.
		iOptionsModel.addPropertyChangeListener("Conf",
				new ConfsPropertyChangeListener());
		iOptionsModel.addPropertyChangeListener("Fit",
				new FitPropertyChangeListener());
	}

	public void BGFree() {
		// Closing the session and clearing the proxy makes the next updateEFIProxy() call open a
		// fresh connection.
		if (iEFIProxy != null)
		{
			try
			{
				iEFIProxy.XF_End(iEFIProxyHost);
			}
			catch (Exception e)
			{
			}

			iEFIProxy = null;
		}
	}

	public void launch() {
		// Same teardown as BGFree(). The panel reconnects lazily the next time it needs the EFI
		// server.
		if (iEFIProxy != null)
		{
			try
			{
				iEFIProxy.XF_End(iEFIProxyHost);
			}
			catch (Exception e)
			{
			}

			iEFIProxy = null;
		}
	}

	/**
	 * Checks if the EFI workflow of the current configuration uses minimal paper consumption.
	 * @return true when the rotate panel is disabled or the workflow rotation starts with "minimal"
	 */
	public boolean ConfHasMinimalPaperConsumption()
	{
		// Connect the proxy (if disconnected)
		updateEFIProxy(false);
		
		Vector vOptions;

		try
		{
			String conf = iOptionsModel.getOption("Conf").toString();
			
			//------------------------------------------
			// First of all: check if proof server is connected
			//------------------------------------------
			if (iEFIProxy == null)
			{
				return false;
			}
			
			//------------------------------------------
			// Second: check workflow id or don't do anything
			//------------------------------------------

			int iWorkflowID  = -1;

			try
			{
				iWorkflowID = iEFIProxy.getXFWorkflowID(iEFIProxyHost, conf);
			}
			catch (Exception e)
			{
			}

			// Workflow IDs below 1, or a failed lookup, mean the conf has no XF workflow.
			if (iWorkflowID < 1)
			{
				return false;
			}

			//------------------------------------------
			// Third: check workflow type or don't do anything
			//------------------------------------------

			int iWorkflowType  = -1;
			try
			{
				iWorkflowType = iEFIProxy.getXFWorkflowType(iEFIProxyHost, conf);
			}
			catch (Exception e)
			{
			}

			// only continue for workflow type 0
			if (iWorkflowType != 0)
			{
				return false;
			}

			//------------------------------------------
			// Fourth: check workflow options or don't do anything
			//------------------------------------------

			vOptions = null;

			try
			{
				vOptions = iEFIProxy.getXFOptions(iEFIProxyHost, conf);
			}
			catch (Exception e)
			{
			}

			if (vOptions == null)
			{
				return false;
			}

			// do nothing when the first workflow option is 0
			if (Integer.valueOf((String)vOptions.elementAt(0)).intValue() == 0)
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
			
		//----------------------------------------------------------------------
		// All checks done: do update
		//----------------------------------------------------------------------

		if (vOptions.size() > 11) //only do this for workflows with all parameters
		{
			// rotation
			String sRotation = (String)vOptions.elementAt(7);
			// is control strip present?
			int iIsControlStripPresent = Integer.valueOf((String)vOptions.elementAt(11)).intValue();	

			// True only when the options are complete and the rotate panel is disabled or the
			// rotation starts with "minimal". Every path before this returns false.
			if (iRotatePanel.isEnabled() && ! (sRotation.startsWith("minimal")))
			{
				if (iIsControlStripPresent == 0)
				{
					return false;
				}
				return false;
			}
			
			return true;
		}

		return false;
	}
	
	/**
	 * Update the panel settings according to the current configuration (changes values in ticket form)
	 */
	public void updateFromXFServer()
	{
		// Connect the proxy (if disconnected)
		updateEFIProxy(true);

		
		Vector vOptions = null;

		try
		{
			String conf = iOptionsModel.getOption("Conf").toString();
			
			//------------------------------------------
			// First of all: check if proof server is connected
			//------------------------------------------
			if (iEFIProxy == null)
			{
				return;
			}
			
			//------------------------------------------
			// Second: check workflow id or don't do anything
			//------------------------------------------

			int iWorkflowID  = -1;

			try
			{
				iWorkflowID = iEFIProxy.getXFWorkflowID(iEFIProxyHost, conf);
			}
			catch (Exception e)
			{
			}

			if (iWorkflowID < 1)
			{
				return;
			}

			//------------------------------------------
			// Third: check workflow type or don't do anything
			//------------------------------------------

			int iWorkflowType  = -1;
			try
			{
				iWorkflowType = iEFIProxy.getXFWorkflowType(iEFIProxyHost, conf);
			}
			catch (Exception e)
			{
			}

			// only continue for workflow type 0
			if (iWorkflowType != 0)
			{
				return;
			}

			//------------------------------------------
			// Fourth: check workflow options or don't do anything
			//------------------------------------------

			vOptions = null;

			try
			{
				vOptions = iEFIProxy.getXFOptions(iEFIProxyHost, conf);
			}
			catch (Exception e)
			{
			}

			if (vOptions == null)
			{
				return;
			}

			// do nothing when the first workflow option is 0
			if (Integer.valueOf((String)vOptions.elementAt(0)).intValue() == 0)
			{
				return;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		//----------------------------------------------------------------------
		// All checks done: do update
		//----------------------------------------------------------------------

		Hashtable dispatcherQueueSettings;
		Hashtable jobParameters;
		Double XFDouble;
		Integer XFInteger;
       
		try {
			jobParameters = iOptionsModel.getJobParameters();
			dispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
		} catch (TGC_EFripInfoException e) {
			e.printStackTrace();
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
       
		// HScale
		if (!dispatcherQueueSettings.containsKey("HScale") && !jobParameters.containsKey("HScale"))
		{
			// Elements 9, 10 and 11 are read, so XF options with 11 entries or fewer leave HScale
			// alone.
			if (vOptions.size() > 11)
			{
				// is control strip present?
				XFInteger = Integer.valueOf((String)vOptions.elementAt(11));
		
				// and now onto the scaling...
				String HScale = (String)vOptions.elementAt(9);
				XFDouble = Double.valueOf(HScale);
				// The XF value must be an integer string here. Integer.valueOf throws on anything
				// else, and nothing in this method catches it.
				Integer iHScale = Integer.valueOf(HScale);
		
				Integer iRelativeLengthDistortion;
				iRelativeLengthDistortion = Integer.valueOf((String)vOptions.elementAt(10));
		
				if (XFInteger.intValue() == 0)   // only when the control strip option is 0
				{
					if (iHScale.intValue() != 0)
					{
						iOptionsModel.setOption("Fit", Boolean.FALSE);
		
						if (iRelativeLengthDistortion.intValue() == 1)
						{
		                	// With relative length distortion the XF value is the scale times
		                	// 10000, e.g. 10050 becomes 1.005.
		                	iOptionsModel.setOption("HScale", new Double(XFDouble.doubleValue() / 10000));
		                	updateHScale();
						}
						else
						{
							FS_TProxy fserver = Finder.getFileServer();	

		                	//STEP1: get the job size
		                	BG_TFileInfo infilesFull[] = null;
							Hashtable properties = null;
		
				            try 
		                    {
				                infilesFull = iOptionsModel.getInputs();
				                Hashtable prop = new Hashtable(3);
				                prop.put("HSize",       BG_TAnyNull.sInstance);
				                prop.put("LeftMargin",  BG_TAnyNull.sInstance);
				                prop.put("RightMargin", BG_TAnyNull.sInstance);
				                properties = fserver.Query(infilesFull[0].GetURL(), prop);	
		                	}
				            catch (Exception e) 
				            {
				                //ignore exception
				            }
		
				            // Only single-input jobs are used. When the query fails, properties
				            // stay null and HScale keeps its previous value.
				            if (properties != null && infilesFull != null && infilesFull.length == 1) 
				            {
				                double hf = 100.0*((Double) properties.get("HSize")).doubleValue();
				                double lf = 100.0*((Double) properties.get("LeftMargin")).doubleValue();
				                double rf = 100.0*((Double) properties.get("RightMargin")).doubleValue();
		
				                double mf = hf + lf + rf;
		
				                if (mf > 0)
				                {
				                	// Set it as HorizontalScale (only 4 digits precision)
				                	iOptionsModel.setOption("HScale", new Double(((int)((10000*XFDouble.doubleValue()/mf)+0.5))/10000.0));
				                	updateHScale();
				                }
				            } 
				            else 
				            {
				                // ignore if file-server errors occur
				            }
						}
	                }
		    	}
			}
		}
       
		// VScale
		if (!dispatcherQueueSettings.containsKey("VScale") && !jobParameters.containsKey("VScale"))
		{
			// Fit should be off (otherwise VScale, HScale and rotate are grayed out)
			iOptionsModel.setOption("Fit", Boolean.FALSE);


			// Fit is cleared above whenever VScale is free, even if the XF options are too short
			// to supply a scale.
			if (vOptions.size() > 11)
			{
				// is control strip present?
				XFInteger = Integer.valueOf((String)vOptions.elementAt(11));
		
				// and now onto the scaling...
				String VScale = (String)vOptions.elementAt(8);
				XFDouble = Double.valueOf(VScale);
				Integer iVScale = Integer.valueOf(VScale);
		
				Integer iRelativeLengthDistortion;
				iRelativeLengthDistortion = Integer.valueOf((String)vOptions.elementAt(10));
		
				if (XFInteger.intValue() == 0)   // only when the control strip option is 0
				{
					if (iVScale.intValue() != 0)
					{
						if (iRelativeLengthDistortion.intValue() == 1)
						{
		                	iOptionsModel.setOption("VScale", new Double(XFDouble.doubleValue() / 10000));
		                	updateVScale();
						}
						else
						{
							FS_TProxy fserver = Finder.getFileServer();	

		                	//STEP1: get the job size
		                	BG_TFileInfo infilesFull[] = null;
							Hashtable properties = null;
		
				            try 
		                    {
				                infilesFull = iOptionsModel.getInputs();
				                Hashtable prop = new Hashtable(3);
				                prop.put("VSize",         BG_TAnyNull.sInstance);
				                prop.put("TopMargin",     BG_TAnyNull.sInstance);
				                prop.put("BottomMargin",  BG_TAnyNull.sInstance);
				                properties = fserver.Query(infilesFull[0].GetURL(), prop);	
		                	}
				            catch (Exception e) 
				            {
				                //ignore exception
				            }
		
				            if (properties != null && infilesFull != null && infilesFull.length == 1) 
				            {
				                double vf = 100.0*((Double) properties.get("VSize")).doubleValue();
				                double tf = 100.0*((Double) properties.get("TopMargin")).doubleValue();
				                double bf = 100.0*((Double) properties.get("BottomMargin")).doubleValue();
		
				                double mf = vf + tf + bf;
		
				                if (mf > 0)
				                {
				                	// Set it as VerticalScale (only 4 digits precision)
				                	iOptionsModel.setOption("VScale", new Double(((int)((10000*XFDouble.doubleValue()/mf)+0.5))/10000.0));
				                	updateVScale();
				                }
				            } 
				            else 
				            {
				                // ignore if file-server errors occur
				            }
						}
	                }	
		    	}
			}
		}
       
		// Fit On Paper
		if (!dispatcherQueueSettings.containsKey("Fit_On_Paper"))
		{
			if (vOptions.size() > 11)
			{
				// is control strip present?
				XFInteger = Integer.valueOf((String)vOptions.elementAt(11));			
				Hashtable partsForConf;
				
				// Get the partsForConfig of the current configuration
				try 
				{
					partsForConf = ((FRPProof_IOptionsModel)iOptionsModel).getInfoForConfig();
				} catch (Exception e) {
					partsForConf = new Hashtable();
				}
				
				if (iOptionsModel.mergingEnabled() || (partsForConf != null && partsForConf.get("Paper Format") != null && partsForConf.get("Paper Format").toString().toLowerCase().equals("job")))
				{
					// No default fit when merging or when the paper format comes from the job
				}
				else if (XFInteger.intValue() > 0) // Select Fit by default when the control strip option is set
				{
					// This block runs after the VScale block has forced Fit off, so setting Fit
					// here wins. The order of these blocks decides the final Fit value.
					iOptionsModel.setOption("Fit", Boolean.TRUE);
					iFitOnPaper.update();
				}
			}
		}
		
		// Minimal Media
		if (vOptions.size() > 11)
		{
			// minimal_X
			String sRotation = (String)vOptions.elementAt(7);
			
			// is control strip present?
			XFInteger = Integer.valueOf((String)vOptions.elementAt(11)); 
						
			// The XF rotation is applied only when rotation is editable, the workflow is not a
			// "minimal" one and the control strip value is 0.
			if (iRotatePanel.isEnabled() && ! (sRotation.startsWith("minimal")))
			{
				if (XFInteger.intValue() == 0)
				{
					// Inverted logic (retrieved rotation is invert of the rotation we use)
					if (sRotation.equals("90"))
					{
						sRotation = "270";
					}
					else if (sRotation.equals("270"))
					{
						sRotation = "90";
					}
					
					iOptionsModel.setOption("Rotate", sRotation);
		            iRotatePanel.update();
				}
			}
		}
		
		// Reverse
		if(!dispatcherQueueSettings.containsKey("Reverse") && !jobParameters.containsKey("Reverse"))
		{
			if (vOptions.size() > 4){
				// XF option 4 turns Reverse on when it is positive and off otherwise.
				XFInteger = Integer.valueOf((String)vOptions.elementAt(4));
				if(XFInteger > 0){
					iOptionsModel.setOption("Reverse", true);					
				}
				else 
				{
					iOptionsModel.setOption("Reverse", false);
				}

				super.updateReversePanel();
			}
		}
		
		// Reading
		if(!dispatcherQueueSettings.containsKey("Left") && !jobParameters.containsKey("Left"))
		{
			if (vOptions.size() > 6) {
				// XF option 6 sets reading direction ("Left") the same way.
				XFInteger = Integer.valueOf((String)vOptions.elementAt(6));
				if(XFInteger > 0){
					iOptionsModel.setOption("Left", true);					
				}
				else 
				{
					iOptionsModel.setOption("Left", false);
				}

				super.updateReadingPanel();
			}
		}
	}
	
	/**
	 * Updated with the check for minimal paper consumption of the current configuration
	 */
	public void update() throws TGC_EFripInfoException {
		super.update();
		
		Hashtable partsForConf;
		// iShowFit stays true only if the part info can be read. outputGroup() also uses it to
		// decide whether the Fit row is shown.
		iShowFit = true;
		
		iReverseBtnsPanel.setVisible(true);
		iReadingBtnsPanel.setVisible(true);
		
		// Get the partsForConfig of the current configuration
		try 
		{
			partsForConf = ((FRPProof_IOptionsModel)iOptionsModel).getInfoForConfig();
		} catch (Exception e) {
			partsForConf = new Hashtable();
			iShowFit = false;
		}
				
		if (iShowFit)
		{
			// Disable fit option and unselect it when there are multiple parts on one paper / when sourcetype=job, and enable when there is no merging
			try
			{
				if ((iOptionsModel.mergingEnabled() && partsForConf != null) || (partsForConf.get("Paper Format").toString().toLowerCase().equals("job") && !iOptionsModel.mergingEnabled()))
				{
					iFitOnPaper.setEnabled(false);
					// When Fit becomes unavailable it is unselected and cleared. The user gets a
					// warning only if Fit was on before.
					iFitOnPaper.setSelected(false);
					try
					{
	                    if ((Boolean)iOptionsModel.getOption("Fit")) {
	                        Msg.warning(this, Loc.translate("frpproof.general.fit.warning"));
	                    }
	                } catch (Exception e) {}
					
					iOptionsModel.setOption("Fit", Boolean.FALSE);
				}
				else if (!iOptionsModel.mergingEnabled())
				{
					iFitOnPaper.setEnabled(true);
				}
				else
				{
					iFitOnPaper.setEnabled(false);
				}
			}
			catch (Exception e)
			{
				iFitOnPaper.setEnabled(true);
			}
			
			iFitOnPaper.update();
			
			// automatically select VScale and HScale if a conf, scale and fit are available
			double scaleFactorV=1, scaleFactorH=1;
			int r=0;
			if (iOptionsModel.getOption("VScale")!=null && (iOptionsModel.getOption("HScale"))!=null ) {
				scaleFactorV = ((Double)iOptionsModel.getOption("VScale")).doubleValue();	
				scaleFactorH = ((Double)iOptionsModel.getOption("HScale")).doubleValue();
			}
			if (iOptionsModel.getOption("Rotation")!=null ) {
				// Rotation must be stored as an Integer, otherwise the cast throws out of
				// update().
				r = ((Integer)iOptionsModel.getOption("Rotation")).intValue();
			}
			

			if (! iOptionsModel.mergingEnabled() && iOptionsModel.getOption("Fit")!= null && ((Boolean)iOptionsModel.getOption("Fit")).booleanValue()) {
				Vector scale= calcscaling(iOptionsModel.getOption("Conf").toString());
							
				iOptionsModel.setOption("VScale",scale.elementAt(0));
				iOptionsModel.setOption("HScale",scale.elementAt(1));
				updateVScale();
				updateHScale();
				
				iRotateContainer.setEnabled(false);
				
				iRotatePanel.setEnabled(false);
				iRotatePanel.setAuto(true);
				// Fit selects rotation "-1" here, while the Fit listener selects "Auto".
				iRotatePanel.selectRotation("-1");
				
				iRotatePanel.update();
			} else {
				// When no VScale or HScale is given or Fit is not selected, unlock options
				if (scaleFactorV==0 && scaleFactorH==0 &&r==0) {
					// none of the scale values or fit are available
					iOptionsModel.setOption("Fit", Boolean.FALSE);
					updateVScale();
					updateHScale();
					
					iRotatePanel.selectRotation("0");
					iRotateContainer.setEnabled(true);
	
					iRotatePanel.setEnabled(true);
					iRotatePanel.setAuto(false);
					iRotatePanel.update();
				}
				else {
					// Keep scale options and make them editable
					updateVScale();
					updateHScale();
					
					iRotateContainer.setEnabled(true);
	
					iRotatePanel.setEnabled(true);
					iRotatePanel.setAuto(false);
					iRotatePanel.update();
				}
			}
		}
			
		// A failure to read the dispatcher settings propagates as TGC_EFripInfoException.
		Hashtable dispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
		if (dispatcherQueueSettings.containsKey("Fit_On_Paper"))
		{
			String sFitOnPaper = (String)dispatcherQueueSettings.get("Fit_On_Paper");
			
			// Only "yes" and "no" change the panel. Any other value leaves it as it was.
			if (sFitOnPaper.equalsIgnoreCase("yes"))
				iFitOnPaperPanel.update(iDispatcherIcon, "Yes");
			if (sFitOnPaper.equalsIgnoreCase("no"))
				iFitOnPaperPanel.update(iDispatcherIcon, "No");
		}
		else
		{
			// Set Fit_On_Paper NONE if nothing is set
			iFitOnPaperPanel.update(TGC_TOptionSource.TICKET, "");
		}
		
		
		// Intellicurve
		
        iIntellicurveGroup.setPlatemakingDGCvisible(false);
				
        // This check talks to the EFI server. outputGroup() runs it again just below.
        boolean boHasLines = ConfHasMinimalPaperConsumption();
        iOptionsModel.setOption("EFIMinimalPaperConsumption", boHasLines);
		
		if (boHasLines)
		{
			iRotatePanel.selectRotation("0");
			iRotatePanel.update();
		}
		
		iOutputGroup = outputGroup();
		
        layoutOnPanel();
	}

	/**
	 * Updated with changes for EFI-specific parameters
	 */
	protected JPanel outputGroup() {
		// Outputgroup for minimal paperconsumption
		if (ConfHasMinimalPaperConsumption())
		{
		        // create buttongroup
				JPanel buttons = buttonsGroup();

				// get mediaselect combobox
				Dimension mediaselectDimension = iRotatePanel.getComboBox().getPreferredSize();
				           
				// Get the panel
				if (! enabledTrapDistortion)
				{
				     // The distortion panel is sized from the rotate combobox, which keeps their
				     // widths aligned.
				     iDistortionPanel.setLayout(mediaselectDimension);
				}
				else
				{
				     iDistortionExtPanel.setLayoutExt(mediaselectDimension);
				}

				JPanel outputPanel = new JPanel();
				outputPanel.setOpaque(false);
				outputPanel.setBorder(BG_TBorderFactory
						.createTitledBorder(Loc
								.translate("frpgen.general.caption.transformations")));
				
				outputPanel.setLayout(new BoxLayout(outputPanel, BoxLayout.PAGE_AXIS));
				
				TGC_TParameterContainer vScale = new TGC_TParameterContainer(iOutputGroupLayout, iVScalePanel, iVScaleLabel);
				TGC_TParameterContainer hScale = new TGC_TParameterContainer(iOutputGroupLayout, iHScalePanel, iHScaleLabel);
		        
				iRotateLabel = TGC_TRotatePanel.CaptionForLabel();
				// A new container with a fixed "Minimal Media" label replaces iRotateContainer, so
				// later enable and disable calls act on it.
				iRotateContainer = new TGC_TParameterContainer(iOutputGroupLayout, new JLabel("Minimal Media"), iRotateLabel);
				
				outputPanel.add(vScale);
				outputPanel.add(hScale);
				
				outputPanel.add(iRotateContainer);
				if (iShowFit)
				{
					outputPanel.add(new TGC_TParameterContainer(iOutputGroupLayout, iFitOnPaperPanel));
				}
				
				outputPanel.add(new TGC_TParameterSeparator());
				if (! enabledTrapDistortion)
				{
				      outputPanel.add(iDistortionPanel);
			      }
				else
				{
					  outputPanel.add(iDistortionExtPanel);
				}
				
				outputPanel.add(iSeparator);
				outputPanel.add(buttons);	
				
				return outputPanel;
		}
		else
		{
			return super.outputGroup();
		}
	}

	/**
	 * Adapts paper sizes to the margins coming from Efi server
	 * @param pPlanedSize_mm_10000 paper height and width
	 */
	private Vector<Double> adaptPaperSizesToEFIConfigurationMargins(Vector<Double> pPlanedSize_mm_10000) 
	{
		// paper size
		Vector<Double> dMarginedPlanedSize_mm_10000 = new Vector<Double>(2);
		dMarginedPlanedSize_mm_10000.addElement(pPlanedSize_mm_10000.elementAt(0));	    // Paper height
		dMarginedPlanedSize_mm_10000.addElement(pPlanedSize_mm_10000.elementAt(1));	    // Paper width
		
	    String sOutputType = "";
	    CFS_TProxy fripConfigServer = Finder.getConfigServer();
	    String sConf = iOptionsModel.getOption("Conf").toString();
	    try
	    {
	    	// First make sure this is a config with an EFI Printer (needed for EfiConnect)
	    	sOutputType = (String)fripConfigServer.Get("Devices/Instances/" + iOptionsModel.getDevice() + "/Rip/Config/Config/" + sConf + "/OutputType");
	    }
	    catch (Exception e)
	    {
	    }

	    // For any output type other than "E Printer", including a failed lookup, the paper size
	    // comes back unchanged as a new vector.
	    if (! sOutputType.equals("E Printer"))
	    {
	        return dMarginedPlanedSize_mm_10000;
	    }

		// Connect the proxy (if disconnected)
		updateEFIProxy(false);
		
		try
		{
	    	if (iEFIProxy != null)
	    	{
	    		int iWorkflowID  = -1;

	    		try
	    		{
	    			iWorkflowID = iEFIProxy.getXFWorkflowID(iEFIProxyHost, sConf);
	    		}
	    		catch (Exception e)
	    		{
	    		}

	    		if (iWorkflowID > 0)
	    		{
					Vector vMargins = null;
	                try
	                {
	                	vMargins = iEFIProxy.getXFWorkflowMargins(iEFIProxyHost, sConf);
	                }
	                catch (Exception e)
	                {
	                }
	                
	                double dMarginTop_in = 0.0;
	                double dMarginBottom_in = 0.0;
	                double dMarginLeft_in = 0.0;
	                double dMarginRight_in = 0.0;
	                double dLeadingMargin_in = 0.0;
	                double dOtherMargin_in = 0.0;
	                
					// assume the order of margins as MarginTop, MarginBottom, LeftMargin, RightMargin, LeadingMargin and OtherMargin
		            if (vMargins != null && vMargins.size() >= 6)
		            {
		            	dMarginTop_in = Double.valueOf(vMargins.elementAt(0).toString());
		            	dMarginBottom_in = Double.valueOf(vMargins.elementAt(1).toString());
		            	dMarginLeft_in = Double.valueOf(vMargins.elementAt(2).toString());
		            	dMarginRight_in = Double.valueOf(vMargins.elementAt(3).toString());
		            	dLeadingMargin_in = Double.valueOf(vMargins.elementAt(4).toString());
		            	dOtherMargin_in = Double.valueOf(vMargins.elementAt(5).toString());
		            }
		            
		            //the goal of the remaining part of the function: calculate the size of the media after rotation, reduced by the unprintable area on the media.
					
		            String rotate = "0";
		            if (iOptionsModel.getOption("Rotate")!=null)
		            {
		            	rotate = iOptionsModel.getOption("Rotate").toString();
		            }
		            
		            // Only "0" and "180" keep the orientation. Any other Rotate value, including
		            // 90 and 270, swaps height and width before the margins are subtracted.
		            if (rotate.equals("0") || rotate.equals("180"))
		            {
		               // keep sides
		               dMarginedPlanedSize_mm_10000.clear();
		               // Element 0 loses the bottom, right and other margins. Element 1 loses the
		               // top, left and leading margins. With fewer than 6 margin values all six
		               // are 0, and only the rotation swap applies.
		               dMarginedPlanedSize_mm_10000.addElement(pPlanedSize_mm_10000.elementAt(0) - (dMarginBottom_in+dMarginRight_in+dOtherMargin_in)*10000.0); 
		               dMarginedPlanedSize_mm_10000.addElement(pPlanedSize_mm_10000.elementAt(1) - (dMarginTop_in+dMarginLeft_in+dLeadingMargin_in)*10000.0);
		            }
		            else
		            {
		               // swap height and width
		               dMarginedPlanedSize_mm_10000.clear();
		               dMarginedPlanedSize_mm_10000.addElement(pPlanedSize_mm_10000.elementAt(1) - (dMarginBottom_in+dMarginRight_in+dOtherMargin_in)*10000.0); 
		               dMarginedPlanedSize_mm_10000.addElement(pPlanedSize_mm_10000.elementAt(0) - (dMarginTop_in+dMarginLeft_in+dLeadingMargin_in)*10000.0);
		            }			    		
	    		}
	    	}
		}
		catch (Exception e)
		{
		}
		
		return dMarginedPlanedSize_mm_10000;
	}

	/**
	 * Returns a vector of two equal scale factors for VScale and HScale. It returns 1.0 for both
	 * when part info, the input or the file query is unavailable.
	 */
	private Vector<Double> calcscaling(String conf) {
		Vector<Double> returnscale=new Vector<Double>();
 		Hashtable partsForConf;
		try
		{
			partsForConf = ((FRPProof_IOptionsModel)iOptionsModel).getInfoForConfig();
		}
		catch (Exception e)
		{
			// If the part info cannot be read, fitting falls back to 1.0 for both scales, without
			// a warning.
			returnscale.addElement(1.0);
			returnscale.addElement(1.0);
			return returnscale;
		}
		
		if (partsForConf==null) {
			Msg.warning(this, Loc.translate("frpproof.general.scalingfactors.warning"));
			returnscale.addElement(1.0);
			returnscale.addElement(1.0);
			return returnscale;
		}
		
		
		// PaperHeight and PaperWidth must be BG_TUInt32. A missing entry or another type throws
		// here, and nothing in this method catches it.
		double iPaperHeight_mm_10000 = ((BG_TUInt32)partsForConf.get("PaperHeight")).doubleValue();
		double iPaperWidth_mm_10000 = ((BG_TUInt32)partsForConf.get("PaperWidth")).doubleValue();
		
		Vector vPlanedSize_mm_10000 = new Vector(2);
		vPlanedSize_mm_10000.addElement(iPaperHeight_mm_10000);
		vPlanedSize_mm_10000.addElement(iPaperWidth_mm_10000);
		
		// Adapt the paper size with respect to margins of EFI configuration
		vPlanedSize_mm_10000 = adaptPaperSizesToEFIConfigurationMargins(vPlanedSize_mm_10000); 
		iPaperHeight_mm_10000 =((Double) vPlanedSize_mm_10000.elementAt(0));  
		iPaperWidth_mm_10000 = ((Double) vPlanedSize_mm_10000.elementAt(1)); 

		//STEP1: get the job size
		BG_TFileInfo infilesFull[] = null;
		Hashtable properties = null;

		infilesFull = iOptionsModel.getInputs();

		// More than one input disables fitting and returns 1.0 for both scales. An empty input
		// array fails inside the query below, which also returns 1.0 for both.
		if (infilesFull.length > 1) {
			// multiple inputs -> no scaling
			returnscale.addElement(1.0);
			returnscale.addElement(1.0);
			return returnscale;
		}	

        FS_TProxy fserver = Finder.getFileServer();	

        try {

        	Hashtable prop = new Hashtable(6);
        	prop.put("VSize",        BG_TAnyNull.sInstance);
        	prop.put("TopMargin",    BG_TAnyNull.sInstance);
        	prop.put("BottomMargin", BG_TAnyNull.sInstance);
            prop.put("HSize",        BG_TAnyNull.sInstance);
            prop.put("LeftMargin",   BG_TAnyNull.sInstance);
            prop.put("RightMargin",  BG_TAnyNull.sInstance);

            properties = fserver.Query(infilesFull[0].GetURL(), prop);	
		} catch (Exception e) {
			returnscale.addElement(1.0);
			returnscale.addElement(1.0);
			return returnscale;
		}

        double vf = ((Double) properties.get("VSize")).doubleValue();
        double tf = ((Double) properties.get("TopMargin")).doubleValue();
        double bf = ((Double) properties.get("BottomMargin")).doubleValue();

        // Job height plus top and bottom margins, times 10000 to match the paper size units.
        double vf100 = vf*10000 + tf*10000 + bf*10000;

        double hf = ((Double) properties.get("HSize")).doubleValue();
        double lf = ((Double) properties.get("LeftMargin")).doubleValue();
        double rf = ((Double) properties.get("RightMargin")).doubleValue();

        double hf100 = hf*10000 + lf*10000 + rf*10000;

        // ratios for the unrotated and the rotated job
        double h = iPaperWidth_mm_10000/hf100;
        // hRotated and vRotated fit the job turned by 90 degrees, so paper height is set against
        // job width and paper width against job height. Example: paper 2970000 x 2100000 and a job
        // of 100 x 150 with no margins gives h = 2.1, v = 1.4, hRotated = 2.97 and vRotated =
        // 1.98.
        double hRotated = iPaperHeight_mm_10000/hf100;
        double v = iPaperHeight_mm_10000/vf100;
        double vRotated = iPaperWidth_mm_10000/vf100;
        double scaleFactor;
        double scaleFactorRotated;
                 
        if ((h!=0)&&(v!=0))
        {
        	scaleFactor = h <= v ? h : v;
        	scaleFactorRotated = hRotated <= vRotated ? hRotated : vRotated;
        }
        else
        {
        	// Reached when h or v is exactly 0, which happens only for a zero paper dimension. The
        	// nonzero ratio is used then. A zero job size gives an infinite ratio, not 0, so it
        	// does not end up here.
        	scaleFactor = v == 0 ? h : v;
        	scaleFactorRotated = vRotated == 0 ? hRotated : vRotated;
        }
        
		// take the larger of both orientations
		returnscale.addElement(scaleFactor <= scaleFactorRotated ? scaleFactorRotated : scaleFactor);
		returnscale.addElement(scaleFactor <= scaleFactorRotated ? scaleFactorRotated : scaleFactor);
			
		return returnscale;
	}
}
