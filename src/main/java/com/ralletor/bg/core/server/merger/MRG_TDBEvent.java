/*
 * Collects the records changed or deleted in one batch: entries, pools, devices, time limits and
 * task housekeepers, each keyed by id. Adding a dirty item whose id is already deleted is ignored,
 * and deleting an id removes its dirty copy, so through these methods an id is never both dirty
 * and deleted. BG_Pack and BG_WriteTo write ten slots in a fixed order, with null in the
 * time-limit and task-housekeeper slots, and BG_UnPack reads the ten slots back in that order.
 * JStream and JInflate serialize and restore objects with standard Java serialization.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

public class MRG_TDBEvent extends EventObject
				     implements BG_IPackable ,
			  				    BG_IHumanReadable {

	/**
	 * Shared buffer for JStream. JStream locks on it while writing.
	 */
	private static ByteArrayOutputStream sStreamer1 = null;

	static {
		try {
			sStreamer1 = new ByteArrayOutputStream(200);
		} catch (Exception aException) {
			aException.printStackTrace();
		}
	}

	/**
	 * Dirty tables map id to the changed object. A later add with the same id replaces the earlier
	 * object.
	 */
	private Hashtable   	iDirtyEntries;
	private Hashtable   	iDirtyPools;
	private Hashtable   	iDirtyDevices;
	private Hashtable   	iDirtyTimeLimits;
	private Hashtable   	iDirtyTaskHkps;	
	/**
	 * Deleted entries and pools map id to title. Deleted devices, time limits and task
	 * housekeepers are Vectors of ids.
	 */
	private Hashtable   	iDeletedEntries;
	private Hashtable   	iDeletedPools;
	private Vector      	iDeletedDevices;
	private Vector      	iDeletedTimeLimits;
	private Vector      	iDeletedTaskHkps;	
	/**
	 * Set by every Add method and by MarkDirty. Only Initialize clears it.
	 */
	private boolean			iDirty;
	
	/**
		Constructor.
	**/
	public MRG_TDBEvent() {
		// "Streamed" is the event source for instances that are built empty and then filled by
		// BG_UnPack.
		super("Streamed");
		Initialize();
	}
	
	/**
		Constructor.
	**/
	public MRG_TDBEvent(Object aSource) {
		super(aSource);
		Initialize();
	}

	/**
	 * Every collection starts as null and is created on first add, so each getter may return null.
	 */
	private void Initialize() {
		iDirtyEntries       = null;        
		iDirtyPools         = null;        
		iDirtyDevices       = null;
    	iDirtyTimeLimits    = null;
    	iDirtyTaskHkps      = null;
		iDeletedEntries     = null;
		iDeletedPools       = null;
    	iDeletedDevices     = null;
    	iDeletedTimeLimits  = null;
    	iDeletedTaskHkps    = null;
		iDirty				= false;
	}

	boolean IsDirty() {
		return iDirty;
	}

	void MarkDirty() {
		iDirty = true;
	}

	public Hashtable GetDirtyEntries() {
		return iDirtyEntries;
	}

	public Hashtable GetDirtyPools() {
		return iDirtyPools;
	}

	public Hashtable GetDirtyDevices() {
		return iDirtyDevices;
	}

	public Hashtable GetDirtyTimeLimits() {
		return iDirtyTimeLimits;
	}

	public Hashtable GetDirtyTaskHkps() {
		return iDirtyTaskHkps;
	}

	public Hashtable GetDeletedEntries() {
		return iDeletedEntries;
	}

	public Hashtable GetDeletedPools() {
		return iDeletedPools;
	}

	public Vector GetDeletedDevices() {
		return iDeletedDevices;
	}

	public Vector GetDeletedTimeLimits() {
		return iDeletedTimeLimits;
	}

	public Vector GetDeletedTaskHkps() {
		return iDeletedTaskHkps;
	}

	void AddDirtyEntry(MRG_TEntry aEntry) {
		if ( (iDeletedEntries != null) && 
			 (iDeletedEntries.containsKey(aEntry.GetId())) ) {
			return;
		}
		if (iDirtyEntries == null) {
			iDirtyEntries = new Hashtable(10);
		}
		iDirtyEntries.put (aEntry.GetId(), aEntry);
		iDirty = true;
	}
	
	void AddDirtyPool(MRG_TPool aPool)	{
		if ( (iDeletedPools != null) && 
			 (iDeletedPools.containsKey(aPool.GetId())) ) {
			return;
		}
		if (iDirtyPools == null) {
			iDirtyPools = new Hashtable(5);
		}
		iDirtyPools.put(aPool.GetId(), aPool);
		iDirty = true;
	}

	void AddDirtyDevice(MRG_TDevice aDevice) {
		if ( (iDeletedDevices != null) && 
			 (iDeletedDevices.contains(aDevice.GetId())) ) {
			return;
		}

		if (iDirtyDevices == null) {
			iDirtyDevices = new Hashtable(5);
		}
		iDirtyDevices.put(aDevice.GetId(), aDevice);
		iDirty = true;
	}
	
	void AddDirtyTimeLimit(MRG_TTimeLimit aTimeLimit) {
		if ( (iDeletedTimeLimits != null) && 
			 (iDeletedTimeLimits.contains(aTimeLimit.GetId())) ) {
			return;
		}
	
		if (iDirtyTimeLimits == null) {
			iDirtyTimeLimits = new Hashtable(5);
		}
		iDirtyTimeLimits.put(aTimeLimit.GetId(), aTimeLimit);
		iDirty = true;
	}
	
	void AddDirtyTaskHkp(MRG_ITaskHkp aTaskHkp) {
		if ( (iDeletedTaskHkps != null) && 
			 (iDeletedTaskHkps.contains(aTaskHkp.GetId())) ) {
			return;
		}
		
		if (iDirtyTaskHkps == null) {
			iDirtyTaskHkps = new Hashtable(5);
		}
		iDirtyTaskHkps.put( aTaskHkp.GetId(), aTaskHkp);
		iDirty = true;
	}

	/**
	 * Deleting the same id again overwrites the title. The Vector-based AddDeleted methods instead
	 * append the id a second time.
	 */
	void AddDeletedEntry(String aId, String aTitle) {
		if (iDeletedEntries == null) {
			iDeletedEntries = new Hashtable(10);
		}
		iDeletedEntries.put (aId, aTitle);
		iDirty = true;
		if (iDirtyEntries != null) {
			iDirtyEntries.remove(aId);
		}
	}
	
	void AddDeletedPool(String aId, String aTitle) {
		if (iDeletedPools == null) {
			iDeletedPools = new Hashtable(5);
		}
		iDeletedPools.put (aId, aTitle);
		iDirty = true;
		if (iDirtyPools != null) {
			iDirtyPools.remove(aId);
		}
	}

	void AddDeletedDevice(String aId) {
		if (iDeletedDevices == null) {
			iDeletedDevices = new Vector(5);
		}
		// No duplicate check is made: deleting "d1" twice leaves two "d1" elements.
		iDeletedDevices.addElement(aId);
		iDirty = true;
		if (iDirtyDevices != null) {
			iDirtyDevices.remove(aId);
		}
	}

	void AddDeletedTimeLimit(String aId) {
		if (iDeletedTimeLimits == null) {
			iDeletedTimeLimits = new Vector(5);
		}
		iDeletedTimeLimits.addElement(aId);
		iDirty = true;
		if (iDirtyTimeLimits != null) {
			iDirtyTimeLimits.remove(aId);
		}
	}
	
	void AddDeletedTaskHkp(String aId) {
		if (iDeletedTaskHkps == null) {
			iDeletedTaskHkps = new Vector(5);
		}
		iDeletedTaskHkps.addElement(aId);
		iDirty = true;
		if (iDirtyTaskHkps != null) {
			iDirtyTaskHkps.remove(aId);
		}
	}
	
	/**
		Encode the instance to the specified packet.<p>
		@param	aPacket		packet to write to.
		@exception IOException
	**/
	public void BG_Pack(BG_IOutputStream aPacket)
		 		throws IOException 	{
		// The order of these ten writes must match the reads in BG_UnPack.
		aPacket.WriteObject(iDirtyEntries);
		aPacket.WriteObject(iDirtyPools);
		aPacket.WriteObject(iDirtyDevices);
		aPacket.WriteObject(null); // time limits are not packed
		aPacket.WriteObject(null); // task housekeepers are not packed
		aPacket.WriteObject(iDeletedEntries);
		aPacket.WriteObject(iDeletedPools);
		aPacket.WriteObject(iDeletedDevices);
		aPacket.WriteObject(null); // time limits are not packed
		aPacket.WriteObject(null); // task housekeepers are not packed
	}

	
	/**
		Decode the instance from the specified packet.<p>
		@param	aPacket		packet to read from.
		@exception IOException
	**/
	public void BG_UnPack(BG_IInputStream aPacket)
		throws IOException	{
		// iDirty is not part of the packet, so an unpacked event reports IsDirty false even when
		// it holds changes.
		iDirtyEntries       = (Hashtable)aPacket.ReadObject();
		iDirtyPools         = (Hashtable)aPacket.ReadObject();
		iDirtyDevices       = (Hashtable)aPacket.ReadObject();
		// For a packet written by BG_Pack these two slots, and the last two, are read back as
		// null.
		iDirtyTimeLimits    = (Hashtable)aPacket.ReadObject();
		iDirtyTaskHkps      = (Hashtable)aPacket.ReadObject();
		iDeletedEntries     = (Hashtable)aPacket.ReadObject();
		iDeletedPools       = (Hashtable)aPacket.ReadObject();
		iDeletedDevices     = (Vector   )aPacket.ReadObject();
		iDeletedTimeLimits  = (Vector   )aPacket.ReadObject();
		iDeletedTaskHkps    = (Vector   )aPacket.ReadObject();
	}
	
	/**
		Writes a human readable description of the object.
		@param	aWriter	 stream to write to.
	**/
	public void BG_WriteTo(PrintWriter aWriter)
		throws IOException {
		// Uses the same ten-slot layout as BG_Pack, with the same nulls.
		BG_THumanReadableOutputStream aStream = new BG_THumanReadableOutputStream(aWriter);
		aStream.WriteObject(iDirtyEntries);
		aStream.WriteObject(iDirtyPools);
		aStream.WriteObject(iDirtyDevices);
		aStream.WriteObject(null); // time limits are not written
		aStream.WriteObject(null); // task housekeepers are not written
		aStream.WriteObject(iDeletedEntries);
		aStream.WriteObject(iDeletedPools);
		aStream.WriteObject(iDeletedDevices);
		aStream.WriteObject(null); // time limits are not written
		aStream.WriteObject(null); // task housekeepers are not written

	}
	
	/**
		Reads a description of the object from a stream; does nothing.
	**/
	public void BG_ReadFrom(StreamTokenizer aTokenizer)
		throws IOException, BG_EHRSyntaxError {
	}

	public static Object JInflate(byte[] aStream) 
						    throws Exception {
		Object aObject = null;
		ByteArrayInputStream aBuffer = new ByteArrayInputStream(aStream);
		// Expects bytes from JStream or any other Java object stream. A malformed stream throws an
		// IOException and an unknown class throws ClassNotFoundException.
		ObjectInputStream aStreamer = new ObjectInputStream(aBuffer);
		aObject = aStreamer.readObject();
		
		return aObject;
	}
	
	public static byte[] JStream(Object aObject) 
					    	throws IOException {
		byte[] aData = null;
		// Locking the shared buffer keeps concurrent callers from mixing their bytes. Resetting it
		// drops the previous result, and toByteArray returns a copy, so arrays already returned
		// are unaffected.
		synchronized (sStreamer1) {
			sStreamer1.reset();
			ObjectOutputStream aStreamer = new ObjectOutputStream(sStreamer1);
			aStreamer.writeObject(aObject);
			aData = sStreamer1.toByteArray();
		}
		return aData;
	}
}
