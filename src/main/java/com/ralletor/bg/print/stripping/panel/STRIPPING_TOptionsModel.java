package com.ralletor.bg.print.stripping.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.dorviza.jdf.srv.JDF_TProxy;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Options Model for stripping gui and tgf.
 */
@SuppressWarnings("unchecked")
class STRIPPING_TOptionsModel extends TGF_TDefaultOptionsModel {

	JDF_TProxy iProxy; // JDFInfoHandler Proxy
	/**
	 * This is null until update succeeds. While it is null, list accessors return an empty vector
	 * and getGeneralInfo returns null.
	 */
	private Hashtable iCache; // cache with all the data obtained from the stripping parser
	
	// String constants to access the data stored in JDF Nodes
	static final String sProcessNodesKey = "ProcessNodes";
	static final String sStrippingParamsKey = "StrippingParams";
	static final String sAssembliesKey = "Assemblies";
	static final String sStrippingGeneralKey = "General";
	static final String sWorkStyleKey = "WorkStyle";
	static final String sSheetNameKey = "SheetName";
	static final String sPaperKey = "Paper";
	static final String sPressKey = "Press";
	static final String sDeviceIDKey = "DeviceID";
	static final String sFriendlyNameKey = "FriendlyName";
	static final String sDescriptiveNameKey = "DescriptiveName";
	static final String sPaperWidthKey = "PaperWidth";
	static final String sPaperHeightKey = "PaperHeight";
	static final String sAssemblyOrderKey = "Order";
	static final String sTemplatesKey = "PlateTemplates";
	static final String sAssemblyTemplatesKey = "AssemblyTemplates";
	
	static final String sStrippingNodeNumberKey = "StrippingNodeNumber"; // key for storing the number of the stripping node currently being displayed

	// empty vector returned while no data is cached
	private static final Vector sDummyVec = new Vector(0);

	public STRIPPING_TOptionsModel() {
	}

