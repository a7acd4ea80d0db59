package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.HashtableChecker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class that can check (generic) the format of MergeService ticket.
 * This class works with rule tables.
 */
public class MRG_TGenInputTicketValidator implements MRG_IInputTicketValidator
{
	/**
	 * Maps a ticket version string to its HashtableChecker. Only "1.0" is registered, so Validate
	 * rejects every other version as unsupported.
	 */
	private static Hashtable sParameterChecker;
	/**
	 * Keys handled by the generic merge code. GetFlavorSpecificEntries drops them and keeps the
	 * rest; only the key matters, every value is sDummyObj.
	 */
	private static Hashtable sGenericKeys;
	private static MRG_TGenInputTicketValidator sInstance;

	/**
	 * Held in fields because Validate looks these keys up directly after the table check.
	 */
	private static final String sPageSelection;
	private static final String sInkSelection;
	private static final String sSelectArea;
	private static final String sDeviceName;
	private static final String sRegistration;
	
	private static final Byte sDummyObj = new Byte( (byte)1 );

    static
	{
		sParameterChecker = new Hashtable( 5 );
		sGenericKeys = new Hashtable( 15 );
		
		sInkSelection = new String( "InkSelection" ).intern (); 
		sPageSelection = new String( "PageSelection" ).intern (); 
		sSelectArea = new String( "SelectArea" ).intern (); 
		sDeviceName = new String( "DeviceName" ).intern (); 
		sRegistration = new String( "Registration" ).intern (); 

		// Empty, so no key is checked as Integer; the calls below still go through with it.
		String keysInt[] = new String[] 
		{
		};
		String keysBool[] = new String[] 
		{ 
			new String( "Merge" ).intern(), 
			new String( "InksOnSeparateFilms" ).intern(), 
			new String( "HoldInMergeDB" ).intern(), 
			new String( "ForceOutMergeDB" ).intern(), 
			new String( "HoldInFRipQueue" ).intern ()
		};
	
		String keysDouble[] = new String[] 
		{
			new String( "VScale" ).intern(), 
			new String( "HScale" ).intern() 
		};
	
		String keysString[] = new String[] 
		{
			new String( "MergePriority" ).intern(), 
			new String( "Rotate" ).intern(), 
			sDeviceName, 
			new String( "MainJobName" ).intern(), 
			new String( "MainTaskId" ).intern()
		};
	
		String keysBG_TUInt32[] = new String[] 
		{
			new String( "ForceOutTimePeriod" ).intern(), 
			new String( "DeviceHSize" ).intern(), 
			new String( "DeviceVSize" ).intern() 
		};
	
		String keysBG_TUInt16[] = new String[] 
		{
			new String( "Copies" ).intern()
		};
	
		// keys that are only registered as generic, without a type check
		String keysNewScheme[] = new String[] 
		{
			sInkSelection, 
			sPageSelection, 
			sSelectArea, 
			new String( "MergeTemplate" ).intern() 
		};
		
		HashtableChecker checker;
		checker = new HashtableChecker();

		try
		{
			checker.SetExpected( "Integer", keysInt );
			AddGenericKeys( keysInt );

			checker.SetExpected( "Boolean", keysBool );
			AddGenericKeys( keysBool );

			// scale keys are checked, but not treated as generic keys
			checker.SetExpected( "Double", keysDouble );

			// DeviceName is in this list, so a non-String device name is rejected before Validate
			// casts it.
			checker.SetExpected( "String", keysString );
			AddGenericKeys( keysString );

			checker.SetExpected( "BG_TUInt32", keysBG_TUInt32 );
			AddGenericKeys( keysBG_TUInt32 );

			checker.SetExpected( "BG_TUInt16", keysBG_TUInt16 );
			AddGenericKeys( keysBG_TUInt16 );

			AddGenericKeys( keysNewScheme );
		}
		catch (Exception e)
		{
			//
			// Note that exceptions in static type initialisers get encapsulated in an 
			// ExceptionInInitializerError
			//
			e.printStackTrace (); // to get a slight phantom of info
		}
	
		// Registered even when a SetExpected call above threw, so "1.0" then carries only the
		// rules set before that point.
		sParameterChecker.put( "1.0", checker );
    }

	
	private static void AddGenericKeys( String[] keys )
	{
		for (int i = 0; i < keys.length; i++)
		{
			sGenericKeys.put( keys [ i ], sDummyObj );
		}
	}

    
    /**
     * Each construction overwrites sInstance. GetInstance returns the last validator created, or
     * null before any is created.
     */
    MRG_TGenInputTicketValidator()
	{
		sInstance = this;
    }

    
    public static MRG_TGenInputTicketValidator GetInstance()
	{
		return sInstance;
    }

    
    
    ///////////////////////////////////////////////////////////////////////////
    //                                                                       //
    //          M R G _ I I n p u t T i c k e t V a l i d a t o r           //
    //                                                                       //
    ///////////////////////////////////////////////////////////////////////////

    

