/*
 * Represents one timestamped load-tracking event with a short type code, an upper-cased host or
 * queue name, and optional numeric values or an attached object. The is* predicates compare the
 * type code with the constants below. toJson and parseJson use those predicates to decide which
 * numeric fields to write or read. Only time, type and name always round-trip: cpu and load are
 * added for "load" events, and a count for "epq", "npn" and "tpn". The attached object is never
 * written.
 */
package com.dorviza.server.load.utl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;

final class LD_TEvent {

	/**
	 * Type codes stored in iTyp and carried in the JSON "type" field; each is* predicate tests for
	 * exactly one of them.
	 */
	final static String sLoad = "load";
	final static String sLoadEx = "loadex";
	final static String sTaskCreated = "tc";
	final static String sTaskRemoved = "tr";
	final static String sQueueEntryAdded = "qea";
	final static String sQueueEntryRemoved = "qer";
	final static String sTaskStarted = "ts";
	final static String sTaskEnded = "te";
	final static String sNesterStarted = "ns";
	final static String sNesterEnded = "ne";
	final static String sViewerStarted = "vs";
	final static String sViewerEnded = "ve";
	final static String sTasksPerNode = "tpn";
	final static String sNestersPerNode = "npn";
	final static String sEntriesPerQueue = "epq";
	final static String sQueueStaticRunLimit = "qrl";
	final static String sQueueDynamicLoad = "qdl";
	final static String sLicFlconctasks = "lcota";
	final static String sTMFlconctasks = "tmcota";
	final static String sQFlconctasks = "qcota";
	final static String sSDQFlconctasks = "sdqcota";
	final static String sClearAEUsers = "claeu";
	final static String sAEUsersPerApp = "aeupa";
	final static String sInitialized = "inited";


	/**
	 * Compared with equals, so a code that matches no constant makes every predicate false.
	 */
	private String iTyp;
	//^		host or queue name, upper-cased
	private String iHQ;
	/*
	 *	used for:
	 * - the cpu value (for iTyp "load")
	 * - the count (for "epq", "npn" and "tpn")
	 */
	Double iCPU;
	Double iLoad;
	Long iTime;
	private Object iObj1;

	String getHost(){
		return iHQ;
	}

	String getQueue(){
		return iHQ;
	}

	Object getObj1(){
		return iObj1;
	}




	/**
	 * pHQ must be non-null because it is upper-cased directly; the same holds for the next three
	 * constructors.
	 */
	LD_TEvent (String pTyp, String pHQ, Double pCPU, Double pLoad, Long pTime) {
		iTyp = pTyp;
		iHQ = pHQ.toUpperCase();
		iCPU =pCPU;
		iLoad = pLoad;
		iTime = pTime;
	}

	LD_TEvent (String pTyp, String pHQ, Date pWhen){
		iTyp = pTyp;
		iHQ = pHQ.toUpperCase();
		// A null date falls back to the current clock time in milliseconds.
		iTime = pWhen != null ? pWhen.getTime() : System.currentTimeMillis();
	}

	LD_TEvent (Long pTime, String pTyp, String pHQ) {
		iTime = pTime;
		iTyp = pTyp;
		iHQ = pHQ.toUpperCase();
	}

	LD_TEvent (Long pTime, String pTyp, String pHQ, int pCPU) {
		iTime = pTime;
		iTyp = pTyp;
		iHQ = pHQ.toUpperCase();
		// The count is stored in iCPU, as the per-node and per-queue count events expect; for
		// example, 5 becomes 5.0.
		iCPU = new Double(pCPU);
	}

	/**
	 * Leaves iHQ null, so toJson writes the name as the text null.
	 */
	LD_TEvent (long pTime, String pTyp, Object pObj1){
		iTime = pTime;
		iTyp = pTyp;
		iObj1 = pObj1;
	}

	boolean isLoad() {
		return sLoad.equals(iTyp);
	}

	boolean isLoadEx(){
		return LD_TEvent.sLoadEx.equals(iTyp);
	}

	boolean isQueueEntryAdded(){
		return LD_TEvent.sQueueEntryAdded.equals(iTyp);
	}

	boolean isQueueEntryRemoved(){
		return LD_TEvent.sQueueEntryRemoved.equals(iTyp);
	}

	boolean isQueueRunLimitChanged(){
		return LD_TEvent.sQueueStaticRunLimit.equals(iTyp);
	}

