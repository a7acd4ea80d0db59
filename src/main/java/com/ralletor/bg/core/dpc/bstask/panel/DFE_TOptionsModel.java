/*
 * Holds the launch options for a DFE task and prepares tickets from them. update forces the
 * ticket's output contexts, its task info flags and any missing option defaults, while launch
 * repeats only the first two. TicketsToLaunch copies the task ticket and replaces its inputs with
 * the chosen file URLs. Per-device settings are read lazily from the configuration server for the
 * device given to setDigitalPressDevice, which must be called before any of those getters, and are
 * cached per device. OKToLaunch compares the one-up count with the step and repeat grids of the
 * press options panel that the owning panel registers here.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.dpc.bstask.task.DFE_TOutputContextDefinition;
import com.ralletor.bg.core.dpc.dfe_api.DFE_ISnRTemplate;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

class DFE_TOptionsModel extends TGF_TDefaultOptionsModel {

	/**
	 * Option key for the print job name, defaulted in forceDefaults for every task name.
	 */
	static final String sPrintJobName = "PrintJobName";

	private String iDigitalPressDevice = null;
	/**
	 * Caches of configuration values keyed by device name; each getter fills only its own map, on
	 * the first lookup for a device.
	 */
	private final Map<String, String> iDevice2DFEServer;
	private final Map<String, String> iDevice2DFEUserName;
	private final Map<String, String> iDevice2DFEPassword;
	private final Map<String, String> iDevice2PressID;
	private final Map<String, String> iDevice2PluginJarPath;
	
	/**
	 * Set by the owning options panel after it builds a press panel, and reset to null when that
	 * panel is released; OKToLaunch skips its grid check while this is null.
	 */
	private DFE_TPressOptionsPanel iPressOptionsPanel = null;
	
	
	DFE_TOptionsModel()
	{
		iDevice2DFEServer = new HashMap<>();
		iDevice2DFEUserName = new HashMap<>();
		iDevice2DFEPassword = new HashMap<>();
		iDevice2PressID = new HashMap<>();
		iDevice2PluginJarPath = new HashMap<>();
	}
	
	public boolean IsOutputSectionDisabled() 
	{
		return false;
	}

	public boolean getAllowPublicParameters()
	{
		return true;
	}

	/**
	 * Returns null for a null or empty input array; otherwise returns one ticket, a copy of aTask
	 * whose input list holds the URLs of all given files in their order. For example, three files
	 * yield one ticket with three URLs.
	 */
	public AT_TTicket[] TicketsToLaunch(BG_TFileInfo [] aInputs,AT_TTicket aTask,TGFS_ITaskLaunchOptionsModel aModel)
	{
		if(aInputs == null || aInputs.length < 1)
		{
			return null;
		}
		
		// Working on a copy leaves the task ticket itself untouched while the inputs are
		// rewritten.
		AT_TTicket ticket = (AT_TTicket)UTL_TObjectCopier.Copy(aTask);
		Vector inputs = ticket.Inputs();
		inputs.clear();
		inputs.ensureCapacity(aInputs.length);
		for (int i = 0; i < aInputs.length; i++)
		{
			inputs.add(aInputs[i].GetURL());
		}
		
		return new AT_TTicket[] {ticket};
		
	}
	
	/**
	 * Refuses the launch when there are more one-ups than step and repeat grids.
	 */
	@Override
	public boolean OKToLaunch() throws Exception
	{
		// The base checks run first, and an exception from them stops the launch before the grid
		// check.
		super.OKToLaunch();
		
		if(iPressOptionsPanel == null)
		{
			return true;
		}
		
		if(iPressOptionsPanel.getStepAndRepeatManager() == null) 
		{
			return true;
		}
		
		// Without an active step and repeat, a selected template or a template found under that
		// name, one grid is assumed, so at most one one-up passes.
		int gridCount = 1;
		DFE_TStepAndRepeatManager sar = iPressOptionsPanel.getStepAndRepeatManager();
		// Boolean.TRUE.equals treats a null answer as inactive.
		if(Boolean.TRUE.equals(sar.isStepAndRepeatActive()))
		{
			if(sar.isTemplateSelected())
			{
				DFE_ISnRTemplate template = sar.getTemplateProperties(sar.getTemplateName());
				if(template != null)
				{
					gridCount = template.getGrids().size();
				}
			}
		}

		int oneUps = 0;
		// The number of entries in the OneUps vector is the one-up count; a missing option counts
		// as zero.
		Vector oneupsV = (Vector)getOption("OneUps");
		if(oneupsV != null) {
			oneUps = oneupsV.size();
		}
		
		// Example: a template with 2 grids and a OneUps option holding 3 entries gives 3 > 2, so
		// the launch is refused with the localized error; 2 entries would pass.
		if(oneUps > gridCount)
		{
			throw new TGFS_ELaunchException(Loc.translate("dfetaskpanel.error.toomanyoneups"));
		}
		
		return true;
	}
	
	@Override
	public void update() 
	{
		AT_TTicket ticket = (AT_TTicket)M1();
		if(ticket != null)
		{
			DFE_TOutputContextDefinition.forceOutputContexts(ticket);
			forceTaskInfoSettings(ticket);
			forceDefaults(ticket);
		}
	}
	
	/**
	 * Unlike update, this leaves option defaults alone and only re-forces the output contexts and
	 * the task info flags.
	 */
	public void launch()
	{
		AT_TTicket ticket = (AT_TTicket)M1();
		if(ticket != null)
		{
			DFE_TOutputContextDefinition.forceOutputContexts(ticket);
			forceTaskInfoSettings(ticket);
		}		
	}
	
	@Override
	public Object setOption(String anOption, Object aValue)
	{
		// Every change is reported to property listeners with the previous value returned by the
		// base model, including each default written by forceDefaults.
		Object oldvalue = super.setOption(anOption, aValue);
		
		firePropertyChange(anOption, oldvalue, aValue);
		
		return oldvalue;
	}
	
	public void setDigitalPressDevice(String value)
	{
		iDigitalPressDevice = value;
	}
	
	/**
	 * Reads the key Devices/Instances/<device>/DFE/Server and caches it for that device. A null
	 * result is stored but reads back as null, so the configuration server is asked again on the
	 * next call. Throws NullPointerException until setDigitalPressDevice has been called.
	 */
	public String getDFEServer() throws Exception
	{
		if(iDigitalPressDevice == null){ throw new NullPointerException("digital press device not set");}
		
		String server = iDevice2DFEServer.get(iDigitalPressDevice);
		if(server == null)
		{
			String instance = "Devices/Instances/";
			server = (String)GetProxyProvider().GetConfigServerProxy().Get(instance+iDigitalPressDevice+"/DFE/Server");
			iDevice2DFEServer.put(iDigitalPressDevice, server);
		}
		
		return server;
	}
	
	/**
	 * Same lookup, caching and device precondition as getDFEServer, under DFE/UserName.
	 */
	public String getDFEUserName() throws Exception
	{
		if(iDigitalPressDevice == null){ throw new NullPointerException("digital press device not set");}
		
		String userName = iDevice2DFEUserName.get(iDigitalPressDevice);
		if(userName == null)
		{
			String instance = "Devices/Instances/";
			userName = (String)GetProxyProvider().GetConfigServerProxy().Get(instance+iDigitalPressDevice+"/DFE/UserName");
			iDevice2DFEUserName.put(iDigitalPressDevice, userName);
		}
		
		return userName;
	}
	
	/**
	 * Same lookup and caching as getDFEServer, under DFE/Password; the value is returned as
	 * stored, and the options panel decrypts it.
	 */
	public String getDFEPassword() throws Exception
	{
		if(iDigitalPressDevice == null){ throw new NullPointerException("digital press device not set");}
		
		String password = iDevice2DFEPassword.get(iDigitalPressDevice);
		if(password == null)
		{
			String instance = "Devices/Instances/";
			password = (String)GetProxyProvider().GetConfigServerProxy().Get(instance+iDigitalPressDevice+"/DFE/Password");
			iDevice2DFEPassword.put(iDigitalPressDevice, password);
		}
		
		return password;
	}
	
	/**
	 * Same lookup and caching as getDFEServer, but under the Press/ID key rather than a DFE key.
	 */
	public String getPressID() throws Exception
	{
		if(iDigitalPressDevice == null){ throw new NullPointerException("digital press device not set");}
		
		String pressID = iDevice2PressID.get(iDigitalPressDevice);
		if(pressID == null)
		{
			String instance = "Devices/Instances/";
			pressID = (String)GetProxyProvider().GetConfigServerProxy().Get(instance+iDigitalPressDevice+"/Press/ID");
			iDevice2PressID.put(iDigitalPressDevice, pressID);
		}
		
		return pressID;
	}
	
	/**
	 * Same lookup and caching as getDFEServer, under DFE/PluginJar; the options panel turns this
	 * value into a URL.
	 */
	public String getPluginJarPath() throws Exception
	{
		if(iDigitalPressDevice == null){ throw new NullPointerException("digital press device not set");}
		
		String jarPath = iDevice2PluginJarPath.get(iDigitalPressDevice);
		if(jarPath == null)
		{
			String instance = "Devices/Instances/";
			jarPath = (String)GetProxyProvider().GetConfigServerProxy().Get(instance+iDigitalPressDevice+"/DFE/PluginJar");
			iDevice2PluginJarPath.put(iDigitalPressDevice, jarPath);
		}
		
		return jarPath;
	}
	
	/**
	 * Returns the chain inputs without those whose file type is JDF in any letter case, keeping
	 * their order. Returns null when there are no chain inputs, and an empty array when every
	 * input is JDF.
	 */
	public BG_TFileInfo [] getGraphicalInputs()
	{
		BG_TFileInfo [] allInputs = getChainInputs();
		
		if(allInputs == null){ return null;}
		
		ArrayList list = new ArrayList(allInputs.length);
		for (int index = 0; index < allInputs.length; index++)
		{
			BG_TFileInfo info = allInputs[index];
			if(!"JDF".equalsIgnoreCase(info.GetFileType()))
			{
				list.add(info);
			}
		}
		
		return (BG_TFileInfo [])list.toArray(new BG_TFileInfo [list.size()]);
	}

	/**
	 * Called by the options panel with each newly built press panel, or with null when that panel
	 * is freed.
	 */
	void setPressOptionsPanel(DFE_TPressOptionsPanel panelToSet)
	{
		iPressOptionsPanel = panelToSet;
	}
	
	/**
	 * Turns on the TSS and PICO task info flags only when they are absent, so a value already in
	 * the ticket, even FALSE, is kept.
	 */
	private void forceTaskInfoSettings(AT_TTicket ticket)
	{
		Map taskInfo = ticket.TaskInfo();
		if(!taskInfo.containsKey("TSS"))
		{
			taskInfo.put("TSS", Boolean.TRUE);
		}
		if(!taskInfo.containsKey("PICO"))
		{
			taskInfo.put("PICO", Boolean.TRUE);
		}
	}
	
	/**
	 * Fills each option that is still null with its default, so choices already made survive
	 * repeated update calls. The large block applies only when the task name is exactly dfe; the
	 * print job name, lead-in and lead-out sheet and die cut ink options are defaulted for every
	 * task.
	 */
	private void forceDefaults(AT_TTicket ticket)
	{
		if("dfe".equals(ticket.TaskName()))
		{
			if(getOption("task:JDFTicket") == null)
			{
				setOption("task:JDFTicket", "");
			}
			// Overrule values with default DFE ticket values if user didn't chose anything explicit 
			if(getOption("substrate") == null)
			{
				setOption("substrate", "<dfe:FromDFETicket/>");
			}
			if(getOption("copies") == null)
			{
				setOption("copies", "<dfe:FromDFETicket/>");
			}
			if(getOption("finishingMarks") == null)
			{
				setOption("finishingMarks", "<dfe:FromDFETicket/>");
			}
			if(getOption("task:commentSource") == null)
			{
				setOption("task:commentSource", "<dfe:FromDFETicket/>");
			}
			if(getOption("comment") == null)
			{
				setOption("comment","");
			}
			if(getOption("task:stepAndRepeatSource") == null)
			{
				setOption("task:stepAndRepeatSource", "<dfe:FromDFETicket/>");
			}
			if(getOption("stepAndRepeatActive") == null)
			{
				setOption("stepAndRepeatActive", Boolean.FALSE);
			}
			if(getOption("repeatAreaWidthSelection") == null)
			{
				setOption("repeatAreaWidthSelection", "maximum");
			}
			if(getOption("repeatAreaWidth") == null)
			{
				setOption("repeatAreaWidth", "0.0");
			}
			if(getOption("repeatAreaLengthSelection") == null)
			{
				setOption("repeatAreaLengthSelection", "maximum");
			}
			if(getOption("repeatAreaLength") == null)
			{
				setOption("repeatAreaLength", "0.0");
			}
			if(getOption("margin1Selection") == null)
			{
				setOption("margin1Selection", "gap height");
			}
			if(getOption("margin1Value") == null)
			{
				setOption("margin1Value", "0.0");
			}
			if(getOption("margin2Selection") == null)
			{
				setOption("margin2Selection", "gap height");
			}
			if(getOption("margin2Value") == null)
			{
				setOption("margin2Value", "0.0");
			}
			if(getOption("margin3Selection") == null)
			{
				setOption("margin3Selection", "gap width");
			}
			if(getOption("margin3Value") == null)
			{
				setOption("margin3Value", "0.0");
			}
			if(getOption("margin4Selection") == null)
			{
				setOption("margin4Selection", "gap width");
			}
			if(getOption("margin4Value") == null)
			{
				setOption("margin4Value", "0.0");
			}
			if(getOption("repeatCellTrimBox") == null)
			{
				setOption("repeatCellTrimBox", Boolean.TRUE);
			}
			if(getOption("repeatCellOrientation") == null)
			{
				setOption("repeatCellOrientation", "0");
			}
			if(getOption("repeatHorizontalSelection") == null)
			{
				setOption("repeatHorizontalSelection", "maximum");
			}
			if(getOption("repeatHorizontal") == null)
			{
				setOption("repeatHorizontal", "1");
			}
			if(getOption("repeatVerticalSelection") == null)
			{
				setOption("repeatVerticalSelection", "maximum");
			}
			if(getOption("repeatVertical") == null)
			{
				setOption("repeatVertical", "1");
			}
			if(getOption("gapVertical") == null)
			{
				setOption("gapVertical", "0.0");
			}
			if(getOption("gapHorizontal") == null)
			{
				setOption("gapHorizontal", "0.0");
			}
			if(getOption("clippingMaskActive") == null)
			{
				setOption("clippingMaskActive", Boolean.TRUE);
			}
			if(getOption("widthBleed") == null)
			{
				setOption("widthBleed", "0.0");
			}
			if(getOption("ripVerticalScaling") == null)
			{
				setOption("ripVerticalScaling", "<dfe:FromDFETicket/>");
			}
			if(getOption("ripHorizontalScaling") == null)
			{
				setOption("ripHorizontalScaling", "<dfe:FromDFETicket/>");
			}
			if(getOption("rotation") == null)
			{
				setOption("rotation", "<dfe:FromDFETicket/>");
			}
			if(getOption("mirror") == null)
			{
				setOption("mirror", "<dfe:FromDFETicket/>");
			}
			if(getOption("inkSet") == null)
			{
				setOption("inkSet", "<dfe:FromDFETicket/>");
			}
			if(getOption("useCMS") == null)
			{
				setOption("useCMS", "<dfe:FromDFETicket/>");
			}
			
			if(getOption("colorStrategy") == null)
			{
				setOption("colorStrategy", "<dfe:FromDFETicket/>");
			}
		}
		if(getOption(sPrintJobName) == null)
		{
			setOption(sPrintJobName, "< file/>");
		}

		if(getOption("numberOfLeadInSheets") == null)
		{
			setOption("numberOfLeadInSheets", "<dfe:FromDFETicket/>");
		}
		if(getOption("numberOfLeadOutSheets") == null)
		{
			setOption("numberOfLeadOutSheets", "<dfe:FromDFETicket/>");
		}
		
		if(getOption("dieCutPrintInk") == null)
        {
		    setOption("dieCutPrintInk", "<dfe:FromDFETicket/>");
        }
		
		if(getOption("DieCutInputInk") == null)
        {
		    setOption("DieCutInputInk", "<dfe:FromDFETicket/>");
        }
	
		// Runs once per option set. When the flag is absent and the step and repeat source is
		// <dfe:FromDFETicket/>, all four margin selections are overwritten, even ones set earlier;
		// the flag is then set, so later updates leave the margins alone. For a new dfe ticket the
		// block above first sets margin1Selection to gap height and the source to
		// <dfe:FromDFETicket/>, so this step ends with all four margin selections taken from the
		// DFE ticket.
		if(getOption("MarginsNewBehavior") == null)
		{	
				if("<dfe:FromDFETicket/>".equals(getOption("task:stepAndRepeatSource")))
				{
					setOption("margin1Selection", "<dfe:FromDFETicket/>");
					setOption("margin2Selection", "<dfe:FromDFETicket/>");
					setOption("margin3Selection", "<dfe:FromDFETicket/>");
					setOption("margin4Selection", "<dfe:FromDFETicket/>");
				}
			setOption("MarginsNewBehavior", Boolean.TRUE);
		}
		
	}
	
}
