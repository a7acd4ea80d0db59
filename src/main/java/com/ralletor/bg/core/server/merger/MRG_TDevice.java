package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Class that represents a device in the Merger Class.
 * There is a static reference to the Merger's database and another to
 * the RTT storing classes (Splitters and TicketGenerators) 
 * associated with this device.
*/
public class MRG_TDevice implements Serializable,
	BG_IPackable, BG_IHumanReadable {
	
	private static final long serialVersionUID = 1L;
	private static final String sCurrentVersion = "1.0";
	/** Prefix to append to this device's Id to form its database Id*/
	static final String sPrefix="D";
	public static final String sMargin="Margin";
	public static final String sGap="Gap";
	public static final String sMinFill="MinFill";
	public static final String sAlgo="Algorithm";
	/**
	 * intern() yields the pooled instance, the same reference as the literal "UsrExtrRestr".
	 */
	private static final String sUsrExtrRestr=new String("UsrExtrRestr").intern();
	private static final String sExtractRestrictions="ExtractRestrictions";
	private static final String sSplitter="Splitter";
	private static final String sTicketGenerator="TicketGenerator";
	private static final String sRipTaskName="RipTask";
	private static final String sCFSKey1="Devices/Instances/";
	private static final String sCFSKey2="/Class";
	private static final String sCFSKey3="/MergeParameters";
	private static final String sCFSKey4="Devices/Classes/";
	private static final String sCFSKey5="/MergeParameters";
	private static final String sCFSKey6="/RipTaskDebug";

	/** Static reference to the RTT implementation of the merger database. */
	private static MRG_IMergeDB sMergeDB;
	/** Static Hashtable of %Splitter% implementations, that can be
	 * associated to a particular device. For each class of device a splitter
	 * associated class is created. */
	private static Hashtable<String, Object> sSplitters;
	/** Static Hashtable of %TicketGenerator% implementations, that can be
	 * associated to a particular device. For each class of device a ticket
	 * generator associated class is created. */
	private static Hashtable<String, Object> sTicketGenerators;
	
	/** Identifier of this device in the merger database. */
	private String iId; // Serial
	/** RTT serialization Base Version Id */
	private String iVersion;  //RTT
	/** Ids of the pools of this device */
	private Hashtable<String, Object> iPooles; // Serial
	/** The extract options that this device requires (@see #GetExtractOptions) */
	private transient String[] iExtractOptions; //RTT
	/** This devices class name */
	private transient String iDeviceClassName; //RTT
	/** The RipTask associated with this Device. */
	private transient String iRipTaskName;

/**
 * All fields stay null until BG_UnPack or BG_ReadFrom fills them.
 */
public MRG_TDevice() {}
/** Class Constructor
 * @param aId The Identifier of this device in the merger database.
 */
MRG_TDevice(String aId) {
	iId=aId;
	iVersion=sCurrentVersion;
	iPooles = new Hashtable(50);
	iExtractOptions=null;
	iDeviceClassName=null;
	iRipTaskName=null;
}
/** Sets this devices associated database. */
static void SetDataBase(MRG_IMergeDB aMergeDB) {
	sMergeDB=aMergeDB;
}
public String GetId() {
	return iId;
}
public Hashtable<?, ?> GetPooles() {
	return iPooles;
}
/** Gets this devices class name.
 * The class name is computed once and then stored, for faster access.
 * It also makes it consistent to the splitter and ticketgenerator
 * entries, which are identified by the device's class name.
 * @return The class name that identifies this device.
 */
String GetDeviceClassName() {
	// Only a non-null name is kept; after a failed lookup the CFS is asked again on the next call.
	// Example key for id "7": "Devices/Instances/7/Class".
	if (iDeviceClassName==null) {
		Object lObj;
		try {
			lObj=MRG_TCFS.GetCFSData(sCFSKey1 + iId + sCFSKey2);
			String lClassName=(String) lObj;
			iDeviceClassName=lClassName;
		} catch (Exception e) {e.printStackTrace();}
	}
	return iDeviceClassName;
}
/**
 * Method GetRipTaskName.
 * @return String
 */
public String GetRipTaskName() {
	if (iRipTaskName==null) {
		// InitializeClassMergeParameters always leaves a value here, "tasks.rip.unknown" when the
		// CFS lookup fails.
		InitializeClassMergeParameters();
	}
	return iRipTaskName;
}

/**
 * Method GetRipTaskDebugInfo.
 * @return Object
 */
Object GetRipTaskDebugInfo() {
	// FALSE is kept only when the lookup throws; a lookup that returns null yields null. The key
	// has the form "Devices/Classes/<class>/MergeParameters/RipTaskDebug".
	Object lObj=Boolean.FALSE;
	try {
		StringBuffer lSB=new StringBuffer(80);
		lSB.append(sCFSKey4).append(this.GetDeviceClassName());
		lSB.append(sCFSKey5).append(sCFSKey6);
		lObj=MRG_TCFS.GetCFSData(lSB.toString());
	} catch (Throwable e) {}
	return lObj;
}

/** Gets this devices class-specific RTT class implementing the @see %Splitter% interface.*/
MRG_ISplitter GetSplitter() {
	String lClass=GetDeviceClassName();
	if (lClass==null) return null;
	Object lObj=null;
	// Splitters are shared by all devices of a class and created once. A class whose splitter
	// could not be created maps to "", so null is returned without another attempt.
	if (sSplitters==null) InitializeClassMergeParameters();
	else if (!sSplitters.containsKey(lClass))
		InitializeClassMergeParameters();
	lObj = sSplitters.get(lClass);
	if (lObj instanceof String) return null;
	else return (MRG_ISplitter)lObj;
}
/** Gets this devices class-specific RTT class implementing the @see %TicketGenerator% interface.*/
MRG_ITicketGenerator GetTicketGenerator() {
	String lClass=GetDeviceClassName();
	if (lClass==null) return null;
	Object lObj=null;
	// Same rule as GetSplitter: "" marks a class whose ticket generator could not be created, and
	// null is returned for it.
	if (sTicketGenerators==null) InitializeClassMergeParameters();
	else if (!sTicketGenerators.containsKey(lClass))
		InitializeClassMergeParameters();
	lObj = sTicketGenerators.get(lClass);
	if (lObj instanceof String) return null;
	else return (MRG_ITicketGenerator)lObj;
}
/** Returns available pool for this sheet type.
 * If no available pool for the type exists returns a null pointer.
 * It checks for pool availability depending on the aCheckFlag
 * parameter.
 */
public MRG_TPool GetPool
(boolean aCheckFlag, int aSheetHeight, int aSheetWidth, double aMinRatio, 
	double aMaxRatio, Hashtable<?, ?> aSheetAttributes) {
	MRG_TPool lPool=null;
	Enumeration lEnum = iPooles.keys();
	String lPoolId;
	// Pool ids are tried in Hashtable order, which is unspecified, and the first conforming pool
	// wins. Ids with no pool in sMergeDB are skipped. SetDataBase must have been called first.
	while ((lPool==null) && lEnum.hasMoreElements()) {
		lPoolId=(String)lEnum.nextElement();
		lPool = sMergeDB.GetPool(lPoolId);
		if (lPool!=null) {
			if (!lPool.ConformsWith(aCheckFlag, aSheetHeight, aSheetWidth,
				aMinRatio, aMaxRatio, aSheetAttributes)) lPool=null;
		}
	}
	return lPool;
}
void DeletePool(String aPoolId){iPooles.remove(aPoolId);}
/** Inserts a pool into this Device's poolbook. In order to improve performance
 * only the pool Id is stored in the book, not the Pool object itself.
 */
void AddPool(String aPoolId) {iPooles.put(aPoolId,new Byte((byte) 0x30));}

void AddPool(MRG_TPool aPool) {
	if (aPool!=null) AddPool(aPool.GetId());
}
/** Retrieves the extract options for this device. These options are divided into
 * two categories: the extractrestrictions that are defined for this particular class
 * (and received in the form of a string array) plus a fixed one, called 
 * UsrExtrRestr, that can be applied by the user via the GUI item list object dialog.
 * @param aSplitterClassName Not used.
 * @return A string array. The first position holds the string
 * "UsrExtrRestr", the following ones the extract restrictions of the device class.
 */
public String[] GetExtractOptions(String aSplitterClassName) {
	// After initialization the array is never null, but it is empty when the class parameters
	// could not be read. aSplitterClassName is ignored.
	if (iExtractOptions == null) InitializeClassMergeParameters();
	return iExtractOptions;
}
/** Retrieves the information contained in the CFS, concerning the class of this device.
 * This method creates Splitters and TicketGenerators associated to the class of this device,
 * if they don't already exist.
 */
private void InitializeClassMergeParameters() {
	// The shared tables are created lazily. Every call rereads the class parameters from the CFS,
	// but splitters and ticket generators are instantiated only once per class.
	if (sSplitters==null) sSplitters=new Hashtable(40);
	if (sTicketGenerators==null) sTicketGenerators=new Hashtable(40);
	String lClass = this.GetDeviceClassName();
	try {
		Hashtable lParams=(Hashtable)GetClassMergeParameters();
		iRipTaskName=(String)lParams.get(sRipTaskName);
		Vector lTmp=(Vector)lParams.get(sExtractRestrictions);
		// Example: restrictions {"A","B"} give {"UsrExtrRestr","A","B"}.
		iExtractOptions=new String[lTmp.size() + 1]; //size for the fixed User defined extract
		int i=0;
		iExtractOptions[i++]=sUsrExtrRestr;
		Enumeration lEnum=lTmp.elements();
		while (lEnum.hasMoreElements()) {
			iExtractOptions[i++]=(String)lEnum.nextElement();
		}
		String lSplName = (String) lParams.get(sSplitter);
		if (!sSplitters.containsKey(lClass)) {
			// Needs a public no-argument constructor. If this fails, iRipTaskName and
			// iExtractOptions have already been set.
			Class lSplClass = Class.forName(lSplName);
			Object lSplitter = lSplClass.newInstance();
			sSplitters.put(lClass,lSplitter);
		}
		String lTicketGenName = (String) lParams.get(sTicketGenerator);
		if (!sTicketGenerators.containsKey(lClass)){
			Class lSplClass = Class.forName(lTicketGenName);
			Object lTicketGenerator = lSplClass.newInstance();
			sTicketGenerators.put(lClass,lTicketGenerator);
		}
	} catch (Exception e) {
		if (e instanceof BG_EException){((BG_EException)e).PrintInfo();}
		else {e.printStackTrace();}
	} finally {
		// These defaults make the getters return non-null values. The "" entries mark the class as
		// tried, so its splitter and ticket generator are never built again.
		if (iExtractOptions==null) iExtractOptions=new String[0];
		if (iRipTaskName==null) iRipTaskName="tasks.rip.unknown";
		// Hashtable rejects null keys, so nothing is recorded when the class name is unknown.
		if (lClass!=null) {
			if (!sSplitters.containsKey(lClass)) sSplitters.put(lClass,"");
			if (!sTicketGenerators.containsKey(lClass)) sTicketGenerators.put(lClass,"");
		}
	}
}
/** Splits the user defined Options, received from the GUI item list dialog, from the
 * device defined Options, and returns them in a Hashtable. 
 * @param aUserDefOptions A hashtable containing both user and device defined options.
 * @param aSplitterClassName The name of the Splitter class for which you want to 
 * obtain the options.
 * @throws Exception An extract restriction is missing from 
 * the aUserDefOptions parameter
 * @return Hastable The requested options, in the form of a key value pair.
 * @see MRG_TDevice#GetExtractOptions
 */
public Hashtable<String, Object> SplitOptions(Hashtable<?, ?> aUserDefOptions, String aSplitterClassName) 
	throws Exception{
	String[] lKeys=GetExtractOptions(aSplitterClassName);
	// This is the caller's own table: each key found is removed from it, so afterwards it holds
	// only the remaining options. When a key is missing, the keys before it are already gone.
	Hashtable lUserOptions=aUserDefOptions;
	Hashtable lMergeOptions=new Hashtable(lKeys.length);
	Object lObj;
	for (int i=0; i<lKeys.length; i++) {
		lObj=lUserOptions.remove(lKeys[i]);
		if (lObj==null) throw new Exception("Missing extract restriction " + lKeys[i]);
		lMergeOptions.put(lKeys[i],lObj);
	}
	return lMergeOptions;
}
/** Gets this device's optimum margin parameter. This parameter tells how wide the
 * margins for each pair of combined sheets should be. It comes into play when this
 * device has been assigned with a Merger class that takes margins into account when
 * combining sheets.
 */
int GetMargin() throws Exception{
	// Throws NullPointerException when the device has no instance merge parameters, and
	// ClassCastException when the value is not an Integer.
	Hashtable lParams = (Hashtable)GetMergeParameters();
 	return ((Integer)lParams.get(sMargin)).intValue();
}
/** Gets this device's optimum gap parameter. This parameter tells how wide the
 * gap between each combined pairs of sheets should be. It comes into play when
 * this device has been assigned with a Merger class that takes gaps into account
 * when combining sheets.
 */
int GetGap() throws Exception{
	Hashtable lParams= (Hashtable)GetMergeParameters();
 	return ((Integer)lParams.get(sGap)).intValue();
}
/** Gets this devices optimum minimum fill percentage of a pool. This value
 * indicates what percentage from a pool needs to be covered, so that it can
 * be sent to production.
 */
int GetMinimumFillPercentage() throws Exception{
	Hashtable lParams=(Hashtable)GetMergeParameters();
 	return ((Integer)lParams.get(sMinFill)).intValue();
}
/** Returns the name of the Merger Algorithme that has been assigned
 * to this device.
 */
String GetMergeAlgorithme() throws Exception{
	Hashtable lParams=(Hashtable)GetMergeParameters();
	return (String) lParams.get(sAlgo);
}
/** Gets the most important characteristics of this devices current and
 * right assigned merging process, via the Configurator File System. The
 * device id/Key in the CFS database has the following format:
 * Devices/Instances/[DeviceId]/MergeParameters/[Parameter].
 * @return Hashtable A hashtable containing the four merger values as key value pairs
 * (sAlgo, sGap, sMargin and sMinFill), or null if no merge parameters exist.
 */
public Hashtable<?, ?> GetMergeParameters() throws Exception{
	Hashtable lParams=null;
	Object lObj;
	StringBuffer lSB=new StringBuffer(80);
	// Example for id "7": "Devices/Instances/7/MergeParameters".
	lSB.append(sCFSKey1).append(iId).append(sCFSKey3);
	lObj = MRG_TCFS.GetCFSData(lSB.toString()); // instance merge parameters
	BG_TTree lTree = (BG_TTree)lObj;
	if (lTree!=null) {
		lParams=new Hashtable(4);
		lParams.put(sAlgo,lTree.GetDataOfChild(sAlgo, 47));
		lParams.put(sGap,lTree.GetDataOfChild(sGap, 47));
		lParams.put(sMargin,lTree.GetDataOfChild(sMargin, 47));
		lParams.put(sMinFill,lTree.GetDataOfChild(sMinFill, 47));
	}
	return lParams;
}
/** Retrieves the information contained in the CFS, concerning the class of this device.
 */
private Hashtable<?, ?> GetClassMergeParameters() throws Exception{
	Hashtable lParams=new Hashtable(3);
	Object lObj;
	StringBuffer lSB=new StringBuffer(80);
	// A missing class tree raises NullPointerException, which InitializeClassMergeParameters
	// catches.
	lSB.append(sCFSKey4).append(this.GetDeviceClassName());
	lSB.append(sCFSKey5);
	lObj = MRG_TCFS.GetCFSData(lSB.toString()); // class merger params
	BG_TTree lTree = (BG_TTree)lObj;
	lParams.put(sExtractRestrictions,lTree.GetDataOfChild(sExtractRestrictions, 47));
	lParams.put(sSplitter,lTree.GetDataOfChild(sSplitter, 47));
	lParams.put(sTicketGenerator,lTree.GetDataOfChild(sTicketGenerator, 47));
	lParams.put(sRipTaskName,lTree.GetDataOfChild(sRipTaskName, 47));
	return lParams;
}
/** Writes version, id and pools of this device to the stream.
 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_Pack
 */
@Override
public final void BG_Pack(BG_IOutputStream aStream) throws IOException {
	// The order must match BG_UnPack: version, id, pools. Transient fields are not written; they
	// are recomputed from the CFS on demand.
	aStream.WriteObject(iVersion); // Current version
	aStream.WriteObject(iId);
	aStream.WriteObject(iPooles);
}
/** Reads version, id and pools of this device from the stream.
 * @see #sCurrentVersion
 * @see com.ralletor.bg.core.server.bgtypes.BG_IPackable#BG_UnPack
 */
@Override
public final void BG_UnPack(BG_IInputStream aStream) throws IOException {
	iVersion=(String)aStream.ReadObject();
	// Only version "1.0" can be read. Any other version raises IOException before id or pools are
	// read.
	if (iVersion.compareTo(sCurrentVersion)==0) {
		iId=(String)aStream.ReadObject();
		iPooles=(Hashtable)aStream.ReadObject();
	} else throw new IOException(iVersion + " no conversion supplied");
}
/** Prints a HumanReadable version of this BG_IHumanReadable aDevice.
 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo
 */
@Override
public void BG_WriteTo(PrintWriter aOut) throws IOException {
	BG_THumanReadableOutputStream lHROS =new BG_THumanReadableOutputStream(aOut);
	String lIndent=lHROS.IncrementIndent();
	lHROS.WriteObject(iVersion,false); // Current version
	lHROS.WriteObject(iId);
	aOut.print(lIndent);
	lHROS.WriteObject(iPooles);
	lHROS.DecrementIndent();
}
/** Reads from a HumanReadable version of this BG_IHumanReadable aDevice to initialize it.
 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom
 */
@Override
public void BG_ReadFrom(StreamTokenizer lTkz) throws IOException, BG_EHRSyntaxError {
	BG_THumanReadableInputStream lHRIS = new BG_THumanReadableInputStream(lTkz);
	iVersion=(String)lHRIS.ReadObject();
	// Same version rule and field order as BG_UnPack.
	if (iVersion.compareTo(sCurrentVersion)==0) {
		iId=(String)lHRIS.ReadObject();
		iPooles=(Hashtable)lHRIS.ReadObject();
	} else throw new IOException(iVersion + " no conversion supplied");
}
}
