package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelper;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TParameterNotFoundException;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterHelper;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A SWFT helper factory that can set workflow parameters of ticket objects which are currently
 * loaded in BTS into a public/workflow parameter helper which can be later on used, for example,
 * to update user input parameters. This way it is possible to update public/workflow parameter
 * values without saving any ticket first.
 *
 */
class TGFS_TMemorySWFTHelperFactory implements AT_ISWFTPPHelperFactory {
	private final AT_ISWFTPPHelperFactory iDelegate;
	private final TGFS_TSWFTHandler iSWFTHandler;
	
	/**
	 * Constructor
	 * @param aDelegate     the helper factory that is used for custom update accesses
	 * @param aSWFTHandler  the SWFT handler that owns the BTS objects where parameter values are
	 *                      read from or where parameter values are written to
	 */
	public TGFS_TMemorySWFTHelperFactory(AT_ISWFTPPHelperFactory aDelegate,
			                             TGFS_TSWFTHandler aSWFTHandler) {		
		this.iDelegate = aDelegate;
		this.iSWFTHandler = aSWFTHandler;
	}
	
	@Override
	public AT_ISWFTPPHelper MakeSWFTPPHelper() throws Exception {
		return new SWFTPPHelper(this.iDelegate, this.iSWFTHandler);
	}
		
	private static class SWFTPPHelper implements AT_ISWFTPPHelper {
		private final AT_ISWFTPPHelperFactory iDelegate;
		private final TGFS_TSWFTHandler iSWFTHandler;
		private final AT_ISWFTPPHelper iDelegateHelper;
		private AT_TTicket iTicket;
		
		public SWFTPPHelper(AT_ISWFTPPHelperFactory aDelegate, TGFS_TSWFTHandler aSWFTHandler) {
			this.iDelegate = aDelegate;
			this.iSWFTHandler = aSWFTHandler;
			try {
				this.iDelegateHelper = this.iDelegate.MakeSWFTPPHelper();
			} 
			catch (Exception e) {
				// The delegate helper is required for every call outside the live ticket, so a
				// failure to create it aborts construction.
				throw new RuntimeException(e);
			}
		}

		@Override
		public AT_TTicket FetchResource(String aResourceID) throws Exception {
			// current ticket is loaded in BTS
			AT_TTicket T_Ticket_Current	= this.iSWFTHandler.getMain().getOptionsModel().getCurrentTicket();
			// Identity check: the in-memory BTS nodes are used only while this helper's ticket is
			// the very object currently loaded in BTS. Any other ticket is handled by the delegate
			// helper.
			if (T_Ticket_Current == this.iTicket) {
				// fetch available ticket spec
				for (TGFS_TBSTaskNode node : this.iSWFTHandler.getBSTaskNodes()) {
					if (node.getID().equals(aResourceID)) {
						// check if broken reference exists
						if (node.isBroken()) {
							throw new Exception("Ticket " + node.getBrokenReferenceSpec() +
									             " cannot be loaded");
						}
						AT_TTicket T_Ticket;
						// A referenced spec is reloaded by name and the node's edits are overlaid
						// on it. A live child is returned as is.
						if (node.hasReferencedTicketSpec()) {
							// There is a reference (i.e. this is no live-child)
							T_Ticket	= TGFS_TTicket.LoadTicket(node.getTicket().Name());
							if (T_Ticket != null) {
								Hashtable iWFP	= 
									(Hashtable) T_Ticket.Parameters().get("WorkFlowParameters");
								if (iWFP != null) {
									for (TGFS_TSWFTParameter param : node.getWorkflowParameters()) {
										// Only names already present in the loaded ticket are
										// overwritten. Node parameters unknown to the ticket are
										// ignored.
										if (iWFP.containsKey(param.getName())) {
											iWFP.put(param.getName(), param.getValue());
										}
									}
									T_Ticket.Parameters().put("WorkFlowParameters", iWFP);
								}
								// add public param values
								Map iPublicParam	= node.getPublicParams();
								// With no public params on the node, they are seeded from the
								// ticket's workflow parameters. For example, key "Speed" becomes
								// "WorkFlowParameters/Speed".
								if (iWFP != null && (iPublicParam == null || iPublicParam.isEmpty())) {
									// these are all workflow parameters which have just been edited
									// in the model
									Hashtable iTempWFP	= new Hashtable();
									
									for (Map.Entry entry : (Set<Map.Entry>) iWFP.entrySet()) {
										iTempWFP.put("WorkFlowParameters/" + (String) entry.getKey(), 
										              entry.getValue());
									}
									
									node.setPublicParams(iTempWFP);
									iPublicParam	= node.getPublicParams();
								}

								if (iPublicParam != null && !iPublicParam.isEmpty()) {
									AT_TPublicParameterHelper.putParameterValues(
										T_Ticket, iPublicParam, this.iDelegate);
								}
							}
						}
						else {
							// This is a live child ticket
							T_Ticket	= node.getTicket();
						}
						return T_Ticket;
					}
				}
				// Reached only when no node ID matches aResourceID.
				throw new AT_TParameterNotFoundException(aResourceID);
			}
			else {
				return this.iDelegateHelper.FetchResource(aResourceID);
			}
		}

