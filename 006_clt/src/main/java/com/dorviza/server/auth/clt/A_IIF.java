/*
 * Defines the shared constants of the authentication code: error codes built on one common prefix,
 * remote method identifiers that all begin with "aa.", single-letter user and type codes, session
 * attribute keys, and a set of record names. For each record name there is a column-name array and
 * short index constants that point into it. Code such as A_TGroup and A_TRole looks up a column
 * name by indexing an array with its matching constant: sAEGroupsCols[sAEGroupsColName] yields
 * "name". Each index must therefore stay equal to its entry's position in the array.
 */
package com.dorviza.server.auth.clt;

/**
 * All strings in this interface ARE case-sensitive
 */

public interface A_IIF
{
    static final String sServerName = "AAServer";
    /**
     * Every code from sELoginFailed through sEResetPwLinkExpired starts with this prefix.
     * sEUnknown and the sMWU_ values do not, so a test on the prefix alone will not match them.
     */
    static final String sException = "EXC-";
    static final String sELoginFailed = sException + "LOGINFAILED";
    /**
     * This string differs from sELoginFailed, so an equality test against one of them never
     * matches the other.
     */
    static final String sELoginFaild = sException + "LOGINFAILD";
    static final String sELoginNotAllowed = sException + "LOGINNOTALLOWED";
    static final String sENotLoggedin = sException + "NOTLOGGEDIN";
    /**
     * The value reads ALREADYLOGGEDIN rather than anything built from the constant's name, so
     * compare against the constant, not a literal derived from its name.
     */
    static final String sELogoutFirst = sException + "ALREADYLOGGEDIN";
    static final String sENoSession = sException + "NOSESSION";
    static final String sEMaxSessionsReached = sException + "MAXSESSIONSREACHED";
    static final String sENotStateless = sException + "NOTSTATELESS";
    static final String sENoToken1 = sException + "NOTOKEN1";
    static final String sENoToken2 = sException + "NOTOKEN2";

