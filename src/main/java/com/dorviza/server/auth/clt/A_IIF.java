/*
 * Shared constants for the auth agent client: exception codes, protocol field keys, event and
 * configuration keys, user type and origin codes, session attribute names, table names and
 * "aa."-prefixed method identifiers. For each table there is also an array of column names, paired
 * with short constants that index into it. Because this is an interface, every field is implicitly
 * public, static and final, so classes read them directly. A_TCredential relies on the credential
 * column constants to look up names and to size its length table. The one static helper builds a
 * comma-separated OIDC state value.
 */
package com.dorviza.server.auth.clt;

import java.net.URLEncoder;

/**
 * 
 * AuthAgent Info Template
 * 
 *
 *
 */
public interface A_IIF 
{
   //////////////////////////////////////////////////////////////////////////////   
  // Server names and UIDs
  //////////////////////////////////////////////////////////////////////////////
  // 
  String sServerName = "AAServer";
  //     
  //////////////////////////////////////////////////////////////////////////////   
  // exception codes
  //////////////////////////////////////////////////////////////////////////////
  String sException = "EXC-";
  /**
   * These codes share the sException prefix "EXC-", so a prefix test matches all of them;
   * sEUnknown at the end of the group has no prefix and would not match such a test.
   */
  String sELoginFailed = "EXC-LOGINFAILED";
  String sELoginFaild = "EXC-LOGINFAILD";
  String sELoginNotAllowed = "EXC-LOGINNOTALLOWED";
  String sENotLoggedin = "EXC-NOTLOGGEDIN";
  String sELogoutFirst = "EXC-ALREADYLOGGEDIN";
  String sENoSession = "EXC-NOSESSION";
  String sEMaxSessionsReached = "EXC-MAXSESSIONSREACHED";
  String sENotStateless = "EXC-NOTSTATELESS";
  String sENoToken1 = "EXC-NOTOKEN1";
  String sENoToken2 = "EXC-NOTOKEN2";
  String sENoUser = "EXC-NOUSER";
  String sEUserAlreadyExists = "EXC-DUPLICATEUSER";
  String sEUTokenAlreadyExists = "EXC-DUPLICATEUSERTOKEN";
  String sEGroupAlreadyExists = "EXC-DUPLICATEGROUP";
  String sERoleAlreadyExists = "EXC-DUPLICATEROLE";
  String sECredentialsAlreadyExists = "EXC-DUPLICATECREDENTIALS";
  String sENoPermission = "EXC-NOPERMISSION";
  String sENotAdmin = "EXC-NEEDTOBEADMIN";
  /**
   * These three keep mixed case after the prefix, so a case-sensitive comparison must use exactly
   * the spelling shown.
   */
  String sENoIDPConfigured = "EXC-NOIDPConfigured";
  String sEIDPNotFound = "EXC-IDPNotFound";
  String sEIDPTypeNotSupported = "EXC-IDPTypeNotSupported"; 
  String sENotRequiredMembership = "EXC-NEEDTOBEMEMBEROF";
  String sENoUserProvisioned = "EXC-NOUSERPROVISIONED";
  String sEUnsupportedUserType = "EXC-UNSUPPORTEDUSERTYPE"; 
  String sEMissingUserInfo = "EXC-MISSINGUSERINFO"; 
  String sEWrongSignIn = "EXC-WRONGSIGNIN"; 
  String sEResetPwLinkExpired = "EXC-RESETPWLINKEXPIRED";
  String sECredentialOldPWWrong = "EXC-CREDENTIALOLDPWWRONG";
  String sECredentialNotFound = "EXC-CREDENTIALNOTFOUND";
  String sEUnknown = "UNKNOWN";
  