    /**
     * Checks the validity of the given ticket.
     * This check include structure check and logic check.
     * The <i>logic</i> fields are (per version):
     * <ul>
     * <li>Version 1.0:
     * <ul>
     * <li>DeviceName
     * <li>Used restriction keys. The extract options of the device must
     * all be present in the ticket parameters.
     * <li>Registration, PageSelection, InkSelection and SelectArea types
     * </ul>
     * <li>A merge ticket must have only 1 input document
     * </ul>
     * @param aTicket AT job ticket
     * @param aMergeDB merge database used to look up or create the device
     * @return true if the ticket is valid
     * @exception MRG_EBadTicketException If the ticket is not valid
     */
    public boolean Validate (AT_TTicket aTicket, MRG_IMergeDBExt aMergeDB) throws MRG_EBadTicketException
    {
		if (null == aTicket)
		{
			throw new MRG_EBadTicketException( "null ticket" );
		}
    	if (null == aTicket.TaskID ())
    	{
    		throw new MRG_EBadTicketException( "TaskId" );
    	}
		Vector input = aTicket.Inputs();
		// Exactly one input document; zero or several are rejected.
		if (input.size() != 1)
		{
			throw new MRG_EBadTicketException( "Inputs size" );
		}
		// An element that is not a BG_TURL throws ClassCastException here, not
		// MRG_EBadTicketException.
		BG_TURL fileSpec =  (BG_TURL)input.elementAt(0);
		if (null == fileSpec )
		{
			throw new MRG_EBadTicketException( "FileSpec" );
		}
		Hashtable params = aTicket.Parameters();
		if (null == params)
		{
			throw new MRG_EBadTicketException( "Parameters" );
		}
		String version = MRG_TUtlMethods.TicketVersionAsString( aTicket );
		HashtableChecker checker = (HashtableChecker)sParameterChecker.get( version );
		if (null == checker)
		{
			throw new MRG_EBadTicketException( "Unsupported version" );
		}
		
		try
		{
			// Any checker failure is rethrown as MRG_EBadTicketException carrying only its
			// message.
			checker.Check( params );
		}
		catch (Exception any)
		{
			throw new MRG_EBadTicketException( any.getMessage() );
		}
		
		//
		// check device exists, create it if it doesn't
		//
		String deviceName = (String)params.get( sDeviceName );
		// Validation has a side effect: an unknown device is created in the merge DB, and it stays
		// there even if a later check rejects the ticket.
		MRG_TDevice device = aMergeDB.GetDevice( deviceName );
		if (null == device) // needs to be created in ticket
		{
			device = aMergeDB.CreateDevice( deviceName );
		}
		String [] extractOptions;
		try
		{
			// Extract options depend on both the device and the ticket version.
			extractOptions = device.GetExtractOptions( version );
		}
		catch (Exception ouch)
		{
			throw new MRG_EBadTicketException( "Could not retrieve info from Config Server for " + device.GetId() );
		}
		for (int i = 0; i < extractOptions.length; i++)
		{
			// Only presence is checked; the values of these options are not type-checked here.
			if (null == params.get( extractOptions[ i ] ))
			{
				throw new MRG_EBadTicketException( "Missing extract restriction " + extractOptions[ i ] );
			}
		}
		Object oReg = params.get( sRegistration );
		if ( (null == oReg) || 
			 !(   (oReg instanceof BG_TAnyNull)
			    ||(oReg instanceof String)
			  ) 
		   )
		{
			throw new MRG_EBadTicketException( "Bad Registration" + ((null==oReg)?"null":oReg.getClass().getName()) );				
		}
		Object oPages = params.get( sPageSelection );
		if ( (null == oPages) || 
			 !(   (oPages instanceof Vector)
			    ||(oPages instanceof String)
			  ) 
		   )
		{
			throw new MRG_EBadTicketException( "Bad PageSelection" + ((null==oPages)?"null":oPages.getClass().getName()) );				
		}
		Object oInks = params.get( sInkSelection );
		if ( (null == oInks) || 
			 !(   (oInks instanceof Vector)
			    ||(oInks instanceof String)
			  ) 
		   )
		{
			throw new MRG_EBadTicketException( "Bad InkSelection:" + ((null==oInks)?"null":oInks.getClass().getName()) );				
		}
		Object oArea = params.get( sSelectArea );
		// SelectArea is the only one of these four that may be absent; when present it must be a
		// Vector or BG_TAnyNull.
		if ( (null != oArea) && 
			 !(   (oArea instanceof Vector)
				  ||(oArea instanceof BG_TAnyNull)
			  ) 
		   )
		{
			throw new MRG_EBadTicketException( "Bad SelectArea:" + oArea.getClass().getName() );	
		}
		return true;
    } 
    
    
    
    /**
     * Get that part of info peculiar for a specific Pdf flavour
     * in order to be able to add this info to an MDBE entry
     * @return a Hashtable with name/object pairs. Objects may be any possible type
     */  
    public Hashtable<Object, Object> GetFlavorSpecificEntries (AT_TTicket aTicket)
    {
		if (null == aTicket)
		{
			return new Hashtable<Object, Object>();
		}
		Hashtable unparsed = aTicket.Parameters();
		// Sized for about half the parameters; the Hashtable grows if more keys are kept.
		Hashtable<Object, Object> check = new Hashtable<Object, Object>( 1+unparsed.size()/2 );
		Enumeration keys = unparsed.keys();
		
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			// VScale, HScale and Registration are not generic keys, so they are passed through as
			// flavour-specific entries.
			if (sGenericKeys.containsKey( key ))
			{
				continue;
			}
			check.put( key, unparsed.get( key ) );
		}
		return check;
    }
}
