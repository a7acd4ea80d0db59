/*
 * Keeps a table of named template entries and expands strings that mention them as <name/> or
 * <<name/>> tokens. Each key in iEnv maps to its own Hashtable of attributes: type, value, printf
 * Format or JFormat, lookup and type handler, server query settings, formatting options and
 * descriptive metadata. The Define overloads build these entries from definition trees or smart
 * names. Resolve finds each token, and ResolveToken then separates inline options, gets a raw
 * value from a lookup handler, turns it into text with a type handler, resolves that text again
 * and post-processes it. Server-query lookups send an RPC through a client taken from the proxy
 * provider or opened for the call. Entries tagged with a variable set can be dropped and reloaded
 * together through RecallVariableSets.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_IClient;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.xml.XML_TDateParser;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 *
 * A list of template names.
 * 
 */
public class T_TName 
{
   /**
    * Entry types, stored under sType and compared in SetValue, Define and T_TGenericTypeHandler.
    * Their byte values overlap those of the lookup kinds below, so a Byte of 1 means sName or
    * sTable depending on which attribute holds it.
    */
   public static final Byte   sName             = new Byte( (byte) 1);
   public static final Byte   sURL              = new Byte( (byte) 2); 
   public static final Byte   sNumber           = new Byte( (byte) 3);
   public static final Byte   sTime             = new Byte( (byte) 4);
   public static final Byte   sAutoNumber       = new Byte( (byte) 5);
   public static final Byte   sIntern           = new Byte( (byte) 6);

   /**
    * Lookup kinds, given to Define(name, type, lookup) and kept by TGenericLookupHandler to choose
    * where a raw value comes from. sServerQuery caches the server result in the entry's value;
    * sServerQueryNoCache asks the server on every resolve.
    */
   public static final Byte   sTable            = new Byte( (byte) 1);   
   public static final Byte   sServerQuery      = new Byte( (byte) 2);   
   public static final Byte   sServerQueryNoCache= new Byte( (byte) 3);
   public static final Byte   sDBQuery          = new Byte( (byte) 4);   
   public static final Byte   sTimeLookup       = new Byte( (byte) 5);   
   
   /**
    * A string that starts with this marker is taken literally: Resolve only strips the marker,
    * IsFullyResolved reports it as unresolved, and GetDependencies, FindNextTokenToResolve and
    * OmitUnResolved skip it.
    */
   public static final String sMarker = "<<CDATA/>>";
   /**
    * Plain tokens look like <name/> and alternate ones like <<name/>>. Resolve handles alternate
    * tokens directly and first rewrites plain ones into alternate form, so "a<x/>b" is resolved as
    * "a<<x/>>b".
    */
   public static final String sBToken = "<"; 
   public static final String sEToken = "/>";
   public static final String sAlternateBToken = "<<"; 
   public static final String sAlternateEToken = "/>>";
   
   /**
    * Value given to Name entries whose definition tree has no Value child.
    */
   public static final String sNameDefaultValue = "?";   

   /**
    * When the category filter passed to Define starts with this prefix, the rest of it lists
    * categories to exclude. Without the prefix it lists the only categories to admit.
    */
   static final String sExclCatFilter = "@exclcat@,";
   
   /**
    * Method names that LookupServerQueryNoCache treats specially. Conditional takes its Definition
    * and Dependencies children from the definition tree into Params.
    */
   public static final String sScriptMethod = "ScopeSNScript";
   public static final String sConditionalMethod = "Conditional";
   public static final String sConditionalParams[] = { "Definition", "Dependencies" };

   /**
    * Filters for the tree-based Define. sFilterSnort admits only definitions whose Method is
    * XMPXPath, XPath, ScopeSNScript or Conditional.
    */
   public static final Byte sFilterNone  = new Byte( (byte) 1 );
   public static final Byte sFilterSnort = new Byte( (byte) 2 );

   /**
    * Attribute keys inside each entry's Hashtable. Value and Format are public because callers and
    * handlers read them through GetV.
    */
   public     static final String sValue             = "Value";
   public     static final String sFormat            = "Format";
   private    static final String sType              = "Type";
   private    static final String sCategory          = "Category";
   private    static final String sTags              = "Tags";
   private    static final String sVisibility        = "Visibility";
   private    static final String sDescription       = "Description";
   private    static final String sUserDescription   = "UserDescription";
   private    static final String sLocalization      = "LocalizationFile";
              /**
               * JFormat and Format exclude each other: SetFormat removes JFormat, SetJFormat
               * removes Format, and GetFormat returns JFormat first.
               */
              static final String sJFormat           = "JFormat";
   private    static final String sFormattingOptions = "FormattingOptions";
   private    static final String sDataFormat        = "DataFormat";
   private    static final String sRemoveSpaces      = "RemoveSpaces";
   private    static final String sTransformation    = "Transformation";
   private    static final String sEncoding          = "Encoding";
   private    static final String sDecimals          = "Decimals";
   private    static final String sDecimalSeparator  = "DecimalSeparator";
   private    static final String sThousandsSeparator= "ThousandsSeparator";
   private    static final String sInputDecimalSeparator  = "InputDecimalSeparator";
   private    static final String sInputThousandsSeparator= "InputThousandsSeparator";
   private    static final String sPreferredIntegerLength = "PreferredIntegerLength";
   private    static final String sInfo              = "Info";
   private    static final String sUserInfo          = "UserInfo";
   private    static final String sTypeHandler       = "TypeHandler";
   private    static final String sLookupHandler     = "LookupHandler";
   private    static final String sElem              = "Elem";
   private    static final String sExtract           = "Extract";
   private    static final String sRegEx             = "RegEx";
   private    static final String sLocalised         = "Localised";
   private    static final String sCacheFilled       = "CacheFilled";
   private    static final String sVarSet            = "VarSet";
   private    static final String sTypeUI            = "TypeUI";

   /**
    * Values of the Type child of a definition tree. Define(key, tree, ...) maps each one to an
    * adder that creates the entry with the matching Byte type.
    */
   static final String sTypeName        = "Name";
   static final String sTypeTime        = "Time";
   static final String sTypeNumber      = "Number";
   static final String sTypeAutoNumber  = "AutoNumber";
   static final String sTypeURL         = "URL";

   /**
    * Instance debug level, seeded from the tname.debug system property. At 1 or more, swallowed
    * exceptions print stack traces; DBG prints messages whose level is at or below it.
    */
   private     int              iDebugLevel = sDebugLevel;
   /**
    * Maps each key to its attribute Hashtable. Single calls rely on Hashtable's own locking; scans
    * that must see a stable key set lock iEnv explicitly.
    */
   private     Hashtable        iEnv = new Hashtable(20);

   /**
    * Global user handlers. When set, ResolveToken asks them before the entry's own handlers, for
    * every key.
    */
   private     T_ILookupHandler iGlobalUserLH;
   private     T_ITypeHandler   iGlobalUserTH;
   /**
    * Category names that ResolveToken must leave unresolved, matched as substrings by
    * IsCategoryEnabledForResolving.
    */
   private     String           iDisabledCategories;
   /** Timeout (ms) of a lookup through a client of the proxy provider that is no BGM_TClient. */
   private static final int sDefaultRPCTimeout = 120000;
   /**
    * Supplies open clients per host and server to server-query lookups. SetProxyProvider may
    * replace it or set it to null, and both cases are handled where it is used.
    */
   private     T_IProxyProvider iProxies = new T_TDefaultProxyProvider();
   /**
    * When true, a client opened by a server-query lookup is registered with the provider and left
    * open instead of being cancelled after the call.
    */
   private     boolean          iKeepProxies = false;
   /**
    * Distinct variable set names, in the order first seen. AddVariableSet locks the list;
    * RecallVariableSets iterates it while holding the iEnv lock.
    */
   private     ArrayList        iVariableSets = new ArrayList(5);
   /**
    * Notified with the text "RecallVariableSets" before each recall starts.
    */
   private     Observer         iRecallObserver;
   private     T_TContext       iContext;

   /**
    * Static settings filled by the static initializer and shared by all instances and by the
    * static IsFullyResolved methods.
    */
   private  static int     sDebugLevel = 0;
   private  static boolean sConsiderXPathUnresolved = true;
   private  static String  sXPathUnresolved;
   private  static String  sXMPXPathUnresolved;
   
   /**
    * Reads the debug level and the unresolved-XPath handling from system properties once per class
    * load. Any Throwable is swallowed, so fields keep whatever they held when it occurred.
    */
   static 
   {
   	   try
   	   {
   	      sDebugLevel = Integer.getInteger( "tname.debug", 0 ).intValue();
          // The flag ends true only when the property equals "0". An unset property defaults to
          // "1", which gives false.
          sConsiderXPathUnresolved = "0".equals( System.getProperty( "xpath.unresolved.handling", "1" ) );
          sXPathUnresolved = System.getProperty( "xml.xpath.unresolved" );
          // The literal text "null" turns off comparison with this marker string, and an absent
          // property selects the built-in default text.
          if( "null".equals( sXPathUnresolved ) )
             sXPathUnresolved = null;
          else if( sXPathUnresolved == null )
             sXPathUnresolved = "xpath_unresolved";
          
          sXMPXPathUnresolved = System.getProperty( "xmp.xpath.unresolved" );
          if( "null".equals( sXMPXPathUnresolved ) )
             sXMPXPathUnresolved = null;
          else if( sXMPXPathUnresolved == null )
             sXMPXPathUnresolved = "xmp_unresolved";
   	   }
   	   catch( Throwable t )
   	   {}
   }

   //------------------------------------------------------------------------
   // Section: Variable sets
   //

   void AddVariableSet( String varSet )
   {
      // Locking the list makes the contains check and the add atomic, so each set name is stored
      // once even when threads race.
      synchronized( iVariableSets )
      {
        if( !iVariableSets.contains( varSet ) )
           iVariableSets.add( varSet );
      }
   }

   public T_ILookupHandler getUserLookupHandler()
   {
      return iGlobalUserLH;
   }

   public void SetUserLookupHandler( T_ILookupHandler h )
   {
      iGlobalUserLH = h;
   }

   public T_ITypeHandler getUserTypeHandler()
   {
      return iGlobalUserTH;
   }

   public void SetUserTypeHandler( T_ITypeHandler h )
   {
      iGlobalUserTH = h;
   }

   /**
    * Works on a key snapshot, so keys defined during the loop are not cleared. Only values marked
    * as cache-filled are removed; see ClearCache.
    */
   public void ClearCaches()
   {
      String[] keys = GetAllKeys();
      for( int i = 0; i < keys.length; i++ )
         ClearCache( keys[ i ] );
   }
  
   /**
    * Lowercases both parts and joins them with an underscore, for example ("Host", "Srv") gives
    * "host_srv".
    */
   private static String MakeHSKey( String key1, String key2 )
   {
      return key1.toLowerCase() + "_" + key2.toLowerCase();
   }
   
   public void SetProxyProvider( T_IProxyProvider p )
   {
      iProxies = p;
   }

   public T_IProxyProvider GetProxyProvider()
   {
      return iProxies;
   }

   public void SetKeepProxies( boolean flag )
   {
      iKeepProxies = flag;
   }

   boolean IsKeepProxies()
   {
      return iKeepProxies;
   }

   /**
    * Registers an open client of the server aServer (a service name, or "#port") on aHost with
    * the proxy provider, so that the lookups of this instance use it instead of connecting
    * themselves. The client stays owned by the caller as long as it is not replaced: injecting
    * the client that is already registered changes nothing.
    */
   public void InjectBGMClient( String aHost, String aServer, BGM_TClient aClient )
   {
      // SetProxyProvider may have set the provider to null, so a default one is created before the
      // client is registered.
      if( iProxies == null )
         iProxies = new T_TDefaultProxyProvider();
      // Returning early keeps the provider untouched when the same client is injected twice. A
      // null client is always passed on to RegisterBGMClient.
      if( aClient != null && iProxies.GetBGMClient( aHost, aServer ) == aClient )
         return;
      iProxies.RegisterBGMClient( aHost, aServer, aClient );
   }

   //------------------------------------------------------------------------
   // Section: Management of a template name list, Define, UnDefine
   //

   public void UnDefine( String key )
   {
      iEnv.remove( key );
   }

   /**
    * Removes every entry tagged with varSet and returns the count as a negative number. For
    * example, removing 3 entries returns -3, which RecallVariableSets adds to its total.
    */
   private int UnDefineVarSet( String varSet )
   {
      int count = 0;
      if( varSet != null )
      {
         // Holding the iEnv lock across the snapshot and the removals keeps other iEnv-locked
         // sections from interleaving. GetAllKeys locks iEnv again, which is allowed because Java
         // monitors are reentrant.
         synchronized( iEnv )
         {
            String[] keys = GetAllKeys();
            for( int i = 0; i < keys.length; i++ )
               if( BelongsToVarSet( keys[ i ], varSet ) )
               {
                  UnDefine( keys[ i ] );
                  count++;
               }
         }
      }
      return 0 - count;
   }

