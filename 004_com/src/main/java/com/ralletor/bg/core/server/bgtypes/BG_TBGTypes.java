package com.ralletor.bg.core.server.bgtypes;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/***********************************************************************************
 * Internal abstract class for constant, static methods and static data.
 * 
 * <p><b>This class is specific to the BG object serialization mechanism.</b>
 ***********************************************************************************/
public abstract class BG_TBGTypes {
	/** The major version of the BG object serialization mechanism. */
	public static final int                 sVersion                   = 1;

	/** The minor version of the BG object serialization mechanism. */
	public static final int                 sRevision                  = 0;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TNull                = 0;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TInt8                = 1;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TInt16               = 2;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TInt32               = 3;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TInt64               = 4;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TUInt8               = 5;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TUInt16              = 6;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TUInt32              = 7;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TUInt64              = 8;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TBool                = 9;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TChar                = 10;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TFloat               = 11;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TDouble              = 12;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_IPackable            = 13;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_Superclass           = 14;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_Raw                  = 15;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TAny                 = 64;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TString              = 65;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TFileInfo            = 66;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TURL                 = 67;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TUserInfo            = 68;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TDict                = 69;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TArray               = 70;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TList                = 71;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TTime                = 72;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_TTree                = 73;

	/** Type symbol for internal use of object serialization mechanism. */
	public static final byte                sType_EndOfPackable        = ( byte )0xff;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_Illegal           = 0;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_Null              = 1;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TInt8             = 2;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TInt16            = 3;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TInt32            = 4;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TInt64            = 5;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TUInt8            = 6;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TUInt16           = 7;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TUInt32           = 8;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TUInt64           = 9;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TBool             = 10;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TChar             = 11;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TFloat            = 12;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TDouble           = 13;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TPointer          = 14;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_TCPointer         = 15;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_InterfacePtr      = 16;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_CInterfacePtr     = 17;

	/** Type symbol for internal use of &lt;any&gt; type object serialization mechanism. */
	public static final byte                sAnyType_IPackable         = 18;

	/**
	 * Int form of the opening human-readable marker. It must stay in step with
	 * sType_BegOfHumanReadableS.
	 */
	public static final int                 sType_BegOfHumanReadable   = 0x7b;

	/**
	 * Int form of the closing marker. It must stay in step with sType_EndOfHumanReadableS.
	 */
	public static final int                 sType_EndOfHumanReadable   = 0x7d;

	/**
	 * String form of the opening marker. It must match sType_BegOfHumanReadable.
	 */
	public static final String              sType_BegOfHumanReadableS  = "{";	//$NON-NLS-1$

	/**
	 * String form of the closing marker. It must match sType_EndOfHumanReadable.
	 */
	public static final String              sType_EndOfHumanReadableS  = "}";	//$NON-NLS-1$

	// ---------------------------------------------------------------------------
	// Use RegisterBGType or add to static initializer below to register types
	// that do not live in sPackage

	/** Package containing the BG 'structs' */
	public static final String              sPackage                   = "com.ralletor.bg.core.server.bgtypes."; //$NON-NLS-1$

	/**
	 * Maps a fully qualified class name to its any-type code, boxed as a Byte. Lookups use
	 * getName(), so an entry matches only that exact class, never a subclass.
	 */
	private static Hashtable                sAnyTypes;

	// Maps BG type names to the package (or outer class) containing them;
	// types not listed here resolve to sPackage
	private static Hashtable<String, String> sPackageTypes;

	// ---------------------------------------------------------------------------
	// Collection of classnames for which we want to intern() all keystrings read
	// when unstreaming
	// Use SetInternKeyStringsForClass to add or remove entries
	//
	private static Vector<String>           sInternKeyStringsForClass;

