/*
 * Builds lookup tables describing one output device from configuration-server trees: its
 * configurations with their media sizes and output directories, the resolution settings each
 * configuration uses, its compressions, and two feature flags. The constructor reads the Settings,
 * Config and Compression trees once and fills the tables in a fixed order, because later tables
 * are derived from earlier ones. Most getters then answer from those cached tables.
 * getConfigurations, getPerimeter and getPixelClock query the configuration server on each call,
 * and they all map a server failure onto the same TGC exceptions.
 */
package com.ralletor.bg.core.expose.fripcdi.panel;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDefaultFripInfo;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FRPCDI_TFripInfo extends TGC_TDefaultFripInfo
{
    private static final String sSep = "/";
    private static final String sCompression = "Compression";
    private static final String sRecorder = "Recorder";
    private static final String sConfig = "Config";
    private static final String sSetting = "Setting";
    private static final String sSettings = "Settings";
    private static final String sRes = "Res";
    private static final String sVSize = "VSize";
    private static final String sHSize = "HSize";    
    private static final String sCDI = "CDI";
    private static final String sOutdir = "Outdir";
    private static final String sPlatemakingdgc = "Platemakingdgc";
    private static final String sPixelClock = "PixelClock";
    private static final String sPerimeter = "Perimeter";
    private static final String sCDIClass = "Class";
    private static final String sMergeParameters = "MergeParameters";
    private static final String sMergeAlgorithm = "Algorithm";
    private static final String sCDI_Spark = "CDI Spark";
    /**
     * Merge-algorithm class name; when the device's MergeParameters/Algorithm equals exactly this
     * string, the Merge flag is set to false.
     */
    private static final String sFileToFileMergeAlgorithm = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";
    private static final String sMerge = "Merge";
    
    
    /**
     * Relative path under the device instance; getConfigurations appends it to read the
     * KernelVersion item.
     */
    private static final String sFastRip = "Rip/Config/FastRip";
    private static final String sKernelVersion = "KernelVersion";

    /**
     * Compression child name mapped to the string stored under that child; filled once in the
     * constructor.
     */
    private Hashtable iCompDict;
    /**
     * Configuration name mapped to a Hashtable holding "vsize" and "hsize" Vectors of [Integer
     * value, "mil"], the Outdir string and, when present, Platemakingdgc.
     */
    private Hashtable iConfDict;
    /**
     * Union of every Res value (Double) found in any setting, each mapped to "ppi".
     */
    private Hashtable iSuperResDict;
    /**
     * Setting name mapped to a Hashtable of resolution name to a Hashtable holding one "Res"
     * Double.
     */
    private Hashtable iSettingDict;
    /**
     * Configuration name mapped to the name of the setting it uses; a key into iSettingDict.
     */
    private Hashtable iCnfSetDict;
    /**
     * Configuration name mapped to its resolutions (Double to "ppi"); the extra key "" holds the
     * superset table.
     */
    private Hashtable iConfResDict;
    /**
     * Holds Boolean flags under "CDI Spark" and "Merge".
     */
    private Hashtable iChameleonDict;
    
    /**
     * The fill order matters: fillConfSet must populate iSettingDict before fillSuperResDict reads
     * it, and fillConfResDict reads both iCnfSetDict and the superset table. Any missing item
     * stops construction with a TGC_EFripInfoException.
     */
    public FRPCDI_TFripInfo( String in_device, CFS_TProxy in_configServer )
        throws TGC_EFripInfoException
    {
        super( in_device, in_configServer );
        System.out.println( "FripInfo:" + in_device );

        //
        // Tables containing configuration info and compression info
        // has to be filled only once, so fill them here, not in
        // getConfigurations() and getCompressions.
        //
        iConfDict = new Hashtable( 10 );
        iSettingDict = new Hashtable( 10 );
        iCnfSetDict = new Hashtable( 10 );
        // The three trees are fetched once here through the inherited getTree, and each is handed
        // to the fill method that needs it.
        BG_TTree settings = getTree( in_configServer, sSettings );
        BG_TTree config = getTree( in_configServer, sConfig );
        BG_TTree comp = getTree( in_configServer, sCompression );

        fillConfSet( config, settings );

        iSuperResDict = new Hashtable( 10 );
        fillSuperResDict();
        iCompDict = new Hashtable( 5 );
        fillCompDict( comp );
        iConfResDict = new Hashtable( 10 );
        fillConfResDict();
        iChameleonDict = new Hashtable( 10 );
        fillChameleonDict();
    }

    /**
     * Returns the live table rather than a copy, so a change made by a caller is seen by every
     * later caller.
     */
    public Hashtable getChameleonDict()
    {
    	return iChameleonDict;
    }
    
    /**
     * Every child of the Compression tree must carry data; the first one that does not aborts with
     * IllegalArgumentException, leaving the table partly filled.
     */
    private void fillCompDict( BG_TTree in_compTree )
    {
        String[] lChildren = in_compTree.GetChildrenList();
        String m = null;
        for( int i = 0; i < lChildren.length; i++ )
        {
            m = (String) in_compTree.GetDataOfChild( lChildren[i], 
                                                     47 );
            if( m == null )
            {
                throw new IllegalArgumentException( "Compression not found" );
            }
            iCompDict.put( lChildren[i], m );
        }
    }

    public Hashtable getCompressions()
        throws TGC_EFripInfoException
    {
        return iCompDict;
    }

    /**
     * Returns null for an unknown configuration. For "", it returns the superset of all
     * resolutions, which fillConfResDict stores under that key.
     */
    public Hashtable getResolutionsForConfiguration( String in_config )
        throws TGC_EFripInfoException
    {
        return (Hashtable) iConfResDict.get(in_config);
    }

    public Hashtable getSuperResDict()
    {
    	return iSuperResDict;
    }
    
    /**
     * The configuration server is checked before the cached names are returned. If the device's
     * FastRip KernelVersion item cannot be read, the call fails even though the names themselves
     * come from iConfDict.
     */
    public Vector getConfigurations()
        throws TGC_EFripInfoException
    {
        CFS_TProxy cs = Finder.getConfigServer();
        String keyString = (new StringBuffer( 80 ).append( "Devices/Instances/" )
                                                  .append( iDevice )
                                                  .append( sSep )
                                                  .append( sFastRip )).toString();
        try 
        {
            String kv = (String)((BG_TTree)cs.Get( keyString )).GetDataOfChild( sKernelVersion, 
                                                                                47 );
            if( kv == null )
            {
                throw new TGC_EFripInfoException( keyString + sSep + sKernelVersion, 
                                                  "Could not find item" );
            }
        }
        catch( BG_EException bge )
        {
            bge.printStackTrace();
            if( bge.GetSubClassName().equals( "CFS_EDispatcherNotRunning" ) )
            {
                // hashtable with RipNodeName and InfoPortNumber
                Hashtable m =(Hashtable)bge.GetData();
                throw new TGC_EDispatcherNotRunning( keyString, 
                                                     (String) m.get("RipNodeName"), 
                                                     (String) m.get("InfoPortNumber") );
            }
            else
            {
                throw new TGC_EFripInfoException( keyString , 
                                                  bge.toString() );
            }
        }
        catch( TGC_EFripInfoException efie )
        {
            efie.printStackTrace();
            throw efie;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new TGC_EFripInfoException( keyString, e.toString() );
        }
        // Hashtable enumeration order is unspecified, so callers must not rely on the order of the
        // returned names.
        Vector lConfigurations = new Vector( iConfDict.size() );
        Enumeration key = iConfDict.keys();
        while( key.hasMoreElements() )
        {
            lConfigurations.addElement( key.nextElement() );
        }
        return lConfigurations;
    }

    /**
     * Returns {vertical, horizontal}. Each stored size, in mil, is converted to the unit in
     * in_units[0] or in_units[1], then divided by the matching resolution. For example, a
     * converted value of 20.0 with in_vRes 2.0 gives 10.0. in_units needs at least two entries.
     */
    public double[] getMediaSizes( String in_config, 
                                   double in_vRes, 
                                   double in_hRes, 
                                   String[] in_units ) 
        throws TGC_EFripInfoException
    {
        if( in_config == null )
        {
            throw new IllegalArgumentException( "Configuration is null" );
        }
        double[] lMediaSizes = new double[2];
        // The empty configuration name stands for "not chosen yet" and yields {0.0, 0.0} rather
        // than an exception.
        if( in_config.equals( "" ) )
        {
            lMediaSizes[0] = 0.0;
            lMediaSizes[1] = 0.0;
            return lMediaSizes;
        }
        Hashtable conf = (Hashtable)iConfDict.get( in_config );
        if( conf == null )
        {
            throw new IllegalArgumentException( "Configuration " + in_config + 
                                                " not supported" );
        }

        // Each size Vector holds the Integer value at index 0 and its unit string at index 1, as
        // built in fillConfSet.
        Vector temp = (Vector) conf.get( "vsize" );
        Integer vsize = (Integer) temp.elementAt( 0 );
        String unit = (String) temp.elementAt( 1 );
        temp = (Vector) conf.get( "hsize" );
        Integer hsize = (Integer) temp.elementAt( 0 );
        String hUnit = (String) temp.elementAt( 1 );
        
        lMediaSizes[0] = ( UTL_TUnits.convertUnitValue( vsize.doubleValue(), unit, in_units[0] ) ) / in_vRes;
        lMediaSizes[1] = ( UTL_TUnits.convertUnitValue( hsize.doubleValue(), hUnit, in_units[1] ) ) / in_hRes;
        return lMediaSizes;
    }

    /**
     * Throws for a null or unknown configuration. The Outdir entry is mandatory in fillConfSet, so
     * a known configuration always has one.
     */
    public String getOutdir( String in_config )
        throws TGC_EFripInfoException
    {
        if( in_config == null )
        {
            throw new IllegalArgumentException( "Configuration is null" );
        }
        Hashtable conf = (Hashtable) iConfDict.get( in_config );
        if( conf == null )
        {
            throw new IllegalArgumentException( "Configuration " + in_config +
                                                " not supported" );
        }
        return (String)conf.get( sOutdir );
    }

    /**
     * Unlike getOutdir, an unknown configuration or a missing entry both give an empty string
     * rather than an exception, since Platemakingdgc is optional per configuration.
     */
    public String getPlatemakingdgc( String in_config )
        throws TGC_EFripInfoException
    {
        if( in_config == null )
        {
            throw new IllegalArgumentException( "Configuration is null" );
        }
        Hashtable conf = (Hashtable) iConfDict.get( in_config );
        if( conf == null )
        {
            return new String("");
        }
        Object platemakingdgc = conf.get( sPlatemakingdgc );
        if( platemakingdgc == null )
        {
           return new String("");
        }
        return (String)conf.get( sPlatemakingdgc );
    }

    /**
     * Reads the Perimeter item under the device's CDI branch from the configuration server on
     * every call; the value must be stored as a Double or the cast fails into the generic
     * Exception clause.
     */
    public Double getPerimeter( String in_config )
        throws TGC_EFripInfoException
    {
        if( in_config == null )
        {
            throw new IllegalArgumentException( "Configuration is null" );
        }
        String keyString = (new StringBuffer( 80 ).append( "Devices/Instances/" )
                                                  .append( iDevice )
                                                  .append( sSep )
                                                  .append( sCDI )).toString();
        CFS_TProxy cs = Finder.getConfigServer();
        try 
        {
            Double perimeter = (Double)((BG_TTree)cs.Get( keyString )).GetDataOfChild( sPerimeter, 
                                                                                       47 );
            if( perimeter == null )
            {
                throw new TGC_EFripInfoException( keyString + sSep + sPixelClock, 
                                                  "Could not find item" );
            }
            return perimeter;
        }
        catch( BG_EException bge )
        {
            bge.printStackTrace();
            if( bge.GetSubClassName().equals( "CFS_EDispatcherNotRunning" ) )
            {
                // hashtable with RipNodeName and InfoPortNumber
                Hashtable m =(Hashtable)bge.GetData();
                throw new TGC_EDispatcherNotRunning( keyString, 
                                                     (String) m.get("RipNodeName"), 
                                                     (String) m.get("InfoPortNumber") );
            }
            else
            {
                throw new TGC_EFripInfoException( keyString, 
                                                  bge.toString() );
            }
        }
        catch( TGC_EFripInfoException efie )
        {
            efie.printStackTrace();
            throw efie;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            
            throw new TGC_EFripInfoException( keyString, e.toString() );
        }
    }

    /**
     * Reads PixelClock under Rip/Config/Recorder and returns it in a new one-entry Hashtable keyed
     * "PixelClock".
     */
    public Hashtable getPixelClock()
        throws TGC_EFripInfoException
    {
        String keyString = (new StringBuffer( 80 ).append( "Devices/Instances/" )
                                                  .append( iDevice )
                                                  .append( sSep ).append( "Rip" )
                                                  .append( sSep ).append( sConfig )
                                                  .append( sSep ).append( sRecorder )).toString();
        CFS_TProxy cs = Finder.getConfigServer();
        Integer pixelClock;
        try 
        {
            // Converting through toString and Integer.valueOf accepts a stored number or numeric
            // string. A non-numeric value, or a missing child (null), throws inside the try and
            // reaches the generic Exception clause as a TGC_EFripInfoException.
            pixelClock = Integer.valueOf(((BG_TTree)cs.Get( keyString )).GetDataOfChild( sPixelClock, 
                                                                                         47 ).toString());
            if( pixelClock == null )
            {
                throw new TGC_EFripInfoException( keyString + sSep + sPixelClock, 
                                                  "Could not find item" );
            }
        }
        catch( BG_EException bge )
        {
            bge.printStackTrace();
            if( bge.GetSubClassName().equals( "CFS_EDispatcherNotRunning" ) )
            {
                // hashtable with RipNodeName and InfoPortNumber
                Hashtable m =(Hashtable)bge.GetData();
                throw new TGC_EDispatcherNotRunning( keyString, 
                                                     (String) m.get("RipNodeName"), 
                                                     (String) m.get("InfoPortNumber") );
            }
            else
            {
                throw new TGC_EFripInfoException( keyString, 
                                                  bge.toString() );
            }
        }
        catch( TGC_EFripInfoException efie )
        {
            efie.printStackTrace();
            throw efie;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            
            throw new TGC_EFripInfoException( keyString, e.toString() );
        }
        Hashtable lPixelClockDict = new Hashtable();
        lPixelClockDict.put( sPixelClock, pixelClock );
        return lPixelClockDict;
    }
    
    /*
     * From iCnfSetDict un iSettingDict create a Hashtable, with for each conf its list of available resolutions.
     * This is a Hashtable with keys the config (String) and values Hashtables (list of reolutions).
     * When a configuration is not defined yet (in_config = ""), as listed in the CFS, no resotions can be obtained,
     * Hence fill the Hashtable with all resolutions which are in this Hashtable.
     * Since those are the superset of all resotions, it will be possible to select all Powerchameleons.
     */
    
    private void fillConfResDict()
    {
        // Relies on fillConfSet having stored every referenced setting in iSettingDict; otherwise
        // set would be null here.
        Enumeration confNames = iCnfSetDict.keys(); // config names
        while( confNames.hasMoreElements() )
        {
            String confName = (String)confNames.nextElement();
            String setName = (String) iCnfSetDict.get(confName);
            Hashtable set = (Hashtable) iSettingDict.get(setName); 
            Hashtable resDict = new Hashtable(10);
            Enumeration resolutions = set.elements();
            while( resolutions.hasMoreElements() )
            {
                // Keys are the Res values themselves, so two resolution entries with the same Res
                // collapse into a single key.
                resDict.put( (Double)((Hashtable)resolutions.nextElement())
						     .get(sRes), "ppi" );
            }
            iConfResDict.put( confName, resDict );
        }
        iConfResDict.put( "", getSuperResDict() ); // The superset is added to the set of configs related to resolution sets, wwith key ""
    }  

    private void fillSuperResDict()
    {
        // Walks every setting and every resolution inside it. A Res value shared across settings
        // appears only once in the superset.
        Enumeration settings = iSettingDict.elements();
        while( settings.hasMoreElements() )
        {
            Enumeration res = ( (Hashtable)settings.nextElement()).elements();
            while( res.hasMoreElements() )
            {
                Double resKey = (Double) ((Hashtable)res.nextElement()).get( sRes );
                iSuperResDict.put( resKey, "ppi" );  // The Resolution of the superset is priinted in ppi
            }
        }
    }

    /**
     * For each configuration, reads its Setting name, VSize and HSize, and Outdir (all required)
     * plus an optional Platemakingdgc. It then loads the referenced setting's resolutions the
     * first time that setting is seen. Any missing required item throws a TGC_EFripInfoException
     * naming the path.
     */
    private void fillConfSet( BG_TTree in_Config, BG_TTree in_Settings )
        throws TGC_EFripInfoException
    {
        // subKey and configKey are only used to build the paths reported in exception messages;
        // the data itself is read from the passed trees.
        StringBuffer subKey = new StringBuffer( 100 );
        subKey.append( BaseKey(null) );
        StringBuffer configKey = null;
        configKey = new StringBuffer( subKey.length() + 20 );
        configKey.append(subKey.toString()).append( sConfig ).append( sSep );
        
        String settingString = null;
        String[] lConfNames = in_Config.GetChildrenList();
        BG_TTree sett = null;      

        int[] lVHSize = new int[2];
        String[] lVHStrings = { sVSize, sHSize };
        Double[] lResValue = new Double[4]; 
        String[] lOtherStrings = { sRes };
        
        for( int i=0; i < lConfNames.length; i++ )
        {
            // A child named "field" is skipped unless it is the first child, which is processed
            // like any other configuration.
            if( (i>0) && ( lConfNames[i].equals( "field" ) ))
            {
                continue;
            }
            // Appending the separator lets the child names below address items inside this
            // configuration's subtree, e.g. "A/" + "Setting" gives "A/Setting".
            String lConfName = lConfNames[i] + sSep;
            settingString = (String) in_Config.GetDataOfChild( lConfName + sSetting, 
                                                               47 );
            if( settingString == null )
            {
                throw new TGC_EFripInfoException( configKey.toString() + lConfName + sSetting, 
                                                  "could not find item" );
            }
            // Index 0 reads VSize and index 1 reads HSize, matching lVHStrings. The array is
            // reused across configurations, but its values are boxed into new Vectors below.
            for( int k = 0; k < lVHSize.length; k++ )
            {
                Integer tempInteger = (Integer) in_Config.GetDataOfChild( lConfName + lVHStrings[k], 
                                                                          47 );

                if( tempInteger == null )
                {
                    throw new TGC_EFripInfoException( configKey.toString() + lConfName + lVHStrings[k], 
                                                      "could not find item" );
                }
                // vSize and hSize are in 1/1000 inch
                lVHSize[k] = tempInteger.intValue();
            }

            String Outdir = (String) in_Config.GetDataOfChild( lConfName + sOutdir, 
                                                               47 );
            if( Outdir == null )
            {
                throw new TGC_EFripInfoException( configKey.toString() + lConfName + sOutdir, 
                                                  "could not find item" );
            }
            // The unit "mil" is stored next to each size so getMediaSizes can convert it to the
            // caller's unit.
            Hashtable confDict = new Hashtable( 3 );
            Vector vsize = new Vector( 2 );
            vsize.addElement( lVHSize[0] );
            vsize.addElement( "mil" );    
            confDict.put( "vsize", vsize );
            Vector hsize = new Vector( 2 );
            hsize.addElement( lVHSize[1] );
            hsize.addElement( "mil" );
            confDict.put( "hsize", hsize );
            confDict.put( sOutdir, Outdir );

            String Platemakingdgc = (String) in_Config.GetDataOfChild( lConfName + sPlatemakingdgc, 
                                                                       47 );
            if( Platemakingdgc != null )
            {   // Add this to the dictionary only when there is a Platemakingdgc
                confDict.put( sPlatemakingdgc, Platemakingdgc );
            }
            // The configuration is recorded in iConfDict and iCnfSetDict only after all of its
            // required items have been found.
            iConfDict.put( lConfNames[i], confDict );
            iCnfSetDict.put( lConfNames[i], settingString );
            // Several configurations may share one setting; the setting's resolutions are read
            // only for the first of them.
            if( ! iSettingDict.containsKey( settingString ) )
            {
                String settingKey = subKey.append( sSettings ).append( sSep ).append( settingString ).toString();
                
                sett = in_Settings.GetChild( settingString, 47);
                if( sett == null )
                {
                    throw new TGC_EFripInfoException( settingKey, 
                                                      "Could not find item" );
                }
                String[] lResNames = sett.GetChildrenList();
                Hashtable table = new Hashtable( lResNames.length );
                // Each resolution child must have a Double under "Res"; the result is resolution
                // name mapped to {"Res": value}.
                for( int k=0; k < lResNames.length; k++ )
                {   
                    Hashtable monitorResolution = new Hashtable();
                    for( int l = 0; l < lOtherStrings.length; l++ )
                    {
                        lResValue[l] = (Double) sett.GetDataOfChild( lResNames[k] + sSep + lOtherStrings[l], 
                                                                            47 );
                    
                        if( lResValue[l] == null )
                        {
                            throw new TGC_EFripInfoException( settingKey + 
                                                              lResNames[k] + sSep + lOtherStrings[l], 
                                                              "Could not find item" );
                        }
                        monitorResolution.put( lOtherStrings[l], 
                                               lResValue[l] );
                    }
                    table.put( lResNames[k], 
                               monitorResolution );
                }
                iSettingDict.put( settingString, 
                                  table );
            }
        }
    }//end fillConfSet  
    
    
    
    // Filling the table with the CDI Spark and Merge flags of this device.
    private void fillChameleonDict() throws TGC_EFripInfoException 
    //This is a set of 2 parameters: CDI Spark(setting) and Merge(Selection, not a setting) 	
    {
        StringBuffer subKey = new StringBuffer(80);
        subKey.append("Devices/Instances/").append(iDevice);
    	String keyString = subKey.toString();
    	CFS_TProxy cs = Finder.getConfigServer();	
        String CDIClass = null;
        String MergeAlgorithm = null;
    	
        try 
        {
            CDIClass = (String)((BG_TTree)cs.Get( keyString )).GetDataOfChild( sCDIClass, 
                                                                               47 );
            if ( CDIClass == null )
            {
                throw new TGC_EFripInfoException( keyString + sSep + sCDIClass, 
                                                  "Could not find item" );
            }
            // The second read reuses subKey, so keyString now names the MergeParameters branch. A
            // later exception therefore reports this path.
            keyString = subKey.append(sSep).append(sMergeParameters).toString();

            MergeAlgorithm = (String)((BG_TTree)cs.Get( keyString )).GetDataOfChild( sMergeAlgorithm, 
                                                                                     47 );  
            if( MergeAlgorithm == null )
            {
                throw new TGC_EFripInfoException( keyString + sSep + sMergeAlgorithm, 
                                                  "Could not find item" );
            }
        }
        catch( BG_EException bge )
        {
            bge.printStackTrace();
            if( bge.GetSubClassName().equals( "CFS_EDispatcherNotRunning" ) )
            {
                // hashtable with RipNodeName and InfoPortNumber
                Hashtable m =(Hashtable)bge.GetData();
                throw new TGC_EDispatcherNotRunning( keyString, 
                                                     (String) m.get("RipNodeName"), 
                                                     (String) m.get("InfoPortNumber") );
            }
            else
            {
                throw new TGC_EFripInfoException( keyString, 
                                                  bge.toString() );
            }
        }
        catch( TGC_EFripInfoException efie )
        {
            efie.printStackTrace();
            throw efie;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            
            throw new TGC_EFripInfoException( keyString, e.toString() );
        }    
        System.out.println("Inhoud van de cdiClass String :"+CDIClass+".");
        // The "CDI Spark" flag is true only when Class matches "CDI Spark" exactly, case included.
        if( (CDIClass.compareTo(sCDI_Spark)) == 0 )
            iChameleonDict.put("CDI Spark", true);
        else 
        	iChameleonDict.put("CDI Spark", false);
         
        // The Merge flag is inverted: it is false for the file-to-file algorithm and true for any
        // other algorithm name.
        if ( (MergeAlgorithm.compareTo(sFileToFileMergeAlgorithm)) == 0 )
            iChameleonDict.put(sMerge,false);
        else
        	iChameleonDict.put(sMerge,true);
        System.out.println("ChameleonDict: " + iChameleonDict);
    } 
    
}
