/*
 * Options model for the task panel that builds on the masters model and gives merge jobs a view
 * onto the same options. The constructor wraps the inherited public parameters model in an adapter
 * with the path "SequenceTickets[0]". It also creates an inner MergeModel whose getOption and
 * setOption calls go back to this instance, so merge reads and writes share the outer model's
 * state. Output directory, UI items and configuration info are looked up through the frip info
 * instance for getDevice(), with the "Conf" option naming the configuration.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IUIitems;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMastersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Hashtable;

public class IDTask_TOptionsModel extends TGC_TMastersModel 
								implements FRPProof_IUIitems
{
	private final TGFS_TPublicParametersModelAdapter iMergePublicParametersModel;

	private final TGF_IOptions iMergeModel;
  
	
	public IDTask_TOptionsModel()
	{
		super();
		// Built after super() has run, so getPublicParametersModel() is called on a constructed
		// parent; MergeModel hands this adapter out in place of the inherited parameters.
		iMergePublicParametersModel = 
		new TGFS_TPublicParametersModelAdapter(getPublicParametersModel(), "SequenceTickets[0]");

		iMergeModel = new MergeModel();
	}

	/**
	 * Get the options of merge job(s).
	 */
	public TGF_IOptions getMergeModel()
	{	
		return iMergeModel;
	}

	/**
	 * Get the parameters of merge job(s).
	 */
	public TGFS_TPublicParametersModel getMergePublicParametersModel()
	{
		return iMergePublicParametersModel;
	}
	
	public void update()
	{
		super.update();
		
	}

	public IDTask_TOptionsModel getModel()
	{
		return this;
	}

	public void SetJobOption(String key, Object value)
	{
	}

	public Object GetJobOption(String key)
	{
		return null;
	}

	public Object getOption(String key)
	{
		// "NrCopies" is read from the options of job index 0; every other key goes to the
		// superclass. The key must not be null, since equals is called on it.
		if(key.equals("NrCopies"))
			return getJobOption(0, key);

		if(key.equals("Left"))
		{
			System.out.println("Left: " + super.getOption(key).toString());
		}
		return super.getOption(key);
	}
	
	public String getOutputDirectory() throws TGC_EFripInfoException
	{
	  
		String path;
		
		String device = (String) getOption("Conf");
		// An empty "Conf" takes the path from the "OutputPath" option; any other value is passed
		// as a configuration name to the current device's frip info to resolve its output
		// directory.
		if (device.equals(""))
			path = (String) getOption("OutputPath");
		else
			path =  TGFS_TFripInfo.getInstance(getDevice()).getOutdir(device);

		return path;
	}

	public BG_TTree getUIItemsForConfig(String device) throws TGC_EFripInfoException
	{
	  // The cast requires the frip info for this device to be a FlexProof_TFripInfo, otherwise a
	  // ClassCastException is thrown.
	  return ((FlexProof_TFripInfo) TGFS_TFripInfo.getInstance(getDevice())).getUIItemsForConfig(device);
	}

	public Hashtable getInfoForConfig(String device) throws TGC_EFripInfoException
	{
		return TGFS_TFripInfo.getInstance(getDevice()).getInfoForConfig(device);
	}

	/**
	 * Same lookup as the overload above, but the configuration name comes from the current "Conf"
	 * option.
	 */
	public Hashtable getInfoForConfig() throws TGC_EFripInfoException
	{
		String device;
		device = (String) getOption("Conf");
		return TGFS_TFripInfo.getInstance(getDevice()).getInfoForConfig(device);
	}

	public String getProofDeviceName() throws Exception
	{
		return getDevice();
	}

	public String getProofNodeName() throws Exception
	{
		String device = this.getDevice();

		// The config server key is built from the device name, so device "D" reads
		// Devices/Instances/D/DownLoader/ProofNode/ProofNodeName.
		return Finder.getConfigServer().Get("Devices/Instances/" + device + "/DownLoader/ProofNode/ProofNodeName").toString();
	}

	public boolean mergingEnabled()
	{
		return true;
	}

	public Hashtable getJobParameters()
	{
		return new Hashtable();
	}

	public Hashtable getDispatcherQueueSettings() throws TGC_EFripInfoException
	{
		
		Hashtable ht = new Hashtable();

		return ht;
	}
	
	/**
	 * Inner class, so it always acts on its enclosing model; getOption goes through the outer
	 * override, so the "NrCopies" job rule applies to merge lookups too.
	 */
	private class MergeModel 
		implements TGF_IOptions
	{
		public Object getOption(String id)
		{	
			return IDTask_TOptionsModel.this.getOption(id);
		}

		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			return iMergePublicParametersModel;
		}

		public Object setOption(String key, Object object)
		{
			return IDTask_TOptionsModel.this.setOption(key, object);
		}
	}
}
