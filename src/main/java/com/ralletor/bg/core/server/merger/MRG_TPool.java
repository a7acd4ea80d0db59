package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 The merge pool.
*/
public class MRG_TPool
implements Serializable, BG_IPackable, BG_IHumanReadable
{
	/**
	 * After unpacking, only the fact that the pool was locked survives, not the owner. This shared
	 * placeholder marks such a pool as locked. Only a ticket equal to it, or DoUnLockPool, clears
	 * that lock.
	 */
	private static final Integer sDummyLock = new Integer(-2);

	/** When MRG_TPool is upgraded increase this one */
	private static final String sCurrentVersion = "1.1";

	static final String sPrefix = "P";

	private static MRG_IMergeDB sMergeDB;
	private String iId;
	private String iVersion;
	private String iDeviceId;
	private int iVSize, iMaxVSize, iHSize;
	private double iDistV, iDistH;
	private boolean iInksOnSeparateFilms;
	private String iRegistration;
	private boolean iHoldInRipQ;
	private int iCopies;
	private boolean iTemporary;
	private Hashtable iExtrRestrictions;
	private Hashtable iRipOptions;

	// Interal db info
	private Vector iEntries;
	private int[][] iPageBundle;
	private Hashtable iExtension;
	/**
	 * Transient, so Java serialization drops the owner; BG_Pack and BG_WriteTo store only whether
	 * a lock exists.
	 */
	private transient Integer iLockedBy;

	/**
	 Base constructor.
	*/
	public MRG_TPool()
	{
	}

	/**
	 * The pool id is registered with the device as the last step, after every field is set.
	 */
	MRG_TPool(String aId, MRG_TDevice aDevice, int aVSize, int aMaxVSize,
						int aHSize, boolean aInksOnSeparateFilms, String aRegistration,
						double aDistV, double aDistH,
						Hashtable aExtrRestrictions,
						boolean aTemporary,
						boolean aHoldInRipQ, int aCopies)
	{
		iId = aId;
		iVersion = sCurrentVersion;
		iEntries = new Vector(100);
		iTemporary = aTemporary;
		// Hold and copies are only honoured for temporary pools; other pools always get no hold
		// and one copy.
		iHoldInRipQ = (iTemporary) ? aHoldInRipQ : false;
		iCopies = (iTemporary) ? aCopies : 1;
		iDeviceId = aDevice.GetId();
		iVSize = aVSize;
		iMaxVSize = aMaxVSize;
		iHSize = aHSize;
		iDistV = aDistV;
		iDistH = aDistH;
		iInksOnSeparateFilms = aInksOnSeparateFilms;
		iRegistration = aRegistration;
		iExtrRestrictions = aExtrRestrictions;
		iExtension = null;
		iRipOptions = null;
		iLockedBy = null;

		aDevice.AddPool(iId);
	}

	MRG_TPool(String aId, MRG_TDevice aDevice, int aVSize, int aHSize,
						boolean aInksOnSeparateFilms, String aRegistration,
						double aDistV, double aDistH,
						Hashtable aExtrRestrictions,
						boolean aTemporary,
						boolean aHoldInRipQ, int aCopies)
	{
		// Without a separate maximum, the maximum height equals the height.
		this(aId, aDevice, aVSize, aVSize, aHSize, aInksOnSeparateFilms, aRegistration,
				aDistV, aDistH, aExtrRestrictions, aTemporary, aHoldInRipQ, aCopies);
	}

	static void SetDataBase(MRG_IMergeDB aMergeDB)
	{
		sMergeDB = aMergeDB;
	}

	/**
	 * Unknown ids are ignored. The device is told before the pool itself is removed, and a missing
	 * device is tolerated. SetDataBase must have been given a database that is also an
	 * MRG_IMergeDBS.
	 */
	static void DeletePool(String aId)
	{
		MRG_TPool pool = sMergeDB.GetPool(aId);

		if (pool != null)
		{
			MRG_TDevice device = sMergeDB.GetDevice(pool.iDeviceId);
			if (device != null)
			{
				// Tell the device that the pool has gone
				device.DeletePool(aId);
			}

			// Final removal of the pool
			((MRG_IMergeDBS)sMergeDB).DeletePool(aId);
		}
	}

	/**
	 Returns the id of the pool.
	 @return the id of the pool
	*/
	public final String GetId()
	{
		return iId;
	}

	/**
	 Get the id of the device that belongs to this pool .
	 @return the id of the device
	*/
	public final String GetDeviceId()
	{
		return iDeviceId;
	}

	/**
	 Gets the height of the pool.
	 @return the vertical size
	*/
	public final int GetVSize()
	{
		return iVSize;
	}

	/**
	 Gets the maximum height of the pool.
	 @return the vertical size
	*/
	public final int GetMaxHeight()
	{
		return iMaxVSize;
	}

	/**
	 Gets the width of the pool.
	 @return the horizontal size
	*/
	public final int GetHSize()
	{
		return iHSize;
	}

	public final Hashtable GetExtractRestrictions()
	{
		return iExtrRestrictions;
	}

	/**
	 Returns true if inks will be rendered on separate films.
	 @return true if inks will be separated on separate films
	*/
	public final boolean GetInksOnSeparateFilms()
	{
		return iInksOnSeparateFilms;
	}

	/**
	 Gets the registration information.
	 @return the registration
	*/
	public final String GetRegistration()
	{
		return iRegistration;
	}

	/**
	 Gets the enries in the pool.
	 @return a vector with IDs of the pool entries
	*/
	public final Vector GetEntries()
	{
		// Returns the live vector, so changes made by the caller change the pool.
		return iEntries;
	}

	/**
	 Is this pool empty.
	 @return true is the pool is empty
	*/
	public final boolean IsEmpty()
	{
		return iEntries.isEmpty();
	}

	public final boolean IsHoldInRipQ()
	{
		return iHoldInRipQ;
	}

	public final int GetCopies()
	{
		return iCopies;
	}

	/**
	 * Removes only the first matching id; AddEntry does not reject duplicates.
	 */
	void DeleteEntry(String aId)
	{
		iEntries.removeElement(aId);
	}

	final int[][] GetPageBundle()
	{
		return iPageBundle;
	}

	public final void SetPageBundle(int[][] aPageBundle)
	{
		iPageBundle = aPageBundle;
	}

	/**
	 * The table is created on first use. A Hashtable rejects a null name or value; that exception
	 * is swallowed, so such an option is silently dropped.
	 */
	public final void AddRipOption(String aName, Object aValue)
	{
		if (iRipOptions == null)
		{
			iRipOptions = new Hashtable(5);
		}
		try
		{
			iRipOptions.put(aName, aValue);
		}
		catch (Throwable r)
		{
			// Failures are ignored
		}
	}

	public final Hashtable GetRipOptions()
	{
		return iRipOptions;
	}

	/**
	 * A blank or whitespace-only template counts as no template. The extract restrictions must not
	 * be null.
	 */
	final String GetMergeTemplate()
	{
		String result = (String)iExtrRestrictions.get("MergeTemplate");

		if (result != null)
		{
			if (result.trim().length() <= 0)
				result = null;
		}

		return result;
	}

	final Hashtable GetExtension()
	{
		return iExtension;
	}

	final void SetExtension(Hashtable aExtension)
	{
		iExtension = aExtension;
	}

	void AddEntry(String aId)
	{
		iEntries.addElement(aId);
	}

	void AddEntry(MRG_TEntry aEntry)
	{
		if (aEntry != null)
		{
			AddEntry(aEntry.GetId());
		}
	}

	boolean IsTemporary()
	{
		return iTemporary;
	}

	public final synchronized boolean IsLocked()
	{
		return (iLockedBy != null);
	}

	synchronized boolean IsLockedBy(Integer aTicket) throws Exception
	{
		return ((iLockedBy != null) && iLockedBy.equals(aTicket));
	}

	/**
	 * A null ticket is always refused. Locking again with the current owner's ticket is a no-op,
	 * and any other ticket fails while the pool is locked.
	 */
	synchronized void LockPool(Integer aTicket)
	throws Exception
	{
		if (aTicket == null)
		{
			throw new Exception("Permission denied");
		}
		else if (iLockedBy == null)
		{
			iLockedBy = aTicket;
		}
		else if (!iLockedBy.equals(aTicket))
		{
			throw new Exception("Already locked");
		}
	}

	/**
	 * Only the ticket equal to the current owner may unlock.
	 */
	synchronized void UnLockPool(Integer aTicket)
	throws Exception
	{
		if (iLockedBy == null)
		{
			throw new Exception("Not Locked");
		}
		else if (!iLockedBy.equals(aTicket))
		{
			throw new Exception("Not owner");
		}
		else
		{
			iLockedBy = null;
		}
	}

	/**
	 * Clears the lock whatever its owner, without any check.
	 */
	void DoUnLockPool()
	{
		iLockedBy = null;
	}

	/**
	 Get the real usable height of the pool with consideration of the distortion.
	 @return the usable height
	*/
	int GetUsuableHeight()
	{
		return KorDist(iVSize, iDistV);
	}

	/**
	 Get the real usable width of the pool with consideration of the distortion.
	 @return the usable width
	*/
	int GetUsuableWidth()
	{
		return KorDist(iHSize, iDistH);
	}

	/**
	 Get the korrected distance.
	 @param aSize the size at the film to get the korrodiated size back
	 @param aKor the korrodiation
	*/
	private static int KorDist(int aSize, double aKor)
	{
		// Divides the film size by the distortion and truncates toward zero. For example 1000 /
		// 0.98 = 1020.4, giving 1020. A distortion of zero gives infinity, which the int cast
		// turns into Integer.MAX_VALUE.
		double h = aSize;
		h /= aKor;
		return (int)h;
	}

	/**
	 * All geometry must match exactly; the doubles are compared with != and no tolerance.
	 * aExtractRestrictions must not be null.
	 */
	boolean ConformsWith(boolean aInksOnSeparateFilms, int aVSize, int aHSize,
											 double aDistV, double aDistH,
											 Hashtable aExtractRestrictions)
	{
		boolean result = false;

		if (iInksOnSeparateFilms != aInksOnSeparateFilms)
		{
			return false;
		}

		if (iVSize != aVSize)
		{
			return false;
		}

		if (iHSize != aHSize)
		{
			return false;
		}

		if (iDistV != aDistV)
		{
			return false;
		}

		if (iDistH != aDistH)
		{
			return false;
		}

		// Equal sizes, plus every argument key being present here, means both tables hold the same
		// key set.
		if (aExtractRestrictions.size() != iExtrRestrictions.size())
		{
			return false;
		}

		Enumeration e = aExtractRestrictions.keys();
		while (e.hasMoreElements())
		{
			   String key = (String)e.nextElement();
			   Object valueA = aExtractRestrictions.get(key);
			   Object valueB = iExtrRestrictions.get(key);

			   if (valueB == null)
			   {
				   return false;
			   }

			   // Tickets, vectors and tables are compared with CompareBGObjects; every other value
			   // uses equals.
			   if ((valueA instanceof AT_TTicket)
			   		&& (valueB instanceof AT_TTicket))
			   {
			   	   if (!MRG_TUtlMethods.CompareBGObjects(valueA, valueB))
			   	   {
			   		   return false;
			   	   }
			   }
			   else if ((valueA instanceof Vector)
			   	&& (valueB instanceof Vector))
			   {
			   	   if (!MRG_TUtlMethods.CompareBGObjects(valueA, valueB))
			   	   {
			   		   return false;
			   	   }
			   }
			   else if ((valueA instanceof Hashtable)
			   	&& (valueB instanceof Hashtable))
			   {
			   	   if (!MRG_TUtlMethods.CompareBGObjects(valueA, valueB))
			   	   {
			   		   return false;
			   	   }
			   }
			   else
			   {
					if (!valueB.equals(valueA))
					{
						return false;
					}
			   }
		}

		// All items comply
		result = true;

		return result;
	}

	/**
	 * Entries on hold are skipped. Entries with priority "n" go after all others, and each group
	 * keeps the order of iEntries. Every id must resolve to an entry in the database.
	 */
	MRG_IBB[] MakeListToBeMerged()
	{
		// Both arrays are sized for all entries; only the first n1 and n2 slots get filled.
		MRG_TEntry[] nl = new MRG_TEntry[iEntries.size()];
		MRG_TEntry[] lownl = new MRG_TEntry[iEntries.size()];
		MRG_TEntry entry;
		String tmp;
		int n1 = 0, n2 = 0;

		for (Enumeration e = iEntries.elements(); e.hasMoreElements();)
		{
   		   tmp = (String)e.nextElement();
           entry = sMergeDB.GetEntry(tmp);

           if (entry.IsOnHold())
           {
          	   continue;
           }
           else if ("n".equals(entry.GetPriority()))
           {
        	   lownl[n2++] = entry;
           }
           else
           {
        	   nl[n1++] = entry;
           }
		}

		MRG_IBB[] result = new MRG_IBB[n1 + n2];
		int n = 0;

		for (int i = 0; i < n1; i++)
		{
			result[n++] = nl[i];
		}

		for (int i = 0; i < n2; i++)
		{
			result[n++] = lownl[i];
		}

		return result;
	}

	/**
	 * Removes every entry id that appears as a key in any of the results.
	 */
	void OmitMergedEntries(MRG_TMergerResult[] aResult)
	{
		for (int i = 0; i < aResult.length; i++)
		{
			for (Enumeration e = aResult[i].GetEntries().keys(); e.hasMoreElements();)
			{
				DeleteEntry((String)e.nextElement());
			}
		}
	}

	String[] ClearInternalEntries()
	{
		// Ids are collected first and deleted afterwards, so iEntries is not changed while it is
		// being enumerated.
		Vector tmpV = new Vector(10);
		for (Enumeration e = iEntries.elements(); e.hasMoreElements();)
		{
			String tmp = (String)e.nextElement();

			if ((sMergeDB.GetEntry(tmp)).IsInternal())
			{
				tmpV.addElement(tmp);
			}
		}
		String[] tmp2 = new String[tmpV.size()];
		tmpV.copyInto(tmp2);
		for (int i = 0; i < tmp2.length; i++)
		{
			DeleteEntry(tmp2[i]);
		}
		return tmp2;
	}

	/**
	 BG packing method
	 @param aOut a {BG_IOutputStream} to send the object over
	 @exception IOException if sending the objects goes wrang
	*/
	public final void BG_Pack(BG_IOutputStream aOut)
	throws IOException
	{
		// The version must come first, and the field order must match BG_UnPack exactly. Any
		// layout change needs a new sCurrentVersion.
		aOut.WriteObject(iVersion);

		aOut.WriteObject(iId);
		aOut.WriteObject(iDeviceId);
		aOut.PushBG_TInt32(iHSize);
		aOut.PushBG_TInt32(iVSize);
		aOut.PushBG_TInt32(iMaxVSize);
		aOut.PushBG_TDouble(iDistH);
		aOut.PushBG_TDouble(iDistV);
		aOut.PushBG_TBool(iInksOnSeparateFilms);
		aOut.PushBG_TBool(iTemporary);
		aOut.PushBG_TBool(iHoldInRipQ);
		aOut.PushBG_TUInt16(iCopies);
		aOut.WriteObject(iRegistration);
		aOut.WriteObject(iExtrRestrictions);
		aOut.WriteObject(iEntries);
		aOut.WriteObject(iRipOptions);
		aOut.WriteObject(iExtension);
		aOut.WriteObject(MRG_TUtlMethods.intMatrix2Vect(iPageBundle));
		aOut.PushBG_TBool(iLockedBy != null);
	}

	/**
	 BG unpacking method.
	 @param aIn a {BG_IInputStream} to retrieve the objects from
	 @exception IOException if retrieving the objects goes wrang
	*/
	public final void BG_UnPack(BG_IInputStream aIn)
	throws IOException
	{
		iVersion = (String)aIn.ReadObject();

		// Only the exact current version is read; any other version throws before further fields
		// are consumed.
		if (iVersion.compareTo(sCurrentVersion) == 0)
		{
			iId = (String)aIn.ReadObject();
			iDeviceId = (String)aIn.ReadObject();
			iHSize = aIn.PullBG_TInt32();
			iVSize = aIn.PullBG_TInt32();
			iMaxVSize = aIn.PullBG_TInt32();
			iDistH = aIn.PullBG_TDouble();
			iDistV = aIn.PullBG_TDouble();
			iInksOnSeparateFilms = aIn.PullBG_TBool();
			iTemporary = aIn.PullBG_TBool();
			iHoldInRipQ = aIn.PullBG_TBool();
			iCopies = aIn.PullBG_TUInt16();
			iRegistration = (String)aIn.ReadObject();
			iExtrRestrictions = (Hashtable)aIn.ReadObject();
			iEntries = (Vector)aIn.ReadObject();
			iRipOptions = (Hashtable)aIn.ReadObject();
			iExtension = (Hashtable)aIn.ReadObject();
			iPageBundle =
					MRG_TUtlMethods.Vect2intMatrix((Vector)aIn.ReadObject());
			// The owner cannot be restored, so a locked pool gets the placeholder lock.
			iLockedBy = (aIn.PullBG_TBool()) ? sDummyLock : null;
	    }
		else
		{
			throw new IOException(iVersion + " no conversion supplied");
		}
	}

	/**
	 Writes the object instance to a PrintWriter.
	 @param aOut the PrintWriter to write the object instance in
	 @exception IOException when writing to aOut goes wrong
	*/
	public void BG_WriteTo(PrintWriter aOut)
	throws IOException
	{
		// Create BG_THumanReadableOutputStream onder aOut
		BG_THumanReadableOutputStream hrOut = new BG_THumanReadableOutputStream(aOut);

		String indent = hrOut.IncrementIndent();

		hrOut.WriteObject(iVersion, false);

		hrOut.WriteObject(iId, false);
		hrOut.WriteObject(iDeviceId, false);
		hrOut.WriteObject(new Integer(iHSize), false);
		hrOut.WriteObject(new Integer(iVSize), false);
		hrOut.WriteObject(new Integer(iMaxVSize), false);
		hrOut.WriteObject(new Double(iDistH), false);
		hrOut.WriteObject(new Double(iDistV), false);
		hrOut.WriteObject(((iInksOnSeparateFilms) ? Boolean.TRUE : Boolean.FALSE), false);
		hrOut.WriteObject(((iTemporary) ? Boolean.TRUE : Boolean.FALSE), false);
		hrOut.WriteObject(((iHoldInRipQ) ? Boolean.TRUE : Boolean.FALSE), false);
		hrOut.WriteObject(new BG_TUInt16(iCopies), false);

		hrOut.WriteObject(iRegistration, true);
		aOut.print(indent);

		hrOut.WriteObject(iExtrRestrictions, true);
		aOut.print(indent);

		hrOut.WriteObject(iEntries, true);
		hrOut.WriteObject(iRipOptions, true);
		hrOut.WriteObject(iExtension, true);
		hrOut.WriteObject(MRG_TUtlMethods.intMatrix2Vect(iPageBundle));
		hrOut.WriteObject(((iLockedBy != null) ? Boolean.TRUE : Boolean.FALSE), true);
		hrOut.DecrementIndent();
	}

	/**
	 Reads in the object from a StreamTokenizer.
	 @param aIn the StreamTokenizer to write the object instance in
	 @exception IOException when reading from aIn goes wrong
	 @exception BG_EHRSyntaxError when the syntax of aIn goes wrong
	*/
	public void BG_ReadFrom(StreamTokenizer aIn)
	throws IOException, BG_EHRSyntaxError
	{
		// Create BG_THumanReadableInputStream onder aIn
		BG_THumanReadableInputStream hrIn = new BG_THumanReadableInputStream(aIn);

		// Reads the fields in the same order BG_WriteTo writes them, with the same version rule as
		// BG_UnPack.
		iVersion = (String)hrIn.ReadObject();

		if (iVersion.compareTo(sCurrentVersion) == 0)
		{
			iId = (String)hrIn.ReadObject();
			iDeviceId = (String)hrIn.ReadObject();
			iHSize = ((Integer)hrIn.ReadObject()).intValue();
			iVSize = ((Integer)hrIn.ReadObject()).intValue();
			iMaxVSize = ((Integer)hrIn.ReadObject()).intValue();
			iDistH = ((Double)hrIn.ReadObject()).doubleValue();
			iDistV = ((Double)hrIn.ReadObject()).doubleValue();
			iInksOnSeparateFilms = ((Boolean)hrIn.ReadObject()).booleanValue();
			iTemporary = ((Boolean)hrIn.ReadObject()).booleanValue();
			iHoldInRipQ = ((Boolean)hrIn.ReadObject()).booleanValue();
			iCopies = ((BG_TUInt16)hrIn.ReadObject()).intValue();
			iRegistration = (String)hrIn.ReadObject();
			iExtrRestrictions = (Hashtable)hrIn.ReadObject();
			iEntries = (Vector)hrIn.ReadObject();
			iRipOptions = (Hashtable)hrIn.ReadObject();
			iExtension = (Hashtable)hrIn.ReadObject();
			iPageBundle =
					MRG_TUtlMethods.Vect2intMatrix((Vector)hrIn.ReadObject());
			iLockedBy =
					(((Boolean)hrIn.ReadObject()).booleanValue()) ? sDummyLock : null;
		}
		else
		{
			throw new IOException(iVersion + " no conversion supplied");
		}
	}
}