    static final String sENoUser = sException + "NOUSER";
    static final String sEUserAlreadyExists = sException + "DUPLICATEUSER";
    static final String sEGroupAlreadyExists = sException + "DUPLICATEGROUP";
    static final String sERoleAlreadyExists = sException + "DUPLICATEROLE";
    static final String sENoPermission = sException + "NOPERMISSION";
    static final String sENotAdmin = sException + "NEEDTOBEADMIN";
    /**
     * These two codes use mixed case, unlike the upper-case codes around them. Because matching is
     * case-sensitive, they must be reproduced exactly.
     */
    static final String sENoIDPConfigured = sException + "NOIDPConfigured";
    static final String sEIDPTypeNotSupported = sException + "IDPTypeNotSupported";
    static final String sENotRequiredMembership = sException + "NEEDTOBEMEMBEROF";
    static final String sEUnsupportedUserType = sException + "UNSUPPORTEDUSERTYPE";
    static final String sEMissingUserInfo = sException + "MISSINGUSERINFO";
    static final String sEWrongSignIn = sException + "WRONGSIGNIN";
    static final String sEResetPwLinkExpired = sException + "RESETPWLINKEXPIRED";
    /**
     * This code carries no sException prefix.
     */
    static final String sEUnknown = "UNKNOWN";
    /**
     * These four values also have no sException prefix, so they form a separate set from the codes
     * above.
     */
    static final String sMWU_TypeNotSupported = "NewUsrTypeNotSupported";
    static final String sMWU_UsrNotFound = "UsrNotFound";
    static final String sMWU_NotWinUsr = "UsrNotAWinUsr";
    static final String sMWU_InternalServerError = "InternalServerError";
    static final String sMeth = "M";
    /**
     * Six numbered keys, P1 to P6, follow sMeth.
     */
    static final String sP1 = "P1";
    static final String sP2 = "P2";
    static final String sP3 = "P3";
    static final String sP4 = "P4";
    static final String sP5 = "P5";
    static final String sP6 = "P6";
    static final String sNoCodeReceived = "NO_CODE_RECEIVED";
    static final String sCodeAlreadyConsumed = "CODE_ALREADY_CONSUMED";
    static final String sWinAdminGroup = "BGADMIN";
    static final String sWinUsersGroup = "BGUSERS";
    /**
     * These one-letter codes are distinct only within their own set; outside it, letters repeat.
     */
    static final String sNotUser = "N";
    static final String sNormUser = "U";
    static final String sAdminUser = "A";
    /**
     * This code has the same value, "N", as sNotUser, so a stored letter alone cannot show which
     * of the two sets it came from.
     */
    static final String sNotUserImported = "N";
    static final String sInternalUsr = "I";
    static final String sWinUsr = "W";
    static final String sADUsr = "D";
    static final String sOktaUsr = "O";
    static final String sAZUsr = "Z";
    static final String sADFSUsr = "F";
    static final String sPingFedUsr = "P";
    /**
     * This is an alias whose value equals sOktaUsr. A comparison with sIDPUsr matches only that
     * code, never sAZUsr, sADFSUsr or sPingFedUsr.
     */
    static final String sIDPUsr = sOktaUsr;
    static final String sAuthMethUsrPw = "usr-pw";
    static final String sAuthMethOkta = "okta";
    static final String sAuthMethAzure = "azure";
    /**
     * These are session attribute keys, and their case must match exactly when set and read.
     */
    static final String sSessionAttRef = "ref";
    static final String sSessionAttRemoteIp = "remote-ip";
    static final String sSessionAttApp = "app";
    static final String sSessionAttAppName = "app-name";
    static final String sSessionAttAppTag1 = "app-tag1";
    static final String sSessionAttIDP = "idp";
    static final String sSessionAttIdToken = "idToken";
    /**
     * Each of these names has a matching column array further down. For example, sAEGroups pairs
     * with sAEGroupsCols, and sAEMiscDataId pairs with sAEMiscDataIdCols.
     */
    static final String sAEUsers = "aeusers";
    static final String sAEGroups = "aegroups";
    static final String sAERoles = "aeroles";
    static final String sAEUsersGroup = "aeusersgroup";
    static final String sAERolesGroup = "aerolesgroup";
    static final String sAERolesUser = "aerolesuser";
    static final String sAEPermissionsRole = "aepermissionsrole";
    static final String sAEMiscDataId = "aemiscdataid";
    /**
     * sOpUserMigrated begins in lower case while the others do not, and the match is
     * case-sensitive.
     */
    static final String sOpSessionStarted = "SessionStarted";
    static final String sOpSessionChanged = "SessionChanged";
    static final String sOpSessionStopped = "SessionStopped";
    static final String sOpSessionExpired = "SessionExpired";
    static final String sOpUserMigrated = "userMigrated";
    /**
     * Every method identifier from here through sSetSessionAttr carries the "aa." prefix.
     */
    static final String sListAuthMeths = "aa.listAuthMeths";
    static final String sRegisterAuthMeths = "aa.registerAuthMeths";
    static final String sRegisterResetPwUri = "aa.registerResetPwUri";
    static final String sValidateCredentials = "aa.validateCred";   //Signature: (byte[]/String(token1),  String(usr), String(pwd), String([pol]), String(refToken2), String([enc])
    static final String sValidateCredentialsWin = "aa.validateCredWin";
    static final String sValidateCredentialsAD = "aa.validateCredAD";
    static final String sResetPasswordReq1 = "aa.resetPwReq1";
    static final String sResetPasswordReq2 = "aa.resetPwReq2";
    //Signature: (byte[]/String(token1),  String(usr), String(pwd), String([pol]), String(refToken2), String([enc])
    static final String sLogin = "aa.login"; //returns the sessionid for the newly created AA Session
    static final String sLoginIdp = "aa.loginidp"; //Signature: (byte[]/String(stateToken), String(code), String(<default>/allowWinUsers), byte[](<default>/sessionId))
    static final String sLoginWin = "aa.loginwin"; //returns the sessionid for the newly created AA Session
    static final String sLoginAD = "aa.loginad"; //returns the sessionid for the newly created AA Session
    static final String sGetLogoutUrl = "aa.getlogouturl"; //byte[](<default>/sessionId)
    /**
     * Several identifiers here have no signature note beside them, unlike their neighbours.
     */
    static final String sTouch = "aa.touch";
    static final String sLogout = "aa.logout";
    static final String sAddUser = "aa.addUser"; //Signature: (byte[](sessionId), java.lang.String(usr), java.lang.String(pwd), java.lang.String(email) )
    static final String sUpdUser = "aa.updateUser"; //Signature: (byte[](sessionId), A_TUser)
    static final String sRemUser = "aa.removeUser"; //Signature: (byte[](sessionId), java.lang.String(uid) )
    static final String sAddRole = "aa.addRole"; //Signature: (byte[](sessionId), java.lang.String(name) )
    static final String sUpdRole = "aa.updateRole"; //Signature: (byte[](sessionId), A_TRole)
    static final String sRemRole = "aa.removeRole"; //Signature: (byte[](sessionId), java.lang.String(uid) )
    static final String sVerifyUserNames = "aa.verifyUserNames"; //Signature: (byte[](sessionId), java.lang.String[](user-names))
    static final String sCountActiveUsers = "aa.countActiveUsers";
    static final String sCountActiveConnections = "aa.countActiveConnections";
    static final String sListActiveUsers = "aa.listActiveUsers"; //returns AA_TUser[]
    static final String sGetUserOfSession = "aa.getuser"; //Signature: (byte[]/String(sessionId)) - return's A_TUser
    static final String sGetUserByFQUN = "aa.getuserbyfqun"; //Signature: (String), returns A_TUser
    static final String sAddGroup = "aa.addGroup"; //Signature: (java.lang.String)
    static final String sUpdGroup = "aa.updGroup"; //Signature: (A_TGroup)
    static final String sRemGroup = "aa.removeGroup"; //Signature: (java.Lang.String(gid))
    static final String sAddU2G = "aa.addu2g"; //Signature: (byte[](sessionId), java.lang.String(gid), A_TUser(somebody))
    static final String sRemUFG = "aa.remufg"; //Signature: (byte[](sessionId), java.lang.String(gid), A_TUser(somebody))
    static final String sAddG2U = "aa.addg2u"; //Signature: (byte[](sessionId), java.lang.String(gid), A_TUser(somebody))
    static final String sRemGFU = "aa.remgfu"; //Signature: (byte[](sessionId), java.lang.String(gid), A_TUser(somebody))
    static final String sAddR2U = "aa.addr2u";
    static final String sRemRFU = "aa.remrfu";
    static final String sAddU2R = "aa.addu2r";
    static final String sRemUFR = "aa.remufr";
    static final String sAddR2G = "aa.addr2g";
    static final String sRemRFG = "aa.remrfg";
    static final String sFindUser = "aa.findUser";
    static final String sListAdmins = "aa.listAdmins";
    static final String sIsAdmin = "aa.isAdm";
    static final String sListUsers = "aa.listUsers";
    static final String sListGroups = "aa.listGroups";
    static final String sListUsersOfGroup = "aa.listUsersOfGroup";
    /**
     * The Ex variants take one more argument than the plain list methods above them.
     */
    static final String sListUsersOfGroupEx = "aa.listUsersOfGroupEx"; //Signature: (byte[](sessionId)/String, java.Lang.String(gid), String([predUid])) (return A_TUser[])
    static final String sListRoles = "aa.listRoles";
    static final String sListRolesOfUser = "aa.listRolesOfUser";
    static final String sListRolesOfUserEx = "aa.listRolesOfUserEx"; //Signature: (byte[](sessionId)/String, A_TUser(usr), String([predRid])) (return A_TRole[])
    static final String sListRolesOfGroup = "aa.listRolesOfGroup";
    static final String sListRolesOfGroupEx = "aa.listRolesOfGroupEx"; //Signature: (byte[](sessionId)/String, java.Lang.String(gid), String([predRid])) (return A_TRole[])
    static final String sListGroupsOfUser = "aa.listGroupsOfUser";
    static final String sListGroupsOfUserEx = "aa.listGroupsOfUserEx"; //Signature: (byte[](sessionId)/String, A_TUser(usr), String([predGid])) (return AA_TGroup[])
    static final String sAddPermission = "aa.addPermission"; //Signature: (byte[](sessionId), java.lang.String(perm), A_TRole(roleId))
    static final String sRemPermission = "aa.remPermission"; //Signature: (byte[](sessionId), java.lang.String(perm), A_TRole(roleId))
    static final String sHasPermission = "aa.hasPermission"; //Signature: (byte[](sessionId), java.lang.String(perm))
    static final String sHasPermissionViaGorR = "aa.hasPermissionViaGorR"; //Signature: (byte[/String](sessionId), java.lang.String(perm), A_TUser|A_TGroup)
    static final String sListPermissionsOfRole = "aa.listPermissionsOfRole"; //Signature: (byte[](sessionId), A_TRole(roleId)) - return String[]
    /**
     * One reconfigure identifier exists per configuration area, so each area is targeted
     * separately.
     */
    static final String sReconfigureWin = "aa.reconfigureWin";
    static final String sReconfigureIDP = "aa.reconfigureIDP";
    static final String sReconfigureAD = "aa.reconfigureAD";
    static final String sReconfigureTrust = "aa.reconfigureTrust";
    static final String sReconfigureSettings = "aa.reconfigureSettings";
    static final String sReconfigureRPUri = "aa.reconfigureRPUri";
    static final String sFetchADUserInfo = "aa.fetchADUserInfo";
    static final String sListADEntries = "aa.listADEntries";
    static final String sSendWelcomeMail = "aa.sendWelcomeMail";
    static final String sSendMail = "aa.sendMail";
    static final String sSetMiscDataId = "aa.setmdid";
    static final String sGetMiscDataId = "aa.getmdid";
    static final String sListMiscDataId = "aa.listmdid";
    static final String sRemMiscDataId = "aa.remmdid";
    static final String sAllowSignin = "aa.allowsignin";
    static final String sMigrateWinUsers = "aa.migratewinusers";
    static final String sMigrateWinUser = "aa.migratewinuser";
    static final String sSetSessionAttr = "aa.setSessionAttr";