  /**
   * These values do not carry the sException prefix, so a prefix test does not treat them as
   * exception codes.
   */
  String sMWU_TypeNotSupported = "NewUsrTypeNotSupported";
  String sMWU_UsrNotFound = "UsrNotFound";
  String sMWU_NotWinUsr = "UsrNotAWinUsr";
  String sMWU_InternalServerError = "InternalServerError";
 
  
  //////////////////////////////////////////////////////////////////////////////   
  // protocol fields
  //////////////////////////////////////////////////////////////////////////////
  String sMeth = "M";
  /**
   * Six parameter keys, P1 to P6, sit beside the method key sMeth ("M") and the DATABLOCK key;
   * they are plain strings, so a seventh parameter would need a new constant here.
   */
  String sP1 = "P1";
  String sP2 = "P2";
  String sP3 = "P3";
  String sP4 = "P4";
  String sP5 = "P5";
  String sP6 = "P6"; 
  String DATABLOCK = "DATABLOCK";
  // 
  String sNoCodeReceived = "NO_CODE_RECEIVED";
  /**
   * sNoCodeReceived and sCodeAlreadyConsumed are status values without the "EXC-" prefix.
   */
  String sCodeAlreadyConsumed = "CODE_ALREADY_CONSUMED";
  //////////////////////////////////////////////////////////////////////////////   
  //   Events / LogTypes / Resources / StateIds
  //////////////////////////////////////////////////////////////////////////////
  // see below for OP group
  String sOldValue = "VALUE.OLD";
  /**
   * The text before the first dot groups each key (VALUE, PW, WIN, USERS, UTOKEN), so keys from
   * different areas cannot clash.
   */
  String sNewValue = "VALUE.NEW";
  String sPwConfigurator = "PW.usr";
  String sPwPolicy = "PW.POLICY";	    
  String sWINConfigurator = "WIN.usr";
  String sWindowUsers = "USERS.WIN";
  String sUTokenGenerated = "UTOKEN.GRANTED";
  String sUTokenRevoked = "UTOKEN.REVOKED";  
  //	
  String sLDAPEnabled = "LDAP.ENABLED";
  String sLDAPConfigurator ="LDAP.usr";
  String sLDAPConfig = "LDAP.CONFIG";
  /**
   * Each of these keys extends sLDAPConfig with a lower-case suffix for one setting: url, system
   * user name and password, principal suffix, search base and filter, and the mail and
   * display-name attributes.
   */
  String sLDAPConfigUrl = "LDAP.CONFIG.url";
  String sLDAPConfigSystemUsername = "LDAP.CONFIG.name";
  String sLDAPConfigSystemPassword = "LDAP.CONFIG.pw";
  String sLDAPConfigPrincipalSuffix = "LDAP.CONFIG.suffix";
  String sLDAPConfigSearchBase = "LDAP.CONFIG.searchbase";
  String sLDAPConfigSearchFilter = "LDAP.CONFIG.searchfilter";
  String sLDAPConfigAttMail = "LDAP.CONFIG.mail";
  String sLDAPConfigAttDisplayName = "LDAP.CONFIG.displayname";
  /**
   * Group membership changes use the LDAP.CONFIG.GRP prefix with an added or removed suffix.
   */
  String sLDAPConfigGrpMembershipAdded = "LDAP.CONFIG.GRP.added";
  String sLDAPConfigGrpMembershipRemoved = "LDAP.CONFIG.GRP.removed";
    
  //////////////////////////////////////////////////////////////////////////////   
  //   Group and user names
  //////////////////////////////////////////////////////////////////////////////
  String sWinAdminGroup = "BGADMIN";
  String sWinUsersGroup = "BGUSERS";
    
  //////////////////////////////////////////////////////////////////////////////   
  //   User Types
  //////////////////////////////////////////////////////////////////////////////
    
  String sNotUser = "N";                   // not a user
  String sNormUser = "U";                 // normal user, internal
  String sAdminUser = "A";                // Admin user, internal
  String sNotUserImported = "N";   // a windows user scope
  
  // UToken Prefix
  String sUTokenPrefix = "AA-";
  
  // user types by origin
    
  String sInternalUsr = "I";
  /**
   * The origin codes are one letter each, and the eight letters (I, W, D, S, O, Z, F, P) are all
   * distinct, so a single character is enough to tell the origins apart.
   */
  String sWinUsr = "W";
  String sADUsr = "D";
  String sS2Usr = "S";
  String sOktaUsr = "O";
  String sAZUsr = "Z";
  String sADFSUsr = "F";
  String sPingFedUsr = "P";
  //
  // AgentUsr
  String sAgentUsr = "A";
  
  // authentication methods
  
