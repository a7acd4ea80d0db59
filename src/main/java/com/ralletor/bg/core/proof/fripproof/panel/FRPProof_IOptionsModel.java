package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Hashtable;

/**
 * The options model of the proof panels (Flex RIP proof, FlexProof, approval, VDP). The panels
 * read and write the options of the ticket through it, listen to option changes, and ask it for
 * the proof configuration of the selected device.
 */
public interface FRPProof_IOptionsModel extends prfgen_ioptionsmodel {

	/**
	 * Turns the property change events of one option on or off.
	 */
	public void setFireEvent(String aOptionName, boolean aFire);

	/**
	 * @return the options model of the merge job, which holds the color options of the merge
	 */
	public TGF_IOptions getMergeModel();

	/**
	 * @return true if the options of the merge job are used
	 */
	public boolean mergingEnabled();

	/**
	 * @return the name of the output device
	 */
	public String getDevice();

	/**
	 * @return the input files of the ticket
	 */
	public BG_TFileInfo[] getInputs();

	/**
	 * @return the information of the ticket; its "Name" entry names the dispatcher
	 */
	public Hashtable getTicketInfo();

	/**
	 * @return the parameters of the job
	 */
	public Hashtable getJobParameters();

	/**
	 * @return the settings of the dispatcher queue, an empty table rather than null
	 */
	public Hashtable getDispatcherQueueSettings() throws TGC_EFripInfoException;

	/**
	 * @return the output directory of the current configuration
	 */
	public String getOutputDirectory() throws TGC_EFripInfoException;

	/**
	 * @return the information of the current proof configuration, or null
	 */
	public Hashtable getInfoForConfig() throws TGC_EFripInfoException;

	/**
	 * @param aConf the path of a proof configuration
	 * @return the information of that configuration, or null
	 */
	public Hashtable getInfoForConfig(String aConf) throws TGC_EFripInfoException;

	/**
	 * @return the name of the node that runs the proof device
	 */
	public String getProofNodeName() throws Exception;

	/**
	 * @return the name of the proof device
	 */
	public String getProofDeviceName() throws Exception;
}
