/*
 * Holds one blade's host and running worker count, and packs them to and from a stream in the
 * order version, host, count.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

import java.io.IOException;

/**
* class to send the blades status
**/

public class PM_TBladeConfiguration implements BG_IPackable, Cloneable
{
	public String host;
	
	public int runningWorkers = 0;  
	
	
	public PM_TBladeConfiguration()
	{	
	}
	
	
	public	PM_TBladeConfiguration(String host, int runningWorkers)
	{	
		this.host = host;
		this.runningWorkers = runningWorkers;
	}

    //--------------------------------------
    // overloaded methods inherited from BG_IPackable
    //--------------------------------------
    public void BG_Pack(BG_IOutputStream os) throws IOException
    {
        // The version is written first so that unpacking can check it before reading the fields.
        os.WriteObject(iVersion);
        os.WriteObject(host);
        os.WriteObject(runningWorkers);
    } // end BG_Pack()

	public void BG_UnPack(BG_IInputStream is) throws IOException
    {
		iVersion = (String) is.ReadObject();
		// Any version other than "1.0" leaves host and the worker count unchanged, and no
		// exception is thrown.
		if (iVersion.compareTo(sCurrentVersion) == 0)
		{
			host = (String) is.ReadObject();
		    // The int written by pack comes back boxed as an Integer and is unboxed here.
		    runningWorkers = ((Integer) is.ReadObject()).intValue();
		}
    } // end BG_UnPack()
	
	//--------------------------------------
    // data members
    //--------------------------------------
    private String iVersion = sCurrentVersion;
    private final static String sCurrentVersion = "1.0";
    
} // end class PM_TBladeConfiguration