	boolean isQueueDynamicLoad(){
		return LD_TEvent.sQueueDynamicLoad.equals(iTyp);
	}

	boolean isTaskCreated(){
		return LD_TEvent.sTaskCreated.equals(iTyp);
	}

	boolean isTaskRemoved(){
		return LD_TEvent.sTaskRemoved.equals(iTyp);
	}

	boolean isTaskStarted(){
		return LD_TEvent.sTaskStarted.equals(iTyp);
	}

	boolean isTaskEnded(){
		return LD_TEvent.sTaskEnded.equals(iTyp);
	}

	boolean isNesterStarted(){
		return LD_TEvent.sNesterStarted.equals(iTyp);
	}

	boolean isNesterEnded(){
		return LD_TEvent.sNesterEnded.equals(iTyp);
	}

	boolean isViewerStarted(){
		return LD_TEvent.sViewerStarted.equals(iTyp);
	}

	boolean isViewerEnded(){
		return LD_TEvent.sViewerEnded.equals(iTyp);
	}

	boolean isEntriesPerQueue() { return LD_TEvent.sEntriesPerQueue.equals(iTyp); }

	boolean isTasksPerNode(){
		return LD_TEvent.sTasksPerNode.equals(iTyp);
	}

	boolean isNestersPerNode(){
		return LD_TEvent.sNestersPerNode.equals(iTyp);
	}

	boolean isLicFlconctasks(){
		return LD_TEvent.sLicFlconctasks.equals(iTyp);
	}

	boolean isTMFlconctasks(){
		return LD_TEvent.sTMFlconctasks.equals(iTyp);
	}

	boolean isQFlconctasks(){
		return LD_TEvent.sQFlconctasks.equals(iTyp);
	}

	boolean isSDQFlconctasks(){
		return LD_TEvent.sSDQFlconctasks.equals(iTyp);
	}

	boolean isClearAEUsers(){
		return LD_TEvent.sClearAEUsers.equals(iTyp);
	}

	boolean isAEUsersPerApp(){
		return LD_TEvent.sAEUsersPerApp.equals(iTyp);
	}

	boolean isInitialized(){
		return LD_TEvent.sInitialized.equals(iTyp);
	}


	/**
	 * Appends to pBuf without clearing it and returns the whole buffer, so any text the caller
	 * placed there first is part of the result. iTime must be set, and for "load" events iCPU and
	 * iLoad must be set as well.
	 */
	String toJson(StringBuilder pBuf) {
		pBuf.append("{ ");
		pBuf.append("\"time\": ");
		pBuf.append(iTime.toString());
		pBuf.append(", ");
		pBuf.append("\"type\": \"");
		pBuf.append(iTyp);
		pBuf.append("\", ");
		pBuf.append("\"hq\": \"");
		pBuf.append(iHQ);
		pBuf.append("\"");
		if (isLoad()) {
			pBuf.append(", ");
			pBuf.append("\"cpu\": ");
			pBuf.append(iCPU.toString());
			pBuf.append(", ");
			pBuf.append("\"load\": ");
			pBuf.append(iLoad.toString());
		} else {
			if (isEntriesPerQueue() ||
				isNestersPerNode() ||
				isTasksPerNode()){
				pBuf.append(", ");
				pBuf.append("\"nbr\": ");
				// The count is written as an integer by truncating the double, so 3.7 becomes 3.
				pBuf.append(Integer.toString(iCPU.intValue()));
			}
		}
		pBuf.append(" }");
		return pBuf.toString();
	}

	static LD_TEvent parseJson(ObjectMapper pMapper, String pJson)
	throws IOException {
		// Every field read below must be present, because get returns null for a missing one and
		// the call that follows then fails.
		JsonNode jsn = pMapper.readTree(pJson);
		LD_TEvent result = new LD_TEvent(
			Long.valueOf(jsn.get("time").asLong()),
			jsn.get("type").asText(),
			jsn.get("hq").asText()
		);
		if (result.isLoad()) {
			result.iCPU = jsn.get("cpu").asDouble();
			result.iLoad = jsn.get("load").asDouble();
		} else {
			if (result.isEntriesPerQueue() ||
				result.isNestersPerNode() ||
				result.isTasksPerNode()){
				// The integer count is read back as a double, so "nbr": 3 gives 3.0.
				result.iCPU = jsn.get("nbr").asDouble();
			}
		}
		return result;
	}

}