  String sAuthMethUsrPw = "usr-pw";
  
  /**
   * These method names are lower-case words without the "aa." prefix that the agent method
   * identifiers further down carry.
   */
  String sAuthMethOkta = "okta";
  
  String sAuthMethAzure = "azure";
  
  String sAuthMethS2 = "s2";
  
  //////////////////////////////////////////////////////////////////////////////   
  //
  //            session attributes
  //
  //////////////////////////////////////////////////////////////////////////////
  String sSessionAttRef = "ref";
  /**
   * Session attribute keys are lower-case and hyphenated, except idToken, which is camel case; a
   * lookup by key must use the exact spelling.
   */
  String sSessionAttRemoteIp = "remote-ip";
  String sSessionAttApp = "app";
  String sSessionAttAppName = "app-name";
  String sSessionAttAppTag1 = "app-tag1";
  String sSessionAttIDP = "idp";
  String sSessionAttIdToken = "idToken";
    
  /**
   * Each table name has a matching column array below: sAEUsers goes with sAEUsersCols,
   * sAEUsersGroup with sAEUsersGroupCols, sAECredentials with sAECredentialsCols, and so on.
   */
  String sAEUsers = "aeusers";
  String sAEGroups = "aegroups";
  String sAERoles = "aeroles";
  String sAEUsersGroup = "aeusersgroup";
  String sAERolesGroup = "aerolesgroup";
  String sAERolesUser = "aerolesuser";
  String sAEPermissionsRole = "aepermissionsrole";
  String sAEMiscDataId = "aemiscdataid";
  String sAEUTokens = "aeutokens";
  String sAECredentials = "aecredentials";
  
  String sType = "Type";
  
  /**
   * Operation names for session lifecycle, user migration and refresh-token events; sOperation and
   * sType are the key names listed with them.
   */
  String sOpSessionStarted = "SessionStarted";
  String sOpSessionChanged = "SessionChanged"; 
  String sOpSessionStopped = "SessionStopped";
  String sOpSessionExpired = "SessionExpired";
  String sOpUserMigrated = "userMigrated";
  String sOperation = "Operation";
  String sOpS2RegistrationLost = "S2RegistrationLost";
  String sOpNewS2RfrToken = "newS2RefreshToken";
  
  // AuthAgent interface methods
  String sListAuthMeths = "aa.listAuthMeths";  
  /**
   * From here down to sListUserFavTics, every method identifier begins with "aa." followed by a
   * short, sometimes abbreviated name such as vfyutoken or gmsi.
   */
  String sRegisterAuthMeths = "aa.registerAuthMeths";  
  String sRegisterResetPwUri = "aa.registerResetPwUri";
  String sValidateCredentials = "aa.validateCred";
  String sValidateCredentialsWin = "aa.validateCredWin";
  String sValidateCredentialsAD = "aa.validateCredAD";
  String sResetPasswordReq1 = "aa.resetPwReq1";
  String sResetPasswordReq2 = "aa.resetPwReq2";
  String sLogin = "aa.login";
  String sLoginIdp = "aa.loginidp";
  String sLoginWin = "aa.loginwin";
  String sLoginAD = "aa.loginad";
  String sGetIDPLogonUrl = "aa.getidplogonurl";
  String sGetLogoutUrl = "aa.getlogouturl";  
  String sTouch = "aa.touch";
  String sLogout = "aa.logout";
  String sAddUser = "aa.addUser";
  String sUpdUser = "aa.updateUser";
  String sRemUser = "aa.removeUser";
  String sAddRole = "aa.addRole";
  String sUpdRole = "aa.updateRole";
  String sRemRole = "aa.removeRole";
  
  
  String sVerifyUserNames = "aa.verifyUserNames";
  String sCountActiveUsers = "aa.countActiveUsers";      
  String sCountActiveConnections = "aa.countActiveConnections";      
  String sCountUsers = "aa.countUsers";
  String sListActiveUsers = "aa.listActiveUsers";
    
