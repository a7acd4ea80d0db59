/*
 * Holds one smart name: its scope, a system flag, an ID and a definition map of properties. The
 * fields are set only by the constructor. withDefinition returns a new instance around another
 * map, while updateDefinition writes into the map this instance shares.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import java.util.Map;

public class PL_TSNName
{
    private String mScope;
    private boolean mSystem;
    private String mID;
    /**
     * Kept by reference, so changes the caller makes to the map show through getDefinition.
     */
    private Map<String, Object> mDefinition;

    public PL_TSNName(String scope, boolean system, String id, Map<String, Object> definition)
    {
        mScope = scope;
        mSystem = system;
        mID = id;
        mDefinition = definition;
    }

    public String getScope()
    {
        return mScope;
    }

    public String getID()
    {
        return mID;
    }

    public boolean isUserDefined()
    {
        return !mSystem;
    }

    public boolean isPrivate()
    {
        // A missing "Visibility" gives false; a value that is not a String throws
        // ClassCastException.
        if ("0".equals((String)getDefinition().get("Visibility")))
        {
            return true;
        }
        return false;
    }

    public Map<String, Object> getDefinition()
    {
        return mDefinition;
    }

    public PL_TSNName withDefinition(Map<String, Object> definition)
    {
        return new PL_TSNName(mScope, mSystem, mID, definition);
    }

    public void updateDefinition(String key, Object value)
    {
        mDefinition.put(key, value);
    }
}