   public boolean IsDefined( String key )
   {
      return iEnv.containsKey( key );
   }

   /**
    * Returns the previous value, so a caller can restore it after resolving in a restricted
    * context.
    */
   public String SetDisabledCategories( String value )
   {
      String old = iDisabledCategories;
      iDisabledCategories = value;
      return old;
   }

   /**
    * Uses a substring test on the whole disabled list. With the list "jp,wfp", the category "wfp"
    * and also "wf" count as disabled. A null list or a null category is always enabled.
    */
   private boolean IsCategoryEnabledForResolving( String category )
   {
      boolean b = true;
      if( iDisabledCategories != null &&	category != null )
         b = iDisabledCategories.indexOf( category ) < 0;
      return b;
   }

   /**
    * Takes a snapshot of the key set under the iEnv lock. The loop also checks hasMoreElements, so
    * an enumeration shorter than the array leaves trailing nulls rather than throwing.
    */
   public String[] GetAllKeys()
   {
      String keys[] = null;
      synchronized( iEnv )
      {
         keys = new String[ iEnv.size() ];
         Enumeration e = iEnv.keys();
         for( int i = 0; i < keys.length && e.hasMoreElements(); i++ )
            keys[ i ] = (String) e.nextElement();
      }
      return keys;
   }

   public void ImportKeys( T_TName list )
   {
      // Copies the mappings only, so both instances then hold the same attribute Hashtable
      // objects, and a later SetValue on a shared key is seen by both.
      iEnv.putAll( list.iEnv );
   }

   public void ClearCache( String key )
   {
      // Removes the value only when the CacheFilled flag was present. Values set by Define,
      // SetValue or a definition tree are kept.
      Hashtable table = (Hashtable) iEnv.get( key );
      if( table == null ) return;
      if( table.remove( sCacheFilled ) != null )
        table.remove( sValue );
   }

   /**
    * Replaces any existing entry with a new table, then installs a generic type handler and a
    * lookup handler for the given kind. Per-type defaults follow: Number and AutoNumber get Format
    * "%d" and value 0, Name with table lookup gets "", and Time gets Format "%H%M%S". Returns
    * false, without rolling back, if any step throws.
    */
   public boolean Define( String name, Byte type, Byte lookup )
   {
      boolean b = true;
      Hashtable table = new Hashtable( 5 );
      try
      {
         table.put( sType, type );
         // The table must already be in iEnv before SetTypeHandler and SetLookupHandler run,
         // because both fetch it by key and throw T_ENoSuchKeyException otherwise.
         iEnv.remove( name );
         iEnv.put( name, table );
         SetTypeHandler( name, new T_TGenericTypeHandler( type ) );
         SetLookupHandler( name, lookup );
         
         if( sNumber.equals( type ) || sAutoNumber.equals( type ) )
         {
            table.put( sFormat, "%d" );
            SetValue( name, new Integer( 0 ) );
         }
         else if( sName.equals( type ) )
         {
            if( sTable.equals( lookup ) )
               SetValue( name, "" );
         }
         else if( sTime.equals( type ) )
         {
            table.put( sFormat, "%H%M%S" );
         }
         else if( sURL.equals( type ) )
         {
            // nothing to prepare for URLs
         }
         else if( sIntern.equals( type ) )
         {
            // intern doesent need to be looked up
         }
      }
      catch( Exception e )
      {
         if( iDebugLevel >= 1 )
           e.printStackTrace();
         b = false;
      }
      return b;
   }

   /**
    * Defines from a tree with no category filter, no method filter and no variable set.
    */
   public boolean Define( String key, BG_TTree tree )
   {
      return Define( key, tree, null, sFilterNone, null );
   }

   /**
    * Unlike Define(name, type, lookup), this refuses a key that already exists and returns false.
    * The steps are: category and method filters, the type-specific adder, server query settings,
    * optional metadata children, then the variable set tag. An exception after the adder leaves
    * the entry in iEnv with the attributes set up to that point, and the method returns false.
    */
   boolean Define( String key, BG_TTree tree, 
      String refDisabledCategories, Byte filter, String varSet )
   {

      if( IsDefined( key ) ) return false;

      boolean b = true;
      try
      {
         String type = (String) tree.GetDataOfChild( sType, 47 );
         if( type == null )
           throw new T_EException( "Type null for template name " + key );

         // check Category filter
         if( refDisabledCategories != null )
         {
            String cat = (String) tree.GetDataOfChild( sCategory, 47 );
            boolean invert = false;
            // Example: with the filter "@exclcat@,jp," the category "jp" is found at index 10, so
            // the definition is rejected. Without the prefix, a category that does not occur
            // anywhere in the filter is rejected.
            if( refDisabledCategories.startsWith( sExclCatFilter ) )
            {
              invert = true;
            }            
            
            int i = refDisabledCategories.indexOf( cat );
            if( invert )
            {
               if( i > 0 ) return false;
            }
            else
            {
               if( i < 0 ) return false;
            }
         }
         
         if( sFilterSnort.equals( filter ) )
         {
           // A definition without a Method child fails every comparison below, so this filter
           // rejects it.
           String method = (String) tree.GetDataOfChild( "Method", 47 );
           if(    (!"XMPXPath".equals( method ))
                  && (!"XPath".equals( method ))
                  && (!"ScopeSNScript".equals( method ))
                  && (!"Conditional".equals( method )) )
             return false;
         }

         if( sTypeName.equals( type ) )
         {
            AddNameTemplateName( key, tree, sNameDefaultValue );
         }
         else if( sTypeTime.equals( type ) )
         {
            AddTimeTemplateName( key, tree, null );
         }
         else if( sTypeNumber.equals( type ) )
         {
            AddNumberTemplateName( key, tree, false, null );
         }
         else if( sTypeAutoNumber.equals( type ) )
         {
            AddNumberTemplateName( key, tree, true, null );
         }
         else if( sTypeURL.equals( type ) )
         {
            AddUrlTemplateName( key, tree, null );
         }
         else
           throw new T_EException( "Type unknown for template name " + key );

         // This must run after the adder, because the adder's call to Define(name, type, lookup)
         // builds a new table and would drop the server settings. It also replaces the adder's
         // lookup handler when Server and Method are present.
         ParseForServerQuery( key, tree );
         
         // The Info child is stored as the entry's localization string, read back by
         // GetLocalization.
         String localization = (String) tree.GetDataOfChild( sInfo, 47 );
         if( localization != null )
            SetLocalization( key, localization );

         String localizationFile = (String) tree.GetDataOfChild( sLocalization, 47 );
         if( localizationFile != null )
            SetLocalizationFile( key, localizationFile );
         
         String userInfo = (String) tree.GetDataOfChild( sUserInfo, 47 );
         if( userInfo != null )
            SetUserInfo( key, userInfo );
         
         Hashtable formattingOptions = (Hashtable) tree.GetDataOfChild( sFormattingOptions, 47 );
         if( formattingOptions != null )
            SetFormattingOptions( key, formattingOptions );
         
         String category = (String) tree.GetDataOfChild( sCategory, 47 );
         if( category != null )
            SetCategory( key, category );
         
         // The Vector is copied into a String[], because GetTags casts the stored value to
         // String[].
         Vector tags = (Vector) tree.GetDataOfChild( sTags, 47 );
         if( tags != null ) {
            String[] atags = new String[ tags.size() ];
            tags.toArray( atags );
            SetTags( key, atags );
         }
         
         String description = (String) tree.GetDataOfChild( sDescription, 47 );
         if( description != null )
            SetDescription( key, description );

         String userDescription = (String) tree.GetDataOfChild( sUserDescription, 47 );
         if( userDescription != null )
            SetUserDescription( key, userDescription );

         String elem = (String) tree.GetDataOfChild( sElem, 47 );
         if( elem != null )
            SetElem( key, elem );
         
         String extract = (String) tree.GetDataOfChild( sExtract, 47 );
         if( extract != null )
            SetExtract( key, extract );

         String regex = (String) tree.GetDataOfChild( sRegEx, 47 );
         if( regex != null )
            SetRegEx( key, regex );
         
         String typeUI = (String) tree.GetDataOfChild( sTypeUI, 47 );
         if( typeUI != null )
            SetTypeUI( key, typeUI );
         
         String visibility = (String) tree.GetDataOfChild( sVisibility, 47 );
         if( visibility != null )
            SetVisibility( key, visibility );
         
         // Does nothing when varSet is null. Otherwise it tags the entry and records the set name
         // for RecallVariableSets.
         SetVarSet( key, varSet );
      }
      catch( Exception e )
      {
         if( iDebugLevel >= 1 )
           e.printStackTrace();
         b = false;
      }

      return b;
   }

   // must be a tree containing a sublevel wich is parsed as name tree
   public int Define( BG_TTree tree )
   {

      // The two nulls select the public three-argument overload, which applies no category filter,
      // no method filter and no variable set. Each child of the tree is defined under its own
      // child name.
      return Define( tree, null, null );
   }

   /**
    * Counts only the children that were defined. Children whose key already exists, that are
    * filtered out, or whose definition throws add nothing.
    */
   int Define( BG_TTree tree, String refDisabledCategories, Byte filter, String varSet )
   {
      int count = 0;
      if( tree != null )
      {
         String keys[] = tree.GetChildrenList();
         for( int i = 0; i < keys.length; i++ )
         {
            BG_TTree t = tree.GetChild( keys[ i ] );
            if( Define( keys[ i ], t, refDisabledCategories, filter, varSet ) )
            {
              count++;
            }
         }
      }
      return count;
   }

   public int Define( BG_TTree tree, String refDisabledCategories, String varSet )
   {

      return Define( tree, refDisabledCategories, sFilterNone, varSet );
   }

   public boolean Define( T_TSmartName sn )
   {
      return Define( sn, null );
   }

   public boolean Define( T_TSmartName sn, String refDisabledCategories )
   {
      return Define( sn, refDisabledCategories, sFilterNone );
   }

   /**
    * A scope containing "_user_" places the entry in the variable set "Resources/" plus the scope.
    * For example, scope "a_user_b" gives varSet "Resources/a_user_b", which RecallVariableSets
    * later reloads through proxy.Get.
    */
   public boolean Define( T_TSmartName sn, String refDisabledCategories, Byte filter )
   {
      String key = sn.getID();
      BG_TTree tree = sn.getDefinition();
      
      String varSet = null;
      String scope = sn.getScope();
   	   
      if( ( scope != null ) && ( scope.contains( "_user_" ) ) )
      {
         varSet = "Resources/" + scope;
      }

      return Define( key, tree, refDisabledCategories, filter, varSet );
   }

   public int Define( List<T_TSmartName> snList )
   {
      return Define( snList, null );
   }

   public int Define( List<T_TSmartName> snList, String refDisabledCategories )
   {
      return Define( snList, refDisabledCategories, sFilterNone );
   }

   public int Define( List<T_TSmartName> snList, String refDisabledCategories, Byte filter )
   {
      int count = 0;
      if( snList != null )
      {
        for( Iterator it = snList.iterator(); it.hasNext(); )
        {
           T_TSmartName sn = (T_TSmartName)it.next();
           if (Define( sn, refDisabledCategories, filter ) )
              count++;
        }
      }
      return count;
   }

   /**
    * The existing entry is removed first, because Define(name, type, lookup) does not check for
    * it. A Value child that is not a String makes the cast or SetValue throw, and the caller turns
    * that into false.
    */
   private void AddNameTemplateName( String key, BG_TTree tree, String defaultValue ) throws T_EException
   {
      if( IsDefined( key ) )
        UnDefine( key );
      Define( key, sName, sTable );
      String value = (String) tree.GetDataOfChild( sValue, 47 );
      if( value == null )
        value = defaultValue;
      SetValue( key, value );

      String format = (String) tree.GetDataOfChild( sFormat, 47 );
      if( format != null )
      	SetFormat( key, format );
   }

   /**
    * A Value child that is not an Integer throws ClassCastException to the caller. When neither a
    * child value nor a default exists, the entry keeps the 0 set by Define.
    */
   private void AddNumberTemplateName( String key, BG_TTree tree, boolean isAutoNumber, Integer defaultValue )
    throws T_EException
  {
    if( IsDefined( key ) )
      UnDefine( key );
    Define( key, isAutoNumber ? sAutoNumber : sNumber, sTable );
    Integer value = (Integer)tree.GetDataOfChild( sValue, 47 );
    if( value == null )
      value = defaultValue;
    if( value != null )
      SetValue( key, value );
    String format = (String)tree.GetDataOfChild( sFormat, 47 );
    if( format != null )
      SetFormat( key, format );
  }
  