  String sGetUserOfSession = "aa.getuser";
  String sGetUserByFQUN = "aa.getuserbyfqun";
  String sAddGroup = "aa.addGroup";
  String sUpdGroup = "aa.updGroup";
  String sRemGroup = "aa.removeGroup";
  String sAddU2G = "aa.addu2g";                 // add user to groups
  String sRemUFG = "aa.remufg";              // remove user from group
  String sAddG2U = "aa.addg2u";                 // add group to users
  String sRemGFU = "aa.remgfu";              // remove group from user
  String sAddR2U = "aa.addr2u";                 // add role to users
  String sRemRFU = "aa.remrfu";
  String sAddU2R = "aa.addu2r";                 // add user to roles
  String sRemUFR = "aa.remufr";              // remove user from roles
  String sAddR2G = "aa.addr2g";                 // add role to groups
  String sRemRFG = "aa.remrfg";              // remove role from groups
  String sFindUser = "aa.findUser";
  String sListAdmins = "aa.listAdmins";
  String sIsAdmin = "aa.isAdm";
  String sListUsers = "aa.listUsers";
  String sListGroups = "aa.listGroups";
  String sListUsersOfGroup = "aa.listUsersOfGroup";
  String sListUsersOfGroupEx = "aa.listUsersOfGroupEx";
  String sListRoles = "aa.listRoles";
  String sListRolesOfUser = "aa.listRolesOfUser";
  String sListRolesOfUserEx = "aa.listRolesOfUserEx";
  String sListRolesOfGroup = "aa.listRolesOfGroup";  
  String sListRolesOfGroupEx = "aa.listRolesOfGroupEx";  
  String sListGroupsOfUser = "aa.listGroupsOfUser";
  String sListGroupsOfUserEx = "aa.listGroupsOfUserEx";
  String sCalcAllRolesOfUser = "aa.calcAllRolesOfUser";
    
  String sAddPermission = "aa.addPermission";
  String sRemPermission = "aa.remPermission";
  String sHasPermission = "aa.hasPermission";
  String sHasPermissionViaGorR = "aa.hasPermissionViaGorR";
  String sListPermissionsOfRole = "aa.listPermissionsOfRole";
    
  String sReconfigureWin = "aa.reconfigureWin";    
  String sReconfigureIDP = "aa.reconfigureIDP";    
  String sReconfigureAD = "aa.reconfigureAD";    
  String sReconfigureTrust = "aa.reconfigureTrust";      
  String sReconfigureSettings = "aa.reconfigureSettings";    
  String sReconfigureRPUri = "aa.reconfigureRPUri";  
    
  String sFetchADUserInfo = "aa.fetchADUserInfo";    
  String sListADEntries = "aa.listADEntries";    
  
  String sSendWelcomeMail = "aa.sendWelcomeMail";
  String sSendMail = "aa.sendMail";
  
  String sSetMiscDataId = "aa.setmdid";
  String sGetMiscDataId = "aa.getmdid";
  String sListMiscDataId = "aa.listmdid";
  String sAddMiscTagId = "aa.addmtid";
  String sRemoveMiscTagId = "aa.delmtid";
  String sSetMiscTagId = "aa.setmtid";
  String sListMiscTagId = "aa.listmtid";
  String sRemMiscDataId = "aa.remmdid";
  
  String sAllowSignin = "aa.allowsignin";
  String sMigrateWinUsers = "aa.migratewinusers";
  String sMigrateWinUser = "aa.migratewinuser";
  
  String sSetSessionAttr = "aa.setSessionAttr";
  String sReconsiderLicenses = "aa.reconsiderLicenses";
  
  String sVerifyUToken = "aa.vfyutoken";
  String sVerifyUserInJWT = "aa.vfyjwt";
  String sGenerateUToken = "aa.genutoken";
  String sUpdateUToken = "aa.updutoken";
  String sRevokeUToken = "aa.revokeutoken";
  String sListUTokens = "aa.listutokens";
    
  String sAddCredentials = "aa.addcred";
  String sUpdCredentials = "aa.updcred";
  String sRemCredentials = "aa.remcred";
  String sUpdPwCredentials = "aa.updpwcred";
  String sListCredentials = "aa.listCredentials";
  
  
  String  sGetMappedSessionId = "aa.gmsi";
  String  sRedeemMappedSessionId = "aa.rmsi";
  
