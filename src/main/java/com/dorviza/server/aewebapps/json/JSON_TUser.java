/*
 * Holds one user's identity, contact details, role and type as an immutable value that Jackson
 * serializes through the annotated getters and deserializes through the annotated constructor. Two
 * more constructors copy the data from a BG_TUserInfo or an A_TUser, and getUserInfo and getUser
 * convert it back into those types. Fields a constructor leaves empty are filled in on read: getId
 * derives an encoded id from name and domain, and getStringIdentifier falls back to the name. The
 * two static maps translate between one-letter user type codes and the long names written to JSON.
 */
package com.dorviza.server.aewebapps.json;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.dorviza.server.auth.clt.A_TUser;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class JSON_TUser {

    /**
     * The creator parameters and the getter annotations share these JSON property names, so one
     * key governs both reading and writing a field.
     */
    private static final String JSON_KEY_objType = "objType";
    private static final String JSON_KEY_id = "id";
    private static final String JSON_KEY_name = "name";
    private static final String JSON_KEY_domain = "domain";
    private static final String JSON_KEY_fullName = "fullName";
    private static final String JSON_KEY_description = "description";
    private static final String JSON_KEY_email = "email";
    private static final String JSON_KEY_role = "role";
    private static final String JSON_KEY_userType = "userType";
    private static final String JSON_KEY_managed = "managed";

    /*
    * Separates user name and domain in the user info id.
    */
    public static final String ID_Name_Domain_Separator = "__separator__";

    /*
    * User properties
    */
    private final String iId;
    private final String iName;
    private final String iDomain;
    private final String iFullName;
    private final String iDescription;
    private final String iEmail;
    private final String iRole;
    private final String iUserType;
    private final boolean iManaged;

    /*
     * Store a String object for comparisons
     */
    private final String iStringIdentifier;

    private static final Map<String, String> shortUserTypeToLongUserType = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put("I", "internal");
            put("O", "identityProvider");
            put("W", "windows");
            put("D", "ldap");
        }
    };

    /**
     * Inverse of the map above. Each pair must mirror its counterpart there so a type code
     * survives the trip through the A_TUser constructor and back out of getUser.
     */
    private static final Map<String, String> longUserTypeToShortUserType = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put("internal", "I");
            put("identityProvider", "O");
            put("windows", "W");
            put("ldap", "D");
        }
    };


    /**
     * @param id .
     * @param name .
     * @param domain .
     * @param fullName .
     * @param description .
     * @param email .
     * @param role .
     * @param userType .
     * @param pManaged .
     */
    @JsonCreator
    public JSON_TUser( //
            @JsonProperty(JSON_KEY_id) String id,
            @JsonProperty(JSON_KEY_name) String name,
            @JsonProperty(JSON_KEY_domain) String domain,
            @JsonProperty(JSON_KEY_fullName) String fullName,
            @JsonProperty(JSON_KEY_description) String description,
            @JsonProperty(JSON_KEY_email) String email,
            @JsonProperty(JSON_KEY_role) String role,
            @JsonProperty(JSON_KEY_userType) String userType,
            @JsonProperty(JSON_KEY_managed) boolean pManaged) {
        this.iId = id;
        this.iName = name;
        this.iDomain = domain;
        this.iFullName = fullName;
        this.iDescription = description;
        this.iEmail = email;
        this.iRole = role;
        this.iUserType = userType;
        this.iManaged = pManaged;
        // An empty identifier makes getStringIdentifier return the name instead.
        this.iStringIdentifier = "";
    }

    /**
     * @param pUserInfo In
     * @param pEmail In
     * @param pRole In
     */
    @JsonIgnore
    public JSON_TUser(BG_TUserInfo pUserInfo, String pEmail, String pRole) {
        // An empty id makes getId return the id encoded from name and domain.
        this.iId = "";
        this.iName = pUserInfo.GetUserId();
        this.iDomain = pUserInfo.GetDomain();
        this.iFullName = pUserInfo.GetFullName();
        this.iDescription = pUserInfo.GetDescription();
        this.iEmail = pEmail;
        this.iRole = pRole;
        this.iUserType = "";
        this.iManaged = false;

        this.iStringIdentifier = pUserInfo.toString2();
    }

    @JsonIgnore
    public JSON_TUser(A_TUser pUser) {
        this.iId = pUser.getId();
        this.iName = pUser.getName();
        String[] splitUsername = pUser.getName().split("@");
        // Text after the first '@' becomes the domain, for example "u1@corp" gives "corp". A name
        // with no '@' gives an empty domain, and the name field keeps the full string.
        this.iDomain = splitUsername.length > 1 ? splitUsername[1] : "";
        this.iFullName = pUser.getDisplayName();
        this.iDescription = pUser.getDescription();
        this.iEmail = pUser.getEMail();
        this.iRole = pUser.isAdmin() ? "admin" : "user";
        // A code missing from the map, such as an unknown letter, leaves the user type null.
        this.iUserType = shortUserTypeToLongUserType.get(pUser.getType());
        this.iManaged = pUser.isSysAdm();

        this.iStringIdentifier = pUser.getName();

    }

    @JsonIgnore
    public BG_TUserInfo getUserInfo() {
        // Only the part before the first '@' is passed as user id. The domain comes from the
        // field, not from the name.
        String[] splitUsername = this.iName.split("@");
        return new BG_TUserInfo(splitUsername[0], this.iDomain, this.iFullName, this.iDescription);
    }

    @JsonIgnore
    public A_TUser getUser() {
        A_TUser authUser = new A_TUser();
        authUser.setId(this.iId);
        authUser.setName(this.iName);
        authUser.setDisplayName(this.iFullName);
        authUser.setDescription(this.iDescription);
        authUser.setEMail(this.iEmail);
        // Any role other than exactly "admin" gives a non-admin user.
        authUser.setAdmin(this.iRole.equals("admin"));
        // A null or empty user type leaves the A_TUser type unset.
        if (this.iUserType != null && !this.iUserType.isEmpty()) {
            authUser.setType(longUserTypeToShortUserType.get(this.iUserType));
        }
        authUser.setSysAdm(this.iManaged);
        return authUser;
    }

    @JsonIgnore
    public String getStringIdentifier() {
        return this.iStringIdentifier.isEmpty() ? this.iName : this.iStringIdentifier;
    }

    @JsonProperty(JSON_KEY_objType)
    public String getObjType() {
        return "user";
    }

    @JsonProperty(JSON_KEY_id)
    public String getId() {
        // The JSON id prefers the stored id and otherwise uses one computed from name and domain,
        // so users built from BG_TUserInfo still get an id.
        return this.iId.isEmpty() ? getUserInfoId() : this.iId;
    }

    public String getUserInfoId() {
        // Joins the name before '@', the separator and the lower-cased domain, for example name
        // "u1@corp" with domain "CORP" gives "u1__separator__corp". It then encodes that as
        // URL-safe Base64 without '=' padding, plus a trailing digit counting the removed '='.
        return JSON_TIdSupport.safeIdEncode(this.iName.split("@")[0].concat(ID_Name_Domain_Separator).concat(getDomain().toLowerCase()));
    }

    @JsonProperty(JSON_KEY_name)
    public String getName() {
        return this.iName;
    }

    @JsonProperty(JSON_KEY_domain)
    public String getDomain() {
        return this.iDomain;
    }

    @JsonProperty(JSON_KEY_fullName)
    public String getFullName() {
        return this.iFullName;
    }

    @JsonProperty(JSON_KEY_description)
    public String getDescription() {
        return this.iDescription;
    }

    @JsonProperty(JSON_KEY_email)
    public String getEmail() {
        return this.iEmail;
    }

    @JsonProperty(JSON_KEY_role)
    public String getRole() {
        return this.iRole;
    }

    @JsonProperty(JSON_KEY_userType)
    public String getUserType() {
        return this.iUserType;
    }

    @JsonProperty(JSON_KEY_managed)
    public boolean getManaged() {
        return this.iManaged;
    }

}