  /**
   * The time lookup kind returns the current time whenever no Date value is stored. The default is
   * used as a JFormat only when the tree has no Format.
   */
  private void AddTimeTemplateName( String key, BG_TTree tree, String defaultValue )
  throws T_EException
  {
    if( IsDefined( key ) )
      UnDefine( key );
    Define( key, sTime, sTimeLookup );
    String format = (String)tree.GetDataOfChild( sFormat, 47 );
    if( format != null )
      SetFormat( key, format );
    else if( defaultValue != null )
      SetJFormat( key, defaultValue );
  }
  
  /**
   * The value must be a BG_TURL, otherwise SetValue throws T_EIncompatibleTypeException. With no
   * value and no default, the entry stays without a value and HandleURL returns null for it.
   */
  private void AddUrlTemplateName( String key, BG_TTree tree, BG_TURL defaultValue ) throws T_EException
  {
    if( IsDefined( key ) )
      UnDefine( key );
    Define( key, sURL, sTable );
  	Object value = tree.GetDataOfChild( sValue, 47 );
  	if( value == null )
      value = defaultValue;
    if( value != null )
      SetValue( key, value );
  }
  

  /*

Definition:
  [Type] Time | Name | Number | AutoNumber | URL

Attributes Time:
  [Format] %H:%M:%S
    OR
  [JFormat] "{0,date,long}"

Attributes Name:
  [Format] %s

Attributes Number:
  [Format] %d

Attributes AutoNumber:
  [Format] %d

Attributes URL:
  [Value] BG_TURL     // this is the value

   */

  private void ParseForServerQuery( String key, BG_TTree tree ) throws T_EException
  {
    // Server settings apply only when both Server and Method are present. Host defaults to
    // "localhost", and a missing Cached selects the uncached lookup. The children P1 to P9 and the
    // Conditional children overwrite entries of the same name in the Params table.
    String server = (String) tree.GetDataOfChild( "Server", 47 );
    String method = (String) tree.GetDataOfChild( "Method", 47 );
    Hashtable params = (Hashtable) tree.GetDataOfChild( "Params", 47 );
    if (params == null) params = new Hashtable(4);
    if( (server != null) && (method != null) )
    {
      String host = (String) tree.GetDataOfChild( "Host", 47 );
      Boolean cached = (Boolean) tree.GetDataOfChild( "Cached", 47 );
      if( cached == null ) cached = Boolean.FALSE;
      if( host == null ) host = "localhost";
 // add special Params
      for( int i = 1; i <= 9; i++ )
      {
        Object p = tree.GetDataOfChild( "P" + i, 47 );
        if( p != null )
          params.put( "P" + i, p );
      }
      for( int x = 0; x < sConditionalParams.length; x++ )
      {
        Object p = tree.GetDataOfChild( sConditionalParams[x], 47 );
        if( p != null )
          params.put( sConditionalParams[x], p );
      }
      SetServerQuery( key, cached.booleanValue(), host, server, method, params );
    }
  }

