package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.utl.SortVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class PL_TModel {

    static final String sLoggedOn;
    static final String sLoggedOff;

    static final String sAdmin;
    static final String sUser;

    static {
        try{
            String uars[] = ((BG_TTree)Finder.getConfigServer().Get("Resources/Localization/uar")).GetChildrenList();
            if(uars != null){
                for(int i=0; i<uars.length; ++i){
                    Loc.addDatabase(uars[i]);
                }
            }
        }catch(Throwable e){
            e.printStackTrace();
        }

        sLoggedOn   = Loc.translate("users.state.loggedon");
        sLoggedOff  = Loc.translate("users.state.loggedoff");
        sAdmin  = Loc.translate("users.admin");
        sUser  = Loc.translate("users.user");
    }

    private boolean iAmIAdmin = false;

    PL_TModel(){
        Logon_TProxy l = Finder.getLogonServer();

        // The admin flag is read once per model instance. If the logon server fails, the user is
        // treated as non-admin.
        try{iAmIAdmin = l.IsAdministrator();}catch(Exception e){e.printStackTrace(); iAmIAdmin = false;}
    }

    /**
     * Am I an administrator?? 
     * @return true/false
     */
    public boolean AmIAdmin(){
        return iAmIAdmin;
    }

    /**
     * Returns one Hashtable per user with the keys "Info", "Admin" and "State". Plain users come
     * first, then admins, so someone in both lists appears twice. Each server list is fetched
     * separately, and a failed fetch only drops its part.
     */
    public ArrayList GetUsers(){
        ArrayList ret = new ArrayList();

        Logon_TProxy l = Finder.getLogonServer();
        BG_TList u = null, a = null;
        BG_TList al = null;
        try{u = l.GetBGUsers();}catch(Exception e){e.printStackTrace();}
        try{a = l.GetBGAdmins();}catch(Exception e){e.printStackTrace();}
        try{al = l.activeUsers();}catch(Exception e){e.printStackTrace();}
        
        if(u != null){
            Enumeration e = u.elements();
            Hashtable h = null;

            while(e.hasMoreElements()){
                try{
                    h = new Hashtable();
                    BG_TUserInfo bui = (BG_TUserInfo) e.nextElement();
                    h.put("Info", bui);
                    h.put("Admin", sUser);
                    // With no active-user list, or an empty one, every user is shown as logged
                    // off.
                    if(al!=null && !al.isEmpty() && al.indexOf2(bui)!=-1)
                        h.put("State", sLoggedOn);
                    else
                        h.put("State", sLoggedOff);

                    ret.add(h);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        
        if(a != null){
            Enumeration e = a.elements();
            Hashtable h = null;

            while(e.hasMoreElements()){
                try{
                    h = new Hashtable();
                    BG_TUserInfo bui = (BG_TUserInfo) e.nextElement();
                    h.put("Info", bui);
                    h.put("Admin", sAdmin);
                    if(al!=null && !al.isEmpty() && al.indexOf2(bui)!=-1)
                        h.put("State", sLoggedOn);
                    else
                        h.put("State", sLoggedOff);

                    ret.add(h);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Get Access rights defined on central database.
     * 
     * @return Vector of UARs 
     */
    public SortVector GetAccessRights(){
        // Each entry holds "UAR" (the child name) and "DESC". Any failure returns an empty vector,
        // never a partial one.
        SortVector ret = new SortVector(new UARCompare());

        try{
            CFS_TProxy c = Finder.getConfigServer();
            BG_TTree uars = (BG_TTree) c.Get("Resources/UserAccessRights");

            String [] list = uars.GetChildrenList();
            Hashtable ht = null;
            
            for(int i=0; i<list.length; i++){
                ht = new Hashtable();
                ht.put("UAR", list[i]);
                // Uses the same child-data argument 47 as getDependentAccessRightInfo.
                ht.put("DESC", (String) uars.GetDataOfChild(list[i], 47));
                ret.add(ht);
            }

            ret.Sort();

        }catch(Exception e){
            e.printStackTrace();
            ret = new SortVector(new UARCompare());
        }

        return ret;
    }
    
    /**
     * Get a list of access rights which are dependent on the given
     * access right. If an access right is granted, all of these 
     * access rights will also be automatically granted.
     * 
     * @param uar Access right
     * @return Vector of access rights
     */
    public Vector<String> getDependentAccessRights(String uar) {

        Vector<String> dependents = null;
        
        CFS_TProxy configServer = Finder.getConfigServer();
        try {
            BG_TTree dependencyTree = (BG_TTree) configServer.Get("Resources/UARDependencies");
            if(dependencyTree != null){
                BG_TTree child = dependencyTree.GetChild(uar);
                if(child != null){
                    Object data = child.GetData();
                    if(data != null && data instanceof String){
                        String value = (String)data;
                        // The value is a comma-separated list. StringTokenizer drops empty tokens
                        // and does not trim, so "a,,b" gives [a, b] and "a, b" gives [a, " b"]. An
                        // empty string gives an empty vector, not null.
                        StringTokenizer tok = new StringTokenizer (value, ",");
                        dependents = new Vector<String>(tok.countTokens());
                        while(tok.hasMoreTokens()){
                            dependents.addElement(tok.nextToken());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null means no dependency entry: the tree or child is missing, its data is not a String,
        // or the lookup threw.
        return dependents;
    }
    
    /**
     * Get a map of access rights which are dependent on a given
     * access right. If an access right is granted, all of these
     * access rights will also automatically be granted.
     * 
     * @return Hashtable with String(access right) -> Vector<String>(dependent rights)
     */
    public Hashtable<String, Vector<String>> getDependentAccessRightInfo() {

        Hashtable<String, Vector<String>> dependencyInfo = null;
        
        CFS_TProxy configServer = Finder.getConfigServer();
        try {
            BG_TTree dependencyTree = (BG_TTree) configServer.Get("Resources/UARDependencies");
            if(dependencyTree != null){
                dependencyInfo = new Hashtable <String, Vector<String>> ();
                
                String[] uarList = dependencyTree.GetChildrenList();
                if(uarList == null)
                   uarList = new String[0]; 
                
                for(int index = 0; index < uarList.length; ++index){
                    Object data = dependencyTree.GetDataOfChild(uarList[index], 47);
                    if(data != null && data instanceof String){
                        String value = (String)data;
                        StringTokenizer tok = new StringTokenizer (value, ",");
                        Vector<String> dependents = new Vector<String>(tok.countTokens());
                        while(tok.hasMoreTokens()){
                            dependents.addElement(tok.nextToken());
                        }
                        
                        dependencyInfo.put(uarList[index], dependents);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null only when the dependency tree is missing or the lookup fails before the map is
        // created. A later failure returns the entries read so far. Rights whose data is not a
        // String are left out.
        return dependencyInfo;
    }
    
    /** Grant the user all access rights which are
      * dependent on uar.
      * 
      * @param uar Access right name
      * @param user User
      * @param grant if true, the user gets the dependent access rights, if false they are revoked
      */
    public void grantDependentAccessRights(String uar, BG_TUserInfo user, boolean grant) throws Exception{
        
        Vector<String> dependents = getDependentAccessRights(uar);
        
        if(dependents == null)
            return;
        
        Logon_TProxy logon = Finder.getLogonServer();
        
        // Only one level is expanded: dependents of a dependent are not granted or revoked here.
        // Each right is saved on its own, so an exception midway leaves the earlier rights already
        // saved.
        for (String dependent : dependents) {
            BG_TList grantedUsers = logon.GetGrantedUsers(dependent);
            if(grant){ //grant the user all depending access rights
                if(grantedUsers.indexOf2(user) == -1){
                    grantedUsers.addElement(user);
                    logon.SaveGrantedUsers(dependent, grantedUsers);
                }
            }else{
                int index = grantedUsers.indexOf2(user);
                if (index != -1) {
                    grantedUsers.removeElementAt(index);
                    logon.SaveGrantedUsers(dependent, grantedUsers);
                }
            }
        }
    }
    
    /**
     * Get a map of access rights to their parent access right. If an access
     * right from the key set is granted, all of these
     * access rights will also automatically be granted.
     * 
     * @return Hashtable with Access Right -> access right from which it is derived
     */
    public Hashtable<String, String> getParentAccessRightInfo() {

        Hashtable<String, String> parentInfo = null;
        
        Hashtable<String, Vector<String>> dependencyInfo = this.getDependentAccessRightInfo();
        
        if(dependencyInfo != null){
            parentInfo = new Hashtable<String, String>();
            
            for(String parentAccessRight : dependencyInfo.keySet()){
                Vector<String> dependentAccessRights = dependencyInfo.get(parentAccessRight);
                
                for(String dependentAccessRight : dependentAccessRights){
                    // If one right is listed under several parents, the last parent iterated wins,
                    // and Hashtable key order is unspecified. Example: {A:[C], B:[C]} maps C to
                    // either A or B.
                    parentInfo.put(dependentAccessRight, parentAccessRight);
                }
            }
        }

        return parentInfo;
    }
    
    /**
     * Checks if has Access right
     * 
     * @param user User to check
     * @param uar Access right to check
     * 
     * @return true if it has.
     */
    public boolean HasUAR(BG_TUserInfo user, String uar){
        // A null user, a missing grant list or any server error all count as not granted.
        if(user == null)
            return false;
        
        try{
            BG_TList al = Finder.getLogonServer().GetGrantedUsers(uar);
            if(al == null || al.indexOf2(user) == -1)
                return false;

            return true;
        }catch(Exception e){
            e.printStackTrace();
        }

        return false;
    }
    
    /**
     * Get list of users granted the given access right
     * 
     * @param uar
     * @return collection of users, or null on failure
     */
    public Collection<BG_TUserInfo> getGrantedUsers(String uar) {
        
        try{
            BG_TList userInfoList = Finder.getLogonServer().GetGrantedUsers(uar);
            
            // The result is a read-only copy, so later changes to the server list do not show
            // through. Returns null on failure, unlike HasUAR, which returns false.
            Vector<BG_TUserInfo> users = new Vector<BG_TUserInfo>(userInfoList.size()); 
            
            Enumeration<Object> userEnum = userInfoList.elements();
            while(userEnum.hasMoreElements()){
                users.add((BG_TUserInfo)userEnum.nextElement());
            }
            
            return Collections.unmodifiableCollection(users);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Get list of defined uers for this role
     * 
     * @param forRole
     * @return collection of users
     * @throws Exception
     */
    public Collection<BG_TUserInfo> getUsersForRole(PL_TRole forRole) throws Exception{
        return Collections.unmodifiableCollection(Arrays.asList(Finder.getLogonServer().GetUsersForRole(forRole.getName())));
    }
    
   
    /** Grant the role all access rights which are
      * dependent on uar.
      * 
      * @param uar Access right name
      * @param role Role
      * @param grant if true, the role gets the dependent access rights, if false they are revoked
      */
    public void grantDependentAccessRights(String uar, PL_TRole role, boolean grant) throws Exception{
        
        Vector<String> dependents = getDependentAccessRights(uar);
        
        if(dependents == null)
            return;
        
        Logon_TProxy logon = Finder.getLogonServer();
        
        for (String dependent : dependents) {
            if(grant){ //grant the role all depending access rights
                // HasUAR returns false when the lookup fails. In grant mode the add is then
                // attempted anyway; in revoke mode the remove is skipped.
                if( !HasUAR(role, dependent)){
                    logon.AddAccessRightToRole(role.getName(), dependent);
                }
            }else{
                if(HasUAR(role, dependent)){
                    logon.RemoveAccessRightFromRole(role.getName(), dependent);
                }
            }
        }
    }
    
    
    
    /**
     * Checks if has Access right
     * 
     * @param role Role to check
     * @param uar Access right to check
     * 
     * @return true if it has.
     */
    public boolean HasUAR(PL_TRole role, String uar){
        if(role == null)
            return false;
        
        try{
            String[] al = Finder.getLogonServer().GetAccessRightsForRole(role.getName());
            
            for(int i=0; i<al.length; i++){
                if(uar.equals(al[i])){
                    return true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Get list of defined Roles on system.
     * 
     * @return Collection of <PL_TRole> contained by the the model
     * @throws Exception
     */
    public Collection<PL_TRole> getRoles() throws Exception{
        
        Set<Map.Entry<String, Hashtable<String,?>>> roleData = Finder.getLogonServer().GetAllRoleInfo().entrySet();

        ArrayList<PL_TRole> roles = new ArrayList<PL_TRole>(roleData.size());
        
        // The built-in "Administrators" and "Users" roles are never returned, so they never reach
        // the role editing UI.
        HashSet<String> ignore = new HashSet<String>(Arrays.asList(new String[] {"Administrators", "Users"}));
        
        for(Map.Entry<String, Hashtable<String, ?>> roleEntry : roleData){
            
            String name = roleEntry.getKey();
                        
            if(ignore.contains(name)){
                continue;
            }
            
            // description  may be null
            String description = null;
            // color may null
            String color = null;
            
            // Only String values are taken for description and color; anything else leaves them
            // null.
            Hashtable<String, ?> info = (Hashtable<String, ?>)roleEntry.getValue().get("info");
            
            if(info != null){
                Object desc = info.get("description");
                if(desc instanceof String){
                    description = (String)desc;
                }
                Object colorObj = info.get("color");
                if(colorObj instanceof String){
                    color = (String)colorObj;
                }
            }
            
            roles.add(new PL_TRole(name, description, color));
        }

        return roles;
    }
    
    /**
     * Adds a new role to the central Logon Server. 
     * 
     * @param role the role to add
     * @return true if the role was actually added
     * @throws Exception
     */
    public boolean addRole(PL_TRole role) throws Exception {
        Hashtable<String, Object> roleInfo = new Hashtable<String, Object>(2);
        
        // Hashtable rejects null values, so a missing description or color is left out of the map
        // instead of being stored.
        if(role.getDescription() != null){
            roleInfo.put("description", role.getDescription());
        }
        
        if(role.getColor() != null){
            roleInfo.put("color", role.getColor());
        }
        return Finder.getLogonServer().AddRole(role.getName(), roleInfo);
    }
    
    /**
     * Remove roles from the central Logon Server
     * 
     * @param roles the roles to remove
     * @return for each role, true if it was actually removed
     * @throws Exception
     */
    public boolean[] removeRoles(PL_TRole[] roles) throws Exception {
        boolean[] result = new boolean[roles.length];
        Logon_TProxy logon = Finder.getLogonServer();
        // result[i] belongs to roles[i]. An exception stops the loop, and roles deleted before it
        // stay deleted.
        for(int index = 0; index < roles.length; ++index){
            result[index] = logon.DeleteRole(roles[index].getName());
        }
        return result;
    }
    /**
     * Checks if the user has the role
     * 
     * @param userInfo User to check
     * @param role Role to check
     * 
     * @return true if it has.
     */
    public boolean hasRole(BG_TUserInfo userInfo, PL_TRole role) throws Exception {
        
        BG_TUserInfo[] users = Finder.getLogonServer().GetUsersForRole(role.getName());
        
        for(int i=0; i<users.length; i++){
            // Matches via BG_TUserInfo.equals against every member of the role.
            if( userInfo.equals(users[i])){
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Grant user to role, or revoke it
     * 
     * @param role Role to grant
     * @param userInfo User to grant the role to
     * @param grantAccess true to grant, false to revoke
     * @return flag which indicates if the role was actually granted or revoked.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public boolean grantRoleToUser(PL_TRole role, BG_TUserInfo userInfo, boolean grantAccess) throws Exception {

        boolean successGrantRevoke = false;
        Logon_TProxy logon = Finder.getLogonServer();

        // Returns false when the user is already in the requested state, because no server call is
        // made then.
        if (grantAccess) {
            if (!hasRole(userInfo, role)) {
                successGrantRevoke = logon.AddUserToRole(role.getName(), userInfo);
            }
        } else {
            if (hasRole(userInfo, role)) {
                successGrantRevoke = logon.RemoveUserFromRole(role.getName(), userInfo);
            }
        }

        return successGrantRevoke;
    }

    /**
     * Get list of indiviually granted access rights for user (except the ones
     * he gets over his roles.)
     * 
     * @param user
     * @return
     */
    @SuppressWarnings("unchecked")
    public Collection<String> getGrantedUserAccessRights(BG_TUserInfo user) throws Exception {
        return Finder.getLogonServer().GetGrantedUARs(user).toVector();
    }
    
    /**
     * Get list of roles for user
     * 
     * @param user
     * @return
     */
    public Collection<String> getGrantedRoles(BG_TUserInfo user) throws Exception {
        final HashSet<String> grantedRoles = new HashSet<String>();
        // Collected into a set, so duplicate role names collapse and the order is not kept.
        grantedRoles.addAll(Arrays.asList(Finder.getLogonServer().GetRolesForUser(user)));
        return Collections.unmodifiableCollection(grantedRoles);
    }
    
    /**
     * Get list of roles for access right
     * 
     * @param uar
     * @return
     */
    public Collection<String> getGrantedRoles(String uar) throws Exception {
        final HashSet<String> grantedRoles = new HashSet<String>();
        BG_TList grantedRolesList = Finder.getLogonServer().GetGrantedRoles(uar);
        
        Enumeration<Object> grantedRolesEnum = grantedRolesList.elements();
                
        while(grantedRolesEnum.hasMoreElements()){
            // Every element of the server list is expected to be a role name String.
            grantedRoles.add((String) grantedRolesEnum.nextElement());
        }
        
        return Collections.unmodifiableCollection(grantedRoles);
    }
    

}
