/*
 * Holds the operator filter as a vector of user names and turns it into the forms other code asks
 * for. AddUser and RemoveUser edit the vector in place and create it on first use. SetFilter
 * replaces the vector and fires a filter change. A null or empty vector means no filtering:
 * IsValueFiltered then accepts every string, and GetFilter and GetDBFilter reset an empty vector
 * to null.
 */
package com.ralletor.bg.core.server.ui.filter.filters;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TDialog;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;

import java.util.Vector;

public class FV_TOPModel extends FE_TFilterModel
{
    public FV_TOPModel()
    {
        super(sName);
    }

    public FV_TOPModel(String aName)
    {
        super(aName);
    }

    /**
     * The passed data is ignored; only a data-change notification is sent.
     */
    public void RefreshSelectionData(Object aData) throws FE_EWrongDataType
    {
        fireDataChange();
    }

    public void AddUser(String aUser)
    {
        FE_TDialog.Debug("FV_TOPModel - AddUser");
        // The vector is created on the first add, and a name already present is not added twice.
        if(iUsers == null)
            iUsers = new Vector<String> ();
        if(!iUsers.contains(aUser))
            iUsers.addElement(aUser);
    }
    public void RemoveUser(String aUser)
    {
        FE_TDialog.Debug("FV_TOPModel - RemoveUser");
        // Removing from a null filter does nothing.
        if(iUsers == null)
            return;
        if(iUsers.contains(aUser))
            iUsers.removeElement(aUser);
    }

    /**
     * Non-strings never match, every string passes when there are no users, and otherwise only
     * listed names pass. Example: with [a, b], "a" gives true and "c" gives false.
     */
    public boolean IsValueFiltered (Object aValue)
    {
        // only strings are handled
        if(aValue instanceof String == false)
            return false;

        // no filtering, return true
        if(iUsers == null || iUsers.isEmpty())
            return true;
        else
        {
            if(iUsers.contains(aValue))
                return true;
            else
                return false;
        }
    }

    public void SetFilter(Object aFilter) throws FE_EWrongDataType
    {
        FE_TDialog.Debug("FV_TOPModel - SetFilter " + aFilter);

        // Only null or a Vector is accepted; the vector itself is kept, so later AddUser and
        // RemoveUser calls change the caller's object.
        if(aFilter != null)
        {
            if(aFilter instanceof Vector == false)
                throw new FE_EWrongDataType("filters.error.wrongdatatype", GetName());
            iUsers = (Vector<String>) aFilter;
       }
       else
                iUsers = null;
       fireFilterChange();
    }

    public Object GetFilter()
    {
        FE_TDialog.Debug("FV_TOPModel - GetFilter : iUsers = " + iUsers);
        // Collapses an empty vector to null, so callers see no filter.
        if(iUsers != null && iUsers.isEmpty())
            iUsers =  null;
        return iUsers;
    }

    public Object GetDBFilter()
    {
        FE_TDialog.Debug("FV_TOPModel - GetDBFilter : iUsers = " + iUsers);
        DB_TFilter cDBFilter = null;
        // Builds one DB_TFilter from the model name, the " in " operator and all names as an
        // array; no users or an empty vector give null.
        if(iUsers != null)
        {
            if(iUsers.isEmpty())
                iUsers = null;
            else
            {
               // convert vector to array
                Object[] cUserArray = new Object[iUsers.size()];
                iUsers.copyInto(cUserArray);
               // only one filter object for all users
               cDBFilter = new DB_TFilter(GetName()," in ", cUserArray);
            }
       }
       return cDBFilter;
    }

    public static String sName = "Operator";

    /** returns an array of strings containing ALL user names from the logon server */
    public Object GetSelectionData()
    {
        FE_TDialog.Debug("FV_TOPModel - GetSelectionData()");
        // Each logon-server user becomes its toString2 text, and the array is passed to Sort
        // before it is returned; any exception is printed and null is returned.
        try
        {
            BG_TList cUsers = UserInfo.GetLogonServer().users();
            String[] cUserNames = new String[cUsers.size()];
            for(int i = 0; i < cUsers.size(); i++)
            {
               cUserNames[i] = ((BG_TUserInfo) cUsers.elementAt(i)).toString2();
            }
            Sort(cUserNames);
            return cUserNames;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    protected Vector<String> iUsers = null;
}