  String  sSetFavTicStruct = "aa.sfts";
  String  sGetFavTicStruct = "aa.gfts";
  String  sGetFavTics= "aa.gftics";
  String  sListUserFavTics = "aa.luft";
    
  /**
   * sTagFavoriteTic is a tag value, not an "aa." method identifier like the constants above it.
   */
  String  sTagFavoriteTic = "FAVTIC";
  
  // s2 RefreshToken source
  String sRfrTokenSrcLogin = "L";
  /**
   * The letters L, C and A are distinct, so one character identifies the refresh-token source.
   */
  String sRfrTokenSrcCallout = "C";
  String sRfrTokenSrcATReq = "A";
  
  //////////////////////////////////////////////////////////////////////////////
  // info fields for AuthEngine tables
  // the table names:
  //     aeusers, aegroups, aeroles, aeusersgroup, aerolesuser, aerolesgroup
  //     aepermissionsrole
  //
  //////////////////////////////////////////////////////////////////////////////             
  String[] sAEUsersCols = {"id", "typ", "name", "created", "password",
		"email", "idtoken",
    	"nameu",
    	"resetpw",
    	"displayname",
    	"displaynameu",    
    	"lastlogon",
    // ResetPw link validity
    	"resetpwvalid",
    // last windows domain
    	"lwd",
    	"description",
    	"language",
    	"resetpwlast",
    	"sysadm",
    	"typ2",
    // S2 refresh token
    	"rfrtoken","rfrtokensrc","rfrtokentim"	};  
  /**
   * Each index constant must equal its name's position in sAEUsersCols;
   * sAEUsersCols[sAEUsersColRfrTokenTim] is "rfrtokentim" at 21, the last of 22 entries. Inserting
   * a name into the middle of the array without renumbering shifts every later lookup, so new
   * columns belong at the end with the next index.
   */
  short sAEUsersColId = 0;
  short sAEUsersColTyp = 1;
  short sAEUsersColName = 2;
  short sAEUsersColCreated = 3;
  short sAEUsersColPassword = 4;
  short sAEUsersColEMail = 5;
  short sAEUsersColIdToken = 6;
  short sAEUsersColNameU = 7; 
  short sAEUsersColResetPw = 8; 
  short sAEUsersColDisplayName = 9; 
  short sAEUsersColDisplayNameU = 10; 
  short sAEUsersColLastLogon = 11;
  short sAEUsersColResetPwValid = 12;
  /**
   * This constant indexes "lwd" at 13, so the constant name and the column name differ; lookups
   * should go through the constant.
   */
  short sAEUsersColLWinDomUsr = 13;
  short sAEUsersColDescription = 14;
  short sAEUsersColLanguage = 15;
  short sAEUsersColResetPwLast = 16;
  short sAEUsersColSysAdm = 17;
  short sAEUsersColTyp2 = 18; 
  short sAEUsersColRfrToken = 19; 
  short sAEUsersColRfrTokenSrc = 20; 
  short sAEUsersColRfrTokenTim = 21; 
  //
  String[] sAEGroupsCols = {"id", "name", "created",
  		"admin", 
    		"nameu"
  };  
  /**
   * sAEGroupsCols has five entries, so valid indexes run from 0 to 4, and sAEGroupsColNameU (4) is
   * the last.
   */
  short sAEGroupsColId = 0;
  short sAEGroupsColName = 1;
  short sAEGroupsColCreated = 2;
  short sAEGroupsColAdmin = 3;
  short sAEGroupsColNameU = 4;
  //
  String[] sAERolesCols = {"id", "name", "created",
    		"nameu"
  };  
  /**
   * sAERolesCols has four entries, indexes 0 to 3.
   */
  short sAERolesColId = 0;
  short sAERolesColName = 1;
  short sAERolesColCreated = 2;
  short sAERolesColNameU = 3;
  //
  String[] sAEUsersGroupCols = {"groupid", "userid", "created",
  		"mapped"  			
  };
  /**
   * Both group link tables put groupid at index 0, here and in sAERolesGroupCols, while
   * sAERolesUserCols starts with userid; swapping constants between these tables would read the
   * wrong id.
   */
  short sAEUsersGroupColGroupId = 0;
  short sAEUsersGroupColUserId = 1;
  short sAEUsersGroupColCreated = 2;
  short sAEUsersGroupColMapped = 3;
  //
  String[] sAERolesUserCols = {"userid", "roleid", "created"};  
  short sAERolesUserColUserId = 0;
  short sAERolesUserColRoleId = 1;
  short sAERolesUserColCreated = 2;
  //  
  String[] sAERolesGroupCols = {"groupid", "roleid", "created"};  
  short sAERolesGroupColGroupId = 0;
  short sAERolesGroupColRoleId = 1;
  short sAERolesGroupColCreated = 2;
  //
  String[] sAEPermissionsRoleCols = {"roleid", "permission", "created"};  
  /**
   * Permission rows are keyed by role id at index 0, with the permission string at 1.
   */
  short sAEPermissionsRoleColRoleId = 0;
  short sAEPermissionsRoleColPermission = 1;
  short sAEPermissionsRoleColCreated = 2;
  //
  String[] sAEMiscDataIdCols = {
  		"id", "idtyp", "modified", "typ", "tag1", "val"};  
  /**
   * idtyp at index 1 and typ at index 3 are separate columns; using the wrong constant reads the
   * other one.
   */
  short sAEMiscDataIdColId = 0;
  short sAEMiscDataIdColIdTyp = 1; 
  short sAEMiscDataIdColModified = 2;
  short sAEMiscDataIdColTyp = 3;
  short sAEMiscDataIdColTag1 = 4;
  short sAEMiscDataIdColVal = 5;
  //
  // U-Tokens
  String[] sAEUTokensCols = {"id","grantedby","token","created","tags"};  
  /**
   * Five token columns, indexes 0 to 4.
   */
  short sAEUTokensColId = 0; 
  short sAEUTokensColGrantedBy = 1;
  short sAEUTokensColToken = 2;
  short sAEUTokensColCreated = 3;
  short sAEUTokensColTags = 4;
  
