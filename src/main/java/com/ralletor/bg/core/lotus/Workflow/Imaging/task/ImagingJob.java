/*
 * Holds the identifiers, device address, status and progress counters of one imaging job. It is
 * stored in binary form through BG_Pack and BG_UnPack, and in text form through BG_WriteTo and
 * BG_ReadFrom. Each writer emits the version string first and then every field in one fixed order,
 * and its reader reads them back in that order. A reader throws IOException for any version other
 * than the current one, so a writer and its reader must change together when a field is added.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

public class ImagingJob implements BG_IPackable, BG_IHumanReadable 
{
	/**
	 * Both readers compare against this exactly; a record written with any other version string is
	 * rejected rather than converted.
	 */
	private final static String sCurrentVersion = "1.1";
	/**
	 * Version from the last unpack or text read; the writers emit this value, not sCurrentVersion.
	 */
	private String iVersion;

    public String iQueueId;
	public String iJobId;
	public String iTaskId;
	public String iJdf;
	public String iReturnJdf;
	public String iDevice;
	public String iHost;
	public int iPort;
	public long iTime;
	public String iStatus;
	public int iNrOfSurfaces;//nr of surfaces in the job (used for progress)
	public int iNrOfSeparations;//nr of separations a surface will go through (used for progress)
	public int iProgress;//progress in % of when one separation is completed
	public boolean iEndInWarning;
	public ImagingPostRIPTask iPostRIPTask = null;
	
	/**
	 * Sets only the version; all other fields keep their defaults until BG_UnPack or BG_ReadFrom
	 * sets them.
	 */
	public ImagingJob()
	{
		iVersion = sCurrentVersion;
	}
	
	public ImagingJob(String aQueueId,
            String aJobId, 
			String aTaskId, 
			String aJdf, 
			String aReturnJdf, 
			String aDevice, 
			String aHost, 
			int aPort, 
			long aTime, 
			String aStatus,
			int aNrOfSurfaces,
			int aNrOfSeparations,
			boolean aEndInWarning,
			ImagingPostRIPTask aPostRIPTask)
	{
		iVersion = sCurrentVersion;
        iQueueId = aQueueId;
		iJobId = aJobId;
		iTaskId = aTaskId;
		iJdf = aJdf;
		iReturnJdf = aReturnJdf;
		iDevice = aDevice;
		iHost = aHost;
		iPort = aPort;
		iTime = aTime;
		iStatus = aStatus;
		iNrOfSurfaces = aNrOfSurfaces;
		iNrOfSeparations = aNrOfSeparations;
		// A new job starts at 0 progress, which is raised later through ImagingJobs.setProgress.
		iProgress = 0;
		iEndInWarning = aEndInWarning;
		iPostRIPTask = aPostRIPTask;
	}
	
	@Override
	public final void BG_Pack(BG_IOutputStream aDataOutputStream) throws IOException
	{
		// Order matters: BG_UnPack reads the same sixteen values in this sequence, so moving a
		// field here without moving it there shifts every later value.
		aDataOutputStream.WriteObject(iVersion);
        aDataOutputStream.WriteObject(iQueueId);
		aDataOutputStream.WriteObject(iJobId);
		aDataOutputStream.WriteObject(iTaskId);
		aDataOutputStream.WriteObject(iJdf);
		aDataOutputStream.WriteObject(iReturnJdf);
		aDataOutputStream.WriteObject(iDevice);
		aDataOutputStream.WriteObject(iHost);
		aDataOutputStream.PushBG_TInt32(iPort);
		// iTime goes out and comes back through the unsigned 32-bit push and pull methods, not as
		// a raw long.
		aDataOutputStream.PushBG_TUInt32(iTime);
		aDataOutputStream.WriteObject(iStatus);
		aDataOutputStream.PushBG_TInt32(iNrOfSurfaces);
		aDataOutputStream.PushBG_TInt32(iNrOfSeparations);
		aDataOutputStream.PushBG_TInt32(iProgress);
		aDataOutputStream.PushBG_TBool(iEndInWarning);
		// The post-RIP task is written as an object, but ImagingPostRIPTask's own BG_Pack and
		// BG_UnPack write and read nothing.
		aDataOutputStream.WriteObject(iPostRIPTask);
	}

	@Override
	public final void BG_UnPack(BG_IInputStream aDataInputStream) throws IOException
	{
		iVersion = (String)aDataInputStream.ReadObject();
		// The version is read before anything else and must equal sCurrentVersion exactly;
		// otherwise the IOException below stops unpacking right after the version.
		if (iVersion.compareTo(sCurrentVersion) == 0)
		{
            iQueueId = (String)aDataInputStream.ReadObject();
			iJobId = (String)aDataInputStream.ReadObject();
			iTaskId = (String)aDataInputStream.ReadObject();
			iJdf = (String)aDataInputStream.ReadObject();
			iReturnJdf = (String)aDataInputStream.ReadObject();
			iDevice = (String)aDataInputStream.ReadObject();
			iHost = (String)aDataInputStream.ReadObject();
			iPort = aDataInputStream.PullBG_TInt32();
			iTime = aDataInputStream.PullBG_TUInt32();
			iStatus = (String)aDataInputStream.ReadObject();
			iNrOfSurfaces = aDataInputStream.PullBG_TInt32();
			iNrOfSeparations = aDataInputStream.PullBG_TInt32();
			iProgress =  aDataInputStream.PullBG_TInt32();
			iEndInWarning = aDataInputStream.PullBG_TBool();
			iPostRIPTask = (ImagingPostRIPTask)aDataInputStream.ReadObject();
		}
		else
		{
			throw new IOException(iVersion + " no conversion supplied");
		}
	}
	
	@Override
	final public void BG_ReadFrom(StreamTokenizer aStreamTokenizer) throws IOException, BG_EHRSyntaxError
	{
		// Each value comes back as a boxed object, so the casts to Integer, Long and Boolean
		// require BG_WriteTo to have written those same wrapper types in this order.
		BG_THumanReadableInputStream lHumanReadableInputStream = new BG_THumanReadableInputStream(aStreamTokenizer);
		iVersion = (String)lHumanReadableInputStream.ReadObject();
		if (iVersion.compareTo(sCurrentVersion) == 0)
		{
            iQueueId = (String)lHumanReadableInputStream.ReadObject();
			iJobId = (String)lHumanReadableInputStream.ReadObject();
			iTaskId = (String)lHumanReadableInputStream.ReadObject();
			iJdf = (String)lHumanReadableInputStream.ReadObject();
			iReturnJdf = (String)lHumanReadableInputStream.ReadObject();
			iDevice = (String)lHumanReadableInputStream.ReadObject();
			iHost = (String)lHumanReadableInputStream.ReadObject();
			iPort = ((Integer)lHumanReadableInputStream.ReadObject()).intValue();
			iTime = (((Long)lHumanReadableInputStream.ReadObject()).longValue());
			iStatus = (String)lHumanReadableInputStream.ReadObject();
			iNrOfSurfaces = ((Integer)lHumanReadableInputStream.ReadObject()).intValue();
			iNrOfSeparations = ((Integer)lHumanReadableInputStream.ReadObject()).intValue();
			iProgress =  ((Integer)lHumanReadableInputStream.ReadObject()).intValue();
			iEndInWarning = ((Boolean)lHumanReadableInputStream.ReadObject()).booleanValue();
			iPostRIPTask = (ImagingPostRIPTask)lHumanReadableInputStream.ReadObject();
		}
		else
		{
			throw new IOException(iVersion + " no conversion supplied");
		}
	}
	
	@Override
	final public void BG_WriteTo(PrintWriter aPrintWriter) throws IOException
	{
		// Primitives are boxed before writing so that the text reader gets back the wrapper type
		// each cast in BG_ReadFrom expects, for example iTime as a Long.
		BG_THumanReadableOutputStream lHumanReadableOutputStream = new BG_THumanReadableOutputStream(aPrintWriter);
		lHumanReadableOutputStream.WriteObject(iVersion);
        lHumanReadableOutputStream.WriteObject(iQueueId);
		lHumanReadableOutputStream.WriteObject(iJobId);
		lHumanReadableOutputStream.WriteObject(iTaskId);
		lHumanReadableOutputStream.WriteObject(iJdf);
		lHumanReadableOutputStream.WriteObject(iReturnJdf);
		lHumanReadableOutputStream.WriteObject(iDevice);
		lHumanReadableOutputStream.WriteObject(iHost);
		lHumanReadableOutputStream.WriteObject(new Integer(iPort));
		lHumanReadableOutputStream.WriteObject(new Long(iTime));
		lHumanReadableOutputStream.WriteObject(iStatus);
		lHumanReadableOutputStream.WriteObject(new Integer(iNrOfSurfaces));
		lHumanReadableOutputStream.WriteObject(new Integer(iNrOfSeparations));
		lHumanReadableOutputStream.WriteObject(new Integer(iProgress));
		lHumanReadableOutputStream.WriteObject(new Boolean(iEndInWarning));
		lHumanReadableOutputStream.WriteObject(iPostRIPTask);
	}
}
