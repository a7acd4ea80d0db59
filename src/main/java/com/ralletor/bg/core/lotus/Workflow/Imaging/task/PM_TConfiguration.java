package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

/** 
 * class is exposed in the messenger server interface used to return the complete server configuration 
 * the client can request the complete configuration information or part of it
 **/

public class PM_TConfiguration implements BG_IPackable, Cloneable
{
	public String id;
	
	public String build;
	
	public String version;
	
	public String mode;	

	public String model;
	
	public String architecture;
	
	public int numberOfAvailableLicenses = 0;  // The number of not used licenses found on the system

	public int hasversionlicense = 0;
	
	public int runningWorkers = 0;    // number of workers
	public int maxActiveWorkers = 0;
	public int activeWorkers = 0;
	public int maxCores = 0;
	public int physicalMemorySize = 0;

	/**
	 * Zero means unset: hasStaticConfiguration treats it as missing and isIdentical skips
	 * comparing it.
	 */
	public int maxMemLimit = 0;    // Max memory per worker
	/**
	 * Zero counts as unset for hasStaticConfiguration in VDP mode, and a negative value makes
	 * isIdentical skip the mask comparison.
	 */
	public BigInteger affinityMask = BigInteger.ZERO;
	public int rasterCacheSize = 0;
	
	public Vector<PM_TBladeConfiguration> blades;  // the blades list for the DFE

	public String guiversion;

    public PM_TConfiguration()
	{
		// blades starts empty rather than null so that size() and iteration work on a fresh
		// object; BG_UnPack replaces it with the vector read from the stream.
		blades = new Vector<PM_TBladeConfiguration>();
	}


	// used to check if the configuration corresponds to the current configuration
	public boolean isIdentical( PM_TConfiguration configuration, boolean checkStaticConfiguration, boolean checkRuntimeConfiguration  )
	{
		// first of all, if the configuration is null then any current configuration is OK
		if ( configuration == null )
			return true;
		
		// Any exception, for example from a null blades vector, affinityMask or blade host, makes
		// the result false instead of propagating.
		try
		{
			// check the static configuration
			if ( checkStaticConfiguration )
			{
				if ( this.runningWorkers != configuration.runningWorkers  )
					return false;
				
				// check MaxMemLimit
				if ( 	this.maxMemLimit > 0 && 
						configuration.maxMemLimit > 0 && 
						this.maxMemLimit != configuration.maxMemLimit  )				{
					// A limit of 0 or less on either side counts as unset and matches anything: 0
					// against 512 passes, 256 against 512 fails.
					return false;
				}
				
				// check the affinity mask
				if ( 	affinityMask.compareTo(BigInteger.ZERO) >= 0 && 
						configuration.affinityMask.compareTo(BigInteger.ZERO) >= 0 && 
						affinityMask.compareTo( configuration.affinityMask)!= 0	)
				{
					// Likewise a negative mask on either side skips this check, while zero is
					// compared like any other value.
					return false;
				}
					
				if ( this.rasterCacheSize != configuration.rasterCacheSize  )
					return false;
				
				// check the blades 
				if ( this.blades.size() != configuration.blades.size()  )
					return false;
				
				// check the blades and the number of workers
				for (int i=0; i<this.blades.size(); )
				{
					// With equal sizes, every blade here must find one with the same host,
					// ignoring case, in the other. A host listed twice here can match the same
					// blade there twice, so the pairing is not one to one.
					PM_TBladeConfiguration blade = this.blades.elementAt(i++);
					PM_TBladeConfiguration bladeConfig = getBladeConfiguration( configuration, blade.host );
					if ( bladeConfig == null )
						return false;
					
					// check the workers 
					if ( blade.runningWorkers != bladeConfig.runningWorkers )
						return false;
				}
			}
			// check the licenses 
			if ( checkRuntimeConfiguration  )
			{
				// The runtime check compares only free licenses; activeWorkers and the other live
				// counts are ignored.
				if ( this.numberOfAvailableLicenses != configuration.numberOfAvailableLicenses )
					return false;
			}

			return true;
		}
		catch( Throwable t )
		{
			return false;
		}
		
	} // end boolean isIdentical
	
	
	
	
	//====================
	// PRIVATE METHODS
	//====================