		@Override
		public Vector<String> ListRefResources() throws Exception {
			Vector<String> iLst	= new Vector<String>();

			// is the current ticket loaded in BTS?
			AT_TTicket T_Ticket	= this.iSWFTHandler.getMain().getOptionsModel().getCurrentTicket();
			if (T_Ticket == this.iTicket) {
				// add the referenced ticket spec
				for (TGFS_TBSTaskNode node : this.iSWFTHandler.getBSTaskNodes()) {
					if (node.hasReferencedTicketSpec()) {
						iLst.add(node.getID());
					}
				}
			}
			else {
				iLst	= this.iDelegateHelper.ListRefResources();
			}
			return iLst;
		}

		@Override
	    @SuppressWarnings("unchecked")
		public void UpdateResource(String aResourceID, Hashtable aWorkFlowParam) throws Exception {
			// A null or empty update is a no-op, even for an unknown resource ID.
			if (aWorkFlowParam == null || aWorkFlowParam.isEmpty()) {
				return;
			}
			// is the current ticket loaded in BTS?
			AT_TTicket T_Ticket	= this.iSWFTHandler.getMain().getOptionsModel().getCurrentTicket();
			if (T_Ticket == this.iTicket) {
				// update the referenced ticket spec
				for (TGFS_TBSTaskNode node : this.iSWFTHandler.getBSTaskNodes()) {
					if (node.getID().equals(aResourceID)) {					
						if (node.hasReferencedTicketSpec()) {
							Map iOldP;
							if (node.getPublicParams() == null ||
								node.getPublicParams().isEmpty()) {
								node.setPublicParams(aWorkFlowParam);
								// A null iOldP means the node had no public params before this
								// call, so there is no second fallback for old values.
								iOldP	= null;
							}
							else {
								iOldP	= new Hashtable(node.getPublicParams());
								node.getPublicParams().putAll(aWorkFlowParam);
							}
							
							Collection<TGFS_TSWFTParameter> iWtgWFP = 
									node.getWorkflowParameters();
							
							// Keys are removed from this copy, not from the map being iterated
							// below, so the loop is not disturbed.
							Hashtable iPP	= new Hashtable(node.getPublicParams());							
							
							for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) (Set) node.getPublicParams().entrySet()) {
								if (entry.getKey().contains("WorkFlowParameters")) {
									// Strips the prefix, e.g. "WorkFlowParameters/Speed" becomes
									// "Speed", to match workflow parameter names.
									String iKey		= entry.getKey().replace("WorkFlowParameters/", "");
									String iNewVal	= entry.getValue();
									String iOldVal	= null;
									boolean pFound	= false;
									for (TGFS_TSWFTParameter iWFP : iWtgWFP) {
										if (iWFP.getName().equals(iKey)) {
											// The old value is the node's referenced value. The
											// previous public params are consulted only for keys
											// with no known workflow parameter.
											iOldVal	= iWFP.getReferencedValue();
											pFound	= true;
											break;
										}
									}
									
									if (!pFound && iOldP != null) {
										// try to find value in the "old" public parameters
										iOldVal	= (String)iOldP.get(entry.getKey());
									}
									
									// A value that differs from the old one is recorded as a
									// workflow parameter change that keeps the old value. A value
									// equal to the old one removes that change and drops the key
									// from the stored public params, so reverting an edit leaves
									// no trace.
									if (!iNewVal.equals(iOldVal)) {
										String iNodeID	= 
											node.getIDBase() + "/" + node.getID();
										TGFS_TSWFTParameter iSWFTParam = 
												new TGFS_TSWFTParameter(iNodeID, iNodeID, iKey, iNewVal, iOldVal);
										node.addWorkflowParameter(iSWFTParam);
									}
									else {
										String iNodeID	= 
												node.getIDBase() + "/" + node.getID();
										TGFS_TSWFTParameter iSWFTParam = 
												new TGFS_TSWFTParameter(iNodeID, iNodeID, iKey, iNewVal, iOldVal);
										node.removeWorkflowParameter(iSWFTParam);
										iPP.remove(entry.getKey());
									}
								}
							}
							node.setPublicParams(iPP);
							return;
						}
						else {
							AT_TPublicParameterHelper.putParameterValues(node.getTicket(),
									aWorkFlowParam, this.iDelegate);
							return;
						}
					}
				}
				throw new AT_TParameterNotFoundException(aResourceID);
			}
			else {
				this.iDelegateHelper.UpdateResource(aResourceID, aWorkFlowParam);
			}
		}

		@Override
		public void setSWFTTicket(AT_TTicket aTicket) throws Exception {
			this.iTicket	= aTicket;
			// Keeps the delegate on the same ticket, since the delegate serves all calls for
			// tickets that are not live.
			this.iDelegateHelper.setSWFTTicket(aTicket);
		}

		@Override
		public AT_TTicket unsetSWFTTicket() throws Exception {
			// The delegate's return value becomes the current ticket, keeping both helpers
			// aligned.
			this.iTicket	= this.iDelegateHelper.unsetSWFTTicket();
			
			return this.iTicket;
		}
	}
}
