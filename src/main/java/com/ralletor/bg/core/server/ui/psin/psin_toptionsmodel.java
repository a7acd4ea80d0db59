/*
 * Holds a task's named options on top of the inherited options table, and fires a
 * PropertyChangeEvent from setOption only for keys flagged in a per-key table. The constructor
 * flags a fixed set of keys, and addPropertyChangeListener flags any key it is given.
 * registerOption and setDefaultOption seed defaults without overwriting stored values, converting
 * a stored value to the default's class through convertOptionType. registerOptions derives
 * PantoneMethodName from PantoneMethod, and OKToLaunch asks the user before running when a pdf
 * input sits in the output directory.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.beans.PropertyChangeListener;
import java.util.Hashtable;

public class psin_toptionsmodel extends TGF_TAbstractOptionsModel
{
   /**
    * Maps each option key to a Boolean flag; a key with no entry counts as false, so setOption
    * changes it silently.
    */
   private Hashtable iFireEvent = new Hashtable( 10 );

   public psin_toptionsmodel()
   {
      super();
      // Runs in the constructor so that the listed keys fire from the very first setOption call.
      setFireEvents();
   }

   public void setFireEvents()
   {
      // These properties make setOption() fire a PropertyChangeEvent
      // See setOption(String, Object) for implementation

      setFireEvent( "LinkExternalImages", true );
      setFireEvent( "Compatible", true );
      setFireEvent( "UseJobParameters", true );
      setFireEvent( "ConvertToGray", true );
      setFireEvent( "ForceInternalCT", true );
      setFireEvent( "RGBMethod", true );
      setFireEvent( "RGBProfile", true );
      setFireEvent( "SetDocumentProfile", true );
      setFireEvent( "UseOutputIntent", true );
      setFireEvent( "DestinationProfile", true );
      setFireEvent( "DestinationColorspace", true );
      setFireEvent( "DesignerKeepWhich", true );
      setFireEvent( "PantoneKeepWhich", true );
      setFireEvent( "DesignerKeepWhichGUI", true );
      setFireEvent( "PantoneKeepWhichGUI", true );
      setFireEvent( "ColorConversion", true );
      setFireEvent( "ForceFlatten", true ); 
   }

   @Override
   public Object setOption( String aKey, Object aValue )
   {
      // A key with no flag yields no event.
      Boolean fire = ( Boolean ) iFireEvent.get( aKey );
      if ( fire == null )
         fire = Boolean.FALSE;
      // The old value is read before the put so that both the event and the return value carry it;
      // for a new key it is null.
      Object previousValue = getOption( aKey );
      getOptions().put( aKey, aValue );
      if ( fire.booleanValue() )
      {
         firePropertyChange( aKey, previousValue, aValue );
      }
      return previousValue;
   }

   public void update()
   {
      registerOptions();
   }

   /**
    * Returns false only when the user answers NO to the overwrite prompt; every other path,
    * including every caught exception, returns true.
    */
   public boolean OKToLaunch()
   {
      String lOutputName = null;
      String lOutputDir = null;
      try
      {
         lOutputName = getOutputName();
         lOutputDir = getOutputDir().toString();
      }
      catch ( Exception e )
      {
         // A failure reading either value nulls both, which later lets the launch go ahead without
         // the directory check.
         lOutputName = null;
         lOutputDir = null;
      }

      CFS_TProxy cfgSrv = Finder.getConfigServer();
      boolean lCheckOutputPath;
      try
      {
         lCheckOutputPath = ( ( Boolean ) cfgSrv.Get( "Tasks/Instances/batchbrix.normalizePDF/CheckOutputPath" ) ).booleanValue();
      }
      catch ( Exception e )
      {
         // A missing or non-Boolean config entry throws here, so path checking defaults to on.
         lCheckOutputPath = true;
      }

      String lTaskScopeMode = GetJobScopeMode();
      if ( lTaskScopeMode == null )
         lTaskScopeMode = "pdf";

      // The input scan runs only when path checking is on, the ticket has no TicketChain entry and
      // the scope mode is pdf, compared case-insensitively.
      if ( lCheckOutputPath & !getTicketInfo().containsKey( "TicketChain" ) && lTaskScopeMode.toLowerCase().equals( "pdf" ) )
      {
         if ( lOutputName == null || lOutputDir == null)
            return true;
         // A non-empty output name returns true at once, so only an empty name leads to the input
         // scan.
         if ( !lOutputName.equals( "" ) )
            return true;
         BG_TFileInfo[] lInputs = getChainInputs();

         // warn when a pdf input lives in the output directory and may be overwritten
         for ( int i = 0; i < lInputs.length; i++ )
         {
            if ( lInputs[i].GetFileType().toLowerCase().equals( "pdf" ) )
            {
               try
               {
                  // Compares the strings exactly, so two spellings of one directory, such as one
                  // with a trailing separator, count as different.
                  if ( !lInputs[i].GetURL().Parent().toString().equals( lOutputDir ) )
                     continue;
                  else
                  {
                     // Stops at the first pdf input found in the output directory; any answer
                     // other than Msg.NO allows the launch.
                     return ( Msg.yesno( null, "psin.caption.ExecutingTaskMayOverwriteInputFile" ) != Msg.NO );
                  }


               }
               catch ( Exception e )
               {
                  // A failure on one pdf input allows the launch without checking the inputs after
                  // it.
                  return true;
               }
            }
         }
         return true;
      }
      else
         return true;
   }

   public void registerOption( Hashtable aHashtable, String aKey, Object aValue )
   {
      // A null key is ignored, and neither table changes.
      if ( aKey == null ) return;

      aHashtable.put( aKey, aValue );
      // After the put into the given table, this seeds the default into the options table; when
      // that table is the one passed in, the key is already present and is only type-checked.
      setDefaultOption( aKey, aValue );
      return;
   }

   public Object setDefaultOption( String aKey, Object aValue )
   {
      // A null key or value leaves the options untouched and returns null.
      if ( aKey == null || aValue == null ) return null;
      if ( getOptions().containsKey( aKey ) )
      {
         Object tempValue = getOptions().get( aKey );
         Class currentType = aValue == null ? BG_TAnyNull.class : aValue.getClass();
         // A stored value of another class is converted to the default's class; for example, a
         // stored Boolean TRUE with a BG_TUInt32 default becomes Integer 1 and then BG_TUInt32 1.
         if ( !currentType.isInstance( tempValue ) )
         {
            Object convValue = convertOptionType( tempValue, currentType, aKey );
            return getOptions().put( aKey, convValue );
         }
         return getOptions().get( aKey );
      }
      // A new key takes the default, and the put returns null.
      return getOptions().put( aKey, aValue );
   }

   public Object convertOptionType( Object aValue, Class aTargetType, String aKey )
   {
      Object tempValue = aValue;

      // Booleans become 1 or 0 and BG_TAnyNull becomes 0, so both can feed the numeric conversions
      // below.
      if ( aValue instanceof Boolean )
      {
         boolean bool = ( ( Boolean ) aValue ).booleanValue();
         tempValue = new Integer( bool ? 1 : 0 );
      }
      else if ( aValue.equals( BG_TAnyNull.sInstance ) )
      {
         tempValue = new Integer( 0 );
      }

      // Uses the original value, so Boolean TRUE becomes "true", not "1".
      if ( aTargetType == String.class ) return new String( aValue.toString() );

      if ( tempValue instanceof Number )
      {
         Number number = ( Number ) tempValue;

         // Narrowing follows the Number methods, so Integer 300 converted to Byte gives 44.
         if ( aTargetType == Integer.class ) return new Integer( number.intValue() );
         else if ( aTargetType == Short.class ) return new Short( number.shortValue() );
         else if ( aTargetType == Byte.class ) return new Byte( number.byteValue() );
         else if ( aTargetType == Double.class ) return new Double( number.doubleValue() );
         else if ( aTargetType == Float.class ) return new Float( number.floatValue() );
         else if ( aTargetType == BG_TUInt32.class ) return new BG_TUInt32( number.longValue() );
         else if ( aTargetType == BG_TUInt16.class ) return new BG_TUInt16( number.intValue() );
         else if ( aTargetType == BG_TUInt8.class ) return new BG_TUInt8( number.intValue() );
         else if ( aTargetType == Boolean.class ) return new Boolean( number.intValue() != 0 );
      }
      // Any pair not handled above returns the input unchanged, even if its class differs from the
      // target.
      return aValue;
   }

   public Object removeOption( String aKey )
   {
      return getOptions().remove( aKey );
   }

   public void registerOptions()
   {
      // Runs only when PantoneMethodName is absent, so a name already set is never replaced.
      if ( getOption( "PantoneMethodName" ) == null )
      {
         String lTempString = new String( "" );
         BG_TUInt32 lInkLib = ( BG_TUInt32 ) getOption( "PantoneMethod" );
         // PantoneMethod values 2 to 7 each select an ink library name; any other value leaves the
         // empty string.
         if ( lInkLib.intValue() == 2 ) //euro pantone solid
            lTempString = new String( "pmseuro" );
         if ( lInkLib.intValue() == 3 ) //pantone solid
            lTempString = new String( "pms" );
         if ( lInkLib.intValue() == 4 ) //euro pantone solid & solid to cmyk
            lTempString = new String( "pmscbeuro" );
         if ( lInkLib.intValue() == 5 )
            lTempString = new String( "pmscbswop" );
         if ( lInkLib.intValue() == 6 ) // hp indigo
            lTempString = new String( "pms_hpindigo_cmyk" );
         if ( lInkLib.intValue() == 7 ) // xeikon
            lTempString = new String( "pmsxeikon" );
         // Passes the options table itself, so the name is stored there directly.
         registerOption( getOptions(), "PantoneMethodName", lTempString );
      }
   }

   /** Returns the ink parameters of the current job, or null.
    *
    * @return the job inks, or null if there is no job or the lookup fails
    */
   public J_TInkWrapper[] getInkParametersFromJob()
   {
      //get jobid and find the corresponding inks...
      BG_TJFRef jobFRef = GetJobFolder();
      String jid = null;
      // With no job folder or no job id, this returns null without contacting the job server.
      if ( jobFRef != null )
         jid = jobFRef.GetJID();

      if ( jid != null )
      {
         J_TProxy jobserver = Finder.getJobServer();
         try
         {
            return jobserver.GetJobInks( jid );
         }
         catch ( Throwable e )
         {
            // Any Throwable from the job server is printed, and the method then returns null.
            e.printStackTrace();
         }
      }
      return null;
   }

   @Override
   public Object getOption( String aKey )
   {
      if ( aKey == null ) return null;
      return getOptions().get( aKey );
   }

   /**
    *
    * Add a property change listener for a specific property.
    * Even if there are no options registered yet for the specified aKey
    * setOption() will fire a PropertyChangeEvent.
    *
    * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel#addPropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
    */
   @Override
   public void addPropertyChangeListener( String aKey, PropertyChangeListener aListener )
   {
      // Flags the key so that setOption fires for it even when the constructor did not list it.
      setFireEvent( aKey, true );
      super.addPropertyChangeListener( aKey, aListener );
   }

   /**
    * Set the fire event flag for only one specific property of the PsinOptions.
    * If a value is set through setOption() that has it's fireEvent flag set to true
    * a PropertyChangeEvent will be fired.
    *
    *
    * @param aKey - the property for which the fireEvent flag is being set.
    * @param aFireEvent - the fireEvent flag
    */
   public void setFireEvent( String aKey, boolean aFireEvent )
   {
      // Storing false turns events off for a key, including keys flagged by the constructor.
      iFireEvent.put( aKey, Boolean.valueOf( aFireEvent ) );
   }

   /**
    * Only the first input counts; ai, dcs, eps, ps and pdf, matched case-insensitively, give 1 to
    * 5, and no inputs, any other type or an exception give 0.
    */
   public int getInputFileType()
   {
      try
      {
         BG_TFileInfo[] lInputs = getInputs();
         if ( lInputs.length <= 0 ) return 0;

         String fileType = lInputs[0].GetFileType().toLowerCase();
         if ( fileType.equals( "ai" ) )
            return 1;
         else if ( fileType.equals( "dcs" ) )
            return 2;
         else if ( fileType.equals( "eps" ) )
            return 3;
         else if ( fileType.equals( "ps" ) )
            return 4;
         else if ( fileType.equals( "pdf" ) )
            return 5;
         else
            return 0;
      }
      catch ( Exception e )
      {
         return 0;
      }
   }

}