	// ---------------------------------------------------------------------------
	// Static initializer, filling the hashtables
	static {
		// Every key built below must equal Class.getName() of the value's class exactly, because
		// GetAnyTypeForClass looks keys up that way.
		String javaLang = "java.lang.";	//$NON-NLS-1$
		String javaUtil = "java.util.";	//$NON-NLS-1$

		// Fill the AnyTypes Hashtable
		sAnyTypes = new Hashtable( 16 );

		// add specific BG "unsigned types" to hashtable
		sAnyTypes.put( sPackage + "BG_TUInt8", new Byte( sAnyType_TUInt8 ) ); //$NON-NLS-1$
		sAnyTypes.put( sPackage + "BG_TUInt16", new Byte( sAnyType_TUInt16 ) ); //$NON-NLS-1$
		sAnyTypes.put( sPackage + "BG_TUInt32", new Byte( sAnyType_TUInt32 ) ); //$NON-NLS-1$
		sAnyTypes.put( sPackage + "BG_TUInt64", new Byte( sAnyType_TUInt64 ) ); //$NON-NLS-1$

		// add java "primitive types" to hashtable
		sAnyTypes.put( javaLang + "Byte", new Byte( sAnyType_TInt8 ) ); //$NON-NLS-1$
		sAnyTypes.put( javaLang + "Short", new Byte( sAnyType_TInt16 ) ); //$NON-NLS-1$
		sAnyTypes.put( javaLang + "Integer", new Byte( sAnyType_TInt32 ) ); //$NON-NLS-1$
		sAnyTypes.put( javaLang + "Long", new Byte( sAnyType_TInt64 ) ); //$NON-NLS-1$

		sAnyTypes.put( javaLang + "Boolean", new Byte( sAnyType_TBool ) ); //$NON-NLS-1$
		sAnyTypes.put( javaLang + "Character", new Byte( sAnyType_TChar ) ); //$NON-NLS-1$
		sAnyTypes.put( javaLang + "Float", new Byte( sAnyType_TFloat ) ); //$NON-NLS-1$
		sAnyTypes.put( javaLang + "Double", new Byte( sAnyType_TDouble ) ); //$NON-NLS-1$

		// Only these two collection names need entries, since GetAnyTypeForClass reports any List
		// as Vector and any Map as Hashtable.
		sAnyTypes.put( javaUtil + "Hashtable", new Byte( sAnyType_IPackable ) ); //$NON-NLS-1$
		sAnyTypes.put( javaUtil + "Vector", new Byte( sAnyType_IPackable ) ); //$NON-NLS-1$

		// Strings are streamed through the packable path, not as a primitive any type.
		sAnyTypes.put( javaLang + "String", new Byte( sAnyType_IPackable ) ); //$NON-NLS-1$

		// This matches an exact java.util.Date only. A subclass such as java.sql.Timestamp misses
		// this entry and is accepted only while sStreamAnyDateClass is true.
		sAnyTypes.put( javaUtil + "Date", new Byte( sAnyType_IPackable ) ); //$NON-NLS-1$

		// ---------------------------------------------------------------------------
		// Fill the PackageTypes Hashtable
		sPackageTypes = new Hashtable( 10 );

		// Server Config Editor
		RegisterBGType( "CFS_TLink", "com.ralletor.bg.core.server.configserver." ); //$NON-NLS-1$ //$NON-NLS-2$

		// Authentication
		String packageString = "com.ralletor.bg.core.server.ticket."; //$NON-NLS-1$
		RegisterBGType( "AT_TTicket", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TInfo", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TPublicParameterGroup", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TPublicParameter", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TRestrictedValue", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TSimpleType", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TUnitType", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TRPCType", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TURLType", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TListType", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TCustomSettingsType", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TInkSelectionType", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_TPopupType", packageString ); //$NON-NLS-1$

		// DB stuff
		packageString = "com.ralletor.bg.core.server.gen.db."; //$NON-NLS-1$
		RegisterBGType( "DB_TFilter", packageString ); //$NON-NLS-1$
		RegisterBGType( "DB_TFilterSet", packageString ); //$NON-NLS-1$
		RegisterBGType( "DB_TOrderBy", packageString ); //$NON-NLS-1$

		// Mail stuff
		packageString = "com.ralletor.bg.core.server.gen.mail."; //$NON-NLS-1$
		RegisterBGType( "M_TMsg", packageString ); //$NON-NLS-1$
		RegisterBGType( "M_TBytesDataSource", packageString ); //$NON-NLS-1$

		packageString = "com.ralletor.bg.core.server.elm.job."; //$NON-NLS-1$
		RegisterBGType( "J_TJobWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "J_TOrderWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "J_TCatWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "J_TJobParamWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "J_TInkWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "J_TCustomerWrapper", packageString ); //$NON-NLS-1$

		// todo
		packageString = "com.ralletor.bg.core.server.todo.todoserver."; //$NON-NLS-1$
		RegisterBGType( "TD_TTodoWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "TD_TTodoParameterWrapper", packageString ); //$NON-NLS-1$

		packageString = "com.ralletor.bg.core.server.elm.ms."; //$NON-NLS-1$
		RegisterBGType( "MS_TWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "MS_TNameWrapper", packageString ); //$NON-NLS-1$

		// FPH
		packageString = "com.ralletor.bg.core.expose.Frip2JDF.fph."; //$NON-NLS-1$
		RegisterBGType( "PL_TPlateSepWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "PL_TFlexoPlateWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "MQ_TQEntryWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "MQ_TMQWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "MQ_TMQSizeWrapper", packageString ); //$NON-NLS-1$

		// BUC
		packageString = "com.dorviza.server.buc.clt."; //$NON-NLS-1$
		RegisterBGType( "BUC_TPoint", packageString ); //$NON-NLS-1$
		RegisterBGType( "BUC_TAuth", packageString ); //$NON-NLS-1$
		RegisterBGType( "BUC_TSite", packageString ); //$NON-NLS-1$

		// STAGING
		packageString = "com.dorviza.server.snd.clt.";
		RegisterBGType("SD_TJob", packageString);
		RegisterBGType("SD_TNestingSetting", packageString);
		RegisterBGType("SD_TStockEntry", packageString);
		RegisterBGType("SD_THis2Entry", packageString);
		
		

		// DEV
		packageString = "com.dorviza.server.dev.clt."; //$NON-NLS-1$
		RegisterBGType( "DEV_TDevice", packageString ); //$NON-NLS-1$
		RegisterBGType( "DEV_ENoLic", packageString ); //$NON-NLS-1$
		RegisterBGType( "DEV_EHttpException", packageString ); //$NON-NLS-1$

		// A prefix ending in '$' targets a nested class, so this name resolves to
		// DEV_EException$DeviceNameExists in that package.
		RegisterBGType( "DeviceNameExists", packageString + "DEV_EException$" ); //$NON-NLS-1$ //$NON-NLS-2$

		// TABLET
		packageString = "com.dorviza.server.dev.tab."; //$NON-NLS-1$
		RegisterBGType( "TAB_TOrderWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "TAB_TOneUpWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "TAB_TSheetWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "TAB_TJobWrapper", packageString ); //$NON-NLS-1$

		// DIE
		packageString = "com.dorviza.server.die.clt."; //$NON-NLS-1$
		RegisterBGType( "DIE_TDieWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "DIE_TGridWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "DIE_EException", packageString ); //$NON-NLS-1$

		// Both names resolve to nested classes of DIE_EException, e.g.
		// DIE_EException$DieNameExists.
		RegisterBGType( "DieNameExists", packageString + "DIE_EException$" ); //$NON-NLS-1$ //$NON-NLS-2$
		RegisterBGType( "GridNameExists", packageString + "DIE_EException$" ); //$NON-NLS-1$ //$NON-NLS-2$

		// ORDER MATERIALS
		packageString = "com.dorviza.server.ordermaterial.clt."; //$NON-NLS-1$
		RegisterBGType( "OMAT_TOrderMaterialWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "OMAT_EException", packageString ); //$NON-NLS-1$
		RegisterBGType( "OrderMaterialNameExists", packageString + "OMAT_EException$" ); //$NON-NLS-1$ //$NON-NLS-2$

		// PRINTRUN
		packageString = "com.dorviza.server.printrun.clt."; //$NON-NLS-1$
		RegisterBGType( "PR_TWrapper", packageString ); //$NON-NLS-1$
		RegisterBGType( "PR_TFrameWrapper", packageString ); //$NON-NLS-1$

		// NOTIFY
		packageString = "com.ralletor.bg.core.server.notify.server."; //$NON-NLS-1$
		RegisterBGType( "NTF_TFTPFile", packageString ); //$NON-NLS-1$

		// CRT
		packageString = "com.ralletor.bg.core.server.products.bs.entity.";
		RegisterBGType("EntityBag", packageString); //$NON-NLS-1$
		RegisterBGType("P_TStatus", packageString);
		RegisterBGType("DefaultInkSettings", packageString);

		// There is no trailing dot here. RegisterBGType appends one, so ProductFilter still
		// resolves to session.ProductFilter.
		packageString = "com.ralletor.bg.core.server.products.bs.session";
		RegisterBGType("ProductFilter", packageString);

		// WorkFlow stuff
		RegisterBGType( "WF_TWFTokenWrapper", "com.dorviza.wf.eng." ); //$NON-NLS-1$ //$NON-NLS-2$
		RegisterBGType( "WF_TWFTokenData", "com.dorviza.wf.eng." ); //$NON-NLS-1$ //$NON-NLS-2$

		// Predicates
		packageString = "com.dorviza.core.predicate."; //$NON-NLS-1$
		RegisterBGType( "BG_TStringRule", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_TDateRule", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_TChoiceRule", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_TCompoundChoiceRule", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_TURLRule", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_TMeasureRule", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_TComparisonPredicate", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_TCompoundPredicate", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_TExistsPredicate", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_TSmartNameRule", packageString ); //$NON-NLS-1$

		// BGMware
		packageString = "com.ralletor.bg.core.server.bgmware.BGM_TProxy$"; //$NON-NLS-1$
		// Types under a proxy-class prefix resolve to nested classes; for example BGM_EException
		// becomes BGM_TProxy$BGM_EException.
		RegisterBGType( "BGM_EException", packageString ); //$NON-NLS-1$
		RegisterBGType( "BGM_ECannotChangeService", packageString ); //$NON-NLS-1$
		RegisterBGType( "BGM_ECannotChangePassword", packageString ); //$NON-NLS-1$
		RegisterBGType( "BGM_ECannotQueryService", packageString ); //$NON-NLS-1$
		RegisterBGType( "BGM_EServerNotFound", packageString ); //$NON-NLS-1$
		RegisterBGType( "BGM_EServerCouldNotStart", packageString ); //$NON-NLS-1$
		RegisterBGType( "BGM_EShutdownInProgress", packageString ); //$NON-NLS-1$

		// Server Config Editor
		packageString = "com.ralletor.bg.core.server.configserver.CFS_TProxy$"; //$NON-NLS-1$
		RegisterBGType( "CFS_EConfigException", packageString ); //$NON-NLS-1$
		RegisterBGType( "CFS_EIllegalPath", packageString ); //$NON-NLS-1$
		RegisterBGType( "CFS_EValueNotSet", packageString ); //$NON-NLS-1$

		// Logon
		packageString = "com.ralletor.bg.core.server.logonsrv.Logon_TProxy$"; //$NON-NLS-1$
		RegisterBGType( "Logon_EException", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_ECouldNotCreateUser", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_ECouldNotDeleteUser", packageString ); //$NON-NLS-1$

		// File system
		packageString = "com.ralletor.bg.core.server.fileserver.FS_TProxy$"; //$NON-NLS-1$
		RegisterBGType( "BG_EFileInfoException", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_ECouldNotGetFileInfo", packageString ); //$NON-NLS-1$
		RegisterBGType( "BG_ENotADirectory", packageString ); //$NON-NLS-1$

		// STORE AGENT
		packageString = "com.dorviza.server.storeagent.client.STAG_TProxy$"; //$NON-NLS-1$
		RegisterBGType( "STAG_EException", packageString ); //$NON-NLS-1$
		RegisterBGType( "STAG_EDownloadFailed", packageString ); //$NON-NLS-1$
		RegisterBGType( "STAG_EInstallFailed", packageString ); //$NON-NLS-1$
		RegisterBGType( "STAG_ENoInternetAccess", packageString ); //$NON-NLS-1$
		RegisterBGType( "STAG_EStoreDown", packageString ); //$NON-NLS-1$

		// CW
		packageString = "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$"; //$NON-NLS-1$
		RegisterBGType( "CW_EException", packageString ); //$NON-NLS-1$
		RegisterBGType( "CW_EAccessDeniedException", packageString ); //$NON-NLS-1$
		RegisterBGType( "CW_EAccountDisabledException", packageString ); //$NON-NLS-1$
		RegisterBGType( "CW_EAccountLockedOutException", packageString ); //$NON-NLS-1$
		RegisterBGType( "CW_EAccountExpiredException", packageString ); //$NON-NLS-1$
		RegisterBGType( "CW_ELogonFailureException", packageString ); //$NON-NLS-1$
		RegisterBGType( "CW_EUnknownHostException", packageString ); //$NON-NLS-1$

		// Authentication
		packageString = "com.ralletor.bg.core.server.ticket.AT_TProxy$"; //$NON-NLS-1$
		RegisterBGType( "AT_ETicketException", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_EIllegalPath", packageString ); //$NON-NLS-1$
		RegisterBGType( "AT_ENoSuchTicket", packageString ); //$NON-NLS-1$

		RegisterBGType( "FunctionParameterInfo", "com.dorviza.server.sap.service." ); //$NON-NLS-1$ //$NON-NLS-2$
		RegisterBGType( "FunctionInfo", "com.dorviza.server.sap.service." ); //$NON-NLS-1$ //$NON-NLS-2$

		// ---------------------------------------------------------------------------
		// Fill the List of Classnames for which we want to intern() all read
		// keystrings
		sInternKeyStringsForClass = new Vector( 5 );

	} // ---------------------------------------------------------------------------
	// End Static Initializer

	/**
	 * Registers a new BG type with the given package name.
	 * 
	 * <p>The package name can either end with "." or with "$" such as that a type
	 * is registered for streaming as innerclass or memberclass
	 * 
	 * @param TypeName TypeName
	 * @param PackageName String package for type being registered
	 */
	public static final void RegisterBGType(String TypeName, String PackageName) {
		// Normalizes the prefix so GetBGFullClassNameFor can append TypeName directly. "a.b"
		// becomes "a.b.", while "a.b." and "a.Outer$" are kept as they are. sPackageTypes must
		// already exist, and the static initializer creates it before its first call here.
		String pack;
		if ((PackageName.endsWith(".") == false) //$NON-NLS-1$
				&& (PackageName.endsWith("$") == false)) { //$NON-NLS-1$
			pack = PackageName + "."; //$NON-NLS-1$
		} else {
			pack = PackageName;
		}

		// The key is interned. A later call with the same TypeName replaces the earlier package. A
		// null TypeName or PackageName throws NullPointerException.
		sPackageTypes.put(TypeName.intern(), pack);
	}

	/*
	 * ==============================================================================
	 */
	 /**
	 * Return Class object for BG Type.
	 * 
	 * @param TypeName type
	 * 
	 * @return Class object
	 * 
	 * @throws ClassNotFoundException if the class cannot be located
	 */
	final static Class GetBGClassFor( String TypeName )
		throws ClassNotFoundException {
		// initialize=true runs the class's static initializers on load. If iClassLoader was set to
		// null, Class.forName loads through the bootstrap loader. A name that is neither
		// registered nor present in sPackage gives ClassNotFoundException.
		return ( Class.forName( GetBGFullClassNameFor( TypeName ), true, iClassLoader ) );
	}

	/*
	 * ==============================================================================
	 */
	 /**
	 * Return the qualified name of the BG packable class for TypeName.
	 * 
	 * @param TypeName type
	 * @return the fully qualified class name
	 */
	final static String GetBGFullClassNameFor( String TypeName ) {
		String ClassName;

		// Unregistered names fall back to sPackage; for example "BG_TUInt8" gives sPackage +
		// "BG_TUInt8". A null TypeName makes Hashtable.get throw NullPointerException.
		if ( ( ClassName = ( String )sPackageTypes.get( TypeName ) ) == null ) {
			ClassName = sPackage;
		}

		// Prefixes registered through RegisterBGType end in '.' or '$', so plain concatenation
		// yields a binary class name that Class.forName accepts.
		ClassName += TypeName;

		return ( ClassName );
	}

	
	/**
	 * This is off by default, so Date subclasses count as Illegal any types until it is enabled.
	 */
	private static boolean sStreamAnyDateClass = false;

	/**
	 * Sets whether Date instances whose class is not registered as an any type
	 * are streamed as packable.
	 * 
	 * @param setDefault the new value
	 * @return the previous value
	 */
	public static boolean SetStreamAnyDateClass(boolean setDefault) {
		// The old value is returned so a caller can restore it after a temporary change.
		boolean previous = sStreamAnyDateClass;
		sStreamAnyDateClass = setDefault;
		return previous;
	}

	/*
	 * ==============================================================================
	 */
	 /**
	 * Return the anytype associated to the class of the given object.
	 * 
	 * @param candidate Object whose class determines the AnyType.
	 * 
	 * @return Byte that identifies what anytype belongs to the class. If null is
	 *         passed in the Null type is returned; unknown classes yield the
	 *         Illegal type.
	 */
	final static byte GetAnyTypeForClass( Object candidate ) {
		// Null maps to the Null any type before any class lookup, which would otherwise throw.
		if ( candidate == null ) {
			return ( sAnyType_Null );
		}

		String aClassName;
		// List and Map are tested before the class name. Every implementation is then looked up as
		// Vector or Hashtable, so an ArrayList or HashMap also gets sAnyType_IPackable.
		if (candidate instanceof List)
			aClassName = Vector.class.getName();
		else if (candidate instanceof Map)
			aClassName = Hashtable.class.getName();
		else
			aClassName = candidate.getClass()
			.getName();
		
		// The table is consulted first, so a registered class keeps its specific code even if it
		// also implements BG_IPackable.
		Byte AnyTypeKey = ( Byte )sAnyTypes.get( aClassName );

		if ( AnyTypeKey != null ) {
			return ( AnyTypeKey.byteValue() );
		}
		if (candidate instanceof BG_IPackable)
			return ( sAnyType_IPackable );
		// This is checked last, so an exact java.util.Date is already matched by the table; the
		// flag only affects other Date classes.
		if ((sStreamAnyDateClass == true) && (candidate instanceof Date))
			return ( sAnyType_IPackable );
		return ( sAnyType_Illegal );
	}

	/*
	 * ==============================================================================
	 */
	 /**
	 * Return TRUE when "intern()" probably is necessary
	 * 
	 * @param ClassName Name to test
	 * 
	 * @return Return YES when "intern()" probably is necessary
	 */
	final static boolean GetInternKeyStringsForClass( String ClassName ) {
		// Vector.contains scans linearly with equals(), so an uninterned ClassName still matches.
		return ( sInternKeyStringsForClass.contains( ClassName ) );
	}

	/*
	 * ==============================================================================
	 */
	 /**
	 * Adds a ClassName to the list of Classnames for which we want to intern() all
	 * read keystrings
	 * 
	 * @param ClassName ClassName that we want to intern() all read keystrings
	 * @param DoAdd Adds the ClassName for intern, or if "No" removes it
	 */
	public static final void SetInternKeyStringsForClass( String ClassName,
		boolean DoAdd ) {
		if ( DoAdd ) {
			// Duplicates are not checked. Adding a name twice stores it twice, and one removal
			// drops only the first copy, so the name keeps being reported until removed as often
			// as added.
			sInternKeyStringsForClass.addElement( ClassName.intern() );
		} else {
			// removeElement compares with equals(), so the argument need not be interned.
			sInternKeyStringsForClass.removeElement( ClassName );
		}
	}

	/**
	 * This loader is used by GetBGClassFor. It defaults to the loader of this class, which the
	 * later static block sets.
	 */
	private static ClassLoader iClassLoader;

	/**
	 * The new loader affects only lookups made after this call; classes already loaded are
	 * untouched.
	 */
	public static void SetClassLoader(ClassLoader classLoader) {
		iClassLoader = classLoader;
	}

	static {
		// This block runs after the first static block because of textual order, so iClassLoader
		// is still null while the type tables are filled. Nothing in that block loads classes.
		iClassLoader = BG_TBGTypes.class.getClassLoader();
	}
}