  /**
   * Removing JFormat first makes GetFormat and the type handlers use the new printf-style format.
   */
  public void SetFormat( String key, String format ) throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if( table != null )
    {
      table.remove( sJFormat );
      table.put( sFormat, format );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  public void SetJFormat( String key, String format ) throws T_ENoSuchKeyException
  {
  
    Hashtable table = (Hashtable) iEnv.get( key );
    if( table != null )
    {
      // jformat overrules format:
      table.remove( sFormat );
      table.put( sJFormat, format );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  /**
   * Returns JFormat when present, otherwise Format. Returns null when neither is set, and throws
   * only for an unknown key.
   */
  public String GetFormat( String key ) throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if( table != null )
    {
      // jformat overrules format:
      String format = (String) table.get( sJFormat );
      if( format != null )
        return format;
      return (String) table.get( sFormat );
    }
    throw new T_ENoSuchKeyException( key );
  }
  
  public void SetElem( String key, String elem ) throws T_ENoSuchKeyException
  {
  	 Hashtable table = (Hashtable) iEnv.get( key );
  	 if( table != null )
  	 {
        table.put( sElem, elem );
        return;
  	 }
  	 throw new T_ENoSuchKeyException( key );
  }

  public String GetElem( String key ) throws T_ENoSuchKeyException
  {
  	 return (String) GetV( key, sElem );
  }  
  
  public void SetExtract( String key, String extract ) throws T_ENoSuchKeyException
  {
  	 Hashtable table = (Hashtable) iEnv.get( key );
  	 if( table != null )
  	 {
        table.put( sExtract, extract );
        return;
  	 }
  	 throw new T_ENoSuchKeyException( key );
  }

  public String GetExtract( String key ) throws T_ENoSuchKeyException
  {
  	 return (String) GetV( key, sExtract );
  }  
  
  public void SetRegEx( String key, String regex ) throws T_ENoSuchKeyException
  {
  	 Hashtable table = (Hashtable) iEnv.get( key );
  	 if( table != null )
  	 {
        table.put( sRegEx, regex );
        return;
  	 }
  	 throw new T_ENoSuchKeyException( key );
  }

  public String GetRegEx( String key ) throws T_ENoSuchKeyException
  {
  	 return (String) GetV( key, sRegEx );
  }

  /**
   * Only the text "URL" is recognised. It is stored as the Byte sURL and returns true; any other
   * text, or an unknown key, stores nothing and returns false.
   */
  private boolean SetTypeUI( String key, String typeUI )
  {
  	boolean rc = false;
  	Hashtable table = (Hashtable) iEnv.get( key );
  	if( table != null )
  	 {
  		if( sTypeURL.equals( typeUI ) )
  		{
           table.put( sTypeUI, sURL ); rc = true;
  		}
  	 }
  	
  	return rc;
  }
  
  public Byte GetTypeUI( String key )
  {
  	 Byte rc = null;
  	 Hashtable table = (Hashtable) iEnv.get( key );
  	 if( table != null )
  	 {
  	 	rc = (Byte) table.get( sTypeUI );
  	 }
  	 return rc;
  }
  
  /**
   * A null value removes the stored value. A non-null value must fit the entry type: BG_TURL for
   * URL, Integer for Number and AutoNumber, String for Name, Date for Time. Intern entries, and
   * entries without a type, accept any object.
   */
  public void SetValue( String key, Object value )
    throws T_ENoSuchKeyException, T_EIncompatibleTypeException
  {
    Hashtable table = (Hashtable)iEnv.get( key );

    if( table != null )
    {
      if( value == null )
      {
        table.remove( sValue );
      }
      else
      {
        Byte type = (Byte)table.get( sType );
        if( sURL.equals( type ) && (!(value instanceof BG_TURL)) )
        {
          throw new T_EIncompatibleTypeException( key );
        }
        if( sNumber.equals( type ) && (!(value instanceof Integer)) )
        {
          throw new T_EIncompatibleTypeException( key );
        }
        if( sAutoNumber.equals( type ) && (!(value instanceof Integer)) )
        {
          throw new T_EIncompatibleTypeException( key );
        }
        if( sName.equals( type ) && (!(value instanceof String)) )
        {
          throw new T_EIncompatibleTypeException( key );
        }
        if( sTime.equals( type ) && (!(value instanceof Date)) )
        {
          throw new T_EIncompatibleTypeException( key );
        }
        table.put( sValue, value );
      }
    }
    else
    {
      throw new T_ENoSuchKeyException( key );
    }
  }


  public Object GetValue( String key )
    throws T_ENoSuchKeyException
  {
    return GetV( key, sValue );
  }

  /**
   * Marks the stored value as a cached server result, so ClearCache may remove it later.
   */
  protected void SetCacheFilled( String key )
  {
    Hashtable table = (Hashtable)iEnv.get( key );
    if( table != null )
      table.put( sCacheFilled, Boolean.TRUE );
  }

  /**
   * The whole key is passed to ResolveToken as token content. The delimiter search only chooses
   * how an unhandled key is wrapped: an unknown key "abc" comes back as "<abc/>".
   */
  public String ResolveKey( String key )
    throws T_ENoSuchKeyException
  {
    if (key == null)
      return null;
    int[] pos = FindDelimiterPair( key, sAlternateBToken, sAlternateEToken, false );
    return ResolveToken( key, pos != null );
  }

  public BG_TURL ResolveKeyAsURL( String key )
    throws T_ENoSuchKeyException
  {
    // Wrapping the key in alternate delimiters makes Resolve treat all of it as a single token.
    return ResolveAsURL( sAlternateBToken + key + sAlternateEToken );
  }

  public Byte GetType( String key )
    throws T_ENoSuchKeyException
  {
    return (Byte) GetV( key, sType );
  }

  public String GetCategory( String key ) throws T_ENoSuchKeyException
  {
    return (String) GetV( key, sCategory );
  }
  
  public void SetCategory( String key, String category ) throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if (table != null)
    { 
      table.put( sCategory, category );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  public String[] GetTags( String key ) throws T_ENoSuchKeyException
  {
    return (String[]) GetV( key, sTags );
  }
  
  public void SetTags( String key, String[] tags ) throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if (table != null)
    { 
      table.put( sTags, tags );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  public String GetVisibility( String key ) throws T_ENoSuchKeyException
  {
    return (String) GetV( key, sVisibility );
  }
  
  public void SetVisibility( String key, String user ) throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if (table != null)
    { 
      table.put( sVisibility, user );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  /**
   * Falls back to the localization key "template.<key>.description". No fallback, and null
   * instead, for entries in a variable set or in the categories jp, wfp and prodpparams.
   */
  public String GetDescription( String key ) throws T_ENoSuchKeyException
  {
	Hashtable table = (Hashtable)iEnv.get( key );
	if( table == null )
	  throw new T_ENoSuchKeyException( key );
		
	String description = (String)table.get( sDescription );
	if( description != null )
	  return description;
	if( table.get( sVarSet ) != null ) return null;
	Object category = table.get( sCategory );
	if( "jp".equals( category ) ) return null;
	if( "wfp".equals( category ) ) return null;
	if( "prodpparams".equals( category ) ) return null;
	return "template." + key + ".description";	
  }
  
  public void SetDescription( String key, String description ) throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if (table != null)
    { 
      table.put( sDescription, description );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  public String GetUserDescription( String key ) throws T_ENoSuchKeyException
  {
    return (String) GetV( key, sUserDescription );
  }
  
  public void SetUserDescription( String key, String userDescription ) throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if (table != null)
    { 
      table.put( sUserDescription, userDescription );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  public String GetLocalization( String key ) throws T_ENoSuchKeyException
  {
    return (String) GetV( key, sInfo );
  }
  
  public void SetLocalization( String key, String localizable ) throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if (table != null)
    { 
      table.put( sInfo, localizable );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  public String GetUserInfo( String key ) throws T_ENoSuchKeyException
  {
    return (String) GetV( key, sUserInfo );
  }
  
  public void SetUserInfo( String key, String info ) throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if (table != null)
    { 
      table.put( sUserInfo, info );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }
  
  private boolean IsRemoveSpaces( String key )
  {
    boolean result = false;
    Hashtable table = (Hashtable)iEnv.get( key );
    if( table != null )
    {
      Hashtable formattingOptions = (Hashtable)table.get( sFormattingOptions );
      if( formattingOptions != null )
      {
        result = Boolean.TRUE.equals( formattingOptions.get( sRemoveSpaces ) );
      }
    }
    return result;
  }

  /**
   * True only when the formatting options say DataFormat TEXT with Encoding XML, which means
   * ApplyFormattingOptions escapes the value for XML.
   */
  public boolean IsFmtXMLEncoding( String key )
  {
    boolean result = false;
    Hashtable table = (Hashtable)iEnv.get( key );
    if( table != null )
    {
      Hashtable formattingOptions = (Hashtable)table.get( sFormattingOptions );
      if( (formattingOptions != null) && ("TEXT".equals( formattingOptions.get( sDataFormat ) )) )
      {
        result = "XML".equals( formattingOptions.get( sEncoding ) );
      }
    }
    return result;
  }

  public boolean IsStreamedXML( String key )
  {
    boolean result = false;
    Hashtable table = (Hashtable)iEnv.get( key );
    if( table != null )
    {
      // Only methods ending in "XPath" are checked. P1 is read from the entry itself first, then
      // from its Params table, and the result is true when P1 contains the marker text
      // "&@&1extracttext=0&@&".
      String method = (String)table.get( "Method" );
      if( (method != null) && (method.endsWith( "XPath" )) )
      {
        String p1 = (String)table.get( "P1" );
        if( p1 == null )
        {
          Object s = table.get( "Params" );
          // parameter for XPath are expected in this case only! 
          if( s != null && s instanceof Hashtable)
          	p1 = (String) ((Hashtable) s).get( "P1" );
        }
        if( p1 != null )
          result = ( p1.indexOf( "&@&1extracttext=0&@&" ) >= 0 );
      }
    }
    return result;
  }

  /**
   * Stores the options table by reference. An unknown key is ignored silently, unlike most setters
   * here.
   */
  public void SetFormattingOptions( String key, Hashtable formattingOptions )
  {
    Hashtable table = (Hashtable)iEnv.get( key );
    if( table != null )
    {
      table.put( sFormattingOptions, formattingOptions );
    }	  
  }

  /**
   * Post-processes a resolved value according to the DataFormat option: TEXT, NUMBER or DATETIME.
   * Null or empty values, unknown keys and entries without options are returned unchanged. Each
   * branch catches any Throwable and returns the text as far as it got, which is the original
   * value in the NUMBER and DATETIME branches.
   */
  private String ApplyFormattingOptions( String key, String value )
  {
    String result = value;
    if (value != null && value.length() > 0) 
    {
        Hashtable table = (Hashtable)iEnv.get( key );
        if (table == null) return result;
        
        Hashtable formattingOptions = (Hashtable)table.get( sFormattingOptions );
        if (formattingOptions == null) return result;
        if( "TEXT".equals( formattingOptions.get( sDataFormat ) ) )
        {
          try
          {
            // Order matters: trimming happens first, then case conversion, then one of the
            // encodings, so encoded escapes are never trimmed or case-changed.
            if( Boolean.TRUE.equals( formattingOptions.get( sRemoveSpaces ) ) )
            {
            	result = result.trim();
            }
            Object transformation = formattingOptions.get( sTransformation );
            if( "UPPERCASE".equals( transformation ) )
            {
            	result = result.toUpperCase();
            }
            else if( "LOWERCASE".equals( transformation ) )
            {
            	result = result.toLowerCase();
            }
            Object encoding = formattingOptions.get( sEncoding );
            if( "XML".equals( encoding ) )
            {
            	result = StringEscapeUtils.escapeXml( result );
            }
            else if( "URL".equals( encoding ) )
            {            	
            	// keep the scheme (and host and port, if present) and hex-encode the rest
            	if( result.indexOf( ':' ) >= 0 )
                {
                   Matcher m = Pattern.compile( "(?i)([a-z]*):(.*)" ).matcher( result );
                   if( m.matches() )
                   {
                      String g1 = m.group( 1 );
                      String g2 = m.group( 2 );
                      if( g2.indexOf( ':' ) >= 0 )
                      {
                         m = Pattern.compile( "(?i)//([a-z]*):([0-9]*)/(.*)" ).matcher( g2 );
                         if( m.matches() ) {
                            result  = g1 + "://" +
                                      BG_TURL.ToHex( m.group( 1 ) ) + ':' + m.group( 2 ) + '/' +
                                      BG_TURL.ToHex( m.group( 3 ) );                            
                         }
                         else
                         {
                            result = g1 + ':' + BG_TURL.ToHex( g2 );
                         }
                      }
                      else
                      {
                         result = g1 + ':' + BG_TURL.ToHex( g2 );
                      }
                   }
                   else
                   	  result = BG_TURL.ToHex( result );
            	}
            	else
            		result = BG_TURL.ToHex( result );  
            }
            else if( "CUSTOM".equals( encoding ) )
            {
            	// Each Find/Replace pair applies to the output of the previous pair, in vector
            	// order, so later pairs can rewrite text produced by earlier ones.
            	Vector customEncoding = (Vector)formattingOptions.get( "CustomEncoding" );
            	if( customEncoding != null )
            	{
            		for( Enumeration e = customEncoding.elements(); e.hasMoreElements(); )
            		{
            			Hashtable ht = (Hashtable)e.nextElement();
            			result = result.replace( (CharSequence)ht.get( "Find" ), (CharSequence)ht.get( "Replace" ) );
            		}
            	}
            }
          }
          catch( Throwable t ) {
            System.out.println( "Problem applying TEXT Format on " + value );
            if( iDebugLevel > 0 )
              t.printStackTrace();
          }
        }
      	else if( "NUMBER".equals( formattingOptions.get( sDataFormat ) ) )
        {
          try
          {
        	 // When an input decimal separator is given, it and the input thousands separator (or
        	 // char 0 when none is given) configure the parser. inputDecimals keeps the last
        	 // position of the decimal separator, so the fraction length of the input can be
        	 // reused below.
        	 String inputDecimalSeparator = (String)formattingOptions.get( sInputDecimalSeparator );
        	 String inputThousandsSeparator = (String)formattingOptions.get( sInputThousandsSeparator );
        	 
        	 // number is parsed according to the input separators
        	 int inputDecimals = -1;
        	 DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        	 if( (inputDecimalSeparator != null) && (inputDecimalSeparator.length() > 0) )
        	 {            					  
        		dfs.setDecimalSeparator( inputDecimalSeparator.charAt( 0 ) );
        		inputDecimals = value.lastIndexOf( inputDecimalSeparator );
        		if( (inputThousandsSeparator != null) && (inputThousandsSeparator.length() > 0) )
        		{            					
        			dfs.setGroupingSeparator( inputThousandsSeparator.charAt( 0 ) );
        		}
        		else
        		{
        			dfs.setGroupingSeparator( (char)0 );
        		}
        	 }
        	 DecimalFormat df = new DecimalFormat();
             df.setDecimalFormatSymbols( dfs );
             // Parsing from position 0 reads the leading number and ignores trailing text. If
             // nothing parses, number is null and a later step throws, which the catch turns into
             // the unchanged value.
             Number number = df.parse( value, new ParsePosition( 0 ) );
        	 
        	 
             // number is now converted to a "unity" without unit
             if( Boolean.TRUE.equals( formattingOptions.get( "Convert" ) ) )
             {
                 // Unit conversion uses the Measure and Unit classes. The value is converted from
                 // ConvertFromUnit to ConvertToUnit, and a missing or unknown unit name throws
                 // into the catch.
                 Unit convertFromUnit = Unit.valueOf( (String)formattingOptions.get( "ConvertFromUnit" ) );
                 Unit convertToUnit = Unit.valueOf( (String)formattingOptions.get( "ConvertToUnit" ) );                	 
            	 Measure measure = new Measure( number.doubleValue(), convertFromUnit );
            	 measure = measure.convert( convertToUnit );
            	 number = new Double( measure.getValue() );
             }
             // number is formatted according to language settings
             String decimalSeparator = (String)formattingOptions.get( sDecimalSeparator );
             String thousandsSeparator = (String)formattingOptions.get( sThousandsSeparator );
             dfs = new DecimalFormatSymbols();
             
             dfs.setDecimalSeparator( decimalSeparator.charAt( 0 ) );
             boolean multiDigitsGrouping = false;
            							
             if( (thousandsSeparator != null) && (thousandsSeparator.length() > 0) )
   	         {
            	dfs.setGroupingSeparator( thousandsSeparator.charAt( 0 ) );
            	multiDigitsGrouping = true;
   	         }
            df = new DecimalFormat();
            df.setDecimalFormatSymbols( dfs );
            // Decimals must be present as a Number. A negative count copies the input's fraction
            // length: in "12,345" with input separator ",", the separator is at index 2, so 6 - 1
            // - 2 = 3 decimals. result still equals value here, because the TEXT branch did not
            // run.
            int decimals = ((Number)formattingOptions.get( sDecimals )).intValue();
            if( decimals < 0 )
            {
              decimals = (inputDecimals >= 0) ? (result.length() - 1 - inputDecimals) : 0;
            }
            df.setMaximumFractionDigits( decimals );
            df.setMinimumFractionDigits( decimals );
            
            if( !multiDigitsGrouping )
            	df.setGroupingUsed( false );
            
            // With AddLeadingZeros and PreferredIntegerLength 3, the value 7 is formatted as
            // "007".
            if( Boolean.TRUE.equals( formattingOptions.get( "AddLeadingZeros" ) ) )
            {
               Number preferredLength = (Number)formattingOptions.get( sPreferredIntegerLength );
               if( preferredLength != null )
               {
                  df.setMinimumIntegerDigits( preferredLength.intValue() );
               }
            }
            StringBuffer resultBuffer = new StringBuffer( 50 );
            df.format( number, resultBuffer, new FieldPosition( 0 ) );
     
            result = resultBuffer.toString();
          }
          catch( Throwable t ) {
            System.out.println( "Problem applying NUMBER Format on " + value );
            if( iDebugLevel > 0 )
            t.printStackTrace();
          }
       }
       else if( "DATETIME".equals( formattingOptions.get( sDataFormat ) ) )
       {
          try
          {
            long val = -1;
            Date date = null;
        	TimeZone timeZone = null;
        	Locale locale = null;
        	
        	// the string fetched has to be interpreted as date
        	String inputDateTimeFormat = (String)formattingOptions.get( "InputDateTimeFormat" );
        	// UNIX input is parsed as a long count of milliseconds, because it is later turned
        	// back into a date with new Date(val). A non-numeric text throws into the catch.
        	if( "UNIX".equals( inputDateTimeFormat ) )
        	{
        		val = Long.parseLong( result );
        	}
        	else if( "ISO8601".equals( inputDateTimeFormat ) )
        	{
               date = XML_TDateParser.parse( result ); 
        	}
        	else
        	{
        	   // Custom input uses a SimpleDateFormat built from CustomInputDateTimeFormat,
        	   // InputTimeZone and InputLanguage. Date fields missing from the pattern are taken
        	   // from the current date in the input time zone.
        	   String customInputDateTimeFormat = (String)formattingOptions.get( "CustomInputDateTimeFormat" );
               timeZone = TimeZone.getTimeZone( (String)formattingOptions.get( "InputTimeZone" ) );           					
               locale = new Locale( (String)formattingOptions.get( "InputLanguage" ) );
               SimpleDateFormat sdf = new SimpleDateFormat( customInputDateTimeFormat, locale );
               sdf.setTimeZone( timeZone );
               date = sdf.parse( result );
               if( date == null )
            	  throw new Exception( "Problem date-parsing as " + sdf.toPattern() );
               
               // Some of the fields can be editable, some of the fields are fixed
               // apostrophe delimits fixed fields
               String customInput = OmitFixedChars( customInputDateTimeFormat );              					
               Calendar fixedCal = null;
               Calendar calToFix = null;
               // Example: with the pattern "HH:mm", the parsed date falls on the epoch day. Year,
               // month and day are all missing from the pattern, so each is replaced with today's
               // value.
               if( customInput.indexOf( "y" ) < 0 )
               {                					
                  if( fixedCal == null ) 
                    fixedCal = Calendar.getInstance( timeZone, locale );                					
                  if( calToFix == null ) 
                  {
                   	  calToFix = Calendar.getInstance( timeZone, locale );
                   	  calToFix.setTime( date );
                  }
                  calToFix.set( Calendar.YEAR, fixedCal.get( Calendar.YEAR ) );
               }
               if( customInput.indexOf( "M" ) < 0 )
               {                					
            	  if( fixedCal == null ) 
                     fixedCal = Calendar.getInstance( timeZone, locale );                					
                  if( calToFix == null ) 
                  {
                      calToFix = Calendar.getInstance( timeZone, locale );
                      calToFix.setTime( date );
                  }
                  calToFix.set( Calendar.MONTH, fixedCal.get( Calendar.MONTH ) );
               }
               if( customInput.indexOf( "d" ) < 0 )
               {                					
            	  if( fixedCal == null ) 
            	  {
            		  fixedCal = Calendar.getInstance( timeZone, locale );
            	  } 
                  if( calToFix == null ) 
                  {
                      calToFix = Calendar.getInstance( timeZone, locale );
                      calToFix.setTime( date );
                  }
                  calToFix.set( Calendar.DAY_OF_MONTH, fixedCal.get( Calendar.DAY_OF_MONTH ) );
               }
               if( calToFix != null ) 
            	  date = calToFix.getTime();               					
        	}

        	// val keeps the parsed number for UNIX input, and otherwise takes the date's
        	// milliseconds. It stays -1 when nothing was parsed, and in that case no output format
        	// is applied.
        	if( date != null )
        		   val = date.getTime();
        	
            String dateTimeFormat = (String)formattingOptions.get( "DateTimeFormat" );
            if( ((date != null) || (val >= 0)) && (dateTimeFormat != null) )
            {
              // Output UNIX gives milliseconds as text. ISO8601 uses the TimeZone option, and any
              // other output uses CustomDateTimeFormat with the Language and TimeZone options.
              if( "UNIX".equals( dateTimeFormat ) )
  			  {
                 result = Long.toString( val );
  			  }
              else if( "ISO8601".equals( dateTimeFormat ) )
              {     					  
                SimpleDateFormat onlyTime = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SS" ); 
                SimpleDateFormat onlyZone = new SimpleDateFormat( "Z" ); 
                timeZone =TimeZone.getTimeZone( (String)formattingOptions.get( "TimeZone" ) );            					
                onlyTime.setTimeZone( timeZone );              					
                onlyZone.setTimeZone( timeZone );
                // SimpleDateFormat's "Z" gives an offset like "+0100". Splitting it after three
                // characters produces "+01:00".
                String sZone = onlyZone.format( (date != null) ? date : new Date( val ) );
                // the zone offset gets a colon between hours and minutes
                result = onlyTime.format( (date != null) ? date : new Date( val ) ) + sZone.substring( 0, 3 ) + ":" + sZone.substring( 3 );
              }
              else
              {
                locale = new Locale( (String)formattingOptions.get( "Language" ) );            					
                String customDateTimeFormat = (String)formattingOptions.get( "CustomDateTimeFormat" );
                SimpleDateFormat sdf = new SimpleDateFormat( customDateTimeFormat, locale );
                sdf.setTimeZone(TimeZone.getTimeZone( (String)formattingOptions.get( "TimeZone" ) ) );
                result = sdf.format( (date != null) ? date : new Date( val ) );
              }
            }
          }
		  catch( Throwable t )
		  {              			  
		    System.out.println( "Problem applying DATE Format on " + value );
            if( iDebugLevel > 0 )
              t.printStackTrace();
		  }
       }
    }
    return result;
  }
  
  /**
   * Begin and end are the same quote character, and FindDelimiterPair takes the nearest begin at
   * or before the end, so each pair found is one quote. Each pass deletes a single quote and keeps
   * the quoted text: "HH'h'mm" becomes "HHh'mm", then "HHhmm". A quote at index 0 is never found,
   * because only end positions above 0 count.
   */
  private static String OmitFixedChars(String val)
  {
	  int[] pair = null;
	  String result = val;
      while( (pair = FindDelimiterPair( result, "'", "'", true )) != null )
         result = result.substring( 0, pair[ 0 ] ) + result.substring( pair[ 1 ] + 1 );
      return result;
  }

  /**
   * Returns null both for an unknown key and for an unset value; it never throws.
   */
  public String GetLocalised( String key )
  {
	String localised = null;
	Hashtable table = (Hashtable)iEnv.get( key );
	if( table != null )
	  localised = (String)table.get( sLocalised );
	return localised;
  }

  public void SetLocalised( String key, String localised )
  {
	Hashtable table = (Hashtable)iEnv.get( key );
	if( table != null )
	  table.put( sLocalised, localised );
  }
  
  public void SetLocalizationFile( String key, String localizationFile ) throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if (table != null)
    { 
      table.put( sLocalization, localizationFile );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }
  
  public String GetLocalizationFile( String key ) throws T_ENoSuchKeyException
  {
	return (String) GetV( key, sLocalization );
  }

  /**
   * Collects each distinct localization file once, in key-snapshot order. Hashtable enumeration
   * order is unspecified, so the order of the result is too.
   */
  public String[] GetLocalizationFiles()
  {
    String file;
    Vector unique = new Vector(5);
    String keys[] = GetAllKeys();
    for( int i = 0; i < keys.length; i++ )
    {
      try
      {
        file = GetLocalizationFile( keys[i] );
      }
      catch( Throwable t )
      {
        file = null;
      }
      if( (file != null) && !unique.contains( file ) )
        unique.addElement( file );
    }
    String[] result = new String[ unique.size() ];
    unique.toArray( result );
    return result;
  }

  public void SetVarSet( String key, String varSet )
  {
     // The set name is recorded even when the key is unknown, so a later recall will still fetch
     // that set.
     if( varSet != null )
     {
        Hashtable table = (Hashtable) iEnv.get( key );
        if (table != null) 
           table.put( sVarSet, varSet );
        
        AddVariableSet( varSet );
     }
  }
  
  private boolean BelongsToVarSet( String key, String varSet )
  {
     boolean result = false;
     if( varSet != null )
     {
        Hashtable table = (Hashtable) iEnv.get( key );
        if (table != null) 
           result = varSet.equals( table.get( sVarSet ) );
     }
     return result;
  }

  /**
   * Notifies the observer, then, under the iEnv lock, removes every tagged entry and defines each
   * set again from the tree returned by proxy.Get. The count is definitions minus removals: 4
   * removed and 5 defined returns 1. Any Throwable is printed and the count so far is returned.
   */
  public int RecallVariableSets( CFS_TProxy proxy )
  {
     int count = 0;
     try
     {
        if( iRecallObserver != null )
           iRecallObserver.update( null, "RecallVariableSets" );
         
         synchronized ( iEnv )
         {
            // remove all items belonging to variable sets
            for( Iterator varSets = iVariableSets.iterator(); varSets.hasNext(); )
               count += UnDefineVarSet( (String)varSets.next() );
            
            // recall all variable sets
            for( Iterator varSets = iVariableSets.iterator(); varSets.hasNext(); )
            {
               String varSet = (String)varSets.next();
               // Define tags each reloaded entry with this same set name, which AddVariableSet
               // already finds in the list, so the list is not changed while it is being iterated.
               count += Define( (BG_TTree)proxy.Get( varSet ), null, varSet );
            }
         }
     }
     catch( Throwable t )
     {
        t.printStackTrace();
     }
            
     return count;
  }

  public Observer SetRecallObserver( Observer observer )
  {
     Observer old = iRecallObserver;
     iRecallObserver = observer;
     return old;
  }

  /**
   * Returns null when the attribute is absent, and throws only when the key itself is unknown.
   */
  Object GetV( String key, String var ) throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if( table != null )
    {
      return table.get( var );
    }
    throw new T_ENoSuchKeyException( key );
  }

  //------------------------------------------------------------------------
  // Section: Dependency handling
  //

  public boolean NeedJPs( String key )
  {
    return containsDependency( key, "jp." );
  }

  public boolean NeedPPs( String key )
  {
    return containsDependency( key, "pp." );
  }

  public boolean NeedPPPs( String key )
  {
    return containsDependency( key, "ppp." );
  }

  /**
   * For NeedJPs, looks for "<jp." in any String parameter value, then for Dependencies entries
   * starting with "jp.", then in a String Value (a local script). The plain begin token also
   * matches inside "<<jp.", so both token styles are found.
   */
  private boolean containsDependency( String key, String dep )
  {
    boolean result = false;
    String match = sBToken + dep;
    Hashtable table = (Hashtable)iEnv.get( key );
    if( table != null )
    {
      Hashtable params = (Hashtable)table.get( "Params" );
      if (params != null) {
         for( Iterator it = params.values().iterator(); !result && it.hasNext(); )
         {
            Object o = it.next();
            if(o instanceof String)
               result = ((String)o).indexOf( match ) >= 0;
         }  
         if( !result )
         {
            // search in Dependencies
            Vector deps = (Vector)params.get( "Dependencies" );
            if(deps != null)
            {
               for( Enumeration enu2 = deps.elements(); !result && enu2.hasMoreElements(); )
               {
                  Object o = enu2.nextElement();
                  if((o != null) && (o instanceof String))
                     result = ((String)o).startsWith( dep );
               }
            }
         }
      }
      
      if( !result )
      {
         // local scripts 
         Object oLScript = table.get( sValue );                  
         if( oLScript != null && oLScript instanceof String )
         {
            result = ((String)oLScript).indexOf( match ) >= 0;
         }
      }
    }    
    return result;
  }

  // context
  
  public void setContext( T_TContext context )
  {
  	iContext = context;
  }
  
  public T_TContext getContext()
  {
    return iContext;
  }
  
  //------------------------------------------------------------------------
  // Section: counting with numbers
  //
  
  public synchronized Integer Increment( String key )
    throws T_ENoSuchKeyException, T_EIncompatibleTypeException
  {
    // Increment, Decrement and Crement lock this instance. Writers that go straight through
    // SetValue do not take that lock.
    return Crement( key, 1 );
  }
    
  public synchronized Integer Decrement( String key )
    throws T_ENoSuchKeyException, T_EIncompatibleTypeException
  {
    return Crement( key, -1 );
  }
    
  private synchronized Integer Crement( String key, int delta )
    throws T_ENoSuchKeyException, T_EIncompatibleTypeException
  {
    
    // A missing value raises NullPointerException and a non-Integer value raises
    // ClassCastException. Example: value 4 with delta -1 stores and returns 3.
    Integer value = (Integer)GetV( key, sValue );
    value = new Integer( value.intValue() + delta );
    SetValue( key, value );
    return value;
  }

  //------------------------------------------------------------------------
  // Section: Lookup Handler
  //

  private void SetTypeHandler( String key, T_ITypeHandler handler )
    throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if( table != null )
    {
      table.put( sTypeHandler, handler );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  /**
   * For the cached server-query kind, the stored value is removed, so the first lookup asks the
   * server instead of returning a default.
   */
  private void SetLookupHandler( String key, Byte type )
    throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if( table != null )
    {    
        TGenericLookupHandler h = new TGenericLookupHandler( type );
        boolean remove = false;
        if( sServerQuery.equals( type ) ) remove = true;
        SetLookupHandler( key, h, remove );
        return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  private void SetLookupHandler( String key, T_ILookupHandler handler, boolean remove )
    throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if( table != null )
    {
      table.put( sLookupHandler, handler );
      if( remove )
        table.remove( sValue );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  /**
   * Null parameters are left out. If all three are null, the empty table is not stored, and any
   * earlier Params stay on the entry.
   */
  public void SetServerQuery( String key, boolean cached, String host, String server, String method, Object p1, Object p2, Object p3 )
    throws T_ENoSuchKeyException
  {
    Hashtable params = new Hashtable( 4 );
    if( p1 != null ) params.put( "P1", p1 );
    if( p2 != null ) params.put( "P2", p2 );
    if( p3 != null ) params.put( "P3", p3 );
    SetServerQuery( key, cached, host, server, method, params );
  }
  
  /**
   * Host is overwritten only when it is non-null, while Server and Method are always replaced.
   * LookupServerQueryNoCache reads these under the same plain names.
   */
  private void SetServerQuery( String key, boolean cached, String host,  String server, String method, Hashtable params )
    throws T_ENoSuchKeyException
  {
    Hashtable table = (Hashtable) iEnv.get( key );
    if( table != null )
    {
      if( host != null )
         table.put( "Host", host );
      table.put( "Server", server );
      table.put( "Method", method );
      if( params != null && params.size() > 0 )
        table.put( "Params", params );
      SetLookupHandler( key, cached?sServerQuery:sServerQueryNoCache );
      return;
    }
    throw new T_ENoSuchKeyException( key );
  }

  //------------------------------------------------------------------------
  // Section: Template Name Expanding
  //

  public String Resolve( String org )
  {
    String result = null;
    // Marked text is returned without its marker. Alternate tokens are resolved directly; plain
    // tokens are converted and the result resolved again. Text without tokens, and null, come back
    // unchanged.
    if( IsMarked( org ) )
    {
      result = OmitMarker( org );
    }
    else
    {
      int[] pos = FindDelimiterPair( org, sAlternateBToken, sAlternateEToken, false );
      if( pos == null )
      {
        pos = FindDelimiterPair( org, sBToken, sEToken, false );

        if( pos == null )
        {
          result = OmitMarker( org );
        }
        else
        {
          result = Resolve( DoConvert2AlternateDelimiters( org, pos ) );
        }
      }
      else
      {
        result = DoResolve( org, true, pos );
      }
    }
    return result;
  }

  /**
   * Returns the begin and end-token start positions of every token of the kind found first,
   * measured in org. Returns null for marked text or text with no token.
   */
  public static ArrayList<int[]> FindAllTokensToResolve( String org )
  {
    ArrayList<int[]> result = null;
    if( !IsMarked( org ) )
    {
      int[] pos = FindDelimiterPair( org, sAlternateBToken, sAlternateEToken, false );
      if( pos == null )
      {
        pos = FindDelimiterPair( org, sBToken, sEToken, false );
        if( pos != null )
        {
          result = DoFindAllTokensToResolve( org, false, pos );
        }
      }
      else
      {
        result = DoFindAllTokensToResolve( org, true, pos );
      }
    }
    return result;
  }

  /**
   * Appends the text before each token, then the token's resolution, then continues after the end
   * token. Unhandled tokens return with their delimiters but are not scanned again. Example:
   * "x<<a/>>y" with a resolving to "1" gives "x1y".
   */
  private String DoResolve( String org, boolean alternate, int[] pos )
  {
    StringBuffer sb = new StringBuffer( org.length() * 2 + 5 );
    String bt = alternate ? sAlternateBToken : sBToken;
    String et = alternate ? sAlternateEToken : sEToken;
    
    String toDo = null;

    while( true )
    {
      if( toDo == null )
      {
        toDo = org;
      }
      else
      {
        pos = FindDelimiterPair( toDo, bt, et, false );
      }
      if( pos == null )
      {
        sb.append( toDo );
        break;
      }

      sb.append( toDo.substring( 0, pos[ 0 ] ) );
      sb.append( ResolveToken( toDo.substring( pos[ 0 ] + bt.length(), pos[ 1 ] ), alternate ) );

      toDo = toDo.substring( pos[ 1 ] + et.length() );
    }
    return sb!=null ? sb.toString() : null;
  }

  /**
   * Positions found in the remaining text are shifted by the length already consumed. For
   * "a<x/>b<y/>", the first token is [1,3]; the rest "b<y/>" yields [1,3], shifted by 5 to [6,8].
   */
  private static ArrayList<int[]> DoFindAllTokensToResolve( String org, boolean alternate, int[] pos )
  {
    ArrayList<int[]> tokens = new ArrayList<int[]>( 20 );

    String bt = alternate ? sAlternateBToken : sBToken;
    String et = alternate ? sAlternateEToken : sEToken;

    String toDo = null;

    int lastStartPos = 0;
    while( true )
    {
      if( toDo == null )
      {
        toDo = org;
      }
      else
      {
        pos = FindDelimiterPair( toDo, bt, et, false );
      }
      if( pos == null )
      {
        break;
      }

      int eatupto = pos[ 1 ] + et.length();
      toDo = toDo.substring( eatupto );
      for( int i=0; i<pos.length; i++ ) pos[i] += lastStartPos;
      tokens.add( pos );
      lastStartPos += eatupto;
    }
    return tokens;
  }

  public static String Convert2AlternateDelimiters( String org )
  {
    if( IsMarked( org ) )
    {
      return org;
    }
    int[] pos = FindDelimiterPair( org, sAlternateBToken, sAlternateEToken, false );
    if ( pos != null ) {
      return org;
    }
    pos = FindDelimiterPair( org, sBToken, sEToken, false );
    if( pos == null )
    {
      return org;
    }
    return DoConvert2AlternateDelimiters( org, pos );
  }

  /**
   * Each plain token gets one extra "<" before it and ">" after it, so "a<x/>b" becomes
   * "a<<x/>>b". Text between tokens is copied unchanged.
   */
  private static String DoConvert2AlternateDelimiters( String org, int[] pos )
  {
    ArrayList<int[]> tokens = DoFindAllTokensToResolve( org, false, pos );

    if( tokens!=null && tokens.size()>0 )
    { 
      StringBuffer sb = new StringBuffer( org.length() + 2 + tokens.size()*2 );
      int lastPos = 0;
      for( Iterator it = tokens.iterator(); it.hasNext(); )
      {
        int[] i = (int[])it.next();
        sb.append( org.substring( lastPos, i[0] ) );
        sb.append( sBToken );
        sb.append( org.substring( i[0], i[1] + sEToken.length() ) );
        sb.append( ">" );
        lastPos = i[1] + sEToken.length();
      }
      sb.append( org.substring( lastPos ) );
      return sb.toString();
    }
    return org;
  }
  
  
  public BG_TURL ResolveAsURL( String org )
  {
    // Returns null while tokens remain, and also when AsURL2 cannot build a URL from the resolved
    // text.
    BG_TURL url = null;
    String result = Resolve( org );
    if( IsFullyResolved( result ) )
      url = AsURL2( result );
    return url;
  }
  
  public static BG_TURL AsURL2( String no )
  {
     String f = "file://";
     BG_TURL n = null;
     String no2 = PrepareToAsURL( no );
     if ( no2.startsWith( f ) ) {
        no2 = f + BG_TURL.ToHex( no2.substring( f.length() ) );
     } else if ( no2.startsWith( "//" ) ) {
        no2 = "file:" + BG_TURL.ToHex( no2 );
     } else if ( no2.startsWith( "\\\\" ) ) {
        try {
          n = BG_TURL.LocalToBG_TURL( no2 );
        } catch( Exception e ) {
        }
     }
     try {
        if ( n == null) n = new BG_TURL( no2 );
     } catch( Exception e ) {
     }
     return n;
  }


  public BG_TURL Resolve( BG_TURL url )
  {
    // Returns the original url when resolution is incomplete, changes nothing, or yields text that
    // FromString2 cannot parse.
    BG_TURL resolved = null;
    String org = url.toString2();
    String result = Resolve( org );
    if ( !WasFullyResolved( result, org ) ) {
      resolved = url;
    } else if( org.equals( result ) ) {
      resolved = url;
    } else {
      try {
        resolved = BG_TURL.FromString2( result );
      } catch ( Exception e ) {
        if ( iDebugLevel >= 1 ) e.printStackTrace();
        resolved = url;
      }
    }
    return resolved;
  }

  public static boolean IsFullyResolved( String s )
  {
     // False for marked text, for text with any token left, and, when XPath handling is on, for
     // text equal to one of the configured unresolved marker strings.
     if( IsMarked( s ) ) return false;
     
     int pos[] = FindDelimiterPair( s, sAlternateBToken, sAlternateEToken, false );
     if( pos == null )
        pos = FindDelimiterPair( s, sBToken, sEToken, false );
     boolean result = pos == null;
     if( sConsiderXPathUnresolved && result
         && ( ( sXPathUnresolved != null && sXPathUnresolved.equals( s ) )
              || ( sXMPXPathUnresolved != null && sXMPXPathUnresolved.equals( s ) ) ) )
        result = false;
     return result;
  }
  
  public boolean WasFullyResolved( String resolved, String org )
  {
     boolean result = CalcWasFullyResolved( resolved, org );
     if( sConsiderXPathUnresolved && result
         && ( ( sXPathUnresolved != null && sXPathUnresolved.equals( resolved ) )
              || ( sXMPXPathUnresolved != null && sXMPXPathUnresolved.equals( resolved ) ) ) )
        result = false;
     return result;
  }
  
  private boolean CalcWasFullyResolved( String resolved, String org )
  {
     // When only plain tokens remain in the result and the input had alternate tokens, the plain
     // ones came from resolved values and count as resolved. Example: "<<a/>>" resolving to "<b/>"
     // is complete. Any alternate token left means incomplete.
     if( IsMarked( resolved ) )
        return false;
     
     if( IsMarked( org ) ) return true;

     // check if out string got resolved
     int pos[] = FindDelimiterPair( resolved, sAlternateBToken, sAlternateEToken, false );
     if( pos == null ) {
       pos = FindDelimiterPair( resolved, sBToken, sEToken, false );
       if( pos == null ) {
         return true;
       } else {
         pos = FindDelimiterPair( org, sAlternateBToken, sAlternateEToken, false );
         if( pos == null ) 
           return false;
         else
           return true;
       }
     }
     return false;
  }

  public static boolean IsFullyResolved( String s, String begin, String end )
  {
     int pos[] = FindDelimiterPair( s, begin, end, false );
     boolean result = pos == null;
     if( sConsiderXPathUnresolved && result
         && ( ( sXPathUnresolved != null && sXPathUnresolved.equals( s ) )
              || ( sXMPXPathUnresolved != null && sXMPXPathUnresolved.equals( s ) ) ) )
        result = false;
     return result;
  }
  
  public static boolean IsFullyResolved( BG_TURL url )
  {
    return ( url != null )
     && IsFullyResolved( url.GetHost())
     && IsFullyResolved( url.GetPath());
  }
  
  public static String AddMarker( String org )
  {
    // Adds the marker only to text that contains plain tokens and no alternate ones, so a later
    // Resolve keeps those plain tokens literally.
    if( IsMarked( org ) ) return org;
    int pos[] = FindDelimiterPair( org, sAlternateBToken, sAlternateEToken, false );
    if( pos != null ) {
      return org;
    }
    pos = FindDelimiterPair( org, sBToken, sEToken, false );
    if( pos == null ) {
      return org;
    } else {
      return sMarker + org; 
    }
  }
  
  public static String OmitMarker( String org )
  {
     if( IsMarked( org ) ) return org.substring( sMarker.length() );
     return org;
  }
  
  public static boolean IsMarked( String org )
  {
     return ( org != null ) && ( org.startsWith( sMarker ) );
  }
  
  public static String OmitUnResolved( String org )
  {
     // Deletes every remaining token together with its delimiters, alternate ones first. Example:
     // "a<<x/>>b<y/>" becomes "ab<y/>", then "ab".
     if( org == null || IsMarked( org ) ) return org;

     String result = null;

     int pos[];

     result = org;

     StringBuffer sb = new StringBuffer( result.length() );
     while( (pos = FindNextTokenToResolve( result )) != null )
     {
        sb.setLength( 0 );
        sb.append( result.substring( 0, pos[ 0 ] ) );
        // may be original was also written in ALTERNATE format
        if( result.substring( pos[ 0 ] ).startsWith( sAlternateBToken ) )
           sb.append( result.substring( pos[ 1 ] + sAlternateEToken.length() ) );
        else
           sb.append( result.substring( pos[ 1 ] + sEToken.length() ) );
        result = sb.toString();
     }

     return result;
  }

  public static String Encode( String s )
  {
  	String result = s;
  	// The percent sign is replaced first, so the escapes added later are not encoded again.
  	// Example: "a b/c" becomes "a%20b%2Fc".
  	result = result.replace( "%", "%25" );
    result = result.replace( " ", "%20" );
    result = result.replace( "<", "%3C" );
    result = result.replace( ">", "%3E" );
    result = result.replace( "/", "%2F" );
  	
  	return result;
  }
  
  public static Vector<String> GetDependencies( String source )
  {
     // Lists token names of the first delimiter kind found, in order. Inline options are dropped,
     // so "<<a format=\"%s\"/>>x<<b/>>" yields a and b. Returns null for marked text or text
     // without tokens.
     if( IsMarked( source ) ) return null;

     int[] pos = FindNextTokenToResolve( source, sAlternateBToken, sAlternateEToken );
     if( pos != null ) 
        return GetDependencies( source, pos, sAlternateBToken, sAlternateEToken );
     pos = FindNextTokenToResolve( source, sBToken, sEToken );
     if( pos != null ) 
        return GetDependencies( source, pos, sBToken, sEToken );
     
     return null;
  }

  private static Vector<String> GetDependencies( String source, int[] pos, String begin, String end )
  {
     Vector<String> dependencies = new Vector<String>();
     do
     {
        String dependency = source.substring( (pos[0] + begin.length()), pos[1] );
        // Only the first word is kept, which drops inline options such as format="...".
        dependency = dependency.split( " " )[0];
        source = source.substring( (pos[1] + begin.length()) );
        dependencies.add( dependency );
        pos = FindNextTokenToResolve( source, begin, end );
     }
     while( pos != null );
     return dependencies;
  }

  //------------------------------------------------------------------------
  // Section: Internal stuff of Template Name Expanding
  //

  private String ResolveToken( String org, boolean alternate )
  {
    // Resolves one token's content: it splits off inline options, then runs lookup and type
    // handling, resolves the handled text again, and applies regex, elem, extract and formatting
    // options. An unhandled token is returned with its original delimiters.
    boolean isHandled = false;

    String result = null;
    String name = null;
    String format = null;
    String elem = null;
    String extract = null;
    String regex = null;
    String params = null;

    Object lookupResult;

    //------------------------------------------------------------------------
    // BEGIN inline parameter suport
    // FIXME, it's a lot of redundant code. need cleanup!

    // name and inline parameters are separated by a blank
    int posEq = org.indexOf( '=' );
    // The name ends at the last blank before the first '='. Example: "a b c=1" gives name "a b"
    // and params "c=1". Without '=', the whole content, blanks included, is the name.
    int posBlank = -1;
    if ( posEq > 0 )
    {
       posBlank = org.indexOf( ' ' );
       if ( posBlank <= posEq )
       {
          int j;
          while( (j = org.indexOf( ' ', posBlank + 1 )) > posBlank && j < posEq )
             posBlank = j;
       }
    }

    if ( posBlank > 0 )
    {
       name = org.substring( 0, posBlank );
       params = org.substring( posBlank + 1 );
    }
    else 
       name = org;

    // Each recognised key="..." option is cut out of params once found. Unknown options stay in
    // params and are not used further.
    if ( params != null )
    {
       String match = "format=\"";
       int posBegin = params.indexOf( match );
       if( posBegin >= 0 )
       {
          int posEnd = params.indexOf( '\"', posBegin + match.length() );
          if(posEnd >= 0)
          {
             format = params.substring( posBegin + match.length(), posEnd );
             params = params.substring( 0, posBegin ) + params.substring( posEnd + 1 );
          }
       }
    }

    if ( params != null )
    {
       String match = "elem=\"";
       int posBegin = params.indexOf( match );
       if( posBegin >= 0 )
       {
          int posEnd = params.indexOf( '\"', posBegin + match.length() );
          if(posEnd >= 0)
          {
             elem = params.substring( posBegin + match.length(), posEnd );
             params = params.substring( 0, posBegin ) + params.substring( posEnd + 1 );
          }
       }
    }
    
    if ( params != null )
    {
       String match = "extract=\"";
       int posBegin = params.indexOf( match );
       if( posBegin >= 0 )
       {
          int posEnd = params.indexOf( '\"', posBegin + match.length() );
          if(posEnd >= 0)
          {
             extract = params.substring( posBegin + match.length(), posEnd );
             params = params.substring( 0, posBegin ) + params.substring( posEnd + 1 );
          }
       }
    }

    if ( params != null )
    {
       String match = "regex=\"";
       int posBegin = params.indexOf( match );
       if( posBegin >= 0 )
       {
          int posEnd = params.indexOf( '\"', posBegin + match.length() );
          if(posEnd >= 0)
          {
             regex = params.substring( posBegin + match.length(), posEnd );
             params = params.substring( 0, posBegin ) + params.substring( posEnd + 1 );
          }
       }
    }
    
    // END inline parameter suport
    //------------------------------------------------------------------------
    
    Hashtable table = ( name != null ) ? (Hashtable)iEnv.get( name ) : null;
    

    // An unknown key or a disabled category leaves isHandled false, so the token is returned
    // unchanged and a later pass can retry it.
    if( table != null )
    {
      // Gewisse Kategorien koennen z.b. in PA-Context nicht aufgeloest werden!
      if( IsCategoryEnabledForResolving( (String) table.get( sCategory ) ) )
      {
        // Handling needs some lookup handler and some type handler, either global or per entry. A
        // global handler that returns null falls back to the entry's own handler.
        T_ILookupHandler uh = iGlobalUserLH;
        T_ITypeHandler uth = iGlobalUserTH;
        T_ILookupHandler h = (T_ILookupHandler)table.get( sLookupHandler );
        T_ITypeHandler th  = (T_ITypeHandler)  table.get( sTypeHandler );

        if( uh == null )
        {
          uh = h;
        }
        if( uth == null )
        {
          uth = th;
        }
       
        if( (uh != null) && (uth != null) )
        {
          String oldFormat = null;
          String oldJFormat = null;
          try
          {
            //------------------------ look up ---------------------------//
            lookupResult = null;
            if( iGlobalUserLH != null )
            {
              lookupResult = iGlobalUserLH.Lookup( name, this );
            }
            if( lookupResult == null )
            {
              if( h != null )
              {
                lookupResult = h.Lookup( name, this );

              }
            }
            DBG( 2, "Lookup for Template:", name + ":",
               (lookupResult != null) ? lookupResult.toString() : null );


            //------------------------ handle ---------------------------//
            if ( format != null ) 
            { 
               // An inline format temporarily replaces the entry's format. The finally block
               // restores the old JFormat, or else the old Format. If the entry had neither, the
               // inline format remains stored on it.
               oldJFormat = (String) GetV( name, sJFormat );
               oldFormat = GetFormat( name );              
               SetFormat( name, format );              
            }

            if( iGlobalUserTH != null )
            {
              result = iGlobalUserTH.Handle( name, this, lookupResult );
            }
            if( result == null )
            {
              if( th != null )
              {
                result = th.Handle( name, this, lookupResult );
              }
            }
            DBG( 2, "TypeHandling for Template:", name + ":", (result != null) ? result.toString() : null );
            // A null text from every type handler counts as unhandled, and the token is returned
            // with its delimiters.
            isHandled = (result != null);
          }
          catch( Exception e )
          {
            if( iDebugLevel >= 1 )
              e.printStackTrace();
            // After any exception, isHandled stays false, so the token is also returned with its
            // delimiters.
            result = org;
          }
          finally
          {
            // inline parameter support 
            try { if ( oldJFormat != null ) SetJFormat( name, oldJFormat ); else if ( oldFormat != null ) SetFormat( name, oldFormat ); } catch (Throwable t) {} 
          }

        }
        else 
        {
          if( uh == null )
            DBG( 0, "Template:", name, " no lookup handler" );
          if( uth == null )
            DBG( 0, "Template:", name, " no type handler" );
        }
      	  
      	  // inline parameter suport
	      // late application of Elem String:
      	  // Try to apply on literal string (so parameters should follow it immediately):
	      try 
	      {
	         // Options written in the token win over the entry's stored elem, extract and regex
	         // attributes.
	         if ( elem == null ) elem = GetElem( name );
	         if( extract == null ) extract = GetExtract( name );
	         if( regex == null )     regex   = GetRegEx( name );
	      }
	      catch ( Exception e ) 
	      {
	         // should never happen
	      }
    } 
      else
      {
        DBG( 1, "key disabled for resolving:", name, "" );
      }
    }
    else
    {
      DBG( 1, "Template not found:", name, "" );
    }

    if( isHandled )
    {
      // The handled text is resolved again so tokens inside values expand. Post-processing runs
      // only on fully resolved text, in this order: regex, elem, extract, then formatting options.
      String resolved = Resolve( result );
      boolean isFullyResolved = WasFullyResolved( resolved, result );
      if ( isFullyResolved ) 
      {        
        if ( regex != null )
           resolved = ApplyRegEx( resolved, regex );
    	if ( elem != null ) 
      	  resolved = ApplyElem( resolved, elem );
      	if ( extract != null ) 
      	  resolved = ApplyExtr( resolved, extract );
      	resolved = ApplyFormattingOptions( name, resolved );
      }
      return resolved;
    }

    // Rebuilds the token with the delimiter style it came with, so that callers of
    // WasFullyResolved see it as unresolved.
    return (alternate ? sAlternateBToken : sBToken) +
           org +
           (alternate ? sAlternateEToken : sEToken); 
  }

  static int[] FindNextTokenToResolve( String org )
  {
     // check if out string got resolved
     if( IsMarked( org ) ) return null;

     int[] pos = null;
     // Alternate tokens are preferred. Only text without any of them is searched for plain tokens.
     pos = FindDelimiterPair( org, sAlternateBToken, sAlternateEToken, false );
     if( pos == null )
     {
        pos = FindDelimiterPair( org, sBToken, sEToken, false );
     }
     return pos;
  }

  static int[] FindNextTokenToResolve( String org, String begin, String end )
  {
     // check if out string got resolved
     return FindDelimiterPair( org, begin, end, false );
  }

  /**
   * Finds the first end token, then the nearest begin before it, so nested tokens are found
   * innermost first. An end token at index 0 ends the search. Unless multiLine is set, a pair
   * containing a newline is skipped: "<a\nb/>" gives no pair.
   */
  public static int[] FindDelimiterPair( String s, String begin, String end, boolean multiLine )
  {
    if ( s == null ) return null;

    int pos[] = null;
    int start = 0;
    int end1;
    while ( pos == null )
    {
      end1 = s.indexOf( end, start );
      if ( end1 > 0 )
      {
        int begin1 = s.lastIndexOf( begin, end1 );
        if ( begin1 >= 0 )
        {
          // unless multiLine, a pair must not contain a line break
          int lineEnd = (!multiLine) ? s.indexOf( "\n", begin1 ) : -1;
          // A lineEnd of -1 (no newline at all) or a newline after the end token both pass this
          // test.
          if ( (multiLine) || (lineEnd <= begin1) || (lineEnd >= end1) )
          {
            pos = new int[ 2 ];
            pos[ 0 ] = begin1;
            pos[ 1 ] = end1;
          }
	      else
	      {
	    	start = end1 + end.length();
	      }
        }
        else
        {
          start = end1 + end.length();
        }
      }
      else
      {
        break;
      }
    }
    return pos;
  }

  //------------------------------------------------------------------------
  // Section: debugging & tracing
  //

  
  public void SetDebugLevel( int i )
  {
    iDebugLevel = i;
  }

  public int GetDebugLevel( )
  {
    return iDebugLevel;
  }


  /**
   * Level 0 messages always print, because the debug level is never compared as negative here;
   * higher levels need a matching iDebugLevel.
   */
  private void DBG( int lvl, String msg, String value, String rest )
  {
    if( lvl > this.iDebugLevel )
      return;
    System.out.print( msg );
    System.out.print( value );
    System.out.println( rest );
  }

  private static String PrepareToAsURL( String noURL )
  {
    String noURL2 = noURL;
    int slash = noURL2.indexOf( "//" );
    if ( slash > 0 ) {
      slash = noURL2.indexOf( '/', slash + 2 );
      if ( slash > 0 ) {
        slash = noURL2.indexOf( '/', slash + 1 );      
        if ( slash > 0 ) {
          noURL2 = noURL2.substring( 0, slash + 1 ) + OmitChars( noURL2.substring( slash + 1 ), ":<>" ); 
        }
      }
    }        
    return noURL2;
  }
  
  /**
   * Builds a buffer only when the first character to drop is found. If nothing is dropped, t
   * itself is returned.
   */
  public static  String OmitChars( String t, String c )
  {
    String n = t;
    StringBuffer sb = null;
    for( int i=0; i < t.length(); i++ )
    {
      char c1 = t.charAt( i );
      if( c.indexOf( c1 ) >= 0 )
      {
      	if ( sb == null ) { 
          sb = new StringBuffer( t.length() );
          sb.append( t.substring( 0, i ) );
        }
      } else {
        if ( sb != null ) sb.append( c1 );
      }
    }
    if ( sb != null ) n = sb.toString();
    return n;
  }

  /**
   * elem is "separators,index", and only the first separator character is used. Runs of separators
   * give empty fields. For "a;;c" with ";,2", the fields are "a", "" and "c", so "c" is returned.
   * An index past the end gives "", a negative index means 0, and a malformed elem returns s.
   */
  private static String ApplyElem( String s, String elem )
  {
	String result = "";
	try 
	{
	  int pos = elem.lastIndexOf( "," );
	  String separators = elem.substring( 0, pos );
	  int index = Integer.valueOf( elem.substring( pos + 1 ) ).intValue();
	  if( separators.length() > 1 ) separators = separators.substring( 0, 1 );
	  if( index < 0 ) index = 0;
	  int last = 0;
	  int i = 0;
	  StringTokenizer tokenizer = new StringTokenizer( s, separators, true );
	  while( tokenizer.hasMoreTokens() )
	  {
	  	String token = tokenizer.nextToken();
	  	if( separators.indexOf( token ) >= 0 )
	  	{
	  	  if( last > 0 )
	  	  {
	  	  	last = 0;
	  	  	continue;
	  	  }
	  	  else
	  	    token = "";
	  	}
	  	else
	  	  ++last;
	  	if( index == i )
	  	{
	  	  result = token;
	  	  break;
	  	}
	  	++i;
	  }
	}
	catch( Throwable t )
	{ 
	  t.printStackTrace(); 
      result = s;
	}
	return result;
  }
  
  /**
   * extract is "start,length". A negative length takes the rest of the string, and length 0 gives
   * "". For "abcdef", "2,3" gives "cde" and "2,10" gives "cdef". A start past the end gives "",
   * and a malformed extract returns s.
   */
  private static String ApplyExtr( String s, String extract )
  {
    String result = "";
    try 
    {
      int pos = extract.lastIndexOf( "," );
      int indexStart = Integer.valueOf( extract.substring( 0, pos ) ).intValue();
      int indexEnd = Integer.valueOf( extract.substring( pos + 1 ) ).intValue();
      if( indexStart < 0 ) indexStart = 0;
      if( indexStart < s.length() )
      {
      	if( indexEnd < 0 )
      		result = s.substring( indexStart );
      	else if( indexEnd > 0 )
      	{
      		if( indexStart + indexEnd > s.length() )
      		  indexEnd = s.length();
      		else
      		  indexEnd += indexStart;
      		result = s.substring( indexStart, indexEnd );
      	}
      }
    }
    catch( Throwable t )
    { 
      t.printStackTrace(); 
      result = s;
    }
    return result;
  }	  
  
  private String ApplyRegEx( String s, String regex )
  {
     String result = "";

    // The pattern may itself contain tokens, which are resolved before compiling.
    if ( !IsFullyResolved( regex ) )
    {
      regex = Resolve( regex );
    }

     try 
     {
        // The pattern must match the whole string, and group 1 is returned. No match gives "". A
        // pattern without a group, or one that fails to compile, is caught and returns s.
        Matcher m = Pattern.compile( regex ).matcher( s );
        if( m.matches() )
           result = m.group( 1 );
     }
     catch( Throwable t )
     { 
        t.printStackTrace(); 
        result = s;
     }

     return result;
  }

  //------------------------------------------------------------------------
  // Section: handler section
  //

  private class TGenericLookupHandler
    implements T_ILookupHandler
  {
    /**
     * Holds the lookup kind chosen at definition time. Kinds not listed in Lookup make it return
     * null.
     */
    private Byte iType;

    TGenericLookupHandler( Byte type )
    {
      iType = type;
    }

    public Object Lookup( String name, T_TName context ) throws Exception
    {
      Object result = null;
      if( sTable.equals( iType ) )
      {
        result = LookupTable( name, context );
      }
      else if( sServerQuery.equals( iType ) )
      {
        result = LookupServerQuery( name, context );
      }
      else if( sServerQueryNoCache.equals( iType ) )
      {
        result = LookupServerQueryNoCache( name, context );
      }
      else if( sDBQuery.equals( iType ) )
      {
        result = LookupDBQuery( name, context );
      }
      else if( sTimeLookup.equals( iType ) )
      {
        result = LookupTime( name, context );
      }
      return result;
    }

    private Object LookupTable( String name, T_TName context ) throws Exception
    {
      return context.GetValue( name );
    }

    /**
     * The stored value serves as the cache. A fetched result is stored, which makes it go through
     * SetValue's type check, and is flagged so ClearCache can drop it. The parameter named iEnv
     * shadows the outer field and refers to the T_TName passed in.
     */
    private Object LookupServerQuery( String name, T_TName iEnv ) throws Exception
    {
      Object value = iEnv.GetValue( name );
      if( value == null )
      {
        value = LookupServerQueryNoCache( name, iEnv );
        if( value != null )
        {
          iEnv.SetValue( name, value );
          iEnv.SetCacheFilled( name );
        }
      }
      return value;
    }

    /**
     * Builds an RPC request from the entry's Host, Server, Method and Params, sends it and returns
     * the reply. Host may contain tokens and must resolve fully, otherwise an exception is thrown.
     */
    private Object LookupServerQueryNoCache( String name, T_TName iEnv ) throws Exception
    {
      // read the query settings
      String host1 = (String) iEnv.GetV( name, "Host" );
      String server = (String) iEnv.GetV( name, "Server" );
      String method = (String) iEnv.GetV( name, "Method" );
      Hashtable params = (Hashtable) iEnv.GetV( name, "Params" );

// ------------------------- BEGIN Resolve Host Name
      if( host1 == null )
        throw new Exception( "Unknown host" );

      // this command provides a host name, and needs to be resolved first
      String s1 = host1;
      String s2 = iEnv.Resolve( s1 );
      if( iEnv.WasFullyResolved( s2, s1 ) )
        host1 = s2;
      else
        throw new Exception( "host unresolved" );

// call now server

      if( server == null )
        throw new Exception( "Unknown server" );

      if( method == null )
        throw new Exception( "Unknown method" );

      Hashtable h = new Hashtable(5);

      // The request carries the entry name under a fixed key, the method under "M", and then the
      // resolved parameters.
      h.put( "_#$SN$#_", name );

      h.put( "M", method );
      
      if( params != null )
      {
        // Conditional copies Definition as it is and maps each Dependencies expression text to its
        // ResolveKey result.
        if (sConditionalMethod.equals(method))
        {
          h.put( sConditionalParams[0], params.get( sConditionalParams[0] ) );
          Vector exprList = (Vector)params.get( sConditionalParams[1] );
          if(exprList != null)
          {
            Hashtable exprHash = new Hashtable();
            h.put( sConditionalParams[1], exprHash );
            boolean finalResult = true;
            for(Iterator it = exprList.iterator(); it.hasNext();)
            {
              String expression = (String) it.next();
              String exprResolved = iEnv.ResolveKey(expression);
              if (!finalResult && (exprResolved != null) && (exprResolved instanceof String))
                if(!iEnv.WasFullyResolved( (String)exprResolved, expression))
                   throw new T_EDependencyException((String)exprResolved);
              exprHash.put(expression, exprResolved);
            }
          }
        }
        else if(sScriptMethod.equals(method))
        {
          // A script's P1 is resolved segment by segment between "&@&1script=" separators, so a
          // token never spans the separator.
          h.put( "P1", ResolveP1( (String)params.get( "P1" ), "&@&1script=", iEnv ) );
        }
        else
        {
          // Works on a copy of Params, so the stored strings keep their tokens. Nested lists and
          // maps are still the stored objects, and ResolveDeep rewrites them in place.
          Hashtable ht = new Hashtable( 4 );
          ht.putAll( params );
          ResolveDeep( ht, iEnv, true ); 
          h.putAll( ht );
        }      
      }

      BGM_IClient bgmClient = null;
      Object result = null; 
      boolean doCancel = true;
      try
      {
        // A client from the provider is reused and left open. Otherwise one is opened for this
        // call, by port number for "#8080" and by service name otherwise.
        if( iProxies != null )
          bgmClient = iProxies.GetBGMClient( host1, server );
        if( bgmClient != null )
          doCancel = false;
        else
        {
          if( server.startsWith( "#" ) )
          {
            int port = Integer.parseInt( server.substring( 1 ) );
            bgmClient = new BGM_TClient( host1, port );            
          }
          else
          {
            bgmClient = new BGM_TClient( host1, server );            
          }
          // A kept client is handed to the provider and not cancelled, so later lookups of the
          // same host and server reuse it.
          if( IsKeepProxies() && iProxies != null )
          {
            doCancel = false;
            iProxies.RegisterBGMClient( host1, server, bgmClient );
          }
        }

        // A client of the provider may be any BGM_IClient; those are called with the default
        // timeout of a BGM_TClient.
        if( bgmClient instanceof BGM_TClient )
          result = ((BGM_TClient)bgmClient).RPC( h );
        else
          result = bgmClient.RPC( sDefaultRPCTimeout, h );
      }
      catch( Exception e )
      {
        throw e;
      }
      finally
      {
        // Only clients opened here and not registered are cancelled. The finally block runs
        // whether the RPC succeeded or threw.
        if( (bgmClient != null) && doCancel )
          bgmClient.CancelConnection(); 
        bgmClient = null;
      }
      return result;
    }
    
    /**
     * Strings are resolved per "&@&" segment and returned as new objects. Lists and maps are
     * updated in place and returned as the same objects. With shorty false, any string left
     * unresolved throws T_EDependencyException.
     */
    private Object ResolveDeep( Object value, T_TName context, boolean shorty ) throws Exception
    {
      Object resolved = value;
      if( value != null )
      {
        if( value instanceof String )
        {
          resolved = ResolveP1( (String)value, "&@&", context ); 
          if(!shorty && (resolved != null) && (resolved instanceof String) )
          {
            if( !context.WasFullyResolved( (String)resolved, (String)value) )
              throw new T_EDependencyException((String)resolved);
          }
        }
        else  
        if( value instanceof List )
        {
          List l = (List)value;
          Object[] y = l.toArray();
          l.clear();
          for(int x = 0; x < y.length; ++x)
          {
            Object resolved2 = ResolveDeep( y[x], context, shorty ); 
            if(!shorty && (resolved2 != null) && (resolved2 instanceof String) )
            {
             if(!T_TName.IsFullyResolved( (String)resolved2) )
               throw new T_EDependencyException((String)resolved2);
            } 
            l.add(resolved2);
          }
        }
        else 
        if( value instanceof Map )
        {
          Map m = (Map)value;
          Object[] y = m.keySet().toArray();
          for(int x = 0; x < y.length; ++x)
          {
            Object resolved2 = ResolveDeep( m.get(y[x]), context, shorty ); 
            if(!shorty && (resolved2 != null) && (resolved2 instanceof String) )
            {
              if(!T_TName.IsFullyResolved( (String)resolved2) )
                throw new T_EDependencyException((String)resolved2);
            } 
            m.put(y[ x ], resolved2);
          }
        }
      }
      return resolved;
    }

    /**
     * Resolves each segment separately and joins the results with the delimiter. Example:
     * "<<a/>>&@&<<b/>>" gives the value of a, "&@&", then the value of b.
     */
    private String ResolveP1( String p1, String delimiter, T_TName context )
      throws Exception
    {
       String result = null;
       int pos = p1.indexOf( delimiter );
       if( pos >= 0 )
       {
          result = context.Resolve( p1.substring( 0, pos ) ) + delimiter
          + ResolveP1( p1.substring( pos + delimiter.length() ), delimiter, context );
       }
       else
       {
          result = context.Resolve( p1 );
       }
       return result;
    }

    private Date LookupTime( String name, T_TName context ) throws Exception
    {
      // When no Date is stored, each lookup returns the current time, so the time differs from one
      // resolve to the next.
      Date date = (Date)context.GetValue( name );
      if( date == null )
      {
        date = new Date();
      }
      return date;
    }

    private Object LookupDBQuery( String name, T_TName context ) throws Exception
    {
      // Returns a fixed text in place of a real value for the database-query kind.
      return "not yet supported";
    }
  }

  /**
   * Turns a looked-up value into text according to the entry type. An Intern entry always gives
   * "", and an unknown type gives null, which leaves the token unhandled.
   */
  private static class T_TGenericTypeHandler
    implements T_ITypeHandler
  {
    private Byte iType;

    T_TGenericTypeHandler( Byte type )
    {
      iType = type;
    }

    public String Handle( String name, T_TName context, Object value ) throws Exception
    {
      String result = null;
      if( sNumber.equals( iType ) || sAutoNumber.equals( iType ) )
      {
        result = HandleNumber( name, context, value );
      }
      else if( sName.equals( iType ) )
      {
        result = HandleName( name, context, value );
      }
      else if( sTime.equals( iType ) )
      {
        result = HandleTime( name, context, value );
      }
      else if( sURL.equals( iType ) )
      {
        result = HandleURL( name, context, value );
      }
      else if( sIntern.equals( iType ) )
      {
        result = "";
      }
      return result;
    }

    /**
     * An AutoNumber entry increments and stores its value each time it is handled. A new entry
     * holds 0, so its first resolve gives "1" and its second "2". The text comes from the
     * printf-style Format, "%d" by default.
     */
    private String HandleNumber( String name, T_TName context, Object value ) throws Exception
    {
      if( !(value instanceof Integer) )
      {
        throw new T_EIncompatibleTypeException( value.getClass().getName() );
      }
      String jFormat = null;
      Integer iValue = (Integer)value;
      if( sAutoNumber.equals( iType ) )
      {
        iValue = new Integer( iValue.intValue() + 1 );
        context.SetValue( name, iValue );
      }
      Object[] args = new Object[ 1 ];
      args[ 0 ] = iValue;
      jFormat = (String)context.GetV( name, sJFormat );
      if( jFormat != null ){ 
        MessageFormat.format( jFormat, args );
      }

      String format = (String)context.GetV( name, sFormat );
      if( format == null )
      {
        format = "%d";
      }
      T_TPrintfFormat prt = new T_TPrintfFormat( format );
      return prt.sprintf( args );
    }

    /**
     * A null value gives null, which leaves the token unhandled. When both formats are present,
     * Format overrides JFormat, though SetFormat and SetJFormat normally keep only one. With
     * neither, the string itself is returned.
     */
    private String HandleName( String name, T_TName context, Object value ) throws Exception
    {
      String result = null;
      if( value != null )
      {
        if( !(value instanceof String) )
        {
          throw new T_EIncompatibleTypeException( value.getClass().getName() );
        }

        String jFormat = (String)context.GetV( name, sJFormat );
        if( jFormat != null )
        {
          Object[] args = new Object[ 1 ];
          args[ 0 ] = value;
          result = MessageFormat.format( jFormat, args );
        }
        String format = (String)context.GetV( name, sFormat );
        if( format != null )
        {
          Object[] args = new Object[ 1 ];
          args[ 0 ] = value;
          T_TPrintfFormat prt = new T_TPrintfFormat( format );
          result = prt.sprintf( args );
        }
        if( result == null )
          result = (String)value;
      }
      return result;
    }

    private String HandleURL( String name, T_TName context, Object value ) throws Exception
    {
      if( value == null )
      {
        return null;
      }
      if( !(value instanceof BG_TURL) )
      {
        throw new T_EIncompatibleTypeException( value.getClass().getName() );
      }
      // Uses toString2, the same text form that Resolve(BG_TURL) parses back with FromString2.
      return ((BG_TURL)value).toString2();
    }

    private String HandleTime( String name, T_TName context, Object value ) throws Exception
    {
      // A missing value means the current time. JFormat is a SimpleDateFormat pattern, and Format,
      // handled by T_TTimeFormatter, takes precedence. With neither, null is returned and the
      // token stays unhandled.
      if( value == null )
      {
        value = new Date();
      }
      else if( !(value instanceof Date) )
      {
        throw new T_EIncompatibleTypeException( value.getClass().getName() );
      }
      String result = null;
      String jFormat = (String)context.GetV( name, sJFormat );
      if( jFormat != null )
      {
        SimpleDateFormat sdf = new SimpleDateFormat( jFormat );
        result = sdf.format( (Date)value );
      }
      String format = (String)context.GetV( name, sFormat );
      if( format != null )
      {
        result = T_TTimeFormatter.format( (Date)value, format );
      }
      return result;
    }
  }
}