	// looks up the blade with the given host in the given configuration
	private PM_TBladeConfiguration getBladeConfiguration( PM_TConfiguration configuration, String host )
	{
		// Returns the first blade whose host matches ignoring case. A null host argument throws,
		// which isIdentical turns into false.
		for (int i=0; i<configuration.blades.size(); )
		{
			PM_TBladeConfiguration blade = configuration.blades.elementAt(i++);
			if ( host.equalsIgnoreCase( blade.host ) )
				return blade;
		}
		
		return null;
	} // end getBladeConfiguration()

	
	/**
	 * True only when workers and the memory limit are nonzero, and in VDP mode also the affinity
	 * mask and raster cache size. A null mode counts as not VDP.
	 */
	public boolean hasStaticConfiguration( )
	{
		boolean result = true;
		
		try
		{
			// check the general DFE config
			if ( this.runningWorkers == 0 )
				result=false;
	
			if ( this.maxMemLimit == 0 )
				result=false;
			
			// check the VDP settings
			if ( PM_IServer.sVdpMode.equalsIgnoreCase( this.mode ) )
			{
				if ( affinityMask.compareTo(BigInteger.ZERO) == 0 )
					result=false;
				
				if ( this.rasterCacheSize == 0 )
					result=false;
			}
		}
		catch( Throwable t )
		{
			result = false;
		}
		
		return result;
		
	} // end hasStaticConfiguration()

	
	
	public PM_TConfiguration clone() throws CloneNotSupportedException  
	{
		// super.clone() copies fields shallowly, so the clone shares the same blades Vector and
		// blade objects, and a change through either one shows in both.
		PM_TConfiguration theClone = (PM_TConfiguration) super.clone();
	  	return theClone;
	}

	//--------------------------------------
    // overloaded methods inherited from BG_IPackable
    //--------------------------------------
    public final void BG_Pack(BG_IOutputStream os) throws IOException
    {
        // Fields must be written in exactly the order BG_UnPack reads them. Note that
        // physicalMemorySize follows maxMemLimit here, unlike the declaration order.
        os.WriteObject( iVersion );
        
        os.WriteObject( this.id );
        os.WriteObject( this.build );
        os.WriteObject( this.version );
        os.WriteObject( this.mode );
        os.WriteObject( this.model );
        os.WriteObject( this.architecture );
        os.WriteObject( this.numberOfAvailableLicenses );
        
        os.WriteObject( this.runningWorkers );
        os.WriteObject( this.maxActiveWorkers );
        os.WriteObject( this.activeWorkers );
        os.WriteObject( this.maxCores );
		os.WriteObject( this.maxMemLimit );
		
		os.WriteObject( this.physicalMemorySize );
		// The mask is sent as its decimal string and parsed back with new BigInteger, so masks
		// wider than 64 bits survive.
		os.WriteObject( this.affinityMask.toString());
        os.WriteObject( this.rasterCacheSize  );
        
		os.WriteObject( this.blades );
		
		os.WriteObject( this.guiversion );
		
		 os.WriteObject( this.hasversionlicense );
		
    } // end BG_Pack()

	public final void BG_UnPack(BG_IInputStream is) throws IOException
    {
        iVersion = (String) is.ReadObject();
        
        if (iVersion.compareTo(sCurrentVersion) == 0)
        {
        	this.id = (String) is.ReadObject();
        	this.build = (String) is.ReadObject();
        	this.version = (String) is.ReadObject();
        	this.mode = (String) is.ReadObject();
        	this.model = (String) is.ReadObject();
        	this.architecture = (String) is.ReadObject();
        	this.numberOfAvailableLicenses = ((Integer) is.ReadObject()).intValue();
            
        	this.runningWorkers = ((Integer) is.ReadObject()).intValue();
        	this.maxActiveWorkers = ((Integer) is.ReadObject()).intValue();
        	this.activeWorkers = ((Integer) is.ReadObject()).intValue();
            this.maxCores = ((Integer) is.ReadObject()).intValue();
			this.maxMemLimit = ((Integer) is.ReadObject()).intValue();
			
			this.physicalMemorySize = ((Integer) is.ReadObject()).intValue();        
			// A non-numeric string throws NumberFormatException here, not IOException.
			this.affinityMask = new BigInteger(( String)is.ReadObject());
			this.rasterCacheSize = ((Integer) is.ReadObject()).intValue();

			this.blades = ( Vector<PM_TBladeConfiguration> ) is.ReadObject();
	          
			this.guiversion = ( String) is.ReadObject();
			
			this.hasversionlicense = ((Integer) is.ReadObject()).intValue();
        }
        else
        {
            // Only an exact version match is read. Any other version fails the whole unpack, and
            // iVersion keeps the rejected value.
            String message = iVersion + " no conversion supplied";
            throw new IOException(message);
        }
    } // end BG_UnPack()
    
    //--------------------------------------
    // data members
    //--------------------------------------
    private String iVersion = sCurrentVersion;
    /**
     * Readers accept only an exact match, so a change to the packed field list and this value go
     * together.
     */
    private final static String sCurrentVersion = "5.0";
    
} // end class PM_TConfiguration