	public void update() {
		// Cleared first so a failing getInfo leaves no stale data. validateTicket is then skipped.
		iCache = null;
		try {
			 iCache = getInfo();
			 validateTicket();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// accessors

		int getCurrentStrippingNodeIndex(){
			// An unset option means the first node.
			BG_TUInt32 i = (BG_TUInt32)getOption(sStrippingNodeNumberKey);
			int iValue;
			if (i == null) {
				iValue = 0;
			} else {
				iValue = i.intValue();
			}
			return iValue;
		}
		
		int setCurrentStrippingNodeIndex(int aIndex){
			BG_TUInt32 i = new BG_TUInt32(aIndex);
			BG_TUInt32 o = (BG_TUInt32)setOption(sStrippingNodeNumberKey,i);
			int oValue;
			if (o == null) {
				oValue = 0;
			} else {
				oValue = o.intValue();
			}
			// notify only when the value changed
			if(o == null || !o.equals(i)){
				firePropertyChange(sStrippingNodeNumberKey, o, i);
			}
			return oValue;
		}
		
		// validate the given stripping ticket to ensure the correctness of the template'name in the model
		private void validateTicket(){
			int selectedNodeIndex = getCurrentStrippingNodeIndex();
			Vector strippingNodes = getStrippingNodes();
			// The stored index is clamped to the last node, e.g. 4 with 3 nodes gives 2, and 0
			// with no nodes. setOption fires no property change.
			if (selectedNodeIndex >= strippingNodes.size()) {
				selectedNodeIndex = strippingNodes.size() - 1;
				if (selectedNodeIndex < 0) selectedNodeIndex = 0;
			}
			setOption(sStrippingNodeNumberKey, new BG_TUInt32(selectedNodeIndex));
					
			// preload the array with the correct number of elements !
			Vector defTemplates = (Vector)getOption(sTemplatesKey);
			if(defTemplates == null)
				defTemplates = new Vector(1);
			// One plate template slot per sheet of the current node. setSize drops extra entries
			// or pads with null.
			if (strippingNodes.size() > 0) {
				defTemplates.setSize(getSheets().size());
			} else {
				defTemplates.setSize(1);
			}
			setOption(sTemplatesKey, defTemplates);
			
			// similarly preload the array with assemblyTemplates if they're not yet set
			Vector defAssemblyTemplates = (Vector)getOption(sAssemblyTemplatesKey);
			if(defAssemblyTemplates == null)
				defAssemblyTemplates = new Vector(1);
			if (strippingNodes.size() > 0) {
				// One assembly template slot per assembly. Empty slots become "Auto", which the
				// renderer turns into a special resource by name.
				defAssemblyTemplates.setSize(getAssemblies().size());
			} else {
				defAssemblyTemplates.setSize(1);
			}
			for(int i = 0 ; i < defAssemblyTemplates.size(); i++) {
				if(defAssemblyTemplates.elementAt(i) == null) {
					defAssemblyTemplates.setElementAt("Auto", i);
				}
			}
			setOption(sAssemblyTemplatesKey, defAssemblyTemplates);
		}

		// This method returns the data stored under the key "ProcessNodes"
		Vector getStrippingNodes(){
			if(iCache==null)
				return sDummyVec;
			return (Vector)iCache.get(sProcessNodesKey);
		}
		
		// This method returns the data stored under the key "General" for the current node
		Hashtable getGeneralInfo(){
			if(iCache==null)
				return null;
			int index = getCurrentStrippingNodeIndex();
			Vector nodes = (Vector)iCache.get(sProcessNodesKey);
			
			if(index<0)
				return null;
			if(index>=nodes.size())
				return null;
			
			return (Hashtable)((Hashtable)nodes.elementAt(index)).get(sStrippingGeneralKey);
		}

		// This method returns the data stored under the key "StrippingParams" for the current node
		Vector getSheets(){
			if(iCache==null)
				return sDummyVec;
			int index = getCurrentStrippingNodeIndex();
			Vector nodes = (Vector)iCache.get(sProcessNodesKey);
			
			// A negative or out-of-range index gives null here, while a missing cache gives an
			// empty vector.
			if(index<0)
				return null;
			if(index>=nodes.size())
				return null;
			
			return (Vector)((Hashtable)nodes.elementAt(index)).get(sStrippingParamsKey);
		}

		// This method returns the data stored under the key "Assemblies" for the current node
		Vector getAssemblies(){
			if(iCache==null)
				return sDummyVec;
			int index = getCurrentStrippingNodeIndex();
			Vector nodes = (Vector)iCache.get(sProcessNodesKey);
			
			if(index<0)
				return null;
			if(index>=nodes.size())
				return null;
			
			return (Vector)((Hashtable)nodes.elementAt(index)).get(sAssembliesKey);
		}

		// This method returns the vector with the templates for all the plates
		Vector getTemplates(){
			return (Vector)getOption(sTemplatesKey);
		}
		
		// This method returns the vector with the assemblyTemplates for all the assemblies
		Vector getAssemblyTemplates(){
			return (Vector)getOption(sAssemblyTemplatesKey);
		}


	// --------------------------- private stuff and caching ----------------------------

	// the jdfInfoHandler proxy is created only when it is needed
	private void initJDFProxy() throws Exception{
		// Created once on first use and reused.
		if (iProxy == null){
			iProxy = new JDF_TProxy(Finder.getHost());
		}
	}

	// This method creates a default cache when no input file is selected.
	private Hashtable getAutoCache(){
		// Without input this is one node with empty general info, one sheet named "Master", and
		// one empty assembly. The table then shows one row with a blank order.
		Hashtable result = new Hashtable();

		// add general info
		Vector processNodes = new Vector(1);
		result.put(sProcessNodesKey,processNodes);
		Hashtable processNode = new Hashtable();
		processNodes.addElement(processNode);
		Hashtable general = new Hashtable();
		processNode.put(sStrippingGeneralKey,general);

		// add sheet params
		Vector sheets = new Vector(1);
		Hashtable sheet = new Hashtable();
		sheet.put(sSheetNameKey,"Master");
		sheets.addElement(sheet);
		processNode.put(sStrippingParamsKey,sheets);
		// add assemblies
		Vector assemblies = new Vector(1);
		Hashtable assembly = new Hashtable();
		assemblies.addElement(assembly);
		processNode.put(sAssembliesKey,assemblies);

		return result;
	}

	// Here the list of dynamic data stored in the JDF is getting acquired through the access of the JDFInfoHandler
	private Hashtable getInfo() throws Exception{
		BG_TFileInfo[] inputs = getInputs();
		// Only the first input file is read.
		if(inputs!=null && inputs.length>0){
			initJDFProxy();
			BG_TURL inputURL = inputs[0].GetURL();
			return iProxy.infoJDF(inputURL,"jdf.infohandler.stripping");
		}
		System.out.println("No input file selected");
		return getAutoCache();
	}
}