    /**
     * This array has 18 entries, and the index constants below run from 0 to 17. A new column must
     * be appended and given the next index. Inserting one would shift every later index and break
     * lookups that use the old numbers.
     */
    static final String[] sAEUsersCols = { "id","typ","name","created","password","email","idtoken","nameu","resetpw","displayname","displaynameu","lastlogon","resetpwvalid","lwd","description","language","resetpwlast","sysadm" };
    /**
     * Fields declared in an interface are implicitly public, static and final, so these shorts are
     * constants even though final is not written.
     */
    static short sAEUsersColId = 0;
    static short sAEUsersColTyp = 1;
    static short sAEUsersColName = 2;
    static short sAEUsersColCreated = 3;
    static short sAEUsersColPassword = 4;
    static short sAEUsersColEMail = 5;
    static short sAEUsersColIdToken = 6;
    static short sAEUsersColNameU = 7;
    static short sAEUsersColResetPw = 8;
    static short sAEUsersColDisplayName = 9;
    static short sAEUsersColDisplayNameU = 10;
    static short sAEUsersColLastLogon = 11;
    static short sAEUsersColResetPwValid = 12;
    /**
     * This index points to "lwd".
     */
    static short sAEUsersColLWinDomUsr = 13;
    static short sAEUsersColDescription = 14;
    static short sAEUsersColLanguage = 15;
    static short sAEUsersColResetPwLast = 16;
    /**
     * This is the last index, 17, matching the final entry "sysadm".
     */
    static short sAEUsersColSysAdm = 17;
    /**
     * This array has five entries. A_TGroup sizes its length-limit array from it and reads the
     * name limit at sAEGroupsColName, so any array given to A_TGroup.SetLengths must follow this
     * order. For example, {-1, 64, -1, -1, -1} limits a name to 64 characters.
     */
    static final String[] sAEGroupsCols = { "id","name","created","admin","nameu" };
    static short sAEGroupsColId = 0;
    static short sAEGroupsColName = 1;
    static short sAEGroupsColCreated = 2;
    /**
     * A_TGroup.getColsToUpd writes this column only as "Y" or "N".
     */
    static short sAEGroupsColAdmin = 3;
    static short sAEGroupsColNameU = 4;
    /**
     * A_TRole sizes its limits from these four entries and checks its name at index 1.
     */
    static final String[] sAERolesCols = { "id","name","created","nameu" };
    static short sAERolesColId = 0;
    static short sAERolesColName = 1;
    static short sAERolesColCreated = 2;
    static short sAERolesColNameU = 3;
    /**
     * This is a link record between a group and a user, ordered group first.
     */
    static final String[] sAEUsersGroupCols = { "groupid","userid","created","mapped" };
    static short sAEUsersGroupColGroupId = 0;
    static short sAEUsersGroupColUserId = 1;
    static short sAEUsersGroupColCreated = 2;
    static short sAEUsersGroupColMapped = 3;
    /**
     * In this link array the user comes first, while in sAERolesGroupCols below the group comes
     * first, so the indexes are not interchangeable.
     */
    static final String[] sAERolesUserCols = { "userid","roleid","created" };
    static short sAERolesUserColUserId = 0;
    static short sAERolesUserColRoleId = 1;
    static short sAERolesUserColCreated = 2;
    static final String[] sAERolesGroupCols = { "groupid","roleid","created" };
    static short sAERolesGroupColGroupId = 0;
    static short sAERolesGroupColRoleId = 1;
    static short sAERolesGroupColCreated = 2;
    static final String[] sAEPermissionsRoleCols = { "roleid","permission","created" };
    static short sAEPermissionsRoleColRoleId = 0;
    static short sAEPermissionsRoleColPermission = 1;
    static short sAEPermissionsRoleColCreated = 2;
    /**
     * This array has six entries. Index 1, "idtyp", is separate from index 3, "typ".
     */
    static final String[] sAEMiscDataIdCols = { "id","idtyp","modified","typ","tag1","val" };
    static short sAEMiscDataIdColId = 0;
    static short sAEMiscDataIdColIdTyp = 1;
    static short sAEMiscDataIdColModified = 2;
    static short sAEMiscDataIdColTyp = 3;
    static short sAEMiscDataIdColTag1 = 4;
    static short sAEMiscDataIdColVal = 5;
}