  // Credentials
  String[] sAECredentialsCols = {"id","name","username","description","created","resetpwlast",
		  "nameu","usernameu","password"};  
  /**
   * Nine credential columns, indexes 0 to 8. A_TCredential sizes its length table from this
   * array's length and reads names and limits by these indexes, so renumbering here changes which
   * column and which limit it uses.
   */
  short sAECredentialsColId = 0; 
  short sAECredentialsColName = 1; 
  short sAECredentialsColUserName = 2; 
  short sAECredentialsColDescription = 3; 
  short sAECredentialsColCreated = 4; 
  short sAECredentialsColResetPwLast = 5;  
  /**
   * nameu, usernameu and password (indexes 6 to 8) have constants here but no matching field in
   * A_TCredential.
   */
  short sAECredentialsColNameU = 6;
  short sAECredentialsColUserNameU = 7;
  short sAECredentialsColPassword = 8; 
  
	
	/**
	 * concatenates the URL-encoded optional state parameter, the response type id
	 * and the return url into a new comma separated state parameter.
	 * @param pState optional previous state parameter
	 * @param pUidType id to identify the response type
	 * @param pAuthReturnUrl return url
	 * @return the combined state parameter
	 * @throws Exception if the state parameter cannot be encoded
	 */
	public static String oidcStateParameter(String pState, String pUidType, String pAuthReturnUrl) throws Exception {
		// 80 is only the starting capacity; StringBuilder grows as needed, so longer values still
		// work.
		StringBuilder lSb = new StringBuilder(80);
		// Only the state is URL-encoded, so a comma inside it becomes %2C and cannot split the
		// result; for example, state "a,b", type "T" and return url "/r" give "a%2Cb,T,/r". A null
		// state adds nothing, which gives ",T,/r". UTF-8 is a charset every Java platform must
		// support, so the encoding name is always accepted.
		if (pState != null) lSb.append(URLEncoder.encode(pState,"UTF-8"));
		// the comma is used as separator and is thus not allowed in the parameters  		
		lSb.append(",");
		// The type id and return url are appended unencoded and as given; StringBuilder appends a
		// null value as the text "null".
		lSb.append(pUidType);
		lSb.append(",");
		lSb.append(pAuthReturnUrl);
		return lSb.toString(); 
	}
	
	
	
}
